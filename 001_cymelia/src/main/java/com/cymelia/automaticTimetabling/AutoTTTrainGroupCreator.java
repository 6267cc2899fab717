package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Crea una famiglia di appoggio per famiglie o treni su tutti i percorsi differenti, contemplando le loro possibili
 * incroci con treni o famiglie a tracciato fisso
 */
public class AutoTTTrainGroupCreator {

	private final InterfacciaOrario io;
	private final Map<AutoTTPercorsoFamiglia, Pair<Integer, String>> famiglieCalcolo;
	private final Set<Integer> idFamiglieTemporanee;

	public AutoTTTrainGroupCreator(final InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			Collection<Integer> famiglie,
			Collection<IDTreno> treniSingoli) {
		this(io, tipoCodice, famiglie, Collections.emptyList(), Collections.emptyList(), treniSingoli);
	}

	public AutoTTTrainGroupCreator(final InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			Collection<Integer> famiglieFisse,
			Collection<TrainGroupsAggregation> tgaSpostabili,
			Collection<TrainGroupsAggregation> tgaOpzionali) {
		this(io, tipoCodice, famiglieFisse, tgaSpostabili, tgaOpzionali, Collections.emptyList());
	}

	private AutoTTTrainGroupCreator(final InterfacciaOrario io, IDatiTipoCodice tipoCodice,
			Collection<Integer> famiglieFisse,
			Collection<TrainGroupsAggregation> tgaSpostabili,
			Collection<TrainGroupsAggregation> tgaOpzionali,
			Collection<IDTreno> treniSingoli) {
		this.io = io;
		this.famiglieCalcolo = new HashMap<>();
		this.idFamiglieTemporanee = new HashSet<>();

		// recupero gli ID delle famiglie (treni singoli + treni a tracciato fisso + aggregazioni all'interno)
		Set<Integer> setAllFamiglie = new HashSet<>();
		setAllFamiglie.addAll(famiglieFisse);
		Collection<Integer> famiglieTreniSingoli = creaFamigliePerTreniSingoli(treniSingoli);
		idFamiglieTemporanee.addAll(famiglieTreniSingoli);
		setAllFamiglie.addAll(famiglieTreniSingoli);

		Map<Integer, TrainGroupsAggregation> mapFamiglieTga = new HashMap<>();
		for (TrainGroupsAggregation tga : tgaSpostabili) {
			for (int idF : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())) {
				mapFamiglieTga.put(idF, tga);
			}
		}
		for (TrainGroupsAggregation tga : tgaOpzionali) {
			for (int idF : io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(tga.getTrainGroupsString())) {
				mapFamiglieTga.put(idF, tga);
			}
		}
		setAllFamiglie.addAll(mapFamiglieTga.keySet());

