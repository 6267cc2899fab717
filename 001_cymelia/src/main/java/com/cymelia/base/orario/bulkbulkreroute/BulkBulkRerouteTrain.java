/*
 * Reroutes one train between two of its passes onto the station-and-arc chain of a BulkBulkRule,
 * and describes that stretch as text. Passes are numbered from 1, and pass p is element p - 1 of
 * the path. apply first checks that the train's passes at both ends match the rule's origin and
 * destination. If the chain visits the same stations at the same passes, it only rewrites the
 * arcs, on the train or on its family. Otherwise it calls the timetable's reroute and copies back
 * old times, dwell times and running times for stations kept once. In both cases it then applies
 * the rule's track placements and moves passaggioFine to the new end pass.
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
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BulkBulkRerouteTrain {

	private final IDTreno idTreno;
	/**
	 * Only passaggioFine is reassigned, by apply, so after a successful apply it holds the last
	 * pass of the rerouted stretch.
	 */
	private int passaggioInizio;
	private int passaggioFine;
	
	public BulkBulkRerouteTrain(IDTreno idTreno, int passaggioInizio, int passaggioFine) {
		super();
		this.idTreno = idTreno;
		this.passaggioInizio = passaggioInizio;
		this.passaggioFine = passaggioFine;
	}
	
	public IDTreno getIdTreno() {
		return idTreno;
	}

	public int getPassaggioInizio() {
		return passaggioInizio;
	}

	public int getPassaggioFine() {
		return passaggioFine;
	}
	
	/**
	 * Follows the edge chain from firstEdge and requires each station reached to equal the train's
	 * station at the matching intermediate pass. It returns false as soon as the chain ends early.
	 * The end passes themselves are not compared, so with passaggioFine = passaggioInizio + 1 the
	 * loop is empty and the result is true.
	 */
	public boolean isLineReroutePossible(InterfacciaOrario io, BulkBulkRerouteEdge firstEdge) {
		BulkBulkRerouteEdge currentEdge = firstEdge;
		for (int p = passaggioInizio + 1; p < passaggioFine; p++) {
			if (currentEdge == null ||
					currentEdge.getProssimaStazioneReroute() == null ||
					currentEdge.getProssimaStazioneReroute().getIdLocalita() != 
					io.getTreni().getPercorso(idTreno).get(p - 1).idLocalita) {
				return false;
			}
			currentEdge = currentEdge.getProssimaStazioneReroute().getArcoUscente();
		}
		return true;
	}

	/**
	 * Lists passes passaggioInizio to passaggioFine inclusive, one line each; every line but the
	 * last also names the outgoing arc and, when it has one, its line. The track shows '-' when
	 * the rule helper finds no track for the pass, and is wrapped in '#' when the pass has no
	 * placement of its own.
	 */
	String getDescription(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		String str = "Train number " + io.getTreni().getNumeroTreno(idTreno) + ":\n";
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			DatiPercorsoLocalita dpl = percorso.get(p - 1);
			Integer idBinario = BulkBulkRule.getIdBinarioPassaggioTrenoPrioritario(io, idTreno, p);
			String strBinario = "";
			if (idBinario == null) {
				strBinario = "-";
			} else {
				if (dpl.idBinarioPiazzamento == null) {
					strBinario = "#";
				}
				strBinario += io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinario).getDescrizione(tipoCodice);
				if (dpl.idBinarioPiazzamento == null) {
					strBinario += "#";
				}
			}
			str += "Pass " + p + " - Type " + dpl.tipoPassaggio.toCSV() + " - Track " + strBinario + " - Station " + 
					io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice);
					if (p != passaggioFine) {
						DatiArco da = io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco);
						str += " -> via " + da.getDescrizione(tipoCodice);
						if (da.idLinea != null) {
							str += " (" + io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice) + ")";
						}
					}
			str += "\n";
		}
		return str;
	}
	
	/**
	 * @return NOT_NEEDED se non ha applicato nulla; APPLIED se ha applicato qualcosa; FAILED se il reroute non è stato eseguito.
	 */
	ReroutingResult apply(BulkBulkRule rule, InterfacciaOrario io) throws PermessiException, VincoloOrarioException, RerouteException, ConflittoCorrispondenzeException {
		boolean isLineRerouteDoable = true;
		List<DatiArco> archiReroute = new ArrayList<>();
		BulkBulkRerouteStation currentStation = rule.getLocalitaProvenienza();
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
		// Both ends must match before anything is changed; a mismatch returns FAILED with the
		// train untouched.
		if (percorso.get(passaggioInizio - 1).idLocalita != rule.getLocalitaProvenienza().getIdLocalita() ||
				percorso.get(passaggioFine - 1).idLocalita != rule.getLocalitaDestinazione().getIdLocalita()) {
			return ReroutingResult.FAILED;
		}
		int p = passaggioInizio;
		Map<Integer, BulkBulkRerouteDatiBinarioStazione> mapBinariDaImpostare = new HashMap<>();
		// Walks the rule's chain from the origin, pairing its k-th station with pass
		// passaggioInizio + k. Every station gets a track entry, so the map covers passes
		// passaggioInizio to passaggioInizio + archiReroute.size(), exactly the range
		// impostaPiazzamentiTreno later reads.
		while (currentStation != null) {
			mapBinariDaImpostare.put(p, currentStation.getDatiBinario());
			// A station beyond the old end pass, past the path, or differing from the train's
			// station at that pass rules out the arc-only change. The size test comes before get,
			// so a longer chain cannot index past the path.
			if (p > passaggioFine || 
					p > percorso.size() ||
					io.getTreni().getPercorso(idTreno).get(p - 1).idLocalita != currentStation.getIdLocalita()) {
				isLineRerouteDoable = false;
			}
			if (currentStation.getArcoUscente() == null) {
				currentStation = null;
			} else {
				archiReroute.add(io.getInfrastruttura().mapArchi().get(currentStation.getArcoUscente().getIdArco()));
				currentStation = currentStation.getArcoUscente().getProssimaStazioneReroute();
			}
			p++;
		}
		// A chain whose length differs from the old stretch also needs a full reroute; for
		// example, 3 arcs against passes 5 to 7, which span 2.
		if (archiReroute.size() != passaggioFine - passaggioInizio) {
			isLineRerouteDoable = false;
		}
		if (isLineRerouteDoable) {
			int nArchiModificati = 0;
			// For a train in a family the arcs live on the family path, so each train pass is
			// mapped to its family pass number before comparing and setting.
			if (idTreno.getIDFamiglia() == null) {
				for (p = passaggioInizio; p < passaggioFine; p++) {
					if (io.getTreni().getPercorso(idTreno).get(p - 1).datiPercorsoArco.idArco != archiReroute.get(p - passaggioInizio).idArco) {
						io.getTreni().modificaArcoPassaggio(idTreno, p, archiReroute.get(p - passaggioInizio).idArco);
						nArchiModificati++;
					}
				}
			} else {
				for (p = passaggioInizio; p < passaggioFine; p++) {
					int pf = io.getTreni().getPassaggioFamigliaDaPassaggioTreno(idTreno, p);
					if (io.getFamiglie().getPercorsoFamiglia(idTreno.getIDFamiglia()).get(pf - 1).datiFamigliaPercorsoArco.idArco != 
							archiReroute.get(p - passaggioInizio).idArco) {
						io.getFamiglie().setArcoPassaggio(idTreno.getIDFamiglia(), pf, 
								archiReroute.get(p - passaggioInizio).idArco);
						nArchiModificati++;
					}
				}
			}
			// In this branch archiReroute.size() already equals the old span, so passaggioFine
			// keeps its value.
			passaggioFine = passaggioInizio + archiReroute.size();
			boolean changesMade = impostaPiazzamentiTreno(io, idTreno, passaggioInizio, passaggioFine, mapBinariDaImpostare);
			// NOT_NEEDED only when no arc differed and no placement had to change.
			return nArchiModificati == 0 && ! changesMade ? ReroutingResult.NOT_NEEDED : ReroutingResult.APPLIED;
		} else {
			// Maps each old station that is on the rule's chain, occurs once in the old stretch
			// and is not interpolated. Its list holds a copy of its own pass, then the
			// interpolated or off-chain passes after it, up to the next such station. For example,
			// old A, X (off chain), B gives A: [A, X] and B: [B]. Summing a list's arc times later
			// gives the old running time to the next kept station. Stations seen twice are dropped
			// and remembered in multipleLocations, so a later visit cannot add them back.
			Set<Integer> setLocalitaPercorsoDestinazione = getLocalitaPercorsoDestinazioneRegola(rule);
			Set<Integer> multipleLocations = new HashSet<>();
			Integer lastIdLocalitaInserito = null;
			Map<Integer, List<DatiPercorsoLocalita>> mapDatiPercorsoLocalitaOld = new HashMap<>();
			for (p = passaggioInizio; p <= passaggioFine; p++) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p - 1);
				if (dpl.orarioInterpolato || (! setLocalitaPercorsoDestinazione.contains(dpl.idLocalita))) {
					multipleLocations.add(dpl.idLocalita);
					mapDatiPercorsoLocalitaOld.remove(dpl.idLocalita);
					// An interpolated pass at the station just inserted drops that station, so
					// nothing more is appended until the next kept station.
					if (Objects.equals(lastIdLocalitaInserito, dpl.idLocalita)) {
						lastIdLocalitaInserito = null;
					}
					if (lastIdLocalitaInserito != null) {
						mapDatiPercorsoLocalitaOld.get(lastIdLocalitaInserito).add(new DatiPercorsoLocalita(dpl));
					}
				} else {
					if (mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita) || multipleLocations.contains(dpl.idLocalita)) {
						multipleLocations.add(dpl.idLocalita);
						mapDatiPercorsoLocalitaOld.remove(dpl.idLocalita);
						lastIdLocalitaInserito = null;
					} else {
						mapDatiPercorsoLocalitaOld.put(dpl.idLocalita, new ArrayList<>());
						mapDatiPercorsoLocalitaOld.get(dpl.idLocalita).add(new DatiPercorsoLocalita(dpl));
						lastIdLocalitaInserito = dpl.idLocalita;
					}
				}
			}
			// When the stretch starts on an interpolated pass, that pass is briefly made explicit.
			// The passes from the previous explicit pass up to, but not including, the next
			// explicit one are saved, so the timing across the start can be rebuilt after the
			// reroute.
			boolean primoInterpolato = false;
			List<DatiPercorsoLocalita> datiPercorsoLocalitaIniziali = new ArrayList<>();
			if (passaggioInizio > 1 && io.getTreni().getPercorso(idTreno).get(passaggioInizio - 1).orarioInterpolato) {
				io.getTreni().setOrarioInterpolato(idTreno, passaggioInizio, false);
				primoInterpolato = true;
				for (p = getPassaggioPrecedenteNonInterpolato(io, idTreno, passaggioInizio); 
						p < getPassaggioSuccessivoNonInterpolato(io, idTreno, passaggioInizio); p++) {
					datiPercorsoLocalitaIniziali.add(new DatiPercorsoLocalita(io.getTreni().getPercorso(idTreno).get(p - 1)));
				}
			}
			// From here pass numbers follow the new path, whose stretch ends at passaggioInizio +
			// archiReroute.size(); old data survives only in the copies taken above.
			io.getTreni().reroute(idTreno, passaggioInizio, passaggioFine, archiReroute);
			for (p = passaggioInizio; p <= passaggioInizio + archiReroute.size(); p++) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p - 1);
				// Interpolation flags are restored first, and only on passes whose station is kept
				// and appears once on the new stretch.
				if (dpl.orarioInterpolato && 
						mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita) && 
						isLocalitaUnicaTraPassaggi(io, dpl.idLocalita, passaggioInizio, passaggioInizio + archiReroute.size())) {
					DatiPercorsoLocalita oldDpl = mapDatiPercorsoLocalitaOld.get(dpl.idLocalita).get(0);
					io.getTreni().setOrarioInterpolato(idTreno, p, oldDpl.orarioInterpolato);
				}
			}
			DatiPercorsoLocalita prevDpl = null;
			// Restores each kept station that occurs once on the new stretch and whose old times
			// pass isOrarioApplicabile, then rebuilds the arc leaving the previous restored
			// station. A station whose times cannot be applied clears prevDpl, so no arc is
			// rebuilt across it.
			for (p = passaggioInizio; p <= passaggioInizio + archiReroute.size(); p++) {
				DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p - 1);
				if (mapDatiPercorsoLocalitaOld.containsKey(dpl.idLocalita) && isLocalitaUnicaTraPassaggi(io, dpl.idLocalita, passaggioInizio, passaggioInizio + archiReroute.size())) {
					DatiPercorsoLocalita oldDpl = mapDatiPercorsoLocalitaOld.get(dpl.idLocalita).get(0);
					if (isOrarioApplicabile(io, idTreno, p, oldDpl.oraArrivo, oldDpl.oraPartenza)) {
						ripristinaDpl(io, idTreno, p, oldDpl);
						if (prevDpl != null) {
							Integer tdpMin = null;
							Integer tdpAdd = null;
							Integer tdpUlt = null;
							Integer tdpSupp = null;
							for (DatiPercorsoLocalita oldPrevDpl: mapDatiPercorsoLocalitaOld.get(prevDpl.idLocalita)) {
								tdpMin = somma(tdpMin, oldPrevDpl.datiPercorsoArco.tempoPercorrenzaMinimo);
								tdpAdd = somma(tdpAdd, oldPrevDpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
								tdpUlt = somma(tdpUlt, oldPrevDpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
								tdpSupp = somma(tdpSupp, oldPrevDpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
							}
							// Each part is the sum over the previous station's saved passes. The
							// supplement is the old arrival here minus the old departure there
							// minus the other three parts, so the four add up to the old gap.
							// Example: departure 600, arrival 720, minimum 100, additional 10,
							// further null gives 720 - 600 - 100 - 10 - 0 = 10.
							if (tdpMin != null || tdpAdd != null || tdpUlt != null || tdpSupp != null) {
								io.getTreni().setTDPMinimo(idTreno, prevDpl.passaggio, tdpMin, true);
								io.getTreni().setTDPAdd(idTreno, prevDpl.passaggio, tdpAdd, true);
								io.getTreni().setTDPUlt(idTreno, prevDpl.passaggio, tdpUlt, true);
								io.getTreni().setTDPSupp(idTreno, prevDpl.passaggio, oldDpl.oraArrivo - mapDatiPercorsoLocalitaOld.get(prevDpl.idLocalita).get(0).oraPartenza - somma(tdpMin, 0) - somma(tdpAdd, 0) - somma(tdpUlt, 0), true);
							}
						}
						prevDpl = dpl;
					} else {
						prevDpl = null;
					}
				}
			}
			// Puts the start pass back to interpolated and restores the previous explicit pass
			// from its saved copy. That pass gets the summed running times of the saved passes,
			// with the supplement fitted to the gap up to the arrival at the next explicit pass.
			if (primoInterpolato) {
				io.getTreni().setOrarioInterpolato(idTreno, passaggioInizio, true);
				int passaggioPrecedenteNonInterpolato = getPassaggioPrecedenteNonInterpolato(io, idTreno, passaggioInizio);
				ripristinaDpl(io, idTreno, passaggioPrecedenteNonInterpolato, datiPercorsoLocalitaIniziali.get(0));
				Integer tdpMin = null;
				Integer tdpAdd = null;
				Integer tdpUlt = null;
				Integer tdpSupp = null;
				for (DatiPercorsoLocalita oldDpl : datiPercorsoLocalitaIniziali) {
					tdpMin = somma(tdpMin, oldDpl.datiPercorsoArco.tempoPercorrenzaMinimo);
					tdpAdd = somma(tdpAdd, oldDpl.datiPercorsoArco.tempoPercorrenzaAddizionale);
					tdpUlt = somma(tdpUlt, oldDpl.datiPercorsoArco.tempoPercorrenzaUlteriore);
					tdpSupp = somma(tdpSupp, oldDpl.datiPercorsoArco.tempoPercorrenzaSupplementare);
				}
				io.getTreni().setTDPMinimo(idTreno, passaggioPrecedenteNonInterpolato, tdpMin, true);
				io.getTreni().setTDPAdd(idTreno, passaggioPrecedenteNonInterpolato, tdpAdd, true);
				io.getTreni().setTDPUlt(idTreno, passaggioPrecedenteNonInterpolato, tdpUlt, true);
				io.getTreni().setTDPSupp(idTreno, passaggioPrecedenteNonInterpolato, 
						io.getTreni().getPercorso(idTreno).get(getPassaggioSuccessivoNonInterpolato(io, idTreno, passaggioInizio) - 1).oraArrivo - 
						datiPercorsoLocalitaIniziali.get(0).oraPartenza - somma(tdpMin, 0) - somma(tdpAdd, 0) - somma(tdpUlt, 0), true);
			}
			passaggioFine = passaggioInizio + archiReroute.size(); // dopo il reroute il passaggio di fine potrebbe variare
			impostaPiazzamentiTreno(io, idTreno, passaggioInizio, passaggioFine, mapBinariDaImpostare);
			// The full reroute reports APPLIED whatever the placements did.
			return ReroutingResult.APPLIED;
		}
	}

	/**
	 * Clears the placement where the rule's track is default, and sets it where a track is given
	 * and differs. A non-default entry without track data leaves the pass alone. A rejected
	 * placement is ignored but still counts as a change, because the flag is set before the
	 * attempt.
	 */
	private boolean impostaPiazzamentiTreno(InterfacciaOrario io, IDTreno idTreno, int passaggioInizio,
			int passaggioFine, Map<Integer, BulkBulkRerouteDatiBinarioStazione> mapBinariDaImpostare) throws PermessiException {
		boolean changesMade = false;
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			BulkBulkRerouteDatiBinarioStazione binario = mapBinariDaImpostare.get(p);
			if (binario.isDefault()) {
				if (io.getTreni().getPercorso(idTreno).get(p - 1).idBinarioPiazzamento != null) {
					changesMade = true;
					try {
						io.getTreni().setPiazzamento(idTreno, p, null);
					} catch (PiazzamentoException e) {
						// nulla da fare.
					}
				}
			} else {
				if (binario.getDatiBinario() != null &&
				    ! Objects.equals(io.getTreni().getPercorso(idTreno).get(p - 1).idBinarioPiazzamento, binario.getDatiBinario().idBinario)) {
					changesMade = true;
					try {
						io.getTreni().setPiazzamento(idTreno, p, binario.getDatiBinario().idBinario);
					} catch (PiazzamentoException e) {
						// nulla da fare.
					}
				}
			}
		}
		return changesMade;
	}

	/**
	 * Scans back from passaggio - 1 but never tests pass 1, which is returned when every pass from
	 * 2 to passaggio - 1 is interpolated. It reads the path of this object's train.
	 */
	private int getPassaggioPrecedenteNonInterpolato(InterfacciaOrario io, IDTreno idt, int passaggio) {
		for (int p = passaggio - 1; p > 1; p--) {
			if (! io.getTreni().getPercorso(idTreno).get(p - 1).orarioInterpolato) {
				return p;
			}
		}
		return 1;
	}

	/**
	 * Scans forward but stops before the last pass, returning the path size, that is the last
	 * pass, when no explicit pass comes earlier.
	 */
	private int getPassaggioSuccessivoNonInterpolato(InterfacciaOrario io, IDTreno idt, int passaggio) {
		for (int p = passaggio + 1; p < io.getTreni().getPercorso(idTreno).size(); p++) {
			if (! io.getTreni().getPercorso(idTreno).get(p - 1).orarioInterpolato) {
				return p;
			}
		}
		return io.getTreni().getPercorso(idTreno).size();
	}

	/**
	 * Writes a saved pass back onto pass p. A null arrival or departure is skipped, so the current
	 * time stays. Dwell times, placement and published flags are copied as they are, and a
	 * rejected placement is ignored.
	 */
	private void ripristinaDpl(InterfacciaOrario io, IDTreno idTreno, int p, DatiPercorsoLocalita oldDpl) throws PermessiException {
		io.getTreni().setTipoPassaggio(idTreno, p, oldDpl.tipoPassaggio, true);
		if (oldDpl.oraArrivo != null) {
			io.getTreni().setOraArrivo(idTreno, p, true, oldDpl.oraArrivo);
		}
		if (oldDpl.oraPartenza != null) {
			io.getTreni().setOraPartenza(idTreno, p, true, oldDpl.oraPartenza);
		}
		io.getTreni().setTDSMinimo(idTreno, p, oldDpl.tempoDiSostaMinimo, true);
		io.getTreni().setTDSAdd(idTreno, p, oldDpl.tempoDiSostaAddizionale, true);
		io.getTreni().setTDSSupp(idTreno, p, oldDpl.tempoDiSostaSupplementare, true);
		try {
			io.getTreni().setPiazzamento(idTreno, p, oldDpl.idBinarioPiazzamento);
		} catch (PiazzamentoException e) {
			// nulla da fare.
		}
		io.getTreni().setPartenzaPubblicata(idTreno, p, oldDpl.partenzaPubblicata);
		io.getTreni().setArrivoPubblicato(idTreno, p, oldDpl.arrivoPubblicato);
	}

	/**
	 * Adds with null meaning no value: somma(null, 5) is 5, somma(null, null) stays null, and
	 * somma(x, 0) turns a null part into 0 for the subtractions in apply.
	 */
	private Integer somma(Integer n1, Integer n2) {
		if (n1 == null) {
			return n2;
		}
		if (n2 == null) { 
			return n1;
		}
		return n1 + n2;
	}

	/**
	 * True only when idLocalita occurs exactly once among the passes, both ends included; zero or
	 * two visits both give false, so old data is never restored onto a station visited twice.
	 */
	private boolean isLocalitaUnicaTraPassaggi(InterfacciaOrario io, int idLocalita, int passaggioInizio,
			int passaggioFine) {
		int count = 0;
		for (int p = passaggioInizio; p <= passaggioFine; p++) {
			if (io.getTreni().getPercorso(idTreno).get(p - 1).idLocalita == idLocalita) {
				count++;
				if (count > 1) {
					return false;
				}
			}
		}
		return count == 1;
	}

	/**
	 * Rejects saved times that cannot stand at pass p of the new path: no times at all, no arrival
	 * except at pass 1, departure earlier than arrival, or no departure except at the last pass.
	 * Example: arrival null with departure 480 passes only at p = 1.
	 */
	private boolean isOrarioApplicabile(InterfacciaOrario io, IDTreno idTreno, int p, Integer oraArrivo, Integer oraPartenza) {
		if (oraArrivo == null && oraPartenza == null) {
			return false;
		}
		if (oraArrivo == null && p != 1) {
			return false;
		}
		if (oraArrivo != null && oraPartenza != null && oraPartenza < oraArrivo) {
			return false;
		}
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
		if (oraPartenza == null && p != percorso.size()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Station ids along the rule's chain, from the origin to the station with no outgoing arc;
	 * apply uses it to tell which old passes lie on the new route.
	 */
	private Set<Integer> getLocalitaPercorsoDestinazioneRegola(BulkBulkRule rule) {
		Set<Integer> setLoc = new HashSet<>();
		BulkBulkRerouteStation stat = rule.getLocalitaProvenienza();
		while (stat != null) {
			setLoc.add(stat.getIdLocalita());
			stat = stat.getArcoUscente() == null ? null : stat.getArcoUscente().getProssimaStazioneReroute();
		}
		return setLoc;
	}

}
