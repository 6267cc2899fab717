/*
 * Imports train timetables from XLSB spreadsheets that hold one row per station call. The data
 * become either planned trains created in the timetable store, or actual running times saved as
 * deviations from trains already planned. Both paths start in leggiTreni, which maps header labels
 * to columns, groups consecutive rows by service id and service day into QRTreno objects with
 * QRVarianteTreno path variants, and turns timestamps into seconds from a day's midnight. The
 * planned path numbers the variants, builds each path through the network, interpolates missing
 * times, creates the trains, merges created trains that agree on all non-interpolated times, and
 * then saves. The actual path matches each read call to a pass of the best-fitting planned train
 * and writes arrival and departure differences in batches, while progress and messages go to the
 * QRImportFrame given at construction.
 */
package com.cymelia.importazioni.queenslandrail;

import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.DatiScostamentoBatch;
import com.cymelia.importazioni.csv.DBConnector;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

/**
 * One instance serves one list of input files; each call to importPlannedData or importActualData
 * reads them again through leggiTreni, and the fields below hold the options, lookup maps and
 * counters those calls share.
 */
class QRImport {
	
	/**
	 * Receives progress updates and log lines; writeLog only forwards to it.
	 */
	private final QRImportFrame parent;
	
	private List<File> inputFiles;
	
	private InterfacciaOrario io;
	private TrenoBase tb;
	
	private IDatiTipoCodice tipoCodice;
	
	/**
	 * Number of variants accepted by addTrainIfNeeded; leggiTreni uses it at the end to derive how
	 * many identified service-days were skipped.
	 */
	private int saved = 0;
	
	/**
	 * Messages already logged for rejected variants, so a variant rejected with the same text many
	 * times is reported once.
	 */
	private Set<String> variantMessagesWritten = new HashSet<>();
	
	/**
	 * Collection descriptions and line default descriptions mapped to their objects, filled in the
	 * constructor; with duplicate descriptions the last one met wins.
	 */
	private Map<String,DatiCollezione> mapNomiCollezioni;
	private Map<String,DatiLinea> mapNomiLinee;
	
	/**
	 * Collection with idCollezione 0, used when a row's train type group names no known
	 * collection; it stays null if the store has no such collection.
	 */
	private DatiCollezione collezioneDefault;
	
	/**
	 * Set by importPlannedData; when true the actual timestamp columns are read as the planned
	 * ones, variants are not compacted and the service id may carry a weekday suffix.
	 */
	private boolean useActualAsPlanned;
	private boolean addWeekdayToName;
	
	/**
	 * Service dates in the file and dates in log messages use this pattern, timestamps use the one
	 * below; both parsers are static instances shared by all calls.
	 */
	private static final String DATEFORMAT = "dd.MM.yy";
	private static final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
	private static final String DATETIMEFORMAT = "MM/dd/yy H:mm:ss";
	private static final SimpleDateFormat sdtf = new SimpleDateFormat(DATETIMEFORMAT);
	
	/**
	 * Header labels searched in row 0 of each sheet; those ending in 2 and 3 hold the service's
	 * origin and destination data, used as fallbacks when the row's own times are empty.
	 */
	private static final String SERVICEID_LABEL = "Service Id";
	private static final String SERVICEDATE_LABEL = "Service Dt";
	private static final String PLANNED_ARRIVAL_LABEL = "Scheduled Destination Arrival Ts";
	private static final String PLANNED_DEPARTURE_LABEL = "Scheduled Origin Departure Ts";
	private static final String ACTUAL_ARRIVAL_LABEL = "Actual Destination Arrival Ts";
	private static final String ACTUAL_DEPARTURE_LABEL = "Actual Origin Departure Ts";
	private static final String TRAIN_TYPE_LABEL = "Train Type Ds";
	private static final String TRAIN_TYPE_GROUP_LABEL = "Group of Train Type Ds";
	private static final String SEQUENCE_LABEL = "Sequence No";
	private static final String STATION_TRACK_LABEL = "Minor Location Cd";
	private static final String ORIGIN_STATION_TRACK_LABEL = "Minor Location Cd2";
	private static final String DESTINATION_STATION_TRACK_LABEL = "Minor Location Cd3";
	private static final String ORIGIN_PLANNED_DEPARTURE_LABEL = "Scheduled Origin Departure Ts3";
	private static final String ORIGIN_ACTUAL_DEPARTURE_LABEL = "Actual Origin Departure Ts3";
	private static final String DESTINATION_PLANNED_ARRIVAL_LABEL = "Scheduled Destination Arrival Ts3";
	private static final String DESTINATION_ACTUAL_ARRIVAL_LABEL = "Actual Destination Arrival Ts3";
	private static final String LINE_LABEL = "Corridor Nm";
	
	/**
	 * Passed to UtilitaModificaPercorsoTreno as its limit when a path is extended towards the next
	 * station.
	 */
	private static final int LIMITE_PROLUNGAMENTO = 50;
	
	/**
	 * Pending deviations are written to the database once at least this many have piled up,
	 * checked after each read train.
	 */
	private static final int BATCH_SIZE = 10000;
	
	
	/**
	 * Builds the name lookups once from the store, so every row can resolve its collection and
	 * line by description without scanning.
	 */
	QRImport(QRImportFrame qrf, InterfacciaOrario io, TrenoBase tb, IDatiTipoCodice tipoCodice, List<File> inputFiles) {
		this.parent = qrf;
		this.io = io;
		this.tb = tb;
		this.tipoCodice = tipoCodice;
		this.inputFiles = inputFiles;
		mapNomiCollezioni = new HashMap<>();
		for(DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
			mapNomiCollezioni.put(dc.descrizione, dc);
			if(dc.idCollezione == 0) {
				collezioneDefault = dc;
			}
		}
		mapNomiLinee = new HashMap<>();
		for(DatiLinea dl : io.getInfrastruttura().mapLinee().values()) {
			mapNomiLinee.put(dl.getDescrizioneDefault(), dl);
		}
	}
	
	/**
	 * The order matters: variant numbers must be assigned before trains are created, and the
	 * post-creation merge works only on the map of trains created in this run; common data and
	 * timetable are saved once at the end.
	 */
	void importPlannedData(boolean useActualAsPlanned, boolean addWeekdayToName) throws Exception {
		this.useActualAsPlanned = useActualAsPlanned;
		this.addWeekdayToName = addWeekdayToName;
		Collection<QRTreno> treni = leggiTreni(QRImportMode.PIANIFICATO);
		compattaVarianti(treni);
		Map<QRTreno,List<IDTreno>> treniMem = memorizzaTreni(treni);
		compattaVariantiPostMemorizzazione(treniMem);
		PersistenzaHelper.salvaDatiComuniEOrario(io, parent);
	}
	
