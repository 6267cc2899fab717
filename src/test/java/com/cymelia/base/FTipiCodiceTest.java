/*
 * Tests the code-types window against a database scenario that apriScenario creates once and every
 * test shares. One test types a new row, saves, closes, and reads the row back through the engine
 * from InterfacciaOrarioFactory. Another ticks a new type as mandatory and expects a message with
 * the flag left off. The third tries to delete a mandatory row and expects a message with a
 * mandatory type still present.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Settings > Code types window (FTipiCodice) on a scenario of the test database: what is typed
 * in its table is saved by its Save button and read back from the database, and the only
 * mandatory code type cannot be deleted.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FTipiCodiceTest {

    /**
     * Set once in apriScenario and shared by all three tests, so a code type saved by one test is
     * still there for the tests that follow.
     */
    private static ScenarioDiProva scenario;
    private static TrenoBase trenoBase;

    @BeforeAll
    static void apriScenario() throws Exception {
        // A scenario chosen with no window holding the engine yet.
        scenario = ScenarioDiProva.database();
        trenoBase = scenario.trenoBase;
        // Windows built with trenoBase open on whatever datiScenario holds, so the new scenario
        // must be assigned here before any test builds FTipiCodice.
        trenoBase.datiScenario = scenario.nuovoScenario("Impostazioni", "2024-01-01", "2024-03-31", false);
    }

    @AfterAll
    static void chiudi() throws Exception {
        scenario.chiudi();
    }

    private static JTable tabella(Window w) {
        return ScenarioDiProva.trova(w, JTable.class);
    }

    @Test
    void savesACodeTypeTypedInTheTable() throws Exception {
        FTipiCodice finestra = ScenarioDiProva.chiama(() -> new FTipiCodice(trenoBase));
        ScenarioDiProva.esegui(() -> {
            TableModel tm = tabella(finestra).getModel();
            // The last row is the empty row for a new code type.
            int nuova = tm.getRowCount() - 1;
            // Column 1 holds the code type's name and column 3 its register, as the assertions
            // below read them back through getTipoCodiceDaNome and getRegister.
            tm.setValueAt("Sigla", nuova, 1);
            tm.setValueAt("TIPLOC", nuova, 3);
            // Saving must come before close, because the reading below goes through the database
            // once the engine is released.
            finestra.save();
            finestra.close();
        });

        // The window was the only user of the engine: the scenario is read again from the database.
        InterfacciaOrario io = ScenarioDiProva.chiama(() -> InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase));
        try {
            IDatiTipoCodice sigla = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome("Sigla");
            assertNotNull(sigla);
            assertEquals("TIPLOC", sigla.getRegister());
        } finally {
            ScenarioDiProva.esegui(() -> InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
        }
    }

    @Test
    void refusesToMakeANewCodeTypeMandatoryWhileStationsHaveNoNameForIt() throws Exception {
        // Two stations, named only in the mandatory code type.
        ScenarioDiProva.esegui(() -> scenario.scegli(trenoBase.datiScenario).datiComuni().linea(null, 1000, "Tipi Uno", "Tipi Due"));
        FTipiCodice finestra = ScenarioDiProva.chiama(() -> new FTipiCodice(trenoBase));
        try {
            TableModel tm = tabella(finestra).getModel();
            // The row is looked up by its name rather than by reusing the index of the empty row,
            // so the test does not depend on where the model places the new entry.
            int riga = ScenarioDiProva.chiama(() -> {
                int nuova = tm.getRowCount() - 1;
                tm.setValueAt("Nome breve", nuova, 1);
                for (int r = 0; r < tm.getRowCount(); r++) {
                    if ("Nome breve".equals(tm.getValueAt(r, 1))) {
                        return r;
                    }
                }
                // No row carries the name: the -1 fails the assertion below.
                return -1;
            });
            assertTrue(riga >= 0);
            // The user ticks it as mandatory: the stations have no name for it.
            String messaggio = ScenarioDiProva.conMessaggio(() -> tm.setValueAt(Boolean.TRUE, riga, 2), Window::dispose);
            assertNotNull(messaggio);
            IDatiTipoCodice nuovo = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, finestra)
                    .getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome("Nome breve");
            // The refused edit must leave the stored flag false.
            assertFalse(nuovo.isObbligatorio());
        } finally {
            ScenarioDiProva.esegui(finestra::close);
        }
    }

    @Test
    void keepsTheOnlyMandatoryCodeType() throws Exception {
        FTipiCodice finestra = ScenarioDiProva.chiama(() -> new FTipiCodice(trenoBase));
        try {
            JTable tabella = tabella(finestra);
            int riga = -1;
            // The loop keeps the last row whose mandatory column is TRUE, and -1 when no row is
            // mandatory.
            for (int r = 0; r < tabella.getRowCount(); r++) {
                if (Boolean.TRUE.equals(tabella.getModel().getValueAt(r, 2))) {
                    riga = r;
                }
            }
            assertTrue(riga >= 0);
            final int obbligatoria = riga;
            ScenarioDiProva.esegui(() -> tabella.setRowSelectionInterval(obbligatoria, obbligatoria));
            JButton elimina = null;
            for (JButton b : ScenarioDiProva.componenti(finestra, JButton.class)) {
                // The delete button is found by its localised text under the key Generic.cancella,
                // so a change of that text or key breaks the lookup.
                if (b.getText().equals(trenoBase.testi.getString("Generic.cancella"))) {
                    elimina = b;
                }
            }
            assertNotNull(elimina);
            String messaggio = ScenarioDiProva.conMessaggio(elimina::doClick, Window::dispose);
            assertNotNull(messaggio);
            List<IDatiTipoCodice> tipi = ScenarioDiProva.chiama(() -> InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, finestra)
                    .getDatiComuni().getDatiTipiCodice().getTipiCodice());
            // Deleting was refused, so at least one mandatory type remains in the engine's list.
            assertTrue(tipi.stream().anyMatch(IDatiTipoCodice::isObbligatorio));
        } finally {
            ScenarioDiProva.esegui(finestra::close);
        }
    }
}
