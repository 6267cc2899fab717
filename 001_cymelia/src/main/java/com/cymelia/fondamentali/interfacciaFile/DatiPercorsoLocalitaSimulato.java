/*
 * Holds a passage number fixed at construction, plus optional arrival and departure deltas.
 */
package com.cymelia.fondamentali.interfacciaFile;

public class DatiPercorsoLocalitaSimulato
{
	private int passaggio;
	/**
	 * Boxed, so both deltas stay null until their setters are called.
	 */
	private Integer deltaArrivo;
	private Integer deltaPartenza;
	
	public DatiPercorsoLocalitaSimulato(int passaggio)
	{
		super();
		this.passaggio = passaggio;
	}
	public int getPassaggio()
	{
		return passaggio;
	}
	public Integer getDeltaArrivo()
	{
		return deltaArrivo;
	}
	public void setDeltaArrivo(Integer deltaArrivo)
	{
		this.deltaArrivo = deltaArrivo;
	}
	public Integer getDeltaPartenza()
	{
		return deltaPartenza;
	}
	public void setDeltaPartenza(Integer deltaPartenza)
	{
		this.deltaPartenza = deltaPartenza;
	}
	
}
