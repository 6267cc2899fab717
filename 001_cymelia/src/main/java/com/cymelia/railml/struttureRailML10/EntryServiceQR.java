/*
 * Extends the service entry with an operating code string.
 */
package com.cymelia.railml.struttureRailML10;

public class EntryServiceQR extends EntryService {
    public String operatingCode;
}
