/*
 * Two tests share one scenario with a three-station line, and each writes its own .xlsx workbook
 * with Apache POI under a distinct train number. Each test drives the window with "Browse..." and
 * "Import", waits on the train and the hidden glass pane, closes the window, and reopens the
 * scenario so the checks read saved data. The first test writes the stops out of route order and
 * over two days, and checks times, category and running days. The second puts a note row with an
 * empty first cell before the train's rows.
 */
package com.cymelia.importazioni.rhb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RhB planned timetable import, through its window: the rows of a sheet (date, train, stop,
 * planned arrival, -, planned departure) become one train of the chosen category, running on the
 * days of its rows.
 */
class ImportaPianificatoDaRHBTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A row: date, train, stop, planned arrival and departure ("yyyy-mm-dd hh:mm:ss" or null: no cell). */
    private static void riga(Sheet foglio, CellStyle data, String giorno, String treno, String fermata, String arrivo, String partenza) {
        Row r = foglio.createRow(foglio.getLastRowNum() + 1);
        r.createCell(0).setCellValue(Timestamp.valueOf(giorno + " 00:00:00"));
        r.getCell(0).setCellStyle(data);
        r.createCell(1).setCellValue(treno);
        r.createCell(2).setCellValue(fermata);
        // The null in the middle leaves column 4 without a cell.
        String[] ore = {arrivo, null, partenza};
        for (int i = 0; i < ore.length; i++) {
            if (ore[i] != null) {
                r.createCell(3 + i).setCellValue(Timestamp.valueOf(giorno + " " + ore[i]));
                r.getCell(3 + i).setCellStyle(data);
            }
        }
    }

    @Test
    void theRowsOfTheSheetBecomeATrainOnTheirDays() throws Exception {
        File file = File.createTempFile("rhb", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            CellStyle data = wb.createCellStyle();
            data.setDataFormat(wb.createDataFormat().getFormat("dd.mm.yyyy hh:mm:ss"));
            Sheet foglio = wb.createSheet("Fahrplan");
            // Row 0 is a header holding only "Datum" in its first cell, so the data rows start at
            // row 1.
            foglio.createRow(0).createCell(0).setCellValue("Datum");
            for (String giorno : List.of("2024-01-02", "2024-01-03")) {
                // On each day GAMMA is written before ALFA and BETA, while the checks expect ALFA,
                // BETA, GAMMA, so the test covers rows out of route order.
                riga(foglio, data, giorno, "9961", "GAMMA", "08:25:00", null);
                riga(foglio, data, giorno, "9961", "ALFA", null, "08:00:00");
                riga(foglio, data, giorno, "9961", "BETA", "08:10:00", "08:12:00");
            }
            wb.write(out);
        }
        ImportaPianificatoDaRHB finestra = ScenarioDiProva.chiama(() -> new ImportaPianificatoDaRHB(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        // Besides the train itself, the wait needs a non-empty periodicity whose flag at index 2
        // is set, which is the later of the two expected days. The isEmpty check keeps getFirst
        // from throwing on an empty list.
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9961") != null
                && !s.io.getTreni().getPeriodicitaTreno(s.io.getTreni().getIDTrenoDaNumero("9961")).isEmpty()
                && s.io.getTreni().getPeriodicitaTreno(s.io.getTreni().getIDTrenoDaNumero("9961")).getFirst().occorrenze[2]
                && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        s.riapri(s.trenoBase);

        // idTreno resolves the number after the reopen, so the id comes from the saved data.
        IDTreno idTreno = s.idTreno("9961");
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(idTreno));
        List<DatiPercorsoLocalita> percorso = s.io.getTreni().getPercorso(idTreno);
        // ALFA's 08:00:00 departure is 8 * 3600 seconds from midnight.
        assertEquals(8 * 3600, percorso.get(0).oraPartenza);
        // BETA's 08:10 arrival is 600 seconds after eight, and its 08:12 departure is 720.
        assertEquals(8 * 3600 + 600, percorso.get(1).oraArrivo);
        assertEquals(8 * 3600 + 720, percorso.get(1).oraPartenza);
        // GAMMA's 08:25 arrival is 1500 seconds after eight.
        assertEquals(8 * 3600 + 1500, percorso.get(2).oraArrivo);
        assertEquals(s.categoria.getID(), s.io.getTreni().getCategoriaTreno(idTreno));
        // Runs on 2 and 3 January only (days 1 and 2 of the scenario).
        boolean[] attesi = new boolean[s.trenoBase.datiScenario.durata];
        attesi[1] = attesi[2] = true;
        // Rows repeated over two days must give one periodicity whose first entry has exactly
        // those two flags set.
        assertArrayEquals(attesi, s.io.getTreni().getPeriodicitaTreno(idTreno).getFirst().occorrenze);
    }

    @Test
    void aRowWithABlankFirstCellIsLeftOutAndTheTrainStillImported() throws Exception {
        File file = File.createTempFile("rhb", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            CellStyle data = wb.createCellStyle();
            data.setDataFormat(wb.createDataFormat().getFormat("dd.mm.yyyy hh:mm:ss"));
            Sheet foglio = wb.createSheet("Fahrplan");
            foglio.createRow(0).createCell(0).setCellValue("Datum");
            // A note row with nothing in its first cell.
            foglio.createRow(1).createCell(1).setCellValue("Note");
            // These rows go below the note row, because riga appends after getLastRowNum.
            riga(foglio, data, "2024-01-02", "9962", "ALFA", null, "09:00:00");
            riga(foglio, data, "2024-01-02", "9962", "BETA", "09:10:00", "09:12:00");
            riga(foglio, data, "2024-01-02", "9962", "GAMMA", "09:25:00", null);
            wb.write(out);
        }
        ImportaPianificatoDaRHB finestra = ScenarioDiProva.chiama(() -> new ImportaPianificatoDaRHB(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        ScenarioDiProva.aspetta(() -> s.io.getTreni().getIDTrenoDaNumero("9962") != null && !finestra.getGlassPane().isVisible());
        ScenarioDiProva.esegui(finestra::close);
        s.riapri(s.trenoBase);

        // Only the route is checked here: the note row added no stop, and it did not stop the
        // three rows after it from being imported.
        assertEquals(List.of("ALFA", "BETA", "GAMMA"), s.stazioni(s.idTreno("9962")));
    }
}
