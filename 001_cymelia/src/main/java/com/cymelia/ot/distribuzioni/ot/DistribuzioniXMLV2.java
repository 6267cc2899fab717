package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * File delle distribuzioni OpenTrack nel formato con assegnazioni (.distr): radice "treno" con
 * version 3 e le sezioni environment (parametri), trainGroups (gruppi treni), trainLists (albero
 * cartella / gruppo / treno), stationGroups (gruppi di stazioni scelti), distributions (le
 * distribuzioni, a gradini o parametriche) e assignments (distribuzione per gruppo di stazioni,
 * gruppo treni e fascia oraria). DistribuzioniXML.getFileVersion riconosce questi file dalla
 * sezione assignments e risponde 2. Gli istogrammi sono in millesimi; nei gradini la percentuale
 * e' scritta in centesimi, come la legge LettoreDistribuzioni.
 */
public class DistribuzioniXMLV2 {

	private Document doc;
	private ResourceBundle testi;

	/**
	 * A null file builds an empty version-3 document. A file that is missing, unreadable or not a
	 * "treno" document of version 2 or 3 leaves doc null; the readers then return null or empty
	 * results.
	 */
	public DistribuzioniXMLV2(File file, ResourceBundle testi) {
		this.testi = testi;
		// With a missing file doc stays null, and every reader returns null or an empty result.
		if (file != null) {
			if (!file.exists())
				return;
			try (FileInputStream fis = new FileInputStream(file)) {
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
				// niente entità esterne nei file letti
				fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// This feature is specific to the Xerces parser that the JDK includes. It stops
				// the parser fetching a DTD named by the file.
				fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				fact.setExpandEntityReferences(false);
				DocumentBuilder builder = fact.newDocumentBuilder();
				doc = builder.parse(fis);
				Node root = doc.getDocumentElement();
				Node version = root.getAttributes().getNamedItem("version");
				// Only "treno" roots of version 2 or 3 are kept. Anything else counts as no
				// document.
				if (!root.getNodeName().equals("treno") || version == null
						|| !(version.getNodeValue().equals("2") || version.getNodeValue().equals("3")))
					doc = null;
			} catch (IOException | ParserConfigurationException | SAXException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
		} else {
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				doc = builder.newDocument();
				Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
				doc.appendChild(comment);
				Element root = doc.createElement("treno");
				root.setAttribute("version", "3");
				doc.appendChild(root);
			} catch (ParserConfigurationException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				doc = null;
			}
		}
	}

