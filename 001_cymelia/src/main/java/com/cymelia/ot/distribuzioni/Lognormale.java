/*
 * Shifted lognormal density with log-mean mu, log-deviation sigma and translation psi. The
 * parameters come either directly from setParametri or from a mean and variance through
 * setMediaVarianza. getMedia returns the mean measured from psi.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Densità di probabilità lognormale
 * 
 */
public class Lognormale implements InterfacciaDistribuzione
{
    private double psi;
    private double mu;
    private double sigma;

    @Override
    public double f(double x)
    {
       // Defined only for x above psi, since both the log and the division use x-psi; this matches
       // minimoIncluso returning false.
       return Math.exp(-0.5*Math.pow((Math.log(x-psi)-mu)/sigma,2))/
               ((x-psi)*sigma*2.5066282746310007);
    }

    @Override
    public void setMediaVarianza(double media, double varianza)
    {
        psi=0;
        // Solves sigma²=ln(1+varianza/media²) and mu=ln(media)-sigma²/2, so getMedia returns
        // media. Example: media=1, varianza=e-1 gives sigma=1 and mu=-0.5.
        mu=Math.log(media)-0.5*Math.log(1+ varianza/Math.pow(media, 2));
        sigma=Math.sqrt(Math.log(1+ varianza/Math.pow(media, 2)));
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione)
    {
       setMediaVarianza(media,varianza);
       // Order matters: setMediaVarianza sets psi to 0 first.
       psi=traslazione;
    }

    @Override
    public double minimo()
    {
        return psi;
    }

    @Override
    public double getMedia()
    {
        return Math.exp(mu + Math.pow(sigma, 2)/2);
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
        sigma=par2;
        psi=par3; 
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
        return psi;
    }

    @Override
    public boolean minimoIncluso()
    {
        return false;
    }







}
