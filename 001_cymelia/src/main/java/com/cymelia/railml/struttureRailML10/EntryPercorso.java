/*
 * Describes one point on a train's route: scheduled and published times, stop times, track data, a
 * location id, and optional composition, section and railsys details. Every value is a string
 * except the Integer location id and the nested objects.
 */
package com.cymelia.railml.struttureRailML10;

public class EntryPercorso {
    public String posID;
    public String departure;
    public String arrival;
    public String publishedDeparture;
    public String publishedArrival;
    public String type;
    public String minStopTime;
    public String addStopTime;
    public String supStopTime;
    public String trackID;
    public String trackInfo;
    public String reverseTrackID;
    public String reverseTrackInfo;
    public Integer idLoc;
    public Composition composition;
    public Connection connection;
    public Section section;
    public RailsysEntry railsysEntry;

    public EntryPercorso() {
    }

    /**
     * Copy constructor: strings and the location id are immutable, so they are shared.
     * Composition, section and railsys entry are copied through their own copy constructors, and a
     * null part stays null.
     */
    public EntryPercorso(EntryPercorso ep) {
        this.posID = ep.posID;
        this.idLoc = ep.idLoc;
        this.departure = ep.departure;
        this.arrival = ep.arrival;
        this.publishedDeparture = ep.publishedDeparture;
        this.publishedArrival = ep.publishedArrival;
        this.type = ep.type;
        this.minStopTime = ep.minStopTime;
        this.addStopTime = ep.addStopTime;
        this.supStopTime = ep.supStopTime;
        this.trackID = ep.trackID;
        this.reverseTrackID = ep.reverseTrackID;
        this.trackInfo = ep.trackInfo;
        this.reverseTrackInfo = ep.reverseTrackInfo;
        this.composition = ep.composition == null ? null : new Composition(ep.composition);
        this.section = ep.section == null ? null : new Section(ep.section);
        this.railsysEntry = ep.railsysEntry == null ? null : new RailsysEntry(ep.railsysEntry);
    }
}
