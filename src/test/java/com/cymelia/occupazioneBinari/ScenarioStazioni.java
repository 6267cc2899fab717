package com.cymelia.occupazioneBinari;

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
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.function.Predicate;

import javax.swing.JButton;

/**
 * A scenario for the tests of the charts and tables, opened as the program opens it (TrenoMain,
 * TrenoBase, InterfacciaOrarioFactory) on a database emptied and migrated by the program's Flyway
 * migrations. It runs from 2024-01-01 (a Monday) to 2024-01-31 and holds the stations ALFA, BETA
 * and GAMMA in line, an arc each way between neighbours, two tracks at BETA and at GAMMA, the
 * corridor "ALFA-GAMMA", category "REG", the trainset "ETR" (one part "ETR-A", vehicles V1 and V2,
 * minimum turnaround 10 minutes) and the trainset "ALE". Trains run every day.
 */
public final class ScenarioStazioni {

    public static final int TEMPO_INVERSIONE_ETR = 600;

    public final TrenoMain trenoMain;
    public final TrenoBase trenoBase;
    public final InterfacciaOrario io;
    public final IDatiTipoCodice tipoCodice;
    public final int idAlfa;
    public final int idBeta;
    public final int idGamma;
    public final int idGestore;
    public final IDatiComposizione etr;
    public final IDatiComposizione ale;
    public final IDatiRotabile v1;
    public final IDatiRotabile v2;
    public final int binarioBeta1;
    public final int binarioBeta2;
    public final int binarioGamma1;
    public final int binarioGamma2;
    public final IDatiCorridoio corridoio;
    public final int idCategoria;
    public final int idCollezione;

    public ScenarioStazioni() throws Exception {
        System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();
        DatiScenario ds = new DatiScenario(Date.valueOf("2024-01-01"), Date.valueOf("2024-01-31"), "Scenario grafici");
        ds.editabile = true;
        try (Connection con = TestDatabase.connetti();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"tblScenario\" (\"Descrizione\",\"DataInizio\",\"DataFine\",\"HashCodeScenario\",\"VersioniAttivate\")"
                        + " VALUES (?,?,?,?,?) RETURNING \"IDScenario\"")) {
            ps.setString(1, ds.descrizione);
            ps.setDate(2, ds.dataInizio);
            ps.setDate(3, ds.dataFine);
            ps.setString(4, "hash-grafici");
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

        DatiComuni dc = io.getDatiComuni();
        tipoCodice = dc.getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        idGestore = dc.getGestori().aggiungiGestore(tipoCodice, "RFI", true, true, Color.BLUE).getID();
        IDatiStationLoadFactor slf = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        IDatiTipoDiLocalita stazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
        stazione.setStazione();
        IDatiTipoDiArco binario = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
        idCategoria = dc.getCategorieTreni().nuovaCategoriaTreno("REG").getID();
        assertNotNull(dc.getRanghi().nuovoRango(tipoCodice, "A"));
        etr = dc.getComposizioni().nuovaComposizione("ETR");
        etr.setTempoMinimoDiInversione(TEMPO_INVERSIONE_ETR);
        IDatiParteComposizione etrA = dc.getPartiComposizione().nuovaParteComposizione(tipoCodice, "ETR-A");
        etr.setParteComposizione(0, etrA);
        ale = dc.getComposizioni().nuovaComposizione("ALE");
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());

        idAlfa = localita("ALFA", stazione, slf);
        idBeta = localita("BETA", stazione, slf);
        idGamma = localita("GAMMA", stazione, slf);
        arco(idAlfa, idBeta, binario, IDatiArco.UsoArco.DN);
        arco(idBeta, idGamma, binario, IDatiArco.UsoArco.DN);
        arco(idGamma, idBeta, binario, IDatiArco.UsoArco.IN);
        arco(idBeta, idAlfa, binario, IDatiArco.UsoArco.IN);
        binarioBeta1 = binario(idBeta, "1", 1);
        binarioBeta2 = binario(idBeta, "2", 2);
        binarioGamma1 = binario(idGamma, "1", 1);
        binarioGamma2 = binario(idGamma, "2", 2);
        corridoio = io.getInfrastruttura().creaNuovoCorridoio("ALFA-GAMMA");
        LinkedList<DatiCorridoioArco> percorso = new LinkedList<>();
        percorso.add(arcoCorridoio(idAlfa, idBeta));
        percorso.add(arcoCorridoio(idBeta, idGamma));
        assertTrue(io.getInfrastruttura().setPercorsoCorridoio(corridoio, percorso));
        idCollezione = io.getRotabili().creaNuovaCollezione("Base");
        io.getRotabili().setCollezioneAttiva(idCollezione, true);
        v1 = io.getRotabili().nuovoRotabile("V1", etrA);
        v2 = io.getRotabili().nuovoRotabile("V2", etrA);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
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

