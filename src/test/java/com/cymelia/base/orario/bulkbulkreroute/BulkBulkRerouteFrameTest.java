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
 * the listed trains that run from its first to its last station onto the new path; saved.
 */
class BulkBulkRerouteFrameTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA").linea(null, 0, "DELTA");
            // Line L2: ALFA - DELTA - GAMMA.
            int l2 = sc.io.getInfrastruttura().nuovaLinea(sc.tipoCodice, "L2").getID();
            arco(sc, l2, 1, "ALFA", "DELTA");
            arco(sc, l2, 2, "DELTA", "GAMMA");
            sc.salva();
            sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            return sc;
        });
    }

    private static void arco(ScenarioDiProva sc, int idLinea, int progressivo, String da, String a) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = sc.id(da);
        arco.idLocalitaDestinazione = sc.id(a);
        arco.setTipo(sc.tipoArco);
        arco.idGestore = sc.idGestore;
        arco.lunghezza = 6000;
        arco.usoArco = IDatiArco.UsoArco.DN;
        arco.idLinea = idLinea;
        arco.progressivo = progressivo;
        arco.mappaDescrizioni.put(sc.tipoCodice.getID(), da + "-" + a);
        assertEquals(ErroreCreazioneElementoInfra.OK, sc.io.getInfrastruttura().aggiungiArco(arco));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRuleFromTheCsvMovesTheTrainOntoTheNewPath() throws Exception {
        File csv = File.createTempFile("regole", ".csv");
        Files.writeString(csv.toPath(), "# rule;keyword;fields\nR1;from;ALFA;any\nR1;to;GAMMA;any\nR1;reroute;L2;DELTA\nR1;reroute;L2;GAMMA\n");
        BulkBulkRerouteFrame finestra = ScenarioDiProva.chiama(() -> new BulkBulkRerouteFrame(s.trenoBase));
        ScenarioDiProva.esegui(() -> finestra.updateTrainsList("9901"));
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Import CSV"), csv);

        // The choice dialog: all rules.
        Timer scelta = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof BulkBulkRerouteChoiceDialog && w.isShowing()) {
                    ScenarioDiProva.clicca((BulkBulkRerouteChoiceDialog) w, "Reroute with all rules");
                }
            }
        });
        scelta.start();
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Reroute"), d -> d.dispose());
        scelta.stop();
        assertEquals(List.of("Reroute completed: 1 of 1 reroutings done."), messaggi);
        ScenarioDiProva.esegui(() -> s.salva());

        List<String> salvate = new ArrayList<>();
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"IDLocalita\" FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\" = ? ORDER BY \"Passaggio\"")) {
            ps.setInt(1, s.idTreno("9901").getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    salvate.add(s.nomeLocalita(rs.getInt(1)));
                }
            }
        }
        assertEquals(List.of("ALFA", "DELTA", "GAMMA"), salvate);
        ScenarioDiProva.esegui(finestra::close);
    }
}
