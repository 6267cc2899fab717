/*
 * Builds a histogram for each location that maps a deviation value to how many times it occurred,
 * then reduces those histograms to one figure per location. caricaDati must run first: it stores
 * the map from location to train passages and fills mappaRitardiTutteLocalita, either through
 * leggiCircolato and the DBConnector or from the InterfacciaFile when one is given. The statistica
 * methods then walk the same stored location keys, read each histogram and ignore deviations at or
 * above taglioCode. Query types 5 and 6 shift the fetched values by scheduled times read from the
 * timetable views.
 */
package com.cymelia.circolato;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ElaborazioneStatistiche {
    private DBConnector con;

	/**
	 * Maps each location id to the (train, passage) pairs to read; its key set drives every
	 * statistic, so a location absent here is never reported.
	 */
	private Map<Integer, Map<IDTreno, Integer>> mapStazioneTrenoPassaggio;

	private InterfacciaOrario interfacciaOrario;

	/**
	 * Maps each location id to a deviation-to-occurrence-count histogram; caricaDati fills it and
	 * the statistica methods read it.
	 */
	private Map<Integer, Map<Integer, Integer>> mappaRitardiTutteLocalita;


	/**
	 * Resets the stored histograms and rebuilds one per location. tipoQuery 1 and 2 select
	 * circulation reads (the file path passes false and true), and 3 selects dwell reads with the
	 * two cut values. Must run before any statistica method.
	 */
	protected void caricaDati(InterfacciaFile file, DBConnector con, InterfacciaOrario orario,
									 Map<Integer, Map<IDTreno, Integer>> mapStazioneTrenoPassaggio,
									 int tipoQuery, int circolatoDa, int circolatoA, boolean[] giornateOK,
									 int taglioSosteTop, int taglioSosteBottom) {
		this.con = con;
		interfacciaOrario = orario;
		this.mapStazioneTrenoPassaggio = mapStazioneTrenoPassaggio;
		mappaRitardiTutteLocalita = new HashMap<Integer, Map<Integer, Integer>>();

		// Without a file, every query type goes through leggiCircolato and the database connector;
		// giornateOK is only forwarded on this path.
		if (file == null) {
			for (Map.Entry<Integer, Map<IDTreno, Integer>> eimii : mapStazioneTrenoPassaggio.entrySet()) {
				int idLocalita = eimii.getKey();
				Map<IDTreno, Integer> mapTrenoPassaggio = eimii.getValue();
				Map<Integer, Integer> mappaRitardi = leggiCircolato(mapTrenoPassaggio, null, tipoQuery, circolatoDa,
																	circolatoA, giornateOK, taglioSosteTop,
																	taglioSosteBottom);
				mappaRitardiTutteLocalita.put(idLocalita, mappaRitardi);
			}
		}
		else {
			Iterator<Integer> iLocalita = mapStazioneTrenoPassaggio.keySet().iterator();
			while (iLocalita.hasNext()) {
				int idLocalita = iLocalita.next();
				Map<IDTreno, Integer> mapTrenoPassaggio = mapStazioneTrenoPassaggio.get(idLocalita);
				// A tipoQuery outside 1–3 leaves this null, so the location is stored with a null
				// histogram, which the statistics treat as having no trains.
				Map<Integer, Integer> mappaRitardi = null;
				if (tipoQuery == 1) {
					mappaRitardi = file.leggiCircolato(mapTrenoPassaggio, false, circolatoDa, circolatoA);
				}
				if (tipoQuery == 2) {
					mappaRitardi = file.leggiCircolato(mapTrenoPassaggio, true, circolatoDa, circolatoA);
				}
				if (tipoQuery == 3) {
					mappaRitardi = file.leggiSoste(mapTrenoPassaggio, circolatoDa, circolatoA, taglioSosteTop,
							taglioSosteBottom);
				}
				mappaRitardiTutteLocalita.put(idLocalita, mappaRitardi);
			}
		}
	}

	/**
	 * Merges the per-train histograms of one location by adding counts under equal deviation keys,
	 * so {2:1, 5:3} and {5:2} give {2:1, 5:5}. Types 1 and 2 read circulation data, 3 and 5 read
	 * dwell data, and 4 and 6 read running data between the passage in mapTreni and the passage in
	 * mapUPTreni for the same train.
	 */
	private Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUPTreni,
										int tipoQuery, int giornoInizio, int giornoFine,
										boolean[] giornateOK, int taglioSosteTop, int taglioSosteBottom) {
		Map<Integer, Integer> circolato = new HashMap<Integer, Integer>();
		// Types 1 and 2 share this branch; tipoQuery itself is forwarded so the connector tells
		// them apart.
		if(tipoQuery < 3) {
			for (Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				Map<Integer, Integer> circolatoTemp = con.leggiCircolato(idTreno, eidi.getValue(), tipoQuery, giornoInizio, giornoFine, giornateOK);

				Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
				while (iDeviazione.hasNext()) {
					Integer deviazione = iDeviazione.next();
					if (circolato.containsKey(deviazione)) {
						int i = circolato.remove(deviazione);
						i += circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);
					}
					else {
						Integer i = circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);
					}
				}
			}
		}
		if(tipoQuery == 3) {
			for (Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
				IDTreno idTreno = eidi.getKey();
				Map<Integer, Integer> circolatoTemp = con.leggiSoste(idTreno, eidi.getValue(), giornoInizio, giornoFine, giornateOK, taglioSosteTop,
						taglioSosteBottom);

				Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
				while (iDeviazione.hasNext()) {
					Integer deviazione = iDeviazione.next();
					if (circolato.containsKey(deviazione)) {
						int i = circolato.remove(deviazione);
						i += circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);
					}
					else {
						Integer i = circolatoTemp.get(deviazione);
						circolato.put(deviazione, i);
					}
				}
			}
		}
		if(tipoQuery == 4) {
		    for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
                IDTreno idTreno = eidi.getKey();
                // Trains with no second passage in mapUPTreni are skipped and add nothing to the
                // histogram.
                if(mapUPTreni.get(idTreno) != null) {
                    Map<Integer, Integer> circolatoTemp = con.leggiPercorrenza(idTreno, eidi.getValue(), mapUPTreni.get(idTreno), giornoInizio, giornoFine, giornateOK);

                    Iterator<Integer> iDeviazione = circolatoTemp.keySet().iterator();
                    while (iDeviazione.hasNext()) {
                        Integer deviazione = iDeviazione.next();
                        if (circolato.containsKey(deviazione)) {
                            int i = circolato.remove(deviazione);
                            i += circolatoTemp.get(deviazione);
                            circolato.put(deviazione, i);
                        } else {
                            Integer i = circolatoTemp.get(deviazione);
                            circolato.put(deviazione, i);
                        }
                    }
                }
		    }
        }
        if(tipoQuery == 5) {
            for (Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
                IDTreno idTreno = eidi.getKey();
                Map<Integer, Integer> circolatoTemp = con.leggiSoste(idTreno, eidi.getValue(), giornoInizio, giornoFine, giornateOK, taglioSosteTop,
                                                                        taglioSosteBottom);

                // The scheduled dwell shifts every key, so a deviation of 2 with a scheduled dwell
                // of 3 is counted under 5. Trains whose timetable lacks arrival or departure are
                // skipped entirely.
                Integer tds = leggiTDS(idTreno, eidi.getValue());
                if(tds != null) {
                    for (Integer deviazioneTemp : circolatoTemp.keySet()) {
                        int deviazione = deviazioneTemp + tds;
                        if (circolato.containsKey(deviazione)) {
                            int i = circolato.remove(deviazione);
                            // The count is looked up under the unshifted key, because
                            // circolatoTemp still uses the original deviations.
                            i += circolatoTemp.get(deviazioneTemp);
                            circolato.put(deviazione, i);
                        } else {
                            Integer i = circolatoTemp.get(deviazioneTemp);
                            circolato.put(deviazione, i);
                        }
                    }
                }
            }
        }
        if(tipoQuery == 6) {
            for(Map.Entry<IDTreno, Integer> eidi : mapTreni.entrySet()) {
                IDTreno idTreno = eidi.getKey();
                if(mapUPTreni.get(idTreno) != null) {
                    Map<Integer, Integer> circolatoTemp = con.leggiPercorrenza(idTreno, eidi.getValue(), mapUPTreni.get(idTreno), giornoInizio, giornoFine, giornateOK);

                    // Applies the same shift as type 5 but with the scheduled running time from
                    // leggiTDP, so a scheduled time of 10 moves deviation -1 to key 9.
                    Integer tdp = leggiTDP(idTreno, eidi.getValue(), mapUPTreni.get(idTreno));
                    if(tdp != null) {
                        for (Integer deviazioneTemp : circolatoTemp.keySet()) {
                            int deviazione = deviazioneTemp + tdp;
                            if (circolato.containsKey(deviazione)) {
                                int i = circolato.remove(deviazione);
                                i += circolatoTemp.get(deviazioneTemp);
                                circolato.put(deviazione, i);
                            } else {
                                Integer i = circolatoTemp.get(deviazioneTemp);
                                circolato.put(deviazione, i);
                            }
                        }
                    }
                }
            }
        }
		return circolato;
	}

	// Scheduled dwell time at the passage, or null if arrival or departure is missing
	private Integer leggiTDS(IDTreno idTreno, int passaggio) {
        DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno, passaggio);
        if(dpl.oraArrivo != null && dpl.oraPartenza != null)
            return dpl.oraPartenza - dpl.oraArrivo;
        return null;
    }

    // Scheduled running time between two passages, or null if a needed time is missing
    private Integer leggiTDP(IDTreno idTreno, Integer passaggioDa, int passaggioA) {
        DatiPercorsoLocalita dplDa = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno, passaggioDa);
        DatiPercorsoLocalita dplA = interfacciaOrario.getViste().leggiDatiTrenoPassaggio(idTreno, passaggioA);
        if(dplA.oraArrivo != null && dplDa.oraPartenza != null)
            return dplA.oraArrivo - dplDa.oraPartenza;
        return null;
    }


	/**
	 * Returns the percentage of counted occurrences with a deviation strictly below soglia; only
	 * deviations below taglioCode are counted. For {-2:3, 5:4, 20:1, 90:2} with soglia 5 and
	 * taglioCode 60, the 90 bucket is dropped, 3 of 8 fall below 5, and the result is 37.5. A
	 * location with nothing counted maps to null rather than being left out.
	 */
	protected Map<Integer, Double> statisticaI(int soglia, int taglioCode) {
		double limite = soglia;

		Map<Integer, Double> mappaSoglieNodo = new HashMap<Integer, Double>();

		Iterator<Integer> iLoc = mapStazioneTrenoPassaggio.keySet().iterator();
		while (iLoc.hasNext()) {
			int idLocalita = iLoc.next();
			int treniInFascia = 0;
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardiTutteLocalita.get(idLocalita);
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
			if (treniTotali > 0) {
				// The cast applies to the int product, so the division that follows is floating
				// point.
				mappaSoglieNodo.put(idLocalita, (double) (treniInFascia * 100) / treniTotali);
			}
			else {
				mappaSoglieNodo.put(idLocalita, null);
			}
		}
		return mappaSoglieNodo;
	}

	/**
	 * Returns, per location, the smallest deviation at which the running count over sorted keys
	 * reaches soglia percent of the occurrences below taglioCode, a percentile. Locations with no
	 * result are left out of the map instead of being mapped to null.
	 */
	protected Map<Integer, Double> statisticaIp(int soglia, int taglioCode) {

		Map<Integer, Double> mappaSoglieNodo = new HashMap<Integer, Double>();

		Iterator<Integer> iLoc = mapStazioneTrenoPassaggio.keySet().iterator();
		while (iLoc.hasNext()) {
			int idLocalita = iLoc.next();
			Map<Integer, Integer> statistica = mappaRitardiTutteLocalita.get(idLocalita);

			Integer sogliaRitardo = null;
			if (statistica != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();
				double numeroTreni = 0;
				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						numeroTreni += statistica.get(ritardo);
					}
				}

				// This is the target count: with 10 counted occurrences and soglia 50 it is 5.0,
				// and with soglia 0 it is 0, so the smallest key is returned.
				numeroTreni = (numeroTreni * soglia) / 100;
				int treniParziale = 0;
				LinkedList<Integer> temp = new LinkedList<Integer>(statistica.keySet());
				// Keys are sorted ascending because a HashMap key set has no order; this walk
				// covers every key, including those at or above taglioCode.
				Collections.sort(temp);
				iStat = temp.iterator();
				while (iStat.hasNext() && sogliaRitardo == null) {
					int ritardo = iStat.next();
					int treni = statistica.get(ritardo);
					// For {0:2, 3:5, 10:3} and target 5, key 0 gives 2 < 5, then key 3 gives 7 >=
					// 5, so 3 is the result and the loop stops.
					if ((treni + treniParziale) >= numeroTreni)
						sogliaRitardo = ritardo;
					treniParziale += treni;
				}
			}
			if (sogliaRitardo != null)
				mappaSoglieNodo.put(idLocalita, (double) sogliaRitardo);
		}
		return mappaSoglieNodo;
	}
	
	
	/**
	 * Returns the weighted mean of deviations below taglioCode, each key weighted by its count, so
	 * {-4:1, 6:3} gives (-4 + 18) / 4 = 3.5. The value is null for a location with nothing
	 * counted.
	 */
	protected Map<Integer, Double> statisticaM(int taglioCode) {

		Map<Integer, Double> mappaMediaNodo = new HashMap<Integer, Double>();

		Iterator<Integer> iLoc = mapStazioneTrenoPassaggio.keySet().iterator();
		while (iLoc.hasNext()) {
			int idLocalita = iLoc.next();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardiTutteLocalita.get(idLocalita);

			double mediaProvvisoria = 0;
			if (statistica != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();

				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						mediaProvvisoria += (double) (ritardo * statistica.get(ritardo)); 
						treniTotali += statistica.get(ritardo);
					}
				}
			}
			
			if (treniTotali > 0)
				mappaMediaNodo.put(idLocalita, mediaProvvisoria / treniTotali);
			else
				mappaMediaNodo.put(idLocalita, null);
		}
		return mappaMediaNodo;
	}
	
	/**
	 * Computes the same weighted mean as statisticaM, but negative deviations count as 0 while
	 * their occurrences stay in the divisor, so {-4:1, 6:3} gives 18 / 4 = 4.5.
	 */
	protected Map<Integer, Double> statisticaMNonNeg(int taglioCode) {

		Map<Integer, Double> mappaMediaNodo = new HashMap<Integer, Double>();

		Iterator<Integer> iLoc = mapStazioneTrenoPassaggio.keySet().iterator();
		while (iLoc.hasNext()) {
			int idLocalita = iLoc.next();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardiTutteLocalita.get(idLocalita);

			double mediaProvvisoria = 0;
			if (statistica != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();

				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						double ritardoNN = ritardo;
						if(ritardoNN < 0) {
							ritardoNN = 0;
						}
						mediaProvvisoria += ritardoNN * statistica.get(ritardo);
						treniTotali += statistica.get(ritardo);
					}
				}
			}

			if (treniTotali > 0)
				mappaMediaNodo.put(idLocalita, mediaProvvisoria / treniTotali);
			else
				mappaMediaNodo.put(idLocalita, null);
		}
		return mappaMediaNodo;
	}
	
	/**
	 * Returns the weighted sum of deviations below taglioCode, not divided by the count.
	 * treniTotali only decides between a value and null, so a location with {0:3} still gets 0.0.
	 */
	protected Map<Integer, Double> statisticaSum(int taglioCode) {
		
		Map<Integer, Double> mappaSommaNodo = new HashMap<Integer, Double>();
		
		Iterator<Integer> iLoc = mapStazioneTrenoPassaggio.keySet().iterator();
		while (iLoc.hasNext()) {
			int idLocalita = iLoc.next();
			int treniTotali = 0;
			Map<Integer, Integer> statistica = mappaRitardiTutteLocalita.get(idLocalita);
			double sommaProvvisoria = 0;
			if (statistica != null) {
				Iterator<Integer> iStat = statistica.keySet().iterator();
				
				while (iStat.hasNext()) {
					int ritardo = iStat.next();
					if (ritardo < taglioCode) {
						sommaProvvisoria += (double) (ritardo * statistica.get(ritardo));
						treniTotali += statistica.get(ritardo);
					}
				}
			}
			
			if (treniTotali > 0)
				mappaSommaNodo.put(idLocalita, sommaProvvisoria);
			else
				mappaSommaNodo.put(idLocalita, null);
		}
		return mappaSommaNodo;
	}

}
