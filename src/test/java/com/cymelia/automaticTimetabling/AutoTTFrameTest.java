package com.cymelia.automaticTimetabling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import autott.ATMOLauncherStandIn;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One automatic timetabling run from the window: the export of the train groups, the ant colony
 * search of the external program (its stand-in, built into <baseDir>autoTT/ATMOLauncher.jar) and
 * the import of the calculated trains.
 */
class AutoTTFrameTest {

    /**
     * FA is passed to AutoTTSettings as the fixed group string and FB to the aggregation as the
     * group string of the movable trains.
     */
    private static final String FAMIGLIA_FISSA = "FA";
    private static final String FAMIGLIA_SPOSTABILE = "FB";
    /**
     * First departure in seconds after midnight, 8 × 3600 = 28800; the run's result is later
     * judged by the departure modulo 3600.
     */
    private static final int PARTENZA_A = 8 * 3600;
    /**
     * Scenario shared by every test of the class; lines added by one test, such as L2 and L3, stay
     * in it for the others.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The scenario period covers the single day that the settings of the first test calculate
        // for.
        s = ScenarioDiProva.apri("Scenario simulazione", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea("L1", 8000, "A", "B", "C");
        s.collezione("Base");
        // Collection that receives the imported trains; the first test finds its id again by this
        // description.
        s.io.getRotabili().creaNuovaCollezione("Calcolati");
        s.famiglia(FAMIGLIA_FISSA, 1000, PARTENZA_A, 3600, 2, "A 00:00", "B 00:10 00:11", "C 00:20");
        s.famiglia(FAMIGLIA_SPOSTABILE, 2000, PARTENZA_A, 3600, 2, "A 00:00", "B 00:10 00:11", "C 00:20");
        // The jar is built once, before any test, in the folder named by ACOAutoTTExecutionThread,
        // where the calculation looks for it.
        creaJar(ACOAutoTTExecutionThread.AUTO_TT_FOLDER, "ATMOLauncher.jar");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * The stand-in's classes, from the folder they were compiled into, in an executable jar.
     */
    private static void creaJar(File cartella, String nome) throws Exception {
        // The result of mkdirs is ignored, so an existing folder is fine.
        cartella.mkdirs();
        File classi = new File(new File(ATMOLauncherStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "autott");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ATMOLauncherStandIn.class.getName());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(cartella, nome)), manifest)) {
            // The prefix also matches nested classes such as ATMOLauncherStandIn$1, so they are
            // packed with the main class.
            for (File f : classi.listFiles((d, n) -> n.startsWith("ATMOLauncherStandIn"))) {
                // Entry names repeat the package path autott/, so the class loader finds each
                // class by its binary name.
                jar.putNextEntry(new JarEntry("autott/" + f.getName()));
                Files.copy(f.toPath(), jar);
                jar.closeEntry();
            }
        }
    }

    @Test
    void theSearchMovesTheMovableTrainGroupAwayFromTheFixedOne() throws Exception {
        InterfacciaOrario io = s.io;
        // Snapshot of the train ids before the run; the new trains are found later as a set
        // difference.
        Set<IDTreno> prima = new HashSet<>(io.getTreni().getListaIDTreni());
        // Both groups leave A on line L1 at 08:00 and 09:00; the movable one may leave up to five
        // minutes earlier or later.
        TrainGroupsAggregation spostabili = new TrainGroupsAggregation(false, 0, true, 300, 300, 10, 10,
                true, 300, 300, 10, 10, 50, 600);
        spostabili.setName("Spostabili");
        spostabili.setTrainGroupsString(FAMIGLIA_SPOSTABILE);
        spostabili.setPriority(AutoTTTrainGroupPriority.MEDIUM);
        AutoTTSettings settings = new AutoTTSettings(s.tipoCodice.getDescrizione(), FAMIGLIA_FISSA,
                new ArrayList<>(List.of(spostabili)), new ArrayList<>(), false, null, "Calcolati",
                true, 0, false, 60, 60, 10, 10, false, 60, 60, 10, 10, 50, 600,
                Date.valueOf("2024-01-01"), Date.valueOf("2024-01-01"));

        // One-element array so the lambda, run on the event thread, can hand the frame back to the
        // test thread.
        AutoTTFrame[] frame = new AutoTTFrame[1];
        // The frame is built and started on the event thread; the loop below waits for the result
        // rather than assuming avviaCalcolo finishes the run.
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new AutoTTFrame(s.trenoBase);
            frame[0].avviaCalcolo(settings);
        });

        // The trains are imported before the final message, which is closed here.
        Set<IDTreno> nuovi = new HashSet<>();
        // Two-minute deadline; if it passes, the loop ends and the size assertion reports the
        // failure.
        long limite = System.currentTimeMillis() + 120_000;
        while (nuovi.size() < 2 && System.currentTimeMillis() < limite) {
            Thread.sleep(500);
            // The engine and the windows are read on the event thread; the set is cleared first,
            // so each pass recomputes the difference from scratch.
            SwingUtilities.invokeAndWait(() -> {
                nuovi.clear();
                nuovi.addAll(io.getTreni().getListaIDTreni());
                nuovi.removeAll(prima);
                // Every visible dialog, the final message included, is disposed so that no modal
                // dialog holds up the run.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isVisible()) {
                        w.dispose();
                    }
                }
            });
        }
        // Disposed before the assertions, so a failed check leaves no window open.
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());

        assertEquals(2, nuovi.size());
        // getAsInt throws if no collection is described as Calcolati, which fails the test.
        int idCalcolati = io.getRotabili().mapCollezioni().values().stream()
                .filter(dc -> dc.getDescrizione().equals("Calcolati")).mapToInt(dc -> dc.idCollezione).findFirst().getAsInt();
        for (IDTreno idTreno : nuovi) {
            // Each calculated train number must contain '#'; the number itself is the failure
            // message.
            assertTrue(io.getTreni().getNumeroTreno(idTreno).contains("#"), io.getTreni().getNumeroTreno(idTreno));
            assertEquals(idCalcolati, io.getTreni().getCollezioneTreno(idTreno));
            // Seconds past the hour of the first stop's departure, e.g. 08:04:00 → 28800 + 240 →
            // 240.
            int partenza = io.getTreni().getPercorso(idTreno).getFirst().oraPartenza % 3600;
            // At least the 180 s headway away from the fixed group's departure, within the window.
            int scarto = Math.min(partenza, 3600 - partenza);
            assertTrue(scarto >= 180 && scarto <= 300, "departure offset " + partenza);
        }
    }

    /** Imports the file with the button of the given text key into a new window; its table of that model. */
    private static <T> T importa(String chiave, File file, Class<T> modello) throws Exception {
        // A fresh window is opened for each call.
        AutoTTFrame frame = ScenarioDiProva.chiama(() -> new AutoTTFrame(s.trenoBase));
        // The button is found by its localised label, taken from the package's testi bundle in the
        // program language.
        String testo = ResourceBundle.getBundle("com.cymelia.automaticTimetabling.testi", TrenoMain.lingua).getString(chiave);
        // The click runs inside SceltaFile.conFile, together with the file to import.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(frame.getContentPane(), testo), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(frame));
        // Returns the model of the JTable whose model is an instance of the requested class, cast
        // to that class.
        return modello.cast(ScenarioDiProva.componente(frame.getContentPane(), JTable.class, t -> modello.isInstance(t.getModel())).getModel());
    }

    @Test
    void readsBackEachTrackOfAnExportedHeadwayInItsPlace() throws Exception {
        // Line L2 gives this test its own arc D–E, with named tracks at both ends.
        s.linea("L2", 5000, "D", "E");
        // Each of the four track slots gets a different track (D I, D II, E II, E I), so two slots
        // swapped on read-back would break the equality.
        Headway headway = new Headway(s.idArco(s.id("D"), s.id("E")), s.composizione.getID(), s.composizione.getID(), TipoPassaggio.PARTENZA, TipoPassaggio.PARTENZA,
                TipoPassaggio.TRANSITO, TipoPassaggio.TRANSITO, s.binario("D", "I", 1), s.binario("D", "II", 2), s.binario("E", "II", 2), s.binario("E", "I", 1), 120);
        File file = File.createTempFile("headways", ".csv");
        new AutoTTDataImportExport(s.io, s.tipoCodice, null, new ParserLog()).writeHeadways(file, List.of(headway));

        // The headway read back from the table must equal the one written, tracks included.
        assertEquals(List.of(headway), importa("AutoTTFrame.importaDistanziamenti", file, HeadwaysTableModel.class).getHeadways());
    }

    @Test
    void readsBackTheTracksOfAnExportedMrtByTheirNames() throws Exception {
        s.linea("L3", 5000, "F", "G");
        MRT mrt = new MRT(s.idArco(s.id("F"), s.id("G")), s.composizione.getID(), TipoPassaggio.PARTENZA, TipoPassaggio.ARRIVO, s.binario("F", "I", 1), s.binario("G", "II", 2), 240);
        File file = File.createTempFile("mrts", ".csv");
        new AutoTTDataImportExport(s.io, s.tipoCodice, null, new ParserLog()).writeMRTs(file, List.of(mrt));

        // The MRT read back, tracks included, must equal the one written.
        assertEquals(List.of(mrt), importa("AutoTTFrame.importaTDPMinimi", file, MRTsTableModel.class).getMRTs());
    }

    @Test
    void readsBackAnExportedHeadwayAndMrtWithoutTracks() throws Exception {
        // Arc A–B of line L1 from apri; neither record gets a track.
        int idArco = s.idArco(s.id("A"), s.id("B"));
        // All four track slots are null, so the round trip must keep the absence of tracks.
        Headway headway = new Headway(idArco, s.composizione.getID(), s.composizione.getID(), TipoPassaggio.PARTENZA, TipoPassaggio.PARTENZA,
                TipoPassaggio.TRANSITO, TipoPassaggio.TRANSITO, null, null, null, null, 90);
        MRT mrt = new MRT(idArco, s.composizione.getID(), TipoPassaggio.PARTENZA, TipoPassaggio.ARRIVO, null, null, 200);
        File fileHeadways = File.createTempFile("headways", ".csv");
        File fileMrts = File.createTempFile("mrts", ".csv");
        AutoTTDataImportExport ie = new AutoTTDataImportExport(s.io, s.tipoCodice, null, new ParserLog());
        ie.writeHeadways(fileHeadways, List.of(headway));
        ie.writeMRTs(fileMrts, List.of(mrt));

        assertEquals(List.of(headway), importa("AutoTTFrame.importaDistanziamenti", fileHeadways, HeadwaysTableModel.class).getHeadways());
        // Each file is imported into its own fresh window.
        assertEquals(List.of(mrt), importa("AutoTTFrame.importaTDPMinimi", fileMrts, MRTsTableModel.class).getMRTs());
    }

    @Test
    void aNewAggregationTakesTheDefaultDeltasInSeconds() throws Exception {
        // The window may open with the aggregations saved by an earlier run.
        AutoTTFrame frame = ScenarioDiProva.chiama(() -> new AutoTTFrame(s.trenoBase));
        TrainGroupsAggregationsPanel spostabili = ScenarioDiProva.trova(frame.getContentPane(), TrainGroupsAggregationsPanel.class);
        // The "+" button adds one aggregation with the default settings.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(spostabili, "+"));
        // Added last, after those of the settings of an earlier run.
        TrainGroupsAggregation nuova = spostabili.getAggregations().get(spostabili.getAggregations().size() - 1);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(frame));

        // "Percentage" is unticked by default: the window is the seconds before and after.
        assertTrue(nuova.isDepartureDeltaInSeconds());
        assertTrue(nuova.isArrivalDeltaInSeconds());
    }

    @Test
    void aClearedDeltaOfAFlexibleTrackIsZero() throws Exception {
        // The model, the table and the edit are all built and run on the event thread.
        ScenarioDiProva.esegui(() -> {
            ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.automaticTimetabling.testi", TrenoMain.lingua);
            // The model runs without a window; its editor is an AutoComboBox with an empty item
            // list.
            FlexibleTracksTableModel tm = new FlexibleTracksTableModel(s.io, testi, s.tipoCodice, new AutoComboBoxCellEditor(new AutoComboBox(new ArrayList<>())));
            JTable tabella = new JTable(tm);
            // Row 0 gets track B and a delta of 120 s through the model, so the edit below starts
            // from a non-zero value.
            tm.setValueAt("B", 0, 0);
            tm.setValueAt(120, 0, 1);
            // The table's own number editor commits an emptied cell as null.
            tabella.editCellAt(0, 1);
            ((JTextField) tabella.getEditorComponent()).setText("");
            // stopCellEditing returns false when the editor rejects the value; true means the
            // empty cell was committed.
            assertTrue(tabella.getCellEditor().stopCellEditing());
            // The model stores the committed null as 0, neither keeping 120 nor storing null.
            assertEquals(0, tm.getValueAt(0, 1));
        });
    }
}
