package com.cymelia.motoreOrario;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.db.TestDatabase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

    private static TrenoMain trenoMain;
    private static TrenoBase trenoBase;
    private static InterfacciaOrario io;
    private static String numeroTreno;
    private static String nomeLocalitaA;
    private static String nomeLocalitaB;
    private static final int ARRIVO_B = 8 * 3600 + 1800;

    @BeforeAll
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void apriScenario() throws Exception {
        System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();

        // 2024-01-01 is a Monday: day 0 of the scenario.
        DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-03-31"), "Scenario test");
        ds.editabile = true;
        ds.salvataggioStorico = true;
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
                        + " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
            ps.setString(1, ds.descrizione);
            ps.setDate(2, ds.dataInizio);
            ps.setDate(3, ds.dataFine);
            ps.setString(4, "hash-test");
            ps.setBoolean(5, true);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ds.idScenario = rs.getInt(1);
            }
        }

        trenoMain = new TrenoMain();
        trenoMain.connection = TestDatabase.connetti();
        trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(
                "jdbc:pgsql://" + TestDatabase.host() + "/" + TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password());
        trenoBase = new TrenoBase(trenoMain, new LinkedList<>());
        trenoBase.datiScenario = ds;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);

        creaDatiScenario();
    }

    @AfterAll
    static void chiudi() throws Exception {
        // With unsaved changes the release would ask the user whether to save: only a clean engine
        // is released.
        if (!io.isOrarioModificato() && !io.isInfrastrutturaModificata() && !io.isDatiComuniModificati()) {
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        }
        trenoMain.connection.close();
        trenoMain.listenNotifyConnection.close();
    }

    /**
     * Common data, two stations joined by an arc and a train between them, created and saved
     * through the engine as the windows do.
     */
    private static void creaDatiScenario() throws Exception {
        DatiComuni dc = io.getDatiComuni();
        IDatiGestore gestore = dc.getGestori().aggiungiGestore(dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault(), "RFI", true, true, Color.BLUE);
        IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
        IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
        assertNotNull(dc.getCategorieTreni().nuovaCategoriaTreno("Regionale"));
        assertNotNull(dc.getRanghi().nuovoRango("R"));
        assertNotNull(dc.getComposizioni().nuovaComposizione("ETR"));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        int idTipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
        nomeLocalitaA = "Alfa";
        nomeLocalitaB = "Beta";
        DatiLocalita a = localita(nomeLocalitaA, idTipoCodice, gestore.getID(), stazione, slf);
        DatiLocalita b = localita(nomeLocalitaB, idTipoCodice, gestore.getID(), stazione, slf);
        DatiArco arco = arco(a, b, idTipoCodice, gestore.getID(), binario);
        arco(b, a, idTipoCodice, gestore.getID(), binario);

        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggio(a.idLocalita, null, 8 * 3600, TipoPassaggio.PARTENZA));
        percorso.getFirst().datiPercorsoArco = new DatiPercorsoArco();
        percorso.getFirst().datiPercorsoArco.idArco = arco.idArco;
        percorso.add(passaggio(b.idLocalita, ARRIVO_B, null, TipoPassaggio.ARRIVO));
        numeroTreno = "2101";
        assertNotNull(io.getTreni().creaNuovoTreno(numeroTreno, percorso));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
    }

    private static DatiLocalita localita(String nome, int idTipoCodice, int idGestore, IDatiTipoDiLocalita tipo, IDatiStationLoadFactor slf) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idGestore = idGestore;
        dl.mappaDescrizioni.put(idTipoCodice, nome);
        dl.setTipo(tipo);
        dl.setStationLoadFactor(slf);
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
        return dl;
    }

    private static DatiArco arco(DatiLocalita da, DatiLocalita a, int idTipoCodice, int idGestore, IDatiTipoDiArco tipo) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = da.idLocalita;
        arco.idLocalitaDestinazione = a.idLocalita;
        arco.setTipo(tipo);
        arco.idGestore = idGestore;
        arco.lunghezza = 12000;
        arco.usoArco = IDatiArco.UsoArco.DN;
        arco.mappaDescrizioni.put(idTipoCodice, da.mappaDescrizioni.get(idTipoCodice) + "-" + a.mappaDescrizioni.get(idTipoCodice));
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
        return arco;
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        return dpl;
    }

    /**
     * Closes the engine, with nothing left to save, and opens the scenario again from the
     * database in the current thread.
     */
    private static void riapriScenario() {
        assertFalse(io.isOrarioModificato() || io.isInfrastrutturaModificata() || io.isDatiComuniModificati());
        assertTrue(InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase));
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
    }

    @Test
    void loadsTheSavedScenarioFromTheDatabase() {
        riapriScenario();

        int idTipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault().getID();
        assertEquals(2, io.getInfrastruttura().mapLocalita().size());
        assertEquals(2, io.getInfrastruttura().mapArchi().size());
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        assertNotNull(idTreno);
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        assertEquals(2, percorso.size());
        assertEquals(nomeLocalitaA, io.getInfrastruttura().mapLocalita().get(percorso.get(0).idLocalita).mappaDescrizioni.get(idTipoCodice));
        assertEquals(nomeLocalitaB, io.getInfrastruttura().mapLocalita().get(percorso.get(1).idLocalita).mappaDescrizioni.get(idTipoCodice));
        assertEquals(Integer.valueOf(ARRIVO_B), percorso.get(1).oraArrivo);
        assertEquals("ETR", io.getTreni().getComposizioneTreno(idTreno, 1).getComposizione()
                .getDescrizione(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
    }

    @Test
    void savesAChangedTrain() throws Exception {
        riapriScenario();
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        assertTrue(io.getTreni().setNumeroTreno(idTreno, "2103"));
        assertTrue(io.getTreni().setOraPartenza(idTreno, 1, true, 7 * 3600 + 1800));
        assertTrue(io.isOrarioModificato());
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        numeroTreno = "2103";

        riapriScenario();
        IDTreno idRiletto = io.getTreni().getIDTrenoDaNumero("2103");
        assertEquals(idTreno, idRiletto);
        assertNull(io.getTreni().getIDTrenoDaNumero("2101"));
        assertEquals(Integer.valueOf(7 * 3600 + 1800), io.getTreni().getPercorso(idRiletto).getFirst().oraPartenza);
    }

    @Test
    void undoAndRedoAChange() throws Exception {
        riapriScenario();
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numeroTreno);
        assertTrue(io.getTreni().setNumeroTreno(idTreno, "R" + numeroTreno));

        InterfacciaOrarioFactory.undo();
        assertEquals(numeroTreno, io.getTreni().getNumeroTreno(idTreno));
        assertEquals(idTreno, io.getTreni().getIDTrenoDaNumero(numeroTreno));
        assertFalse(io.isOrarioModificato());

        InterfacciaOrarioFactory.redo();
        assertEquals("R" + numeroTreno, io.getTreni().getNumeroTreno(idTreno));
        assertEquals(idTreno, io.getTreni().getIDTrenoDaNumero("R" + numeroTreno));
        assertTrue(io.isOrarioModificato());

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
        io.getFamiglie().setCadenzaFamiglia(idFamiglia, 3600);
        io.getFamiglie().setNumeroCorse(idFamiglia, 3);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
        assertEquals(idFamiglia, io.getFamiglie().getFamigliaDaDescrizione("FAM1"));
        assertEquals(3, io.getFamiglie().getTreniFamiglia(idFamiglia).size());
        assertEquals(2, io.getFamiglie().getPercorsoFamiglia(idFamiglia).size());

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
        List<IDatiPeriodicitaCodice> codici = new LinkedList<>();
        codici.add(codice(null, true, true, true, true, true, false, false));
        codici.add(codice(0, false, false, false, false, false, false, false));
        assertTrue(dps.setPeriodicitaCodici(codici));
        DatiFestivitaNazionali capodanno = new DatiFestivitaNazionali();
        capodanno.data = 0;
        capodanno.descrizione = "Capodanno";
        io.getPeriodicita().aggiungiFestivitaNazionale(capodanno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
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
        codici.add(codice(null, false, false, false, false, false, true, true));
        assertTrue(dps.setPeriodicitaCodici(codici));
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        riapriScenario();
        int idServizio = io.getPeriodicita().getDescrizioniServizi().get("Festivo");
        assertTrue(io.getPeriodicita().getPeriodicitaServizio(idServizio).setNomeBreve("S"));
        InterfacciaOrarioFactory.undo();
        IDatiPeriodicitaServizio ripristinata = io.getPeriodicita().getPeriodicitaServizio(idServizio);
        assertEquals("H", ripristinata.getNomeBreve());
        // Sat 6 Jan and Mon 8 Jan
        assertTrue(ripristinata.getBitmask()[5]);
        assertFalse(ripristinata.getBitmask()[7]);
        assertTrue(ripristinata.setNomeBreve("S"));
        InterfacciaOrarioFactory.undo();
        assertFalse(io.isOrarioModificato());
    }

    @Test
    void refusesToDeleteALocationTypeInUse() {
        riapriScenario();
        IDatiTipoDiLocalita tipo = io.getInfrastruttura().mapLocalita().values().iterator().next().getTipo();
        assertFalse(io.getDatiComuni().getTipiDiLocalita().eliminaTipoDiLocalita(tipo));
        assertFalse(io.isDatiComuniModificati());
    }

    private static IDatiPeriodicitaCodice codice(Integer offset, boolean... giorni) {
        DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
        dpc.offsetPeriodicita = offset;
        dpc.codice = giorni;
        return dpc;
    }
}
