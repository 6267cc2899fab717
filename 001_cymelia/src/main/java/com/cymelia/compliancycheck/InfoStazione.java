/*
 * Plain pair of a station name and a station code, both public, mutable and possibly null.
 */
package com.cymelia.compliancycheck;

public class InfoStazione {

    public String nomeStazione;  //Nome della stazione
    public String codiceStazione; //Codice della stazione

    public InfoStazione(String nomeStazione, String codiceStazione) {
        this.nomeStazione = nomeStazione;
        this.codiceStazione = codiceStazione;
    }

}
