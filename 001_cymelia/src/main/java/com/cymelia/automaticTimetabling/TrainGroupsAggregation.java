/*
 * Holds one named set of timetabling settings: textual train-group and station selections, a
 * priority, a list of FlexibleTrack, and numeric limits for margin, departure, arrival, running
 * time and stop time. The no-argument constructor keeps every field at its declared default. The
 * long constructor sets only the numeric settings and leaves the name, strings, priority and track
 * list at those defaults. Serialization is hand-written: writeObject puts each field by name, and
 * readObject reads them back by name with fallbacks, so a stream missing some fields still loads,
 * while any failure during reading resets the whole object to the defaults. equals and hashCode
 * fold the same group of fields, so equal instances hash alike.
 */
package com.cymelia.automaticTimetabling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable only through the custom readObject and writeObject below, and PutField and GetField
 * look fields up by name. Renaming a field without updating the strings there makes put throw, and
 * makes get fall through to its default.
 */
public class TrainGroupsAggregation implements Serializable {

    /**
     * Kept fixed so that streams already written with this class still match its descriptor;
     * changing it makes that saved data fail with InvalidClassException before readObject runs.
     */
    private static final long serialVersionUID = -306119646532701055L;

    /**
     * These defaults feed the field initializers, the readObject fallbacks and the catch-block
     * reset, so changing one here changes all three paths together.
     */
    public static final int DEFAULT_SECONDS = 60;
    public static final float DEFAULT_PERCENTAGE = 10;
    public static final float DEFAULT_MAX_RUNNING_TIME_PERCENTAGE = 50;
    public static final int DEFAULT_MAX_STOP_TIME = 600;

    /**
     * toString returns this value, and readObject derives it from trainGroupsString when a stream
     * has no name field.
     */
    private String name = "-";

    private String trainGroupsString = "";

    private AutoTTTrainGroupPriority priority = AutoTTTrainGroupPriority.MEDIUM;

    private String stationsString = "";

    /**
     * Starts as an empty list, so a freshly built instance never returns null here, although
     * setFlexibleTracks stores whatever it is given, null included.
     */
    private List<FlexibleTrack> flexibleTracks = new ArrayList<>();

    /**
     * The flag and the value are kept separately, and this class never converts
     * minimumMarginPercentage according to the flag, so callers decide how to read it.
     */
    private boolean isMinimumMarginGivenAsPercentage = true;
    private int minimumMarginPercentage = 0;

    /**
     * The seconds pair and the percentage pair below are both stored and serialized whatever this
     * flag holds; the class itself never reads the flag to pick one.
     */
    private boolean isDepartureDeltaInSeconds = true;
    private int departureDeltaBeforeSeconds = DEFAULT_SECONDS;
    private int departureDeltaAfterSeconds = DEFAULT_SECONDS;

    /**
     * These are kept even while the seconds mode is selected, so flipping the flag back brings
     * back the earlier percentage values unchanged.
     */
    private float departureDeltaBeforePercentage = DEFAULT_PERCENTAGE;
    private float departureDeltaAfterPercentage = DEFAULT_PERCENTAGE;

    private boolean isArrivalDeltaInSeconds = true;
    private int arrivalDeltaBeforeSeconds = DEFAULT_SECONDS;
    private int arrivalDeltaAfterSeconds = DEFAULT_SECONDS;

    private float arrivalDeltaBeforePercentage = DEFAULT_PERCENTAGE;
    private float arrivalDeltaAfterPercentage = DEFAULT_PERCENTAGE;

    /**
     * Like the other percentage fields, this float is compared with Float.compare in equals and
     * hashed with floatToIntBits.
     */
    private float maximumRunningTimePercentage = DEFAULT_MAX_RUNNING_TIME_PERCENTAGE;

    private int maximumStopTime = DEFAULT_MAX_STOP_TIME;

