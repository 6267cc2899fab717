/*
 * Pools deviation histograms over a whole set of trains, limited to route points inside a time
 * window, and reduces them to single network-wide figures. caricaDati must run first: it keeps
 * each train's points whose departure, or arrival when departure is missing, lies in [oraDa,
 * oraA), then reads a histogram for each kept passage from the DBConnector or the InterfacciaFile
 * and merges them per train. The statistic methods read these per-train maps and ignore deviations
 * at or above taglioCode. Each one resets and refills treniTotali, which contaTreni returns
 * afterwards.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ElaborazioneStatisticheRete {

	private Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapTrenoPercorso;
	private Map<IDTreno, Map<Integer, Integer>> mappaRitardi;
	/**
	 * Holds the count of occurrences used by the last statistic call; it is null until one has
	 * run.
	 */
	private Integer treniTotali = null;


	/**
	 * Replaces both maps on every call, so results from an earlier load are dropped.
	 */
	protected void caricaDati(InterfacciaFile file, DBConnector con,
							  Map<IDTreno, LinkedList<DatiPercorsoLocalita>> trenoPercorso,
							  int tipoQuery, int oraDa, int oraA, int circolatoDa,
							  int circolatoA, boolean[] giornateOK,
									 int taglioSosteTop, int taglioSosteBottom) {
		mapTrenoPercorso = new HashMap<IDTreno, LinkedList<DatiPercorsoLocalita>>();
		mappaRitardi = new HashMap<IDTreno, Map<Integer, Integer>>();
		
		for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> eildpl : trenoPercorso.entrySet()) {
			LinkedList<DatiPercorsoLocalita> ldpl = new LinkedList<DatiPercorsoLocalita>();
			for (DatiPercorsoLocalita dpl : eildpl.getValue()) {
				// Departure time takes precedence: a point departing at 420 is excluded when oraA
				// is 420 even if its arrival is inside the window, and only points with no
				// departure are tested on arrival.
				if (dpl.oraPartenza != null) {
					if (dpl.oraPartenza >= oraDa && dpl.oraPartenza < oraA)
						ldpl.add(dpl);
				}
				else {
					if (dpl.oraArrivo != null && dpl.oraArrivo >= oraDa && dpl.oraArrivo < oraA) {
						ldpl.add(dpl);
					}
				}
			}
			// Trains with no point in the window are left out entirely, so they contribute nothing
			// and statisticaDS never iterates them.
			if (!ldpl.isEmpty()) {
				mapTrenoPercorso.put(eildpl.getKey(), ldpl);
			}
		}
		
		for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> eildpl : mapTrenoPercorso.entrySet()) {
			IDTreno idTreno = eildpl.getKey();
			LinkedList<DatiPercorsoLocalita> ldpl = eildpl.getValue();
			Map<Integer, Integer> mappaRitardiTreno = mappaRitardi.get(idTreno);
			// Each train appears once in mapTrenoPercorso, so this creates its map on first use; a
			// train with no readable data keeps an empty map.
			if (mappaRitardiTreno == null) {
				mappaRitardiTreno = new HashMap<Integer, Integer>();
				mappaRitardi.put(idTreno, mappaRitardiTreno);
			}
			for (DatiPercorsoLocalita dpl : ldpl) {
				Map<Integer, Integer> mappaRitardiTemp = null;
				if (file == null) {
					if (tipoQuery == 1 || tipoQuery == 2) {
						mappaRitardiTemp = con.leggiCircolato(idTreno, dpl.passaggio, tipoQuery, circolatoDa, circolatoA,
																					giornateOK);
					}
					if (tipoQuery == 3) {
						mappaRitardiTemp = con.leggiSoste(idTreno, dpl.passaggio, circolatoDa, circolatoA, giornateOK, taglioSosteTop, taglioSosteBottom);
					}
				}
				else {
					if (tipoQuery == 1) {
						mappaRitardiTemp = file.leggiCircolato(idTreno, dpl.passaggio, false, circolatoDa, circolatoA);
					}
					if (tipoQuery == 2) {
						mappaRitardiTemp = file.leggiCircolato(idTreno, dpl.passaggio, true, circolatoDa, circolatoA);
					}
					if (tipoQuery == 3) {
						// The file reader takes a train-to-passage map for dwells, so a one-entry
						// map is built for this single passage.
						Map<IDTreno, Integer> mapSoste = new HashMap<IDTreno, Integer>();
						mapSoste.put(idTreno, dpl.passaggio);
						mappaRitardiTemp = file.leggiSoste(mapSoste, circolatoDa, circolatoA, taglioSosteTop,
								taglioSosteBottom);
					}
				}
				
				// mappaRitardiTemp stays null when tipoQuery is outside 1–3. Counts for equal
				// deviations across passages of the same train are added, so 4:1 and 4:2 give 4:3.
				if (mappaRitardiTemp != null) {
					for (Map.Entry<Integer, Integer> edi : mappaRitardiTemp.entrySet()) {
						int deviazione = edi.getKey();
						int occorrenze = edi.getValue();
						Integer occorrenzeOld = mappaRitardiTreno.get(deviazione);
						if (occorrenzeOld == null) {
							mappaRitardiTreno.put(deviazione, occorrenze);
						}
						else {
							mappaRitardiTreno.put(deviazione, occorrenzeOld + occorrenze);
						}
					}
				}
			}
		}
	}


	/**
	 * Returns the percentage of pooled occurrences below soglia among those below taglioCode
	 * across all trains, or NaN when nothing is counted.
	 */
	protected double statisticaI(int soglia, int taglioCode) {
		double limite = soglia;

		int treniInFascia = 0;
		treniTotali = 0;

		for (Map<Integer, Integer> statistica : mappaRitardi.values()) {
			if (statistica != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();
				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						if (ritardo < limite) {
							treniInFascia += statistica.get(ritardo);
						}
						treniTotali += statistica.get(ritardo);
					}
				}
			}
		}
		if (treniTotali > 0) {
			return (treniInFascia * 100.0) / treniTotali;
		}
		else {
			return Double.NaN;
		}
	}


	/**
	 * Returns the weighted mean of all pooled deviations below taglioCode, or NaN when none
	 * qualifies.
	 */
	protected double statisticaM(int taglioCode) {
		treniTotali = 0;

		double mediaProvvisoria = 0;

		for (Map<Integer, Integer> statistica : mappaRitardi.values()) {
			if (statistica != null) {
				for (int ritardo : statistica.keySet()) {
					if (ritardo < taglioCode) {
						mediaProvvisoria += (double) (ritardo * statistica.get(ritardo)); 
						treniTotali += statistica.get(ritardo);
					}
				}
			}
		}

		if (treniTotali > 0) {
			return mediaProvvisoria / treniTotali;
		}
		else {
			return Double.NaN;
		}
	}
	
	/**
	 * Computes a pooled standard deviation in which each train's occurrences are measured against
	 * that train's own mean from medie; trains without a mean are skipped and not counted. For a
	 * train with {2:1, 4:1} and mean 3, the squared sum is 2 over 2 occurrences, which gives 1.0.
	 */
	protected double statisticaDS(int taglioCode, Map<IDTreno, Double> medie) {
		treniTotali = 0;

		double devStdProvvisoria = 0;

		for (Map.Entry<IDTreno, LinkedList<DatiPercorsoLocalita>> eidldp : mapTrenoPercorso.entrySet()) {
			IDTreno idTreno = eidldp.getKey();
			Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			Double media = medie.get(idTreno);
			if (statistica != null && media != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();
				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						int occorrenze = (statistica.get(ritardo));
						devStdProvvisoria += (ritardo - media) * (ritardo - media) * occorrenze;
						treniTotali = treniTotali + occorrenze;
					}
				}
			}
		}

		if (treniTotali > 0) {
			return Math.sqrt(devStdProvvisoria / treniTotali);
		}
		else {
			return Double.NaN;
		}
	}
	
	/**
	 * Negative deviations count as 0 in the mean, while their occurrences still count in the
	 * divisor.
	 */
	protected double statisticaMNonNeg(int taglioCode) {
		treniTotali = 0;

		double mediaProvvisoria = 0;

		for (Map<Integer, Integer> statistica : mappaRitardi.values()) {
			if (statistica != null) {
				for (int ritardo : statistica.keySet()) {
					if (ritardo < taglioCode) {
						int ritardoNN = ritardo;
						if(ritardoNN < 0) {
							ritardoNN = 0;
						}
						mediaProvvisoria += (double) (ritardoNN * statistica.get(ritardo));
						treniTotali += statistica.get(ritardo);
					}
				}
			}
		}

		if (treniTotali > 0) {
			return mediaProvvisoria / treniTotali;
		}
		else {
			return Double.NaN;
		}
	}
	
	
	/**
	 * Returns NaN rather than 0 when no occurrence is below taglioCode.
	 */
	protected double statisticaSum(int taglioCode) {
		treniTotali = 0;
		
		double sommaProvvisoria = 0;
		
		for (Map<Integer, Integer> statistica : mappaRitardi.values()) {
			if (statistica != null) {
				for (int ritardo : statistica.keySet()) {
					if (ritardo < taglioCode) {
						sommaProvvisoria += (double) (ritardo * statistica.get(ritardo));
						treniTotali += statistica.get(ritardo);
					}
				}
			}
		}
		
		if (treniTotali > 0) {
			return sommaProvvisoria;
		}
		else {
			return Double.NaN;
		}
	}
	
	
	/**
	 * Returns the count set by the most recently called statistic, so a statistic must first be
	 * called with the wanted taglioCode; it is null if none has run.
	 */
	protected Integer contaTreni(int taglioCode) {
		return treniTotali;
	}
	
}
