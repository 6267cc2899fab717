/*
 * Holds a station pair, an int durata and a list of train IDs that starts with the given train, or
 * empty for null. equals compares stations and durata only, so the train list never affects
 * equality.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.LinkedList;

public class Durate {

    public String stazionePartenza;
    public String stazioneDestinazione;
    public int durata;
    public LinkedList<IDTreno> treni;

    public Durate(String stazionePartenza, String stazioneDestinazione, int durata, IDTreno idTreno) {
        this.stazionePartenza = stazionePartenza;
        this.stazioneDestinazione = stazioneDestinazione;
        this.durata = durata;
        this.treni = new LinkedList<>();
        if (idTreno != null) {
            treni.add(idTreno);
        }
    }

    @Override
    public boolean equals(Object other) {
        // A non-Durate argument throws ClassCastException, and a null argument or a null station
        // throws NullPointerException; both are caught and give false.
        try {
            Durate d = (Durate) other;
            return this.stazionePartenza.equals(d.stazionePartenza)
                    && this.stazioneDestinazione.equals(d.stazioneDestinazione)
                    && d.durata == this.durata;
        } catch (Exception e) {
            return false;
        }
    }
    
}
