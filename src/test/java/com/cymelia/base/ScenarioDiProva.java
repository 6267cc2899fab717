package com.cymelia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.db.TestDatabase;
import com.cymelia.main.MenuCreator;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura.ErroreCreazioneElementoInfra;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoioArco;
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
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The one scenario fixture of the tests: the test database (TestDatabase) emptied and migrated by
 * the program's Flyway migrations, the main window and the scenario controller (TrenoMain,
 * TrenoBase) joined as File > Connect joins them, a scenario added by the program's DBConnector and
 * chosen as the scenario chooser chooses it, and its data built through the engine
 * (InterfacciaOrario).
 *
 * <pre>
 * // a scenario of January 2024 (2024-01-01 is a Monday), chosen, with its engine open
 * ScenarioDiProva s = ScenarioDiProva.apri()
 *         .datiComuni()                                  // TOC RFI, category REG, trainset ETR ...
 *         .linea("L1", 10000, "ALFA", "BETA", "GAMMA");  // stations, an arc each way (null: no line)
 * IDTreno t = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25"); // runs every day
 * s.id("BETA"); s.idArco(s.id("ALFA"), s.id("BETA")); s.binario("BETA", "1", 1); s.corridoio("C", "ALFA", "BETA", "GAMMA");
 * s.collezione("Base"); s.famiglia("FA", 1000, ore(8, 0), 3600, 2, "ALFA 00:00", "BETA 00:10 00:11", "GAMMA 00:20");
 * s.registraCircolato(t, 1, 0, null, 60); s.blocca();   // actual running, locked scenario
 * ... s.io, s.trenoBase, s.tipoCodice ...
 * s.chiudi();                                            // saves, gives the engine back, disconnects
 * </pre>
 * ScenarioDiProva.database() opens the program on the emptied database with no scenario chosen;
 * nuovoScenario and scegli add and choose one; aggiungi adds a second scenario to the database as
 * it is. The engine belongs to the thread that opens it: a test whose windows save from the event
 * thread opens the scenario inside chiama(...). chiama/esegui run on the event thread; conDialoghi
 * and conMessaggio answer the option-pane dialogs an action opens; chiudiMessaggi closes every
 * message from then on (imports); trova, componente(i), bottone, clicca and aspetta reach into
 * windows.
 */
public final class ScenarioDiProva {

    public final TrenoMain trenoMain;
    public final TrenoBase trenoBase;
    /** The engine of the chosen scenario; null before scegli. */
    public InterfacciaOrario io;
    public IDatiTipoCodice tipoCodice;
    public IDatiGestore gestore;
    public int idGestore;
    public IDatiStationLoadFactor stationLoadFactor;
    public IDatiTipoDiLocalita tipoStazione;
    public IDatiTipoDiArco tipoArco;
    /** The category and trainset that treno and famiglia give a train. */
    public IDatiCategoriaTreno categoria;
    public IDatiComposizione composizione;
    /** The collection that treno and famiglia put a train in; 0: none. */
    public int idCollezione;
    /** The line of the last linea call with a name; 0: none. */
    public int idLinea;
    private final Map<String, Integer> localita = new LinkedHashMap<>();
    private int idServizioGiornaliero;

    /**
     * TrenoMain reads treno.baseDir once, so it must be set before the class loads. A value given
     * from outside is kept. The temporary folder ends with a separator.
     */
    private ScenarioDiProva() throws Exception {
        // TrenoMain reads its settings folder once, when the class is loaded.
        if (System.getProperty("treno.baseDir") == null) {
            System.setProperty("treno.baseDir", Files.createTempDirectory("treno").toString() + File.separator);
        }
        // The main window is built on the event thread.
        trenoMain = chiama(TrenoMain::new);
        // As MenuMain.connetti: the main connection, serializable, and the listen/notify one.
        trenoMain.connection = TestDatabase.connetti();
        trenoMain.connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        // The jdbc:pgsql URL and the PGConnection cast need the com.impossibl.postgres driver.
        trenoMain.listenNotifyConnection = (com.impossibl.postgres.api.jdbc.PGConnection) DriverManager.getConnection(
                "jdbc:pgsql://" + TestDatabase.host() + "/" + TestDatabase.nome(), TestDatabase.utente(), TestDatabase.password());
        trenoMain.menuCreator = new MenuCreator(trenoMain);
        trenoBase = new TrenoBase(trenoMain, new LinkedList<>());
        trenoMain.addMenu(trenoBase);
    }

