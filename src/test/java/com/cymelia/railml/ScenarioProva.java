package com.cymelia.railml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.TrenoBase;
import com.cymelia.db.TestDatabase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiArco;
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A scenario for the tests of the RailML, family, copy and internal-function jobs, opened as the
 * program opens it (TrenoMain, TrenoBase, InterfacciaOrarioFactory) on a database emptied and
 * migrated by the program's Flyway migrations (or, with the second constructor, added to the
 * database of another scenario). It runs from 2024-01-01 (a Monday) to 2024-01-31 and holds the common data (a TOC,
 * category "REG", trainset "ETR"), the stations ALFA, BETA and GAMMA in line and an arc each way
 * between neighbours.
 */
public final class ScenarioProva {

    public final TrenoMain trenoMain;
    public final TrenoBase trenoBase;
    public InterfacciaOrario io;
    public final IDatiTipoCodice tipoCodice;
    public final int idAlfa;
    public final int idBeta;
    public final int idGamma;
    public final int idGestore;

    /** Creates the scenario, unlocked when editabile, in an emptied database. */
    public ScenarioProva(boolean editabile) throws Exception {
        this(editabile, true, "Scenario import export");
    }

    /**
     * Creates a scenario with the given description. With svuota the database is emptied and
     * migrated first; without, the scenario is added to the database as it is, next to the
     * scenarios already there, and the common data they share (TOC, category, trainset) are
     * reused.
     */
    public ScenarioProva(boolean editabile, boolean svuota, String descrizione) throws Exception {
        System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        if (svuota) {
            TestDatabase.svuota();
            TestDatabase.flyway().migrate();
        }
        DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-31"), descrizione);
        ds.editabile = true;
        ds.salvataggioStorico = true;
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
                        + " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
            ps.setString(1, ds.descrizione);
            ps.setDate(2, ds.dataInizio);
            ps.setDate(3, ds.dataFine);
            ps.setString(4, "hash-" + descrizione);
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

        DatiComuni dc = io.getDatiComuni();
        tipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale " + descrizione);
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione " + descrizione);
        IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice " + descrizione);
        if (svuota) {
            idGestore = dc.getGestori().aggiungiGestore(tipoCodice, "RFI", true, true, Color.BLUE).getID();
            assertNotNull(dc.getCategorieTreni().nuovaCategoriaTreno("REG"));
            // A trainset is saved with its rank.
            dc.getComposizioni().nuovaComposizione("ETR").setRango(dc.getRanghi().nuovoRango("R"));
        } else {
            idGestore = dc.getGestori().cercaGestore(tipoCodice, "RFI").getID();
        }
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        idAlfa = localita("ALFA", stazione, slf);
        idBeta = localita("BETA", stazione, slf);
        idGamma = localita("GAMMA", stazione, slf);
        arco(idAlfa, idBeta, binario, IDatiArco.UsoArco.DN);
        arco(idBeta, idGamma, binario, IDatiArco.UsoArco.DN);
        arco(idGamma, idBeta, binario, IDatiArco.UsoArco.IN);
        arco(idBeta, idAlfa, binario, IDatiArco.UsoArco.IN);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        if (!editabile) {
            blocca();
        }
    }

    private int localita(String nome, IDatiTipoDiLocalita tipo, IDatiStationLoadFactor slf) {
        DatiLocalita dl = new DatiLocalita(true);
        dl.idGestore = idGestore;
        dl.mappaDescrizioni.put(tipoCodice.getID(), nome);
        dl.setTipo(tipo);
        dl.setStationLoadFactor(slf);
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
        return dl.idLocalita;
    }

