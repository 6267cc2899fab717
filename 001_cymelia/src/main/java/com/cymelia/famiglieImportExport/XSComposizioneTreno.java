/*
 * Carries the same data as XSComposizioneFamiglia for a single train, aliased composizioneTreno.
 * Only daPassaggio and nomeComposizione are set at construction, and every other field starts as
 * null. The field names, not the getters, become the XML element names, so the two classes must be
 * renamed consistently with any file already written.
 */
package com.cymelia.famiglieImportExport;

/**
 * Dati di una composizione di un treno per importazione/esportazione.
 *
 */
public class XSComposizioneTreno {
  
    private int daPassaggio;
    private String nomeComposizione;    
    private String nomeRango;
    /**
     * Boxed like the other measures, so null stands for a missing value and 0.0 for an actual
     * zero.
     */
    private Double pesoTrailer;
    private Double lunghezzaTrailer;
    private Double pesoTotale;
    private Double lunghezzaTotale;
    private Double velocitaMassima;

    public XSComposizioneTreno(int daPassaggio, String nomeComposizione) {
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
