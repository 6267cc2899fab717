/*
 * Orders DatiCollezione4Rendering entries with the placeholder first, then the collection whose
 * idCollezione is 0, then the rest by descrizione ignoring case.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

class DatiCollezione4RenderingComparator implements Comparator<DatiCollezione4Rendering>
{
    @Override
    public int compare(DatiCollezione4Rendering o1, DatiCollezione4Rendering o2)
    {
        // For example, with ids 0 "Zeta", 3 "alpha" and 5 "Beta", the order is Zeta, alpha, Beta:
        // id 0 wins outright, and "alpha" sorts before "Beta" because case is ignored.
        if (o1.isNoSelection())
            return -1;
        else if (o2.isNoSelection())
            return 1;
        
        // la collezione con id 0 precede tutte le altre
        if (o1 != null && o1.getDatiCollezione().idCollezione == 0)
            return -1;
        else if (o2 != null && o2.getDatiCollezione().idCollezione == 0)
            return 1;
        else if (o1 == null || o1.toString() == null)
            return 1;
        else if (o2 == null || o2.toString() == null)
                return -1;
        else
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
    }
}
