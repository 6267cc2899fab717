/*
 * Serializable bean of five performance values with getters and setters. The no-argument
 * constructor sets accelerazione, regime, vMaxConvoglio and aderenza to 100 and frenatura to 70.
 * The two-argument constructor applies one value to the first four and keeps aderenza separate.
 */
package com.cymelia.micro;

import java.io.Serializable;

/**
 * Classe che contiene i dati sulle prestazioni macchina.
 *
 */
public class DatiPrestazioneMicro implements Serializable
{

	private double accelerazione;
	private double regime;
	private double vMaxConvoglio;
	private double frenatura;
	private double aderenza;

	public DatiPrestazioneMicro()
	{
		accelerazione=100;
		regime=100;
		vMaxConvoglio=100;
		frenatura=70;
		aderenza=100;
	}

	public DatiPrestazioneMicro(double accelerazione, double regime, double vMaxConvoglio, double frenatura, double aderenza)
	{
	this.accelerazione=accelerazione;
	this.regime=regime;
	this.vMaxConvoglio=vMaxConvoglio;
	this.frenatura=frenatura;
	this.aderenza=aderenza;
	}

	public DatiPrestazioneMicro(double prestazioneMax, double aderenza)
	{
		// For example (80, 90) gives accelerazione, regime, vMaxConvoglio and frenatura 80 and
		// aderenza 90.
		this(prestazioneMax,prestazioneMax,prestazioneMax,prestazioneMax,aderenza);
	}

	public double getAccelerazione() {
		return accelerazione;
	}

	public double getRegime() {
		return regime;
	}

	public double getVMaxConvoglio() {
		return vMaxConvoglio;
	}

	public double getFrenatura() {
		return frenatura;
	}

	public double getAderenza() {
		return aderenza;
	}

	public void setAccelerazione(double accelerazione) {
		this.accelerazione = accelerazione;
	}

	public void setRegime(double regime) {
		this.regime = regime;
	}

	public void setVMaxConvoglio(double vMaxConvoglio) {
		this.vMaxConvoglio = vMaxConvoglio;
	}

	public void setFrenatura(double frenatura) {
		this.frenatura = frenatura;
	}

	public void setAderenza(double aderenza) {
		this.aderenza = aderenza;
	}

}
