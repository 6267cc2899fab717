/*
 * Holds the parameters of one AutoTT timetable-generation run as a Lombok data object. Lombok
 * generates getters, setters, equals, hashCode and toString from the fields, but the
 * minimum-margin flag and the two dates get no setter and are left out of equality and toString.
 * An instance is built only through the single explicit constructor, which takes every field, or
 * rebuilt from a stream. The custom writeObject and readObject match fields by name. readObject
 * repeats the field initializers as fallbacks because deserialization does not run those
 * initializers for this class. Any new field must be added to the constructor and both stream
 * methods, with the same default in readObject, or it is not restored.
 */
package com.cymelia.automaticTimetabling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Definisce la classe che contiene i parametri di configurazione dell'algoritmo di generazione dell'orario del nodo AutoTT.
 *
 */
@Data
public class AutoTTSettings implements Serializable {

    /**
     * The stream must carry this same identifier, so changing it makes previously written settings
     * fail to load with InvalidClassException, even though readObject tolerates missing fields.
     */
    private static final long serialVersionUID=-735788227109503514L;

    /**
     * Defaults to an empty string rather than null, matching the fallback used in readObject.
     */
    private String typeName="";

    private String fixedTrainGroups="";
    /**
     * Both aggregation lists start empty, but the constructor stores whatever list it is given,
     * null included.
     */
    private List<TrainGroupsAggregation> movableTrainGroupsAggregations =new ArrayList<>();
    private List<TrainGroupsAggregation> optionalTrainGroupsAggregations =new ArrayList<>();

    private boolean showJarGUI=true;
    /**
     * These two collection names default to null, and readObject also falls back to null when they
     * are absent from the stream.
     */
    private String targetCollectionOriginalTrainGroups=null;
    private String targetCollectionCalculatedTrainGroups=null;

    /**
     * With no setter and no part in equals, hashCode or toString, this flag is set only by the
     * constructor or by deserialization, and two settings that differ only here compare equal.
     */
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private boolean isMinimumMarginGivenAsPercentage=true;
    private int minimumPercentageMargin=0;

    /**
     * The flag and both the seconds and percentage values are stored side by side, and changing
     * the flag clears neither. By default each side allows 60 seconds or 10 percent.
     */
    private boolean isDepartureDeltaPercentage=false;
    private int departureDeltaBeforeSeconds=60;
    private int departureDeltaAfterSeconds=60;
    private float departureDeltaBeforePercentage=10;
    private float departureDeltaAfterPercentage=10;

    /**
     * Same layout and defaults as the departure group above.
     */
    private boolean isArrivalDeltaPercentage=false;
    private int arrivalDeltaBeforeSeconds=60;
    private int arrivalDeltaAfterSeconds=60;
    private float arrivalDeltaBeforePercentage=10;
    private float arrivalDeltaAfterPercentage=10;

    /**
     * These defaults must stay equal to the 50f and 600 fallbacks in readObject.
     */
    private float maximumRunningTimePercentage=50;
    private int maximumStopTime=600;

    /**
     * Like the margin flag, both dates are read-only after construction and ignored by equals,
     * hashCode and toString, so settings with different date ranges compare equal and hash alike.
     */
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Date giornoInizio;
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Date giornoFine;


