/*
 * Groups days by value in a map sorted by value, keeping the days for each value in insertion
 * order, with duplicates included.
 */
package com.cymelia.fondamentali;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DaysCounter
{
    private SortedMap<Integer,List<Integer>> daysMap = new TreeMap<>();
    
    /**
     * Aggiunge una certa occorrenza nel dato giorno.
     * 
     * @param value 
     * @param day 
     */
    public void add(int value, int day)
    {
        if (!daysMap.containsKey(value))
            daysMap.put(value, new ArrayList<Integer>());
        
        // Duplicates are kept: add(3,1), add(3,1), add(5,2) gives {3=[1,1], 5=[2]}, and
        // getOccurrencesMap then returns {3=2, 5=1}.
        daysMap.get(value).add(day);
    }

    public SortedMap<Integer,List<Integer>> getDaysMap()
    {
        // Returns the internal map itself, so changes made by the caller also change later
        // occurrence counts.
        return daysMap;
    }
    
    public SortedMap<Integer,Integer> getOccurrencesMap()
    {
        TreeMap<Integer,Integer> ocMap = new TreeMap<>();
        for (Map.Entry<Integer,List<Integer>> entry : daysMap.entrySet())
            ocMap.put(entry.getKey(), entry.getValue().size());
        return ocMap;
    }
    
    
}
