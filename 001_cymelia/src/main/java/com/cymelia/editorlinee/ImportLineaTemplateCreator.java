package com.cymelia.editorlinee;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the Excel template that ImportLineaDaExcel reads to create a line from its points: the
 * "Points" sheet with the header of the twelve fixed columns, of the down and up speed of every
 * speed type and of the signals, the "Station names" sheet with one column per code type, and a
 * "Lists" sheet with the station groups, edge types, infrastructure managers and signals that the
 * import accepts, which the matching columns of "Points" offer as drop-down lists.
 * <p>
 * The speed types are the train ranks of the scenario. With a speed-types file of the
 * micro-simulation (XML) they follow its hierarchy: an element whose attribute is the UUID or the
 * name of a rank stands for that rank, and the rank of the nearest such enclosing element is its
 * parent; each parent comes before its children. The ranks the file does not name come after.
 */
public class ImportLineaTemplateCreator
{
	/**
	 * creaTemplate adds drop-down lists to indexes 1, 4 and 6 (group, edge type, manager).
	 * Reordering these columns must keep those indexes in step.
	 */
	static final String[] COLONNE_FISSE = { "Station", "Station group", "Km point", "Km point change", "Edge type", "Exists",
			"Infrastructure manager", "Latitude", "Longitude", "Gradient down", "Curve radius", "Tunnel resistance" };

	/**
	 * These columns follow all the down and then all the up speed columns. The first two get the
	 * signal drop-down list.
	 */
	static final String[] COLONNE_SEGNALI = { "Signal down", "Signal up", "Signal down name", "Signal up name", "Info down", "Info up" };

	/** The kinds of signal that a point of a line may carry in the micro-simulation. */
	private static final List<String> NOMI_SEGNALI_CONSENTITI = Collections.unmodifiableList(Arrays.asList(
			"Distant Signal",
			"Distant Signal 2 Aspect",
			"Main Signal - Block Signal",
			"Main Signal - Home Signal",
			"Main Signal 2 Aspect - Block Signal",
			"Main Signal 2 Aspect - Home Signal",
			"Main/Distant Sig. 3 Asp. - Block Signal",
			"Main/Distant Sig. 3 Asp. - Home Signal",
			"Main/Distant Signal - Home Signal",
			"Main/Distant Signal - Block Signal",
			"Main/Distant Sig. 4 Asp. - Home Signal",
			"Main/Distant Sig. 4 Asp. - Block Signal"));

	/** Rows of "Points" that the drop-down lists cover. */
	private static final int RIGHE_CONVALIDATE = 1000;

	private final InterfacciaOrario io;
	private final File file;
	private final File speedTypesFile;
	private final IDatiTipoCodice tipoCodice;

	public ImportLineaTemplateCreator(InterfacciaOrario io, TrenoBase trenoBase, File file, File speedTypesFile)
	{
		this.io = io;
		this.file = file;
		this.speedTypesFile = speedTypesFile;
		// This is the code type of every name written: ranks, station groups, edge types and
		// managers.
		this.tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
	}

	static List<String> getNomiSegnaliConsentiti()
	{
		return NOMI_SEGNALI_CONSENTITI;
	}

	private String nome(IDatiRango rango)
	{
		String s = rango.getDescrizione(tipoCodice);
		// A rank with no name in the code type falls back to its default description.
		return s != null ? s : rango.getDescrizioneDefault();
	}

