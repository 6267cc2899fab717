/*
 * Holds a train category string, with a copy constructor that copies it.
 */
package com.cymelia.railml.struttureRailML10;

public class RailsysEntry {
    public String trainCategory;

    public RailsysEntry() {

    }

    public RailsysEntry(RailsysEntry re) {
        this.trainCategory = re.trainCategory;
    }
}
