/*
 * Builds per-arc records of running delays for a set of trains and days, and turns them into
 * per-train statistics. One path reads actual data from CircolatoTreni, checked against the
 * planned route. The other loads per-locality records through the connector, fills missing
 * localities by time-weighted interpolation (riempiBuchi, interpola), and then pairs consecutive
 * localities into arc records. statisticheBase groups arc records by train and passaggio, and
 * statisticheMedia, statisticheMediana and calcolaBarre reduce those groups to averages, medians
 * or percentile bands.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.DatiRitardiPercorso;
import com.cymelia.fondamentali.orari.DatiRitardiTreno;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.fondamentali.orari.Rete;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.ritardisecondari.LettoreRitardiSecondari;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class TracceCircolato {

	/**
	 * The trains and localities to load come from setDatiPercorso, and data is loaded for just
	 * those trains, days and localities. Records are keyed by train, arc and day, and the result
	 * is flattened into a list. On any exception the method returns null and prints the message to
	 * standard error.
	 */
	public static List<ElementoPercorsoArcoRelativo> getCircolatiArco(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, PianificatoTreni pt, Rete rete, CircolatoTreni ct, TreeSet<DatiPercorso> setDatiPercorso, List<DatiCorridoioArco> corridoio, int taglioCode, Set<Integer> listaGiorni, DBConnector con) {
		Set<IDTreno> setTreni = new HashSet<>();
		Set<Integer> setLocalita = new HashSet<>();
		for (DatiPercorso dp : setDatiPercorso) {
			setTreni.add(dp.idTreno);
			setLocalita.add(dp.idLocalita);
		}
		Map<IDTreno, Map<Integer, Map<Integer, ElementoPercorsoArcoRelativo>>> mapRitardiArchi = new HashMap<>();
		List<ElementoPercorsoArcoRelativo> circolatiArco = new ArrayList<>();
		try {
			ct.caricaDatiFiniCompletatiDaGrezzo(setTreni, listaGiorni, setLocalita);

			for (IDTreno idt : setTreni) {
				DatiRitardiTreno dtc = ct.getCircolatoTreno(idt);
				if (dtc == null) {
					continue;
				}
				// Only localities on the planned route that are also in the requested set are
				// examined, and days with no delay data for the train are skipped.
				for (DatiPercorsoLocalita dpl : pt.getPercorsoTreno(idt)) {
					if (!setLocalita.contains(dpl.idLocalita)) {
						continue;
					}
					for (Integer gg : listaGiorni) {
						DatiRitardiPercorso rp = dtc.getRitardiGiornata(gg);
						if (rp == null) {
							continue;
						}
						int pass = dpl.passaggio;
						DatiRitardiPassaggio rpass = rp.getRitardiPassaggio(pass);
						Integer dArr = null;
						Integer dPart = null;
						if (rpass != null) {
							dArr = rpass.getDifferenzaArrivo();
							dPart = rpass.getDifferenzaPartenza();
						}
						Integer idArcoIn = pt.getArcoEntrantePassaggioTreno(idt, pass);
						Integer idArcoOut = pt.getArcoUscentePassaggioTreno(idt, pass);
						// An arrival difference at this locality becomes the exit difference of
						// the incoming arc, recorded at passaggio pass - 1. Values at or above
						// taglioCode are dropped, as are null values and a missing arc.
						if (idArcoIn != null && dArr != null
								&& dArr < taglioCode) {
							aggiungiRitardo(idt, idArcoIn, pass - 1, gg, dArr, false, mapRitardiArchi);
						}
						// A departure difference becomes the entry difference of the outgoing arc,
						// at passaggio pass; the same cut-off and null checks apply.
						if (idArcoOut != null && dPart != null
								&& dPart < taglioCode) {
							aggiungiRitardo(idt, idArcoOut, pass, gg, dPart, true, mapRitardiArchi);
						}
					}
				}
			}
			circolatiArco = new LinkedList<>();
			for (IDTreno idt : mapRitardiArchi.keySet()) {
				for (Integer idA : mapRitardiArchi.get(idt).keySet()) {
					for (Integer gg : mapRitardiArchi.get(idt).get(idA).keySet()) {
						circolatiArco.add(
								mapRitardiArchi.get(idt).get(idA).get(gg));
					}
				}
			}
		} catch (Exception e) {
			circolatiArco = null;
			System.err.println(e.getMessage());
		}
		return circolatiArco;
	}

	/**
	 * Asks the reader for the secondary delays of every train in the set and keeps only the days
	 * in giornate. A train with no kept day is absent from the result, and the kept sets are the
	 * ones returned by the reader.
	 */
	static Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> getRitardiSecondari(LettoreRitardiSecondari ritardiSecondari, Set<DatiPercorso> setDatiPercorso, Set<Integer> giornate) {
		Set<IDTreno> setTreni = new HashSet<>();
		for (DatiPercorso dp : setDatiPercorso) {
			setTreni.add(dp.idTreno);
		}
		Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapCompleta = ritardiSecondari.getRitardiSecondari(setTreni, giornate);
		Map<IDTreno, Map<Integer, Set<RitardoSecondario>>> mapEssenziale = new HashMap<>();
		for (IDTreno idt : mapCompleta.keySet()) {
			for (int gg : mapCompleta.get(idt).keySet()) {
				if (giornate.contains(gg)) {
					if (!mapEssenziale.containsKey(idt)) {
						mapEssenziale.put(idt, new HashMap<>());
					}
					mapEssenziale.get(idt).put(gg, mapCompleta.get(idt).get(gg));
				}
			}
		}
		return mapEssenziale;
	}

	/**
	 * Fills one side of the arc record for a train, arc and day, creating the nested maps and the
	 * record on first use. A record that already exists is reused, so it keeps the passaggio from
	 * its first call, and a second call for the same side overwrites the earlier value.
	 */
	private static void aggiungiRitardo(IDTreno idTreno, int idArco, int passaggio, int giornata, Integer ritardo, boolean ingresso, Map<IDTreno, Map<Integer, Map<Integer, ElementoPercorsoArcoRelativo>>> mapRitardi) {
		if (!mapRitardi.containsKey(idTreno)) {
			mapRitardi.put(idTreno, new HashMap<>());
		}
		if (!mapRitardi.get(idTreno).containsKey(idArco)) {
			mapRitardi.get(idTreno).put(idArco, new HashMap<>());
		}
		if (!mapRitardi.get(idTreno).get(idArco).containsKey(giornata)) {
			mapRitardi.get(idTreno).get(idArco).put(giornata, new ElementoPercorsoArcoRelativo(idTreno, idArco, passaggio, giornata));
		}
		if (ingresso) {
			mapRitardi.get(idTreno).get(idArco).get(giornata).differenzaIngresso = ritardo;
		} else {
			mapRitardi.get(idTreno).get(idArco).get(giornata).differenzaUscita = ritardo;
		}
	}

	/**
	 * Loads the per-locality records through the connector, fills their gaps in place, and
	 * converts them to arc records. It then removes every arc whose exit difference is at or above
	 * taglioCode; records with a null exit difference are kept.
	 */
	public static LinkedList<ElementoPercorsoArcoRelativo> getCircolatiArco(InterfacciaOrario interfacciaOrario, TreeSet<DatiPercorso> setDatiPercorso, List<DatiCorridoioArco> corridoio, int taglioCode, Set<Integer> listaGiorni, DBConnector con) {
		Set<IDTreno> setTreni = new HashSet<>();
		for (DatiPercorso dp : setDatiPercorso) {
			setTreni.add(dp.idTreno);
		}
		Map<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> mapCircolato = con.mapCircolatoTreni(setTreni, listaGiorni);
		riempiBuchi(interfacciaOrario, mapCircolato);
		LinkedList<ElementoPercorsoArcoRelativo> circolatiArco = getCircolatiArco(interfacciaOrario, mapCircolato);
		Iterator<ElementoPercorsoArcoRelativo> it = circolatiArco.iterator();
		while (it.hasNext()) {
			ElementoPercorsoArcoRelativo eca = it.next();
			if (eca.differenzaUscita != null && eca.differenzaUscita >= taglioCode) {
				it.remove();
			}
		}
		return circolatiArco;
	}

	/**
	 * Groups arc records by train and then by passaggio, not by arc. The statistic for each group
	 * takes the arc of the first record that reaches it, and every record is appended to it,
	 * including the first.
	 */
	public static Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> statisticheBase(Collection<ElementoPercorsoArcoRelativo> circolato) {
		Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> statisticheGlobali = new HashMap<>();
		for (ElementoPercorsoArcoRelativo ec : circolato) {
			Map<Integer, DatoStatisticaTraccia> statisticheTreno = statisticheGlobali.computeIfAbsent(ec.idTreno, id -> new HashMap<>());
			DatoStatisticaTraccia statisticaPassaggio = statisticheTreno.computeIfAbsent(ec.passaggio, id -> new DatoStatisticaTraccia(ec.idTreno, ec.idArco, ec.passaggio));
			statisticaPassaggio.append(ec);
		}
		return statisticheGlobali;
	}

	/**
	 * Reduces each statistic to its average while keeping the train and passaggio keys;
	 * Collectors.toMap rejects null values, so getAverage must not return null here.
	 */
	public static Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> statisticheMedia(Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> statisticheGlobali, Color colore) {
		return statisticheGlobali.entrySet().stream()
				.collect(
						Collectors.toMap(e -> e.getKey(),
								f -> f.getValue().entrySet().stream()
										.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getAverage()))
						)
				);
	}

	/**
	 * Same shape as statisticheMedia, but each group is reduced through getMedian.
	 */
	public static Map<IDTreno, Map<Integer, ElementoPercorsoArcoRelativo>> statisticheMediana(Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> statisticheGlobali, Color colore) {
		return statisticheGlobali.entrySet().stream()
				.collect(
						Collectors.toMap(e -> e.getKey(),
								f -> f.getValue().entrySet().stream()
										.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getMedian()))
						)
				);
	}

	public static Map<IDTreno, Map<Integer, Set<FasciaRitardo>>> calcolaBarre(Map<IDTreno, Map<Integer, DatoStatisticaTraccia>> statisticheGlobali, int[][] percentili, Color from, Color to) {
		// With no percentile rows, an empty map is returned and no statistic is asked for bands.
		if (percentili.length < 1) {
			return new HashMap<>();
		}
		return statisticheGlobali.entrySet().stream()
				.collect(
						Collectors.toMap(e -> e.getKey(),
								f -> f.getValue().entrySet().stream()
										.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getFasceRitardo(percentili, from, to)))
						)
				);
	}

	/**
	 * For each train, the records are regrouped by day into maps sorted by progressivo. Missing
	 * progressivi from 1 to the route length are added as empty records, and runs of unknown
	 * values are interpolated. Finally mapCircolatiSuPassaggio is rebuilt in place, keyed by
	 * progressivo, with one record per day in each list.
	 */
	private static void riempiBuchi(InterfacciaOrario interfacciaOrario, Map<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> mapCircolato) {
		for (Map.Entry<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> e : mapCircolato.entrySet()) {
			IDTreno idTreno = e.getKey();
			Map<Integer, List<ElementoPercorsoLocalitaRelativo>> mapCircolatiSuPassaggio = e.getValue();
			Map<Integer, TreeMap<Integer, ElementoPercorsoLocalitaRelativo>> mapGiornoPassaggioElementoCircolato = new HashMap<>();
			for (List<ElementoPercorsoLocalitaRelativo> l : mapCircolatiSuPassaggio.values()) {
				for (ElementoPercorsoLocalitaRelativo ec : l) {
					if (!mapGiornoPassaggioElementoCircolato.containsKey(ec.giornata)) {
						mapGiornoPassaggioElementoCircolato.put(ec.giornata, new TreeMap<>());
					}
					// A later record with the same day and progressivo replaces an earlier one.
					mapGiornoPassaggioElementoCircolato.get(ec.giornata).put(ec.progressivo, ec);
				}
			}

			LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
			for (Map.Entry<Integer, TreeMap<Integer, ElementoPercorsoLocalitaRelativo>> e2 : mapGiornoPassaggioElementoCircolato.entrySet()) {
				int giornata = e2.getKey();
				TreeMap<Integer, ElementoPercorsoLocalitaRelativo> tm = e2.getValue();
				for (int progressiva = 1; progressiva <= percorso.size(); progressiva++) {
					if (!tm.containsKey(progressiva)) {
						ElementoPercorsoLocalitaRelativo ec = new ElementoPercorsoLocalitaRelativo();
						ec.giornata = giornata;
						ec.idTreno = idTreno;
						ec.progressivo = progressiva;
						tm.put(progressiva, ec);
					}
				}
				Integer ultimaDifferenzaConosciuta = null;
				LinkedList<ElementoPercorsoLocalitaRelativo> listaElementiDaInterpolare = new LinkedList<>();
				for (ElementoPercorsoLocalitaRelativo ec : tm.values()) {
					// When one side is missing, the other side stands in for it, so a locality
					// with only an arrival or only a departure still counts as known.
					Integer differenzaIngresso = ec.differenzaIngresso == null ? ec.differenzaUscita : ec.differenzaIngresso;
					Integer differenzaUscita = ec.differenzaUscita == null ? ec.differenzaIngresso : ec.differenzaUscita;
					if (differenzaIngresso != null) {
						// A known value closes a pending run: the queued records are interpolated
						// between the last known exit and this entry, and a new queue is started.
						if (ultimaDifferenzaConosciuta != null && !listaElementiDaInterpolare.isEmpty()) {
							interpola(percorso, listaElementiDaInterpolare, ultimaDifferenzaConosciuta, differenzaIngresso);
							listaElementiDaInterpolare = new LinkedList<>();
						}
					} else if (ultimaDifferenzaConosciuta != null) {
						listaElementiDaInterpolare.addLast(ec);
					}
					if (differenzaUscita != null) {
						ultimaDifferenzaConosciuta = differenzaUscita;
					}
				}
			}

			// Clearing and refilling the caller's map is what makes the interpolated records
			// visible to getCircolatiArco.
			mapCircolatiSuPassaggio.clear();
			for (TreeMap<Integer, ElementoPercorsoLocalitaRelativo> tm : mapGiornoPassaggioElementoCircolato.values()) {
				for (Map.Entry<Integer, ElementoPercorsoLocalitaRelativo> e3 : tm.entrySet()) {
					int passaggio = e3.getKey();
					ElementoPercorsoLocalitaRelativo elementoCircolatoSingolaGiornata = e3.getValue();
					if (!mapCircolatiSuPassaggio.containsKey(passaggio)) {
						mapCircolatiSuPassaggio.put(passaggio, new LinkedList<>());
					}
					mapCircolatiSuPassaggio.get(passaggio).add(elementoCircolatoSingolaGiornata);
				}
			}
		}
	}

	/**
	 * Spreads the difference change from diffPrima to diffDopo across the queued records in
	 * proportion to planned travel time, and sets entry and exit to the same value. Example:
	 * diffPrima 2, diffDopo 8, one record at progressivo 3. Previous departure is 100, its own
	 * arrival is 130, and the next arrival is 160. That gives a total of 60 and a partial of 30,
	 * so 2 + (int)(6 * 0.5) = 5.
	 */
	private static void interpola(LinkedList<DatiPercorsoLocalita> percorso, LinkedList<ElementoPercorsoLocalitaRelativo> l, Integer diffPrima, Integer diffDopo) {
		int tempoTotale = 0;
		float tempoParziale = 0;
		for (ElementoPercorsoLocalitaRelativo ec : l) {
			// Route indices are 0-based while progressivo starts at 1, so index progressivo - 2 is
			// the previous locality and index progressivo is the next one. Records at or past the
			// route length are left unchanged.
			if (ec.progressivo < percorso.size()) {
				DatiPercorsoLocalita dpl = percorso.get(ec.progressivo - 2);
				DatiPercorsoLocalita dpl2 = percorso.get(ec.progressivo);
				tempoTotale += dpl2.oraArrivo - dpl.oraPartenza;
			}
		}
		// Raising the total to at least 1 avoids a division by zero when the planned times give no
		// positive span.
		tempoTotale = Math.max(1, tempoTotale);
		for (ElementoPercorsoLocalitaRelativo ec : l) {
			if (ec.progressivo < percorso.size()) {
				DatiPercorsoLocalita dpl = percorso.get(ec.progressivo - 2);
				DatiPercorsoLocalita dpl2 = percorso.get(ec.progressivo - 1);
				tempoParziale += (dpl2.oraArrivo - dpl.oraPartenza);
				ec.differenzaIngresso = diffPrima + (int) ((diffDopo - diffPrima) * (tempoParziale / tempoTotale));
				ec.differenzaUscita = ec.differenzaIngresso;
			}
		}
	}

	/**
	 * For each train and day, walks the records in progressivo order and builds one arc record for
	 * each consecutive pair. The arc's entry is the earlier record's exit and its exit is the
	 * later record's entry. A day with a single record yields no arc.
	 */
	private static LinkedList<ElementoPercorsoArcoRelativo> getCircolatiArco(InterfacciaOrario interfacciaOrario, Map<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> mapCircolato) {
		LinkedList<ElementoPercorsoArcoRelativo> res = new LinkedList<>();
		for (Map.Entry<IDTreno, Map<Integer, List<ElementoPercorsoLocalitaRelativo>>> e : mapCircolato.entrySet()) {
			IDTreno idTreno = e.getKey();
			Map<Integer, TreeMap<Integer, ElementoPercorsoLocalitaRelativo>> m = new HashMap<>();
			for (List<ElementoPercorsoLocalitaRelativo> l : e.getValue().values()) {
				for (ElementoPercorsoLocalitaRelativo ec : l) {
					if (!m.containsKey(ec.giornata)) {
						m.put(ec.giornata, new TreeMap<>());
					}
					// Unlike riempiBuchi, the first record seen for a day and progressivo is kept.
					if (!m.get(ec.giornata).containsKey(ec.progressivo)) {
						m.get(ec.giornata).put(ec.progressivo, ec);
					}
				}
			}

			LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

			for (TreeMap<Integer, ElementoPercorsoLocalitaRelativo> t : m.values()) {
				if (t.isEmpty()) {
					continue;
				}
				Iterator<ElementoPercorsoLocalitaRelativo> it = t.values().iterator();
				Integer oldDifferenzaUscita = it.next().differenzaUscita;
				while (it.hasNext()) {
					ElementoPercorsoLocalitaRelativo ecl = it.next();
					ElementoPercorsoArcoRelativo eca = new ElementoPercorsoArcoRelativo(ecl.giornata);
					eca.differenzaIngresso = oldDifferenzaUscita;
					eca.differenzaUscita = ecl.differenzaIngresso;
					eca.idTreno = idTreno;
					// Example: records at progressivo 2 and 3 give passaggio 2, and the arc id is
					// read from route index 1, the locality the arc leaves.
					eca.passaggio = ecl.progressivo - 1;
					eca.idArco = percorso.get(eca.passaggio - 1).datiPercorsoArco.idArco;
					res.add(eca);
					oldDifferenzaUscita = ecl.differenzaUscita;
					if (ecl.progressivo == percorso.size()) {
					}
				}
			}
		}

		return res;
	}

}
