/*
 * Shifted Weibull density with scale lambda, shape k and translation psi. Values are set only
 * through setParametri. The mean/variance setters throw UnsupportedOperationException, and
 * setMediaVarianzaTraslazioneDisponibile returns false so callers can avoid them. getMedia relies
 * on GammaFunction.gamma.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione di Weibull
 * @see GammaFunction
 */

public class Weibull implements InterfacciaDistribuzione {
    private double lambda;
    private double k;
    private double psi;

    @Override
    public double f(double x) {
        // Returns 0 left of psi, so f can be called for any x. At x=psi with k below 1, the power
        // term makes the result infinite.
        if ((x-psi)<0)
            return 0;
        else
            return k/lambda*Math.pow((x-psi)/lambda, k-1)*
                    Math.exp(-Math.pow((x-psi)/lambda, k));
    }

    @Override
    public void setMediaVarianza(double media, double varianza)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double minimo()
    {
        return psi;
    }

    @Override
    public double getMedia()
    {
        // 1/k is a floating-point division because k is a double; e.g. k=1 yields
        // lambda*GammaFunction.gamma(2). psi is not added, so the mean is measured from the
        // translation.
        return lambda*GammaFunction.gamma(1+(1/k));
    }

    @Override
    public List<String> getListaParametri()
    {
        LinkedList<String> l=new LinkedList<>();
        l.add("λ");
        l.add("k");
        l.add("ψ");
        return l;
    }

    @Override
    public void setParametri(double par1, double par2, double par3)
    {
        lambda=par1;
        k=par2;
        psi=par3;
    }

    @Override
    public boolean setMediaVarianzaTraslazioneDisponibile()
    {
        return false;
    }

    @Override
    public boolean setParametriDisponibile()
    {
        return true;
    }

    @Override
    public double getTraslazione()
    {
        return psi;
    }

    @Override
    public boolean minimoIncluso()
    {
        return true;
    }


}