	/**
	 * Replaces the content of the document with the given data. Groups without a name or colour
	 * are left out, as in DistribuzioniXML.
	 */
	void scriviAssegnazioneDistribuzioni(InterfacciaOrario io, DistribuzioniTreeMutableTreeNode root,
			List<DatiGruppoTreni> listaDatiGruppo, List<DatiTipoDiLocalitaDistr> gruppiStazioni, String setSimulazione,
			Map<Distribution, List<Assignment>> assegnazioni, String tipoCodice, Date data, int arrotondamento,
			int oraInizio, int durata) {
		// doc must not be null here. All content under the root is removed first, so a document
		// read from a file is rewritten completely, not merged.
		Element treno = doc.getDocumentElement();
		while (treno.hasChildNodes())
			treno.removeChild(treno.getFirstChild());

		Element environment = doc.createElement("environment");
		// A null set is written as "". leggiSetSimulazione gives "" back either way.
		environment.appendChild(creaParam("setSim", setSimulazione == null ? "" : setSimulazione));
		environment.appendChild(creaParam("typeName", tipoCodice));
		// With no date the param is left out, and leggiData then returns null.
		if (data != null)
			environment.appendChild(creaParam("date", "" + data.getTime()));
		environment.appendChild(creaParam("rounding", "" + arrotondamento));
		environment.appendChild(creaParam("startTime", "" + oraInizio));
		environment.appendChild(creaParam("duration", "" + durata));
		treno.appendChild(environment);

		Element trainGroups = doc.createElement("trainGroups");
		for (DatiGruppoTreni dg : listaDatiGruppo) {
			if (dg.colore == null || dg.nome == null)
				continue;
			Element group = doc.createElement("group");
			group.setAttribute("groupId", "" + dg.idGruppo);
			group.setAttribute("name", dg.nome);
			if (dg.folder != null)
				group.setAttribute("folder", dg.folder);
			// leggiGruppi splits this on commas and trims each part, so "r, g, b" must keep three
			// numbers.
			group.setAttribute("color", dg.colore.getRed() + ", " + dg.colore.getGreen() + ", " + dg.colore.getBlue());
			trainGroups.appendChild(group);
		}
		treno.appendChild(trainGroups);

		Element trainLists = doc.createElement("trainLists");
		Enumeration<?> e1 = root.children();
		while (e1.hasMoreElements()) {
			DistribuzioniTreeMutableTreeNode dmtn1 = (DistribuzioniTreeMutableTreeNode) e1.nextElement();
			Element category = doc.createElement("category");
			category.setAttribute("name", dmtn1.getUserObject().toString());
			trainLists.appendChild(category);
			Enumeration<?> e2 = dmtn1.children();
			while (e2.hasMoreElements()) {
				DistribuzioniTreeMutableTreeNode dmtn2 = (DistribuzioniTreeMutableTreeNode) e2.nextElement();
				Element group = doc.createElement("group");
				group.setAttribute("name", dmtn2.getUserObject().toString());
				category.appendChild(group);
				Enumeration<?> e3 = dmtn2.children();
				while (e3.hasMoreElements()) {
					DistribuzioniTreeMutableTreeNode dmtn3 = (DistribuzioniTreeMutableTreeNode) e3.nextElement();
					Element train = doc.createElement("train");
					train.setAttribute("number", dmtn3.getUserObject().toString());
					// trainId is written only for information. leggiListeTreni finds trains again
					// by number through the timetable and ignores it.
					IDTreno idTreno = dmtn3.getTrainID(io);
					if (idTreno != null)
						train.setAttribute("trainId", idTreno.toString());
					if (dmtn3.getDelayGroupID() != null)
						train.setAttribute("groupId", dmtn3.getDelayGroupID().toString());
					group.appendChild(train);
				}
			}
		}
		treno.appendChild(trainLists);

		Element stationGroups = doc.createElement("stationGroups");
		for (DatiTipoDiLocalitaDistr dtdld : gruppiStazioni) {
			Element selection = doc.createElement("selection");
			selection.setAttribute("statGroup", "" + dtdld.getIdTipo());
			stationGroups.appendChild(selection);
		}
		treno.appendChild(stationGroups);

		Element distributions = doc.createElement("distributions");
		Element assignments = doc.createElement("assignments");
		for (Map.Entry<Distribution, List<Assignment>> e : assegnazioni.entrySet()) {
			Distribution d = e.getKey();
			Element distribution = creaDistribuzione(d, arrotondamento);
			if (distribution == null)
				continue;
			distributions.appendChild(distribution);
			for (Assignment a : e.getValue()) {
				// An assignment without a station or train group is dropped without notice. Its
				// distribution is still written.
				if (a.stationGroupId == null || a.trainGroupId == null)
					continue;
				Element assignment = doc.createElement("assignment");
				assignment.setAttribute("stationGroup", a.stationGroupId.toString());
				assignment.setAttribute("trainGroup", a.trainGroupId.toString());
				assignment.setAttribute("peak", a.peak ? "1" : "0");
				// Assignments point to their distribution by name. When two distributions in a
				// file share a name, the reader gives every assignment to the later one.
				assignment.setAttribute("distribution", d.getName());
				assignments.appendChild(assignment);
			}
		}
		treno.appendChild(distributions);
		treno.appendChild(assignments);
	}

