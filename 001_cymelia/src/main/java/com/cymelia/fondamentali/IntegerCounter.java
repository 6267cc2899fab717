/*
 * Counts how often each value occurs, keeping the counts in a TreeMap ordered by the values;
 * increment returns the new count, and getData returns that map itself.
 */
package com.cymelia.fondamentali;

import java.util.SortedMap;
import java.util.TreeMap;

public class IntegerCounter<T extends Comparable> {

    private final SortedMap<T, Integer> data = new TreeMap<T, Integer>();

    public int increment(T obj) {
        if (data.containsKey(obj)) {
            int newCount = data.get(obj) + 1;
            data.put(obj, newCount);
            return newCount;
        } else {
            data.put(obj, 1);
            return 1;
        }
    }

    public SortedMap<T, Integer> getData() {
        return data;
    }
}