		// prendo tutti i percorsi delle famiglie, con i percorsi alternativi per le soste opzionali
		for (int idFamiglia : setAllFamiglie) {

			// recupero l'aggregazione di appartenenza, se presente
			String stationsString = null;
			// Only train groups taken from an aggregation can carry optional stations; a blank
			// station string counts as none.
			if (mapFamiglieTga.containsKey(idFamiglia)) {
				stationsString = mapFamiglieTga.get(idFamiglia).getStationsString();
				if (stationsString != null && stationsString.trim().isEmpty()) {
					stationsString = null;
				}
			}

			// recupero le stazioni all'interno della stringa
			Collection<Integer> localitaOptionalStop =
					(stationsString != null)
					? io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(
							mapFamiglieTga.get(idFamiglia).getStationsString(), tipoCodice)
					: Collections.EMPTY_LIST;

			// creo il percorso base senza considerare le eventuali soste opzionali
			AutoTTPercorsoFamiglia percorsoAutoTT =
					AutoTTPercorsoFamiglia.creaPercorsoDaTreno(io, io.getFamiglie().getPercorsoFamiglia(idFamiglia));
			Map<AutoTTPercorsoFamiglia, Pair<Integer, String>> percorsi = new HashMap<>();

			// A null base path stops the whole construction with an exception, so one train group
			// without a default platform at either end aborts every other group too.
			if (percorsoAutoTT == null) {
				throw new RuntimeException("Missing default platform in the first or last station of train group "
						+ io.getFamiglie().getDescrizioneFamiglia(idFamiglia));
			}
			percorsi.put(percorsoAutoTT, new Pair<>(idFamiglia, null)); // percorso base per piazzamento

			// Fixed groups keep only their base path; movable, optional and single-train groups
			// also get one path per combination of optional stops.
			if (!famiglieFisse.contains(idFamiglia)) { // se è fisso, non cerco percorsi ulteriori
				// creo percorsi alternativi considerando le soste opzionali
				for (Map.Entry<AutoTTPercorsoFamiglia, String> percorso
						: percorsoAutoTT.getPercorsiPerStopOpzionali(io, idFamiglia, localitaOptionalStop).entrySet()) {
					percorsi.put(percorso.getKey(), new Pair<>(idFamiglia, percorso.getValue()));
				}
			}

			// Each new path is kept only if no stored path already contains it. A path that
			// contains stored ones replaces them, so the map keeps only maximal paths. Equal paths
			// end up as one key in the map.
			for (AutoTTPercorsoFamiglia percorso : percorsi.keySet()) {

				// in ogni percorso prodotto riconosco se, nella lista di percorsi già definita, si trova un vecchio
				// percorso CONTENUTO o CONTENENTE il nuovo percorso; distinguo due casi:
				//    - nuovo CONTENUTO: salvo il vecchio calcolo
				//    - nuovo CONTENENTE: sostituisco i vecchi percorsi con quello nuovo
				// raccolgo queste informazioni per apportare poi le modifiche alla mappa separatamente dalla
				// scansione, poichè la struttura dati è una map ignoro percorsi uguali
				boolean isSottoinsieme = false;
				Set<AutoTTPercorsoFamiglia> sottoPercorsi = new HashSet<>();
				for (AutoTTPercorsoFamiglia percorsoMem : famiglieCalcolo.keySet()) {
					if (percorso.isContenutoInPercorso(percorsoMem)) {
						isSottoinsieme = true;
						// Once a containing path is found, sub-paths gathered so far are dropped
						// with the new path, so none of the stored paths are removed.
						break; // c'è almeno uno che lo include, non mi servono ulteriori controlli
					} else if (percorso.isContenentePercorso(percorsoMem)) {
						sottoPercorsi.add(percorsoMem);
					}
				}
				// Removals are done after the scan, so the key set is never modified while it is
				// being iterated.
				if (!isSottoinsieme) { // salvo il nuovo percorso, cancellando eventuali sottopercorsi salvati
					for (AutoTTPercorsoFamiglia sottoPercorso : sottoPercorsi) {
						famiglieCalcolo.remove(sottoPercorso);
					}
					famiglieCalcolo.put(percorso, percorsi.get(percorso));
				}
			}
		}
	}

	/**
	 * Crea le famiglie per i diversi percorsi nella stessa famiglia, anche in presenza di stop opzionali e
	 * pianificabili. Dovrà essere richiamata prima di {@see getIdFamiglieDaCalcolare}.
	 */
	public void creaFamiglieTemporanee() throws PermessiException, VincoloOrarioException {

		// creo le famiglie temporanee per i diversi percorsi
		Map<AutoTTPercorsoFamiglia, Integer> mapInserimenti = new HashMap<>();
		for (AutoTTPercorsoFamiglia percorso : famiglieCalcolo.keySet()) {
			// recupero l'id della famiglia originaria per cui sto calcolando questo percorso
			Pair<Integer, String> pairFamigliaNativa = famiglieCalcolo.get(percorso);
			int idNuovaFamiglia = io.getFamiglie().creaNuovaFamiglia();

			// cerco una descrizione non ancora usata aggiungendo un suffisso numerico
			int i = 1;
			String descFamiglia;
			do {
				descFamiglia = io.getFamiglie().getDescrizioneFamiglia(pairFamigliaNativa.getKey())
						+ "@" + (pairFamigliaNativa.getValue() == null ? "trackFix" : pairFamigliaNativa.getValue())
						+ (i == 1 ? "" : "_" + i);
				i++;
			} while (!io.getFamiglie().getIDFamigliaDaNumeroGlobMultiplo(descFamiglia).isEmpty());
			// A failed description is only printed; the group is still created with its path and
			// composition.
			try {
				io.getFamiglie().setDescrizioneFamiglia(idNuovaFamiglia, descFamiglia);
			} catch (NumeroTrenoDuplicatoException | IllegalTrainNumberException ntde) {
				// lascio stampato a video il nome della famiglia con problemi
				System.err.println("Cannot set train group description: " + descFamiglia);
			}

			// set the train group path
			io.getFamiglie().setPercorsoFamiglia(
					idNuovaFamiglia, percorso.toListDatiFamigliaPercorsoLocalita(io, idNuovaFamiglia,
							io.getFamiglie().getComposizioneFamiglia(pairFamigliaNativa.getKey())));
			// recupero e set la composizione della famiglia di riferimento
			io.getFamiglie().setComposizioneFamiglia(idNuovaFamiglia,
					io.getFamiglie().getComposizioneFamiglia(pairFamigliaNativa.getKey()));
			mapInserimenti.put(percorso, idNuovaFamiglia);
		}
		// The map is rewritten after the loop. Putting an existing key during the loop does not
		// change its structure, but the new values are kept apart from the ones being read. The
		// empty string marks the entry as already rewritten.
		for (AutoTTPercorsoFamiglia percorso : mapInserimenti.keySet()) {
			famiglieCalcolo.put(percorso, new Pair<>(mapInserimenti.get(percorso), ""));
		}
		// Registers the new groups so eliminaFamiglieTemporanee deletes them together with the
		// single-train groups.
		idFamiglieTemporanee.addAll(mapInserimenti.values());
	}

	/**
	 *
	 * @return la collezione contenente gli id delle famiglie da calcolare
	 */
	public Collection<Integer> getIdFamiglieDaCalcolare() {

		Set<Integer> famiglie = new HashSet<>();
		for (Pair<Integer, String> pair : famiglieCalcolo.values()) {
			famiglie.add(pair.getKey());
		}

		return famiglie;
	}

	/**
	 * Deletes every temporary group in one call and sets to null the entries that pointed to them.
	 * After this, getIdFamiglieDaCalcolare would hit a null pair.
	 */
	public void eliminaFamiglieTemporanee() throws PermessiException {

		if (idFamiglieTemporanee != null && !idFamiglieTemporanee.isEmpty()) {
			io.getFamiglie().eliminaFamiglie(idFamiglieTemporanee);
			for (AutoTTPercorsoFamiglia percorso : famiglieCalcolo.keySet()) {
				if (idFamiglieTemporanee.contains(famiglieCalcolo.get(percorso).getKey())) {
					famiglieCalcolo.put(percorso, null);
				}
			}
			idFamiglieTemporanee.clear();
		}
	}

	private Collection<Integer> creaFamigliePerTreniSingoli(Collection<IDTreno> idTreni) {
		// Trains that cannot be converted give null and are dropped, so the result can be shorter
		// than the input.
		return idTreni.stream().map(this::creaFamigliaPerTrenoSingolo).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Builds a train group with one course and no cycle time from a single train. Times become
	 * offsets from the first departure. Returns null when the name is invalid or already used,
	 * when the train has no composition, or when any setter throws.
	 */
	private Integer creaFamigliaPerTrenoSingolo(IDTreno idTreno) {
		// in questa funzione numero corse e cadenza sono sempre posti ai valori di default (rispettivamente 1 e 0)
		int cycleTime = 0;  // default cycle time
		int nCourses = 1;   // default number of courses

		// try get the new train group name from the original train number, skipping the train if the
		// name contains invalid characters
		String nuovoNomeFamiglia = "FamigliaDa" + io.getTreni().getNumeroTreno(idTreno);
		try {
			io.getNumeriTrenoHelper().checkInvalidCharsInTrainGroupDescription(nuovoNomeFamiglia);
		} catch (IllegalTrainNumberException ex) {
			return null;
		}

		Map<Integer, DatiArco> mapArchi = io.getInfrastruttura().mapArchi();

		// recupero la composizione del singolo treno e, se nulla, la escludo dal piazzamento
		List<IDatiCambioComposizioneTreno> ldcc = io.getTreni().getComposizioneTreno(idTreno, true);
		if (ldcc == null || ldcc.isEmpty()) {
			return null;
		}

		// recupero il percorso del singolo treno
		LinkedList<DatiPercorsoLocalita> ldpl = io.getTreni().getPercorso(idTreno);
		// The first stop must have a departure time, because unboxing a null departure fails here.
		// Example: departure 480 and arrival 510 at a later stop give an offset of 30.
		int oraPartenza = ldpl.getFirst().oraPartenza;

		// se esiste una famiglia con uguale nome la ignoro
		Integer idF = io.getFamiglie().getFamigliaDaDescrizione(nuovoNomeFamiglia);
		if (idF != null) {
			return null;
		}

		Integer idFamigliaNew = null;
		try {
			// creo la nuova famiglia ripulita dalle informazioni temporali
			io.getAzioniManager().iniziaGruppoAzioni();
			idFamigliaNew = io.getFamiglie().creaNuovaFamiglia();
			io.getFamiglie().setDescrizioneFamiglia(idFamigliaNew, nuovoNomeFamiglia);
			io.getFamiglie().setAllungamentiObbligatori(idFamigliaNew, true);
			// percorso
			LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = new LinkedList<>();
			for (DatiPercorsoLocalita dpl : ldpl) {
				DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
				dfpl.tipoPassaggio = dpl.tipoPassaggio;
				if (dpl.idBinarioPiazzamento != null) {
					dfpl.setPiazzamento1(dpl.idBinarioPiazzamento);
				}
				dfpl.idLocalita = dpl.idLocalita;
				if (dpl.oraArrivo == null) {
					dfpl.oraArrivo = null;
				} else {
					dfpl.oraArrivo = dpl.oraArrivo - oraPartenza;
				}
				if (dpl.oraPartenza == null) {
					dfpl.oraPartenza = null;
				} else {
					dfpl.oraPartenza = dpl.oraPartenza - oraPartenza;
				}
				dfpl.passaggio = dpl.passaggio;
				dfpl.tempoDiSostaAddizionale = dpl.tempoDiSostaAddizionale;
				dfpl.tempoDiSostaMinimo = dpl.tempoDiSostaMinimo;
				dfpl.tempoDiSostaSupplementare = dpl.tempoDiSostaSupplementare;
				dfpl.arrivoPubblicato
						= (dpl.arrivoPubblicato == null) ? null : dpl.arrivoPubblicato - oraPartenza;
				dfpl.partenzaPubblicata
						= (dpl.partenzaPubblicata == null) ? null : dpl.partenzaPubblicata - oraPartenza;
				dfpl.orarioInterpolato = dpl.orarioInterpolato;
				dfpl.tempoDiSostaMassimo = null;
				if (dpl.datiPercorsoArco != null) {
					DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
					dfpa.idArco = dpl.datiPercorsoArco.idArco;
					dfpa.passaggio = dpl.datiPercorsoArco.passaggio;
					dfpa.tempoPercorrenzaMinimo = dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
					dfpa.tempoPercorrenzaAddizionale = dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
					dfpa.tempoPercorrenzaSupplementare = dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
					dfpa.tempoPercorrenzaUlteriore = dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
					dfpa.setVelocitaImpostazione(dpl.datiPercorsoArco.getVelocitaImpostazione());
					// Inverse speeds and service codes copy the forward values, so the group has
					// the same values in both directions.
					dfpa.setVelocitaImpostazioneInversa(dpl.datiPercorsoArco.getVelocitaImpostazione());
					dfpa.setVelocitaMassima(dpl.datiPercorsoArco.getVelocitaMassima());
					dfpa.setVelocitaMassimaInversa(dpl.datiPercorsoArco.getVelocitaMassima());
					dfpa.setServiceCode(dpl.datiPercorsoArco.getServiceCode());
					dfpa.setServiceCodeInverso(dpl.datiPercorsoArco.getServiceCode());
					// cerco l'arco inverso: per località estreme se l'arco non ha linea, altrimenti per progressivo e uso
					Integer idLinea = mapArchi.get(dpl.datiPercorsoArco.idArco).idLinea;
					if (idLinea == null) {
						DatiArco arco1 = mapArchi.get(dpl.datiPercorsoArco.idArco);
						// When no line is set, the inverse arc is the one with swapped end
						// stations. If several arcs match, the last one found wins.
						for (DatiArco arco2 : mapArchi.values()) {
							if (arco1.idLocalitaProvenienza == arco2.idLocalitaDestinazione
									&& arco1.idLocalitaDestinazione == arco2.idLocalitaProvenienza) {
								dfpa.idArcoInverso = arco2.idArco;
							}
						}
					} else {
						DatiArco da = mapArchi.get(dpl.datiPercorsoArco.idArco);
						int progressivo = (da.progressivo == null) ? 0 : da.progressivo;
						IDatiArco.UsoArco usoArco = null;
						// With a line, the inverse arc has the same progressive number on the same
						// line and the mirrored use, DN↔IN or IC↔DC. Any other use, or a
						// progressive number of 0 or less, leaves no inverse arc.
						if (da.usoArco.equals(IDatiArco.UsoArco.DN)) {
							usoArco = IDatiArco.UsoArco.IN;
						}
						if (da.usoArco.equals(IDatiArco.UsoArco.IN)) {
							usoArco = IDatiArco.UsoArco.DN;
						}
						if (da.usoArco.equals(IDatiArco.UsoArco.IC)) {
							usoArco = IDatiArco.UsoArco.DC;
						}
						if (da.usoArco.equals(IDatiArco.UsoArco.DC)) {
							usoArco = IDatiArco.UsoArco.IC;
						}
						if (progressivo > 0 && usoArco != null) {
							for (DatiArco da2 : mapArchi.values()) {
								if (da2.progressivo != null
										&& da2.progressivo == progressivo
										&& da2.usoArco.equals(usoArco)
										&& da2.idLinea.intValue() == da.idLinea.intValue()) {
									dfpa.idArcoInverso = da2.idArco;
								}
							}
						}
					}
					dfpl.datiFamigliaPercorsoArco = dfpa;
				}
				ldfpl.add(dfpl);
			}
			io.getFamiglie().setPercorsoFamiglia(idFamigliaNew, ldfpl);
			// composizione
			if (ldcc != null && !ldcc.isEmpty()) {
				List<IDatiCambioComposizioneFamiglia> ldccf = new ArrayList<>();
				for (IDatiCambioComposizioneTreno dcct : ldcc) {
					ldccf.add(new DatiCambioComposizioneFamiglia(dcct.getDaPassaggio(), null, dcct.getComposizioneModel(),
							dcct.getRango(), dcct.getPesoTrailer(), dcct.getLunghezzaTrailer(), dcct.getPesoTotale(),
							dcct.getLunghezzaTotale(), dcct.getVelocitaMassima()));
				}
				io.getFamiglie().setComposizioneFamiglia(idFamigliaNew, ldccf);
			} else {
				io.getFamiglie().setComposizioneFamiglia(idFamigliaNew, io.getRotabili().getComposizioneDefault());
			}

			// parametri
			io.getFamiglie().setCategoriaFamiglia(idFamigliaNew, io.getTreni().getCategoriaTreno(idTreno));
			io.getFamiglie().setCadenzaFamiglia(idFamigliaNew, cycleTime);
			io.getFamiglie().setGestoreFamiglia(idFamigliaNew, io.getTreni().getGestoreTreno(idTreno));
			io.getFamiglie().setPartenzaPrimoTreno(idFamigliaNew, oraPartenza);
			io.getFamiglie().setCollezioneFamiglia(idFamigliaNew, io.getTreni().getCollezioneTreno(idTreno));
			io.getFamiglie().setColoreFamiglia(idFamigliaNew, io.getTreni().getColoreTreno(idTreno, false));
			io.getFamiglie().setNumeroCorse(idFamigliaNew, nCourses);

			// set train group periodicita (first one)
			LinkedList<DatiPeriodicitaTreno> ldpt = io.getTreni().getPeriodicitaTreno(idTreno);
			// Only the first periodicity of the train is copied, starting from course 1. Without a
			// service id the group gets no periodicity.
			if (ldpt != null && !ldpt.isEmpty()) {
				Integer idServizio = ldpt.getFirst().idServizio;
				if (idServizio != null) {
					// add a periodicita for the no-cadenzato train group
					LinkedList<DatiPeriodicitaFamiglia> ldpf = new LinkedList<>();
					DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
					dpf.daPassaggio = 1;
					dpf.idFamiglia = idFamigliaNew;
					dpf.idServizio = idServizio;
					ldpf.add(dpf);
					io.getFamiglie().setPeriodicitaFamiglia(ldpf);
				}
			}
			io.getAzioniManager().commitGruppoAzioni();
		} catch (VincoloOrarioException | PermessiException | NumeroTrenoDuplicatoException |
				IllegalTrainNumberException ex) {
			return null;
		}

		return idFamigliaNew;
	}
}
