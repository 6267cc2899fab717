package com.cymelia.rostering;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DatiRostering {

	ControlloRostering cr;
	public DatiRostering(ControlloRostering cr){
		this.cr = cr;
	}
	
	List<String> rotabili = new LinkedList<>(); //ordinamento dei rotabili nel controllo rostering
	/**
	 * Not initialised here, so it stays null until the caller fills it.
	 */
	List<String> rotabiliUtilizzati; //lista filtrata del precedente
	/**
	 * Both ora and durata must be set before any time-based use; see isTimeInitialized.
	 */
	Integer ora = null;
	Integer durata = null; //null se DatiRostering vuoto
	Map<String, LinkedList<RiferimentoTreno>> mapRiferimentiTreno = new HashMap<>();
	Map<String, DatiRenderingRotabile> mapDatiRenderingRotabile = new HashMap<>();
	
	
	
	boolean isTimeInitialized(){
		return (ora !=null && durata != null);
	}
}
