/*
 * Reads a scenario-comparison XML file through SAX callbacks, filling one
 * ImpostazioniConfrontoScenari and a list of DatiConfronto1, one per scenario. startDocument
 * resets all state, so one instance can parse several files in turn. Elements inside impostazioni
 * fill the settings: list elements choose which settings set is current, and each following entry
 * adds its value to that set. Outside impostazioni, the flags isTreno and isScenari track nesting
 * treno > scenari > scenario. Each scenario element opens a DatiConfronto1, its numeroTreno
 * children add train ids to it, and endElement appends it to datiConfronto.
 */
package com.cymelia.circolato;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ConfrontoScenariFileReader extends DefaultHandler {
	/**
	 * Nesting flags that tell startElement which branch applies; endElement clears them.
	 */
	private boolean isTreno, isScenari, isImpostazioni;
	/**
	 * Scenario being built; it is non-null only between a scenario start and its end.
	 */
	private DatiConfronto1 dc1;
	protected ImpostazioniConfrontoScenari impostazioni;
	protected LinkedList<DatiConfronto1> datiConfronto;
	/**
	 * Settings set that the next entry elements are added to, chosen by the last list element
	 * seen.
	 */
	private Set<String> setCorrente;

	public void startDocument() {
		isTreno = false;
		isScenari = false;
		isImpostazioni = false;
		dc1 = null;
		datiConfronto = new LinkedList<>();
		impostazioni = new ImpostazioniConfrontoScenari();
	}

	public void startElement(String uri, String localName, String name, Attributes attr) {
		// The flag is set before the branch below, so the impostazioni element itself is handled
		// as settings.
		if (name.equals("impostazioni"))
			isImpostazioni = true;
		if (isImpostazioni) {
			switch (name) {
			case "impostazioni":
				impostazioni.tipoCodice = attr.getValue("tipoCodice");
				// These attributes are required: a missing or non-numeric value makes parseInt
				// throw NumberFormatException.
				impostazioni.indiceTipoAnalisi = Integer.parseInt(attr.getValue("indiceTipoAnalisi"));
				impostazioni.indiceTipoStatistica = Integer.parseInt(attr.getValue("indiceTipoStatistica"));


				Boolean isTitoloCorridoioNome = parseBoolean(attr.getValue("isTitoloCorridoioNome"));
				Boolean isTitoloCorridoioStandard = parseBoolean(attr.getValue("isTitoloCorridoioStandard"));
				Boolean isTitoloCorridoioCustom = parseBoolean(attr.getValue("isTitoloCorridoioCustom"));
				String titoloCorridoioCustom = attr.getValue("titoloCorridoioCustom");
				
				// If any of the three title flags is missing or not exactly "true" or "false", all
				// three fall back to the name-based title.
				if (isTitoloCorridoioNome == null || isTitoloCorridoioStandard == null || isTitoloCorridoioCustom == null) {
					isTitoloCorridoioNome = true;
					isTitoloCorridoioStandard = false;
					isTitoloCorridoioCustom = false;
				}
				if (titoloCorridoioCustom == null)
					titoloCorridoioCustom = "";

				impostazioni.isTitoloCorridoioNome = isTitoloCorridoioNome;
				impostazioni.isTitoloCorridoioStandard = isTitoloCorridoioStandard;
				impostazioni.isTitoloCorridoioCustom = isTitoloCorridoioCustom;
				impostazioni.titoloCorridoioCustom = titoloCorridoioCustom;
				
				impostazioni.minArrDelay = attr.getValue("minArrDelay");
				impostazioni.maxArrDelay = attr.getValue("maxArrDelay");
				impostazioni.localitaSelezionata = attr.getValue("localitaSelezionata");
				impostazioni.timeDivision = attr.getValue("timeDivision");
				impostazioni.begin = attr.getValue("begin");
				impostazioni.timeSpan = attr.getValue("timeSpan");
				// Boolean.parseBoolean gives false for a missing attribute, so these flags need
				// not be present.
				impostazioni.isArrival = Boolean.parseBoolean(attr.getValue("isArrival"));
				impostazioni.isDeparture = Boolean.parseBoolean(attr.getValue("isDeparture"));
				impostazioni.indicatoreI = attr.getValue("indicatoreI");
				impostazioni.indicatoriI = attr.getValue("indicatoriI");
				impostazioni.isMean = Boolean.parseBoolean(attr.getValue("isMean"));
				impostazioni.isNotNegativeMean = Boolean.parseBoolean(attr.getValue("isNotNegativeMean"));
				
				break;
			case "corridoiSelezionati":
				setCorrente = impostazioni.corridoiSelezionati;
				break;
				
			case "arriviSelezionati":
				setCorrente = impostazioni.arriviSelezionati;
				break;
				
			case "partenzeSelezionate":
				setCorrente = impostazioni.partenzeSelezionate;
				break;
				
			case "fermateSelezionate":
				setCorrente = impostazioni.fermateSelezionate;
				break;
				
			case "localitaSelezionate":
				setCorrente = impostazioni.localitaSelezionate;
				break;
			
			// An entry relies on an earlier list element having chosen setCorrente.
			case "entry":
				setCorrente.add(attr.getValue("value"));
				break;
			}
		} else {
			if (dc1 != null)
				if (name.equals("numeroTreno")) {
					String numeroTreno = null;
					for (int x = 0; x < attr.getLength(); x++) {
						if (attr.getQName(x).equals("id")) {
							numeroTreno = attr.getValue(x);
						}
					}
					if (numeroTreno != null)
						dc1.listTreni.add(numeroTreno);
				}
			if (isScenari)
				if (name.equals("scenario")) {
					dc1 = new DatiConfronto1();
					// This default applies when the scenario has no taglioCode attribute.
					dc1.taglioCode = Integer.MAX_VALUE;
					for (int x = 0; x < attr.getLength(); x++) {
						if (attr.getQName(x).equals("nomeScenario"))
							dc1.nomeScenario = attr.getValue(x);
						if (attr.getQName(x).equals("nomeFile"))
							dc1.nomeFile = attr.getValue(x);
						if (attr.getQName(x).equals("color"))
							dc1.color = new Color(Integer.parseInt(attr.getValue(x)), true);
						if (attr.getQName(x).equals("giornoInizio"))
							dc1.giornoInizio = Integer.parseInt(attr.getValue(x));
						if (attr.getQName(x).equals("giornoFine"))
							dc1.giornoFine = Integer.parseInt(attr.getValue(x));
						if (attr.getQName(x).equals("taglioCode"))
							dc1.taglioCode = Integer.parseInt(attr.getValue(x));
						if (attr.getQName(x).equals("oraInizio"))
							dc1.oraInizio = Integer.parseInt(attr.getValue(x));
						if (attr.getQName(x).equals("durata"))
							dc1.durata = Integer.parseInt(attr.getValue(x));
						if (attr.getQName(x).equals("selezioneGiornate")) {
							String selezioneGiornate = attr.getValue(x);
							dc1.giornateOK = new boolean[7];
							// Characters 0 to 6 each mark a day, where '1' means included; a
							// string shorter than 7 characters throws
							// StringIndexOutOfBoundsException.
							for (int y = 0; y < 7; y++)
								dc1.giornateOK[y] = (selezioneGiornate.charAt(y) == '1');
						}
					}
				}
			// These flags are set after the checks above, so a scenari or treno element never
			// counts as its own content.
			if (isTreno && name.equals("scenari"))
				isScenari = true;
			if (!isTreno && name.equals("treno"))
				isTreno = true;
		}
	}

	/**
	 * Unlike Boolean.parseBoolean, it tells a missing or unrecognised value (null) apart from an
	 * explicit "false".
	 */
	private static Boolean parseBoolean(String str) {
		if (str == null)
			return null;
		if (str.equals("true"))
			return true;
		if (str.equals("false"))
			return false;
		return null;
	}
	public void endElement(String uri, String localName, String name) {
		if (dc1 != null)
			if (name.equals("scenario")) {
				datiConfronto.add(dc1);
				dc1 = null;
			}
		if (name.equals("treno") && isTreno)
			isTreno = false;
		if (isScenari && name.equals("scenari"))
			isScenari = false;
		if (name.equals("impostazioni"))
			isImpostazioni = false;
	}
}
