package com.cymelia.motoreOrario.famiglie;

import com.google.common.collect.TreeMultimap;
import com.cymelia.fondamentali.Glob;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class FamiglieImpl implements Famiglie {

	private final InterfacciaOrarioImpl io;

	@Override
	public void reroute(int idFamiglia, int daPassaggio, int aPassaggio, List<DatiArco> path) 
			throws PermessiException, RerouteException {
		if (!io.isEditabile())
			return;

		LinkedList<DatiFamigliaPercorsoLocalita> percorsoAttuale = io.percorsoFamiglie.get(idFamiglia);
		if(percorsoAttuale == null)
			throw new IllegalArgumentException("Train group does not exist");
		// Work on a copy, so that a failure during checks or path building leaves the stored route
		// untouched until it is replaced further down.
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia = new LinkedList<>(percorsoAttuale);
		
		if (daPassaggio < 1 || aPassaggio > percorsoFamiglia.size() || daPassaggio > aPassaggio)
			throw new IllegalArgumentException("Provided passes are not correct");

		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		// A trainset change strictly inside the replaced span has no pass to map to after
		// rerouting, so the reroute is refused. Changes exactly at daPassaggio or aPassaggio are
		// allowed and are shifted further down.
		for (IDatiCambioComposizioneFamiglia dccf : getComposizioneFamiglia(idFamiglia))
			if (dccf.getDaPassaggio() > daPassaggio && dccf.getDaPassaggio() < aPassaggio)
				throw new RerouteException("Cannot reroute: trainset change at pass " + dccf.getDaPassaggio() 
					+ " for train group " + getDescrizioneFamiglia(idFamiglia));
		
		for (DatiPeriodicitaFamiglia dpf : getPeriodicitaFamiglia(idFamiglia))
			if (dpf.daPassaggio > daPassaggio && dpf.daPassaggio < aPassaggio)
				throw new RerouteException("Cannot reroute: operating days change at pass " + dpf.daPassaggio 
					+ " for train group " + getDescrizioneFamiglia(idFamiglia));

		// Joins an undo group the caller has already opened, or opens and commits its own. The
		// commit at the end must match this check.
		boolean isGruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!isGruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupFamiglia(idFamiglia);

		LinkedList<DatiFamigliaPercorsoLocalita> percorsoNuovo = new LinkedList<>();
		Integer velImp = null, velImpInv = null;
		Integer velMas = null, velMasInv = null;
		String sc = null, scInv = null;
		for (int i = 0; i < path.size(); i++) {
			DatiArco da = path.get(i);

			DatiFamigliaPercorsoLocalita dfpl = null;
			// The first new entry copies the stop at daPassaggio so its stop type and times carry
			// over. Its speeds and service codes are also reused for every new arc in the path.
			if(i == 0) {
				dfpl = new DatiFamigliaPercorsoLocalita(percorsoFamiglia.get(daPassaggio - 1));
				
				velImp = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione();
				velMas = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassima();
				sc = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getServiceCode();
				velImpInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
				velMasInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
				scInv = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getServiceCodeInverso();
			} else {
				dfpl = new DatiFamigliaPercorsoLocalita();
				dfpl.tipoPassaggio = TipoPassaggio.TRANSITO;
				dfpl.orarioInterpolato = true;
			}

			// Every new entry gets pass daPassaggio + 1 here. The final values are not written by
			// this loop; only entries from index aPassaggio onward are renumbered below.
			dfpl.passaggio                        = daPassaggio + 1;
			dfpl.idLocalita                       = da.idLocalitaProvenienza;
			dfpl.datiFamigliaPercorsoArco         = new DatiFamigliaPercorsoArco();
			dfpl.datiFamigliaPercorsoArco.idArco  = da.idArco;
			dfpl.datiFamigliaPercorsoArco.passaggio = dfpl.passaggio;
			dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazione(velImp);
			dfpl.datiFamigliaPercorsoArco.setVelocitaImpostazioneInversa(velImpInv);
			dfpl.datiFamigliaPercorsoArco.setVelocitaMassima(velMas);
			dfpl.datiFamigliaPercorsoArco.setVelocitaMassimaInversa(velMasInv);
			dfpl.datiFamigliaPercorsoArco.setServiceCode(sc);
			dfpl.datiFamigliaPercorsoArco.setServiceCodeInverso(scInv);
			
			// A reroute needs every arc to have an inverse on the same line. If one is missing,
			// the whole call fails with nothing yet written back to the live route.
			DatiArco da2 = getArcoInverso(da);
			if(da2 != null)
				dfpl.datiFamigliaPercorsoArco.idArcoInverso = da2.idArco;
			else
				throw new IllegalArgumentException("Reverse edge not found");

			percorsoNuovo.add(dfpl);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
		}

		// Removes aPassaggio - daPassaggio entries at the same index daPassaggio - 1, each time
		// taking the next one down. So passes daPassaggio..aPassaggio-1 go and the entry at
		// aPassaggio stays as the join point.
		for (int x = 0; x < aPassaggio - daPassaggio; x++) {
			DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia.remove(daPassaggio - 1);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
		}

		percorsoFamiglia.addAll(daPassaggio - 1, percorsoNuovo);

		// Renumbering starts at index aPassaggio, not at the end of the inserted path. When the
		// path length differs from the span, the entries in between keep the numbers set above.
		for (int i = aPassaggio; i < percorsoFamiglia.size(); i++) {
			percorsoFamiglia.get(i).passaggio                  = i + 1;
			if (percorsoFamiglia.get(i).datiFamigliaPercorsoArco != null)
				percorsoFamiglia.get(i).datiFamigliaPercorsoArco.passaggio = i + 1;
		}

		UtilitaInterpolazioneOrario.applicaInterpolazioniOrarioFamiglia(io, percorsoFamiglia, true, 
				isAllungamentiObbligatori(idFamiglia), isAllungamentiPercentualiAdd(idFamiglia), isAllungamentiPercentualiSupp(idFamiglia));
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		// Later composition and operating-day boundaries shift by the change in pass count: new
		// path length minus the replaced span. For example, replacing passes 3..6 (span 3) with a
		// 5-arc path moves a boundary at pass 8 to pass 10.
		if (aPassaggio - daPassaggio != path.size()) { // non devo toccare nulla se il numero di passaggi non cambia
			for(IDatiCambioComposizioneFamiglia dccf : getComposizioneFamiglia(idFamiglia))
				if(dccf.getDaPassaggio() >= aPassaggio)
					((DatiCambioComposizioneFamiglia) dccf).setDaPassaggio(dccf.getDaPassaggio() + path.size() - (aPassaggio - daPassaggio));
			
			for(DatiPeriodicitaFamiglia dpf : getPeriodicitaFamiglia(idFamiglia))
				if(dpf.daPassaggio >= aPassaggio)
					dpf.daPassaggio += path.size() - (aPassaggio - daPassaggio);
		}
		
		controllaPercorsoFamiglia(idFamiglia, percorsoFamiglia);
		// Replaces the contents of the existing list rather than the map entry, so other holders
		// of the same list see the new route.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		percorso.clear();
		percorso.addAll(percorsoFamiglia);

		Set<Integer> progressiveSimmetria = io.mapFamiglie.get(idFamiglia).progressiveSimmetria;
		Set<Integer> progr = new HashSet<>(progressiveSimmetria);
		progressiveSimmetria.clear();
		// Symmetry progressives at or before daPassaggio stay as they are. Those at or after
		// aPassaggio shift by the size change, and those strictly inside the span are dropped.
		for(Integer p : progr) {
			if(p <= daPassaggio)
				progressiveSimmetria.add(p);
			if(p >= aPassaggio)
				progressiveSimmetria.add(p - (aPassaggio - daPassaggio) + percorsoNuovo.size());
		}
		
		Set<IDTreno> setTreniFam = io.cacheTreniFamiglia.getOrDefault(idFamiglia, new HashSet<>());

		for (IDTreno idT : setTreniFam) {
			DatiTrenoFamiglia dt = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			
			int da = dt.daPassaggioFamiglia;
			int a = dt.aPassaggioFamiglia;
			// A train start inside the replaced span snaps to aPassaggio and then shifts. A train
			// end inside it snaps back to daPassaggio.
			if(dt.daPassaggioFamiglia > daPassaggio) {
				if(dt.daPassaggioFamiglia < aPassaggio)
					da = aPassaggio;
				else
					da = dt.daPassaggioFamiglia;
				da += percorsoNuovo.size() - (aPassaggio - daPassaggio);
			}
			if(dt.aPassaggioFamiglia > daPassaggio) {
				if(dt.aPassaggioFamiglia < aPassaggio)
					a = daPassaggio;
				else
					a = dt.aPassaggioFamiglia - (aPassaggio - daPassaggio) + percorsoNuovo.size();
			}
			
			/** Sistemo dettagli corrispondenze */
			List<DatiTrenoCorrispondente> ldtc = io.manovre
					.getGiroTreni(idT);
			
			HashMap<TrenoPassaggioCorrispondenza, DatiTrenoCorrispondente> tpcDaModificare = new HashMap<>();
			for (DatiTrenoCorrispondente dtc : ldtc)
				for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo)
					if (tpc.getIDTreno().equals(idT))
						tpcDaModificare.put(tpc, dtc);
			
			for (Map.Entry<TrenoPassaggioCorrispondenza, DatiTrenoCorrispondente> etpc : tpcDaModificare.entrySet()) {
				TrenoPassaggioCorrispondenza tpc = etpc.getKey();
				
				int passNuovo = tpc.getPassaggio();
				
				// Trains with a family progressive run in route order, so the span runs from
				// daPassaggio to aPassaggio in train passes. Otherwise it runs the other way, and
				// the bounds are swapped.
				if(idT.getProgressivaTrenoFamiglia() != null) {
					if(tpc.getPassaggio() > io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio)) {
						if(tpc.getPassaggio() < io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio))
							passNuovo = io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio);

						passNuovo += percorsoNuovo.size() - (aPassaggio - daPassaggio);
					}
				} else {
					if(tpc.getPassaggio() > io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, aPassaggio)) {
						if(tpc.getPassaggio() < io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio))
							passNuovo = io.treni.getPassaggioTrenoDaPassaggioFamiglia(idT, daPassaggio);

						passNuovo += percorsoNuovo.size() - (aPassaggio - daPassaggio);
					}
				}

				// A connection entry is replaced rather than edited, since its pass number takes
				// part in its identity as a set element. It is backed up first so the change can
				// be undone.
				if(tpc.getPassaggio() != passNuovo) {
					io.azioniManager.backupCorrispondenza(etpc.getValue().getIDCorrispondenza());
					io.corrispondenzeModificate.add(etpc.getValue().getIDCorrispondenza());

					etpc.getValue().idTreniInArrivo.remove(tpc);

					TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(),
							passNuovo, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
					etpc.getValue().idTreniInArrivo.add(tpcNew);
				}
			}
			
			/** Sistemo dettagli treno */
			dt.daPassaggioFamiglia = da;
			dt.aPassaggioFamiglia = a;
			
			/** Sistemo piazzamenti */
			Map<Integer, DatiPercorsoPiazzamento> mapPiazzamenti = io.piazzamentiDiversi.get(idT);
			if(mapPiazzamenti != null) {
				// Placements inside the span are discarded. The ones after it are copied under
				// shifted keys: all are collected first and then removed and re-put, so a shifted
				// key never overwrites an entry still to be moved.
				for(int p = daPassaggio + 1; p <= aPassaggio - 1; p++)
					mapPiazzamenti.remove(p);
				List<DatiPercorsoPiazzamento> nuoviPiazzamenti = new ArrayList<>();
				Set<Integer> piazzamentiDaRimuovere = new HashSet<>();
				// The upper bound gives the route length before the reroute, so every old pass
				// after the span is visited.
				for(int p = aPassaggio; p <= percorsoFamiglia.size() + (aPassaggio - daPassaggio) - path.size(); p++)
					if(mapPiazzamenti.containsKey(p)) {
						piazzamentiDaRimuovere.add(p);
						DatiPercorsoPiazzamento dpp = new DatiPercorsoPiazzamento(mapPiazzamenti.get(p));
						dpp.passaggioFamiglia = p + path.size() - (aPassaggio - daPassaggio);
						nuoviPiazzamenti.add(dpp);
					}
				for(int p : piazzamentiDaRimuovere)
					mapPiazzamenti.remove(p);
				for(DatiPercorsoPiazzamento dpp : nuoviPiazzamenti)
					mapPiazzamenti.put(dpp.passaggioFamiglia, dpp);
			}
		}

		resetRTCTimeAndFolder(idFamiglia);

		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);

		if (!isGruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
		
		return;
	}

	/**
	 * This is a linear scan over all arcs, returning the first arc with swapped endpoints on the
	 * same line. It returns null when none exists.
	 */
	private DatiArco getArcoInverso(DatiArco da) {
		for(Integer idArco : io.mapArchi.keySet()) {
			DatiArco da2 = io.mapArchi.get(idArco);
			if((da2.idLocalitaProvenienza == da.idLocalitaDestinazione
					&& da2.idLocalitaDestinazione == da.idLocalitaProvenienza)
					&& Objects.equals(da.idLinea, da2.idLinea))
				return da2;
		}
		return null;
	}
	

	@Override
	public boolean isOrarioInterpolato(int idFamiglia, int passaggio) {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			throw new IllegalArgumentException();
		
		if (passaggio < 1 || passaggio > percorso.getLast().passaggio)
			throw new IllegalArgumentException();

		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		
		return dpl.orarioInterpolato;
	}

	@Override
	public boolean setOrarioInterpolato(int idFamiglia, int passaggio, boolean interpolato) throws PermessiException {
		if (!io.isEditabile())
			throw new IllegalArgumentException();

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		
		// The first and last pass cannot be interpolated; they always keep their own times.
		if (passaggio <= 1 || passaggio >= percorso.getLast().passaggio)
			throw new IllegalArgumentException();

		DatiFamigliaPercorsoLocalita dpl = percorso.get(passaggio - 1);
		
		// If nothing changes, the call returns early, with no permission check and no undo entry.
		if (dpl.orarioInterpolato == interpolato)
			return true;

		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dpl.idLocalita);

		boolean isGruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!isGruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupFamiglia(idFamiglia);

		// An interpolated pass is forced to be a transit before the flag is set.
		if (interpolato) {
			setTipoPassaggio(idFamiglia, passaggio, TipoPassaggio.TRANSITO);
			dpl.orarioInterpolato = true;
		} else {
			dpl.orarioInterpolato = false;
		}
		
		controllaPercorsoFamiglia(idFamiglia, percorso);
		
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		
		if (!isGruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return true;
	}

	@Override
	public Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numeroGlobMultiplo,
			Consumer<? super String> errorSink) {
		// A blank input selects every train group.
		if (numeroGlobMultiplo.trim().isEmpty()) {
			return new HashSet<>(io.famiglie.getListaIDFamiglie());
		}

		// replace line breaks with commas so that globs are separated by commas
		final String[] globs = numeroGlobMultiplo.replaceAll("[\\r\\n]+", ",").split(",");

		// maps from glob index to found train groups
		// first map is for globs to pattern (non-pattern globs go to no map)
		final Map<Integer, Pattern> mapPattern = new TreeMap<>();
		// the multimap keys are glob indexes, and the values are train group ids (usually only one,
		// but can be several if called with (212,2*) for example
		final TreeMultimap<Integer, Integer> multimap = TreeMultimap.create();

		for (int i = 0; i < globs.length; i++) {
			final String glob = globs[i].trim();
			// if the glob has a pattern, we store it as a pattern
			if (glob.contains("*") || glob.contains("?")) {
				final Pattern pat = Glob.createPatternFromGlob(glob);
				mapPattern.put(i, pat);
			} else {
				// if the glob is not a pattern, it must simply match the train group name directly
				final Integer idFamiglia = io.cacheMapNomiFamiglia.get(glob);
				if (idFamiglia != null)
					multimap.put(i, idFamiglia);
			}
		}

		// now we see whether we also need to match using patterns
		if (!mapPattern.isEmpty())
			// loop through all train groups
			for (Map.Entry<String, Integer> entryFamiglia : io.cacheMapNomiFamiglia
					.entrySet()) {
				final String numeroTreno = entryFamiglia.getKey();
				// loop through all patterns
				for (Map.Entry<Integer, Pattern> entryPattern : mapPattern
						.entrySet()) {
					final int index = entryPattern.getKey();
					final Pattern pattern = entryPattern.getValue();

					// on the first matching pattern, we record the match
					if (pattern.matcher(numeroTreno).matches()) {
						multimap.put(index, entryFamiglia.getValue());
						break;
					}
				}
			}

		// loop through all globs to see if we have any with no matches
		for (int i = 0; i < globs.length; i++)
			if (multimap.get(i).isEmpty())
				errorSink.accept("No train groups found for " + globs[i]);

		// The result is ordered by glob index, then by id, with duplicates removed.
		return new LinkedHashSet<>(multimap.values());
	}

	@Override
	public Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numeroGlobMultiplo) {
		// Errors for unmatched globs are discarded.
		return getIDFamigliaDaNumeroGlobMultiplo(numeroGlobMultiplo, t -> {
		});
	}

}
