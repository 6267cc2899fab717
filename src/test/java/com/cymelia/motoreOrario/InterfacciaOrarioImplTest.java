/*
 * Each test reopens the engine from the database before it looks at anything, so its assertions
 * check what was saved and not what is held in memory. The setup builds one scenario shared by all
 * the tests, with two stations, the arcs between them and one train. riapriScenario is the only
 * way a test gets a fresh engine, and it replaces the static io that the other methods read. The
 * tests share the database and the static numeroTreno, which savesAChangedTrain renames, so a test
 * sees what earlier tests saved. Each test must end with nothing unsaved, or the next reopen fails
 * its first assertion.
 */
package com.cymelia.motoreOrario;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The timetable engine as the program opens it (TrenoMain, TrenoBase, InterfacciaOrarioFactory)
 * on a database migrated by the program's Flyway migrations: a scenario built and saved through
 * the engine, read back from the database, a train changed and saved, undo and redo, a family
 * saved and deleted, and a periodicity with a holiday rule.
 * <p>
 * A failed save shows a modal message, so each test runs in its own thread with a time limit and
 * opens the scenario itself: undo works for the thread that opened the engine.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InterfacciaOrarioImplTest {

    private static ScenarioDiProva scenario;
    private static TrenoBase trenoBase;
    private static InterfacciaOrario io;
    private static String numeroTreno;
    private static String nomeLocalitaA;
    private static String nomeLocalitaB;
    /**
     * The arrival at Beta in seconds after midnight: 8 * 3600 + 1800 = 30600, which is the 08:30
     * given to scenario.treno below.
     */
    private static final int ARRIVO_B = 8 * 3600 + 1800;

    @BeforeAll
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        // Common data, two stations joined by an arc each way and a train between them, created
        // and saved through the engine as the windows do.
        nomeLocalitaA = "Alfa";
        nomeLocalitaB = "Beta";
        numeroTreno = "2101";
        // The station names are kept in fields so the tests can compare the descriptions read back
        // from the database against them.
        scenario = ScenarioDiProva.apri("Scenario test", "2024-01-01", "2024-03-31", true).datiComuni("Regionale").linea(null, 12000, nomeLocalitaA, nomeLocalitaB);
        scenario.treno(numeroTreno, "Alfa 08:00", "Beta 08:30");
        // Both are copied out of the scenario because riapriScenario swaps io for a new engine and
        // needs trenoBase to release and reopen it.
        trenoBase = scenario.trenoBase;
        io = scenario.io;
    }

    @AfterAll
    static void chiudi() throws Exception {
        // Hands the engine opened last back to the scenario, so that chiudi closes the engine that
        // is open now and not the one built in the setup.
        scenario.io = io;
        scenario.chiudi();
    }

    /**
     * Closes the engine, with nothing left to save, and opens the scenario again from the
     * database in the current thread.
     */
    private static void riapriScenario() {
        // Releasing the engine with unsaved changes would drop them, so the test fails here if the
        // timetable, the infrastructure or the common data are still marked as changed.
        assertFalse(io.isOrarioModificato() || io.isInfrastrutturaModificata() || io.isDatiComuniModificati());
        assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
        // The new engine reads the scenario from the database; it belongs to the current test
        // thread, which undo needs.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
    }

    @Test
    void loadsTheSavedScenarioFromTheDatabase() {
        riapriScenario();

        // Station descriptions are kept per code type, so the names are compared in the default
        // mandatory code type.
        int idTipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
        // One arc each way between the two stations, as the setup builds them.
        assertEquals(2, io.getInfrastruttura().mapLocalita().size());
        assertEquals(2, io.getInfrastruttura().mapArchi().size());
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        assertNotNull(idTreno);
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        assertEquals(2, percorso.size());
        assertEquals(nomeLocalitaA, io.getInfrastruttura().mapLocalita().get(percorso.get(0).idLocalita).mappaDescrizioni.get(idTipoCodice));
        assertEquals(nomeLocalitaB, io.getInfrastruttura().mapLocalita().get(percorso.get(1).idLocalita).mappaDescrizioni.get(idTipoCodice));
        // The second stop of the path is Beta, reached at ARRIVO_B (30600 s).
        assertEquals(Integer.valueOf(ARRIVO_B), percorso.get(1).oraArrivo);
        assertEquals("ETR", io.getTreni().getComposizioneTreno(idTreno, 1).getComposizione()
                .getDescrizione(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
    }

    @Test
    void savesAChangedTrain() throws Exception {
        riapriScenario();
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        // Renaming keeps the train's IDTreno, which is checked after the reload.
        assertTrue(io.getTreni().setNumeroTreno(idTreno, "2103"));
        // 7 * 3600 + 1800 = 27000 s, that is 07:30 at the first stop, which the test later reads
        // through getPercorso().getFirst().
        assertTrue(io.getTreni().setOraPartenza(idTreno, 1, true, 7 * 3600 + 1800));
        assertTrue(io.isOrarioModificato());
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        // Updated only after the save returns OK, so the tests that run later look the train up
        // under its new number.
        numeroTreno = "2103";

        riapriScenario();
        IDTreno idRiletto = io.getTreni().getIDTrenoDaNumero("2103");
        assertEquals(idTreno, idRiletto);
        // After the reload the old number no longer finds any train.
        assertNull(io.getTreni().getIDTrenoDaNumero("2101"));
        assertEquals(Integer.valueOf(7 * 3600 + 1800), io.getTreni().getPercorso(idRiletto).getFirst().oraPartenza);
    }

    @Test
    void undoAndRedoAChange() throws Exception {
        riapriScenario();
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        assertTrue(io.getTreni().setNumeroTreno(idTreno, "R" + numeroTreno));

        // The undo goes through the factory, and it works because this thread opened the engine in
        // riapriScenario; it restores the number and the lookup by number and clears the changed
        // flag.
        InterfacciaOrarioFactory.undo();
        assertEquals(numeroTreno, io.getTreni().getNumeroTreno(idTreno));
        assertEquals(idTreno, io.getTreni().getIDTrenoDaNumero(numeroTreno));
        assertFalse(io.isOrarioModificato());

        InterfacciaOrarioFactory.redo();
        assertEquals("R" + numeroTreno, io.getTreni().getNumeroTreno(idTreno));
        assertEquals(idTreno, io.getTreni().getIDTrenoDaNumero("R" + numeroTreno));
        // Redo puts the change back and marks the timetable as changed again.
        assertTrue(io.isOrarioModificato());

        // This last undo leaves nothing to save, as the next riapriScenario requires.
        InterfacciaOrarioFactory.undo();
        assertEquals(numeroTreno, io.getTreni().getNumeroTreno(idTreno));
        assertFalse(io.isOrarioModificato());
    }

    @Test
    void savesANewFamilyAndItsDeletion() throws Exception {
        riapriScenario();
        Integer idFamiglia = io.getFamiglie().creaNuovaFamiglia();
        io.getFamiglie().setDescrizioneFamiglia(idFamiglia, "FAM1");
        io.getFamiglie().nuovoPassaggioFine(idFamiglia);
        // A cadence of 3600 s, one hour, with three runs, gives the three trains of the family
        // found after the reload.
        io.getFamiglie().setCadenzaFamiglia(idFamiglia, 3600);
        io.getFamiglie().setNumeroCorse(idFamiglia, 3);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
        assertEquals(idFamiglia, io.getFamiglie().getFamigliaDaDescrizione("FAM1"));
        assertEquals(3, io.getFamiglie().getTreniFamiglia(idFamiglia).size());
        assertEquals(2, io.getFamiglie().getPercorsoFamiglia(idFamiglia).size());

        // The deletion is saved and then checked after another reload, so the family must be gone
        // from the database as well.
        io.getFamiglie().eliminaFamiglie(java.util.Collections.singleton(idFamiglia));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        riapriScenario();
        assertNull(io.getFamiglie().getFamigliaDaDescrizione("FAM1"));
        assertTrue(io.getFamiglie().getListaIDFamiglie().isEmpty());
    }

    @Test
    void periodicityFollowsWeekdaysAndTheHolidayRule() {
        riapriScenario();
        // Monday to Friday, but not on a national holiday (offset 0: the holiday itself).
        IDatiPeriodicitaServizio dps = io.getPeriodicita().creaPeriodicitaServizio("Feriale", "F");
        // The first code takes Monday to Friday, in the order of the seven booleans; the second,
        // with offset 0, takes no day on a holiday.
        List<IDatiPeriodicitaCodice> codici = new LinkedList<>();
        codici.add(codice(null, true, true, true, true, true, false, false));
        codici.add(codice(0, false, false, false, false, false, false, false));
        assertTrue(dps.setPeriodicitaCodici(codici));
        DatiFestivitaNazionali capodanno = new DatiFestivitaNazionali();
        // Date 0 is the first day of the scenario, 1 January 2024, and index 0 of the bitmask read
        // back below.
        capodanno.data = 0;
        capodanno.descrizione = "Capodanno";
        io.getPeriodicita().aggiungiFestivitaNazionale(capodanno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
        // Index i of the bitmask is day i counted from 1 January 2024, so index 5 is Saturday 6
        // January and index 7 is Monday 8 January.
        boolean[] bitmask = io.getPeriodicita().getPeriodicitaServizio(
                io.getPeriodicita().getDescrizioniServizi().get("Feriale")).getBitmask();
        // Mon 1 Jan (holiday), Tue 2 Jan, Sat 6 Jan, Sun 7 Jan, Mon 8 Jan
        assertArrayEquals(new boolean[] {false, true, false, false, true},
                new boolean[] {bitmask[0], bitmask[1], bitmask[5], bitmask[6], bitmask[7]});
    }

    @Test
    void undoOfAPeriodicityChangeLeavesAWorkingPeriodicity() {
        riapriScenario();
        IDatiPeriodicitaServizio dps = io.getPeriodicita().creaPeriodicitaServizio("Festivo", "H");
        List<IDatiPeriodicitaCodice> codici = new LinkedList<>();
        // Only Saturday and Sunday.
        codici.add(codice(null, false, false, false, false, false, true, true));
        assertTrue(dps.setPeriodicitaCodici(codici));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
        int idServizio = io.getPeriodicita().getDescrizioniServizi().get("Festivo");
        // The change is made after a reload, so the undo has to restore the state read from the
        // database.
        assertTrue(io.getPeriodicita().getPeriodicitaServizio(idServizio).setNomeBreve("S"));
        InterfacciaOrarioFactory.undo();
        IDatiPeriodicitaServizio ripristinata = io.getPeriodicita().getPeriodicitaServizio(idServizio);
        assertEquals("H", ripristinata.getNomeBreve());
        // Sat 6 Jan and Mon 8 Jan
        assertTrue(ripristinata.getBitmask()[5]);
        // After the undo the days still come out right: Saturday is running and Monday is not.
        assertFalse(ripristinata.getBitmask()[7]);
        // The second change and its undo must leave nothing marked as changed.
        assertTrue(ripristinata.setNomeBreve("S"));
        InterfacciaOrarioFactory.undo();
        assertFalse(io.isOrarioModificato());
    }

    @Test
    void refusesToDeleteALocationTypeInUse() {
        riapriScenario();
        // The type of a station that exists is in use, so the deletion must be refused.
        IDatiTipoDiLocalita tipo = io.getInfrastruttura().mapLocalita().values().iterator().next().getTipo();
        assertFalse(io.getDatiComuni().getTipiDiLocalita().eliminaTipoDiLocalita(tipo));
        // A refused deletion must not mark the common data as changed, or the next reopen would
        // fail.
        assertFalse(io.isDatiComuniModificati());
    }

    /**
     * The booleans are the seven days from Monday to Sunday; offset is null for the plain day code
     * and 0 for the holiday code used above.
     */
    private static IDatiPeriodicitaCodice codice(Integer offset, boolean... giorni) {
        DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
        dpc.offsetPeriodicita = offset;
        dpc.codice = giorni;
        return dpc;
    }
}
