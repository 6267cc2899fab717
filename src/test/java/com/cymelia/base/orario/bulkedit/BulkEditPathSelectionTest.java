package com.cymelia.base.orario.bulkedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.PathLocation;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bulk edit: the listed trains that run along the chosen path open in one table; a stop time
 * typed on a row is given to every one of them at that station, saved.
 */
class BulkEditPathSelectionTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
            sc.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
            sc.treno("9902", "ALFA 09:00", "BETA 09:10 09:11", "GAMMA 09:25");
            return sc;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Departure minus arrival at the second stop of the train, as saved. */
    private static int sosta(String numero) throws Exception {
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement(
                "SELECT \"Partenza\" - \"Arrivo\" FROM \"tblPercorsoLocalita\" WHERE \"IDTreno\" = ? AND \"Passaggio\" = 2")) {
            ps.setInt(1, s.idTreno(numero).getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Bulk edit on the path of 9901 for 9901 and 9902, and its editor of the trains. */
    private static BulkEditorTreni editor(BulkEditPathSelection finestra) throws Exception {
        ScenarioDiProva.esegui(() -> {
            List<PathLocation> percorso = new ArrayList<>();
            // The path of 9901 is the path chosen, so both listed trains run along it.
            s.io.getTreni().getPercorso(s.idTreno("9901")).forEach(dpl -> percorso.add(new PathLocation(dpl)));
            finestra.updatePath(percorso);
            finestra.updateTrainsList("9901\n9902");
            ScenarioDiProva.clicca(finestra.getContentPane(), "Trains to edit");
        });
        BulkEditorTreni editor = null;
        // The editor opens as a window of its own. If more than one is showing, the last one found
        // is used.
        for (Window w : Window.getWindows()) {
            if (w instanceof BulkEditorTreni && w.isShowing()) {
                editor = (BulkEditorTreni) w;
            }
        }
        assertNotNull(editor);
        return editor;
    }

    @Test
    void theStopTimeTypedOnARowGoesToEveryTrain() throws Exception {
        BulkEditPathSelection finestra = ScenarioDiProva.chiama(() -> new BulkEditPathSelection(s.trenoBase));
        BulkEditorTreni e = editor(finestra);
        ScenarioDiProva.esegui(() -> {
            JTable tabella = ScenarioDiProva.trova(e.getContentPane(), JTable.class);
            // Row 2 is BETA; column 3 the stop time, in seconds.
            tabella.getModel().setValueAt("300", 1, 3);
            ScenarioDiProva.clicca(e.getContentPane(), "Edit");
            s.salva();
        });

        // Both trains end up with 300, whatever their stop was before.
        assertEquals(300, sosta("9901"));
        assertEquals(300, sosta("9902"));
        ScenarioDiProva.esegui(finestra::close);
    }

    @Test
    void theEditorPaintsUnderTheDefaultLook() throws Exception {
        // The look the program sets on start with the default settings.
        Method impostaAspetto = TrenoMain.class.getDeclaredMethod("impostaAspetto");
        impostaAspetto.setAccessible(true);
        ScenarioDiProva.chiama(() -> impostaAspetto.invoke(null));
        BulkEditPathSelection finestra = ScenarioDiProva.chiama(() -> new BulkEditPathSelection(s.trenoBase));
        BulkEditorTreni e = editor(finestra);
        ScenarioDiProva.esegui(() -> {
            JTable tabella = ScenarioDiProva.trova(e.getContentPane(), JTable.class);
            // The table must already have a size: a BufferedImage of zero width or height throws.
            // The test passes if painting throws nothing.
            tabella.paint(new BufferedImage(tabella.getWidth(), tabella.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        });
        ScenarioDiProva.esegui(finestra::close);
    }
}
