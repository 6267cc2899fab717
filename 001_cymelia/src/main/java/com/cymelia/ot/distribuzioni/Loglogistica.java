/*
 * Shifted log-logistic density with scale alpha, shape beta and translation gamma. Parameters can
 * be set directly through setParametri, or derived from a mean and variance. For the derivation,
 * setMediaVarianza finds the shape by bisection and then sets the scale.
 * setMediaVarianzaTraslazione reuses setMediaVarianza and then overwrites the shift.
 */
package com.cymelia.ot.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione loglogistica
 *
 */
public class Loglogistica implements InterfacciaDistribuzione
{

    private double alpha;
    private double beta;
    private double gamma;

    @Override
    public double f(double x)
    {
        return (beta/alpha)*Math.pow(((x-gamma)/alpha),beta-1)*
                Math.pow((1+Math.pow(((x-gamma)/alpha),beta)),-2);
    }

    @Override
    public void setMediaVarianza(double media, double varianza)
    {
        double var,var2;
        double x=Math.PI/4;
        double dx=Math.PI/8;
        // m is 1 + varianza/media², so media must be nonzero; e.g. media=1, varianza=1 gives m=2.
        double m=varianza/(media*media)+1;
        // ricerca per bisezione della soluzione di tan(x) = m*x
        for(int i=0; i<20; i++)
        {
            var = Math.tan(x);
            var2 = m*x;
            // Each step moves x by a halving dx, and those steps add up to less than π/4, so x
            // stays inside (0, π/2), where tan is finite. Example with m=2 at x=π/4: tan gives 1
            // against about 1.571, so x rises to 3π/8.
            if(var<var2)
                x+=dx;
            else
                x-=dx;
            dx/=2;
        }
        // b is the root x of tan(x) = m*x. It sets beta = π/b, so that getMedia() = alpha*b/sin(b)
        // returns media again.
        double b=x;
        alpha = media*Math.sin(b)/b;
        beta = Math.PI/b;
        gamma=0;
    }

    @Override
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione)
    {
        setMediaVarianza(media,varianza);
        // This assignment must come after setMediaVarianza, which sets gamma to 0.
        gamma=traslazione;
    }

    @Override
    public double minimo()
    {
        return gamma;
    }

    @Override
    public double getMedia()
    {
       return alpha*Math.PI/(beta*Math.sin(Math.PI/beta));
    }

    @Override
    public List<String> getListaParametri()
    {
        LinkedList<String> l=new LinkedList<>();
        l.add("α");
        l.add("β");
        l.add("γ");
        return l;
    }

    @Override
    public void setParametri(double par1, double par2, double par3)
    {
        alpha=par1;
        beta=par2;
        gamma=par3;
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
        return gamma;
    }

    @Override
    public boolean minimoIncluso()
    {
       return true;
    }

}
