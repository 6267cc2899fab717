/*
 * Immutable value object for one band of a train's passage over an arc: it keeps the train id,
 * passage number, arc id, four relative entry and exit times and a position, all fixed at
 * construction. The two colour methods turn that position into a colour by blending two given
 * colours in HSB space; the highlighted variant also rotates the hue and adds transparency.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;

public class FasciaRitardo
{

	private final IDTreno idTreno;
	private final int passaggio;
	private final int idArco;
	/**
	 * Boxed, so any of these four times may be null; the constructor and getters pass them through
	 * unchanged.
	 */
	private final Integer oraRelativaIngressoDa;
	private final Integer oraRelativaIngressoA;
	private final Integer oraRelativaUscitaDa;
	private final Integer oraRelativaUscitaA;
	/**
	 * Blend factor for both colour methods: 0 gives the from colour's HSB values, 1 the to
	 * colour's.
	 */
	private final float posizioneFascia;


	public FasciaRitardo(IDTreno idTreno, int passaggio, int idArco, Integer oraRelativaIngressoDa, Integer oraRelativaIngressoA, Integer oraRelativaUscitaDa, Integer oraRelativaUscitaA, float posizioneFascia)
	{
		this.idTreno = idTreno;
		this.passaggio = passaggio;
		this.idArco = idArco;
		this.oraRelativaIngressoDa = oraRelativaIngressoDa;
		this.oraRelativaIngressoA = oraRelativaIngressoA;
		this.oraRelativaUscitaDa = oraRelativaUscitaDa;
		this.oraRelativaUscitaA = oraRelativaUscitaA;
		this.posizioneFascia = posizioneFascia;
	}


	public IDTreno getIdTreno()
	{
		return idTreno;
	}


	public int getPassaggio()
	{
		return passaggio;
	}


	public int getIdArco()
	{
		return idArco;
	}


	public Integer getOraRelativaIngressoDa()
	{
		return oraRelativaIngressoDa;
	}


	public Integer getOraRelativaIngressoA()
	{
		return oraRelativaIngressoA;
	}


	public Integer getOraRelativaUscitaDa()
	{
		return oraRelativaUscitaDa;
	}


	public Integer getOraRelativaUscitaA()
	{
		return oraRelativaUscitaA;
	}


	public Color getColore(Color from, Color to)
	{
		float[] hsvFrom = new float[3];
		Color.RGBtoHSB(from.getRed(), from.getGreen(), from.getBlue(), hsvFrom);
		float[] hsvTo = new float[3];
		Color.RGBtoHSB(to.getRed(), to.getGreen(), to.getBlue(), hsvTo);
		float[] hsvInterpolato = new float[3];
		// Each HSB component is blended linearly, so with posizioneFascia 0.5, hues 0.0 and 0.4
		// give 0.2; the hue is not wrapped, so 0.9 and 0.1 give 0.5 rather than passing through 0.
		for (int i = 0; i < 3; i++)
			hsvInterpolato[i] = hsvFrom[i] + (hsvTo[i] - hsvFrom[i]) * posizioneFascia;
		return Color.getHSBColor(hsvInterpolato[0], hsvInterpolato[1], hsvInterpolato[2]);
	}


	public Color getColoreEvidenziato(Color from, Color to)
	{
		float[] hsvFrom = new float[3];
		Color.RGBtoHSB(from.getRed(), from.getGreen(), from.getBlue(), hsvFrom);
		float[] hsvTo = new float[3];
		Color.RGBtoHSB(to.getRed(), to.getGreen(), to.getBlue(), hsvTo);
		float[] hsvInterpolato = new float[3];
		for (int i = 0; i < 3; i++)
			hsvInterpolato[i] = hsvFrom[i] + (hsvTo[i] - hsvFrom[i]) * posizioneFascia;
		// Adding 0.5 and taking the remainder turns the hue half a circle, so a blended hue of 0.7
		// becomes 0.2.
		Color solidColor = Color.getHSBColor((hsvInterpolato[0] + 0.5f) % 1, hsvInterpolato[1], hsvInterpolato[2]);
		// Alpha 0xc0 is 192 out of 255, about 75% opaque.
		return new Color(solidColor.getRed(), solidColor.getGreen(), solidColor.getBlue(), 0xc0);
	}
}
