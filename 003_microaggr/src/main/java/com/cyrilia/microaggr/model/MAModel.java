package com.cyrilia.microaggr.model;

import com.cyrilia.microaggr.importUtils.fromTrenissimo.ImporterFromTrenissimo;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MAModel {

    private MAInfrastructure infrastructure;
    private RouteInstanceRepository routeInstanceRepository;
    private Map<String, Train> trains;

    public MAModel() {
    }

    private MAModel(
            MAInfrastructure infrastructure, 
            RouteInstanceRepository routeInstanceRepository, 
            Map<String, Train> trains) {
        this.infrastructure = infrastructure;
        this.routeInstanceRepository = routeInstanceRepository;
        this.trains = trains;
    }

    /**
     * Creates a {@link MAModel} from a folder containing the infrastructure file
     * and the trains' files (the form of the folder used by Trenissimo) .
     * 
     * @param masterFolderName name of the folder
     * @return an {@link MAModel}
     */
    public static MAModel parseFromTrenissimo(String masterFolderName) {
        ImporterFromTrenissimo importer = new ImporterFromTrenissimo(masterFolderName);
        return importer.parse();
    }

    /**
     * Creates a {@link MAModel} from a folder containing the infrastructure file
     * and the trains'
     * files (the form of the folder used by Trenissimo).
     *
     * @param masterFolder {@link File} of the folder
     * @return an {@link MAModel}
     */
    public static MAModel parseFromTrenissimo(File masterFolder) {
        return parseFromTrenissimo(masterFolder.getAbsolutePath());
    }

    public Map<String, Train> getTrains() {
        return trains;
    }

    public void setInfrastructure(MAInfrastructure infrastructure) {
        this.infrastructure = infrastructure;
    }
    
    public MAInfrastructure getInfrastructure() {
        return infrastructure;
    }

    /**
     * Replaces the train map. A later train with a duplicate id overwrites an earlier one.
     */
    public void setTrains(Collection<Train> trains) {
        this.trains = new HashMap<>();
        trains.forEach(t -> {
            Train train1 = this.trains.put(t.getTrainId(), t);
        });
    }
    
    /**
     * Adds a {@link Train} to the model, replacing any train with the same {@code trainId}.
     * 
     * @param train a {@link Train}
     */
    public void addTrain(Train train) {
        // Throws NullPointerException if no train map has been set yet, as after the no-argument
        // constructor.
        trains.put(train.getTrainId(), train);
    }
    
    /**
     * Creates a copy of a train with the specified id.<br>
     * <strong>Warning</strong>: no check is done that {@code trainToCopy} is
     * actually a train in the model and that the new id replaces an 
     * existing train {@code id}.
     * 
     * @param trainToCopy the train to copy
     * @param newId the id for the copy
     * @return the train copy
     */
    public Train copyTrain(Train trainToCopy, String newId) {
        return copyTrainWithId(trainToCopy.getTrainId(), newId);
    }
    
    /**
     * Creates a copy of a train with the specified {@code trainIdToCopy}.<br>
     * <strong>Warning</strong>: no check is done that {@code trainIdToCopy} is
     * actually a train in the model and that the new id replaces an
     * existing train {@code id}.
     * 
     * @param trainIdToCopy the id of the train to copy
     * @param newId the id for the copy
     * @return the train copy
     */
    public Train copyTrainWithId(String trainIdToCopy, String newId) {
        // If the id is unknown, get returns null and copy throws NullPointerException. An existing
        // train with newId is overwritten.
        Train copy = trains.get(trainIdToCopy).copy().withId(newId);
        addTrain(copy);
        return copy;
    }

    /**
     * 
     * @param trains trains to remove
     * @see MAModel#removeTrainsWithIds(java.util.Collection)
     */
    public void removeTrains(Collection<Train> trains) {
        removeTrainsWithIds(
                trains.stream().map(Train::getTrainId).collect(Collectors.toList()));
    }
    
    /**
     * Ids not in the model are ignored.
     */
    public void removeTrainsWithIds(Collection<String> trainIds) {
        trainIds.forEach(trainId -> {
            Train train = trains.remove(trainId);
        });
    }
    
    public MAModel copy() {
        // Trains are copied one by one; the infrastructure and repository are shared with the
        // original, not copied. The anonymous HashMap subclass keeps a reference to this model.
        return new MAModel(
                infrastructure, 
                routeInstanceRepository, 
                new HashMap<String, Train>() {{
                    trains.values().forEach(t -> 
                            {
                                Train train1 = 
                                        put(t.getTrainId(), t.copy());
        
                            }
                    );
                }});
    }

    public void renameTrain(String originId, String newId) {
        // The copy is added before the original is removed. If originId equals newId, the copy
        // replaces the original and nothing is removed.
        copyTrainWithId(originId, newId);
        if (!originId.equals(newId)) {
            removeTrainsWithIds(Arrays.asList(originId));
        }
    }
}
