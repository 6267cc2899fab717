/*
 * Mutable holder that pairs a station load factor and a train category with TDS values.
 * tdsMinimoPunta is a primitive that defaults to 0, while tdsMinimoMorbida and tdsPianificato are
 * Integer and may be null.
 */
package com.cymelia.strutture;

public class DatiTDSMinimo {

    /**
     * Both references stay null until their setters are called.
     */
    private IDatiStationLoadFactor stationLoadFactor;
    private IDatiCategoriaTreno categoriaTreno;
    public int tdsMinimoPunta;
    public Integer tdsMinimoMorbida;
    public Integer tdsPianificato;

    /**
     * Differenza dei TDS del giro.
     */
    public int deltaTDSGiro;

    public IDatiStationLoadFactor getStationLoadFactor() {
        return this.stationLoadFactor;
    }

    public void setStationLoadFactor(final IDatiStationLoadFactor stationLoadFactor) {
        this.stationLoadFactor = stationLoadFactor;
    }

    public IDatiCategoriaTreno getCategoriaTreno() {
        return this.categoriaTreno;
    }

    public void setCategoriaTreno(final IDatiCategoriaTreno categoriaTreno) {
        this.categoriaTreno = categoriaTreno;
    }

}
