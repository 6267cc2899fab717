/*
 * Runs on its own thread to find pairs of trains that stand on the same track of a station at
 * overlapping times. run turns a comma-separated list of train numbers into train IDs.
 * rilevaConflitti then feeds every ordered pair of distinct trains to rilevaConflitto, which walks
 * both routes looking for shared stations, overlapping stays and a matching track. The collected
 * reports go to the table model on the Swing event thread, together with the code type and
 * location map given to the constructor.
 */
package com.cymelia.ot;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class LocalizzazionePrecedenzeWorker extends Thread {

	/**
	 * Comma-separated train numbers; spaces around each number are trimmed in run, and unknown
	 * numbers are logged and skipped there.
	 */
	private String stringaTreni;
	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	private ParserLog log;
	private int idTipoCodice;
	private LocalizzazionePrecedenzeTM localizzazionePrecedenzeTM;
	/**
	 * Location data keyed by location id: a stop is checked only if its location is here and is a
	 * station, and the same map is passed on to the table model with the report.
	 */
	private Map<Integer, DatiLocalitaFileSimulazione> mapDLZS;

	public LocalizzazionePrecedenzeWorker(String stringaTreni, DBConnector con, ParserLog log, int idTipoCodice, LocalizzazionePrecedenzeTM localizzazionePrecedenzeTM, InterfacciaOrario interfacciaOrario, Map<Integer, DatiLocalitaFileSimulazione> mapDLZS) {
		this.interfacciaOrario = interfacciaOrario;
		this.mapDLZS = mapDLZS;
		this.stringaTreni = stringaTreni;
		this.con = con;
		this.log = log;
		this.idTipoCodice = idTipoCodice;
		this.localizzazionePrecedenzeTM = localizzazionePrecedenzeTM;
	}
	@Override
	public void run() {
		// Keeps input order and drops repeats, so " 101,102, 101" gives two IDs and one "Treno
		// duplicato 101" log line.
		List<IDTreno> listaTreni = new LinkedList();
		String[] treni = stringaTreni.split(",");
		for (int x = 0; x < treni.length;x++) {
			String numeroTreno = treni[x].trim();
			IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
			if (idTreno != null) {
				if (listaTreni.contains(idTreno)) {
					log.addEvent("Treno duplicato " + numeroTreno);
				} else {
					listaTreni.add(idTreno);
				}
			} else {
				log.addEvent("Non conosco il treno " + numeroTreno);
				} 
		}
		Set<LocalizzazionePrecedenzeReport> setConflitti = rilevaConflitti(listaTreni);
		// The table model is updated on the Swing event thread rather than on this worker thread;
		// setConflitti is not touched again here after the hand-off.
		SwingUtilities.invokeLater(() -> localizzazionePrecedenzeTM.setReport(setConflitti, idTipoCodice, mapDLZS));
	}

	/**
	 * Questo metodo rileva i conflitti
	 * 
	 * @param listaTreni1 treni da confrontare a coppie
	 * @return i conflitti trovati
	 */
	private Set<LocalizzazionePrecedenzeReport> rilevaConflitti(List<IDTreno> listaTreni1) {
		Set<LocalizzazionePrecedenzeReport> setConflitti = new HashSet<>();
		// A second list gives the inner loop its own iterator, so every ordered pair is visited:
		// A-B and B-A are both checked, and n trains make n*(n-1) calls.
		List<IDTreno> listaTreni2 = new LinkedList<>(listaTreni1);
		Iterator<IDTreno> iInt1 = listaTreni1.iterator();
		while (iInt1.hasNext()) {
			IDTreno idTreno1 = iInt1.next();
			Iterator<IDTreno> iInt2 = listaTreni2.iterator();
			while (iInt2.hasNext()) {
				IDTreno idTreno2 = iInt2.next();
				if (!idTreno1.equals(idTreno2)) {
					//cerco se ho dei conflitti tra i due treni
					setConflitti.addAll(rilevaConflitto(idTreno1, idTreno2, mapDLZS));
				}
			}

		}
		// The log is finished only once every pair has been compared, before the result goes back
		// to run.
		log.finish();
		return setConflitti;
	}
	/**
	 * Questo metodo cerca i conflitti tra due treni
	 * 
	 * @param idTreno1 primo treno
	 * @param idTreno2 secondo treno
	 * @param mDLZS dati delle localita per id
	 * @return i conflitti trovati tra i due treni
	 */

	private Set<LocalizzazionePrecedenzeReport> rilevaConflitto(IDTreno idTreno1, IDTreno idTreno2, Map<Integer, DatiLocalitaFileSimulazione> mDLZS) {
		Set<LocalizzazionePrecedenzeReport> setConflitti = new HashSet<>();
		List<DatiPercorsoLocalita> percorso1 = interfacciaOrario.getTreni().getPercorso(idTreno1);
		List<DatiPercorsoLocalita> percorso2 = interfacciaOrario.getTreni().getPercorso(idTreno2);
		// Arc of the route stop just processed in each walk, passed as the incoming arc when a
		// default track has to be looked up.
		Integer idArco1Precedente = null;
		Integer idArco2Precedente = null;
		Iterator<DatiPercorsoLocalita> iDPL1 = percorso1.iterator();
		while (iDPL1.hasNext()) {
			DatiPercorsoLocalita dpl1 = iDPL1.next();
			Iterator<DatiPercorsoLocalita> iDPL2 = percorso2.iterator();
			while (iDPL2.hasNext()) {
				DatiPercorsoLocalita dpl2 = iDPL2.next();
				// Every stop of route 1 is compared with every stop of route 2, and only stops at
				// the same location go further.
				if (dpl1.idLocalita == dpl2.idLocalita) {
					boolean segnaliPartenza = false;
					DatiLocalitaFileSimulazione dlzs = mDLZS.get(dpl1.idLocalita);
					// A location missing from the map, or one whose type is not a station, is
					// never checked for conflicts.
					if (dlzs != null) {
						segnaliPartenza = dlzs.tipoLocalita.isStazione();
					}
					if (segnaliPartenza) {
						//se nella stessa localiita passano (almeno parzialmente) nello stesso momento
						//L'ora d'arrivo diventa quella di partenza se non c'è
						//idem per partenza e ora d'arrivo
						int oraArrivo1 = dpl1.oraArrivo == null?dpl1.oraPartenza:dpl1.oraArrivo;
						int oraPartenza1 = dpl1.oraPartenza == null?dpl1.oraArrivo:dpl1.oraPartenza;
						// A stay that crosses midnight is moved into the next day: arrival 86000
						// and departure 400 become 86000 to 86800 seconds.
						if(oraPartenza1 < oraArrivo1) {
							oraPartenza1+=86400;
						}					
						int oraArrivo2 = dpl2.oraArrivo == null?dpl2.oraPartenza:dpl2.oraArrivo;
						int oraPartenza2 = dpl2.oraPartenza == null?dpl2.oraArrivo:dpl2.oraPartenza;
						if(oraPartenza2 < oraArrivo2) {
							oraPartenza2+=86400;
						}					
						// Strict overlap test: stays 36000-36300 and 36200-36600 overlap, while
						// 36000-36300 and 36300-36600 only touch and give no conflict.
						if (oraArrivo2 < oraPartenza1 && oraPartenza2 > oraArrivo1) {
							//sono troppo vicini
							//quindi verifico se sono appiedati sullo stesso binario
							// se il binario per uno dei due non c'è lo cerco
							Integer piazzamento1;
							// Without a planned track, the station's default choice is read from
							// its matrices, given the arc the train came in on and the arc it
							// leaves by.
							if (dpl1.idBinarioPiazzamento == null) {
								Integer idArco = dpl1.datiPercorsoArco == null?null:dpl1.datiPercorsoArco.idArco;
								piazzamento1 = 
										interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl1.idLocalita).leggiSceltaDefaultBinario(idArco1Precedente, idArco, dpl1.tipoPassaggio, false);
							} else {
								piazzamento1 = dpl1.idBinarioPiazzamento;
							}
							Integer piazzamento2;
							if (dpl2.idBinarioPiazzamento == null) {
								Integer idArco = dpl2.datiPercorsoArco == null?null:dpl2.datiPercorsoArco.idArco;
								piazzamento2 = 
										interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl2.idLocalita).leggiSceltaDefaultBinario(idArco2Precedente, idArco, dpl2.tipoPassaggio, false);
							} else {
								piazzamento2 = dpl2.idBinarioPiazzamento;
							}
							// A report is made only when both tracks are known and equal; it
							// records train 1's passage and track.
							if (piazzamento1 != null && piazzamento2 != null && piazzamento1.intValue() == piazzamento2.intValue()) {
								//sono sullo stesso binario quindi c'è una precedenza
								log.addEvent("Precedenza treno " + idTreno1 + " con treno " + idTreno2 + " a " + dpl1.idLocalita);
								LocalizzazionePrecedenzeReport lpr = new LocalizzazionePrecedenzeReport();
								lpr.idTreno1 = idTreno1;
								lpr.idTreno2 = idTreno2;
								lpr.idLocalita = dpl1.idLocalita;
								lpr.passaggio1 = dpl1.passaggio;
								lpr.piazzamentoStimato = piazzamento1;
								setConflitti.add(lpr);
							}
						}
					}
				}
				// Runs after every stop of route 2, matching or not, so the next lookup in this
				// walk sees the arc of the stop just left.
				if (dpl2.datiPercorsoArco != null) {
					idArco2Precedente = dpl2.datiPercorsoArco.idArco;
				} else {
					idArco2Precedente = null;
				}
			}	
			// Same update for route 1, done after the full inner walk so it covers the whole
			// comparison of this stop.
			if (dpl1.datiPercorsoArco != null) {
				idArco1Precedente = dpl1.datiPercorsoArco.idArco;
			} else {
				idArco1Precedente = null;
			}
		}
		return setConflitti;
	}
	
	

}
