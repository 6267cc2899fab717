/*
 * Per-scenario comparison data keyed by train. The set of trains and the train-passage map are
 * linked collections, so they iterate in insertion order.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class DatiConfronto2{
	public String nomeScenario;
	public Set<String> setTreni = new LinkedHashSet<>();
	public String nomeFile;
	public InterfacciaFile interfacciaFile;
	public int giornoInizio, giornoFine, taglioCode;
	public boolean []giornateOK;
	public Map<IDTreno,Integer> mapTrenoPassaggio = new LinkedHashMap<>();
	ElaborazioneStatisticheTreno[] elaborazioneStatistiche = new ElaborazioneStatisticheTreno[4]; // treno,[corridoio],stazione,fascia

	/**
	 * No file interface is attached at construction.
	 */
	public DatiConfronto2() {
		interfacciaFile = null;
	}
}
