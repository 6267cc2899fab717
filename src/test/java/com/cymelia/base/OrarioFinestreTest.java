/*
 * These tests check Timetable-menu windows against one scenario that all tests share. The scenario
 * is opened on the event thread before the first test and closed after the last. Each test builds
 * a window through ScenarioDiProva.chiama, drives its Swing components as a user would, and checks
 * the result through the engine. Saving tests go through salvaERileggi, which saves and then
 * reloads the engine from the database, so the assertions read what was stored rather than what is
 * held in memory. Trains and tracks added by one test stay in the scenario for the tests that run
 * after it.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.comboBoxModels.DatiLocalita4Rendering;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The windows of the Timetable menu that edit collections, groups of collections, minimum dwell
 * times and shunting depots, and the placements table, on a scenario of the test database with
 * the line ALFA - BETA - GAMMA and train 9901 placed on track 1 at BETA: what the user enters is
 * saved by the window's Save button and read back through a fresh engine; the placements table
 * shows the train on its track.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OrarioFinestreTest {

    /**
     * Shared by every test and set once in apriScenario; tests that add trains use distinct
     * numbers (9902 to 9906) so they do not collide in this scenario.
     */
    private static ScenarioDiProva s;
    /**
     * Id of the collection "Base", set inside apriScenario; the group test expects it among the
     * collections of the group it saves.
     */
    private static int idBase;

    @BeforeAll
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        // Opened on the event thread, as the program opens it: the windows save from there.
        s = ScenarioDiProva.chiama(() -> {
            // datiComuni supplies the category REG that the dwell-time test looks for, and linea
            // adds three stations with a 10000 m arc each way between neighbours.
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
            // collezione also makes "Base" the collection that trains built next go in, so 9901
            // belongs to it.
            idBase = sc.collezione("Base");
            // Track "1" at position 1 of BETA; 9901 is placed on it at its BETA passage, which the
            // placements test finds.
            sc.piazza(sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25"), sc.id("BETA"), sc.binario("BETA", "1", 1));
            return sc;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        // chiudi saves what is left, closes windows still open, gives back the engine and closes
        // both connections.
        s.chiudi();
    }

    private static String testo(String chiave) {
        // Labels come from the program's own resource bundle, so buttons are found by the text
        // they actually show.
        return s.trenoBase.testi.getString(chiave);
    }

    /** Clicks Save (no message but the saved notice may show), closes the window if still open, reopens the scenario. */
    private static InterfacciaOrario salvaERileggi(Window finestra, Runnable chiudi, String testoSalva) throws Exception {
        // The only message allowed is the engine's own "saved" notice.
        String messaggio = ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, testoSalva), Window::dispose);
        // The message is also the failure text, so an unexpected error notice appears in the test
        // report.
        assertTrue(messaggio == null || messaggio.equals(ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua)
                .getString("InterfacciaOrario.salvataggioCorretto")), messaggio);
        // The window is closed only if Save did not already dispose it; riapri then drops the
        // engine and loads a new one, so the returned engine holds only what reached the database.
        ScenarioDiProva.esegui(() -> {
            if (finestra.isDisplayable()) {
                chiudi.run();
            }
            s.riapri(s.trenoBase);
        });
        return s.io;
    }

    /** Answers an input dialog: the text or the choice, then OK. */
    private static void rispondi(Window d, String valore) {
        // A combo box means a choice dialog; otherwise the dialog is taken to be a text input
        // dialog.
        JComboBox<?> scelta = ScenarioDiProva.trova((java.awt.Container) d, JComboBox.class);
        if (scelta != null) {
            scelta.setSelectedItem(valore);
        } else {
            ScenarioDiProva.trova((java.awt.Container) d, JTextField.class).setText(valore);
        }
        for (AbstractButton ok : ScenarioDiProva.componenti((java.awt.Container) d, JButton.class)) {
            // The option pane labels its OK button with the look-and-feel text from UIManager, so
            // the button is matched on that text.
            if (ok.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                ok.doClick();
                return;
            }
        }
        // With no OK button found, the dialog is disposed unanswered, because conDialoghi requires
        // every dialog it hands over to be closed.
        d.dispose();
    }

    /**
     * Values are compared as strings, so an Integer 1 in the model matches "1"; the first matching
     * row wins, and no match fails the test.
     */
    private static int riga(TableModel tm, int colonna, Object valore) {
        for (int r = 0; r < tm.getRowCount(); r++) {
            if (String.valueOf(valore).equals(String.valueOf(tm.getValueAt(r, colonna)))) {
                return r;
            }
        }
        throw new AssertionError("no row " + valore);
    }

    @Test
    void savesACollectionTypedInTheTable() throws Exception {
        // Windows are built on the event thread, as the program builds them.
        Collezioni finestra = ScenarioDiProva.chiama(() -> new Collezioni(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            // The last row is the empty row for a new collection.
            tm.setValueAt("Estiva", tm.getRowCount() - 1, 1);
        });
        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, testo("Collezioni.salva"));
        // The new collection is looked up by description, because its id is only assigned when it
        // is saved.
        assertTrue(io.getRotabili().mapCollezioni().values().stream().anyMatch(dc -> "Estiva".equals(dc.descrizione)));
    }

    @Test
    void savesANewGroupOfCollectionsWithACollectionTicked() throws Exception {
        GruppiDiCollezioni finestra = ScenarioDiProva.chiama(() -> new GruppiDiCollezioni(s.trenoBase));
        // The "new" button opens an input dialog, which rispondi fills with "Weekend".
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra, testo("GruppiDiCollezioni.nuovo")), d -> rispondi(d, "Weekend"));
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            // The loop starts at column 2 and looks for the column headed "Base", then ticks it on
            // the row of the new group.
            for (int c = 2; c < tm.getColumnCount(); c++) {
                if (tm.getColumnName(c).equals("Base")) {
                    tm.setValueAt(Boolean.TRUE, riga(tm, 1, "Weekend"), c);
                }
            }
        });
        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, testo("GruppiDiCollezioni.salva"));
        DatiGruppoCollezioni gruppo = io.getRotabili().mapGruppiCollezioni().values().stream()
                .filter(g -> "Weekend".equals(g.getDescrizione())).findFirst().orElse(null);
        assertNotNull(gruppo);
        assertTrue(gruppo.getCollezioniIncluse().contains(idBase));
    }

    @Test
    void savesAMinimumDwellTimeSetOnTheSelectedCell() throws Exception {
        TDSMinimi finestra = ScenarioDiProva.chiama(() -> new TDSMinimi(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            JTable tabella = ScenarioDiProva.trova(finestra, JTable.class);
            // The model row of REG is converted to a view row because changeSelection takes view
            // indices, and a sorted table can order its rows differently.
            int riga = tabella.convertRowIndexToView(riga(tabella.getModel(), 0, "REG"));
            // Peak-hour minimum dwell time (column 2) of REG at "Normale" stations, set to 120 s.
            tabella.changeSelection(riga, tabella.convertColumnIndexToView(2), false, false);
            // setValsToButton applies the text field's value to the selected cell.
            ScenarioDiProva.trova(finestra, JTextField.class).setText("120");
            ScenarioDiProva.clicca(finestra, testo("TDSMinimi.setValsToButton"));
        });
        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, testo("TDSMinimi.salva"));
        // Only one minimum dwell time has been set in this scenario, so the first one found is the
        // one just saved.
        DatiTDSMinimo tds = io.getPerditempi().getDatiTDSMinimi().stream().findFirst().orElse(null);
        assertNotNull(tds);
        assertEquals(120, tds.tdsMinimoPunta);
        assertEquals(s.categoria.getID(), tds.getCategoriaTreno().getID());
    }

    @Test
    void savesADepotAddedToAStation() throws Exception {
        Manovre finestra = ScenarioDiProva.chiama(() -> new Manovre(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The station combo box is told apart from the others by its three items, one for each
            // of the line's stations.
            JComboBox<?> stazioni = ScenarioDiProva.componente(finestra, JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() == 3);
            stazioni.setSelectedItem("BETA");
            // Aggiorna loads BETA's depots, so the depot added next belongs to BETA.
            ScenarioDiProva.clicca(finestra, testo("Manovre.aggiorna"));
        });
        // Adding a depot asks for a station through a dialog; GAMMA is chosen.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra, testo("Manovre.aggiungiDeposito")), d -> rispondi(d, "GAMMA"));
        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, testo("Manovre.salva"));
        Set<Integer> depositi = io.getInfrastruttura().getDepositiLocalita(s.id("BETA"));
        assertNotNull(depositi);
        assertTrue(depositi.contains(s.id("GAMMA")));
    }

    @Test
    void mergingTrainTwoThenTrainOneKeepsTheTimesOfTrainOneWhenItIsKept() throws Exception {
        // 9902 runs BETA to GAMMA and 9903 runs ALFA to BETA, so 9903 arrives at BETA (09:10)
        // before 9902 leaves it (10:00).
        IDTreno uno = ScenarioDiProva.chiama(() -> s.treno("9902", "BETA 10:00", "GAMMA 10:15"));
        IDTreno due = ScenarioDiProva.chiama(() -> s.treno("9903", "ALFA 09:00", "BETA 09:10"));
        // UnisciTreni takes the Orario window as its owner; the finally block closes it even when
        // an assertion fails.
        Orario orario = ScenarioDiProva.chiama(() -> new Orario(s.trenoBase));
        try {
            // Only 9903 -> 9902 joins; "keep the times of 9902" is the default choice.
            UnisciTreni finestra = ScenarioDiProva.chiama(() -> {
                UnisciTreni u = new UnisciTreni(s.trenoBase, orario, uno, due);
                // These fields are private, so reflection is used to set the merged train's
                // number, 9904, and its dwell time at the joining stop, 120 s.
                for (String[] campo : new String[][] { { "placeHolderNumeroTreno", "9904" }, { "placeHolderTempoFermataIntermedia", "120" } }) {
                    Field f = UnisciTreni.class.getDeclaredField(campo[0]);
                    f.setAccessible(true);
                    ((JTextField) f.get(u)).setText(campo[1]);
                }
                return u;
            });
            ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(finestra, testo("Generic.OK")));
            // The merged train ends where 9902 ends, at GAMMA at 10:15, which is 10*3600 + 15*60 =
            // 36900 seconds.
            assertEquals(ScenarioDiProva.secondi("10:15"), s.io.getTreni().getPercorso(s.idTreno("9904")).getLast().oraArrivo);
        } finally {
            ScenarioDiProva.esegui(orario::close);
        }
    }

    @Test
    void showsTheTrainOnItsTrackAtTheChosenStation() throws Exception {
        TabellaPiazzamenti finestra = ScenarioDiProva.chiama(() -> new TabellaPiazzamenti(s.trenoBase));
        try {
            TableModel tm = ScenarioDiProva.chiama(() -> {
                // The station box is picked out by its model type, and the loop skips the
                // no-selection entry and matches BETA by locality id.
                JComboBox<?> stazioni = ScenarioDiProva.componente(finestra, JComboBox.class, c -> c.getModel() instanceof LocalitaComboBoxModel);
                for (int i = 0; i < stazioni.getItemCount(); i++) {
                    Object voce = stazioni.getItemAt(i);
                    if (voce instanceof DatiLocalita4Rendering && !((DatiLocalita4Rendering) voce).isNoSelection()
                            && ((DatiLocalita4Rendering) voce).getDatiLocalita().idLocalita == s.id("BETA")) {
                        stazioni.setSelectedItem(voce);
                    }
                }
                return ScenarioDiProva.trova(finestra, JTable.class).getModel();
            });
            // Column 1 holds the track name and column 0 the trains; 9901 was placed on track "1"
            // in apriScenario.
            int riga = riga(tm, 1, "1");
            assertTrue(String.valueOf(tm.getValueAt(riga, 0)).contains("9901"));
        } finally {
            ScenarioDiProva.esegui(finestra::close);
        }
    }

    @Test
    void importingARowWithoutAConnectionKeepsTheConnectionsOfItsTrains() throws Exception {
        // 9905 arrives at BETA at 09:10 and 9906 leaves it at 09:20; both are placed on the new
        // track 2.
        IDTreno arriva = ScenarioDiProva.chiama(() -> s.treno("9905", "ALFA 09:00", "BETA 09:10"));
        IDTreno parte = ScenarioDiProva.chiama(() -> s.treno("9906", "BETA 09:20", "GAMMA 09:35"));
        int binario = ScenarioDiProva.chiama(() -> s.binario("BETA", "2", 2));
        ScenarioDiProva.esegui(() -> {
            try {
                s.piazza(arriva, s.id("BETA"), binario);
                s.piazza(parte, s.id("BETA"), binario);
                // 9905 at passage 2, its BETA stop, is recorded as the arriving train, and 9906 at
                // passage 1 as the departing one.
                DatiTrenoCorrispondente dtc = s.io.getManovre().creaGiroTreni();
                dtc.idLocalita = s.id("BETA");
                dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(arriva, 2, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true));
                dtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(parte, 1, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true));
                s.io.getManovre().setGiroTreni(dtc);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            // Saved before the import, so the window opened next works on the stored connection.
            s.salva();
        });
        // The row names the two trains the wrong way round: 9906 cannot arrive, 9905 cannot leave.
        File csv = File.createTempFile("piazzamenti", ".csv");
        // A single row: station BETA, train 9906, platform 2, corresponding train 9905, with both
        // passage columns left blank.
        Files.writeString(csv.toPath(), "Station,Train,Train pass,Platform,Corresponding train,Corresponding train pass\nBETA,9906,,2,9905,\n");
        TabellaPiazzamenti finestra = ScenarioDiProva.chiama(() -> new TabellaPiazzamenti(s.trenoBase));
        try {
            // conFile hands the CSV file to the file chooser that the import button opens.
            SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra, testo("TabellaPiazzamenti.importaCSV")), csv);
            // The import ends with its message.
            ScenarioDiProva.aspetta(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()
                    && ScenarioDiProva.trova((JDialog) w, JOptionPane.class) != null));
            // The final message and any parser log window are disposed, so they do not stay open
            // into later tests.
            ScenarioDiProva.esegui(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog || w instanceof ParserLog).forEach(Window::dispose));
            // The connection recorded for 9905 at passage 2 must survive the import of the
            // reversed row.
            assertNotNull(s.io.getManovre().getGiroTreni(arriva, 2));
        } finally {
            ScenarioDiProva.esegui(finestra::close);
        }
    }
}
