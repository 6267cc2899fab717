/*
 * Loads, per train, a histogram mapping each delay value to its number of occurrences, from either
 * a database connector or a file interface, then derives per-train statistics from it: share below
 * a threshold, mean, standard deviation, mean with negatives counted as zero, and sum. caricaDati
 * must run first, since it sets both fields every statistic method reads; statisticaDS also needs
 * the means produced by statisticaM. Each statistic ignores delays at or above taglioCode and maps
 * a train to null when no occurrence remains, so callers must handle null values.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// qui mettiamo tutti i risultati necessari treno per treno, da elaborare poi
// statistica per statistica

public class ElaborazioneStatisticheTreno {

	/**
	 * Train to passage index, as given to caricaDati; its key set drives every statistic loop, so
	 * each result map has exactly these trains as keys.
	 */
	private Map<IDTreno, Integer> mapTrenoPassaggio;
	/**
	 * Per train, delay value to occurrence count; a train maps to null when tipoQuery is not 1, 2
	 * or 3.
	 */
	private Map<IDTreno, Map<Integer, Integer>> mappaRitardi;
	
	protected void caricaDati(InterfacciaFile file, DBConnector con, Map<IDTreno, Integer> mapTrenoPassaggio, int tipoQuery, int circolatoDa,
			int circolatoA, boolean[] giornateOK, int taglioSosteTop, int taglioSosteBottom) {
		// legge i dati dal database o dal file e li piazza nella mappa dei ritardi
		// presa in ingresso per il calcolo delle statistiche
		// tipoQuery: 1 = nodo, 2 = arco, 3= sosta
		this.mapTrenoPassaggio = mapTrenoPassaggio;	
		// Rebuilt on each load so trains from an earlier call do not linger.
		mappaRitardi = new HashMap<>();
		
		// A null file selects the database path, where node (1) and arc (2) share one connector
		// call and stops (3) pass the taglioSoste bounds.
		if(file == null) {
					for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
						IDTreno idTreno = eidi.getKey();
						int passaggio = eidi.getValue();
						Map<Integer, Integer> mappaRitardiTreno = null;
						if(tipoQuery == 1 || tipoQuery == 2)
							mappaRitardiTreno = con.leggiCircolato(idTreno, passaggio, tipoQuery, circolatoDa, circolatoA, giornateOK);
						if(tipoQuery == 3)
							mappaRitardiTreno = con.leggiSoste(idTreno, passaggio, circolatoDa, circolatoA, giornateOK, taglioSosteTop, taglioSosteBottom);
						mappaRitardi.put(idTreno, mappaRitardiTreno);
					}
		}else {
				for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
					IDTreno idTreno = eidi.getKey();
					int passaggio = eidi.getValue();
					Map<Integer, Integer> mappaRitardiTreno = null;
					// On the file path, node and arc differ only in the boolean passed to
					// leggiCircolato: false for 1, true for 2.
					if(tipoQuery==1)
						mappaRitardiTreno = file.leggiCircolato(idTreno, passaggio,false,circolatoDa,circolatoA);
					if(tipoQuery==2)
						mappaRitardiTreno = file.leggiCircolato(idTreno, passaggio,true,circolatoDa,circolatoA);
					if(tipoQuery==3) {
						// leggiSoste takes a map of trains, so a one-entry map is built for each
						// train; the bounds passed are Integer.MAX_VALUE and Integer.MIN_VALUE,
						// not taglioSosteTop and taglioSosteBottom.
						Map<IDTreno,Integer> mapSoste= new HashMap<IDTreno,Integer>();
						mapSoste.put(idTreno, passaggio);
						mappaRitardiTreno = file.leggiSoste(mapSoste,circolatoDa,circolatoA,Integer.MAX_VALUE,Integer.MIN_VALUE);//TODO filtrare date
					}
					mappaRitardi.put(idTreno, mappaRitardiTreno);
				}
		}
		
	}


	
	// determina il numero dei ritardi minori della soglia e la percentuale rispetto ai treni
	// che hanno toccato il nodo

	protected Map<IDTreno, Double> statisticaI(int soglia, int taglioCode) {
		// in percentuale (senza il segno)
		double limite = soglia;
		Map<IDTreno, Double> mappaSoglieNodo;
		mappaSoglieNodo = new HashMap<IDTreno, Double>();
		for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
			final IDTreno idTreno = eidi.getKey();
			int treniInFascia = 0;
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			
			if(statistica != null) {
				final Iterator<Integer> iStat = statistica.keySet().iterator();
				while(iStat.hasNext()) {
					int ritardo = iStat.next();
					// Delays at or above taglioCode are left out of both the count in band and the
					// total. Example: histogram {-2:3, 4:5, 30:2}, taglioCode 20, soglia 5 gives 8
					// of 8, so 100.0; soglia 0 gives 3 of 8, so 37.5.
					if(ritardo < taglioCode) {
						if(ritardo < limite)
							treniInFascia += statistica.get(ritardo);
						treniTotali += statistica.get(ritardo);
					}
				}
			}
				
			// The percentage is multiplied as an int, then divided as a double, so 3*100/8 gives
			// 37.5 rather than 37.
			if(treniTotali > 0)
				mappaSoglieNodo.put(idTreno, (double) (treniInFascia * 100) / treniTotali);
			else
				mappaSoglieNodo.put(idTreno, null);
		}
		
		return mappaSoglieNodo;
	}
	
	// determina la media dei ritardi del nodo / arco
	
	protected Map<IDTreno, Double> statisticaM(int taglioCode) {
		Map<IDTreno, Double> mappaMediaNodo = new HashMap<>();
		for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
			final IDTreno idTreno = eidi.getKey();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			double mediaProvvisoria = 0;
			
			if(statistica != null) {
				final Iterator<Integer> iStat = statistica.keySet().iterator();
				while(iStat.hasNext()) {
					int ritardo = iStat.next();
					if(ritardo < taglioCode) {
						// Mean weighted by occurrence count: {-2:3, 4:5} gives (-6 + 20) / 8 =
						// 1.75.
						mediaProvvisoria += ritardo * statistica.get(ritardo);
						treniTotali += statistica.get(ritardo);
					}
				}
			}
			
			if(treniTotali > 0)
				mappaMediaNodo.put(idTreno, mediaProvvisoria / treniTotali);
			else
				mappaMediaNodo.put(idTreno, null);
		}
		
		return mappaMediaNodo;
	}
	
	// determina la deviazione standard del nodo / arco partendo dalle medie
	
	protected Map<IDTreno, Double> statisticaDS(int taglioCode, Map<IDTreno, Double> medie) {
		Map<IDTreno, Double> mappaDevStdNodo = new HashMap<>();
		for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
			final IDTreno idTreno = eidi.getKey();
			int treniTotali = 0;
			final Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			double devStdProvvisoria = 0;
			// The means should come from statisticaM with the same taglioCode so they match the
			// same filtered occurrences; a train with no mean maps to null.
			final Double media = medie.get(idTreno);
			
			if((statistica != null) && (media != null)) {
				final Iterator<Integer> iStat = statistica.keySet().iterator();
				while(iStat.hasNext()) {
					int ritardo = iStat.next();
					if(ritardo < taglioCode) {
						int occorrenze = statistica.get(ritardo);
						// Population standard deviation, dividing by the count and not count - 1.
						// Continuing the example with mean 1.75: 3*(-3.75)^2 + 5*(2.25)^2 = 67.5,
						// and 67.5 / 8 = 8.4375, whose root is about 2.905.
						devStdProvvisoria += (ritardo - media) * (ritardo - media) * occorrenze;
						treniTotali += occorrenze;
					}
				}
			}

			if(treniTotali > 0)
				mappaDevStdNodo.put(idTreno, Math.sqrt(devStdProvvisoria / treniTotali));
			else
				mappaDevStdNodo.put(idTreno, null);
		}
		
		return mappaDevStdNodo;
	}
	
	// determina la media dei ritardi del nodo con i ritardi negativi a 0
	
	protected Map<IDTreno, Double> statisticaMNonNeg(int taglioCode) {
		Map<IDTreno, Double> mappaMediaNodo = new HashMap<>();
		for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
			final IDTreno idTreno = eidi.getKey();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			double mediaProvvisoria = 0;
			
			if(statistica != null) {
				final Iterator<Integer> iStat = statistica.keySet().iterator();
				while(iStat.hasNext()) {
					int ritardo = iStat.next();
					if(ritardo < taglioCode) {
						double ritardoNN = ritardo;
						// Negative delays are counted as zero but still add their occurrences to
						// the total: {-2:3, 4:5} gives 20 / 8 = 2.5.
						if(ritardoNN < 0)
							ritardoNN = 0;
						mediaProvvisoria += ritardoNN * statistica.get(ritardo);
						treniTotali += statistica.get(ritardo);
					}
				}
			}
			
			if(treniTotali > 0)
				mappaMediaNodo.put(idTreno, mediaProvvisoria / treniTotali);
			else
				mappaMediaNodo.put(idTreno, null);
		}
		
		return mappaMediaNodo;
	}
	
	// determina la somma dei ritardi del nodo
	
	protected Map<IDTreno, Double> statisticaSum(int taglioCode) {
		Map<IDTreno, Double> mappaSommaNodo = new HashMap<>();
		for(final Map.Entry<IDTreno, Integer> eidi : mapTrenoPassaggio.entrySet()) {
			final IDTreno idTreno = eidi.getKey();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardi.get(idTreno);
			double sommaProvvisoria = 0;
			
			if(statistica != null) {
				final Iterator<Integer> iStat = statistica.keySet().iterator();
				while(iStat.hasNext()) {
					int ritardo = iStat.next();
					if(ritardo < taglioCode) {
						sommaProvvisoria += ritardo * statistica.get(ritardo);
						treniTotali += statistica.get(ritardo);
					}
				}
			}
			
			// The weighted total is returned undivided ({-2:3, 4:5} gives 14.0), and it is null
			// rather than 0 when nothing passes the cut.
			if(treniTotali > 0)
				mappaSommaNodo.put(idTreno, sommaProvvisoria);
			else
				mappaSommaNodo.put(idTreno, null);
		}
		
		return mappaSommaNodo;
	}
	
}