    /**
     * Sets only the numeric settings and flags. name stays "-", both strings stay empty, priority
     * stays MEDIUM and flexibleTracks stays a new empty list. No range checks are made, so
     * negative or out-of-range values are stored as given.
     */
    public TrainGroupsAggregation(boolean isMinimumMarginGivenAsPercentage, int minimumMarginPercentage, boolean isDepartureDeltaInSeconds, int departureDeltaBeforeSeconds,
            int departureDeltaAfterSeconds, float departureDeltaBeforePercentage, float departureDeltaAfterPercentage,
            boolean isArrivalDeltaInSeconds, int arrivalDeltaBeforeSeconds, int arrivalDeltaAfterSeconds,
            float arrivalDeltaBeforePercentage, float arrivalDeltaAfterPercentage, float maximumRunningTimePercentage, int maximumStopTime) {
        this.isMinimumMarginGivenAsPercentage = isMinimumMarginGivenAsPercentage;
        this.minimumMarginPercentage = minimumMarginPercentage;

        this.isDepartureDeltaInSeconds = isDepartureDeltaInSeconds;
        this.departureDeltaBeforeSeconds = departureDeltaBeforeSeconds;
        this.departureDeltaAfterSeconds = departureDeltaAfterSeconds;
        this.departureDeltaBeforePercentage = departureDeltaBeforePercentage;
        this.departureDeltaAfterPercentage = departureDeltaAfterPercentage;

        this.isArrivalDeltaInSeconds = isArrivalDeltaInSeconds;
        this.arrivalDeltaBeforeSeconds = arrivalDeltaBeforeSeconds;
        this.arrivalDeltaAfterSeconds = arrivalDeltaAfterSeconds;
        this.arrivalDeltaBeforePercentage = arrivalDeltaBeforePercentage;
        this.arrivalDeltaAfterPercentage = arrivalDeltaAfterPercentage;

        this.maximumRunningTimePercentage = maximumRunningTimePercentage;

        this.maximumStopTime = maximumStopTime;

    }

