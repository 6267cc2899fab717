package com.cymelia.motoreOrario.famiglie;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import java.util.Collections;
import java.util.LinkedList;

public class FamiglieImpl implements Famiglie {
	
	
	private final InterfacciaOrarioImpl io;
	
	private boolean setTempoPercorrenzaPriv(int idFamiglia, int passaggio, int newTDP) throws PermessiException {
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		//calcolo il nr di progressiva all'interno del percorso
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
		int p = passaggio;
		// This skips interpolated stops so the run time covers the whole block up to the next real
		// timing point. It assumes the route never ends on an interpolated stop, otherwise get(p)
		// runs past the end.
		while(dfplSucc.orarioInterpolato) {
			p++;
			dfplSucc = percorso.get(p);
		}
		
		boolean giu = false;
		boolean su = false;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		for(int progressiva: dft.progressiveSimmetria) {
			// A symmetry progressive at or before passaggio sets giu and one after it sets su.
			// When both are set the change is refused below, because neither side of the route can
			// stay fixed.
			if(progressiva <= passaggio) giu = true;
			if(progressiva > passaggio) su = true;
		}
		
		// Shift is the new run time minus the current one from the departure at passaggio-1 to the
		// next non-interpolated arrival. For example, departure 1000, arrival 1600 and newTDP 700
		// give a shift of +100, and a result of 0 returns early with nothing changed.
		int shift = newTDP - dfplSucc.oraArrivo + dfpl.oraPartenza;
		if(shift == 0) return true;
		
		//se ci sono progressive di simmetria sia prima che dopo il passaggio blocco
		if(su && giu) return false;
		
		// Only stops after the last interpolated one (passaggio > p) are moved. The side that
		// stays fixed is still permission-checked, because its first-train departure is shifted
		// further down.
		for(DatiFamigliaPercorsoLocalita dfpl2: percorso) {
			if(dfpl2.passaggio > p) {
				if(dfpl2.oraArrivo != null) {
					dfpl2.oraArrivo += shift;
				}
				if(dfpl2.oraPartenza != null) {
					dfpl2.oraPartenza += shift;
				}
				
				if(!su) io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
			}else {
				if(su) io.permessi.checkPermessoLocalita(dfpl2.idLocalita);
			}
		}
		
		// If the symmetry lies after the change, the first-train departure moves back by shift so
		// the later part keeps its times. Otherwise the symmetric first train absorbs the shift.
		if(su) {
			dft.partenzaPrimoTreno -= shift;
		}else {
			dft.partenzaPrimoTrenoSimmetrico -= shift;
		}
		
		// This keeps the symmetric departure inside one day in seconds. It only corrects negative
		// values, so values at or above 86400 are left as they are.
		while(dft.partenzaPrimoTrenoSimmetrico < 0)
			dft.partenzaPrimoTrenoSimmetrico+=86400;
		
		return true;
	}
	@Override
	public void setTDPMinimo(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
		if(!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if(dft.allungamentiObbigatori && newTDP == null) return;
		
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if(percorso==null)return;
		// passaggio must point to an arc with a stop after it, so 1 <= passaggio < size.
		if(passaggio<1 || passaggio>=percorso.size())return;
		
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		
		//controllo permessi
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		// salvo le modifiche
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		// A group is opened only if none is already open, so a caller's group is not committed
		// here.
		if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);

		setTDPMinimoPriv(idFamiglia,passaggio,newTDP,percorso);
		// segnalo modifiche
		io.famiglieModificate.add(idFamiglia);
		io.percorsiFamiglieModificate.add(idFamiglia);
		controllaPercorsoFamiglia(idFamiglia, percorso);
		resetRTCTimeAndFolder(idFamiglia);
		io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
		if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
	}
	
