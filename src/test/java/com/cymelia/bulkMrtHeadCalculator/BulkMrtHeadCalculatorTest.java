package com.cymelia.bulkMrtHeadCalculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.micro.TrilogyManagementFrame;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.automaticTimetabling.AutoTTDataImportExport;
import com.cymelia.automaticTimetabling.Headway;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.DatiBinario;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bulk MRT and headway calculation. The calculation itself runs in the micro simulator
 * (Trilogy), a program outside this project: without it the window builds the temporary train
 * groups of the chosen trains, asks for the simulator through TrilogyManagementFrame and waits,
 * and giving up gives the window back with empty results.
 */
class BulkMrtHeadCalculatorTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Closes every message the window shows, as a user would, and keeps its text: a message
     * would otherwise stop the test, since the calculation runs on the caller's thread.
     */
    private static Timer chiudiMessaggi(List<String> messaggi) {
        Timer timer = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = trova(((JDialog) w).getContentPane());
                    Object messaggio = pane == null ? "" : pane.getMessage();
                    messaggi.add(messaggio instanceof JTextComponent ? ((JTextComponent) messaggio).getText() : String.valueOf(messaggio));
                    w.dispose();
                }
            }
        });
        timer.start();
        return timer;
    }

    private static JOptionPane trova(Container c) {
        for (Component figlio : c.getComponents()) {
            if (figlio instanceof JOptionPane) {
                return (JOptionPane) figlio;
            }
            if (figlio instanceof Container) {
                JOptionPane trovato = trova((Container) figlio);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    @Test
    void withoutTheSimulatorTheCalculationWaitsForItAndGivingUpReturnsNoResults() throws Exception {
        IDTreno idTreno = s.treno("6001", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // The calculation needs a platform long enough for the trainset where the train starts
        // and where it ends.
        s.io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice).setLunghezza(100.);
        for (int idStazione : new int[]{s.id("ALFA"), s.id("GAMMA")}) {
            DatiBinario db = s.io.getInfrastruttura().aggiungiBinario(idStazione, "1");
            db.posizione = 1;
            db.lunghezza = 250;
            s.io.getInfrastruttura().modificaBinario(db);
        }
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, s.io.salvaDatiComuniEOrario());
        int famiglie = s.io.getFamiglie().getListaIDFamiglie().size();
        BulkMrtHeadCalculator bulk = new BulkMrtHeadCalculator(s.trenoBase, List.of(idTreno), Collections.emptyList());
        Method calcola = BulkMrtHeadCalculator.class.getDeclaredMethod("calculateBtnActionPerformed", java.awt.event.ActionEvent.class);
        calcola.setAccessible(true);
        List<String> messaggi = new ArrayList<>();
        Timer timer = chiudiMessaggi(messaggi);
        calcola.invoke(bulk, (Object) null);
        timer.stop();
        assertEquals(List.of(), messaggi);

        // The train became a train group, and its path a temporary train group to calculate.
        assertEquals(famiglie + 2, s.io.getFamiglie().getListaIDFamiglie().size());
        assertFalse(bulk.isEnabled());
        boolean richiesto = false;
        for (Frame f : Frame.getFrames()) {
            richiesto |= f instanceof TrilogyManagementFrame && f.isVisible();
        }
        assertTrue(richiesto, "the simulator was not asked for");

        bulk.abortUsingTrilogy();
        assertTrue(bulk.isEnabled());
        assertTrue(bulk.getBulkPlanningData().getMrts().isEmpty());
        assertTrue(bulk.getBulkPlanningData().getHeadways().isEmpty());
        ScenarioDiProva.rilascia(bulk);
    }

    @Test
    void importsTheHeadwaysOfALineWhileOtherArcsAreOnNoLine() throws Exception {
        // The arcs from ALFA to GAMMA are on no line.
        s.linea("L2", 5000, "DELTA", "EPSILON");
        Headway headway = new Headway(s.idArco(s.id("DELTA"), s.id("EPSILON")), s.composizione.getID(), s.composizione.getID(), TipoPassaggio.PARTENZA, TipoPassaggio.PARTENZA,
                TipoPassaggio.TRANSITO, TipoPassaggio.TRANSITO, s.binario("DELTA", "I", 1), s.binario("DELTA", "II", 2), s.binario("EPSILON", "I", 1), s.binario("EPSILON", "II", 2), 120);
        File file = File.createTempFile("headways", ".csv");
        new AutoTTDataImportExport(s.io, s.tipoCodice, null, new ParserLog()).writeHeadways(file, List.of(headway));
        BulkMrtHeadCalculator bulk = new BulkMrtHeadCalculator(s.trenoBase);
        String importa = ResourceBundle.getBundle("com.cymelia.bulkMrtHeadCalculator.testi", TrenoMain.lingua).getString("CST.importaDistanziamenti");
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(bulk.getContentPane(), importa), file);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(bulk));

        assertEquals(List.of(headway), bulk.getBulkPlanningData().getHeadways());
    }
}
