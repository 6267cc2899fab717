package com.cymelia.layoutStazione;

import java.util.HashSet;
import java.util.Set;

/*
 * Classe che rappresenta un gruppo di archi sul quale viene cliccato
 * "ctrl" e da trascinare e poter spostare tutti gli archi in esso
 * contenuti con il trascinamento
 */
public class ItinerarioBivioTrascinato {

	/**
	 * A HashSet, so the same Arco added twice is held once; order of iteration is not defined.
	 */
	Set<Arco> archi;
	
	/*
	 * Costruisce un insieme contenente il solo arco specificato
	 */
	ItinerarioBivioTrascinato (Arco a) {
		super ();
		
		this.archi = new HashSet<Arco> ();
		
		// The group always starts with one arc, so it is never empty right after construction.
		this.archi.add (a);
	}
	
	/*
	 * Restituisce true se esiste fra i propri archi contenuti quello
	 * dotato dell'id specificato
	 */
	boolean contieneIdArco (int idarco) {
		// Each arc is asked through its own contieneIdArco, so a match may come from any id the
		// arc reports, not only its main one; an empty set returns false.
		for (Arco a : this.archi) {
			if (a.contieneIdArco (idarco)) {
				return true;
			}
		}
		
		return false;
	}
}
