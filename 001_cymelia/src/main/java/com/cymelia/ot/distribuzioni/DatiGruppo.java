/*
 * Names and colours a group; sorting ignores case and puts groups with a null name after named
 * ones.
 */
package com.cymelia.ot.distribuzioni;

import java.awt.Color;

public class DatiGruppo implements Comparable<DatiGruppo>{
    public int idGruppo;
    public Color colore;
    public String nome;

    public int compareTo(DatiGruppo o) {
        if(o.nome == null)
            return -1;

        if(nome == null)
            return 1;

        return nome.compareToIgnoreCase(o.nome);
    }
}
