package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FamiglieImpl implements Famiglie {
	
	private final InterfacciaOrarioImpl io;
	
	@Override
	public void nuovoPassaggioInizio(int idFamiglia) throws VincoloOrarioException, PermessiException {
		// Verifico che possa essere effettuata la modifica dello scenario corrente
		if(!io.isEditabile()) {
			return;
		}
		
		// Verifico che la famiglia esista
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		if(dft == null || percorso == null) {
			return;
		}
		
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		if(percorso.isEmpty()) {
			// Se il percorso è vuoto, aggiungo la prima localita dell'elenco
			if(io.mapLocalita.isEmpty()) {
				return;
			}
			DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
			dpl.oraPartenza = 0;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			dpl.idLocalita = ((DatiLocalita) io.mapLocalita.values().iterator().next()).idLocalita;
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.add(dpl);
		} else {
			// Determino l'attuale passaggio successivo a quello nuovo da aggiungere
			DatiFamigliaPercorsoLocalita dplSec = null;
			if(percorso.size() > 1) {
				dplSec = percorso.get(1);
			}

			// Recupero il primo elemento del percorso
			DatiFamigliaPercorsoLocalita dplFirst = percorso.getFirst();
			
			DatiFamigliaPercorsoLocalita dpl = new DatiFamigliaPercorsoLocalita();
			
			// Determino un arco a caso che arrivi alla localita selezionata
			Integer idArcoScartato = null;
			Iterator<DatiArco> iDA = io.mapArchi.values().iterator();
			// The search stops at the first arc that has both an id and an inverse; because the
			// inverse is assigned only later, in practice it keeps scanning and the last matching
			// arc found wins.
			while(iDA.hasNext() && (dpl.datiFamigliaPercorsoArco == null || dpl.datiFamigliaPercorsoArco.idArco <= 0 || dpl.datiFamigliaPercorsoArco.idArcoInverso <= 0)) {
				DatiArco da = iDA.next();
				
				if(da.idLocalitaDestinazione == dplFirst.idLocalita) {
					// An arc coming from the current second stop would just retrace the existing
					// first leg, so it is remembered only as a fallback.
					if(dplSec != null && da.idLocalitaProvenienza == dplSec.idLocalita) {
						// Se la corsa è identica a quella esistente, la scarto
						idArcoScartato = da.idArco;
						continue;
					}
					
						dpl.idLocalita = da.idLocalitaProvenienza;
						dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
						dpl.datiFamigliaPercorsoArco.idArco = da.idArco;
				}
			}
			
			// Se non ho trovato un treno che non porti nello stesso punto in cui sarebbe il primo, uso quello che scartavo sopra
			if(idArcoScartato != null && dpl.datiFamigliaPercorsoArco == null) {
				dpl.idLocalita = io.mapArchi.get(idArcoScartato).idLocalitaProvenienza;
				dpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
				dpl.datiFamigliaPercorsoArco.idArco = idArcoScartato;
			}
			
			// Determino l'arco inverso
			DatiArco da = io.mapArchi.get(dpl.datiFamigliaPercorsoArco.idArco);
			// Without a line, any opposite arc between the two stops is accepted; with a line, the
			// inverse must belong to the same line as the chosen arc.
			if(da.idLinea == null) {
				iDA = io.mapArchi.values().iterator();
				while(iDA.hasNext() && dpl.datiFamigliaPercorsoArco.idArcoInverso == 0) {
					DatiArco da1 = iDA.next();
					if(da1.idLocalitaDestinazione == dpl.idLocalita && da1.idLocalitaProvenienza == dplFirst.idLocalita) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			} else {
				iDA = io.mapArchi.values().iterator();
				while(iDA.hasNext() && dpl.datiFamigliaPercorsoArco.idArcoInverso == 0) {
					DatiArco da1 = iDA.next();
					if(da1.idLocalitaDestinazione == dpl.idLocalita && da1.idLocalitaProvenienza == dplFirst.idLocalita && da1.idLinea.intValue() == da.idLinea.intValue()) {
						dpl.datiFamigliaPercorsoArco.idArcoInverso = da1.idArco;
					}
				}
			}
			
			// The old first step becomes an intermediate pass, so it needs an arrival time; when
			// none exists it transits at its former departure time.
			if(dplFirst.oraArrivo == null) {
				dplFirst.tipoPassaggio = TipoPassaggio.TRANSITO;
				dplFirst.oraArrivo = dplFirst.oraPartenza;
			}
			
			if(isAllungamentiObbligatori(idFamiglia)) {
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 60;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
				dpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore = 0;
			}
			
			// The new first step departs 60 seconds before the old first arrival, matching the 60
			// minimum travel time set just above when extensions are mandatory.
			dpl.oraPartenza = dplFirst.oraArrivo - 60;
			dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
			
			io.permessi.checkPermessoLocalita(dpl.idLocalita);
			percorso.addFirst(dpl);
			
			// Correggo eventuali indici simmetrie
			Set<Integer> temp = new HashSet<>();
			// Symmetry positions are indexes into the route, so prepending one step shifts each of
			// them up by one, e.g. {2,5} becomes {3,6}.
			for(int p : dft.progressiveSimmetria) {
				temp.add(p + 1);
			}
			dft.progressiveSimmetria = temp;
			
			// Anticipo l'ora di partenza del primo treno della famiglia
			if(!dft.progressiveSimmetria.isEmpty()) {
				dft.partenzaPrimoTreno -= 60;
			}
		}

		controllaPercorsoFamiglia(idFamiglia, percorso);
		if(percorso.isEmpty()) {
			return;
		}

		// When an outer group is already open it is reused and left for the caller to commit; only
		// a group started here is committed at the end.
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		// The backup must come before any change to the family or to connections, so a rollback on
		// the error paths can restore them.
		io.azioniManager.backupFamiglia(idFamiglia);
		
		// Incremento l'indice del passaggio per i treni di questa famiglia
		Set<IDTreno> setTreniFamiglia = io.cacheTreniFamiglia.getOrDefault(idFamiglia, new HashSet<>());
		for(IDTreno idT : setTreniFamiglia) {
			// Aggiorno i piazzamenti personalizzati
			Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustomOld = io.piazzamentiDiversi.remove(idT);
			if(piazzamentiCustomOld != null) {
				Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustom = new HashMap<>();
				for(Map.Entry<Integer, DatiPercorsoPiazzamento> e : piazzamentiCustomOld.entrySet()) {
					// Keys are route positions and always grow by one here; the check keeps only
					// positive keys, e.g. 3 becomes 4 and passaggioFamiglia is kept in step.
					if(e.getKey() + 1 > 0) {
						DatiPercorsoPiazzamento dpp = e.getValue();
						dpp.passaggioFamiglia ++;
						piazzamentiCustom.put(e.getKey() + 1, dpp);
					}
				}
				io.piazzamentiDiversi.put(idT, piazzamentiCustom);
			}
			
			DatiTrenoFamiglia dt = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			dt.aPassaggioFamiglia ++;
			// Trains starting past the first step just shift along; trains starting at step 1 keep
			// that start, which now covers the new step.
			if(dt.daPassaggioFamiglia > 1) {
				dt.daPassaggioFamiglia ++;
			} else {
				DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, 1);
				if(dtc != null) {
					// A train already coupled to a connection at step 1 cannot stay on its
					// family's start once a new first step is prepended, so the whole action group
					// is undone before the error is raised.
					io.azioniManager.rollbackGruppoAzioni();
					throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
				}
			}
		}
		
		// Elimino ogni perditempo della famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		Set<Integer> corrispondenzeModificate = new HashSet<>();
		
		// Aggiorno il passaggio per eventuali incroci corrispondenze
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			for(DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni(idT)) {
				io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());
			}

			// Positions are walked from the highest down so that an entry moved from p to p+1 is
			// not matched again when p+1 was already handled.
			for(int p = percorso.size(); p >= 1; p--) {
				DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, p);
				if(dtc != null) {
					HashSet<TrenoPassaggioCorrispondenza> tpcsNew = new HashSet<>();
					Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
					while(iTP.hasNext()) {
						TrenoPassaggioCorrispondenza tpc = iTP.next();
						// Set elements are replaced rather than changed in place, since their
						// passage is part of how the set finds them; new entries are added only
						// after the iterator finishes.
						if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p) {
							TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), tpc.getPassaggio() + 1, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
							tpcsNew.add(tpcNew);
							iTP.remove();
							corrispondenzeModificate.add(dtc.getIDCorrispondenza());
						}
					}
					dtc.idTreniInArrivo.addAll(tpcsNew);
					tpcsNew.clear();
					Iterator<TrenoPassaggioCorrispondenza> iTP1 = dtc.idTreniInPartenza.iterator();
					while(iTP1.hasNext()) {
						TrenoPassaggioCorrispondenza tpc = iTP1.next();
						if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p) {
							TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), tpc.getPassaggio() + 1, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
							tpcsNew.add(tpcNew);
							iTP1.remove();
							corrispondenzeModificate.add(dtc.getIDCorrispondenza());
						}
					}
					dtc.idTreniInPartenza.addAll(tpcsNew);
				}
			}
		}
		
		// Aggiorno la famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		
		// Aggiorno le collezioni che disciplinano quali elementi sono stati modificati
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		
		// Aggiorno la cache
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		
		for(int idC : corrispondenzeModificate) {
			io.corrispondenzeModificate.add(idC);
			io.cache.invalidaCacheGiriTreno(idC);
		}
		
		if(!gruppoAzioniAperto) {
			io.azioniManager.commitGruppoAzioni();
		}
	}

	@Override
	public void rimuoviPrimoPassaggio(int idFamiglia) throws VincoloOrarioException, PermessiException {
		// Verifico che possa essere effettuata la modifica dello scenario corrente
		if(!io.isEditabile()) {
			return;
		}
		
		// Verifico che la famiglia esista
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		LinkedList<DatiFamigliaPercorsoLocalita> percorsoOld = getPercorsoFamiglia(idFamiglia);
		// A route with a single step cannot lose its first step.
		if(dft == null || percorsoOld == null || percorsoOld.size() <= 1) {
			return;
		}
		
		io.permessi.checkPermessoFamiglia(idFamiglia);
		io.permessi.checkPermessoLocalita(percorsoOld.getFirst().idLocalita);
		
		// A second copy is taken so that percorsoOld keeps the old positions needed below to shift
		// indexes.
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = getPercorsoFamiglia(idFamiglia);
		percorso.removeFirst();

		controllaPercorsoFamiglia(idFamiglia, percorso);
		if(percorso.isEmpty()) {
			return;
		}

		// Da ora in poi non si deve più uscire dal metodo prima di aver effettuato un commit o un rollback
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto) {
			io.azioniManager.iniziaGruppoAzioni();
		}
		io.azioniManager.backupFamiglia(idFamiglia);
		
		// Sposto la partenza del primo treno sull'ora di partenza del nuovo primo passaggio
		int numeroEntryPercorsoTagliate = percorsoOld.size() - percorso.size();
		if(percorso.size() > 1) {
			// The old entry at that index is the new first step; its departure offset moves onto
			// the first train, e.g. +300 when it left 300 after the start.
			DatiFamigliaPercorsoLocalita dfpl1 = percorsoOld.get(numeroEntryPercorsoTagliate);
			if(dfpl1.oraPartenza != null) {
				dft.partenzaPrimoTreno += dfpl1.oraPartenza;
			}
		}

		// Correggo eventuali indici simmetrie
		Set<Integer> nuoveProgressiveSimmetria = new HashSet<>();
		for(int p : dft.progressiveSimmetria) {
			nuoveProgressiveSimmetria.add(p - numeroEntryPercorsoTagliate);
		}
		// A symmetry on the removed step would drop to index 0, which is no longer in the route,
		// so it is discarded.
		nuoveProgressiveSimmetria.remove(0);
		
		Set<Integer> corrispondenzeModificate = new HashSet<>();
		
		// Correggo gli incroci corrispondenze dei treni coinvolti in questa famiglia
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			for(DatiTrenoCorrispondente dtc : io.manovre.getGiroTreni(idT)) {
				io.azioniManager.backupCorrispondenza(dtc.getIDCorrispondenza());
			}

			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idT);
			// Trains starting after the cut only shift back; trains starting inside the cut must
			// have no connection on the removed steps.
			if(dtf.daPassaggioFamiglia > numeroEntryPercorsoTagliate) {
				dtf.daPassaggioFamiglia -= numeroEntryPercorsoTagliate;
			} else {
				for(int i = 1; i <= numeroEntryPercorsoTagliate; i ++) {
					DatiTrenoCorrispondente dtc = io.manovre.getGiroTreni(idT, i);
					if(dtc != null) {
						io.azioniManager.rollbackGruppoAzioni();
						throw new VincoloOrarioException(io.testi.getString("Rotabili.erroreConnectionFamiglia"));
					}
					// Every passage from 1 to size+1 is renumbered down by the cut length, e.g.
					// passage 3 becomes 2 when one step is removed.
					for(int p = 0; p <= percorso.size(); p++) {
						dtc = io.manovre.getGiroTreni(idT, p + 1);
						if(dtc != null) {
							HashSet<TrenoPassaggioCorrispondenza> tpcModificati = new HashSet<>();
							Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
							while(iTP.hasNext()) {
								TrenoPassaggioCorrispondenza tpc = iTP.next();
								if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p + 1) {
									int nuovoPassaggio = tpc.getPassaggio() - numeroEntryPercorsoTagliate;
									TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), nuovoPassaggio, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
									iTP.remove();
									tpcModificati.add(tpcNew);
									corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
							}
							dtc.idTreniInArrivo.addAll(tpcModificati);
							tpcModificati.clear();
							Iterator<TrenoPassaggioCorrispondenza> iTP1 = dtc.idTreniInPartenza.iterator();
							while(iTP1.hasNext()) {
								TrenoPassaggioCorrispondenza tpc = iTP1.next();
								if(tpc.getIDTreno().equals(idT) && tpc.getPassaggio() == p + 1) {
									int nuovoPassaggio = tpc.getPassaggio() - numeroEntryPercorsoTagliate;
									TrenoPassaggioCorrispondenza tpcNew = new TrenoPassaggioCorrispondenza(tpc.getIDTreno(), nuovoPassaggio, tpc.getInArrivo(), tpc.corrispondenzaPasseggeri, tpc.offsetGiornata);
									iTP1.remove();
									tpcModificati.add(tpcNew);
									corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
							}
							dtc.idTreniInPartenza.addAll(tpcModificati);
						}
					}
				}
			}
			dtf.aPassaggioFamiglia -= numeroEntryPercorsoTagliate;
			
			// Aggiorno i piazzamenti personalizzati
			Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustomOld = io.piazzamentiDiversi.remove(idT);
			if(piazzamentiCustomOld != null) {
				Map<Integer, DatiPercorsoPiazzamento> piazzamentiCustom = new HashMap<>();
				for(Map.Entry<Integer, DatiPercorsoPiazzamento> e : piazzamentiCustomOld.entrySet()) {
					// Custom placements on removed steps, whose new key would not be positive, are
					// dropped; the rest are renumbered.
					if(e.getKey() - numeroEntryPercorsoTagliate > 0) {
						DatiPercorsoPiazzamento dpp = e.getValue();
						dpp.passaggioFamiglia -= numeroEntryPercorsoTagliate;
						piazzamentiCustom.put(e.getKey() - numeroEntryPercorsoTagliate, dpp);
					}
				}
				io.piazzamentiDiversi.put(idT, piazzamentiCustom);
			}
		}

		// Verifico che ogni treno della famiglia conservi almeno due passaggi
		for(IDTreno idT : getTreniFamiglia(idFamiglia)) {
			int shortCourses = getNumberOfShorterCourses(idT, percorso);
			// Each train must keep at least two passes after shorter runs are subtracted;
			// otherwise every change made so far is rolled back.
			if(percorso.size() - shortCourses < 2) {
				io.azioniManager.rollbackGruppoAzioni();
				throw new VincoloOrarioException(io.testi.getString("InterfacciaOrario.erroreCorseNonEliminabili"));
			}
		}
		
		// Correggo eventuali indici simmetrie
		dft.progressiveSimmetria = nuoveProgressiveSimmetria;

		// Elimino tutti gli eventuali perditempi su questa famiglia
		io.perditempi.eliminaPerditempiFamiglia(idFamiglia);
		
		// Aggiorno la famiglia
		io.percorsoFamiglie.put(idFamiglia, percorso);
		
		// Aggiorno le collezioni che disciplinano quali elementi sono stati modificati
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		
		// Aggiorno la cache
		io.cache.invalidaCachePercorsiEPeriodicita(null, idFamiglia);
		io.cache.invalidaCachePercorsoFamiglia(idFamiglia);
		
		for(int idC : corrispondenzeModificate) {
			io.corrispondenzeModificate.add(idC);
			io.cache.invalidaCacheGiriTreno(idC);
		}
		
		if(!gruppoAzioniAperto) {
			io.azioniManager.commitGruppoAzioni();
		}
	}

}
