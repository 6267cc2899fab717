package com.cymelia.base.orario.bulkreroute;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents an element of the train set that can be rerouted. It might be either a train or a group of 
 * trains. it contains a list of possible rerouting paths that ca be associated with it. A rerouting path is the path 
 * in teh trains's timetable that can be rerouted.
 */
public class ReroutableElement {
    
    /**
     * Exactly one of idTreno and trainGroupId is set, depending on the constructor used.
     */
    private IDTreno idTreno;
    private Integer trainGroupId;
    private List<ReroutingPath> pathList;
    
    /**
     * Creates a ReroutableElement from a train ID
     * 
     * @param idTreno The ID of the train
     */
    public ReroutableElement(IDTreno idTreno){
        this.idTreno = idTreno;
        this.trainGroupId = null;
        this.pathList = new ArrayList<>();
    }
    
    /**
     * Creates a ReroutableElement from a group ID
     * 
     * @param trainGroupId The ID of the train group
     */
    public ReroutableElement(Integer trainGroupId){
        this.idTreno = null;
        this.trainGroupId = trainGroupId;
        this.pathList = new ArrayList<>();
    }
    
    /**
     * Returns the train ID associated with the element, null if it is a group
     * 
     * @return The train ID associated with the element
     */
    public IDTreno getIdTreno() {
        return idTreno;
    }

    /**
     * Returns the train group ID associated with the element, null if it is a train
     * @return The train group ID associated with the element
     */
    public Integer getTrainGroupId() {
        return trainGroupId;
    }

    /**
     * Returns a list of rerouting paths sorted by decreasing passage number of the beginning of the path
     * @return The list of rerouting paths sorted by decreasing passage number of the beginning of the path
     */
    public List<ReroutingPath> getDescendingPathsList(){
        // Sorts the backing list in place and returns it, not a copy, so callers see and can
        // modify the element's own list. Ordering comes from ReroutingPath.compareTo, so paths are
        // ordered by start passage only, highest first.
        Collections.sort(this.pathList, Collections.reverseOrder());
        return this.pathList;
    }

    /**
     * Tells if the element is a train or a group
     * @return True if the element is a train. False otherwise
     */
    public boolean isTrenoSingolo(){
        // A train-based element has a null group ID; an element built from a group ID of null
        // would also be reported as a single train.
        return this.trainGroupId == null;
    }
    
    /**
     * Affects a new reroutable path to the element
     * @param passStart The passage rank of the path start (in the train)
     * @param passEnd The passage rank of the path end (in the train)
     */
    void addReroutingPath(int passStart, int passEnd){
        // Duplicate or overlapping ranges are not checked; every call appends a new path.
        this.pathList.add(new ReroutingPath(passStart, passEnd));
    }
    
    
}
