package com.cymelia.occupazioneBinari;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.cymelia.fondamentali.Exportable;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JPanel;

public class OccupazioneBinariPanel extends JPanel implements Exportable
{
	protected int giornata;
	private IDatiLocalita localita;
	private InterfacciaOrario interfacciaOrario;
	protected List<DatiOccupazioneBinario> listaOccupazioniBinario;
	private ResourceBundle testi;

	/**
	 * Tries to join the train passage to the following occupation on the same track and returns
	 * the round it created, or null when it cannot; only a start occupation with a track, no end
	 * occupation and no existing connection on either side qualifies.
	 */
	DatiTrenoCorrispondente collegaTrenoConSuccessivo(TrenoPassaggio tp, int numeroMassimoRicorsioni) throws PermessiException, ConflittoCorrispondenzeException{
		DatiOccupazioneBinario[] dobs = cercaDob(tp);
		DatiOccupazioneBinario datiOccupazioneInizio = dobs[0];
		DatiOccupazioneBinario datiOccupazioneFine = dobs[1];
		DatiOccupazioneBinario datiOccupazioneSuccessivo = dobs[2];

		IDatiCambioComposizioneTreno dcct = interfacciaOrario.getTreni().getComposizioneTreno(tp.getIDTreno(), tp.getPassaggio());
		boolean hasMaterialeIniziale = dcct==null?false:!dcct.getComposizione().getPartiComposizione().isEmpty();
			
		// Il treno è collegato solo per la parte iniziale, viene collegato automaticamente
		if (datiOccupazioneInizio!=null && 
				datiOccupazioneFine==null && 
				datiOccupazioneInizio.idBinarioPiazzamento != null && 
				datiOccupazioneSuccessivo!=null &&
				datiOccupazioneInizio.idCorrispondenza==0 && 
				datiOccupazioneSuccessivo.idCorrispondenza==0

				){
			
			// Con materiale iniziale serve materiale anche nell'occupazione successiva
			if (hasMaterialeIniziale){
				// Material is looked for in both the arrivals and the departures of the following
				// occupation; if none has any, the trains are not joined.
				boolean hasMaterialeIntermedio = false;
				for (DescrittoreTreno dt : datiOccupazioneSuccessivo.descrittoreArrivo){
					IDatiCambioComposizioneTreno dcct2 = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
					if (dcct2!=null && !dcct2.getComposizione().getPartiComposizione().isEmpty()) hasMaterialeIntermedio=true;
				}
				for (DescrittoreTreno dt : datiOccupazioneSuccessivo.descrittorePartenza){
					IDatiCambioComposizioneTreno dcct2 = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
					if (dcct2!=null && !dcct2.getComposizione().getPartiComposizione().isEmpty()) hasMaterialeIntermedio=true;
				}
				if (!hasMaterialeIntermedio){
					return null;
				}
			}

			TrenoPassaggioGiorno tpgArr=datiOccupazioneInizio.descrittoreArrivo.getFirst().trenoPassaggio;
			LinkedList<DatiPercorsoLocalita> percorsoArr = interfacciaOrario.getTreni().getPercorso(tpgArr.idTreno);
			// Goes on only when the passage is the last stop of the arriving train's route, so the
			// train ends its run here.
			if (percorsoArr.size()==tpgArr.passaggio){
				
				// The composition is read at passaggio-1, the leg that reaches this stop, because
				// nothing leaves from the last stop.
				IDatiCambioComposizioneTreno dccArr = interfacciaOrario.getTreni().getComposizioneTreno(tpgArr.idTreno, tpgArr.passaggio-1);
				if (dccArr.getComposizione().getPartiComposizione().isEmpty()){

					if (datiOccupazioneInizio.idBinarioPiazzamento.intValue() == datiOccupazioneSuccessivo.idBinarioPiazzamento.intValue() && 
							datiOccupazioneSuccessivo.isPartenzaSingola() ){


						TrenoPassaggioGiorno tpgPart = datiOccupazioneSuccessivo.descrittorePartenza.get(0).trenoPassaggio;
						LinkedList<DatiPercorsoLocalita> percorsoPart = interfacciaOrario.getTreni().getPercorso(tpgPart.idTreno);
						IDatiCambioComposizioneTreno dccPart = interfacciaOrario.getTreni().getComposizioneTreno(tpgPart.idTreno, tpgPart.passaggio);
					
						// With empty material, the following departure is joined only if it starts
						// its route here, is not already in a connection and carries no material
						// either.
						if (tpgPart.passaggio==1 && datiOccupazioneSuccessivo.idCorrispondenza==0 && dccPart.getComposizione().getPartiComposizione().isEmpty()){


							DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
							
							dtc.idLocalita = localita.getID();
							dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tpgArr.idTreno, tpgArr.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
							
							TrenoPassaggioCorrispondenza tpc = new TrenoPassaggioCorrispondenza(tpgPart.idTreno, tpgPart.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true);
							// Compares arrival and departure as times of day (seconds modulo
							// 24*60*60); arriving at 86000 and departing at 3600 means the
							// departure is on the following day, so offsetGiornata becomes 1.
							if (percorsoArr.getLast().oraArrivo % (24*60*60)>percorsoPart.getFirst().oraPartenza % (24*60*60)){
								tpc.offsetGiornata = 1;
							}
							dtc.idTreniInPartenza.add(tpc);
							interfacciaOrario.getManovre().setGiroTreni(dtc);

						
							
						}
					}
					

				}
				else{
					// Controllo che si possa accoppiare con il successivo


					Multiset<IDatiParteComposizione> multiset = HashMultiset.create(dccArr.getComposizione().getPartiComposizione());

					HashSet<TrenoPassaggioCorrispondenza>idTreniInArrivo = new HashSet<>();
					HashSet<TrenoPassaggioCorrispondenza>idTreniInPartenza = new HashSet<>();

					Set<TrenoPassaggio> tpAnalizzati = new HashSet<>();
					TrenoPassaggio tpNext = null;
					while (!multiset.isEmpty()){
						// Each pass adds arriving parts and removes departing ones; once the
						// multiset holds more parts than numeroMassimoRicorsioni the search gives
						// up with null instead of growing the chain further.
						if (multiset.size() > numeroMassimoRicorsioni) return null;
						if (datiOccupazioneSuccessivo==null){
							dobs = cercaDob(tpNext);
							datiOccupazioneSuccessivo =  dobs[2];
							tpNext=null;
						}
						if (datiOccupazioneSuccessivo==null) return null;
						if (!Objects.equals(datiOccupazioneInizio.idBinarioPiazzamento, datiOccupazioneSuccessivo.idBinarioPiazzamento)) return null;
						for (DescrittoreTreno dt:datiOccupazioneSuccessivo.descrittoreArrivo){
							if (interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio)!=null) return null;
							IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio-1);
							
							multiset.addAll(dcc.getComposizione().getPartiComposizione());

							// Day offset of the arrival relative to the displayed day: with
							// giornata 2 and ora 190000, (190000-172800)/86400 = 0, with ora
							// 260000 it is 1.
							idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO,dt.trenoPassaggio.corrispondenzaPasseggeri, (dt.ora-giornata*86400)/86400));
							// Only the first not yet visited train passage becomes the next step,
							// and tpAnalizzati stops the walk from going back to a passage already
							// followed.
							if (tpNext == null && !tpAnalizzati.contains(dt.trenoPassaggio.toTrenoPassaggio())){
								tpNext = dt.trenoPassaggio.toTrenoPassaggio();
								tpAnalizzati.add(tpNext);
							}
						}
						for (DescrittoreTreno dt:datiOccupazioneSuccessivo.descrittorePartenza){
							if (interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio)!=null) return null;
							IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
							for (IDatiParteComposizione dpc: dcc.getComposizione().getPartiComposizione()){
								// Every part of a departing composition must come from material
								// already on the track; a part that is missing means the chain
								// cannot be closed, so nothing is created.
								if (!multiset.remove(dpc)) return null;
							}
														
							idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(dt.trenoPassaggio.idTreno,dt.trenoPassaggio.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA,dt.trenoPassaggio.corrispondenzaPasseggeri, (dt.ora-giornata*86400)/86400));
							
