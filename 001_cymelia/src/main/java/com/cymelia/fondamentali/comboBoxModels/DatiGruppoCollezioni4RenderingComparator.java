/*
 * Orders DatiGruppoCollezioni4Rendering entries with the custom selection first, then the group
 * whose getIdGruppoCollezioni is 0, then the rest by description ignoring case.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

class DatiGruppoCollezioni4RenderingComparator implements Comparator<DatiGruppoCollezioni4Rendering>
{
    @Override
    public int compare(DatiGruppoCollezioni4Rendering o1, DatiGruppoCollezioni4Rendering o2)
    {
        // Null entries and null labels are checked before the group is read. A null o2 gives -1
        // and a null o1 gives 1, so nulls sort after real entries.
        if (o2 == null || o2.toString() == null || (o1 != null && o1.isCustomSelection()))
            return -1;
        else if (o1 == null || o1.toString() == null || o2.isCustomSelection())
            return 1;
        else if (o1.getDatiGruppoCollezioni().getIdGruppoCollezioni() == 0)
            return -1;
        else if (o2.getDatiGruppoCollezioni().getIdGruppoCollezioni() == 0)
            return 1;
        else
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
    }
}
