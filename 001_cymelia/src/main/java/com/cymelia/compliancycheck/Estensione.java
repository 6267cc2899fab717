/*
 * Pairs a station name with the partenza flag; the constructor sets both.
 */
package com.cymelia.compliancycheck;

public class Estensione {

    String nomeStazione;
    boolean partenza;

    public Estensione(String nomeStazione, boolean partenza) {
        this.nomeStazione = nomeStazione;
        this.partenza = partenza;
    }
}
