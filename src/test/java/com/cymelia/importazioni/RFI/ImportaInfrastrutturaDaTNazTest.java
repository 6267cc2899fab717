/*
 * Checks the TNaz infrastructure import: each station record of a fixed-width text file becomes a
 * locality named by its TNaz code under the default code type and by its RFI name under an RFI
 * code type, and an arc named in a record joins that station to the next one, as long as the
 * difference of their kilometres. Setup creates the RFI code type, the manager description, a
 * station locality type and an arc type that the records refer to. Each test writes a file, fills
 * the window on the Swing thread, presses Go and waits on the status label.
 */
package com.cymelia.importazioni.RFI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TNaz infrastructure import, through its window: the station records of the file become
 * localities of RFI (TNaz and RFI names, type from the record) and an arc joins each station to
 * the next, as long as the difference of their kilometres.
 */
class ImportaInfrastrutturaDaTNazTest {

    private static ScenarioDiProva s;
    /**
     * The code type whose descriptions hold the RFI names; created once and shared by both tests.
     */
    private static IDatiTipoCodice rfi;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().datiComuni().chiudiMessaggi();
        // The RFI names, RFI as manager "83", station type "S01" and arc type "2" in TNaz names.
        rfi = s.io.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice("RFI", false);
        s.salva();
        s.gestore.setDescrizione(rfi, "83");
        s.salva();
        com.cymelia.strutture.IDatiTipoDiLocalita s01 = s.io.getDatiComuni().getTipiDiLocalita().nuovoTipoDiLocalita("S01");
        // S01 is made a station type, so records with type 01 can be matched to it.
        s01.setStazione();
        s01.setCarattere("Dialog, PLAIN, 11");
        s.io.getDatiComuni().getTipiDiArco().nuovoTipoDiArco("2");
        s.salva();
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * A station record: TNaz and RFI names, kilometre in metres, the arc that leaves it, station
     * (S) of type 01, arcs of type 2.
     */
    private static String stazione(String tnaz, String nomeRfi, int metri, String arco) {
        // Columns: "05" at 0-1, TNaz name at 9-13, RFI name padded to 16 at 14-29, metres as seven
        // digits at 38-44, arc code at 76-80, "S" at 81, type "01" at 88-89 and arc type "2" at
        // 90.
        return "05" + " ".repeat(7) + tnaz + String.format("%-16s", nomeRfi) + " ".repeat(8) + String.format("%07d", metri)
                + " ".repeat(31) + arco + "S" + " ".repeat(6) + "01" + "2";
    }

    @Test
    void theStationRecordsBecomeLocalitiesAndArcs() throws Exception {
        File file = File.createTempFile("tnaz", ".txt");
        // The first line is a record of another kind and must produce nothing.
        Files.write(file.toPath(), List.of("01 intestazione", stazione("S0001", "Alfa Centrale", 1000, "00011"),
                stazione("S0002", "Beta", 4300, "00012"), stazione("S0003", "Gamma", 9000, "00013")));
        ImportaInfrastrutturaDaTNaz finestra = ScenarioDiProva.chiama(() -> new ImportaInfrastrutturaDaTNaz(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // The fields of the RFI lines file (none) and of the TNaz file, in that order.
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 1).setText(file.getAbsolutePath());
            List<JComboBox> tipi = ScenarioDiProva.componenti(finestra.getContentPane(), JComboBox.class);
            // The first combo box chooses the code type for TNaz names, the second the one for RFI
            // names.
            tipi.get(0).setSelectedItem(s.tipoCodice.getDescrizione());
            tipi.get(1).setSelectedItem("RFI");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Go");
        });
        // Only a completed import sets the label to "finito"; the test hangs here until it does.
        ScenarioDiProva.aspetta(() -> "finito".equals(finestra.jLabelStato.getText()));
        // Closing by a WINDOW_CLOSING event runs the window's own close handling, unlike dispose.
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING)));

        Map<String, Integer> tnaz = s.io.getInfrastruttura().getMapNomiLocalita(s.tipoCodice.getID());
        // Beta is looked up through its TNaz name S0002 in the default code type.
        DatiLocalita beta = s.io.getInfrastruttura().mapLocalita().get(tnaz.get("S0002"));
        assertEquals("Beta", beta.getDescrizione(rfi));
        assertEquals("S01", beta.getTipo().getDescrizione(s.tipoCodice));
        DatiArco arco = s.io.getInfrastruttura().mapArchi().get(s.io.getInfrastruttura().getMapNomiArchi(s.tipoCodice.getID()).get("00011"));
        assertNotNull(arco);
        assertEquals(beta.idLocalita, arco.idLocalitaDestinazione);
        // Arc 00011 leaves Alfa at 1000 m and ends at Beta at 4300 m: 4300 − 1000 = 3300.
        assertEquals(3300, arco.lunghezza);
        // Three stations give two arcs; 00013 on Gamma has no next station to reach.
        assertEquals(2, s.io.getInfrastruttura().mapArchi().size());
        s.salva();
    }

    @Test
    void anImportStoppedByARecordWithoutKilometreIsNotReportedFinished() throws Exception {
        String stazione = stazione("S0005", "Delta", 0, "00015");
        File file = File.createTempFile("tnaz", ".txt");
        // Columns 38-44, the metres, are replaced by seven blanks, and the rest of the record is
        // kept as it was.
        Files.write(file.toPath(), List.of(stazione.substring(0, 38) + " ".repeat(7) + stazione.substring(45)));
        ImportaInfrastrutturaDaTNaz finestra = ScenarioDiProva.chiama(() -> new ImportaInfrastrutturaDaTNaz(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(finestra.getContentPane(), JTextField.class, 1).setText(file.getAbsolutePath());
            List<JComboBox> tipi = ScenarioDiProva.componenti(finestra.getContentPane(), JComboBox.class);
            tipi.get(0).setSelectedItem(s.tipoCodice.getDescrizione());
            tipi.get(1).setSelectedItem("RFI");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Go");
        });
        // Waits until the label has left the in-progress text, whatever it became, and then reads
        // it on the Swing thread.
        ScenarioDiProva.aspetta(() -> !"importazione In Corso".equals(finestra.jLabelStato.getText()));
        String stato = ScenarioDiProva.chiama(() -> finestra.jLabelStato.getText());
        ScenarioDiProva.esegui(() -> finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        assertNotEquals("finito", stato);
    }
}