	/**
	 * Forcing useActualAsPlanned off makes leggiTreni read the planned columns as planned, so read
	 * stops can be matched to stored planned trains by their planned times.
	 */
	void importActualData() throws Exception {
		useActualAsPlanned = false;
		Collection<QRTreno> treni = leggiTreni(QRImportMode.CIRCOLATO);
		memorizzaCircolato(treni);
	}
	
	/**
	 * Creates one stored train per variant and returns, for each read train, the ids actually
	 * created, which compattaVariantiPostMemorizzazione needs to know which trains may be merged.
	 */
	private Map<QRTreno,List<IDTreno>> memorizzaTreni(Collection<QRTreno> treni) throws PermessiException, NoTrainSetDefinedException {
		writeLog("Saving trains...");
		Map<QRTreno,List<IDTreno>> mapCreazioni = new HashMap<>();
		UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(io,LIMITE_PROLUNGAMENTO);
		// Reading used the range 0 to 1000 of a 2000 maximum, so this phase restarts at half the
		// bar and moves one step per read train.
		parent.setProgressoMassimo(treni.size()*2);
		int progresso = treni.size();
		parent.setProgresso(progresso++);
		for(QRTreno t : treni) {
			mapCreazioni.put(t, new ArrayList<>());
			for(QRVarianteTreno v : t.getVarianti()) {
				if(v.getPercorso().getPercorso().size() <= 1) {
					// non può accadere, perché durante il caricamento delle localita' non inserisco percorsi di lunghezza < 2
					writeLog("Invalid path for train " + v.getTrainNumber() + ": only " + v.getPercorso().getPercorso().size() + " stations along it!");
					continue;
				}
				// The path is built step by step: the first read station opens it, and each next
				// one is reached by extending from the current end through the network, which may
				// insert stations that are not in the file.
				LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
				int nProcessati = 0;
				for(QRDatiPercorsoLocalita qdpl : v.getPercorso().getPercorso()) {
					nProcessati++;
					// Only the opening station is created here with pass number 1; later entries
					// come from the extension helper.
					if(percorso.isEmpty()) {
						DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
						dpl.idLocalita = qdpl.getLocalita().getID();
						dpl.passaggio = 1;
						percorso.add(dpl);
					} else {
						// Uses the number of crossed arcs as weight and, when the row named a
						// known line, that line's id; any result other than OK drops the whole
						// variant.
						UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, qdpl.getLocalita().getID(), UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, qdpl.getLinea() != null ? qdpl.getLinea().getID() : null);
						if(risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
							writeLog("Unreachable station " + qdpl.getLocalita().getDescrizioneDefault() + " along path of train " + v.getTrainNumber());
							percorso = null;
							break;
						}
					}
					// After an extension the last element is the station just reached, so it
					// receives this row's track and times; entries inserted in between keep what
					// the helper gave them.
					DatiPercorsoLocalita dpl = percorso.getLast();
					dpl.idBinarioPiazzamento = qdpl.getIdBinario();
					// non è stato interpolato
					dpl.orarioInterpolato = false;
					// do gli orari
					dpl.oraArrivo = dpl.passaggio == 1 ? null : qdpl.getOraArrivo();
					// The first pass gets no arrival and the last processed row no departure.
					// nProcessati counts file rows, not path entries, hence the comparison with
					// the size of the read path.
					dpl.oraPartenza = nProcessati == v.getPercorso().getPercorso().size() ? null : qdpl.getOraPartenza();
					// imposto il tipo passaggio
					if(percorso.size() == 1) {
						dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
					} else {
						if(nProcessati == v.getPercorso().getPercorso().size()) {
							dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
						} else {
							// Example: times 600 and 600 at an intermediate station give TRANSITO,
							// 600 and 660 give FERMATA; a missing time on only one side also
							// counts as different and gives FERMATA.
							if(!Objects.equals(dpl.oraArrivo, dpl.oraPartenza)) {
								dpl.tipoPassaggio = TipoPassaggio.FERMATA;
							} else {
								dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
							}
						}
					}
				}
				if(percorso != null) {
					if(percorso.size() <= 1) {
						// non può accadere, perché durante il caricamento delle localita' non inserisco percorsi di lunghezza < 2
						writeLog("Path for train " + v.getTrainNumber() + " (" + v.getDescrizioneGiornate(tb) + ") is too short: only " + percorso.size() + " stations have been added to it");
						continue;
					}
					// ora applico le interpolazioni
					try {
						// Interpolation works on the whole assembled path, including entries this
						// loop did not time; a failure drops only this variant.
						UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(io, percorso, true, false);
					} catch (Exception e) {
						writeLog("Interpolation failed for train " + v.getTrainNumber() + " (" + v.getDescrizioneGiornate(tb) + ")");
						continue;
					}
					if(percorso.size() <= 1) {
						// non può accadere, perché durante il caricamento delle localita' non inserisco percorsi di lunghezza < 2
						writeLog("Path for train " + v.getTrainNumber() + " (" + v.getDescrizioneGiornate(tb) + ") is too short: only " + percorso.size() + " stations have been added to it");
						continue;
					}
					// inserisco il treno
					String nTreno = v.getTrainNumber();
					Integer nProgressivo = null;
					// Finds a free number by suffixing: if "X" is taken it tries "X#2", then
					// "X#3", and so on until getIDTrenoDaNumero returns null.
					while(io.getTreni().getIDTrenoDaNumero(nTreno) != null) {
						if(nProgressivo == null) {
							nProgressivo = 2;
						} else {
							nProgressivo++;
						}
						nTreno = v.getTrainNumber() + "#" + nProgressivo;
					}
					IDTreno idt = io.getTreni().creaNuovoTreno(nTreno, percorso);
					// The path is read back from the store; if it kept fewer than two passes the
					// train is deleted at once rather than left half defined.
					if(io.getTreni().getPercorso(idt).size() < 2) {
						writeLog("Invalid path for train " + v.getTrainNumber() + " (" + v.getDescrizioneGiornate(tb) + "): it will not be created");
						io.getTreni().eliminaTreno(idt);
						continue;
					}
					// imposto la tipologia del treno
					io.getTreni().setCategoriaTreno(idt, t.getCategoria().getID());
					io.getTreni().setCollezioneTreno(idt, t.getCollezione().idCollezione);
					// Every created train gets the first operator listed by elencaGestoriTOC and,
					// as name, the plain read number while its number may carry a #n suffix, so
					// all variants of one read train share a name.
					io.getTreni().setGestoreTreno(idt, io.getDatiComuni().getGestori().elencaGestoriTOC().get(0).getID());
					// assegno il numero e la periodicita'
					io.getTreni().setNomeTreno(idt, t.getTrainNumber());
					List<DatiPeriodicitaTreno> listPeriodicita = new ArrayList<DatiPeriodicitaTreno>();
					// A single periodicity entry built from the variant's days over the scenario
					// duration.
					listPeriodicita.add(new DatiPeriodicitaTreno(idt, 1, v.getMatriceOccorrenzePeriodicita(io.getDatiScenario().durata)));
					io.getTreni().setPeriodicitaTreno(idt, listPeriodicita);
					// ok
					mapCreazioni.get(t).add(idt);
				}
			}
			parent.setProgresso(progresso++);
		}
		return mapCreazioni;
	}
	
	/**
	 * Merges trains created from the same read train pairwise: when areTreniDefinitiMergiabili
	 * holds, the first keeps its path, takes from the second every time it had only interpolated,
	 * gets the union of both day sets, and the second is marked for deletion. A marked train is
	 * never compared again, while the surviving first train, already updated, is compared with the
	 * rest. Store exceptions are printed and the merge goes on.
	 */
	private void compattaVariantiPostMemorizzazione(Map<QRTreno,List<IDTreno>> mapTreni) {
		Set<IDTreno> treniDaEliminare = new HashSet<>();
		for(QRTreno t : mapTreni.keySet()) {
			for(int i = 0; i < mapTreni.get(t).size(); i++) {
				for(int j = i+1; j < mapTreni.get(t).size(); j++) {
					IDTreno idt1 = mapTreni.get(t).get(i);
					IDTreno idt2 = mapTreni.get(t).get(j);
					if(!treniDaEliminare.contains(idt1) && !treniDaEliminare.contains(idt2) &&
							areTreniDefinitiMergiabili(idt1,idt2)) {
						List<Integer> orariPartenza = getOrariPartenza(idt1,idt2);
						List<Integer> orariArrivo = getOrariArrivo(idt1,idt2);
						List<DatiPercorsoLocalita> percorso1 = io.getTreni().getPercorso(idt1);
						List<DatiPercorsoLocalita> percorso2 = io.getTreni().getPercorso(idt2);
						// Passes in the store are numbered from 1, hence p+1 in each setter.
						for(int p = 0; p < percorso1.size(); p++) {
							DatiPercorsoLocalita dpl1 = percorso1.get(p);
							DatiPercorsoLocalita dpl2 = percorso2.get(p);
							// Once a time comes from the second train, that pass is marked as not
							// interpolated.
							if(dpl1.orarioInterpolato && !dpl2.orarioInterpolato) {
								try {
									io.getTreni().setOrarioInterpolato(idt1, p+1, false);
								} catch (Exception e) {
									System.err.println(e.getMessage());
								}
							}
							try {
								// The arrival is set first; the departure is then given as a dwell
								// time, departure minus arrival, so arrival 3600 and departure
								// 3720 give 120 s.
								if(!Objects.equals(orariArrivo.get(p), dpl1.oraArrivo)) {
									io.getTreni().setOraArrivo(idt1, p+1, false, orariArrivo.get(p));
								}
								if(!Objects.equals(orariPartenza.get(p), dpl1.oraPartenza)) {
									io.getTreni().setTempoDiSosta(idt1, p+1, orariPartenza.get(p) - orariArrivo.get(p), true);
								}
							} catch (Exception e) {
								System.err.println(e.getMessage());
							}
						}
						// Day-by-day OR of the first periodicity entry of each train: a day runs
						// when either train ran, so {T,F,F} and {F,T,F} give {T,T,F}.
						boolean[] occorrenzeMerge = new boolean[io.getTreni().getPeriodicitaTreno(idt2).get(0).occorrenze.length];
						for(int gg = 0; gg < io.getTreni().getPeriodicitaTreno(idt2).get(0).occorrenze.length; gg++) {
							occorrenzeMerge[gg] = io.getTreni().getPeriodicitaTreno(idt1).get(0).occorrenze[gg] || io.getTreni().getPeriodicitaTreno(idt2).get(0).occorrenze[gg];
						}
						try {
							io.getTreni().setPeriodicitaTreno(idt1, Collections.singletonList(new DatiPeriodicitaTreno(idt1,1,occorrenzeMerge)));
						} catch (Exception e) {
							System.err.println(e.getMessage());
						}
						treniDaEliminare.add(idt2);
					}
				}
			}
		}
		// All trains marked during the loops are deleted together in one call.
		try {
			io.getTreni().eliminaTreni(treniDaEliminare);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * For each pass takes the first train's departure, or the second's where the first's was
	 * interpolated; paths are indexed in step, which relies on the equal length checked by
	 * areTreniDefinitiMergiabili.
	 */
	private List<Integer> getOrariPartenza(IDTreno idt1, IDTreno idt2) {
		List<Integer> partenze = new ArrayList<>();
		List<DatiPercorsoLocalita> percorso1 = io.getTreni().getPercorso(idt1);
		List<DatiPercorsoLocalita> percorso2 = io.getTreni().getPercorso(idt2);
		for(int p = 0; p < percorso1.size(); p++) {
			if(!percorso1.get(p).orarioInterpolato) {
				partenze.add(percorso1.get(p).oraPartenza);
			} else {
				partenze.add(percorso2.get(p).oraPartenza);
			}
		}
		return partenze;
	}
	
	/**
	 * Same rule as getOrariPartenza, applied to arrival times.
	 */
	private List<Integer> getOrariArrivo(IDTreno idt1, IDTreno idt2) {
		List<Integer> partenze = new ArrayList<>();
		List<DatiPercorsoLocalita> percorso1 = io.getTreni().getPercorso(idt1);
		List<DatiPercorsoLocalita> percorso2 = io.getTreni().getPercorso(idt2);
		for(int p = 0; p < percorso1.size(); p++) {
			if(!percorso1.get(p).orarioInterpolato) {
				partenze.add(percorso1.get(p).oraArrivo);
			} else {
				partenze.add(percorso2.get(p).oraArrivo);
			}
		}
		return partenze;
	}
	
	/**
	 * Two trains can merge only if their paths have equal length and every pass that neither train
	 * interpolated matches in location, arrival, departure and pass type. A pass interpolated in
	 * either train is not compared at all, so it never blocks a merge.
	 */
	private boolean areTreniDefinitiMergiabili(IDTreno idt1, IDTreno idt2) {
		List<DatiPercorsoLocalita> percorso1 = io.getTreni().getPercorso(idt1);
		List<DatiPercorsoLocalita> percorso2 = io.getTreni().getPercorso(idt2);
		if(percorso1.size() == percorso2.size()) {
			for(int i = 0; i < percorso1.size(); i++) {
				DatiPercorsoLocalita dpl1 = percorso1.get(i);
				DatiPercorsoLocalita dpl2 = percorso2.get(i);
				if(!dpl1.orarioInterpolato && !dpl2.orarioInterpolato &&
						(!Objects.equals(dpl1.oraArrivo, dpl2.oraArrivo) ||
								!Objects.equals(dpl1.oraPartenza, dpl2.oraPartenza) ||
								!Objects.equals(dpl1.idLocalita, dpl2.idLocalita) ||
								!Objects.equals(dpl1.tipoPassaggio, dpl2.tipoPassaggio))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Skipped when actual times are imported as planned. Otherwise each read train first compacts
	 * its variants, then numbers them after the highest integer #suffix already stored for that
	 * number: with "X#2" and "X#5" stored and two variants, they get 6 and 7; suffixes that are
	 * not integers are ignored.
	 */
	private void compattaVarianti(Collection<QRTreno> treni) {
		if(useActualAsPlanned) {
			return;
		}
		writeLog("Defining train variants...");
		for(QRTreno t : treni) {
			t.compattaVarianti();
			// trovo il numero di variante piu' alto tra quelli gia' salvati
			int lastExistingNumber = 0;
			for(IDTreno idt : io.getTreni().getIDTrenoDaNumeroGlobMultiplo(t.getTrainNumber() + "#*")) {
				String[] splitStr = io.getTreni().getNumeroTreno(idt).split("#");
				if(splitStr.length >= 2) {
					try {
						int nOldVar = Integer.parseInt(splitStr[splitStr.length-1]);
						lastExistingNumber = Math.max(lastExistingNumber, nOldVar);
					} catch (Exception e) {
					}
				}
			}
			// e assegno i numeri di variante a partire da questo
			for(int i = 0; i < t.getVarianti().size(); i++) {
				t.getVarianti().get(i).setNumeroVariante(lastExistingNumber + i + 1);
			}
		}
	}
	
	/**
	 * Reads all input files into read trains keyed by service id, using the first half of a 2000
	 * range split evenly among files: with 4 files the second one moves the bar from 250 to 500.
	 * Rows of one service and day must be consecutive, since a change of service id or day closes
	 * the running variant. An exception in any row aborts the import with the row number in its
	 * message.
	 */
	private Collection<QRTreno> leggiTreni(QRImportMode mode) throws Exception {
		Map<String,QRTreno> treni = new HashMap<>();
		Set<String> serviceIdDateStrings = new HashSet<>();
		parent.setProgressoMassimo(2000);
		int lastProgresso = -1;
		Map<String,IDatiLocalita> mapNomiLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice);
		int indiceFile = 0;
		for(File f : inputFiles) {
			int baseProgressoFile = (int)(1000f*indiceFile/inputFiles.size());
			int fineProgressoFile = (int)(1000f*(indiceFile+1)/inputFiles.size());
			parent.setProgresso(baseProgressoFile); lastProgresso = baseProgressoFile;
			writeLog("Reading trains from file " + f.getName());
			XLSBReader reader = new XLSBReader(f.getAbsolutePath());
			TreeMap<Integer, TreeMap<Integer, String>> output = reader.getOutput();
			// scopro la struttura della tabella in base al nome dei campi
			Integer serviceIdCol = null;
			Integer serviceDateCol = null;
			Integer plannedArrivalCol = null;
			Integer plannedDepartureCol = null;
			Integer actualArrivalCol = null;
			Integer actualDepartureCol = null;
			Integer trainTypeCol = null;
			Integer trainTypeGroupCol = null;
			Integer sequenceCol = null;
			Integer stationTrackCol = null;
			Integer originStationTrackCol = null;
			Integer destinationStationTrackCol = null;
			Integer originPlannedDepartureCol = null;
			Integer originActualDepartureCol = null;
			Integer destinationPlannedArrivalCol = null;
			Integer destinationActualArrivalCol = null;
			Integer lineCol = null;
			// Row 0 is the header; an unknown label is ignored and a repeated label keeps its last
			// column.
			for(int c = 0; c < output.get(0).size(); c++) {
				String s = output.get(0).get(c);
				switch(s) {
				case SERVICEID_LABEL: serviceIdCol = c; break;
				case SERVICEDATE_LABEL: serviceDateCol = c; break;
				// In actual-as-planned mode the planned columns are skipped and the actual columns
				// fill the planned slots instead, whatever the header order.
				case PLANNED_ARRIVAL_LABEL: if(!useActualAsPlanned) plannedArrivalCol = c; break;
				case PLANNED_DEPARTURE_LABEL: if(!useActualAsPlanned) plannedDepartureCol = c; break;
				case ACTUAL_ARRIVAL_LABEL: actualArrivalCol = c; if(useActualAsPlanned) plannedArrivalCol = c; break;
				case ACTUAL_DEPARTURE_LABEL: actualDepartureCol = c; if(useActualAsPlanned) plannedDepartureCol = c; break;
				case TRAIN_TYPE_LABEL: trainTypeCol = c; break;
				case TRAIN_TYPE_GROUP_LABEL: trainTypeGroupCol = c; break;
				case SEQUENCE_LABEL: sequenceCol = c; break;
				case STATION_TRACK_LABEL: stationTrackCol = c; break;
				case LINE_LABEL: lineCol = c; break;
				case ORIGIN_STATION_TRACK_LABEL: originStationTrackCol = c; break;
				case DESTINATION_STATION_TRACK_LABEL: destinationStationTrackCol = c; break;
				case ORIGIN_PLANNED_DEPARTURE_LABEL: originPlannedDepartureCol = c; break;
				case ORIGIN_ACTUAL_DEPARTURE_LABEL: originActualDepartureCol = c; break;
				case DESTINATION_PLANNED_ARRIVAL_LABEL: destinationPlannedArrivalCol = c; break;
				case DESTINATION_ACTUAL_ARRIVAL_LABEL: destinationActualArrivalCol = c; break;
				}
			}
			// Every column is required, except the two actual ones, which are required only in
			// CIRCOLATO mode.
			if(serviceIdCol == null) {
				throw new Exception(SERVICEID_LABEL + " column not found in file " + f.getName());
			}
			if(serviceDateCol == null) {
				throw new Exception(SERVICEDATE_LABEL + " column not found in file " + f.getName());
			}
			if(plannedArrivalCol == null) {
				throw new Exception(PLANNED_ARRIVAL_LABEL + " column not found in file " + f.getName());
			}
			if(plannedDepartureCol == null) {
				throw new Exception(PLANNED_DEPARTURE_LABEL + " column not found in file " + f.getName());
			}
			if(mode == QRImportMode.CIRCOLATO) {
				if(actualArrivalCol == null) {
					throw new Exception(ACTUAL_ARRIVAL_LABEL + " column not found in file " + f.getName());
				}
				if(actualDepartureCol == null) {
					throw new Exception(ACTUAL_DEPARTURE_LABEL + " column not found in file " + f.getName());
				}
			}
			if(trainTypeCol == null) {
				throw new Exception(TRAIN_TYPE_LABEL + " column not found in file " + f.getName());
			}
			if(trainTypeGroupCol == null) {
				throw new Exception(TRAIN_TYPE_GROUP_LABEL + " column not found in file " + f.getName());
			}
			if(sequenceCol == null) {
				throw new Exception(SEQUENCE_LABEL + " column not found in file " + f.getName());
			}
			if(stationTrackCol == null) {
				throw new Exception(STATION_TRACK_LABEL + " column not found in file " + f.getName());
			}
			if(lineCol == null) {
				throw new Exception(LINE_LABEL + " column not found in file " + f.getName());
			}
			if(originStationTrackCol == null) {
				throw new Exception(ORIGIN_STATION_TRACK_LABEL + " column not found in file " + f.getName());
			}
			if(destinationStationTrackCol == null) {
				throw new Exception(DESTINATION_STATION_TRACK_LABEL + " column not found in file " + f.getName());
			}
			if(originPlannedDepartureCol == null) {
				throw new Exception(ORIGIN_PLANNED_DEPARTURE_LABEL + " column not found in file " + f.getName());
			}
			if(originActualDepartureCol == null) {
				throw new Exception(ORIGIN_ACTUAL_DEPARTURE_LABEL + " column not found in file " + f.getName());
			}
			if(destinationPlannedArrivalCol == null) {
				throw new Exception(DESTINATION_PLANNED_ARRIVAL_LABEL + " column not found in file " + f.getName());
			}
			if(destinationActualArrivalCol == null) {
				throw new Exception(DESTINATION_ACTUAL_ARRIVAL_LABEL + " column not found in file " + f.getName());
			}
			// preparo la struttura dati per collezionare le righe
			String lastServiceId = null;
			// State of the variant being accumulated: its rows, plus the service id, day, category
			// and collection of the last row that named a known station.
			Date lastServiceDate = null;
			String lastCategoria = null;
			String lastCollezione = null;
			List<QRDatiPercorsoLocalita> percorsoVariante = new ArrayList<>();
			// Per service id, the planned origin departure of each service day; the first row of a
			// service and day that has one fixes it.
			Map<String,Map<Date,Date>> mapTrenoDataServizioDataPercorso = new HashMap<>();
			// elaboro le righe
			for(int r = 1; r < output.size(); r++) {
				// Progress within the file's share grows with the row index and is sent only when
				// it increases: row 50 of 100 in the 250 to 500 share gives 375.
				int progresso = (int)(baseProgressoFile + ((float)fineProgressoFile-baseProgressoFile) * ((float)r / output.size()));
				if(progresso > lastProgresso) {
					parent.setProgresso(progresso); lastProgresso = progresso;
				}
				TreeMap<Integer, String> row = output.get(r);
				if(!row.isEmpty()) {
					try {
						Date serviceDate = getDate(row.get(serviceDateCol));
						String serviceId = getServiceId(row.get(serviceIdCol), serviceDate);
						// servizi pianificati di quel giorno
						if(!mapTrenoDataServizioDataPercorso.containsKey(serviceId)) {
							mapTrenoDataServizioDataPercorso.put(serviceId, new HashMap<>());
						}
						// Collected for the final count of identified trains, before any row can
						// be skipped.
						serviceIdDateStrings.add(serviceId + "-" + sdf.format(serviceDate));
						// giorno di partenza pianificazione
						serviceDate = DateUtils.truncate(serviceDate, Calendar.DAY_OF_MONTH);
						// The service date is truncated so all rows of a day share one key; the
						// planned departure of the first row, or failing that the origin column,
						// becomes the origin departure, and a row with neither, met before the day
						// has a value, is skipped entirely.
						if(!mapTrenoDataServizioDataPercorso.get(serviceId).containsKey(serviceDate)) {
							Date dt = getDateTime(row.get(plannedDepartureCol));
							if(dt == null) {
								dt = getDateTime(row.get(originPlannedDepartureCol));
								if(dt == null) {
									continue;
								}
							}
							mapTrenoDataServizioDataPercorso.get(serviceId).put(serviceDate, dt);
						}
						// Times are measured from the midnight of the planned origin departure
						// day, which replaces the service date, so a service leaving at 23:50
						// keeps growing values past midnight: 00:15 on the next day gives 87300 s.
						Date originPlannedDepartureDate = mapTrenoDataServizioDataPercorso.get(serviceId).get(serviceDate);
						originPlannedDepartureDate = DateUtils.truncate(originPlannedDepartureDate, Calendar.DAY_OF_MONTH);
						serviceDate = DateUtils.truncate(originPlannedDepartureDate, Calendar.DATE);
						// leggo gli orari
						Date plannedArrival = getDateTime(row.get(plannedArrivalCol));
						Date plannedDeparture = getDateTime(row.get(plannedDepartureCol));
						Date actualArrival = null;
						Date actualDeparture = null;
						if(mode == QRImportMode.CIRCOLATO) {
							try {
								actualArrival = getDateTime(row.get(actualArrivalCol));
								actualDeparture = getDateTime(row.get(actualDepartureCol));
							} catch (Exception e) {
								writeLog("Error parsing actual times for train " + serviceId + " on date " + sdf.format(serviceDate) + " for sequence " + row.get(sequenceCol));
							}
							// An actual arrival later than the actual departure is pulled back to
							// the departure; the planned pair gets the same treatment below.
							if(actualArrival != null && actualDeparture != null && actualArrival.getTime() > actualDeparture.getTime()) {
								actualArrival = actualDeparture;
							}
						}
						// leggo gli altri campi
						String trainType = row.get(trainTypeCol);
						String trainTypeGroup = row.get(trainTypeGroupCol);
						int sequence = (int)getDouble(row.get(sequenceCol));
						// The station is the leading non-digit part of the location code and the
						// track its trailing digits.
						String station = getStation(row.get(stationTrackCol));
						String originStation = getStation(row.get(originStationTrackCol));
						String destinationStation = getStation(row.get(destinationStationTrackCol));
						String track = getTrack(row.get(stationTrackCol));
						String line = row.get(lineCol);
						// se i riferimenti agli orari non sono validi, vado a vedere se nei dati origine/destinazione ci sono riferimenti agli orari che mi servono
						if(Objects.equals(station, originStation) && plannedDeparture == null) {
							// At the service origin an empty planned departure comes from the
							// origin column; the three checks below do the same for the actual
							// departure and, at the destination, for both arrivals.
							plannedDeparture = getDateTime(row.get(originPlannedDepartureCol));
						}
						if(Objects.equals(station, originStation) && actualDeparture == null) {
							actualDeparture = getDateTime(row.get(originActualDepartureCol));
						}
						if(Objects.equals(station, destinationStation) && plannedArrival == null) {
							plannedArrival = getDateTime(row.get(destinationPlannedArrivalCol));
						}
						if(Objects.equals(station, destinationStation) && actualArrival == null) {
							actualArrival = getDateTime(row.get(destinationActualArrivalCol));
						}
						if(plannedArrival != null && plannedDeparture != null &&
								plannedArrival.getTime() > plannedDeparture.getTime()) {
							plannedArrival = plannedDeparture;
						}
						// controllo se l'ultimo treno e la sua variante sono completi
						if(addTrainIfNeeded(treni, lastServiceId, serviceId, lastServiceDate, serviceDate, lastCategoria, lastCollezione, percorsoVariante)) {
							// addTrainIfNeeded runs before this row is added, so a change of
							// service id or day stores the previous variant; a true result means
							// those rows were consumed and a new list is started.
							percorsoVariante = new ArrayList<>();
						}
						// aggiungo la riga al percorso
						IDatiLocalita datiLoc = mapNomiLocalita.get(station);
						// Rows whose station name is unknown are dropped and do not update the
						// last* values.
						if(datiLoc != null) {
							Integer idBinario = null;
							// The track is looked up by description, first exactly, then with one
							// leading zero removed or added: "03" can also match "3", and "3" can
							// also match "03".
							if(track != null && !track.isEmpty()) {
								Map<Integer, DatiBinario> mapBinari = io.getInfrastruttura().getBinariStazione(datiLoc.getID());
								if(mapBinari != null) {
									Optional<DatiBinario> datiBinario =
											mapBinari.values().stream().filter(db -> db.getDescrizione(tipoCodice).equals(track)).findFirst();
									if(datiBinario.isPresent()) {
										idBinario = datiBinario.get().idBinario;
									} else {
										if(track.startsWith("0") && track.length() > 1) {
											datiBinario =
													mapBinari.values().stream().filter(db -> db.getDescrizione(tipoCodice).equals(track.substring(1))).findFirst();
											if(datiBinario.isPresent()) {
												idBinario = datiBinario.get().idBinario;
											}
										} else {
											datiBinario =
													mapBinari.values().stream().filter(db -> db.getDescrizione(tipoCodice).equals("0" + track)).findFirst();
											if(datiBinario.isPresent()) {
												idBinario = datiBinario.get().idBinario;
											}
										}
									}
								}
							}
							DatiLinea datiLinea = mapNomiLinee.get(line);
							// Negative offsets, times before the day's midnight, are dropped for
							// planned times; actual ones are kept as they are.
							Integer arrivoPianificato = getOra(plannedArrival, serviceDate);
							Integer partenzaPianificata = getOra(plannedDeparture, serviceDate);
							if(arrivoPianificato != null && arrivoPianificato < 0) {
								arrivoPianificato = null;
							}
							if(partenzaPianificata != null && partenzaPianificata < 0) {
								partenzaPianificata = null;
							}
							percorsoVariante.add(new QRDatiPercorsoLocalita(sequence, datiLoc, idBinario, arrivoPianificato, partenzaPianificata,
									getOra(actualArrival,serviceDate), getOra(actualDeparture,serviceDate), datiLinea));
							// infine, copio i dati del treno per il giro successivo
							lastServiceId = serviceId; lastServiceDate = serviceDate; lastCategoria = trainType; lastCollezione = trainTypeGroup;
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception("Row " + r + ": " + e.getMessage());
					}
				}
			}
			// se sono arrivato alla fine, devo salvare l'ultimo treno/variante letti, se sono validi
			addTrainIfNeeded(treni, lastServiceId, null, lastServiceDate, null, lastCategoria, lastCollezione, percorsoVariante);
			// The call above closes the file's last pending variant, since a null current id and
			// day differ from any stored last ones; the per-file state then starts empty for the
			// next file.
			indiceFile++;
		}
		writeLog("Trains identified: " + serviceIdDateStrings.size());
		// Skipped count is identified service-days minus accepted variants.
		writeLog("Trains read: " + saved + " (" + (serviceIdDateStrings.size() - saved) + " skipped)");
		writeLog("Trains after merging variants: " + treni.size());
		return treni.values();
	}
	
	/**
	 * Returns the leading run of non-digits, so "ABC12" gives "ABC", or null when the code starts
	 * with a digit.
	 */
	private static final String getStation(String label) {
		Pattern pattern = Pattern.compile("^\\D+");
		Matcher m = pattern.matcher(label);
		return m.find() ? m.group() : null;
	}
	
	/**
	 * Returns the trailing run of digits, so "ABC12" gives "12", or null when the code ends with a
	 * non-digit.
	 */
	private static final String getTrack(String label) {
		Pattern pattern = Pattern.compile("\\d+$");
		Matcher m = pattern.matcher(label);
		return m.find() ? m.group() : null;
	}
	
	/**
	 * In actual-as-planned mode with addWeekdayToName a suffix such as "-Mo" is appended, so each
	 * weekday becomes a separate read train.
	 */
	private String getServiceId(String rawServiceId, Date serviceDate) {
		String appendDay = (useActualAsPlanned && addWeekdayToName) ? "-" + getWeekdayDescription(serviceDate) : "";
		// Example: "1.23E+05" becomes "1E05" by keeping the first character, "E" and the last two
		// characters.
		if(rawServiceId.length() > 4 && rawServiceId.contains("E+")) {
			// caso in cui ottengo un numero in forma esponenziale: tengo il primo carattere, "E" e gli ultimi due caratteri
			return rawServiceId.substring(0, 1) + "E" +
					rawServiceId.substring(rawServiceId.length() - 2, rawServiceId.length()) + appendDay;
		} else {
			return rawServiceId + appendDay;
		}
	}
	
	/**
	 * Two-letter English weekday abbreviations from a default Calendar, so the weekday depends on
	 * the default time zone.
	 */
	private String getWeekdayDescription(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		switch(c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY: return "Mo";
		case Calendar.TUESDAY: return "Tu";
		case Calendar.WEDNESDAY: return "We";
		case Calendar.THURSDAY: return "Th";
		case Calendar.FRIDAY: return "Fr";
		case Calendar.SATURDAY: return "Sa";
		case Calendar.SUNDAY: return "Su";
		default: return "";
		}
	}
	
	/**
	 * Stores the pending variant when it is nonempty and the service id or day differs from the
	 * current row's, creating the read train on first sight. Returns true when the pending rows
	 * were consumed, whether accepted, rejected or skipped for a day outside the scenario, and
	 * false when the row continues the same variant.
	 */
	private boolean addTrainIfNeeded(Map<String,QRTreno> treni,
			String lastServiceId, String serviceId, Date lastServiceDate, Date serviceDate, String lastCategoria, String lastCollezione,
			List<QRDatiPercorsoLocalita> percorsoVariante) {
		if(!percorsoVariante.isEmpty() && lastServiceId != null &&
				(!Objects.equals(lastServiceId, serviceId) || !Objects.equals(lastServiceDate, serviceDate))) {
			if(!treni.containsKey(lastServiceId)) {
				// An empty category or collection name is looked up as "(empty)"; an unknown
				// category falls back to the first ordered category, an unknown collection to the
				// default one.
				if(lastCategoria == null || lastCategoria.isEmpty()) {
					lastCategoria = "(empty)";
				}
				IDatiCategoriaTreno categoria = io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice,lastCategoria);
				if(categoria == null) {
					writeLog("Could not find category " + lastCategoria + ", using default");
					categoria = io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0);
				}
				if(lastCollezione == null || lastCollezione.isEmpty()) {
					lastCollezione = "(empty)";
				}
				DatiCollezione collezione = mapNomiCollezioni.get(lastCollezione);
				if(collezione == null) {
					collezione = collezioneDefault;
				}
				treni.put(lastServiceId, new QRTreno(lastServiceId, categoria, collezione));
			}
			QRTreno treno = treni.get(lastServiceId);
			int gg;
			try {
				// Day index within the scenario; a date outside the scenario throws, and the
				// variant is discarded.
				gg = io.getDatiScenario().giornoDaData(lastServiceDate);
			} catch (Exception e) {
				writeLog("Skipping train " + lastServiceId + " planned on " + sdf.format(lastServiceDate) + ": date outside scenario");
				return true;
			}
			int nVar = treno.getVarianti().size();
			treno.addVariante(new QRVarianteTreno(treno, gg, new QRPercorsoVarianteTreno(percorsoVariante)));
			// Acceptance is detected by a change in the variant count; a rejected variant is
			// logged, with "path too short" added when it had fewer than two rows.
			if(treno.getVarianti().size() - nVar == 0) {
				String msg = "Variant for train " + lastServiceId + " defined on " + sdf.format(lastServiceDate) + " was not imported" + (percorsoVariante.size() < 2 ? ": path too short" : "");
				if(!variantMessagesWritten.contains(msg)) {
					variantMessagesWritten.add(msg);
					writeLog(msg);
				}
			} else {
				saved += (treno.getVarianti().size() - nVar);
			}
			return true;
		}
		return false;
	}

	/**
	 * Seconds from the given midnight to the time, or null when the time is missing: 08:30:00 on
	 * the same day gives 30600.
	 */
	private Integer getOra(Date time, Date plannedDate) {
		if(time == null) {
			return null;
		} else {
			return (int)(time.getTime() - plannedDate.getTime()) / 1000;
		}
	}
	
	/**
	 * An empty or blank cell yields null; a malformed one fails with the expected pattern in the
	 * message.
	 */
	private Date getDate(String str) throws Exception {
		if(str == null || str.trim().isEmpty()) {
			return null;
		} else {
			try {
				return sdf.parse(str);
			} catch (ParseException e) {
				throw new Exception("Unable to convert " + str + " to date value: expected format is " + DATEFORMAT);
			}
		}
	}
	
	/**
	 * Same rules as getDate, for timestamps.
	 */
	private Date getDateTime(String str) throws Exception {
		if(str == null || str.trim().isEmpty()) {
			return null;
		} else {
			try {
				return sdtf.parse(str);
			} catch (ParseException e) {
				throw new Exception("Unable to convert " + str + " to datetime value: expected format is " + DATETIMEFORMAT);
			}
		}
	}
	
	/**
	 * Parsed as a double so a cell such as "3.0" is accepted; the caller truncates the value to
	 * int.
	 */
	private double getDouble(String str) throws Exception {
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			throw new Exception("Unable to convert " + str + " to numeric value");
		}
	}
	
	private void writeLog(String str) {
		parent.writeLog(str);
	}
	
	/**
	 * For each read variant with a valid path after compacting its times, picks one stored planned
	 * train and queues arrival and departure deviations for its passes.
	 */
	private void memorizzaCircolato(Collection<QRTreno> treni) {
		writeLog("Saving actual data...");
		List<DatiScostamentoBatch> datiScostamentoBatch = new ArrayList<>();
		DBConnector con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
		parent.setProgressoMassimo(treni.size()*2);
		int progresso = treni.size();
		parent.setProgresso(progresso++);
		for(QRTreno t : treni) {
			for(QRVarianteTreno v : t.getVarianti()) {
				v.compattaOrariVariante();
				if(!v.getPercorso().isPercorsoValido()) {
					continue;
				}
				int giornata = v.getGiornate().get(0); // se c'è più di una giornata, il metodo che cerca gli scostamenti per differenza va bene
				// cerco quale treno è più indicato per ricevere i dati di circolato
				// partendo dai treni identificati dal nome, limito tramite le occorrenze, e poi tra questi scelgo quello col percorso più affine a quello circolato
				List<IDTreno> idtCompatibiliList = t.getGlobMultiploTreniCompatibili(io);
				List<IDTreno> idtAttiviGiorno = new LinkedList<>();
				// Candidates found by the read train's name are kept when they run on at least one
				// day of the variant.
				for(IDTreno idtCandidato : idtCompatibiliList) {
					for(Integer gg : v.getGiornate()) {
						if(io.getViste().elencaTreniGiorno(gg).contains(idtCandidato)) {
							// candidato trovato!
							idtAttiviGiorno.add(idtCandidato);
						}
					}
				}
				// The lowest similarity index wins; on a tie the first candidate is kept.
				int indiceSimilitudine = Integer.MAX_VALUE;
				IDTreno idt = null;
				for(IDTreno idtCandidato : idtAttiviGiorno) {
					List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idtCandidato);
					int indiceSimilitudineC = v.getPercorso().getSimilitudinePercorso(percorso);
					if(indiceSimilitudineC < indiceSimilitudine) {
						indiceSimilitudine = indiceSimilitudineC;
						idt = idtCandidato;
					}
				}
				// When nothing fits, the log lists the compatible numbers, if any, to tell trains
				// that are missing from trains that do not run that day.
				if(idt == null) {
					String strCandidates = null;
					for(IDTreno idtCand : idtCompatibiliList) {
						if(strCandidates == null) {
							strCandidates = io.getTreni().getNumeroTreno(idtCand);
						} else {
							strCandidates += ", " + io.getTreni().getNumeroTreno(idtCand);
						}
					}
					writeLog("Unable to find planned data for train " + t.getTrainNumber() + " on day " + sdf.format(io.getDatiScenario().dataDaGiornata(giornata)) + ": " +
							(idtCompatibiliList.isEmpty() ? "no candidate train was found" : "no candidate train (" + strCandidates + ") runs on that day"));
					continue;
				}
				List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);
				// per ciascun elemento di percorso del circolato, vedo se ha un corrispondente nel percorso pianificato
				Integer lastMatchingPass = null;
				Integer lastActualDeparture = null;
				int nMatch = 0;
				// Each read stop is matched to a planned pass with getMatchingPass; deviations are
				// actual minus planned, in seconds.
				for(QRDatiPercorsoLocalita qdpl : v.getPercorso().getPercorso()) {
					Integer pass = getMatchingPass(percorso, qdpl, lastMatchingPass);
					if(pass != null) {
						nMatch++;
						Integer dArrivo = getDeltaCircolato(percorso.get(pass-1).oraArrivo, qdpl.getOraArrivoCircolato());
						Integer dPartenza = getDeltaCircolato(percorso.get(pass-1).oraPartenza, qdpl.getOraPartenzaCircolato());
						// se arrivo/partenza circolati non sono successivi alla partenza circolata del passaggio precedente, non li inserisco (possibile incongruenza dei dati forniti)
						if(lastActualDeparture != null) {
							// Example: with a previous actual departure of 36120, an actual
							// arrival of 36100 is discarded.
							if(qdpl.getOraArrivoCircolato() != null && qdpl.getOraArrivoCircolato() <= lastActualDeparture) {
								dArrivo = null;
							}
							if(qdpl.getOraPartenzaCircolato() != null && qdpl.getOraPartenzaCircolato() <= lastActualDeparture) {
								dPartenza = null;
							}
						}
						// A missing side copies the other one, except the arrival at pass 1 and
						// the departure at the last pass.
						if(dArrivo != null || dPartenza != null) {
							if(dArrivo == null && pass != 1) dArrivo = dPartenza;
							if(dPartenza == null && pass != percorso.size()) dPartenza = dArrivo;
							DatiScostamentoBatch dsb = new DatiScostamentoBatch(idt, pass, giornata, dArrivo, dPartenza, null);
							datiScostamentoBatch.add(dsb);
							if(percorso.get(pass-1).oraPartenza != null && dsb.getDifferenzaPartenza() != null) {
								// Rebuilds the actual departure as planned plus delta: a planned
								// 36000 with delta 120 gives 36120.
								lastActualDeparture = percorso.get(pass-1).oraPartenza + dsb.getDifferenzaPartenza();
							} else {
								lastActualDeparture = null;
							}
						}
					}
				}
				if(nMatch == 0) {
					writeLog("Unable to find any matching path element for train " + t.getTrainNumber() + " on day " + sdf.format(io.getDatiScenario().dataDaGiornata(giornata)));
				}
			}
			// Checked once per read train, so a batch may exceed BATCH_SIZE by one train's
			// deviations.
			if(datiScostamentoBatch.size() >= BATCH_SIZE) {
				con.inserisciScostamentoBatch(datiScostamentoBatch);
				datiScostamentoBatch.clear();
			}
			parent.setProgresso(progresso++);
		}
		// Writes whatever is left after the last read train.
		if(!datiScostamentoBatch.isEmpty()) {
			con.inserisciScostamentoBatch(datiScostamentoBatch);
			datiScostamentoBatch.clear();
		}
	}
	
	/**
	 * Actual minus planned, so a positive value means late; null when either time is missing.
	 */
	private Integer getDeltaCircolato(Integer pianificato, Integer circolato) {
		if(pianificato == null || circolato == null) {
			return null;
		} else {
			return circolato - pianificato;
		}
	}

	/**
	 * Returns the first 1-based pass after lastMatchedPass, or from pass 1 when it is null, at the
	 * same location whose planned arrival or departure is within 300 s of the read planned time;
	 * null when none fits. A read departure of 3600 matches a planned 3840 but not 3960.
	 */
	private Integer getMatchingPass(List<DatiPercorsoLocalita> percorso, QRDatiPercorsoLocalita qdpl, Integer lastMatchedPass) {
		final int tolleranza = 300;
		for(int p = lastMatchedPass != null ? lastMatchedPass+1 : 1; p <= percorso.size(); p++) {
			if(percorso.get(p-1).idLocalita == qdpl.getLocalita().getID() &&
					((qdpl.getOraArrivo() != null && percorso.get(p-1).oraArrivo != null && Math.abs(qdpl.getOraArrivo() - percorso.get(p-1).oraArrivo) <= tolleranza) ||
					(qdpl.getOraPartenza() != null && percorso.get(p-1).oraPartenza != null && Math.abs(qdpl.getOraPartenza() - percorso.get(p-1).oraPartenza) <= tolleranza))) {
				return p;
			}
		}
		return null;
	}
	
}
