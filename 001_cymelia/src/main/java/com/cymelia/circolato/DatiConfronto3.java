/*
 * Per-scenario network comparison data, with train paths and one statistics slot for each
 * fixed-length time slot of the day.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

class DatiConfronto3 {
	public String nomeScenario;
	public Set<String> setTreni;
	public String nomeFile;
	public InterfacciaFile interfacciaFile;
	public int giornoInizio, giornoFine, oraInizio, divisione, taglioCode;
	public boolean[] giornateOK;
	public HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>> mapTrenoPercorso;
	ElaborazioneStatisticheRete[] elaborazioneStatistiche; // one per time slot of the day

	public DatiConfronto3(int oraInizio, int divisione) {
		// Converts hours to seconds and minutes to seconds.
		this.oraInizio = oraInizio * 3600;
		this.divisione = divisione * 60;
		setTreni = new HashSet<>();
		mapTrenoPercorso = new HashMap<>();
		// This line uses the minutes parameter, so 15 gives 96 slots and 7 gives 205 by
		// truncation, while 0 throws ArithmeticException.
		elaborazioneStatistiche = new ElaborazioneStatisticheRete[1440 / divisione];
		interfacciaFile = null;
	}
}
