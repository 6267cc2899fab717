/*
 * Implements a shifted lognormal density with location psi, log-mean mu and log-deviation sigma,
 * set directly or derived from a target mean and variance. getMedia and getVarianza use only mu
 * and sigma, so the shift psi is added by callers through getTraslazione.
 */
package com.cymelia.micro.distribuzioni;

import java.util.LinkedList;
import java.util.List;

/**
 * Distribuzione lognormale.
 */
public class Lognormale implements InterfacciaDistribuzione {
	
	/**
	 * Parametri della distribuzione lognormale
	 */
	private double psi, mu, sigma;

	/**
	 * For x at or below psi the logarithm gets a zero or negative argument, so the density is
	 * undefined there. This is why minimoIncluso reports false.
	 */
	@Override
	public double f(double x) {
		// 2.5066282746310007 ~ sqrt(2 * PI)
		return Math.exp(-0.5 * Math.pow((Math.log((x - psi)) - mu) / sigma, 2))
				/ ((x - psi) * sigma * 2.5066282746310007);
	}

	@Override
	public void setMediaVarianza(double media, double varianza) {
		psi = 0;
		// Example: media 10 and varianza 100 give sigma = sqrt(ln 2) ≈ 0.833 and mu ≈ 2.303 −
		// 0.347 = 1.956. getMedia then returns exp(1.956 + 0.347) ≈ 10.
		mu = Math.log(media) - 0.5
				* Math.log(1 + varianza / Math.pow(media, 2));
		sigma = Math.sqrt(Math.log(1 + varianza / Math.pow(media, 2)));
	}

	@Override
	public void setMediaVarianzaTraslazione(double media, double varianza, double traslazione) {
		setMediaVarianza(media, varianza);
		psi = traslazione;
	}

	@Override
	public double minimo() {
		return psi;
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
	public void setParametri(double mu, double sigma, double psi) {
		this.mu = mu;
		this.sigma = sigma;
		this.psi = psi;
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
		return Math.exp(mu + Math.pow(sigma, 2) / 2);
	}

	@Override
	public boolean minimoIncluso() {
		return false;
	}

	@Override
	public double getTraslazione() {
		return psi;
	}

	@Override
	public double getVarianza() {
		return (Math.exp(Math.pow(sigma, 2)) - 1)
				* Math.exp(2 * mu + Math.pow(sigma, 2));
	}

}
