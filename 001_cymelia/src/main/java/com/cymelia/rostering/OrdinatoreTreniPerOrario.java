package com.cymelia.rostering;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * Comparatore per ordinare treni in funzione degli orari di inizio
 * corsa
 *
 */
class OrdinatoreTreniPerOrario implements Comparator<IDTreno> {
	
	private InterfacciaOrario io;
	/**
	 * Null means trains are compared without any day rollover. Otherwise this is an hour, compared
	 * in seconds.
	 */
	private Integer beginHour;
	
	/**
	 * Costruisce comparatore
	 * @param io interfaccia con motore orario
	 * @param beginHour ora di inizio considerata
	 */
	OrdinatoreTreniPerOrario(InterfacciaOrario io, Integer beginHour){
		this.io = io;
		this.beginHour = beginHour;
	}

	@Override
	public int compare(IDTreno o1, IDTreno o2) {
		
		// Every train needs a non-empty route, because getFirst throws on an empty list.
		LinkedList<DatiPercorsoLocalita> percorso1 = io.getTreni().getPercorso(o1);
		LinkedList<DatiPercorsoLocalita> percorso2 = io.getTreni().getPercorso(o2);

		int o1Add = 0;
		int o2Add = 0;
				
		// i treni che partono prima dell'ora di inizio sono spostati al giorno successivo
		if (beginHour != null) {
			// For example, beginHour 5 gives 18000 s. A train leaving at 10800 s is treated as
			// leaving at 97200 s, on the next day.
			if (percorso1.getFirst().oraPartenza < beginHour*3600) {
				o1Add += 86400;
			}
			if (percorso2.getFirst().oraPartenza < beginHour*3600) {
				o2Add += 86400;
			}
		}
						
		// Trains are ordered by departure time. Trains departing at the same time compare as
		// equal.
		return Integer.compare(percorso1.getFirst().oraPartenza + o1Add, percorso2.getFirst().oraPartenza + o2Add);

	}

}
