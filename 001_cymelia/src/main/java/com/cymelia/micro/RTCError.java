/*
 * Collects error messages for one running-time calculation. Depending on the constructor, it
 * belongs either to a train, with idFamiglia left at 0, or to a family, with idTreno left null.
 */
package com.cymelia.micro;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.Map;

class RTCError {

    private final IDTreno idTreno;
    private final int idFamiglia;
    private final Map<String, String> mapErrori;

    public RTCError(IDTreno idTreno) {
        this.idTreno = idTreno;
        idFamiglia = 0;
        mapErrori = new HashMap<String, String>();
    }

    public RTCError(int idFamiglia) {
        idTreno = null;
        this.idFamiglia = idFamiglia;
        mapErrori = new HashMap<String, String>();
    }

    /**
     * Messages are keyed by descriptor, so a second error for the same descriptor replaces the
     * first.
     */
    public void addError(String trainGroupDescriptor, String errorMessage) {
        mapErrori.put(trainGroupDescriptor, errorMessage);
    }

    public IDTreno getIDTreno() {
        return idTreno;
    }

    public int getIdFamiglia() {
        return idFamiglia;
    }

    /**
     * Returns the stored map itself, so later additions are visible to callers.
     */
    public Map<String, String> getMapErrori() {
        return mapErrori;
    }

}
