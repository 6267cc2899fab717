/*
 * Describes a run section: distance, id, minimum, additional and supplementary run times, and
 * track id, all as strings.
 */
package com.cymelia.railml.struttureRailML10;

public class Section {
    public String distance;
    public String sectionID;
    public String minRunTime;
    public String addRunTime;
    public String supRunTime;
    public String trackID;

    public Section() {

    }

    /**
     * Every field is an immutable string, so this field-by-field copy leaves the two objects fully
     * independent.
     */
    public Section(Section s) {
        this.distance = s.distance;
        this.sectionID = s.sectionID;
        this.minRunTime = s.minRunTime;
        this.addRunTime = s.addRunTime;
        this.supRunTime = s.supRunTime;
        this.trackID = s.trackID;
    }
}
