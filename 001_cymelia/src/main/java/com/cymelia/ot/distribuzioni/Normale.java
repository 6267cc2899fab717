/*
 * Normal density with mean mu, variance var and an extra shift trasl. Parameters come from a mean
 * and variance or directly from setParametri. minimo returns negative infinity and getMedia
 * returns mu without the shift.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione normale
 */
public class Normale implements InterfacciaDistribuzione
{
    private double mu;
    /**
     * Holds the variance, not the standard deviation: setParametri squares par2, so the listed σ
     * is a standard deviation.
     */
    private double var;
    private double trasl;

    @Override
    public double f(double x)
    {
        // The peak sits at mu+trasl; e.g. setParametri(0,2,0) gives var=4 and f(0)=1/sqrt(8π).
        return Math.exp(-0.5*(
                    Math.pow(x-trasl-mu,2)/var))/
                Math.sqrt(var*2*Math.PI);
    }

    @Override
    public void setMediaVarianza(double media, double varianza)
    {
       mu=media;
       var=varianza;
       trasl=0;
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione)
    {
        setMediaVarianza(media,varianza);
        // Must follow setMediaVarianza, which resets trasl to 0.
        trasl=traslazione;
    }

    @Override
    public double minimo()
    {
       return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double getMedia()
    {
        return mu;
    }

    @Override
    public List<String> getListaParametri()
    {
        LinkedList<String> l=new LinkedList<>();
        l.add("μ");
        l.add("σ");
        l.add("ψ");
        return l;
    }

    @Override
    public void setParametri(double par1, double par2, double par3)
    {
        mu=par1;
        var=Math.pow(par2,2);
        trasl=par3;
    }

    @Override
    public boolean setMediaVarianzaTraslazioneDisponibile()
    {
       return true;
    }

    @Override
    public boolean setParametriDisponibile()
    {
        return true;
    }

    @Override
    public double getTraslazione()
    {
        return trasl;
    }

    @Override
    public boolean minimoIncluso()
    {
        return true;
    }

}
