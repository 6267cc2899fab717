package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public class FamiglieImpl implements Famiglie {
	/**
	 * Controlla il percorso della famiglia e lo ripara, eliminando le località e
	 * gli archi non validi e sistemando passaggi, tipi di passaggio, orari,
	 * piazzamenti e velocità.
	 * 
	 * @param idFamiglia
	 * @param percorso
	 */
	private void controllaPercorsoFamiglia(final int idFamiglia, final LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
		// controllo che non ci siano località interpolate all'inizio o alla fine
		DatiFamigliaPercorsoLocalita dplI;
		// getFirst and getLast throw if every locality is interpolated and the list empties, so
		// the percorso must hold at least one non-interpolated locality.
		do {
			dplI = percorso.getFirst();
			if (dplI.orarioInterpolato) {
				percorso.removeFirst();
			}
		} while (dplI.orarioInterpolato);
		do {
			dplI = percorso.getLast();
			if (dplI.orarioInterpolato) {
				percorso.removeLast();
			}
		} while (dplI.orarioInterpolato);
		// primo ciclo per ripulire le località inesistenti
		Iterator<DatiFamigliaPercorsoLocalita> iDPL = percorso.iterator();
		DatiFamigliaPercorsoLocalita dplPrec = null;
		while (iDPL.hasNext()) {
			DatiFamigliaPercorsoLocalita dpl = iDPL.next();
			if (!io.mapLocalita.containsKey(dpl.idLocalita)) {
				iDPL.remove();
			}
		}
		// dopo la ripulitura controllo gli archi tra località consecutive
		iDPL = percorso.iterator();
		dplPrec = null;
		while (iDPL.hasNext()) {
			DatiFamigliaPercorsoLocalita dpl = iDPL.next();
			if (dplPrec != null) {
				if (dplPrec.datiFamigliaPercorsoArco == null) {
					// setto nuovo datifamigliapercorsoarco
					dplPrec.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
					// cerco l'arco
					for (DatiArco da : io.mapArchi.values()) {
						if (da.idLocalitaProvenienza == dplPrec.idLocalita
								&& da.idLocalitaDestinazione == dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArco = da.idArco;
						}
						if (da.idLocalitaDestinazione == dplPrec.idLocalita
								&& da.idLocalitaProvenienza == dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
						}
					}
					// Both the forward and the inverse arc must exist between the two localities;
					// otherwise the current locality is dropped and the next one is checked
					// against the same dplPrec.
					if (dplPrec.datiFamigliaPercorsoArco.idArco <= 0
							|| dplPrec.datiFamigliaPercorsoArco.idArcoInverso <= 0) {
						dpl = null;
						iDPL.remove();
					}
				} else {
					// controllo l'arco senso diretto
					DatiArco da = io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArco);
					if (da == null) {
						dpl = null;
						iDPL.remove();
						dplPrec.datiFamigliaPercorsoArco = null;
					} else if (da.idLocalitaProvenienza != dplPrec.idLocalita
							|| da.idLocalitaDestinazione != dpl.idLocalita) {
						// The stored arc no longer joins these two localities, so it is looked up
						// again by its endpoints. Zero marks it as not found.
						dplPrec.datiFamigliaPercorsoArco.idArco = 0;
						for (DatiArco da2 : io.mapArchi.values()) {
							if (da2.idLocalitaProvenienza == dplPrec.idLocalita
									&& da2.idLocalitaDestinazione == dpl.idLocalita) {
								dplPrec.datiFamigliaPercorsoArco.idArco = da2.idArco;
							}
						}
						if (dplPrec.datiFamigliaPercorsoArco.idArco <= 0) {
							dpl = null;
							iDPL.remove();
						}
					}
					if (dpl != null) {
						// controllo l'arco senso inverso
						da = io.mapArchi.get(dplPrec.datiFamigliaPercorsoArco.idArcoInverso);
						if (da == null) {
							dpl = null;
							iDPL.remove();
							dplPrec.datiFamigliaPercorsoArco = null;
						} else if (da.idLocalitaDestinazione != dplPrec.idLocalita
								|| da.idLocalitaProvenienza != dpl.idLocalita) {
							dplPrec.datiFamigliaPercorsoArco.idArcoInverso = 0;
							for (DatiArco da2 : io.mapArchi.values()) {
								if (da2.idLocalitaDestinazione == dplPrec.idLocalita
										&& da2.idLocalitaProvenienza == dpl.idLocalita) {
									dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da2.idArco;
								}
							}
							if (dplPrec.datiFamigliaPercorsoArco.idArcoInverso <= 0) {
								dpl = null;
								iDPL.remove();
							}
						}
					}
				}
			}
			// dplPrec advances only past kept localities, so after a removal the following
			// locality is paired with the last kept one.
			if (dpl != null) {
				dplPrec = dpl;
			}
		}
		// ricostruisco la famiglia ex novo
		if (percorso.isEmpty()) {
			return;
		}
		// l'ultimo non ha arco
		percorso.getLast().datiFamigliaPercorsoArco = null;
		int passaggio = 1;
		for (DatiFamigliaPercorsoLocalita dpl : percorso) {
			dpl.passaggio = passaggio;
			dpl.idFamiglia = idFamiglia;
			if (dpl.datiFamigliaPercorsoArco != null) {
				dpl.datiFamigliaPercorsoArco.passaggio = passaggio;
				dpl.datiFamigliaPercorsoArco.idFamiglia = idFamiglia;
			}
			passaggio++;
		}
		// After the loop, passaggio holds the number of the last locality, which the tipo check
		// below uses.
		passaggio--;
		if (percorso.size() > 1) {
			// assegno i tipi di passaggio
			for (DatiFamigliaPercorsoLocalita dpl : percorso) {
				if (dpl.tipoPassaggio == null) {
					dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				}
				// Intermediate localities cannot be starts or ends. They become transits with
				// matching arrival and departure times.
				if (dpl.passaggio > 1 && dpl.passaggio < passaggio
						&& (dpl.tipoPassaggio.isPartenza() || dpl.tipoPassaggio.isArrivo())) {
					dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
					if (dpl.oraPartenza == null) {
						dpl.oraPartenza = dpl.oraArrivo;
					} else {
						dpl.oraArrivo = dpl.oraPartenza;
					}
				}
			}
			// le località estreme che non sono di confine sono solo di arrivo o di partenza
			DatiFamigliaPercorsoLocalita dpl = percorso.getLast();
			DatiLocalita dl = io.mapLocalita.get(dpl.idLocalita);
			// Border stations at the ends keep both times. Other end localities lose their arrival
			// or departure time.
			if (!dl.stazioneDiConfine) {
				dpl.oraPartenza = null;
				dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
			}
			dpl = percorso.getFirst();
			dl = io.mapLocalita.get(dpl.idLocalita);
			if (!dl.stazioneDiConfine) {
				dpl.oraArrivo = null;
				dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			}
		}
		// controllo tempistiche
		if (percorso.size() > 1 && percorso.getFirst().oraPartenza != 0) {
			// sposto all'inizio le tempistiche
			int delta = percorso.getFirst().oraPartenza;
			for (DatiFamigliaPercorsoLocalita dpl : percorso) {
				if (dpl.oraArrivo != null) {
					dpl.oraArrivo -= delta;
				}
				if (dpl.oraPartenza != null) {
					dpl.oraPartenza -= delta;
				}
			}
		}
		// Starts at -1 so that an origin with no arrival time gets 0.
		int partenzaPrecedente = -1;
		for (DatiFamigliaPercorsoLocalita dpl : percorso) {
			if (!dpl.tipoPassaggio.isPartenza()) {
				if (dpl.oraArrivo == null) {
					dpl.oraArrivo = partenzaPrecedente + 1;
				} else {
					// Times are seconds in a day and may wrap past midnight. An arrival equal to
					// the previous departure is pushed forward one second, along with its
					// departure, so arrivals stay strictly later. An earlier arrival is moved
					// forward a whole day.
					while (dpl.oraArrivo <= partenzaPrecedente) {
						if (dpl.oraArrivo == partenzaPrecedente) {
							dpl.oraArrivo++;
							if (dpl.oraPartenza != null) {
								dpl.oraPartenza++;
							}
						} else {
							dpl.oraArrivo += 3600 * 24;
						}
					}
					// Keep the arrival within 24 hours after the previous departure. Example:
					// previous departure 100 and arrival 90000 becomes 3600.
					while (partenzaPrecedente + 24 * 3600 < dpl.oraArrivo) {
						dpl.oraArrivo -= 3600 * 24;
					}
				}
			}
			if (!dpl.tipoPassaggio.isArrivo()) {
				if (dpl.oraPartenza == null) {
					dpl.oraPartenza = dpl.oraArrivo;
				} else {
					if (!dpl.tipoPassaggio.isPartenza()) {
						// For a stop that is not a start, the departure is normalised to the range
						// from the arrival up to just under one day after it.
						while (dpl.oraPartenza < dpl.oraArrivo) {
							dpl.oraPartenza += 3600 * 24;
						}
						while (dpl.oraPartenza - 24 * 3600 >= dpl.oraArrivo) {
							dpl.oraPartenza -= 3600 * 24;
						}
					}
				}
				partenzaPrecedente = dpl.oraPartenza;
			}
		}
		// per le località che non sono stazioni il piazzamento va messo sul default
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (!io.getInfrastruttura().isStazione(dfpl.idLocalita)) {
				dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
				dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.DEFAULT);
			}
		}
		// sugli archi con orario interpolato riporto l'ultima velocità nota,
		// in entrambi i sensi di percorrenza
		Integer lastVelocitaImpostazione = null;
		// The forward pass carries the last known speed onto interpolated arcs. The reverse pass
		// does the same for the inverse direction, taking values from later localities.
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(lastVelocitaImpostazione);
				} else {
					lastVelocitaImpostazione = dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione();
				}
			}
		}
		lastVelocitaImpostazione = null;
		for (int i = percorso.size() - 1; i >= 0; i--) {
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(i);
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(lastVelocitaImpostazione);
				} else {
					lastVelocitaImpostazione = dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
				}
			}
		}
		Integer lastVelocitaMassima = null;
		for (DatiFamigliaPercorsoLocalita dfpl : percorso) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(lastVelocitaMassima);
				} else {
					lastVelocitaMassima = dfpl.datiFamigliaPercorsoArco.getVelocitaMassima();
				}
			}
		}
		lastVelocitaMassima = null;
		for (int i = percorso.size() - 1; i >= 0; i--) {
			DatiFamigliaPercorsoLocalita dfpl = percorso.get(i);
			if (dfpl.datiFamigliaPercorsoArco != null) {
				if (dfpl.orarioInterpolato) {
					dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(lastVelocitaMassima);
				} else {
					lastVelocitaMassima = dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
				}
			}
		}
	}

	// controlla che i passaggi delle corrispondenze siano coerenti con la famiglia
	private void controllaPassaggiCorrispondenze(final Integer idFamiglia, final LinkedList<DatiFamigliaPercorsoLocalita> percorso) {
		if (idFamiglia == null) {
			return;
		}
		Set<Integer> setCorrispondenze = new HashSet<>();
		// setTreniFam is assumed to be non-null for an idFamiglia that is not null.
		HashSet<IDTreno> setTreniFam = io.cacheTreniFamiglia.get(idFamiglia);
		for (IDTreno idT : setTreniFam) {
			HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idT);
			if (corrispondenze != null) {
				for (int idCorrispondenza : setCorrispondenze) {
					DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
					// individuo i passaggi associati a questo treno
					TrenoPassaggioCorrispondenza inArrivo = null;
					TrenoPassaggioCorrispondenza inPartenza = null;
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
						if (idT.equals(tp.getIDTreno())) {
							inArrivo = tp;
						}
					}
					for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
						if (idT.equals(tp.getIDTreno())) {
							inPartenza = tp;
						}
					}
					// verifico la coerenza con il percorso della famiglia
					if (inArrivo == null && inPartenza != null) {
						// rimuovo tutte le corrispondenze solo in partenza a meno che non siano al primo passaggio
						// sulla località prevista del percorso della famiglia
						DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inPartenza.getIDTreno());
						// When progressivaTrenoFamiglia is null the train is treated as running
						// the family path backwards, so its first passage sits at
						// aPassaggioFamiglia. Otherwise it sits at daPassaggioFamiglia.
						int pass = dtf.progressivaTrenoFamiglia == null ? dtf.aPassaggioFamiglia : dtf.daPassaggioFamiglia;
						if (inPartenza.getPassaggio() != 1 || dtc.idLocalita != percorso.get(pass - 1).idLocalita) {
							dtc.idTreniInPartenza.remove(inPartenza);
						}
					}
					if (inArrivo != null && inPartenza != null) {
						// se il passaggio di partenza non coincide con quello di arrivo la corrispondenza
						// non è valida
						if (inPartenza.getPassaggio() != inArrivo.getPassaggio()) {
							dtc.idTreniInPartenza.remove(inPartenza);
							dtc.idTreniInArrivo.remove(inArrivo);
						} else {
							DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inPartenza.getIDTreno());
							// This converts the train's passage into a family passage. The result
							// is used as a zero-based index into percorso.
							int pass = dtf.progressivaTrenoFamiglia == null ? (dtf.aPassaggioFamiglia - inPartenza.getPassaggio() + 1)
																			: (inPartenza.getPassaggio() - dtf.daPassaggioFamiglia + 1);
							if (pass < 0 || pass >= percorso.size() || dtc.idLocalita != percorso.get(pass).idLocalita) {
								dtc.idTreniInPartenza.remove(inPartenza);
								dtc.idTreniInArrivo.remove(inArrivo);
							}
						}
					}
					if (inArrivo != null && inPartenza == null) {
						// rimuovo tutte le corrispondenze solo in arrivo a meno che non siano all'ultimo passaggio
						// sulla località prevista del percorso della famiglia
						DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(inArrivo.getIDTreno());
						int pass = dtf.progressivaTrenoFamiglia == null ? dtf.daPassaggioFamiglia : dtf.aPassaggioFamiglia;
						// A connection that only arrives stays only if it is on the train's last
						// passage, which is the length of its span, at the matching locality.
						if (inArrivo.getPassaggio() != (dtf.aPassaggioFamiglia - dtf.daPassaggioFamiglia + 1)
								|| dtc.idLocalita != percorso.get(pass - 1).idLocalita) {
							dtc.idTreniInArrivo.remove(inArrivo);
						}
					}
					// A connection with no trains left is deleted. A new one is simply dropped
					// from the modified set, while an existing one is marked as modified so its
					// deletion is saved.
					if (dtc.idTreniInArrivo.isEmpty() && dtc.idTreniInPartenza.isEmpty()) {
						// cancello la corrispondenza
						// cancello il giro treno
						io.mapGiriTreni.remove(Integer.valueOf(idCorrispondenza));
						io.mapManovre.remove(Integer.valueOf(idCorrispondenza));
						if (dtc.isNuovo()) {
							io.corrispondenzeModificate.remove(idCorrispondenza);
						} else {
							io.corrispondenzeModificate.add(idCorrispondenza);
						}
						io.cache.invalidaCacheGiriTreno(idCorrispondenza);
					}
				}
			}
		}
	}

	private final InterfacciaOrarioImpl io;

	@Override
	public boolean setLocalitaPassaggio(final Integer idFamiglia, final int passaggio, final int idLocalita) throws PermessiException {
		if (!io.isEditabile()) {
			return false;
		}
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		// Passages are numbered from 1 and without gaps, so the last passage number equals the
		// size of the list.
		if (passaggio < 1 || passaggio > percorso.getLast().passaggio) {
			throw new IllegalArgumentException();
		}
		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		// Setting the same locality is a no-op and needs no permission check.
		if (dpl.idLocalita == idLocalita) {
			return true;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(idLocalita);
		// inizializzo il gruppo di azioni se non era aperto
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		// A group is opened only when none is open, and only that group is committed here. A
		// nested call joins the caller's group instead.
		if (!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		if (percorso.size() == 1) {
			// unico elemento nel percorso, la modifica è sempre possibile
			// creo il backup della famiglia e modifico
			io.azioniManager.backupFamiglia(idFamiglia);
			dpl.idLocalita = idLocalita;
		} else {
			// controllo se la modifica avrebbe senso in quel punto
			DatiFamigliaPercorsoLocalita dplPrec = null;
			DatiFamigliaPercorsoLocalita dplSucc = null;
			HashSet<Integer> setLoc = new HashSet<>();
			// The first passage may take any locality as far as the previous stop is concerned.
			// Its successor is checked below.
			if (passaggio == 1) {
				setLoc.addAll(io.mapLocalita.keySet());
			} else {
				// controllo che le località siano connesse
				dplPrec = percorso.get(passaggio - 2);
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dplPrec.idLocalita) {
						setLoc.add(da.idLocalitaDestinazione);
					}
				}
			}
			HashSet<Integer> setLoc2;
			if (passaggio < percorso.getLast().passaggio) {
				setLoc2 = new HashSet<>();
				// controllo che le località siano connesse
				dplSucc = percorso.get(passaggio);
				for (DatiArco da : io.mapArchi.values()) {
					// The set is narrowed to localities that can both be reached from the previous
					// stop and lead to the next one.
					if (da.idLocalitaDestinazione == dplSucc.idLocalita && setLoc.contains(da.idLocalitaProvenienza)) {
						setLoc2.add(da.idLocalitaProvenienza);
					}
				}
			} else {
				setLoc2 = setLoc;
			}
			// se la nuova località non è collegata non posso mettere la nuova località
			if (!setLoc2.contains(idLocalita)) {
				// This return leaves a group opened above uncommitted.
				return false;
			}
			// creo il backup della famiglia e modifico
			io.azioniManager.backupFamiglia(idFamiglia);
			dpl.idLocalita = idLocalita;
			// The arcs next to the changed locality are set by their endpoints before
			// controllaPercorsoFamiglia validates the whole path.
			if (dplPrec != null) {
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dplPrec.idLocalita && da.idLocalitaDestinazione == dpl.idLocalita) {
						dplPrec.datiFamigliaPercorsoArco.idArco = da.idArco;
					}
					if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplPrec.idLocalita) {
						dplPrec.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
					}
				}
			}
			if (dplSucc != null) {
				for (DatiArco da : io.mapArchi.values()) {
					if (da.idLocalitaProvenienza == dpl.idLocalita && da.idLocalitaDestinazione == dplSucc.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArco = da.idArco;
					}
					if (da.idLocalitaProvenienza == dplSucc.idLocalita && da.idLocalitaDestinazione == dpl.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da.idArco;
					}
				}
			}
		}
		// elimino tutti i perditempi che possono essere associati a questa famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		// This runs after the change so that passages, times and arcs are rebuilt before the giri
		// treno and caches are updated.
		controllaPercorsoFamiglia(idFamiglia, percorso);
		// elimino i giri treno dei treni della famiglia su questo passaggio
		for (IDTreno idT : getTreniFamiglia(idFamiglia)) {
			DatiTrenoCorrispondente dtc = io.getManovre().getGiroTreni(idT, passaggio);
			if (dtc != null)
				io.manovre.eliminaGiroTreni(dtc.getIDCorrispondenza(), idT);
		}
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		// salva il nuovo percorso della famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		// invalida la cache delle famiglie
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		if (!gruppoAzioniAperto) {
			// committo il gruppo di azioni
			io.azioniManager.commitGruppoAzioni();
		}
		return true;
	}

	@Override
	public String getDatiCalcoloTDP(final int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return null;
		}
		return dft.datiCalcoloTDP;
	}

	@Override
	public void setDatiCalcoloTDP(final int idFamiglia, final String datiCalcoloTDP) throws PermessiException {
		if (!io.isEditabile()) {
			return;
		}
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return;
		}
		// An unchanged value makes no backup and marks nothing as modified.
		if (Objects.equals(dft.datiCalcoloTDP, datiCalcoloTDP)) {
			return;
		}
		io.permessi.checkPermessoFamiglia(idFamiglia);
		// inizializzo il gruppo di azioni se non era aperto
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		dft.datiCalcoloTDP = datiCalcoloTDP;
		resetRTCTimeAndFolder(idFamiglia);
		io.famiglieModificate.add(idFamiglia);
		if (!gruppoAzioniAperto) {
			// committo il gruppo di azioni
			io.azioniManager.commitGruppoAzioni();
		}
	}

	@Override
	public Integer getCadenzaFamiglia(final int idFamiglia) {
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if (dft == null) {
			return null;
		}
		return dft.cadenza;
	}

}
