package com.cymelia.funzioniInterne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal function on the chainage changes along the lines: the intermediate points kept in
 * the backup of their removal are put back, and removed again onto the start of the next arc.
 */
class CambiProgressivaInLineaTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // Line L1 through three stations; the 10000 is the arc length used in the chainage sums
        // below.
        s = ScenarioDiProva.apri().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** The points of a table: arc progressiva, point, new chainage. */
    private static List<List<Integer>> punti(String tabella) throws Exception {
        List<List<Integer>> punti = new ArrayList<>();
        // The table name is joined into the SQL, so only this test's fixed names go in. ORDER BY
        // fixes the order the lists are compared in.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("SELECT \"ProgressivaArco\", \"PuntoCambioProgressiva\", \"NuovaProgressiva\" FROM \""
                + tabella + "\" WHERE \"IDLinea\"=? ORDER BY 1, 2")) {
            ps.setInt(1, s.idLinea);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    punti.add(List.of(rs.getInt(1), rs.getInt(2), rs.getInt(3)));
                }
            }
        }
        return punti;
    }

    private static boolean esisteBackup() throws Exception {
        try (ResultSet rs = s.trenoMain.connection.createStatement().executeQuery(
                "SELECT EXISTS (SELECT 1 FROM pg_tables WHERE tablename = 'tblLineaProgressive31Backup')")) {
            rs.next();
            return rs.getBoolean(1);
        }
    }

    @Test
    void theIntermediatePointsComeBackFromTheBackupAndAreRemovedOntoTheNextArc() throws Exception {
        // The schema migration has already removed the points once, into the backup.
        assertTrue(esisteBackup());
        // Line, arc 1, point 3000 m, new chainage 7850.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblLineaProgressive31Backup\" VALUES (?, 1, 3000, 7850, 'N')")) {
            ps.setInt(1, s.idLinea);
            ps.executeUpdate();
        }
        CambiProgressivaInLinea finestra = ScenarioDiProva.chiama(() -> new CambiProgressivaInLinea(s.trenoBase));

        // A second removal would overwrite the backup: it is refused.
        assertEquals("Punti intermedi non rimossi: esiste già il backup di una rimozione precedente, oppure c'è stato un errore",
                ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, "rimuovi punti intermedi dalle linee"), d -> d.dispose()));

        assertEquals("Punti intermedi ripristinati",
                ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, "ripristina punti intermedi dal backup"), d -> d.dispose()));
        // Restoring drops the backup table, which lets a new removal go ahead.
        assertFalse(esisteBackup());
        assertEquals(List.of(List.of(1, 3000, 7850)), punti("tblLineaProgressive"));

        // The point 3000 m into arc 1 moves to the start of arc 2: 10000 + 7850 - 3000.
        assertEquals("Punti intermedi rimossi",
                ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, "rimuovi punti intermedi dalle linee"), d -> d.dispose()));
        assertEquals(List.of(List.of(2, 0, 14850)), punti("tblLineaProgressive"));
        // The removal writes the original point back into the backup, so a restore would undo it.
        assertEquals(List.of(List.of(1, 3000, 7850)), punti("tblLineaProgressive31Backup"));
        ScenarioDiProva.esegui(finestra::dispose);
    }
}
