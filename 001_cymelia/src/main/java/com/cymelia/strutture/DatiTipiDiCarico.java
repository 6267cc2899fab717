/*
 * Describes a load type by id, description and unit of measure, with the value kind stored as a
 * numeric code.
 */
package com.cymelia.strutture;

public class DatiTipiDiCarico {
	
	public int idTipoDiCarico;
	public String descrizione;
	
	/** Unità di misura */
	public String unitaDiMisura;
	
	/** Dimensione: 1 - Double, 2 - Boolean */
	private int grandezza; // 1 -> Double, 2 -> Boolean
	
	
	public int getIDGrandezza(){
		return grandezza;
	}

	public void setIDGrandezza(final int tipo){
		this.grandezza = tipo;
	}
	
	/**
	 * Code 1 maps to Double and code 2 to Boolean; any other code, including the default 0, gives
	 * null.
	 */
	public Class getGrandezza(){
		switch(grandezza){
		case 1:
			return Double.class;
		case 2:
			return Boolean.class;
		default:
			return null;
		}
	}
	
	/**
	 * A class other than Double or Boolean leaves the code unchanged.
	 */
	public void setGrandezza(final Class tipo){
		if(tipo.equals(Double.class))
			this.grandezza = 1;
		if(tipo.equals(Boolean.class))
			this.grandezza = 2;
	}
}
