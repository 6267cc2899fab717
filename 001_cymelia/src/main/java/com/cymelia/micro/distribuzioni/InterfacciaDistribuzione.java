/*
 * Contract shared by the distribution models: evaluating the density, setting parameters directly
 * or from a mean and variance, flags telling which setters an implementation offers, and reading
 * the lower bound and the moments.
 */
package com.cymelia.micro.distribuzioni;

import java.util.List;

public interface InterfacciaDistribuzione {

    public double f(double x);
    public List<String> getListaParametri();
    public void setParametri(double primo, double secondo, double terzo);
    public void setMediaVarianza(double media, double varianza);
    public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione);
    public double minimo();
    public boolean minimoIncluso();
    public boolean setMediaVarianzaTraslazioneDisponibile();
    public boolean setParametriDisponibile();
    public double getMedia();
    public double getVarianza();
    public double getTraslazione();

}
