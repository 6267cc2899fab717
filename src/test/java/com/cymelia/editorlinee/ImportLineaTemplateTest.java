/*
 * Each test runs against one scenario, which is opened once before all tests and closed after
 * them, holding line L1 between Alfa and Beta. compila has ImportLineaTemplateCreator write the
 * template into a temporary file, then uses POI to add point rows under headers it finds by name,
 * and saves the file again. Most tests parse that file with ImportLineaDaExcel and check the
 * RigaModello rows it returns. Others drive EditorLinee, reaching its private members by
 * reflection, and then read the saved arcs, line progressives and family routes back from the
 * scenario.
 */
package com.cymelia.editorlinee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenuItem;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Excel template of a new line, as the lines window writes it, filled in as a user would and
 * read back by the line import.
 */
class ImportLineaTemplateTest
{
	/**
	 * Shared by every test and never rebuilt between them, so stations and lines added by one test
	 * stay visible to the others; each test therefore uses station and line names of its own.
	 */
	private static ScenarioDiProva s;
	private static IDTreno treno;

	@BeforeAll
	static void apri() throws Exception
	{
		// The builder calls chain, and each returns the scenario: common data with the Regionale
		// category, then line L1 of length 12000 from Alfa to Beta.
		s = ScenarioDiProva.apri("Scenario grafici", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea("L1", 12000, "Alfa", "Beta");
		s.corridoio("Alfa-Beta", "Alfa", "Beta");
		treno = s.treno("2101", "Alfa 08:00", "Beta 08:30");
	}

	@AfterAll
	static void chiudi() throws Exception
	{
		s.chiudi();
	}

	/** The template of the scenario, with the points of a line written in it by row. */
	private static File compila(String[][] punti) throws Exception
	{
		File file = Files.createTempFile("linea", ".xlsx").toFile();
		// The template is written into the empty temporary file first; everything below edits that
		// generated workbook rather than a blank one.
		new ImportLineaTemplateCreator(s.io, s.trenoBase, file, null).creaTemplate();
		XSSFWorkbook wb;
		// The workbook is read fully into memory and the input stream is closed before the same
		// path is opened for output further down.
		try (FileInputStream in = new FileInputStream(file))
		{
			wb = new XSSFWorkbook(in);
		}
		XSSFSheet sheet = wb.getSheet("Points");
		List<String> intestazioni = new java.util.ArrayList<>();
		// Header texts of row 0 are collected in column order, so callers name a column by its
		// header and its position can change without breaking the tests.
		for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++)
			intestazioni.add(sheet.getRow(0).getCell(c).getStringCellValue());
		// Row r of punti goes to sheet row r + 1, under the header. Each row is a list of
		// name/value pairs, so {"Station", "Delta", "Km point", "1000"} fills two cells.
		for (int r = 0; r < punti.length; r++)
		{
			XSSFRow row = sheet.createRow(r + 1);
			for (int i = 0; i < punti[r].length; i += 2)
			{
				int c = intestazioni.indexOf(punti[r][i]);
				// Km points are stored as numeric cells and everything else as text; for example
				// "400" is written as the number 400.
				if (punti[r][i].equals("Km point"))
					row.createCell(c).setCellValue(Integer.parseInt(punti[r][i + 1]));
				else
					row.createCell(c).setCellValue(punti[r][i + 1]);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file))
		{
			wb.write(out);
		}
		wb.close();
		return file;
	}

	private static IDatiTipoCodice tipoCodice()
	{
		return s.io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
	}

	@Test
	void aFilledTemplateIsImportedAsTheStationsOfTheLine() throws Exception
	{
		// Only the first and last rows name a station. The middle row is a km point that carries
		// just a signal, and the assertion below shows it does not become a row of its own.
		File file = compila(new String[][] {
				{ "Station", "Gamma", "Km point", "0", "Edge type", "Semplice", "R down", "100", "R up", "90" },
				{ "Km point", "400", "Signal down", "Main Signal - Block Signal" },
				{ "Station", "Delta", "Km point", "1000" } });
		ImportLineaDaExcel importazione = new ImportLineaDaExcel(s.io, tipoCodice());
		List<RigaModello> righe = importazione.parsaFile(file);
		assertEquals(2, righe.size());
		assertEquals("Gamma", righe.get(0).descrizioneLocalita);
		assertEquals("Delta", righe.get(1).descrizioneLocalita);
		// Delta's progressive is the 1000 typed in its Km point cell.
		assertEquals(Integer.valueOf(1000), righe.get(1).progressiva);
		assertEquals("Semplice", righe.get(0).tipoDiArco);
		// New end stations take the first station group of type station, and the first manager.
		assertEquals("Stazione", righe.get(0).tipoDiLocalita);
		assertEquals("RFI", righe.get(1).gestore);
	}

