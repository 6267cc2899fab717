/*
 * Writes a railML 1.0 timetable XML document for the trains listed in the export settings. It
 * streams SAX events through a TransformerHandler into a UTF-8 PrintWriter on the target file. The
 * static esporta builds the writer, starts the document and calls scriviRailml, which writes
 * operatingPeriods, then timetablePeriods, then trains, inside the railml/timetable elements.
 * scriviOperatingPeriods fills mapOccorrenzeServiceID with generated service ids, and
 * scriviComposizione later looks them up by the same bitmask string, so periods must be written
 * before trains. Data problems are added as events to ie.rme and the affected attribute or element
 * is left out; a SAX failure sets th to null, and esporta then returns false.
 */
package com.cymelia.railml;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Each instance writes a single export, because every field is tied to one
 * InformazioniEsportazione and one output file; instances are only made through esporta.
 */
public class RailMLWriter10 {

	private InterfacciaOrario interfacciaOrario;
	private RailMLExport.InformazioniEsportazione ie;
	private ResourceBundle testi;
	private SimpleDateFormat sdf;
	private MyTimeFormat stf;
	private PrintWriter out;
	private IDatiGestori gestori;
	private Map<Integer, DatiCollezione> mapCollezioni;
	private Map<Integer, DatiLinea> mapLinee;
	/**
	 * Next numeric suffix for each composition name, used to build a distinct compID every time
	 * the same composition is written again.
	 */
	private Map<String, Integer> mapNomiRotabiliAuto;
	private TransformerHandler th;
	/**
	 * Maps a single train's occurrence bitmask string, such as "0110", to its generated id
	 * "serv_N". It stays null when periodicities are not exported, and scriviComposizione checks
	 * for that.
	 */
	private Map<String, String> mapOccorrenzeServiceID;
	/**
	 * Pads hour, minute and second values to two digits for formatOra; for example 7 becomes "07".
	 */
	private DecimalFormat df = new DecimalFormat("00");

