/*
 * Runs repeated compression stages over one line section and picks one stage's results. Each stage
 * compresses a fresh copy of the working model against the planned model. It skips the trains that
 * earlier stages visited, and the loop continues until a stage comes back empty. Among the
 * collected results, the feasible one with the lowest occupancy time rate is returned, or the last
 * result when none is feasible.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.MicroAggrModelException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIC406LineSectionCalculator {
    private final static Logger logger = LoggerFactory.getLogger(UIC406LineSectionCalculator.class.getName());

    /// Model used as starting position of the working model
    private final MAModel workingModel;
    /// Planned model, passed to each compression stage
    private final MAModel plannedModel;
    
    private final LineSection lineSection;
    
    private final UIC406Configuration config;

    /**
     * Holds the messages of stages whose compression threw; it lives as long as the instance, so
     * repeated run calls keep adding to it.
     */
    private final List<String> errorsLog = new ArrayList<>();

    public static UIC406LineSectionCalculator forSimulatedModel(
            MAModel simulatedModel, MAModel plannedModel, 
            LineSection lineSection, UIC406Configuration config) {
        return new UIC406LineSectionCalculator(simulatedModel, plannedModel, lineSection, config);
    }
    
    public static UIC406LineSectionCalculator forPlannedModel(MAModel plannedModel, 
            LineSection lineSection, UIC406Configuration config) {
        // Passes the planned model as the working model too, so stages start from copies of the
        // plan.
        return new UIC406LineSectionCalculator(plannedModel, plannedModel, lineSection, config);
    }

    private UIC406LineSectionCalculator(MAModel workingModel, MAModel plannedModel,
            LineSection lineSection, UIC406Configuration config) {
        this.workingModel = workingModel;
        this.plannedModel = plannedModel;
        this.lineSection = lineSection;
        this.config = config;
        
    }
    
    public LineSectionResults run() throws UIC406CompressionException {
        // An empty section returns a zero result without running any stage.
        if( lineSection.isEmpty() ) {
            return LineSectionResults.empty(config, lineSection);
        }
            

        LinkedList<LineSectionResults> results = new LinkedList<>();
        Set<String> excludingTrainIds = new HashSet<>();

        while( true ) {

            // each stage starts from a fresh copy of the working model
            MAModel localWorkingModel = workingModel.copy();

            // The shared exclusion set is handed in each time, so every stage skips trains visited
            // by all earlier stages.
            CompressionStage cg = new CompressionStage(
                    localWorkingModel, plannedModel, 
                    lineSection, config, excludingTrainIds);
            
            // A thrown model exception is logged and recorded, but the stage is still checked for
            // emptiness and its results may still be kept.
            try {
                cg.compress();
            } catch (MicroAggrModelException ex) {
                errorsLog.add(ex.getMessage());
                logger.error("{} Compression stage skipped.", ex.getMessage());
            }
           
            // The loop ends only here, when a stage is empty.
            if( cg.isEmpty() ) {
                break;
            }
            
            results.add(cg.getResults());
            excludingTrainIds.addAll(cg.getVisitedTrains());
        }
        
        if( results.isEmpty() ) {
            logger.warn(lineSection.getLineSectionId() + ": No trains to compress");
            return LineSectionResults.empty(config, lineSection);
        
        } else {
            // Unfeasible stages are dropped; the sort is ascending, so rates of 0.62 and 0.48
            // leave the 0.48 stage first.
            List<LineSectionResults> validResults = results.stream()
                    .filter( res -> !res.isUnfeasible() )
                    .collect( Collectors.toList() );
            
            if( validResults.isEmpty() ) {
                // The count is of thrown exceptions, not of stages tried.
                logger.warn(lineSection.getLineSectionId() + ": No compression stage is feasible, over "+ errorsLog.size() + " tries");
                
                // return the last result anyway
                return results.getLast();
            
            } else {
                // sort by best occupation time rate
                validResults.sort(Comparator.comparing(LineSectionResults::getOccupancyTimeRate));

                // The first entry of the sorted list is returned.
                return validResults.get(0);
            }
            
        }
        
       
    }



}
