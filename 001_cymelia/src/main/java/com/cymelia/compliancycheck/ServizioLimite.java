/*
 * Holds one time limit at a station, for a departure or an arrival. It tests a Movimento against
 * that limit, either strictly or widened by a tolerance in seconds.
 */
package com.cymelia.compliancycheck;

public class ServizioLimite {
    
    String nomeStazione;
    String nomeAltraStazione;
    boolean partenza;
    /**
     * True means the movement must happen at or before orario; false means at or after it.
     */
    boolean entro;
    boolean iniziale;
    int orario;
    int tolleranza;

    public ServizioLimite(String nomeStazione, String nomeStazioneDestinazione, boolean partenza, boolean entro,
           boolean iniziale, int orario, int tolleranza) {
        
        this.nomeStazione = nomeStazione;
        this.nomeAltraStazione = nomeStazioneDestinazione;
        this.partenza = partenza;
        this.entro = entro;
        this.iniziale = iniziale;
        this.orario = orario;
        this.tolleranza = tolleranza;
    }
    
    /**
     * A null movement means no train was found, so the limit counts as not met.
     */
    public boolean isRispettatoSenzaTolleranza(Movimento mov) {
        
        if (mov == null)
            return false;
        
        if (entro) {
            if (mov.orario <= orario)
                return true;
            return false;
        }
        else {
            if (mov.orario >= orario)
                return true;
            return false;
        }
    }
    
    /**
     * The tolerance widens the limit in the allowed direction. With orario 3600 and tolleranza
     * 300, entro accepts up to 3900, and otherwise acceptance starts from 3300.
     */
    public boolean isRispettatoConTolleranza(Movimento mov) {
        
        if (mov == null)
            return false;
        
        if (entro) {
            if (mov.orario <= orario + tolleranza)
                return true;
            return false;
        }
        else {
            if (mov.orario >= orario - tolleranza)
                return true;
            return false;
        }
    }
    
}
