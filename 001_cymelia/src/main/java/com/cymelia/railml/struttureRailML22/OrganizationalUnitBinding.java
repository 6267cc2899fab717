package com.cymelia.railml.struttureRailML22;

/**
 * The organizationalUnitBinding of a trainPart: the refs to its customer and operational
 * undertaking, null when absent.
 */
public class OrganizationalUnitBinding {
    public String customerRef = null;
    public String operationalUndertakingRef = null;
}
