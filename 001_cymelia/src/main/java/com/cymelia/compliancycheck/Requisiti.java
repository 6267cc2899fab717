package com.cymelia.compliancycheck;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Requisiti {
	Stazione stazioneProvenienza = null;
	Stazione stazioneDestinazione = null;
	Stazione stazioneChiave = null;
	List<Estensione> estensioni = new ArrayList<Estensione>();
	List<FermataObbligatoria> fermate = new ArrayList<FermataObbligatoria>();
	RollingStock rollingStock = null;
	List<ServizioLimite> serviziLimite = new ArrayList<ServizioLimite>();
	List<FrequenzaServizio> fasceOrarie = new ArrayList<FrequenzaServizio>();
	List<NumeroServizi> numeriServizi = new ArrayList<NumeroServizi>();
	List<NumeroFermate> numeriFermate = new ArrayList<NumeroFermate>();
	List<DurataMassima> durateMassime = new ArrayList<DurataMassima>();
	List<TrenoSpecifico> treniSpecifici = new ArrayList<TrenoSpecifico>();
	List<TrenoAggiuntivo> treniAggiuntivi = new ArrayList<TrenoAggiuntivo>();
	List<InfoStazione> infoStazioni = new ArrayList<InfoStazione>();
	List<CallingStation> callingStations = new ArrayList<CallingStation>();
	List<StazioneEsclusa> stazioniEscluse = new ArrayList<StazioneEsclusa>();
	List<LivelloPasseggeri> livelliPasseggeri = new ArrayList<LivelloPasseggeri>();
	
	String titolo = "";
	
	private static final String[] EMPTY_STR_ARRAY = new String[0];
	
	/**
	 * Parses one semicolon-separated requirement line and stores it; returns null on success or on
	 * a comment line, otherwise a short error code. Station names are first replaced through
	 * nomiCorretti, so a name missing from the map becomes null.
	 */
	public String addCheck(String riga, int oraInizio, final Map<String, String> nomiCorretti, final String rollingStockCorretto) throws Exception{
		if(riga.startsWith("#")) {
			//Ignora righe che sono commenti e vai alla successiva
			return null;
		}
		
		String parts[] = filtraCommenti(riga.split(";"));
		
		if(parts.length > 0) {
			switch(parts[0]) {
				case "ST":	//Stazione/i
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiStazione(parts, true);
				case "EX":	//Estensione
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiEstensione(parts, true);
				case "EXCL":	//Esclusioni
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiEsclusioni(parts, true);
				case "CALL":	//Calling stations
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiCallingStations(parts, true);
				case "MS":	//Mandatory Stops/Pass
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiStazioneObbligatoria(parts, true);
				case "RS":	//Rolling stock
					// The rolling stock stored is the one passed in, not the text on the line;
					// only one is allowed and a second one returns "WGEN".
					return leggiRollingStock(parts, rollingStockCorretto, true);
				case "TL":	//Service Limit
					parts[1] = nomiCorretti.get(parts[1]);
					parts[2] = nomiCorretti.get(parts[2]);
					return leggiTrenoLimite(parts, oraInizio, true);
				case "FR":	//Service Frequency
					parts[1] = nomiCorretti.get(parts[1]);
					parts[2] = nomiCorretti.get(parts[2]);
					return leggiFrequenzaServizio(parts, oraInizio, true);
				case "SN":	//Service Number
					parts[1] = nomiCorretti.get(parts[1]);
					parts[2] = nomiCorretti.get(parts[2]);
					return leggiNumeroServizi(parts, oraInizio, true);
				case "CN":	//Call Number
					parts[1] = nomiCorretti.get(parts[1]);
					parts[2] = nomiCorretti.get(parts[2]);
					return leggiNumeroFermate(parts, oraInizio, true);
				case "SP":	//Special
					parts[1] = nomiCorretti.get(parts[1]);
					parts[3] = nomiCorretti.get(parts[3]);
					return leggiTrenoSpecifico(parts, oraInizio, true);
				case "AT":	//Additional trains
					parts[2] = nomiCorretti.get(parts[2]);
					parts[4] = nomiCorretti.get(parts[4]);
					if(parts.length > 9)
						parts[9] = nomiCorretti.get(parts[9]);
					return leggiTrenoAggiuntivo(parts, oraInizio, true);
				case "MD":	//Max Duration
					parts[1] = nomiCorretti.get(parts[1]);
					parts[2] = nomiCorretti.get(parts[2]);
					return leggiDurataMassima(parts, true);
				case "INFO":	//Info stazioni
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiInfoStazione(parts, true);
				case "TITLE":	//Titolo
					// PCL is handled here and in testCheck.
					return leggiTitolo(parts, true);
				case "PCL":		//Passenger capacity
					parts[1] = nomiCorretti.get(parts[1]);
					return leggiLivelliPasseggeri(parts, true);
				default:
					return "WCODE";
			}
		}
		return null;
	}
	
	/**
	 * Controlla se la riga di input potrebbe essere correttamente caricata, ma non la carica effettivamente.
	 */
	public String testCheck(String riga) {
		if(riga.startsWith("#")) {
			//Ignora righe che sono commenti e vai alla successiva
			return null;
		}
		
		String parts[] = filtraCommenti(riga.split(";"));
		
		if(parts.length > 0) {
			switch (parts[0]) {
			case "ST":	//Stazione/i
				return leggiStazione(parts, false);
			case "EX":	//Estensione
				return leggiEstensione(parts, false);
			case "EXCL":	//Esclusioni
				return leggiEsclusioni(parts, false);
			case "CALL":	//Calling stations
				return leggiCallingStations(parts, false);
			case "MS":	//Mandatory Stops/Pass
				return leggiStazioneObbligatoria(parts, false);
			case "INFO":	//Info stazioni
				return leggiInfoStazione(parts, false);
			case "RS":	//Rolling stock
				// parts[1] is read before the field count is checked, so a one-field "RS" line
				// throws out of this method instead of returning an error code.
				return leggiRollingStock(parts, parts[1], false);
			case "TL":	//Service Limit
				return leggiTrenoLimite(parts, 0, false);
			case "FR":	//Service Frequency
				return leggiFrequenzaServizio(parts, 0, false);
			case "SN":	//Service Number
				return leggiNumeroServizi(parts, 0, false);
			case "CN":	//Call Number
				return leggiNumeroFermate(parts, 0, false);
			case "SP":	//Special
				return leggiTrenoSpecifico(parts, 0, false);
			case "AT":	//Additional trains
				return leggiTrenoAggiuntivo(parts, 0, false);
			case "MD":	//Max Duration
				return leggiDurataMassima(parts, false);
			case "TITLE":	//Titolo
				return leggiTitolo(parts, false);
			case "PCL":		//Passenger capacity
				return leggiLivelliPasseggeri(parts, false);
			default:
				return "WCODE";
			}
		}
		return null;
	}
	
	private String leggiStazione(String parts[], boolean inserisci) {
		try {
			if(parts.length != 4 && parts.length !=3)
				return "WNP"; //Wrong number of parameters
			String nomeStazione = parts[1];
			boolean partenza = false;
			boolean obbligatoria = false, estende = false;
			boolean chiave = false;
			if(parts[2].equalsIgnoreCase("Station A")){
				partenza = true;
			}
			else if(parts[2].equalsIgnoreCase("Station B")){
				partenza = false;
			}
			else if(parts[2].equalsIgnoreCase("Key")){
				chiave = true;
			}
			else{
				//Terzo parametro non riconosciuto, formato input di tipo Partenza/Destinazione/Key
				return "P3";
			}
			
			// A key line may have three fields; for A/B lines parts[3] is required, and a
			// three-field A/B line throws and returns "WGEN".
			if(!chiave) {
				if(parts[3].equalsIgnoreCase("Mandatory")) {
					obbligatoria = true;
					estende = false;
					chiave = false;
				}
				else if(parts[3].equalsIgnoreCase("Optional")){
					obbligatoria = false;
					estende = false;
					chiave = false;
				}
				else if(parts[3].equalsIgnoreCase("Extends")) {
					obbligatoria = false;
					estende = true;
					chiave = false;
				}
				else {
					//Quarto parametro non riconosciuto, formato input di tipo Mandatory/Optional/Extends
					return "P4";
				}
			}
			
			if(inserisci) {
				if(addStazione(nomeStazione, partenza, obbligatoria, estende, chiave))
					return null;
				else
					return "WSP"; //Stazione già presente nelle liste, entra nell'eccezione WrongInput
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiEstensione(String parts[], boolean inserisci) {
		try {
			if(parts.length != 3)
				return "WNP"; //Wrong number of parameters
			String nomeStazione = parts[1];
			boolean partenza = false;
			if(parts[2].equalsIgnoreCase("Station A")){
				partenza = true;
			}
			else if(parts[2].equalsIgnoreCase("Station B")){
				partenza = false;
			}
			else{
				//Terzo parametro non riconosciuto, formato input di tipo Partenza/Destinazione
				return "P3";
			}
			
			if(inserisci) {
				if(addEstensione(nomeStazione, partenza))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiStazioneObbligatoria(String parts[], boolean inserisci) {
		try {
			if(parts.length != 2 && parts.length != 3)
				return "WNP"; //Wrong number of parameters
			if(parts.length == 3 && !parts[2].equalsIgnoreCase("Filter"))
				return "P3";
			String nomeStazione = parts[1];
			
			if(inserisci) {
				if(addFermata(nomeStazione, parts.length == 3))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiRollingStock(String parts[], String rollingStockCorretto, boolean inserisci) {
		try {
			if(parts.length != 2)
				return "WNP"; //Wrong number of parameters
			
			if(inserisci) {
				if(addRollingStock(rollingStockCorretto))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiTrenoLimite(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 7 && parts.length != 8)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazione = parts[1];
			String stazDest = parts[2];
			
			boolean partenza = false;
			if(parts[3].equalsIgnoreCase("Departure")){
				partenza = true;
			}
			else if(parts[3].equalsIgnoreCase("Arrival")){
				partenza = false;
			}
			else{
				//Quarto parametro non riconosciuto, formato input di tipo Partenza/Arrivo
				return "P4";
			}
			
			boolean entro = false;
			if(parts[4].equalsIgnoreCase("Before")){
				entro = true;
			}
			else if(parts[4].equalsIgnoreCase("After")){
				entro = false;
			}
			else{
				//Quinto parametro non riconosciuto, formato input di tipo Prima/Dopo
				return "P5";
			}
			
			boolean primo = false;
			if(parts[5].equalsIgnoreCase("First")){
				primo = true;
			}
			else if(parts[5].equalsIgnoreCase("Last")){
				primo = false;
			}
			else{
				//Sesto parametro non riconosciuto, formato input di tipo Primo/Ultimo
				return "P6";
			}
			
			int orarioLimite = getOrarioFromString(parts[6]);
			if(orarioLimite == -1)
				return "P7";
			
			//Controllo per servizi che si svolgono dalle 00:00 in poi
			if(orarioLimite < oraInizio*3600) {
				orarioLimite += 86400; //Incrementa di 1 giorno
			}
			
			int tolleranza = 0;
			if(parts.length == 8)
				tolleranza = Integer.parseInt(parts[7])*60;
			
			if(inserisci) {
				if(addServizioLimite(nomeStazione, stazDest, partenza, entro, primo, orarioLimite, tolleranza))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiFrequenzaServizio(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 8 && parts.length!=9)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazioneRiferimento = parts[1];
			String nomeStazioneDestinazione = parts[2];
			boolean partenza = false;
			if(parts[3].equalsIgnoreCase("Departure")){
				partenza = true;
			}
			else if(parts[3].equalsIgnoreCase("Arrival")){
				partenza = false;
			}
			else{
				//Quarto parametro non riconosciuto, formato input di tipo Partenza/Arrivo
				return "P4";
			}
			
			boolean daInizioGiornata = false;
			int orarioInizio = getOrarioFromString(parts[4]);
			if(parts[4].equals("")) {
				daInizioGiornata=true;
			}
			else if(orarioInizio == -1)
				return "P5";
			
			boolean aFineGiornata = false;
			int orarioFine = getOrarioFromString(parts[5]);
			if(parts[5].equals("")) {
				aFineGiornata = true;
			}
			else if(orarioFine == -1)
				return "P6";
			
			//Controllo per servizi che si svolgono dalle 00:00 in poi
			if(orarioInizio < oraInizio*3600) {
				orarioInizio += 86400; //Incrementa di 1 giorno
			}
			// Same shift for the end; an empty end likewise becomes 86399 and is marked only by
			// aFineGiornata.
			if(orarioFine < oraInizio*3600) {
				orarioFine += 86400; //Incrementa di 1 giorno
			}
			
			float spaziamentoTemporale;
			try {
				spaziamentoTemporale = Float.parseFloat(parts[6]);
			} catch(Exception e) {
				return "P7";
			}
			
			
			float tolleranzaSpaziamento;
			try {
				tolleranzaSpaziamento = Float.parseFloat(parts[7]);
			}
			catch(Exception e) {
				return "P8";
			}
			
			Boolean isSpaziamentoMassimo =  null; //Assegnato ad una TRUE/FALSE se deve analizzare rispettivamente il massimo/minimo spaziamento temporale
			if(parts.length == 9) {
				if(parts[8].trim().toLowerCase().equals("max")) {
					//Analizzare solo lo spaziamento massimo
					isSpaziamentoMassimo = true;
				}
				else if(parts[8].trim().toLowerCase().equals("min")) {
					//Analizzare solo lo spaziamento minimo
					isSpaziamentoMassimo = false;
				}
				else {
					//Ultimo parametro non valido
					return "P9";
				}
			}
			
			
			if(inserisci) {
				if(addFrequenzaServizio(nomeStazioneRiferimento, nomeStazioneDestinazione, partenza, orarioInizio, orarioFine, daInizioGiornata, aFineGiornata, spaziamentoTemporale, tolleranzaSpaziamento, isSpaziamentoMassimo))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiNumeroServizi(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 4 && parts.length != 6)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazione = parts[1];
			String nomeStazioneDestinazione = parts[2];
			
			int numeroServizi = Integer.parseInt(parts[3]);
			
			// Without explicit times the window is the whole service day: with oraInizio 5 it
			// spans 18000 to 104400 seconds.
			int inizioOrario = oraInizio*3600;
			int fineOrario = 86400 + inizioOrario;
			
			if(parts.length == 6) {
				inizioOrario = getOrarioFromString(parts[4]);
				fineOrario = getOrarioFromString(parts[5]);
				if(inizioOrario == -1 || fineOrario == -1)
					return "WFO";
				if(inizioOrario < oraInizio*3600)
					inizioOrario += 86400;
				// The end is compared with the already shifted start, so a window like
				// "22:00"-"01:00" ends at 3600+86400 = 90000, after a start of 79200.
				if(fineOrario < inizioOrario)
					fineOrario += 86400;
			}
			
			if(inserisci) {
				if(addNumeroServizi(nomeStazione, nomeStazioneDestinazione, numeroServizi, inizioOrario, fineOrario, parts.length == 4))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiNumeroFermate(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 6 && parts.length != 8 && parts.length != 9)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazioneA = parts[1];
			String nomeStazioneB = parts[2];
			
			String riferimento = parts[3];
			// Unlike the other readers, these keywords are matched case-sensitively.
			if(!riferimento.equals("Station A") && !riferimento.equals("Station B"))
				return "WGEN";
			boolean rif = riferimento.equals("Station A");
			
			String partenza = parts[4];
			if(!partenza.equals("Departure") && !partenza.equals("Arrival"))
				return "WGEN";
			boolean dep = partenza.equals("Departure");
			
			int numeroFermate = Integer.parseInt(parts[5]);
			
			int inizioOrario = oraInizio*3600;
			int fineOrario = 86400 + inizioOrario;
			
			int tolleranza = 0;
			if(parts.length > 6) {
				inizioOrario = getOrarioFromString(parts[6]);
				fineOrario = getOrarioFromString(parts[7]);
				if(inizioOrario == -1 || fineOrario == -1)
					return "WFO";
				if(inizioOrario < oraInizio*3600)
					inizioOrario += 86400;
				// Same wrap as for the service count: the end is kept after the start by adding a
				// day when it falls before it.
				if(fineOrario < inizioOrario)
					fineOrario += 86400;
				if(parts.length == 9)
					tolleranza = Integer.parseInt(parts[8])*60;
			}
			
			if(inserisci) {
				if(addNumeroFermate(nomeStazioneA, nomeStazioneB, rif, dep,  numeroFermate, inizioOrario, fineOrario, tolleranza, parts.length == 6))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiTrenoSpecifico(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 9 && parts.length != 8)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazionePartenza = parts[1];
			boolean partenzaObbligatoria;
			if(parts[2].equalsIgnoreCase("Mandatory")) {
				partenzaObbligatoria = true;
			}
			else if(parts[2].equalsIgnoreCase("Optional")) {
				partenzaObbligatoria = false;
			}
			else{
				//Terzo parametro non riconosciuto, formato input di tipo Mandatory/Optional
				return "P3";
			}
			
			String nomeStazioneDestinazione = parts[3];
			boolean destinazioneObbligatoria;
			if(parts[4].equalsIgnoreCase("Mandatory")) {
				destinazioneObbligatoria = true;
			}
			else if(parts[4].equalsIgnoreCase("Optional")) {
				destinazioneObbligatoria = false;
			}
			else{
				//Quinto parametro non riconosciuto, formato input di tipo Mandatory/Optional
				return "P5";
			}
			
			boolean aggiuntivo;
			if(parts[5].equalsIgnoreCase("Additional")){
				aggiuntivo = true;
			}
			else if(parts[5].equalsIgnoreCase("Included")){
				aggiuntivo = false;
			}
			else{
				//Sesto parametro non riconosciuto, formato input di tipo Additional/Included
				return "P6";
			}
			
			boolean partenza;
			if(parts[6].equalsIgnoreCase("Departure")){
				partenza = true;
			}
			else if(parts[6].equalsIgnoreCase("Arrival")){
				partenza = false;
			}
			else{
				//Settimo parametro non riconosciuto, formato input di tipo Partenza/Arrivo
				return "P7";
			}
			
			boolean orarioInizioAperto = false;
			int orarioInizio = getOrarioFromString(parts[7]);
			if(parts[7].equals("")) {
				orarioInizioAperto=true;
			}
			else if(orarioInizio == -1)
				return "P8";
			
			boolean orarioFineAperto = false;
			int orarioFine = -1;
			if(parts.length == 8)
				orarioFineAperto = true;
			else {
				orarioFine = getOrarioFromString(parts[8]);
				if(parts[8].equals("")) {
					orarioFineAperto=true;
				}
				else if(orarioFine == -1)
					return "P9";
			}
			
			
			//Controllo per servizi che si svolgono dalle 00:00 in poi
			if(orarioInizio < oraInizio*3600) {
				orarioInizio += 86400; //Incrementa di 1 giorno
			}
			// The end bound is exclusive, so an end equal to the day start (e.g. "06:00" with
			// oraInizio 6) is moved to the next day before the decrement below, giving
			// 86400+21600-1 = 108000-1 = 107999 seconds instead of 21599.
			if(orarioFine <= oraInizio*3600) {//Orario di fine è escluso
				orarioFine += 86400; //Incrementa di 1 giorno
			}
			// Turning the exclusive end into an inclusive last second; when the end is open this
			// also runs, so an orarioFine of -1 becomes 86399 (after the wrap above: -1 <=
			// oraInizio*3600 always holds for oraInizio >= 0).
			orarioFine--; //Esclude l'orario di fine
			
			if(inserisci) {
				
				if(addTrenoSpecifico(nomeStazionePartenza, partenzaObbligatoria, nomeStazioneDestinazione, destinazioneObbligatoria, aggiuntivo, partenza, orarioInizio, orarioFine, orarioInizioAperto, orarioFineAperto))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiTrenoAggiuntivo(String parts[], int oraInizio, boolean inserisci) {
		try {
			if(parts.length != 11)
				return "WNP"; //Wrong number of parameters
			
			int nTreniAggiuntivi = 0;
			try {
				nTreniAggiuntivi = Integer.parseInt(parts[1]);
			}
			catch(Exception e) {
				return "P1";
			}
			// Zero or negative counts are rejected with the same code as a non-numeric one.
			if(nTreniAggiuntivi <= 0)
				return "P1";
			
			String nomeStazioneVerificaCall = parts[2];
			boolean verificaDa = false;
			// "From"/"To" are matched case-sensitively; anything else returns "P4".
			if(parts[3].equals("From"))
				verificaDa = true;
			else if(!parts[3].equals("To")){
				//Quarto parametro non riconosciuto, formato input di tipo DA/A
				return "P4";
			}
			
			String nomeStazioneVerificaPartenzaArrivo = parts[4];
			boolean verificaPartenza;
			if(parts[5].equalsIgnoreCase("Departure")){
				verificaPartenza = true;
			}
			else if(parts[5].equalsIgnoreCase("Arrival")){
				verificaPartenza = false;
			}
			else{
				//Sesto parametro non riconosciuto, formato input di tipo Partenza/Arrivo
				return "P6";
			}
			
			Integer orarioInizio = null;
			// Empty start or end fields stay null to mean an open bound; a malformed non-empty
			// time is rejected.
			if(!parts[6].isEmpty()) {
				orarioInizio = getOrarioFromString(parts[6]);
				if(orarioInizio == -1)
					return "P7";
			}
			
			Integer orarioFine = null;
			if(!parts[7].isEmpty()) {
				orarioFine = getOrarioFromString(parts[7]);
				if(orarioFine == -1)
					return "P8";
			}
			
			Integer tolleranza = null;
			
			if(!parts[8].isEmpty()) {
				try{
					// Unlike the other tolerances this one is kept as given, without conversion to
					// seconds; an empty field leaves it null.
					tolleranza = Integer.parseInt(parts[8]);
				}
				catch(Exception e) {
					return "P9";
				}
			}
			
			
			String nomeStazioneReportingOrario = parts[9];
			boolean reportingOrarioPartenza;
			if(parts[10].equalsIgnoreCase("Departure")){
				reportingOrarioPartenza = true;
			}
			else if(parts[10].equalsIgnoreCase("Arrival")){
				reportingOrarioPartenza = false;
			}
			else{
				//Ultimo parametro non riconosciuto, formato input di tipo Partenza/Arrivo
				return "P11";
			}
			
			if(inserisci) {
				
				if(addTrenoAggiuntivo(nTreniAggiuntivi, nomeStazioneVerificaCall, verificaDa, nomeStazioneVerificaPartenzaArrivo, verificaPartenza, orarioInizio, orarioFine, tolleranza, nomeStazioneReportingOrario, reportingOrarioPartenza))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiDurataMassima(String[] parts, boolean inserisci) {
		try {
			if(parts.length != 6 && parts.length != 9)
				return "WNP"; //Wrong number of parameters
			
			String nomeStazione = parts[1];
			String nomeStazioneDestinazione = parts[2];
			
			int durataMassima = Integer.parseInt(parts[3]);
			
			boolean percentuale;
			if(parts[4].equalsIgnoreCase("Percentage"))
				percentuale = true;
			else if(parts[4].equalsIgnoreCase("Absolute"))
				percentuale = false;
			else {
				//Quinto parametro non riconosciuto, formato input di tipo Percentage/Absolute
				return "P5";
			}
				
			
			float valore = Float.parseFloat(parts[5]);
			
			// Nine fields add either an exception count with its own maximum duration or a time
			// window; six fields give the plain rule.
			if(parts.length == 9) {

				int numeroEccezioni, durataMassimaEccezioni;
				
				switch (parts[6].trim()) {
				case "Exceptions":
					numeroEccezioni = Integer.parseInt(parts[7]);
					durataMassimaEccezioni = Integer.parseInt(parts[8]);
					
					if(inserisci) {
						if(addDurataMassimaConEccezioni(nomeStazione, nomeStazioneDestinazione, durataMassima, percentuale, valore, numeroEccezioni, durataMassimaEccezioni))
							return null;
						else
							return "WGEN";
					}
					// In test mode the switch breaks out and falls to the final return, which also
					// skips insertion because inserisci is false.
					break;
				case "Time":
					int start = getOrarioFromString(parts[7]);
					if (start == -1) return "P8";
					
					int end = getOrarioFromString(parts[8]);
					if (end == -1) return "P9";
					
					if(inserisci) {
						if(addDurataMassimaPeriodo(nomeStazione, nomeStazioneDestinazione, durataMassima, percentuale, valore, start, end))
							return null;
						else
							return "WGEN";
					}
					break;
					
				default:
					return "P7";
				}
			}
			
			
			if(inserisci) {
				if(addDurataMassima(nomeStazione, nomeStazioneDestinazione, durataMassima, percentuale, valore))
					return null;
				else
					return "WGEN";
			}
			return null;
			
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	private String leggiLivelliPasseggeri(String parts[], boolean inserisci) {
		try {
			// This record type uses its own error code for a wrong field count, unlike the "WNP"
			// used elsewhere.
			if(parts.length != 8)
				return "WPCL"; //Wrong number of parameters
			String nomeStazione = parts[1];
			String nomeLivello = parts[2];
			
			int oraInizio = Integer.parseInt(parts[3]);
			int oraFine = Integer.parseInt(parts[4]);
			// parts[5] is matched against "ST"/"SI" below and parts[7] holds the level value.
			int livello = Integer.parseInt(parts[7]);
			
			boolean standing;
			if(parts[5].equalsIgnoreCase("ST")) {
				standing = true;
			} else if(parts[5].equalsIgnoreCase("SI")){
				standing = false;
			} else {
				return "P6";
			}
			
			boolean inbound;
			if(parts[6].equalsIgnoreCase("Inbound")) {
				inbound = true;
			} else if(parts[6].equalsIgnoreCase("Outbound")) {
				inbound = false;
			} else {
				return "P7";
			}
			
			if(inserisci) {
				if(addLivelloPasseggeri(nomeStazione, nomeLivello, oraInizio, oraFine, livello, standing, inbound))
					return null;
				else
					return "WGEN";
			}
			return null;
		}
		catch (Exception e) {
			return "WGEN"; //Errore generico, entra nell'eccezione generica
		}
	}
	
	/**
	 * Only one key station and at most one Station A and one Station B can be set; a duplicate
	 * returns false and the caller reports "WSP".
	 */
	private boolean addStazione(String nome, boolean partenza, boolean obbligatoria, boolean estende, boolean key) {
		//Se esiste già la chiave, non si può aggiungere nient'altro
		if(key&&stazioneChiave!=null)
			return false;
		
		//Se esiste già una stazione dello stesso tipo (partenza/destinazione) di quella da aggiungere
		if(stazioneProvenienza!=null && partenza ||
				stazioneDestinazione!=null && !partenza)
			return false;
		
		if(key) {
			stazioneChiave = new Stazione(nome, false,false,false,true);
			return true;
		}
		
		if(partenza)
			stazioneProvenienza = new Stazione(nome, partenza,obbligatoria,estende,key);
		else
			stazioneDestinazione = new Stazione(nome, partenza,obbligatoria,estende,key);
		return true;
	}
	
	private boolean addEstensione(String nomeStazione, boolean partenza) {
		try {
			estensioni.add(new Estensione(nomeStazione, partenza));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addFermata(String nomeStazione, boolean filtra) {
		try {
			fermate.add(new FermataObbligatoria(nomeStazione, filtra));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addRollingStock(String name) {
		if(rollingStock!=null)
			return false;
		
		rollingStock = new RollingStock(name);
		return true;
	}
	
	private boolean addServizioLimite(String nomeStazione, String stazioneDestinazione, boolean partenza, boolean entro, boolean primo, int orario, int tolleranza) {
		try {
			serviziLimite.add(new ServizioLimite(nomeStazione, stazioneDestinazione, partenza, entro, primo, orario, tolleranza));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addFrequenzaServizio(String nomeStazione, String nomeStazioneDestinazione, boolean partenza, int orarioInizio, int orarioFine, boolean daInizioGiornata, boolean aFineGiornata, float spaziamento, float tolleranza, Boolean isSpaziamentoMassimo) {
		try {
			fasceOrarie.add(new FrequenzaServizio(nomeStazione, nomeStazioneDestinazione, partenza, orarioInizio, orarioFine, daInizioGiornata, aFineGiornata, spaziamento, tolleranza, isSpaziamentoMassimo));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addNumeroServizi(String nomeStazione, String nomeStazioneDestinazione, int numeroServizi, int orarioInizio, int orarioFine, boolean giornataIntera) {
		try {
			numeriServizi.add(new NumeroServizi(nomeStazione, nomeStazioneDestinazione, numeroServizi, orarioInizio, orarioFine, giornataIntera));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addNumeroFermate(String stazioneA, String stazioneB, boolean riferimentoA, boolean partenza, int numeroFermate, int orarioInizio, int orarioFine, int tolleranza, boolean giornataIntera) {
		try {
			numeriFermate.add(new NumeroFermate(stazioneA, stazioneB, riferimentoA, partenza, numeroFermate, orarioInizio, orarioFine, tolleranza, giornataIntera));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addDurataMassimaConEccezioni(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore, int numeroEccezioni, float durataMassimaEccezioni) {
		try {
			durateMassime.add(new DurataMassima(nomeStazioneProvenienza, nomeStazioneDestinazione, durataMassima, percentuale, valore, numeroEccezioni, durataMassimaEccezioni));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addDurataMassimaPeriodo(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore, int startTime, int endTime) {
		try {
			durateMassime.add(new DurataMassima(nomeStazioneProvenienza, nomeStazioneDestinazione, durataMassima, percentuale, valore, startTime, endTime));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addDurataMassima(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore) {
		try {
			durateMassime.add(new DurataMassima(nomeStazioneProvenienza, nomeStazioneDestinazione, durataMassima, percentuale, valore));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addTrenoSpecifico(String nomeStazionePartenza,  boolean partenzaObbligatoria, String nomeStazioneDestinazione, boolean destinazioneObbligatoria, boolean aggiuntivo, boolean partenza, int orarioInizio, int orarioFine, boolean orarioInizioAperto, boolean orarioFineAperto) {
		try {
			treniSpecifici.add(new TrenoSpecifico(nomeStazionePartenza, partenzaObbligatoria, nomeStazioneDestinazione, destinazioneObbligatoria, aggiuntivo, partenza, orarioInizio, orarioFine, orarioInizioAperto, orarioFineAperto));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addTrenoAggiuntivo(int nTreniAggiuntivi, String nomeStazioneVerificaCall, boolean verificaDa, String nomeStazioneVerificaPartenzaArrivo, boolean verificaPartenza, Integer orarioInizio, Integer orarioFine, Integer tolleranza, String nomeStazioneReportingOrario, boolean reportingOrarioPartenza) {
		try {
			treniAggiuntivi.add(new TrenoAggiuntivo(nTreniAggiuntivi, nomeStazioneVerificaCall, verificaDa, nomeStazioneVerificaPartenzaArrivo, verificaPartenza, orarioInizio, orarioFine, tolleranza, nomeStazioneReportingOrario, reportingOrarioPartenza));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private boolean addLivelloPasseggeri(String nomeStazione, String nomeLivello, int oraInizio, int oraFine, int livello, boolean standing, boolean inbound) {
		try {
			livelliPasseggeri.add(new LivelloPasseggeri(nomeStazione, nomeLivello, oraInizio, oraFine, livello, standing, inbound));
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Converts "HH:mm" to seconds from midnight, e.g. "07:45" -> 7*3600+45*60 = 27900; anything
	 * not two numeric parts within 0-23 and 0-59, including an empty string, gives -1.
	 */
	private int getOrarioFromString(String orario) {
		int orarioInt = 0;
		int ora, minuto;
		
		try {
			String orarioSplit[] = orario.split(":");
			if(orarioSplit.length != 2)
				return -1;
			
			ora = Integer.parseInt(orarioSplit[0]);
			minuto = Integer.parseInt(orarioSplit[1]);

			if(ora>=24 || ora<0)
				return -1;
			if(minuto>=60 || minuto < 0)
				return -1;
		} catch (Exception e) {
			return -1;
		}
		orarioInt = ora*3600+minuto*60;
		return orarioInt;
	}
	
	/**
	 * A requirement is usable once both A and B stations, or a key station, have been set.
	 */
	public boolean valido() {
		//Il requisito è valido se sono già state inserite le stazioni di partenza e arrivo, oppure la chiave
		if((stazioneProvenienza!=null&&stazioneDestinazione!=null)||
				stazioneChiave!=null)
			return true;
		return false;
	}
	
	/**
	 * Controlla se l'insieme dei check contiene una valida definizione delle stazioni
	 * @param checks Insieme dei check all'interno di un job
	 * @return TRUE -> Definizione delle stazioni corretta
	 */
	public boolean stazioniValide(List<String> checks) {
		boolean stazioneAValida = false, stazioneBValida = false, stazioneChiaveValida = false;
		
		for(String check : checks) {
			//Controlla solo i requisiti "ST"
			String parts[] = filtraCommenti(check.split(";"));
			if((parts.length == 4 || parts.length ==3) &&
					parts[0].equals("ST")) {
				if(parts[2].equals("Station A") || parts[2].equals("Station B") || parts[2].equals("Key")) {;} //Il parametro "Station A/B" o "Key" viene riconosciuto correttamente
				else return false; //Il parametro non viene riconosciuto
				
				// A three-field non-key line is not recognised and returns false.
				if(parts[2].equals("Key") || parts.length == 4 && (parts[3].equals("Mandatory") || parts[3].equals("Optional") || parts[3].equals("Extends"))) {;} //Il parametro "Obbligatoria" viene riconosciuto correttamente
				else return false; //Il parametro "Obbligatoria" non viene riconosciuto
				if(parts[2].equals("Key")) {
					if(!stazioneChiaveValida && !stazioneAValida && !stazioneBValida) //Primo controllo della chiave
						stazioneChiaveValida = true;
					else return false; //La chiave c'è già o esiste già la stazione A o la stazione B
				}
				else
					if(parts[2].equals("Station A")) {
						if(!stazioneAValida && !stazioneChiaveValida) //Primo controllo della stazione A
							stazioneAValida = true;
						else return false; //La stazione A c'è già o esiste la chiave
					}
					else if(parts[2].equals("Station B")) {
						if(!stazioneBValida && !stazioneChiaveValida) //Primo controllo della stazione B
							stazioneBValida = true;
						else return false; //La stazione B c'è già o esiste la chiave
					}
					else return false;
			}
		}
		//Una combinazione valida dei parametri è presente solo in questi due casi:
		//1) Si aggiunge solo la chiave (stazioneChiaveValida TRUE, stazioneAValida/stazioneBValida FALSE)
		//2) Si aggiungono stazione A e B con ST (stazioneChiaveValida FALSE, stazioneAValida/stazioneBValida TRUE)
		return stazioneChiaveValida ^ (stazioneAValida && stazioneBValida); //XOR
	}
	
	/**
	 * Filtra tutti i commenti da una riga
	 * @param parts Lista di parametri della riga
	 * @return Lista dei parametri fino al primo parametro commentato ("#")
	 */
	public static String[] filtraCommenti(String[] parts) {
		LinkedList<String> filteredParts = new LinkedList<>();
		try {
			for (String part : parts) {
				if(part.startsWith("#")) {
					break;
				}
				else
					filteredParts.add(part);
			}
			if(filteredParts.isEmpty())
				return EMPTY_STR_ARRAY;
			
			String filteredStrParts[] = new String[filteredParts.size()];
			return filteredParts.toArray(filteredStrParts);
		} catch(Exception e) {
			return EMPTY_STR_ARRAY;
		}
	}
	
	private String leggiInfoStazione(final String parts[], boolean inserisci) {
		try {
			// Two fields pass this check but then parts[2] throws, so a two-field line ends in
			// "WGEN".
			if(parts.length<2 || parts.length>4) {
				return "WNP";
			}
			
			String nomeStazione = parts[1];
			String codiceStazione = parts[2];
			
			if(inserisci) {
				infoStazioni.add(new InfoStazione(nomeStazione, codiceStazione));
			}
			return null;
		}
		catch (Exception e) {
			return "WGEN";
		}
	}
	
	private String leggiTitolo(String[] parts, boolean inserisci) {
		try {
			// A TITLE line with the wrong field count is silently ignored rather than reported.
			if(parts.length != 2)
				return null;
			
			if(inserisci)
				titolo = parts[1];
			
			return null;
		}
		catch (Exception e) {
			return "WGEN";
		}
	}
	
	private String leggiCallingStations(final String parts[], boolean inserisci) {
		try {
			if(parts.length!=3) {
				return "WNP";
			}
			
			String nomeStazione = parts[1];
			
			String direzione = parts[2];
			boolean direzioneTo = false;
			switch (direzione) {
			case "To":
				direzioneTo = true;
				break;
				
			case "From":
				direzioneTo = false;
				break;

			default:
				return "WP2";
			}
			
			if(inserisci) {
				callingStations.add(new CallingStation(nomeStazione, direzioneTo));
			}
			return null;
		}
		catch (Exception e) {
			return "WGEN";
		}
	}
	
	private String leggiEsclusioni(String parts[], boolean inserisci) {
		try {
			if(parts.length!=3) {
				return "WNP";
			}
			String nomeStazione = parts[1];
			boolean stop = false;
			
			switch (parts[2]) {
			case "Stop":
				stop = true;
				break;
				
			case "Pass":
				stop = false;
				break;

			default:
				return "WP2";
			}
			
			if(inserisci) {
				stazioniEscluse.add(new StazioneEsclusa(nomeStazione, stop));
			}
			return null;
		}
		catch (Exception e) {
			return "WGEN";
		}
	}
	
	//Setters
	public void setStazioneChiave(Stazione stazioneChiave) {
		this.stazioneChiave = stazioneChiave;
	}
	
	public void setEstensioni(List<Estensione> estensioni) {
		this.estensioni = estensioni;
	}
	
	public void setFermate(List<FermataObbligatoria> fermate) {
		this.fermate = fermate;
	}
	
	public void setRollingStock(RollingStock rollingStock) {
		this.rollingStock = rollingStock;
	}
	
	public void setServiziLimite(List<ServizioLimite> serviziLimite) {
		this.serviziLimite = serviziLimite;
	}
	
	public void setFasceOrarie(List<FrequenzaServizio> fasceOrarie) {
		this.fasceOrarie = fasceOrarie;
	}
	
	public void setNumeriServizi(List<NumeroServizi> numeriServizi) {
		this.numeriServizi = numeriServizi;
	}
	
	public void setNumeriFermate(List<NumeroFermate> numeriFermate) {
		this.numeriFermate = numeriFermate;
	}
	
	public void setDurateMassime(List<DurataMassima> durateMassime) {
		this.durateMassime = durateMassime;
	}
	
	public void setTreniSpecifici(List<TrenoSpecifico> treniSpecifici) {
		this.treniSpecifici = treniSpecifici;
	}
	
	public void setTreniAggiuntivi(List<TrenoAggiuntivo> treniAggiuntivi) {
		this.treniAggiuntivi = treniAggiuntivi;
	}
	
	public void setInfoStazioni(List<InfoStazione> infoStazioni) {
		this.infoStazioni = infoStazioni;
	}
	
	public void setCallingStations(List<CallingStation> callingStations) {
		this.callingStations = callingStations;
	}
	
	public void setStazioniEscluse(List<StazioneEsclusa> stazioniEscluse) {
		this.stazioniEscluse = stazioniEscluse;
	}

	/**
	 * @param listRequisitiLivelliPasseggeri the listRequisitiLivelliPasseggeri to set
	 */
	public void setLivelliPasseggeri(List<LivelloPasseggeri> listRequisitiLivelliPasseggeri) {
		this.livelliPasseggeri = listRequisitiLivelliPasseggeri;
	}
	
	
}