	/**
	 * Loads the localized message bundle and ends the process if the bundle is missing or its
	 * VersioneProgramma differs from TrenoMain.versioneProgramma. It then caches lookup maps from
	 * interfacciaOrario and sets up an indenting serializer that writes the XML declaration.
	 */
	private RailMLWriter10(InterfacciaOrario interfacciaOrario, RailMLExport.InformazioniEsportazione ie)
			throws Exception {
		this.interfacciaOrario = interfacciaOrario;
		this.ie = ie;
		try {
			testi = ResourceBundle.getBundle("com.cymelia.railml.testi", TrenoMain.lingua);
			if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
				System.exit(0);
			}
		} catch (MissingResourceException e) {
			System.exit(0);
		}
		this.stf = new MyTimeFormat("HH:mm:ss");
		this.sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The writer's UTF-8 charset matches the encoding the serializer declares below, so the
		// declaration agrees with the bytes written.
		this.out = new PrintWriter(ie.file, "UTF-8");
		gestori = interfacciaOrario.getDatiComuni().getGestori();
		mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
		mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
		mapNomiRotabiliAuto = new HashMap<>();
		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		th = tf.newTransformerHandler();
		Transformer serializer = th.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Output property of the JDK's built-in serializer that sets the indentation width; INDENT
		// on its own does not fix a width.
		serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		th.setResult(streamResult);
	}

	/**
	 * Funzione per esportare il file railML. Restituisce true con successo, false se
	 * ci sono stati problemi. Nel caso in cui sia stato impostato un report event set
	 * in ie, aggiunge lì gli errori.
	 */
	static boolean esporta(InterfacciaOrario interfacciaOrario, RailMLExport.InformazioniEsportazione ie) {
		// Builds the writer, starts the document and writes everything. The result depends on th
		// still being non-null, because scriviRailml and chiudi set it to null when a SAX event
		// fails.
		RailMLWriter10 rw10 = null;
		try {
			rw10 = new RailMLWriter10(interfacciaOrario, ie);
			rw10.th.startDocument();
			rw10.scriviRailml();
			rw10.out.close();
			return rw10.th != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// Closes the output even after a failure so the file handle is released.
				rw10.out.close();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Element order matters: operating periods come first because they fill the bitmask-to-id map
	 * that train compositions read. A SAXException at any step nulls th instead of propagating,
	 * which makes esporta return false.
	 */
	private void scriviRailml() {
		try {
			AttributesImpl atts = new AttributesImpl();
			String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
			th.comment(header.toCharArray(), 0, header.length());
			atts.clear();
			atts.addAttribute("", "", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
			atts.addAttribute("", "", "xsi:noNamespaceSchemaLocation", "CDATA", "timetable.xsd");
			th.startElement("", "", "railml", atts);
			atts.clear();
			atts.addAttribute("", "", "version", "CDATA", "1.0");
			th.startElement("", "", "timetable", atts);
			scriviOperatingPeriods();
			scriviTimetablePeriods();
			scriviTrains();
			th.endElement("", "", "timetable");
			th.endElement("", "", "railml");
			chiudi();
		} catch (SAXException ex) {
			th = null;
		}
	}
	
	/**
	 * Turns a day bitmask into a string of digits, one per day; for example {true, false, true}
	 * gives "101". An empty array gives an empty string.
	 */
	private String bitmaskToString(boolean[] bitmask) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bitmask.length; i++) {
			sb.append(bitmask[i] ? "1" : "0");
		}
		return sb.toString();
	}

	/**
	 * Only runs when periodicities are exported. Family trains contribute the service id of their
	 * family's first periodicity entry. Single trains contribute their own first entry's service
	 * id, or, when that id is null, a generated "serv_k" keyed by their bitmask. Duplicates
	 * collapse: trains with masks "1100", "1100" and "0011" produce serv_1 and serv_2. Trains with
	 * no periodicity entries contribute nothing.
	 */
	private void scriviOperatingPeriods() throws SAXException {
		if (!(ie.esportaPeriodicita)) {
			return;
		}
		Set<Integer> setServizi = new HashSet<>();
		// Created only here, so the map exists only when periodicities are exported.
		mapOccorrenzeServiceID = new HashMap<>();
		int k = 1;
		// La prima serie di servizi e' quella delle famiglie
		for (IDTreno idTreno : ie.setTreni) {
			if (idTreno.isTrenoSingolo()) {
				continue;
			}
			int idFamiglia = idTreno.getIDFamiglia();
			LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
			if (!ldpf.isEmpty()) {
				setServizi.add(ldpf.getFirst().idServizio);
			}
		}
		// La seconda serie di servizi e' quella dei treni base, ma solo se non sono parte di una famiglia
		for (IDTreno idTreno : ie.setTreni) {
			if (!idTreno.isTrenoSingolo()) {
				continue;
			}
			LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
			if (ldpt.isEmpty()) {
				continue;
			}
			if (ldpt.getFirst().idServizio != null) {
				setServizi.add(ldpt.getFirst().idServizio);
			} else {
				if (!mapOccorrenzeServiceID.containsKey(bitmaskToString(ldpt.getFirst().occorrenze))) {
					mapOccorrenzeServiceID.put(bitmaskToString(ldpt.getFirst().occorrenze), "serv_" + k++);
				}
			}
		}
		// A questo punto va esportata la periodicita' per i servizi richiesti
		if (!(setServizi.isEmpty() && mapOccorrenzeServiceID.isEmpty())) {
			AttributesImpl atts = new AttributesImpl();
			th.startElement("", "", "operatingPeriods", atts);
			for (int idServizio : setServizi) {
				atts.clear();
				IDatiPeriodicitaServizio dp = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio);
				atts.addAttribute("", "", "serviceID", "CDATA", String.valueOf(idServizio));
				atts.addAttribute("", "", "description", "CDATA", dp.getDescrizione());
				// Day indexes are turned into dates relative to the scenario's start date, so
				// start and end are written only when both bounds are set.
				if (dp.getDaGiorno() != null && dp.getAGiorno() != null) {
					atts.addAttribute("", "", "startDate", "CDATA", sdf.format(
							CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dp.getDaGiorno())));
					atts.addAttribute("", "", "endDate", "CDATA", sdf.format(
							CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dp.getAGiorno())));
				}
				// The bitmask covers the whole scenario period and takes national holidays into
				// account; the holiday collection is copied into a LinkedList for the calculator.
				boolean[] occorrenze = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(dp,
						ie.trenoBase.datiScenario, new LinkedList<>(interfacciaOrario.getPeriodicita().getFestivitaNazionali()));
				// A service without both bounds gets only an endDate, taken from the scenario's
				// end; no startDate is written for it.
				if (dp.getDaGiorno() == null || dp.getAGiorno() == null) {
					atts.addAttribute("", "", "endDate", "CDATA", sdf.format(ie.trenoBase.datiScenario.dataFine));
				}
				atts.addAttribute("", "", "bitMask", "CDATA", bitmaskToString(occorrenze));
				atts.addAttribute("", "", "timetablePeriodID", "CDATA", String.valueOf(ie.trenoBase.datiScenario.idScenario));
				th.startElement("", "", "service", atts);
				// Periodicita' per codice
				for (IDatiPeriodicitaCodice dpc : dp.getPeriodicitaCodici()) {
					atts.clear();
					String dayType;
					// Maps the holiday offset to a railML day type: null gives regularday, and -1,
					// 0, 1 and 2 give before, on, after and two days after a holiday. Any other
					// offset is reported and its operatingDay is not written.
					if (dpc.getOffsetPeriodicita() == null) {
						dayType = "regularday";
					} else {
						switch (dpc.getOffsetPeriodicita()) {
						case -1:
							dayType = "beforeholiday";
							break;
						case 0:
							dayType = "holiday";
							break;
						case 1:
							dayType = "afterholiday";
							break;
						case 2:
							dayType = "afterafterholiday";
							break;
						default:
							dayType = null;
							ie.rme.addEvent(MessageFormat.format(
									testi.getString("RailMLExport.railML10NonSupportaOffset"),
									dpc.getOffsetPeriodicita()));
							break;
						}
					}
					if (dayType != null) {
						atts.addAttribute("", "", "operatingCode", "CDATA", bitmaskToString(dpc.getCodice()));
						atts.addAttribute("", "", "dayType", "CDATA", dayType);
						th.startElement("", "", "operatingDay", atts);
						th.endElement("", "", "operatingDay");
					}
				}
				// Periodicita' speciale
				for (IDatiPeriodicitaSpeciale dps : dp.getPeriodicitaSpeciale()) {
					atts.clear();
					if (dps.includi()) {
						atts.addAttribute("", "", "type", "CDATA", "include");
					} else {
						atts.addAttribute("", "", "type", "CDATA", "exclude");
					}
					Date giornoInizio = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio,
							dps.getDaGiorno());
					Date giornoFine = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio,
							dps.getAGiorno());
					atts.addAttribute("", "", "date", "CDATA", sdf.format(giornoInizio));
					atts.addAttribute("", "", "from", "CDATA", sdf.format(giornoInizio));
					atts.addAttribute("", "", "until", "CDATA", sdf.format(giornoFine));
					th.startElement("", "", "special", atts);
					th.endElement("", "", "special");
				}
				th.endElement("", "", "service");
			}
			// Generated services carry only the scenario's date range and the bitmask, with no
			// description, timetablePeriodID or operating days. Their order follows HashMap
			// iteration, so it is not fixed.
			for (Map.Entry<String, String> e : mapOccorrenzeServiceID.entrySet()) {
				atts.clear();
				String bitmask = e.getKey();
				atts.addAttribute("", "", "serviceID", "CDATA", String.valueOf(e.getValue()));
				atts.addAttribute("", "", "startDate", "CDATA", sdf.format(ie.trenoBase.datiScenario.dataInizio));
				atts.addAttribute("", "", "endDate", "CDATA", sdf.format(ie.trenoBase.datiScenario.dataFine));
				atts.addAttribute("", "", "bitMask", "CDATA", bitmask);
				th.startElement("", "", "service", atts);
				th.endElement("", "", "service");
			}
			// National holidays are listed inside operatingPeriods, each date computed from the
			// scenario start plus the holiday's day index.
			Collection<DatiFestivitaNazionali> sdfn = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
			if (!sdfn.isEmpty()) {
				atts.clear();
				th.startElement("","", "holidays", atts);
				for (DatiFestivitaNazionali dfn : sdfn) {
					atts.clear();
					Date data = CalcoliDate.dataDaGiornata(ie.trenoBase.datiScenario.dataInizio, dfn.data);
					atts.addAttribute("", "", "holidayDate", "CDATA", sdf.format(data));
					atts.addAttribute("", "", "description", "CDATA", dfn.descrizione);
					th.startElement("","", "holiday", atts);
					th.endElement("","", "holiday");
				}
				th.endElement("","", "holidays");
			}
			th.endElement("", "", "operatingPeriods");
		}
	}

	/**
	 * Writes one train element per exported train. Trains are skipped when they are inactive, when
	 * their collection is inactive, when the family start index is negative, or when any locality
	 * on the route lacks a name. Single trains export their whole route; family members export
	 * only the passages from getDaPassaggioFamiglia up to, but not including,
	 * getAPassaggioFamiglia.
	 */
	private void scriviTrains() throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		for (IDTreno idTreno : ie.setTreni) {
			if (!interfacciaOrario.getTreni().isTrenoAttivo(idTreno)) {
				continue;
			}
			int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
			if (!mapCollezioni.get(idCollezione).attivo) {
				continue;
			}
			LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
			int minIndexPercorso = idTreno.isTrenoSingolo() ? 0 : interfacciaOrario.getTreni().getDaPassaggioFamiglia(idTreno);
			int maxIndexPercorso = idTreno.isTrenoSingolo() ? percorso.size() : interfacciaOrario.getTreni().getAPassaggioFamiglia(idTreno);
			// verificaPercorso checks every locality of the full route, not only the exported
			// range, so one unnamed locality anywhere drops the train.
			if ((minIndexPercorso < 0) || !verificaPercorso(idTreno, percorso)) {
				continue;
			}
			atts.clear();
			atts.addAttribute("", "", "trainID", "CDATA", String.valueOf(idTreno.getIDTreno()));
			atts.addAttribute("", "", "trainNumber", "CDATA", interfacciaOrario.getTreni().getNumeroTreno(idTreno));
			atts.addAttribute("", "", "type", "CDATA", "planned");
			// The kind attribute is written only when the category exists and has a description
			// for the chosen code type; otherwise an event is logged and the train is still
			// written without it.
			int idClassificaTreno = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
			IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idClassificaTreno);
			if (dct == null) {
				ie.rme.addEvent(MessageFormat.format(
						testi.getString("RailMLExport.classificaTrenoNonTrovata"),
						interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
			} else if (dct.getDescrizione(ie.tipoCodiceName) == null) {
				ie.rme.addEvent(MessageFormat.format(
						testi.getString("RailMLExport.classificaTrenoSenzaDescrizione"),
						interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
			} else {
				atts.addAttribute("", "", "kind", "CDATA", dct.getDescrizione(ie.tipoCodiceName));
			}
			if (!idTreno.isTrenoSingolo()) {
				atts.addAttribute("", "", "trainGroupID", "CDATA",
						String.valueOf(interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idTreno.getIDFamiglia())));
			}
			atts.addAttribute("", "", "timetablePeriodID", "CDATA", String.valueOf(ie.trenoBase.datiScenario.idScenario));
			th.startElement("", "", "train", atts);
			atts.clear();
			th.startElement("", "", "timetableentries", atts);
			// The composition is written only inside the first exported entry; the flag is cleared
			// at the end of each loop pass.
			boolean scriviComposizione = true;
			// The loop also stops if the index becomes negative, and it writes nothing when the
			// maximum index is not above the minimum.
			for (int indexPercorso = minIndexPercorso; indexPercorso < maxIndexPercorso && indexPercorso >= 0; indexPercorso++) {
				DatiPercorsoLocalita dpl = percorso.get(indexPercorso);
				atts.clear();
				atts.addAttribute("", "", "posID", "CDATA", interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ie.tipoCodiceName.getID()));
				if (dpl.oraArrivo != null) {
					atts.addAttribute("", "", "arrival", "CDATA", formatOra(dpl.oraArrivo));
				}
				if (dpl.oraPartenza != null) {
					atts.addAttribute("", "", "departure", "CDATA", formatOra(dpl.oraPartenza));
				}
				if (dpl.arrivoPubblicato != null) {
					atts.addAttribute("", "", "publishedArrival", "CDATA", formatOra(dpl.arrivoPubblicato));
				}
				if (dpl.partenzaPubblicata != null) {
					atts.addAttribute("", "", "publishedDeparture", "CDATA", formatOra(dpl.partenzaPubblicata));
				}
				// Minimum, additional and supplementary stop times are written only for passages
				// that are not transits.
				if (!dpl.tipoPassaggio.isTransito()) {
					if (dpl.tempoDiSostaMinimo != null) {
						atts.addAttribute("", "", "minStopTime", "CDATA", calcolaDurata(dpl.tempoDiSostaMinimo));
					}
					if (dpl.tempoDiSostaAddizionale != null) {
						atts.addAttribute("", "", "addStopTime", "CDATA", calcolaDurata(dpl.tempoDiSostaAddizionale));
					}
					if (dpl.tempoDiSostaSupplementare != null) {
						atts.addAttribute("", "", "supStopTime", "CDATA", calcolaDurata(dpl.tempoDiSostaSupplementare));
					}
				}
				// Track attributes are written only when the station has a track map, the track is
				// in it and the track has a name for the chosen code type; the same name fills
				// both trackID and trackInfo.
				if (dpl.idBinarioPiazzamento != null) {
					Map <Integer, DatiBinario> mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
					if (mdb != null) {
						DatiBinario db = mdb.getOrDefault(dpl.idBinarioPiazzamento, null);
						if (db != null) {
							String descrizioneBinario = 
								interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(dpl.idLocalita, db.idBinario, ie.tipoCodiceName.getID());
							if (descrizioneBinario != null) {
								atts.addAttribute("", "", "trackID", "CDATA", descrizioneBinario);
								atts.addAttribute("", "", "trackInfo", "CDATA", descrizioneBinario);
							}
						}
					}
				}
				// Maps the passage kind to the entry type. All three stop variants become "stop",
				// and any other kind leaves type out.
				switch(dpl.tipoPassaggio) {
				case PARTENZA:
					atts.addAttribute("", "", "type", "CDATA", "begin");
					break;
				case ARRIVO:
					atts.addAttribute("", "", "type", "CDATA", "end");
					break;
				case TRANSITO :
					atts.addAttribute("", "", "type", "CDATA", "pass");
					break;
				case FERMATA_SERVIZIO :
					atts.addAttribute("", "", "type", "CDATA", "operational");
					break;
				case FERMATA :
				case FERMATA_SALITA :
				case FERMATA_DISCESA :
					atts.addAttribute("", "", "type", "CDATA", "stop");
					break;
				default :
					break;
				}
				th.startElement("", "", "entry", atts);
				if (scriviComposizione) {
					scriviComposizione(idTreno);
				}
				// The section describes the run to the next locality. sectionID comes from the
				// line's description when arc names are not exported and the arc belongs to a line
				// that has one. Otherwise it comes from the arc's own description, and failing
				// that from the numeric arc id. Distance and sectionID are omitted if the arc is
				// not found.
				if (dpl.datiPercorsoArco != null) {
					atts.clear();
					DatiPercorsoArco dpa = dpl.datiPercorsoArco;
					DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(dpa.idArco);
					if (da != null) {
						atts.addAttribute("", "", "distance", "CDATA", Integer.toString(da.lunghezza));
						boolean inserito = false;
						if (!(ie.esportaNomiArchi) && da.idLinea != null) {
							DatiLinea dl = mapLinee.get(da.idLinea);
							String s = dl.mappaDescrizioni.get(ie.tipoCodiceName.getID());
							if (s != null) {
								atts.addAttribute("", "", "sectionID", "CDATA", s);
								inserito = true;
							}
						}
						if (!inserito) {
							String s = da.mappaDescrizioni.get(ie.tipoCodiceName.getID());
							if (s != null) {
								atts.addAttribute("", "", "sectionID", "CDATA", s);
							} else {
								atts.addAttribute("", "", "sectionID", "CDATA", Integer.toString(dpa.idArco));								
							}
						}
					}
					if (dpa.tempoPercorrenzaMinimo != null) {
						atts.addAttribute("", "", "minRunTime", "CDATA", calcolaDurata(dpa.tempoPercorrenzaMinimo));
					}
					if (dpa.tempoPercorrenzaAddizionale != null) {
						atts.addAttribute("", "", "addRunTime", "CDATA", calcolaDurata(dpa.tempoPercorrenzaAddizionale));
					}
					if (dpa.tempoPercorrenzaSupplementare != null) {
						atts.addAttribute("", "", "supRunTime", "CDATA", calcolaDurata(dpa.tempoPercorrenzaSupplementare));
					}
					th.startElement("", "", "section", atts);
					th.endElement("", "", "section");
				}
				th.endElement("", "", "entry");
				scriviComposizione = false;
			}
			th.endElement("", "", "timetableentries");
			th.endElement("", "", "train");
		}
	}

	/**
	 * Writes the composition of the train's first composition change, or nothing if there is none.
	 * It includes the rolling-stock data, a reference to the train's service and, optionally, the
	 * braked-weight percentage.
	 */
	private void scriviComposizione(IDTreno idTreno) throws SAXException {
		List<IDatiCambioComposizioneTreno> ldcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
		if (ldcc == null || ldcc.isEmpty()) {
			return;
		}
		IDatiCambioComposizioneTreno dcc = ldcc.get(0);
		IDatiComposizione dc = dcc.getComposizione();
		AttributesImpl atts = new AttributesImpl();
		atts.clear();
		String nomeRotabile = null;
		if (dc.getDescrizione(ie.tipoCodiceName) == null) {
			ie.rme.addEvent(MessageFormat.format(
					testi.getString("RailMLExport.composizioneTrenoSenzaDescrizione"),
					interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
		}
		// A composition without a description for the chosen code type is named "#" followed by
		// its id, after the missing description is reported.
		String nomeComposizione = dc.getDescrizione(ie.tipoCodiceName) != null ?
				dc.getDescrizione(ie.tipoCodiceName) : "#" + dc.getID();
		// Suffixes start at 1 and rise each time the name is used again. The first train with
		// composition "Comp" gets "Comp_1", the next gets "Comp_2".
		int prog = mapNomiRotabiliAuto.getOrDefault(nomeComposizione, 1);
		nomeRotabile = nomeComposizione + "_" + prog;
		mapNomiRotabiliAuto.put(nomeComposizione, ++prog);
		atts.addAttribute("", "", "compID", "CDATA", nomeRotabile);
		th.startElement("", "", "composition", atts);
		atts.clear();
		atts.addAttribute("", "", "rsID", "CDATA", nomeComposizione);
		if (dc.getVelocitaMassima() != null) {
			// Speed and length are written only when present, using their toString form.
			atts.addAttribute("", "", "speed", "Decimal", dc.getVelocitaMassima().toString());
		}
		if (dc.getLunghezza() != null) {
			atts.addAttribute("", "", "length", "Decimal", dc.getLunghezza().toString());
		}
		th.startElement("", "", "trainData", atts);
		th.endElement("", "", "trainData");
		// Single trains take the service id and bitmask from their first periodicity entry; family
		// trains take only the family's service id.
		Integer idServizio = null;
		boolean[] occorrenze = null;
		if (idTreno.isTrenoSingolo()) {
			LinkedList<DatiPeriodicitaTreno> ldpt = interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno);
			if (!ldpt.isEmpty()) {
				idServizio = ldpt.getFirst().idServizio;
				occorrenze = ldpt.getFirst().occorrenze;
			}
		} else {
			int idFamiglia = idTreno.getIDFamiglia();
			LinkedList<DatiPeriodicitaFamiglia> ldpf = interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idFamiglia);
			if (!ldpf.isEmpty()) {
				idServizio = ldpf.getFirst().idServizio;
			}
		}
		atts.clear();
		// A generated id is used only for a single train with a bitmask, and only when operating
		// periods were written. Otherwise the service element has no serviceID.
		if (idServizio == null) {
			// Without a periodicity, or without operatingPeriods written, the service has no id.
			if (occorrenze != null && mapOccorrenzeServiceID != null) {
				atts.addAttribute("", "", "serviceID", "CDATA", mapOccorrenzeServiceID.get(bitmaskToString(occorrenze)));
			}
		} else {
			atts.addAttribute("", "", "serviceID", "CDATA", String.valueOf(idServizio));
		}
		th.startElement("", "", "service", atts);
		th.endElement("", "", "service");
		// The dynamic element appears only when a braked-weight percentage is set.
		if (dc.getPesoFrenatoPercentuale() != null) {
			atts.clear();
			atts.addAttribute("", "", "brakedWeightPercentage", "Decimal", dc.getPesoFrenatoPercentuale() + "");
			th.startElement("", "", "dynamic", atts);
			th.endElement("", "", "dynamic");
		}
		th.endElement("", "", "composition");
	}

	/**
	 * Ends the document unless an earlier SAX failure already nulled th. A failure here nulls th
	 * too, so esporta returns false.
	 */
	protected void chiudi() {
		if (th == null) {
			return;
		}
		try {
			th.endDocument();
		} catch (SAXException ex) {
			th = null;
		}
	}

	/**
	 * Durations are stored in seconds and DurationImpl takes milliseconds; multiplying by 1000L
	 * keeps the product in long arithmetic so large values do not overflow int.
	 */
	private String calcolaDurata(int durata) {
		DurationImpl d = new DurationImpl(durata * 1000L);
		return d.toString();
	}

	/**
	 * Returns false at the first locality that has no name for the chosen code type, logging one
	 * event for the train; an empty route passes.
	 */
	private boolean verificaPercorso(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> percorso) {
		//
		// Per il railML e' necessario che la descrizione esista in tutte le
		// locacita' del percorso...
		//
		for (DatiPercorsoLocalita dpl : percorso) {
			if (interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, ie.tipoCodiceName.getID()) == null) {
				ie.rme.addEvent(MessageFormat.format(
						testi.getString("RailMLExport.localitaTrenoSenzaDescrizione"),
						interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
				return false;
			}
		}
		return true;
	}

	/**
	 * Times are seconds from midnight, wrapped into one day. For example 90061 becomes 3661,
	 * formatted as "01:01:01.0"; hours are 3661/3600 = 1, minutes (3661%3600)/60 = 1 and seconds
	 * 3661%60 = 1.
	 */
	private String formatOra(int secondi) {
		secondi %= 86400;
		return df.format(secondi / 3600) + ":" + df.format((secondi % 3600) / 60) + ":" + df.format(secondi % 60) + ".0";
	}
	/**
	 * Writes the single timetable period taken from the scenario; its id is the timetablePeriodID
	 * that service and train elements refer to.
	 */
	private void scriviTimetablePeriods() throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		th.startElement("", "", "timetablePeriods", atts);
		atts.addAttribute("", "", "timetablePeriodID", "CDATA", String.valueOf(ie.trenoBase.datiScenario.idScenario));
		atts.addAttribute("", "", "description", "CDATA", ie.trenoBase.datiScenario.descrizione);
		atts.addAttribute("", "", "startDate", "CDATA", sdf.format(ie.trenoBase.datiScenario.dataInizio));
		atts.addAttribute("", "", "endDate", "CDATA", sdf.format(ie.trenoBase.datiScenario.dataFine));
		th.startElement("", "", "timetablePeriod", atts);
		th.endElement("", "", "timetablePeriod");
		th.endElement("", "", "timetablePeriods");
	}

}
