package com.cymelia.motoreOrario.treni;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.TipoPassaggio;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class TreniImpl implements Treni {

	private final InterfacciaOrarioImpl io;

	@Override
	public void eliminaTreni(Set<IDTreno> treniSelezionati) throws PermessiException {

		if (treniSelezionati == null)
			return;

		if (!io.isEditabile())
			return;

		// When a caller has already opened an action group, this method joins that group and
		// leaves commit to the caller; otherwise it opens and commits its own group, so the whole
		// deletion is undone as one step.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		for (IDTreno idTreno : treniSelezionati) {
			// Unknown ids are skipped, and only single trains are removed; any other id kind in
			// the set is ignored after the permission check.
			if (!io.mapTreni.containsKey(idTreno))
				continue;
			io.permessi.checkPermessoTrenoLocalita(idTreno);
			if (idTreno.isTrenoSingolo()) {
				// eliminiamo il treno

				io.azioniManager.backupTreno(idTreno);

				io.treniModificati.remove(idTreno);
				io.percorsiTreniModificati.remove(idTreno);

				// Only trains that already existed before this session are queued for deletion;
				// new ones vanish by dropping them from the maps.
				if (!idTreno.isNuovo())
					io.treniDaEliminare.add(idTreno);
				io.mapTreni.remove(idTreno);
				io.mapPeriodicitaTreni.remove(idTreno);

				// Every train link involving the deleted train is removed, so no link still points
				// at it.
				List<DatiTrenoCorrispondente> ldtc = io.manovre.getGiroTreni(idTreno);
				for (DatiTrenoCorrispondente dtc : ldtc)
					io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
			}
		}

		try {
			// Passing null for both arguments invalidates the caches of all trains. A duplicate
			// number is not expected after a removal, so the process ends if one appears.
			io.cache.invalidaCacheNumeriTreno(null, null);
		} catch (NumeroTrenoDuplicatoException ex) {
			// illegal state
			System.out.println("Errore irreversibile: treno/famiglia con nome duplicato durante una cancellazione");
			System.exit(0);
		}
		io.cache.invalidaCachePercorsiEPeriodicita(null, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	@Override
	public IDTreno duplicaTreno(IDTreno idTrenoOld, String nuovoNumeroTreno, int shiftOrario) throws PermessiException, VincoloOrarioException, IllegalTrainNumberException, NoTrainSetDefinedException {

		// Returns null without changes when there is no source train or the timetable is read
		// only.
		if (idTrenoOld == null || !io.isEditabile())
			return null;

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// crea un nuovo treno
		IDTreno newIDTreno = creaNuovoTreno();
		try {
			// setta il numero treno
			setNumeroTreno(newIDTreno, nuovoNumeroTreno);
		} catch (IllegalTrainNumberException ex) {
			// rollback del nuovo treno
			io.azioniManager.rollbackGruppoAzioni();
			throw ex;
		}
		// setta i valori del treno
		setTrenoAttivo(newIDTreno, isTrenoAttivo(idTrenoOld));
		setCategoriaTreno(newIDTreno, getCategoriaTreno(idTrenoOld));
		setGestoreTreno(newIDTreno, getGestoreTreno(idTrenoOld));
		setNomeTreno(newIDTreno, getNomeTreno(idTrenoOld));
		setCollezioneTreno(newIDTreno, getCollezioneTreno(idTrenoOld));
		setColoreTreno(newIDTreno, getColoreTreno(idTrenoOld, false));
		// leggi informazioni sulla composizione
		List<IDatiCambioComposizioneTreno> ldcc = getComposizioneTreno(idTrenoOld, true);
		// leggi informazioni sulla periodicita
		LinkedList<DatiPeriodicitaTreno> ldpt = getPeriodicitaTreno(idTrenoOld);
		// leggi il percorso, lo aggiusta e lo rimette
		LinkedList<DatiPercorsoLocalita> percorsoOld = getPercorso(idTrenoOld);
		// Each stop is copied field by field so the new train shares no mutable stop or arc data
		// with the original.
		LinkedList<DatiPercorsoLocalita> percorsoNew = new LinkedList<DatiPercorsoLocalita>();
		for (DatiPercorsoLocalita dplOld : percorsoOld) {
			DatiPercorsoLocalita dplNew = new DatiPercorsoLocalita();
			// copia dei valori invariati
			dplNew.idLocalita = dplOld.idLocalita;
			dplNew.passaggio = dplOld.passaggio;
			dplNew.tipoPassaggio = dplOld.tipoPassaggio;
			if (dplOld.idBinarioPiazzamento != null)
				dplNew.idBinarioPiazzamento = dplOld.idBinarioPiazzamento.intValue();
			// shifting degli orari
			dplNew.oraArrivo = (dplOld.oraArrivo == null ? null : dplOld.oraArrivo + shiftOrario);
			dplNew.oraPartenza = (dplOld.oraPartenza == null ? null : dplOld.oraPartenza + shiftOrario);
			// copia dei tempi di sosta
			dplNew.tempoDiSostaMinimo = dplOld.tempoDiSostaMinimo;
			dplNew.tempoDiSostaAddizionale = dplOld.tempoDiSostaAddizionale;
			dplNew.tempoDiSostaSupplementare = dplOld.tempoDiSostaSupplementare;
			// copia dei dati pubblicati
			dplNew.arrivoPubblicato = (dplOld.arrivoPubblicato == null ? null : dplOld.arrivoPubblicato + shiftOrario);
			dplNew.partenzaPubblicata = (dplOld.partenzaPubblicata == null ? null : dplOld.partenzaPubblicata + shiftOrario);
			dplNew.orarioInterpolato = dplOld.orarioInterpolato;
			// copia dei dati del percorso sull'arco
			if (dplOld.datiPercorsoArco != null) {
				dplNew.datiPercorsoArco = new DatiPercorsoArco();
				dplNew.datiPercorsoArco.idArco = dplOld.datiPercorsoArco.idArco;
				dplNew.datiPercorsoArco.passaggio = dplOld.datiPercorsoArco.passaggio;
				dplNew.datiPercorsoArco.tempoPercorrenzaMinimo = dplOld.datiPercorsoArco.tempoPercorrenzaMinimo;
				dplNew.datiPercorsoArco.tempoPercorrenzaAddizionale = dplOld.datiPercorsoArco.tempoPercorrenzaAddizionale;
				dplNew.datiPercorsoArco.tempoPercorrenzaSupplementare = dplOld.datiPercorsoArco.tempoPercorrenzaSupplementare;
				dplNew.datiPercorsoArco.tempoPercorrenzaUlteriore = dplOld.datiPercorsoArco.tempoPercorrenzaUlteriore;
				dplNew.datiPercorsoArco.setVelocitaImpostazione(dplOld.datiPercorsoArco.getVelocitaImpostazione());
				dplNew.datiPercorsoArco.setVelocitaMassima(dplOld.datiPercorsoArco.getVelocitaMassima());
				dplNew.datiPercorsoArco.setServiceCode(dplOld.datiPercorsoArco.getServiceCode());
			}
			percorsoNew.add(dplNew);
		}
		// invia il nuovo percorso
		setPercorsoTreno(newIDTreno, percorsoNew);
		// rimetti i valori precedentemente calcolati
		for (IDatiCambioComposizioneTreno dcc : ldcc)
			setComposizioneTreno(newIDTreno, dcc.getComposizioneModel(), dcc.getDaPassaggio(), dcc.getRango(), dcc.getPesoTrailer(), dcc.getLunghezzaTrailer(),
					dcc.getPesoTotale(), dcc.getLunghezzaTotale(), dcc.getVelocitaMassima());
		// aggiusta anche la periodicita
		setPeriodicitaTreno(newIDTreno, ldpt);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

		return newIDTreno;

	}

	@Override
	public void nuovoPassaggioFine(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		// A first stop needs a location to start from, so the method does nothing when no
		// locations exist.
		if (io.mapLocalita.isEmpty())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();

		if (percorso.isEmpty()) {
			// percorso vuoto, bisogna aggiungere il primo passaggio
			// (senza archi)
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idTreno = idTreno;
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			// si piazza sempre la stessa localita', poi l'utente puo' cambiarla
			// liberamente
			dpl.idLocalita = ((DatiLocalita) io.mapLocalita.values().iterator().next()).idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// percorso gia' definito, aggiungi l'ultimo passaggio (col
			// relativo arco)
			DatiPercorsoLocalita dplPrec2 = null;
			if (percorso.size() > 1)
				// e' stato messo almeno un altro passaggio, lo consideriamo per
				// controllare le linee
				dplPrec2 = percorso.get(percorso.size() - 2);
			DatiPercorsoLocalita dplPrec = percorso.getLast();
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.idTreno = idTreno;
			// se abbiamo piu' di un solo passaggio, possiamo tracciare la linea
			// ferroviaria con l'arco precedente per guessare un sensato
			// percorso
			DatiArco datiArco, da;
			Integer idArcoScartato = null;
			Integer idLineaEntrante;
			if (dplPrec2 != null) {
				// possiamo seguire la linea di binari
				int idArcoPrec2 = dplPrec2.datiPercorsoArco.idArco;
				datiArco = io.mapArchi.get(idArcoPrec2);
				idLineaEntrante = datiArco.idLinea;
				if (idLineaEntrante != null) {
					// nuovo loop per trovare l'arco uscente, se esiste
					Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
					while (iDA.hasNext()) {
						da = iDA.next();
						// The arc that leads back to the second-to-last stop is skipped, so the
						// guess keeps moving forward along the same line instead of reversing.
						if (da.idLocalitaProvenienza == dplPrec.idLocalita && idLineaEntrante.equals(da.idLinea)) {
							// abbiamo la localita' di provenienza e il codice
							// della linea, resta da escludere l'arco che
							// torna al passaggio precedente
							if (dplPrec2.idLocalita == da.idLocalitaDestinazione)
								// arco che ci porta al precedente passaggio,
								// ignoriamolo (il che vuol dire CONTINUARE
								// nel loop, non cosiderare questo arco)
								continue;
							dpl.idLocalita = da.idLocalitaDestinazione;
							dplPrec.datiPercorsoArco = new DatiPercorsoArco();
							dplPrec.datiPercorsoArco.idArco = da.idArco;
							break; // loop
						}
					}
				}
			}
			// This falls back to any arc leaving the last location when no line is known or no
			// forward arc exists on it.
			if (dplPrec.datiPercorsoArco == null) {
				// non siamo riusciti ad usare il percorso precedente
				Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
				while (iDA.hasNext()) {
					da = iDA.next();
					if (da.idLocalitaProvenienza == dplPrec.idLocalita) {
						if (dplPrec2 != null && da.idLocalitaDestinazione == dplPrec2.idLocalita) {
							// l'arco e' lo stesso quello precendete (evitiamo
							// di fare andata e ritorno, ma lo salviamo
							// momentaneamente per implementarlo se non troviamo
							// altre strade)
							idArcoScartato = da.idArco;
							continue;
						}
						// arco che usciva dalla stessa localita'
						dpl.idLocalita = da.idLocalitaDestinazione;
						dplPrec.datiPercorsoArco = new DatiPercorsoArco();
						dplPrec.datiPercorsoArco.idArco = da.idArco;
						break;
					}
				}
				// A return arc to the previous stop is used only when no other arc leaves the
				// location, giving an out-and-back route instead of none.
				if (idArcoScartato != null && dplPrec.datiPercorsoArco == null) {
					// andata e ritorno
					dpl.idLocalita = io.mapArchi.get(idArcoScartato).idLocalitaDestinazione;
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					dplPrec.datiPercorsoArco.idArco = idArcoScartato;
				}
			}
			// A last stop without a departure time becomes a transit whose departure equals its
			// arrival, so the 60 minute offset below has a base time.
			if (dplPrec.oraPartenza == null) {
				dplPrec.tipoPassaggio = TipoPassaggio.TRANSITO;
				// alla fine la partenza coincide con l'arrivo
				dplPrec.oraPartenza = dplPrec.oraArrivo;
			}
			// per il nuovo passaggio, segue il precedente con 1 ora di
			// passaggio
			dpl.oraArrivo = dplPrec.oraPartenza + 60; // 60 minuti di percorrenza
			dpl.oraPartenza = dpl.oraArrivo; // partenza ipsa data
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			percorso.addLast(dpl);
			io.permessi.checkPermessoLocalita(dplPrec.idLocalita);
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			// controlliamo se il vecchio percorso era stato influenzato dal
			// giro treni corrispondente
			DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, dplPrec.passaggio);
			if (dtc != null)
				// deve essere eliminato
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
		}
		// segniamo il treno e il percorso come modificati
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);
		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	@Override
	public void nuovoPassaggioInizio(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		LinkedList<DatiPercorsoLocalita> percorso = io.mapTreni.get(idTreno).getPercorsoTreno();
		int oldPercorsoSize = percorso.size();

		if (percorso.isEmpty()) {
			// percorso vuoto, bisogna aggiungere il primo passaggio
			// (senza archi)
			if (io.mapLocalita.isEmpty())
				return;
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			// si piazza sempre la stessa localita', poi l'utente puo' cambiarla
			// liberamente
			dpl.idLocalita = ((DatiLocalita) io.mapLocalita.values().iterator().next()).idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// percorso gia' definito, aggiungi il primo passaggio (col
			// relativo arco)
			DatiPercorsoLocalita dplNext = percorso.getFirst();
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			DatiArco da;
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			// The scan stops at the first arc entering the first location, so which arc is chosen
			// depends on the iteration order of mapArchi.
			while (iDA.hasNext() && dpl.datiPercorsoArco == null) {
				da = iDA.next();
				if (da.idLocalitaDestinazione == dplNext.idLocalita) {
					// arco che entra nella localita' del primo passaggio
					dpl.idLocalita = da.idLocalitaProvenienza;
					dpl.datiPercorsoArco = new DatiPercorsoArco();
					dpl.datiPercorsoArco.idArco = da.idArco;
				}
			}
			// A first stop without an arrival time takes its departure time as arrival, so the new
			// stop can be placed 60 minutes earlier.
			if (dplNext.oraArrivo == null) {
				dplNext.tipoPassaggio = TipoPassaggio.TRANSITO;
				// alla fine l'arrivo coincide con la partenza
				dplNext.oraArrivo = dplNext.oraPartenza;
			}
			// il nuovo passaggio precede il successivo di 1 ora
			dpl.oraPartenza = dplNext.oraArrivo - 60; // 60 minuti di percorrenza
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			percorso.addFirst(dpl);
			io.permessi.checkPermessoLocalita(dplNext.idLocalita);
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			// controlliamo se il vecchio percorso era stato influenzato dal
			// giro treni corrispondente
			DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, 1);
			if (dtc != null)
				// deve essere eliminato
				io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);
		}
		// segniamo il treno e il percorso come modificati
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);
		controllaPercorsoTreno(idTreno, percorso);

		// sposta i cambi numero e composizione di quanti passaggi sono stati
		// effettivamente aggiunti
		DatiTrenoSingolo dt = (DatiTrenoSingolo) io.mapTreni.get(idTreno);
		// passaggiAggiunti is 1 when a stop was prepended to an existing route, also 1 when a
		// first stop was added to an empty route.
		int passaggiAggiunti = percorso.size() - oldPercorsoSize;
		if (dt.cambiNumero.size() > 1) {
			// Number changes starting from stop 1 stay put, since stop 1 is still the first
			// departure after the shift.
			if (oldPercorsoSize > 1)
				for (DatiCambioNumero dcn : dt.cambiNumero)
					if (dcn.daPassaggio > 1)
						// inutile spostare i cambi numero che passavano da 1
						// (prima partenza)
						dcn.daPassaggio += passaggiAggiunti;
		}
		// Composition changes are shifted by the same count, so they stay attached to the same
		// stops.
		dt.shiftCambiComposizioneTreno(passaggiAggiunti);

		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

	@Override
	public void nuoviPassaggiLinea(IDTreno idTreno) throws PermessiException {

		if (!idTreno.isTrenoSingolo())
			// operazione solo per treni singoli
			return;

		if (!io.isEditabile())
			return;

		LinkedList<DatiPercorsoLocalita> percorso = getPercorso(idTreno);

		// Two stops are needed because the line is taken from the arc between the last two stops.
		if (percorso.size() < 2)
			// servono almeno due passaggi per individuare la linea
			return;

		if (io.mapLocalita.isEmpty())
			return;

		io.permessi.checkPermessoTreno(idTreno);

		// percorso gia' definito, aggiungi i passaggi lungo linea
		DatiPercorsoLocalita dplPrec2 = null;
		if (percorso.size() > 1)
			// dovrebbe essere sempre cosi'!
			dplPrec2 = percorso.get(percorso.size() - 2);
		DatiPercorsoLocalita dplPrec = percorso.getLast();

		// se abbiamo piu' di un solo passaggio, possiamo tracciare la linea
		// ferroviaria con l'arco precedente per guessare un sensato
		// percorso
		DatiArco datiArco, da;
		int numeroArchiUscenti;
		// Without an arc on the second-to-last stop, or a line on that arc, there is nothing to
		// follow, so nothing changes.
		if (dplPrec2 == null || dplPrec2.datiPercorsoArco == null)
			return;

		datiArco = io.mapArchi.get(dplPrec2.datiPercorsoArco.idArco);
		Integer idLinea = datiArco.idLinea;
		if (idLinea == null)
			return;

		io.permessi.checkPermessoLocalita(dplPrec.idLocalita);

		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if (!gruppoAzioniAperto)
			io.azioniManager.iniziaGruppoAzioni();

		// backup del treno
		io.azioniManager.backupTreno(idTreno);

		// Starting at 1 forces at least one pass; the walk stops at a junction or at the end of
		// the line.
		numeroArchiUscenti = 1; // si prosegue finche' si trova un arco
		// uscente sulla linea
		while (numeroArchiUscenti == 1) {
			numeroArchiUscenti = 0;
			DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
			// nuovo loop per trovare l'arco uscente, se esiste
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			// The loop condition stops the scan as soon as an arc is assigned, so
			// numeroArchiUscenti ends at 1 when a forward arc on the line was found and 0
			// otherwise; the outer loop then continues only on 1.
			while (iDA.hasNext() && dplPrec.datiPercorsoArco == null) {
				da = iDA.next();
				if (da.idLocalitaProvenienza == dplPrec.idLocalita && Objects.equals(da.idLinea, idLinea)) {
					// abbiamo la localita' di provenienza e il codice della
					// linea
					numeroArchiUscenti++;
					if (da.idLocalitaDestinazione == dplPrec2.idLocalita) {
						// l'arco ci riporta al penultimo passaggio
						numeroArchiUscenti--;
						continue;
					}
					dpl.idLocalita = da.idLocalitaDestinazione;
					dplPrec.datiPercorsoArco = new DatiPercorsoArco();
					dplPrec.datiPercorsoArco.idArco = da.idArco;
				}
			}
			// per il nuovo passaggio, segue il precedente con 1 ora di
			// passaggio
			dpl.oraArrivo = (dplPrec.oraPartenza == null ? dplPrec.oraArrivo : dplPrec.oraPartenza) + 60; // 60
			// minuti
			// di
			// percorrenza
			dpl.oraPartenza = dpl.oraArrivo; // partenza
			// ipsa
			// data
			dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
			// aggiunta del passaggio al percorso
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.addLast(dpl);
			dplPrec2 = dplPrec;
			dplPrec = dpl;
		} // aggiunta esaurita

		controllaPercorsoTreno(idTreno, percorso);
		// controlliamo se il vecchio percorso era stato influenzato dal giro
		// treni corrispondente
		DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idTreno, dplPrec.passaggio);
		if (dtc != null)
			// deve essere eliminato
			io.manovre.eliminaGiroTreniPriv(dtc.getIDCorrispondenza(), idTreno);

		// rimettiamo interamente il percorso modificato
		((DatiTrenoSingolo) io.mapTreni.get(idTreno)).setPercorso(percorso);
		io.treniModificati.add(idTreno);
		io.percorsiTreniModificati.add(idTreno);

		// invalidiamo la cache del percorso
		io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);

		if (!gruppoAzioniAperto)
			io.azioniManager.commitGruppoAzioni();

	}

}
