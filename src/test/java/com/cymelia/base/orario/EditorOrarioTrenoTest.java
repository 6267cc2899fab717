/*
 * Tests the train and train-group timetable editors, their table models and the periodicity editor
 * against one scenario of the test database that all the tests share. The scenario is built once
 * in apriScenario and closed in chiudi. The engine handle io is a static field that riapriScenario
 * swaps for an engine read back from the database, so the later tests copy io into scenario.io
 * before using the scenario's helpers. Engine and Swing work goes through ScenarioDiProva.chiama
 * when a value is returned and through esegui when none is. Several tests save at the end so that
 * their changes are not left pending for the others.
 */
package com.cymelia.base.orario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.EditorPeriodicitaTreno;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Window;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The train editor (EditorOrarioTreno) on a scenario of the test database with two stations and a
 * train between them: its Save writes the train to the database, and a train with a single pass is
 * not saved.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EditorOrarioTrenoTest {

    /**
     * Shared by every test; built once in apriScenario and closed in chiudi.
     */
    private static ScenarioDiProva scenario;
    private static TrenoBase trenoBase;
    /**
     * The current timetable engine. After riapriScenario it differs from scenario.io, which is why
     * the tests and chiudi reset scenario.io to it.
     */
    private static InterfacciaOrario io;
    private static IDatiTipoCodice tipoCodice;
    /**
     * Number of the train from Alfa to Beta that the tests look up and edit.
     */
    private static final String NUMERO = "3101";

    @BeforeAll
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        // Stations Alfa and Beta joined by an arc each way and train 3101 from Alfa to Beta.
        // Opened on the event thread, as the program opens it: the editor saves from there.
        scenario = ScenarioDiProva.chiama(() -> {
            ScenarioDiProva s = ScenarioDiProva.apri("Orario", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea(null, 10000, "Alfa", "Beta");
            s.treno(NUMERO, "Alfa 08:00", "Beta 08:20");
            return s;
        });
        trenoBase = scenario.trenoBase;
        io = scenario.io;
        tipoCodice = scenario.tipoCodice;
    }

    @AfterAll
    static void chiudi() throws Exception {
        // Points the scenario at the engine open now, which may be the one riapriScenario made, so
        // that chiudi releases that engine.
        scenario.io = io;
        scenario.chiudi();
    }

    /**
     * Closes the engine, with nothing left to save, and opens the scenario again from the database.
     */
    private static void riapriScenario() throws Exception {
        ScenarioDiProva.esegui(() -> {
            // Fails if a change is still pending, since the release below would drop it. In
            // savesTheTrainShownInTheEditor this proves that the editor's Save wrote everything.
            assertFalse(io.isOrarioModificato());
            assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
            // A new engine for the same program reads the timetable from the database, so the
            // values checked afterwards come from what was saved.
            io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
        });
    }

    @Test
    void savesTheTrainShownInTheEditor() throws Exception {
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(NUMERO);
        EditorOrarioTreno editor = ScenarioDiProva.chiama(() -> new EditorOrarioTreno(idTreno, trenoBase, tipoCodice));
        ScenarioDiProva.esegui(() -> {
            try {
                // 7 * 3600 + 1800 = 27000 seconds, that is 07:30. It becomes the departure of
                // passage 1, Alfa, moving it from 08:00, and setOraPartenza must report success.
                assertTrue(io.getTreni().setOraPartenza(idTreno, 1, true, 7 * 3600 + 1800));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            editor.save();
            assertTrue(editor.chiudi());
        });

        // From here io is a new engine, and scenario.io keeps the old one until the next test
        // copies io into it.
        riapriScenario();
        IDTreno riletto = io.getTreni().getIDTrenoDaNumero(NUMERO);
        // The first pass of the reread path keeps 27000, so the new time reached the database.
        assertEquals(Integer.valueOf(7 * 3600 + 1800), io.getTreni().getPercorso(riletto).getFirst().oraPartenza);
    }

    @Test
    void undoingTheRemovalOfTheFirstStopGivesBackThePublishedArrivalOfTheNext() throws Exception {
        // riapriScenario may already have run, so the scenario's helpers are pointed at the
        // current engine.
        scenario.io = io;
        IDTreno idTreno = ScenarioDiProva.chiama(() -> {
            scenario.linea(null, 10000, "Iota", "Kappa", "Lambda");
            IDTreno t = scenario.treno("3103", "Iota 09:00", "Kappa 09:10 09:12", "Lambda 09:30");
            // Passage 2, Kappa, gets a published arrival of 09:09, one minute before its 09:10
            // arrival, so the published value is distinct from the actual one.
            io.getTreni().setArrivoPubblicato(t, 2, ScenarioDiProva.secondi("09:09"));
            // Saved first, so only the removal and its undo follow.
            scenario.salva();
            return t;
        });
        ScenarioDiProva.esegui(() -> {
            try {
                // What the editor's "remove first stop" button calls, then Edit > Undo.
                io.getTreni().rimuoviPassaggioInizio(idTreno);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            InterfacciaOrarioFactory.undo();
        });
        // All three passes are back after the undo.
        assertEquals(3, io.getTreni().getPercorso(idTreno).size());
        // get(1) is the second pass, Kappa, whose published 09:09 must come back with it.
        assertEquals(Integer.valueOf(ScenarioDiProva.secondi("09:09")), io.getTreni().getPercorso(idTreno).get(1).arrivoPubblicato);
        // Saves the restored train so that nothing is left pending for the next tests.
        ScenarioDiProva.esegui(scenario::salva);
    }

    @Test
    void aTimeRetypedForASymmetricTrainOfAGroupKeepsTheGroupTime() throws Exception {
        scenario.io = io;
        int idF = ScenarioDiProva.chiama(() -> {
            scenario.linea(null, 10000, "Gamma", "Delta", "Epsilon");
            // A group with times counted from 00:00. Its passage 2, Delta, arrives at 00:10 and
            // leaves at 00:12.
            int f = scenario.famiglia("FS", 5001, ScenarioDiProva.ore(6, 0), 3600, 1, "Gamma 00:00", "Delta 00:10 00:12", "Epsilon 00:25");
            io.getFamiglie().setNumeroCorseSimmetrico(f, 1);
            io.getFamiglie().setPartenzaPrimoTrenoSimmetrico(f, ScenarioDiProva.ore(7, 0));
            // An asymmetry of 60 on the departure of passage 2, so the symmetric train's time at
            // Delta is not a plain mirror of the group's.
            io.getFamiglie().setAssimmetriaPartenza(f, 2, 60);
            scenario.salva();
            return f;
        });
        // The symmetric train is the one of the group's trains that has a symmetric progressive
        // number.
        IDTreno simmetrico = io.getFamiglie().getTreniFamiglia(idF).stream()
                .filter(t -> t.getProgressivaTrenoFamigliaSimmetrico() != null).findFirst().orElseThrow();
        EditorOrarioFamiglia editor = ScenarioDiProva.chiama(() -> new EditorOrarioFamiglia(idF, null, trenoBase, tipoCodice));
        try {
            ScenarioDiProva.esegui(() -> {
                // The group's table as its editor builds it, showing the train Epsilon - Delta - Gamma.
                OrarioFamigliaTableModel tm = new OrarioFamigliaTableModel(editor, io, idF, tipoCodice);
                tm.setTrenoVisualizzato(simmetrico);
                String arrivo = ResourceBundle.getBundle("com.cymelia.base.orario.testi", com.cymelia.main.TrenoMain.lingua).getString("EditorOrario.oraArrivoC");
                // The column is found by its localized header, so the test does not depend on
                // column order.
                int colonna = 0;
                while (!tm.getColumnName(colonna).equals(arrivo)) {
                    colonna++;
                }
                // Its arrival at Delta, the group's departure there, typed again as shown.
                tm.setValueAt(tm.getValueAt(1, colonna), 1, colonna);
            });
            // Retyping the value as shown must change nothing: the group's departure at Delta,
            // index 1, stays 00:12, which is 720 seconds.
            assertEquals(Integer.valueOf(ScenarioDiProva.secondi("00:12")), io.getFamiglie().getPercorsoFamiglia(idF).get(1).oraPartenza);
        } finally {
            // Releases the group editor even when the check above fails.
            ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(editor));
        }
    }

    @Test
    void anEndStationBeforeTheStartOfTheLastTrainsetChangeDoesNotChangeTheFirst() throws Exception {
        scenario.io = io;
        int idF = ScenarioDiProva.chiama(() -> {
            scenario.linea(null, 10000, "Zeta", "Eta", "Theta");
            int f = scenario.famiglia("FC", 5101, ScenarioDiProva.ore(6, 0), 3600, 1, "Zeta 00:00", "Eta 00:10 00:12", "Theta 00:25");
            // ALN from passage 2, Eta, giving the group the two changes that the table model
            // lists.
            io.getFamiglie().setComposizioneFamiglia(f, scenario.composizione("ALN"), 2);
            scenario.salva();
            return f;
        });
        // Trainset of the first change, Zeta to Eta, recorded before the edit.
        int prima = io.getFamiglie().getComposizioneFamiglia(idF).get(0).getComposizione().getID();
        ScenarioDiProva.esegui(() -> {
            // The group's trainset changes as their window builds them: Zeta - Eta, then Eta - Theta.
            CambioComposizioneFTableModel tm = new CambioComposizioneFTableModel(
                    ResourceBundle.getBundle("com.cymelia.base.orario.testi", com.cymelia.main.TrenoMain.lingua), io, idF, tipoCodice, true);
            // The second change is made to end at Zeta, where the first one starts.
            tm.setValueAt(tm.getValueAt(0, 1), 1, 2);
        });
        // A second change ending before it starts must leave the first change's trainset as it
        // was.
        assertEquals(prima, io.getFamiglie().getComposizioneFamiglia(idF).get(0).getComposizione().getID());
    }

    @Test
    void aTrainsetChangeOfAGroupTrainRemovedAndSetAgainIsKept() throws Exception {
        scenario.io = io;
        IDTreno t = ScenarioDiProva.chiama(() -> {
            scenario.linea(null, 10000, "Mu", "Nu", "Xi", "Omicron");
            int f = scenario.famiglia("FR", 5201, ScenarioDiProva.ore(6, 0), 3600, 1, "Mu 00:00", "Nu 00:10 00:12", "Xi 00:25 00:27", "Omicron 00:40");
            return io.getFamiglie().getTreniFamiglia(f).iterator().next();
        });
        int aln = ScenarioDiProva.chiama(() -> {
            // The train's own trainset changes, as its table sets them: from Mu, Xi and Nu; the
            // one from Nu is then cleared and set again.
            io.getTreni().setComposizioneTreno(t, scenario.composizione, 1);
            io.getTreni().setComposizioneTreno(t, scenario.composizione("ALN"), 3);
            io.getTreni().setComposizioneTreno(t, scenario.composizione("ALN"), 2);
            // Null removes the change at passage 2, leaving the changes at passages 1 and 3.
            io.getTreni().setComposizioneTreno(t, null, 2);
            io.getTreni().setComposizioneTreno(t, scenario.composizione("ALN"), 2);
            scenario.salva();
            return scenario.composizione("ALN").getID();
        });
        // Passage 2 has ALN again, so the change was not lost after being cleared and set anew.
        assertEquals(aln, io.getTreni().getComposizioneTreno(t, 2).getComposizione().getID());
    }

    @Test
    void aTrainNumberRetypedInTheGroupsNumberTableIsShownThere() throws Exception {
        scenario.io = io;
        String numero = ScenarioDiProva.chiama(() -> {
            scenario.linea(null, 10000, "Pi", "Rho");
            int f = scenario.famiglia("FN", 5301, ScenarioDiProva.ore(6, 0), 3600, 1, "Pi 00:00", "Rho 00:10");
            // Model over the group's trains. The test types the number into row 0, column 1, and
            // reads it back from the same cell.
            NumeriTreniTableModel tm = new NumeriTreniTableModel(io);
            tm.setData(io.getFamiglie().getTreniFamiglia(f));
            tm.setValueAt("5399", 0, 1);
            scenario.salva();
            return (String) tm.getValueAt(0, 1);
        });
        assertEquals("5399", numero);
    }

    @Test
    void thePeriodicityEditorKeepsAPeriodicityGivenByAService() throws Exception {
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(NUMERO);
        scenario.io = io;
        int idServizio = ScenarioDiProva.chiama(() -> {
            int id = scenario.servizioGiornaliero();
            // A single periodicity entry that refers to the daily service just created.
            io.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(List.of(new DatiPeriodicitaTreno(idTreno, 1, Integer.valueOf(id)))));
            return id;
        });
        // The user opens the train's periodicity and confirms it unchanged.
        String ok = ResourceBundle.getBundle("com.cymelia.base.periodicita.testi", com.cymelia.main.TrenoMain.lingua).getString("Generic.OK");
        // The periodicity editor is built and its OK button is clicked by its localized label,
        // with nothing changed.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.clicca(new EditorPeriodicitaTreno(trenoBase, null, idTreno, tipoCodice.getID()).getContentPane(), ok));

        // After OK, the first entry must still refer to the service and not be replaced.
        assertEquals(Integer.valueOf(idServizio), io.getTreni().getPeriodicitaTreno(idTreno).getFirst().idServizio);
        ScenarioDiProva.esegui(scenario::salva);
    }

    @Test
    void doesNotSaveATrainWhoseNumberIsInvalidFromALaterStop() throws Exception {
        scenario.io = io;
        IDTreno idTreno = ScenarioDiProva.chiama(() -> {
            // Saved before the number change, so only the invalid number is pending when the
            // editor saves.
            IDTreno t = scenario.treno("3105", "Alfa 09:00", "Beta 09:20");
            scenario.salva();
            // From Beta the train runs as 3105=B, a number the editor's own cell would refuse.
            io.getTreni().setCambioNumero(t, 2, "3105=B");
            return t;
        });
        EditorOrarioTreno editor = ScenarioDiProva.chiama(() -> new EditorOrarioTreno(idTreno, trenoBase, tipoCodice));
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", com.cymelia.main.TrenoMain.lingua);

        // conMessaggio runs save, disposes the dialog that save opens and returns its text, which
        // must be the invalid-number message.
        assertEquals(testi.getString("EditorOrario.nomeTrenoInvalidoMessaggioSalva"), ScenarioDiProva.conMessaggio(editor::save, Window::dispose));
        ScenarioDiProva.esegui(() -> {
            try {
                // Removes the number change at passage 2 so that the train can be saved and the
                // editor closed.
                io.getTreni().eliminaCambioNumero(idTreno, 2);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            scenario.salva();
            assertTrue(editor.chiudi());
        });
    }

    @Test
    void doesNotSaveATrainWithASinglePass() throws Exception {
        // A new train, which the class comment describes as having a single pass.
        IDTreno idNuovo = ScenarioDiProva.chiama(() -> io.getTreni().creaNuovoTreno());
        EditorOrarioTreno editor = ScenarioDiProva.chiama(() -> new EditorOrarioTreno(idNuovo, trenoBase, tipoCodice));
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.base.orario.testi", com.cymelia.main.TrenoMain.lingua);

        // The dialog that the refused save shows is disposed, and its text is kept.
        String messaggio = ScenarioDiProva.conMessaggio(editor::save, Window::dispose);
        assertEquals(testi.getString("EditorOrario.trenoTroppoCortoMessaggioSalva"), messaggio);
        // The refused save leaves the timetable modified.
        assertTrue(io.isOrarioModificato());

        // Closing the editor of a train too short to be saved deletes it, after the user agrees.
        ScenarioDiProva.conMessaggio(editor::chiudi, Window::dispose);
        // After the user agrees to close, the train no longer exists and trenoBase holds no window
        // for it.
        assertFalse(io.isTrenoEsistente(idNuovo));
        assertNull(trenoBase.getFinestraOrarioTreno(idNuovo));
    }
}
