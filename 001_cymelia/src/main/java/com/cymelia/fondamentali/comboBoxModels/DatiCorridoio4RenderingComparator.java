/*
 * Orders DatiCorridoio4Rendering entries with the placeholder first and the rest by
 * getNomeCorridoio, ignoring case.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

class DatiCorridoio4RenderingComparator implements Comparator<DatiCorridoio4Rendering>
{
    @Override
    public int compare(DatiCorridoio4Rendering o1, DatiCorridoio4Rendering o2)
    {
        // For example, "nord" against "Est" compares 'n' with 'e' and gives a positive result, so
        // Est sorts first.
        if (o1.isNoSelection())
            return -1;
        else if (o2.isNoSelection())
            return 1;
        else if (o1 == null || o1.toString() == null)
            return 1;
        else if (o2 == null || o2.toString() == null)
                return -1;
        else
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
    }
}
