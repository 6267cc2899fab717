package com.cymelia.scenari;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CoordinateMatrice;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class ConfrontoReti extends TrenoFrame implements
		AcceleratedWindow,
		TimetableRefreshable {

	//********** VARIABILI PER TRADUZIONI ***************************************************************************/
	public ResourceBundle testi = null;

	TreeMap<Integer, String> mapScenari = null; // mappa degli scenari: id - descrizione

	boolean confrontoAvviato = false;
	ThreadConfronto tc = null;

	Integer idScenario1 = null;
	Integer idScenario2 = null;

	/**
	 * These maps link ids between the two scenarios. Locality and track lookups translate ids from
	 * scenario 2 to scenario 1 using the key, and the value is used for the reverse direction.
	 */
	Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();
	Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<>();

	Map<Integer, Color> mapIdLocalitaColori = new HashMap<>();
	/**
	 * Arcs are grouped by scenario id, then by arc id.
	 */
	Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco = new HashMap<>();

	Map<Integer, MatriciStazione> mapIdLocalitaMatriciStazione = new HashMap<>();

	/**
	 * Priority values are keys into MAP_PRIORITA_COLORI, where a lower value means a stronger
	 * color.
	 */
	static int LOW_IMPACT_PRIORITY = 4;

	public static Map<Integer, Color> MAP_PRIORITA_COLORI;

	/**
	 * Compares the station matrices of two corresponding localities, one from each scenario. It
	 * colors and comments the localities that differ and returns the messages to show. It relies
	 * on testi, mapScenari and the two scenario ids being set.
	 */
	List<String> confrontaMatriciStazione(
			final DatiLocalita dl1,
			final DatiLocalita dl2
	) {

		List<String> result = new ArrayList<String>();

		// Localities of different types give an empty list here. This method does not report a
		// type mismatch.
		if (!dl1.getTipo().getTipo().equals(
				dl2.getTipo().getTipo()
		)) {
			return result;
		}

		// Only pairs where both localities are stations are compared. For any other type the
		// result is empty.
		if (
				isSTA(dl1) && isSTA(dl2)
		) {

			MatriciStazione ms1 = mapIdLocalitaMatriciStazione.get(dl1.idLocalita);
			MatriciStazione ms2 = mapIdLocalitaMatriciStazione.get(dl2.idLocalita);

			// ci potrebbe essere una stazione senza matrice...
			if (
					(
							ms1 == null
									&&
									ms2 != null
					)
							||
							(
									ms1 != null
											&&
											ms2 == null
							)
							||
							(
									ms1 != null
											&&
											ms2 != null
											&&
											ms1.size() != ms2.size()
							)

			) {

				System.out.println("la lista dei binari di default è diversa tra uno scenario e l'altro");

				// The returned message names both localities and both scenarios. The shorter
				// messaggio2 is attached to each locality as a comment for the graphical view.
				String messaggio = MessageFormat.format(
						testi.getString("ConfrontaScenari.errori.binariDefault.numeroNonCoincidente"),
						dl1.mappaDescrizioni.values().toString(), mapScenari.get(idScenario1),
						dl2.mappaDescrizioni.values().toString(), mapScenari.get(idScenario2)
				);

				String messaggio2 = testi.getString("ConfrontaScenariGrafico.errori.binariDefault.numeroNonCoincidente");

				// Every mismatch found by this method is marked with LOW_IMPACT_PRIORITY. Because
				// a stronger priority already set on the locality is kept, this color never
				// overrides it.
				setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
				setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

				aggiungiCommentoLocalita(dl1, messaggio2);
				aggiungiCommentoLocalita(dl2, messaggio2);

				result.add(messaggio);

			} else {

				// ok, possiamo proseguire nel confronto...

				if (

						ms1 != null
								&&
								ms2 != null

				) {

					// The two matrices are walked in parallel by position, which relies on the
					// equal-size check above. Entries are therefore compared by their index, not
					// by the arcs they refer to.
					for (int i = 0; i < ms1.size(); i++) {

						CoordinateMatrice cm1 = ms1.leggiPosizione(i);
						CoordinateMatrice cm2 = ms2.leggiPosizione(i);

						// An entry is keyed by its entry arc when it has one, otherwise by its
						// exit arc. Only when both arcs are null is the passage type compared. The
						// passage type is still passed into the default-track lookup in the other
						// branches.
						if (cm1.getIdArcoIngresso() != null) {
							if (!archiInStazioneCorrispondenti(
									dl1,
									dl2,
									cm1.getIdArcoIngresso(),
									cm2.getIdArcoIngresso())) {

								System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

								// Arc descriptions are always taken from scenario 1, using the ids
								// from cm1. An arc that is null or unknown is shown as "-". This
								// fails if mapIdScenarioDatiArco has no entry for idScenario1.
								DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
								String descrDaIn1 = "-";
								if (daIn1 != null) {
									descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
								}
								DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
								String descrDaOut1 = "-";
								if (daOut1 != null) {
									descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
								}

								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
										dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

										descrDaIn1, descrDaOut1
								);

								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
										descrDaIn1, descrDaOut1
								);

								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}

							/**** passiamo ai binari di default... ****/
							else {

								List<Integer> binariDefault1 = ms1.leggiSceltaDefaultBinari(
										cm1.getIdArcoIngresso(),
										cm1.getIdArcoUscita(),
										cm1.getTipoPassaggio(),
										true);

								List<Integer> binariDefault2 = ms2.leggiSceltaDefaultBinari(
										cm2.getIdArcoIngresso(),
										cm2.getIdArcoUscita(),
										cm2.getTipoPassaggio(),
										true);

								// Default track lists of different lengths are reported directly
								// without checking individual tracks. Equal sizes, together with
								// the containment loop below, mean every scenario 2 track has a
								// counterpart in scenario 1.
								if (binariDefault1.size() != binariDefault2.size()) {

									System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

									DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
									String descrDaIn1 = "-";
									if (daIn1 != null) {
										descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
									}
									DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
									String descrDaOut1 = "-";
									if (daOut1 != null) {
										descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
									}

									String messaggio = MessageFormat.format(
											testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
											dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
											dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

											descrDaIn1, descrDaOut1
									);

									String messaggio2 = MessageFormat.format(
											testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
											descrDaIn1, descrDaOut1
									);

									setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
									setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

									aggiungiCommentoLocalita(dl1, messaggio2);
									aggiungiCommentoLocalita(dl2, messaggio2);

									result.add(messaggio);

								} else {

									for (int idBinario2 : binariDefault2) {
										// Each default track of scenario 2 is translated to its
										// scenario 1 id through mapCorrispondenzeBinari before the
										// membership test. A track with no mapping gives null and
										// is reported as a mismatch. The loop stops at the first
										// mismatch, so each path adds at most one message.
										if (!binariDefault1.contains(mapCorrispondenzeBinari.get(idBinario2))) {

											System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

											DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
											String descrDaIn1 = "-";
											if (daIn1 != null) {
												descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
											}
											DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
											String descrDaOut1 = "-";
											if (daOut1 != null) {
												descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
											}

											String messaggio = MessageFormat.format(
													testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
													dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
													dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

													descrDaIn1, descrDaOut1
											);

											String messaggio2 = MessageFormat.format(
													testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
													descrDaIn1, descrDaOut1
											);

											setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
											setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

											aggiungiCommentoLocalita(dl1, messaggio2);
											aggiungiCommentoLocalita(dl2, messaggio2);

											result.add(messaggio);
											break;

										}
									}
								}

							}

						} else if (cm1.getIdArcoUscita() != null) {

							/**** possiamo passare agli archi d'uscita ****/
							if (!archiInStazioneCorrispondenti(
									dl1,
									dl2,
									cm1.getIdArcoUscita(),
									cm2.getIdArcoUscita())) {

								System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (2)");

								DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
								String descrDaIn1 = "-";
								if (daIn1 != null) {
									descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
								}
								DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
								String descrDaOut1 = "-";
								if (daOut1 != null) {
									descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
								}

								String messaggio = MessageFormat.format(
										testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
										dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
										dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

										descrDaIn1, descrDaOut1
								);

								String messaggio2 = MessageFormat.format(
										testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
										descrDaIn1, descrDaOut1
								);

								setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
								setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

								aggiungiCommentoLocalita(dl1, messaggio2);
								aggiungiCommentoLocalita(dl2, messaggio2);

								result.add(messaggio);
							}

							/**** passiamo ai binari di default... ****/
							else {

								List<Integer> binariDefault1 = ms1.leggiSceltaDefaultBinari(
										cm1.getIdArcoIngresso(),
										cm1.getIdArcoUscita(),
										cm1.getTipoPassaggio(),
										true);

								List<Integer> binariDefault2 = ms2.leggiSceltaDefaultBinari(
										cm2.getIdArcoIngresso(),
										cm2.getIdArcoUscita(),
										cm2.getTipoPassaggio(),
										true);

								if (binariDefault1.size() != binariDefault2.size()) {

									System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

									DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
									String descrDaIn1 = "-";
									if (daIn1 != null) {
										descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
									}
									DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
									String descrDaOut1 = "-";
									if (daOut1 != null) {
										descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
									}

									String messaggio = MessageFormat.format(
											testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
											dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
											dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

											descrDaIn1, descrDaOut1
									);

									String messaggio2 = MessageFormat.format(
											testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
											descrDaIn1, descrDaOut1
									);

									setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
									setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

									aggiungiCommentoLocalita(dl1, messaggio2);
									aggiungiCommentoLocalita(dl2, messaggio2);

									result.add(messaggio);

								} else {

									for (int idBinario2 : binariDefault2) {
										if (!binariDefault1.contains(mapCorrispondenzeBinari.get(idBinario2))) {

											System.out.println("non c'è corrispondenza tra i binari di default di una località tra i due scenari (1)");

											DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
											String descrDaIn1 = "-";
											if (daIn1 != null) {
												descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
											}
											DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
											String descrDaOut1 = "-";
											if (daOut1 != null) {
												descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
											}

											String messaggio = MessageFormat.format(
													testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
													dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
													dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

													descrDaIn1, descrDaOut1
											);

											String messaggio2 = MessageFormat.format(
													testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
													descrDaIn1, descrDaOut1
											);

											setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
											setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

											aggiungiCommentoLocalita(dl1, messaggio2);
											aggiungiCommentoLocalita(dl2, messaggio2);

											result.add(messaggio);
											break;

										}
									}
								}

							}


						}

						/*** tipo di passaggio, anche quello deve essere identico tra uno scenario e l'altro... ***/
						else if (!cm1.getTipoPassaggio().equals(cm2.getTipoPassaggio())) {

							System.out.println("il tipo di passaggio tra due binari di default tra uno scenario e l'altro è diverso");

							DatiArco daIn1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoIngresso());
							String descrDaIn1 = "-";
							if (daIn1 != null) {
								descrDaIn1 = daIn1.mappaDescrizioni.values().toString();
							}
							DatiArco daOut1 = mapIdScenarioDatiArco.get(this.idScenario1).get(cm1.getIdArcoUscita());
							String descrDaOut1 = "-";
							if (daOut1 != null) {
								descrDaOut1 = daOut1.mappaDescrizioni.values().toString();
							}

							String messaggio = MessageFormat.format(
									testi.getString("ConfrontaScenari.errori.binariDefault.nonCoincidente"),
									dl1.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario1),
									dl2.mappaDescrizioni.values().toString(), mapScenari.get(this.idScenario2),

									descrDaIn1, descrDaOut1
							);

							String messaggio2 = MessageFormat.format(
									testi.getString("ConfrontaScenariGrafico.errori.binariDefault.nonCoincidente"),
									descrDaIn1, descrDaOut1
							);

							setColoreLocalita(dl1.idLocalita, LOW_IMPACT_PRIORITY);
							setColoreLocalita(dl2.idLocalita, LOW_IMPACT_PRIORITY);

							aggiungiCommentoLocalita(dl1, messaggio2);
							aggiungiCommentoLocalita(dl2, messaggio2);

							result.add(messaggio);

						}
					}

				}
			}
		}

		return result;
	}

	boolean isBinarioSemplice(DatiArco da) {
		return da.getTipo().getTipo() == DatiTipoDiArco.TipoDiArco.FSB;
	}

	/**
	 * Does nothing unless a comparison is running. The thread is only asked to stop and is not
	 * waited for, so it may still be running after the flag is cleared.
	 */
	void annullaConfronto() {
		if (!confrontoAvviato) {
			return;
		}
		try {
			if (tc != null) {
				tc.interrupt();
				System.out.println("tc " + tc + " interrotto");
			}
		} catch (
				@SuppressWarnings("unused") SecurityException ex
		) {
			System.out.println("SecurityException");
		}
		// The flag is cleared even when interrupting the thread fails, so a new comparison can
		// still be started.
		confrontoAvviato = false;
	}

	/**
	 * A locality with no type is treated as not a station.
	 */
	public boolean isSTA(DatiLocalita dl) {
		IDatiTipoDiLocalita dtdl =
				dl.getTipo();
		if (dtdl != null) {
			return dtdl.isStazione();
		} else {
			return false;
		}
	}

	/**
	 * A locality with no type is treated as not a junction.
	 */
	public boolean isJUN(DatiLocalita dl) {
		IDatiTipoDiLocalita dtdl =
				dl.getTipo();
		if (dtdl != null) {
			return dtdl.isBivio();
		} else {
			return false;
		}
	}

	private void setColoreLocalita(
			int idLocalita,
			int priority
	) {
		// The overload without the flag always colors the corresponding locality as well.
		setColoreLocalita(idLocalita, priority, true);
	}

	/*
	 * colora la località (e, se richiesto, quella corrispondente nell'altro scenario)
	 * con il colore della priorità indicata, a meno che non abbia già un colore
	 * di priorità più forte (valore più basso)
	 */
	private void setColoreLocalita(
			int idLocalita,
			int priority,
			boolean coloraLocalitaCorrispondente
	) {

		// The corresponding locality is colored first, with the flag off so the recursion stops
		// after one step and the two localities do not keep calling each other.
		if (coloraLocalitaCorrispondente) {
			if (mapCorrispondenzeLocalita.containsKey(idLocalita)) {
				setColoreLocalita(mapCorrispondenzeLocalita.get(
						idLocalita
				), priority, false);
			}
		}

		// The correspondence map is also searched in reverse, so coloring a locality from either
		// scenario reaches its partner. Only the first key that maps to this id is colored.
		if (coloraLocalitaCorrispondente) {
			if (mapCorrispondenzeLocalita.containsValue(idLocalita)) {

				for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()
				) {
					// The comparison unboxes the Integer value against an int, so it compares
					// numbers rather than references.
					if (e.getValue() == idLocalita) {
						setColoreLocalita(e.getKey(), priority, false);
						break;
					}
				}
			}
		}

		if (!mapIdLocalitaColori.containsKey(idLocalita)) {
			// The first color assigned to a locality is always accepted. If MAP_PRIORITA_COLORI
			// has no entry for this priority, a null color is stored under the key.
			mapIdLocalitaColori.put(idLocalita, MAP_PRIORITA_COLORI.get(priority));
		} else {
			Color c2 = mapIdLocalitaColori.get(
					idLocalita
			);
			// If the stored color is not one of the priority colors, the locality keeps it and is
			// never recolored by this method.
			if (MAP_PRIORITA_COLORI.containsValue(
					c2
			)) {
				for (Map.Entry<Integer, Color> e : MAP_PRIORITA_COLORI.entrySet()
				) {
					// Match by RGB value rather than by Color identity, so an equal color held as
					// a different instance still counts as that priority. The first matching entry
					// decides, and the method returns right after it, whether or not it overwrote
					// the color.
					if (e.getValue().getRGB() == c2.getRGB()) {
						// A lower number means a stronger priority. The stored color is replaced
						// only when its priority number is greater than the new one. For example,
						// a locality already at 4 turns to 2 when 2 is requested, but stays at 2
						// when 4 is requested.
						if (e.getKey() > priority) {
							mapIdLocalitaColori.put(idLocalita, MAP_PRIORITA_COLORI.get(priority));
						}
						return;
					}
				}
			}
		}
	}

	private void setColoreArco(
			int idArco,
			int priority
	) {
		setColoreArco(idArco, priority, true);
	}

}