    /**
     * Returns only the name, so two instances that differ in every other setting print the same.
     * After a load without a stored name, this shows the trainGroupsString, or "-" when that
     * string is blank.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Java serialization calls this instead of reading fields by default. readFields consumes the
     * whole field block first, and then each get picks a value by name, or returns the supplied
     * default when the stream lacks that field.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            ObjectInputStream.GetField fields = in.readFields();
            // This must be read before name, because the fallback for name is computed from it. A
            // stream holding trainGroupsString "A, B" and no name gives the name "A, B", and one
            // with a blank trainGroupsString gives "-".
            trainGroupsString = (String) fields.get("trainGroupsString", "");
            name = (String) fields.get("name", trainGroupsString.trim().isEmpty() ? "-" : trainGroupsString);
            // The stored object is cast; a value of another class throws ClassCastException, which
            // the catch turns into a full reset.
            priority = (AutoTTTrainGroupPriority) fields.get("priority", AutoTTTrainGroupPriority.MEDIUM);

            stationsString = (String) fields.get("stationsString", "");

            // Only the outer List type is checked at runtime here; the element type is erased, so
            // elements of another class are not caught at this point.
            flexibleTracks = (List<FlexibleTrack>) fields.get("flexibleTracks", new ArrayList<>());

            //------------------------------- MINIMUM MARGIN ---------------------------
            isMinimumMarginGivenAsPercentage = fields.get("isMinimumMarginGivenAsPercentage", true);
            // Each typed get assumes the field was written with that primitive type; a stored field
            // of another type throws, and the catch below resets everything.
            minimumMarginPercentage = fields.get("minimumMarginPercentage", 0);

            //------------------------------- DEPARTURE --------------------------------
            isDepartureDeltaInSeconds = fields.get("isDepartureDeltaInSeconds", true);

            // A stream missing one of these fields gets DEFAULT_SECONDS (60) for that field alone,
            // and the fields that were present keep the values read.
            departureDeltaBeforeSeconds = fields.get("departureDeltaBeforeSeconds", DEFAULT_SECONDS);
            departureDeltaAfterSeconds = fields.get("departureDeltaAfterSeconds", DEFAULT_SECONDS);

            departureDeltaBeforePercentage = fields.get("departureDeltaBeforePercentage", DEFAULT_PERCENTAGE);
            departureDeltaAfterPercentage = fields.get("departureDeltaAfterPercentage", DEFAULT_PERCENTAGE);

            //--------------------------------- ARRIVAL --------------------------------
            isArrivalDeltaInSeconds = fields.get("isArrivalDeltaInSeconds", true);

            arrivalDeltaBeforeSeconds = fields.get("arrivalDeltaBeforeSeconds", DEFAULT_SECONDS);
            arrivalDeltaAfterSeconds = fields.get("arrivalDeltaAfterSeconds", DEFAULT_SECONDS);

            arrivalDeltaBeforePercentage = fields.get("arrivalDeltaBeforePercentage", DEFAULT_PERCENTAGE);
            arrivalDeltaAfterPercentage = fields.get("arrivalDeltaAfterPercentage", DEFAULT_PERCENTAGE);

            //---------------------------------- STOP ----------------------------------
            maximumRunningTimePercentage = fields.get("maximumRunningTimePercentage", DEFAULT_MAX_RUNNING_TIME_PERCENTAGE);
            // This is the last read in the try. If anything above throws, none of the values read
            // so far survive, because the catch overwrites every field.
            maximumStopTime = fields.get("maximumStopTime", DEFAULT_MAX_STOP_TIME);

        } catch (Exception e) {

            // Any exception ends here, including IOException and ClassNotFoundException from
            // readFields, and it is not rethrown. Deserialization then succeeds with an object
            // whose fields match the no-argument constructor, instead of failing.
            name = "-";
            trainGroupsString = "";
            priority = AutoTTTrainGroupPriority.MEDIUM;

            stationsString = "";

            // A new list is made, so objects reset here never share one list instance.
            flexibleTracks = new ArrayList<>();

            //------------------------------- MINIMUM MARGIN ---------------------------
            isMinimumMarginGivenAsPercentage = true;
            minimumMarginPercentage = 0;

            //------------------------------- DEPARTURE --------------------------------
            isDepartureDeltaInSeconds = true;

            departureDeltaBeforeSeconds = DEFAULT_SECONDS;
            departureDeltaAfterSeconds = DEFAULT_SECONDS;

            departureDeltaBeforePercentage = DEFAULT_PERCENTAGE;
            departureDeltaAfterPercentage = DEFAULT_PERCENTAGE;

            //--------------------------------- ARRIVAL --------------------------------
            isArrivalDeltaInSeconds = true;

            arrivalDeltaBeforeSeconds = DEFAULT_SECONDS;
            arrivalDeltaAfterSeconds = DEFAULT_SECONDS;

            arrivalDeltaBeforePercentage = DEFAULT_PERCENTAGE;
            arrivalDeltaAfterPercentage = DEFAULT_PERCENTAGE;

            //---------------------------------- STOP ----------------------------------
            maximumRunningTimePercentage = DEFAULT_MAX_RUNNING_TIME_PERCENTAGE;
            maximumStopTime = DEFAULT_MAX_STOP_TIME;

        }
    }

    /**
     * putFields collects values by field name, and writeFields emits them in the class's serial
     * field layout, which lets readObject read them back by name in any order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        try {
            ObjectOutputStream.PutField pf = out.putFields();
            pf.put("name", this.name);
            pf.put("trainGroupsString", this.trainGroupsString);
            pf.put("priority", this.priority);
            pf.put("stationsString", this.stationsString);
            pf.put("flexibleTracks", this.flexibleTracks);
            pf.put("isMinimumMarginGivenAsPercentage", this.isMinimumMarginGivenAsPercentage);
            pf.put("minimumMarginPercentage", this.minimumMarginPercentage);
            pf.put("isDepartureDeltaInSeconds", this.isDepartureDeltaInSeconds);
            pf.put("departureDeltaBeforeSeconds", this.departureDeltaBeforeSeconds);
            pf.put("departureDeltaAfterSeconds", this.departureDeltaAfterSeconds);
            pf.put("departureDeltaBeforePercentage", this.departureDeltaBeforePercentage);
            pf.put("departureDeltaAfterPercentage", this.departureDeltaAfterPercentage);
            pf.put("isArrivalDeltaInSeconds", this.isArrivalDeltaInSeconds);
            pf.put("arrivalDeltaBeforeSeconds", this.arrivalDeltaBeforeSeconds);
            pf.put("arrivalDeltaAfterSeconds", this.arrivalDeltaAfterSeconds);
            pf.put("arrivalDeltaBeforePercentage", this.arrivalDeltaBeforePercentage);
            pf.put("arrivalDeltaAfterPercentage", this.arrivalDeltaAfterPercentage);
            pf.put("maximumRunningTimePercentage", this.maximumRunningTimePercentage);
            pf.put("maximumStopTime", this.maximumStopTime);
            // Nothing collected in pf reaches the stream until this call, so it has to come after
            // every put.
            out.writeFields();
        } catch (Exception e) {
            // Prints a fixed message to standard error and rethrows the same exception, so the
            // caller still sees the original failure.
            System.err.println("Error serializing");
            throw e;
        }
    }

    public String getName() {
        return name;
    }

    public String getTrainGroupsString() {
        return trainGroupsString;
    }

    public AutoTTTrainGroupPriority getPriority() {
        return priority;
    }

    public String getStationsString() {
        return stationsString;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object, including its
     * equals and hashCode results.
     */
    public List<FlexibleTrack> getFlexibleTracks() {
        return flexibleTracks;
    }

