/*
 * Pairs a station name with the fermata flag, both read through package-private fields.
 */
package com.cymelia.compliancycheck;

public class StazioneEsclusa {
    String nomeStazione;
    boolean fermata;
    
    public StazioneEsclusa(String nomeStazione, boolean fermata){
        this.nomeStazione = nomeStazione;
        this.fermata = fermata;
    }
}
