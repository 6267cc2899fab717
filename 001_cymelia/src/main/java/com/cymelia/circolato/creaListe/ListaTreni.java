/*
 * Builds a list of trains, ordered by a chosen time, and the list of localities they touch, from
 * eighteen filter settings. Each setting is kept twice: as the raw string in datiGrezzi, keyed by
 * TipoDatoCreaListe, and as the parsed value in datiConvertiti. Every aggiorna* method writes
 * both, so getStringaOutput can save the raw text back and aggiornaTipoCodice can re-parse it when
 * the code type changes. The is*Valido methods report whether parsing succeeded, mostly by testing
 * the parsed value for null. calcolaTreniEStazioni then scans every train for each selected day,
 * applies the filters in a fixed sequence and fills listaTreni and listaStazioni, which the
 * get*List and description methods expose.
 */
package com.cymelia.circolato.creaListe;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Glob;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Package-private holder for one list definition. In the parsed values, an empty list (or -1 for a
 * reference point) means "(ALL)", and null means the raw value could not be parsed.
 */
class ListaTreni {
	/**
	 * Parsed settings read by the is*Valido checks and by calcolaTreniEStazioni; both constructors
	 * create it before any aggiorna* call writes into it.
	 */
	private DatiListaTreni datiConvertiti;
	/**
	 * Raw text per setting, stored even when it fails to parse so it can be shown and saved
	 * unchanged; definisciDatiGrezziVuoti replaces the whole map.
	 */
	private Map<TipoDatoCreaListe, String> datiGrezzi;
	/**
	 * Accepted trains in ascending sort-time order, rebuilt by calcolaTreniEStazioni.
	 */
	private List<IDTreno> listaTreni;
	/**
	 * Locality ids of the accepted trains, without duplicates, in the order they were first met.
	 */
	private List<Integer> listaStazioni;

	private InterfacciaOrario io;
	private TrenoBase tb;
	/**
	 * Selects which set of names and descriptions is used when resolving categories, lines,
	 * operators and localities from text.
	 */
	private IDatiTipoCodice tipoCodice;
	/**
	 * Lines by id; aggiornaLinee matches raw names against their descriptions in the current code
	 * type.
	 */
	private Map<Integer, DatiLinea> mapLinee;
	private IDatiGestori datiGestori;

	/**
	 * Raw value meaning no restriction: list filters parse it to an empty list and reference
	 * points to -1.
	 */
	private final static String TUTTE = "(ALL)";
	/**
	 * Accepted texts for TIPO_PUNTI, ORDINE and REQ_FERMATE. STOP_DESTINATION and
	 * ORDER_DESTINATION share the same text but are compared only in separate switches, so they do
	 * not clash.
	 */
	private final static String STOP_DESTINATION = "Destination";
	private final static String STOP_ALL_STOPS = "All stops";
	private final static String STOP_ALL_OCP = "All OCP";
	private final static String ORDER_ORIGIN = "Origin";
	private final static String ORDER_DESTINATION = "Destination";
	private final static String ORDER_REF_ORIGIN = "Origin ref";
	private final static String ORDER_REF_DESTINATION = "Destination ref";
	private final static String STOP_REQ_PASS = "Pass";
	private final static String STOP_REQ_NONE = "None";
	private final static String STOP_REQ_BOTH = "Both";
	private final static String STOP_REQ_DIRECT = "Direct";
	private final static String STOP_REQ_START = "Start";
	private final static String STOP_REQ_END = "End";

	/**
	 * Starts from the default settings; tb.datiScenario must be available because the default date
	 * is taken from its start date.
	 */
	ListaTreni(InterfacciaOrario io, TrenoBase tb, IDatiTipoCodice tipoCodice,
			  Map<Integer,DatiLinea> mapLinee, IDatiGestori datiGestori) {
		this.io = io;
		this.tb = tb;
		this.tipoCodice = tipoCodice;
		this.mapLinee = mapLinee;
		this.datiGestori = datiGestori;
		this.datiConvertiti = new DatiListaTreni();

		// Raw defaults are written first and then parsed, so both views agree before any list is
		// computed.
		definisciDatiGrezziVuoti();
		aggiornaDatiConvertiti();

		this.listaTreni = new ArrayList<>();
		this.listaStazioni = new ArrayList<>();
	}

	/**
	 * Restores a saved definition from positional strings in the same order getStringaOutput
	 * writes them; a list shorter than 18 leaves every setting at its default.
	 */
	ListaTreni(InterfacciaOrario io, TrenoBase tb, List<String> datiGrezzi, IDatiTipoCodice tipoCodice,
			  Map<Integer,DatiLinea> mapLinee, IDatiGestori datiGestori) {
		this.io = io;
		this.tb = tb;
		this.tipoCodice = tipoCodice;
		this.mapLinee = mapLinee;
		this.datiGestori = datiGestori;
		this.datiConvertiti = new DatiListaTreni();

		definisciDatiGrezzi(datiGrezzi);
		// definisciDatiGrezzi has already parsed each value; this second pass re-parses the same
		// raw map, and in the short-list case it is what parses the defaults.
		aggiornaDatiConvertiti();

		this.listaTreni = new ArrayList<>();
		this.listaStazioni = new ArrayList<>();
	}