	/**
	 * Sets the minimum run time of the arc that starts at passaggio-1. When interpolated stops
	 * follow, the value moves onto this arc and their own minimums become null or 0.
	 */
	private void setTDPMinimoPriv(Integer idFamiglia,int passaggio,Integer newTDPMinimo,LinkedList<DatiFamigliaPercorsoLocalita> percorso) throws PermessiException {
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		
		if(newTDPMinimo==null) {
			DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
			int p = passaggio;
			while(dfplSucc.orarioInterpolato) {
				dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = null;
				p++;
				dfplSucc = percorso.get(p);
			}
			if(dfpl.datiFamigliaPercorsoArco==null)return;
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = newTDPMinimo;
		}else {
			if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo==null) {
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				int p = passaggio;
				while(dfplSucc.orarioInterpolato) {
					dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
					p++;
					dfplSucc = percorso.get(p);
				}
			}else {
				// The old minimum, supplements and lengths are summed over the interpolated block,
				// so calcolaTDP sees the merged arc. Percentage-based supplements are not summed,
				// because they are recomputed from the length.
				int oldTDPMinimo = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
				Integer oldTPS = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
				Integer oldTPA = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				Integer oldTPU = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
				
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				int p = passaggio;
				
				int lunghezza = io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza;
				while(dfplSucc.orarioInterpolato) {
					oldTDPMinimo += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
					if(!isAllungamentiPercentualiAdd(idFamiglia)) {
						oldTPA = sumIntegers(oldTPA,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale);
					}
					if(!isAllungamentiPercentualiSupp(idFamiglia)) {
						oldTPS = sumIntegers(oldTPS,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare);
					}
					
					oldTPU = sumIntegers(oldTPU,dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore);
					lunghezza += io.mapArchi.get(dfplSucc.datiFamigliaPercorsoArco.idArco).lunghezza;
					dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = 0;
					p++;
					dfplSucc = percorso.get(p);
				}
				
				if(dfpl.datiFamigliaPercorsoArco==null)return;
				
				Integer newTDP = calcolaTDP(idFamiglia, lunghezza, newTDPMinimo, oldTPA, oldTPS, oldTPU);
				if(newTDP!=null) {
					setTempoPercorrenzaPriv(idFamiglia,passaggio, newTDP);
				}else {
					// When calcolaTDP gives nothing, the current run time is adjusted by the
					// change in minimum. For example, current 600, old minimum 500 and new minimum
					// 450 give 550.
					setTempoPercorrenzaPriv(idFamiglia,passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + oldTDPMinimo - newTDPMinimo);
				}
			}
			
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo = newTDPMinimo;
		}
		fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), false);
		fixSupplementiSosta(idFamiglia, passaggio,true);
	}
	
	private Integer sumIntegers(Integer primo, Integer secondo) {
		// A null on either side makes the sum null, so one unknown supplement in the block leaves
		// the total unknown.
		if(primo==null||secondo==null)return null;
		return primo + secondo;
	}
	
	@Override
	public void setTDPAdd(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
		if(!io.isEditabile()) return;
		DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
		if(dft.allungamentiObbigatori && newTDP == null) return;
		
		LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
		if(percorso==null)return;
		if(passaggio<1 || passaggio>=percorso.size())return;
		
		DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
		if(dfpl.orarioInterpolato)return;
		if(dfpl.datiFamigliaPercorsoArco==null)return;
		
		//controllo permessi
		io.permessi.checkPermessoFamiglia(idFamiglia);
		
		//salvo le modifiche
		boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
		if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
		io.azioniManager.backupFamiglia(idFamiglia);
		
		DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
		boolean ok = true;
		// Times are recomputed only when every other component is known. Otherwise only the stored
		// value changes below.
		if(newTDP!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore!=null) {
			if(isAllungamentiPercentualiAdd(idFamiglia)) {
				int sommaMinimi = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
				int pp = passaggio;
				dfplSucc = percorso.get(pp);
				while(dfplSucc.orarioInterpolato) {
					sommaMinimi+=dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
					pp++;
					dfplSucc = percorso.get(pp);
				}
				if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) {
					// With percentage supplements both percentages are turned into seconds on the
					// summed minimum of the block. The run time becomes that minimum plus the
					// additional and supplementary seconds.
					int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					newTDPs += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare,sommaMinimi,io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, sommaMinimi+newTDPs);
				}else {
					// This is an existing percentage, so only the difference in seconds is applied
					// to the current run time.
					int oldTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
					int delta = newTDPs - oldTDPs;
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + delta);
				}
			}else {
				
				int p = passaggio;
				// Additional time on the interpolated stops is merged into this arc. On the stops
				// a null input clears the value, otherwise it is zeroed after being added to the
				// old sum.
				int sommaAddOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				while(dfplSucc.orarioInterpolato) {
					if(newTDP==null) {
						dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = null;
					}else {
						sommaAddOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
						dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = 0;
					}
					p++;
					dfplSucc = percorso.get(p);
				}
				
		
				if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale==null) {
					int newTDPs = newTDP;
					newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
					int pp = passaggio;
					DatiFamigliaPercorsoLocalita d = percorso.get(pp);
					while(d.orarioInterpolato) {
						// The ulteriore term here comes from dfpl, not from d, for each
						// interpolated arc.
						newTDPs+= d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
						pp++;
						d= percorso.get(pp);
					}
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
				}else {
					// The old sum is taken modulo a day before the delta is computed.
					while(sommaAddOld>=86400)
						sommaAddOld-=86400;
					int delta = newTDP - sommaAddOld;
					// Math.max keeps the run time at least one second.
					ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1,dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
				}
			}
		}
		
		// When the time change was refused, the new value is not stored, and the group is rolled
		// back only if this method opened it.
		if(ok) {
			dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale = newTDP;
			fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
			fixSupplementiSosta(idFamiglia, passaggio,true);
			
			//segnalo le modifiche
			io.famiglieModificate.add(idFamiglia);
			io.percorsiFamiglieModificate.add(idFamiglia);
			controllaPercorsoFamiglia(idFamiglia, percorso);

			io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
			if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
		}else if(!gruppoAzioniAperto){
			io.azioniManager.rollbackGruppoAzioni();
		}
	}
	@Override
	public void setTDPSupp(int idFamiglia, int passaggio, Integer newTDP) throws PermessiException {
		//blocco le modifiche se non sono abilitate o se gli allungamenti sono obbligatori e il valore è nullo
				if(!io.isEditabile()) return;
				DatiFamigliaTreni dft = io.mapFamiglie.get(idFamiglia);
				if(dft.allungamentiObbigatori && newTDP == null) return;
				
				LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.percorsoFamiglie.get(idFamiglia);
				if(percorso==null)return;
				// The bound here is > size, unlike the TDP-add check that uses >=. When passaggio
				// equals size, percorso.get(passaggio) below goes out of range.
				if(passaggio<1 || passaggio>percorso.size())return;
				
				DatiFamigliaPercorsoLocalita dfpl = percorso.get(passaggio-1);
				if(dfpl.orarioInterpolato)return;
				if(dfpl.datiFamigliaPercorsoArco==null)return;
				
				//controllo permessi
				io.permessi.checkPermessoFamiglia(idFamiglia);
				
				//salvo le modifiche
				boolean gruppoAzioniAperto = io.azioniManager.isGruppoAzioniAperto();
				if(!gruppoAzioniAperto)io.azioniManager.iniziaGruppoAzioni();
				io.azioniManager.backupFamiglia(idFamiglia);
				
				DatiFamigliaPercorsoLocalita dfplSucc = percorso.get(passaggio);
				boolean ok = true;
				// This mirrors setTDPAdd with the supplementary and additional roles swapped.
				if(newTDP!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale!=null && dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore!=null) {
					if(isAllungamentiPercentualiSupp(idFamiglia)) {
						int sommaMinimi = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
						int pp = passaggio;
						dfplSucc = percorso.get(pp);
						while(dfplSucc.orarioInterpolato) {
							sommaMinimi+=dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
							pp++;
							dfplSucc = percorso.get(pp);
						}
						if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare == null) {
							int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							newTDPs += UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale,sommaMinimi,io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, sommaMinimi+newTDPs);
						}else {
							int oldTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							int newTDPs = UtilitaInterpolazioneOrario.percentualiInSecondiPercorrenza(newTDP, sommaMinimi, io.mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).lunghezza);
							int delta = newTDPs - oldTDPs;
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, dfplSucc.oraArrivo - dfpl.oraPartenza + delta);
						}
					}else {
						
						int p = passaggio;
						int sommaSupplOld = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare==null? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
						while(dfplSucc.orarioInterpolato) {
							if(newTDP==null) {
								dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = null;
							}else {
								sommaSupplOld += dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare==null? 0 : dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
								dfplSucc.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = 0;
							}
							p++;
							dfplSucc = percorso.get(p);
						}
						
						
						if(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare ==null) {
							int newTDPs = newTDP;
							newTDPs += dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale+dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
							int pp = passaggio;
							DatiFamigliaPercorsoLocalita d = percorso.get(pp);
							while(d.orarioInterpolato) {
								// As in setTDPAdd, the ulteriore term comes from dfpl for each
								// interpolated arc.
								newTDPs+= d.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo + d.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale + dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
								pp++;
								d = percorso.get(pp);
							}
									
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, newTDPs);
						}else {
							// The old sum is taken modulo a day, and the run time is kept at least
							// one second.
							while(sommaSupplOld>=86400)
								sommaSupplOld-=86400;
							int delta = newTDP - sommaSupplOld;
							ok = setTempoPercorrenzaPriv(idFamiglia, passaggio, Math.max(1, dfplSucc.oraArrivo - dfpl.oraPartenza + delta));
						}
					}
				}
				
				if(ok) {
					dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare = newTDP;
					fixSupplementiPercorrenza(idFamiglia, Collections.singleton(passaggio), true);
					fixSupplementiSosta(idFamiglia, passaggio,true);
					
					//segnalo le modifiche
					io.famiglieModificate.add(idFamiglia);
					io.percorsiFamiglieModificate.add(idFamiglia);
					controllaPercorsoFamiglia(idFamiglia, percorso);

					io.cache.invalidaCachePercorsiEPeriodicita(null,idFamiglia);
					if(!gruppoAzioniAperto)io.azioniManager.commitGruppoAzioni();
				}else if(!gruppoAzioniAperto){
					io.azioniManager.rollbackGruppoAzioni();
				}
	}

}
