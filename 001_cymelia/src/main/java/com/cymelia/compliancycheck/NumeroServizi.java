/*
 * Carries a required number of services from a reference station to a destination within a time
 * window, plus a whole-day flag. Its station pair and window match the arguments of
 * GestoreOrari.getNumeroServizi, which counts departures with the start inclusive and the end
 * exclusive. No equals is defined, so instances compare by identity.
 */
package com.cymelia.compliancycheck;

public class NumeroServizi {
    String nomeStazione, nomeStazioneDestinazione;
    int numeroServizi, orarioInizio, orarioFine;
    boolean giornataIntera;

    public NumeroServizi(String nomeStazioneRiferimento, String nomeStazioneDestinazione, int numeroServizi, int orarioInizio, int orarioFine, boolean giornataIntera) {
        // The reference station parameter is stored as nomeStazione.
        this.nomeStazione = nomeStazioneRiferimento;
        this.nomeStazioneDestinazione = nomeStazioneDestinazione;
        this.numeroServizi = numeroServizi;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.giornataIntera = giornataIntera;
    }

    public String getNomeStazione() {
        return nomeStazione;
    }

    public String getNomeStazioneDestinazione() {
        return nomeStazioneDestinazione;
    }

    public int getNumeroServizi() {
        return numeroServizi;
    }

    public int getOrarioInizio() {
        return orarioInizio;
    }

    public int getOrarioFine() {
        return orarioFine;
    }

    public boolean isGiornataIntera() {
        return giornataIntera;
    }
    
}
