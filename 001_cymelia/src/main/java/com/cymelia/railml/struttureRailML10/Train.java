/*
 * Holds one train with its identifying strings, its ordered list of timetable entries and a
 * separate IDTreno value.
 */
package com.cymelia.railml.struttureRailML10;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.LinkedList;

public class Train {
    public String trainID;
    public String trainGroupID;
    public String lineID;
    public String intervalGroupID;
    public String trainNumber;
    public String kind;
    public String type;
    public String dataSource;
    public String description;
    public String timetablePeriodID;
    public LinkedList<EntryPercorso> timetableentries = new LinkedList<>();

    public IDTreno idTreno;

    public Train() {

    }

    /**
     * Copy constructor: the strings are shared, while the timetable entries go into a new list,
     * each one copied in the same order. The copy therefore owns its list and its entry objects,
     * and changing them leaves the source untouched.
     */
    public Train(Train t) {
        this.trainID = t.trainID;
        this.trainGroupID = t.trainGroupID;
        this.lineID = t.lineID;
        this.intervalGroupID = t.intervalGroupID;
        this.trainNumber = t.trainNumber;
        this.kind = t.kind;
        this.type = t.type;
        this.dataSource = t.dataSource;
        this.description = t.description;
        this.timetablePeriodID = t.timetablePeriodID;
        this.timetableentries = new LinkedList<>();
        for (EntryPercorso ep : t.timetableentries)
            this.timetableentries.add(new EntryPercorso(ep));
    }
}
