/*
 * Holds movements grouped by section id and serves them regrouped per train or per section,
 * filters to chosen sections, saves and loads through TdsViewXmlImportExport, and finds
 * overlapping movements of different trains within each section.
 */
package com.cyrilia.microaggr.tdsViewSnapshot;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapshotTdsView implements TdsView {
    private final Map<String,List<SnapshotTdsMovement>> tdsView;
    
    public SnapshotTdsView(Map<String,List<SnapshotTdsMovement>> tdsView) {
        this.tdsView=tdsView;
    }
    
    @Override
    public Map<String,List<TdsMovement>> getViewPerTrain() {
        Map<String,List<TdsMovement>> viewPerTrain=new HashMap<>();
        for(List<SnapshotTdsMovement> l:tdsView.values()) {
            for(TdsMovement mov:l) {
                // A one-element list is merged in: a train seen for the first time gets it as its
                // list, while an existing train's list absorbs it.
                viewPerTrain.merge(mov.getTrainId(),new ArrayList<TdsMovement>() {
                    {
                        add(mov);
                    }
                },(v,newL) -> {
                    v.addAll(newL);
                    return v;
                });
            }
        }
        viewPerTrain.values().forEach(l -> l.sort(TdsMovement.occStartThenOccEndComparator));
        return viewPerTrain;
    }

    @Override
    public Map<String,List<TdsMovement>> getViewPerTds() {
        Map<String,List<TdsMovement>> viewPerTds=new HashMap<>();
        for(Map.Entry<String,List<SnapshotTdsMovement>> e:tdsView.entrySet()) {
            // Each section list is copied, so callers can edit the returned lists without altering
            // this view, though the movement objects themselves are shared.
            viewPerTds.put(e.getKey(),new ArrayList<>(e.getValue()));
        }
        return viewPerTds;
    }
    
    public void saveToXml(String fileName) {
        TdsViewXmlImportExport.toXml(this,fileName);
    }
    
    public static SnapshotTdsView loadFromXml(String fileName) {
        return TdsViewXmlImportExport.fromXml(fileName);
    }
    
    @Override
    public SnapshotTdsView retainAll(Set<String> tdssToRetain) {
        // The section lists stay shared with this view; only the set of sections is independent.
        SnapshotTdsView retainedView=new SnapshotTdsView(new HashMap<>(tdsView)); //shallow copy of the map
        
        // Sets.difference is a live view over the key set, so it is copied into a list before
        // entries are removed from that same set.
        List<String> toRemove=new ArrayList<>(Sets.difference(retainedView.tdsView.keySet(),tdssToRetain));
        
        toRemove.forEach(tds -> {
            retainedView.tdsView.remove(tds);
        });
        
        return retainedView;
    }
    
    @Override
    public List<Conflict> searchConflicts() {
        // With zero buffer, a movement starting exactly when another ends is not a conflict.
        return searchConflicts(0);
    }
    
    @Override
    public List<Conflict> searchConflicts(int bufferTime) {
        List<Conflict> conflicts=new ArrayList<>();
        for(List<SnapshotTdsMovement> movs:tdsView.values()) {
            List<SnapshotTdsMovement> sortedMovs=new ArrayList<>(movs);
            sortedMovs.sort(TdsMovement.utStartThenOccStartComparator);
            for(int i=0;i < sortedMovs.size();i++) {
                SnapshotTdsMovement mov1=sortedMovs.get(i);
                for(int j=i + 1;j < sortedMovs.size();j++) {
                    SnapshotTdsMovement mov2=sortedMovs.get(j);
                    if(mov1.getTrainId().equals(mov2.getTrainId())) { //a later movement of the same train ends the search for mov1
                        break;
                    }
                    // The list is sorted by utilization start, so once a later movement starts at
                    // or after mov1's end plus buffer, all that follow do too; e.g. end 100,
                    // buffer 5: start 103 conflicts, start 105 stops the inner loop.
                    if(mov2.getUtilizationStart() < mov1.getUtilizationEnd() + bufferTime) { //conflict
                        conflicts.add(new SnapshotConflict(mov1,mov2));
                    } else {
                        break;
                    }
                }
            }
        }
        return conflicts;
    }
}
