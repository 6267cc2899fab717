/*
 * Builds a database scenario with trains 9901 and 9902 and writes their arrival delays into
 * tblCircolato. It then drives AnalisiRitardiConfiguration three ways: export to an xlsx workbook,
 * a JAXB save and reload, and the AnalisiRitardi window. The scenario s is opened once in apri,
 * shared by every test and closed in chiudi, so all exports read the same eight delay rows.
 * configurazione builds a fresh configuration on each call, so a test that changes it does not
 * affect the others. valori reads the exported "List" sheet back into a map that the assertions
 * check.
 */
package com.cymelia.circolato.qualita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.xml.bind.JAXBContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The delay analysis (Analysis > delay analysis): a configuration with a train list, statistics and
 * a scenario on the running data collected in the database is exported to a workbook, as the
 * window's Calculate button does; and the configuration is saved and read back as the window does.
 * The scenario runs from 2024-01-01, a Monday; trains 9901 and 9902 arrive at GAMMA at 08:25.
 */
class AnalisiRitardiConfigurationTest {

    /**
     * Shared by all tests; opened in apri before any test and closed in chiudi after the last.
     */
    private static ScenarioDiProva s;
    /**
     * The IDs returned by s.treno are the ones circolato writes into tblCircolato.
     */
    private static IDTreno treno1;
    private static IDTreno treno2;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        treno1 = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        treno2 = s.treno("9902", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // Arrival delays at GAMMA (passage 3), by day from 2024-01-01.
        circolato(treno1, 0, 60);
        // Day offsets count from 2024-01-01, so day 1 is Tuesday 2024-01-02.
        circolato(treno1, 1, 400);
        circolato(treno1, 2, 7200);  // beyond the trim threshold
        circolato(treno1, 6, 500);   // a Sunday, not chosen
        // A negative difference is an early arrival; it enters the mean as -30 and the
        // non-negative mean as 0.
        circolato(treno2, 0, -30);
        circolato(treno2, 1, 300);   // equal to the punctuality threshold
        circolato(treno2, 2, 120);
        // Day 9 is 2024-01-10, past the scenario's last date of 07/01/2024.
        circolato(treno2, 9, 900);   // after the last day
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Writes one collected row: Giornata is the day offset and DifferenzaArrivo the delay in
     * seconds. It is keyed by the scenario's idScenario, the same id later given to DBConnector,
     * so the export reads back exactly these rows.
     */
    private static void circolato(IDTreno idTreno, int giornata, int ritardoArrivo) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\""
                + " (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"IDScenario\") VALUES (?, 3, ?, ?, ?)")) {
            ps.setInt(1, idTreno.getIDTreno());
            ps.setInt(2, giornata);
            ps.setInt(3, ritardoArrivo);
            ps.setInt(4, s.trenoBase.datiScenario.idScenario);
            ps.executeUpdate();
        }
    }

    /**
     * Returns a new configuration on each call: a 300 s punctuality threshold, a 50th percentile,
     * one database scenario and an arrivals list at GAMMA. The list holds 9901, 9902 and 0000;
     * 0000 has no train in the scenario and so produces the one expected error.
     */
    private static AnalisiRitardiConfiguration configurazione() {
        AnalisiRitardiConfiguration configuration = new AnalisiRitardiConfiguration();
        configuration.setIdTipoCodice(s.tipoCodice.getID());
        ThresholdStatistic puntualita = new ThresholdStatistic();
        puntualita.setThreshold(300);
        configuration.getThresholdStatistics().add(puntualita);
        configuration.addStatistic(new PercentileStatistic(50));

        AnalisiRitardiScenarioDatabase settimana = new AnalisiRitardiScenarioDatabase();
        settimana.setName("Week 1");
        settimana.setFromDate("01/01/2024");
        settimana.setToDate("07/01/2024");
        // MONDAY to SATURDAY leaves out Sunday; 1 to 7 January 2024 runs Monday to Sunday, so six
        // days are chosen, the "Days" value of 6.
        settimana.setDaysOfWeek(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.SATURDAY));
        configuration.addScenario(settimana);

        TrainList arrivi = new TrainList("Arrivals", null);
        arrivi.setStationNames("GAMMA");
        arrivi.setSelectedEvents(SelectedEvents.ARRIVAL);
        // The numbers go in as one comma-separated string; the reload test shows they come back
        // with the spaces removed.
        arrivi.setTrainNumbers(0, "9901, 9902, 0000");
        configuration.addTrainList(arrivi);
        return configuration;
    }

    /** Values of the "List" sheet by statistic group and name. */
    private static Map<String, Double> valori(File file) throws Exception {
        // With a duplicate group/name pair, the later row overwrites the earlier one in the map.
        Map<String, Double> valori = new HashMap<>();
        try (Workbook wb = WorkbookFactory.create(file)) {
            Sheet list = wb.getSheet("List");
            for (Row row : list) {
                // Row 0 is the header.
                if (row.getRowNum() == 0) {
                    continue;
                }
                // Every data row must belong to Week 1 and to GAMMA's arrivals, so a row from any
                // other scenario or station fails the test.
                assertEquals("Week 1", row.getCell(0).getStringCellValue());
                assertEquals("GAMMA [A]", row.getCell(2).getStringCellValue());
                // Keys join column 3 (the group) and column 4 (the name), for example "P05/%",
                // with column 5 as the value.
                valori.put(row.getCell(3).getStringCellValue() + "/" + row.getCell(4).getStringCellValue(),
                        row.getCell(5).getNumericCellValue());
            }
        }
        return valori;
    }

    @Test
    void theStatisticsOfTheCollectedDelaysAreExportedToTheWorkbook() throws Exception {
        File file = File.createTempFile("ritardi", ".xlsx");
        List<String> errori = new ArrayList<>();
        // Errors are passed to errori::add instead of being thrown, so the test can count them
        // after the export finishes.
        configurazione().export(s.io, s.trenoBase.datiScenario,
                new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), file, errori::add);

        // Kept: 60, 400, -30, 300, 120. Left out: the Sunday, the day after the range and 7200 s,
        // above the default trim threshold of 3600 s.
        Map<String, Double> valori = valori(file);
        assertEquals(5, valori.get("Trains per day/Trains"));
        assertEquals(6, valori.get("Trains per day/Days"));
        // (60 + 400 - 30 + 300 + 120) / 5 = 850 / 5 = 170.
        assertEquals(170, valori.get("Mean delay/M"));
        // (60 + 400 + 0 + 300 + 120) / 5 = 176. The early arrival counts as zero and stays in the
        // divisor; dropping it would give 880 / 4 = 220.
        assertEquals(176, valori.get("Mean of non negative delays/M+"));
        // A delay equal to the threshold is not punctual.
        assertEquals(3, valori.get("P05/N"));
        // Below 300 are 60, -30 and 120: 3 of 5 is 60 %. The delta absorbs floating-point
        // rounding.
        assertEquals(60, valori.get("P05/%"), 1e-4);
        // The median of the five, by nearest rank.
        assertEquals(120, valori.get("P 50%/"));

        // The unknown train is reported and does not stop the others.
        assertEquals(1, errori.size());
        // The one message must name the train, the list and the scenario together.
        assertTrue(errori.get(0).contains("0000") && errori.get(0).contains("Arrivals") && errori.get(0).contains("Week 1"), errori.get(0));
    }

    @Test
    void aScenarioWithoutTrainNumbersDoesNotTakeThoseOfThePreviousScenario() throws Exception {
        AnalisiRitardiConfiguration configuration = configurazione();
        AnalisiRitardiScenarioDatabase vuoto = new AnalisiRitardiScenarioDatabase();
        vuoto.setName("Week 1 again");
        vuoto.setFromDate("01/01/2024");
        vuoto.setToDate("07/01/2024");
        vuoto.setDaysOfWeek(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.SATURDAY));
        // Added at index 1, after Week 1, with the same days; the train list has numbers set only
        // at index 0.
        configuration.addScenario(vuoto);
        File file = File.createTempFile("ritardi", ".xlsx");
        configuration.export(s.io, s.trenoBase.datiScenario,
                new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), file, e -> { });

        try (Workbook wb = WorkbookFactory.create(file)) {
            for (Row row : wb.getSheet("List")) {
                // The first row of the new scenario with the name "Trains" is checked, and the
                // test returns there.
                if (row.getCell(0).getStringCellValue().equals("Week 1 again") && row.getCell(4).getStringCellValue().equals("Trains")) {
                    assertEquals(0, row.getCell(5).getNumericCellValue());
                    return;
                }
            }
        }
        // Reached only if the sheet has no such row for the second scenario.
        throw new AssertionError("no trains per day for the second scenario");
    }

    @Test
    void aDisabledStatisticIsNotExported() throws Exception {
        AnalisiRitardiConfiguration configuration = configurazione();
        ((BaseAnalisiRitardiStatistic) configuration.getOtherStatistics().get(0)).setEnabled(false);
        File file = File.createTempFile("ritardi", ".xlsx");
        configuration.export(s.io, s.trenoBase.datiScenario,
                new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), file, e -> { });

        Map<String, Double> valori = valori(file);
        assertFalse(valori.containsKey("P 50%/"));
        // The mean is still exported, so only the disabled statistic is dropped.
        assertEquals(170, valori.get("Mean delay/M"));
    }

    @Test
    void aSimulationFileThatCannotBeReadIsReportedOnce() throws Exception {
        AnalisiRitardiConfiguration configuration = configurazione();
        AnalisiRitardiScenarioFile simulato = new AnalisiRitardiScenarioFile();
        simulato.setName("Simulated");
        simulato.setFileName(new File(System.getProperty("java.io.tmpdir"), "missing.bin.gz").getPath());
        simulato.setFrom(0);
        simulato.setTo(6);
        // Removes Week 1, leaving the file scenario as the only one.
        configuration.removeScenarioAt(0);
        configuration.addScenario(simulato);
        // Without 0000 there is no unknown-train error, so the single error left must come from
        // the unreadable file.
        configuration.getTrainListAt(0).setTrainNumbers(0, "9901, 9902");
        List<String> errori = new ArrayList<>();
        configuration.export(s.io, s.trenoBase.datiScenario,
                new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario), File.createTempFile("ritardi", ".xlsx"), errori::add);

        // One error for the whole file, not one per listed train.
        assertEquals(1, errori.size());
        assertTrue(errori.get(0).contains("missing.bin.gz"), errori.get(0));
    }

    @Test
    void aSavedConfigurationIsReadBackWithItsScenariosStatisticsAndTrainLists() throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance("com.cymelia.circolato.qualita");
        StringWriter xml = new StringWriter();
        AnalisiRitardiConfiguration salvata = configurazione();
        AnalisiRitardiScenarioFile simulato = new AnalisiRitardiScenarioFile();
        simulato.setName("Simulated");
        simulato.setFileName("run.stoch.gz");
        // From 2 to 4 inclusive is three days, the getDaysCount checked after the reload.
        simulato.setFrom(2);
        simulato.setTo(4);
        simulato.setEnabled(false);
        salvata.addScenario(simulato);
        // Marshals to a string, so no file is written.
        jaxbContext.createMarshaller().marshal(salvata, xml);

        AnalisiRitardiConfiguration letta = (AnalisiRitardiConfiguration) jaxbContext.createUnmarshaller()
                .unmarshal(new StringReader(xml.toString()));

        assertEquals(300, letta.getThresholdStatistics().get(0).getThreshold());
        assertEquals(50, ((PercentileStatistic) letta.getOtherStatistics().get(0)).getPercentile());
        // assertInstanceOf returns the cast object, which shows the subtype survives the XML round
        // trip.
        AnalisiRitardiScenarioDatabase settimana = assertInstanceOf(AnalisiRitardiScenarioDatabase.class, letta.getScenarioAt(0));
        assertEquals("Week 1", settimana.getName());
        assertEquals("07/01/2024", settimana.getToDate());
        assertEquals(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.SATURDAY), settimana.getDaysOfWeek());
        AnalisiRitardiScenarioFile file = assertInstanceOf(AnalisiRitardiScenarioFile.class, letta.getScenarioAt(1));
        assertEquals("run.stoch.gz", file.getFileName());
        assertEquals(3, file.getDaysCount());
        assertFalse(file.isEnabled());
        TrainList arrivi = letta.getTrainListAt(0);
        // getStationInfo gives back the names set through setStationNames.
        assertEquals("GAMMA", arrivi.getStationInfo());
        assertEquals(SelectedEvents.ARRIVAL, arrivi.getSelectedEvents());
        assertEquals("9901,9902,0000", arrivi.getTrainNumbers(0));
    }

    @Test
    void theWindowSavesItsConfigurationWhenClosed() throws Exception {
        // invokeAndWait runs the window on the event thread and rethrows any failure inside it,
        // wrapped in an InvocationTargetException.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            AnalisiRitardi finestra = new AnalisiRitardi(s.trenoBase);
            finestra.setVisible(true);
            assertTrue(finestra.isShowing());
            finestra.close();
        });
        // Closing the window stores the configuration as an XML string under "Configurazione"; a
        // successful unmarshal shows the string is a valid configuration.
        Object salvata = s.trenoBase.getValoriSalvati("AnalisiRitardi").get("Configurazione");
        assertInstanceOf(AnalisiRitardiConfiguration.class, JAXBContext.newInstance("com.cymelia.circolato.qualita")
                .createUnmarshaller().unmarshal(new StringReader((String) salvata)));
    }

    @Test
    void aThresholdTypedInTheBlankRowBringsANewBlankRow() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            AnalisiRitardi finestra = new AnalisiRitardi(s.trenoBase);
            finestra.setVisible(true);
            // The thresholds table is found by the type of its model.
            javax.swing.JTable soglie = ScenarioDiProva.componente(finestra, javax.swing.JTable.class,
                    t -> t.getModel() instanceof ThresholdStatisticsTableModel);
            // The last row is the blank one; a value typed into column 0 turns it into a threshold
            // row.
            soglie.setValueAt(120, soglie.getRowCount() - 1, 0);
            finestra.validate();
            // The table grows to show every row, the new blank one included.
            assertEquals(soglie.getRowCount() * soglie.getRowHeight(), soglie.getHeight());
            finestra.close();
        });
    }

    /**
     * Reads a private field by reflection; getDeclaredField searches only the object's own class,
     * not its superclasses.
     */
    private static Object campo(Object o, String nome) throws Exception {
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void aGroupOfChosenFilesIsAddedAsScenariosNamedAfterTheFiles() throws Exception {
        // createTempFile inserts a generated part after "week", so the expected name is read from
        // the file itself.
        File file = File.createTempFile("week", ".circolato");
        AnalisiRitardi finestra = ScenarioDiProva.chiama(() -> {
            AnalisiRitardi f = new AnalisiRitardi(s.trenoBase);
            f.setVisible(true);
            return f;
        });
        JButton sfoglia = (JButton) campo(finestra, "jButtonBrowseFileGroup");
        SceltaFile.conFile(sfoglia::doClick, file);
        AnalisiRitardiConfiguration configuration = ScenarioDiProva.chiama(() -> {
            // The group's Add, with its default days 0 to 100.
            ((JButton) campo(finestra, "jButtonAddSimulatedScenarioGroup")).doClick();
            finestra.close();
            return (AnalisiRitardiConfiguration) campo(finestra, "configuration");
        });
        // The scenario just added is the last in the list.
        AnalisiRitardiScenario aggiunto = configuration.getScenarios().get(configuration.getScenarios().size() - 1);
        // The scenario takes the file name without its ".circolato" extension.
        assertEquals(file.getName().replace(".circolato", ""), aggiunto.getName());
    }
}
