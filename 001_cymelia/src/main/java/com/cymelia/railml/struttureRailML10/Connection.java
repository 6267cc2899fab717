/*
 * Links a timetable entry to another train, with the minimum and maximum connection times and the
 * connection operation kept as raw strings.
 */
package com.cymelia.railml.struttureRailML10;

public class Connection {
    public String trainID;
    public String minConnTime;
    public String maxConnTime;
    public String connOperation;
    public Train train;
    public EntryPercorso entry;

    public Connection() {
    }

    /**
     * Copies the string fields and builds new Train and EntryPercorso objects, so the copy shares
     * no train or entry object with the source; a null stays null.
     */
    public Connection(Connection c) {
        this.trainID = c.trainID;
        this.minConnTime = c.minConnTime;
        this.maxConnTime = c.maxConnTime;
        this.connOperation = c.connOperation;
        this.train = c.train == null ? null : new Train(c.train);
        this.entry = c.entry == null ? null : new EntryPercorso(c.entry);
    }
}
