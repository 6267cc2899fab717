/*
 * Models a shifted exponential density with rate lambda and shift psi, which every setter writes
 * and every getter reads. The parameters are either set directly through setParametri or derived
 * from a mean and a variance, and getListaParametri names the two slots in the order setParametri
 * fills them.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
* \f[ f(x) = \lambda e^{-\lambda(x-\psi)} \f]
* Quindi:
* \f[ E[x] = \frac{1}{\lambda} + \psi \f]
* \f[ Var[x] = \frac{1}{\lambda^{2}} \f]
 */
public class Esponenziale implements InterfacciaDistribuzione {

    private double lambda;
    private double psi;

    /**
     * The density is zero up to and including psi, and beyond psi it is lambda times the
     * exponential decay of the distance from psi.
     */
    public double f(double x) {
        if (x>psi) {
            return lambda*Math.exp(-lambda*(x-psi));
        } else {
            return 0;
        }
    }

    /**
     * The standard deviation fixes the rate, and the rest of the mean becomes the shift: media 5
     * and varianza 4 give ro 2, lambda 0.5 and psi 3.
     */
    public void setMediaVarianza(double media, double varianza) {
        double ro = Math.sqrt(varianza); //sqrt(1/lambda^2)
        lambda = 1/ro;
        psi = media - ro;
    }

    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
        lambda = 1/media;
        psi = traslazione;
    }

    public double minimo() {
        return psi;
    }

    public List<String> getListaParametri() {
        LinkedList<String> params = new LinkedList<String>();
        params.add("\u03BB");
        params.add("\u03C8");
        return params;
    }

    /**
     * Only two parameters exist, so the third argument is ignored.
     */
    public void setParametri(double primo, double secondo, double terzo){
        lambda = primo;
        psi = secondo;
    }

    public boolean setMediaVarianzaTraslazioneDisponibile() {
        return true;
    }

    public boolean setParametriDisponibile() {
        return true;
    }

    public double getMedia() {
        return 1/lambda;
    }

    public boolean minimoIncluso() {
        return true;
    }

    public double getTraslazione() {
        return psi;
    }

    public double getVarianza() {
        return Math.pow(lambda, -2.0);
    }

}
