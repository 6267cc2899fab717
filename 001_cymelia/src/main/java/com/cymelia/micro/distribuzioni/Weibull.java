/*
 * Models a three-parameter Weibull distribution with scale lambda, shape k and location psi. The
 * parameters are set only through setParametri, in the order getListaParametri lists them; the
 * mean/variance setters throw. Until setParametri is called all three are 0, and f then returns
 * NaN for any x >= 0.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

public class Weibull implements InterfacciaDistribuzione{
    private double lambda;
    private double k;
    private double psi;

    @Override
    public double f(double x) {
       // The density is 0 left of psi and
       // (k/lambda)*((x-psi)/lambda)^(k-1)*exp(-((x-psi)/lambda)^k) from psi on; lambda=1, k=1,
       // psi=0 at x=1 gives 1*1*e^-1 ≈ 0.368.
       return (x-psi<0) ? 0 : ((k/lambda)*Math.pow((x-psi)/lambda, k-1)*Math.exp(-Math.pow((x-psi)/lambda, k)));
    }

    @Override
    public void setMediaVarianza(double media, double varianza) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double minimo() {
        return psi;
    }

    @Override
    public List<String> getListaParametri() {
        LinkedList<String> params=new LinkedList<>();
        // The Greek lambda and psi symbols serve as display labels, listed in the order
        // setParametri takes its arguments.
        params.add("\u03BB");
        params.add("k");
        params.add("\u03C8");
        return params;
    }

    @Override
    public void setParametri(double lambda, double k, double psi) {
        this.lambda=lambda;
        this.k=k;
        this.psi=psi;
    }

    @Override
    public boolean setMediaVarianzaTraslazioneDisponibile() {
        return false;
    }

    @Override
    public boolean setParametriDisponibile() {
        return true;
    }

    /**
     * Mean includes psi; k = 1 gives psi + lambda * Γ(2)
     * = psi + lambda.
     */
    @Override
    public double getMedia() {
        return psi+lambda*GammaFunction. gamma(1+1/k);
    }

    
    @Override
    public boolean minimoIncluso() {
        return true;
    }
    
    @Override
    public double getTraslazione() {
        return 0;
    }

    @Override
    public double getVarianza() {
        // The variance is lambda^2*(Γ(1+2/k) - Γ(1+1/k)^2) and does not depend on psi; with k=1 it
        // is lambda^2*(Γ(3) - Γ(2)^2) = lambda^2*(2-1) = lambda^2.
        return Math.pow(lambda, 2)*(GammaFunction.gamma(1+2/k)-Math.pow(GammaFunction.gamma(1+1/k), 2));
    }
    
}
