/*
 * Shifted Gamma density with shape alpha, rate beta and translation psi. The three values can only
 * be set through setParametri. Both mean/variance setters throw UnsupportedOperationException, and
 * setMediaVarianzaTraslazioneDisponibile returns false so callers can check before calling them.
 * minimo and getTraslazione both return psi.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione Gamma
 */

public class Gamma implements InterfacciaDistribuzione
{

    private double alpha;
    private double beta;
    private double psi;

    @Override
    public double f(double x)
    {
        // Reads the fields filled by setParametri, so it needs that call first. For non-integer
        // alpha, x-psi raised to alpha-1 needs x above psi, which matches minimoIncluso returning
        // false.
        return Math.pow(beta, alpha)*Math.pow((x-psi), alpha-1)*Math.exp(-beta*(x-psi))/
                GammaFunction.gamma(alpha);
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
        // psi is not added, so the mean is measured from the translation; e.g. alpha=2, beta=4
        // gives 0.5.
        return alpha/beta;
    }

    @Override
    public List<String> getListaParametri()
    {
        LinkedList<String> l=new LinkedList<>();
        l.add("α");
        l.add("β");
        l.add("ψ");
        return l;
    }

    @Override
    public void setParametri(double par1, double par2, double par3)
    {
        alpha=par1;
        beta=par2;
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
        return false;
    }


}
