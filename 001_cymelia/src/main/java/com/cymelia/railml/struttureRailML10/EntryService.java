/*
 * Holds a service id, with a copy constructor that copies that id.
 */
package com.cymelia.railml.struttureRailML10;

public class EntryService {
    public String serviceID;

    public EntryService() {

    }

    public EntryService(EntryService es) {
        this.serviceID = es.serviceID;
    }
}
