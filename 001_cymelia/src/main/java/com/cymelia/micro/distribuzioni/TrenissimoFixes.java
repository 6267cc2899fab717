/*
 * Reads a text file of per-train corrections, one per line, and turns each into a time fix on a
 * route point, a train taken off, or, when seeding is on, a seed value for a station stop or a
 * whole train. The constructor does all the work. It feeds every line to parseLine, which
 * dispatches on the first field to a parser. Each parser resolves the train and station through
 * InterfacciaOrario, then either stores a row or records the line in errorsMap with a reason.
 * After reading, time fixes are grouped per train, and checkPercorsoValido replays each route with
 * its fixes, dropping all of a train's fixes if its times stop running forward.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrenissimoFixes {
	
	private List<TrenissimoTimeFixRow> listTimeFixes;
	private List<TrenissimoTrainOffRow> listOffTrains;
	/**
	 * Both seed maps are null unless seeding is enabled; they hold the raw seed text from the
	 * file, keyed by route point or by train.
	 */
	private Map<DatiPercorsoLocalita, String> mapSeedLocalitaTreni;
	private Map<IDTreno, String> mapSeedPerformanceTreni;
	/**
	 * Keyed by the offending raw line or, for route checks, by a built description; an identical
	 * key keeps one entry holding the latest reason.
	 */
	private LinkedHashMap<String, TrenissimoTimeFixErrorType> errorsMap;
	private boolean isSeedingEnabled;
	/**
	 * Any line naming a train outside this set is rejected with TRENO_FUORI_LISTA_EXPORT.
	 */
	private final Set<IDTreno> setTreniInExport;
	
	/**
	 * Times are tried as H:mm first, then as H:mm:ss.
	 */
	private static final MyTimeFormat timeFormatter1 = new MyTimeFormat("H:mm");
	private static final MyTimeFormat timeFormatter2 = new MyTimeFormat("H:mm:ss");
	
	TrenissimoFixes(File timeFixesFile, InterfacciaOrario io, IDatiTipoCodice tipoCodice, boolean isSeedingEnabled, Set<IDTreno> setTreniInExport) throws IOException {
		this.setTreniInExport = setTreniInExport;
		listTimeFixes = new ArrayList<TrenissimoTimeFixRow>();
		listOffTrains = new ArrayList<TrenissimoTrainOffRow>();
		if(isSeedingEnabled) {
			mapSeedLocalitaTreni = new HashMap<DatiPercorsoLocalita, String>();
			mapSeedPerformanceTreni = new HashMap<IDTreno, String>();
		} else {
			mapSeedLocalitaTreni = null;
			mapSeedPerformanceTreni = null;
		}
		errorsMap = new LinkedHashMap<String, TrenissimoTimeFixErrorType>();
		this.isSeedingEnabled = isSeedingEnabled;
		BufferedReader br = BOMBufferedReader.create(timeFixesFile);
		String line;
		while((line = br.readLine()) != null) {
			parseLine(line, io, tipoCodice);
		}
		br.close();
		// Route checks wait until every line is read, so each train is checked with all its fixes.
		// Trains are visited in HashMap order, so the order of their route errors in errorsMap is
		// not fixed.
		Map<IDTreno, List<TrenissimoTimeFixRow>> mapFixes = new HashMap<IDTreno, List<TrenissimoTimeFixRow>>();
		for(TrenissimoTimeFixRow row : listTimeFixes) {
			if(!mapFixes.containsKey(row.getDatiPercorsoLocalita().idTreno)) {
				mapFixes.put(row.getDatiPercorsoLocalita().idTreno, new ArrayList<TrenissimoTimeFixRow>());
			}
			mapFixes.get(row.getDatiPercorsoLocalita().idTreno).add(row);
		}
		for(IDTreno idt : mapFixes.keySet()) {
			checkPercorsoValido(idt, io, tipoCodice, mapFixes.get(idt));
		}
	}

	/**
	 * Returns the live list, from which the route check has already removed rejected trains'
	 * fixes.
	 */
	public List<TrenissimoTimeFixRow> getTimeFixes() {
		return listTimeFixes;
	}
	
	public List<TrenissimoTrainOffRow> getOffTrains() {
		return listOffTrains;
	}
	
	/**
	 * Null when seeding is disabled.
	 */
	public Map<DatiPercorsoLocalita, String> getMapSeedLocalitaTreni() {
		return mapSeedLocalitaTreni;
	}
	
	public Map<IDTreno, String> getMapSeedPerformanceTreni() {
		return mapSeedPerformanceTreni;
	}
	
	public LinkedHashMap<String, TrenissimoTimeFixErrorType> getErrorsMap() {
		return errorsMap;
	}

	private void parseLine(String line, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		if(line.isEmpty()) {
			return;
		}
		// Only the type keyword is trimmed and upper-cased. A line made only of separators, such
		// as ",;,", yields no fields because split drops trailing empty strings.
		String [] splitLine = line.split(",|;");
		if(splitLine.length == 0) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE);
			return;
		}
		final TrenissimoFixType fixType;
		// Seed lines are skipped with no error while seeding is off.
		switch(splitLine[0].toUpperCase().trim()) {
		case "TIME":
			fixType = TrenissimoFixType.TIME_FIX;
			break;
		case "OFF":
			fixType = TrenissimoFixType.TRAIN_OFF;
			break;
		case "STATION_SEED":
			if(!isSeedingEnabled) {
				return;
			}
			fixType = TrenissimoFixType.STATION_SEED;
			break;
		case "PERFORMANCE_SEED":
			if(!isSeedingEnabled) {
				return;
			}
			fixType = TrenissimoFixType.PERFORMANCE_SEED;
			break;
		default:
			errorsMap.put(line, TrenissimoTimeFixErrorType.TIPO_FIX);
			return;
		}
		switch(fixType) {
		case TIME_FIX:
			parseTimeFix(line, splitLine, io, tipoCodice);
			break;
		case TRAIN_OFF:
			parseTrainOff(line, splitLine, io, tipoCodice);
			break;
		case STATION_SEED:
			parseStationSeed(line, splitLine, io, tipoCodice);
			break;
		case PERFORMANCE_SEED:
			parsePerformanceSeed(line, splitLine, io);
			break;
		}
	}

	private void parseTrainOff(String line, String[] splitLine, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		// Expected form: OFF,trainNumber.
		if(splitLine.length != 2) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE);
			return;
		}
		IDTreno idt = io.getTreni().getIDTrenoDaNumero(splitLine[1]);
		if(idt == null) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.NUMERO_TRENO);
			return;
		}
		if(!setTreniInExport.contains(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_FUORI_LISTA_EXPORT);
			return;
		}
		listOffTrains.add(new TrenissimoTrainOffRow(idt));
	}

	private void parseTimeFix(String line, String[] splitLine, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		// Expected form: TIME,trainNumber,station,A|D|P,time.
		if(splitLine.length != 5) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE);
			return;
		}
		IDTreno idt = io.getTreni().getIDTrenoDaNumero(splitLine[1]);
		if(idt == null) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.NUMERO_TRENO);
			return;
		}
		if(!setTreniInExport.contains(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_FUORI_LISTA_EXPORT);
			return;
		}
		Integer nPassInStazione = null;
		Integer idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(splitLine[2]);
		if(idLoc == null) {
			// station name may carry a "#n" suffix selecting the n-th passage through that station
			String[] splitStr = splitLine[2].split("#");
			if(splitStr.length <= 1) {
				errorsMap.put(line, TrenissimoTimeFixErrorType.NOME_STAZIONE);
				return;
			} else {
				try {
					nPassInStazione = Integer.parseInt(splitStr[splitStr.length-1]);
				} catch(Exception e) {
					errorsMap.put(line, TrenissimoTimeFixErrorType.NOME_STAZIONE);
					return;
				}
				// Strips the last "#" segment and its separator: for "Roma#2", 6 minus 1 minus 1
				// leaves "Roma", and nPassInStazione is 2.
				String locDaCercare = splitLine[2].substring(0, splitLine[2].length() - splitStr[splitStr.length-1].length() - 1);
				idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(locDaCercare);
				if(idLoc == null) {
					errorsMap.put(line, TrenissimoTimeFixErrorType.NOME_STAZIONE);
					return;
				}
			}
		}
		// Candidates are every route point at the station, in route order.
		List<DatiPercorsoLocalita> dplCandidati = new ArrayList<DatiPercorsoLocalita>();
		for(DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
			if(dpl.idLocalita == idLoc) {
				dplCandidati.add(dpl);
			}
		}
		if(dplCandidati.isEmpty()) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.STAZIONE_TRENO);
			return;
		}
		if(nPassInStazione != null) {
			// nPassInStazione is 1-based among this station's candidates; zero, a negative value
			// or a value past the count gives STAZIONE_TRENO.
			if(nPassInStazione <= dplCandidati.size() && nPassInStazione > 0) {
				DatiPercorsoLocalita candidatoUnico = dplCandidati.get(nPassInStazione-1);
				dplCandidati.clear();
				dplCandidati.add(candidatoUnico);
			} else {
				errorsMap.put(line, TrenissimoTimeFixErrorType.STAZIONE_TRENO);
				return;
			}
		}
		TipoTrenissimoTimeFix tipo;
		switch(splitLine[3]) {
		case "A":
			tipo = TipoTrenissimoTimeFix.ARRIVAL;
			break;
		case "D":
			tipo = TipoTrenissimoTimeFix.DEPARTURE;
			break;
		case "P":
			tipo = TipoTrenissimoTimeFix.PASS;
			break;
		default:
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE_TIPO);
			return;
		}
		// Drops points that cannot carry the requested kind: ARRIVAL drops transit points with
		// passaggio above 1, DEPARTURE drops arrival and transit points, and PASS keeps only
		// transit points.
		Set<DatiPercorsoLocalita> dplDaRimuovere = new HashSet<DatiPercorsoLocalita>();
		for(DatiPercorsoLocalita dpl : dplCandidati) {
			switch(tipo) {
			case ARRIVAL:
				if(dpl.tipoPassaggio.isTransito() && dpl.passaggio > 1) {
					dplDaRimuovere.add(dpl);
				}
				break;
			case DEPARTURE:
				if(dpl.tipoPassaggio == TipoPassaggio.ARRIVO || dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
					dplDaRimuovere.add(dpl);
				}
				break;
			case PASS:
				if(dpl.tipoPassaggio != TipoPassaggio.TRANSITO) {
					dplDaRimuovere.add(dpl);
				}
				break;
			}
		}
		dplCandidati.removeAll(dplDaRimuovere);
		if(dplCandidati.isEmpty()) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.VALORE_TIPO);
			return;
		}
		String strOrario = splitLine[4];
		// hours beyond 23 are brought back into the 0-23 range before parsing
		try {
			String[] splitOrario = strOrario.split(":");
			int valOra =  Integer.parseInt(splitOrario[0]);
			if(valOra >= 24) {
				while(valOra >= 24) {
					valOra -= 24;
				}
				strOrario = "" + valOra;
				for(int i = 1; i < splitOrario.length; i++) {
					strOrario += (":" + splitOrario[i]);
				}
			}
		} catch(Exception e) {}
		int orario;
		try {
			orario = timeFormatter1.parse(strOrario);
		} catch(ParseException pe1) {
			try {
				orario = timeFormatter2.parse(strOrario);
			} catch(ParseException pe2) {
				errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE_ORARIO);
				return;
			}
		}
		Integer orarioCandidato = null;
		DatiPercorsoLocalita dplCandidato = null;
		Integer deltaCandidato = null;
		// the fixed time is shifted by whole days to lie within 12 hours of the scheduled departure
		for(DatiPercorsoLocalita dpl : dplCandidati) {
			int tempOrario;
			int delta;
			switch(tipo) {
			// A point with no departure is taken only if nothing was chosen before it. Otherwise
			// orario itself is shifted, so the shift carries into later candidates, and the point
			// qualifies when the arrival falls before its departure. That departure is the last
			// DEPARTURE fix already parsed for the same point, if any, so it counts only when its
			// line came earlier. A later qualifying point replaces an earlier one.
			case ARRIVAL:
				if(dpl.oraPartenza == null) {
					if(dplCandidato == null) {
						dplCandidato = dpl;
						orarioCandidato = orario;
					}
				} else {
					while(Math.abs(orario - dpl.oraPartenza) > 12*60*60) {
						orario += (24*60*60)*(dpl.oraPartenza > orario ? 1 : -1);
					}
					int oraPartenzaFixata = dpl.oraPartenza;
					for(TrenissimoTimeFixRow fix : listTimeFixes) {
						if(fix.getTipoFix() == TipoTrenissimoTimeFix.DEPARTURE && fix.getDatiPercorsoLocalita() == dpl) {
							oraPartenzaFixata = fix.getOrarioPartenza();
						}
					}
					if(orario < oraPartenzaFixata) {
						dplCandidato = dpl;
						orarioCandidato = orario;
					}
				}
				break;
			// Times are seconds. The candidate whose shifted time is closest to its oraPartenza
			// wins, and the first one wins ties. With 23:50 (85800) scheduled and 0:10 (600)
			// given, the gap 85200 exceeds 43200, so 86400 is added, giving 87000 and a delta of
			// 1200.
			case DEPARTURE:
				tempOrario = orario;
				while(Math.abs(tempOrario - dpl.oraPartenza) > 12*60*60) {
					tempOrario += (24*60*60)*(dpl.oraPartenza > tempOrario ? 1 : -1);
				}
				delta = Math.abs(dpl.oraPartenza - tempOrario);
				if(deltaCandidato == null || deltaCandidato > delta) {
					orarioCandidato = tempOrario;
					dplCandidato = dpl;
					deltaCandidato = delta;
				}
				break;
			// Same closest-time rule as DEPARTURE, measured against oraPartenza.
			case PASS:
				tempOrario = orario;
				while(Math.abs(tempOrario - dpl.oraPartenza) > 12*60*60) {
					tempOrario += (24*60*60)*(dpl.oraPartenza > tempOrario ? 1 : -1);
				}
				delta = Math.abs(dpl.oraPartenza - tempOrario);
				if(deltaCandidato == null || deltaCandidato > delta) {
					orarioCandidato = tempOrario;
					dplCandidato = dpl;
					deltaCandidato = delta;
				}
				break;
			}
		}
		if(dplCandidato == null) {
			// Reached only when no ARRIVAL candidate qualified; unlike other line errors, this key
			// carries a "#" prefix.
			errorsMap.put("#"+line, TrenissimoTimeFixErrorType.ORARI_PERCORSO);
			return;
		}
		listTimeFixes.add(new TrenissimoTimeFixRow(dplCandidato, tipo, orarioCandidato));
	}

	private void parseStationSeed(String line, String[] splitLine, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		if(!isSeedingEnabled || mapSeedLocalitaTreni == null) {
			return;
		}
		// Expected form: STATION_SEED,trainNumber,station,value; the train must also be active.
		if(splitLine.length != 4) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE);
			return;
		}
		IDTreno idt = io.getTreni().getIDTrenoDaNumero(splitLine[1]);
		if(idt == null) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.NUMERO_TRENO);
			return;
		}
		if(!setTreniInExport.contains(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_FUORI_LISTA_EXPORT);
			return;
		}
		if(!io.getTreni().isTrenoAttivo(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_NON_ATTIVO);
			return;
		}
		Integer idLoc = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(splitLine[2]);
		// An unknown station is reported as STAZIONE_TRENO here, and no "#n" suffix is parsed.
		if(idLoc == null) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.STAZIONE_TRENO);
			return;
		}

		Integer minPass = null;
		DatiPercorsoLocalita dpl = null;
		// Repeated seeds for one station fill successive visits. If the found point is already
		// seeded, the search resumes from 1-based route position passaggio + 2, because minPass is
		// set to passaggio + 1 and then incremented at the loop top. Running out of visits gives
		// STAZIONE_TRENO_RIPETUTA.
		do {
			if(minPass != null) {
				minPass++;
			}
			dpl = getPrimoDatiPercorsoLocalitaDaPassaggio(idt, idLoc, minPass, io);
			if(dpl == null) {
				errorsMap.put(line, TrenissimoTimeFixErrorType.STAZIONE_TRENO_RIPETUTA);
				return;
			}
			minPass = dpl.passaggio + 1;
		} while(mapSeedLocalitaTreni.containsKey(dpl));
		if(dpl != null) {
			mapSeedLocalitaTreni.put(dpl, splitLine[3]);
		} else {
			errorsMap.put(line, TrenissimoTimeFixErrorType.STAZIONE_TRENO_RIPETUTA);
			return;
		}
	}

	private void parsePerformanceSeed(String line, String[] splitLine, InterfacciaOrario io) {
		if(!isSeedingEnabled || mapSeedPerformanceTreni == null) {
			return;
		}
		// Expected form: PERFORMANCE_SEED,trainNumber,value; a later seed for the same train
		// replaces the earlier one.
		if(splitLine.length != 3) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.PARSE);
			return;
		}
		IDTreno idt = io.getTreni().getIDTrenoDaNumero(splitLine[1]);
		if(idt == null) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.NUMERO_TRENO);
			return;
		}
		if(!setTreniInExport.contains(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_FUORI_LISTA_EXPORT);
			return;
		}
		if(!io.getTreni().isTrenoAttivo(idt)) {
			errorsMap.put(line, TrenissimoTimeFixErrorType.TRENO_NON_ATTIVO);
			return;
		}
		mapSeedPerformanceTreni.put(idt, splitLine[2]);
	}

	/**
	 * Scans the route from 1-based position numeroD, or from 1 when it is null, and returns the
	 * first point at idL, or null if there is none.
	 */
	private DatiPercorsoLocalita getPrimoDatiPercorsoLocalitaDaPassaggio(IDTreno tidt, int idL, Integer numeroD, InterfacciaOrario io) {
		List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(tidt);
		for(int p = (numeroD == null ? 1 : numeroD); p <= percorso.size(); p++) {
			if(percorso.get(p-1).idLocalita == idL) {
				return percorso.get(p-1);
			}
		}
		return null;
	}
	
	/**
	 * Replays the route with this train's fixes applied: a later fix of the same kind on a point
	 * overrides an earlier one, and PASS sets both times. Each point after one with a departure
	 * needs an arrival strictly later than that departure, and no point may depart before it
	 * arrives. The first breach is logged under "number,passaggio,station,messageKey" and removes
	 * every fix of this train from listTimeFixes.
	 */
	private boolean checkPercorsoValido(IDTreno idt, InterfacciaOrario io, IDatiTipoCodice tipoCodice, List<TrenissimoTimeFixRow> trainFixes) {
		Map<DatiPercorsoLocalita, List<TrenissimoTimeFixRow>> mapFixes = new HashMap<DatiPercorsoLocalita, List<TrenissimoTimeFixRow>>();
		for(TrenissimoTimeFixRow row : trainFixes) {
			if(!mapFixes.containsKey(row.getDatiPercorsoLocalita())) {
				mapFixes.put(row.getDatiPercorsoLocalita(), new ArrayList<TrenissimoTimeFixRow>());
			}
			mapFixes.get(row.getDatiPercorsoLocalita()).add(row);
		}
		Integer lastDeparture = null;
		for(DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idt)) {
			Integer orarioArrivo = dpl.oraArrivo;
			Integer orarioPartenza = dpl.oraPartenza;
			if(mapFixes.containsKey(dpl)) {
				for(TrenissimoTimeFixRow row : mapFixes.get(dpl)) {
					switch(row.getTipoFix()) {
					case ARRIVAL:
						orarioArrivo = row.getOrario();
						break;
					case DEPARTURE:
						orarioPartenza = row.getOrario();
						break;
					case PASS:
						orarioArrivo = orarioPartenza = row.getOrario();
						break;
					}
				}
			}
			if(lastDeparture != null) {
				if(orarioArrivo == null) {
					errorsMap.put(io.getTreni().getNumeroTreno(idt)+","+dpl.passaggio+","+io.getInfrastruttura().getNomeLocalita(dpl.idLocalita,tipoCodice.getID())+",Distribuzioni.arrivoNonDefinito", TrenissimoTimeFixErrorType.ORARI_PERCORSO);
					listTimeFixes.removeAll(trainFixes);
					return false;
				} else {
					// An arrival equal to the previous departure also fails, for example 36300
					// against 36300.
					if(orarioArrivo <= lastDeparture) {
						errorsMap.put(io.getTreni().getNumeroTreno(idt)+","+dpl.passaggio+","+io.getInfrastruttura().getNomeLocalita(dpl.idLocalita,tipoCodice.getID())+",Distribuzioni.partenzaNonDopoArrivo", TrenissimoTimeFixErrorType.ORARI_PERCORSO);
						listTimeFixes.removeAll(trainFixes);
						return false;
					}
				}
			}
			if(orarioArrivo != null && orarioPartenza != null && orarioPartenza < orarioArrivo) {
				errorsMap.put(io.getTreni().getNumeroTreno(idt)+","+dpl.passaggio+","+io.getInfrastruttura().getNomeLocalita(dpl.idLocalita,tipoCodice.getID())+",Distribuzioni.partenzaPrimaDiArrivo", TrenissimoTimeFixErrorType.ORARI_PERCORSO);
				listTimeFixes.removeAll(trainFixes);
				return false;
			}
			// A point with no departure leaves lastDeparture null, so the next point is not
			// compared with anything.
			lastDeparture = orarioPartenza;
		}
		return true;
	}
}
