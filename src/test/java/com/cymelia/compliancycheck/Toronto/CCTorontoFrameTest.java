/*
 * Drives CCTorontoFrame as a user would. Apache POI writes a time file and a requirements workbook
 * to temp files; the test locks the parameters, loads both files through the window's buttons and
 * waits on the status labels. Running the check opens a new ParserLog window. The tests find it by
 * comparing against the windows open before the click, then poll its text area until a count
 * appears. xlsx and riga are the workbook builders every test shares. registroFR bundles the whole
 * flow for an FR Lakeshore sheet, and s is opened once with a two-station line.
 */
package com.cymelia.compliancycheck.Toronto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.importazioni.SceltaFile;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Toronto compliancy check, through its window: with the service periods of a time file and
 * the calls per period an express requirements sheet asks of each station of a line, the check
 * logs each period in which fewer trains call than asked.
 */
class CCTorontoFrameTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "Oakville", "Union Station");
        s.collezione("Base");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aStationWithFewerCallsThanRequiredInAPeriodIsLogged() throws Exception {
        // 9901 runs Oakville 06:10 to Union Station 06:40, inside the 06:00-07:00 AM Peak period,
        // so only one call is found against the 2 asked.
        s.treno("9901", s.composizione, s.id("Oakville"), -1, ScenarioDiProva.ore(6, 10), s.id("Union Station"), ScenarioDiProva.ore(6, 40), -1);
        File tempi = xlsx(wb -> {
            // Both day-type sheets get the same periods.
            for (String nome : new String[] {"Business Day", "Weekend Day"}) {
                Sheet sheet = wb.createSheet(nome);
                riga(sheet, 0, "Periods");
                riga(sheet, 1, "Start", "End");
                riga(sheet, 2, "06:00", "07:00", "AM Peak", "AM Peak", "Peak", "Peak");
            }
        });
        File requisiti = xlsx(wb -> {
            Sheet sheet = wb.createSheet("Inbound Lakeshore");
            riga(sheet, 0, "AM Peak", "Station");
            riga(sheet, 1, "2", "Oakville");
        });

        CCTorontoFrame finestra = ScenarioDiProva.chiama(() -> new CCTorontoFrame(s.trenoBase));
        // Labels are found by their text before loading; the references are kept and polled once
        // that text changes.
        JLabel periodi = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Periods not loaded".equals(l.getText()));
        JLabel caricati = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Requirements not loaded".equals(l.getText()));
        // The loaders work only once the parameters (express trains here) are locked.
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), javax.swing.JRadioButton.class, b -> "Express trains".equals(b.getText())).setSelected(true);
            ScenarioDiProva.clicca(finestra.getContentPane(), "Lock");
        });
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load periods from time file"), tempi);
        ScenarioDiProva.aspetta(() -> "Periods loaded".equals(periodi.getText()));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load requirements from Excel file"), requisiti);
        ScenarioDiProva.aspetta(() -> "Requirements loaded".equals(caricati.getText()));

        // Snapshot of the windows open before the run, so the check's log can be told apart from
        // any earlier ParserLog.
        List<Window> prima = List.of(Window.getWindows());
        // The check runs on its own thread; its messages are closed as they come.
        s.chiudiMessaggi();
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Run compliancy check"));
        // The check's log: the new ParserLog; its text area fills on a timer.
        JTextArea[] log = new JTextArea[1];
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ParserLog && !prima.contains(w)) {
                    log[0] = ScenarioDiProva.trova((ParserLog) w, JTextArea.class);
                }
            }
            // Polling stops only when the log's text holds "found", which appears in the shortfall
            // message.
            return log[0] != null && log[0].getText().contains("found");
        });
        JTextArea testo = log[0];
        assertTrue(testo.getText().contains("Lakeshore inbound - Minimum number of calls not respected at Union Station"), testo.getText());
        assertTrue(testo.getText().contains("requested 2, found 1"), testo.getText());
        ScenarioDiProva.esegui(finestra::close);
    }

    @Test
    void aRequirementsSheetWithAnEmptyCellIsLoaded() throws Exception {
        File tempi = xlsx(wb -> {
            for (String nome : new String[] {"Business Day", "Weekend Day"}) {
                Sheet sheet = wb.createSheet(nome);
                riga(sheet, 0, "Periods");
                riga(sheet, 1, "Start", "End");
                riga(sheet, 2, "06:00", "07:00", "AM Peak", "AM Peak", "Peak", "Peak");
            }
        });
        File requisiti = xlsx(wb -> {
            Sheet sheet = wb.createSheet("Inbound Lakeshore");
            riga(sheet, 0, "AM Peak", "AM Peak", "Station");
            // Column B is never written.
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("2");
            row.createCell(2).setCellValue("Oakville");
        });

        CCTorontoFrame finestra = ScenarioDiProva.chiama(() -> new CCTorontoFrame(s.trenoBase));
        JLabel periodi = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Periods not loaded".equals(l.getText()));
        JLabel caricati = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Requirements not loaded".equals(l.getText()));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), javax.swing.JRadioButton.class, b -> "Express trains".equals(b.getText())).setSelected(true);
            ScenarioDiProva.clicca(finestra.getContentPane(), "Lock");
        });
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load periods from time file"), tempi);
        ScenarioDiProva.aspetta(() -> "Periods loaded".equals(periodi.getText()));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load requirements from Excel file"), requisiti);
        ScenarioDiProva.aspetta(() -> "Requirements loaded".equals(caricati.getText()));
        // The test passes once loading reaches "Requirements loaded" without failing.
        ScenarioDiProva.esegui(finestra::close);
    }

    /**
     * Loads the time file and, for regular trains in the initial phase, an FR Lakeshore sheet of
     * the given rows (phase, period, Oakville, then any restriction rows) with journey frequencies
     * for 3 and 4 trains per hour; runs the check and gives its log.
     */
    private static String registroFR(String[]... righe) throws Exception {
        File tempi = xlsx(wb -> {
            for (String nome : new String[] {"Business Day", "Weekend Day"}) {
                Sheet sheet = wb.createSheet(nome);
                riga(sheet, 0, "Periods");
                riga(sheet, 1, "Start", "End");
                riga(sheet, 2, "06:00", "07:00", "AM Peak", "AM Peak", "Peak", "Peak");
                // A second hour in AM Peak that also carries the Special label.
                riga(sheet, 3, "07:00", "08:00", "AM Peak, Special", "AM Peak, Special", "Peak", "Peak");
            }
        });
        File requisiti = xlsx(wb -> {
            // The frequencies are read before the sheets that use them.
            Sheet frequenze = wb.createSheet("Frequencies");
            riga(frequenze, 0, "TPH", "Frequency");
            for (int tph = 3; tph <= 4; tph++) {
                // Rows 1 and 2 hold 3 and 4 trains per hour; integer division gives frequencies of
                // 20 and 15.
                Row row = frequenze.createRow(tph - 2);
                row.createCell(0).setCellValue(tph);
                row.createCell(1).setCellValue(60 / tph);
            }
            Sheet sheet = wb.createSheet("FR Lakeshore");
            for (int r = 0; r < righe.length; r++) {
                riga(sheet, r, righe[r]);
            }
        });

        CCTorontoFrame finestra = ScenarioDiProva.chiama(() -> new CCTorontoFrame(s.trenoBase));
        JLabel periodi = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Periods not loaded".equals(l.getText()));
        JLabel caricati = ScenarioDiProva.componente(finestra.getContentPane(), JLabel.class, l -> "Requirements not loaded".equals(l.getText()));
        ScenarioDiProva.esegui(() -> {
            // Unlike the express tests, this flow selects regular trains and the initial phase
            // before locking.
            ScenarioDiProva.componente(finestra.getContentPane(), javax.swing.JRadioButton.class, b -> "Regular trains".equals(b.getText())).setSelected(true);
            ScenarioDiProva.componente(finestra.getContentPane(), javax.swing.JRadioButton.class, b -> "Initial phase".equals(b.getText())).setSelected(true);
            ScenarioDiProva.clicca(finestra.getContentPane(), "Lock");
        });
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load periods from time file"), tempi);
        ScenarioDiProva.aspetta(() -> "Periods loaded".equals(periodi.getText()));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Load requirements from Excel file"), requisiti);
        ScenarioDiProva.aspetta(() -> "Requirements loaded".equals(caricati.getText()));

        List<Window> prima = List.of(Window.getWindows());
        s.chiudiMessaggi();
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Run compliancy check"));
        JTextArea[] log = new JTextArea[1];
        ScenarioDiProva.aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ParserLog && !prima.contains(w)) {
                    log[0] = ScenarioDiProva.trova((ParserLog) w, JTextArea.class);
                }
            }
            return log[0] != null && log[0].getText().contains("found");
        });
        // The window is closed before returning; the text area reference still gives the log's
        // text.
        ScenarioDiProva.esegui(finestra::close);
        return log[0].getText();
    }

    @Test
    void anExceptionValueWithoutARegularOneHoldsInTheExceptionHoursOfThePeriod() throws Exception {
        // AM Peak's first hour is outside the Special exception, its second inside; the 17:00
        // column asks 4 trains in any case.
        String log = registroFR(new String[] {"Phase", "Initial", "Initial"},
                new String[] {"Period", "AM Peak", "17:00-18:00"},
                new String[] {"Oakville", "(3)", "4"},
                new String[] {"Exception", "Special"});
        assertTrue(log.contains("requested 3"), log);
    }

    @Test
    void aRegularValueGivenWithAPmValueHoldsOutsideThePmPeriods() throws Exception {
        String log = registroFR(new String[] {"Phase", "Initial", "Initial"},
                new String[] {"Period", "06:00-07:00", "17:00-18:00"},
                new String[] {"Oakville", "3/4", "3/4"});
        // The 06:00-07:00 column must produce 3 and the 17:00-18:00 column 4, from the same "3/4"
        // value.
        assertTrue(log.contains("requested 3"), log);
        assertTrue(log.contains("requested 4"), log);
    }

    @Test
    void theLogShowsItsMessagesFromTheEventThread() throws Exception {
        // The log is created directly, with no check running.
        ParserLog log = ScenarioDiProva.chiama(ParserLog::new);
        JTextArea testo = ScenarioDiProva.trova(log, JTextArea.class);
        // Whether each change of the log's text comes on the event thread.
        List<Boolean> suEventThread = new CopyOnWriteArrayList<>();
        // Records, for each edit of the text, whether it was made on the event thread.
        testo.getDocument().addUndoableEditListener(e -> suEventThread.add(SwingUtilities.isEventDispatchThread()));
        ScenarioDiProva.esegui(() -> log.addEvent("Check started"));
        ScenarioDiProva.aspetta(() -> testo.getText().contains("Check started"));
        ScenarioDiProva.esegui(log::close);
        // The wait above ensures at least one edit was recorded, so this check is never vacuous.
        assertFalse(suEventThread.contains(false), suEventThread.toString());
    }

    /**
     * Writes the sheets of a workbook; tests pass it as a lambda to xlsx.
     */
    private interface Foglio {
        void scrivi(XSSFWorkbook wb);
    }

    private static File xlsx(Foglio foglio) throws Exception {
        File file = File.createTempFile("toronto", ".xlsx");
        // The workbook is written to the file before both resources are closed.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            foglio.scrivi(wb);
            wb.write(out);
        }
        return file;
    }

    /**
     * Puts the strings in consecutive cells from column 0; createRow replaces any row already at
     * index n.
     */
    private static void riga(Sheet sheet, int n, String... celle) {
        Row row = sheet.createRow(n);
        for (int i = 0; i < celle.length; i++) {
            row.createCell(i).setCellValue(celle[i]);
        }
    }
}
