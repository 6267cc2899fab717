/*
 * Describes a platform at a locality and orders platforms by ascending posizione. The nuovo flag
 * given at construction stays set until setNonNuovo clears it.
 */
package com.cymelia.strutture;

public class DatiMarciapiede implements Comparable<DatiMarciapiede>{
	public int idMarciapiede;
	public int idLocalita;
	public int posizione; 
	public Integer lunghezza;
	public Integer posizioneAsseStazione;
	
	private boolean nuovo;

	public DatiMarciapiede(boolean nuovo){
		this.nuovo = nuovo;
	}

	@Override
	public int compareTo(DatiMarciapiede dm){
		if(posizione < dm.posizione)
			return -1;
		else if(posizione > dm.posizione)
			return 1;
		else
			return 0;
	}
	
	public boolean isNuovo(){
		return nuovo;
	}
	
	public void setNonNuovo(){
		nuovo = false;
	}
}
