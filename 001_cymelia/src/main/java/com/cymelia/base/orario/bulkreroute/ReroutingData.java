package com.cymelia.base.orario.bulkreroute;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class stores and manages the data of the rerouting tool. It notably stores the sets of paths that can be 
 * rerouted with their corresponding train or train group
 */
public class ReroutingData {
    
    /**
     * Trains and groups are kept apart so a train and a group are never merged into one element.
     */
    private Map<IDTreno, ReroutableElement> trainsMap;
    private Map<Integer, ReroutableElement> groupsMap;
    
    /**
     * Creates the ReroutingData object that will store the data
     */
    public ReroutingData(){
        this.trainsMap = new HashMap<>();
        this.groupsMap = new HashMap<>();
    }
    
    /**
     * Add the rerouting variable
     * 
     * @param idt The train of the rerouting variable
     * @param passStart The start of the portion that can be rerouted
     * @param passEnd The end of the portion that can be rerouted
     */
    public void add(IDTreno idt, int passStart, int passEnd){
        // The first path for a key creates the element; later paths for the same key accumulate on
        // that element.
        if (!trainsMap.containsKey(idt))
            trainsMap.put(idt, new ReroutableElement(idt));
        trainsMap.get(idt).addReroutingPath(passStart, passEnd);
    }
    
    /**
     * Add the rerouting variable
     * 
     * @param idt The group of the rerouting variable
     * @param passStart The start of the portion that can be rerouted
     * @param passEnd The end of the portion that can be rerouted
     */
    public void add(Integer idt, int passStart, int passEnd){
        // The Integer overload is chosen for group IDs; a boxed Integer argument selects it over
        // the IDTreno overload.
        if (!groupsMap.containsKey(idt))
            groupsMap.put(idt, new ReroutableElement(idt));
        groupsMap.get(idt).addReroutingPath(passStart, passEnd);
    }
    
    /**
     * Returns a list of the trains that can be rerouted
     * 
     * @return a list of the trains that can be rerouted
     */
    public List<ReroutableElement> getReroutableTrains(){
        // Returns a new list, so adding or removing elements in it does not change the map, though
        // the elements themselves are shared.
        return new ArrayList<>(trainsMap.values());
    }
    
    /**
     * Returns a list of the groups that can be rerouted
     * 
     * @return a list of the groups that can be rerouted
     */
    public List<ReroutableElement> getReroutableGroups(){
        return new ArrayList<>(groupsMap.values());
    }
}
