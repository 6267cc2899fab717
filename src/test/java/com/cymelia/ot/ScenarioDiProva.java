package com.cymelia.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.db.TestDatabase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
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

/**
 * A small scenario opened as the program opens it (TrenoMain, TrenoBase, InterfacciaOrarioFactory)
 * on the test database migrated by the program's migrations, shared by the tests of the
 * simulation modules: stations A, B and C on line L1 (direct arcs A-B and B-C, with their inverse
 * arcs), single trains 101 and 103 from A to C with a stop at B, and two train groups on the same
 * path, FA and FB, with two runs an hour apart, all leaving A at 08:00.
 */
public final class ScenarioDiProva {

    public static TrenoMain trenoMain;
    public static TrenoBase trenoBase;
    public static InterfacciaOrario io;
    public static IDatiTipoCodice tipoCodice;
    public static IDatiCategoriaTreno categoria;
    public static IDatiComposizione composizione;
    public static IDatiStationLoadFactor stationLoadFactor;
    public static int idCollezione;
    public static int idLinea;
    public static DatiLocalita a;
    public static DatiLocalita b;
    public static DatiLocalita c;
    public static DatiArco ab;
    public static DatiArco bc;
    private static int idServizioGiornaliero;

    public static final String TRENO_1 = "101";
    public static final String TRENO_2 = "103";
    public static final String FAMIGLIA_FISSA = "FA";
    public static final String FAMIGLIA_SPOSTABILE = "FB";
    public static final int PARTENZA_A = 8 * 3600;

    private ScenarioDiProva() {
    }

    /**
     * Opens the scenario once per test run; later calls find it open, unless another test has
     * emptied the database in the meantime.
     */
    public static synchronized void apri() throws Exception {
        if (io != null && scenarioPresente()) {
            return;
        }
        if (System.getProperty("treno.baseDir") == null) {
            System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        }
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();

        DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-03-31"), "Scenario simulazione");
        ds.editabile = true;
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
                        + " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
            ps.setString(1, ds.descrizione);
            ps.setDate(2, ds.dataInizio);
            ps.setDate(3, ds.dataFine);
            ps.setString(4, "hash-simulazione");
            ps.setBoolean(5, false);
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
        creaDati();
    }

    private static boolean scenarioPresente() {
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("SELECT 1 FROM \"tblScenario\" WHERE \"IDScenario\"=?")) {
            ps.setInt(1, trenoBase.datiScenario.idScenario);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (java.sql.SQLException ex) {
            return false;
        }
    }

    private static void creaDati() throws Exception {
        DatiComuni dc = io.getDatiComuni();
        tipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        IDatiGestore gestore = dc.getGestori().aggiungiGestore(tipoCodice, "RFI", true, true, Color.BLUE);
        stationLoadFactor = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
        IDatiTipoDiArco doppio = dc.getTipiDiArco().nuovoTipoDiArco("Doppio");
        categoria = dc.getCategorieTreni().nuovaCategoriaTreno("Regionale");
        assertNotNull(dc.getRanghi().nuovoRango("R"));
        composizione = dc.getComposizioni().nuovaComposizione("ETR");
        idCollezione = io.getRotabili().creaNuovaCollezione("Base");
        io.getRotabili().creaNuovaCollezione("Calcolati");
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        idLinea = io.getInfrastruttura().nuovaLinea(tipoCodice, "L1").getID();
        a = localita("A", gestore.getID(), stazione);
        b = localita("B", gestore.getID(), stazione);
        c = localita("C", gestore.getID(), stazione);
        ab = arco(a, b, gestore.getID(), doppio, 1, IDatiArco.UsoArco.DN);
        bc = arco(b, c, gestore.getID(), doppio, 2, IDatiArco.UsoArco.DN);
        DatiArco ba = arco(b, a, gestore.getID(), doppio, 1, IDatiArco.UsoArco.IN);
        DatiArco cb = arco(c, b, gestore.getID(), doppio, 2, IDatiArco.UsoArco.IN);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        // Every day: the train groups run on it.
        IDatiPeriodicitaServizio giornaliero = io.getPeriodicita().creaPeriodicitaServizio("Giornaliero", "G");
        DatiPeriodicitaCodice tuttiIGiorni = new DatiPeriodicitaCodice(null);
        tuttiIGiorni.codice = new boolean[] { true, true, true, true, true, true, true };
        assertTrue(giornaliero.setPeriodicitaCodici(new LinkedList<>(List.of(tuttiIGiorni))));
        idServizioGiornaliero = giornaliero.getId();

        treno(TRENO_1, PARTENZA_A);
        treno(TRENO_2, PARTENZA_A + 1800);
        famiglia(FAMIGLIA_FISSA, 1000, ba, cb);
        famiglia(FAMIGLIA_SPOSTABILE, 2000, ba, cb);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
    }

