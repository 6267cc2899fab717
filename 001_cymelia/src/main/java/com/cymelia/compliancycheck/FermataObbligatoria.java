/*
 * Pairs a stop name with the filtra flag; the constructor sets both.
 */
package com.cymelia.compliancycheck;

public class FermataObbligatoria {

    String nomeFermata;
    boolean filtra;

    public FermataObbligatoria(String nomeFermata, boolean filtra) {
        this.nomeFermata = nomeFermata;
        this.filtra = filtra;
    }
}