	/** The speed types in column order: the hierarchy of the speed-types file when given, parents first. */
	List<IDatiRango> getSpeedTypes() throws Exception
	{
		List<IDatiRango> ranghi = io.getDatiComuni().getRanghi().getRanghiOrdinati();
		if (speedTypesFile == null)
			return new ArrayList<>(ranghi);
		Map<String, IDatiRango> perChiave = new HashMap<>();
		for (IDatiRango dr : ranghi)
		{
			// Keys are lower case, so attribute values match regardless of case. putIfAbsent
			// leaves a shared name to the first rank that has it.
			if (dr.getUUID() != null)
				perChiave.put(dr.getUUID().toLowerCase(), dr);
			for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				if (dr.getDescrizione(dtc) != null)
					perChiave.putIfAbsent(dr.getDescrizione(dtc).toLowerCase(), dr);
		}
		// The root holds no rank; its children are the top-level speed types.
		SpeedTypeNode radice = new SpeedTypeNode(null, null);
		// A file that cannot be parsed throws here, and the whole template fails rather than
		// falling back to rank order.
		Element documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(speedTypesFile).getDocumentElement();
		Set<IDatiRango> trovati = new LinkedHashSet<>();
		costruisciAlbero(documento, radice, perChiave, trovati);
		List<IDatiRango> ordine = new ArrayList<>();
		visita(radice, ordine);
		// Ranks the file never names come last, in their sorted order.
		for (IDatiRango dr : ranghi)
			if (!trovati.contains(dr))
				ordine.add(dr);
		return ordine;
	}

	private static void costruisciAlbero(Element e, SpeedTypeNode padre, Map<String, IDatiRango> perChiave, Set<IDatiRango> trovati)
	{
		// An element that names no new rank passes its parent on, so its children hang under the
		// nearest enclosing named element.
		SpeedTypeNode nodo = padre;
		NamedNodeMap attributi = e.getAttributes();
		for (int i = 0; i < attributi.getLength(); i++)
		{
			// The first attribute naming a rank decides, and later attributes are ignored. A rank
			// already placed is not placed again, so a rank named twice keeps its first position
			// in document order.
			IDatiRango dr = perChiave.get(attributi.item(i).getNodeValue().trim().toLowerCase());
			if (dr != null && trovati.add(dr))
			{
				nodo = new SpeedTypeNode(padre, dr);
				break;
			}
		}
		for (Node figlio = e.getFirstChild(); figlio != null; figlio = figlio.getNextSibling())
			if (figlio instanceof Element)
				costruisciAlbero((Element) figlio, nodo, perChiave, trovati);
	}

	/**
	 * A rank is listed before those below it, e.g. an element for A enclosing one for B gives A,
	 * B.
	 */
	private static void visita(SpeedTypeNode nodo, List<IDatiRango> ordine)
	{
		if (!nodo.isRoot())
			ordine.add(nodo.getRango());
		for (SpeedTypeNode figlio : nodo.getChildren())
			visita(figlio, ordine);
	}

