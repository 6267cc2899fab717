/*
 * Exposes and edits timetable state held by the shared InterfacciaOrarioImpl: per-family station
 * time losses, minimum-dwell rules keyed by train category and station load factor, and peak-hour
 * intervals per category and arc. Getters return io's own collections, and setters store or change
 * them in place. The dwell-time paths funnel into one core calculation: the per-train overload
 * works out turnback and peak flags from the train's path and delegates, and the connection method
 * does the same for each train and keeps the maximum. Dwell-rule edits raise
 * io.tdsMinimiModificati and call io.orarioModificato; peak-hour edits are also logged in separate
 * added/removed maps until clearCacheOreDiPunta empties them.
 */
package com.cymelia.motoreOrario;

import com.impossibl.postgres.utils.guava.Preconditions;
import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.micro.distribuzioni.StationTrainsetPair;
import com.cymelia.micro.distribuzioni.StepUpValue;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IntervalloTemporale;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Perditempi {

	/**
	 * Owner of every map and list used here; all methods read and change its fields directly, so
	 * changes are seen by any other holder of the same io.
	 */
	private InterfacciaOrarioImpl io;

	protected Perditempi(InterfacciaOrarioImpl interfacciaOrario) {
		io = interfacciaOrario;
	}

	/**
	 * Returns the stored set itself, so caller changes affect the shared map. A known family with
	 * no records gets a fresh empty set, which is not stored; an unknown family gets null.
	 */
	public Set<DatiPerditempiStazione> getPerditempiFamiglia(int idFamiglia) {
		Set<DatiPerditempiStazione> ret = io.mapPerditempiStazione.get(idFamiglia);
		if (ret == null && io.mapFamiglie.containsKey(idFamiglia)) return new HashSet<>();
		return ret;
	}

	/**
	 * An unknown family throws before any record is touched. Each record's idFamiglia is
	 * overwritten with this id, and the given set object becomes the family's set, replacing the
	 * previous one.
	 */
	public void setPerditempiFamiglia(int idFamiglia, Set<DatiPerditempiStazione> perditempiDaSalvare) {
		if (!io.mapFamiglie.containsKey(idFamiglia)) throw new IllegalArgumentException("Famiglia non riconosciuta");
		for (DatiPerditempiStazione dps : perditempiDaSalvare) dps.idFamiglia = idFamiglia;
		io.mapPerditempiStazione.put(idFamiglia, perditempiDaSalvare);
	}

	public void eliminaPerditempiFamiglia(int idFamiglia) {
		if (!io.mapFamiglie.containsKey(idFamiglia)) throw new IllegalArgumentException("Famiglia non riconosciuta");
		io.mapPerditempiStazione.remove(idFamiglia);
	}

	/**
	 * passaggio is 1-based and must lie between 1 and the family path length. When the family has
	 * no records at all this returns null, not an empty set, and the public delta methods turn
	 * that into 0.
	 */
	private Set<DatiPerditempiStazione> getPerditempo(int idFamiglia, int passaggio) {
		if (!io.mapFamiglie.containsKey(idFamiglia)) throw new IllegalArgumentException("Famiglia non riconosciuta");
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (passaggio <= 0 || passaggio > percorso.size()) throw new IllegalArgumentException("Passaggio errato");
		Set<DatiPerditempiStazione> perditempi = io.mapPerditempiStazione.get(idFamiglia);
		if (perditempi == null) return null;
		Set<DatiPerditempiStazione> ret = new HashSet<>();
		for (DatiPerditempiStazione dps : perditempi)
			if (dps.passaggio == passaggio)
				ret.add(dps);
		return ret;
	}

	/**
	 * Because the two flags must differ, the result is the arrival loss of the record with
	 * fermata2 minus that of fermata1, both on the given platform (null matches records with null
	 * platform). Example: on platform 3, stopping 120 and non-stopping 30, fermata1=false and
	 * fermata2=true give 90. Equal flags or a missing record give 0.
	 */
	public int getDeltaTDPArrivo(int idFamiglia, int passaggio, boolean fermata1, boolean fermata2, Integer idBinarioStazione) {
		if (fermata1 == fermata2) return 0;
		Set<DatiPerditempiStazione> perditempi = getPerditempo(idFamiglia, passaggio);
		if (perditempi == null) return 0;
		Integer perditempoArrivo1 = null;
		Integer perditempoArrivo2 = null;
		for (DatiPerditempiStazione dps : perditempi)
			if (Objects.equals(idBinarioStazione, dps.idBinarioStazione)) {
				if (dps.fermata == fermata1) perditempoArrivo1 = dps.perditempoArrivo;
				if (dps.fermata == fermata2) perditempoArrivo2 = dps.perditempoArrivo;
			}
		if (perditempoArrivo1 == null || perditempoArrivo2 == null) return 0;
		return perditempoArrivo2 - perditempoArrivo1;
	}

	/**
	 * Same rule as the arrival variant, applied to perditempoPartenza.
	 */
	public int getDeltaTDPPartenza(int idFamiglia, int passaggio, boolean fermata1, boolean fermata2, Integer idBinarioStazione) {
		if (fermata1 == fermata2) return 0;
		Set<DatiPerditempiStazione> perditempi = getPerditempo(idFamiglia, passaggio);
		if (perditempi == null) return 0;
		Integer perditempoPartenza1 = null;
		Integer perditempoPartenza2 = null;
		for (DatiPerditempiStazione dps : perditempi)
			if (Objects.equals(idBinarioStazione, dps.idBinarioStazione)) {
				if (dps.fermata == fermata1) perditempoPartenza1 = dps.perditempoPartenza;
				if (dps.fermata == fermata2) perditempoPartenza2 = dps.perditempoPartenza;
			}
		if (perditempoPartenza1 == null || perditempoPartenza2 == null) return 0;
		return perditempoPartenza2 - perditempoPartenza1;
	}

	/**
	 * Compares two platforms with the same stop flag and returns the loss at platform 2 minus
	 * platform 1. Example: 40 on platform 1 and 55 on platform 2 give 15. Equal platforms,
	 * including both null, give 0 without reading any record.
	 */
	public int getDeltaTDPArrivo(int idFamiglia, int passaggio, boolean fermata, Integer idBinarioStazione1, Integer idBinarioStazione2) {
		if (Objects.equals(idBinarioStazione1, idBinarioStazione2)) return 0;
		Set<DatiPerditempiStazione> perditempi = getPerditempo(idFamiglia, passaggio);
		if (perditempi == null) return 0;
		Integer perditempoArrivo1 = null;
		Integer perditempoArrivo2 = null;
		for (DatiPerditempiStazione dps : perditempi)
			if (dps.fermata == fermata) {
				if (Objects.equals(idBinarioStazione1, dps.idBinarioStazione)) perditempoArrivo1 = dps.perditempoArrivo;
				if (Objects.equals(idBinarioStazione2, dps.idBinarioStazione)) perditempoArrivo2 = dps.perditempoArrivo;
			}
		if (perditempoArrivo1 == null || perditempoArrivo2 == null) return 0;
		return perditempoArrivo2 - perditempoArrivo1;
	}

	/**
	 * Departure counterpart of the two-platform arrival delta.
	 */
	public int getDeltaTDPPartenza(int idFamiglia, int passaggio, boolean fermata, Integer idBinarioStazione1, Integer idBinarioStazione2) {
		if (Objects.equals(idBinarioStazione1, idBinarioStazione2)) return 0;
		Set<DatiPerditempiStazione> perditempi = getPerditempo(idFamiglia, passaggio);
		if (perditempi == null) return 0;
		Integer perditempoPartenza1 = null;
		Integer perditempoPartenza2 = null;
		for (DatiPerditempiStazione dps : perditempi)
			if (dps.fermata == fermata) {
				if (Objects.equals(idBinarioStazione1, dps.idBinarioStazione)) perditempoPartenza1 = dps.perditempoPartenza;
				if (Objects.equals(idBinarioStazione2, dps.idBinarioStazione)) perditempoPartenza2 = dps.perditempoPartenza;
			}
		if (perditempoPartenza1 == null || perditempoPartenza2 == null) return 0;
		return perditempoPartenza2 - perditempoPartenza1;
	}

	/**
	 * Returns the live list; adding to it directly skips the modified flag and the notification.
	 */
	public List<DatiTDSMinimo> getDatiTDSMinimi() {
		return io.listaDatiTDSMinimi;
	}
	
	/**
	 * Upsert keyed on category and station load factor, compared with Objects.equals. A match gets
	 * its four values copied in and the method stops at that first match; otherwise the argument
	 * object itself is appended. Both paths raise the flag and notify with all-null arguments.
	 */
	public void aggiungiTDSMinimo(DatiTDSMinimo datiTDSMinimo) {
		for (DatiTDSMinimo dtds : io.listaDatiTDSMinimi)
			if (Objects.equals(dtds.getCategoriaTreno(), datiTDSMinimo.getCategoriaTreno()) && Objects.equals(dtds.getStationLoadFactor(), datiTDSMinimo.getStationLoadFactor())) {
				dtds.deltaTDSGiro = datiTDSMinimo.deltaTDSGiro;
				dtds.tdsMinimoPunta = datiTDSMinimo.tdsMinimoPunta;
				dtds.tdsMinimoMorbida = datiTDSMinimo.tdsMinimoMorbida;
				dtds.tdsPianificato = datiTDSMinimo.tdsPianificato;
				io.tdsMinimiModificati = true;
				io.orarioModificato(null, null, null, null, null, null);
				return;
			}
		io.listaDatiTDSMinimi.add(datiTDSMinimo);
		io.tdsMinimiModificati = true;
		io.orarioModificato(null, null, null, null, null, null);
	}
	
	/**
	 * Removes every entry with the same key, not only the first; the iterator's remove avoids a
	 * ConcurrentModificationException. The notification tests the shared flag, so it also fires
	 * when nothing was removed here but the flag was already set.
	 */
	public void eliminaTDSminimo(DatiTDSMinimo datiTDSMinimo) {
		Iterator<DatiTDSMinimo> iDTDS = io.listaDatiTDSMinimi.iterator();
		while (iDTDS.hasNext()) {
			DatiTDSMinimo dtds = iDTDS.next();
			if (Objects.equals(dtds.getCategoriaTreno(), datiTDSMinimo.getCategoriaTreno()) && Objects.equals(dtds.getStationLoadFactor(), datiTDSMinimo.getStationLoadFactor())) {
				iDTDS.remove();
				io.tdsMinimiModificati = true;
			}
		}
		if (io.tdsMinimiModificati) {
			io.orarioModificato(null, null, null, null, null, null);
		}
	}

	/**
	 * Rules are filtered by the locality's station load factor. With no category, the rule with
	 * the largest tdsMinimoPunta wins (strict comparison, so the first of equals); with a
	 * category, the last exact match wins. Turnbacks use the composition's minimum reversal time;
	 * the others use the rule's peak or off-peak value. giroMateriale adds deltaTDSGiro and clamps
	 * at 0.
	 */
	public Integer calcolaTempoMinimoSosta(IDatiComposizione composizione, int idLocalita, IDatiCategoriaTreno categoriaTreno, boolean ribattuta, boolean giroMateriale, boolean oraDiPunta) {
		IDatiStationLoadFactor slf = io.mapLocalita.get(idLocalita).getStationLoadFactor();
		DatiTDSMinimo dtds = null;
		if (categoriaTreno == null) {
			int tdsMinimoPunta = Integer.MIN_VALUE;
			for (DatiTDSMinimo dtds2 : io.listaDatiTDSMinimi)
				if (dtds2.tdsMinimoPunta > tdsMinimoPunta && Objects.equals(dtds2.getStationLoadFactor(), slf)) {
					tdsMinimoPunta = dtds2.tdsMinimoPunta;
					dtds = dtds2;
				}
		} else
			for (DatiTDSMinimo dtds2 : io.listaDatiTDSMinimi)
				if (Objects.equals(dtds2.getCategoriaTreno(), categoriaTreno) && Objects.equals(dtds2.getStationLoadFactor(), slf)) dtds = dtds2;
		// Without a matching rule only a turnback can still give a value, with a delta of 0.
		if (dtds == null && !ribattuta) return null;
		if (ribattuta) {
			int deltaTDSGiro = (dtds == null ? 0 : dtds.deltaTDSGiro);
			if (composizione == null || composizione.getTempoMinimoDiInversione() == null) return null;
			// Example: reversal 6 and deltaTDSGiro -8 give max(-2, 0) = 0.
			if (giroMateriale) return Math.max(composizione.getTempoMinimoDiInversione() + deltaTDSGiro, 0);
			else return composizione.getTempoMinimoDiInversione();
		}
		int tdsMinimo;
		// Off-peak falls back to the peak value when no off-peak value is set. Example: peak 5,
		// off-peak null, delta 3, giroMateriale true give 8.
		if (oraDiPunta) tdsMinimo = dtds.tdsMinimoPunta;
		else if (dtds.tdsMinimoMorbida == null) tdsMinimo = dtds.tdsMinimoPunta;
		else tdsMinimo = dtds.tdsMinimoMorbida;
		if (giroMateriale) return Math.max(dtds.deltaTDSGiro + tdsMinimo, 0);
		else return tdsMinimo;
	}

	/**
	 * passaggio is the 1-based index in the train path. A turnback means the arcs of the previous
	 * entry and this entry lie on the same side of the locality, and a null answer counts as
	 * false. This overload always passes giroMateriale false.
	 */
	public Integer calcolaTempoMinimoSosta(IDTreno idTreno, int passaggio) {
		Integer idCat = io.getTreni().getCategoriaTreno(idTreno);
		IDatiCategoriaTreno categoria = null;
		if (idCat != null) categoria = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCat);
		LinkedList<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
		IDatiCambioComposizioneTreno dcc = io.getTreni().getComposizioneTreno(idTreno, passaggio - 1);
		DatiPercorsoLocalita dpl = percorso.get(passaggio - 1);
		boolean isInOraPunta = false;
		boolean ribattuta = false;
		if (passaggio >= 2) {
			DatiPercorsoLocalita dplPrec = percorso.get(passaggio - 2);
			if (dpl.datiPercorsoArco != null) {
				Boolean b = io.getInfrastruttura().archiDalloStessoLato(dplPrec.datiPercorsoArco.idArco,
						dpl.datiPercorsoArco.idArco, dpl.idLocalita);
				ribattuta = b != null && b;
			}
			// Each path entry's arc is timed from that entry's departure to the next entry's
			// arrival, so this checks the arc leading into the locality.
			isInOraPunta |= isInOraDiPunta(categoria, dplPrec.datiPercorsoArco.idArco, dplPrec.oraPartenza,
					dpl.oraArrivo);
		}
		// The arc leaving the locality is checked only when a later entry exists and the train is
		// not already in peak.
		if (dpl.passaggio < percorso.size() && !isInOraPunta) {
			DatiPercorsoLocalita dplNext = percorso.get(passaggio);
			isInOraPunta |= isInOraDiPunta(categoria, dpl.datiPercorsoArco.idArco, dpl.oraPartenza, dplNext.oraArrivo);
		}
		return calcolaTempoMinimoSosta(dcc.getComposizione(), dpl.idLocalita, categoria, ribattuta, false, isInOraPunta);
	}

	/**
	 * First pass: the earliest arrival among arriving trains and the latest departure among
	 * departing trains give the dwell span used by step-up thresholds. Then each train gets a
	 * dwell with giroMateriale true, and the maximum non-null value is returned; null if none.
	 * Example: per-train values 4, 7 and null give 7.
	 */
	public Integer calcolaTempoMinimoConnection(DatiTrenoCorrispondente connection, int defaultTurnbackTime, Map<StationTrainsetPair, StepUpValue> stepUpValues) {
		
		Integer earliestArrival = null, latestDeparture = null;
		for (TrenoPassaggioCorrispondenza tpc : connection.getTreniPassaggiCorrispondenze()) {
			if (tpc.getInArrivo().isInArrivo()) {
				int oraArrivo = io.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1).oraArrivo;
				if (earliestArrival == null || oraArrivo < earliestArrival) earliestArrival = oraArrivo;
			}
			if (tpc.getInArrivo().isInPartenza()) {
				int oraPartenza = io.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1).oraPartenza;
				if (latestDeparture == null || oraPartenza > latestDeparture) latestDeparture = oraPartenza;
			}
		}
				
		// Effectively final copies so the lambda below can read them.
		Integer finalEarliestArrival = earliestArrival;
		Integer finalLatestDeparture = latestDeparture;
		
		boolean ribattuta = isRibattuta(connection);
		Integer minConnectionTime = connection.getTreniPassaggiCorrispondenze().stream().map(trenoPassaggioCorrispondenza -> {
			TrenoPassaggio trenoPassaggio = trenoPassaggioCorrispondenza.getTrenoPassaggio();

			IDatiCambioComposizioneTreno composizione = io.getTreni()
					.getComposizioneTreno(trenoPassaggio.getIDTreno(), trenoPassaggio.getPassaggio());
			IDatiComposizione dc = composizione.getComposizione();
			Integer idCategoria = io.getTreni().getCategoriaTreno(trenoPassaggio.getIDTreno());
			IDatiCategoriaTreno categoria = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria);
			boolean isInOraPunta = false;
			// Arriving trains are checked on the arc into the locality, read from the entry before
			// this passage, so passage 2 or later is assumed.
			if (trenoPassaggioCorrispondenza.getInArrivo() == TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO ||
					trenoPassaggioCorrispondenza.getInArrivo() == TrenoPassaggioCorrispondenza.Stato.ENTRAMBI) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(trenoPassaggio.getIDTreno()).get(trenoPassaggio.getPassaggio() - 2);
				DatiPercorsoLocalita dplNext = io.getTreni().getPercorso(trenoPassaggio.getIDTreno()).get(trenoPassaggio.getPassaggio() - 1);
				isInOraPunta |= io.getPerditempi().isInOraDiPunta(categoria, dpl.datiPercorsoArco.idArco, dpl.oraPartenza, dplNext.oraArrivo);
			}
			// Departing trains are checked on the arc out of the locality, read from this entry
			// and the next one.
			if (trenoPassaggioCorrispondenza.getInArrivo() == TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA ||
					trenoPassaggioCorrispondenza.getInArrivo() == TrenoPassaggioCorrispondenza.Stato.ENTRAMBI) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(trenoPassaggio.getIDTreno()).get(trenoPassaggio.getPassaggio() - 1);
				DatiPercorsoLocalita dplNext = io.getTreni().getPercorso(trenoPassaggio.getIDTreno()).get(trenoPassaggio.getPassaggio());
				isInOraPunta |= io.getPerditempi().isInOraDiPunta(categoria, dpl.datiPercorsoArco.idArco, dpl.oraPartenza, dplNext.oraArrivo);
			}
			Integer tempoMinSosta = io.getPerditempi().calcolaTempoMinimoSosta(dc, connection.idLocalita, categoria,
					ribattuta, true, isInOraPunta);
			// A turnback without any rule or reversal time falls back to the caller's default.
			if (tempoMinSosta == null && ribattuta) tempoMinSosta = defaultTurnbackTime;
			// For turnbacks, a step-up value for this locality and composition replaces the dwell
			// when it has no threshold or the span fits within it. Example: arrival 600 and
			// departure 1500 give a span of 900; a threshold of 1200 allows the override.
			if (ribattuta) {
				StationTrainsetPair stp = new StationTrainsetPair(connection.idLocalita, dc);
				if (stepUpValues != null && stepUpValues.containsKey(stp)) {
					StepUpValue suv = stepUpValues.get(stp);
					if (!suv.hasThreshold() || finalLatestDeparture - finalEarliestArrival <= suv.getThreshold())
						tempoMinSosta = suv.getTime();
				}
			}
			return tempoMinSosta;
		}).filter(Objects::nonNull).collect(Collectors.maxBy(Comparator.naturalOrder())).orElse(null);
		
		return minConnectionTime;
	}

	/**
	 * The connection counts as a turnback if any incoming arc (from the entry before each arriving
	 * passage) and any outgoing arc (from each departing passage) form a turnback pair. The sets
	 * remove duplicate arcs, and an empty side yields false.
	 */
	public boolean isRibattuta(DatiTrenoCorrispondente connection) {
		int idLocalita = connection.idLocalita;
		Set<Integer> idArchiIngresso = new HashSet<>();
		Set<Integer> idArchiUscita = new HashSet<>();
		for (TrenoPassaggioCorrispondenza trenoPassaggio : connection.idTreniInArrivo)
			idArchiIngresso.add(io.getTreni().getPercorso(trenoPassaggio.getIDTreno())
					.get(trenoPassaggio.getPassaggio() - 2).datiPercorsoArco.idArco);
		for (TrenoPassaggioCorrispondenza trenoPassaggio : connection.idTreniInPartenza)
			idArchiUscita.add(io.getTreni().getPercorso(trenoPassaggio.getIDTreno())
					.get(trenoPassaggio.getPassaggio() - 1).datiPercorsoArco.idArco);
		boolean ribattuta = false;
		for (Integer idArcoUscita : idArchiUscita) {
			for (Integer idArcoIngresso : idArchiIngresso) {
				ribattuta |= isRibattuta(idLocalita, idArcoIngresso, idArcoUscita);
			}
		}
		return ribattuta;
	}
	
	/**
	 * A null arc never counts. A train that leaves along an arc ending where the incoming arc
	 * started is a turnback; otherwise the infrastructure's same-side check decides, and a null
	 * answer counts as false.
	 */
	private boolean isRibattuta(int idLocalita, Integer idArcoEntrante, Integer idArcoUscente) {
		if (idArcoEntrante == null || idArcoUscente == null)
			return false;
		
		if (io.getInfrastruttura().mapArchi().get(idArcoEntrante).idLocalitaProvenienza ==
				io.getInfrastruttura().mapArchi().get(idArcoUscente).idLocalitaDestinazione)
			return true;
		
		return Boolean.TRUE.equals(io.getInfrastruttura().archiDalloStessoLato(idArcoEntrante,
				idArcoUscente, idLocalita));
	}

	/**
	 * Like the minimum-dwell calculation, but it needs an exact category match (a null category
	 * matches only rules with a null category) and returns null without a rule even for turnbacks.
	 * Non-turnbacks use tdsPianificato, clamped at 0 when giroMateriale adds deltaTDSGiro.
	 */
	public Integer calcolaPianificatoSosta(IDatiComposizione composizione, int idLocalita, IDatiCategoriaTreno categoriaTreno, boolean ribattuta, boolean giroMateriale) {
		IDatiStationLoadFactor slf = io.mapLocalita.get(idLocalita).getStationLoadFactor();
		DatiTDSMinimo dtds = null;
		for (DatiTDSMinimo dtds2 : io.listaDatiTDSMinimi)
			if (Objects.equals(dtds2.getCategoriaTreno(), categoriaTreno) && Objects.equals(dtds2.getStationLoadFactor(), slf)) dtds = dtds2;
		if (dtds == null) return null;
		if (ribattuta) {
			if (composizione == null || composizione.getTempoMinimoDiInversione() == null) return null;
			if (giroMateriale) return Math.max(composizione.getTempoMinimoDiInversione() + dtds.deltaTDSGiro, 0);
			else return composizione.getTempoMinimoDiInversione();
		}
		if (giroMateriale) return Math.max(dtds.deltaTDSGiro + dtds.tdsPianificato, 0);
		else return dtds.tdsPianificato;
	}

	/**
	 * Live map keyed by category, then by arc id.
	 */
	public Map<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> leggiOreDiPunta() {
		return io.mapOreDiPunta;
	}

	/**
	 * Null when the category has no entry, or when the arc has none under it.
	 */
	public Set<IntervalloTemporale> leggiOreDiPunta(IDatiCategoriaTreno classificaTreno, int idArco) {
		Map<Integer, Set<IntervalloTemporale>> map = io.mapOreDiPunta.get(classificaTreno);
		if (map == null) return null;
		return map.get(idArco);
	}

	/**
	 * Resolves the category id, then runs the single-instant check.
	 */
	public boolean isInOraDiPunta(int idCategoria, int idArco, int ora) {
		return isInOraDiPunta(io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria), idArco, ora);
	}

	/**
	 * Reading also writes: an unseen category or arc gets an empty map or set stored in
	 * mapOreDiPunta. True when any interval contains ora.
	 */
	public boolean isInOraDiPunta(IDatiCategoriaTreno classificaTreno, int idArco, int ora) {
		Map<Integer, Set<IntervalloTemporale>> dati2 = io.mapOreDiPunta.get(classificaTreno);
		if (dati2 == null) {
			dati2 = new HashMap<>();
			io.mapOreDiPunta.put(classificaTreno, dati2);
		}
		Set<IntervalloTemporale> setIntervalli = dati2.get(idArco);
		if (setIntervalli == null) {
			setIntervalli = new HashSet<>();
			dati2.put(idArco, setIntervalli);
		}
		for (IntervalloTemporale it : setIntervalli)
			if (it.isIn(ora)) return true;
		return false;
	}
	
	/**
	 * Same lazy creation as the single-instant check; true when any interval intersects the arc's
	 * entry-to-exit window.
	 */
	public boolean isInOraDiPunta(IDatiCategoriaTreno classificaTreno, int idArco, int oraIngressoArco, int oraUscitaArco) {
		Map<Integer, Set<IntervalloTemporale>> dati2 = io.mapOreDiPunta.get(classificaTreno);
		if (dati2 == null) {
			dati2 = new HashMap<>();
			io.mapOreDiPunta.put(classificaTreno, dati2);
		}
		Set<IntervalloTemporale> setIntervalli = dati2.get(idArco);
		if (setIntervalli == null) {
			setIntervalli = new HashSet<>();
			dati2.put(idArco, setIntervalli);
		}
		for (IntervalloTemporale it : setIntervalli)
			if (it.intersects(oraIngressoArco, oraUscitaArco)) return true;
		return false;
	}

	/**
	 * A null category is rejected by Preconditions. The same interval object goes into the live
	 * map and into the added log, and the modified flag is raised.
	 */
	public void aggiungiOraDiPunta(IDatiCategoriaTreno categoriaTreno, int idArco, int inizio, int fine) {
		Preconditions.checkNotNull(categoriaTreno);
		Map<Integer, Set<IntervalloTemporale>> mapArcoIT = io.mapOreDiPunta.get(categoriaTreno);
		if (mapArcoIT == null) {
			mapArcoIT = new HashMap<>();
			io.mapOreDiPunta.put(categoriaTreno, mapArcoIT);
		}
		Set<IntervalloTemporale> sit = mapArcoIT.get(idArco);
		if (sit == null) {
			sit = new HashSet<>();
			mapArcoIT.put(idArco, sit);
		}
		IntervalloTemporale it = new IntervalloTemporale(inizio, fine);
		sit.add(it);
		Map<Integer, Set<IntervalloTemporale>> mapArcoITAggiunte =
				io.mapOreDiPuntaAggiunte.get(categoriaTreno);
		if (mapArcoITAggiunte == null) {
			mapArcoITAggiunte = new HashMap<>();
			io.mapOreDiPuntaAggiunte.put(categoriaTreno, mapArcoITAggiunte);
		}
		Set<IntervalloTemporale> sitAggiunte = mapArcoITAggiunte.get(idArco);
		if (sitAggiunte == null) {
			sitAggiunte = new HashSet<>();
			mapArcoITAggiunte.put(idArco, sitAggiunte);
		}
		sitAggiunte.add(it);
		io.oreDiPuntaModificate = true;
	}


	/**
	 * The removal is logged first, even when the category or arc has no intervals. Intervals with
	 * exactly these bounds are then removed. When the category is absent the method returns before
	 * raising oreDiPuntaModificate.
	 */
	public void eliminaOraDiPunta(IDatiCategoriaTreno categoriaTreno, int idArco, int inizio, int fine) {
		Preconditions.checkNotNull(categoriaTreno);
		Map<Integer, Set<IntervalloTemporale>> mapArcoITRimosse =
				io.mapOreDiPuntaRimosse.get(categoriaTreno);
		if (mapArcoITRimosse == null) {
			mapArcoITRimosse = new HashMap<>();
			io.mapOreDiPuntaRimosse.put(categoriaTreno, mapArcoITRimosse);
		}
		Set<IntervalloTemporale> sitRimosse = mapArcoITRimosse.get(idArco);
		if (sitRimosse == null) {
			sitRimosse = new HashSet<>();
			mapArcoITRimosse.put(idArco, sitRimosse);
		}
		sitRimosse.add(new IntervalloTemporale(inizio, fine));
		Map<Integer, Set<IntervalloTemporale>> mapArcoIT = io.mapOreDiPunta.get(categoriaTreno);
		if (mapArcoIT == null)
			return;
		Set<IntervalloTemporale> sit = mapArcoIT.get(idArco);
		if (sit != null) sit.removeIf(it -> it.inizio == inizio && it.fine == fine);
		io.oreDiPuntaModificate = true;
	}

	/**
	 * Empties only the added and removed logs; the live intervals and oreDiPuntaModificate stay
	 * unchanged.
	 */
	public void clearCacheOreDiPunta() {
		io.mapOreDiPuntaRimosse.clear();
		io.mapOreDiPuntaAggiunte.clear();
	}

}
