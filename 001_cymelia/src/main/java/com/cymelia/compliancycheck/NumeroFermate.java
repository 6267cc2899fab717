/*
 * Carries the parameters of a stop-count requirement between two stations. These are which station
 * is the reference, departures or arrivals, a required count, a time window, a tolerance and a
 * whole-day flag. The fields mirror the arguments of GestoreOrari.getNumeroFermate, which counts
 * movements with the window start inclusive and the end exclusive. No equals is defined, so
 * instances compare by identity.
 */
package com.cymelia.compliancycheck;

public class NumeroFermate {
    String stazioneA, stazioneB;
    /**
     * riferimentoA selects station A as the place where movements are read.
     */
    boolean riferimentoA, partenza;
    int numeroFermate, orarioInizio, orarioFine, tolleranza;
    boolean giornataIntera;

    public NumeroFermate(String stazioneA, String stazioneB, boolean riferimentoA, boolean partenza, int numeroFermate, int orarioInizio, int orarioFine, int tolleranza, boolean giornataIntera) {
        this.stazioneA = stazioneA;
        this.stazioneB = stazioneB;
        this.riferimentoA = riferimentoA;
        this.partenza = partenza;
        this.numeroFermate = numeroFermate;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.tolleranza = tolleranza;
        this.giornataIntera = giornataIntera;
    }

    public String getStazioneA() {
        return stazioneA;
    }

    public String getStazioneB() {
        return stazioneB;
    }

    public boolean isRiferimentoA() {
        return riferimentoA;
    }

    public boolean isPartenza() {
        return partenza;
    }

    public int getNumeroFermate() {
        return numeroFermate;
    }

    public int getOrarioInizio() {
        return orarioInizio;
    }

    public int getOrarioFine() {
        return orarioFine;
    }

    public int getTolleranza() {
        return tolleranza;
    }

    public boolean isGiornataIntera() {
        return giornataIntera;
    }
    
}