							if (tpNext == null && !tpAnalizzati.contains(dt.trenoPassaggio.toTrenoPassaggio())){
								tpNext = dt.trenoPassaggio.toTrenoPassaggio();
								tpAnalizzati.add(tpNext);	
							}
						}
						// Clearing the following occupation makes the next pass look it up again
						// from tpNext; if tpNext is null the lookup gets null and the walk ends.
						datiOccupazioneSuccessivo=null;
					}

					
					// The round is saved only when all material arriving on the track has been
					// used up by departures; otherwise no round is created.
					if (multiset.isEmpty()){
						DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
						
						
						dtc.idLocalita = localita.getID();
						dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(tpgArr.idTreno, tpgArr.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
						
						dtc.idTreniInArrivo.addAll(idTreniInArrivo);
						dtc.idTreniInPartenza.addAll(idTreniInPartenza);
					
						interfacciaOrario.getManovre().setGiroTreni(dtc);
						return dtc;
					}
				
				}
			}
		}
		return null;
	}


	/**
	 * Deletes the round of the first occupation that really contains this passage as arrival or
	 * departure, then stops, so at most one round is removed.
	 */
	private void rimuoviGiroCollegatoATrenoPassaggio(TrenoPassaggio tp){
		DatiOccupazioneBinario[] dobArray = cercaDob(tp);
		for (int i=0;i<dobArray.length;i++){
			DatiOccupazioneBinario dob = dobArray[i];
			if (dob!=null){
				
				
				boolean isTrenoPassaggioInThisDob = false;
				for (DescrittoreTreno dt : dob.descrittoreArrivo){
					if (dt.trenoPassaggio.idTreno.equals(tp.getIDTreno()) && 
							dt.trenoPassaggio.passaggio == tp.getPassaggio()){
						isTrenoPassaggioInThisDob = true;
						break;
					}
				}

				if (!isTrenoPassaggioInThisDob){
					for (DescrittoreTreno dt : dob.descrittorePartenza){
						if (dt.trenoPassaggio.idTreno.equals(tp.getIDTreno()) && 
								dt.trenoPassaggio.passaggio == tp.getPassaggio()){
							isTrenoPassaggioInThisDob = true;
							break;
						}
					}
				}

				if (isTrenoPassaggioInThisDob){
					try {
						interfacciaOrario.getManovre().eliminaGiroTreni(dob.idCorrispondenza);
					} catch (PermessiException ex) {
						TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
					}
					return;
				}
			}
		}
	}
	private OccupazioneBinariForm obf;
	/**
	 * The start and end occupations are handled in separate action groups, so a permission error
	 * on one does not stop the other from being tried.
	 */
	private void scollegaTreni(TrenoPassaggio tp){
		DatiOccupazioneBinario[] dobs = cercaDob(tp);
		DatiOccupazioneBinario datiOccupazioneInizio = dobs[0];
		DatiOccupazioneBinario datiOccupazioneFine = dobs[1];
		
		if (datiOccupazioneInizio!=null) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				// Station refresh is locked during the deletion; if eliminaGiroTreni throws, the
				// flag stays true and the group is not committed.
				obf.ob.refreshStazioneLocked = true;
				interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneInizio.idCorrispondenza,tp.getIDTreno());
				obf.ob.refreshStazioneLocked = false;
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch (PermessiException ex) {
				TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			}
		}
		
		if (datiOccupazioneFine!=null) {
			try {
				interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
				obf.ob.refreshStazioneLocked = true;
				interfacciaOrario.getManovre().eliminaGiroTreni(datiOccupazioneFine.idCorrispondenza,tp.getIDTreno());
				obf.ob.refreshStazioneLocked = false;
				interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			} catch (PermessiException ex) {
				TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
			}
		}
	}

	/**
	 * Joins the chosen passage first; if that fails nothing else is tried. Other passages of the
	 * same family on this panel that are not yet in any round are then joined in order of arrival
	 * time.
	 */
	private void collegaTreniFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		// Collego il treno selezionato
		interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
		DatiTrenoCorrispondente dtc = collegaTreni(tp,false);
		if (dtc==null){
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
			return;
		}
		TreeMap<Integer,List<TrenoPassaggio>> tpMap = new TreeMap<>();
		boolean warningGenerated = false;
		
		for (DatiOccupazioneBinario dob : listaOccupazioniBinario){
			for (DescrittoreTreno dt : dob.descrittoreArrivo){
				TrenoPassaggio tpCorrente = new TrenoPassaggio(dt.trenoPassaggio.idTreno, dt.trenoPassaggio.passaggio);
				if (!tpCorrente.equals(tp)){
					if (Objects.equals(dt.trenoPassaggio.idTreno.getIDFamiglia(), tp.getIDTreno().getIDFamiglia())){
						List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(dt.trenoPassaggio.idTreno);
						if (dtcList==null || dtcList.isEmpty()){
							int oraArrivo = interfacciaOrario.getTreni().getPercorso(dt.trenoPassaggio.idTreno).get(dt.trenoPassaggio.passaggio-1).oraArrivo;
							// The TreeMap keys on arrival time so joins follow time order;
							// passages arriving at the same time share one list.
							if (!tpMap.containsKey(oraArrivo)){
								tpMap.put(oraArrivo, new ArrayList<TrenoPassaggio>());
							}
							tpMap.get(oraArrivo).add(tpCorrente);
						}
						else {
							if (!warningGenerated){
								// The question is asked only once for the first family passage
								// already in a round; any answer other than 11 commits what was
								// done so far and stops.
								if (11!=TrenoOptionPane.showConfirmDialog(obf,testi.getString("OccupazioneBinari.corseGiaInUnGiroMessaggio"),testi.getString("OccupazioneBinari.corseGiaInUnGiroTitolo"),7)){
									interfacciaOrario.getAzioniManager().commitGruppoAzioni();
									return ;
								}
								warningGenerated=true;
							}
						}
					}
				}
			}
		}
		for (List<TrenoPassaggio> tpList:tpMap.values()){
			for (TrenoPassaggio tpFam:tpList){
				collegaTreni(tpFam,false);

			}
		}
		interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		
	}

	private void scollegaTreniFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		// Scollego i treni della famiglia in questa località
		try {
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			Set<IDTreno> setT = interfacciaOrario.getFamiglie().getTreniFamiglia(tp.getIDTreno().getIDFamiglia());
			for(IDTreno idT:setT){
				// Only trains that share a progressive numbering, normal or symmetric, with the
				// chosen train have their rounds at this station removed.
				if ((tp.getIDTreno().getProgressivaTrenoFamiglia()!=null && idT.getProgressivaTrenoFamiglia()!=null) || (tp.getIDTreno().getProgressivaTrenoFamigliaSimmetrico()!=null && idT.getProgressivaTrenoFamigliaSimmetrico()!=null)){
					List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idT);
					for (DatiTrenoCorrispondente dtc : ldtc){
						// Station IDs are compared with ==, so getID() is taken to return a
						// primitive.
						if (dtc.idLocalita==localita.getID()){
							interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza(),idT);
						}
					}
				}
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException ex) {
			TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		}
	}
	private void rimuoviGiriDaTrenoPassaggioFamiglia(TrenoPassaggio tp){
		if (tp.getIDTreno().isTrenoSingolo()) return;
		try {
			// One round can be listed under several trains of the family; remembering deleted IDs
			// keeps each from being deleted twice.
			Set<Integer> corrispondenzeEliminate = new HashSet<>();
			interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
			Set<IDTreno> setT = interfacciaOrario.getFamiglie().getTreniFamiglia(tp.getIDTreno().getIDFamiglia());
			for(IDTreno idT:setT){
				List<DatiTrenoCorrispondente> ldtc = interfacciaOrario.getManovre().getGiroTreni(idT);
				for (DatiTrenoCorrispondente dtc : ldtc){
					if (!corrispondenzeEliminate.contains(dtc.getIDCorrispondenza())){
						if (dtc.idLocalita==localita.getID()){
							interfacciaOrario.getManovre().eliminaGiroTreni(dtc.getIDCorrispondenza());
							corrispondenzeEliminate.add(dtc.getIDCorrispondenza());
						}
					}
				}
			}
			interfacciaOrario.getAzioniManager().commitGruppoAzioni();
		} catch (PermessiException ex) {
			TrenoOptionPane.showMessageDialog(obf, ex.getMessage(), "", 2);
		}
	}

}
