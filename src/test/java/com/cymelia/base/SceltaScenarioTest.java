/*
 * Tests the scenario chooser SceltaScenario on the test database while no scenario is open.
 * apriScelta creates one scenario, Esistente, and the chooser window that all the tests share. The
 * tests call creaScenario and verificaNuovoScenario directly, or click the Copy and Delete buttons
 * and answer the dialogs through ScenarioDiProva.conDialoghi. Data are seeded through an engine
 * from InterfacciaOrarioFactory: trenoBase.datiScenario is set before the factory call and cleared
 * after the release. Results are read back over a separate JDBC connection by leggi and
 * contaLocalita.
 */
package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.db.TestDatabase;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Color;
import java.awt.Window;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The scenario chooser (SceltaScenario) on the test database, before any scenario is open: it
 * creates a scenario in the database, refuses a name already used or a period that ends before it
 * starts, copies a scenario with its data into a new one and deletes a scenario with its data.
 */
@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SceltaScenarioTest {

    private static ScenarioDiProva scenario;
    private static TrenoBase trenoBase;
    /**
     * Existing scenario used by the duplicate-name check, by the copy and by the failed deletion.
     */
    private static DatiScenario esistente;
    /**
     * Chooser shared by every test; it is disposed in chiudi, before the scenario helper closes.
     */
    private static SceltaScenario scelta;

    @BeforeAll
    static void apriScelta() throws Exception {
        scenario = ScenarioDiProva.database();
        esistente = scenario.nuovoScenario("Esistente", "2024-01-01", "2024-03-31", false);
        trenoBase = scenario.trenoBase;
        scelta = ScenarioDiProva.chiama(() -> new SceltaScenario(trenoBase));
    }

    @AfterAll
    static void chiudi() throws Exception {
        ScenarioDiProva.esegui(scelta::dispose);
        scenario.chiudi();
    }

    private static DatiScenario leggi(String descrizione) throws Exception {
        try (Connection con = TestDatabase.connetti()) {
            // Scans all scenarios for an exact description match; returns null if none matches.
            for (DatiScenario ds : new DBConnector(con).leggiScenari().values()) {
                if (ds.descrizione.equals(descrizione)) {
                    return ds;
                }
            }
        }
        return null;
    }

    @Test
    void createsANewScenario() throws Exception {
        // The name is passed with spaces around it; leggi finds it as "Orario 2025", so it was
        // stored trimmed.
        int id = ScenarioDiProva.chiama(() -> scelta.creaScenario(" Orario 2025 ", Date.valueOf("2025-01-01"), Date.valueOf("2025-12-31"), true));
        assertTrue(id > 0);

        DatiScenario ds = leggi("Orario 2025");
        assertNotNull(ds);
        assertEquals(id, ds.idScenario);
        assertEquals(Date.valueOf("2025-01-01"), ds.dataInizio);
        assertEquals(Date.valueOf("2025-12-31"), ds.dataFine);
        assertTrue(ds.salvataggioStorico);
        assertTrue(ds.editabile);
        // The chooser's own list already holds the new scenario.
        assertTrue(scelta.getScenari().stream().anyMatch(s -> s.idScenario == id));
    }

    @Test
    void refusesAUsedNameAndAPeriodEndingBeforeItStarts() throws Exception {
        // The duplicate check ignores surrounding spaces and letter case: " esistente " matches
        // Esistente.
        assertEquals("SceltaScenario.descrizioneDuplicata", scelta.verificaNuovoScenario(" esistente ", Date.valueOf("2025-01-01"), Date.valueOf("2025-01-31")));
        // A period that ends the day before it starts is refused.
        assertEquals("SceltaScenario.dateNonValide", scelta.verificaNuovoScenario("Altro", Date.valueOf("2025-02-01"), Date.valueOf("2025-01-31")));
        // A name of spaces alone counts as empty.
        assertEquals("SceltaScenario.descrizioneVuota", scelta.verificaNuovoScenario("  ", Date.valueOf("2025-01-01"), Date.valueOf("2025-01-31")));
        // A one-day period, with start equal to end, is accepted; null means no error key.
        assertNull(scelta.verificaNuovoScenario("Altro", Date.valueOf("2025-01-01"), Date.valueOf("2025-01-01")));
    }

    @Test
    void copiesAScenarioWithItsData() throws Exception {
        // A location in the scenario to copy, saved through the engine.
        ScenarioDiProva.esegui(() -> {
            // The factory opens the engine for this scenario; datiScenario is cleared again at the
            // end, so the chooser sees no scenario open.
            trenoBase.datiScenario = esistente;
            InterfacciaOrario io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
            DatiComuni dc = io.getDatiComuni();
            int idTipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
            DatiLocalita dl = new DatiLocalita(true);
            dl.idGestore = dc.getGestori().aggiungiGestore(dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault(), "IM", true, true, Color.RED).getID();
            dl.mappaDescrizioni.put(idTipoCodice, "Gamma");
            IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
            stazione.setCarattere("Tahoma, BOLD, 11");
            dl.setTipo(stazione);
            dl.setStationLoadFactor(dc.getStationLoadFactor().nuovoStationLoadFactor("Normale"));
            // The manager, location type and load factor are saved before the location that refers
            // to them is added.
            assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
            assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
            assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
            // The release must succeed, or the scenario would stay open during the copy.
            assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
            trenoBase.datiScenario = null;
        });

        ScenarioDiProva.esegui(() -> {
            // Reloads the list so it shows Esistente; column 1 holds the description.
            scelta.aggiornaLista();
            JTable tabella = ScenarioDiProva.trova(scelta, JTable.class);
            for (int r = 0; r < tabella.getRowCount(); r++) {
                if ("Esistente".equals(tabella.getValueAt(r, 1))) {
                    tabella.setRowSelectionInterval(r, r);
                }
            }
        });
        JButton copia = null;
        for (JButton b : ScenarioDiProva.componenti(scelta, JButton.class)) {
            if (b.getText().equals(trenoBase.testi.getString("SceltaScenario.copia"))) {
                copia = b;
            }
        }
        assertNotNull(copia);
        // The user names the copy and confirms the messages that follow.
        List<String> messaggi = ScenarioDiProva.conDialoghi(copia::doClick, d -> {
            JTextField nome = ScenarioDiProva.trova(d, JTextField.class);
            // Only the name prompt has a text field; it gets the name and its OK, and every other
            // dialog is disposed.
            if (nome != null) {
                nome.setText("Copia di prova");
                for (AbstractButton ok : ScenarioDiProva.componenti(d, JButton.class)) {
                    if (ok.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                        ok.doClick();
                        return;
                    }
                }
            }
            d.dispose();
        });
        // The last message must be the completion notice.
        assertEquals(trenoBase.testi.getString("SceltaScenario.copiaCompletata"), messaggi.get(messaggi.size() - 1));
        // The copy leaves no scenario open.
        assertNull(trenoBase.datiScenario);

        DatiScenario copiaLetta = leggi("Copia di prova");
        assertNotNull(copiaLetta);
        assertEquals(esistente.dataInizio, copiaLetta.dataInizio);
        assertEquals(esistente.dataFine, copiaLetta.dataFine);
        ScenarioDiProva.esegui(() -> {
            trenoBase.datiScenario = copiaLetta;
            InterfacciaOrario io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
            int idTipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
            // The copy holds exactly the one location, Gamma.
            assertEquals(1, io.getInfrastruttura().mapLocalita().size());
            assertEquals("Gamma", io.getInfrastruttura().mapLocalita().values().iterator().next().mappaDescrizioni.get(idTipoCodice));
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
            trenoBase.datiScenario = null;
        });
    }

    @Test
    void deletesAScenarioWithItsData() throws Exception {
        int id = ScenarioDiProva.chiama(() -> scelta.creaScenario("Da eliminare", Date.valueOf("2025-01-01"), Date.valueOf("2025-01-31"), false));
        DatiScenario daEliminare = leggi("Da eliminare");
        // A location of the scenario, saved through the engine.
        ScenarioDiProva.esegui(() -> {
            trenoBase.datiScenario = daEliminare;
            InterfacciaOrario io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
            DatiComuni dc = io.getDatiComuni();
            DatiLocalita dl = new DatiLocalita(true);
            // Reuses the first existing manager if there is one, otherwise adds IM2; the location
            // type and the load factor below follow the same rule.
            dl.idGestore = dc.getGestori().leggiGestoriOrdinati().isEmpty()
                    ? dc.getGestori().aggiungiGestore(dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault(), "IM2", true, true, Color.RED).getID()
                    : dc.getGestori().leggiGestoriOrdinati().get(0).getID();
            dl.mappaDescrizioni.put(dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID(), "Delta");
            dl.setTipo(dc.getTipiDiLocalita().getTipiDiLocalitaOrdinati().isEmpty()
                    ? dc.getTipiDiLocalita().nuovoTipoDiLocalita("Fermata") : dc.getTipiDiLocalita().getTipiDiLocalitaOrdinati().get(0));
            dl.setStationLoadFactor(dc.getStationLoadFactor().getListaStationLoadFactor().isEmpty()
                    ? dc.getStationLoadFactor().nuovoStationLoadFactor("Basso") : dc.getStationLoadFactor().getListaStationLoadFactor().get(0));
            // Common data are saved first only if something was added to them.
            if (io.isDatiComuniModificati()) {
                assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
            }
            assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
            assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
            assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
            trenoBase.datiScenario = null;
        });
        // One location in the database before the deletion, so the later count of 0 shows that the
        // data went too.
        assertEquals(1, contaLocalita(id));

        ScenarioDiProva.esegui(() -> {
            JTable tabella = ScenarioDiProva.trova(scelta, JTable.class);
            for (int r = 0; r < tabella.getRowCount(); r++) {
                if ("Da eliminare".equals(tabella.getValueAt(r, 1))) {
                    tabella.setRowSelectionInterval(r, r);
                }
            }
        });
        JButton elimina = null;
        for (JButton b : ScenarioDiProva.componenti(scelta, JButton.class)) {
            if (b.getText().equals(trenoBase.testi.getString("SceltaScenario.elimina"))) {
                elimina = b;
            }
        }
        // The user confirms the deletion.
        ScenarioDiProva.conDialoghi(elimina::doClick, d -> {
            for (AbstractButton si : ScenarioDiProva.componenti(d, JButton.class)) {
                // Deletion is confirmed with the look-and-feel Yes button; any other dialog is
                // disposed.
                if (si.getText().equals(UIManager.getString("OptionPane.yesButtonText"))) {
                    si.doClick();
                    return;
                }
            }
            d.dispose();
        });

        assertNull(leggi("Da eliminare"));
        assertEquals(0, contaLocalita(id));
        // The scenario row, its locations and the chooser's list entry must all be gone.
        assertTrue(scelta.getScenari().stream().noneMatch(s -> s.idScenario == id));
    }

    @Test
    void aDeletionThatFailsLeavesTheConnectionUsable() throws Exception {
        // A separate connection, so the role switch affects only this deletion.
        try (Connection con = TestDatabase.connetti(); java.sql.Statement stmt = con.createStatement()) {
            // An account that is no superuser may not switch the triggers off, so the deletion fails.
            stmt.execute("SET ROLE pg_monitor");
            // Called straight on DBConnector, outside the chooser, with no dialog involved.
            new DBConnector(con).eliminaScenario(esistente.idScenario);
            stmt.execute("RESET ROLE");
            // After the failure the connection must still be in autocommit mode.
            assertTrue(con.getAutoCommit());
        }
        // Esistente must survive the failed deletion.
        assertNotNull(leggi("Esistente"));
    }

    private static int contaLocalita(int idScenario) throws Exception {
        // Table and column names are quoted because PostgreSQL keeps the case of quoted
        // identifiers.
        try (Connection con = TestDatabase.connetti();
                java.sql.PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM \"tblLocalita\" WHERE \"IDScenario\"=?")) {
            ps.setInt(1, idScenario);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so the result of next() needs no check.
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
