/*
 * Pairs a station name with the daKeyVersoCallingStation flag; the constructor sets both
 * package-visible fields.
 */
package com.cymelia.compliancycheck;

public class CallingStation {

    String nomeStazione;
    boolean daKeyVersoCallingStation;

    public CallingStation(String nomeStazione, boolean daKeyVersoCallingStation) {
        this.nomeStazione = nomeStazione;
        this.daKeyVersoCallingStation = daKeyVersoCallingStation;
    }

}
