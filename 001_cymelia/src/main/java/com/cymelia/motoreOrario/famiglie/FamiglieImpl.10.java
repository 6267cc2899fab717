package com.cymelia.motoreOrario.famiglie;

import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.UtilitaArrotondamento;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class FamiglieImpl implements Famiglie {

	private final InterfacciaOrarioImpl io;

	/**
	 * Imposta l'orario di arrivo o di partenza di un passaggio senza estendere i tempi di percorrenza:
	 * la differenza viene assorbita ridistribuendo i supplementi di percorrenza sugli archi vicini,
	 * fino al primo passaggio non interpolato prima e dopo.
	 * @param idFamiglia
	 * @param passaggio
	 * @param nuovoOrario
	 * @param isOrarioArrivo
	 */
	private void setOrarioSenzaEstensioneTempoPercorrenzaFixPrimaDopo(int idFamiglia, int passaggio, int nuovoOrario, boolean isOrarioArrivo){

		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		DatiFamigliaPercorsoArco dfpa = dfpl.datiFamigliaPercorsoArco;
		if (dfpa != null && dfpa.tempoPercorrenzaAddizionale != null && dfpa.tempoPercorrenzaSupplementare != null && dfpa.tempoPercorrenzaUlteriore != null){

			//scopo del metodo: modificare quell'orario nella sua versione 'piana' (se sei agli estremi saranno uguali), poi fixare gli orari tramite i tempi di percorrenza degli archi

			int delta = nuovoOrario - (isOrarioArrivo ? dfpl.oraArrivo : dfpl.oraPartenza);

			// A first terminus has only a departure, so an arrival change there has no arcs before
			// it to rebalance.
			if (dfpl.tipoPassaggio.isTransito() || isOrarioArrivo){ //solo se il passaggio corrente è transito (altrimenti sarebbe capolinea iniz e modif orario partenza)
				if (dfpl.passaggio > 1){
					int tdpSuppTotale = 0;
					List<Integer> lunghezzeArchi = new ArrayList<Integer>();
					int passPrecNonInterpolato;
					loopPrecedentiInterni:
						for (passPrecNonInterpolato = dfpl.passaggio - 1; passPrecNonInterpolato >= 1; passPrecNonInterpolato--){
							DatiFamigliaPercorsoLocalita dfplPrec = percorso.get(passPrecNonInterpolato - 1);
							lunghezzeArchi.add(((DatiArco) io.getInfrastruttura().mapArchi().get(dfplPrec.datiFamigliaPercorsoArco.idArco)).lunghezza);
							tdpSuppTotale += dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0 : dfplPrec.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
							if (!dfplPrec.orarioInterpolato)
								break loopPrecedentiInterni;
						}
					Collections.reverse(lunghezzeArchi);
					// The slack of the arcs before the passage grows by delta, so the passage's
					// new time is reached without touching minimum or additional running times.
					// Lengths were collected walking backwards, and reversing them makes index 0
					// belong to passPrecNonInterpolato, matching the write loop below.
					List<Integer> tdpSuppDistribuiti = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpSuppTotale + delta, lunghezzeArchi, false);
					for (int p = passPrecNonInterpolato; p < dfpl.passaggio; p++){
						percorso.get(p - 1).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppDistribuiti.get(p - passPrecNonInterpolato);
					}
				}
			}

			if (dfpl.tipoPassaggio.isTransito() || !isOrarioArrivo){ //solo se il passaggio corrente è transito (altrimenti sarebbe capolinea fin e modif orario arrivo)
				if (dfpl.passaggio < percorso.size()){
					int tdpSuppTotale = 0;
					List<Integer> lunghezzeArchi = new ArrayList<Integer>();
					int passSuccNonInterpolato = dfpl.passaggio;
					loopSuccessiviEsterni:
						while (passSuccNonInterpolato < percorso.size()){
							DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passSuccNonInterpolato - 1);
							lunghezzeArchi.add(((DatiArco) io.getInfrastruttura().mapArchi().get(dfplSucc.datiFamigliaPercorsoArco.idArco)).lunghezza);
							tdpSuppTotale += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null ? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
							passSuccNonInterpolato++;
							if (!dfplSucc.orarioInterpolato)
								break loopSuccessiviEsterni;
						}
					// The arcs after the passage lose delta of slack, so the following
					// non-interpolated passage keeps its time. The distributed amount can be
					// negative if delta exceeds the existing slack.
					List<Integer> tdpSuppDistribuiti = UtilitaArrotondamento.distribuisciValoreSuListaPesata(tdpSuppTotale - delta, lunghezzeArchi, false);
					for (int p = dfpl.passaggio; p < passSuccNonInterpolato; p++){
						percorso.get(p - 1).datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = tdpSuppDistribuiti.get(p - dfpl.passaggio);
					}
				}
			}
		}

		// The time is written after the slack has been redistributed, because delta was computed
		// from the old value. A transit passage gets both arrival and departure set to the same
		// value.
		if (dfpl.tipoPassaggio.isTransito() || isOrarioArrivo) //se capolinea iniz non puoi modificare il suo orario di arrivo ma quello di partenza
			dfpl.oraArrivo = nuovoOrario;
		if (dfpl.tipoPassaggio.isTransito() || !isOrarioArrivo) //se capolinea fin non puoi modificare il suo orario di partenza ma quello di arrivo
			dfpl.oraPartenza = nuovoOrario;

	}

	private List<Pair<Integer, Integer>> getShiftPrima(LinkedList<DatiFamigliaPercorsoLocalita> percorso, int passaggio, int shift, boolean cumulato){
		List<Pair<Integer, Integer>> shiftPrima = new ArrayList<>();
		int ultimoPassaggioNonInterpolato = 1;
		List<Integer> lunghezzeTrattePrecedenti = new ArrayList<>();
		// p stays below percorso.size() because the last passage has no outgoing arc.
		for (int p = 1; p < passaggio && p < percorso.size(); p++){ //attraverso tutte le tratte precedenti
			int lunghezzaUltimoArco = ((DatiArco) io.getInfrastruttura().mapArchi().get(percorso.get(p - 1).datiFamigliaPercorsoArco.idArco)).lunghezza;
			// The list restarts at every non-interpolated passage, so only the arcs from the last
			// fixed passage up to passaggio share the shift.
			if (!percorso.get(p - 1).orarioInterpolato){ //fase "con partenza e arrivo": si riparte da questo passaggio
				ultimoPassaggioNonInterpolato = p;
				lunghezzeTrattePrecedenti.clear();
			}
			lunghezzeTrattePrecedenti.add(lunghezzaUltimoArco);
		}
		// With cumulato true the returned values are read as running totals per passage. With
		// false they are per-arc shares that are added to the supplements.
		List<Integer> shiftSpalmati = UtilitaArrotondamento.distribuisciValoreSuListaPesata(shift, lunghezzeTrattePrecedenti, cumulato);
		for (int p = ultimoPassaggioNonInterpolato; p < passaggio; p++)
			shiftPrima.add(new Pair<>(p, shiftSpalmati.get(p - ultimoPassaggioNonInterpolato)));
		return shiftPrima;
	}

	/**
	 * su moves the times after passaggio earlier and only checks permissions on the earlier ones.
	 * Otherwise the times from passaggio onward move later, and the interpolated times before them
	 * absorb the shift through the arc supplements. Either way the whole route is scanned, not
	 * just up to the next stop.
	 */
	private void cicloPercorsoSetOra(DatiFamigliaTreni dft, LinkedList<DatiFamigliaPercorsoLocalita> percorso, int passaggio, boolean su, int shift) throws PermessiException{
		List<Pair<Integer, Integer>> distribuzioneShiftGiu = null;
		List<Pair<Integer, Integer>> distribuzioneShiftGiuCumulati = null;
		if (!su){
			distribuzioneShiftGiu = getShiftPrima(percorso, passaggio, shift, false);
			distribuzioneShiftGiuCumulati = getShiftPrima(percorso, passaggio, shift, true);
		}
		for (DatiFamigliaPercorsoLocalita dfpl2 : percorso){ //esegui tutto su tutti i passaggi (non solo su quelli compresi)
			if (su){
				if (dfpl2.passaggio <= passaggio){ //spostando quell'ora portandola in su spingi TUTTO (non solo fino al prossimo colpo di stop che incontri!)
					io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
				} else {
					if (dfpl2.oraArrivo != null)
						dfpl2.oraArrivo = dfpl2.oraArrivo - shift;
					if (dfpl2.oraPartenza != null)
						dfpl2.oraPartenza = dfpl2.oraPartenza - shift;
				}
			} else {
				if (dfpl2.passaggio >= passaggio){
					if (dfpl2.oraArrivo != null)
						dfpl2.oraArrivo = dfpl2.oraArrivo + shift;
					if (dfpl2.oraPartenza != null)
						dfpl2.oraPartenza = dfpl2.oraPartenza + shift;
				} else {
					io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
				}
				Integer shiftPassaggio = null; //trasmissione effetto al fixer degli archi (costituito dai supplementi)
				for (Pair<Integer, Integer> shiftPair : distribuzioneShiftGiu){
					if (Objects.equals(shiftPair.getKey(), dfpl2.passaggio)){
						shiftPassaggio = shiftPair.getValue();
						break;
					}
				}
				if (shiftPassaggio != null)
					if (dfpl2.datiFamigliaPercorsoArco != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale != null && dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare != null)
						dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = dfpl2.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare + shiftPassaggio;
				// Passage 1 is excluded because it has no arc coming in. Each interpolated passage
				// then moves by the cumulative share of the arc before it.
				if (dfpl2.passaggio > 2 && dfpl2.passaggio < passaggio){
					Integer shiftPassaggioPrecedente = null; //trasmissione effetto al fixer degli archi (costituito dai supplementi)
					for (Pair<Integer, Integer> shiftPair : distribuzioneShiftGiuCumulati){
						if (Objects.equals(shiftPair.getKey(), dfpl2.passaggio - 1)){
							shiftPassaggioPrecedente = shiftPair.getValue();
							break;
						}
					}
					if (shiftPassaggioPrecedente != null){
						DatiFamigliaPercorsoLocalita dfplCorr = percorso.get(dfpl2.passaggio - 1);
						dfplCorr.oraArrivo = dfplCorr.oraArrivo + shiftPassaggioPrecedente;
						dfplCorr.oraPartenza = dfplCorr.oraPartenza + shiftPassaggioPrecedente;
					}
				}

			}
		}
		if (su){
			dft.partenzaPrimoTreno += shift;
		} else {
			dft.partenzaPrimoTrenoSimmetrico -= shift;
		}
		// Brings the symmetric start back into [0, 86400) after subtracting shift.
		// partenzaPrimoTreno is not wrapped here.
		while (dft.partenzaPrimoTrenoSimmetrico < 0)
			dft.partenzaPrimoTrenoSimmetrico += 3600 * 24;
	}

	@Override
	public void setTempoSosta(int idFamiglia, int passaggio, int tds) throws PermessiException {
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		// The last passage is rejected because it is the final terminus, and its dwell cannot be
		// changed here.
		if (passaggio < 1 || passaggio >= percorso.size())
			return;
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		// Interpolated passages have derived times, so their dwell cannot be set directly.
		if (dfpl.orarioInterpolato)
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);

		// If a caller already opened an action group, this edit joins that group and the caller
		// commits it. Otherwise the group is opened and committed here.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		// The backup is taken before any change so the whole family can be restored as one action.
		io.azioniManager.backupFamiglia(idFamiglia);
		if (dfpl.oraPartenza != null || dfpl.oraArrivo != null)
			setTempoSostaPriv(idFamiglia, passaggio, tds);
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	/**
	 * @param idFamiglia
	 * @param passaggio passaggio on the localita dove si sosta
	 * @param tds nuovo tempo di sosta
	 * @return true se non c'è nulla da spostare o la simmetria blocca la modifica, false se mancano i tempi di sosta,
	 *         altrimenti l'esito di fixSupplementiSosta
	 * @throws PermessiException
	 */
	private boolean setTempoSostaPriv(int idFamiglia, int passaggio, int tds) throws PermessiException {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		if (dfpl.oraPartenza == null && dfpl.oraArrivo == null) //transito puro
			return true;
		if (dfpl.oraPartenza == null) //capolinea iniz
			dfpl.oraPartenza = dfpl.oraArrivo;
		if (dfpl.oraArrivo == null) //capolinea fin
			dfpl.oraArrivo = dfpl.oraPartenza;

		// For a terminus the missing time was just copied from the other one, so the old dwell
		// there is 0. Example: arrival 36000, departure 36120 gives dwell 120. With tds 180, delta
		// is -60, so departure and every later time move 60 seconds later.
		int sostaOld = dfpl.oraPartenza - dfpl.oraArrivo;

		int delta = sostaOld - tds;

		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		boolean prima = false, dopo = false;
		for (int pSimm : dft.progressiveSimmetria){
			if (pSimm < passaggio)
				prima = true;
			if (pSimm > passaggio)
				dopo = true;
		}

		//caso bloccaggio entrambe le parti
		if (prima && dopo)
			return true;

		//sposta la partenza del passaggio e tutti gli orari successivi
		dfpl.oraPartenza = dfpl.oraPartenza - delta;
		// Starts at index passaggio, which is the next passage, so only later passages shift by
		// delta. The current passage's departure was already moved above and its arrival stays
		// put.
		for (int x = passaggio; x < percorso.size(); x++){
			dfpl = percorso.get(x);
			io.permessi.checkPermessoLocalita(dfpl.idLocalita);
			if (dfpl.oraArrivo != null)
				dfpl.oraArrivo = dfpl.oraArrivo - delta;
			if (dfpl.oraPartenza != null)
				dfpl.oraPartenza = dfpl.oraPartenza - delta;
		}

		// This condition reduces to "!prima && dopo": only symmetry points after this passage. In
		// that case partenzaPrimoTreno moves. Otherwise partenzaPrimoTrenoSimmetrico moves,
		// including when there are no symmetry points. The % 86400 keeps the value within a day
		// only while the sum is non-negative.
		if (!prima && (prima || dopo))
			dft.partenzaPrimoTreno = (dft.partenzaPrimoTreno+delta) % 86400;
		else
			dft.partenzaPrimoTrenoSimmetrico = (dft.partenzaPrimoTrenoSimmetrico+delta) % 86400;

		dfpl = percorso.get(passaggio - 1);
		if (dfpl.tempoDiSostaMinimo == null || dfpl.tempoDiSostaAddizionale == null || dfpl.tempoDiSostaSupplementare == null)
			return false;

		return fixSupplementiSosta(idFamiglia, passaggio, true);
	}

	@Override
	public void setTDSMinimo(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		// The dwell time is stretched by the same amount the component changes. This happens only
		// when all three components exist. The new value is stored afterwards either way, and a
		// null clears it.
		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaMinimo;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaMinimo = newTDS;
		fixSupplementiSosta(idFamiglia, passaggio, true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setTDSAdd(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaAddizionale;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaAddizionale = newTDS;
		fixSupplementiSosta(idFamiglia, passaggio, true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setTDSSupp(int idFamiglia, int passaggio, Integer newTDS) throws PermessiException{
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		if (passaggio < 1 || passaggio >= percorso.size())
			return;

		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio - 1);
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(dfpl.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		if (newTDS != null && dfpl.tempoDiSostaMinimo != null && dfpl.tempoDiSostaAddizionale != null && dfpl.tempoDiSostaSupplementare != null){
			int delta = newTDS - dfpl.tempoDiSostaSupplementare;
			setTempoSostaPriv(idFamiglia, passaggio, dfpl.oraPartenza - dfpl.oraArrivo + delta);
		}
		dfpl.tempoDiSostaSupplementare = newTDS;

		// false here, unlike the minimum and additional setters, so changing the supplement does
		// not let the fixer overwrite it.
		fixSupplementiSosta(idFamiglia, passaggio, false);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setTempoPercorrenza(int idFamiglia, int passaggio, int newTDP) throws PermessiException {
		if (!io.isEditabile())
			return;
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if (percorso == null)
			return;
		// Unlike the dwell setters, the last passage is accepted here.
		if (passaggio < 1 || passaggio > percorso.size())
			return;
		io.permessi.checkPermessoFamiglia(idFamiglia);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();

		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDP);
		// The supplement is rebalanced right after the running time changes and before the family
		// is checked.
		fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);

		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);

		controllaPercorsoFamiglia(idFamiglia, percorso);

		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

}
