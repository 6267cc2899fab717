/*
 * Models a shifted exponential distribution with rate λ and shift ψ, whose density is zero up to
 * ψ.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

public class Esponenziale implements InterfacciaDistribuzione {

    private double lambda;
    private double psi;

    public double f(double x) {
        if (x > psi) {
            return lambda * Math.exp(-lambda * (x - psi));
        } else {
            return 0;
        }
    }

    /**
     * Matches moments: the standard deviation is 1/λ and the mean is ψ + 1/λ, so mean 10 and
     * variance 4 give λ = 0.5 and ψ = 8.
     */
    public void setMediaVarianza(double media, double varianza) {
        double ro = Math.sqrt(varianza);
        lambda = 1 / ro;
        psi = media - ro;
    }

    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
        lambda = 1 / media;
        psi = traslazione;
    }

    public double minimo() {
        return psi;
    }

    public List<String> getListaParametri() {
        LinkedList<String> params = new LinkedList<String>();
        params.add("\u03bb");
        params.add("\u03c8");
        return params;
    }

    public void setParametri(double p1, double p2, double p3) {
        lambda = p1;
        psi = p2;
    }

    public boolean setMediaVarianzaTraslazioneDisponibile() {
        return true;
    }

    public boolean setParametriDisponibile() {
        return true;
    }

    /**
     * Returns 1/λ only, the mean of the unshifted part, without adding ψ.
     */
    public double getMedia() {
        return 1 / lambda;
    }

    public boolean minimoIncluso() {
        return true;
    }

    public double getTraslazione() {
        return psi;
    }
}
