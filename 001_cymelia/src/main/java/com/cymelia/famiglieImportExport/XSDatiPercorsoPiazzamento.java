/*
 * Pairs a passaggio number with a nomeBinario string for XML transfer under the alias
 * datiPercorsoPiazzamento; both come from the constructor and can be replaced through setters.
 */
package com.cymelia.famiglieImportExport;

/**
 * Dati del percorso di piazzamento per importazione/esportazione.
 *
 */
public class XSDatiPercorsoPiazzamento {

    private int passaggio;
    private String nomeBinario;

    public XSDatiPercorsoPiazzamento(int passaggio, String nomeBinario) {
        this.passaggio = passaggio;
        this.nomeBinario = nomeBinario;

    }

    public int getPassaggio() {
        return passaggio;
    }

    public void setPassaggio(int passaggio) {
        this.passaggio = passaggio;
    }

    public String getNomeBinario() {
        return nomeBinario;
    }

    public void setNomeBinario(String nomeBinario) {
        this.nomeBinario = nomeBinario;
    }

}