    private void arco(int da, int a, IDatiTipoDiArco tipo, IDatiArco.UsoArco uso) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = da;
        arco.idLocalitaDestinazione = a;
        arco.setTipo(tipo);
        arco.idGestore = idGestore;
        arco.lunghezza = 10000;
        arco.usoArco = uso;
        arco.mappaDescrizioni.put(tipoCodice.getID(), nomeLocalita(da) + "-" + nomeLocalita(a));
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
    }

    public String nomeLocalita(int idLocalita) {
        return io.getInfrastruttura().mapLocalita().get(idLocalita).mappaDescrizioni.get(tipoCodice.getID());
    }

    /**
     * Creates and saves a train ALFA 08:00 - BETA 08:10/08:12 - GAMMA 08:25 running every day,
     * category REG, trainset ETR.
     */
    public IDTreno creaTreno(String numero) throws Exception {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        percorso.add(passaggio(idAlfa, null, 8 * 3600, TipoPassaggio.PARTENZA));
        percorso.add(passaggio(idBeta, 8 * 3600 + 600, 8 * 3600 + 720, TipoPassaggio.FERMATA));
        percorso.add(passaggio(idGamma, 8 * 3600 + 1500, null, TipoPassaggio.ARRIVO));
        for (int i = 0; i < 2; i++) {
            percorso.get(i).datiPercorsoArco = new DatiPercorsoArco();
            percorso.get(i).datiPercorsoArco.idArco = idArco(percorso.get(i).idLocalita, percorso.get(i + 1).idLocalita);
        }
        IDTreno idTreno = io.getTreni().creaNuovoTreno(numero, percorso);
        io.getTreni().setCategoriaTreno(idTreno, io.getDatiComuni().getCategorieTreni().getCategoriaDaNome(tipoCodice, "REG").getID());
        io.getTreni().setComposizioneTreno(idTreno, io.getDatiComuni().getComposizioni().getComposizioneDaNome("ETR", tipoCodice));
        io.getTreni().setPeriodicitaTrenoDefault(idTreno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        return idTreno;
    }

    private static DatiPercorsoLocalita passaggio(int idLocalita, Integer arrivo, Integer partenza, TipoPassaggio tipo) {
        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
        dpl.idLocalita = idLocalita;
        dpl.oraArrivo = arrivo;
        dpl.oraPartenza = partenza;
        dpl.tipoPassaggio = tipo;
        return dpl;
    }

    public int idArco(int da, int a) {
        for (DatiArco arco : io.getInfrastruttura().mapArchi().values()) {
            if (arco.idLocalitaProvenienza == da && arco.idLocalitaDestinazione == a) {
                return arco.idArco;
            }
        }
        throw new IllegalArgumentException("no arc");
    }

    /** The stations a train passes, by name. */
    public List<String> stazioni(IDTreno idTreno) {
        List<String> nomi = new ArrayList<>();
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            nomi.add(nomeLocalita(dpl.idLocalita));
        }
        return nomi;
    }

    /** Locks the scenario, as actual data imports need. */
    public void blocca() throws Exception {
        try (PreparedStatement ps = trenoMain.connection.prepareStatement("UPDATE \"tblScenario\" SET \"BloccoEditing\"=true WHERE \"IDScenario\"=?")) {
            ps.setInt(1, trenoBase.datiScenario.idScenario);
            ps.executeUpdate();
        }
        io.bloccaScenario();
    }

    /** Releases the engine held by a window the test opened, and closes the window. */
    public static void rilascia(TimetableRefreshable finestra) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(finestra);
        ((java.awt.Window) finestra).dispose();
    }

    /** Closes the engine and opens the scenario again from the database. */
    public void riapri(TimetableRefreshable richiedente) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(richiedente);
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
    }

    /** The rows of tblCircolato of a train: passage, day, arrival and departure delay. */
    public List<int[]> circolato(IDTreno idTreno) throws Exception {
        List<int[]> righe = new ArrayList<>();
        try (PreparedStatement ps = trenoMain.connection.prepareStatement("SELECT \"Passaggio\", \"Giornata\", COALESCE(\"DifferenzaArrivo\", -99999), COALESCE(\"DifferenzaPartenza\", -99999)"
                + " FROM \"tblCircolato\" WHERE \"IDTreno\"=? ORDER BY \"Giornata\", \"Passaggio\"")) {
            ps.setInt(1, idTreno.getIDTreno());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    righe.add(new int[]{rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)});
                }
            }
        }
        return righe;
    }

    /**
     * Saves what is left unsaved and closes the engine: with unsaved data, closing it would ask
     * the user. Every window a test opened must have been released first.
     */
    public void chiudi() throws Exception {
        ErroreSalvataggioDatiComuniEnum esito = io.salvaDatiComuniEOrario();
        assertTrue(esito == ErroreSalvataggioDatiComuniEnum.OK || esito == ErroreSalvataggioDatiComuniEnum.NESSUNA_MODIFICA, esito.toString());
        InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        trenoMain.connection.close();
        trenoMain.listenNotifyConnection.close();
    }
}
