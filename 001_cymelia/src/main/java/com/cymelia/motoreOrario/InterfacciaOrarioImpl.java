/*
 * Keeps one scenario's common data, infrastructure and timetable in memory, records which items
 * have unsaved edits, and ties saving, reloading and listener notification together. The
 * constructor builds every section and persistence helper with this same instance, and caricaDati
 * must then be called to fill the maps. The three checks isDatiComuniModificati,
 * isInfrastrutturaModificata and isOrarioModificato read the dirty sets and flags declared here.
 * They decide both whether salvaDatiComuniEOrario has anything to write and whether a save
 * reported from another connection through the notifica methods may reload data here. New IDs come
 * from database sequences through the DBConnector. The listener set is guarded by its own lock,
 * and the per-thread change maps by the lock on modificheAltroThread.
 */
package com.cymelia.motoreOrario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.fondamentali.MatriciStazioneImpl;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.PersistenzaHelper.ErroreSalvataggioDatiComuniEnum;
import com.cymelia.motoreOrario.datiComuni.DatiComuni;
import com.cymelia.motoreOrario.datiComuni.DatiComuniImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.CategorieTreni;
import com.cymelia.motoreOrario.datiComuni.datamodel.Composizioni;
import com.cymelia.motoreOrario.datiComuni.datamodel.DatiGestoriImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.PartiComposizione;
import com.cymelia.motoreOrario.datiComuni.datamodel.Ranghi;
import com.cymelia.motoreOrario.datiComuni.datamodel.SistemiTrazione;
import com.cymelia.motoreOrario.datiComuni.datamodel.StationLoadFactor;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiArco;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiDiLocalita;
import com.cymelia.motoreOrario.famiglie.Famiglie;
import com.cymelia.motoreOrario.famiglie.FamiglieImpl;
import com.cymelia.motoreOrario.helper.NumeriTrenoHelper;
import com.cymelia.motoreOrario.helper.NumeriTrenoHelperImpl;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.infrastruttura.InfrastrutturaImpl;
import com.cymelia.motoreOrario.infrastruttura.Linee;
import com.cymelia.motoreOrario.manovre.Manovre;
import com.cymelia.motoreOrario.manovre.ManovreImpl;
import com.cymelia.motoreOrario.permessi.Permessi;
import com.cymelia.motoreOrario.permessi.PermessiImpl;
import com.cymelia.motoreOrario.persistenzaDatiComuni.PersistenzaDatiComuniDB;
import com.cymelia.motoreOrario.persistenzaInfrastruttura.PersistenzaInfrastrutturaDB;
import com.cymelia.motoreOrario.persistenzaOrario.PersistenzaOrarioDB;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.motoreOrario.rotabili.RotabiliImpl;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.DatiVersioneOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.treni.TreniImpl;
import com.cymelia.motoreOrario.undo.AzioniManager;
import com.cymelia.motoreOrario.undo.AzioniManagerImpl;
import com.cymelia.motoreOrario.viste.Viste;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IntervalloTemporale;
import com.cymelia.motoreOrario.strutture.IntervalloPercorsoGiorno;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Motore dell'orario di uno scenario: tiene in memoria dati comuni, infrastruttura e orario letti
 * dal database, le modifiche non ancora salvate e le cache, e li espone al programma tramite
 * {@link InterfacciaOrario} e le sezioni (treni, famiglie, infrastruttura ...) che lavorano su
 * questi campi.
 * <p>
 * Le modifiche fatte dal thread che ha creato l'oggetto vengono notificate subito ai listener; le
 * modifiche fatte da altri thread vengono raccolte per thread e notificate con
 * {@link #orarioModificatoAltroThread()}. Le notifiche ai listener avvengono nel thread della
 * grafica.
 */
public class InterfacciaOrarioImpl implements InterfacciaOrario, ISegnalazioneModifiche, IGeneratoreIDs {

    //<editor-fold defaultstate="collapsed" desc="contesto">
    public final TrenoBase trenoBase;
    public final ResourceBundle testi;
    /**
     * Thread che ha creato l'interfaccia: solo le sue azioni entrano nella coda di undo.
     */
    public final Thread threadCostruttore;
    /**
     * Set once in the constructor to the database user name of the connection, falling back to the
     * operating-system user when reading the metadata throws.
     */
    public final String autore;
    /**
     * bloccaScenario and sbloccaScenario change its editabile field, and isEditabile and the
     * scenario ID getters read from it.
     */
    private final DatiScenario datiScenario;
    /**
     * The program's main connection taken from tb, which is not opened here. The scenario lock
     * check queries it directly.
     */
    private final Connection connessione;
    /**
     * Scenario-bound database access used by the persistence helpers, the ID getters and the
     * version checks in the notifica methods.
     */
    private final DBConnector con;
    /**
     * Built on a separate listen/notify connection. This class calls it to announce local edits of
     * trains and families and a saved infrastructure, and closes it in close.
     */
    public final ControlloModificheThread controlloModificheThread;
    /**
     * LinkedHashSet keeps registration order, so listeners are called in that order. Every access
     * synchronizes on the set itself.
     */
    private final Set<TimetableRefreshable> listeners = new LinkedHashSet<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="sezioni">
    public final AzioniManagerImpl azioniManager;
    /**
     * Every section below is given this instance at construction, and the public maps and dirty
     * sets further down are the state they can reach through it.
     */
    public final Cache cache;
    public final DatiComuniImpl datiComuni;
    public final InfrastrutturaImpl infrastruttura;
    public final TreniImpl treni;
    public final FamiglieImpl famiglie;
    public final Periodicita periodicita;
    public final RotabiliImpl rotabili;
    public final ManovreImpl manovre;
    public final PermessiImpl permessi;
    public final Perditempi perditempi;
    public final NumeriTrenoHelperImpl numeriTrenoHelper;
    private final Viste viste;
    private final Versioni versioni;
    public final PersistenzaOrarioDB persistenzaOrario;
    private final PersistenzaInfrastrutturaDB persistenzaInfrastruttura;
    private final PersistenzaDatiComuniDB persistenzaDatiComuni;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="dati comuni">
    public TipiCodice tipiCodice;
    public TipiDiLocalita tipiDiLocalita;
    public StationLoadFactor stationLoadFactor;
    public TipiDiArco tipiDiArco;
    public DatiGestoriImpl datiGestori;
    public CategorieTreni categorieTreni;
    public Ranghi ranghi;
    public SistemiTrazione sistemiTrazione;
    public PartiComposizione partiComposizione;
    public Composizioni composizioni;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="infrastruttura">
    public final Map<Integer, DatiLocalita> mapLocalita = new HashMap<>();
    public final Map<Integer, DatiArco> mapArchi = new HashMap<>();
    public Map<Integer, Map<Integer, DatiMarciapiede>> mapMarciapiedi = new HashMap<>();
    public Map<Integer, Map<Integer, DatiBinario>> mapDatiBinari = new HashMap<>();
    public Map<Integer, LinkedList<DatiArcoLocalita>> mapDatiArcoLocalita = new HashMap<>();
    public Map<Integer, Set<DatiItinerarioDrittaStazione>> mapDatiItinerariDrittaStazione = new HashMap<>();
    public Map<Integer, Set<DatiItinerarioDrittaBivio>> mapDatiItinerariDrittaBivio = new HashMap<>();
    public Map<Integer, MatriciStazioneImpl> mapMatriciStazione = new HashMap<>();
    /**
     * May be null, and isInfrastrutturaModificata checks that before asking it for edits.
     */
    public Linee linee;
    public Map<Integer, List<DatiLineaProgressive>> mapProgressiveLinea = new HashMap<>();
    public Map<Integer, Set<Integer>> mapDepositi = new HashMap<>();
    public Map<Integer, DatiCorridoio> mapCorridoi = new HashMap<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="orario">
    public Set<DatiRotabile> setRotabili = new HashSet<>();
    public Map<Integer, DatiCollezione> mapCollezioni = new HashMap<>();
    public Map<Integer, DatiGruppoCollezioni> mapGruppiCollezioni = new HashMap<>();
    public List<DatiTDSMinimo> listaDatiTDSMinimi = new ArrayList<>();
    public HashMap<Integer, DatiVersioneOrario> mapVersioni = new HashMap<>();
    /**
     * Keys are IDTreno objects. getTrenoEsistente recovers one from a plain integer ID by scanning
     * these keys.
     */
    public HashMap<IDTreno, DatiTreno> mapTreni = new HashMap<>();
    public HashMap<Integer, DatiFamigliaTreni> mapFamiglie = new HashMap<>();
    public HashMap<Integer, LinkedList<DatiFamigliaPercorsoLocalita>> percorsoFamiglie = new HashMap<>();
    public HashMap<IDTreno, Map<Integer, DatiPercorsoPiazzamento>> piazzamentiDiversi = new HashMap<>();
    public HashMap<Integer, DatiFestivitaNazionali> mapFestivitaNazionali = new HashMap<>();
    public Map<Integer, DatiPeriodicitaServizio> mapPeriodicitaServizi = new HashMap<>();
    public Map<IDTreno, LinkedList<DatiPeriodicitaTreno>> mapPeriodicitaTreni = new HashMap<>();
    public Map<Integer, LinkedList<DatiPeriodicitaFamiglia>> mapPeriodicitaFamiglie = new HashMap<>();
    public Map<Integer, DatiTrenoCorrispondente> mapGiriTreni = new HashMap<>();
    public Map<Integer, HashSet<DatiManovra>> mapManovre = new HashMap<>();
    public Map<Integer, Set<DatiPerditempiStazione>> mapPerditempiStazione = new HashMap<>();
    /**
     * Peak-hour intervals per train category and integer key, with two maps of the same shape for
     * intervals removed and added.
     */
    public Map<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> mapOreDiPunta = new HashMap<>();
    public Map<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> mapOreDiPuntaRimosse = new HashMap<>();
    public Map<IDatiCategoriaTreno, Map<Integer, Set<IntervalloTemporale>>> mapOreDiPuntaAggiunte = new HashMap<>();
    public Map<Integer, String> mapPermessiStazione = new HashMap<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="modifiche non salvate">
    public boolean inCaricamento = false;
    /**
     * Dopo un salvataggio fallito i salvataggi successivi vengono rifiutati fino a una rilettura
     * dal database.
     */
    public boolean erroreSalvataggio = false;
    /**
     * Each set holds the IDs of edited items. Any non-empty set makes the matching check true, and
     * svuotaModifiche empties them all.
     */
    public final HashSet<Integer> localitaModificate = new HashSet<>();
    public final HashSet<Integer> archiModificati = new HashSet<>();
    public final HashSet<Integer> binariModificati = new HashSet<>();
    public final HashSet<Integer> marciapiediModificati = new HashSet<>();
    public final HashSet<Integer> corridoiModificati = new HashSet<>();
    /**
     * One flag for the matrices of every station: matriciStazioneModificata sets it whatever
     * station it is given.
     */
    public boolean matriciStazioneModificate = false;

    /**
     * A train or family listed for deletion may still be in its main map; isTrenoEsistente and
     * isFamigliaEsistente treat such entries as gone.
     */
    public final HashSet<IDTreno> treniDaEliminare = new HashSet<>();
    public final HashSet<IDTreno> treniModificati = new HashSet<>();
    /**
     * When another thread reports trains or families, only the IDs already in these path sets are
     * copied into that thread's path sets.
     */
    public final HashSet<IDTreno> percorsiTreniModificati = new HashSet<>();
    public final HashSet<Integer> famiglieDaEliminare = new HashSet<>();
    public final HashSet<Integer> famiglieModificate = new HashSet<>();
    public final HashSet<Integer> percorsiFamiglieModificate = new HashSet<>();
    public final HashSet<Integer> periodicitaModificate = new HashSet<>();
    public final HashSet<Integer> collezioniModificate = new HashSet<>();
    public final HashSet<Integer> gruppiCollezioniModificati = new HashSet<>();
    public final HashSet<Integer> corrispondenzeModificate = new HashSet<>();
    public final HashSet<Integer> festivitaNazionaliModificate = new HashSet<>();
    public final HashSet<Integer> rotabiliModificati = new HashSet<>();
    public final HashSet<Integer> permessiStazioneModificati = new HashSet<>();
    /**
     * These flags carry no per-ID detail. Any edit sets them, and in this class only
     * svuotaModifiche clears them.
     */
    public boolean tdsMinimiModificati = false;
    public boolean perditempiStazioneModificati = false;
    public boolean oreDiPuntaModificate = false;

    /**
     * Treni e famiglie modificati da thread diversi da threadCostruttore, per thread: un thread
     * che salva scrive solo i propri.
     */
    public final Map<Thread, Set<IDTreno>> treniModificatiAltroThread = new HashMap<>();
    /**
     * Filled only inside orarioModificato under the modificheAltroThread lock and emptied only by
     * svuotaModifiche. orarioModificatoAltroThread reads the train and family sets but doesn't
     * remove them.
     */
    public final Map<Thread, Set<IDTreno>> percorsiTreniModificatiAltroThread = new HashMap<>();
    public final Map<Thread, Set<Integer>> famiglieModificateAltroThread = new HashMap<>();
    public final Map<Thread, Set<Integer>> percorsiFamiglieModificateAltroThread = new HashMap<>();
    /**
     * Collezioni, gruppi, periodicità e rotabili modificati da altri thread e non ancora notificati.
     */
    private final Map<Thread, DataRefreshedList> modificheAltroThread = new HashMap<>();

    /**
     * Treni e famiglie che altre connessioni stanno modificando.
     */
    public final HashSet<IDTreno> treniInModificaRemota = new HashSet<>();
    /**
     * Both sets are filled on the graphics thread by the notifica methods for remote edits. The
     * getters return read-only views of these live sets.
     */
    public final HashSet<Integer> famiglieInModificaRemota = new HashSet<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="cache">
    public final HashMap<Integer, HashSet<IDTreno>> cacheTreniFamiglia = new HashMap<>();
    public final HashMap<Integer, HashSet<IDTreno>> cacheMapPercorsoLocalita = new HashMap<>();
    public final HashMap<Integer, HashSet<IDTreno>> cacheMapPercorsoArco = new HashMap<>();
    public final HashMap<Integer, HashSet<Integer>> cacheMapPercorsoFamiglie = new HashMap<>();
    /**
     * These two caches aren't final, unlike the ones around them, so they can be replaced as a
     * whole.
     */
    public HashMap<Integer, HashSet<Integer>> cacheMapGiriTreniLocalita = new HashMap<>();
    public HashMap<IDTreno, HashSet<Integer>> cacheMapGiriTreniTreno = new HashMap<>();
    public final HashMap<String, IDTreno> cacheMapNumeriTreno = new HashMap<>();
    public final HashMap<String, Integer> cacheMapNomiFamiglia = new HashMap<>();
    public final HashMap<IDTreno, HashSet<IntervalloPercorsoGiorno>> cacheMapPeriodicitaTreni = new HashMap<>();
    public final HashMap<IDatiRotabile, HashSet<IDTreno>> cacheMapRotabileTreni = new HashMap<>();
    //</editor-fold>

    /**
     * Crea l'interfaccia per lo scenario scelto in tb, sulla connessione del programma. I dati
     * si leggono poi con {@link #caricaDati()}.
     */
    protected InterfacciaOrarioImpl(TrenoBase tb, ResourceBundle testi) {
        this.trenoBase = tb;
        this.testi = testi;
        // Captured here, so the instance must be built on the thread that makes the normal edits.
        // Changes reported from any other thread are buffered per thread instead of being notified
        // at once.
        this.threadCostruttore = Thread.currentThread();
        this.datiScenario = tb.datiScenario;
        this.connessione = tb.trenoMain.connection;
        String utente;
        // The database user is preferred. An SQLException from the metadata falls back to the
        // user.name system property.
        try {
            utente = connessione.getMetaData().getUserName();
        } catch (SQLException ex) {
            utente = System.getProperty("user.name");
        }
        this.autore = utente;
        // Bound to the scenario ID and its salvataggioStorico flag, with this instance passed
        // twice.
        this.con = new DBConnector(connessione, datiScenario.idScenario, datiScenario.salvataggioStorico, this, this);
        // Listens on tb's listen/notify connection for this scenario's ID.
        this.controlloModificheThread = new ControlloModificheThread(tb.trenoMain.listenNotifyConnection, datiScenario.idScenario);

        this.azioniManager = new AzioniManagerImpl(this, threadCostruttore);
        this.cache = new Cache(this);
        this.datiComuni = new DatiComuniImpl(this);
        this.infrastruttura = new InfrastrutturaImpl(this, this);
        this.treni = new TreniImpl(this);
        this.famiglie = new FamiglieImpl(this);
        this.periodicita = new Periodicita(this);
        this.rotabili = new RotabiliImpl(this);
        this.manovre = new ManovreImpl(this);
        this.permessi = new PermessiImpl(this);
        this.perditempi = new Perditempi(this);
        this.numeriTrenoHelper = new NumeriTrenoHelperImpl(this);
        this.viste = new Viste(this);
        this.versioni = new Versioni(this);
        // Infrastructure persistence is built first because PersistenzaOrarioDB takes it as an
        // argument; swapping the two lines would pass null.
        this.persistenzaInfrastruttura = new PersistenzaInfrastrutturaDB(this, con);
        this.persistenzaOrario = new PersistenzaOrarioDB(this, con, persistenzaInfrastruttura);
        this.persistenzaDatiComuni = new PersistenzaDatiComuniDB(this, con);
    }

    //<editor-fold defaultstate="collapsed" desc="caricamento e salvataggio">
    /**
     * Legge dal database dati comuni, infrastruttura e orario dello scenario.
     */
    protected void caricaDati() {
        // Common data is read before infrastructure. The second call is the same one
        // notificaInfrastruttura uses on its own for a reload.
        persistenzaDatiComuni.caricaDatiComuni();
        persistenzaInfrastruttura.caricaDatiInfrastruttura();
    }

    @Override
    public ErroreSalvataggioDatiComuniEnum salvaDatiComuniEOrario() {
        boolean datiComuniDaSalvare = isDatiComuniModificati();
        boolean infrastrutturaDaSalvare = isInfrastrutturaModificata();
        // Infrastructure edits force a timetable save, because no separate infrastructure save is
        // called here and they go through salvaOrario.
        boolean orarioDaSalvare = isOrarioModificato() || infrastrutturaDaSalvare;
        // With nothing edited, callers get NESSUNA_MODIFICA and no listener or button is touched.
        if (!datiComuniDaSalvare && !orarioDaSalvare) {
            return ErroreSalvataggioDatiComuniEnum.NESSUNA_MODIFICA;
        }
        // Common data goes first. A failed check or save returns at once, leaving the timetable
        // and infrastructure edits unsaved and their dirty sets untouched.
        if (datiComuniDaSalvare) {
            if (!datiComuni.verificaPreSalvataggio()) {
                return ErroreSalvataggioDatiComuniEnum.VALORI_VUOTI_NON_PERMESSI;
            }
            // Any result other than OK is passed on unchanged.
            ErroreSalvataggioDatiComuniEnum esito = persistenzaDatiComuni.salvaDatiComuni(true);
            if (esito != ErroreSalvataggioDatiComuniEnum.OK) {
                return esito;
            }
        }
        if (orarioDaSalvare) {
            // salvaOrario returns true when the save was refused or failed.
            if (persistenzaOrario.salvaOrario()) {
                return ErroreSalvataggioDatiComuniEnum.ERRORE_SALVATAGGIO_TRENI;
            }
            // Other connections hear about the infrastructure only after salvaOrario succeeded.
            if (infrastrutturaDaSalvare) {
                controlloModificheThread.notificaInfrastruttura();
            }
        }
        // Save buttons are refreshed whether one or both parts were written.
        notificaSalvataggio();
        return ErroreSalvataggioDatiComuniEnum.OK;
    }

    @Override
    public boolean salvaCorridoi() {
        return persistenzaOrario.salvaCorridoi();
    }

    /**
     * Chiude l'ascolto delle notifiche del database e rilascia i listener.
     */
    protected void close() {
        // Listening stops first, then the listener set is emptied under its lock, so later
        // notifications reach nobody.
        controlloModificheThread.close();
        synchronized (listeners) {
            listeners.clear();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="listener e notifiche">
    protected void aggiungiListener(TimetableRefreshable listener) {
        // A null listener is ignored rather than stored.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Toglie il listener. Quando non resta nessun listener l'interfaccia si chiude, chiedendo
     * all'utente se salvare le modifiche; se l'utente annulla, il listener resta registrato e il
     * metodo ritorna false.
     */
    protected boolean rilasciaListener(TimetableRefreshable listener) {
        boolean vuoto;
        // The lock is released before the factory is asked to close, so closing, which may involve
        // the user, doesn't hold the listener lock. Example: removing one of two listeners returns
        // true at once; removing the last calls InterfacciaOrarioFactory.close().
        synchronized (listeners) {
            listeners.remove(listener);
            vuoto = listeners.isEmpty();
        }
        if (!vuoto) {
            return true;
        }
        if (InterfacciaOrarioFactory.close()) {
            return true;
        }
        // Closing was cancelled, so the listener is put back and the interface stays open for it.
        aggiungiListener(listener);
        return false;
    }

    /**
     * A snapshot is taken under the lock and iterated without it, so a listener can register or
     * release during a callback without breaking the loop.
     */
    private List<TimetableRefreshable> copiaListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Passa le modifiche a tutti i listener, nel thread della grafica.
     */
    private void notificaListeners(final DataRefreshedList dataRefreshedList) {
        // Every listener receives the same DataRefreshedList object.
        eseguiInGrafica(() -> {
            for (TimetableRefreshable tr : copiaListeners()) {
                tr.dataRefreshed(dataRefreshedList);
            }
        });
    }

    private void aggiornaBottoniSalva() {
        eseguiInGrafica(() -> {
            for (TimetableRefreshable tr : copiaListeners()) {
                tr.aggiornaBottoneSalva();
            }
        });
    }

    /**
     * On the graphics thread the work runs at once and finishes before the caller continues. From
     * any other thread it is queued and runs later.
     */
    private static void eseguiInGrafica(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Segnala ai listener che l'orario è cambiato. Le modifiche fatte da thread diversi da
     * threadCostruttore vengono solo registrate per quel thread, e notificate con
     * {@link #orarioModificatoAltroThread()}.
     */
    @Override
    public void orarioModificato(Set<Integer> collezioni, Set<Integer> gruppiCollezioni, HashSet<Integer> periodicita,
            Set<IDTreno> treniMod, Set<Integer> famiglieMod, Set<Integer> rotabiliMod) {
        Thread ct = Thread.currentThread();
        // Only the calling thread's identity decides the path: changes are either buffered for
        // that thread or sent now.
        if (!ct.equals(threadCostruttore)) {
            // One lock guards modificheAltroThread and the four per-thread maps, so
            // svuotaModifiche and orarioModificatoAltroThread see them consistently.
            synchronized (modificheAltroThread) {
                if (treniMod != null) {
                    Set<IDTreno> st = treniModificatiAltroThread.computeIfAbsent(ct, t -> new HashSet<>());
                    Set<IDTreno> spt = percorsiTreniModificatiAltroThread.computeIfAbsent(ct, t -> new HashSet<>());
                    for (IDTreno idT : treniMod) {
                        st.add(idT);
                        // A train's path counts as changed for this thread only if the shared set
                        // already holds it. Example: thread T reports A and B with only B in
                        // percorsiTreniModificati, which gives {A, B} as T's trains and {B} as T's
                        // paths.
                        if (percorsiTreniModificati.contains(idT)) {
                            spt.add(idT);
                        }
                    }
                }
                if (famiglieMod != null) {
                    Set<Integer> sf = famiglieModificateAltroThread.computeIfAbsent(ct, t -> new HashSet<>());
                    Set<Integer> spf = percorsiFamiglieModificateAltroThread.computeIfAbsent(ct, t -> new HashSet<>());
                    for (Integer idF : famiglieMod) {
                        sf.add(idF);
                        if (percorsiFamiglieModificate.contains(idF)) {
                            spf.add(idF);
                        }
                    }
                }
                // Collections, groups, services and rolling stock build up in one pending
                // DataRefreshedList per thread until orarioModificatoAltroThread takes it.
                DataRefreshedList drl = modificheAltroThread.computeIfAbsent(ct, t -> new DataRefreshedList());
                drl.collezioniModificate = unione(drl.collezioniModificate, collezioni);
                drl.gruppiCollezioniModificati = unione(drl.gruppiCollezioniModificati, gruppiCollezioni);
                drl.serviziModificati = unione(drl.serviziModificati, periodicita);
                drl.rotabiliModificati = unione(drl.rotabiliModificati, rotabiliMod);
            }
            // No listener hears of these changes yet.
            return;
        }
        // Other connections are told which of these trains and families now hold unsaved edits.
        if (treniMod != null) {
            // Only trains still in one of the three dirty sets are announced. A reported train in
            // none of them is left out, and an empty result sends nothing.
            Set<IDTreno> inModifica = new HashSet<>();
            for (IDTreno idT : treniMod) {
                if (treniModificati.contains(idT) || percorsiTreniModificati.contains(idT) || treniDaEliminare.contains(idT)) {
                    inModifica.add(idT);
                }
            }
            if (!inModifica.isEmpty()) {
                controlloModificheThread.notificaTreniInModificaLocale(inModifica);
            }
        }
        if (famiglieMod != null) {
            Set<Integer> inModifica = new HashSet<>();
            for (Integer idF : famiglieMod) {
                if (famiglieModificate.contains(idF) || percorsiFamiglieModificate.contains(idF) || famiglieDaEliminare.contains(idF)) {
                    inModifica.add(idF);
                }
            }
            if (!inModifica.isEmpty()) {
                // The family map is passed along with the IDs.
                controlloModificheThread.notificaFamiglieInModificaLocale(inModifica, mapFamiglie);
            }
        }
        // All null from the editors (minimum dwell times, permits) says only that something changed:
        // the reset of a reload from the database goes to orarioModificatoPriv directly.
        if (collezioni == null && gruppiCollezioni == null && periodicita == null
                && treniMod == null && famiglieMod == null && rotabiliMod == null) {
            aggiornaBottoniSalva();
            return;
        }
        orarioModificatoPriv(collezioni, gruppiCollezioni, periodicita, treniMod, famiglieMod, rotabiliMod);
    }

    private static <T> Set<T> unione(Set<T> a, Set<T> b) {
        // A null or empty b returns a itself, not a copy. Otherwise a new set is built and a stays
        // untouched, for example a = {1, 2} and b = {2, 3} give a new {1, 2, 3}. Since a is
        // copied, it must not be null whenever b has elements.
        if (b == null || b.isEmpty()) {
            return a;
        }
        Set<T> ret = new HashSet<>(a);
        ret.addAll(b);
        return ret;
    }

    /**
     * Notifica ai listener le modifiche indicate, da qualsiasi thread. Chiamato con tutti gli
     * argomenti null (rilettura dal database) svuota invece tutti gli elenchi di modifiche non
     * salvate e aggiorna solo i bottoni di salvataggio.
     */
    public void orarioModificatoPriv(Set<Integer> collezioni, Set<Integer> gruppiCollezioni, HashSet<Integer> periodicita,
            Set<IDTreno> treniMod, Set<Integer> famiglieMod, Set<Integer> rotabiliMod) {
        // Public and without a thread check, so any caller notifies immediately rather than being
        // buffered.
        if (collezioni == null && gruppiCollezioni == null && periodicita == null
                && treniMod == null && famiglieMod == null && rotabiliMod == null) {
            // Clearing comes before the button refresh so the buttons reflect the emptied state.
            svuotaModifiche();
            aggiornaBottoniSalva();
            return;
        }
        // Starts from an empty DataRefreshedList and adds each non-empty argument.
        DataRefreshedList drl = new DataRefreshedList();
        drl.collezioniModificate = unione(drl.collezioniModificate, collezioni);
        drl.gruppiCollezioniModificati = unione(drl.gruppiCollezioniModificati, gruppiCollezioni);
        drl.serviziModificati = unione(drl.serviziModificati, periodicita);
        drl.treniModificati = unione(drl.treniModificati, treniMod);
        drl.famiglieModificate = unione(drl.famiglieModificate, famiglieMod);
        drl.rotabiliModificati = unione(drl.rotabiliModificati, rotabiliMod);
        notificaListeners(drl);
    }

    /**
     * Afterwards isOrarioModificato is false. isInfrastrutturaModificata can still be true through
     * linee, and isDatiComuniModificati depends only on the tables.
     */
    private void svuotaModifiche() {
        localitaModificate.clear();
        archiModificati.clear();
        binariModificati.clear();
        marciapiediModificati.clear();
        corridoiModificati.clear();
        matriciStazioneModificate = false;
        treniDaEliminare.clear();
        treniModificati.clear();
        percorsiTreniModificati.clear();
        famiglieDaEliminare.clear();
        famiglieModificate.clear();
        percorsiFamiglieModificate.clear();
        periodicitaModificate.clear();
        collezioniModificate.clear();
        gruppiCollezioniModificati.clear();
        corrispondenzeModificate.clear();
        festivitaNazionaliModificate.clear();
        rotabiliModificati.clear();
        permessiStazioneModificati.clear();
        tdsMinimiModificati = false;
        perditempiStazioneModificati = false;
        oreDiPuntaModificate = false;
        // The per-thread maps are cleared under the same lock their writers use.
        synchronized (modificheAltroThread) {
            treniModificatiAltroThread.clear();
            percorsiTreniModificatiAltroThread.clear();
            famiglieModificateAltroThread.clear();
            percorsiFamiglieModificateAltroThread.clear();
            modificheAltroThread.clear();
        }
        // The only place in this class where erroreSalvataggio goes back to false.
        erroreSalvataggio = false;
    }

    /**
     * Notifica ai listener le modifiche registrate finora dal thread corrente (un thread diverso
     * da quello che ha creato l'interfaccia). Le modifiche restano registrate per il salvataggio
     * da parte dello stesso thread.
     */
    @Override
    public void orarioModificatoAltroThread() {
        Thread ct = Thread.currentThread();
        DataRefreshedList drl;
        synchronized (modificheAltroThread) {
            // remove takes this thread's pending collections, so a second call reports only what
            // was added after the first.
            drl = modificheAltroThread.remove(ct);
            if (drl == null) {
                drl = new DataRefreshedList();
            }
            // Trains and families are read with get, not removed, so they stay for this thread's
            // save and are reported again on every later call. Example: after reports of A and
            // then B, the second call notifies trains {A, B}.
            drl.treniModificati = unione(drl.treniModificati, treniModificatiAltroThread.get(ct));
            drl.famiglieModificate = unione(drl.famiglieModificate, famiglieModificateAltroThread.get(ct));
        }
        // Listeners are notified outside the lock.
        notificaListeners(drl);
    }

    public void corridoiModificati(Set<Integer> corridoi) {
        DataRefreshedList drl = new DataRefreshedList();
        // A copy of the set is sent; a null argument throws here.
        drl.corridoiModificati = new HashSet<>(corridoi);
        notificaListeners(drl);
    }

    @Override
    public void datiComuniModificati(boolean cambioVersione) {
        DataRefreshedList drl = new DataRefreshedList();
        drl.datiComuniModificati = true;
        notificaListeners(drl);
        // Unlike infrastrutturaModificata, this also refreshes the save buttons.
        aggiornaBottoniSalva();
    }

    @Override
    public void infrastrutturaModificata() {
        DataRefreshedList drl = new DataRefreshedList();
        drl.infrastrutturaModificata = true;
        notificaListeners(drl);
    }

    @Override
    public void notificaSalvataggio() {
        aggiornaBottoniSalva();
    }

    @Override
    public void matriciStazioneModificata(int idStazione) {
        // The station ID isn't kept; the single flag is enough to make isInfrastrutturaModificata
        // true.
        matriciStazioneModificate = true;
        infrastrutturaModificata();
    }

    @Override
    public boolean isGestoreInUso(int idGestore) {
        try {
            return con.isGestoreInUso(idGestore);
        } catch (SQLException ex) {
            // Failures are logged to "mainLogger" before the cautious answer below.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            // Unknown counts as in use, so the operator is not removed.
            return true;
        }
    }

    /**
     * Un'altra connessione ha salvato i dati comuni (-1: salvataggio di questa interfaccia). Se
     * qui non ci sono modifiche in sospeso, tutti i dati vengono riletti.
     */
    public void notificaDatiComuni(long timestampVersioneDatiComuni) {
        // The check, the reload and the notification all run on the graphics thread, where
        // listeners are called too.
        eseguiInGrafica(() -> {
            if (timestampVersioneDatiComuni != -1) {
                // Reload only if con reports the stored version as changed and nothing is pending
                // in any of the three areas; otherwise the remote save is ignored and local edits
                // stay.
                if (!con.datiComuniModificati(timestampVersioneDatiComuni) || isDatiComuniModificati()
                        || isInfrastrutturaModificata() || isOrarioModificato()) {
                    return;
                }
                caricaDati();
                // The undo queue is emptied after the reload, so no earlier action is applied to
                // the new data.
                azioniManager.svuotaCoda();
            }
            // With -1 the reload is skipped: after its own save this instance only tells listeners
            // that everything changed.
            DataRefreshedList drl = tuttoModificato();
            drl.datiComuniModificati = true;
            // Infrastructure is flagged only for a remote save, where caricaDati also reread it.
            drl.infrastrutturaModificata = timestampVersioneDatiComuni != -1;
            notificaListeners(drl);
        });
    }

    /**
     * Un'altra connessione ha salvato l'infrastruttura dello scenario: se qui non ci sono modifiche
     * in sospeso, infrastruttura e orario vengono riletti.
     */
    protected void notificaInfrastruttura(long timestampVersioneInfrastruttura) {
        eseguiInGrafica(() -> {
            // Pending common-data edits don't block this reload; only infrastructure or timetable
            // edits do.
            if (!con.infrastrutturaModificata(timestampVersioneInfrastruttura) || isInfrastrutturaModificata() || isOrarioModificato()) {
                return;
            }
            persistenzaInfrastruttura.caricaDatiInfrastruttura();
            azioniManager.svuotaCoda();
            DataRefreshedList drl = tuttoModificato();
            drl.infrastrutturaModificata = true;
            notificaListeners(drl);
        });
    }

    /**
     * Un'altra connessione ha salvato l'orario dello scenario: se qui non ci sono modifiche in
     * sospeso, l'orario viene riletto.
     */
    protected void notificaOrario() {
        eseguiInGrafica(() -> {
            // There is no version check here: any call reloads unless infrastructure or timetable
            // edits are pending.
            if (isInfrastrutturaModificata() || isOrarioModificato()) {
                return;
            }
            persistenzaOrario.caricaDatiOrario();
            azioniManager.svuotaCoda();
            notificaListeners(tuttoModificato());
        });
    }

    private DataRefreshedList tuttoModificato() {
        DataRefreshedList drl = new DataRefreshedList();
        // Each set is a copy of the current keys, so listeners refresh every loaded item.
        drl.treniModificati = new HashSet<>(mapTreni.keySet());
        drl.famiglieModificate = new HashSet<>(mapFamiglie.keySet());
        drl.collezioniModificate = new HashSet<>(mapCollezioni.keySet());
        drl.gruppiCollezioniModificati = new HashSet<>(mapGruppiCollezioni.keySet());
        drl.serviziModificati = new HashSet<>(mapPeriodicitaServizi.keySet());
        drl.corridoiModificati = new HashSet<>(mapCorridoi.keySet());
        // Rolling stock is held as objects, so their IDs are collected one by one.
        Set<Integer> r = new HashSet<>();
        for (DatiRotabile dr : setRotabili) {
            r.add(dr.getID());
        }
        drl.rotabiliModificati = r;
        return drl;
    }

    protected void notificaTreniInModificaRemota(Set<Integer> treniRemoti) {
        eseguiInGrafica(() -> {
            for (int idT : treniRemoti) {
                // Train IDs not known here are skipped, and each lookup scans every key of
                // mapTreni.
                IDTreno idTreno = getTrenoEsistente(idT);
                if (idTreno != null) {
                    treniInModificaRemota.add(idTreno);
                }
            }
            DataRefreshedList drl = new DataRefreshedList();
            drl.treniInModificaRemota = true;
            notificaListeners(drl);
        });
    }

    protected void notificaFamiglieInModificaRemota(Set<Integer> famiglieRemote) {
        eseguiInGrafica(() -> {
            // Family IDs are added without checking mapFamiglie.
            famiglieInModificaRemota.addAll(famiglieRemote);
            DataRefreshedList drl = new DataRefreshedList();
            drl.famiglieInModificaRemota = true;
            notificaListeners(drl);
        });
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="stato">
    @Override
    public boolean isDatiComuniModificati() {
        // Without this, the chain below would dereference tables that were never loaded.
        if (tipiCodice == null) {
            return false;
        }
        return tipiCodice.isDatiModificati() || tipiDiLocalita.isDatiModificati() || stationLoadFactor.isDatiModificati()
                || tipiDiArco.isDatiModificati() || datiGestori.isDatiModificati() || categorieTreni.isDatiModificati()
                || ranghi.isDatiModificati() || sistemiTrazione.isDatiModificati() || partiComposizione.isDatiModificati()
                || composizioni.isDatiModificati();
    }

    @Override
    public boolean isInfrastrutturaModificata() {
        // In a locked scenario corridors are saved on their own, through salvaCorridoi.
        return !localitaModificate.isEmpty() || !archiModificati.isEmpty() || !binariModificati.isEmpty()
                || !marciapiediModificati.isEmpty() || matriciStazioneModificate
                || (isEditabile() && !corridoiModificati.isEmpty())
                || (linee != null && linee.isDatiModificati());
    }

    @Override
    public boolean isOrarioModificato() {
        // Only the timetable's own sets and flags are checked. Infrastructure isn't included,
        // though salvaDatiComuniEOrario adds it.
        return !treniModificati.isEmpty() || !percorsiTreniModificati.isEmpty() || !treniDaEliminare.isEmpty()
                || !famiglieModificate.isEmpty() || !percorsiFamiglieModificate.isEmpty() || !famiglieDaEliminare.isEmpty()
                || !periodicitaModificate.isEmpty() || !collezioniModificate.isEmpty() || !gruppiCollezioniModificati.isEmpty()
                || !corrispondenzeModificate.isEmpty() || !festivitaNazionaliModificate.isEmpty() || !rotabiliModificati.isEmpty()
                || !permessiStazioneModificati.isEmpty() || tdsMinimiModificati || perditempiStazioneModificati || oreDiPuntaModificate;
    }

    @Override
    public boolean isEditabile() {
        return datiScenario.editabile;
    }

    @Override
    public void bloccaScenario() {
        // The database must already show the new state. On a mismatch the IllegalStateException
        // leaves editabile and the buttons unchanged.
        verificaBloccoScenario(true);
        datiScenario.editabile = false;
        aggiornaBottoniSalva();
    }

    @Override
    public void sbloccaScenario() {
        verificaBloccoScenario(false);
        datiScenario.editabile = true;
        aggiornaBottoniSalva();
    }

    /**
     * Il blocco va prima scritto sul database: qui si verifica che lo stato salvato sia quello
     * atteso.
     */
    private void verificaBloccoScenario(boolean bloccato) {
        // A missing scenario row also counts as a mismatch, and SQL errors are wrapped in
        // IllegalStateException too.
        try (PreparedStatement pstmt = connessione.prepareStatement("SELECT \"BloccoEditing\" FROM \"tblScenario\" WHERE \"IDScenario\"=?")) {
            pstmt.setInt(1, datiScenario.idScenario);
            try (ResultSet res = pstmt.executeQuery()) {
                if (!res.next() || res.getBoolean(1) != bloccato) {
                    throw new IllegalStateException("Scenario lock state in database is not " + (bloccato ? "locked" : "unlocked"));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String hashCodeScenario() {
        return datiScenario.hashCodeScenario;
    }

    @Override
    public int getIDScenario() {
        return datiScenario.idScenario;
    }

    @Override
    public String getAutore() {
        return autore;
    }

    @Override
    public int getVersioneOrarioCorrente() {
        // Asked of con on every call, not kept here.
        return con.getIdVersioneOrarioCorrente();
    }

    @Override
    public Set<IDTreno> getTreniInModificaRemota() {
        // Read-only views of the live sets, so later additions show through.
        return Collections.unmodifiableSet(treniInModificaRemota);
    }

    @Override
    public Set<Integer> getFamiglieInModificaRemota() {
        return Collections.unmodifiableSet(famiglieInModificaRemota);
    }

    @Override
    public boolean isTrenoEsistente(IDTreno idTrenoLogico) {
        // A train marked for deletion counts as gone although its entry is still in mapTreni.
        return mapTreni.containsKey(idTrenoLogico) && !treniDaEliminare.contains(idTrenoLogico);
    }

    @Override
    public IDTreno getTrenoEsistente(int idTreno) {
        // Linear scan of the keys that returns the first one with that integer ID, or null when
        // none matches.
        for (IDTreno idT : mapTreni.keySet()) {
            if (idT.getIDTreno() == idTreno) {
                return idT;
            }
        }
        return null;
    }

    @Override
    public boolean isFamigliaEsistente(Integer idFamiglia) {
        return mapFamiglie.containsKey(idFamiglia) && !famiglieDaEliminare.contains(idFamiglia);
    }

    @Override
    public InterfacciaFile getInterfacciaFile(File file, boolean readOnly) {
        if (file == null) {
            return null;
        }
        if (readOnly) {
            // Reading only needs a readable file.
            if (!file.canRead()) {
                return null;
            }
        } else {
            // For writing, an existing file must be writable and a new one needs a writable parent
            // folder. Example: a new file in a folder without write permission gives null, as does
            // a path with no parent.
            File cartella = file.getAbsoluteFile().getParentFile();
            if (file.exists() ? !file.canWrite() : (cartella == null || !cartella.canWrite())) {
                return null;
            }
        }
        return new InterfacciaFile(file, this, readOnly);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="sezioni">
    @Override
    public DatiComuni getDatiComuni() {
        return datiComuni;
    }

    @Override
    public DatiScenario getDatiScenario() {
        return datiScenario;
    }

    @Override
    public Infrastruttura getInfrastruttura() {
        return infrastruttura;
    }

    @Override
    public Treni getTreni() {
        return treni;
    }

    @Override
    public Famiglie getFamiglie() {
        return famiglie;
    }

    @Override
    public Periodicita getPeriodicita() {
        return periodicita;
    }

    @Override
    public Viste getViste() {
        return viste;
    }

    @Override
    public Rotabili getRotabili() {
        return rotabili;
    }

    @Override
    public Manovre getManovre() {
        return manovre;
    }

    @Override
    public Versioni getVersioni() {
        return versioni;
    }

    @Override
    public Perditempi getPerditempi() {
        return perditempi;
    }

    @Override
    public Permessi getPermessi() {
        return permessi;
    }

    @Override
    public NumeriTrenoHelper getNumeriTrenoHelper() {
        return numeriTrenoHelper;
    }

    @Override
    public AzioniManager getAzioniManager() {
        return azioniManager;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="nuovi ID">
    /**
     * Gli ID vengono dalle sequenze del database; un errore di lettura interrompe l'operazione.
     */
    private interface LetturaID {
        /**
         * Lets methods of con that throw SQLException be passed as method references.
         */
        int leggi() throws SQLException;
    }

    private static int nuovoID(LetturaID lettura) {
        // The SQLException becomes an unchecked IllegalStateException, so callers need no handling
        // and the current operation stops.
        try {
            return lettura.leggi();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot get a new ID from the database", ex);
        }
    }

    private static void precarica(LetturaID lettura) {
        // The result is discarded; the lambdas below return 0 only to fit LetturaID.
        nuovoID(lettura);
    }

    @Override
    public int getNuovoIDArco() {
        // Each getter reads the next value of its own sequence through con.
        return nuovoID(con::getNuovoIDArco);
    }

    @Override
    public int getNuovoIDBinario() {
        // Tracks use con's station-track method.
        return nuovoID(con::getNuovoIDBinarioStazione);
    }

    @Override
    public int getNuovoIDCategoria() {
        return nuovoID(con::getNuovoIDCategoria);
    }

    @Override
    public int getNuovoIDCollezione() {
        return nuovoID(con::getNuovoIDCollezione);
    }

    @Override
    public int getNuovoIDGruppoCollezioni() {
        return nuovoID(con::getNuovoIDGruppoCollezioni);
    }

    @Override
    public int getNuovoIDComposizione() {
        return nuovoID(con::getNuovoIDComposizione);
    }

    @Override
    public int getNuovoIDCorridoio() {
        return nuovoID(con::getNuovoIDCorridoio);
    }

    @Override
    public int getNuovoIDCorrispondenza() {
        return nuovoID(con::getNuovoIDCorrispondenza);
    }

    @Override
    public int getNuovoIDFamiglia() {
        return nuovoID(con::getNuovoIDFamiglia);
    }

    @Override
    public int getNuovoIDGestore() {
        return nuovoID(con::getNuovoIDGestore);
    }

    @Override
    public int getNuovoIDLinea() {
        return nuovoID(con::getNuovoIDLinea);
    }

    @Override
    public int getNuovoIDLocalita() {
        return nuovoID(con::getNuovoIDLocalita);
    }

    @Override
    public int getNuovoIDMarciapiede() {
        return nuovoID(con::getNuovoIDMarciapiede);
    }

    @Override
    public int getNuovoIDParteComposizione() {
        return nuovoID(con::getNuovoIDParteComposizione);
    }

    @Override
    public int getNuovoIDPeriodicitaServizio() {
        return nuovoID(con::getNuovoIDPeriodicitaServizio);
    }

    @Override
    public int getNuovoIDRango() {
        return nuovoID(con::getNuovoIDRango);
    }

    @Override
    public int getNuovoIDSistemaTrazione() {
        return nuovoID(con::getNuovoIDSistemaTrazione);
    }

    @Override
    public int getNuovoIDRotabile() {
        return nuovoID(con::getNuovoIDRotabile);
    }

    @Override
    public int getNuovoIDTipoArco() {
        return nuovoID(con::getNuovoIDTipoArco);
    }

    @Override
    public int getNuovoIDTipoCodice() {
        return nuovoID(con::getNuovoIDTipoCodice);
    }

    @Override
    public int getNuovoIDTipoLocalita() {
        return nuovoID(con::getNuovoIDTipoLocalita);
    }

    @Override
    public int getNuovoIDTreno() {
        return nuovoID(con::getNuovoIDTreno);
    }

    @Override
    public int getNuovoIDStationLoadFactor() {
        return nuovoID(con::getNuovoIDStationLoadFactor);
    }

    @Override
    public void precaricaIDComposizioni(int numero) {
        // Each precarica method hands numero to con's matching method; a failure surfaces as
        // IllegalStateException, as in the getters.
        precarica(() -> { con.precaricaIDComposizioni(numero); return 0; });
    }

    @Override
    public void precaricaIDPartiComposizione(int numero) {
        precarica(() -> { con.precaricaIDPartiComposizione(numero); return 0; });
    }

    @Override
    public void precaricaIDRotabili(int numero) {
        precarica(() -> { con.precaricaIDRotabili(numero); return 0; });
    }

    @Override
    public void precaricaIDLinee(int numero) {
        precarica(() -> { con.precaricaIDLinee(numero); return 0; });
    }

    @Override
    public void precaricaIDArchi(int numero) {
        precarica(() -> { con.precaricaIDArchi(numero); return 0; });
    }

    @Override
    public void precaricaIDBinari(int numero) {
        // Tracks again map to con's station-track method.
        precarica(() -> { con.precaricaIDBinariStazione(numero); return 0; });
    }

    @Override
    public void precaricaIDLocalita(int numero) {
        precarica(() -> { con.precaricaIDLocalita(numero); return 0; });
    }

    @Override
    public void precaricaIDTreni(int numero) {
        precarica(() -> { con.precaricaIDTreni(numero); return 0; });
    }

    @Override
    public void precaricaIDCorrispondenze(int numero) {
        precarica(() -> { con.precaricaIDCorrispondenze(numero); return 0; });
    }
    //</editor-fold>
}
