/*
 * Answers questions about the planned timetable of trains and works out minimum separations
 * between trains from it. Route lookups go straight to the timetable interface and scan each
 * train's list of passages. calcolaTempiSeparazione must run before the separation getters. For
 * the reference day it records when each station itinerary is used and when trains occupy each
 * arc, then reduces the gaps between those times to a low-percentile separation. The timetable
 * interface and the correspondence cache are static, so all instances share them.
 */
package com.cymelia.fondamentali.orari;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PianificatoTreni {

	/**
	 * Composition changes per train, filled by initialize() only for trains whose composition is
	 * not null.
	 */
	private Map<IDTreno, List<IDatiCambioComposizioneTreno>> mapComposizioni;

	/**
	 * Planned times, in seconds, at which each station itinerary is used: arrival times for entry
	 * itineraries and departure times for exit itineraries. definisciPianificatoItinerari rebuilds
	 * it.
	 */
	private Map<DatiItinerarioStazione, List<Integer>> mapPianificatoItinerari;
	/**
	 * Static, so it is shared by every instance. It is cleared by refresh() and by a new instance,
	 * and rebuilt from the current trains on the next request.
	 */
	private static CorrispondenzeTreni corrTreni;
	/**
	 * Each constructor overwrites this, so every instance uses the interface passed to the most
	 * recent constructor.
	 */
	private static InterfacciaOrario io;
	private final TrenoBase tb;
	private final Rete rete;
	private final DBConnector dbConn;
	/**
	 * Null until calcolaTempiSeparazione runs; its non-null value marks the calculation as done.
	 */
	private Map<ItinerariStazioneCompatibili, Integer> mapSeparazioneMinimaItinerari;
	/**
	 * Symmetric: each pair of incompatible itineraries appears under both keys, with the
	 * separation stored as incompatibilePrima on one side and incompatibileDopo on the other.
	 */
	private Map<DatiItinerarioStazione, Map<DatiItinerarioStazione, Incompatibilita>> mapIncompatibilita;
	/**
	 * Separation per arc id; Integer.MAX_VALUE when an arc had too few usages to measure one.
	 */
	private Map<Integer, Integer> mapSeparazioneMinimaTreniSuArco;

	public PianificatoTreni(InterfacciaOrario io, TrenoBase tb) {
		PianificatoTreni.io = io;
		this.tb = tb;
		// The network is built before initialize() and, being final, is not rebuilt by refresh().
		this.rete = new Rete(io, tb);
		initialize();
		dbConn = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
	}

	private void initialize() {
		this.mapComposizioni = new HashMap<IDTreno, List<IDatiCambioComposizioneTreno>>();
		this.mapPianificatoItinerari = new HashMap<DatiItinerarioStazione, List<Integer>>();
		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			List<IDatiCambioComposizioneTreno> composizione = io.getTreni()
					.getComposizioneTreno(idt, false);
			if (composizione != null)
				this.mapComposizioni.put(idt, composizione);
		}
		this.mapIncompatibilita = new HashMap<DatiItinerarioStazione, Map<DatiItinerarioStazione, Incompatibilita>>();
		this.mapSeparazioneMinimaItinerari = null;
		// Clearing the static correspondence cache here also affects every other instance.
		corrTreni = null;
	}

	public void refresh() {
		initialize();
	}

	public InterfacciaOrario getInterfacciaOrario() {
		return io;
	}

	public TrenoBase getTrenoBase() {
		return tb;
	}

	public Set<Integer> getSetLocalita(IDTreno idTreno) {
		Set<Integer> setLocalita = new HashSet<Integer>();
		// Assumes passages are numbered 1 to n. Each lookup rescans the route, and a number with
		// no entry adds null to the set.
		for (int i = 1; i <= getNPassaggi(idTreno); i++) {
			setLocalita.add(getIDLocalitaDaPassaggioTreno(idTreno, i));
		}
		return setLocalita;
	}

	public Set<Integer> getPassaggiLocalita(IDTreno idTreno, Integer idLocalita) {
		Set<Integer> passaggi = new HashSet<Integer>();
		// A null location yields an empty set rather than a failure.
		if (idLocalita == null)
			return passaggi;
		for (DatiPercorsoLocalita dpl : getPercorsoTreno(idTreno)) {
			if (dpl.idLocalita == idLocalita)
				passaggi.add(dpl.passaggio);
		}
		return passaggi;
	}

	public Integer getArcoEntrantePassaggioTreno(IDTreno idTreno,
			int passaggio) {
		Integer idArco = null;
		// Walks the route, remembering the arc leaving the previous entry, which is the arc
		// entering the requested passage. The first passage or an unknown passage gives null.
		for (DatiPercorsoLocalita dpl : getPercorsoTreno(idTreno)) {
			if (dpl.passaggio == passaggio)
				return idArco;
			idArco = dpl.datiPercorsoArco.idArco;
		}
		return null;
	}
	
	public Integer getArcoUscentePassaggioTreno(IDTreno idTreno,
			int passaggio) {
		for (DatiPercorsoLocalita dpl : getPercorsoTreno(idTreno)) {
			if (dpl.passaggio == passaggio) {
				// The last location of a route has no outgoing arc.
				if (dpl.datiPercorsoArco == null)
					return null;
				return dpl.datiPercorsoArco.idArco;
			}
		}
		return null;
	}

	public Set<Integer> getSetLocalita() {
		Set<Integer> setLocalita = new HashSet<Integer>();
		for (IDTreno iDTreno : io.getTreni().getListaIDTreni()) {
			for (DatiPercorsoLocalita datiPercorsoLocalita : io.getTreni()
					.getPercorso(iDTreno)) {
				setLocalita.add(datiPercorsoLocalita.idLocalita);
			}
		}
		return setLocalita;
	}

	public void calcolaTempiSeparazione(CircolatoTreni ct)
			throws CircolatoException {
		try {
		// The calculation runs once per instance, or once after each refresh(), which resets this
		// map. If ggRif is null, the maps stay empty but count as computed.
		if (this.mapSeparazioneMinimaItinerari != null)
			return;
		this.mapSeparazioneMinimaItinerari = new HashMap<ItinerariStazioneCompatibili, Integer>();
		this.mapSeparazioneMinimaTreniSuArco = new HashMap<Integer, Integer>();
		// The calculation covers only the trains that run on the reference day returned by the
		// circulated data.
		Integer ggRif = ct.getGiornataRiferimento();
		if (ggRif == null)
			return;
		calcolaTempiSeparazioneMinimiItinerariStazione(dbConn, ct, ggRif);
		calcolaTempiSeparazioneEdInutilizzoArco(ct, ggRif);
		}catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.CALCOLO_TEMPI_SEPARAZIONE);
		}
	}

	public List<DatiPercorsoLocalita> getPercorsoTreno(IDTreno idt) {
		return io.getTreni().getPercorso(idt);
	}

	public Set<TrenoCorrispondente> getTreniCorrispondenti(IDTreno idTreno) {
		// Built lazily with this instance and the current train list, then reused by all instances
		// until initialize() clears it.
		if (corrTreni == null)
			corrTreni = new CorrispondenzeTreni(io, this, io.getTreni()
					.getListaIDTreni());
		return corrTreni.getTreniCorrispondenti(idTreno);
	}

	public Integer getNPassaggi(IDTreno idTreno) {
		return getPercorsoTreno(idTreno).size();
	}

	public Integer getOrario(IDTreno idTreno, TipoOrario tipoOrario,
			Integer passaggio) {
		List<DatiPercorsoLocalita> dplList = getPercorsoTreno(idTreno);
		for (DatiPercorsoLocalita dpl : dplList) {
			if (dpl.passaggio == passaggio)
				return (tipoOrario == TipoOrario.PARTENZA) ? dpl.oraPartenza
						: dpl.oraArrivo;
		}
		return null;
	}

	/**
	 * With partenza true, returns the departure from the location whose outgoing arc is idArco.
	 * Otherwise it returns the arrival at the following entry, which is the end of that arc.
	 */
	public Integer getOrarioArco(IDTreno idTreno, boolean partenza, int idArco) {
		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);
		boolean next = false;
		for (DatiPercorsoLocalita dpl : dplList) {
			// Checked before the null-arc test, so the entry after the arc is used even if it has
			// no outgoing arc itself.
			if (next)
				return dpl.oraArrivo;
			if (dpl.datiPercorsoArco == null)
				continue;
			if ((!partenza) && dpl.datiPercorsoArco.idArco == idArco)
				next = true;
			if ((partenza) && dpl.datiPercorsoArco.idArco == idArco)
				return dpl.oraPartenza;
		}
		return null;
	}

	public Integer getOrarioPartenza(IDTreno idTreno) {
		// Passage 1 is taken as the origin.
		return getOrario(idTreno, TipoOrario.PARTENZA, 1);
	}

	public Integer getOrarioArrivoADestinazione(IDTreno idTreno) {
		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idTreno);

		DatiPercorsoLocalita dplDest = null;
		// The destination is the entry with the highest passage number, whatever the list order.
		for (DatiPercorsoLocalita dpl : dplList) {
			if (dplDest == null) {
				dplDest = dpl;
			} else {
				if (dpl.passaggio > dplDest.passaggio)
					dplDest = dpl;
			}
		}

		if (dplDest == null)
			return null;
		// Reduces to a time of day; for example, an arrival at 90000 s (next day) gives 3600.
		return dplDest.oraArrivo % 86400;
	}

	void calcolaTempiSeparazioneMinimiItinerariStazione(DBConnector dbConn,
			CircolatoTreni ct, Integer ggRif) throws CircolatoException {
		try {
		definisciPianificatoItinerari(rete, ct, ggRif);
		// Only pairs the network marks as incompatible get a separation. A result of 0 (an
		// itinerary never planned) is stored but not added as an incompatibility.
		for (ItinerariStazioneCompatibili isc : rete
				.getItinerariStazioneIncompatibili()) {
			if (isc.compatibili)
				continue;
			Integer sepMin = getSeparazioneMinimaItinerari(
					isc.itinerarioStazione1, isc.itinerarioStazione2);
			this.mapSeparazioneMinimaItinerari.put(isc, (sepMin == null) ? 0
					: sepMin);
			aggiungiIncompatibilita(isc.itinerarioStazione1,
					isc.itinerarioStazione2, sepMin);
		}
		}catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.CALCOLO_TEMPI_SEPARAZIONE_ITINERARI);
		}
	}

	private void calcolaTempiSeparazioneEdInutilizzoArco(CircolatoTreni ct,
			Integer ggRif) throws CircolatoException {
		try {
		Map<Integer, List<OrarioTreno>> utilizziArchi = new HashMap<Integer, List<OrarioTreno>>();
		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(idt);

			Integer ultimoArco = null;
			Integer ultimaPartenza = null;
			for (DatiPercorsoLocalita dpl : dplList) {
				// Passages with no delay data for the reference day are treated as not running
				// then. They are skipped without resetting the previous arc and departure.
				if (ct.getRitardiPassaggioTrenoGiornata(idt, ggRif,
						dpl.passaggio) == null) {
					continue;
				}
				// One arc usage runs from the departure at the previous kept passage to the
				// arrival at this one, and is filed under that previous passage's outgoing arc.
				if (dpl.oraArrivo != null && ultimaPartenza != null
						&& ultimoArco != null) {
					if (!utilizziArchi.containsKey(ultimoArco))
						utilizziArchi.put(ultimoArco,
								new LinkedList<OrarioTreno>());
					utilizziArchi
							.get(ultimoArco)
							.add(
									new OrarioTreno(idt, ggRif, dpl.passaggio,
											ultimaPartenza, dpl.oraArrivo));
				}

				if (dpl.datiPercorsoArco == null)
					ultimoArco = null;
				else
					ultimoArco = dpl.datiPercorsoArco.idArco;
				ultimaPartenza = dpl.oraPartenza;
			}
		}

		for (Integer idArco : utilizziArchi.keySet()) {
			Map<Integer, Integer> separazioni = new TreeMap<Integer, Integer>();

			List<OrarioTreno> otList = utilizziArchi.get(idArco);
			// Orders the usages on the arc with OrarioTreno's own ordering, so gaps are measured
			// between neighbours in that order.
			Collections.sort(otList);
			Integer ultimoInizio = null;
			Integer ultimaFine = null;
			Integer nVals = 0;
			for (OrarioTreno ot : otList) {
				// Both gaps between consecutive entry times and gaps between consecutive exit
				// times go into one histogram, so two usages give two samples.
				if (ultimoInizio != null && ot.getOrarioInizio() != null) {
					Integer sep = ot.getOrarioInizio() - ultimoInizio;
					if (!separazioni.containsKey(sep))
						separazioni.put(sep, 0);
					separazioni.put(sep, separazioni.get(sep) + 1);
					nVals += 1;
				}
				if (ultimaFine != null && ot.getOrarioFine() != null) {
					Integer sep = ot.getOrarioFine() - ultimaFine;
					if (!separazioni.containsKey(sep))
						separazioni.put(sep, 0);
					separazioni.put(sep, separazioni.get(sep) + 1);
					nVals += 1;
				}
				ultimoInizio = ot.getOrarioInizio();
				ultimaFine = ot.getOrarioFine();
			}

			// smallest separation reached once a tenth of the samples is covered
			Integer sepMin = Integer.MAX_VALUE;
			if (separazioni.keySet().size() > 0) {
				// Picks the smallest gap at which the running count reaches a tenth of the
				// samples. For example, 25 samples give nToChoose 2, and counts {60:1, 120:3} give
				// 120. Below 10 samples nToChoose is 0, so the smallest gap wins. An arc with one
				// usage keeps MAX_VALUE.
				int nToChoose = (int) Math.floor((nVals / 10.));
				Integer progressive = 0;
				for (Integer sep : separazioni.keySet()) {
					progressive += separazioni.get(sep);
					if (progressive >= nToChoose) {
						sepMin = sep;
						break;
					}
				}
			}
			this.mapSeparazioneMinimaTreniSuArco.put(idArco, sepMin);
		}
		}catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.CALCOLO_TEMPI_SEPARAZIONE_ARCO);
		}
	}

	void aggiungiIncompatibilita(DatiItinerarioStazione it1,
			DatiItinerarioStazione it2, Integer sepMin) {
		// Null and zero separations are not recorded, so unplanned pairs do not count as
		// incompatible.
		if (sepMin == null)
			return;
		if (sepMin == 0)
			return;

		if (!this.mapIncompatibilita.containsKey(it1)) {
			this.mapIncompatibilita
					.put(
							it1,
							new HashMap<DatiItinerarioStazione, Incompatibilita>());
		}
		// An existing entry keeps its other direction's value; only the matching field is updated.
		if (!this.mapIncompatibilita.get(it1).containsKey(it2))
			this.mapIncompatibilita.get(it1).put(it2,
					new Incompatibilita(sepMin, null));
		else
			this.mapIncompatibilita.get(it1).get(it2).incompatibilePrima = sepMin;

		if (!this.mapIncompatibilita.containsKey(it2)) {
			this.mapIncompatibilita
					.put(
							it2,
							new HashMap<DatiItinerarioStazione, Incompatibilita>());
		}
		if (!this.mapIncompatibilita.get(it2).containsKey(it1))
			this.mapIncompatibilita.get(it2).put(it1,
					new Incompatibilita(null, sepMin));
		else
			this.mapIncompatibilita.get(it2).get(it1).incompatibileDopo = sepMin;

	}

	public Map<DatiItinerarioStazione, Incompatibilita> getItinerariIncompatibili(
			DatiItinerarioStazione itinerario) {
		// Returns a fresh empty map for unknown itineraries, so callers can iterate without a null
		// check. Otherwise it returns the stored inner map itself.
		if (!this.mapIncompatibilita.containsKey(itinerario))
			return new HashMap<DatiItinerarioStazione, Incompatibilita>();
		return this.mapIncompatibilita.get(itinerario);
	}

	Set<DatiItinerarioStazione> getItinerariPrecedentiIncompatibili(
			DatiItinerarioStazione itinerario) {
		Set<DatiItinerarioStazione> setIncomp = new HashSet<DatiItinerarioStazione>();
		// Requires calcolaTempiSeparazione to have run, since the map is null before then. It
		// lists every itinerary recorded as the first of a pair whose second is the given one.
		for (ItinerariStazioneCompatibili isc : this.mapSeparazioneMinimaItinerari
				.keySet()) {
			if (itinerario.equals(isc.itinerarioStazione2))
				setIncomp.add(isc.itinerarioStazione1);
		}
		return setIncomp;
	}

	Integer getSeparazioneMinimaItinerari(
			DatiItinerarioStazione itinerario1,
			DatiItinerarioStazione itinerario2) {

		// 0 here means "not planned", and aggiungiIncompatibilita discards it.
		if (!this.mapPianificatoItinerari.containsKey(itinerario1)
				|| !this.mapPianificatoItinerari.containsKey(itinerario2))
			return 0;

		List<Integer> orari1 = this.mapPianificatoItinerari.get(itinerario1);
		List<Integer> orari2 = this.mapPianificatoItinerari.get(itinerario2);

		Map<Integer, Integer> separazioni = new TreeMap<Integer, Integer>();

		Integer nVals = 0;
		for (Integer orario1 : orari1) {
			for (Integer orario2 : orari2) {
				// Counts only cases where itinerary1 is used up to one hour after itinerary2. For
				// example, orari2 [1000] and orari1 [1120, 1300, 5000] give gaps 120 and 300, and
				// 4000 is dropped. Two samples make nToChoose 0, so the result is 120. With no gap
				// in the window, MAX_VALUE is returned.
				if (orario1 - orario2 >= 0 && orario1 - orario2 <= 3600) {
					Integer sep = (orario1 - orario2);
					if (!separazioni.containsKey(sep))
						separazioni.put(sep, 0);
					separazioni.put(sep, separazioni.get(sep) + 1);
					nVals += 1;
				}
			}
		}

		// smallest separation reached once a tenth of the samples is covered
		Integer sepMin = Integer.MAX_VALUE;
		if (separazioni.keySet().size() > 0) {
			int nToChoose = (int) Math.floor((nVals / 10.));
			Integer progressive = 0;
			for (Integer sep : separazioni.keySet()) {
				progressive += separazioni.get(sep);
				if (progressive >= nToChoose) {
					sepMin = sep;
					break;
				}
			}
		}

		return sepMin;

	}

	private void definisciPianificatoItinerari(Rete rete, CircolatoTreni ct,
			Integer ggRif) throws CircolatoException {
		try {
		// Rebuilt on each call, discarding times from earlier runs.
		this.mapPianificatoItinerari = new HashMap<DatiItinerarioStazione, List<Integer>>();
		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			Integer idArcoPrec = null;
			for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
				if (ct.getRitardiPassaggioTrenoGiornata(idt, ggRif,
						dpl.passaggio) == null) {
					continue;
				}
				Integer idBinarioPrioritario = getIdBinarioStazionePrioritario(
						idt, dpl.idLocalita, rete);
				// Without a platform no itinerary can be chosen, but the outgoing arc is still
				// tracked so the next location knows its entry arc.
				if (idBinarioPrioritario == null) {
					if (dpl.datiPercorsoArco == null)
						idArcoPrec = null;
					else
						idArcoPrec = dpl.datiPercorsoArco.idArco;
					continue;
				}
				// Records the arrival on the itinerary entering from the previous arc, then the
				// departure on the itinerary leaving by the outgoing arc.
				addPianificatoItinerario(dpl, idArcoPrec, false,
						idBinarioPrioritario, rete);
				if (dpl.datiPercorsoArco != null) {
					addPianificatoItinerario(dpl, dpl.datiPercorsoArco.idArco,
							true, idBinarioPrioritario, rete);
					idArcoPrec = dpl.datiPercorsoArco.idArco;
				} else
					idArcoPrec = null;
			}
		}
		}catch (Exception e) {
			throw new CircolatoException(CircolatoExceptionCode.DEFINIZIONE_PIANIFICATO_ITINERARI);
		}
	}

	public Integer getIdBinarioStazionePrioritario(IDTreno idTreno,
			Integer idLocalita, Rete rete) {
		if (idTreno == null || idLocalita == null || rete == null)
			return null;
		List<DatiPercorsoLocalita> ldpl = io.getTreni().getPercorso(idTreno);
		Integer idBinario = null;
		Integer idArcoIngresso = null;
		Integer idArcoUscita = null;
		// The entry arc is the outgoing arc of the last entry before the location. The scan stops
		// at the first visit to the location that has an outgoing arc.
		for (DatiPercorsoLocalita dpl : ldpl) {
			if (dpl.idLocalita != idLocalita) {
				if (dpl.datiPercorsoArco != null)
					idArcoIngresso = dpl.datiPercorsoArco.idArco;
				continue;
			}
			idBinario = dpl.idBinarioPiazzamento;
			if (dpl.datiPercorsoArco != null) {
				idArcoUscita = dpl.datiPercorsoArco.idArco;
				break;
			} else {
				idArcoUscita = null;
			}
		}
		// A platform assigned in the timetable takes priority over the station's platform matrix.
		// The matrix picks a platform from the entry and exit arcs; either arc may be null at a
		// route end.
		if (idBinario != null)
			return idBinario;
		MatriceBinariStazione ms = rete.getMatriceBinariStazione(idLocalita);
		if (ms == null)
			return null;
		return ms.getBinarioArchi(idArcoIngresso, idArcoUscita);
	}

	public DatiPercorsoLocalita getDatiPercorsoLocalitaPassaggioTreno(
			IDTreno idTreno, Integer passaggio) {
		for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
			if (passaggio.equals(dpl.passaggio))
				return dpl;
		}
		return null;
	}

	private void addPianificatoItinerario(DatiPercorsoLocalita dpl,
			Integer idArco, boolean partenza, Integer idBinarioPrioritario,
			Rete rete) {
		if (dpl == null)
			return;

		List<DatiItinerarioStazione> ldis = rete.getListDatiItinerarioStazione(
				(dpl.idLocalita), idArco);
		if (ldis.isEmpty())
			return;

		for (DatiItinerarioStazione dis : ldis) {
			// Keeps only itineraries on the chosen platform. The caller guarantees
			// idBinarioPrioritario is not null.
			if (!idBinarioPrioritario.equals(dis.idBinarioStazione))
				continue;

			// The list is created even when the time to add is null, so the itinerary counts as
			// planned.
			if (!mapPianificatoItinerari.containsKey(dis))
				mapPianificatoItinerari.put(dis, new LinkedList<Integer>());
			if (partenza) {
				if (dpl.oraPartenza != null)
					mapPianificatoItinerari.get(dis).add(dpl.oraPartenza);
			} else {
				if (dpl.oraArrivo != null)
					mapPianificatoItinerari.get(dis).add(dpl.oraArrivo);
			}
		}
	}

	public Integer getSeparazioneMinimaTreniSuArco(Integer idArco) {
		// Returns null for arcs no counted train used. Throws if calcolaTempiSeparazione has not
		// run, because the map is still null.
		if (!mapSeparazioneMinimaTreniSuArco.containsKey(idArco))
			return null;
		return mapSeparazioneMinimaTreniSuArco.get(idArco);
	}

	public String getNumeroTreno(IDTreno idTreno) {
		return io.getTreni().getNumeroTreno(idTreno);
	}
	
	public String getNomeStazioneDaPassaggioTreno(IDTreno idTreno, Integer passaggio, Integer idTipoCodice) {
		DatiPercorsoLocalita dpl = getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		if(dpl == null) return null;
		return io.getInfrastruttura().getNomeLocalita(dpl.idLocalita, idTipoCodice);
	}
	
	public Integer getIDLocalitaDaPassaggioTreno(IDTreno idTreno, Integer passaggio){
		DatiPercorsoLocalita dpl = getDatiPercorsoLocalitaPassaggioTreno(idTreno, passaggio);
		if(dpl == null) return null;
		return dpl.idLocalita;
	}

	public List<Integer> getGiornateRiferimentoTreno(IDTreno idTreno,
			int daGiornata, int aGiornata) {
		List<Integer> giornate = new LinkedList<Integer>();

		List<DatiPercorsoLocalita> dplList = io.getTreni().getPercorso(
				idTreno);
		// Uses the arrival time of the last list entry; full days of travel are its seconds
		// divided by 86400.
		int arrivo = dplList.get(dplList.size() - 1).oraArrivo;
		int giorniDiViaggio = arrivo / 86400;

		// Starts early enough to include trains that departed before the range but are still
		// running in it. For example, an arrival at 97200 s is 1 day of travel, so daGiornata 5
		// starts at day 4, and the start is clamped at 0.
		for (int giornata = Math.max(0, daGiornata - giorniDiViaggio); giornata <= aGiornata; giornata++) {
			if (io.getViste().circolaNellaGiornata(idTreno, giornata, 1))
				giornate.add(giornata);
		}

		return giornate;
	}

	public List<OrarioTreno> getTreniSuArco(Integer idArco) {
		List<OrarioTreno> orari = new ArrayList<OrarioTreno>();
		if (idArco == null)
			return orari;

		for (IDTreno idt : io.getTreni().getListaIDTreni()) {
			Integer orarioPartenza = null;
			Integer orarioArrivo = null;
			Integer pass = null;
			boolean previousEdge = false;
			// A usage starts at the departure from the location whose outgoing arc is idArco and
			// ends at the next entry's arrival. The recorded day is null.
			for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
				if (dpl.datiPercorsoArco != null
						&& dpl.datiPercorsoArco.idArco == idArco) {
					orarioPartenza = dpl.oraPartenza;
					pass = dpl.passaggio;
					previousEdge = true;
				} else if (previousEdge) {
					orarioArrivo = dpl.oraArrivo;
					previousEdge = false;
				}

				// Once the usage is complete it is added and the fields are cleared, so a train
				// that crosses the arc several times yields one usage per crossing.
				if (orarioArrivo != null && orarioPartenza != null
						&& pass != null) {
					orari.add(new OrarioTreno(idt, null, pass, orarioPartenza,
							orarioArrivo));
					orarioPartenza = null;
					orarioArrivo = null;
					pass = null;
				}

			}
		}
		return orari;
	}

	public int getTempoConnessioneMinimo(IDTreno idTrenoArrivo,
			IDTreno idTrenoPartenza, int defaultMinTurnbackTime) {
		DatiTrenoCorrispondente connection = null;
		// Looks through the arriving train's turnaround links for one whose departing trains
		// include the given train; the last match found wins.
		for (DatiTrenoCorrispondente dtc : io.getManovre().getGiroTreni(
				idTrenoArrivo)) {
			for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
				if (tpc.getIDTreno() == idTrenoPartenza) {
					connection = dtc;
				}
			}
		}

		// The default applies both when the trains are not linked and when no minimum time can be
		// computed.
		if (connection == null)
			return defaultMinTurnbackTime;

		Integer tdc = io.getPerditempi().calcolaTempoMinimoConnection(
				connection, defaultMinTurnbackTime, null);
		if (tdc == null)
			return defaultMinTurnbackTime;
		return tdc;
	}

	public Rete getRete() {
		return this.rete;
	}

}
