/*
 * Drives the bulk reroute window on a scenario with the line ALFA–BETA–GAMMA plus a shorter way
 * round through DELTA, built once for the class on the event thread. The test loads the path of
 * train 9901 and the train list into the window, then clicks the reroute button while a Swing
 * timer picks "Shortest route" and OK in any showing detour dialog, and the dialog handler answers
 * yes to questions and closes messages. After saving, the train's stations are checked twice, in
 * memory and in tblPercorsoLocalita ordered by passage, and the window must have been disposed.
 */
package com.cymelia.base.orario.bulkreroute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.base.orario.Deviazione;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.PathLocation;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bulk reroute: the listed trains that run along the chosen path are moved, between its first and
 * last station, onto the route chosen in the detour dialog; saved.
 */
class BulkRerouteTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            // DELTA comes from a second linea call with no line name and length 0; the two arcs
            // below are what join it to ALFA and GAMMA.
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA").linea(null, 0, "DELTA");
            // A shorter way round: ALFA - DELTA - GAMMA.
            arco(sc, "ALFA", "DELTA");
            arco(sc, "DELTA", "GAMMA");
            // The arcs are saved before train 9901 is created on the line.
            sc.salva();
            sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            return sc;
        });
    }

    /**
     * Builds a 4000-long arc between two named stations with the scenario's arc type and manager,
     * usage DN and a description under the scenario's code type, and fails the test unless the
     * infrastructure answers OK.
     */
    private static void arco(ScenarioDiProva sc, String da, String a) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = sc.id(da);
        arco.idLocalitaDestinazione = sc.id(a);
        arco.setTipo(sc.tipoArco);
        arco.idGestore = sc.idGestore;
        arco.lunghezza = 4000;
        arco.usoArco = IDatiArco.UsoArco.DN;
        arco.mappaDescrizioni.put(sc.tipoCodice.getID(), da + "-" + a);
        assertEquals(ErroreCreazioneElementoInfra.OK, sc.io.getInfrastruttura().aggiungiArco(arco));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theTrainIsMovedOntoTheShortestDetour() throws Exception {
        BulkReroute finestra = ScenarioDiProva.chiama(() -> new BulkReroute(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            List<PathLocation> percorso = new ArrayList<>();
            s.io.getTreni().getPercorso(s.idTreno("9901")).forEach(dpl -> percorso.add(new PathLocation(dpl)));
            finestra.updatePath(percorso);
            finestra.updateTrainsList("9901");
        });
        // The detour dialog: the shortest route, then OK.
        Timer deviazione = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Deviazione && w.isShowing()) {
                    ScenarioDiProva.clicca((Deviazione) w, "Shortest route");
                    ScenarioDiProva.clicca((Deviazione) w, "OK");
                }
            }
        });
        deviazione.start();
        // Collects the text of the dialogs shown during the click; si answers each of them.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), "Trains to reroute on the path"), d -> si(d));
        deviazione.stop();
        // The last message must be the completion; the whole list is the failure text, so any
        // earlier message shows up if it fails.
        assertEquals("Reroute completed.", messaggi.get(messaggi.size() - 1), messaggi.toString());
        ScenarioDiProva.esegui(() -> s.salva());

        assertEquals(List.of("ALFA", "DELTA", "GAMMA"), s.stazioni(s.idTreno("9901")));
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
        // Rerouting must also close the window.
        assertTrue(!finestra.isDisplayable());
    }

    /** Answers yes to the question, closes a message. */
    private static void si(JDialog d) {
        // Clicks the first button whose text is the look and feel's yes label; a dialog without
        // one, such as a plain message, is disposed instead.
        for (JButton b : ScenarioDiProva.componenti(d, JButton.class)) {
            if (b.getText().equals(UIManager.getString("OptionPane.yesButtonText"))) {
                b.doClick();
                return;
            }
        }
        d.dispose();
    }
}
