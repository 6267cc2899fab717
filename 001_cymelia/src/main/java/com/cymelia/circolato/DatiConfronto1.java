/*
 * Holds one scenario read by ConfrontoScenariFileReader, including its name, file, colour, day
 * range and train numbers, along with its per-station train-passage map and statistics.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DatiConfronto1{
	public String nomeScenario;
	public List<String> listTreni = new ArrayList<>();
	public String nomeFile;
	public InterfacciaFile interfacciaFile;
	public int giornoInizio, giornoFine, taglioCode;
	public Integer oraInizio,durata;
	public boolean []giornateOK;
	/**
	 * Keyed by a station id, then by train, with the passage as the value.
	 */
	Map<Integer,Map<IDTreno,Integer>> mapStazioneTrenoPassaggio = new HashMap<>();
	ElaborazioneStatistiche[] elaborazioneStatistiche = new ElaborazioneStatistiche[4]; // treno,[corridoio],stazione,fascia
	public Color color;
	/**
	 * No file interface is attached at construction.
	 */
	public DatiConfronto1() {
		interfacciaFile = null;
	}
}
