package com.cymelia.importazioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
 * A scenario for the import and export tests, opened as the program opens it (TrenoMain,
 * TrenoBase, InterfacciaOrarioFactory) on a database emptied and migrated by the program's Flyway
 * migrations. It runs from 2024-01-01 (a Monday) to 2024-01-31 and holds the common data (a TOC,
 * category "REG", trainset "ETR"), the stations ALFA, BETA and GAMMA in line and an arc each way
 * between neighbours.
 */
public final class ScenarioDiProva {

    public final TrenoMain trenoMain;
    public final TrenoBase trenoBase;
    public InterfacciaOrario io;
    public IDatiTipoCodice tipoCodice;
    public int idAlfa;
    public int idBeta;
    public int idGamma;
    public int idGestore;

    private static Thread chiusuraDialoghi;

    /**
     * Closes every message dialog as soon as it shows, as a user pressing its close box would: the
     * imports end with messages that would otherwise wait for a user.
     */
    private static synchronized void chiudiDialoghi() {
        if (chiusuraDialoghi != null) {
            return;
        }
        chiusuraDialoghi = new Thread(() -> {
            while (true) {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    // Only message dialogs: the engine's loading dialog must stay until loading ends.
                    if (w instanceof javax.swing.JDialog && w.isVisible() && ((javax.swing.JDialog) w).isModal()
                            && ((javax.swing.JDialog) w).getContentPane().getComponentCount() > 0
                            && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane) {
                        javax.swing.SwingUtilities.invokeLater(() -> w.setVisible(false));
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "chiusura dialoghi");
        chiusuraDialoghi.setDaemon(true);
        chiusuraDialoghi.start();
    }

    /** Creates the scenario, unlocked when editabile. */
    public ScenarioDiProva(boolean editabile) throws Exception {
        chiudiDialoghi();
        System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();
        DatiScenario ds = creaScenario("Scenario importazioni");
        trenoMain = new TrenoMain();
        trenoMain.connection = TestDatabase.connetti();
        trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(
                "jdbc:pgsql://" + TestDatabase.host() + "/" + TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password());
        trenoBase = new TrenoBase(trenoMain, new LinkedList<>());
        trenoBase.datiScenario = ds;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
        try {
            creaDati(editabile);
        } catch (Exception | AssertionError ex) {
            // A failed set up gives the engine back, so the next test class opens afresh.
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
            throw ex;
        }
    }

    /** The common data, the stations and the arcs of the scenario. */
    private void creaDati(boolean editabile) throws Exception {
        DatiComuni dc = io.getDatiComuni();
        tipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        idGestore = dc.getGestori().aggiungiGestore(tipoCodice, "RFI", true, true, Color.BLUE).getID();
        IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
        IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
        assertNotNull(dc.getCategorieTreni().nuovaCategoriaTreno("REG"));
        // A trainset is saved with its rank.
        dc.getComposizioni().nuovaComposizione("ETR").setRango(dc.getRanghi().nuovoRango("R"));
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

    /** Adds an empty scenario of January 2024 to the database. */
    private static DatiScenario creaScenario(String descrizione) throws Exception {
        DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-31"), descrizione);
        ds.editabile = true;
        ds.salvataggioStorico = true;
        // As the program reads a scenario from tblScenario.
        ds.hashCodeScenario = "hash-" + descrizione;
        ds.dataCreazione = new Date(System.currentTimeMillis());
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
                        + " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
            ps.setString(1, ds.descrizione);
            ps.setDate(2, ds.dataInizio);
            ps.setDate(3, ds.dataFine);
            ps.setString(4, ds.hashCodeScenario);
            ps.setBoolean(5, true);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ds.idScenario = rs.getInt(1);
            }
        }
        return ds;
    }

    /** Closes the scenario and opens a new empty one in its place. */
    public void apriNuovoScenario(String descrizione) throws Exception {
        io.salvaDatiComuniEOrario();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        trenoBase.datiScenario = creaScenario(descrizione);
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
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
     * Creates and saves a train ALFA 08:00 - BETA 08:10/08:12 - GAMMA 08:25 running every day.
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

    /** The n-th component of the given kind in the window, in the order of its component tree. */
    public static <T extends java.awt.Component> T componente(java.awt.Container c, Class<T> tipo, int n) {
        List<T> trovati = new ArrayList<>();
        cerca(c, tipo, trovati);
        return trovati.get(n);
    }

    private static <T extends java.awt.Component> void cerca(java.awt.Container c, Class<T> tipo, List<T> trovati) {
        for (java.awt.Component figlio : c.getComponents()) {
            if (tipo.isInstance(figlio)) {
                trovati.add(tipo.cast(figlio));
            }
            if (figlio instanceof java.awt.Container) {
                cerca((java.awt.Container) figlio, tipo, trovati);
            }
        }
    }

    /** The button of the window with the given text. */
    public static javax.swing.JButton bottone(java.awt.Container c, String testo) {
        List<javax.swing.JButton> bottoni = new ArrayList<>();
        cerca(c, javax.swing.JButton.class, bottoni);
        for (javax.swing.JButton b : bottoni) {
            if (testo.equals(b.getText())) {
                return b;
            }
        }
        throw new IllegalArgumentException("no button " + testo);
    }

    /** Waits up to a minute for the condition, as for an import running on its own thread. */
    public static void aspetta(java.util.function.BooleanSupplier condizione) throws InterruptedException {
        long fine = System.currentTimeMillis() + 60000;
        while (!condizione.getAsBoolean()) {
            if (System.currentTimeMillis() > fine) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }

    public void chiudi() throws Exception {
        // Whatever a failed test left unsaved is saved, so closing asks nothing, and the windows
        // a failed test left open give the engine back, so the next scenario opens afresh.
        io.salvaDatiComuniEOrario();
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof TimetableRefreshable) {
                InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w);
            }
            w.dispose();
        }
        InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        trenoMain.connection.close();
        trenoMain.listenNotifyConnection.close();
    }
}