	/**
	 * The default date is formatted day first with a four-digit year, a form aggiornaData accepts.
	 * The default time window runs from 03:00:00 to 23:00:00, with no stop requirement, all
	 * operational points and sorting by origin.
	 */
	private void definisciDatiGrezziVuoti() {
		this.datiGrezzi = new LinkedHashMap<>();
		this.datiGrezzi.put(TipoDatoCreaListe.SELEZIONE, "true");
		this.datiGrezzi.put(TipoDatoCreaListe.CARTELLA, "folder");
		this.datiGrezzi.put(TipoDatoCreaListe.BUNDLE, "bundle");

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		this.datiGrezzi.put(TipoDatoCreaListe.DATA, sdf.format(this.tb.datiScenario.dataInizio));
		this.datiGrezzi.put(TipoDatoCreaListe.CATEGORIE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.SERVICECODE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.LINEE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.GESTORI, TUTTE);

		this.datiGrezzi.put(TipoDatoCreaListe.RIF_ORIGINE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_DESTINAZIONE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.VIA_STAZIONE, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.REQ_FERMATE, STOP_REQ_NONE);
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_INIZIO, "03:00:00");
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_FINE, "23:00:00");

		this.datiGrezzi.put(TipoDatoCreaListe.ORIGINI, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.DESTINAZIONI, TUTTE);
		this.datiGrezzi.put(TipoDatoCreaListe.TIPO_PUNTI, STOP_ALL_OCP);
		this.datiGrezzi.put(TipoDatoCreaListe.ORDINE, ORDER_ORIGIN);
	}

	/**
	 * Re-parses every raw value through its aggiorna* method in a fixed order. RIF_INIZIO comes
	 * before RIF_FINE because the end time is adjusted against the parsed start. A key whose raw
	 * value is null is skipped, and its parsed value stays as it was.
	 */
	private void aggiornaDatiConvertiti() {
		if (this.datiGrezzi == null) {
			return;
		}

		try {
			// Any exception, including unboxing a null result into aggiornaSelezione's primitive
			// parameter, is swallowed, and the selection keeps its previous raw and parsed value.
			Boolean selezione = CreaListe.parseBoolean(datiGrezzi.getOrDefault(TipoDatoCreaListe.SELEZIONE, null));
			aggiornaSelezione(selezione);
		} catch (Exception e) {

		}

		String cartella = this.datiGrezzi.get(TipoDatoCreaListe.CARTELLA);
		if (cartella != null) {
			aggiornaCartella(cartella);
		}

		String bundle = this.datiGrezzi.get(TipoDatoCreaListe.BUNDLE);
		if (bundle != null) {
			aggiornaBundle(bundle);
		}

		String data = this.datiGrezzi.get(TipoDatoCreaListe.DATA);
		if (data != null) {
			aggiornaData(data);
		}

		String categorie = this.datiGrezzi.get(TipoDatoCreaListe.CATEGORIE);
		if (categorie != null) {
			aggiornaCategorie(categorie);
		}

		String serviceCode = this.datiGrezzi.get(TipoDatoCreaListe.SERVICECODE);
		if (serviceCode != null) {
			aggiornaServiceCode(serviceCode);
		}

		String linee = this.datiGrezzi.get(TipoDatoCreaListe.LINEE);
		if (linee != null) {
			aggiornaLinee(linee);
		}

		String gestori = this.datiGrezzi.get(TipoDatoCreaListe.GESTORI);
		if (gestori != null) {
			aggiornaGestori(gestori);
		}

		String rifOrigine = this.datiGrezzi.get(TipoDatoCreaListe.RIF_ORIGINE);
		if (rifOrigine != null) {
			aggiornaRiferimentoOrigine(rifOrigine);
		}

		String rifDestinazione = this.datiGrezzi.get(TipoDatoCreaListe.RIF_DESTINAZIONE);
		if (rifDestinazione != null) {
			aggiornaRiferimentoDestinazione(rifDestinazione);
		}

		String viaStazione = this.datiGrezzi.get(TipoDatoCreaListe.VIA_STAZIONE);
		if (viaStazione != null) {
			aggiornaViaStazione(viaStazione);
		}

		String reqStazioni = this.datiGrezzi.get(TipoDatoCreaListe.REQ_FERMATE);
		if (reqStazioni != null) {
			aggiornaRequisitoStazioni(reqStazioni);
		}

		String rifInizio = this.datiGrezzi.get(TipoDatoCreaListe.RIF_INIZIO);
		if (rifInizio != null) {
			aggiornaRiferimentoInizio(rifInizio);
		}

		String rifFine = this.datiGrezzi.get(TipoDatoCreaListe.RIF_FINE);
		if (rifFine != null) {
			aggiornaRiferimentoFine(rifFine);
		}

		String origini = this.datiGrezzi.get(TipoDatoCreaListe.ORIGINI);
		if (origini != null) {
			aggiornaOrigini(origini);
		}

		String destinazioni = this.datiGrezzi.get(TipoDatoCreaListe.DESTINAZIONI);
		if (destinazioni != null) {
			aggiornaDestinazioni(destinazioni);
		}

		String tipoPunti = this.datiGrezzi.get(TipoDatoCreaListe.TIPO_PUNTI);
		if (tipoPunti != null) {
			aggiornaTipoPunti(tipoPunti);
		}

		String ordine = this.datiGrezzi.get(TipoDatoCreaListe.ORDINE);
		if (ordine != null) {
			aggiornaOrdine(ordine);
		}
	}

	/**
	 * Index 0 is the selection, followed by folder, bundle, date, categories, service codes,
	 * lines, operators, origin reference, destination reference, via stations, stop requirement,
	 * start time, end time, origins, destinations and point type, with the sort order at index 17.
	 * Entries after index 17 are not read.
	 */
	private void definisciDatiGrezzi(List<String> datiGrezzi) {
		definisciDatiGrezziVuoti();
		if (datiGrezzi.size() < 18) {
			return;
		}

		// Falls back to selected when the first entry cannot be parsed.
		boolean selezione = true;
		try {
			selezione = CreaListe.parseBoolean(datiGrezzi.get(0));
		} catch (Exception e) {

		}
		aggiornaSelezione(selezione);

		aggiornaCartella(datiGrezzi.get(1));
		aggiornaBundle(datiGrezzi.get(2));
		aggiornaData(datiGrezzi.get(3));
		aggiornaCategorie(datiGrezzi.get(4));
		aggiornaServiceCode(datiGrezzi.get(5));
		aggiornaLinee(datiGrezzi.get(6));
		aggiornaGestori(datiGrezzi.get(7));
		aggiornaRiferimentoOrigine(datiGrezzi.get(8));
		aggiornaRiferimentoDestinazione(datiGrezzi.get(9));
		aggiornaViaStazione(datiGrezzi.get(10));
		aggiornaRequisitoStazioni(datiGrezzi.get(11));
		aggiornaRiferimentoInizio(datiGrezzi.get(12));
		aggiornaRiferimentoFine(datiGrezzi.get(13));
		aggiornaOrigini(datiGrezzi.get(14));
		aggiornaDestinazioni(datiGrezzi.get(15));
		aggiornaTipoPunti(datiGrezzi.get(16));
		aggiornaOrdine(datiGrezzi.get(17));
	}

	/**
	 * Returns an empty string when the map or the key is missing; a key stored with a null value
	 * still returns null.
	 */
	String getDatoGrezzo(TipoDatoCreaListe tipoDato) {
		if (this.datiGrezzi == null) {
			return "";
		}
		if (!this.datiGrezzi.containsKey(tipoDato)) {
			return "";
		}

		return this.datiGrezzi.get(tipoDato);
	}

	String getCartella() {
		return this.datiConvertiti.getCartella();
	}
	
	String getBundle() {
		return this.datiConvertiti.getBundle();
	}

	/**
	 * Joins train numbers with a comma and a space in listaTreni order; an empty list gives an
	 * empty string.
	 */
	String getDescrizioneListaTreni() {
		String str = "";
		for (IDTreno idt : this.listaTreni) {
			if (!str.isEmpty()) {
				str += ", ";
			}
			str += this.io.getTreni().getNumeroTreno(idt);
		}

		return str;
	}

	/**
	 * Names come from the current code type, so the same ids can read differently after
	 * aggiornaTipoCodice.
	 */
	String getDescrizioneListaStazioni() {
		String str = "";
		for (Integer idLoc : this.listaStazioni) {
			if (!str.isEmpty()) {
				str += ", ";
			}
			str += this.io.getInfrastruttura().getNomeLocalita(idLoc, this.tipoCodice.getID());
		}

		return str;
	}

	/**
	 * Writes the 18 raw settings in the positional order the list constructor reads, each followed
	 * by ';', then the train and locality descriptions separated by ';'. Missing raw values become
	 * empty fields, so the field count stays fixed; the defaults, for example, begin with
	 * true;folder;bundle; followed by the start date.
	 */
	String getStringaOutput() {
		if (this.datiGrezzi == null) {
			return null;
		}

		String outStr = "";

		boolean selezioneGrezza = true;
		try {
			// Boolean.parseBoolean does not throw; any text other than true, ignoring case, is
			// written back as false.
			selezioneGrezza = Boolean.parseBoolean(this.datiGrezzi.getOrDefault(TipoDatoCreaListe.SELEZIONE, "true"));
		} catch (Exception e) {

		}
		outStr += ((selezioneGrezza)? "true" : "false") + ";";

		String cartellaGrezza = this.datiGrezzi.get(TipoDatoCreaListe.CARTELLA);
		outStr += ((cartellaGrezza != null)? cartellaGrezza : "") + ";";

		String bundleGrezzo = this.datiGrezzi.get(TipoDatoCreaListe.BUNDLE);
		outStr += ((bundleGrezzo != null)? bundleGrezzo : "") + ";";

		String dataGrezza = this.datiGrezzi.get(TipoDatoCreaListe.DATA);
		outStr += ((dataGrezza != null)? dataGrezza : "") + ";";

		String categorieGrezza = this.datiGrezzi.get(TipoDatoCreaListe.CATEGORIE);
		outStr += ((categorieGrezza != null)? categorieGrezza : "") + ";";

		String serviceCodeGrezzo = this.datiGrezzi.get(TipoDatoCreaListe.SERVICECODE);
		outStr += ((serviceCodeGrezzo != null)? serviceCodeGrezzo : "") + ";";

		String lineeGrezza = this.datiGrezzi.get(TipoDatoCreaListe.LINEE);
		outStr += ((lineeGrezza != null)? lineeGrezza : "") + ";";

		String tocGrezza = this.datiGrezzi.get(TipoDatoCreaListe.GESTORI);
		outStr += ((tocGrezza != null)? tocGrezza : "") + ";";

		String rifOrigGrezza = this.datiGrezzi.get(TipoDatoCreaListe.RIF_ORIGINE);
		outStr += ((rifOrigGrezza != null)? rifOrigGrezza : "") + ";";

		String rifDestGrezza = this.datiGrezzi.get(TipoDatoCreaListe.RIF_DESTINAZIONE);
		outStr += ((rifDestGrezza != null)? rifDestGrezza : "") + ";";

		String viaStazioneGrezza = this.datiGrezzi.get(TipoDatoCreaListe.VIA_STAZIONE);
		outStr += ((viaStazioneGrezza != null)? viaStazioneGrezza : "") + ";";

		String stopReqGrezza = this.datiGrezzi.get(TipoDatoCreaListe.REQ_FERMATE);
		outStr += ((stopReqGrezza != null)? stopReqGrezza : "") + ";";

		String rifInizioGrezza = this.datiGrezzi.get(TipoDatoCreaListe.RIF_INIZIO);
		outStr += ((rifInizioGrezza != null)? rifInizioGrezza : "") + ";";

		String rifFineGrezza = this.datiGrezzi.get(TipoDatoCreaListe.RIF_FINE);
		outStr += ((rifFineGrezza != null)? rifFineGrezza : "") + ";";

		String originiGrezza = this.datiGrezzi.get(TipoDatoCreaListe.ORIGINI);
		outStr += ((originiGrezza != null)? originiGrezza : "") + ";";

		String destinazioniGrezza = this.datiGrezzi.get(TipoDatoCreaListe.DESTINAZIONI);
		outStr += ((destinazioniGrezza != null)? destinazioniGrezza : "") + ";";

		String fermateGrezza = this.datiGrezzi.get(TipoDatoCreaListe.TIPO_PUNTI);
		outStr += ((fermateGrezza != null)? fermateGrezza : "") + ";";

		String ordineGrezza = this.datiGrezzi.get(TipoDatoCreaListe.ORDINE);
		outStr += ((ordineGrezza != null)? ordineGrezza : "") + ";";

		outStr += this.getDescrizioneListaTreni() + ";" + this.getDescrizioneListaStazioni();
		return outStr;
	}

	/**
	 * Single entry point for changing one setting. valore must be a String for every key except
	 * SELEZIONE, which also takes a Boolean; any other type makes the cast throw
	 * ClassCastException. A null key is ignored.
	 */
	void setDatoGrezzo(TipoDatoCreaListe tipoDato, Object valore) {
		if (tipoDato == null) {
			return;
		}
		if (this.datiGrezzi == null) {
			definisciDatiGrezziVuoti();
		}

		switch (tipoDato) {
			case SELEZIONE:
				if (valore instanceof Boolean) {
					aggiornaSelezione((Boolean)valore);
				} else {
					// A null string parses to false here.
					aggiornaSelezione(Boolean.parseBoolean((String)valore));
				}
				break;

			case CARTELLA:
				aggiornaCartella((String)valore);
				break;

			case BUNDLE:
				aggiornaBundle((String)valore);
				break;

			case CATEGORIE:
				aggiornaCategorie((String)valore);
				break;

			case SERVICECODE:
				aggiornaServiceCode((String)valore);
				break;

			case LINEE:
				aggiornaLinee((String)valore);
				break;

			case GESTORI:
				aggiornaGestori((String)valore);
				break;

			case DATA:
				aggiornaData((String)valore);
				break;

			case DESTINAZIONI:
				aggiornaDestinazioni((String)valore);
				break;

			case ORDINE:
				aggiornaOrdine((String)valore);
				break;

			case ORIGINI:
				aggiornaOrigini((String)valore);
				break;

			case RIF_DESTINAZIONE:
				aggiornaRiferimentoDestinazione((String)valore);
				break;

			case RIF_FINE:
				aggiornaRiferimentoFine((String)valore);
				break;

			case RIF_INIZIO:
				aggiornaRiferimentoInizio((String)valore);
				break;

			case RIF_ORIGINE:
				aggiornaRiferimentoOrigine((String)valore);
				break;

			case TIPO_PUNTI:
				aggiornaTipoPunti((String)valore);
				break;

			case REQ_FERMATE:
				aggiornaRequisitoStazioni((String)valore);
				break;

			case VIA_STAZIONE:
				aggiornaViaStazione((String)valore);
				break;

			default:
				break;
		}
	}

	/**
	 * Only the settings resolved by name depend on the code type, so only these are re-parsed from
	 * their raw text; dates, times and the three choice settings are left as they are.
	 */
	void aggiornaTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;

		aggiornaCategorie(this.datiGrezzi.get(TipoDatoCreaListe.CATEGORIE));
		aggiornaLinee(this.datiGrezzi.get(TipoDatoCreaListe.LINEE));
		aggiornaGestori(this.datiGrezzi.get(TipoDatoCreaListe.GESTORI));

		aggiornaRiferimentoOrigine(this.datiGrezzi.get(TipoDatoCreaListe.RIF_ORIGINE));
		aggiornaRiferimentoDestinazione(this.datiGrezzi.get(TipoDatoCreaListe.RIF_DESTINAZIONE));
		aggiornaOrigini(this.datiGrezzi.get(TipoDatoCreaListe.ORIGINI));
		aggiornaDestinazioni(this.datiGrezzi.get(TipoDatoCreaListe.DESTINAZIONI));
		aggiornaViaStazione(this.datiGrezzi.get(TipoDatoCreaListe.VIA_STAZIONE));
	}

	private void aggiornaSelezione(boolean valore) {
		this.datiConvertiti.setIsSelected(valore);
		this.datiGrezzi.put(TipoDatoCreaListe.SELEZIONE, (valore)? "true" : "false");
	}

	private void aggiornaCartella(String valore) {
		this.datiConvertiti.setCartella(valore);
		this.datiGrezzi.put(TipoDatoCreaListe.CARTELLA, valore);
	}

	private void aggiornaBundle(String valore) {
		this.datiConvertiti.setBundle(valore);
		this.datiGrezzi.put(TipoDatoCreaListe.BUNDLE, valore);
	}

	/**
	 * Takes a comma-separated list of dates, each with three parts split by '/' or '-', with the
	 * year either first or last, and turns them into scenario day indexes. One malformed entry
	 * clears the whole list, so the result holds either every date or none, and an empty list is
	 * rejected by isDataValido.
	 */
	private void aggiornaData(String valore) {
		List<Integer> listGiornate = new ArrayList<>();

		this.datiGrezzi.put(TipoDatoCreaListe.DATA, valore);
		// Null or empty input gives an empty, hence invalid, list.
		if (valore == null || valore.isEmpty()) {
			this.datiConvertiti.setGiornate(listGiornate);
			return;
		}

		if (!valore.equals(TUTTE)) {
			String[] valArray = valore.split(",");
			for (String val : valArray) {
				Integer yStart = null;
				Integer mStart = null;
				Integer dStart = null;
				Integer yEnd = null;
				Integer mEnd = null;
				Integer dEnd = null;

				// Each entry needs exactly two separators; a missing first or second separator, or
				// a third one, aborts parsing.
				int firstSep = indexOfFirstSeparator(val);
				if (firstSep == -1) {
					listGiornate.clear();
					break;
				}

				// Searches after the first separator and shifts the result back to a full-string
				// index; when no second separator exists, the -1 result makes secondSep equal to
				// firstSep.
				int secondSep = indexOfFirstSeparator(val.substring(firstSep+1)) + firstSep + 1;
				if (secondSep == firstSep) {
					listGiornate.clear();
					break;
				}

				int thirdSep = indexOfFirstSeparator(val.substring(secondSep+1));
				if (thirdSep != -1) {
					listGiornate.clear();
					break;
				}

				// Year first when the first separator sits at index 4: for yyyy-mm-dd the year is
				// [0,4), the month [5,7) and the day [8,10).
				if (firstSep == 4) {
					yStart = 0;
					yEnd = 4;

					mStart = firstSep+1;
					mEnd = secondSep;

					dStart = secondSep+1;
					dEnd = val.length();
				} else if (secondSep == val.length()-5) {
					// Year last when exactly four characters follow the second separator: for
					// dd/mm/yyyy, secondSep is 5 and length minus 5 is also 5, giving day [0,2),
					// month [3,5) and year [6,10).
					yStart = secondSep+1;
					yEnd = val.length();

					mStart = firstSep+1;
					mEnd = secondSep;

					dStart = 0;
					dEnd = firstSep;
				}

				// Neither layout matched, as with a two-digit year.
				if (yStart == null || mStart == null || dStart == null) {
					listGiornate.clear();
					break;
				}

				// The year must span four characters, and the month and day one or two each.
				if (yEnd-yStart != 4 || mEnd-mStart > 2 || mEnd-mStart < 1 || dEnd-dStart > 2 || dEnd-dStart < 1) {
					listGiornate.clear();
					break;
				}

				try {
					Integer year = Integer.parseInt(val.substring(yStart, yEnd));
					Integer month = Integer.parseInt(val.substring(mStart, mEnd));
					Integer day = Integer.parseInt(val.substring(dStart, dEnd));

					// java.util.Date takes the year minus 1900 and a zero-based month; the
					// scenario converts the date to its own day index.
					listGiornate.add(this.tb.datiScenario.giornoDaData(new Date(year-1900, month-1, day)));
				} catch (Exception e) {
					listGiornate.clear();
					break;
				}
			}
			// Set even when cleared, so a bad entry leaves an empty list rather than the previous
			// days.
			this.datiConvertiti.setGiornate(listGiornate);
		} else {
			// (ALL) expands to every index from 0 up to, but not including, the index of the
			// scenario end date.
			List<Integer> listTutteGiornate = new ArrayList<>();
			for (int gg=0; gg<this.tb.datiScenario.giornoDaData(this.tb.datiScenario.dataFine); gg++) {
				listTutteGiornate.add(gg);
			}
			this.datiConvertiti.setGiornate(listTutteGiornate);
		}
	}

	/**
	 * Returns the earliest index of '/' or '-', or -1 when neither occurs.
	 */
	private int indexOfFirstSeparator(String valore) {
		int firstSepSlash = valore.indexOf("/");
		int firstSepDash = valore.indexOf("-");

		if (firstSepSlash == -1 && firstSepDash == -1) {
			return -1;
		}

		int firstSep = -1;
		// With both present the smaller index wins; with only one, max picks it because the absent
		// one is -1, so indexes -1 and 3 give 3.
		if (firstSepSlash >= 0 && firstSepDash >= 0) {
			firstSep = Integer.min(firstSepSlash, firstSepDash);
		} else {
			firstSep = Integer.max(firstSepSlash, firstSepDash);
		}
		return firstSep;
	}

	/**
	 * Resolves comma-separated category descriptions to ids in the current code type. The result
	 * is null, hence invalid, when a name repeats after trimming or any name matches no category.
	 * Ids follow getCategorieOrdinate order, not input order.
	 */
	private void aggiornaCategorie(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.CATEGORIE, valore);
		if (valore == null) {
			this.datiConvertiti.setCategorie(null);
		} else if (valore.equals(TUTTE)) {
			this.datiConvertiti.setCategorie(new LinkedList<>());
		} else {
			String[] arrCategorie = valore.split(",");
			Set<String> catSet = new HashSet<>();
			for (String categoria : arrCategorie) {
				catSet.add(categoria.trim());
			}

			// A repeated name, as in 'A, A', gives a set of 1 against 2 entries.
			if (catSet.size() != arrCategorie.length) {
				this.datiConvertiti.setCategorie(null);
				return;
			}

			List<Integer> categorie = new LinkedList<>();
			for (IDatiCategoriaTreno dtc : this.io.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
				if (dtc == null) {
					continue;
				}
				String desc = dtc.getDescrizione(this.tipoCodice);
				if (desc != null && catSet.contains(desc)) {
					if (!categorie.contains(dtc.getID())) {
						categorie.add(dtc.getID());
					}
				}
			}

			// Fewer ids than distinct names means at least one name matched no category.
			if (catSet.size() != categorie.size()) {
				this.datiConvertiti.setCategorie(null);
			} else {
				this.datiConvertiti.setCategorie(categorie);
			}
		}
	}

	/**
	 * Service codes are kept as untrimmed glob texts and are not checked against the data; only a
	 * null raw value makes them invalid.
	 */
	private void aggiornaServiceCode(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.SERVICECODE, valore);
		if (valore == null) {
			this.datiConvertiti.setServiceCodes(null);
		} else if (valore.equals(TUTTE)) {
			this.datiConvertiti.setServiceCodes(new ArrayList<>());
		} else {
			this.datiConvertiti.setServiceCodes(Arrays.asList(valore.split(",")));
		}
	}

	/**
	 * Resolves each trimmed operator name through cercaGestore in the current code type; the first
	 * unknown name makes the whole setting null. Ids keep input order.
	 */
	private void aggiornaGestori(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.GESTORI, valore);
		if (valore == null) {
			this.datiConvertiti.setGestori(null);
		} else if (valore.equals(TUTTE)) {
			this.datiConvertiti.setGestori(new LinkedList<>());
		} else {
			String[] arrGestori = valore.split(",");

			List<Integer> gestoriIdList = new LinkedList<>();
			for (String toc : arrGestori) {
				String tocName = toc.trim();
				IDatiGestore gestore = this.datiGestori.cercaGestore(this.tipoCodice, tocName);
				if (gestore == null) {
					this.datiConvertiti.setGestori(null);
					return;
				}

				gestoriIdList.add(gestore.getID());
			}

			if (gestoriIdList.size() != arrGestori.length) {
				this.datiConvertiti.setGestori(null);
			} else {
				this.datiConvertiti.setGestori(gestoriIdList);
			}
		}
	}

	/**
	 * Resolves comma-separated line descriptions to ids. A leading '&&' turns on AND mode, in
	 * which calcolaTreniEStazioni requires a stretch to use every listed line; otherwise any one
	 * of them suffices.
	 */
	private void aggiornaLinee(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.LINEE, valore);
		if (valore == null) {
			this.datiConvertiti.setLinee(null);
		} else if (valore.equals(TUTTE)) {
			this.datiConvertiti.setLinee(new LinkedList<>());
		} else {
			// For '&&L1,L2' the prefix is dropped, and L1 and L2 are resolved as usual.
			boolean isAndMode = valore.startsWith("&&");
			if (isAndMode) {
				valore = valore.substring(2);
			}

			String[] arrLinee = valore.split(",");

			Set<String> lSet = new HashSet<>();
			for (String linea : arrLinee) {
				lSet.add(linea.trim());
			}

			// Duplicate names after trimming make the setting invalid.
			if (lSet.size() != arrLinee.length) {
				this.datiConvertiti.setLinee(null);
				return;
			}

			List<Integer> linee = new LinkedList<>();
			// Ids follow mapLinee's key order; a name that matches no line leaves the count short
			// and the setting null.
			for (Integer idLinea : mapLinee.keySet()) {
				DatiLinea dl = mapLinee.get(idLinea);
				if (dl == null) {
					continue;
				}

				String desc = dl.getDescrizione(this.tipoCodice);
				if (desc != null && lSet.contains(desc)) {
					if (!linee.contains(idLinea)) {
						linee.add(idLinea);
					}
				}
			}

			if (lSet.size() != linee.size()) {
				this.datiConvertiti.setLinee(null);
			} else {
				this.datiConvertiti.setLinee(linee);
				// The AND flag is written only on success.
				this.datiConvertiti.setModalitaLineeAnd(isAndMode);
			}
		}
	}

	/**
	 * valore must not be null, since equals is called on it. (ALL) sets the any flag and id -1; an
	 * exact, untrimmed locality name sets its id; an unknown name gives null.
	 */
	private void aggiornaRiferimentoOrigine(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_ORIGINE, valore);
		this.datiConvertiti.setAnyRiferimentoOrigine(valore.equals(TUTTE));
		this.datiConvertiti.setRiferimentoOrigine(convertiLuogoRiferimento(valore));
	}

	private void aggiornaRiferimentoDestinazione(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_DESTINAZIONE, valore);
		this.datiConvertiti.setAnyRiferimentoDestinazione(valore.equals(TUTTE));
		this.datiConvertiti.setRiferimentoDestinazione(convertiLuogoRiferimento(valore));
	}
	
	/**
	 * Via stations use the same list parsing as origins and destinations.
	 */
	private void aggiornaViaStazione(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.VIA_STAZIONE, valore);
		this.datiConvertiti.setViaStazioni(convertiListaLocalita(valore));
	}

	/**
	 * Looks the exact string up in the locality name map of the current code type; a missing map
	 * or name gives null.
	 */
	private Integer convertiLuogoRiferimento(String valore) {
		if (valore == null) {
			return null;
		}
		if (valore.equals(TUTTE)) {
			return -1;
		}

		Map<String,Integer> mapNomi = this.io.getInfrastruttura().getMapNomiLocalita(this.tipoCodice.getID());
		if (mapNomi == null) {
			return null;
		}

		if (mapNomi.containsKey(valore)) {
			return mapNomi.get(valore);
		} else {
			return null;
		}
	}

	/**
	 * Stored as seconds since midnight, or null when the text cannot be parsed.
	 */
	private void aggiornaRiferimentoInizio(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_INIZIO, valore);
		this.datiConvertiti.setRiferimentoInizio(convertiOrarioRiferimento(valore));
	}

	/**
	 * An end earlier than the start is taken as the next day: a start of 22:00:00 is 79200 and an
	 * end of 02:00:00 is 7200, which becomes 93600. Only the already parsed start is used, so
	 * changing the start alone does not re-adjust a stored end.
	 */
	private void aggiornaRiferimentoFine(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.RIF_FINE, valore);

		Integer orario = convertiOrarioRiferimento(valore);
		if (orario != null && this.datiConvertiti.getRiferimentoInizio() != null) {
			if (orario < this.datiConvertiti.getRiferimentoInizio()) {
				orario += 86400;
			}
		}

		this.datiConvertiti.setRiferimentoFine(orario);
	}

	/**
	 * Parses a time into seconds since midnight, or returns null. It accepts one or more hour
	 * digits followed by :mm:ss, with an optional AM or PM suffix that may be preceded by one
	 * space; '9:05:00 PM', for example, gives 75900.
	 */
	private Integer convertiOrarioRiferimento(String valore) {
		// valore must not be null; anything shorter than H:MM:SS is rejected at once.
		if (valore.trim().length() < 7) {
			return null;
		}

		Boolean am = null;
		String strippedStr = valore.trim();
		String finalPart = "";
		// Peels trailing non-digit characters into finalPart, which must then be AM or PM, with or
		// without one leading space.
		while (!strippedStr.isEmpty()) {
			String lastChar = strippedStr.substring(strippedStr.length()-1, strippedStr.length());
			if (isInteger(lastChar)) {
				break;
			}

			finalPart = lastChar + finalPart;
			strippedStr = strippedStr.substring(0, strippedStr.length()-1);
		}

		if (!finalPart.isEmpty()) {
			if (finalPart.length() == 2) {
				if (finalPart.toUpperCase().equals("PM")) {
					am = false;
				} else if (finalPart.toUpperCase().equals("AM")) {
					am = true;
				} else {
					return null;
				}
			} else if (finalPart.length() == 3) {
				if (finalPart.toUpperCase().equals(" PM")) {
					am = false;
				} else if (finalPart.toUpperCase().equals(" AM")) {
					am = true;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		// The remaining part of digits and colons must be 7 to 11 characters long.
		if (strippedStr.length() < 7 || strippedStr.length() > 11) {
			return null;
		}

		// Positions shift by 8 minus the length, so the hour field takes all leading characters.
		// Length 8 'HH:MM:SS' puts minutes at 3 and seconds at 6, length 7 'H:MM:SS' puts them at
		// 2 and 5, and length 9 gives a three-character hour.
		int hStart = 0;
		int mStart = 3 - (8-strippedStr.length());
		int sStart = 6 - (8-strippedStr.length());

		if (	!strippedStr.substring(mStart-1,  mStart  ).equals(":") ||
				!strippedStr.substring(sStart-1,  sStart  ).equals(":")) {
			return null;
		}

		try {
			int h = Integer.parseInt(strippedStr.substring(hStart, hStart+2-(8-strippedStr.length())));
			int m = Integer.parseInt(strippedStr.substring(mStart, mStart+2));
			int s = Integer.parseInt(strippedStr.substring(sStart, sStart+2));

			// Hours have no upper bound in 24-hour form, so '25:30:00' yields 91800, past
			// midnight; minutes and seconds must be 0 to 59.
			if (h < 0 || m < 0 || s < 0 || m > 59 || s > 59) {
				return null;
			}

			// Conversione dal formato a 12 ore
			if (am != null) {
				// In 12-hour form the hour must be 1 to 12. PM adds 12 except for 12 PM, and 12 AM
				// becomes 0, so '12:30:00 AM' gives 1800.
				if (h > 12 || h == 0) {
					return null;
				}
				if (!am && h != 12) {
					h += 12;
				} else if (am && h == 12) {
					h = 0;
				}
			}

			return h*3600 + m*60 + s;
		} catch (Exception e) {
			return null;
		}
	}

	private void aggiornaOrigini(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.ORIGINI, valore);
		this.datiConvertiti.setOrigini(convertiListaLocalita(valore));
	}

	private void aggiornaDestinazioni(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.DESTINAZIONI, valore);
		this.datiConvertiti.setDestinazioni(convertiListaLocalita(valore));
	}

	/**
	 * Turns comma-separated locality names into ids. (ALL) gives an empty list, meaning no filter;
	 * an unknown trimmed name, a missing name map or an empty result gives null. Repeated names
	 * collapse to one id, and valore must not be null.
	 */
	private List<Integer> convertiListaLocalita(String valore) {
		List<Integer> lista = new LinkedList<>();
		if (valore.equals(TUTTE)) {
			return lista;
		}

		String[] arrLocalita = valore.split(",");

		Map<String,Integer> mapNomi = this.io.getInfrastruttura().getMapNomiLocalita(this.tipoCodice.getID());
		if (mapNomi != null) {
			for (String loc : arrLocalita) {
				if (!mapNomi.containsKey(loc.trim())) {
					return null;
				}

				if (!lista.contains(mapNomi.get(loc.trim()))) {
					lista.add(mapNomi.get(loc.trim()));
				}
			}
		}

		if (lista.isEmpty()) {
			return null;
		} else {
			return lista;
		}
	}

	/**
	 * Exact, case-sensitive match; any other text leaves null, so isTipoPuntiValido fails.
	 */
	private void aggiornaTipoPunti(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.TIPO_PUNTI, valore);
		if (valore == null) {
			this.datiConvertiti.setTipoPunti(null);
			return;
		}

		switch (valore) {
			case STOP_DESTINATION:
				this.datiConvertiti.setTipoPunti(TipoPunti.DEST);
				return;

			case STOP_ALL_STOPS:
				this.datiConvertiti.setTipoPunti(TipoPunti.ALLSTOPS);
				return;

			case STOP_ALL_OCP:
				this.datiConvertiti.setTipoPunti(TipoPunti.ALLOCP);
				return;

			default:
				break;
		}

		this.datiConvertiti.setTipoPunti(null);
	}
	
	/**
	 * Exact, case-sensitive match; any other text leaves null, so isOrdineValido fails.
	 */
	private void aggiornaOrdine(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.ORDINE, valore);
		if (valore == null) {
			this.datiConvertiti.setTipoOrdinamento(null);
			return;
		}
		
		switch (valore) {
		case ORDER_ORIGIN:
			this.datiConvertiti.setTipoOrdinamento(TipoOrdinamento.ORIGIN);
			return;
			
		case ORDER_DESTINATION:
			this.datiConvertiti.setTipoOrdinamento(TipoOrdinamento.DESTINATION);
			return;
			
		case ORDER_REF_ORIGIN:
			this.datiConvertiti.setTipoOrdinamento(TipoOrdinamento.REF_ORIGIN);
			return;
			
		case ORDER_REF_DESTINATION:
			this.datiConvertiti.setTipoOrdinamento(TipoOrdinamento.REF_DESTINATION);
			return;
			
		default:
			break;
		}
		
		this.datiConvertiti.setTipoOrdinamento(null);
	}

	/**
	 * Exact, case-sensitive match; any other text leaves null, so isRequisitoStazioniValido fails.
	 */
	private void aggiornaRequisitoStazioni(String valore) {
		this.datiGrezzi.put(TipoDatoCreaListe.REQ_FERMATE, valore);
		if (valore == null) {
			this.datiConvertiti.setRequisitoFermate(null);
			return;
		}
		
		switch (valore) {
			case STOP_REQ_PASS:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.PASS);
				return;
				
			case STOP_REQ_NONE:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.NONE);
				return;
				
			case STOP_REQ_BOTH:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.BOTH);
				return;
				
			case STOP_REQ_DIRECT:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.DIRECT);
				return;
				
			case STOP_REQ_START:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.START);
				return;
				
			case STOP_REQ_END:
				this.datiConvertiti.setRequisitoFermate(TipoRequisitoFermate.END);
				return;
				
			default:
				break;
		}
		
		this.datiConvertiti.setRequisitoFermate(null);
	}

	/**
	 * A folder is required only in sim mode; otherwise any value, even null, passes.
	 */
	boolean isCartellaValida(boolean isSimMode) {
		return (!isSimMode || (this.datiConvertiti.getCartella() != null && !this.datiConvertiti.getCartella().isEmpty()));
	}

	/**
	 * A bundle is required only in sim mode; otherwise any value, even null, passes.
	 */
	boolean isBundleValido(boolean isSimMode) {
		return (!isSimMode || (this.datiConvertiti.getBundle() != null && !this.datiConvertiti.getBundle().isEmpty()));
	}

	/**
	 * An empty parsed list, from empty input or any malformed date, is invalid; a null list counts
	 * as valid.
	 */
	boolean isDataValido() {
		return (this.datiConvertiti.getGiornate() == null || !this.datiConvertiti.getGiornate().isEmpty());
	}

	boolean isCategorieValido() {
		return this.datiConvertiti.getCategorie() != null;
	}

	boolean isServiceCodeValido() {
		return this.datiConvertiti.getServiceCodes() != null;
	}

	boolean isGestoriValido() {
		return this.datiConvertiti.getGestori() != null;
	}

	boolean isLineeValido() {
		return this.datiConvertiti.getLinee() != null;
	}

	/**
	 * Valid when resolved and specific, or when both references are (ALL); (ALL) here together
	 * with a specific destination is rejected.
	 */
	boolean isRiferimentoOrigineValido() {
		return this.datiConvertiti.getRiferimentoOrigine() != null
				&& (!this.datiConvertiti.isAnyRiferimentoOrigine()
					|| (this.datiConvertiti.isAnyRiferimentoOrigine() && this.datiConvertiti.isAnyRiferimentoDestinazione()));
	}

	/**
	 * Mirrors the origin check: (ALL) is accepted only when the origin reference is (ALL) too.
	 */
	boolean isRiferimentoDestinazioneValido() {
		return this.datiConvertiti.getRiferimentoDestinazione() != null
				&& (!this.datiConvertiti.isAnyRiferimentoDestinazione()
					|| (this.datiConvertiti.isAnyRiferimentoOrigine() && this.datiConvertiti.isAnyRiferimentoDestinazione()));
	}

	boolean isRiferimentoInizioValido() {
		return this.datiConvertiti.getRiferimentoInizio() != null;
	}

	boolean isRiferimentoFineValido() {
		return this.datiConvertiti.getRiferimentoFine() != null;
	}

	boolean isOriginiValido() {
		return this.datiConvertiti.getOrigini() != null;
	}

	boolean isDestinazioniValido() {
		return this.datiConvertiti.getDestinazioni() != null;
	}

	boolean isTipoPuntiValido() {
		return this.datiConvertiti.getTipoPunti() != null;
	}
	
	boolean isOrdineValido() {
		return this.datiConvertiti.getTipoOrdinamento() != null;
	}

	boolean isViaStazioneValido() {
		return this.datiConvertiti.getViaStazione() != null;
	}

	boolean isRequisitoStazioniValido() {
		return this.datiConvertiti.getTipoRequisitoFermate() != null;
	}

	/**
	 * Used on one character at a time to find where the digits end; a lone '-' or '+' does not
	 * parse and counts as a non-digit.
	 */
	private boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Rebuilds both lists from the parsed settings and returns true on completion. Every parsed
	 * value it reads must be non-null, since each is iterated, unboxed or switched on, so callers
	 * check validity first. Train filters run in order, and a failed one moves on to the next
	 * train.
	 */
	boolean calcolaTreniEStazioni() {
		// Maps sort time to trains. The TreeMap yields ascending times, while trains sharing a
		// time sit in a HashSet and have no fixed relative order.
		Map<Integer,Set<IDTreno>> treniFiltrati = new TreeMap<>();
		// A train accepted once is not considered again for later days or offsets, so it appears
		// only once, under its first accepted sort time.
		Set<IDTreno> idTrenoSet = new HashSet<>();
		this.listaStazioni.clear();

		// Counts the extra days the window reaches past midnight: an end of 93600 gives 1.
		int giorniAggiuntivi = this.datiConvertiti.getRiferimentoFine() / 86400;
		for (int giornata : this.datiConvertiti.getGiornate()) {

			// Each selected day also scans the day before it and the extra days, and
			// timeCorrection moves times into the selected day's frame. For day 5 scanned as day 4
			// the shift is -86400, so a time of 90000 on day 4 counts as 3600.
			for (int gg=Math.max(giornata-1,0); gg<=(giornata+giorniAggiuntivi); gg++) {
				int timeCorrection = (gg - giornata)*86400;

				prossimoTreno:
				for (IDTreno idTreno : this.io.getTreni().getListaIDTreni()) {
					// controllo che la giornata sia nell'intervallo
					if (gg >= this.io.getDatiScenario().durata) {
						continue;
					}

					/*
					 * The requested periodic day shall be in the
					 * range of periodicity of the train
					 */
					List<Integer> passaggiCambioPeriodicita = new ArrayList<>();
					// Keeps the periodicity change passages whose part of the route runs on day
					// gg.
					for (int passaggio : this.io.getViste().getPassaggiCambioPeriodicita(idTreno)) {
						if (this.io.getViste().circolaNellaGiornata(idTreno, gg, passaggio)) {
							passaggiCambioPeriodicita.add(passaggio);
						}
					}
					// A train with no part running that day, or an inactive train, is skipped.
					if (	passaggiCambioPeriodicita.isEmpty() ||
							!this.io.getTreni().isTrenoAttivo(idTreno)) {
						continue;
					}

					if (idTrenoSet.contains(idTreno)) {
						continue;
					}

					// Controllo che la collezione sia attiva
					int idColl = this.io.getTreni().getCollezioneTreno(idTreno);
					if (	!this.io.getRotabili().mapCollezioni().containsKey(idColl) ||
							!this.io.getRotabili().mapCollezioni().get(idColl).attivo) {
						continue;
					}

					// skip tutte le categorie diverse da quelle selezionate
					if (!this.datiConvertiti.getCategorie().isEmpty()) {
						// With a category filter set, a train without a category never passes.
						Integer idCat = this.io.getTreni().getCategoriaTreno(idTreno);
						if (	idCat == null ||
								!this.datiConvertiti.getCategorie().contains(idCat)) {
							continue;
						}
					}

					// Skip tutti i treni senza Service Property compatibile
					if (!this.datiConvertiti.getServiceCodes().isEmpty()) {
						// A train passes when any arc of its full route, not only the running
						// part, has a service code matching one of the globs.
						boolean found = false;
						for (String sc : this.datiConvertiti.getServiceCodes()) {
							Pattern p = Glob.createPatternFromGlob(sc);
							for (DatiPercorsoLocalita dpl : this.io.getTreni().getPercorso(idTreno)) {
								if (	dpl.datiPercorsoArco != null &&
										dpl.datiPercorsoArco.getServiceCode() != null &&
										p.matcher(dpl.datiPercorsoArco.getServiceCode()).matches()) {
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}

						if (!found) {
							continue;
						}
					}

					// skip i treni di TOC diversi da quelli selezionati
					if (!this.datiConvertiti.getGestori().isEmpty() &&
							(this.io.getTreni().getGestoreTreno(idTreno) == null ||
							!this.datiConvertiti.getGestori().contains(this.io.getTreni().getGestoreTreno(idTreno)))) {
						// Reached when an operator filter is set and the train has no operator or
						// an unlisted one.
						continue;
					}

					/*
					 * Get the Origin and Destination of the Train
					 * for the defined periodic day
					 */
					int daPassaggio = passaggiCambioPeriodicita.iterator().next();
					// The running part starts at the first kept periodicity passage; passage
					// numbers are 1-based positions in the full route.
					LinkedList<DatiPercorsoLocalita> dplListCompleta = this.io.getTreni().getPercorso(idTreno);
					List<DatiPeriodicitaTreno> ldpl = this.io.getTreni().getPeriodicitaTreno(idTreno);
					boolean prossimo = false;
					int aPassaggio = 0;
					// aPassaggio becomes the start passage of the periodicity entry that follows
					// the last kept one, or 0 when the last entry itself is kept. With entries
					// starting at 1, 5 and 9 and only 5 kept, aPassaggio is 9.
					for (DatiPeriodicitaTreno dpl : ldpl) {
						if (prossimo) {
							aPassaggio = dpl.daPassaggio;
						}
						prossimo = passaggiCambioPeriodicita.contains(dpl.daPassaggio);
						if (prossimo) {
							aPassaggio = 0;
						}
					}
					// 0 means the part runs to the end of the route.
					if (aPassaggio == 0) {
						aPassaggio = dplListCompleta.size();
					}
					// subList(daPassaggio-1, aPassaggio) covers passages daPassaggio to aPassaggio
					// inclusive; in the example that is passages 5 to 9, with passage 9 shared by
					// the next part.
					LinkedList<DatiPercorsoLocalita> dplList = new LinkedList<>(dplListCompleta.subList(daPassaggio-1, aPassaggio));

					// skip i treni che non si trovano negli orari di riferimento, sulle origini, sulle destinazioni o sulle linee selezionate
					DatiPercorsoLocalita dplInizio = null;
					DatiPercorsoLocalita dplFine = null;
					// With (ALL) on either reference, a train passes when some location on the
					// running part has an arrival or departure inside the window while on an
					// allowed line. dplInizio and dplFine stay null, so stop requirements are
					// skipped and the reference sort orders fall back to the ends of the part.
					if (	this.datiConvertiti.isAnyRiferimentoOrigine() ||
							this.datiConvertiti.isAnyRiferimentoDestinazione()) {
						List<Integer> linee = this.datiConvertiti.getLinee();
						boolean isOkTempoLinea = false;
						Integer idLinea = null;
						// idLinea carries the line of the last arc seen, so an arrival is judged
						// with the line of the preceding arc. At the first location it is null,
						// and only an empty line filter lets that arrival count.
						for (DatiPercorsoLocalita dpl : dplList) {
							if (	(linee.isEmpty() || linee.contains(idLinea)) &&
									isOrarioCompresoTra(sum(dpl.oraArrivo, timeCorrection), this.datiConvertiti.getRiferimentoInizio(), this.datiConvertiti.getRiferimentoFine())) {
								isOkTempoLinea = true;
								break;
							} else if (dpl.datiPercorsoArco != null) {
								DatiArco da = this.io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco);
								idLinea = da.idLinea;
								if (	(linee.isEmpty() || linee.contains(idLinea)) &&
										isOrarioCompresoTra(sum(dpl.oraPartenza, timeCorrection), this.datiConvertiti.getRiferimentoInizio(), this.datiConvertiti.getRiferimentoFine())) {
									isOkTempoLinea = true;
									break;
								}
							}
						}

						if (!isOkTempoLinea) {
							continue;
						}
					} else {
						// With both references specific, the scan looks for a stretch from the
						// origin reference to the destination reference that falls in the time
						// window and, when a line filter is set, stays on the listed lines.
						Integer inizio = null;
						List<Integer> linee = this.datiConvertiti.getLinee();

						// Flag boolean, se è vero significa che ha trovato una tratta fuori dalle linee selezionate
						boolean trovataTrattaFuoriLinea = false;
						// Lines used since the origin, compared with the filter size in AND mode.
						Set<Integer> lineeTrattaTrovate = new HashSet<>();
						boolean isOkTempo = false;
						scansioneTratta:
						for (DatiPercorsoLocalita dpl : dplList) {
							// Se ho raggiunto il punto di riferimento origine, imposto l'orario di riferimento dentro il quale deve passare il treno
							if (	this.datiConvertiti.getRiferimentoOrigine().equals(dpl.idLocalita) ||
									 this.datiConvertiti.getRiferimentoOrigine().equals(-1)) {
								// A pass through the origin that has a departure restarts the
								// stretch there and clears the out-of-line flag; a pass without a
								// departure leaves the current stretch alone.
								if (dpl.oraPartenza != null) {
									if (dpl.oraPartenza + timeCorrection <= this.datiConvertiti.getRiferimentoFine()) {
										inizio = sum(dpl.oraPartenza, timeCorrection);
										dplInizio = dpl;
										trovataTrattaFuoriLinea = false;
									} else {
										// A departure from the origin after the window end drops
										// the train, without looking at later passes.
										continue prossimoTreno;
									}
								}
							}

							// In assenza di un orario di riferimento di partenza non controllo subito il passaggio
							if (inizio == null) {
								// Locations before the first origin pass are ignored.
								continue;
							}

							/*
							 * Finché non raggiungo la destinazione registro
							 * le linee percorse e se la tratta esce da quelle selezionate
							 */
							if (	dpl.datiPercorsoArco != null &&
									(!this.datiConvertiti.getRiferimentoDestinazione().equals(dpl.idLocalita))) {
								// Lines are recorded for every arc from the origin up to, but not
								// including, the destination; one off-list arc flags the stretch.
								DatiArco da = this.io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco);
								if (!linee.isEmpty()) {
									if (da != null && da.idLinea != null && !linee.contains(da.idLinea)) {
										trovataTrattaFuoriLinea = true;
									} else {
										lineeTrattaTrovate.add(da.idLinea);
									}
								}
							}

							// Se l'arrivo o la partenza di riferimento cadono nell'intervallo, l'orario è valido
							if (	!isOkTempo &&
									(isOrarioCompresoTra(sum(dpl.oraArrivo, timeCorrection), this.datiConvertiti.getRiferimentoInizio(), this.datiConvertiti.getRiferimentoFine()) ||
									isOrarioCompresoTra(inizio, this.datiConvertiti.getRiferimentoInizio(), this.datiConvertiti.getRiferimentoFine()))) {
								// The time condition is met once any arrival from the origin on,
								// or the origin departure itself, falls in the window; it is not
								// reset when a stretch is discarded.
								isOkTempo = true;
							}

							/*
							 * Se ho raggiunto il punto di riferimento
							 * destinazione con un orario compreso tra i due
							 * valori di riferimento, controllo se ha passato fuori tratta
							 * nel caso in cui il flag resetto tutto e riparto a cercare
							 */
							if (	!isOkTempo ||
									(!this.datiConvertiti.getRiferimentoDestinazione().equals(dpl.idLocalita))) {
								// Only the destination location, with the time condition met, can
								// close the stretch.
								continue;
							}

							// AND-mode example: a filter of lines A and B with only A found gives
							// 1 against 2, so this stretch fails.
							boolean isOkLinea = true;
							if (trovataTrattaFuoriLinea) {
								isOkLinea = false;
							} else if (this.datiConvertiti.isModalitaLineeAnd()) {
								if (lineeTrattaTrovate.size() != this.datiConvertiti.getLinee().size()) {
									isOkLinea = false;
								}
							}

							// A failed stretch is dropped, and the scan goes on looking for a
							// later origin pass.
							if (!isOkLinea) {
								trovataTrattaFuoriLinea = false;
								lineeTrattaTrovate.clear();
								inizio = null;
								continue;
							}

							dplFine = dpl;
							break scansioneTratta;
						}

						// Without a closed stretch the train is skipped.
						if (	!isOkTempo ||
								dplFine == null) {
							continue;
						}
					}

					// skip i treni passanti da stazioni diverse da quelle richieste
					if (!this.datiConvertiti.getViaStazione().isEmpty()) {
						// Any one listed via station on the running part is enough.
						boolean trovato = false;
						for (DatiPercorsoLocalita dpl : dplList) {
							if (this.datiConvertiti.getViaStazione().contains(dpl.idLocalita)) {
								trovato = true;
								break;
							}
						}

						if (!trovato) {
							continue;
						}
					}

					// skip i treni le cui fermate non rispettano le condizioni di vincolo
					if (	dplInizio != null &&
							dplFine != null) {
						// Applies only when both reference locations were found. PASS needs both
						// to be pass-throughs, BOTH needs both to be non-pass-throughs, START and
						// END each check one end, and NONE checks nothing. The setting must be
						// non-null here.
						switch (this.datiConvertiti.getTipoRequisitoFermate()) {
						case PASS:
							if (	dplInizio.tipoPassaggio != TipoPassaggio.TRANSITO ||
									dplFine.tipoPassaggio != TipoPassaggio.TRANSITO) {
								continue prossimoTreno;
							}
							break;
							
						case BOTH:
							if (	dplInizio.tipoPassaggio == TipoPassaggio.TRANSITO ||
									dplFine.tipoPassaggio == TipoPassaggio.TRANSITO) {
								continue prossimoTreno;
							}
							break;
							
						// DIRECT also needs the origin reference to come before the destination
						// reference.
						case DIRECT:
							if (	dplInizio.tipoPassaggio == TipoPassaggio.TRANSITO ||
									dplFine.tipoPassaggio == TipoPassaggio.TRANSITO ||
									dplInizio.passaggio >= dplFine.passaggio) {
								continue prossimoTreno;
							}
							
							boolean isOk = true;
							// DIRECT requires every location strictly between the two reference
							// points to be a pass-through; passage p is read from the full route at
							// index p-1.
							for (int p=dplInizio.passaggio+1; p<dplFine.passaggio; p++) {
								if (dplListCompleta.get(p-1).tipoPassaggio != TipoPassaggio.TRANSITO) {
									isOk = false;
									break;
								}
							}
							if (!isOk) {
								continue prossimoTreno;
							}
							
							break;
							
						case START:
							if (	dplInizio.tipoPassaggio == TipoPassaggio.TRANSITO) {
								continue prossimoTreno;
							}
							break;
							
						case END:
							if (dplFine.tipoPassaggio == TipoPassaggio.TRANSITO) {
								continue prossimoTreno;
							}
							break;
							
						default:
							break;
						}
					}

					// skip i treni le cui origini o destinazioni non sono nelle liste di origini o destinazioni selezionate
					if (	(	!this.datiConvertiti.getOrigini().isEmpty() &&
								!this.datiConvertiti.getOrigini().contains(dplList.getFirst().idLocalita)) ||
							(	!this.datiConvertiti.getDestinazioni().isEmpty() &&
							 	!this.datiConvertiti.getDestinazioni().contains(dplList.getLast().idLocalita))) {
						// Origins and destinations are compared with the first and last location
						// of the running part, not with the reference points; an empty list means
						// no filter.
						continue;
					}
					
					// Sort time, shifted like all other times. ORIGIN uses the first departure and
					// DESTINATION the last arrival of the running part, while the reference orders
					// use the reference points when they were found. The chosen time is unboxed,
					// so it must be present.
					Integer orarioOrdinamento = null;
					switch (this.datiConvertiti.getTipoOrdinamento()) {
					case ORIGIN:
						orarioOrdinamento = dplList.getFirst().oraPartenza + timeCorrection;
						break;
						
					case DESTINATION:
						orarioOrdinamento = dplList.getLast().oraArrivo + timeCorrection;
						break;
						
					case REF_ORIGIN:
						if (dplInizio != null) {
							orarioOrdinamento = dplInizio.oraPartenza + timeCorrection;
						} else {
							orarioOrdinamento = dplList.getFirst().oraPartenza + timeCorrection;
						}
						break;
						
					case REF_DESTINATION:
						if (dplFine != null) {
							orarioOrdinamento = dplFine.oraArrivo + timeCorrection;
						} else {
							orarioOrdinamento = dplList.getLast().oraArrivo + timeCorrection;							
						}
						break;
						
					default:
						break;
					}
					
					// Trains with the same sort time share one bucket.
					if (!treniFiltrati.containsKey(orarioOrdinamento)) {
						treniFiltrati.put(orarioOrdinamento, new HashSet<>());
					}
					treniFiltrati.get(orarioOrdinamento).add(idTreno);
					idTrenoSet.add(idTreno);

					// DEST adds only the last location of the running part, ALLOCP adds every
					// location, and ALLSTOPS adds only stops, departures and arrivals. Each id is
					// added once, in the order first met.
					switch (this.datiConvertiti.getTipoPunti()) {
					case DEST:
						addStazioneAListaSenzaDuplicati((dplList.getLast().idLocalita));
						break;
						
					default:
						for (DatiPercorsoLocalita dpl : dplList) {
							if (	this.datiConvertiti.getTipoPunti().equals(TipoPunti.ALLOCP) ||
									dpl.tipoPassaggio.isFermata() ||
									dpl.tipoPassaggio.isPartenza() ||
									dpl.tipoPassaggio.isArrivo()) {
								addStazioneAListaSenzaDuplicati(dpl.idLocalita);
							}
						}
						break;
					}
				}
			}
		}

		// Flattening the TreeMap gives listaTreni in ascending sort time.
		this.listaTreni.clear();
		for (Integer orario : treniFiltrati.keySet()) {
			for (IDTreno idTreno : treniFiltrati.get(orario)) {
				this.listaTreni.add(idTreno);
			}
		}

		// retainAll keeps listaStazioni in its own order and only drops ids absent from the merged
		// route order of the accepted trains' full routes.
		List<Integer> listaStazioniToRetain = getOrdinePuntiTreni(this.listaTreni);
		this.listaStazioni.retainAll(listaStazioniToRetain);

		return true;
	}

	/**
	 * Null-propagating addition, so a missing time stays missing after the day shift.
	 */
	private Integer sum(Integer a, Integer b) {
		if (a == null || b == null) {
			return null;
		} else {
			return a+b;
		}
	}

	/**
	 * Bounds are inclusive; a null bound is open, and a null time is never in range.
	 */
	private boolean isOrarioCompresoTra(Integer orario, Integer lowerBound, Integer upperBound) {
		if (orario == null) {
			return false;
		}
		if (lowerBound != null && orario < lowerBound) {
			return false;
		}
		if (upperBound != null && orario > upperBound) {
			return false;
		}

		return true;
	}

	/**
	 * Restituisce la lista di passaggi soddisfatti del treno
	 * @param idt idTreno
	 * @return lista di numeri di passaggio soddisfatti dal treno
	 */
	public List<Integer> getPassaggiSoddisfattiTreno(IDTreno idt) {
		List<Integer> listPassaggi = new ArrayList<>();

		// Without a parsed point type, no passages count.
		if (this.datiConvertiti.getTipoPunti() == null) {
			return listPassaggi;
		}
		
		for (DatiPercorsoLocalita dpl : this.io.getTreni().getPercorso(idt)) {
			switch (this.datiConvertiti.getTipoPunti()) {
			case DEST:
				// Here DEST counts every ARRIVO passage over the whole route, unlike
				// calcolaTreniEStazioni, which uses the last location of the running part.
				if (dpl.tipoPassaggio == TipoPassaggio.ARRIVO) {
					listPassaggi.add(dpl.passaggio);
				}
				break;
				
			case ALLOCP:
				listPassaggi.add(dpl.passaggio);
				break;
				
			case ALLSTOPS:
				// ALLSTOPS keeps every passage that is not a pass-through.
				if (!dpl.tipoPassaggio.isTransito()) {
					listPassaggi.add(dpl.passaggio);
				}
				break;
				
			default:
				break;
			}
		}
		return listPassaggi;
	}

	/**
	 * Restituisce il tipo di codice utilizzato per gestire le liste di treni
	 * @return IDatiTipoCodice
	 */
	public IDatiTipoCodice getTipoCodice() {
		return this.tipoCodice;
	}

	/**
	 * Data una serie di treni restituisce la lista ordinata dei punti toccati da tali treni
	 *
	 * L'ordine viene generato sulla base dei passaggi delle stazioni lungo i percorsi
	 * fornendo un ordine tale che per ciascun treno le stazioni che da esso vengono toccate
	 * figurano in una lista ordinata sistematicamente.
	 *
	 * In caso di punti non compatibili tra due treni l'ordine sarà definito in base
	 * ai punti comuni fissati dal primo treno della lista
	 *
	 * @param treni collezione di treni da ordinare
	 * @return lista di idLocalita
	 */
	private List<Integer> getOrdinePuntiTreni(Collection<IDTreno> treni) {
		// Each train's full route is merged into puntiOrdinati. Locations before the first already
		// known one are inserted in front of it, and the rest of the route is processed the same
		// way; a remainder with no known location is appended. For example, known [A,B,C] and
		// route [X,B,Y,C,Z] give [A,X,B,Y,C,Z].
		List<Integer> puntiOrdinati = new LinkedList<>();

		for (IDTreno idt : treni) {
			List<Integer> puntiTreni = new LinkedList<>();
			List<DatiPercorsoLocalita> dplList = this.io.getTreni().getPercorso(idt);
			for (DatiPercorsoLocalita dpl : dplList) {
				puntiTreni.add(dpl.idLocalita);
			}

			// Each round removes at least one location, so the loop ends.
			while (!puntiTreni.isEmpty()) {
				Integer primoComune = null;
				List<Integer> precedenti = new LinkedList<>();
				for (Integer idLoc : puntiTreni) {
					if (puntiOrdinati.contains(idLoc)) {
						primoComune = idLoc;
						break;
					} else {
						precedenti.add(idLoc);
					}
				}

				if (primoComune == null) {
					puntiOrdinati.addAll(puntiTreni);
					puntiTreni.clear();
				} else {
					int indiceInserimento = puntiOrdinati.indexOf(primoComune);
					// Inserting from last to first at one index keeps the locations in route order
					// in front of the common point.
					for (int i=precedenti.size()-1; i>=0; i--) {
						puntiOrdinati.add(indiceInserimento, precedenti.get(i));
					}
					// removeAll drops every occurrence, so a location repeated on the route is
					// handled once.
					puntiTreni.removeAll(precedenti);
					puntiTreni.remove(primoComune);
				}
			}
		}

		return puntiOrdinati;
	}

	/**
	 * Linear contains check; the order of first insertion is kept.
	 */
	private void addStazioneAListaSenzaDuplicati(int idLoc) {
		if (!this.listaStazioni.contains(idLoc)) {
			listaStazioni.add(idLoc);
		}
	}
	
	/**
	 * Assigns new lists, so lists obtained earlier from getTrainsList or getStationsList keep
	 * their old contents.
	 */
	void resettaTreniEStazioni() {
		this.listaStazioni = new LinkedList<>();
		this.listaTreni = new LinkedList<>();
	}

	/**
	 * Returns the live list; changes made by the caller alter this object's state.
	 */
	List<IDTreno> getTrainsList() {
		return this.listaTreni;
	}
	
	List<Integer> getStationsList() {
		return this.listaStazioni;
	}
	
	Integer getIDLocalitaRiferimentoOrigine() {
		if (this.datiConvertiti == null) {
			return null;
		}
		return this.datiConvertiti.getRiferimentoOrigine();
	}
	
	Integer getIDLocalitaRiferimentoDestinazione() {
		if (this.datiConvertiti == null) {
			return null;
		}
		return this.datiConvertiti.getRiferimentoDestinazione();
	}

	boolean isSelected() {
		return this.datiConvertiti.isSelected();
	}

	/**
	 * True only for the two ORDINE texts that sort by the ends of the running part, not for the
	 * reference orders; null gives false.
	 */
	static boolean isOriginDestination(String str) {
		return (	str != null &&
				 	(str.equals(ORDER_ORIGIN) ||
				 	 str.equals(ORDER_DESTINATION)));
	}
}
