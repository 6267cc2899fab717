package com.cymelia.layoutStazione;

import com.cymelia.strutture.DatiBinario;

/*
 * Classe che rappresenta un itinerario in stazione sul quale viene
 * cliccato "ctrl" e da trascinare e poter spostare tutta un area riferita
 * ad esso in cui tale trascinamento sia concesso
 */
public class ItinerarioStazioneTrascinato {

	/**
	 * Only one of the two references is set, depending on the constructor used; the other stays
	 * null.
	 */
	Arco a;
	DatiBinario db;
	
	/*
	 * Costruisce un itinerario trascinato in un'area riferita ad un arco
	 */
	ItinerarioStazioneTrascinato (Arco a) {
		super ();
		
		// db stays null here, which marks the drag as tied to an arc.
		this.a = a;
	}
	
	/*
	 * Costruisce un itinerario trascinato in un'area riferita ad un binario
	 */
	ItinerarioStazioneTrascinato (DatiBinario db) {
		super ();
		
		// a stays null here, which marks the drag as tied to a track.
		this.db = db;
	}
}