    /**
     * Assigns each of the 23 instance fields from its argument, with no checks. The lists and
     * dates are stored by reference and so stay shared with the caller. Because this explicit
     * constructor exists, Lombok generates no other, so every value must be passed.
     */
    public AutoTTSettings(String typeName,
                          String fixedTrainGroups,
                          List<TrainGroupsAggregation> movableTrainGroupsAggregations,
                          List<TrainGroupsAggregation> optionalTrainGroupsAggregations,
                          boolean showJarGUI,
                          String targetCollectionOriginalTrainGroups,
                          String targetCollectionCalculatedTrainGroups,
                          boolean isMinimumMarginGivenAsPercentage,
                          int minimumPercentageMargin,
                          boolean isDepartureDeltaPercentage,
                          int departureDeltaBeforeSeconds,
                          int departureDeltaAfterSeconds,
                          float departureDeltaBeforePercentage,
                          float departureDeltaAfterPercentage,
                          boolean isArrivalDeltaPercentage,
                          int arrivalDeltaBeforeSeconds,
                          int arrivalDeltaAfterSeconds,
                          float arrivalDeltaBeforePercentage,
                          float arrivalDeltaAfterPercentage,
                          float maximumRunningTimePercentage,
                          int maximumStopTime,
                          Date giornoInizio,
                          Date giornoFine) {
        this.typeName = typeName;
        this.fixedTrainGroups = fixedTrainGroups;
        this.movableTrainGroupsAggregations = movableTrainGroupsAggregations;
        this.optionalTrainGroupsAggregations = optionalTrainGroupsAggregations;
        this.showJarGUI = showJarGUI;
        this.targetCollectionOriginalTrainGroups = targetCollectionOriginalTrainGroups;
        this.targetCollectionCalculatedTrainGroups = targetCollectionCalculatedTrainGroups;
        this.isMinimumMarginGivenAsPercentage = isMinimumMarginGivenAsPercentage;
        this.minimumPercentageMargin = minimumPercentageMargin;
        this.isDepartureDeltaPercentage = isDepartureDeltaPercentage;
        this.departureDeltaBeforeSeconds = departureDeltaBeforeSeconds;
        this.departureDeltaAfterSeconds = departureDeltaAfterSeconds;
        this.departureDeltaBeforePercentage = departureDeltaBeforePercentage;
        this.departureDeltaAfterPercentage = departureDeltaAfterPercentage;
        this.isArrivalDeltaPercentage = isArrivalDeltaPercentage;
        this.arrivalDeltaBeforeSeconds = arrivalDeltaBeforeSeconds;
        this.arrivalDeltaAfterSeconds = arrivalDeltaAfterSeconds;
        this.arrivalDeltaBeforePercentage = arrivalDeltaBeforePercentage;
        this.arrivalDeltaAfterPercentage = arrivalDeltaAfterPercentage;
        this.maximumRunningTimePercentage = maximumRunningTimePercentage;
        this.maximumStopTime = maximumStopTime;
        this.giornoInizio = giornoInizio;
        this.giornoFine = giornoFine;
    }