	/**
	 * Null for distributions that carry neither a histogram nor parameters (AUTO without
	 * histogram, EMPTY).
	 */
	private Element creaDistribuzione(Distribution d, int arrotondamento) {
		String typeStr = getStringFromDistributionType(d.type);
		boolean parametrica = d.isParametric();
		// When this returns null, the distribution's assignments are skipped along with it.
		if (typeStr == null || (!parametrica && d.histogram == null))
			return null;
		Element distribution = doc.createElement("distribution");
		distribution.setAttribute("name", d.getName());
		distribution.setAttribute("type", typeStr);
		distribution.setAttribute("mvt", d.mvtParams ? "1" : "0");
		if (d.histogram != null) {
			List<Integer> keys = new ArrayList<>(d.histogram.keySet());
			Collections.sort(keys);
			for (Integer r : keys) {
				Element step = doc.createElement("step");
				step.setAttribute("from", "" + r);
				// The reader ignores "to" and uses only "from". For example from 60 with rounding
				// 30 gives to 90.
				step.setAttribute("to", "" + (r + arrotondamento));
				// Thousandths become a percentage: 125 is written as 12.5. leggiDistribuzione
				// multiplies by 10 and rounds it back to 125.
				step.setAttribute("percentage", "" + (d.histogram.get(r) / 10.0));
				distribution.appendChild(step);
			}
		}
		if (parametrica) {
			distribution.appendChild(creaParam("p1", "" + d.p1));
			distribution.appendChild(creaParam("p2", "" + d.p2));
			distribution.appendChild(creaParam("p3", "" + d.p3));
			// startCutToTail is written only next to startCut. When it is absent the reader takes
			// false.
			if (d.startCut != null) {
				distribution.appendChild(creaParam("startCut", "" + d.startCut));
				distribution.appendChild(creaParam("startCutToTail", d.startCutToTail ? "1" : "0"));
			}
			if (d.endCut != null)
				distribution.appendChild(creaParam("endCut", "" + d.endCut));
			if (d.tailStart != null)
				distribution.appendChild(creaParam("tailStart", "" + d.tailStart));
			if (d.tailStartPct != null)
				distribution.appendChild(creaParam("tailStartPct", "" + d.tailStartPct));
			if (d.tailEnd != null)
				distribution.appendChild(creaParam("tailEnd", "" + d.tailEnd));
		}
		return distribution;
	}

	private Element creaParam(String name, String value) {
		Element param = doc.createElement("param");
		param.setAttribute("name", name);
		param.setAttribute("value", value);
		return param;
	}

	private static String getStringFromDistributionType(DistributionType type) {
		switch (type) {
			case AUTO:
			// AUTO and LOADEDAUTO share one name, and the reader maps it back to LOADEDAUTO. An
			// AUTO distribution is therefore reloaded as LOADEDAUTO.
			case LOADEDAUTO:
				return "loaded auto";
			case CUSTOM:
				return "piecewise linear";
			case NORMAL:
				return "normal";
			case LOGNORMAL:
				return "lognormal";
			case LOGLOGISTIC:
				return "loglogistic";
			case EXPONENTIAL:
				return "exponential";
			case WEIBULL:
				return "weibull";
			case GAMMA:
				return "gamma";
			default:
				return null;
		}
	}

	private static DistributionType getDistributionTypeFromString(String str) {
		switch (str) {
			case "loaded auto":
				return DistributionType.LOADEDAUTO;
			case "piecewise linear":
				return DistributionType.CUSTOM;
			case "normal":
				return DistributionType.NORMAL;
			case "lognormal":
				return DistributionType.LOGNORMAL;
			case "loglogistic":
				return DistributionType.LOGLOGISTIC;
			case "exponential":
				return DistributionType.EXPONENTIAL;
			case "weibull":
				return DistributionType.WEIBULL;
			case "gamma":
				return DistributionType.GAMMA;
			default:
				return null;
		}
	}

