/*
 * Orders AreaSimulazione4Rendering entries so that a placeholder comes first and the others follow
 * by label, ignoring case.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

class AreaSimulazione4RenderingComparator implements Comparator<AreaSimulazione4Rendering>
{
    @Override
    public int compare(AreaSimulazione4Rendering o1, AreaSimulazione4Rendering o2)
    {
        // For two areas, "beta" against "Alpha" compares 'b' with 'a' and gives a positive result,
        // so Alpha sorts first.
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
