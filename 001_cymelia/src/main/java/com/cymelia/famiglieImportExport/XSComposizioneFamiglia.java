/*
 * Holds one composition entry of a family for XML transfer, aliased composizioneFamiglia. The
 * constructor sets only daPassaggio and nomeComposizione, so the rank name and the Double values
 * stay null until their setters run. XStream reads and writes the fields directly rather than
 * through these accessors, so renaming a field changes the element names in the file.
 */
package com.cymelia.famiglieImportExport;

/**
 * Dati di una composizione di una famiglia per importazione/esportazione.
 *
 */
public class XSComposizioneFamiglia {

    private int daPassaggio;
    private String nomeComposizione;
    private String nomeRango;
    /**
     * Boxed so that a value never set stays null and is told apart from 0.0; XStream leaves null
     * fields out of the XML.
     */
    private Double pesoTrailer;
    private Double lunghezzaTrailer;
    private Double pesoTotale;
    private Double lunghezzaTotale;
    private Double velocitaMassima;

    public XSComposizioneFamiglia(int daPassaggio, String nomeComposizione) {
        this.daPassaggio = daPassaggio;
        this.nomeComposizione = nomeComposizione;
    }

    public int getDaPassaggio() {
        return daPassaggio;
    }

    public void setDaPassaggio(int daPassaggio) {
        this.daPassaggio = daPassaggio;
    }

    public String getNomeComposizione() {
        return nomeComposizione;
    }

    public void setNomeComposizione(String nome) {
        this.nomeComposizione = nome;
    }

    public String getNomeRango() {
        return nomeRango;
    }

    public void setNomeRango(String nomeRango) {
        this.nomeRango = nomeRango;
    }

    public Double getPesoTrailer() {
        return pesoTrailer;
    }

    public void setPesoTrailer(Double pesoTrailer) {
        this.pesoTrailer = pesoTrailer;
    }

    public Double getLunghezzaTrailer() {
        return lunghezzaTrailer;
    }

    public void setLunghezzaTrailer(Double lunghezzaTrailer) {
        this.lunghezzaTrailer = lunghezzaTrailer;
    }

    public Double getPesoTotale() {
        return pesoTotale;
    }

    public void setPesoTotale(Double pesoTotale) {
        this.pesoTotale = pesoTotale;
    }

    public Double getLunghezzaTotale() {
        return lunghezzaTotale;
    }

    public void setLunghezzaTotale(Double lunghezzaTotale) {
        this.lunghezzaTotale = lunghezzaTotale;
    }

    public Double getVelocitaMassima() {
        return velocitaMassima;
    }

    public void setVelocitaMassima(Double velocitaMassima) {
        this.velocitaMassima = velocitaMassima;
    }
}