    /** The program connected to the emptied and migrated test database, no scenario chosen. */
    public static ScenarioDiProva database() throws Exception {
        // The database is emptied first, then the migrations rebuild its schema.
        TestDatabase.svuota();
        TestDatabase.flyway().migrate();
        return new ScenarioDiProva();
    }

    /** A new editable scenario of January 2024 with timetable versions, chosen. */
    public static ScenarioDiProva apri() throws Exception {
        return apri("Scenario di prova", "2024-01-01", "2024-01-31", true);
    }

    /** A new editable scenario with the given period (yyyy-mm-dd), chosen. */
    public static ScenarioDiProva apri(String descrizione, String inizio, String fine, boolean versioniAttivate) throws Exception {
        ScenarioDiProva s = database();
        return s.scegli(s.nuovoScenario(descrizione, inizio, fine, versioniAttivate));
    }

    /**
     * The program connected to the test database as it is, with a new scenario added next to those
     * already there and chosen: common data (TOC, types, categories, trainsets) are shared with them.
     */
    public static ScenarioDiProva aggiungi(String descrizione) throws Exception {
        // Nothing is emptied here, so the scenarios and common data already in the database stay.
        ScenarioDiProva s = new ScenarioDiProva();
        return s.scegli(s.nuovoScenario(descrizione, "2024-01-01", "2024-01-31", true));
    }

    /** Adds a scenario to the database as the scenario chooser does, without choosing it. */
    public DatiScenario nuovoScenario(String descrizione, String inizio, String fine, boolean versioniAttivate) {
        DBConnector db = new DBConnector(trenoMain.connection);
        // Dates must be yyyy-mm-dd, or Date.valueOf throws IllegalArgumentException.
        int id = db.aggiungiScenario(descrizione, Date.valueOf(inizio), Date.valueOf(fine), versioniAttivate);
        DatiScenario ds = db.leggiScenari().get(id);
        assertNotNull(ds, descrizione);
        return ds;
    }

    /**
     * Chooses the scenario as TrenoBase.createMenu does once the chooser has set it: the
     * scenario's DBConnector and the engine, loaded from the database.
     */
    public ScenarioDiProva scegli(DatiScenario ds) {
        // The previous engine saves into its own scenario and is given back before the switch.
        if (io != null) {
            io.salvaDatiComuniEOrario();
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        }
        trenoBase.datiScenario = ds;
        trenoBase.con = new DBConnector(trenoMain.connection, ds.idScenario);
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
        // Names are looked up and written under this default code type.
        tipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        // Cached location ids belong to the previous scenario.
        localita.clear();
        return this;
    }

    // ---------------------------------------------------------------- data

    /**
     * The common data, found by name or created: TOC "RFI", station load factor "Normale",
     * locality type "Stazione" (a station), arc type "Semplice", category "REG", rank "R" and
     * trainset "ETR" of that rank.
     */
    public ScenarioDiProva datiComuni() {
        return datiComuni("REG");
    }

    /** As datiComuni(), with the given name for the category. */
    public ScenarioDiProva datiComuni(String nomeCategoria) {
        DatiComuni dc = io.getDatiComuni();
        // Each item is looked up before it is created, so scenarios added by aggiungi share the
        // same common data.
        gestore = dc.getGestori().cercaGestore(tipoCodice, "RFI");
        if (gestore == null) {
            gestore = dc.getGestori().aggiungiGestore(tipoCodice, "RFI", true, true, Color.BLUE);
        }
        idGestore = gestore.getID();
        stationLoadFactor = dc.getStationLoadFactor().getStationLoadFactorDaNome("Normale");
        if (stationLoadFactor == null) {
            stationLoadFactor = dc.getStationLoadFactor().nuovoStationLoadFactor("Normale");
        }
        tipoStazione = dc.getTipiDiLocalita().getTipoDiLocalitaDaNome(tipoCodice, "Stazione");
        if (tipoStazione == null) {
            tipoStazione = dc.getTipiDiLocalita().nuovoTipoDiLocalita("Stazione");
            // The station flag and font are set only on a type created here. A type found by name
            // is kept as it is.
            tipoStazione.setStazione();
            tipoStazione.setCarattere("Dialog, PLAIN, 11");
        }
        tipoArco = dc.getTipiDiArco().getTipoDiArcoDaNome(tipoCodice, "Semplice");
        if (tipoArco == null) {
            tipoArco = dc.getTipiDiArco().nuovoTipoDiArco("Semplice");
        }
        categoria = dc.getCategorieTreni().getCategoriaDaNome(tipoCodice, nomeCategoria);
        if (categoria == null) {
            categoria = dc.getCategorieTreni().nuovaCategoriaTreno(nomeCategoria);
        }
        composizione = dc.getComposizioni().getComposizioneDaNome("ETR", tipoCodice);
        if (composizione == null) {
            // A trainset is saved with its rank.
            composizione = dc.getComposizioni().nuovaComposizione("ETR");
            composizione.setRango(dc.getRanghi().nuovoRango("R"));
        }
        salva();
        return this;
    }

