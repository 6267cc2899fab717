package com.cymelia.motoreOrario.treni;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.TipoPassaggio;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class TreniImpl implements Treni{

	private final InterfacciaOrarioImpl io;

	@Override
	public void rimuoviPassaggioInizio(IDTreno idTreno) throws PermessiException {
		// Does nothing for non-single trains, for a timetable that can't be edited, or for an
		// empty route. Permissions are checked before any change, so a PermessiException leaves
		// the train untouched.
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		io.permessi.checkPermessoLocalita(percorso.getFirst().idLocalita);
		if (percorso.size() > 1){
			io.permessi.checkPermessoLocalita(percorso.get(1).idLocalita);
			// The new first stop loses its published arrival.
			percorso.get(1).arrivoPubblicato = null;
		}
		// Opens an action group only if none is open, and commits only that group. This way a
		// caller's open group also takes in these changes.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);
		int oldPercorsoSize = percorso.size();

		percorso.removeFirst();
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
		// controllaPercorsoTreno can drop more stops than the one removed, so the shift uses the
		// real size difference.
		int passaggiRimossi = oldPercorsoSize - percorso.size();
		if (dt.cambiNumero.size() > 1){
			for (DatiCambioNumero dcn : dt.cambiNumero)
				if (dcn.daPassaggio > passaggiRimossi)
					dcn.daPassaggio -= passaggiRimossi;
			// A number change that now starts at or before the first stop replaces the first one,
			// which is reset to start at stop 1.
			if (dt.cambiNumero.get(1).daPassaggio <= 1){
				dt.cambiNumero.removeFirst();
				dt.cambiNumero.getFirst().daPassaggio = 1;
			}
		}
		dt.shiftCambiComposizioneTreno(-passaggiRimossi);

		// Only a turnaround tied to stop 1 is removed.
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, 1);
		if (dtc != null)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	@Override
	public void rimuoviPassaggioFine(IDTreno idTreno) throws PermessiException {
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		int ultimoPassaggio = 0;
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		io.permessi.checkPermessoLocalita(percorso.getLast().idLocalita);
		if (percorso.size() > 1){
			io.permessi.checkPermessoLocalita(percorso.get(percorso.size() - 2).idLocalita);
			percorso.get(percorso.size() - 2).partenzaPubblicata = null;
		}
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);

		// The removed stop's passaggio picks which turnaround to remove.
		ultimoPassaggio= percorso.removeLast().passaggio;
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		DatiTrenoSingolo dt = (DatiTrenoSingolo)io.mapTreni.get(idTreno);
		if (dt.cambiNumero.size() > 1){
			Iterator<DatiCambioNumero> idcn = dt.cambiNumero.iterator();
			while (idcn.hasNext()){
				DatiCambioNumero dcn = idcn.next();
				// Number changes starting past the shortened route are dropped.
				if (dcn.daPassaggio > percorso.size())
					idcn.remove();
			}
		}
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, ultimoPassaggio);
		if (dtc != null)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void setPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso) throws PermessiException {
		if (!idTreno.isTrenoSingolo() || !io.isEditabile())
			return;
		if (percorso == null)
			return;
		// Runs before permission checks and can shorten or empty the given list. An empty result
		// makes no change.
		controllaPercorsoTreno(idTreno, percorso);
		if (percorso.isEmpty())
			return;
		io.permessi.checkPermessoTreno(idTreno);
		LinkedList<DatiPercorsoLocalita> percorsoOld = io.mapTreni.get(idTreno).getPercorsoTreno();
		// Permission is needed on every location of both the old route and the new one.
		for (DatiPercorsoLocalita dpl : percorsoOld)
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
		for (DatiPercorsoLocalita dpl : percorso)
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		io.azioniManager.backupTreno(idTreno);
		// The train's list is refilled in place, so its identity is kept. All turnarounds are
		// removed, because their stop numbers may no longer match.
		percorsoOld.clear();
		percorsoOld.addAll(percorso);

		List<DatiTrenoCorrispondente> ldtc = io.manovre.getGiroTreni(idTreno);
		for (DatiTrenoCorrispondente dtc : ldtc)
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		resetRTCTimeAndFolder(idTreno);

		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();
	}

	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso) {
		controllaPercorsoTreno(idTreno, percorso, System.out::println);
	}
	/**
	 * @param idTreno il treno da controllare
	 * @param percorso il percorso da verificare e correggere
	 * @param errorSink funzione da eseguire in caso d'errore
	 */
	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, Consumer<? super String> errorSink) {
		controllaPercorsoTreno(idTreno, percorso, (t, u) -> errorSink.accept(t + " @ " + u));
	}

	/**
	 * @param idTreno il treno da controllare
	 * @param percorso il percorso da verificare e correggere
	 * @param errorSink funzione da eseguire in caso d'errore
	 */
	@Override
	public void controllaPercorsoTreno(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso, BiConsumer<? super String, Integer> errorSink) {
		// Normalises the route in place and returns nothing. Every dropped stop is reported
		// through errorSink as a message plus the location id. Steps run in order: interpolated
		// ends are trimmed, missing times are filled, each hop gets an arc, passaggio is
		// renumbered 1..n, times are made monotonic, then platforms and speeds are set.
		if (percorso.isEmpty())
			return;
		DatiPercorsoLocalita dplI;
		//elimino passaggi interpolati iniziali e finali
		do{
			dplI = percorso.getFirst();
			if (dplI.orarioInterpolato){
				errorSink.accept("Passaggio interpolato in testa", dplI.idLocalita);
				percorso.removeFirst();
			}
		}while (dplI.orarioInterpolato);

		// If every stop is interpolated, the head loop empties the list and this getLast throws
		// NoSuchElementException.
		do{
			dplI = percorso.getLast();
			if (dplI.orarioInterpolato){
				errorSink.accept("Passaggio interpolato in coda", dplI.idLocalita);
				percorso.removeLast();
			}
		}while (dplI.orarioInterpolato);
		Iterator<DatiPercorsoLocalita> iDPL = percorso.iterator();
		int passaggio = 1;
		while (iDPL.hasNext()){
			DatiPercorsoLocalita dpl = iDPL.next();
			dpl.idTreno = idTreno;
			if (dpl.datiPercorsoArco != null)
				dpl.datiPercorsoArco.idTreno = idTreno;
			// With passaggio starting at 1 this condition is true for every stop whenever the
			// route has at least two stops. So any stop with neither time is dropped and a single
			// missing time is copied from the other.
			if (passaggio > 1 || passaggio < percorso.size())
				if (dpl.oraArrivo == null && dpl.oraPartenza == null){
					errorSink.accept("Ora di arrivo o ora di partenza mancante al passaggio " + passaggio, dpl.idLocalita);
					iDPL.remove();
				} else {
					if (dpl.oraArrivo == null)
						dpl.oraArrivo = dpl.oraPartenza;
					if (dpl.oraPartenza == null)
						dpl.oraPartenza = dpl.oraArrivo;
				}
			// A stop that was already removed just above can reach this check too, and a second
			// iDPL.remove() would throw IllegalStateException.
			if (!io.mapLocalita.containsKey(dpl.idLocalita))
				if (dpl.oraArrivo != null || dpl.oraPartenza != null){
					errorSink.accept("Località sconosciuta al passaggio " + passaggio, dpl.idLocalita);
					iDPL.remove();
				}
			passaggio ++;
		}
		iDPL = percorso.iterator();
		DatiPercorsoLocalita dplPrec = null;
		passaggio = 1;
		while (iDPL.hasNext()){
			DatiPercorsoLocalita dpl = iDPL.next();
			if (dplPrec != null){
				if (dplPrec.datiPercorsoArco != null && dplPrec.datiPercorsoArco.idArco != 0){
					DatiArco da = io.mapArchi.get(dplPrec.datiPercorsoArco.idArco);
					// The stored arc must run from the previous stop to this one. If it doesn't,
					// the last matching arc in mapArchi replaces it.
					if (da.idLocalitaProvenienza != dplPrec.idLocalita || da.idLocalitaDestinazione != dpl.idLocalita){
						int oldArco = dplPrec.datiPercorsoArco.idArco;
						dplPrec.datiPercorsoArco.idArco = 0;
						for (DatiArco da2 : io.mapArchi.values())
							if (da2.idLocalitaProvenienza == dplPrec.idLocalita)
								if (da2.idLocalitaDestinazione == dpl.idLocalita)
									dplPrec.datiPercorsoArco.idArco = da2.idArco;

						// When no arc fits, the current stop is dropped and the old arc id is put
						// back. dplPrec stays the same, so the next stop is checked against it.
						if (dplPrec.datiPercorsoArco.idArco <= 0){
							errorSink.accept("Arco sconosciuto al passaggio " + passaggio, dpl.idLocalita);
							// Setting dpl to null keeps a removed stop from becoming dplPrec.
							dpl = null;
							iDPL.remove();
							dplPrec.datiPercorsoArco.idArco = oldArco;
						}
					}
				}else{
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					for (DatiArco da : io.mapArchi.values())
						if (da.idLocalitaProvenienza == dplPrec.idLocalita)
							if (da.idLocalitaDestinazione == dpl.idLocalita)
								dplPrec.datiPercorsoArco.idArco = da.idArco;
					if (dplPrec.datiPercorsoArco.idArco <= 0){
						dplPrec.datiPercorsoArco = null;
						errorSink.accept("Arco mancante al passaggio " + passaggio, dpl.idLocalita);
						dpl = null;
						iDPL.remove();
					}
				}
			}
			if (dpl != null)
				dplPrec = dpl;
			passaggio ++;
		}
		if (!percorso.isEmpty()){
			// The last stop never has an outgoing arc.
			percorso.getLast().datiPercorsoArco = null;
		}
		// Renumbering makes passaggio equal list index + 1 after removals. The platform lookup
		// below relies on this through percorso.get(passaggio - 2).
		passaggio = 1;
		for (DatiPercorsoLocalita dpl : percorso){
			dpl.passaggio = passaggio;
			if (dpl.datiPercorsoArco != null)
				dpl.datiPercorsoArco.passaggio = passaggio;
			passaggio++;
		}
		// After the loop, passaggio holds the number of stops.
		passaggio--;
		if (percorso.size() > 1){
			DatiPercorsoLocalita dplLast = percorso.getLast();
			DatiLocalita dl = io.mapLocalita.get(dplLast.idLocalita);
			// Outside border stations, the first stop only departs and the last stop only arrives.
			// A border station keeps both times.
			if (!dl.stazioneDiConfine){
				dplLast.oraPartenza = null;
				dplLast.tipoPassaggio = TipoPassaggio.ARRIVO;
			}
			DatiPercorsoLocalita dplFirst = percorso.getFirst();
			dl = io.mapLocalita.get(dplFirst.idLocalita);
			if (!dl.stazioneDiConfine){
				dplFirst.oraArrivo = null;
				dplFirst.tipoPassaggio = TipoPassaggio.PARTENZA;
			}
			// Intermediate stops marked as departure or arrival become transits with one shared
			// time, taken from whichever time is set.
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.passaggio > 1 && dpl.passaggio < passaggio){
					if (dpl.tipoPassaggio.isPartenza() || dpl.tipoPassaggio.isArrivo()){
						dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
						if (dpl.oraPartenza == null)
							dpl.oraPartenza = dpl.oraArrivo;
						else
							dpl.oraArrivo = dpl.oraPartenza;
					}
				}
			//correggo gli orari negativi
			while (percorso.getFirst().oraPartenza < 0)
				for (DatiPercorsoLocalita dpl : percorso){
					if (dpl.oraArrivo != null)
						dpl.oraArrivo += 86400;
					if (dpl.oraPartenza != null)
						dpl.oraPartenza += 86400;
				}
			//correggo gli orari >= 24 ore alla prima fermata
			while (percorso.getFirst().oraPartenza >= 86400)
				for (DatiPercorsoLocalita dpl : percorso){
					if (dpl.oraArrivo != null)
						dpl.oraArrivo -= 86400;
					if (dpl.oraPartenza != null)
						dpl.oraPartenza -= 86400;
				}
			//correggo gli orari in arrivo rispetto a quelli precedenti
			int partenzaPrecedente = -1;
			for (DatiPercorsoLocalita dpl : percorso){
				if (!dpl.tipoPassaggio.isPartenza()){
					// Each arrival must be strictly after the previous departure. An exact tie
					// adds 1 second to both times. An earlier time adds a day, so 100 after a
					// departure of 86000 becomes 86500.
					while (dpl.oraArrivo <= partenzaPrecedente)
						if (dpl.oraArrivo == partenzaPrecedente){
							dpl.oraArrivo++;
							if (dpl.oraPartenza != null)
								dpl.oraPartenza++;
						}else
							dpl.oraArrivo += 86400;
				}
				// Only stops that depart set partenzaPrecedente. A pure arrival stop leaves it
				// unchanged.
				if (!dpl.tipoPassaggio.isArrivo()){
					if (!dpl.tipoPassaggio.isPartenza()){
						//correggo le partenze che precedono l'arrivo
						while (dpl.oraPartenza < dpl.oraArrivo)
							dpl.oraPartenza += 86400;
					}
					partenzaPrecedente = dpl.oraPartenza;
				}
			}
			//riduco gli scarti di più di un giorno rispetto ai passaggi precedenti
			partenzaPrecedente = -1;
			for (DatiPercorsoLocalita dpl1 : percorso){
				// A dwell longer than a day is put back on the arrival's day. For example, arrival
				// 90000 and departure 200000 give g = 1, so departure becomes 200000 % 86400 +
				// 86400 = 113600.
				if (dpl1.oraArrivo != null && dpl1.oraPartenza != null)
					if (dpl1.oraPartenza - dpl1.oraArrivo > 86400){
						int g = dpl1.oraArrivo / 86400;
						dpl1.oraPartenza = dpl1.oraPartenza % 86400 + g * 86400;
					}
				int riduzione = 0;
				// Once riduzione is set at the next stop, it also applies to every later stop in
				// list order, so the rest of the route moves back by the same number of days.
				for (DatiPercorsoLocalita dpl2 : percorso){
					if (dpl2.passaggio == dpl1.passaggio + 1){
						// Integer division sets the reduction in whole days. A gap of 180000 gives
						// 2, and the difference drops to 7200.
						if (dpl2.oraArrivo - dpl1.oraPartenza > 86400)
							riduzione = (dpl2.oraArrivo - dpl1.oraPartenza) / 86400;
					}
					if (riduzione > 0){
						if (dpl2.oraArrivo != null) dpl2.oraArrivo -= (riduzione * 86400);
						if (dpl2.oraPartenza != null) dpl2.oraPartenza -= (riduzione * 86400);
					}
				}
			}
			// cancello i binari che non esistono più
			for (DatiPercorsoLocalita dpl : percorso){
				Map<Integer, DatiBinario> binariStazione = io.getInfrastruttura().getBinariStazione(dpl.idLocalita);
				// The platform is cleared only at locations that have no platforms and are not
				// stations.
				if (binariStazione.isEmpty() && !io.getInfrastruttura().isStazione(dpl.idLocalita))
					dpl.idBinarioPiazzamento = null;
			}

			// controllo i binari piazzamento
			for (DatiPercorsoLocalita dpl : percorso){
				if (!io.getInfrastruttura().isStazione(dpl.idLocalita) && !io.getInfrastruttura().isBivio(dpl.idLocalita)){
					MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
					// The arc from the previous stop is the incoming arc. The first stop has none,
					// and the last stop has no outgoing arc.
					Integer idArcoIngresso = dpl.passaggio == 1 ? null : percorso.get(dpl.passaggio - 2).datiPercorsoArco.idArco;
					Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
					LinkedList<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
					dpl.idBinarioPiazzamento = binariDefault.isEmpty() ? null : binariDefault.getFirst();
				}
			}

			Integer lastVelocitaImpostazione = null;
			// An interpolated stop takes the setting speed of the nearest earlier non-interpolated
			// arc, or null if there is none. Only inner stops can still be interpolated here.
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.datiPercorsoArco != null)
					if (dpl.orarioInterpolato)
						dpl.datiPercorsoArco.setVelocitaImpostazione(lastVelocitaImpostazione);
					else
						lastVelocitaImpostazione = dpl.datiPercorsoArco.getVelocitaImpostazione();

			Integer lastVelocitaMassima = null;
			for (DatiPercorsoLocalita dpl : percorso)
				if (dpl.datiPercorsoArco != null)
					if (dpl.orarioInterpolato)
						dpl.datiPercorsoArco.setVelocitaMassima(lastVelocitaMassima);
					else
						lastVelocitaMassima = dpl.datiPercorsoArco.getVelocitaMassima();

		}
	}

}
