package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.layoutStazione.Arco;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/**
 * Compares two scenarios of the same network. Track ids of the second scenario are mapped to the
 * first through mapCorrispondenzeBinari, and platform ids through mapCorrispondenzeMarciapiedi;
 * both maps and mapIdLocalitaDatiBinario must be filled before any comparison runs.
 */
public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

	// Lingua
	public ResourceBundle testi = null;

	// ////////////////////////////
	// DATI
	// ///////////////////////////

	// Scenari
	TreeMap<Integer, String> mapScenari = null;

	// Scenario1
	Integer idScenario1 = null;

	// Scenario2
	Integer idScenario2 = null;

	// Corrispondenze
	Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<Integer, Integer>();

	// Corrispondenze vecchi-nuovi id marciapiedi
	Map<Integer, Integer> mapCorrispondenzeMarciapiedi = new HashMap<Integer, Integer>();

	// Sulla base dell'idLocalita carico tutti i datiBinario
	// Dati
	Map<Integer, Map<Integer, DatiBinario>> mapIdLocalitaDatiBinario = new HashMap<Integer, Map<Integer, DatiBinario>>();

	// CONFRONTO RETI ///////////////////////////////
	// priorita' dell'evidenziazione
	static int VERY_HIGH_IMPACT_PRIORITY = 1;
	static int HIGH_IMPACT_PRIORITY = 2;
	static int LOW_IMPACT_PRIORITY = 4;
	static int VERY_LOW_IMPACT_PRIORITY = 5;
	static int OTHER_NA_PRIORITY = 6;

	// Restituisce il primo arco che contiene l'idArco, null se nessuno lo contiene
	Arco getArcoDaIdArco(int idArco, Set<Arco> sa) {
		for (Arco a : sa) {
			if (a.contieneIdArco(idArco)) {
				return a;
			}
		}
		return null;
	}

	// METODO BINARI /////////////////////////////
	List<String> confrontaBinari(DatiLocalita dl1, DatiLocalita dl2) {
		List<String> result = new ArrayList<String>();
		// Se il numero è diverso
		if (mapIdLocalitaDatiBinario.get(dl1.idLocalita).size() != mapIdLocalitaDatiBinario.get(dl2.idLocalita).size()) {
			System.out.println("il numero di binari tra due stazioni equivalenti non corrisponde");
			String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.localita.binari.numeroNonCoincidente"),
					dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values().toString(),
					mapScenari.get(idScenario2));
			String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.localita.binari.numeroNonCoincidente");
			// Both locations get the same priority and short message, so either one can be picked
			// on the map.
			setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			setColoreLocalita(dl2.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
			aggiungiCommentoLocalita(dl1, messaggio2);
			aggiungiCommentoLocalita(dl2, messaggio2);

			result.add(messaggio);

			// con un numero di binari diverso non confronto i singoli binari
			return result;
		}

		// Iterates over the second scenario's tracks only. A track in the first scenario with no
		// counterpart is never reported directly; with equal counts it can only show up as a
		// second-scenario track lacking a mapping.
		for (Entry<Integer, DatiBinario> e2 : mapIdLocalitaDatiBinario.get(dl2.idLocalita).entrySet()) {
			if (mapCorrispondenzeBinari.containsKey(e2.getValue().idBinario)) {
				// The mapped id is looked up among the first location's tracks. If the mapping
				// points to a track of another location, db1 is null and the field reads below
				// throw NullPointerException.
				DatiBinario db1 = mapIdLocalitaDatiBinario.get(dl1.idLocalita).get(mapCorrispondenzeBinari.get(e2.getValue().idBinario));
				DatiBinario db2 = e2.getValue();

				// NOMI DEL BINARIO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniBinario.entrySet()) {
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniBinario.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniBinario.get(emdb1.getKey()))) {
								System.out.println("i nomi di un binario non corrispondono (1)");
								String messaggio = MessageFormat.format(testi
										.getString("ConfrontaScenari.errori.binari.mappaDescrizione.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.mappaDescrizione.nonCoincidente"),
										db1.posizione);
								setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
								setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				// The reverse pass only adds cases the first pass skipped because db1's value was
				// null. A key where both values are non-null and different is reported twice, once
				// from each loop.
				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniBinario.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniBinario.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniBinario.get(emdb2.getKey()))) {
								System.out.println("i nomi di un binario non corrispondono (2)");
								String messaggio = MessageFormat.format(testi
										.getString("ConfrontaScenari.errori.binari.mappaDescrizione.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.mappaDescrizione.nonCoincidente"),
										db1.posizione);
								setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
								setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				// ALLINEAMENTO FERMATA// /
				if ((db1.allineamentoFermata == null && db2.allineamentoFermata != null)
						|| (db1.allineamentoFermata != null && db2.allineamentoFermata == null)) {
					System.out.println("un binario ha un allineamento di fermata assegnato, mentre il suo corrispettivo non lo ha.");
					String messaggio = MessageFormat.format(
							testi.getString("ConfrontaScenari.errori.binari.allineamentoFermata.nonCoincidente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
									.toString(), mapScenari.get(idScenario2), db1.posizione);
					String messaggio2 = MessageFormat.format(
							testi.getString("ConfrontaScenariGrafico.errori.binari.allineamentoFermata.nonCoincidente"), db1.posizione);
					setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
					setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
					aggiungiCommentoLocalita(dl1, messaggio2);
					aggiungiCommentoLocalita(dl2, messaggio2);

					result.add(messaggio);

				} else {
					if (db1.allineamentoFermata != null && db2.allineamentoFermata != null) {
						// I due allineamenti esistono
						if (!db1.allineamentoFermata.equals(db2.allineamentoFermata)) {
							System.out.println("allineamento fermata non corrispondente");
							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binari.allineamentoFermata.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
											.toString(), mapScenari.get(idScenario2), db1.posizione);
							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binari.allineamentoFermata.nonCoincidente"),
									db1.posizione);
							setColoreLocalita(dl1.idLocalita, OTHER_NA_PRIORITY);
							setColoreLocalita(dl2.idLocalita, OTHER_NA_PRIORITY);
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);
						}
					} else {
						// Gli allineamenti di fermata sono null in entrambi
						// Non preoccuparsene
					}
				}

				// MARCIAPIEDE////
				if ((db1.idMarciapiede == null && db2.idMarciapiede != null) || (db1.idMarciapiede != null && db2.idMarciapiede == null)) {
					System.out.println("un binario ha un marciapiede assegnato, mentre il suo corrispettivo non lo ha.");
					String messaggio = MessageFormat.format(
							testi.getString("ConfrontaScenari.errori.binari.marciapiede.nonCoincidente"),
							dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
									.toString(), mapScenari.get(idScenario2), db1.mappaDescrizioniBinario.values(), db1.posizione);
					String messaggio2 = MessageFormat.format(
							testi.getString("ConfrontaScenariGrafico.errori.binari.marciapiede.nonCoincidente"),
							db1.mappaDescrizioniBinario.values(), db1.posizione);
					setColoreLocalita(dl1.idLocalita, VERY_LOW_IMPACT_PRIORITY);
					setColoreLocalita(dl2.idLocalita, VERY_LOW_IMPACT_PRIORITY);
					aggiungiCommentoLocalita(dl1, messaggio2);
					aggiungiCommentoLocalita(dl2, messaggio2);

					result.add(messaggio);
				} else {
					if (db1.idMarciapiede != null && db2.idMarciapiede != null) {
						// Entrambi marciapiedi diversi da null
						if (!db1.idMarciapiede.equals(mapCorrispondenzeMarciapiedi.get(db2.idMarciapiede))) {
							// Non coincidono
							System.out.println("marciapiede non corrispondente");
							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binari.marciapiede.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
											.toString(), mapScenari.get(idScenario2), db1.mappaDescrizioniBinario.values(), db1.posizione);
							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binari.marciapiede.nonCoincidente"),
									db1.mappaDescrizioniBinario.values(), db1.posizione);
							// Unlike every other mismatch, this branch adds the message and the
							// location comments but never calls setColoreLocalita, so a differing
							// platform leaves the highlight priority unchanged.
							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);
						} else {
							// Non mi devo preoccupare
						}

					} else {
						// I marciapiedi sono entambi null.
						// Non mi devo preoccupare
					}
				}

				// LUNGHEZZA
				if (db1.lunghezza == null || db2.lunghezza == null) {
					if ((db1.lunghezza == null && db2.lunghezza != null) || (db1.lunghezza != null && db2.lunghezza == null)) {
						System.out.println("la lunghezza di un binario non corrisponde a quella del suo corrispettivo (2)");
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
										.toString(), mapScenari.get(idScenario2), db1.posizione);
						String messaggio2 = MessageFormat.format(
								testi.getString("ConfrontaScenariGrafico.errori.binari.lunghezza.nonCoincidente"), db1.posizione);
						setColoreLocalita(dl1.idLocalita, HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);

						result.add(messaggio);
					} else {
						// Sono entrambe null
						// altra cosa di cui non mi devo preoccupare
					}
				} else {
					// Entrambe non nulle
					if (!db1.lunghezza.equals(db2.lunghezza)) {
						System.out.println("la lunghezza di un binario non corrisponde a quella del suo corrispettivo (1)");
						// This format gets six arguments, with the first location's names repeated
						// in fifth place, while the one-null branch above passes five; the same
						// resource key receives differently placed arguments in the two branches.
						String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
										.toString(), mapScenari.get(idScenario2), dl1.mappaDescrizioni.values().toString(), db1.posizione);
						String messaggio2 = MessageFormat.format(
								testi.getString("ConfrontaScenariGrafico.errori.binari.lunghezza.nonCoincidente"),
								dl1.mappaDescrizioni.values().toString(), db1.posizione);
						setColoreLocalita(dl1.idLocalita, HIGH_IMPACT_PRIORITY);
						setColoreLocalita(dl2.idLocalita, HIGH_IMPACT_PRIORITY);
						aggiungiCommentoLocalita(dl1, messaggio2);
						aggiungiCommentoLocalita(dl2, messaggio2);

						result.add(messaggio);
					}
				}

				// SEGNALE DESTRO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniSegnaleDx.entrySet()) {
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniSegnaleDx.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniSegnaleDx.get(emdb1.getKey()))) {
								System.out.println("il segnale Dx di un binario non corrisponde (1)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleDx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleDx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniSegnaleDx.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniSegnaleDx.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniSegnaleDx.get(emdb2.getKey()))) {
								System.out.println("il segnale Dx di un binario non corrisponde (2)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleDx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleDx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				// SEGNALE SINISTRO// /
				for (Entry<Integer, String> emdb1 : db1.mappaDescrizioniSegnaleSx.entrySet()) {
					if (emdb1.getValue() != null) {
						if (db2.mappaDescrizioniSegnaleSx.containsKey(emdb1.getKey())) {
							if (!emdb1.getValue().equals(db2.mappaDescrizioniSegnaleSx.get(emdb1.getKey()))) {
								System.out.println("il segnale Sx di un binario non corrisponde (1)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleSx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleSx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

				for (Entry<Integer, String> emdb2 : db2.mappaDescrizioniSegnaleSx.entrySet()) {
					if (emdb2.getValue() != null) {
						if (db1.mappaDescrizioniSegnaleSx.containsKey(emdb2.getKey())) {
							if (!emdb2.getValue().equals(db1.mappaDescrizioniSegnaleSx.get(emdb2.getKey()))) {
								System.out.println("il segnale Sx di un binario non corrisponde (2)");
								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binari.segnaleSx.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), dl2.mappaDescrizioni.values()
												.toString(), mapScenari.get(idScenario2), db1.posizione);
								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binari.segnaleSx.nonCoincidente"), db1.posizione);
								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);
								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}
						}
					}
				}

			} else {
				// se non esiste corrispondenza
				System.out.println("un binario del secondo scenario non ha corrispondenza sul primo");
				String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.binari.nonPresente"),
						dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1), e2.getValue().mappaDescrizioniBinario
								.values().toString());
				String messaggio2 = MessageFormat.format(testi.getString("ConfrontaScenariGrafico.errori.binari.nonPresente"), e2
						.getValue().mappaDescrizioniBinario.values().toString());
				setColoreLocalita(dl1.idLocalita, VERY_HIGH_IMPACT_PRIORITY);
				aggiungiCommentoLocalita(dl1, messaggio2);

				result.add(messaggio);

				// esco al primo binario senza corrispondenza
				return result;
			}

		}

		return result;

	}

}