    private int binario(int idStazione, String nome, int posizione) {
        DatiBinario db = io.getInfrastruttura().aggiungiBinario(idStazione, nome);
        db.posizione = posizione;
        io.getInfrastruttura().modificaBinario(db);
        return db.idBinario;
    }

    private DatiCorridoioArco arcoCorridoio(int da, int a) {
        DatiCorridoioArco dca = new DatiCorridoioArco();
        dca.idArco = idArco(da, a);
        dca.idArcoInverso = idArco(a, da);
        return dca;
    }

    public String nomeLocalita(int idLocalita) {
        return io.getInfrastruttura().mapLocalita().get(idLocalita).mappaDescrizioni.get(tipoCodice.getID());
    }

    public int idArco(int da, int a) {
        for (DatiArco arco : io.getInfrastruttura().mapArchi().values()) {
            if (arco.idLocalitaProvenienza == da && arco.idLocalitaDestinazione == a) {
                return arco.idArco;
            }
        }
        throw new IllegalArgumentException("no arc");
    }

    /**
     * Creates and saves a train of category REG and collection "Base", running every day with the
     * given trainset. Each stop is three
     * numbers: the locality, the arrival and the departure in seconds (-1 for none: no arrival at
     * the origin, no departure at the destination).
     */
    public IDTreno creaTreno(String numero, IDatiComposizione composizione, int... fermate) throws Exception {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        for (int i = 0; i < fermate.length; i += 3) {
            DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
            dpl.idLocalita = fermate[i];
            dpl.oraArrivo = fermate[i + 1] < 0 ? null : fermate[i + 1];
            dpl.oraPartenza = fermate[i + 2] < 0 ? null : fermate[i + 2];
            dpl.tipoPassaggio = dpl.oraArrivo == null ? TipoPassaggio.PARTENZA : dpl.oraPartenza == null ? TipoPassaggio.ARRIVO : TipoPassaggio.FERMATA;
            percorso.add(dpl);
        }
        for (int i = 0; i < percorso.size() - 1; i++) {
            percorso.get(i).datiPercorsoArco = new DatiPercorsoArco();
            percorso.get(i).datiPercorsoArco.idArco = idArco(percorso.get(i).idLocalita, percorso.get(i + 1).idLocalita);
        }
        IDTreno idTreno = io.getTreni().creaNuovoTreno(numero, percorso);
        io.getTreni().setComposizioneTreno(idTreno, composizione);
        io.getTreni().setCategoriaTreno(idTreno, idCategoria);
        io.getTreni().setCollezioneTreno(idTreno, idCollezione);
        io.getTreni().setPeriodicitaTrenoDefault(idTreno);
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
        return idTreno;
    }

    /** Places the passage of the train at the locality on the track. */
    public void piazza(IDTreno idTreno, int idLocalita, int idBinario) throws Exception {
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (dpl.idLocalita == idLocalita) {
                io.getTreni().setPiazzamento(idTreno, dpl.passaggio, idBinario);
            }
        }
        assertEquals(ErroreSalvataggioDatiComuniEnum.OK, io.salvaDatiComuniEOrario());
    }

    /**
     * Saves what the test changed (so the engine asks nothing on closing) and closes the engine
     * and the connections.
     */
    public void chiudi() throws Exception {
        io.salvaDatiComuniEOrario();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        trenoMain.connection.close();
        trenoMain.listenNotifyConnection.close();
    }

    public static int ore(int ore, int minuti) {
        return ore * 3600 + minuti * 60;
    }

    /** The first component of the window of the given kind that satisfies the condition. */
    public static <T extends Component> T componente(Container radice, Class<T> tipo, Predicate<T> condizione) {
        for (Component c : radice.getComponents()) {
            if (tipo.isInstance(c) && condizione.test(tipo.cast(c))) {
                return tipo.cast(c);
            }
            if (c instanceof Container) {
                T trovato = componente((Container) c, tipo, condizione);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    /** Clicks the button of the window that shows the given text. */
    public static void clicca(Container radice, String testo) {
        JButton b = componente(radice, JButton.class, x -> testo.equals(x.getText()));
        assertNotNull(b, testo);
        b.doClick();
    }
}
