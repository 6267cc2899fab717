/*
 * Holds the data of one row of a line: a locality's description, codes, type and coordinates,
 * together with a kilometre point, a new kilometre point, an arc type and a manager. The fields
 * ending in Mem hold a second set of values for type, manager, coordinates, kilometre points and
 * arc type, and the copy constructor carries them over as well.
 */
package com.cymelia.editorlinee;

import java.util.HashMap;
import java.util.Map;

class RigaModello {
	Integer idArco = null;
	String descrizioneLocalita = null;
	Map<String, String> codiciLocalita = null;
	String tipoDiLocalita = null;
	Integer progressiva = null;
	Integer nuovaProgressiva = null;
	String tipoDiArco = null;
	String gestore = null;
	Double latitudine = null;
	Double longitudine = null;
	
	String tipoDiLocalitaMem = null;
	String gestoreMem = null;
	Double latitudineMem = null;
	Double longitudineMem = null;
	
	Integer progressivaMem = null;
	Integer nuovaProgressivaMem = null;
	
	String tipoDiArcoMem = null;
	
	public RigaModello() {
	}
	
	RigaModello(RigaModello rm) {
		idArco = rm.idArco;
		descrizioneLocalita = rm.descrizioneLocalita;
		// The code map is copied into a new HashMap, so the copy can change its codes without
		// touching the source row. The other fields hold immutable String, Integer and Double
		// values, so sharing them is enough.
		codiciLocalita = rm.codiciLocalita == null ? null : new HashMap<>(rm.codiciLocalita);
		tipoDiLocalita = rm.tipoDiLocalita;
		progressiva = rm.progressiva;
		nuovaProgressiva = rm.nuovaProgressiva;
		tipoDiArco = rm.tipoDiArco;
		gestore = rm.gestore;
		latitudine = rm.latitudine;
		longitudine = rm.longitudine;
		
		tipoDiLocalitaMem = rm.tipoDiLocalitaMem;
		gestoreMem = rm.gestoreMem;
		latitudineMem = rm.latitudineMem;
		longitudineMem = rm.longitudineMem;
		
		progressivaMem = rm.progressivaMem;
		nuovaProgressivaMem = rm.nuovaProgressivaMem;
		
		tipoDiArcoMem = rm.tipoDiArcoMem;
	}
	
	/**
	 * A row counts as empty only when both the description and the new kilometre point are null.
	 * Values in any other field do not make it non-empty.
	 */
	boolean isEmpty() {
		if(descrizioneLocalita != null) return false;
		if(nuovaProgressiva != null) return false;
		return true;
	}

	@Override
	public String toString() {
		return descrizioneLocalita;
	}
	
	
}
