package com.cymelia.ot.distribuzioni;

import java.util.List;

/**
 * This is the shared contract for shifted distributions. Parameters can be set either directly
 * (setParametri) or from moments, and the *Disponibile methods tell callers which of these setters
 * work.
 */
public interface InterfacciaDistribuzione
{
    /**
     * Restituisce la densità di probabilità per una determinata ascissa
     * @param x ascissa
     * @return il valore della funzione in x
     */
    public double f(double x);
    /**
     * Restituisce una lista con i nomi dei parametri propri della distribuzione
     * COMPRESA LA TRASLAZIONE
     * @return la lista dei parametri
     */
    public List<String> getListaParametri();
    /**
     * Imposta i parametri della funzione
     * @param par1 primo parametro
     * @param par2 secondo parametro
     * @param par3 terzo parametro
     */
    public void setParametri(double par1, double par2, double par3);
    /**
     * Imposta i parametri di posizione e scala in base a media,
     * varianza e traslazione
     * @param media media relativa alla traslazione
     * @param varianza varianza relativa alla traslazione
     * @param traslazione valore della traslazione
     */
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione);
    /**
     * Imposta i parametri di posizione,scala e traslazione
     * a partire dalla media e varianza
     * @param media media relativa alla traslazione
     * @param varianza varianza relativa alla traslazione
     */
    public void setMediaVarianza(double media, double varianza);
    /**
     * Restituisce la traslazione della distribuzione
     * @return traslazione della distribuzione
     */
    public double getTraslazione();
    /**
     * Metodo che restituisce il valore del minimo della distribuzione
     * @return valore del minimo della distribuzione
     */
    public double minimo();
    /**
     * @return media relativa alla traslazione
     */
    public double getMedia();
    /**
     * Metodo che indica se il minimo della distribuzione è compreso o meno.
     * Se non è compreso è da considerare escluso.
     * @return true se compreso
     *         false se escluso
     */
    public boolean minimoIncluso();
    /**
     * Metodo che indica se è possibile impostare parametri in base
     * a media, varianza e traslazione
     */
    public boolean setMediaVarianzaTraslazioneDisponibile();
    /**
     * Metodo che indica se è possibile modificare i parametri
     * forniti in input dalla lista dei parametri
     */
    public boolean setParametriDisponibile();
}
