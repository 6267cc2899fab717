/*
 * Holds a station name with four flags (partenza, obbligatoria, estende, key), read through
 * package-private fields.
 */
package com.cymelia.compliancycheck;

public class Stazione {
   
    String nomeStazione;
    boolean partenza;
    boolean obbligatoria;
    boolean estende;
    boolean key;
    
    public Stazione(String nomeStazione, boolean partenza, boolean obbligatoria, boolean estende, boolean key){
        this.nomeStazione = nomeStazione;
        this.partenza = partenza;
        this.obbligatoria = obbligatoria;
        this.estende = estende;
        this.key = key;
    }
}
