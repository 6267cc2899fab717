package com.cymelia.fondamentali;

import java.util.Comparator;

/**
 * Orders Integers by value, with null before every number.
 */
public class IntegerComparator implements Comparator<Integer> {

    @Override
    public int compare(Integer i1, Integer i2) {
        // Two nulls compare equal. For example, [3, null, 1] sorts to [null, 1, 3].
        if (i1 == null) {
            return i2 == null ? 0 : -1;
        }
        if (i2 == null) {
            return 1;
        }
        return i1.compareTo(i2);
    }
}