	/** Writes the template to the file given to the constructor. */
	public void creaTemplate() throws Exception
	{
		List<IDatiRango> speedTypes = getSpeedTypes();
		try (XSSFWorkbook wb = new XSSFWorkbook())
		{
			XSSFCellStyle stileIntestazione = wb.createCellStyle();
			XSSFFont grassetto = wb.createFont();
			grassetto.setBold(true);
			stileIntestazione.setFont(grassetto);

			// Column layout: 12 fixed columns, all down speeds, all up speeds, then 6 signal
			// columns. With 3 speed types that makes 12 + 3 + 3 + 6 = 24 columns.
			List<String> intestazioni = new ArrayList<>(Arrays.asList(COLONNE_FISSE));
			for (IDatiRango dr : speedTypes)
				intestazioni.add(nome(dr) + " down");
			for (IDatiRango dr : speedTypes)
				intestazioni.add(nome(dr) + " up");
			intestazioni.addAll(Arrays.asList(COLONNE_SEGNALI));
			XSSFSheet punti = wb.createSheet("Points");
			scriviRiga(punti.createRow(0), intestazioni, stileIntestazione);
			// This keeps the header row visible while scrolling.
			punti.createFreezePane(0, 1);

			List<String> tipiCodice = new ArrayList<>();
			tipiCodice.add("Station");
			for (IDatiTipoCodice dtc : io.getDatiComuni().getDatiTipiCodice().getTipiCodice())
				tipiCodice.add(dtc.getDescrizione());
			scriviRiga(wb.createSheet("Station names").createRow(0), tipiCodice, stileIntestazione);

			List<String> gruppi = new ArrayList<>();
			for (IDatiTipoDiLocalita dtdl : io.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati())
				if (dtdl.getDescrizione(tipoCodice) != null)
					gruppi.add(dtdl.getDescrizione(tipoCodice));
			List<String> tipiArco = new ArrayList<>();
			for (IDatiTipoDiArco dtda : io.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati())
				if (dtda.getDescrizione(tipoCodice) != null)
					tipiArco.add(dtda.getDescrizione(tipoCodice));
			List<String> gestori = new ArrayList<>();
			for (IDatiGestore dg : io.getDatiComuni().getGestori().elencaGestoriIM())
				if (dg.getDescrizione(tipoCodice) != null)
					gestori.add(dg.getDescrizione(tipoCodice));
			XSSFSheet liste = wb.createSheet("Lists");
			scriviColonna(liste, 0, "Station group", gruppi, stileIntestazione);
			scriviColonna(liste, 1, "Edge type", tipiArco, stileIntestazione);
			scriviColonna(liste, 2, "Infrastructure manager", gestori, stileIntestazione);
			scriviColonna(liste, 3, "Signal", NOMI_SEGNALI_CONSENTITI, stileIntestazione);

			DataValidationHelper dvh = punti.getDataValidationHelper();
			// Zero-based index of "Signal down": with 3 speed types, 12 + 2 * 3 = 18. "Signal up"
			// is 19.
			int colonnaSegnali = COLONNE_FISSE.length + 2 * speedTypes.size();
			// Lists columns A to D hold groups, edge types, managers and signals, in the order
			// written by scriviColonna above.
			convalida(punti, dvh, "A", gruppi.size(), 1, 1);
			convalida(punti, dvh, "B", tipiArco.size(), 4, 4);
			convalida(punti, dvh, "C", gestori.size(), 6, 6);
			convalida(punti, dvh, "D", NOMI_SEGNALI_CONSENTITI.size(), colonnaSegnali, colonnaSegnali + 1);

			for (int c = 0; c < intestazioni.size(); c++)
				punti.autoSizeColumn(c);
			// The file is opened only after the workbook is complete, so an earlier failure writes
			// nothing.
			try (OutputStream os = new FileOutputStream(file))
			{
				wb.write(os);
			}
		}
	}

	private static void scriviRiga(XSSFRow riga, List<String> valori, XSSFCellStyle stile)
	{
		for (int c = 0; c < valori.size(); c++)
		{
			riga.createCell(c).setCellValue(valori.get(c));
			riga.getCell(c).setCellStyle(stile);
		}
	}

	private static void scriviColonna(XSSFSheet sheet, int colonna, String intestazione, List<String> valori, XSSFCellStyle stile)
	{
		// Row 0 is the header and values take rows 1 to size, hence the size + 1 passes. Rows made
		// by earlier columns are reused.
		for (int r = 0; r <= valori.size(); r++)
		{
			XSSFRow riga = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
			riga.createCell(colonna).setCellValue(r == 0 ? intestazione : valori.get(r - 1));
			if (r == 0)
				riga.getCell(colonna).setCellStyle(stile);
		}
	}

	/** Offers, in the given columns of "Points", the values of a column of "Lists" as a drop-down list. */
	private static void convalida(XSSFSheet punti, DataValidationHelper dvh, String colonnaLista, int numeroValori, int primaColonna, int ultimaColonna)
	{
		// An empty list adds no validation, and those columns accept any text. With 0 values the
		// range would run from row 2 to row 1.
		if (numeroValori == 0)
			return;
		// Values start below the header: 5 values give Lists!$A$2:$A$6.
		DataValidationConstraint vincolo = dvh.createFormulaListConstraint("Lists!$" + colonnaLista + "$2:$" + colonnaLista + "$" + (numeroValori + 1));
		DataValidation dv = dvh.createValidation(vincolo, new CellRangeAddressList(1, RIGHE_CONVALIDATE, primaColonna, ultimaColonna));
		// Excel rejects an entry that is not in the list and shows an error box.
		dv.setShowErrorBox(true);
		punti.addValidationData(dv);
	}
}