	@Test
	void aBlankRowInTheStationNamesIsSkipped() throws Exception
	{
		// Only the sheet of station names is edited below; the points sheet holds Gamma and Delta
		// as usual.
		File file = compila(new String[][] {
				{ "Station", "Gamma", "Km point", "0", "Edge type", "Semplice" },
				{ "Station", "Delta", "Km point", "1000" } });
		XSSFWorkbook wb;
		try (FileInputStream in = new FileInputStream(file))
		{
			wb = new XSSFWorkbook(in);
		}
		// Row 1 is left blank, as a user who leaves a gap between stations.
		XSSFRow row = wb.getSheet("Station names").createRow(2);
		row.createCell(0).setCellValue("Delta");
		row.createCell(1).setCellValue("DL");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			wb.write(out);
		}
		wb.close();
		List<RigaModello> righe = new ImportLineaDaExcel(s.io, tipoCodice()).parsaFile(file);
		// Codes are keyed by the description of the code type, so Delta's DL is found even though
		// the names sheet has a gap above it.
		assertEquals("DL", righe.get(1).codiciLocalita.get(tipoCodice().getDescrizione()));
	}

	@Test
	void theImportedPointsAreSavedByTheLineEditorAsANewLineWithItsArcsAndKmPoints() throws Exception
	{
		File file = compila(new String[][] {
				{ "Station", "Epsilon", "Km point", "0", "Edge type", "Semplice" },
				{ "Station", "Zeta", "Km point", "1500" } });
		ImportLineaDaExcel importazione = new ImportLineaDaExcel(s.io, tipoCodice());
		List<RigaModello> righe = importazione.parsaFile(file);
		// As the import window hands the rows on: the editor saves the new line at once.
		List<String> messaggi = ScenarioDiProva.conDialoghi(() -> new EditorLinee(s.trenoBase, "L2", tipoCodice(), righe,
				importazione.getListCollegamentiMicroStazioni()).setVisible(true), d -> d.dispose());
		// Only the last dialog message is checked; any earlier dialogs are closed by the dispose
		// handler.
		assertEquals("The line was created.", messaggi.get(messaggi.size() - 1));

		DatiArco andata = s.arco("Epsilon", "Zeta");
		DatiArco ritorno = s.arco("Zeta", "Epsilon");
		// Both arcs take their length from the km points: 1500 - 0 = 1500.
		assertEquals(1500, andata.lunghezza);
		assertEquals(1500, ritorno.lunghezza);
		assertEquals(andata.idLinea, ritorno.idLinea);
		assertEquals("L2", s.io.getInfrastruttura().mapLinee().get(andata.idLinea).getDescrizione(tipoCodice()));
		List<DatiProgressivaLocalitaLinea> progressive = s.io.getInfrastruttura().getProgressiveLocalitaLinea(andata.idLinea);
		// The arc's progressivo indexes the line's progressive list, and the entry at that index
		// arrives at Zeta's km 1500.
		assertEquals(Integer.valueOf(1500), progressive.get(andata.progressivo).getProgressivaArrivo());
	}

	@Test
	void theEmptyLastRowOfANewLineIsRemoved() throws Exception
	{
		EditorLinee editor = ScenarioDiProva.chiama(() -> new EditorLinee(s.trenoBase, null, tipoCodice()));
		ScenarioDiProva.esegui(() -> {
			// Three rows are inserted, but only two get a station name, so the third is the empty
			// last row.
			editor.modello.inserisciRighe(0, 3);
			editor.modello.setDescrizioneLocalita(0, "Alfa");
			editor.modello.setDescrizioneLocalita(1, "Beta");
		});
		// The menu item is private, so it is fetched by reflection and clicked the way a user
		// would click it.
		Field voce = EditorLinee.class.getDeclaredField("jMenuItemRimuoviRigheVuote");
		voce.setAccessible(true);
		ScenarioDiProva.esegui(((JMenuItem) voce.get(editor))::doClick);
		ScenarioDiProva.rilascia(editor);
		// Of the three inserted rows, only the two named stations remain.
		assertEquals(2, editor.modello.getSize());
	}

	/** An arc of the line as the line editor adds it. */
	private static DatiArco arco(String da, String a, int idLinea, int progressivo, IDatiArco.UsoArco uso)
	{
		// Every arc built here has a fixed length of 3000. It carries the given line, sequence
		// number and use, is described as "from-to", and is added to the infrastructure straight
		// away.
		DatiArco arco = new DatiArco(true);
		arco.idLocalitaProvenienza = s.id(da);
		arco.idLocalitaDestinazione = s.id(a);
		arco.setTipo(s.tipoArco);
		arco.idGestore = s.idGestore;
		arco.lunghezza = 3000;
		arco.usoArco = uso;
		arco.idLinea = idLinea;
		arco.progressivo = progressivo;
		arco.mappaDescrizioni.put(s.tipoCodice.getID(), da + "-" + a);
		s.io.getInfrastruttura().aggiungiArco(arco);
		return arco;
	}

	@Test
	void aGroupRunningTheSplitArcTwiceIsRoutedThroughTheNewStationBothTimes() throws Exception
	{
		int idLinea = s.linea("L9", 6000, "Eta", "Theta").idLinea;
		// The family runs Eta to Theta, back to Eta and to Theta again, so it uses the Eta-Theta
		// arc twice.
		int idFamiglia = s.famiglia("F9", 5001, ScenarioDiProva.ore(6, 0), 3600, 1, "Eta 00:00", "Theta 00:30 00:40", "Eta 01:10 01:20", "Theta 01:50");
		// Adds station Iota on its own, with no line name and zero length, so the arcs built next
		// can link it.
		s.linea(null, 0, "Iota");
		// Outbound arcs take sequence numbers 2 and 3 with use DN; the return arcs reuse the same
		// numbers with use IN.
		List<DatiArco> andata = List.of(arco("Eta", "Iota", idLinea, 2, IDatiArco.UsoArco.DN), arco("Iota", "Theta", idLinea, 3, IDatiArco.UsoArco.DN));
		List<DatiArco> ritorno = List.of(arco("Theta", "Iota", idLinea, 3, IDatiArco.UsoArco.IN), arco("Iota", "Eta", idLinea, 2, IDatiArco.UsoArco.IN));
		// As the editor saves the line with Iota inserted between Eta and Theta.
		EditorLinee editor = ScenarioDiProva.chiama(() -> new EditorLinee(s.trenoBase, idLinea, tipoCodice()));
		// The private redirect step is called directly with the id of the Eta-Theta arc being
		// split and the arcs that replace it in each direction.
		Method redirigi = EditorLinee.class.getDeclaredMethod("redirigiTreniEFamiglie", int.class, List.class, List.class);
		redirigi.setAccessible(true);
		assertEquals(true, ScenarioDiProva.chiama(() -> redirigi.invoke(editor, s.arco("Eta", "Theta").idArco, andata, ritorno)));
		ScenarioDiProva.rilascia(editor);
		List<String> stazioni = new java.util.ArrayList<>();
		for (DatiFamigliaPercorsoLocalita dfpl : s.io.getFamiglie().getPercorsoFamiglia(idFamiglia))
			stazioni.add(s.nomeLocalita(dfpl.idLocalita));
		// Both Eta-Theta runs now pass Iota, while the Theta-Eta run between them is expected to
		// go directly from Theta to Eta.
		assertEquals(List.of("Eta", "Iota", "Theta", "Eta", "Iota", "Theta"), stazioni);
	}

	@Test
	void aSignalTheMicroSimulationLacksIsRefused() throws Exception
	{
		// Semaphore is given as the up signal of Gamma, which is data row 1 and so the second row
		// of the sheet, as the message reports.
		File file = compila(new String[][] {
				{ "Station", "Gamma", "Km point", "0", "Signal up", "Semaphore" },
				{ "Station", "Delta", "Km point", "1000" } });
		ImportLineeException e = assertThrows(ImportLineeException.class, () -> new ImportLineaDaExcel(s.io, tipoCodice()).parsaFile(file));
		assertTrue(e.getMessage().contains("Unsupported signal up Semaphore found at row 2"), e.getMessage());
	}
}
