/*
 * Holds a corridoio's id, UUID, name and ordered list of DatiCorridoioArco entries, plus a nuovo
 * flag that only setNonNuovo clears. The constructor sets only the id, the UUID and the flag.
 * nomeCorridoio and the arc list are public fields filled in directly.
 */
package com.cymelia.strutture;

import java.util.LinkedList;

public class DatiCorridoio implements  IDatiCorridoio {

    private int idCorridoio;
    private String uuid;
    public String nomeCorridoio;
    public LinkedList<DatiCorridoioArco> datiCorridoioArchi = new LinkedList<>();
    private boolean nuovo;

    public DatiCorridoio(int idCorridoio, String uuid, boolean nuovo) {
        this.idCorridoio = idCorridoio;
        this.uuid = uuid;
        this.nuovo = nuovo;
    }

    @Override
    public int getID() {
        return idCorridoio;
    }

    @Override
    public String getNomeCorridoio() {
        return nomeCorridoio;
    }

    @Override
    public boolean isNuovo() {
        return nuovo;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public void setNonNuovo() {
        this.nuovo = false;
    }

    /**
     * Returns the live list itself, so callers that change it change this object.
     */
    @Override
    public LinkedList<DatiCorridoioArco> getDatiCorridoioArchi() {
        return datiCorridoioArchi;
    }
}
