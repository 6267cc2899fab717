/*
 * Reads tab-separated timetable files and derives, per train family, the running time of each
 * route segment, then writes these into the timetable through InterfacciaOrario. run reads every
 * file in order and builds per-train lists of stop-to-stop times, checking each row against the
 * train's stored route. getTempiPercorrenzaFamiglie merges complete train lists per family by
 * taking the per-segment maximum, and salvaTempiPercorrenzaFamiglie stores them with setTDPMinimo.
 * Progress and problems go to the parent's writeLog, and the outcome to importCompleted.
 */
package com.cymelia.importazioni.mrt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

class ImportMRTThread extends Thread {
	private ImportaMRTFamiglieFrame parent;
	private ResourceBundle testi;
	private List<File> inputFilesList;
	private InterfacciaOrario io;
	private IDatiTipoCodice tipoCodice;
	
	public ImportMRTThread(ImportaMRTFamiglieFrame parent,
							ResourceBundle testi,
							InterfacciaOrario io,
							List<File> inputFilesList,
							IDatiTipoCodice tipoCodice) {
		this.parent = parent;
		this.testi = testi;
		this.io = io;
		this.inputFilesList = inputFilesList;
		this.tipoCodice = tipoCodice;
	}
	
	public void run() {
		try {
			// Rows are matched to locations by this exact description text; if two locations share
			// a description, the one iterated later wins.
			Map<String, Integer> mapNomiLocalita = new HashMap<String, Integer>();
			for (Map.Entry<Integer, DatiLocalita> entry: io.getInfrastruttura().mapLocalita().entrySet()) {
				mapNomiLocalita.put(entry.getValue().getDescrizione(tipoCodice), entry.getKey());
			}
				
			// Shared across all files: once a train lands here, every later row for it is skipped.
			Set<IDTreno> treniNonValidi = new HashSet<IDTreno>();

			// Per train, in reading order, index k holds the time from its k-th stop to the next.
			Map<IDTreno, List<Integer>> mapTempiPercorrenzaTreni = new HashMap<IDTreno, List<Integer>>();
			
			// File chiesti in input
			for (File inputFile: inputFilesList) {
				parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.importFileIniziato"), inputFile.getAbsolutePath()));
				
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
				// Everything up to and including the first line starting with Course is header and
				// ignored.
				boolean isCourseRead = false;
				
				// These chain consecutive rows of one train; they reset for each file, so a train
				// split across two files restarts its list.
				IDTreno lastIDTreno = null;
				Integer lastDepartureTime = null;
				
				String line;
				while ((line = br.readLine()) != null) {
					if (!isCourseRead) {
						if (line.startsWith("Course"))
							isCourseRead = true;
							
						continue;
					}
					
					List<String> row = Arrays.asList(line.split("\t"));
					
					if (row.isEmpty() || row.get(0).trim().isEmpty())
						continue;
					
					// Columns used: 0 train number, 1 location name, 7 arrival, 9 departure.
					if (row.size() < 10) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.rigaTroppoCorta"), line));
						continue;
					}
					
					String numeroTreno = row.get(0);
					String nomeLocalita = row.get(1);
					
					Integer oraArrivo;
					Integer oraPartenza;
					try {
						// Times are parsed as decimals and truncated, so 3600.9 becomes 3600; a
						// row whose times do not parse is skipped without a log entry.
						oraArrivo = new Double(Double.parseDouble(row.get(7))).intValue();
						oraPartenza = new Double(Double.parseDouble(row.get(9))).intValue();
					} catch (Exception e) {
						continue;
					}
					
					if (oraArrivo == -1)
						oraArrivo = null;
					
					if (oraPartenza == -1)
						oraPartenza = null;
					
					IDTreno idt = io.getTreni().getIDTrenoDaNumero(numeroTreno);
					if (idt == null) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.numeroTrenoNonEsistente"), numeroTreno));
						lastIDTreno = null;
						continue;
					}
					
					if (treniNonValidi.contains(idt))
						continue;
					
					if (idt.getIDFamiglia() == null) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.numeroTrenoNonFamiglia"), numeroTreno));
						treniNonValidi.add(idt);
						continue;
					}
					
					if (io.getFamiglie().getProgressiveSimmetria(idt.getIDFamiglia()).size() > 1) {
						parent.writeLog(MessageFormat.format(
								testi.getString("ImportMRTThread.trenoConFamigliaMultiBlocco"),
								numeroTreno,
								io.getFamiglie().getDescrizioneFamiglia(idt.getIDFamiglia()),
								io.getFamiglie().getProgressiveSimmetria(idt.getIDFamiglia().intValue()).size()));
						treniNonValidi.add(idt);
						continue;
					}
					
					// A row for the same train as the previous row continues its route, and a
					// missing arrival falls back to the departure. Any other row restarts the
					// train, replacing any list already stored for it.
					if (lastIDTreno != null && lastIDTreno.equals(idt)) {
						// Continuo a leggere gli orari da usare per calcolare il tempo di percorrenza
						if (oraArrivo == null)
							oraArrivo = oraPartenza;
					} else {
						mapTempiPercorrenzaTreni.put(idt, new ArrayList<Integer>());
						lastDepartureTime = null;
					}
					
					List<Integer> tempiPercorrenzaTreno = mapTempiPercorrenzaTreni.get(idt);
					List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);
					
