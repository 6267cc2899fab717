/*
 * Builds a scenario, adds a planned train 9961, calls blocca before the import, and then writes an
 * .xlsx workbook with Apache POI. The workbook holds a header row, rows for 9961, and rows for a
 * train number the scenario lacks. The test drives the window with "Browse..." and "Import" and
 * polls until three actual-running rows are stored for the train and the glass pane is hidden. It
 * then compares each stored row as an int array.
 */
package com.cymelia.importazioni.rhb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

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
 * The RhB actual running import, through its window: the rows of a sheet (date, train, stop,
 * planned and actual arrival, planned and actual departure) of a planned train become its
 * deviations on that day; the rows of an unknown train are skipped.
 */
class ImportaCircolatoDaRHBTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA").chiudiMessaggi();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** A row of 2 January 2024: train, stop, then the four times "hh:mm:ss" (null: no cell). */
    private static void riga(Sheet foglio, CellStyle data, String treno, String fermata, String... ore) {
        Row r = foglio.createRow(foglio.getLastRowNum() + 1);
        r.createCell(0).setCellValue(Timestamp.valueOf("2024-01-02 00:00:00"));
        r.getCell(0).setCellStyle(data);
        r.createCell(1).setCellValue(treno);
        r.createCell(2).setCellValue(fermata);
        // The times fill columns 3 to 6 in the order they are passed, so a call with two times
        // fills only the arrival pair.
        for (int i = 0; i < ore.length; i++) {
            if (ore[i] != null) {
                r.createCell(3 + i).setCellValue(Timestamp.valueOf("2024-01-02 " + ore[i]));
                r.getCell(3 + i).setCellStyle(data);
            }
        }
    }

    @Test
    void theActualTimesOfTheSheetBecomeDeviations() throws Exception {
        IDTreno idTreno = s.treno("9961", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.blocca();
        File file = File.createTempFile("rhb", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            CellStyle data = wb.createCellStyle();
            data.setDataFormat(wb.createDataFormat().getFormat("dd.mm.yyyy hh:mm:ss"));
            Sheet foglio = wb.createSheet("Ist");
            foglio.createRow(0).createCell(0).setCellValue("Datum");
            // ALFA has no arrival cells; its planned departure is 08:00:00 and its actual
            // departure 08:02:00.
            riga(foglio, data, "9961", "ALFA", null, null, "08:00:00", "08:02:00");
            riga(foglio, data, "9961", "BETA", "08:10:00", "08:13:00", "08:12:00", "08:14:00");
            // Only the planned 08:25 and actual 08:24 arrivals are given, so the departure columns
            // stay absent.
            riga(foglio, data, "9961", "GAMMA", "08:25:00", "08:24:00");
            // These rows belong to a number with no planned train, so they must add nothing.
            riga(foglio, data, "9999", "ALFA", null, null, "09:00:00", "09:01:00");
            riga(foglio, data, "9999", "GAMMA", "09:25:00", "09:26:00");
            wb.write(out);
        }
        ImportaCircolatoDaRHB finestra = ScenarioDiProva.chiama(() -> new ImportaCircolatoDaRHB(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Browse..."), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import"));
        ScenarioDiProva.aspetta(() -> {
            try {
                // Exceptions from circolato are rethrown unchecked so they surface from inside the
                // lambda.
                return s.circolato(idTreno).size() == 3 && !finestra.getGlassPane().isVisible();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        ScenarioDiProva.esegui(finestra::close);

        List<int[]> circolato = s.circolato(idTreno);
        assertEquals(3, circolato.size());
        // The last two values are the arrival and departure deviations in seconds. ALFA's
        // departure is 08:02 against 08:00, which gives 120, and -99999 sits where the row had no
        // arrival.
        assertArrayEquals(new int[]{1, 1, -99999, 120}, circolato.get(0));
        // BETA arrived at 08:13 against 08:10, giving 180, and left at 08:14 against 08:12, giving
        // 120.
        assertArrayEquals(new int[]{2, 1, 180, 120}, circolato.get(1));
        // GAMMA arrived at 08:24 against 08:25, giving -60, and has no departure. There are three
        // rows because the rows of train 9999 added none.
        assertArrayEquals(new int[]{3, 1, -60, -99999}, circolato.get(2));
    }
}
