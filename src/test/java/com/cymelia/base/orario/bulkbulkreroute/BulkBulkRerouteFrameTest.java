/*
 * Drives BulkBulkRerouteFrame end to end on a scenario where line L1 runs ALFA-BETA-GAMMA and line
 * L2, built by hand, runs ALFA-DELTA-GAMMA. In each test, reroute writes a CSV rule, imports it,
 * clicks Reroute, answers the choice dialog and saves. Then salvato reads the saved path rows
 * straight from the database. Both tests share one scenario, opened in apri and closed in chiudi,
 * and each reroutes a different object: one reroutes a train and the other a train group.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiArco;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule-based bulk reroute: a rule read from a CSV file (from, to, the new path line by line) moves
 * the listed trains and train groups that run from its first to its last station onto the new
 * path, keeping their times; saved.
 */
class BulkBulkRerouteFrameTest {

    private static ScenarioDiProva s;
    /**
     * This holds the id returned by famiglia, and the group test uses it to query
     * tblFamigliaPercorsoLocalita.
     */
    private static int idFamiglia;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA").linea(null, 0, "DELTA");
            // Line L2: ALFA - DELTA - GAMMA, both ways (a train group's path holds the arcs back too).
            int l2 = sc.io.getInfrastruttura().nuovaLinea(sc.tipoCodice, "L2").getID();
            // Forward arcs are DN with progressives 1 and 2. The return arcs are IN and reuse the
            // same progressives.
            arco(sc, l2, 1, "ALFA", "DELTA", IDatiArco.UsoArco.DN);
            arco(sc, l2, 2, "DELTA", "GAMMA", IDatiArco.UsoArco.DN);
            arco(sc, l2, 2, "GAMMA", "DELTA", IDatiArco.UsoArco.IN);
            arco(sc, l2, 1, "DELTA", "ALFA", IDatiArco.UsoArco.IN);
            sc.salva();
            sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            idFamiglia = sc.famiglia("FA", 7701, ScenarioDiProva.ore(8, 0), 3600, 1, "ALFA 00:00", "BETA 00:10 00:12", "GAMMA 00:25");
            return sc;
        });
    }

    private static void arco(ScenarioDiProva sc, int idLinea, int progressivo, String da, String a, IDatiArco.UsoArco uso) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = sc.id(da);
        arco.idLocalitaDestinazione = sc.id(a);
        arco.setTipo(sc.tipoArco);
        arco.idGestore = sc.idGestore;
        // Every L2 arc is 6000 long, so the two legs of ALFA-DELTA-GAMMA are equal.
        arco.lunghezza = 6000;
        arco.usoArco = uso;
        arco.idLinea = idLinea;
        arco.progressivo = progressivo;
        arco.mappaDescrizioni.put(sc.tipoCodice.getID(), da + "-" + a);
        // Asserting OK makes a rejected arc fail the setup here rather than surface later as a
        // failed reroute.
        assertEquals(ErroreCreazioneElementoInfra.OK, sc.io.getInfrastruttura().aggiungiArco(arco));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRuleFromTheCsvMovesTheTrainOntoTheNewPathKeepingItsTimes() throws Exception {
        assertEquals(List.of("Reroute completed: 1 of 1 reroutings done."), reroute("9901"));
        // The end times stay as they were: 08:00 is 28800 and 08:25 is 30300. The 1500 s run
        // splits over the two equal arcs, so DELTA falls at 28800 + 750 = 29550 with no stop. BETA
        // and its two-minute stop are gone.
        assertEquals(List.of("ALFA null 28800", "DELTA 29550 29550", "GAMMA 30300 null"),
                salvato("SELECT * FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\" = ? ORDER BY \"Passaggio\"", s.idTreno("9901").getIDTreno()));
    }

    @Test
    void theRuleMovesATrainGroupOntoTheNewPath() throws Exception {
        assertEquals(List.of("Reroute completed: 1 of 1 reroutings done."), reroute("FA"));
        // The group's times are relative to 00:00, so the same 750 s split gives 0, 750 and 1500.
        assertEquals(List.of("ALFA null 0", "DELTA 750 750", "GAMMA 1500 null"),
                salvato("SELECT * FROM \"tblFamigliaPercorsoLocalita\" WHERE \"IDFamiglia\" = ? ORDER BY \"Passaggio\"", idFamiglia));
    }

    /** Reroutes the trains with the rule of a CSV file through the window's buttons, saves; the messages. */
    private static List<String> reroute(String treni) throws Exception {
        File csv = File.createTempFile("regole", ".csv");
        // Rule R1 runs from ALFA to GAMMA and reroutes along L2 through DELTA, then GAMMA.
        Files.writeString(csv.toPath(), "# rule;keyword;fields\nR1;from;ALFA;any\nR1;to;GAMMA;any\nR1;reroute;L2;DELTA\nR1;reroute;L2;GAMMA\n");
        BulkBulkRerouteFrame finestra = ScenarioDiProva.chiama(() -> new BulkBulkRerouteFrame(s.trenoBase));
        ScenarioDiProva.esegui(() -> finestra.updateTrainsList(treni));
        // SceltaFile.conFile answers the file chooser that Import CSV opens with the temporary
        // file.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import CSV"), csv);

        // The choice dialog: all rules, once; a reroute that throws leaves it open.
        Timer scelta = new Timer(200, e -> {
            // The Reroute click blocks inside the modal choice dialog, so this timer polls for it
            // every 200 ms. It stops itself first so that the dialog is answered only once.
            for (Window w : Window.getWindows()) {
                if (w instanceof BulkBulkRerouteChoiceDialog && w.isShowing()) {
                    ((Timer) e.getSource()).stop();
                    try {
                        ScenarioDiProva.clicca((BulkBulkRerouteChoiceDialog) w, "Reroute with all rules");
                    } finally {
                        // Disposing in finally closes the modal dialog even when the click throws,
                        // so the Reroute click can return.
                        w.dispose();
                    }
                }
            }
        });
        // The timer must already be running before the click, because the click does not return
        // until the choice dialog closes.
        scelta.start();
        // conDialoghi collects the text of each message dialog shown during the click and disposes
        // the dialog.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Reroute"), d -> d.dispose());
        // Stopping here also covers a run where the choice dialog never appeared.
        scelta.stop();
        ScenarioDiProva.esegui(() -> s.salva());
        ScenarioDiProva.esegui(finestra::close);
        return messaggi;
    }

    /** The stations of the saved path with their arrival and departure (seconds). */
    private static List<String> salvato(String sql, int id) throws Exception {
        List<String> salvate = new ArrayList<>();
        // Reading through the connection checks what was persisted, not the in-memory path.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getObject prints SQL NULL as "null", which is what the first arrival and the
                    // last departure hold.
                    salvate.add(s.nomeLocalita(rs.getInt("IDLocalita")) + " " + rs.getObject("Arrivo") + " " + rs.getObject("Partenza"));
                }
            }
        }
        return salvate;
    }
}
