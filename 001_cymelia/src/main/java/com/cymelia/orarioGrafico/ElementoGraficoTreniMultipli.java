package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Set;

/**
 * Interfaccia che identifica oggetti grafici che vedono in gioco
 * un insieme di treni.
 */
public interface ElementoGraficoTreniMultipli {
	
	/**
	 * The returned set contains every train involved in the element.
	 */
	public Set<IDTreno> getSetIdTreno(); 
	
	
}
