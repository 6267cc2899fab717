/*
 * Holds one train group's id, colour, name and folder; groups sort by name, but equality and
 * hashing use idGruppo alone.
 */
package com.cymelia.ot.distribuzioni.ot;

import java.awt.Color;

/**
 * Struttura dati per mantenere i dati dei gruppi treni
 */
public class DatiGruppoTreni implements Comparable<DatiGruppoTreni> {
    public int idGruppo;
    public Color colore;
    public String nome;
    public String folder;

    /**
     * Orders by name ignoring case and places null names after named ones; two groups with
     * different ids can still compare as 0 when their names match ignoring case.
     */
    public int compareTo(DatiGruppoTreni o) {
        // nel dubbio, confronta i nomi
        if (o.nome == null) {
            return -1;
        }
        if (nome == null) {
            return 1;
        }
        return nome.compareToIgnoreCase(o.nome);
    }


    /**
     * Uses only idGruppo, matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + this.idGruppo;
        return hash;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatiGruppoTreni other = (DatiGruppoTreni) obj;
        if (this.idGruppo != other.idGruppo) {
            return false;
        }
        return true;
    }

}
