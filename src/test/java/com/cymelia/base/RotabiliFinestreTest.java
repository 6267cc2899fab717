/*
 * Tests the rolling-stock windows FParteComposizione, FComposizioni and FRotabili on one scenario
 * with common data, which include a trainset named ETR. Each test writes through the table model
 * on the event thread, then salvaERileggi clicks Save, checks that at most the engine's saved
 * notice appears, closes the window and reopens the scenario. The assertions read the new engine.
 * Column indexes come from the code types: colonnaTipoCodice gives the position of the test's code
 * type among them, and fixed offsets turn it into the name or length column.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The rolling-stock windows of the Rolling stock menu (trainset parts, trainsets, vehicles) on a
 * scenario of the test database: what the user types in their tables is saved by their Save button
 * and read back from the database through a fresh engine.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RotabiliFinestreTest {

    private static ScenarioDiProva s;

    @BeforeAll
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        // Opened on the event thread, as the program opens it: the windows save from there.
        s = ScenarioDiProva.chiama(() -> ScenarioDiProva.apri().datiComuni());
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /** Saves through the window's Save button (no message but the saved notice may show), closes it, reopens the scenario. */
    private static InterfacciaOrario salvaERileggi(Window finestra, Runnable chiudi, String testoSalva) throws Exception {
        // The only message allowed is the engine's own "saved" notice.
        String messaggio = ScenarioDiProva.conMessaggio(() -> ScenarioDiProva.clicca(finestra, testoSalva), Window::dispose);
        // Any message other than the saved notice, such as a validation error, fails the test and
        // is shown as the failure text.
        assertTrue(messaggio == null || messaggio.equals(ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua)
                .getString("InterfacciaOrario.salvataggioCorretto")), messaggio);
        ScenarioDiProva.esegui(() -> {
            chiudi.run();
            s.riapri(s.trenoBase);
            // The code type is fetched again from the reopened engine, so later lookups use that
            // engine's object.
            s.tipoCodice = s.io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        });
        return s.io;
    }

    private static int colonnaTipoCodice() {
        // Position of the test's code type among all code types; e.g. 0 when it is the first,
        // which makes column 1 the part name.
        return s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice().indexOf(s.tipoCodice);
    }

    private static int riga(TableModel tm, int colonna, Object valore) {
        for (int r = 0; r < tm.getRowCount(); r++) {
            if (valore.equals(tm.getValueAt(r, colonna))) {
                return r;
            }
        }
        // Throws instead of returning -1, which would write to a wrong row.
        throw new AssertionError("no row " + valore);
    }

    @Test
    void savesATrainsetPartTypedInTheTable() throws Exception {
        FParteComposizione finestra = ScenarioDiProva.chiama(() -> new FParteComposizione(s.trenoBase));
        // The name columns follow column 0, one per code type, hence 1 + the position.
        int colonna = 1 + colonnaTipoCodice();
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            // The last row is the empty row for a new part; the vehicle category follows the names.
            tm.setValueAt("Locomotiva", tm.getRowCount() - 1, colonna);
            // The row is looked up again by the name just typed before the category is set.
            tm.setValueAt("motorVehicles", riga(tm, colonna, "Locomotiva"), tm.getColumnCount() - 1);
        });

        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, s.trenoBase.testi.getString("Generic.salva"));
        IDatiTipoCodice tc = s.tipoCodice;
        IDatiParteComposizione parte = io.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate().stream()
                .filter(p -> "Locomotiva".equals(p.getDescrizione(tc))).findFirst().orElse(null);
        assertNotNull(parte);
        assertEquals(IDatiParteComposizione.VehicleCategory.motorVehicles, parte.getVehicleCategory());
    }

    @Test
    void savesTheLengthOfATrainsetChangedInTheTable() throws Exception {
        FComposizioni finestra = ScenarioDiProva.chiama(() -> new FComposizioni(s.trenoBase));
        int colonnaNome = 2 + colonnaTipoCodice();
        // The length column is size + 4, e.g. 5 with one code type; the header check below
        // confirms it.
        int colonnaLunghezza = s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice().size() + 4;
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            assertEquals(s.trenoBase.testi.getString("Composizioni.lunghezza"), tm.getColumnName(colonnaLunghezza));
            // The length is typed as text; it is read back as 250.0.
            tm.setValueAt("250", riga(tm, colonnaNome, "ETR"), colonnaLunghezza);
        });

        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, s.trenoBase.testi.getString("Composizioni.salva"));
        IDatiTipoCodice tc = s.tipoCodice;
        assertEquals(Double.valueOf(250), io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", tc).getLunghezza());
    }

    @Test
    void keepsTheLengthOfATrainsetWhenTheTypedLengthIsNotANumber() throws Exception {
        FComposizioni finestra = ScenarioDiProva.chiama(() -> new FComposizioni(s.trenoBase));
        int colonnaNome = 2 + colonnaTipoCodice();
        int colonnaLunghezza = s.io.getDatiComuni().getDatiTipiCodice().getTipiCodice().size() + 4;
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            tm.setValueAt("180", riga(tm, colonnaNome, "ETR"), colonnaLunghezza);
            // A decimal comma.
            tm.setValueAt("180,5", riga(tm, colonnaNome, "ETR"), colonnaLunghezza);
        });

        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, s.trenoBase.testi.getString("Composizioni.salva"));
        assertEquals(Double.valueOf(180), io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice).getLunghezza());
    }

    @Test
    void savesAVehicleOfAPartChosenInTheTable() throws Exception {
        // The scenario helper is called with ETR and "Carrozza" before the window opens.
        ScenarioDiProva.esegui(() -> s.rotabili(s.io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", s.tipoCodice), "Carrozza"));
        FRotabili finestra = ScenarioDiProva.chiama(() -> new FRotabili(s.trenoBase));
        ScenarioDiProva.esegui(() -> {
            TableModel tm = ScenarioDiProva.trova(finestra, JTable.class).getModel();
            // On the empty last row, choosing a part makes a vehicle named after it.
            tm.setValueAt("Carrozza", tm.getRowCount() - 1, 1);
        });

        InterfacciaOrario io = salvaERileggi(finestra, finestra::close, s.trenoBase.testi.getString("Generic.salva"));
        IDatiTipoCodice tc = s.tipoCodice;
        // The vehicle is found by the description "Carrozza", the name it took from its part.
        IDatiRotabile rotabile = io.getRotabili().getRotabileDaDescrizione("Carrozza");
        assertNotNull(rotabile);
        assertEquals("Carrozza", rotabile.getParteComposizione().getDescrizione(tc));
    }
}
