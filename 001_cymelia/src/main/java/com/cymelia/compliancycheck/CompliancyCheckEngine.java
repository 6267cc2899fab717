/*
 * Checks one day of a train timetable against a set of requirements and reports each breach both
 * as a semicolon-separated coded record and as an English message. A run starts in
 * effettuaCompliancyCheck: it rejects dates outside the scenario, narrows all trains to those
 * whose category, collection and route satisfy the requirements, builds a GestoreOrari over that
 * set, then runs the individual checks in a fixed order and concatenates their records. The checks
 * share the filtered train set, which the specific-train check shrinks before the others read it.
 * They also share the errorMessages list, which each check appends to. The time-limit and
 * call-number checks also fill the serviziLimite map and the TimeTableServiceLevels object that
 * the getters expose. Stations are matched by the name each location has under the selected code
 * type, and all times are seconds counted from the start of the day.
 */
package com.cymelia.compliancycheck;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each instance is bound to one scenario, timetable, requirement set, date and start hour. A run
 * replaces errorMessages and the train sets, so results should be read through the getters before
 * the next run.
 */
public class CompliancyCheckEngine {
	/**
	 * Record codes that open the semicolon-separated strings the checks return. The fields that
	 * follow each code depend on the check that emits it.
	 */
	public static final String STATION_CODE = "ST";
	public static final String EXTENSION_CODE = "EX";
	public static final String CALL_CODE = "CALL";
	public static final String EXCLUSION_CODE = "EXCL";
	public static final String INFO_CODE = "INFO";
	public static final String TITLE_CODE = "TITLE";
	public static final String MANDATORYSTATION_CODE = "MS";
	public static final String ROLLINGSTOCK_CODE = "RS";
	public static final String TIMELIMIT_CODE = "TL";
	public static final String FREQUENCY_CODE = "FR";
	public static final String SERVICENUMBER_CODE = "SN";
	public static final String CALLNUMBER_CODE = "CN";
	public static final String SPECIFICTRAIN_CODE = "SP";
	public static final String MAXIMUMDURATION_CODE = "MD";
	public static final String ADDITIONALTRAIN_CODE = "AT";
	public static final String PASSENGER_CAPACITY_LEVEL_CODE = "PCL";

	/**
	 * Failure codes; each check below emits one of these when a requirement is not met.
	 */
	public static final String NOT_EXTENSION_CODE = "NEX";
	public static final String NOT_MANDATORYSTATION_CODE = "NMS";
	public static final String NOT_ROLLINGSTOCK_CODE = "NRS";
	public static final String NOT_TIMELIMIT_CODE = "NTL";
	public static final String NOT_FREQUENCY_CODE = "NFR";
	public static final String NOT_SERVICENUMBER_CODE = "NSN";
	public static final String NOT_CALLNUMBER_CODE = "NCN";
	public static final String NOT_SPECIFICTRAIN_CODE = "NSP";
	public static final String NOT_MAXIMUMDURATION_CODE = "NMD";
	public static final String NOT_ADDITIONALTRAIN_CODE = "NAT";
	public static final String NOT_PASSENGER_CAPACITY_LEVEL_CODE = "NPCL";

	public static final String CORRECT_TIMELIMIT_CODE = "CTL";
	public static final String CORRECT_CALLNUMBER_CODE = "CCN";

	/**
	 * Emitted instead of the matching NOT_ code when the requirement fails on the exact window or
	 * time but is met once the tolerance is applied.
	 */
	public static final String WRN_TIMELIMIT_CODE = "WTL";
	public static final String WRN_CALLNUMBER_CODE = "WCN";

	/**
	 * Literal values written into record fields to tell options apart, such as direction, first or
	 * last, and absolute or percentage.
	 */
	public static final String STR_STATIONA = "Station A";
	public static final String STR_STATIONB = "Station B";
	public static final String STR_KEY = "Key";
	public static final String STR_MANDATORY = "Mandatory";
	public static final String STR_OPTIONAL = "Optional";
	public static final String STR_EXTENDS = "Extends";
	public static final String STR_DEPARTURE = "Departure";
	public static final String STR_ARRIVAL = "Arrival";
	public static final String STR_FIRST = "First";
	public static final String STR_LAST = "Last";
	public static final String STR_ABSOLUTE = "Absolute";
	public static final String STR_PERCENTAGE = "Percentage";
	public static final String STR_EXCEPTIONS = "Exceptions";
	public static final String STR_TIME = "Time";
	public static final String STR_CLOSE = "Close";
	public static final String STR_FAR = "Far";
	public static final String STR_BEFORE = "Before";
	public static final String STR_AFTER = "After";
	public static final String STR_ADDITIONAL = "Additional";
	public static final String STR_INCLUDED = "Included";
	public static final String STR_TO = "To";
	public static final String STR_FROM = "From";
	public static final String STR_STOP = "Stop";
	public static final String STR_PASS = "Pass";
	public static final String STR_MANDATORYFILTER = "Filter";
	/**
	 * Same text as STATION_CODE; the field position in a record is what tells them apart.
	 */
	public static final String STR_STANDING = "ST";
	public static final String STR_SITTING = "SI";
	public static final String STR_INBOUND = "Inbound";
	public static final String STR_OUTBOUND = "Outbound";

	/**
	 * Supplies the scenario's first and last dates, which bound the dates a run accepts and the
	 * day index that getGiornata computes.
	 */
	private TrenoBase tb;
	private Requisiti requisiti;
	/**
	 * Day under test; it must fall inside the scenario's date range or the run stops with a single
	 * "WD" record.
	 */
	private Date dataSelezionata;
	/**
	 * Start hour of the checked day, handed to GestoreOrari for each run.
	 */
	private int oraInizio;
	private InterfacciaOrario interfacciaOrario;
	/**
	 * Trains that passed the category, collection and route filter, in IDTreno order.
	 * checkTreniSpecifici removes matched additional trains from it, and checkTreni, creaDurate
	 * and checkLivelliPasseggeri then read the reduced set.
	 */
	private Set<IDTreno> idTreniFiltratiSet;
	/**
	 * Every train in the timetable. The specific-train and additional-train checks scan this set
	 * so they can match trains that the route filter dropped, though they still apply the category
	 * and collection test.
	 */
	private Set<IDTreno> idTreniNonFiltratiSet;
	/**
	 * Collects journey durations for one maximum-duration requirement at a time; it is reset
	 * before each one.
	 */
	private GestoreDurate gestoreDurate;
	/**
	 * Built anew on every run from the filtered set; until the first run it is null, so no check
	 * can run before effettuaCompliancyCheck.
	 */
	private GestoreOrari gestoreOrari;
	/**
	 * Chooses published times (true) or operational times (false) wherever a train time is read.
	 */
	private boolean orarioPubblicato;
	private TimeTableServiceLevels timeTableServiceLevels;
	/**
	 * Each time-limit requirement mapped to the movement found for it, with null stored when no
	 * train qualifies.
	 */
	private Map<ServizioLimite, Movimento> serviziLimite;
	/**
	 * English messages for the current run, in the order the checks add them.
	 */
	private List<String> errorMessages;

	/**
	 * Selects which naming scheme turns location ids into the station names that the requirements
	 * use.
	 */
	private IDatiTipoCodice tipoCodice;

	/**
	 * Only stores its inputs and creates empty containers. The unfiltered train set and
	 * gestoreOrari stay null until a run.
	 */
	public CompliancyCheckEngine(TrenoBase tb, InterfacciaOrario interfacciaOrario, Requisiti requisiti,
			Date dataSelezionata, int oraInizio, IDatiTipoCodice tipoCodice, boolean orarioPubblicato) {
		this.tb = tb;
		this.requisiti = requisiti;
		this.dataSelezionata = dataSelezionata;
		this.interfacciaOrario = interfacciaOrario;
		this.oraInizio = oraInizio;
		// Starts empty so the field is not null before the first run; effettuaCompliancyCheck
		// replaces it.
		this.idTreniFiltratiSet = new HashSet<IDTreno>();
		this.gestoreDurate = new GestoreDurate();
		this.tipoCodice = tipoCodice;
		this.orarioPubblicato = orarioPubblicato;
		timeTableServiceLevels = new TimeTableServiceLevels();
		serviziLimite = new HashMap<>();
		errorMessages = new ArrayList<>();
	}

	/**
	 * Converts the permitted category and collection objects to their ids and delegates. No -1
	 * marker is added here, so trains with category 0 or no collection pass only if some supplied
	 * item carries the id -1.
	 */
	public List<String> effettuaCompliancyCheckDaDati(Set<IDatiCategoriaTreno> categoriePermesse,
			Set<DatiCollezione> collezioniPermesse) throws Exception {
		Set<Integer> idCatPermesse = new HashSet();
		Set<Integer> idCollPermesse = new HashSet();
		for (IDatiCategoriaTreno dct : categoriePermesse) {
			idCatPermesse.add(dct.getID());
		}
		for (DatiCollezione dc : collezioniPermesse) {
			idCollPermesse.add(dc.idCollezione);
		}
		return effettuaCompliancyCheck(idCatPermesse, idCollPermesse);
	}

	/**
	 * Returns every record from one run; an empty list means all requirements were met. The check
	 * order matters, because checkTreniSpecifici runs first and removes trains from the filtered
	 * set before the other checks read it.
	 */
	public List<String> effettuaCompliancyCheck(Set<Integer> categoriePermesse, Set<Integer> collezioniPermesse)
			throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		// A fresh list is created per run, so a list taken earlier from getErrorMessages keeps the
		// previous run's messages.
		errorMessages = new ArrayList<>();
		// The bounds are inclusive. A date outside them yields the single record "WD", and no
		// other check runs.
		if (dataSelezionata.getTime() < tb.datiScenario.dataInizio.getTime()
				|| dataSelezionata.getTime() > tb.datiScenario.dataFine.getTime()) {
			errors.add("WD");
			return errors;
		}
		int oraFine = oraInizio + 24;
		getGiornata(dataSelezionata);
		// Takes the full train list before filtering; the specific-train and additional-train
		// checks later scan it directly.
		idTreniNonFiltratiSet = interfacciaOrario.getTreni().getListaIDTreni();
		idTreniFiltratiSet = filtraListaTreni(idTreniNonFiltratiSet, categoriePermesse, collezioniPermesse);
		// Built after filtering, so the counts and times it answers cover only trains that passed
		// the route filter.
		gestoreOrari = new GestoreOrari(this, idTreniFiltratiSet, interfacciaOrario, oraInizio, orarioPubblicato);

