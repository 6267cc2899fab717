/*
 * The tests drive AreeSimulazione through its buttons, then read the areas straight from the
 * database with a new DBConnector to check what the window stored. Button labels come from the
 * com.cymelia.ot.testi bundle in TrenoMain.lingua, so the clicks find the buttons in whatever
 * language the program runs in. Each dialog that a click opens is handled by the callback given to
 * conDialoghi, and the texts of the messages it returns are compared with the bundle's
 * save-completed text. Both tests share one scenario, so the areas saved by one stay in the
 * database while the other runs.
 */
package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.CheckBoxList;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Infrastructure > Simulation area window (AreeSimulazione): a set made from the stations of
 * the trains the user lists is saved by the window's Save button to the scenario's simulation
 * areas in the database.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AreeSimulazioneTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva scenario = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA", "DELTA");
            // The train passes ALFA, BETA and GAMMA but not DELTA, so DELTA must be left out of
            // the area built from it.
            scenario.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            return scenario;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void savesASetMadeFromTheStationsOfTheTrains() throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
        AreeSimulazione finestra = ScenarioDiProva.chiama(() -> new AreeSimulazione(s.trenoBase));
        // The train numbers from which the window builds the set of stations.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.trova(finestra, JTextArea.class).setText("9901"));
        // The user names the new set ...
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.createSimArea")), d -> {
            ScenarioDiProva.trova(d, JTextField.class).setText("Linea 9901");
            // The dialog is confirmed with the button whose text is the look and feel's OK label;
            // if there is no such button, the dialog is only closed.
            for (AbstractButton ok : ScenarioDiProva.componenti(d, JButton.class)) {
                if (ok.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                    ok.doClick();
                    return;
                }
            }
            d.dispose();
        });
        // ... and saves it.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.salva")), java.awt.Window::dispose);
        assertEquals(List.of(testi.getString("AreaSimulazione.salvataggioCompletato")), messaggi);
        ScenarioDiProva.esegui(finestra::close);

        AreaSimulazione letta = null;
        // If several areas share the description, the last one found is kept.
        for (AreaSimulazione area : new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario).mapAreeSimulazione().values()) {
            if (area.descrizione.equals("Linea 9901")) {
                letta = area;
            }
        }
        assertNotNull(letta);
        // Exactly the stations of train 9901: the set of their IDs.
        assertEquals(Set.of(s.id("ALFA"), s.id("BETA"), s.id("GAMMA")), letta.localitaComprese);
    }

    @Test
    void anAreaWhoseNameHasACommaIsImportedOnceFromItsExportFileWithThatName() throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
        // As the export writes an area without vertices: the name quoted because of its comma.
        File csv = File.createTempFile("aree", ".csv");
        // A header and one area with no vertices, with empty latitude and longitude; the comma in
        // the name is quoted, as the export writes it.
        Files.write(csv.toPath(), List.of("Name,Type,Index,Latitude,Longitude", "\"Nord, est\",Area,0,,"));
        AreeSimulazione finestra = ScenarioDiProva.chiama(() -> new AreeSimulazione(s.trenoBase));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.selectFile")), csv);
        List<String> trovate = new ArrayList<>();
        ScenarioDiProva.esegui(() -> {
            for (CheckBoxList lista : ScenarioDiProva.componenti(finestra.getContentPane(), CheckBoxList.class)) {
                for (int i = 0; i < lista.getModel().getSize(); i++) {
                    JCheckBox cb = lista.getModel().getElementAt(i);
                    // Both the quoted and the bare form are matched, so expecting only "Nord, est"
                    // shows the quotes were removed and the name was not split at its comma.
                    if (cb.getText().startsWith("\"") || cb.getText().startsWith("Nord")) {
                        trovate.add(cb.getText());
                        cb.setSelected(true);
                    }
                }
            }
        });
        assertEquals(List.of("Nord, est"), trovate);
        // Import pressed twice: the entry already imported is not imported again.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.import")), java.awt.Window::dispose);
        // The second Import, on the same selected entry, must not add a second area.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.import")), java.awt.Window::dispose);
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("AreaSimulazione.salva")), java.awt.Window::dispose);
        assertEquals(List.of(testi.getString("AreaSimulazione.salvataggioCompletato")), messaggi);
        ScenarioDiProva.esegui(finestra::close);

        List<String> nomi = new ArrayList<>();
        for (AreaSimulazione area : new DBConnector(s.trenoMain.connection, s.trenoBase.datiScenario.idScenario).mapAreeSimulazione().values()) {
            nomi.add(area.descrizione);
        }
        // Only one area with that name may be saved, however many other areas the shared scenario
        // holds.
        assertEquals(1, nomi.stream().filter("Nord, est"::equals).count(), nomi.toString());
    }
}
