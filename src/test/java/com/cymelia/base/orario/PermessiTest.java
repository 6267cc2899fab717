package com.cymelia.base.orario;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The permissions window (Timetable > Permissions) on a scenario of the test database with train
 * 9901 from ALFA to BETA: a train locked on its Trains tab keeps its lock once saved, read back
 * through a fresh engine.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PermessiTest {

    /**
     * Shared by the test method; opened once for the class and closed after it.
     */
    private static ScenarioDiProva s;

    /**
     * The scenario is built with the test database, so opening gets longer than the class-wide 120
     * seconds.
     */
    @BeforeAll
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        // Opened on the event thread, as the program opens it: the window saves from there.
        s = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva sc = ScenarioDiProva.apri().datiComuni().linea(null, 10000, "ALFA", "BETA");
            sc.treno("9901", "ALFA 08:00", "BETA 08:20");
            return sc;
        });
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void savesTheLockOfATrainLockedOnTheTrainsTab() throws Exception {
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", TrenoMain.lingua);
        Permessi finestra = ScenarioDiProva.chiama(() -> new Permessi(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            // Index 1 is the Trains tab; the tables of the other tabs are not shown to the user.
            ScenarioDiProva.trova(finestra, JTabbedPane.class).setSelectedIndex(1);
            // The tables are those of the tabs Localities, Trains, Families, in that order.
            JTable treni = ScenarioDiProva.componente(finestra, JTable.class, 1);
            TableModel tm = treni.getModel();
            // Column 0 of the model holds the train number; the index is turned into a view index
            // in case the table is sorted.
            for (int r = 0; r < tm.getRowCount(); r++) {
                if ("9901".equals(tm.getValueAt(r, 0))) {
                    int riga = treni.convertRowIndexToView(r);
                    treni.setRowSelectionInterval(riga, riga);
                }
            }
            ScenarioDiProva.clicca(finestra, testi.getString("Permessi.blocca"));
        });

        // The only message allowed is the engine's own "saved" notice.
        String messaggio = ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, testi.getString("Permessi.salva")), Window::dispose);
        assertTrue(messaggio == null || messaggio.equals(ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua)
                .getString("InterfacciaOrario.salvataggioCorretto")), messaggio);
        ScenarioDiProva.esegui(() -> {
            finestra.close();
            // The engine is rebuilt from the database, so the lock checked below comes from what
            // was saved, not from memory.
            s.riapri(s.trenoBase);
        });
        // Looked up after reopening, since the engine that held the earlier id is gone.
        IDTreno idTreno = s.idTreno("9901");
        assertNotNull(s.io.getPermessi().getPermessoTreno(idTreno));
    }
}
