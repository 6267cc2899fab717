/*
 * Implements a normal density centred on mu plus the shift trasl, storing the variance rather than
 * the deviation. setParametri takes sigma and squares it, while setMediaVarianza stores the
 * variance as given, so sigma 2 and varianza 4 describe the same curve.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione normale.
 */
public class Normale implements InterfacciaDistribuzione {
	
	/**
	 * Parametri della distribuzione normale
	 */
	private double mu, var, trasl;

	@Override
	public double f(double x) {
		return Math.exp(-0.5 * (Math.pow(x - trasl - mu, 2) / var))
				/ (Math.sqrt(var * 2 * Math.PI));
	}

	@Override
	public void setMediaVarianza(double media, double varianza) {
		mu = media;
		var = varianza;
		trasl = 0;
	}

	@Override
	public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
		setMediaVarianza(media, varianza);
		trasl = traslazione;
	}

	@Override
	public double minimo() {
		// The normal density has unbounded support, so no finite lower bound exists.
		return Double.NEGATIVE_INFINITY;
	}

	@Override
	public List<String> getListaParametri() {
		LinkedList<String> params = new LinkedList<String>();
		params.add("μ");
		params.add("σ");
		params.add("ψ");
		return params;
	}

	@Override
	public void setParametri(double mu, double sigma, double trasl) {
		this.mu = mu;
		this.var = Math.pow(sigma, 2);
		this.trasl = trasl;
	}

	@Override
	public boolean setMediaVarianzaTraslazioneDisponibile() {
		return true;
	}

	@Override
	public boolean setParametriDisponibile() {
		return true;
	}

	@Override
	public double getMedia() {
		// Returns mu alone. Callers add the shift reported by getTraslazione to get the centre of
		// f.
		return mu;
	}

	@Override
	public boolean minimoIncluso() {
		return true;
	}

	@Override
	public double getTraslazione() {
		return trasl;
	}

	@Override
	public double getVarianza() {
		return var;
	}

}