    // Explicit deserialization: fields missing from the stream fall back to their defaults
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Any failure while reading is caught, printed and rethrown as an IOException, so no
        // half-filled object is returned.
        try {
            // Reads this class's field data from the stream once; every get below reads from this
            // snapshot.
            ObjectInputStream.GetField fields = in.readFields();
            typeName = (String) fields.get("typeName", "");
            fixedTrainGroups = (String) fields.get("fixedTrainGroups", "");
            // A missing list field yields a fresh empty list, while a list that was written as
            // null comes back null.
            movableTrainGroupsAggregations = (List<TrainGroupsAggregation>) fields.get("movableTrainGroupsAggregations", new ArrayList<TrainGroupsAggregation>());
            optionalTrainGroupsAggregations =
                    (List<TrainGroupsAggregation>) fields.get("optionalTrainGroupsAggregations", new ArrayList<TrainGroupsAggregation>());
            // The default's type picks the get overload, so it must match the field type exactly:
            // 10f for floats, plain ints for ints, or a mismatch is thrown and rethrown by the
            // catch.
            showJarGUI = fields.get("showJarGUI", true);
            targetCollectionOriginalTrainGroups = (String) fields.get("targetCollectionOriginalTrainGroups", null);
            targetCollectionCalculatedTrainGroups = (String) fields.get("targetCollectionCalculatedTrainGroups", null);
            // The fallback true matches the field initializer.
            isMinimumMarginGivenAsPercentage = fields.get("isMinimumMarginGivenAsPercentage", true);
            minimumPercentageMargin = fields.get("minimumPercentageMargin", 0);
            isDepartureDeltaPercentage = fields.get("isDepartureDeltaPercentage", false);
            departureDeltaBeforeSeconds = fields.get("departureDeltaBeforeSeconds", 60);
            departureDeltaAfterSeconds = fields.get("departureDeltaAfterSeconds", 60);
            departureDeltaBeforePercentage = fields.get("departureDeltaBeforePercentage", 10f);
            departureDeltaAfterPercentage = fields.get("departureDeltaAfterPercentage", 10f);
            isArrivalDeltaPercentage = fields.get("isArrivalDeltaPercentage", false);
            arrivalDeltaBeforeSeconds = fields.get("arrivalDeltaBeforeSeconds", 60);
            arrivalDeltaAfterSeconds = fields.get("arrivalDeltaAfterSeconds", 60);
            arrivalDeltaBeforePercentage = fields.get("arrivalDeltaBeforePercentage", 10f);
            arrivalDeltaAfterPercentage = fields.get("arrivalDeltaAfterPercentage", 10f);
            maximumRunningTimePercentage = fields.get("maximumRunningTimePercentage", 50f);
            maximumStopTime = fields.get("maximumStopTime", 600);
            // Streams written without dates leave both dates null.
            giornoInizio = (Date) fields.get("giornoInizio", null);
            giornoFine = (Date) fields.get("giornoFine", null);
        } catch (Exception e) {
            System.err.println("Error deserializing");
            throw new IOException("Error deserializing", e);
        }
    }

    // Explicit serialization of every field by name
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        try {
            // Values are collected by name, and each put must use a declared field name with a
            // matching type, otherwise IllegalArgumentException is thrown and wrapped by the catch
            // below.
            ObjectOutputStream.PutField pf = out.putFields();
            pf.put("typeName", typeName);
            pf.put("fixedTrainGroups", fixedTrainGroups);
            // The lists are written as objects, so their elements must be Serializable, otherwise
            // NotSerializableException is raised and wrapped.
            pf.put("movableTrainGroupsAggregations", movableTrainGroupsAggregations);
            pf.put("optionalTrainGroupsAggregations", optionalTrainGroupsAggregations);
            pf.put("showJarGUI", showJarGUI);
            pf.put("targetCollectionOriginalTrainGroups", targetCollectionOriginalTrainGroups);
            pf.put("targetCollectionCalculatedTrainGroups", targetCollectionCalculatedTrainGroups);
            pf.put("isMinimumMarginGivenAsPercentage", isMinimumMarginGivenAsPercentage);
            pf.put("minimumPercentageMargin", minimumPercentageMargin);
            pf.put("isDepartureDeltaPercentage", isDepartureDeltaPercentage);
            pf.put("departureDeltaBeforeSeconds", departureDeltaBeforeSeconds);
            pf.put("departureDeltaAfterSeconds", departureDeltaAfterSeconds);
            pf.put("departureDeltaBeforePercentage", departureDeltaBeforePercentage);
            pf.put("departureDeltaAfterPercentage", departureDeltaAfterPercentage);
            pf.put("isArrivalDeltaPercentage", isArrivalDeltaPercentage);
            pf.put("arrivalDeltaBeforeSeconds", arrivalDeltaBeforeSeconds);
            pf.put("arrivalDeltaAfterSeconds", arrivalDeltaAfterSeconds);
            pf.put("arrivalDeltaBeforePercentage", arrivalDeltaBeforePercentage);
            pf.put("arrivalDeltaAfterPercentage", arrivalDeltaAfterPercentage);
            pf.put("maximumRunningTimePercentage", maximumRunningTimePercentage);
            pf.put("maximumStopTime", maximumStopTime);
            pf.put("giornoInizio", giornoInizio);
            pf.put("giornoFine", giornoFine);
            // Sends the collected values. Any field never put would be written with its Java
            // default (0, false or null).
            out.writeFields();
        } catch (Exception e) {
            // Errors are printed and rethrown, so the caller learns when the object was not
            // written.
            System.err.println("Error serializing");
            throw new IOException("Error serializing", e);
        }
    }
}
