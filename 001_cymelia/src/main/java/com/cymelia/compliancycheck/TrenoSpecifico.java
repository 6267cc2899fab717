/*
 * Holds one specific-train requirement. It has an origin and a destination, each with a mandatory
 * flag, the aggiuntivo and partenza flags, and a time window whose two ends can each be marked
 * open; all are package-private fields.
 */
package com.cymelia.compliancycheck;

public class TrenoSpecifico {
    
    String nomeStazionePartenza;
    boolean partenzaObbligatoria;
    String nomeStazioneArrivo;
    boolean destinazioneObbligatoria;
    boolean aggiuntivo;
    boolean partenza;
    int orarioInizio;
    int orarioFine;
    boolean orarioInizioAperto;
    boolean orarioFineAperto;
    
    public TrenoSpecifico(String nomeStazionePartenza, boolean partenzaObbligatoria, 
            String nomeStazioneDestinazione, boolean destinazioneObbligatoria,
            boolean aggiuntivo, boolean partenza,
            int orarioInizio, int orarioFine, boolean orarioInizioAperto, boolean orarioFineAperto) {
        
        this.nomeStazionePartenza = nomeStazionePartenza;
        this.partenzaObbligatoria = partenzaObbligatoria;
        // The constructor argument nomeStazioneDestinazione is stored as nomeStazioneArrivo.
        this.nomeStazioneArrivo = nomeStazioneDestinazione;
        this.destinazioneObbligatoria = destinazioneObbligatoria;
        this.aggiuntivo = aggiuntivo;
        this.partenza = partenza;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.orarioInizioAperto = orarioInizioAperto;
        this.orarioFineAperto = orarioFineAperto;
    }
}