    public boolean isMinimumMarginGivenAsPercentage() {
        return isMinimumMarginGivenAsPercentage;
    }

    public void setMinimumMarginGivenAsPercentage(boolean isMinimumMarginGivenAsPercentage) {
        this.isMinimumMarginGivenAsPercentage = isMinimumMarginGivenAsPercentage;
    }

    public int getMinimumMarginPercentage() {
        return minimumMarginPercentage;
    }

    public boolean isDepartureDeltaInSeconds() {
        return isDepartureDeltaInSeconds;
    }

    public int getDepartureDeltaBeforeSeconds() {
        return departureDeltaBeforeSeconds;
    }

    public int getDepartureDeltaAfterSeconds() {
        return departureDeltaAfterSeconds;
    }

    public float getDepartureDeltaBeforePercentage() {
        return departureDeltaBeforePercentage;
    }

    public float getDepartureDeltaAfterPercentage() {
        return departureDeltaAfterPercentage;
    }

    public boolean isArrivalDeltaInSeconds() {
        return isArrivalDeltaInSeconds;
    }

    public int getArrivalDeltaBeforeSeconds() {
        return arrivalDeltaBeforeSeconds;
    }

    public int getArrivalDeltaAfterSeconds() {
        return arrivalDeltaAfterSeconds;
    }

    public float getArrivalDeltaBeforePercentage() {
        return arrivalDeltaBeforePercentage;
    }

    public float getArrivalDeltaAfterPercentage() {
        return arrivalDeltaAfterPercentage;
    }

    public float getMaximumRunningTimePercentage() {
        return maximumRunningTimePercentage;
    }

