/*
 * Drives the scenario comparison window. The first test sets up the network analysis for GAMMA
 * with a one hour band from 8, a 60 minute division and train 9901, clicks Update and reads the
 * result table. The second saves a scenario whose duration field is empty and checks that the file
 * is written. Each test opens its own scenario and closes it in a finally block, and the window is
 * driven inside esegui.
 */
package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/**
 * Analysis > scenario comparison, network analysis: the mean arrival delay at the chosen station
 * of the trains of a scenario's list in a time band, from the actual running of the scenario.
 * Train 9901 arrived at GAMMA (08:25) 0, 60, 120 and 600 s late on four days.
 */
class ConfrontoScenariTest {

    @Test
    void theNetworkAnalysisShowsTheMeanArrivalDelayOfTheBand() throws Exception {
        ScenarioDiProva s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        try {
            IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            int[] ritardi = {0, 60, 120, 600};
            for (int giornata = 0; giornata < ritardi.length; giornata++) {
                // Passage 3 is GAMMA, so only the arrival difference is given and the departure is
                // null at the end of the line.
                s.registraCircolato(treno, 3, giornata, ritardi[giornata], null);
            }

            ScenarioDiProva.esegui(() -> {
                ConfrontoScenari finestra = new ConfrontoScenari(s.trenoBase);
                finestra.setVisible(true);
                finestra.jTabbedTipoAnalisi.setSelectedIndex(2);
                finestra.jTabbedTipoStatistica.setSelectedIndex(1);
                ListModel<JCheckBox> stazioni = finestra.jListStazioni.getModel();
                for (int i = 0; i < stazioni.getSize(); i++) {
                    // Every station checkbox is set on each pass of the loop, so only GAMMA ends
                    // up selected whatever the initial state.
                    stazioni.getElementAt(i).setSelected(stazioni.getElementAt(i).getText().equals("GAMMA"));
                }
                finestra.jTextOraInizio.setText("8");
                finestra.jTextDurata.setText("1");
                // Start 8, duration 1 and division 60 give the single band 08:00:00 - 09:00:00
                // checked below.
                finestra.jTextDivisione.setText("60");
                ((PanelDatiScenario) finestra.jTabbedScenari.getComponentAt(0)).setNumeriTreno("9901");
                ScenarioDiProva.clicca(finestra, "Update");

                assertNotNull(finestra.confrontoScenariFormRete);
                assertTrue(finestra.confrontoScenariFormRete.isShowing());
                JTable tabella = ScenarioDiProva.trova(finestra.confrontoScenariFormRete, JTable.class);
                assertEquals(1, tabella.getRowCount());
                assertEquals("08:00:00 - 09:00:00", tabella.getValueAt(0, 0));
                // The mean of 0, 60, 120 and 600 is 780 / 4 = 195, which the table holds as the
                // string "195".
                assertEquals("195", tabella.getValueAt(0, 1));
                // The mean is over the four runs of the band.
                assertEquals(4, tabella.getValueAt(0, 2));
                finestra.close();
            });
        } finally {
            s.chiudi();
        }
    }

    @Test
    void savesAScenarioWhoseDurationIsLeftEmpty() throws Exception {
        ScenarioDiProva s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        try {
            // A fresh temporary file is the save target, and the check only needs the closing
            // </treno> tag to appear in it.
            File file = File.createTempFile("confronto", ".csdata");
            ScenarioDiProva.esegui(() -> {
                ConfrontoScenari finestra = new ConfrontoScenari(s.trenoBase);
                PanelDatiScenario scenario = (PanelDatiScenario) finestra.jTabbedScenari.getComponentAt(0);
                scenario.jTextOraInizio.setText("8");
                // The empty duration is the case under test, so saving must still complete and
                // write the train data.
                scenario.jTextDurata.setText("");
                ConfrontoScenariFile.salva(finestra, file.getPath(), s.trenoBase.datiScenario);
                finestra.close();
            });
            assertTrue(Files.readString(file.toPath()).contains("</treno>"));
        } finally {
            s.chiudi();
        }
    }
}
