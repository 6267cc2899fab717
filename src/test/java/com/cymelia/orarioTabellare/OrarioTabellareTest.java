package com.cymelia.orarioTabellare;

import static com.cymelia.base.ScenarioDiProva.aspetta;
import static com.cymelia.base.ScenarioDiProva.aspettaMessaggio;
import static com.cymelia.base.ScenarioDiProva.chiama;
import static com.cymelia.base.ScenarioDiProva.clicca;
import static com.cymelia.base.ScenarioDiProva.componente;
import static com.cymelia.base.ScenarioDiProva.componenti;
import static com.cymelia.base.ScenarioDiProva.esegui;
import static com.cymelia.base.ScenarioDiProva.trova;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.importazioni.SceltaFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tabular timetable of the corridor ALFA-GAMMA on Monday 1 January 2024, generated as in the
 * window: the train 101, a single train (of no train group), runs ALFA 08:00, BETA 08:10-08:12,
 * GAMMA 08:25.
 */
class OrarioTabellareTest {

    private ScenarioDiProva s;
    private OrarioTabellare ot;
    private JTable tabella;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
        s.corridoio("ALFA-GAMMA", "ALFA", "BETA", "GAMMA");
        s.treno("101", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        ot = chiama(() -> new OrarioTabellare(s.trenoBase));
        // The window may hold more than one table; the timetable is the one whose model is an
        // OrarioTabellareTM.
        tabella = componente(ot, JTable.class, t -> t.getModel() instanceof OrarioTabellareTM);
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    /** The column of the table: the train number, then its time at each row of the corridor. */
    private List<Object> colonna(int c) {
        List<Object> valori = new ArrayList<>();
        // Every row is read, including row 0, so the list starts with the train-number row.
        for (int r = 0; r < tabella.getRowCount(); r++) {
            valori.add(tabella.getValueAt(r, c));
        }
        return valori;
    }

    @Test
    void aSingleTrainIsAColumnWithItsArrivalsAndDeparturesAtTheStationsOfTheCorridor() throws Exception {
        esegui(() -> clicca(ot, "Generate"));

        // Row 0 is the train-number row. Each station then takes two rows, arrival before
        // departure, in the order of the corridor.
        assertEquals(List.of("", "ALFA", "ALFA", "BETA", "BETA", "GAMMA", "GAMMA"), colonna(0));
        // Column 2 is train 101. ALFA has no arrival and GAMMA no departure, so those cells are
        // "". BETA reads 08:10 then 08:12.
        assertEquals(List.of("101", "", "08:00", "08:10", "08:12", "08:25", ""), colonna(2));
    }

    @Test
    void anExportToAFileThatCannotBeWrittenIsReportedToTheUser() throws Exception {
        esegui(() -> clicca(ot, "Generate"));
        File cartella = Files.createTempDirectory("orario").toFile();
        // A folder that does not exist: the file cannot be created.
        SceltaFile.conFile(() -> clicca(ot, "Export CSV"), new File(new File(cartella, "mancante"), "orario.csv"));

        JDialog messaggio = aspettaMessaggio();
        JTextArea testo = trova(messaggio, JTextArea.class);
        // The error text can sit in a text area or be the option pane's plain message; both are
        // read.
        String errore = testo != null ? testo.getText() : String.valueOf(trova(messaggio, JOptionPane.class).getMessage());
        // The dialog is closed before the assertion, so a failure does not leave it open for the
        // next test.
        esegui(messaggio::dispose);
        assertTrue(errore.contains("orario.csv"), errore);
    }

    @Test
    void choosingAGroupOfCollectionsTicksItsCollectionsThoughTwoCollectionsShareADescription() throws Exception {
        // "Base" and "BASE" differ only in case, so the window shows one box for both.
        s.collezione("Base");
        s.collezione("BASE");
        int merci = s.collezione("Merci");
        s.io.getRotabili().creaNuovoGruppoCollezioni("Solo merci", List.of(merci));
        s.salva();
        OrarioTabellare finestra = chiama(() -> new OrarioTabellare(s.trenoBase));
        JComboBox<?> gruppi = componente(finestra, JComboBox.class, c -> c.getModel() instanceof GruppoCollezioniComboBoxModel);
        GruppoCollezioniComboBoxModel modello = (GruppoCollezioniComboBoxModel) gruppi.getModel();

        // Every group except the custom selection is selected in turn. The boxes show the last one
        // selected.
        esegui(() -> {
            for (int i = 0; i < modello.getSize(); i++) {
                if (!modello.getElementAt(i).isCustomSelection()) {
                    gruppi.setSelectedItem(modello.getElementAt(i));
                }
            }
        });

        // The boxes of the collections, one for "Base" and "BASE".
        Map<String, Boolean> spunte = new HashMap<>();
        for (JList<?> lista : componenti(finestra, JList.class)) {
            for (int i = 0; i < lista.getModel().getSize(); i++) {
                if (lista.getModel().getElementAt(i) instanceof JCheckBox) {
                    JCheckBox cb = (JCheckBox) lista.getModel().getElementAt(i);
                    spunte.put(cb.getText(), cb.isSelected());
                }
            }
        }
        assertEquals(Boolean.TRUE, spunte.get("Merci"));
        // The shared box carries one of the two texts, so either key is accepted.
        assertEquals(Boolean.FALSE, spunte.getOrDefault("Base", spunte.get("BASE")));
        // The window keeps the chosen collections for the next one: the other tests start with all.
        s.trenoBase.getValoriSalvati("OrarioTabellare").remove("CollezioniSelezionate");
    }

    @Test
    void aNewTrainIsAddedToTheTableAndAChangeOfTheInfrastructureClosesTheWindow() throws Exception {
        esegui(() -> clicca(ot, "Generate"));

        // Made in the engine as another window would: the table takes the new train.
        s.treno("103", "ALFA 09:00", "BETA 09:10 09:12", "GAMMA 09:25");
        // The table follows the engine on its own, so the test polls. Four columns means the two
        // leading columns plus trains 101 and 103.
        aspetta(() -> tabella.getColumnCount() == 4);
        // Row 0 holds the train number, so this cell is the new train's column header.
        assertEquals("103", tabella.getValueAt(0, 3));

        // The stations and arcs the table was built on change: the window closes.
        s.binario("BETA", "1", 1);
        // Adding a track at BETA changes the stations the table was built on.
        aspetta(() -> !ot.isDisplayable());
        assertFalse(ot.isDisplayable());
    }
}