    public int getMaximumStopTime() {
        return maximumStopTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTrainGroupsString(String trainGroupsString) {
        this.trainGroupsString = trainGroupsString;
    }

    public void setPriority(AutoTTTrainGroupPriority priority) {
        this.priority = priority;
    }

    public void setStationsString(String stationsString) {
        this.stationsString = stationsString;
    }

    /**
     * Keeps the given reference without copying, so later changes to the caller's list show up in
     * this object.
     */
    public void setFlexibleTracks(List<FlexibleTrack> flexibleTracks) {
        this.flexibleTracks = flexibleTracks;
    }

    public void setMinimumMarginPercentage(int minimumMarginPercentage) {
        this.minimumMarginPercentage = minimumMarginPercentage;
    }

    public void setDepartureDeltaInSeconds(boolean isDepartureDeltaInSeconds) {
        this.isDepartureDeltaInSeconds = isDepartureDeltaInSeconds;
    }

    public void setDepartureDeltaBeforeSeconds(int departureDeltaBeforeSeconds) {
        this.departureDeltaBeforeSeconds = departureDeltaBeforeSeconds;
    }

    public void setDepartureDeltaAfterSeconds(int departureDeltaAfterSeconds) {
        this.departureDeltaAfterSeconds = departureDeltaAfterSeconds;
    }

    public void setDepartureDeltaBeforePercentage(float departureDeltaBeforePercentage) {
        this.departureDeltaBeforePercentage = departureDeltaBeforePercentage;
    }

    public void setDepartureDeltaAfterPercentage(float departureDeltaAfterPercentage) {
        this.departureDeltaAfterPercentage = departureDeltaAfterPercentage;
    }

    public void setArrivalDeltaInSeconds(boolean isArrivalDeltaInSeconds) {
        this.isArrivalDeltaInSeconds = isArrivalDeltaInSeconds;
    }

    public void setArrivalDeltaBeforeSeconds(int arrivalDeltaBeforeSeconds) {
        this.arrivalDeltaBeforeSeconds = arrivalDeltaBeforeSeconds;
    }

    public void setArrivalDeltaAfterSeconds(int arrivalDeltaAfterSeconds) {
        this.arrivalDeltaAfterSeconds = arrivalDeltaAfterSeconds;
    }

    public void setArrivalDeltaBeforePercentage(float arrivalDeltaBeforePercentage) {
        this.arrivalDeltaBeforePercentage = arrivalDeltaBeforePercentage;
    }

    public void setArrivalDeltaAfterPercentage(float arrivalDeltaAfterPercentage) {
        this.arrivalDeltaAfterPercentage = arrivalDeltaAfterPercentage;
    }

    public void setMaximumRunningTimePercentage(float maximumRunningTimePercentage) {
        this.maximumRunningTimePercentage = maximumRunningTimePercentage;
    }

    public void setMaximumStopTime(int maximumStopTime) {
        this.maximumStopTime = maximumStopTime;
    }

    /**
     * Checks identity first, then type and canEqual, then the primitive fields, then the reference
     * fields with null-safe equals; the first mismatch returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TrainGroupsAggregation)) {
            return false;
        }
        final TrainGroupsAggregation other = (TrainGroupsAggregation) o;
        // Asks the other object whether it accepts this type. A subclass that overrides canEqual
        // to require its own type fails equality with a plain instance in both directions, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getMinimumMarginPercentage() != other.getMinimumMarginPercentage()) {
            return false;
        }
        if (this.isDepartureDeltaInSeconds() != other.isDepartureDeltaInSeconds()) {
            return false;
        }
        if (this.getDepartureDeltaBeforeSeconds() != other.getDepartureDeltaBeforeSeconds()) {
            return false;
        }
        if (this.getDepartureDeltaAfterSeconds() != other.getDepartureDeltaAfterSeconds()) {
            return false;
        }
        // Uses Float.compare rather than ==, so NaN equals NaN and 0.0f differs from -0.0f, which
        // matches the floatToIntBits values used in hashCode.
        if (Float.compare(this.getDepartureDeltaBeforePercentage(), other.getDepartureDeltaBeforePercentage()) != 0) {
            return false;
        }
        if (Float.compare(this.getDepartureDeltaAfterPercentage(), other.getDepartureDeltaAfterPercentage()) != 0) {
            return false;
        }
        if (this.isArrivalDeltaInSeconds() != other.isArrivalDeltaInSeconds()) {
            return false;
        }
        if (this.getArrivalDeltaBeforeSeconds() != other.getArrivalDeltaBeforeSeconds()) {
            return false;
        }
        if (this.getArrivalDeltaAfterSeconds() != other.getArrivalDeltaAfterSeconds()) {
            return false;
        }
        if (Float.compare(this.getArrivalDeltaBeforePercentage(), other.getArrivalDeltaBeforePercentage()) != 0) {
            return false;
        }
        if (Float.compare(this.getArrivalDeltaAfterPercentage(), other.getArrivalDeltaAfterPercentage()) != 0) {
            return false;
        }
        if (Float.compare(this.getMaximumRunningTimePercentage(), other.getMaximumRunningTimePercentage()) != 0) {
            return false;
        }
        if (this.getMaximumStopTime() != other.getMaximumStopTime()) {
            return false;
        }
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        // Null-safe: two null names are equal, while a null and a non-null name are not.
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
            return false;
        }
        final Object this$trainGroupsString = this.getTrainGroupsString();
        final Object other$trainGroupsString = other.getTrainGroupsString();
        if (this$trainGroupsString == null ? other$trainGroupsString != null : !this$trainGroupsString.equals(other$trainGroupsString)) {
            return false;
        }
        final Object this$priority = this.getPriority();
        final Object other$priority = other.getPriority();
        if (this$priority == null ? other$priority != null : !this$priority.equals(other$priority)) {
            return false;
        }
        final Object this$stationsString = this.getStationsString();
        final Object other$stationsString = other.getStationsString();
        if (this$stationsString == null ? other$stationsString != null : !this$stationsString.equals(other$stationsString)) {
            return false;
        }
        final Object this$flexibleTracks = this.getFlexibleTracks();
        final Object other$flexibleTracks = other.getFlexibleTracks();
        // List equality is ordered and element by element, so this result depends on
        // FlexibleTrack's own equals.
        if (this$flexibleTracks == null ? other$flexibleTracks != null : !this$flexibleTracks.equals(other$flexibleTracks)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for this class and any subclass; a subclass can narrow it to keep equality with
     * the base type from holding one way only.
     */
    protected boolean canEqual(Object other) {
        return other instanceof TrainGroupsAggregation;
    }

    /**
     * Folds fields in the same order as equals, each step multiplying by 59 and adding the field's
     * code, with int overflow wrapping. Starting from the defaults: 1*59+0 = 59, then 59*59+79 =
     * 3560 when isDepartureDeltaInSeconds is true.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMinimumMarginPercentage();
        // A boolean adds 79 when true and 97 when false, so flipping it changes the hash.
        result = result * PRIME + (this.isDepartureDeltaInSeconds() ? 79 : 97);
        result = result * PRIME + this.getDepartureDeltaBeforeSeconds();
        result = result * PRIME + this.getDepartureDeltaAfterSeconds();
        // floatToIntBits turns the float into its bit pattern, so 10.0f and 10.000001f hash
        // differently, just as Float.compare tells them apart.
        result = result * PRIME + Float.floatToIntBits(this.getDepartureDeltaBeforePercentage());
        result = result * PRIME + Float.floatToIntBits(this.getDepartureDeltaAfterPercentage());
        result = result * PRIME + (this.isArrivalDeltaInSeconds() ? 79 : 97);
        result = result * PRIME + this.getArrivalDeltaBeforeSeconds();
        result = result * PRIME + this.getArrivalDeltaAfterSeconds();
        result = result * PRIME + Float.floatToIntBits(this.getArrivalDeltaBeforePercentage());
        result = result * PRIME + Float.floatToIntBits(this.getArrivalDeltaAfterPercentage());
        result = result * PRIME + Float.floatToIntBits(this.getMaximumRunningTimePercentage());
        result = result * PRIME + this.getMaximumStopTime();
        final Object $name = this.getName();
        // A null reference field adds 43 instead of throwing.
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $trainGroupsString = this.getTrainGroupsString();
        result = result * PRIME + ($trainGroupsString == null ? 43 : $trainGroupsString.hashCode());
        final Object $priority = this.getPriority();
        result = result * PRIME + ($priority == null ? 43 : $priority.hashCode());
        final Object $stationsString = this.getStationsString();
        result = result * PRIME + ($stationsString == null ? 43 : $stationsString.hashCode());
        final Object $flexibleTracks = this.getFlexibleTracks();
        result = result * PRIME + ($flexibleTracks == null ? 43 : $flexibleTracks.hashCode());
        return result;
    }

    /**
     * Leaves every field at its declared default; the values equal those the readObject catch
     * block restores.
     */
    public TrainGroupsAggregation() {
    }

}