		errors.addAll(checkTreniSpecifici(categoriePermesse, collezioniPermesse));
		errors.addAll(checkTreni());
		errors.addAll(checkTreniLimite());
		errors.addAll(checkFrequenzeServizi());
		errors.addAll(checkNumeriServizi());
		errors.addAll(checkNumeriFermate());
		errors.addAll(checkDurateMassime());
		errors.addAll(checkTreniAggiuntivi(categoriePermesse, collezioniPermesse));
		errors.addAll(checkLivelliPasseggeri());
		return errors;
	}

	/**
	 * Runs the per-train checks on the filtered set: one record per missing mandatory stop and at
	 * most one rolling-stock record per train.
	 */
	private List<String> checkTreni() throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		for (IDTreno idTreno : idTreniFiltratiSet) {
			errors.addAll(checkFermateTreno(idTreno));
			String rsError = checkRollingStock(idTreno);
			if (rsError != null)
				errors.add(rsError);
		}
		return errors;
	}

	/**
	 * Two tests in sequence, category first. A category passes if its id is permitted, or if it is
	 * 0 while -1 is permitted. A collection passes if its id is permitted, or if it is null while
	 * -1 is permitted. For example, category 0 with permitted set {-1} passes the first test.
	 */
	private boolean isTrenoInCollezioniECategoriePermesse(IDTreno idTreno, Set<Integer> categoriePermesse,
			Set<Integer> collezioniPermesse) {
		int idClassifica = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
		Integer idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
		if (!categoriePermesse.contains(idClassifica)
				&& !((idClassifica == 0 && categoriePermesse.contains(-1)))) {
			return false;
		} else {
			if (!collezioniPermesse.contains(idCollezione)
					&& !(idCollezione == null && collezioniPermesse.contains(-1))) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Keeps a train only if it passes the category and collection test and then the route
	 * criteria, judged on its stop names and passage names. The TreeSet needs IDTreno to be
	 * comparable and sets the order later checks iterate in. Exceptions are rethrown unchanged.
	 */
	private Set<IDTreno> filtraListaTreni(Set<IDTreno> setTreni, Set<Integer> categoriePermesse,
			Set<Integer> collezioniPermesse) throws Exception {
		TreeSet<IDTreno> treniFiltrati = new TreeSet<>();
		try {
			for (IDTreno idTreno : setTreni) {
				if (!isTrenoInCollezioniECategoriePermesse(idTreno, categoriePermesse, collezioniPermesse))
					continue;
				List<String> fermate = getFermateTreno(idTreno);
				List<String> passaggi = getPassaggiTreno(idTreno);
				if (partenzaArrivoSoddisfanoCriteri(passaggi, fermate, this.requisiti)) {
					treniFiltrati.add(idTreno);
				}
			}
			return treniFiltrati;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Names of the locations where the train does not merely pass through, in route order. Several
	 * checks rely on indexOf over this list, which finds the first occurrence when a station
	 * repeats.
	 */
	List<String> getFermateTreno(IDTreno idTreno) throws Exception {
		List<DatiPercorsoLocalita> listaDatiPercorsoLocalita = interfacciaOrario.getTreni().getPercorso(idTreno);
		LinkedList<String> fermate = new LinkedList<>();
		for (DatiPercorsoLocalita dpl : listaDatiPercorsoLocalita) {
			// Transit points are left out, so a train that only runs through a station does not
			// count as calling there.
			if (!dpl.tipoPassaggio.isTransito())
				fermate.add(interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID()));
		}
		return fermate;
	}

	/**
	 * Same walk as getFermateTreno but keeps transit points too; excluded stations that are not
	 * stop-only are checked against this list.
	 */
	List<String> getPassaggiTreno(IDTreno idTreno) throws Exception {
		List<DatiPercorsoLocalita> listaDatiPercorsoLocalita = interfacciaOrario.getTreni().getPercorso(idTreno);
		LinkedList<String> passaggi = new LinkedList<>();
		for (DatiPercorsoLocalita dpl : listaDatiPercorsoLocalita) {
			passaggi.add(interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID()));
		}
		return passaggi;
	}

	/**
	 * Returns true once two relevant stations have been seen. A match on the origin or destination
	 * name (exact) counts only when no mandatory stops are defined or one has already been seen; a
	 * mandatory stop (case-insensitive) always counts. Example: with no mandatory stops, [A, X, B]
	 * for origin A and destination B reaches count 2 at B and returns true. With mandatory stop M,
	 * [A, B] returns false, while [A, M] returns true at M.
	 */
	private boolean trenoTraStazioni(List<String> fermate, Requisiti requisiti) {
		int count = 0;
		// Starting at 1 lets a plain origin-plus-destination pair succeed when the requirement
		// lists no mandatory stops.
		int countFermate = requisiti.fermate.size() > 0 ? 0 : 1;
		for (String fermata : fermate) {
			if (fermata.equals(requisiti.stazioneProvenienza.nomeStazione)) {
				if (++count == 2 && countFermate > 0) {
					return true;
				}
			} else if (fermata.equals(requisiti.stazioneDestinazione.nomeStazione)) {
				if (++count == 2 && countFermate > 0) {
					return true;
				}
			} else if (caseInsensitiveContains(getStazioniDaFermateObbligatorie(requisiti.fermate), fermata)) {
				count++;
				countFermate++;
				if (count == 2)
					return true;
			}

		}
		return false;
	}

	private List<String> getStazioniDaFermateObbligatorie(List<FermataObbligatoria> fermate) {
		List<String> strList = new ArrayList<>();
		for (FermataObbligatoria fo : fermate) {
			strList.add(fo.nomeFermata);
		}
		return strList;
	}

	/**
	 * Applies the route filter in a fixed order: stops and passages must be non-empty, then
	 * filtering mandatory stops, then excluded stations, then either the key-station rule or the
	 * origin/destination rule. Any failing step returns false at once.
	 */
	private boolean partenzaArrivoSoddisfanoCriteri(List<String> passaggi, List<String> fermate, Requisiti requisiti)
			throws Exception {
		try {
			if (passaggi.isEmpty() ||fermate.isEmpty())
				return false;
			// Only mandatory stops flagged to filter remove trains here; the others are reported
			// later by checkFermateTreno.
			for (FermataObbligatoria fo : requisiti.fermate) {
				if (fo.filtra && !fermate.contains(fo.nomeFermata))
					return false;
			}
			// An exclusion flagged as a stop rejects a train that calls there. Any other exclusion
			// rejects a train that passes the station at all, including transits.
			for (StazioneEsclusa se : requisiti.stazioniEscluse) {
				if (se.fermata) {
					if (fermate.contains(se.nomeStazione)) {
						return false;
					}
				} else {
					if (passaggi.contains(se.nomeStazione))
						return false;
				}
			}
			// With a key station, the origin/destination rule is bypassed. The train must call at
			// the key station and at a calling station on the required side: after the key when
			// daKeyVersoCallingStation is set, before it otherwise. For example, stops [X, K, Y,
			// C] with key K and C required after K give indexes 1 and 3, which passes.
			if (requisiti.stazioneChiave != null) {
				if (!fermate.contains(requisiti.stazioneChiave.nomeStazione)) {
					return false;
				} else {
					int indiceKey = fermate.indexOf(requisiti.stazioneChiave.nomeStazione);
					for (CallingStation cs : requisiti.callingStations) {
						if (!fermate.contains(cs.nomeStazione))
							continue;
						else {
							int indiceCall = fermate.indexOf(cs.nomeStazione);
							if (indiceCall != -1 && ((indiceCall > indiceKey && cs.daKeyVersoCallingStation)
									|| (indiceCall < indiceKey && !cs.daKeyVersoCallingStation))) {
								return true;
							}
						}
					}
					return false;
				}
			}
			
			// Tests the route in both directions, so a train running from the destination back to
			// the origin also qualifies if both of its ends fit the rules.
			List<String> listaInversa = getListaOrdineInverso(fermate);
			boolean p1 = partenzaArrivoSoddisfaCriteri(true, fermate, requisiti);
			boolean a1 = partenzaArrivoSoddisfaCriteri(false, fermate, requisiti);
			boolean p2 = partenzaArrivoSoddisfaCriteri(true, listaInversa, requisiti);
			boolean a2 = partenzaArrivoSoddisfaCriteri(false, listaInversa, requisiti);
			return (p1 && a1) || (p2 && a2);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns a reversed copy; an empty list is returned as the same instance.
	 */
	private List<String> getListaOrdineInverso(List<String> lista) {
		if (lista.isEmpty())
			return lista;
		LinkedList<String> listaRet = new LinkedList<>();
		for (int i = lista.size() - 1; i >= 0; i--) {
			listaRet.add(lista.get(i));
		}
		return listaRet;
	}

	/**
	 * Decides whether the train's first stop (partenza) or last stop fits the origin or
	 * destination rule. The end stop fits if it is the requirement station itself. Otherwise a
	 * mandatory station rejects the train. If the station is not mandatory, a train that starts or
	 * ends beyond it is accepted, or only accepted when the end stop is listed as an extension if
	 * the station allows extensions. Example: origin A with no extension, stops [Z, A, B],
	 * departure side: Z is not A and A is not mandatory, so the result is true.
	 */
	private boolean partenzaArrivoSoddisfaCriteri(boolean partenza, List<String> fermate, Requisiti requisiti)
			throws Exception {
		if (requisiti.stazioneChiave != null) {
			return false;
		}
		// The end stop under test: the first stop for the departure side, the last for the arrival
		// side.
		String stazioneEstrema = fermate.get(partenza ? 0 : fermate.size() - 1);
		if (stazioneEstrema == null)
			return false;
		if ((partenza && !fermate.contains(requisiti.stazioneProvenienza.nomeStazione))
				|| (!partenza && !fermate.contains(requisiti.stazioneDestinazione.nomeStazione))) {
			return false;
		}
		// Exact end match is accepted before the mandatory flag is read, so a mandatory station is
		// met only when the train truly starts or ends there.
		if ((requisiti.stazioneProvenienza.nomeStazione.equals(stazioneEstrema) && partenza)
				|| (requisiti.stazioneDestinazione.nomeStazione.equals(stazioneEstrema) && !partenza)) {
			return true;

		}

		if ((requisiti.stazioneProvenienza.obbligatoria && partenza)
				|| (requisiti.stazioneDestinazione.obbligatoria && !partenza)) {
			return false;
		}

		if (fermate.get(fermate.size() - 1) == null)
			return false;

		// For the departure side, this rejects a route whose last stop has the same name as its
		// first, such as a single stop or a loop; the arrival side does the same with the first
		// stop.
		if (!fermate.contains(stazioneEstrema) || (fermate.get(fermate.size() - 1).equals(stazioneEstrema) && partenza)
				|| (fermate.get(0).equals(stazioneEstrema) && !partenza)) {
			return false;
		}

		// When neither active side allows extension, a train that starts or ends beyond the
		// station is accepted without further checks.
		if (!(requisiti.stazioneProvenienza.estende && partenza)
				&& !(requisiti.stazioneDestinazione.estende && !partenza)) {
			return true;
		}

		// Extensions are matched by exact name and only for the side being tested.
		for (Estensione est : requisiti.estensioni) {
			if (est.partenza == partenza) {
				if (est.nomeStazione.equals(stazioneEstrema))
					return true;
			}
		}
		return false;

	}

	/**
	 * One NMS record per mandatory stop the train does not call at, matched by exact name, unlike
	 * the case-insensitive match in trenoTraStazioni.
	 */
	private List<String> checkFermateTreno(IDTreno idTreno) throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		List<String> fermate = getFermateTreno(idTreno);
		for (FermataObbligatoria fermata : requisiti.fermate) {
			if (!fermate.contains(fermata.nomeFermata)) {
				errors.add(NOT_MANDATORYSTATION_CODE + ";" + getNumeroTreno(idTreno) + ";" + fermata.nomeFermata);
				errorMessages.add("Mandatory station " + fermata.nomeFermata + " not found for train "
						+ interfacciaOrario.getTreni().getNumeroTreno(idTreno));
			}
		}
		return errors;
	}

	/**
	 * Returns null when no rolling stock is required, when the train has no composition, or when
	 * the compositions match.
	 */
	private String checkRollingStock(IDTreno idTreno) throws Exception {
		if (requisiti.rollingStock == null)
			return null;
		List<IDatiCambioComposizioneTreno> dccList = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
		if (dccList.isEmpty())
			return null;
		// Only the first composition change is compared with the required rolling stock. A train
		// with no composition is skipped.
		IDatiCambioComposizioneTreno dcc = dccList.get(0);
		// Objects.equals treats two nulls as equal and otherwise relies on the composition type's
		// equals.
		if (!Objects.equals(dcc.getComposizione(),
				requisiti.rollingStock.getRollingStock(interfacciaOrario, tipoCodice))) {
			errorMessages.add(
					"Wrong rolling stock used by train " + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
			return CompliancyCheckEngine.NOT_ROLLINGSTOCK_CODE + ";" + getNumeroTreno(idTreno);
		}
		return null;
	}

	/**
	 * For each time-limit requirement, asks GestoreOrari for the first or last departure or
	 * arrival between the two stations and records it. The result is one of three cases: no
	 * record, a WTL record (late or early but within tolerance), or an NTL record. Tolerance is in
	 * seconds and shown in minutes.
	 */
	private List<String> checkTreniLimite() throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		for (ServizioLimite sl : requisiti.serviziLimite) {
			Movimento mov = gestoreOrari.getTrenoLimite(sl.nomeStazione, sl.nomeAltraStazione, tipoCodice.getID(),
					sl.partenza, sl.iniziale);
			// Stored before any outcome is decided, so getMovimentiLimite has an entry for every
			// requirement, including null when no train was found.
			serviziLimite.put(sl, mov);
			String errorMsg = "Time limit not respected at station " + sl.nomeStazione;
			errorMsg += (sl.partenza ? " towards " : " from ") + sl.nomeAltraStazione
					+ ", requested " + (sl.iniziale ? "first" : "last") + " " + (sl.partenza ? "departure" : "arrival")
					+ " " + (sl.entro ? "before" : "after") + " " + getOrarioDaInt(sl.orario) 
					+ (sl.tolleranza==0?"":" with "+(int)(sl.tolleranza / 60.0)+" minutes of tolerance");

			// No matching movement is always a hard failure; the found-time and train fields are
			// written as NULL.
			if (mov == null) {
				errorMsg += ", no train found";
				errorMessages.add(errorMsg);
				errors.add(NOT_TIMELIMIT_CODE + ";" + sl.nomeStazione + ";" + sl.nomeAltraStazione + ";"
						+ getOrarioDaInt(sl.orario) + ";" + (sl.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
						+ ((sl.entro) ? STR_BEFORE : STR_AFTER) + ";" + ((sl.iniziale) ? STR_FIRST : STR_LAST)
						+ ";NULL;NULL");
				continue;
			}
			// With entro (before), the movement breaks the limit when it is later than the limit;
			// otherwise it breaks it when earlier. A time exactly at the limit passes.
			if ((sl.entro && sl.orario < mov.orario) || (!sl.entro && sl.orario > mov.orario)) {
				// Example: before 08:00 (28800) with 300 s tolerance. A train at 28980 is late but
				// within 29100, so a WTL record is produced; a train at 29400 gives NTL.
				boolean err=( (sl.entro && sl.orario + sl.tolleranza < mov.orario) || (!sl.entro && sl.orario - sl.tolleranza > mov.orario) );
				errorMsg += ", closest match is train " + getNumeroTreno(mov.idTreno) + " at "
						+ getOrarioDaInt(mov.orario)+(err?"":" (within tolerance)");
				errorMessages.add(errorMsg);
				// The tolerance field, in whole minutes, is present only when the tolerance is
				// above zero, so the number of fields in the record varies.
				errors.add((err ? NOT_TIMELIMIT_CODE : WRN_TIMELIMIT_CODE) + ";" + sl.nomeStazione + ";" + sl.nomeAltraStazione + ";"
						+ getOrarioDaInt(sl.orario) + (sl.tolleranza>0?";"+ sl.tolleranza/60 : "") + ";" + (sl.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
						+ ((sl.entro) ? STR_BEFORE : STR_AFTER) + ";" + ((sl.iniziale) ? STR_FIRST : STR_LAST) + ";"
						+ getOrarioDaInt(mov.orario) + ";" + getNumeroTreno(mov.idTreno));
			}
		}
		return errors;
	}

	/**
	 * For each frequency band, walks the sorted departure or arrival times between two stations.
	 * Each time inside the band's window is compared with the time before it, against the required
	 * spacing plus or minus the tolerance. The band handled just before can lend its rule to the
	 * first pair of a new band. Spacing and tolerance come in minutes and are compared in seconds.
	 */
	private List<String> checkFrequenzeServizi() throws Exception {

		ArrayList<String> errors = new ArrayList<>();
		try {
			int spaziamento;
			// The previous band's window and rule start as -1..-1 and 999, so the first band can
			// never borrow a rule.
			int ultimaOraInizio = -1;
			int ultimaOraFine = -1;
			float ultimoSpaziamento = 999f;
			float ultimaTolleranza = 999f;
			int tolleranza;

			for (FrequenzaServizio fo : requisiti.fasceOrarie) {
				List<Integer> orariDaControllare = gestoreOrari.getOrari(fo.nomeStazione, fo.nomeStazioneDestinazione,
						tipoCodice.getID(), fo.partenza);
				// Sorts the list returned by GestoreOrari in place, because pairs must be
				// consecutive in time.
				Collections.sort(orariDaControllare);
				int ultimoOrario = -1;

				// The end of the window is inclusive; daInizioGiornata and aFineGiornata open the
				// matching end of the window.
				for (int orarioCorrente : orariDaControllare) {
					if ((orarioCorrente >= fo.orarioInizio || fo.daInizioGiornata)
							&& (orarioCorrente <= fo.orarioFine || fo.aFineGiornata)) {
						if (ultimoOrario != -1) {
							spaziamento = (int) (fo.spaziamento * 60);
							tolleranza = (int) (fo.tolleranza * 60);
							int inizioOrarioApplicato = fo.orarioInizio;
							int fineOrarioApplicato = fo.orarioFine;
							Boolean isSpaziamentoMassimo = fo.isSpaziamentoMassimo;
							// The previous band's rule is used when the earlier time of the pair
							// lies in the previous band's window and that band's spacing minus
							// tolerance is smaller than this band's. The record then shows
							// explicit window times instead of First or Last.
							boolean usaPrecedente = false;
							if (ultimoOrario >= ultimaOraInizio && ultimoOrario <= ultimaOraFine
									&& ultimoSpaziamento - ultimaTolleranza < spaziamento - tolleranza) {
								usaPrecedente = true;
								spaziamento = (int) ultimoSpaziamento;
								tolleranza = (int) ultimaTolleranza;
								inizioOrarioApplicato = ultimaOraInizio;
								fineOrarioApplicato = ultimaOraFine;
							}
							String errorMsg = "Frequency of trains not respected at station " + fo.nomeStazione;
							errorMsg += " for " + (fo.partenza ? "departing" : "arriving") + " services" + " towards "
									+ fo.nomeStazioneDestinazione + " between "
									+ (fo.daInizioGiornata ? "start of day" : getOrarioDaInt(inizioOrarioApplicato))
									+ " and " + (fo.aFineGiornata ? "end of day" : getOrarioDaInt(fineOrarioApplicato))
									+ ", requested spacing between trains was " + spaziamento / 60.0 + " minutes"
									+ (tolleranza == 0 ? "" : " (with " + tolleranza / 60.0 + " minutes of tolerance)")
									+ ", trains "
									+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(ultimoOrario, fo.nomeStazione,
											fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
									+ " " + "(" + getOrarioDaInt(ultimoOrario) + ") " + "and "
									+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(orarioCorrente, fo.nomeStazione,
											fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
									+ " " + "(" + getOrarioDaInt(orarioCorrente) + ") ";
							// A null isSpaziamentoMassimo checks both bounds; false checks only
							// the minimum spacing and true only the maximum.
							boolean verificaSpaziamentoMinimo = (isSpaziamentoMassimo != null)
									&& (isSpaziamentoMassimo == false);
							boolean verificaSpaziamentoMassimo = (isSpaziamentoMassimo != null)
									&& (isSpaziamentoMassimo == true);
							// Example: spacing 15 min (900 s), tolerance 2 min (120 s), previous
							// train at 3600. A train at 4700 exceeds 4620, so it is too far. A
							// train at 4200 gives 4200 - 900 + 120 = 3420, which is below 3600, so
							// it is too close. A train at 4300 passes.
							if (orarioCorrente > ultimoOrario + spaziamento + tolleranza && !verificaSpaziamentoMinimo) {
								errorMsg += "are too far from each other";
								errorMessages.add(errorMsg);
								errors.add(NOT_FREQUENCY_CODE + ";" + fo.nomeStazione + ";" + fo.nomeStazioneDestinazione
										+ ";" + (fo.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
										+ ((fo.daInizioGiornata && !usaPrecedente) ? STR_FIRST
												: (getOrarioDaInt(inizioOrarioApplicato)))
										+ ";"
										+ ((fo.aFineGiornata && !usaPrecedente) ? STR_LAST
												: (getOrarioDaInt(fineOrarioApplicato)))
										+ ";" + (spaziamento / 60.0) + ";" + (tolleranza / 60.0) + ";"
										+ ((isSpaziamentoMassimo != null)
												? (isSpaziamentoMassimo ? "Max" : "Min") + ";"
												: "")
										+ STR_FAR + ";"
										+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(ultimoOrario, fo.nomeStazione,
												fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
										+ ";" + getOrarioDaInt(ultimoOrario) + ";"
										+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(orarioCorrente, fo.nomeStazione,
												fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
										+ ";" + getOrarioDaInt(orarioCorrente));
							} else if ((orarioCorrente - spaziamento + tolleranza < ultimoOrario
									&& !verificaSpaziamentoMassimo)) {
								errorMsg += "are too close to each other";
								errorMessages.add(errorMsg);
								errors.add(NOT_FREQUENCY_CODE + ";" + fo.nomeStazione + ";" + fo.nomeStazioneDestinazione
										+ ";" + (fo.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
										+ ((fo.daInizioGiornata && !usaPrecedente) ? STR_FIRST
												: (getOrarioDaInt(inizioOrarioApplicato)))
										+ ";"
										+ ((fo.aFineGiornata && !usaPrecedente) ? STR_LAST
												: (getOrarioDaInt(fineOrarioApplicato)))
										+ ";" + (spaziamento / 60.0) + ";" + (tolleranza / 60.0) + ";"
										+ ((isSpaziamentoMassimo != null)
												? (isSpaziamentoMassimo ? "Max" : "Min") + ";"
												: "")
										+ STR_CLOSE + ";"
										+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(ultimoOrario, fo.nomeStazione,
												fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
										+ ";" + getOrarioDaInt(ultimoOrario) + ";"
										+ getNumeroTreno(gestoreOrari.getTrenoAdOrario(orarioCorrente, fo.nomeStazione,
												fo.nomeStazioneDestinazione, tipoCodice.getID(), fo.partenza))
										+ ";" + getOrarioDaInt(orarioCorrente));
							}
						}
					}
					// Advances on every time, including times outside the window, so the first
					// in-window time is paired with the last earlier time. That pair is the one
					// that can use the previous band's rule.
					ultimoOrario = orarioCorrente;
				}
				// Remembers this band's window and rule, in seconds, for the next band's first
				// pair.
				ultimaOraInizio = fo.orarioInizio;
				ultimaOraFine = fo.orarioFine;
				ultimoSpaziamento = (int) (fo.spaziamento * 60);
				ultimaTolleranza = (int) (fo.tolleranza * 60);
			}
		} catch (Exception e) {
			throw e;
		}
		return errors;
	}

	/**
	 * Emits one NSN record when GestoreOrari counts fewer services between the two stations in the
	 * window than required. The time fields are added only when the requirement does not cover the
	 * whole day.
	 */
	private List<String> checkNumeriServizi() throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		for (NumeroServizi ns : requisiti.numeriServizi) {
			int numeroServiziEffettuati = gestoreOrari.getNumeroServizi(ns.nomeStazione, ns.nomeStazioneDestinazione,
					tipoCodice.getID(), ns.orarioInizio, ns.orarioFine);
			if (numeroServiziEffettuati < ns.numeroServizi) {
				String errorMsg = "Minimum number of service not respected at station " + ns.nomeStazione
						+ " for services towards " + ns.nomeStazioneDestinazione
						+ ", " + ns.numeroServizi + " services were requested, " + numeroServiziEffettuati + " found"
						+ (ns.giornataIntera ? " over the whole day" : " between"+getOrarioDaInt(ns.orarioInizio) + " and " + getOrarioDaInt(ns.orarioFine));
				errorMessages.add(errorMsg);
				errors.add(NOT_SERVICENUMBER_CODE + ";" 
						+ ns.nomeStazione + ";" 
						+ ns.nomeStazioneDestinazione + ";" 
						+ numeroServiziEffettuati + ";"
						+ ns.numeroServizi
						+ (!ns.giornataIntera
								? ";" + getOrarioDaInt(ns.orarioInizio) + ";" + getOrarioDaInt(ns.orarioFine)
								: ""));
			}
		}
		return errors;
	}

	/**
	 * Counts calls twice, once in the exact window and once in the window widened by the tolerance
	 * (seconds) on both sides. Example: required 4, found 3, with 4 in the widened window, gives
	 * WCN; if only 3 are found in the widened window, the record is NCN.
	 */
	private List<String> checkNumeriFermate() throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		for (NumeroFermate nf : requisiti.numeriFermate) {
			int numeroFermateEffettuate = gestoreOrari.getNumeroFermate(nf.stazioneA, nf.stazioneB, nf.riferimentoA,
					nf.partenza, tipoCodice.getID(), nf.orarioInizio, nf.orarioFine);
			int numeroFermateTol = gestoreOrari.getNumeroFermate(nf.stazioneA, nf.stazioneB, nf.riferimentoA,
					nf.partenza, tipoCodice.getID(), nf.orarioInizio - nf.tolleranza, nf.orarioFine + nf.tolleranza);
			
			// Every requirement is registered with the service-level summary, whether or not it is
			// met.
			timeTableServiceLevels.addRequisitoECompliancy(nf.riferimentoA?nf.stazioneB:nf.stazioneA, nf.orarioInizio, nf.orarioFine, nf.giornataIntera, nf.numeroFermate, numeroFermateEffettuate, numeroFermateTol);
			
			if (numeroFermateEffettuate < nf.numeroFermate) {
				boolean error=false;
				if(numeroFermateTol<nf.numeroFermate) {
					error=true;
				}
				String errorMsg = "Minimum number of calls not respected at "+(nf.riferimentoA?nf.stazioneA:nf.stazioneB);
				errorMsg += " for " + (nf.partenza ? "departing" : "arriving") + " services travelling from " + nf.stazioneA +" to "+nf.stazioneB;
				if(nf.giornataIntera) {
					errorMsg+=" over all day";
				}else {
					errorMsg+=" between "+getOrarioDaInt(nf.orarioInizio)+ " and "+getOrarioDaInt(nf.orarioFine);
				}
				errorMsg+=", requested "+nf.numeroFermate;
				errorMsg+=", found " + numeroFermateEffettuate;
				errorMsg+=(nf.tolleranza==0?"":" ("+numeroFermateTol+" using tolerance)");
				errorMessages.add(errorMsg);
				// The record carries the widened count and the tolerance in minutes only when the
				// tolerance is positive, and the time fields only for a part-day window, so its
				// length varies.
				errors.add((error?NOT_CALLNUMBER_CODE:WRN_CALLNUMBER_CODE) + ";" 
						+ nf.stazioneA + ";" 
						+ nf.stazioneB +";"
						+(nf.riferimentoA?STR_STATIONA:STR_STATIONB)+ ";" 
						+ (nf.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";" 
						+ numeroFermateEffettuate
						+ (nf.tolleranza>0?";"+numeroFermateTol:"")+ ";" + nf.numeroFermate
						+ (!nf.giornataIntera
								? ";" + getOrarioDaInt(nf.orarioInizio) + ";" 
								+ getOrarioDaInt(nf.orarioFine)
								+ (nf.tolleranza>0?";" + nf.tolleranza/60:"")
								: ""));
			}
		}
		return errors;
	}

	/**
	 * For each maximum-duration requirement, collects journey times of filtered trains from origin
	 * to destination and counts those within the limit. Exceptions within a looser limit add up to
	 * numeroEccezioni more. If the count, or its percentage of all measured trains, is below the
	 * required value, every over-limit train gets its own NMD record.
	 */
	private List<String> checkDurateMassime() throws Exception {
		List<String> errors = new ArrayList<>();
		for (DurataMassima dm : requisiti.durateMassime) {
			// Durations are collected per requirement, so entries from the previous requirement
			// must be cleared first.
			gestoreDurate.reset();
			creaDurate(dm.nomeStazioneProvenienza, dm.nomeStazioneDestinazione, dm.startTime, dm.endTime);
			Map<Integer, Integer> durateDaControllare = gestoreDurate.getDurate(dm.nomeStazioneProvenienza,
					dm.nomeStazioneDestinazione);
			int nTreni = 0;
			int nTreniEccezione = 0;
			int totaleTreni = 0;
			HashMap<Integer, List<IDTreno>> treniOver = new HashMap<>();
			// Keys are durations in seconds and the values are train counts; durataMassima is in
			// minutes, hence the * 60.
			for (int durata : durateDaControllare.keySet()) {
				totaleTreni += gestoreDurate
						.getTreniDurata(dm.nomeStazioneProvenienza, dm.nomeStazioneDestinazione, durata).size();
				if (durata <= dm.durataMassima * 60f) {
					nTreni += durateDaControllare.get(durata);
				} else {
					treniOver.put(durata, gestoreDurate.getTreniDurata(dm.nomeStazioneProvenienza,
							dm.nomeStazioneDestinazione, durata));
					if (dm.numeroEccezioni > 0) {
						if (durata <= dm.durataMassimaEccezioni * 60f) {
							nTreniEccezione += durateDaControllare.get(durata);
						}
					}
				}
			}
			// Example: 10 trains, 7 within 60 min and 3 over, 2 of them within the 75 min
			// exception limit, with 1 exception allowed. This gives nTreni 8, which is 80%, so a
			// 90% rule reports all 3 over-limit trains.
			nTreni += Math.min(dm.numeroEccezioni, nTreniEccezione);
			// With no measured trains and a percentage rule, 0/0 gives NaN in float arithmetic,
			// and NaN < valore is false, so no record is produced.
			float valOttenuto = dm.percentuale ? (((float) nTreni / totaleTreni) * 100) : nTreni;

			if (valOttenuto < dm.valore) {
				for (int durata : treniOver.keySet()) {
					for (IDTreno idTreno : treniOver.get(durata)) {
						String errorMsg = "";
						errorMsg += "Maximum journey time of " + getOrarioDaInt(durata) + " minutes by train "
								+ getNumeroTreno(idTreno) + " exceeds limit";
						errorMsg += ", maximum requested duration between " + dm.nomeStazioneProvenienza + " and "
								+ dm.nomeStazioneDestinazione + " is " + getOrarioDaInt((int) dm.durataMassima * 60)
								+ " for " + dm.valore + (dm.percentuale ? "% of trains" : " trains") + ", " + valOttenuto
								+ (dm.percentuale ? "% of trains" : " trains") + " satisfy requirement";
						errorMessages.add(errorMsg);
						String errorString = NOT_MAXIMUMDURATION_CODE + ";" + dm.nomeStazioneProvenienza + ";"
								+ dm.nomeStazioneDestinazione + ";" + getOrarioDaInt((int) dm.durataMassima * 60) + ";"
								+ (dm.percentuale ? STR_PERCENTAGE : STR_ABSOLUTE) + ";" + (int) valOttenuto
								+ (dm.percentuale ? "%" : "") + ";" + (int) dm.valore + (dm.percentuale ? "%" : "") + ";"
								+ getNumeroTreno(idTreno) + ";" + getOrarioDaInt(durata);
						// The record ends with the exceptions block when no departure-time window
						// is set, and with the time window otherwise.
						if (dm.startTime == null && dm.endTime == null) {
							errorString += (dm.numeroEccezioni > 0)
									? ";" + STR_EXCEPTIONS + ";" + nTreniEccezione + ";" + dm.numeroEccezioni + ";"
											+ getOrarioDaInt((int) dm.durataMassimaEccezioni * 60)
									: "";
						} else {
							errorString += ";" + STR_TIME + ";"
									+ (dm.startTime == null ? "null" : getOrarioDaInt(dm.startTime)) + ";"
									+ (dm.endTime == null ? "null" : getOrarioDaInt(dm.endTime));
						}

						errors.add(errorString);
					}
				}
			}
		}
		return errors;
	}

	/**
	 * Compares passenger demand at stations with the capacity of trains calling at the key
	 * station. Demand comes from the requirements and is split into inbound and outbound demand
	 * per station and level. Each usable train takes demand from inbound stations before the key
	 * or outbound stations after it, standing first, with the excess moved to seats. Any demand
	 * left over becomes an NPCL record and a message.
	 */
	private List<String> checkLivelliPasseggeri() throws Exception {
		List<String> errors = new ArrayList<>();
		Stazione stazioneChiave = requisiti.stazioneChiave;
		// Without a key station, or with a key name unknown under the current code type, only the
		// KEY_STATION record is produced.
		if (stazioneChiave == null) {
			errors.add(NOT_PASSENGER_CAPACITY_LEVEL_CODE + ";KEY_STATION");
			errorMessages.add("Passenger levels can only be verified when a key station is given");
		} else {
			Integer idLocalitaChiave = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(stazioneChiave.nomeStazione);
			if(idLocalitaChiave==null) {
				errors.add(NOT_PASSENGER_CAPACITY_LEVEL_CODE + ";KEY_STATION");
				errorMessages.add("Passenger levels can only be verified when a key station is given");
			}else {
				Map<String, TrainPassengerCapacityLevelUsages> stationCapacityUsagesInbound = new HashMap<>();
				Map<String, TrainPassengerCapacityLevelUsages> stationCapacityUsagesOutbound = new HashMap<>();
				Map<IdentificatoreLivelloPasseggeri, Integer> mapLivelliOraInizio = new HashMap<>();
				Map<IdentificatoreLivelloPasseggeri, Integer> mapLivelliOraFine = new HashMap<>();
				Map<IdentificatoreLivelloPasseggeri, Integer> mapLivelliSeatingRequest = new HashMap<>();
				Map<IdentificatoreLivelloPasseggeri, Integer> mapLivelliStandingRequest = new HashMap<>();
				for (LivelloPasseggeri lp : requisiti.livelliPasseggeri) {
					IdentificatoreLivelloPasseggeri ilp = new IdentificatoreLivelloPasseggeri(lp);
					// Levels with a negative passenger count are ignored. The first requirement
					// for a level identifier sets its time window, and later ones keep it.
					if (lp.passeggeri>-1) {
						if (!mapLivelliOraInizio.containsKey(ilp)) {
							mapLivelliOraInizio.put(ilp, lp.orarioInizio);
							mapLivelliOraFine.put(ilp, lp.orarioFine);
						}
	
						if (lp.standing)
							mapLivelliStandingRequest.put(ilp, lp.passeggeri);
						else
							mapLivelliSeatingRequest.put(ilp, lp.passeggeri);
						
						// Demand is grouped per station and per direction, and each level holds a
						// standing figure or a seating figure depending on the requirement.
						TrainPassengerCapacityLevelUsages stationUsages;
						if (lp.inbound) {
							if (!stationCapacityUsagesInbound.containsKey(lp.nomeStazione)) {
								stationUsages = new TrainPassengerCapacityLevelUsages();
								stationCapacityUsagesInbound.put(lp.nomeStazione, stationUsages);
							} else {
								stationUsages = stationCapacityUsagesInbound.get(lp.nomeStazione);
							}
						} else {
							if (!stationCapacityUsagesOutbound.containsKey(lp.nomeStazione)) {
								stationUsages = new TrainPassengerCapacityLevelUsages();
								stationCapacityUsagesOutbound.put(lp.nomeStazione, stationUsages);
							} else {
								stationUsages = stationCapacityUsagesOutbound.get(lp.nomeStazione);
							}
						}
						stationUsages.addLivello(ilp, lp.standing ? lp.passeggeri : 0, lp.standing ? 0 : lp.passeggeri);
					}
				}
	
				// A train is used only if it has exactly one composition and at least one capacity
				// figure; a missing figure counts as 0.
				Map<IDTreno, TrainPassengerCapacityLevelUsages> mapTrenoLevelUsages = new HashMap<>();
				for (IDTreno idt : idTreniFiltratiSet) {
					if (interfacciaOrario.getTreni().getComposizioneTreno(idt, true).size() != 1)
						continue;
					IDatiComposizione dc = interfacciaOrario.getTreni().getComposizioneTreno(idt, true).get(0).getComposizione();
					if (dc.getPostiASedere() == null && dc.getPostiInPiedi() == null)
						continue;
					int postiInPiedi = dc.getPostiInPiedi() == null ? 0 : dc.getPostiInPiedi();
					int postiASedere = dc.getPostiASedere() == null ? 0 : dc.getPostiASedere();
	
					Integer passaggioStazioneChiave = null, referenceArrivalTime = null, referenceDepartureTime = null;
					boolean errorsFound = false;
					// Finds the single pass at the key station and its times. A second pass emits
					// MULTIPLE_PASSES and drops the train from the capacity count.
					for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)) {
						if (dpl.idLocalita == idLocalitaChiave) {
							if (passaggioStazioneChiave != null) {
								errors.add(NOT_PASSENGER_CAPACITY_LEVEL_CODE + ";MULTIPLE_PASSES;"
										+ stazioneChiave.nomeStazione);
								errorsFound = true;
								continue;
							}
							passaggioStazioneChiave = dpl.passaggio;
							referenceArrivalTime = dpl.oraArrivo;
							referenceDepartureTime = dpl.oraPartenza;
						}
					}
					if (errorsFound)
						continue;
	
					// Capacity per level is created lazily while walking the route, and the map
					// keeps it per train.
					TrainPassengerCapacityLevelUsages trainCapacity = new TrainPassengerCapacityLevelUsages();
					mapTrenoLevelUsages.put(idt, trainCapacity);
					for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idt)) {
						for (LivelloPasseggeri lp : requisiti.livelliPasseggeri) {
							IdentificatoreLivelloPasseggeri ilp = new IdentificatoreLivelloPasseggeri(lp);
							// Only requirements naming the station of this route point apply
							// there.
							if (!interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice).equals(lp.nomeStazione)) {
								continue;
							}
	
							// The time window is tested against the train's arrival and departure
							// at the key station, not its time at this route point.
							boolean inbound = isOrarioCompreso(referenceArrivalTime, lp.orarioInizio, lp.orarioFine);
							boolean outbound = isOrarioCompreso(referenceDepartureTime, lp.orarioInizio, lp.orarioFine);
							if (!inbound && !outbound)
								continue;
	
							if (!trainCapacity.getMapLevelAvailability().containsKey(ilp)) {
								trainCapacity.addLivello(ilp, postiInPiedi, postiASedere);
							}
	
							TrainPassengerCapacityLevelUsages stationDemand;
							if (lp.inbound)
								stationDemand = stationCapacityUsagesInbound
								.get(interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID()));
							else
								stationDemand = stationCapacityUsagesOutbound.get(
										interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID()));
	
							if (stationDemand == null)
								continue;
	
							// At the key station the train's capacity is restored to full, so
							// inbound and outbound demand each draw on the full capacity.
							if (dpl.passaggio == passaggioStazioneChiave.intValue()) {
								trainCapacity.setLivello(ilp, postiInPiedi, postiASedere);
								continue;
							}
	
							// Inbound demand is served only by stations before the key when the
							// key arrival falls in the window; outbound demand is served by
							// stations after the key when the key departure falls in it.
							if ((dpl.passaggio < passaggioStazioneChiave.intValue() && inbound && lp.inbound)
									|| (dpl.passaggio > passaggioStazioneChiave.intValue() && outbound && !lp.inbound)) {
								// The returned value is treated as unmet demand. Example: 100
								// standing against 60 standing places leaves 40, which is removed
								// from seating; with 200 seats, none is left, and the station's
								// standing demand drops to 0.
								int unsatisfied = 0;
								if (lp.standing) {
									unsatisfied = trainCapacity.decreaseStandingAvailability(ilp,
											stationDemand.getMapLevelAvailability().get(ilp).getStanding());
									stationDemand.getMapLevelAvailability().get(ilp).removeStanding(
											stationDemand.getMapLevelAvailability().get(ilp).getStanding() - unsatisfied);
								}
								if (lp.standing && unsatisfied <= 0) {
									continue;
								}
								int demand = unsatisfied > 0 ? unsatisfied
										: stationDemand.getMapLevelAvailability().get(ilp).getSeating();
								unsatisfied = trainCapacity.decreaseSeatingAvailability(ilp, demand);
								if (!lp.standing) {
									stationDemand.getMapLevelAvailability().get(ilp).removeSeating(demand - unsatisfied);
								} else {
									stationDemand.getMapLevelAvailability().get(ilp).removeStanding(demand - unsatisfied);
								}
							}
						}
					}
				}
	
				// Any level with standing or seating demand left above zero is reported once per
				// station, first inbound then outbound. The record holds the raw window times in
				// seconds, while the message formats them.
				for (String station : stationCapacityUsagesInbound.keySet()) {
					TrainPassengerCapacityLevelUsages usages = stationCapacityUsagesInbound.get(station);
					for (IdentificatoreLivelloPasseggeri ilp : usages.getMapLevelAvailability().keySet()) {
						TrainPassengerCapacityAvailability availability = usages.getMapLevelAvailability().get(ilp);
						if (availability.getSeating() <= 0 && availability.getStanding() <= 0)
							continue;
						errors.add(NOT_PASSENGER_CAPACITY_LEVEL_CODE + ";" + ilp + ";" + station + ";"
								+ mapLivelliOraInizio.get(ilp) + ";" + mapLivelliOraFine.get(ilp) + ";"
								+ (mapLivelliStandingRequest.containsKey(ilp) ? mapLivelliStandingRequest.get(ilp) : "0")
								+ ";" + availability.getStanding() + ";"
								+ (mapLivelliSeatingRequest.containsKey(ilp) ? mapLivelliSeatingRequest.get(ilp) : "0")
								+ ";" + availability.getSeating() + ";" + STR_INBOUND);
						// The message describes unmet standing demand when there is any, and
						// otherwise unmet seating demand.
						if (availability.getStanding() > 0) {
							errorMessages
							.add("Passenger level at station " + station + " from " + getOrarioDaInt(mapLivelliOraInizio.get(ilp)) + " to "
									+ getOrarioDaInt(mapLivelliOraFine.get(ilp)) + " not satisfied by inbound services: " + availability.getStanding()
									+ " out of " + mapLivelliStandingRequest.get(ilp) + " standing passengers are unaccommodated");
						}else {
							errorMessages
							.add("Passenger level at station " + station + " from " + getOrarioDaInt(mapLivelliOraInizio.get(ilp)) + " to "
									+ getOrarioDaInt(mapLivelliOraFine.get(ilp)) + " not satisfied by inbound services: " + availability.getSeating()
									+ " out of " + mapLivelliSeatingRequest.get(ilp) + " seating passengers are unaccommodated");
						}
						
					}
				}
	
				for (String station : stationCapacityUsagesOutbound.keySet()) {
					TrainPassengerCapacityLevelUsages usages = stationCapacityUsagesOutbound.get(station);
					for (IdentificatoreLivelloPasseggeri ilp : usages.getMapLevelAvailability().keySet()) {
						TrainPassengerCapacityAvailability availability = usages.getMapLevelAvailability().get(ilp);
						if (availability.getSeating() <= 0 && availability.getStanding() <= 0)
							continue;
						errors.add(NOT_PASSENGER_CAPACITY_LEVEL_CODE + ";" + ilp + ";" + station + ";"
								+ mapLivelliOraInizio.get(ilp) + ";" + mapLivelliOraFine.get(ilp) + ";"
								+ (mapLivelliStandingRequest.containsKey(ilp) ? mapLivelliStandingRequest.get(ilp) : "0")
								+ ";" + availability.getStanding() + ";"
								+ (mapLivelliSeatingRequest.containsKey(ilp) ? mapLivelliSeatingRequest.get(ilp) : "0")
								+ ";" + availability.getSeating() + ";" + STR_OUTBOUND);
						if (availability.getStanding() > 0) {
							errorMessages
							.add("Passenger level at station " + station + " from " + getOrarioDaInt(mapLivelliOraInizio.get(ilp)) + " to "
									+ getOrarioDaInt(mapLivelliOraFine.get(ilp)) + " not satisfied by outbound services: " + availability.getStanding()
									+ " out of " + mapLivelliStandingRequest.get(ilp) + " standing passengers are unaccommodated");
						}else {
							errorMessages
							.add("Passenger level at station " + station + " from " + getOrarioDaInt(mapLivelliOraInizio.get(ilp)) + " to "
									+ getOrarioDaInt(mapLivelliOraFine.get(ilp)) + " not satisfied by outbound services: " + availability.getSeating()
									+ " out of " + mapLivelliSeatingRequest.get(ilp) + " seating passengers are unaccommodated");
						}
					}
				}
			}
		}
		return errors;
	}

	/**
	 * Inclusive at both ends; a null time never falls inside.
	 */
	boolean isOrarioCompreso(Integer orario, int inizio, int fine) {
		if (orario == null)
			return false;
		return orario >= inizio && orario <= fine;
	}

	/**
	 * For each required specific train, looks for any category-permitted train that stops at the
	 * departure station and later at the arrival station. It may also need to start or end exactly
	 * there. Its departure or arrival time there must fall in the window. The first match ends the
	 * search, and a match flagged as additional is removed from the filtered set.
	 */
	private List<String> checkTreniSpecifici(Set<Integer> categoriePermesse, Set<Integer> collezioniPermesse)
			throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		try {
			ArrayList<IDTreno> treniDaRimuovere = new ArrayList<>();
			// Searches the unfiltered set, so a train the route filter dropped can still satisfy a
			// specific-train requirement.
			for (TrenoSpecifico ts : requisiti.treniSpecifici) {
				boolean found = false;
				for (IDTreno idTreno : idTreniNonFiltratiSet) {
					if (!isTrenoInCollezioniECategoriePermesse(idTreno, categoriePermesse, collezioniPermesse))
						continue;
					boolean partenzaDestinazioneSoddisfatte = true;
					String prima = getPrimaStazione(idTreno);
					String ultima = getUltimaStazione(idTreno);
					// The first and last stop checks apply only when the requirement marks the
					// station as mandatory; an empty stop list fails them.
					if (ts.partenzaObbligatoria
							&& ((prima == null) || !ts.nomeStazionePartenza.equals(getPrimaStazione(idTreno)))) {
						partenzaDestinazioneSoddisfatte = false;
					}
					if (ts.destinazioneObbligatoria
							&& ((ultima == null) || !ts.nomeStazioneArrivo.equals(getUltimaStazione(idTreno)))) {
						partenzaDestinazioneSoddisfatte = false;
					}
					if (partenzaDestinazioneSoddisfatte) {
						partenzaDestinazioneSoddisfatte = trenoDaStazioneAStazione(idTreno, ts.nomeStazionePartenza,
								ts.nomeStazioneArrivo);
					}

					if (partenzaDestinazioneSoddisfatte) {
						// The time is read at the departure station for departure requirements and
						// at the arrival station otherwise; open window ends skip the matching
						// bound.
						if (ts.partenza) {
							DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno,
									getIdLocalita(ts.nomeStazionePartenza));
							// A train with no time at the station is not matched.
							Integer oraPartenza = Orari.getOrario(dpl, true, orarioPubblicato);
							if (oraPartenza != null && (oraPartenza >= ts.orarioInizio || ts.orarioInizioAperto)
									&& (oraPartenza <= ts.orarioFine || ts.orarioFineAperto)) {
								if (ts.aggiuntivo) {
									treniDaRimuovere.add(idTreno);
								}
								found = true;
							}
						} else {
							DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno,
									getIdLocalita(ts.nomeStazioneArrivo));
							Integer oraArrivo = Orari.getOrario(dpl, false, orarioPubblicato);
							if (oraArrivo != null && (oraArrivo >= ts.orarioInizio || ts.orarioInizioAperto)
									&& (oraArrivo <= ts.orarioFine || ts.orarioFineAperto)) {
								if (ts.aggiuntivo) {
									treniDaRimuovere.add(idTreno);
								}
								found = true;
							}
						}
						if(found)
							break;
					}
				}
				if (!found) {
					errors.add(NOT_SPECIFICTRAIN_CODE + ";" + ts.nomeStazionePartenza + ";"
							+ (ts.partenzaObbligatoria ? STR_MANDATORY : STR_OPTIONAL) + ";" + ts.nomeStazioneArrivo
							+ ";" + (ts.destinazioneObbligatoria ? STR_MANDATORY : STR_OPTIONAL) + ";"
							+ (ts.aggiuntivo ? STR_ADDITIONAL : STR_INCLUDED) + ";"
							+ (ts.partenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
							+ (ts.orarioInizioAperto ? "" : getOrarioDaInt(ts.orarioInizio)) + ";"
							+ (ts.orarioFineAperto ? "" : getOrarioDaInt(ts.orarioFine)));
					String errMsg = "Specific train from " + ts.nomeStazionePartenza;
					errMsg += " " + (ts.partenzaObbligatoria ? "(mandatory)" : "(optional)") + " to " + ts.nomeStazioneArrivo;
					errMsg += " " + (ts.destinazioneObbligatoria ? "(mandatory)" : "(optional)") + " as "
							+ (ts.aggiuntivo ? "additional" : "included") + " train";
					errMsg += " " + (ts.partenza ? "departing" : "arriving") + " between " + getOrarioDaInt(ts.orarioInizio) + " and "
							+ getOrarioDaInt(ts.orarioFine);
					errorMessages.add(errMsg);
				}
			}
			// Removed only after all requirements are scanned, so one train can satisfy several
			// requirements. The removed trains are excluded from every check that runs afterwards.
			idTreniFiltratiSet.removeAll(treniDaRimuovere);
		} catch (Exception e) {
			// An exception is printed and the records built so far are returned, so the run
			// continues with the later checks.
			e.printStackTrace();
		}
		return errors;
	}

	/**
	 * Time bands are taken from the part-day call-number requirements, as start mapped to end. A
	 * repeated start keeps the last end, and HashMap gives no set order, so band order in records
	 * is not fixed.
	 */
	private Map<Integer, Integer> getFasceOrarie() {
		Map<Integer, Integer> fasce = new HashMap<>();
		for (NumeroFermate nf : requisiti.numeriFermate) {
			if (!nf.giornataIntera) {
				fasce.put(nf.orarioInizio, nf.orarioFine);
			}
		}
		return fasce;
	}

	/**
	 * Writes one NAT record per additional-train requirement, whether or not it is met, with
	 * counts of matching trains. The counts are split by whether the train also serves the
	 * reporting station in the required order and whether only the tolerance let it in, followed
	 * by per-band tallies. No comparison with nTreniAggiuntivi is made here.
	 */
	private List<String> checkTreniAggiuntivi(Set<Integer> categoriePermesse, Set<Integer> collezioniPermesse)
			throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		Map<Integer, Integer> fasce = getFasceOrarie();
		try {
			for (TrenoAggiuntivo ta : requisiti.treniAggiuntivi) {
				int nFoundViaSR = 0;
				int nFoundNoSR = 0;
				int nFoundViaSRWithTol = 0;
				int nFoundNoSRWithTol = 0;
				Map<Integer, Integer> mapNFoundViaSR = new HashMap<>();
				Map<Integer, Integer> mapNFoundViaSRWithTol = new HashMap<>();
				// Every band starts at zero so the per-band fields are always present, even with
				// no matching trains.
				for (int inizioFascia : fasce.keySet()) {
					mapNFoundViaSR.put(inizioFascia, 0);
					mapNFoundViaSRWithTol.put(inizioFascia, 0);
				}
				
				for (IDTreno idTreno : idTreniNonFiltratiSet) {
					if (!isTrenoInCollezioniECategoriePermesse(idTreno, categoriePermesse, collezioniPermesse))
						continue;
					boolean soddisfaStazioneVerifica = false;
					// With verificaDaAltra the train must stop at the other station before the
					// call station; otherwise it must stop at the call station first.
					if (ta.verificaDaAltra) {
						soddisfaStazioneVerifica = trenoDaStazioneAStazione(idTreno,
								ta.nomeStazioneVerificaPartenzaArrivo, ta.nomeStazioneVerificaCall);
					} else {
						soddisfaStazioneVerifica = trenoDaStazioneAStazione(idTreno, ta.nomeStazioneVerificaCall,
								ta.nomeStazioneVerificaPartenzaArrivo);
					}
					if (!soddisfaStazioneVerifica)
						continue;
					// The time is read at the earlier station for departures and at the later one
					// for arrivals, so it always applies to the leg just matched.
					String stazioneVerificaOrario = ta.nomeStazioneVerificaCall;
					if(ta.verificaDaAltra) {
						if(ta.verificaPartenza)
							stazioneVerificaOrario = ta.nomeStazioneVerificaPartenzaArrivo;
					}else {
						if(!ta.verificaPartenza)
							stazioneVerificaOrario = ta.nomeStazioneVerificaPartenzaArrivo;
					}
					// A train with no time at the station is skipped and counted nowhere.
					Integer orarioMov = getOrarioMovimentoTrenoInStazione(idTreno, stazioneVerificaOrario, ta.verificaPartenza);
					if(orarioMov==null)continue;
					boolean usesTolerance=false;
					// The start bound is inclusive and the end bound exclusive, and the tolerance
					// in minutes widens both. Example: start 07:00 (25200), 10 min tolerance: a
					// train at 06:55 (24900) is kept because it is at least 24600, but it is
					// flagged as using tolerance.
					if(ta.orarioInizio!=null && orarioMov< ta.orarioInizio-(ta.tolleranza!=null?ta.tolleranza*60:0))
						continue;
					else if(ta.orarioInizio!=null && orarioMov< ta.orarioInizio) {
						usesTolerance=true;
					}
					if(ta.orarioFine!=null && orarioMov>=ta.orarioFine+(ta.tolleranza!=null?ta.tolleranza*60:0))
						continue;
					else if(ta.orarioFine!=null && orarioMov>=ta.orarioFine) {
						usesTolerance=true;
					}

					String primaStazione; 
					String secondaStazione;
					// The reporting station must come before the call station for departure
					// reporting, and after it otherwise, for the train to count as via the
					// reporting station.
					if(ta.reportingOrarioPartenza) {
						primaStazione=ta.nomeStazioneReportingOrario;
						secondaStazione=ta.nomeStazioneVerificaCall;
					}else {
						primaStazione=ta.nomeStazioneVerificaCall;
						secondaStazione = ta.nomeStazioneReportingOrario;
					}
					// Only trains through the reporting station add to the band tallies; the
					// others only raise the no-SR totals.
					if (trenoDaStazioneAStazione(idTreno, primaStazione, secondaStazione)) {
						if(usesTolerance) {
							nFoundViaSRWithTol++;
						}else {
							nFoundViaSR++;
						}
						Integer orarioInStazioneConteggio = getOrarioMovimentoTrenoInStazione(idTreno,
								ta.nomeStazioneReportingOrario, ta.reportingOrarioPartenza);
						if (orarioInStazioneConteggio != null) {
							Integer fascia = getFasciaCorrispondente(fasce, getOrarioMovimentoTrenoInStazione(idTreno,
									ta.nomeStazioneReportingOrario, ta.reportingOrarioPartenza));
							// Example: bands 07:00–09:00 and 09:00–11:00 with 10 min tolerance. A
							// train at 08:55 counts in the 07:00 exact tally, and its shifted time
							// of 09:05 adds it to the 09:00 tolerance tally.
							Integer fasciaTol = null;
							if(ta.tolleranza!=null) {
								// Band lookup adds the tolerance with * 60, as in the filter
								// above. A train whose shifted time falls in a different band is
								// also counted in that band's tolerance tally.
								fasciaTol = getFasciaCorrispondente(fasce, getOrarioMovimentoTrenoInStazione(idTreno,
										ta.nomeStazioneReportingOrario, ta.reportingOrarioPartenza)+ta.tolleranza*60);
								if(fasciaTol==null || fasciaTol.equals(fascia)) {
									fasciaTol = getFasciaCorrispondente(fasce, getOrarioMovimentoTrenoInStazione(idTreno,
											ta.nomeStazioneReportingOrario, ta.reportingOrarioPartenza)-ta.tolleranza*60);
								}
							}
							// A tolerance band equal to the exact band is dropped so a train is
							// not tallied twice in one band.
							if(fasciaTol != null && fasciaTol.equals(fascia)) {
								fasciaTol = null;
							}
							if (fascia != null) {
								mapNFoundViaSR.put(fascia, mapNFoundViaSR.get(fascia) + 1);
							}
							if (fasciaTol != null) {
								mapNFoundViaSRWithTol.put(fasciaTol, mapNFoundViaSRWithTol.get(fasciaTol) + 1);
							}
						}
					} else {
						if(usesTolerance) {
							nFoundNoSRWithTol++;
						}else {
							nFoundNoSR++;
						}
					}
				}
				
				String errorStr = NOT_ADDITIONALTRAIN_CODE + ";" 
						+ ta.nTreniAggiuntivi + ";" 
						+ ta.nomeStazioneVerificaCall + ";" 
						+ (ta.verificaDaAltra ? STR_FROM : STR_TO) + ";" 
						+ ta.nomeStazioneVerificaPartenzaArrivo + ";"
						+ (ta.verificaPartenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
						+ ((ta.orarioInizio != null) ? (getOrarioDaInt(ta.orarioInizio)) : "")+ ";"
						+ ((ta.orarioFine != null) ? (getOrarioDaInt(ta.orarioFine)) : "")+ ";"
						+ (ta.tolleranza!=null?ta.tolleranza:"")+ ";"						
						+ ta.nomeStazioneReportingOrario + ";" 
						+ (ta.reportingOrarioPartenza ? STR_DEPARTURE : STR_ARRIVAL) + ";"
						+ nFoundViaSR+";"
						+ nFoundViaSRWithTol+";"
						+ nFoundNoSR+";"
						+ nFoundNoSRWithTol;
				// One group of four fields is appended per band, in the map's iteration order.
				for (int startF : fasce.keySet()) {
					errorStr+=";"+getOrarioDaInt(startF)
							+ ";"+getOrarioDaInt(fasce.get(startF)) 
							+ ";" +mapNFoundViaSR.get(startF)
							+ ";" +mapNFoundViaSRWithTol.get(startF);
				}
				errors.add(errorStr);
			}
		} catch (Exception e) {
			// An exception is printed and only the records already complete are returned.
			e.printStackTrace();
		}
		return errors;
	}

	/**
	 * Start inclusive, end exclusive; a time in no band, or a null time, gives null.
	 */
	private Integer getFasciaCorrispondente(Map<Integer, Integer> fasce, Integer orario) {
		if (orario == null)
			return null;
		for (int fStart : fasce.keySet()) {
			if (orario >= fStart && orario < fasce.get(fStart))
				return fStart;
		}
		return null;
	}

	/**
	 * Reads the time at the first non-transit occurrence of the station, by exact name. It returns
	 * null if the train never stops there or the chosen time is null.
	 */
	private Integer getOrarioMovimentoTrenoInStazione(IDTreno idTreno, String nomeStazione, boolean partenza) {
		List<DatiPercorsoLocalita> dplList = interfacciaOrario.getTreni().getPercorso(idTreno);
		for (DatiPercorsoLocalita dpl : dplList) {
			if (interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID()).equals(nomeStazione)
					&& dpl.tipoPassaggio != TipoPassaggio.TRANSITO) {
				if (partenza) {
					return orarioPubblicato ? dpl.partenzaPubblicata : dpl.oraPartenza;
				} else {
					return orarioPubblicato ? dpl.arrivoPubblicato : dpl.oraArrivo;
				}
			}
		}
		return null;
	}

	/**
	 * Moves an end time earlier than the start onto the next day. Example: start 23:00 (82800),
	 * end 01:00 (3600) becomes 90000.
	 */
	private Integer getOrarioFineCorretto(Integer orarioFine, Integer orarioInizio) {
		if (orarioFine == null || orarioInizio == null)
			return orarioFine;
		if (orarioFine < orarioInizio)
			orarioFine += 24 * 3600;
		return orarioFine;
	}



	/**
	 * Tells whether the given station works as the departure end (partenza) or the arrival end of
	 * the origin-destination leg for this train. The train must stop at both stations in the right
	 * order. A mandatory end must be the train's first or last stop. An extensible end must have
	 * an extension at that end, and any other end passes.
	 */
	private boolean isStazionePartenza(boolean partenza, String stazione, IDTreno idTreno) throws Exception {
		List<String> fermate = getFermateTreno(idTreno);
		// The other end of the leg is the destination when the given station is the origin, and
		// the origin for any other name.
		String altraStazione = (requisiti.stazioneProvenienza.nomeStazione.equals(stazione))
				? requisiti.stazioneDestinazione.nomeStazione
				: requisiti.stazioneProvenienza.nomeStazione;
		if (!fermate.contains(stazione) || !fermate.contains(altraStazione))
			return false;
		if (partenza) {
			if (fermate.indexOf(stazione) > fermate.indexOf(altraStazione))
				return false;
			if (requisiti.stazioneProvenienza.obbligatoria) {
				return fermate.get(0).equals(stazione);
			} else {
				if (requisiti.stazioneProvenienza.estende) {
					for (Estensione est : requisiti.estensioni) {
						if (est.partenza && fermate.get(0).equals(est.nomeStazione))
							return true;
					}
					return false;
				} else {
					return true;
				}
			}
		} else {
			if (fermate.indexOf(stazione) < fermate.indexOf(altraStazione))
				return false;
			if (requisiti.stazioneDestinazione.obbligatoria) {
				return (fermate.get(fermate.size() - 1).equals(stazione));
			} else {
				if (requisiti.stazioneDestinazione.estende) {
					for (Estensione est : requisiti.estensioni) {
						if (!est.partenza && fermate.get(fermate.size() - 1).equals(est.nomeStazione))
							return true;

					}
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Adds one duration, arrival minus departure in seconds, for each filtered train that stops at
	 * the origin no later than the destination. The departure time must lie inside the optional
	 * inclusive window. Unknown station names or missing times skip the train.
	 */
	private void creaDurate(String nomeStazionePartenza, String nomeStazioneDestinazione, Integer startTime,
			Integer endTime) throws Exception {
		for (IDTreno idTreno : idTreniFiltratiSet) {
			List<String> fermate = getFermateTreno(idTreno);
			if (fermate.contains(nomeStazionePartenza) && fermate.contains(nomeStazioneDestinazione)) {
				// Uses first occurrences, so on a route that repeats a station the leg is measured
				// between the first calls.
				if (fermate.indexOf(nomeStazionePartenza) <= fermate.indexOf(nomeStazioneDestinazione)) {
					int idStazionePartenza = getIdLocalita(nomeStazionePartenza);
					if (idStazionePartenza == -1)
						continue;
					int idStazioneArrivo = getIdLocalita(nomeStazioneDestinazione);
					if (idStazioneArrivo == -1)
						continue;
					DatiPercorsoLocalita dplp = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno,
							idStazionePartenza);
					DatiPercorsoLocalita dpla = interfacciaOrario.getViste().leggiDatiTrenoPrimaLocalita(idTreno,
							idStazioneArrivo);
					Integer oraPartenza = Orari.getOrario(dplp, true, orarioPubblicato);
					Integer oraArrivo = Orari.getOrario(dpla, false, orarioPubblicato);
					if (oraPartenza != null && oraArrivo != null) {
						if ((startTime == null || oraPartenza >= startTime)
								&& (endTime == null || oraPartenza <= endTime)) {
							gestoreDurate.addDurata(nomeStazionePartenza, nomeStazioneDestinazione,
									oraArrivo - oraPartenza, idTreno);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns -1 for a name unknown under the current code type; callers test for -1 before use.
	 */
	private int getIdLocalita(String nomeStazione) throws Exception {
		Map<String, Integer> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID());
		if (mapNomiLocalita.containsKey(nomeStazione)) {
			return mapNomiLocalita.get(nomeStazione);
		} else {
			return -1;
		}
	}

	/**
	 * Returns whichever of the requirement's origin and destination the train reaches later. A
	 * name the train does not stop at has index -1, so a missing origin makes the destination
	 * count as later.
	 */
	private String getStazioneDestinazione(IDTreno idTreno) throws Exception {
		List<String> fermate = getFermateTreno(idTreno);
		if (fermate.indexOf(requisiti.stazioneProvenienza.nomeStazione) < fermate
				.indexOf(requisiti.stazioneDestinazione.nomeStazione)) {
			return requisiti.stazioneDestinazione.nomeStazione;
		}
		return requisiti.stazioneProvenienza.nomeStazione;
	}

	/**
	 * Mirror of getStazioneDestinazione: returns whichever of the two requirement stations comes
	 * first, with the same -1 effect for a missing name.
	 */
	private String getStazionePartenza(IDTreno idTreno) throws Exception {
		List<String> fermate = getFermateTreno(idTreno);
		if (fermate.indexOf(requisiti.stazioneProvenienza.nomeStazione) < fermate
				.indexOf(requisiti.stazioneDestinazione.nomeStazione)) {
			return requisiti.stazioneProvenienza.nomeStazione;
		}
		return requisiti.stazioneDestinazione.nomeStazione;
	}

	/**
	 * Null when the train has no stops, which callers treat as not matching a mandatory first
	 * station.
	 */
	private String getPrimaStazione(IDTreno idTreno) throws Exception {
		if (getFermateTreno(idTreno).isEmpty())
			return null;
		return getFermateTreno(idTreno).get(0);
	}

	private String getUltimaStazione(IDTreno idTreno) throws Exception {
		List<String> fermate = getFermateTreno(idTreno);
		if (fermate.isEmpty())
			return null;
		return fermate.get(fermate.size() - 1);
	}

	/**
	 * True when the train stops at both its requirement-side destination and the given station,
	 * with the destination no later in the stop list. Names are compared case-insensitively, and
	 * any exception yields false.
	 */
	public boolean versoStazione(IDTreno idTreno, String stazioneDestinazione) {
		try {
			List<String> fermate = getFermateTreno(idTreno);
			String destinazione = getStazioneDestinazione(idTreno);
			if (!caseInsensitiveContains(fermate, destinazione)
					|| !caseInsensitiveContains(fermate, stazioneDestinazione))
				return false;
			return caseInsensitiveIndexOf(fermate, destinazione) <= caseInsensitiveIndexOf(fermate,
					stazioneDestinazione);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares lowercase forms in the default locale; null entries in the list never match and a
	 * null value never matches.
	 */
	private boolean caseInsensitiveContains(List<String> stringList, String value) {
		if (value == null)
			return false;
		for (String stringa : stringList) {
			if (stringa != null && stringa.toLowerCase().equals(value.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive first index with the same rules as caseInsensitiveContains, or -1.
	 */
	private int caseInsensitiveIndexOf(List<String> stringList, String value) {
		if (value == null)
			return -1;
		int i = -1;
		for (String stringa : stringList) {
			i++;
			if (stringa != null && stringa.toLowerCase().equals(value.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whole days from the scenario start to the date, with division truncating toward zero.
	 */
	private int getGiornata(Date data) throws Exception {
		long msDiff = data.getTime() - tb.datiScenario.dataInizio.getTime();
		return ((int) (msDiff / (3600l * 1000l * 24l)));
	}

	/**
	 * Formats seconds from day start as HH:MM:SS with a "(+Nd)" suffix past 24 h. Example: 93784
	 * gives hour 26, that is one day and hour 2, then 184 s left, which is 3 min 4 s, so the
	 * result is "02:03:04 (+1d)".
	 */
	private String getOrarioDaInt(int orario) throws Exception {
		int ora = orario / 3600;
		int giorniDopo = ora / 24;
		ora -= giorniDopo * 24;
		int min = (orario % 3600) / 60;
		int sec = orario % 60;
		return (ora < 10 ? "0" : "") + ora + ":" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec
				+ (giorniDopo > 0 ? " (+" + giorniDopo + "d)" : "");
	}

	private String getNumeroTreno(IDTreno idTreno) {
		return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
	}

	/**
	 * True only when both stations are among the train's stops and the first occurrence of
	 * primaStazione precedes that of secondaStazione. Names are compared case-insensitively, and
	 * exceptions yield false.
	 */
	public boolean trenoDaStazioneAStazione(IDTreno idTreno, String primaStazione, String secondaStazione) {
		try {
			List<String> fermate = getFermateTreno(idTreno);
			int indicePrima = caseInsensitiveIndexOf(fermate, primaStazione);
			int indiceSeconda = caseInsensitiveIndexOf(fermate, secondaStazione);
			if (indicePrima == -1 || indiceSeconda == -1) {
				return false;
			}
			return indicePrima < indiceSeconda;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the object the call-number check fills. It is created once per engine, not per run.
	 */
	public TimeTableServiceLevels getTimeTableServiceLevels() {
		return timeTableServiceLevels;
	}
	/**
	 * Returns the live map that the time-limit check fills during each run.
	 */
	public Map<ServizioLimite, Movimento> getMovimentiLimite() {
		return serviziLimite;
	}

	/**
	 * Returns the current run's list; the next run replaces it with a new one.
	 */
	public List<String> getErrorMessages() {
		return errorMessages;
	}

	
}
