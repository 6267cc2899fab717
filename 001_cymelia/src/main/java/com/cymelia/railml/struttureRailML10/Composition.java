/*
 * Holds the parts of one train composition: an id plus optional train data, entry service, dynamic
 * data and formation.
 */
package com.cymelia.railml.struttureRailML10;

public class Composition {
    public String compID;
    public TrainData trainData;
    public EntryService entryService;
    public Dynamic dynamic;
    public Formation formation;

    public Composition() {

    }

    /**
     * Copy constructor: the id string is shared, each nested part gets its own copy through that
     * part's copy constructor, and a null part stays null.
     */
    public Composition(Composition c) {
        this.compID = c.compID;
        this.trainData = c.trainData == null ? null : new TrainData(c.trainData);
        this.entryService = c.entryService == null ? null : new EntryService(c.entryService);
        this.dynamic = c.dynamic == null ? null : new Dynamic(c.dynamic);
        this.formation = c.formation == null ? null : new Formation(c.formation);
    }
}