	/**
	 * Writes the document with the named encoding; failures are only logged.
	 */
	void salva(String file, String formatoOutput) {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.ENCODING, formatoOutput);
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// This indent property is read by the JDK's Xalan-based transformer. Without it INDENT
			// adds line breaks but no spaces.
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			trans.transform(new DOMSource(doc), new StreamResult(fos));
		} catch (IOException | TransformerException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * The children of the first section with the given name under the root; empty when there is
	 * no such section or no document.
	 */
	private List<Element> getElementi(String sezione, String elemento) {
		List<Element> ret = new ArrayList<>();
		if (doc == null)
			return ret;
		NodeList nl1 = doc.getDocumentElement().getChildNodes();
		for (int x = 0; x < nl1.getLength(); x++) {
			Node n1 = nl1.item(x);
			if (n1.getNodeName().equals(sezione)) {
				NodeList nl2 = n1.getChildNodes();
				for (int y = 0; y < nl2.getLength(); y++) {
					// Text nodes are named "#text", so only elements with the requested name match
					// and the cast holds.
					if (nl2.item(y).getNodeName().equals(elemento))
						ret.add((Element) nl2.item(y));
				}
				// Only the first section with this name is read. Later sections with the same name
				// are ignored.
				break;
			}
		}
		return ret;
	}

	private static List<Element> getFigli(Element e, String nome) {
		List<Element> ret = new ArrayList<>();
		NodeList nl = e.getChildNodes();
		for (int x = 0; x < nl.getLength(); x++) {
			if (nl.item(x).getNodeName().equals(nome))
				ret.add((Element) nl.item(x));
		}
		return ret;
	}

	/**
	 * The value of an environment parameter, or null when it is absent.
	 */
	private String leggiParametro(String nome) {
		for (Element param : getElementi("environment", "param")) {
			if (param.getAttribute("name").equals(nome))
				return param.getAttribute("value");
		}
		return null;
	}

	private Integer leggiParametroIntero(String nome) {
		try {
			// When the param is absent, Integer.valueOf(null) throws NumberFormatException, so
			// absence and a non-number both give null.
			return Integer.valueOf(leggiParametro(nome));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * "" when the file names no simulation set.
	 */
	public String leggiSetSimulazione() {
		String s = leggiParametro("setSim");
		return s == null ? "" : s;
	}

	/**
	 * "" when the file names no code type.
	 */
	public String leggiTipoCodice() {
		String s = leggiParametro("typeName");
		return s == null ? "" : s;
	}

	/**
	 * The date is stored as epoch milliseconds; null when absent or not a number.
	 */
	public Date leggiData() {
		try {
			// Long.parseLong(null) also throws NumberFormatException, so a missing date ends up as
			// null.
			return new Date(Long.parseLong(leggiParametro("date")));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * The rounding step in seconds; -1 when the file has none, as DistribuzioniXML does.
	 */
	public int leggiArrotondamento() {
		Integer arrotondamento = leggiParametroIntero("rounding");
		return arrotondamento == null ? -1 : arrotondamento;
	}

	public Integer leggiOraInizio() {
		return leggiParametroIntero("startTime");
	}

	public Integer leggiDurata() {
		return leggiParametroIntero("duration");
	}

	/**
	 * Null only when there is no document. The colour is stored as "r, g, b"; a group whose
	 * colour cannot be read is left out.
	 */
	public LinkedList<DatiGruppoTreni> leggiGruppi() {
		if (doc == null)
			return null;
		LinkedList<DatiGruppoTreni> listaDatiGruppo = new LinkedList<>();
		for (Element group : getElementi("trainGroups", "group")) {
			try {
				DatiGruppoTreni dg = new DatiGruppoTreni();
				dg.idGruppo = Integer.parseInt(group.getAttribute("groupId"));
				dg.nome = group.getAttribute("name");
				dg.folder = group.hasAttribute("folder") ? group.getAttribute("folder") : null;
				String[] s = group.getAttribute("color").split(",");
				// The catch covers a non-numeric part, fewer than three parts, and a component
				// outside 0-255 that Color rejects.
				dg.colore = new Color(Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()), Integer.parseInt(s[2].trim()));
				listaDatiGruppo.add(dg);
			} catch (RuntimeException ex) {
				// gruppo non valido: scartato
			}
		}
		return listaDatiGruppo;
	}

	/**
	 * Rebuilds the tree under root as category / group / train nodes and returns train id -> leaf
	 * node. Train numbers unknown to the timetable are left out, with one warning after the scan.
	 */
	public Map<IDTreno, DistribuzioniTreeMutableTreeNode> leggiListeTreni(DistribuzioniTreeMutableTreeNode root,
			InterfacciaOrario interfacciaOrario) {
		Map<IDTreno, DistribuzioniTreeMutableTreeNode> mapTreni = new HashMap<>();
		boolean numeroNonValido = false;
		// The tree is emptied even when there is no document, which leaves it empty.
		root.removeAllChildren();
		for (Element category : getElementi("trainLists", "category")) {
			DistribuzioniTreeMutableTreeNode dmtn1 = new DistribuzioniTreeMutableTreeNode(category.getAttribute("name"));
			root.add(dmtn1);
			for (Element group : getFigli(category, "group")) {
				DistribuzioniTreeMutableTreeNode dmtn2 = new DistribuzioniTreeMutableTreeNode(group.getAttribute("name"));
				dmtn1.add(dmtn2);
				for (Element train : getFigli(group, "train")) {
					String numero = train.getAttribute("number");
					Integer idGruppo = train.hasAttribute("groupId") ? Integer.valueOf(train.getAttribute("groupId")) : null;
					IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numero);
					if (idTreno != null) {
						DistribuzioniTreeMutableTreeNode dmtn3 = new DistribuzioniTreeMutableTreeNode(numero);
						dmtn3.setTreno(idGruppo, new RenderableIDTreno(idTreno));
						dmtn2.add(dmtn3);
						// When a number appears under two groups, both leaves are added to the
						// tree but the map keeps only the later one.
						mapTreni.put(idTreno, dmtn3);
					} else {
						numeroNonValido = true;
					}
				}
			}
		}
		if (numeroNonValido)
			TrenoOptionPane.showMessageDialog(null, testi.getString("Distribuzioni.numeriTreniNonValidiTrovati"), "", 4);
		return mapTreni;
	}

	/**
	 * Train number -> group id, without checking the timetable; a train without a group maps to
	 * null, and a number listed twice keeps the later group.
	 */
	public Map<String, Integer> apriListeTreni() {
		Map<String, Integer> mapTreni = new HashMap<>();
		for (Element category : getElementi("trainLists", "category")) {
			for (Element group : getFigli(category, "group")) {
				for (Element train : getFigli(group, "train")) {
					mapTreni.put(train.getAttribute("number"),
							train.hasAttribute("groupId") ? Integer.valueOf(train.getAttribute("groupId")) : null);
				}
			}
		}
		return mapTreni;
	}

	/**
	 * Ids of the station groups (location types, 0 = departure) chosen when the file was saved.
	 */
	public List<Integer> leggiGruppiStazioniSelezionati() {
		List<Integer> ids = new ArrayList<>();
		for (Element selection : getElementi("stationGroups", "selection")) {
			try {
				ids.add(Integer.parseInt(selection.getAttribute("statGroup")));
			} catch (NumberFormatException ex) {
				// scartato
			}
		}
		return ids;
	}

	/**
	 * Every distribution of the file, in file order, each with the list of its assignments.
	 * Parametric distributions get their histogram computed with the file's rounding step.
	 * Distributions of unknown type, and assignments naming a distribution not in the file, are
	 * left out.
	 */
	public Map<Distribution, List<Assignment>> leggiAssegnazioneDistribuzioni() {
		Map<Distribution, List<Assignment>> ret = new LinkedHashMap<>();
		Map<String, Distribution> perNome = new HashMap<>();
		// The step is at least 1. A missing rounding (-1) or a zero both become 1.
		int arrotondamento = Math.max(1, leggiArrotondamento());
		for (Element distribution : getElementi("distributions", "distribution")) {
			Distribution d = leggiDistribuzione(distribution, arrotondamento);
			if (d != null) {
				// LinkedHashMap keeps the file order of the distributions in the result.
				ret.put(d, new ArrayList<>());
				perNome.put(d.getName(), d);
			}
		}
		for (Element assignment : getElementi("assignments", "assignment")) {
			Distribution d = perNome.get(assignment.getAttribute("distribution"));
			if (d == null)
				continue;
			try {
				ret.get(d).add(new Assignment(Integer.valueOf(assignment.getAttribute("stationGroup")),
						Integer.valueOf(assignment.getAttribute("trainGroup")), assignment.getAttribute("peak").equals("1")));
			} catch (NumberFormatException ex) {
				// assegnazione non valida: scartata
			}
		}
		return ret;
	}

	private Distribution leggiDistribuzione(Element distribution, int arrotondamento) {
		DistributionType type = getDistributionTypeFromString(distribution.getAttribute("type"));
		if (type == null)
			return null;
		String name = distribution.getAttribute("name");
		Map<Integer, Integer> histogram = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		for (Element step : getFigli(distribution, "step")) {
			try {
				// from is read as a float and rounded, so "59.6" becomes 60.
				int from = Math.round(Float.parseFloat(step.getAttribute("from")));
				// Percent back to thousandths: "12.5" times 10 gives 125.
				histogram.put(from, (int) Math.round(Double.parseDouble(step.getAttribute("percentage")) * 10));
			} catch (NumberFormatException ex) {
				// gradino non valido: scartato
			}
		}
		for (Element param : getFigli(distribution, "param"))
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		try {
			// Step-based types need no params. Without valid steps their histogram is empty.
			if (type == DistributionType.CUSTOM || type == DistributionType.LOADEDAUTO) {
				Distribution d = new Distribution(name, histogram);
				d.type = type;
				return d;
			}
			// A missing p1, p2 or p3 makes parseDouble throw NullPointerException, and the
			// distribution is dropped. A missing mvt reads as false.
			Distribution d = new Distribution(name, distribution.getAttribute("mvt").equals("1"),
					Double.parseDouble(params.get("p1")), Double.parseDouble(params.get("p2")), Double.parseDouble(params.get("p3")), type,
					intero(params.get("startCut")), intero(params.get("endCut")), intero(params.get("tailStart")),
					params.get("tailStartPct") == null ? null : Double.valueOf(params.get("tailStartPct")),
					intero(params.get("tailEnd")), "1".equals(params.get("startCutToTail")));
			// Any steps stored beside the parameters are not used. The histogram is always
			// computed again from the parameters.
			d.calculateHistogram(arrotondamento);
			return d;
		} catch (NullPointerException | NumberFormatException ex) {
			// parametri mancanti o non validi: scartata
			return null;
		}
	}

	private static Integer intero(String s) {
		// Fractions are truncated toward zero: "12.7" gives 12 and "-3.9" gives -3.
		return s == null ? null : (int) Double.parseDouble(s);
	}

	/**
	 * The assigned distributions of one time band ("onPeak" or "offPeak"), keyed by station group
	 * (location type, 0 = departure) and then by train group, in the shape that
	 * DistribuzioniXML.apriDatiDistribuzioni gives for the older files. Distributions with fewer
	 * than two points are kept empty, as there.
	 */
	public Map<Integer, Map<Integer, DatiDistribuzione>> apriDatiDistribuzioni(String tag) {
		// Any tag other than "onPeak" selects the off-peak assignments.
		boolean peak = tag.equals("onPeak");
		Map<Integer, Map<Integer, DatiDistribuzione>> dati = new HashMap<>();
		for (Map.Entry<Distribution, List<Assignment>> e : leggiAssegnazioneDistribuzioni().entrySet()) {
			for (Assignment a : e.getValue()) {
				if (a.peak != peak)
					continue;
				DatiDistribuzione dd = new DatiDistribuzione();
				dd.idGruppo = a.trainGroupId;
				dd.idTipoLocalita = a.stationGroupId;
				if (e.getKey().histogram != null && e.getKey().histogram.size() >= 2)
					dd.percentualiDistribuzione.putAll(e.getKey().histogram);
				// A later assignment for the same station group and train group replaces an
				// earlier one.
				dati.computeIfAbsent(a.stationGroupId, k -> new HashMap<>()).put(a.trainGroupId, dd);
			}
		}
		return dati;
	}
}