    /**
     * Stations in line, each with an arc to the next (direct) and one back (inverse) of the given
     * length in metres, on a new line of that name (null: on no line); the n-th station lies at
     * 45.0 + n/10 N, 9.0 E. Saved.
     */
    public ScenarioDiProva linea(String nomeLinea, int lunghezza, String... nomi) {
        // idLinea is 0 when no line is named.
        idLinea = nomeLinea == null ? 0 : io.getInfrastruttura().nuovaLinea(tipoCodice, nomeLinea).getID();
        for (int i = 0; i < nomi.length; i++) {
            DatiLocalita dl = new DatiLocalita(true);
            dl.idGestore = idGestore;
            dl.mappaDescrizioni.put(tipoCodice.getID(), nomi[i]);
            dl.setTipo(tipoStazione);
            dl.setStationLoadFactor(stationLoadFactor);
            // The third station, i = 2, lies at 45.2 N.
            dl.latitudine = 45.0 + i / 10.0;
            dl.longitudine = 9.0;
            assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiLocalita(dl));
            // aggiungiLocalita has filled dl.idLocalita by this point.
            localita.put(nomi[i], dl.idLocalita);
        }
        // Direct arcs are numbered 1 to n-1 from the first station. Inverse arcs are numbered from
        // the last station back, so both arcs between two stations share a number. For ALFA, BETA,
        // GAMMA: ALFA-BETA 1, BETA-GAMMA 2, GAMMA-BETA 2, BETA-ALFA 1.
        for (int i = 0; i + 1 < nomi.length; i++) {
            arco(nomi[i], nomi[i + 1], lunghezza, i + 1, IDatiArco.UsoArco.DN, nomeLinea);
        }
        for (int i = nomi.length - 1; i > 0; i--) {
            arco(nomi[i], nomi[i - 1], lunghezza, i, IDatiArco.UsoArco.IN, nomeLinea);
        }
        salva();
        return this;
    }

    private void arco(String da, String a, int lunghezza, int progressivo, IDatiArco.UsoArco uso, String nomeLinea) {
        DatiArco arco = new DatiArco(true);
        arco.idLocalitaProvenienza = id(da);
        arco.idLocalitaDestinazione = id(a);
        arco.setTipo(tipoArco);
        arco.idGestore = idGestore;
        arco.lunghezza = lunghezza;
        arco.usoArco = uso;
        // The line and progressive number are set only when the arcs lie on a line.
        if (nomeLinea != null) {
            arco.idLinea = idLinea;
            arco.progressivo = progressivo;
        }
        arco.mappaDescrizioni.put(tipoCodice.getID(), da + "-" + a);
        assertEquals(ErroreCreazioneElementoInfra.OK, io.getInfrastruttura().aggiungiArco(arco));
    }

    /** The id of the locality of that name. */
    public int id(String nome) {
        // The cache holds the locations made by linea. Any other name, for example after riapri or
        // on a scenario that already exists, comes from the engine's name map. An unknown name
        // fails the test.
        Integer id = localita.get(nome);
        if (id == null) {
            id = io.getInfrastruttura().getMapNomiLocalita(tipoCodice.getID()).get(nome);
        }
        assertNotNull(id, nome);
        return id;
    }

    public String nomeLocalita(int idLocalita) {
        return io.getInfrastruttura().mapLocalita().get(idLocalita).mappaDescrizioni.get(tipoCodice.getID());
    }

    /** The id of the arc from one locality to the other. */
    public int idArco(int da, int a) {
        // Returns the first arc in that direction. Throws when no arc exists.
        for (DatiArco arco : io.getInfrastruttura().mapArchi().values()) {
            if (arco.idLocalitaProvenienza == da && arco.idLocalitaDestinazione == a) {
                return arco.idArco;
            }
        }
        throw new IllegalArgumentException("no arc");
    }

    public DatiArco arco(String da, String a) {
        return io.getInfrastruttura().mapArchi().get(idArco(id(da), id(a)));
    }

    /** A track of the station, at the given position; its id. */
    public int binario(String stazione, String nome, int posizione) {
        DatiBinario db = io.getInfrastruttura().aggiungiBinario(id(stazione), nome);
        // The position is set after the track is added, and modificaBinario stores it.
        db.posizione = posizione;
        io.getInfrastruttura().modificaBinario(db);
        salva();
        return db.idBinario;
    }

    /** A corridor along the arcs from station to station (each with its inverse arc). */
    public IDatiCorridoio corridoio(String nome, String... stazioni) {
        IDatiCorridoio corridoio = io.getInfrastruttura().creaNuovoCorridoio(nome);
        LinkedList<DatiCorridoioArco> percorso = new LinkedList<>();
        for (int i = 0; i + 1 < stazioni.length; i++) {
            DatiCorridoioArco dca = new DatiCorridoioArco();
            dca.idArco = idArco(id(stazioni[i]), id(stazioni[i + 1]));
            dca.idArcoInverso = idArco(id(stazioni[i + 1]), id(stazioni[i]));
            dca.progressivo = i + 1;
            percorso.add(dca);
        }
        // The corridor's path must be accepted.
        assertTrue(io.getInfrastruttura().setPercorsoCorridoio(corridoio, percorso));
        salva();
        return corridoio;
    }

    /** The trainset of that name, created if missing. */
    public IDatiComposizione composizione(String nome) {
        IDatiComposizione c = io.getDatiComuni().getComposizioni().getComposizioneDaNome(nome, tipoCodice);
        if (c == null) {
            c = io.getDatiComuni().getComposizioni().nuovaComposizione(nome);
            salva();
        }
        return c;
    }

    /** A new trainset part, the first part of the trainset, and vehicles of that part. */
    public List<IDatiRotabile> rotabili(IDatiComposizione composizione, String parte, String... nomi) {
        IDatiParteComposizione p = io.getDatiComuni().getPartiComposizione().nuovaParteComposizione(tipoCodice, parte);
        // The new part takes position 0 of the trainset. It is saved before the vehicles that
        // refer to it.
        composizione.setParteComposizione(0, p);
        salva();
        List<IDatiRotabile> rotabili = new ArrayList<>();
        for (String nome : nomi) {
            rotabili.add(io.getRotabili().nuovoRotabile(nome, p));
        }
        salva();
        return rotabili;
    }

    /** A new active collection, which the trains and train groups built next go in. */
    public int collezione(String nome) {
        idCollezione = io.getRotabili().creaNuovaCollezione(nome);
        io.getRotabili().setCollezioneAttiva(idCollezione, true);
        salva();
        return idCollezione;
    }

    /**
     * A train of the fixture's category, trainset and collection running every day, saved. Each
     * stop is "NAME hh:mm" (the departure at the origin, the arrival at the destination) or "NAME
     * hh:mm hh:mm" (arrival and departure); equal times make a pass without stopping.
     */
    public IDTreno treno(String numero, String... fermate) throws Exception {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        for (int i = 0; i < fermate.length; i++) {
            // Fields are split on whitespace. f[1] is the arrival and the last field is the
            // departure. "BETA 08:10 08:12" gives 29400 and 29520. A middle stop with one time
            // gets equal arrival and departure, so it becomes a pass without stopping.
            String[] f = fermate[i].trim().split("\\s+");
            DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
            dpl.idLocalita = id(f[0]);
            // The origin has no arrival and the destination has no departure.
            dpl.oraArrivo = i == 0 ? null : secondi(f[1]);
            dpl.oraPartenza = i == fermate.length - 1 ? null : secondi(f[f.length - 1]);
            percorso.add(dpl);
        }
        return treno(numero, composizione, percorso);
    }

    /**
     * As treno(numero, fermate), with the given trainset; each stop is three numbers: the
     * locality, the arrival and the departure in seconds (-1 for none).
     */
    public IDTreno treno(String numero, IDatiComposizione composizione, int... fermate) throws Exception {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        // fermate holds triples, so its length must be a multiple of three.
        for (int i = 0; i < fermate.length; i += 3) {
            DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
            dpl.idLocalita = fermate[i];
            dpl.oraArrivo = fermate[i + 1] < 0 ? null : fermate[i + 1];
            dpl.oraPartenza = fermate[i + 2] < 0 ? null : fermate[i + 2];
            percorso.add(dpl);
        }
        return treno(numero, composizione, percorso);
    }

    private IDTreno treno(String numero, IDatiComposizione composizione, LinkedList<DatiPercorsoLocalita> percorso) throws Exception {
        for (int i = 0; i < percorso.size(); i++) {
            DatiPercorsoLocalita dpl = percorso.get(i);
            // No arrival makes a departure, no departure makes an arrival, equal times make a
            // pass, and anything else is a stop. equals compares the boxed values.
            dpl.tipoPassaggio = dpl.oraArrivo == null ? TipoPassaggio.PARTENZA : dpl.oraPartenza == null ? TipoPassaggio.ARRIVO
                    : dpl.oraArrivo.equals(dpl.oraPartenza) ? TipoPassaggio.TRANSITO : TipoPassaggio.FERMATA;
            // Every passage but the last carries the arc to the next locality. That arc must exist
            // in that direction.
            if (i + 1 < percorso.size()) {
                dpl.datiPercorsoArco = new DatiPercorsoArco();
                dpl.datiPercorsoArco.idArco = idArco(dpl.idLocalita, percorso.get(i + 1).idLocalita);
            }
        }
        IDTreno idTreno = io.getTreni().creaNuovoTreno(numero, percorso);
        assertNotNull(idTreno, numero);
        if (categoria != null) {
            io.getTreni().setCategoriaTreno(idTreno, categoria.getID());
        }
        if (composizione != null) {
            io.getTreni().setComposizioneTreno(idTreno, composizione);
        }
        if (idCollezione != 0) {
            io.getTreni().setCollezioneTreno(idTreno, idCollezione);
        }
        io.getTreni().setPeriodicitaTrenoDefault(idTreno);
        salva();
        return io.getTreni().getIDTrenoDaNumero(numero);
    }

    /** The id of the train with that number; it must exist. */
    public IDTreno idTreno(String numero) {
        IDTreno idTreno = io.getTreni().getIDTrenoDaNumero(numero);
        assertNotNull(idTreno, numero);
        return idTreno;
    }

    /**
     * A train group of the fixture's category, trainset and collection running every day: corse
     * runs, cadenza seconds apart, the first numbered numeroPrimo and leaving at partenza. Its stops
     * are as in treno, their times counted from the first departure. Saved; its id.
     */
    public int famiglia(String nome, int numeroPrimo, int partenza, int cadenza, int corse, String... fermate) throws Exception {
        int idFamiglia = io.getFamiglie().creaNuovaFamiglia();
        io.getFamiglie().setDescrizioneFamiglia(idFamiglia, nome);
        LinkedList<DatiFamigliaPercorsoLocalita> percorso = new LinkedList<>();
        for (int i = 0; i < fermate.length; i++) {
            String[] f = fermate[i].trim().split("\\s+");
            DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
            dfpl.passaggio = i + 1;
            dfpl.idLocalita = id(f[0]);
            dfpl.oraArrivo = i == 0 ? null : secondi(f[1]);
            dfpl.oraPartenza = i == fermate.length - 1 ? null : secondi(f[f.length - 1]);
            // Unlike treno, the first and last stops take their type from their position, not from
            // their times.
            dfpl.tipoPassaggio = i == 0 ? TipoPassaggio.PARTENZA : i == fermate.length - 1 ? TipoPassaggio.ARRIVO
                    : dfpl.oraArrivo.equals(dfpl.oraPartenza) ? TipoPassaggio.TRANSITO : TipoPassaggio.FERMATA;
            // A group's passage carries its arc and the inverse arc, so both directions must
            // exist.
            if (i + 1 < fermate.length) {
                int successiva = id(fermate[i + 1].trim().split("\\s+")[0]);
                dfpl.datiFamigliaPercorsoArco = new DatiFamigliaPercorsoArco();
                dfpl.datiFamigliaPercorsoArco.passaggio = i + 1;
                dfpl.datiFamigliaPercorsoArco.idArco = idArco(dfpl.idLocalita, successiva);
                dfpl.datiFamigliaPercorsoArco.idArcoInverso = idArco(successiva, dfpl.idLocalita);
            }
            percorso.add(dfpl);
        }
        io.getFamiglie().setPercorsoFamiglia(idFamiglia, percorso);
        if (composizione != null) {
            io.getFamiglie().setComposizioneFamiglia(idFamiglia, composizione);
        }
        if (categoria != null) {
            io.getFamiglie().setCategoriaFamiglia(idFamiglia, categoria.getID());
        }
        // The collection is set even when it is 0.
        io.getFamiglie().setCollezioneFamiglia(idFamiglia, idCollezione);
        io.getFamiglie().setPartenzaPrimoTreno(idFamiglia, partenza);
        io.getFamiglie().setCadenzaFamiglia(idFamiglia, cadenza);
        io.getFamiglie().setNumeroPrimoTreno(idFamiglia, numeroPrimo);
        io.getFamiglie().setNumeroCorse(idFamiglia, corse);
        DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
        dpf.idFamiglia = idFamiglia;
        // The every-day service applies from passage 1 on.
        dpf.daPassaggio = 1;
        dpf.idServizio = servizioGiornaliero();
        io.getFamiglie().setPeriodicitaFamiglia(new LinkedList<>(List.of(dpf)));
        salva();
        return idFamiglia;
    }

    /** The service period "Giornaliero" (every day), created on first use; its id. */
    public int servizioGiornaliero() {
        // 0 means the service has not been created yet.
        if (idServizioGiornaliero == 0) {
            IDatiPeriodicitaServizio giornaliero = io.getPeriodicita().creaPeriodicitaServizio("Giornaliero", "G");
            DatiPeriodicitaCodice tuttiIGiorni = new DatiPeriodicitaCodice(null);
            // One flag per day of the week, all of them set.
            tuttiIGiorni.codice = new boolean[] { true, true, true, true, true, true, true };
            assertTrue(giornaliero.setPeriodicitaCodici(new LinkedList<>(List.of(tuttiIGiorni))));
            idServizioGiornaliero = giornaliero.getId();
        }
        return idServizioGiornaliero;
    }

    /** Places the passages of the train at the locality on the track. */
    public void piazza(IDTreno idTreno, int idLocalita, int idBinario) throws Exception {
        // Every passage at the locality is placed, so a train that calls there twice gets both.
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (dpl.idLocalita == idLocalita) {
                io.getTreni().setPiazzamento(idTreno, dpl.passaggio, idBinario);
            }
        }
        salva();
    }

    /** Saves the changes through the engine; they must save. */
    public void salva() {
        ErroreSalvataggioDatiComuniEnum esito = io.salvaDatiComuniEOrario();
        // "Nothing to save" counts as success as well.
        assertTrue(esito == ErroreSalvataggioDatiComuniEnum.OK || esito == ErroreSalvataggioDatiComuniEnum.NESSUNA_MODIFICA, esito.toString());
    }

    /** Locks the scenario, as actual running imports and analyses need. */
    public ScenarioDiProva blocca() throws Exception {
        // The lock is written to the database and also given to the open engine.
        try (PreparedStatement ps = trenoMain.connection.prepareStatement("UPDATE \"tblScenario\" SET \"BloccoEditing\"=true WHERE \"IDScenario\"=?")) {
            ps.setInt(1, trenoBase.datiScenario.idScenario);
            ps.executeUpdate();
        }
        io.bloccaScenario();
        return this;
    }

    /**
     * Records the actual running of a passage of the train on a day of the scenario: the
     * deviations from the timetable at arrival and departure in seconds (null: none).
     */
    public void registraCircolato(IDTreno idTreno, int passaggio, int giornata, Integer differenzaArrivo, Integer differenzaPartenza) throws Exception {
        try (PreparedStatement ps = trenoMain.connection.prepareStatement(
                "INSERT INTO \"tblCircolato\" (\"IDTreno\",\"Passaggio\",\"Giornata\",\"DifferenzaArrivo\",\"DifferenzaPartenza\",\"IDScenario\") VALUES (?,?,?,?,?,?)")) {
            ps.setInt(1, idTreno.getIDTreno());
            ps.setInt(2, passaggio);
            ps.setInt(3, giornata);
            // A null value is written as SQL NULL.
            ps.setObject(4, differenzaArrivo, Types.INTEGER);
            ps.setObject(5, differenzaPartenza, Types.INTEGER);
            ps.setInt(6, trenoBase.datiScenario.idScenario);
            ps.executeUpdate();
        }
    }

    /** The rows of tblCircolato of a train: passage, day, arrival and departure deviation (-99999: none). */
    public List<int[]> circolato(IDTreno idTreno) throws Exception {
        List<int[]> righe = new ArrayList<>();
        // -99999 stands for NULL. Rows come ordered by day, then by passage.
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

    /** The stations a train passes, by name. */
    public List<String> stazioni(IDTreno idTreno) {
        List<String> nomi = new ArrayList<>();
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            nomi.add(nomeLocalita(dpl.idLocalita));
        }
        return nomi;
    }

    /** Closes the engine and opens the scenario again from the database. */
    public void riapri(TimetableRefreshable richiedente) {
        // The engine held for richiedente is given back, and a new one is opened for trenoBase.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(richiedente);
        io = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
    }

    /** Gives back the engine held by a window the test opened, and closes the window. */
    public static void rilascia(TimetableRefreshable finestra) {
        InterfacciaOrarioFactory.releaseInterfacciaOrario(finestra);
        ((Window) finestra).dispose();
    }

    /**
     * Saves what is left unsaved, closes the windows a test left open and gives back the engine,
     * so the next scenario opens afresh; closes the connections and the main window. Whatever
     * message this brings up (a save refused while a calculation thread is still at work, a
     * question about unsaved data) is closed unanswered.
     */
    public void chiudi() throws Exception {
        // Runs inside conDialoghi, so every dialog that comes up here is disposed. The main window
        // is skipped and closed last.
        conDialoghi(() -> {
            if (io != null) {
                io.salvaDatiComuniEOrario();
            }
            for (Window w : Window.getWindows()) {
                if (w != trenoMain && w.isDisplayable()) {
                    if (w instanceof TimetableRefreshable) {
                        InterfacciaOrarioFactory.releaseInterfacciaOrario((TimetableRefreshable) w);
                    }
                    w.dispose();
                }
            }
            InterfacciaOrarioFactory.releaseInterfacciaOrario(trenoBase);
        }, Window::dispose);
        io = null;
        // The connections are closed only once the engine has been given back.
        trenoMain.connection.close();
        trenoMain.listenNotifyConnection.close();
        esegui(trenoMain::dispose);
    }

    /** Seconds from midnight of "hh:mm" or "hh:mm:ss". */
    public static int secondi(String ora) {
        String[] p = ora.split(":");
        // "08:12" gives 8*3600 + 12*60 = 29520. "00:10:30" gives 630.
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
    }

    /**
     * ore(8, 0) is 28800.
     */
    public static int ore(int ore, int minuti) {
        return ore * 3600 + minuti * 60;
    }

    private static Thread chiusuraMessaggi;

    /**
     * From now on closes every message dialog as soon as it shows, as a user pressing its close
     * box would: imports end with messages that would otherwise wait for a user.
     */
    public ScenarioDiProva chiudiMessaggi() {
        // There is one thread per JVM, shared by every fixture. It is started once and never
        // stopped by the code shown. Being a daemon, it does not keep the JVM alive.
        synchronized (ScenarioDiProva.class) {
            if (chiusuraMessaggi == null) {
                chiusuraMessaggi = new Thread(() -> {
                    while (true) {
                        for (Window w : Window.getWindows()) {
                            // Only message dialogs: the engine's loading dialog must stay until loading ends.
                            if (w instanceof JDialog && w.isVisible() && ((JDialog) w).isModal()
                                    && ((JDialog) w).getContentPane().getComponentCount() > 0
                                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                                // The dialog is hidden on the event thread. Hiding a modal dialog
                                // lets its blocked setVisible(true) call return.
                                SwingUtilities.invokeLater(() -> w.setVisible(false));
                            }
                        }
                        try {
                            // Polls every 200 ms. An interrupt ends the thread.
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                }, "chiusura messaggi");
                chiusuraMessaggi.setDaemon(true);
                chiusuraMessaggi.start();
            }
        }
        return this;
    }

    // ---------------------------------------------------------------- event thread and windows

    /** Runs the call on the event thread, as the program does, and returns its result. */
    public static <T> T chiama(Callable<T> c) throws Exception {
        // invokeAndWait throws an Error when called from the event thread, so the call runs
        // directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        AtomicReference<T> risultato = new AtomicReference<>();
        AtomicReference<Exception> errore = new AtomicReference<>();
        // An exception from the call is carried back to the caller. An Error reaches it wrapped by
        // invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                risultato.set(c.call());
            } catch (Exception ex) {
                errore.set(ex);
            }
        });
        if (errore.get() != null) {
            throw errore.get();
        }
        return risultato.get();
    }

    public static void esegui(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeAndWait(r);
        }
    }

    /**
     * Runs the action on the event thread and hands every option-pane dialog it opens to the
     * user's answer, which must close it. Returns the texts of the messages, in order.
     */
    public static List<String> conDialoghi(Runnable azione, Consumer<JDialog> utente) throws Exception {
        List<String> messaggi = new ArrayList<>();
        Set<JDialog> risposti = new HashSet<>();
        // A Swing Timer fires on the event thread. A modal dialog keeps pumping events, so the
        // timer runs while the action is blocked inside it.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // risposti keeps a dialog from being answered twice while it closes. One dialog is
                // answered per tick.
                if (w instanceof JDialog && w.isShowing() && !risposti.contains(w)) {
                    JOptionPane op = trova((JDialog) w, JOptionPane.class);
                    if (op != null) {
                        risposti.add((JDialog) w);
                        // TrenoOptionPane shows a text message in a read-only text area.
                        JTextArea testo = trova((JDialog) w, JTextArea.class);
                        messaggi.add(testo != null ? testo.getText() : String.valueOf(op.getMessage()));
                        utente.accept((JDialog) w);
                        return;
                    }
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            timer.start();
            azione.run();
        });
        // The timer stops once the action returns. Dialogs that show later are not seen.
        timer.stop();
        return messaggi;
    }

    /** Like conDialoghi, for an action that opens at most one dialog; null if none showed. */
    public static String conMessaggio(Runnable azione, Consumer<JDialog> utente) throws Exception {
        List<String> messaggi = conDialoghi(azione, utente);
        // Only the first message is returned.
        return messaggi.isEmpty() ? null : messaggi.get(0);
    }

    /** The first component of the given kind in the container, depth first; null if none. */
    public static <C extends Component> C trova(Container c, Class<C> tipo) {
        return componente(c, tipo, x -> true);
    }

    /** The first component of the given kind that satisfies the condition; null if none. */
    public static <T extends Component> T componente(Container radice, Class<T> tipo, Predicate<T> condizione) {
        // The search is depth first, parent before children, and returns the first match.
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

    /** The n-th component of the given kind in the container, in the order of its component tree. */
    public static <T extends Component> T componente(Container c, Class<T> tipo, int n) {
        List<T> trovati = new ArrayList<>();
        cerca(c, tipo, trovati);
        // Throws IndexOutOfBoundsException when there are n or fewer matches.
        return trovati.get(n);
    }

    /** Every component of the given kind in the container, in the order of its component tree. */
    public static <T extends Component> List<T> componenti(Container c, Class<T> tipo) {
        List<T> trovati = new ArrayList<>();
        cerca(c, tipo, trovati);
        return trovati;
    }

    private static <T extends Component> void cerca(Container c, Class<T> tipo, List<T> trovati) {
        for (Component figlio : c.getComponents()) {
            if (tipo.isInstance(figlio)) {
                trovati.add(tipo.cast(figlio));
            }
            if (figlio instanceof Container) {
                cerca((Container) figlio, tipo, trovati);
            }
        }
    }

    /** The button of the container with the given text. */
    public static JButton bottone(Container c, String testo) {
        // testo must not be null.
        JButton b = componente(c, JButton.class, x -> testo.equals(x.getText()));
        if (b == null) {
            throw new IllegalArgumentException("no button " + testo);
        }
        return b;
    }

    /** Clicks the button of the container that shows the given text. */
    public static void clicca(Container radice, String testo) {
        bottone(radice, testo).doClick();
    }

    /** Waits up to a minute for the condition, as for work running on its own thread. */
    public static void aspetta(BooleanSupplier condizione) throws InterruptedException {
        // The condition is checked before each 200 ms sleep, so one that already holds returns at
        // once. The wait gives up after 60 s.
        long fine = System.currentTimeMillis() + 60000;
        while (!condizione.getAsBoolean()) {
            if (System.currentTimeMillis() > fine) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }

    /**
     * Waits up to a minute for a showing dialog that holds an option pane, and returns it; for a
     * message brought up by an action that must not run on the event thread, where conDialoghi runs it.
     */
    public static JDialog aspettaMessaggio() throws InterruptedException {
        // The array carries the dialog out of the lambda.
        JDialog[] messaggio = new JDialog[1];
        aspetta(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && trova((JDialog) w, JOptionPane.class) != null) {
                    messaggio[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return messaggio[0];
    }
}