    private static DatiLocalita localita(String nome, int idGestore, IDatiTipoDiLocalita tipo) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idGestore = idGestore;
        dl.mappaDescrizioni.put(tipoCodice.getID(), nome);
        dl.setTipo(tipo);
        dl.setStationLoadFactor(stationLoadFactor);
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
        return dl;
    }

    private static DatiArco arco(DatiLocalita da, DatiLocalita verso, int idGestore, IDatiTipoDiArco tipo, int progressivo, IDatiArco.UsoArco uso) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = da.idLocalita;
        arco.idLocalitaDestinazione = verso.idLocalita;
        arco.setTipo(tipo);
        arco.idGestore = idGestore;
        arco.lunghezza = 8000;
        arco.usoArco = uso;
        arco.idLinea = idLinea;
        arco.progressivo = progressivo;
        arco.mappaDescrizioni.put(tipoCodice.getID(), da.mappaDescrizioni.get(tipoCodice.getID()) + "-" + verso.mappaDescrizioni.get(tipoCodice.getID()));
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
        return arco;
    }

    /**
     * A train from A (departure at partenza) to C, stopping at B from +10 to +11 minutes and
     * arriving at C at +20 minutes.
     */
    private static void treno(String numero, int partenza) throws Exception {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggio(a.idLocalita, null, partenza, TipoPassaggio.PARTENZA, ab.idArco));
        percorso.add(passaggio(b.idLocalita, partenza + 600, partenza + 660, TipoPassaggio.FERMATA, bc.idArco));
        percorso.add(passaggio(c.idLocalita, partenza + 1200, null, TipoPassaggio.ARRIVO, null));
        IDTreno idTreno = io.getTreni().creaNuovoTreno(numero, percorso);
        assertNotNull(idTreno);
        io.getTreni().setCategoriaTreno(idTreno, categoria.getID());
        io.getTreni().setCollezioneTreno(idTreno, idCollezione);
        io.getTreni().setComposizioneTreno(idTreno, composizione);
        io.getTreni().setPeriodicitaTrenoDefault(idTreno);
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo, Integer idArco) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        if (idArco != null) {
            dpl.datiPercorsoArco = new DatiPercorsoArco();
            dpl.datiPercorsoArco.idArco = idArco;
        }
        return dpl;
    }

    /**
     * A train group on the same path as the single trains, times as offsets from its first
     * departure at 08:00, with two runs an hour apart.
     */
    private static void famiglia(String nome, int numeroPrimo, DatiArco ba, DatiArco cb) throws Exception {
        int idFamiglia = io.getFamiglie().creaNuovaFamiglia();
        io.getFamiglie().setDescrizioneFamiglia(idFamiglia, nome);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggioFamiglia(1, a.idLocalita, null, 0, TipoPassaggio.PARTENZA, ab.idArco, ba.idArco));
        percorso.add(passaggioFamiglia(2, b.idLocalita, 600, 660, TipoPassaggio.FERMATA, bc.idArco, cb.idArco));
        percorso.add(passaggioFamiglia(3, c.idLocalita, 1200, null, TipoPassaggio.ARRIVO, null, null));
        io.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
        io.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione);
        io.getFamiglie().setCategoriaFamiglia(idFamiglia, categoria.getID());
        io.getFamiglie().setCollezioneFamiglia(idFamiglia, idCollezione);
        io.getFamiglie().setPartenzaPrimoTreno(idFamiglia, PARTENZA_A);
        io.getFamiglie().setCadenzaFamiglia(idFamiglia, 3600);
        io.getFamiglie().setNumeroPrimoTreno(idFamiglia, numeroPrimo);
        io.getFamiglie().setNumeroCorse(idFamiglia, 2);
        DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
        dpf.idFamiglia = idFamiglia;
        dpf.daPassaggio = 1;
        dpf.idServizio = idServizioGiornaliero;
        io.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(List.of(dpf)));
    }

    private static DatiFamigliaPercorsoLocalita passaggioFamiglia(int passaggio, int idLocalita, Integer arrivo, Integer partenza,
            TipoPassaggio tipo, Integer idArco, Integer idArcoInverso) {
        DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
        dfpl.passaggio = passaggio;
        dfpl.idLocalita = idLocalita;
        dfpl.oraArrivo = arrivo;
        dfpl.oraPartenza = partenza;
        dfpl.tipoPassaggio = tipo;
        if (idArco != null) {
            dfpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
            dfpl.datiFamigliaPercorsoArco.passaggio = passaggio;
            dfpl.datiFamigliaPercorsoArco.idArco = idArco;
            dfpl.datiFamigliaPercorsoArco.idArcoInverso = idArcoInverso;
        }
        return dfpl;
    }

    /**
     * The id of the train with that number; it must exist.
     */
    public static IDTreno idTreno(String numero) {
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numero);
        assertNotNull(idTreno, numero);
        return idTreno;
    }
}