					// Se il percorso che sto leggendo e' troppo lungo rispetto al percorso reale, lo salto
					if (percorso.size() <= tempiPercorrenzaTreno.size()+(lastDepartureTime == null ? 0 : 1)) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.percorsoTrenoSimulatoTroppoLungo"), numeroTreno));
						lastIDTreno = null;
						mapTempiPercorrenzaTreni.remove(idt);
						treniNonValidi.add(idt);
						continue;
					}

					// Cerco codice localita numerico
					Integer idLocalita = mapNomiLocalita.get(nomeLocalita);
					
					if (idLocalita == null) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.nomeLocalitaNonTrovatoSaltoTreno"), nomeLocalita, numeroTreno));
						lastIDTreno = null;
						mapTempiPercorrenzaTreni.remove(idt);
						treniNonValidi.add(idt);
						continue;
					}
					
					// Controllo che la localita' che sto leggendo sia quella che mi aspetto dal percorso del treno
					if (percorso.get(tempiPercorrenzaTreno.size()+(lastDepartureTime == null ? 0 : 1)).idLocalita != idLocalita) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.localitaErrataPercorso"),
													nomeLocalita,
													tempiPercorrenzaTreno.size()+1,
													numeroTreno,
													io.getInfrastruttura().mapLocalita().get(percorso.get(tempiPercorrenzaTreno.size()+(lastDepartureTime == null ? 0 : 1)).idLocalita).getDescrizione(tipoCodice)));
						lastIDTreno = null;
						mapTempiPercorrenzaTreni.remove(idt);
						treniNonValidi.add(idt);
						continue;
					}
					
					// Controllo che, se non sono alla prima localita', la precedente abbia un orario di partenza
					if (lastDepartureTime == null && !tempiPercorrenzaTreno.isEmpty()) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.orarioPartenzaNonValido"), tempiPercorrenzaTreno.size()+1, numeroTreno));
						lastIDTreno = null;
						mapTempiPercorrenzaTreni.remove(idt);
						treniNonValidi.add(idt);
						continue;
					}
					
					// Controllo che se non sono alla prima localita', abbia un orario di arrivo
					if (oraArrivo == null && !tempiPercorrenzaTreno.isEmpty()) {
						parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.orarioArrivoNonValido"), tempiPercorrenzaTreno.size()+1, numeroTreno));
						lastIDTreno = null;
						mapTempiPercorrenzaTreni.remove(idt);
						treniNonValidi.add(idt);
						continue;
					}
					
					// Se sono una nuova localita e ho orario di partenza dalla precedente,
					// calcolo il tempo percorso (aggiungendo un giorno in secondi se passo la mezzanotte)
					if (lastDepartureTime != null && oraArrivo != null)
						tempiPercorrenzaTreno.add((oraArrivo-lastDepartureTime)+(oraArrivo < lastDepartureTime ? 86400 : 0));
					
					lastDepartureTime = oraPartenza;
					lastIDTreno = idt;
				}
				
				br.close();
			}
			
			// Calcolo i tempi di percorrenza targa TDP per ogni famiglia in base a quelli dei treni
			Map<Integer, List<Integer>> mapTempiPercorrenzaFamiglie = getTempiPercorrenzaFamiglie(mapTempiPercorrenzaTreni);
			
			// Salvo i tempi di percorrenza targa TDP delle famiglie
			salvaTempiPercorrenzaFamiglie(mapTempiPercorrenzaFamiglie);
			
			parent.importCompleted(true);
		} catch (Exception e) {
			// Any other exception, from reading a file or from saving, ends the whole import as
			// failed.
			parent.writeLog("Exception: "+e.getMessage());
			parent.importCompleted(false);
		} 
	}
	
	/**
	 * A train's list is used only if it has exactly one entry per family route segment, i.e. route
	 * size minus one; otherwise it is logged and ignored. The first accepted list becomes the
	 * family list itself, and later trains raise each entry to their maximum: [120, 300] and [150,
	 * 280] give [150, 300].
	 */
	private Map<Integer, List<Integer>> getTempiPercorrenzaFamiglie(Map<IDTreno, List<Integer>> mapTempiPercorrenzaTreni) {
		Map<Integer, List<Integer>> mapTempiPercorrenzaFamiglie = new HashMap<Integer, List<Integer>>();
		
		for (Map.Entry<IDTreno, List<Integer>> entry: mapTempiPercorrenzaTreni.entrySet()) {
			Integer idFamiglia = entry.getKey().getIDFamiglia();
			List<Integer> tempiPercorrenzaTreno = entry.getValue();
			
			if (tempiPercorrenzaTreno.size() != io.getFamiglie().getPercorsoFamiglia(idFamiglia).size()-1) {
				parent.writeLog(MessageFormat.format(testi.getString("ImportMRTThread.percorsoTrenoNonCompleto"), io.getTreni().getNumeroTreno(entry.getKey())));
				continue;
			}
			
			// Se la progressiva del treno nella famiglia e' null, il percorso e' letto
			// in senso inverso rispetto a quello della famiglia: inverto i tempi di percorrenza
			if (entry.getKey().getProgressivaTrenoFamiglia() == null) {
					Collections.reverse(tempiPercorrenzaTreno);
			}
			
			if (mapTempiPercorrenzaFamiglie.containsKey(idFamiglia)) {
				// Se per la famiglia ci sono altri tempi di percorrenza di treni,
				// uso il max per ogni blocco
				List<Integer> tempiPercorrenzaFamiglia = mapTempiPercorrenzaFamiglie.get(idFamiglia);
				
				for (int p=0; p<tempiPercorrenzaFamiglia.size(); p++)
					tempiPercorrenzaFamiglia.set(p, Math.max(tempiPercorrenzaFamiglia.get(p), tempiPercorrenzaTreno.get(p)));
				
				mapTempiPercorrenzaFamiglie.put(idFamiglia, tempiPercorrenzaFamiglia);
			} else {
				mapTempiPercorrenzaFamiglie.put(idFamiglia, tempiPercorrenzaTreno);
			}
		}
		
		return mapTempiPercorrenzaFamiglie;
	}

	/**
	 * For each family, in one action group, clears the interpolated flag on every route stop that
	 * has it, then stores entry i for segment i+1, so segments count from 1. A PermessiException
	 * is logged and the loop moves to the next family before its commit is reached; other
	 * exceptions reach run and fail the import.
	 */
	private void salvaTempiPercorrenzaFamiglie(Map<Integer, List<Integer>> mapTempiPercorrenzaFamiglie) {
		for (Map.Entry<Integer, List<Integer>> entry: mapTempiPercorrenzaFamiglie.entrySet()) {
			int idFamiglia = entry.getKey();
			List<Integer> tempiPassaggiMax = entry.getValue();
			
			LinkedList<DatiFamigliaPercorsoLocalita> percorso = io.getFamiglie().getPercorsoFamiglia(idFamiglia);
			
			try {
				io.getAzioniManager().iniziaGruppoAzioni();
				
				for (DatiFamigliaPercorsoLocalita dfpl: percorso) {
					if (dfpl.orarioInterpolato) 
						io.getFamiglie().setOrarioInterpolato(idFamiglia, dfpl.passaggio, false);
				}
				
				for (int i=0; i<tempiPassaggiMax.size(); i++) {
					int tdpMin = tempiPassaggiMax.get(i);
					io.getFamiglie().setTDPMinimo(idFamiglia, i+1, tdpMin);
				}
				
				io.getAzioniManager().commitGruppoAzioni();
			} catch (PermessiException ex) {
				parent.writeLog("Exception: "+ex.getMessage());
			}
		}
	}
}
