package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Settings editors (TOC, locality types, station load factors, arc types, ranks, traction
 * systems, categories) on a scenario of the test database: an entry the user adds in the window
 * and saves with its Save button is read back from the database by a fresh engine.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EditorImpostazioniTest {

    /**
     * Shared by every test: each editor writes to the same scenario, so each test uses a name no
     * other test adds.
     */
    private static ScenarioDiProva scenario;
    private static TrenoBase trenoBase;
    /** The name of the mandatory code type, whose column the user types the new name in. */
    private static String tipoCodice;

    @BeforeAll
    static void apriScenario() throws Exception {
        scenario = ScenarioDiProva.database();
        trenoBase = scenario.trenoBase;
        // Must come first: the connector below reads idScenario from it.
        trenoBase.datiScenario = scenario.nuovoScenario("Impostazioni", "2024-01-01", "2024-03-31", false);
        // The connector is bound to the new scenario's id, so it has to be set before any engine
        // is asked for below.
        trenoBase.con = new DBConnector(scenario.trenoMain.connection, trenoBase.datiScenario.idScenario);
        // Read once through a fresh engine, before any window holds one; every lookup and column
        // search below uses this name.
        tipoCodice = rileggi(dc -> dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getDescrizione());
    }

    @AfterAll
    static void chiudi() throws Exception {
        scenario.chiudi();
    }

    /**
     * Opens the window as TrenoBase.eseguiAzione does, types the name in the empty last row under
     * the mandatory code type, sees it in the table, clicks Save and closes the window.
     */
    private static void nuovaRiga(Callable<TrenoFrame> apri, String nome) throws Exception {
        TrenoFrame finestra = ScenarioDiProva.chiama(apri);
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            // The last column whose header equals the code type name is kept; -1 means no such
            // header.
            int colonna = -1;
            for (int c = 0; c < tm.getColumnCount(); c++) {
                if (tipoCodice.equals(tm.getColumnName(c))) {
                    colonna = c;
                }
            }
            assertTrue(colonna >= 0, "no column " + tipoCodice);
            // The last row is the empty row for a new entry, and the name goes in the code type's
            // column.
            tm.setValueAt(nome, tm.getRowCount() - 1, colonna);
            // The engine's report of the change shows the new row at once, before Save.
            boolean mostrata = false;
            // Every row is searched, not only the last, so the check holds wherever the refreshed
            // table places the new row.
            for (int r = 0; r < tm.getRowCount(); r++) {
                mostrata |= nome.equals(tm.getValueAt(r, colonna));
            }
            assertTrue(mostrata, nome + " not shown before Save");
        });
        // The button is found by its label, so the label comes from the same resource key the
        // window uses.
        salvaEChiudi(finestra, trenoBase.testi.getString("Generic.salva"));
    }

    private static void salvaEChiudi(TrenoFrame finestra, String salva) throws Exception {
        ScenarioDiProva.esegui(() -> {
            JButton bottone = ScenarioDiProva.bottone(finestra, salva);
            // A disabled button's doClick fires no action, so without this check a Save that never
            // ran would only show up later as a missing row.
            assertTrue(bottone.isEnabled(), "Save is disabled");
            // Save comes before the close request, so the close sees nothing left unsaved.
            bottone.doClick();
            // Closing goes through the window's own closing handling, as the user's close box
            // would.
            finestra.dispatchEvent(new WindowEvent(finestra, WindowEvent.WINDOW_CLOSING));
        });
    }

    /** Reads the common data through a fresh engine: the window gave back the only one. */
    private static <T> T rileggi(Function<DatiComuni, T> lettura) throws Exception {
        // Nothing but this method holds the engine now, so asking for one here reads the scenario
        // back from the database.
        InterfacciaOrario io = ScenarioDiProva.chiama(() -> InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase));
        try {
            return lettura.apply(io.getDatiComuni());
        } finally {
            // Released even if the read throws, so the next window or read gets its own engine
            // again.
            ScenarioDiProva.esegui(() -> InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
        }
    }

    private static IDatiTipoCodice tc(DatiComuni dc) {
        // Names are stored per code type; this is the mandatory one found in apriScenario.
        return dc.getDatiTipiCodice().getTipoCodiceDaNome(tipoCodice);
    }

    @Test
    void savesANewTOC() throws Exception {
        nuovaRiga(() -> new FGestori(trenoBase), "Trenord");
        IDatiGestore g = rileggi(dc -> dc.getGestori().cercaGestore(tc(dc), "Trenord"));
        assertNotNull(g);
        // A TOC added in this window is expected to be saved as both TOC and IM.
        assertTrue(g.isTOC() && g.isIM());
    }

    @Test
    void savesANewLocalityType() throws Exception {
        nuovaRiga(() -> new FTipiDiLocalita(trenoBase), "Fermata");
        assertNotNull(rileggi(dc -> dc.getTipiDiLocalita().getTipoDiLocalitaDaNome(tc(dc), "Fermata")));
    }

    @Test
    void savesANewStationLoadFactor() throws Exception {
        // This editor has no empty row to type in; a new entry goes through the Add button's
        // dialog.
        TrenoFrame finestra = ScenarioDiProva.chiama(() -> new FStationLoadFactor(trenoBase));
        // Add asks the name in an input dialog: the user types it and presses OK.
        String domanda = ScenarioDiProva.conMessaggio(ScenarioDiProva.bottone(finestra, trenoBase.testi.getString("StationLoadFactor.aggiungi"))::doClick, d -> {
            ScenarioDiProva.trova(d, JTextField.class).setText("Affollato");
            // The first button of the option pane is pressed, which the comment above takes as OK.
            ScenarioDiProva.componente(ScenarioDiProva.trova(d, JOptionPane.class), JButton.class, 0).doClick();
        });
        assertNotNull(domanda);
        // This window labels its Save button with its own resource key, not Generic.salva.
        salvaEChiudi(finestra, trenoBase.testi.getString("StationLoadFactor.salva"));
        // Load factors are looked up by name alone, with no code type.
        assertNotNull(rileggi(dc -> dc.getStationLoadFactor().getStationLoadFactorDaNome("Affollato")));
    }

    @Test
    void savesANewArcType() throws Exception {
        nuovaRiga(() -> new FTipiDiArchi(trenoBase), "Doppio binario");
        assertNotNull(rileggi(dc -> dc.getTipiDiArco().getTipoDiArcoDaNome(tc(dc), "Doppio binario")));
    }

    @Test
    void savesANewRank() throws Exception {
        nuovaRiga(() -> new FRanghi(trenoBase), "Rango P");
        // With no lookup by name, every rank is scanned and compared on its description for the
        // mandatory code type.
        boolean salvato = rileggi(dc -> dc.getRanghi().getRanghiOrdinati().stream()
                .anyMatch(r -> "Rango P".equals(r.getDescrizione(tc(dc)))));
        assertTrue(salvato);
    }

    @Test
    void savesANewTractionSystem() throws Exception {
        nuovaRiga(() -> new FSistemiTrazione(trenoBase), "3 kV cc");
        // As for ranks: the ordered list is scanned by description.
        boolean salvato = rileggi(dc -> dc.getSistemiTrazione().getSistemiTrazioneOrdinati().stream()
                .anyMatch(st -> "3 kV cc".equals(st.getDescrizione(tc(dc)))));
        assertTrue(salvato);
    }

    @Test
    void savesANewCategory() throws Exception {
        nuovaRiga(() -> new FCategorie(trenoBase), "IC");
        assertNotNull(rileggi(dc -> dc.getCategorieTreni().getCategoriaDaNome(tc(dc), "IC")));
    }
}
