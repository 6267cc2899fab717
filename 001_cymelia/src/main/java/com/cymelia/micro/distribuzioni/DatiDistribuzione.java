package com.cymelia.micro.distribuzioni;

import java.util.HashMap;
import java.util.Map;

/**
 * Dati di una distribuzione seq di %
 */
public class DatiDistribuzione {

	/**
	 * Empty at construction and filled by the caller.
	 */
	public Map<Integer, Integer> percentualiDistribuzione; // chiave: "SEQ"; valore: %
	
	public DatiDistribuzione() {
		percentualiDistribuzione = new HashMap<>();
	}
	
}
