/*
 * Sorts station load factors, treating a null description as empty so it comes before any
 * non-empty one. When descriptions are equal, the ID breaks the tie, so two factors with different
 * IDs never compare as equal.
 */
package com.cymelia.fondamentali;

import com.cymelia.strutture.IDatiStationLoadFactor;

import java.util.Comparator;

/**
 * Orders station load factors by description, ignoring case, then by ID.
 */
public class ComparatoreDatiStationLoadFactor implements Comparator<IDatiStationLoadFactor> {

    @Override
    public int compare(IDatiStationLoadFactor s1, IDatiStationLoadFactor s2) {
        String d1 = s1.getDescrizione() == null ? "" : s1.getDescrizione();
        String d2 = s2.getDescrizione() == null ? "" : s2.getDescrizione();
        int ret = d1.compareToIgnoreCase(d2);
        return ret != 0 ? ret : Integer.compare(s1.getID(), s2.getID());
    }
}
