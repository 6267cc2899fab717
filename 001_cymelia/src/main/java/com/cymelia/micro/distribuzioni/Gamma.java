/*
 * Models a shifted gamma density with shape alpha, rate beta and shift psi, all set through
 * setParametri. getListaParametri returns the three symbols in the same order as setParametri's
 * arguments.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * \f[ f(x) = \frac{\beta^\alpha (x-\psi)^{\alpha-1} e^{-\beta (x-\psi)}}{\Gamma (\alpha)} \f]
 */
public class Gamma implements InterfacciaDistribuzione {

    private double alpha;
    private double beta;
    private double psi;

    /**
     * Evaluates the formula above term by term, dividing by GammaFunction.gamma(alpha) as the Γ(α)
     * denominator.
     */
    public double f(double x) {
        return Math.pow(beta, alpha)*Math.pow(x-psi, alpha-1)*
                Math.exp(-beta*(x-psi))/GammaFunction.gamma(alpha);
    }

    public void setMediaVarianza(double media, double varianza) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double minimo() {
        return psi;
    }

    public List<String> getListaParametri() {
        LinkedList<String> params = new LinkedList<String>();
        params.add("\u03B1");
        params.add("\u03B2");
        params.add("ψ");
        return params;
    }

    /**
     * The arguments map by position: primo to alpha, secondo to beta and terzo to psi.
     */
    public void setParametri(double primo, double secondo, double terzo){
        alpha = primo;
        beta = secondo;
        psi = terzo;
    }

    public boolean setMediaVarianzaTraslazioneDisponibile() {
        return false;
    }

    public boolean setParametriDisponibile() {
        return true;
    }

    public double getMedia() {
        return alpha/beta;
    }

    public boolean minimoIncluso() {
        return false;
    }

    public double getTraslazione() {
        return psi;
    }

    /**
     * Shape over rate squared: alpha 2 and beta 0.5 give 2 / 0.25 = 8.
     */
    public double getVarianza() {
        return alpha/Math.pow(beta,2.0);
    }

}
