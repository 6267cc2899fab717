/*
 * Reroutes one train group between two 1-based pass numbers onto the station-and-arc chain of a
 * BulkBulkRule, and also describes that stretch as text. apply first checks that the stretch ends
 * sit on the rule's origin and destination. If the rule chain visits the same stations at the same
 * passes, only arcs and track placements change. Otherwise the stretch is replaced through the
 * family reroute call, and old times, stop data, running times and interpolation flags are written
 * back on stations that appear once in both the old and the new stretch. The pass window is shared
 * state: apply moves passaggioFine to the end of the rerouted stretch, so later calls see the new
 * stretch.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BulkBulkRerouteTrainGroup {
	/**
	 * Key used for every family path lookup and family update in this class.
	 */
	private final Integer idGruppoTreno;
	/**
	 * 1-based pass number where the stretch starts; path list entries are read at index p - 1.
	 */
	private int passaggioInizio;
	/**
	 * 1-based pass number where the stretch ends, inclusive; apply overwrites it with the end of
	 * the rerouted stretch.
	 */
	private int passaggioFine;

	public BulkBulkRerouteTrainGroup(Integer idGruppoTreno, int passaggioInizio, int passaggioFine) {
		this.idGruppoTreno = idGruppoTreno;
		this.passaggioInizio = passaggioInizio;
		this.passaggioFine = passaggioFine;
	}

	public Integer getIdGruppoTreno() {
		return idGruppoTreno;
	}

	public int getPassaggioInizio() {
		return passaggioInizio;
	}

	public int getPassaggioFine() {
		return passaggioFine;
	}

	/**
	 * Returns true when the edge chain from firstEdge reaches, in order, the path's station at
	 * every pass strictly between start and end; the end station is not checked. For start 3 and
	 * end 6 it compares passes 4 and 5; with end equal to start + 1 the loop is skipped and the
	 * result is true without reading firstEdge.
	 */
	public boolean isLineReroutePossible(InterfacciaOrario io, BulkBulkRerouteEdge firstEdge) {
		BulkBulkRerouteEdge currentEdge = firstEdge;

		// Check percorso se e' semplice reroute
		for (int p = passaggioInizio + 1; p < passaggioFine; p++) {
			// Verifica passaggio successivo effettuato in stazione
			if (currentEdge == null || currentEdge.getProssimaStazioneReroute() == null
					|| currentEdge.getProssimaStazioneReroute().getIdLocalita() != io.getFamiglie()
							.getPercorsoFamiglia(idGruppoTreno).get(p - 1).idLocalita) {
				// A missing edge or station before the end pass means the chain is shorter than
				// the stretch.
				return false;
			}
			// The matched station's outgoing edge is then compared against the next pass.
			currentEdge = currentEdge.getProssimaStazioneReroute().getArcoUscente();
		}

		return true;
	}

	/**
	 * Builds one text line per pass from start to end inclusive, with pass type, track and station
	 * and, except on the last pass, the outgoing arc and its line.
	 */
	String getDescription(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		String description = "Train number " + io.getFamiglie().getPercorsoFamiglia(idGruppoTreno) + ":\n";

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno);
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			DatiFamigliaPercorsoLocalita dpl = percorso.get(p - 1);
			// The track comes from the rule's priority-train lookup for this pass, not from the
			// pass's own placements.
			Integer idBinario = BulkBulkRule.getIdBinarioPassaggioTrenoPrioritario(io, idGruppoTreno, p);
			String strBinario = "";
			if (idBinario == null) {
				strBinario = "-";
			} else {
				// A track wrapped in # was found for the pass although neither placement is set on
				// it; "-" means no track was found.
				if (dpl.getPiazzamento1() == null && dpl.getPiazzamento2() == null) {
					strBinario = "#";
				}
				strBinario += io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinario)
						.getDescrizione(tipoCodice);
				if (dpl.getPiazzamento1() == null && dpl.getPiazzamento2() == null) {
					strBinario += "#";
				}
			}
			description += "Pass " + p + " - Type " + dpl.tipoPassaggio.toCSV() + " - Track " + strBinario
					+ " - Station " + io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice);

			// The end pass has no outgoing arc inside the stretch, so the via part is skipped
			// there.
			if (p != passaggioFine) {
				DatiArco da = io.getInfrastruttura().mapArchi().get(dpl.datiFamigliaPercorsoArco.idArco);
				description += " -> via " + da.getDescrizione(tipoCodice);
				// Arcs without a line get only their own description.
				if (da.idLinea != null) {
					description += " (" + io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice)
							+ ")";
				}
			}
			description += "\n";
		}
		return description;
	}

	/**
	 * Applica le modifiche al train group, dunque reroute se necessario e
	 * impostazione piazzamenti corretti.
	 * 
	 * @return APPLIED: modifiche effettuate, NOT_NEEDED: nessuna modifica
	 *         necessaria, FAILED: localita' di inizio o fine non corrispondenti
	 *         alla regola
	 */
	ReroutingResult apply(BulkBulkRule rule, InterfacciaOrario io)
			throws PermessiException, VincoloOrarioException, RerouteException, ConflittoCorrispondenzeException {
		// Stays true only while the rule chain matches the current path pass by pass; in that case
		// only arcs and placements are changed instead of a full reroute.
		boolean isLineRerouteDoable = true;

		// Rule chain arcs in order; their count sets the new stretch end at passaggioInizio +
		// archiReroute.size().
		List<DatiArco> archiReroute = new ArrayList<>();

		// Stazione corrente del percorso della regola
		BulkBulkRerouteStation currentStation = rule.getLocalitaProvenienza();

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno);
		// Nothing has been written yet, so FAILED leaves the path as it was.
		if (percorso.get(passaggioInizio - 1).idLocalita != rule.getLocalitaProvenienza().getIdLocalita()
				|| percorso.get(passaggioFine - 1).idLocalita != rule.getLocalitaDestinazione().getIdLocalita()) {
			return ReroutingResult.FAILED;
		}

		int p = passaggioInizio;
		// Calcola la linea
		Map<Integer, BulkBulkRerouteDatiBinarioStazione> mapBinariDaImpostare = new HashMap<>();
		// Walks the rule chain from its origin with consecutive pass numbers from passaggioInizio,
		// so mapBinariDaImpostare gets one key per chain station, from passaggioInizio to
		// passaggioInizio + archiReroute.size().
		while (currentStation != null) {
			// Track data is stored before the location check, so the placement step has it
			// whichever branch is taken.
			mapBinariDaImpostare.put(p, currentStation.getDatiBinario());

			// The size checks come first, so get is never called past the end of the path. A chain
			// longer than the stretch, or a different station at the same pass, rules out the
			// simple change.
			if (p > passaggioFine || p > percorso.size() || io.getFamiglie().getPercorsoFamiglia(idGruppoTreno)
					.get(p - 1).idLocalita != currentStation.getIdLocalita()) {
				isLineRerouteDoable = false;
			}

			if (currentStation.getArcoUscente() == null) {
				currentStation = null;
			} else {
				// add edge to list
				archiReroute
						.add(io.getInfrastruttura().mapArchi().get(currentStation.getArcoUscente().getIdArco()));
				currentStation = currentStation.getArcoUscente().getProssimaStazioneReroute();
			}
			p++;
		}

		// A chain shorter than the stretch passes the station checks, so the arc count is compared
		// too; for example, start 2 and end 5 need exactly 3 arcs.
		if (archiReroute.size() != passaggioFine - passaggioInizio) {
			isLineRerouteDoable = false;
		}

		if (isLineRerouteDoable) {
			// Cambia archi di passaggio
			int nArchiModificati = 0;
			// Only passes whose arc differs are written, and the count tells whether anything
			// changed.
			for (p = passaggioInizio; p < passaggioFine; p++) {
				if (io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).datiFamigliaPercorsoArco.idArco != archiReroute
						.get(p - passaggioInizio).idArco) {
					io.getFamiglie().setArcoPassaggio(idGruppoTreno, p, archiReroute.get(p - passaggioInizio).idArco);
					nArchiModificati++;
				}
			}
			// On this branch the arc count equals passaggioFine - passaggioInizio, so the value
			// stays the same.
			passaggioFine = passaggioInizio + archiReroute.size();

			// Imposta piazzamenti treno
			boolean changesMade = impostaPiazzamentiTreno(io, idGruppoTreno, passaggioInizio, passaggioFine,
					mapBinariDaImpostare);
			// NOT_NEEDED only when no arc and no placement changed.
			return nArchiModificati == 0 && !changesMade ? ReroutingResult.NOT_NEEDED : ReroutingResult.APPLIED;
		}

		Set<Integer> setLocalitaPercorsoDestinazione = getLocalitaPercorsoDestinazioneRegola(rule);
		// Metto localita percorso originale nel 'nodo + precedente',
		// Faccio remove dalla mappa in face di inserimento se la localita' compare
		// piu' di una volta
		Set<Integer> multipleLocations = new HashSet<>();
		// Anchor that following interpolated or off-chain passes are attached to; null when they
		// belong to none.
		Integer lastIdLocalitaInserito = null;
		// Maps each anchor (a non-interpolated pass of the old stretch on a rule chain station,
		// seen once) to a list. The first entry is built from that pass, and the rest are the
		// interpolated or off-chain passes after it, up to the next anchor. Example: old stretch
		// A, X (interpolated), B gives A -> [A, X] and B -> [B].
		Map<Integer, List<DatiFamigliaPercorsoLocalita>> mapDatiPercorsoLocalitaOld = new HashMap<>();
		for (p = passaggioInizio; p <= passaggioFine; p++) {
			DatiFamigliaPercorsoLocalita dpl = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1);
			if (dpl.orarioInterpolato || !setLocalitaPercorsoDestinazione.contains(dpl.idLocalita)) {
				multipleLocations.add(dpl.idLocalita);
				mapDatiPercorsoLocalitaOld.remove(dpl.idLocalita);
				// This reset must come before the append: if this location was the current anchor,
				// it was just removed from the map and get would return null.
				if (Objects.equals(lastIdLocalitaInserito, dpl.idLocalita)) {
					lastIdLocalitaInserito = null;
				}
				if (lastIdLocalitaInserito != null) {
					// Attached to the current anchor so its running times can be summed later.
					mapDatiPercorsoLocalitaOld.get(lastIdLocalitaInserito).add(dpl);
				}
			} else if (!mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita)
					&& !multipleLocations.contains(dpl.idLocalita)) {
				// The first non-interpolated visit of a chain station becomes a new anchor.
				mapDatiPercorsoLocalitaOld.put(dpl.idLocalita, new ArrayList<>());
				mapDatiPercorsoLocalitaOld.get(dpl.idLocalita).add(new DatiFamigliaPercorsoLocalita(dpl));
				lastIdLocalitaInserito = dpl.idLocalita;
			} else {
				// On a second non-interpolated visit the location is dropped, and the passes after
				// it attach to no anchor.
				multipleLocations.add(dpl.idLocalita);
				mapDatiPercorsoLocalitaOld.remove(dpl.idLocalita);
				lastIdLocalitaInserito = null;
			}
		}

		boolean primoInterpolato = false;
		List<DatiFamigliaPercorsoLocalita> datiPercorsoLocalitaIniziali = new ArrayList<>();
		// Setta passaggio iniziale a non interpolato e salva i passaggi compresi tra
		// i non interpolati adiacenti
		if (passaggioInizio > 1
				&& io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(passaggioInizio - 1).orarioInterpolato) {
			// An interpolated start other than pass 1 is marked non-interpolated for the reroute;
			// afterwards the flag is set back and the previous non-interpolated pass is restored.
			io.getFamiglie().setOrarioInterpolato(idGruppoTreno, passaggioInizio, false);
			// PROBLEMA: sarebbe da verifica l'effettiva variazione di orario
			// interpolato
			primoInterpolato = true;
			// Saves passes from the previous non-interpolated pass up to, not including, the next
			// one. The list always holds the previous pass, since it lies before passaggioInizio,
			// and its first entry supplies the departure later.
			for (p = getPassaggioPrecedenteNonInterpolato(io, idGruppoTreno,
					passaggioInizio); p < getPassaggioSuccessivoNonInterpolato(io, idGruppoTreno,
							passaggioInizio); p++) {
				datiPercorsoLocalitaIniziali
						.add(io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1));
			}
		}

		// From here the stretch runs from passaggioInizio to passaggioInizio +
		// archiReroute.size(). Old pass numbers after the start no longer apply, so old data are
		// looked up by location.
		io.getFamiglie().reroute(idGruppoTreno, passaggioInizio, passaggioFine, archiReroute);

		// Poi passaggio originali, che erano interpolati ora possono essere settati
		// a non interpolati
		for (p = passaggioInizio; p <= passaggioInizio + archiReroute.size(); p++) {
			DatiFamigliaPercorsoLocalita dpl = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1);
			if (dpl.orarioInterpolato && mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita)) {
				if (isLocalitaUnicaTraPassaggi(io, dpl.idLocalita, passaggioInizio,
						passaggioInizio + archiReroute.size())) {
					DatiFamigliaPercorsoLocalita oldDpl = mapDatiPercorsoLocalitaOld.get(dpl.idLocalita)
							.get(0);
					io.getFamiglie().setOrarioInterpolato(idGruppoTreno, p,
							oldDpl.orarioInterpolato);
				}
			}
		}

		// Ripristina orari e imposta TDP corretti per i passaggi della reroute
		DatiFamigliaPercorsoLocalita prevDpl = null;
		// Restores each anchor that appears once in the new stretch, and sets running times on the
		// pass of the previously restored anchor.
		for (p = passaggioInizio; p <= passaggioInizio + archiReroute.size(); p++) {
			DatiFamigliaPercorsoLocalita dpl = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1);
			if (mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita)
					&& isLocalitaUnicaTraPassaggi(io, dpl.idLocalita, passaggioInizio,
							passaggioInizio + archiReroute.size())) {
				DatiFamigliaPercorsoLocalita oldDpl = mapDatiPercorsoLocalitaOld.get(dpl.idLocalita).get(0);
				// Old times rejected by isOrarioApplicabile are not written, and prevDpl is reset
				// so no running times are computed across this pass.
				if (isOrarioApplicabile(io, idGruppoTreno, p, oldDpl.oraArrivo, oldDpl.oraPartenza)) {
					ripristinaDpl(io, idGruppoTreno, p, oldDpl);
					if (prevDpl != null) {
						Integer tdpMin = null;
						Integer tdpAdd = null;
						Integer tdpUlt = null;
						Integer tdpSupp = null;

						// Sums each running-time component over the previous anchor's old list,
						// that is, the old arcs from it to the next anchor; a component stays null
						// while all its parts are null.
						for (DatiFamigliaPercorsoLocalita oldPrevDpl : mapDatiPercorsoLocalitaOld
								.get(prevDpl.idLocalita)) {
							tdpMin = somma(tdpMin, oldPrevDpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
							tdpAdd = somma(tdpAdd, oldPrevDpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
							tdpUlt = somma(tdpUlt, oldPrevDpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
							tdpSupp = somma(tdpSupp,
									oldPrevDpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
						}
						if (tdpMin != null || tdpAdd != null || tdpUlt != null || tdpSupp != null) {
							io.getFamiglie().setTDPMinimo(idGruppoTreno, prevDpl.passaggio, tdpMin);
							io.getFamiglie().setTDPAdd(idGruppoTreno, prevDpl.passaggio, tdpAdd);
							io.getFamiglie().setTDPUlt(idGruppoTreno, prevDpl.passaggio, tdpUlt);
							// The supplementary time takes the rest of the old gap, so the total
							// still runs from old departure to old arrival. For example, departure
							// 600, arrival 1500, minimum 700, additional 100 and further null give
							// 1500 - 600 - 700 - 100 - 0 = 100.
							io.getFamiglie().setTDPSupp(idGruppoTreno, prevDpl.passaggio, oldDpl.oraArrivo
									- mapDatiPercorsoLocalitaOld.get(prevDpl.idLocalita).get(0).oraPartenza - somma(tdpMin, 0)
									- somma(tdpAdd, 0) - somma(tdpUlt, 0));
						}
					}
					// Only restored anchors become prevDpl; passes that match no anchor leave it
					// unchanged.
					prevDpl = dpl;
				} else {
					prevDpl = null;
				}
			}
		}

		// Ripristina il passaggio non interpolato precedente e i suoi TDP
		if (primoInterpolato) {
			io.getFamiglie().setOrarioInterpolato(idGruppoTreno, passaggioInizio, true);
			int passaggioPrecedenteNonInterpolato = getPassaggioPrecedenteNonInterpolato(io, idGruppoTreno,
					passaggioInizio);
			// The first saved entry is the previous non-interpolated pass, so its old data go back
			// onto that pass.
			ripristinaDpl(io, idGruppoTreno, passaggioPrecedenteNonInterpolato, datiPercorsoLocalitaIniziali.get(0));
			Integer tdpMin = null;
			Integer tdpAdd = null;
			Integer tdpUlt = null;
			Integer tdpSupp = null;

			// Sums the running times of every saved pass, from the previous non-interpolated pass
			// up to the one before the next.
			for (DatiFamigliaPercorsoLocalita oldDpl : datiPercorsoLocalitaIniziali) {
				tdpMin = somma(tdpMin, oldDpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo);
				tdpAdd = somma(tdpAdd, oldDpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
				tdpUlt = somma(tdpUlt, oldDpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
				tdpSupp = somma(tdpSupp, oldDpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
			}
			io.getFamiglie().setTDPMinimo(idGruppoTreno, passaggioPrecedenteNonInterpolato, tdpMin);
			io.getFamiglie().setTDPAdd(idGruppoTreno, passaggioPrecedenteNonInterpolato, tdpAdd);
			io.getFamiglie().setTDPUlt(idGruppoTreno, passaggioPrecedenteNonInterpolato, tdpUlt);
			// The supplementary time fills the gap from the saved departure to the current arrival
			// at the next non-interpolated pass, minus the other summed components.
			io.getFamiglie().setTDPSupp(idGruppoTreno, passaggioPrecedenteNonInterpolato,
					io.getFamiglie().getPercorsoFamiglia(idGruppoTreno)
							.get(getPassaggioSuccessivoNonInterpolato(io, idGruppoTreno, passaggioInizio) - 1).oraArrivo
							- datiPercorsoLocalitaIniziali.get(0).oraPartenza - somma(tdpMin, 0) - somma(tdpAdd, 0)
							- somma(tdpUlt, 0));
		}

		// Must equal the last key of mapBinariDaImpostare, because impostaPiazzamentiTreno reads
		// an entry for every pass up to it.
		passaggioFine = passaggioInizio + archiReroute.size();
		impostaPiazzamentiTreno(io, idGruppoTreno, passaggioInizio, passaggioFine, mapBinariDaImpostare);
		return ReroutingResult.APPLIED;
	}

	/**
	 * Applies the rule's track to each pass of the stretch and reports whether anything changed. A
	 * default track clears both family placements and each train's placement at that pass. An
	 * explicit track sets both placements to its id where they differ. A non-default entry without
	 * track data leaves the pass as it is.
	 */
	private boolean impostaPiazzamentiTreno(InterfacciaOrario io, Integer idGruppoTreno, int passaggioInizio,
			int passaggioFine, Map<Integer, BulkBulkRerouteDatiBinarioStazione> mapBinariDaImpostare)
			throws PermessiException, VincoloOrarioException {
		boolean changesMade = false;
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			BulkBulkRerouteDatiBinarioStazione binario = mapBinariDaImpostare.get(p);
			if (binario.isDefault()) {
				DatiFamigliaPercorsoLocalita dfpl = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1);
				if (dfpl.getPiazzamento1() != null) {
					changesMade = true;
					// A PiazzamentoException on one train is ignored, so the other trains and the
					// family pass are still cleared.
					for (IDTreno idTreno : io.getFamiglie().getTreniFamiglia(idGruppoTreno)) {
						try {
							io.getTreni().setPiazzamento(idTreno, p, null);
						} catch (PiazzamentoException e) {
						}
					}
					dfpl.setPiazzamento1(null);
				}
				if (dfpl.getPiazzamento2() != null) {
					changesMade = true;
					for (IDTreno idTreno : io.getFamiglie().getTreniFamiglia(idGruppoTreno)) {
						try {
							io.getTreni().setPiazzamento(idTreno, p, null);
						} catch (PiazzamentoException e) {
						}
					}
					dfpl.setPiazzamento2(null);
				}
			} else {
				if (binario.getDatiBinario() != null) {
					if (!Objects.equals(binario.getDatiBinario().idBinario,
							io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).getPiazzamento1())) {
						changesMade = true;
						io.getFamiglie().setPiazzamentoFamiglia(idGruppoTreno, p, binario.getDatiBinario().idBinario,
								true);
					}
					if (!Objects.equals(binario.getDatiBinario().idBinario,
							io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).getPiazzamento2())) {
						changesMade = true;
						io.getFamiglie().setPiazzamentoFamiglia(idGruppoTreno, p, binario.getDatiBinario().idBinario,
								false);
					}
				}
			}
		}
		return changesMade;
	}

	/**
	 * Searches backward from passaggio - 1 down to pass 2 on the group field's path; pass 1 is
	 * returned when none is found, interpolated or not. For example, with passes 2 to 4
	 * interpolated and passaggio 5, the result is 1.
	 */
	private int getPassaggioPrecedenteNonInterpolato(InterfacciaOrario io, Integer idTreno, int passaggio) {
		for (int p = passaggio - 1; p > 1; p--) {
			if (!io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).orarioInterpolato) {
				return p;
			}
		}
		return 1;
	}

	/**
	 * Searches forward from passaggio + 1 up to the pass before the last; the path size, that is
	 * the last pass number, is returned when none is found.
	 */
	private int getPassaggioSuccessivoNonInterpolato(InterfacciaOrario io, Integer idTreno, int passaggio) {
		for (int p = passaggio + 1; p < io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).size(); p++) {
			if (!io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).orarioInterpolato) {
				return p;
			}
		}
		return io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).size();
	}

	/**
	 * Writes an old pass's data onto pass p: pass type, stop times, both placements, published
	 * flags and, only when present, arrival and departure. Null placements are passed on as -1.
	 */
	private void ripristinaDpl(InterfacciaOrario io, Integer idTreno, int p,
			DatiFamigliaPercorsoLocalita oldDpl) throws PermessiException, VincoloOrarioException {
		io.getFamiglie().setTipoPassaggio(idTreno, p, oldDpl.tipoPassaggio);
		if (oldDpl.oraArrivo != null) {
			io.getFamiglie().setOraArrivo(idTreno, p, oldDpl.oraArrivo, false);
		}
		if (oldDpl.oraPartenza != null) {
			io.getFamiglie().setOraPartenza(idTreno, p, oldDpl.oraPartenza, false);
		}
		io.getFamiglie().setTDSMinimo(idTreno, p, oldDpl.tempoDiSostaMinimo);
		io.getFamiglie().setTDSAdd(idTreno, p, oldDpl.tempoDiSostaAddizionale);
		io.getFamiglie().setTDSSupp(idTreno, p, oldDpl.tempoDiSostaSupplementare);
		io.getFamiglie().setPiazzamentoFamiglia(idTreno, p, getPiazzamento1(oldDpl), true);
		io.getFamiglie().setPiazzamentoFamiglia(idTreno, p, getPiazzamento2(oldDpl), false);
		io.getFamiglie().setPartenzaPubblicata(idTreno, p, oldDpl.partenzaPubblicata);
		io.getFamiglie().setArrivoPubblicato(idTreno, p, oldDpl.arrivoPubblicato);
	}

	/**
	 * Turns a null first placement into -1 for setPiazzamentoFamiglia.
	 */
	private int getPiazzamento1(DatiFamigliaPercorsoLocalita dpl) {
		if (dpl.getPiazzamento1() != null) {
			return dpl.getPiazzamento1();
		} else {
			return -1;
		}
	}

	/**
	 * Turns a null second placement into -1 for setPiazzamentoFamiglia.
	 */
	private int getPiazzamento2(DatiFamigliaPercorsoLocalita dpl) {
		if (dpl.getPiazzamento2() != null) {
			return dpl.getPiazzamento2();
		} else {
			return -1;
		}
	}

	/**
	 * Sum that accepts nulls: null when both are null, otherwise the non-null values added. For
	 * example, somma(null, 5) is 5 and somma(3, 4) is 7, and somma(x, 0) turns a null into 0.
	 */
	private Integer somma(Integer n1, Integer n2) {
		if (n1 == null) {
			return n2;
		}
		if (n2 == null) {
			return n1;
		}
		return n1+n2;
	}

	/**
	 * True only when the location occurs exactly once among passes passaggioInizio to
	 * passaggioFine inclusive; none gives false, and a second hit returns false at once.
	 */
	private boolean isLocalitaUnicaTraPassaggi(InterfacciaOrario io, int idLocalita, int passaggioInizio,
			int passaggioFine) {
		int count = 0;
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			if (io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(p - 1).idLocalita == idLocalita) {
				count++;
				if (count > 1) {
					return false;
				}
			}
		}
		return count == 1;
	}

	/**
	 * Accepts an arrival and departure pair only if it fits the pass position. Both null fails, a
	 * missing arrival is allowed only at pass 1, a missing departure only at the last pass, and
	 * departure may not come before arrival; for example, arrival 500 and departure 480 fail.
	 */
	private boolean isOrarioApplicabile(InterfacciaOrario io, Integer idTreno, int passaggio, Integer oraArrivo,
			Integer oraPartenza) {
		if (oraArrivo == null && oraPartenza == null) {
			return false;
		}
		if (oraArrivo == null && passaggio != 1) {
			return false;
		}
		if (oraArrivo != null && oraPartenza != null && oraPartenza < oraArrivo) {
			return false;
		}
		List<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idTreno);
		if (oraPartenza == null && passaggio != percorso.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Collects the location id of each station on the rule chain, from the origin along outgoing
	 * arcs until a station has none.
	 */
	private Set<Integer> getLocalitaPercorsoDestinazioneRegola(BulkBulkRule rule) {
		Set<Integer> setLoc = new HashSet<>();
		for (BulkBulkRerouteStation stat = rule
				.getLocalitaProvenienza(); stat != null; stat = stat.getArcoUscente() == null ? null
						: stat.getArcoUscente().getProssimaStazioneReroute()) {
			setLoc.add(stat.getIdLocalita());
		}

		return setLoc;
	}
}
