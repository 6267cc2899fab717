package com.cymelia.motoreOrario.treni;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class TreniImpl implements Treni {
    private final InterfacciaOrarioImpl io;

	@Override
	public void setDaPassaggioFamiglia(IDTreno idTreno, int daPassaggio)
			throws VincoloOrarioException, PermessiException {
		// Null ids, single trains and a timetable that cannot be edited are ignored without error.
		if (idTreno != null && !idTreno.isTrenoSingolo() && io.isEditabile()) {
		
			// Passages count from 1, so zero or negative values are ignored.
			if (daPassaggio <= 0)
				return;
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
			if (dtf.daPassaggioFamiglia == daPassaggio)
				return; //nessuna modifica

			LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
			// Only values strictly below the route length are accepted, so the start can never be
			// the last passage of the route. Larger values are ignored without error.
			if (daPassaggio < percorso.size()) {
				//controllo permessi sulle località e sulla famiglia
				io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
				// Permissions are checked for every location between the old and new start, both
				// ends included, so they cover both shortening and lengthening. For example,
				// moving from 2 to 5 checks passages 2 to 5.
				int minA = Math.min(daPassaggio, dtf.daPassaggioFamiglia);
				int maxA = Math.max(daPassaggio, dtf.daPassaggioFamiglia);
				Iterator<DatiFamigliaPercorsoLocalita> i = percorso.iterator();
				while (i.hasNext()) {
					DatiFamigliaPercorsoLocalita dfpl = i.next();
					if (dfpl.passaggio >= minA && dfpl.passaggio <= maxA) {
						io.permessi.checkPermessoLocalita(dfpl.idLocalita);
					}
				}
				//iniziamo un ipotetico gruppo di azioni
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if (!gruppoAzioniAperto)
					io.azioniManager.iniziaGruppoAzioni();
				//facciamo un backup totale della famiglia in caso di rollback
				io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
				
				//controllo che non cada su un capolinea inizio o fine corrispondenza
				HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idTreno);
				if (corrispondenze != null) {
					// The set is copied so that later changes to the cached set made by calls
					// inside the loop cannot break this iteration.
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						Iterator<TrenoPassaggioCorrispondenza> iTPS = dtc.idTreniInArrivo.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							// A connection anchored exactly on the current first family passage
							// would lose its endpoint when the start moves, so the whole group is
							// rolled back and the change refused.
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.daPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						iTPS = dtc.idTreniInPartenza.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.daPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
					}					
				}
								
				int oldDaPassaggioFamiglia = dtf.daPassaggioFamiglia;				
				dtf.daPassaggioFamiglia = daPassaggio;
				// The end is pushed forward so the end passage is never below the start passage.
				if (dtf.daPassaggioFamiglia > dtf.aPassaggioFamiglia)
					dtf.aPassaggioFamiglia = dtf.daPassaggioFamiglia;			
				
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();					
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();						
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						HashSet<TrenoPassaggioCorrispondenza> nuoviTPC = new HashSet<TrenoPassaggioCorrispondenza>();
						Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								// Each stored train passage is turned back into a family passage
								// using the old start, then renumbered against the new start. A
								// result of zero or less means the connection falls outside the
								// new range, which rolls back the group.
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), oldDaPassaggioFamiglia, dtf.aPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, 
											tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									// The entry is removed through the iterator and the
									// replacement is added to the set only after the loop, since
									// adding to the set while iterating it would throw
									// ConcurrentModificationException.
									iTP.remove();
									nuoviTPC.add(tpNew);
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInArrivo.addAll(nuoviTPC);
						nuoviTPC.clear();

						iTP = dtc.idTreniInPartenza.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), oldDaPassaggioFamiglia, dtf.aPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, 
											tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									iTP.remove();
									nuoviTPC.add(tpNew);
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());									
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInPartenza.addAll(nuoviTPC);									
					}					
				}
				
				//rimuoviamo eventuali piazzamenti diversi prima del da passaggio famiglia
				if (io.piazzamentiDiversi != null && io.piazzamentiDiversi.containsKey(idTreno)) {
					Map<Integer, DatiPercorsoPiazzamento> piazzamentiDiversi = io.piazzamentiDiversi.get(idTreno);
					HashSet<Integer> keys = new HashSet<Integer>(piazzamentiDiversi.keySet());
					for (int key : keys) {
						// Placements keyed by passages before the new start no longer belong to
						// this train and are dropped. Keys are copied first so that removing
						// entries during the loop is allowed.
						if (key < daPassaggio)
							piazzamentiDiversi.remove(Integer.valueOf(key));
					}
				}
				
				// The family cache is invalidated as well as the train cache, since the start
				// setter can also change the end.
				io.cache.invalidaCachePercorsiEPeriodicita(null, idTreno.getIDFamiglia());
						
				io.famiglieModificate.add(idTreno.getIDFamiglia());
				io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
				//chiudiamo ipoteticamente il gruppo di azioni
				if (!gruppoAzioniAperto)
					io.azioniManager.commitGruppoAzioni();
			}
		}
	}

	@Override
	public Integer getAPassaggioFamiglia(IDTreno idTreno) {
		// Returns null for a single train. The cast assumes a train that is not single maps to
		// family data.
		if (idTreno.isTrenoSingolo())
			return null;
		DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
		return dtf.aPassaggioFamiglia;
	}

	@Override
	public void setAPassaggioFamiglia(IDTreno idTreno, int aPassaggio)
			throws VincoloOrarioException, PermessiException {
		if (idTreno != null && !idTreno.isTrenoSingolo() && io.isEditabile()) {
		
			if (aPassaggio <= 0)
				return;
			
			DatiTrenoFamiglia dtf = (DatiTrenoFamiglia) io.mapTreni.get(idTreno);
			
			if (dtf.aPassaggioFamiglia == aPassaggio)
				return; //nessuna modifica			
			
			LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idTreno.getIDFamiglia());
			// Unlike the start setter, the end may equal the route length, that is the last
			// passage.
			if (aPassaggio <= percorso.size()) {
				// The end must stay strictly after the start. Equal or smaller values are ignored
				// without error, which differs from the start setter that instead moves the end.
				if (dtf.daPassaggioFamiglia >= aPassaggio) 
					return; //non posso avere un a passaggio minore o uguale al passaggio di partenza
				//controllo permessi sulle località e sulla famiglia
				io.permessi.checkPermessoFamiglia(idTreno.getIDFamiglia());
				int minA = Math.min(aPassaggio, dtf.aPassaggioFamiglia);
				int maxA = Math.max(aPassaggio, dtf.aPassaggioFamiglia);
				Iterator<DatiFamigliaPercorsoLocalita> i = percorso.iterator();
				while (i.hasNext()) {
					DatiFamigliaPercorsoLocalita dfpl = i.next();
					if (dfpl.passaggio >= minA && dfpl.passaggio <= maxA) {
						io.permessi.checkPermessoLocalita(dfpl.idLocalita);
					}
				}
				//iniziamo un ipotetico gruppo di azioni
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if (!gruppoAzioniAperto)
					io.azioniManager.iniziaGruppoAzioni();
				//facciamo un backup totale della famiglia in caso di rollback
				io.azioniManager.backupFamiglia(idTreno.getIDFamiglia());
				
				//controllo che non cada su un capolinea inizio o fine corrispondenza
				HashSet<Integer> corrispondenze = io.cacheMapGiriTreniTreno.get(idTreno);
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();					
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();						
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						Iterator<TrenoPassaggioCorrispondenza> iTPS = dtc.idTreniInArrivo.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							// Same rule as for the start: a connection anchored on the current
							// last family passage blocks the change, and the group is rolled back
							// before throwing.
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.aPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						iTPS = dtc.idTreniInPartenza.iterator();
						while (iTPS.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTPS.next();
							if (tp.getIDTreno().equals(idTreno) && tp.getPassaggio() == getPassaggioTrenoDaPassaggioFamiglia(idTreno, dtf.aPassaggioFamiglia)) {
								io.azioniManager.rollbackGruppoAzioni();
								throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));									
							}
						}
						
					}					
				}
				
				int oldAPassaggioFamiglia = dtf.aPassaggioFamiglia;				
				dtf.aPassaggioFamiglia = aPassaggio;				
				
				if (corrispondenze != null) {
					corrispondenze = new HashSet<Integer>(corrispondenze);
					Iterator<Integer> iIC = corrispondenze.iterator();
					while (iIC.hasNext()) {
						int idCorrispondenza = iIC.next();											
						DatiTrenoCorrispondente dtc = io.mapGiriTreni.get(idCorrispondenza);
						HashSet<TrenoPassaggioCorrispondenza> nuoviTPC = new HashSet<TrenoPassaggioCorrispondenza>();
						Iterator<TrenoPassaggioCorrispondenza> iTP = dtc.idTreniInArrivo.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								// The old end is used to decode the stored passage and the new end
								// to re-encode it, because only the end changed.
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), dtf.daPassaggioFamiglia, oldAPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									nuoviTPC.add(tpNew);
									iTP.remove();
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());									
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInArrivo.addAll(nuoviTPC);
						nuoviTPC.clear();

						iTP = dtc.idTreniInPartenza.iterator();
						while (iTP.hasNext()) {
							TrenoPassaggioCorrispondenza tp = iTP.next();
							if (tp.getIDTreno().equals(idTreno)) {
								int oldPassaggio = getPassaggioFamigliaDaPassaggioTreno(idTreno, tp.getPassaggio(), dtf.daPassaggioFamiglia, oldAPassaggioFamiglia);
								int nuovoPassaggio = getPassaggioTrenoDaPassaggioFamiglia(idTreno, oldPassaggio, dtf.daPassaggioFamiglia, dtf.aPassaggioFamiglia);
								if (nuovoPassaggio > 0) {
									TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), nuovoPassaggio, tp.getInArrivo(), tp.corrispondenzaPasseggeri, tp.offsetGiornata);
									nuoviTPC.add(tpNew);
									iTP.remove();
									io.corrispondenzeModificate.add(dtc.getIDCorrispondenza());
								}
								else {
									io.azioniManager.rollbackGruppoAzioni();
									throw new VincoloOrarioException(io.testi.getString("Treni.erroreVincoloGiroMateriale"));
								}
							}
						}
						dtc.idTreniInPartenza.addAll(nuoviTPC);
					}					
				}
				
				//rimuoviamo eventuali piazzamenti diversi oltre l'a passaggio famiglia
				if (io.piazzamentiDiversi != null && io.piazzamentiDiversi.containsKey(idTreno)) {
					Map<Integer, DatiPercorsoPiazzamento> piazzamentiDiversi = io.piazzamentiDiversi.get(idTreno);
					HashSet<Integer> keys = new HashSet<Integer>(piazzamentiDiversi.keySet());
					for (int key : keys) {
						// Placements past the new end are dropped, working the same way as the
						// start setter.
						if (key > aPassaggio)
							piazzamentiDiversi.remove(Integer.valueOf(key));
					}
				}
				
				io.famiglieModificate.add(idTreno.getIDFamiglia());
				io.cache.invalidaCachePercorsiEPeriodicita(idTreno, null);
				//chiudiamo ipoteticamente il gruppo di azioni
				if (!gruppoAzioniAperto)
					io.azioniManager.commitGruppoAzioni();
			}
		}
	}
}
