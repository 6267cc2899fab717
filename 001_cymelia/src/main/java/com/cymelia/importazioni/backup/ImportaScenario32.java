/*
 * Rebuilds a scenario saved as an XML backup inside the scenario that is already open, one tag at
 * a time, as a SAX-style parser calls startElement and endElement. Section start tags raise is*
 * flags or create marker collections. Item start tags create a holder in a current-object field,
 * child tags such as nomi fill it, and the item's end tag commits it, either by matching an
 * existing item by mandatory-type name or UUID or by creating a new one. Commits record old backup
 * id to new object or id in conversione* maps that later sections read, so the stream must present
 * code types before the items named with them and trains before connections and manoeuvres. Nine
 * constructor booleans choose which parts are imported. Simulation files and areas are only
 * buffered while parsing and are written by terminaSalvataggio afterwards.
 */
package com.cymelia.importazioni.backup;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.backup.struct.DatiCategoriaTrenoImport;
import com.cymelia.importazioni.backup.struct.DatiComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiGestoreImport;
import com.cymelia.importazioni.backup.struct.DatiParteComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiRangoImport;
import com.cymelia.importazioni.backup.struct.DatiSistemaTrazioneImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiArcoImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiLocalitaImport;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiAllungamentoPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioComposizioneFamiglia;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCapacitaDeposito;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCorrezioneCircolatoBinario;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiFamigliaPercorsoArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiModelloManovra;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.DatiTipiDiCarico;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiVincoliFamiglie;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import java.awt.Color;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.xml.sax.Attributes;

/**
 * Imports one scenario backup into the running scenario. The is* flags record which sections have
 * already been imported, and the conversione* maps translate ids read from the backup into the ids
 * or objects created in the target scenario.
 * <p>
 * Reads a scenario element from the import stream, consolidates the station load factor
 * conversions, and writes the simulation files and areas with their locations and polygons
 * to the database.
 */
public class ImportaScenario32 implements ImportaScenario {

    /**
     * Database access for the rows written directly rather than through the timetable model: load
     * types, manoeuvre models, depot capacities, circulation corrections, lengthening types, and
     * the simulation files and areas written by terminaSalvataggio.
     */
    private DBConnector con;
    /**
     * Target timetable model. Most lookups and creations go through it, and its precarica* calls
     * reserve ids whenever a section tag announces a count attribute.
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;

    //oggetti che contengono i dati
    private DatiScenario datiScenarioCorrente;

    //flag dei dati gia' importati
    private boolean isRanghi;
    /**
     * A flag is raised by its section's start tag. Where endElement lowers it again, tags of that
     * name met outside the section are ignored.
     */
    private boolean isSistemiTrazione;
    private boolean isLinee;
    private boolean isDepositi;
    private boolean isCapacitaDepositi;
    private boolean isCorridoi;
    private boolean isLayoutStazione;
    private boolean isZoneSim;
    private boolean isSetSim;
    private boolean isTipiDiCarico;
    private boolean isComposizioni;
    private boolean isPartiComposizione;
    private boolean isRotabili;
    private boolean isCollezioni;
    private boolean isGruppiCollezioni;
    private boolean isFestivitaNazionali;
    private boolean isDatiPeriodicitaServizio;
    private boolean isOreDiPunta;
    private boolean isTDSMinimi;
    private boolean isModelliManovra;
    private boolean isTipiAllungamento;
    private boolean isFamiglie;
    private boolean isTreni;
    private boolean isTreniCorrispondenti;

        //oggetti che contengono i dati
    private DatiScenario datiScenario;

    // Set di DatiTipoCodice
    private Set<DatiTipoCodice> setTipiCodice;
    /**
     * Converted code type that is flagged mandatory; if several are mandatory, the last one read
     * wins. It keys the mandatory-name matching of localities, edges, ranks and traction systems
     * and names new items, so it stays null until the tipiCodice section has been read.
     */
    private IDatiTipoCodice tipoCodiceObbligatorio = null;

    // Dati rango
    private DatiRangoImport datiRango;

    // Dati sistemaTrazione
    private DatiSistemaTrazioneImport datiSistemaTrazione;

    // Dati gestore
    private DatiGestoreImport datiGestore;
    /**
     * Target operator registry, non-null only while the gestori section is open; it gates both
     * gestore tags and the operator's nomi tags.
     */
    private IDatiGestori datiGestori;

    // Dati parte di composizione
    private DatiParteComposizioneImport datiParteComposizione;

    // Dati tipi di localita
    private Set<DatiTipoDiLocalita> tipiDiLocalita;
    /**
     * Holder for the locality type being read, committed at the tipolocalita end tag.
     */
    private DatiTipoDiLocalitaImport datiTipoDiLocalita;
    /**
     * Marker that enables stationLoadFactor tags while the listaStationLoadFactor section is open.
     */
    private Set<DatiStationLoadFactor> setDatiStationLoadFactor;


    // Dati loc
    private Set<DatiLocalita> setLocalitaDaAggiungere;
    /**
     * Circulation corrections waiting for their locality's new id, keyed by the queued
     * DatiLocalita object itself rather than by an id.
     */
    private Map<DatiLocalita, DatiCorrezioneCircolatoLocalita> mapCorrezioniCircolatoLoc;
    /**
     * Locality being read between its loc start and end tags; child nomi and correction tags
     * attach to it.
     */
    private DatiLocalita datiLocalita;
    /**
     * Correction read inside the current loc; it is reset at every loc end tag so it cannot leak
     * into the next locality.
     */
    private DatiCorrezioneCircolatoLocalita datiCorrezioneCircolatoLocalita;

    // Dati tipi di arco
    private Set<DatiTipoDiArco> tipiDiArco;
    private DatiTipoDiArcoImport datiTipoDiArco;


    // Dati archi
    private Set<DatiArco> setArchiDaAggiungere;
    /**
     * Edge being read. It is set to null when any of its type, operator or end localities fails to
     * convert, so its nomi tags and its end tag are then skipped.
     */
    private DatiArco datiArco;

    // Dati di una linea
    private IDatiLinea datiLinea;
    /**
     * Edges listed under the current line; an entry is kept only when its edge converted to a
     * non-zero id.
     */
    private LinkedList<DatiArcoLineaBackup> datiArchiLinea;
    /**
     * Progressive-kilometre changes of the current line, handed to the infrastructure when the
     * linea tag ends.
     */
    private LinkedList<DatiLineaProgressive> datiProgressiveLinea;

    // Dati layout stazione
    private Integer localitaBaseDeposito;
    /**
     * Corridor being read; created only when the corridoio tag carries a positive id, a name and a
     * UUID, and committed at its end tag.
     */
    private DatiCorridoio datiCorridoio;
    /**
     * Locality whose station layout is being rebuilt. It is non-null only for localities created
     * by this import, so tracks, platforms, side assignments, routes and matrices are built only
     * for them.
     */
    private DatiLocalita layoutStazioneLoc;
    /**
     * Id of a locality that already existed in the target. Its tracks are not created; backup
     * track ids are matched by name to the tracks it already has.
     */
    private Integer layoutStazioneEsistente;
    /**
     * Tracks of the new station waiting for creation, added at each datibinario end tag.
     */
    private Set<DatiBinario> binariStazione;
    private Set<DatiMarciapiede> marciapiediStazione;
    private Set<DatiItinerarioDrittaStazione> itinerariStazione;
    private Set<DatiItinerarioDrittaBivio> itinerariBivio;
    /**
     * Edge-side assignments of the current new station, adjusted for junction routes before they
     * are written.
     */
    private Set<DatiArcoLocalita> setDatiArcoLocalita;
    private DatiBinario datiBinario;
    /**
     * Backup id of the track being matched inside an existing station, between its datibinario
     * start and end tags.
     */
    private Integer idBinarioEsistente;
    /**
     * Track-choice rows of the current station, with the track still holding its backup id until
     * they are written in priority order.
     */
    private LinkedList<DatiMatriceStazione> listaMatriceStazione;

    // Poligoni e zone simulazione
    private Integer idFileSimulazione;
    /**
     * Temporary negative key of the simulation area being read, in the same key space as
     * idFileSimulazione.
     */
    private Integer idAreaSimulazione;
    private LinkedList<Posizione> poligonoFileSim;
    private LinkedList<Posizione> poligonoAreaSim;
    /**
     * Id of the last collection group created; collezioneInGruppo tags add converted collections
     * to it.
     */
    private Integer idGruppoCollezioni;

    // Composizioni
    private DatiComposizioneImport datiComposizione;

    // Periodicita
    private DatiPeriodicitaServizio datiPeriodicitaServizio;

    // Categorie treni e tipi di allungamento
    private Set<DatiCategoriaTreno> setClassificaTreni;
    private DatiCategoriaTrenoImport datiCategoriaTreno;
    private DatiTipoAllungamento datiTipoAllungamento;
    private DatiAllungamentoPercorso datiAllungamentoPercorso;

    // Famiglie e treni
    private Integer idFamigliaTreni;
    /**
     * Periodicity rows of the current family, each carrying the family id, handed over together at
     * the famiglia end tag.
     */
    private LinkedList<DatiPeriodicitaFamiglia> listaDatiPeriodicitaFamiglia;
    /**
     * Stops of the current family. It is set to null when an edge row does not match the last
     * stop, which makes the end tag delete the family.
     */
    private LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia;
    private List<IDatiCambioComposizioneFamiglia> cambiComposizioneFamiglia;
    /**
     * Symmetry progressives parsed from the family's comma list and applied one by one at the
     * famiglia end tag.
     */
    private List<Integer> progressiveSimmetriaFamiglia;
    /**
     * Stops of the single train being read. It is set to null when an edge row does not match the
     * last stop, and a null or single-stop route makes the end tag delete the train.
     */
    private LinkedList<DatiPercorsoLocalita> percorsoTreno;
    private LinkedList<DatiPeriodicitaTreno> cambiPeriodicitaTreno;
    private LinkedList<IDatiCambioComposizioneTreno> cambiComposizioneTreno;
    private LinkedList<DatiCambioNumero> cambiNumeroTreno;
    private HashSet<DatiVincoliFamiglie> vincoliFamiglie;
    /**
     * Train the current datitreno applies to: either a newly created single train or a member of a
     * converted family. Null skips every child tag of that train.
     */
    private IDTreno idTreno;

    // treni Corrispondenti
    private DatiTrenoCorrispondente datiTrenoCorrispondente;


    /**
     * Manoeuvres buffered until the trenicorrispondenti section ends, when their connection ids
     * are passed through conversioneCorrispondenze.
     */
    private Set<DatiManovra> setManovre;

    /*--variabili di supporto---------------------------------------*/
    private Map<Integer, Map<Integer, DatiBinario>> cacheBinariStazioneEsistenti;

    /**
     * Old backup ids mapped to target objects or ids. They are filled as sections commit and read
     * by later sections, so a reference to an id that was never converted yields null.
     */
    private Map<Integer, IDatiTipoCodice> conversioneTipiCodice;
    private Map<Integer, IDatiRango> conversioneRanghi;
    private Map<Integer, IDatiGestore> conversioneGestori;
    private Map<Integer, IDatiTipoDiLocalita> conversioneTipiDiLocalita;
    private Map<Integer, IDatiStationLoadFactor> conversioneStationLoadFactor;
    /**
     * Backup locality id to target DatiLocalita, whether matched by name or newly created; callers
     * read .idLocalita from the value.
     */
    private Map<Integer, DatiLocalita> conversioneLocalita;
    private Map<Integer, IDatiTipoDiArco> conversioneTipiDiArco;
    /**
     * Backup edge id to target edge id; several handlers throw a RuntimeException naming the id
     * when a lookup here returns null.
     */
    private Map<Integer, Integer> conversioneArchi;
    private Map<Integer,Integer> conversioneLinee;
    /**
     * Backup track id to target track id, filled when a new station's tracks are created or an
     * existing station's track is matched by name.
     */
    private Map<Integer,Integer> conversioneBinari;
    private Map<Integer,Integer> conversioneMarciapiedi;
    /**
     * Backup collection id to target id; backup id 0 is mapped to 0 without creating a collection.
     */
    private Map<Integer,Integer> conversioneCollezioni;
    private Map<Integer,IDatiParteComposizione> conversionePartiComposizione;
    private Map<Integer,IDatiComposizione> conversioneComposizione;
    private Map<Integer,Integer> conversioneTipiCarico;
    private Map<Integer,IDatiRotabile> conversioneRotabili;
    /**
     * Backup service id to target service id, including services that already existed under the
     * same description.
     */
    private Map<Integer,Integer> conversioneServizi;
    private Map<Integer,IDatiCategoriaTreno> conversioneCategoriaTreno;
    private Map<Integer,Integer> conversioneTipiAllungamento;
    private Map<Integer,Integer> conversioneFamiglie;
    /**
     * Backup train id to target IDTreno, used by manoeuvres and by the trains listed in
     * connections.
     */
    private Map<Integer,IDTreno> conversioneTreni;
    /**
     * Backup connection id to the id of the connection created at its trenocorrispondente tag.
     */
    private Map<Integer,Integer> conversioneCorrispondenze;
    /**
     * Symmetric shift per new family id, collected while families are read and applied only when
     * the treni section ends.
     */
    private Map<Integer,Integer> shiftSimmetricoFamiglie;

    /**
     * Ids of edges from the backup batch whose idLinea resolved to a converted line, recorded
     * after the batch has been added.
     */
    private HashSet<Integer> archiUsatiDaLinee;
    /**
     * New ids of localities created by this import; station layouts are rebuilt only for
     * localities in this set.
     */
    private HashSet<Integer> localitaNuove;

    /**
     * Source of temporary negative keys, shared by simulation files and simulation areas: the
     * first one read gets -1, the next -2, and so on, so the two kinds can never share a key.
     */
    private int tempIndex=-1;

    /**
     * Description per temporary file key; terminaSalvataggio creates one simulation file for each
     * entry.
     */
    private final HashMap<Integer, String> descrizioniFileSim = new HashMap<>();
    private final HashMap<Integer, String> descrizioniAreeSim = new HashMap<>();
    /**
     * UUID per temporary area key, possibly null, in which case terminaSalvataggio generates one.
     */
    private final HashMap<Integer, String> uuidAreeSim = new HashMap<>();
    //HashMap<numeroAssegnatoNelNuovoFile, listaVertici>
    private final HashMap<Integer, LinkedList<Posizione>> poligoniFileSim = new HashMap<>();
    private final HashMap<Integer, LinkedList<Posizione>> poligoniAreeSim = new HashMap<>();

    /**
     * Temporary file key to backup locality ids. The ids are translated through
     * conversioneLocalita only in terminaSalvataggio, once every locality has been converted.
     */
    private final Map<Integer, Set<Integer>> fileSimDaScrivere = new HashMap<>();
    /**
     * Same as fileSimDaScrivere, for simulation areas.
     */
    private final Map<Integer, Set<Integer>> areaSimDaScrivere = new HashMap<>();


    //parti dello scenario da importare
    private boolean infrastrutturaBase;
    private boolean layoutStazione;
    private boolean corridoi;
    private boolean rotabili;
    private boolean periodicita;
    private boolean tempiTreni;
    private boolean treni;
    private boolean manovre;
    private boolean areeSim;
    
    /**
     * Leaves the collaborators and the conversion maps null; only the fields with initializers
     * (the simulation maps) exist after this constructor.
     */
    protected ImportaScenario32() {
        
    }
    
    /**
     * Stores the collaborators and the part selection, takes the target scenario from tb, and
     * creates the empty conversion maps. shiftSimmetricoFamiglie and the per-section collections
     * are created later by their own section tags.
     */
    protected ImportaScenario32(final DBConnector con,
                                    final InterfacciaOrario interfacciaOrario,
                                    final TrenoBase tb,
                                    final boolean infrastrutturaBase,
                                    final boolean layoutStazione,
                                    final boolean corridoi,
                                    final boolean rotabili,
                                    final boolean periodicita,
                                    final boolean tempiTreni,
                                    final boolean treni,
                                    final boolean manovre,
                                    final boolean areeSim) {
        this.con = con;
        this.interfacciaOrario=interfacciaOrario;
        this.trenoBase = tb;
        // tb.datiScenario must already be set, since its start date and durata drive every date
        // shift during the import.
        datiScenarioCorrente = tb.datiScenario;
        this.infrastrutturaBase=infrastrutturaBase;
        this.layoutStazione=layoutStazione;
        this.corridoi=corridoi;
        this.rotabili=rotabili;
        this.periodicita=periodicita;
        this.tempiTreni=tempiTreni;
        this.treni=treni;
        this.manovre=manovre;
        this.areeSim=areeSim;
        archiUsatiDaLinee=new HashSet<>();
        localitaNuove=new HashSet<>();
        
        //setto tutti i flag su NO
        isRanghi=false;
        isSistemiTrazione=false;
        isLinee=false;
        isCapacitaDepositi=false;
        isDepositi=false;
        isLayoutStazione=false;
        isZoneSim=false;
        isCollezioni=false;
        isGruppiCollezioni=false;
        isComposizioni=false;
        isTipiDiCarico=false;
        isRotabili=false;
        isFestivitaNazionali=false;
        isDatiPeriodicitaServizio=false;
        isTipiAllungamento=false;
        isTDSMinimi=false;
        isModelliManovra=false;
        isFamiglie=false;
        isTreniCorrispondenti=false;

        //setto tutte le mappe per riconvertire i dati nei nuovi ID
        cacheBinariStazioneEsistenti=new HashMap<>();
        // setManovre, shiftSimmetricoFamiglie and the holders stay null until their section tags
        // create them.
        conversioneTipiCodice = new HashMap<>();
        conversioneRanghi = new HashMap<>();
        conversioneGestori = new HashMap<>();
        conversioneTipiDiLocalita = new HashMap<>();
        conversioneStationLoadFactor=new HashMap<>();
        conversioneLocalita = new HashMap<>();
        conversioneTipiDiArco = new HashMap<>();
        conversioneArchi = new HashMap<>();
        conversioneLinee = new HashMap<>();
        conversioneBinari = new HashMap<>();
        conversioneMarciapiedi = new HashMap<>();
        conversioneCollezioni = new HashMap<>();
        conversionePartiComposizione=new HashMap<>();
        conversioneComposizione=new HashMap<>();
        conversioneTipiCarico=new HashMap<>();
        conversioneRotabili=new HashMap<>();
        conversioneServizi=new HashMap<>();
        conversioneCategoriaTreno=new HashMap<>();
        conversioneTipiAllungamento=new HashMap<>();
        conversioneFamiglie=new HashMap<>();
        conversioneTreni=new HashMap<>();
        conversioneCorrispondenze=new HashMap<>();


    }

    /**
     * Dispatches one start tag by testing its name against guards on the part flags, section flags
     * and current-object fields. Several handlers share a tag name (nomi, arco, loc, poligono,
     * percorsoarco, percorsolocalita, cambiocomposizione), and which one fires depends on which
     * holder is non-null at that moment. Handlers do not return early, so every guard is evaluated
     * for every tag, and the phases are laid out from the last in the stream to the first.
     */
    @Override
    public void startElement(String name, Attributes attr) {
        // Permission, timetable-constraint and duplicate-number exceptions end processing of the
        // current tag silently; a missing train set shows a dialog and is logged. Other
        // exceptions, including the NullPointerException and RuntimeException thrown for
        // unconverted edges, leave this method to the caller.
        try {
            // Inizio FASE 4 (TRENI CORRISPONDENTI)
            if (manovre) {
                // Manoeuvre inside a connection. It takes the new id of the connection currently
                // being read rather than a backup id.
                if (datiTrenoCorrispondente != null && name.equals("manovra")) {
                    // Import manovra
                    Integer oraPartenza = null;
                    Integer deltaInizio = null;
                    Integer idT = null;
                    Integer passaggio = null;
                    Boolean arrivo = null;
                    DatiManovra dm = new DatiManovra();
                    dm.idCorrispondenza = datiTrenoCorrispondente.getIDCorrispondenza();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLocalitaDeposito")) {
                            // The backup depot locality must already be converted; its new id is
                            // read from the mapped DatiLocalita.
                            dm.idLocalitaDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("arrivoDaDeposito")) {
                            dm.arrivoDaDeposito = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaInizioRispettoTreno")) {
                            deltaInizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("trenoPassaggioArrivo")) {
                            arrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tdsMinimo")) {
                            dm.tdsMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("durataManovra")) {
                            dm.durataManovra = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dm.idComposizione = conversioneComposizione.get(Integer.parseInt(attr.getValue(i))).getID();
                        }
                        // idRotabili is a comma list such as "3, 7"; each item is trimmed and
                        // turned into the id of the converted rolling stock.
                        if (attr.getQName(i).equals("idRotabili")) {
                            dm.idRotabili = new LinkedList<>();
                            for (String s : attr.getValue(i).split(",")) {
                                dm.idRotabili.add(conversioneRotabili.get(Integer.parseInt(s.trim())).getID());
                            }
                        }
                    }
                    // A fixed departure time takes precedence. Without one, the manoeuvre is
                    // placed relative to a passage of a converted train, using the delta, train,
                    // passage and direction attributes read above.
                    if (oraPartenza != null) {
                        dm.setOrariFissi(oraPartenza);
                    } else {
                        dm.setDeltaInizio(deltaInizio, conversioneTreni.get(idT), passaggio, arrivo);
                    }
                    setManovre.add(dm);
                }
                // Arriving train of the connection. The state defaults to IN_ARRIVO, but an
                // inArrivo attribute overrides it; an unconverted train id is stored as null.
                if (datiTrenoCorrispondente != null && name.equals("idTreniInArrivo")) {
                    IDTreno idT = null;
                    int passaggio = 0;
                    boolean inArrivo = true;
                    boolean corrispondenzaPasseggeri = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = conversioneTreni.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("inArrivo")) {
                            inArrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("corrispondenzaPasseggeri")) {
                            corrispondenzaPasseggeri = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    TrenoPassaggioCorrispondenza.Stato stato = inArrivo ? TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO : TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA;
                    datiTrenoCorrispondente.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(idT, passaggio, stato, corrispondenzaPasseggeri));
                }
                // Mirror of the arriving case, with the state defaulting to IN_PARTENZA unless
                // inArrivo says otherwise.
                if (datiTrenoCorrispondente != null && name.equals("idTreniInPartenza")) {

                    IDTreno idT = null;
                    int passaggio = 0;
                    boolean inArrivo = false;
                    boolean corrispondenzaPasseggeri = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTreno")) {
                            idT = conversioneTreni.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("inArrivo")) {
                            inArrivo = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("corrispondenzaPasseggeri")) {
                            corrispondenzaPasseggeri = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    TrenoPassaggioCorrispondenza.Stato stato = inArrivo ? TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO : TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA;
                    datiTrenoCorrispondente.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(idT, passaggio, stato, corrispondenzaPasseggeri));
                }
                // Creates the connection in the target right away so that its new id can be
                // recorded for the backup id and used by the following manovra tags.
                if (isTreniCorrispondenti && name.equals("trenocorrispondente")) {
                    datiTrenoCorrispondente = interfacciaOrario.getManovre().creaGiroTreni();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCorrispondenza")) {
                            conversioneCorrispondenze.put(Integer.parseInt(attr.getValue(i)), datiTrenoCorrispondente.getIDCorrispondenza());
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            datiTrenoCorrispondente.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("tempoMinimoInversione")) {
                            datiTrenoCorrispondente.tempoMinimoInversione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoMinimoProseguimento")) {
                            datiTrenoCorrispondente.tempoMinimoProseguimento = Integer.parseInt(attr.getValue(i));
                        }
                    }
                }
                // Opens the connections section: raises the flag, resets the manoeuvre buffer and
                // reserves ids for count connections when that attribute is present.
                if (name.equals("trenicorrispondenti")) {
                    isTreniCorrispondenti = true;
                    setManovre = new HashSet<>();
                    // Import Treni Corrispondenti
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            // The count is re-read by name, which gives the same value as the
                            // attribute found at index i.
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDCorrispondenze(count);
                        }
                    }
                }

            }
            // Fine FASE 4
            // Inizio FASE 3
            if (treni) {

                // Track placement for a member of a train family, at one passage. An unconverted
                // track gives a null id, which is passed on as it is.
                if (idTreno != null && !idTreno.isTrenoSingolo() && name.equals("piazzamentoSpecificoTreno")) {
                    Integer passaggioTreno = null;
                    Integer idBinario = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            passaggioTreno = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idBinario")) {
                            idBinario = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    if (passaggioTreno != null) {
                        try {
                            // An IllegalArgumentException is reported with the train number and
                            // the import goes on; a PiazzamentoException is ignored.
                            interfacciaOrario.getTreni().setPiazzamento(idTreno, passaggioTreno, idBinario);
                        } catch (IllegalArgumentException ex) {
                            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                            System.out.println(MessageFormat.format("Errore piazzamento treno {0} passaggio {1}, proseguo", numeroTreno, passaggioTreno));
                        } catch (PiazzamentoException e) {
                        }
                    }
                }

                // Periodicity change of a single train, collected and applied when datitreno ends.
                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("periodicitatreno")) {
                    DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
                    dpt.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dpt.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("bitmask")) {
                            String bitmask = attr.getValue(i);
                            // Days are counted over the current scenario: day x of the target maps
                            // to character x + differenzaDate of the backup bitmask.
                            dpt.occorrenze = new boolean[datiScenarioCorrente.durata];
                            //differenza tra data inizio scenario importato e data inizio scenario corrente
                            int differenzaDate = CalcoliDate.differenzaDate(datiScenario.dataInizio, datiScenarioCorrente.dataInizio);
                            for (int x = 0; x < datiScenarioCorrente.durata; x++) {
                                // The range test keeps x + differenzaDate inside the bitmask, so
                                // target days outside the backup's span become false instead of
                                // raising an index error.
                                if (x >= -differenzaDate && x < -differenzaDate + bitmask.length()) {
                                    //Caso generale
                                    dpt.occorrenze[x] = (bitmask.charAt(x + differenzaDate) == '1');
                                } else {
                                    dpt.occorrenze[x] = false;
                                }
                            }
                        }
                        if (attr.getQName(i).equals("idServizio")) {
                            dpt.idServizio = conversioneServizi.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    cambiPeriodicitaTreno.addLast(dpt);
                }

                // Composition change of the current train, whether single or family member. It is
                // kept only when daPassaggio is positive and the composition converted; rank and
                // measures may stay null. The change is applied when datitreno ends.
                if (idTreno != null && name.equals("cambiocomposizione")) {
                    int daPassaggio = -1;
                    IDatiComposizione dc = null;
                    IDatiRango dr = null;
                    Double pesoTrailer = null;
                    Double lunghezzaTrailer = null;
                    Double pesoTotale = null;
                    Double lunghezzaTotale = null;
                    Double velocitaMassima = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dc = conversioneComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            dr = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("pesoTrailer")) {
                            pesoTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTrailer")) {
                            lunghezzaTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("pesoTotale")) {
                            pesoTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTotale")) {
                            lunghezzaTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            velocitaMassima = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    if (daPassaggio > 0 && dc != null) {

                        IDatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(daPassaggio, null, dc, null, dr, pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
                        cambiComposizioneTreno.addLast(dcc);
                    }
                }

                // Number change of a single train; a number already used by another train is
                // suffixed when datitreno ends.
                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("cambionumero")) {
                    DatiCambioNumero dcn = new DatiCambioNumero();
                    dcn.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dcn.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("numero")) {
                            dcn.numero = attr.getValue(i);
                        }

                    }
                    cambiNumeroTreno.addLast(dcn);
                }

                // Edge row of a single train's route, attached to the stop with the same passage.
                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("percorsoarco")) {
                    DatiPercorsoArco dpa = new DatiPercorsoArco();
                    dpa.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dpa.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            Integer idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            // An unconverted edge prints its backup id and throws a
                            // NullPointerException, which the catch clauses here do not handle, so
                            // it leaves startElement.
                            if (idArco == null) {
                                System.out.println("Arco " + attr.getValue(i) + " inesistente");
                                throw new NullPointerException();
                            }
                            dpa.idArco = idArco;
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaMinimo")) {
                            dpa.tempoPercorrenzaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaAggiunto")) {
                            dpa.tempoPercorrenzaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaSupplementare")) {
                            dpa.tempoPercorrenzaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaUlteriore")) {
                            dpa.tempoPercorrenzaUlteriore = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazione")) {
                            dpa.setVelocitaImpostazione(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            dpa.setVelocitaMassima(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("serviceCode")) {
                            dpa.setServiceCode(attr.getValue(i));
                        }
                    }
                    // The edge row must follow the stop row with the same passage number; any
                    // mismatch discards the whole route, which makes the end tag delete the train.
                    if (percorsoTreno != null) {
                        DatiPercorsoLocalita dpl = percorsoTreno.getLast();
                        if (dpl.passaggio == dpa.passaggio) {
                            dpl.datiPercorsoArco = dpa;
                        } else {
                            percorsoTreno = null;

                        }
                    }
                }
                // Stop of a single train's route, appended in reading order. The locality must
                // already be converted.
                if (idTreno != null && idTreno.isTrenoSingolo() && name.equals("percorsolocalita")) {
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idTreno = idTreno;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dpl.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dpl.tipoPassaggio = TipoPassaggio.valueOf(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            dpl.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idBinarioPiazzamento")) {
                            dpl.idBinarioPiazzamento = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("oraArrivo")) {
                            dpl.oraArrivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            dpl.oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("arrivoPubblicato")) {
                            dpl.arrivoPubblicato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("partenzaPubblicata")) {
                            dpl.partenzaPubblicata = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMinimo")) {
                            dpl.tempoDiSostaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaAddizionale")) {
                            dpl.tempoDiSostaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaSupplementare")) {
                            dpl.tempoDiSostaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("orarioInterpolato")) {
                            dpl.orarioInterpolato = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    // The edge part is cleared here and filled by a following percorsoarco tag
                    // with the same passage.
                    dpl.datiPercorsoArco = null;
                    // Once the route has been discarded by a mismatched edge, later stops are
                    // dropped too.
                    if (percorsoTreno != null) {
                        percorsoTreno.addLast(dpl);
                    }

                }

                // Start of a train. trenoSingolo missing or anything but "true" parses as false
                // and makes the row a family member. Composition changes are collected for both
                // kinds of train.
                if (isTreni && name.equals("datitreno")) {
                    boolean isTrenoSingolo = Boolean.parseBoolean(attr.getValue("trenoSingolo"));
                    cambiComposizioneTreno = new LinkedList<IDatiCambioComposizioneTreno>();
                    if (isTrenoSingolo) {
                        idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
                        percorsoTreno = new LinkedList<DatiPercorsoLocalita>();
                        cambiNumeroTreno = new LinkedList<DatiCambioNumero>();
                        cambiPeriodicitaTreno = new LinkedList<DatiPeriodicitaTreno>();
                        // The backup train id is mapped right away so connections and manoeuvres
                        // can find the new train.
                        conversioneTreni.put(Integer.parseInt(attr.getValue("idTreno")), idTreno);
                        for (int i = 0; i < attr.getLength(); i++) {
                            if (attr.getQName(i).equals("attivo")) {
                                try {
                                    // A constraint violation when setting the active flag is
                                    // ignored and the other attributes are still read.
                                    interfacciaOrario.getTreni().setTrenoAttivo(idTreno, Boolean.parseBoolean(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("nome")) {
                                interfacciaOrario.getTreni().setNomeTreno(idTreno, attr.getValue(i));
                            }
                            // Category and operator must have been converted; the setters receive
                            // their new ids.
                            if (attr.getQName(i).equals("idClassifica")) {
                                int idClassificaOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setCategoriaTreno(idTreno, conversioneCategoriaTreno.get(idClassificaOld).getID());
                            }
                            if (attr.getQName(i).equals("idGestore")) {
                                int idGestoreOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setGestoreTreno(idTreno, conversioneGestori.get(idGestoreOld).getID());
                            }
                            if (attr.getQName(i).equals("bufferPrima")) {
                                interfacciaOrario.getTreni().setBufferPrima(idTreno, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idCollezione")) {
                                int idCollezioneOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getTreni().setCollezioneTreno(idTreno, conversioneCollezioni.get(idCollezioneOld));
                            }
                            if (attr.getQName(i).equals("colore")) {
                                interfacciaOrario.getTreni().setColoreTreno(idTreno, DatiCategoriaTreno.daStringaAColore(attr.getValue(i)));
                            }
                        }
                    } else {
                        // Family member lookup: the train whose progressive number equals the
                        // attribute is chosen, then the one whose symmetric progressive equals its
                        // attribute, so the symmetric match wins when both are present. No match
                        // leaves idTreno null, which skips this train's children.
                        Integer idFamiglia = conversioneFamiglie.get(Integer.parseInt(attr.getValue("idFamiglia")));
                        if (idFamiglia != null) {
                            Set<IDTreno> setTreni = interfacciaOrario.getFamiglie().getTreniFamiglia(idFamiglia);
                            idTreno = null;
                            if (attr.getValue("progressivaTrenoFamiglia") != null) {
                                int progressivaTrenoFamiglia = Integer.parseInt(attr.getValue("progressivaTrenoFamiglia"));
                                for (IDTreno idT : setTreni) {
                                    if (idT.getProgressivaTrenoFamiglia() != null && idT.getProgressivaTrenoFamiglia() == progressivaTrenoFamiglia) {
                                        idTreno = idT;
                                    }
                                }
                            }
                            if (attr.getValue("progressivaTrenoFamigliaSimmetrico") != null) {
                                int progressivaTrenoFamigliaSimmetrico = Integer.parseInt(attr.getValue("progressivaTrenoFamigliaSimmetrico"));
                                for (IDTreno idT : setTreni) {
                                    if (idT.getProgressivaTrenoFamigliaSimmetrico() != null && idT.getProgressivaTrenoFamigliaSimmetrico() == progressivaTrenoFamigliaSimmetrico) {
                                        idTreno = idT;
                                    }
                                }

                            }
                            if (attr.getValue("colore") != null) {
                                interfacciaOrario.getTreni().setColoreTreno(idTreno, DatiCategoriaTreno.daStringaAColore(attr.getValue("colore")));
                            }
                            if (idTreno != null) {
                                conversioneTreni.put(Integer.parseInt(attr.getValue("idTreno")), idTreno);
                                // A VincoloOrarioException from any setter in this loop stops the
                                // remaining attributes of this train.
                                try {
                                    for (int i = 0; i < attr.getLength(); i++) {
                                        if (attr.getQName(i).equals("attivo")) {
                                            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, Boolean.parseBoolean(attr.getValue(i)));
                                        }
                                        if (attr.getQName(i).equals("numeroTreno")) {
                                            String numeroTreno = attr.getValue(i);
                                            // normalizza il numero treno importato
                                            numeroTreno = interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(numeroTreno);
                                            try {
                                                interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroTreno);
                                            } catch (IllegalTrainNumberException e) {
                                            }
                                        }
                                        if (attr.getQName(i).equals("daPassaggioFamiglia")) {
                                            interfacciaOrario.getTreni().setDaPassaggioFamiglia(idTreno, Integer.parseInt(attr.getValue(i)));
                                        }
                                        if (attr.getQName(i).equals("aPassaggioFamiglia")) {
                                            interfacciaOrario.getTreni().setAPassaggioFamiglia(idTreno, Integer.parseInt(attr.getValue(i)));
                                        }
                                    }
                                } catch (VincoloOrarioException e) {
                                }
                            }
                        }
                    }
                }
                // Opens the trains section and reserves ids for count trains when that attribute
                // is present.
                if (name.equals("treni")) {
                    // Import Treni
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDTreni(count);
                        }
                    }
                    isTreni = true;
                }
                // Fine FASE 3
                // Inizio FASE 2.5
                if (idFamigliaTreni != null && name.equals("cambiocomposizione")) {
                    int daPassaggio = -1;
                    IDatiComposizione dc = null;
                    IDatiRango dr = null;
                    Double pesoTrailer = null;
                    Double lunghezzaTrailer = null;
                    Double pesoTotale = null;
                    Double lunghezzaTotale = null;
                    Double velocitaMassima = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dc = conversioneComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            dr = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("pesoTrailer")) {
                            pesoTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTrailer")) {
                            lunghezzaTrailer = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("pesoTotale")) {
                            pesoTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezzaTotale")) {
                            lunghezzaTotale = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            velocitaMassima = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    if (daPassaggio > 0 && dc != null) {
                        DatiCambioComposizioneFamiglia dcc = new DatiCambioComposizioneFamiglia(daPassaggio, null, dc, dr, pesoTrailer, lunghezzaTrailer, pesoTotale, lunghezzaTotale, velocitaMassima);
                        cambiComposizioneFamiglia.add(dcc);
                    }
                }
                // Edge row of the family route, carrying both directions. An unconverted edge or
                // inverse edge aborts with a RuntimeException naming the backup id.
                if (idFamigliaTreni != null && name.equals("percorsoarco")) {
                    DatiFamigliaPercorsoArco dfpa = new DatiFamigliaPercorsoArco();
                    dfpa.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dfpa.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dfpa.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idArcoInverso")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dfpa.idArcoInverso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaMinimo")) {
                            dfpa.tempoPercorrenzaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaAggiunto")) {
                            dfpa.tempoPercorrenzaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaSupplementare")) {
                            dfpa.tempoPercorrenzaSupplementare = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoPercorrenzaUlteriore")) {
                            dfpa.tempoPercorrenzaUlteriore = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazione")) {
                            dfpa.setVelocitaImpostazione(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaImpostazioneInversa")) {
                            dfpa.setVelocitaImpostazioneInversa(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima")) {
                            dfpa.setVelocitaMassima(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassimaInversa")) {
                            dfpa.setVelocitaMassimaInversa(Integer.parseInt(attr.getValue(i)));
                        }

                        if (attr.getQName(i).equals("serviceCode")) {
                            dfpa.setServiceCode(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("serviceCodeInverso")) {
                            dfpa.setServiceCodeInverso(attr.getValue(i));
                        }
                    }
                    // As for single trains, an edge row must match the passage of the last stop,
                    // or the family's route is discarded and the family is deleted at its end tag.
                    if (percorsoFamiglia != null) {
                        DatiFamigliaPercorsoLocalita dfpl = percorsoFamiglia.getLast();
                        if (dfpl.passaggio == dfpa.passaggio) {
                            dfpl.datiFamigliaPercorsoArco = dfpa;
                        } else {
                            percorsoFamiglia = null;
                        }
                    }
                }
                // Stop of the family route, including the two placement kinds and tracks; the
                // tracks are converted here, so stations must have been rebuilt before families
                // are read.
                if (idFamigliaTreni != null && name.equals("percorsolocalita")) {
                    DatiFamigliaPercorsoLocalita dfpl = new DatiFamigliaPercorsoLocalita();
                    dfpl.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("passaggio")) {
                            dfpl.passaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dfpl.tipoPassaggio = TipoPassaggio.valueOf(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idLocalita")) {
                            dfpl.idLocalita = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("oraArrivo")) {
                            dfpl.oraArrivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("oraPartenza")) {
                            dfpl.oraPartenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMinimo")) {
                            dfpl.tempoDiSostaMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaAddizionale")) {
                            dfpl.tempoDiSostaAddizionale = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaSupplementare")) {
                            dfpl.tempoDiSostaSupplementare = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("tipologiaPiazzamento1")) {
                            dfpl.setTipologiaPiazzamento1(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("tipologiaPiazzamento2")) {
                            dfpl.setTipologiaPiazzamento2(DatiFamigliaPercorsoLocalita.TipologiaPiazzamento.valueOf(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione1")) {
                            dfpl.setPiazzamento1(conversioneBinari.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione2")) {
                            dfpl.setPiazzamento2(conversioneBinari.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("tempoDiSostaMassimo")) {
                            dfpl.tempoDiSostaMassimo = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("arrivoPubblicato")) {
                            dfpl.arrivoPubblicato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("partenzaPubblicata")) {
                            dfpl.partenzaPubblicata = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("orarioInterpolato")) {
                            dfpl.orarioInterpolato = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                    dfpl.datiFamigliaPercorsoArco = null;
                    if (percorsoFamiglia != null) {
                        percorsoFamiglia.add(dfpl);
                    }

                }
                // Periodicity row of the current family, with its service converted through
                // conversioneServizi.
                if (idFamigliaTreni != null && name.equals("datiperiodicitafamiglia")) {
                    DatiPeriodicitaFamiglia dpf = new DatiPeriodicitaFamiglia();
                    dpf.idFamiglia = idFamigliaTreni;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("daPassaggio")) {
                            dpf.daPassaggio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idServizio")) {
                            dpf.idServizio = conversioneServizi.get(Integer.parseInt(attr.getValue(i)));
                        }

                    }
                    listaDatiPeriodicitaFamiglia.add(dpf);
                }
                // Ignored when idFamiglia is missing. Otherwise the family is created at once so
                // its new id can key the backup mapping and the child rows.
                if (isFamiglie && name.equals("famiglia")) {
                    String s = attr.getValue("idFamiglia");
                    if (s != null) {
                        int idFamigliaOld = Integer.parseInt(s);
                        idFamigliaTreni = interfacciaOrario.getFamiglie().creaNuovaFamiglia();
                        conversioneFamiglie.put(idFamigliaOld, idFamigliaTreni);
                        listaDatiPeriodicitaFamiglia = new LinkedList<DatiPeriodicitaFamiglia>();
                        percorsoFamiglia = new LinkedList<DatiFamigliaPercorsoLocalita>();
                        cambiComposizioneFamiglia = new LinkedList<IDatiCambioComposizioneFamiglia>();
                        progressiveSimmetriaFamiglia = new LinkedList<Integer>();
                        for (int i = 0; i < attr.getLength(); i++) {
                            if (attr.getQName(i).equals("colore")) {
                                interfacciaOrario.getFamiglie().setColoreFamiglia(idFamigliaTreni, DatiCategoriaTreno.daStringaAColore(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("cadenza")) {
                                interfacciaOrario.getFamiglie().setCadenzaFamiglia(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idClassificaTreno")) {
                                interfacciaOrario.getFamiglie().setCategoriaFamiglia(idFamigliaTreni, conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i))).getID());
                            }
                            if (attr.getQName(i).equals("idGestore")) {
                                interfacciaOrario.getFamiglie().setGestoreFamiglia(idFamigliaTreni, conversioneGestori.get(Integer.parseInt(attr.getValue(i))).getID());
                            }
                            if (attr.getQName(i).equals("descrizione")) {
                                String descrizioneF = attr.getValue(i);
                                // normalizza la descrizione importata come numero treno
                                descrizioneF = interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(descrizioneF);
                                try{
                                    interfacciaOrario.getFamiglie().setDescrizioneFamiglia(idFamigliaTreni, descrizioneF);
                                }catch(IllegalTrainNumberException e){}
                            }
                            // The calculation data is stored as the raw attribute string.
                            if (attr.getQName(i).equals("datiCalcoloTDP")) {
                                interfacciaOrario.getFamiglie().setDatiCalcoloTDP(idFamigliaTreni, attr.getValue(i));
                            }
                            if (attr.getQName(i).equals("partenzaPrimoTreno")) {
                                try {
                                    interfacciaOrario.getFamiglie().setPartenzaPrimoTreno(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("numeroCorse")) {
                                interfacciaOrario.getFamiglie().setNumeroCorse(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("partenzaPrimoTrenoSimmetrico")) {
                                try {
                                    interfacciaOrario.getFamiglie().setPartenzaPrimoTrenoSimmetrico(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                                } catch (VincoloOrarioException e) {
                                }
                            }
                            if (attr.getQName(i).equals("numeroCorseSimmetrico")) {
                                interfacciaOrario.getFamiglie().setNumeroCorseSimmetrico(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            // progressiveSimmetria is a comma list such as "1, 3", which yields
                            // [1, 3]; each value is applied at the famiglia end tag.
                            if (attr.getQName(i).equals("progressiveSimmetria")) {
                                String cs = attr.getValue(i);
                                String[] csa = cs.split(",");
                                for (String sa : csa) {
                                    progressiveSimmetriaFamiglia.add(Integer.valueOf(sa.trim()));
                                }
                            }
                            if (attr.getQName(i).equals("bufferPrima")) {
                                interfacciaOrario.getFamiglie().setBufferPrima(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("idCollezione")) {
                                int idCollezioneOld = Integer.parseInt(attr.getValue(i));
                                interfacciaOrario.getFamiglie().setCollezioneFamiglia(idFamigliaTreni, conversioneCollezioni.get(idCollezioneOld));
                            }
                            if (attr.getQName(i).equals("allungamentiObbigatori")) {
                                interfacciaOrario.getFamiglie().setAllungamentiObbligatori(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiCalcolati")) {
                                interfacciaOrario.getFamiglie().setAllungamentiCalcolati(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiPercentualiAdd")) {
                                interfacciaOrario.getFamiglie().setAllungamentiPercentualiAdd(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("allungamentiPercentualiSupp")) {
                                interfacciaOrario.getFamiglie().setAllungamentiPercentualiSupp(idFamigliaTreni, Boolean.parseBoolean(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("numeroPrimoTreno")) {
                                interfacciaOrario.getFamiglie().setNumeroPrimoTreno(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            // The symmetric shift is applied only when the treni section ends,
                            // after the family's trains exist.
                            if (attr.getQName(i).equals("shiftSimmetrico")) {
                                shiftSimmetricoFamiglie.put(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));
                            }
                            if (attr.getQName(i).equals("stepSomma")) {
                                interfacciaOrario.getFamiglie().setStepSomma(idFamigliaTreni, Integer.parseInt(attr.getValue(i)));

                            }
                            if (attr.getQName(i).equals("commento")) {
                                // The comment is stored Base64 in the backup and decoded to bytes
                                // here.
                                interfacciaOrario.getFamiglie().setCommentoFamiglia(idFamigliaTreni, Base64.getDecoder().decode(attr.getValue(i)));

                            }
                        }
                    }
                }
                // Opens the families section and creates the map of deferred symmetric shifts.
                if (name.equals("famiglie")) {
                    isFamiglie = true;
                    shiftSimmetricoFamiglie = new HashMap<>();
                }
            }
            // Fine FASE 2.5
            // Inzio FASE 2
            if (periodicita) {
                // Special period of the current service; includi is true only for the exact value
                // "I", and any other value excludes the period.
                if (datiPeriodicitaServizio != null && name.equals("datoperiodicitaspeciale")) {
                    DatiPeriodicitaSpeciale dps = new DatiPeriodicitaSpeciale(datiPeriodicitaServizio);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("sequenza")) {
                            dps.sequenza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("includi")) {
                            dps.includi = attr.getValue(i).equals("I");
                        }
                        if (attr.getQName(i).equals("daGiorno")) {
                            dps.daGiorno = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("aGiorno")) {
                            dps.aGiorno = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    datiPeriodicitaServizio.periodicitaSpeciali.add(dps);
                }
                // Weekly code of the current service.
                if (datiPeriodicitaServizio != null && name.equals("datoperiodicitacodice")) {
                    DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(datiPeriodicitaServizio);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("offsetPeriodicita")) {
                            dpc.offsetPeriodicita = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("progressivo")) {
                            dpc.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("codice")) {
                            // codice must have at least seven characters, one per slot: "1111100"
                            // sets slots 0 to 4 true and slots 5 and 6 false.
                            dpc.codice = new boolean[7];
                            String codice = attr.getValue(i);
                            for (int x = 0; x < 7; x++) {
                                dpc.codice[x] = (codice.charAt(x) == '1');
                            }
                        }
                    }
                    datiPeriodicitaServizio.addPeriodicitaCodici(dpc);
                }
                // Service definition. All attributes are gathered first, because creation needs
                // the description and short name.
                if (isDatiPeriodicitaServizio && name.equals("datoperiodicitaservizio")) {
                    String descrizione = null;
                    String nomeBreve = null;
                    Integer daGiorno = null;
                    Integer aGiorno = null;
                    int oldIdServizio = 0;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idServizio")) {
                            oldIdServizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("nomeBreve")) {
                            nomeBreve = attr.getValue(i);
                        }

                        if (attr.getQName(i).equals("daGiorno")) {
                            daGiorno = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("aGiorno")) {
                            aGiorno = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    datiPeriodicitaServizio = (DatiPeriodicitaServizio) interfacciaOrario.getPeriodicita().creaPeriodicitaServizio(descrizione, nomeBreve);
                    // creaPeriodicitaServizio returns null when a service with this description
                    // exists. The existing id is then mapped, and datiPeriodicitaServizio stays
                    // null, so this service's codice and speciale children are skipped.
                    if (datiPeriodicitaServizio == null) {
                        //già presente, recupero l'id
                        Integer idDPS = interfacciaOrario.getPeriodicita().getDescrizioniServizi().get(descrizione);
                        conversioneServizi.put(oldIdServizio, idDPS);
                    } else {
                        datiPeriodicitaServizio.daGiorno = daGiorno;
                        datiPeriodicitaServizio.aGiorno = aGiorno;
                        conversioneServizi.put(oldIdServizio, datiPeriodicitaServizio.idServizio);
                        // A missing short name falls back to the full description.
                        if (datiPeriodicitaServizio.nomeBreve == null) {
                            datiPeriodicitaServizio.nomeBreve = datiPeriodicitaServizio.descrizione;
                        }
                    }
                }
                if (name.equals("datiperiodicitaservizio")) {
                    isDatiPeriodicitaServizio = true;
                }
                // National holiday, shifted into the current scenario's day range. With
                // differenzaDate 3, day 10 becomes day 7; a result below 0 or at or beyond durata
                // drops the holiday.
                if (isFestivitaNazionali && name.equals("festa")) {
                    DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("data")) {
                            dfn.data = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nome")) {
                            dfn.descrizione = attr.getValue(i);
                        }

                    }
                    int differenzaDate = CalcoliDate.differenzaDate(datiScenario.dataInizio, datiScenarioCorrente.dataInizio);
                    int data = dfn.data - differenzaDate;
                    if (data >= 0 && data < datiScenarioCorrente.durata) {
                        dfn.data = data;
                        interfacciaOrario.getPeriodicita().aggiungiFestivitaNazionale(dfn);
                    }
                }
                if (name.equals("festivitanazionali")) {
                    isFestivitaNazionali = true;
                }
            }
            if (treni) {
                // Inizio impostazioni allungamenti
                if (isTipiAllungamento && name.equals("tipoallungamento")) {
                    datiTipoAllungamento = new DatiTipoAllungamento();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTipoAllungamento")) {
                            datiTipoAllungamento.idTipoAllungamento = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            datiTipoAllungamento.descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("isAllungamentoPercorrenza")) {
                            datiTipoAllungamento.isAllungamentoPercorrenza = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("isAllungamentoSoste")) {
                            datiTipoAllungamento.isAllungamentoSoste = Boolean.parseBoolean(attr.getValue(i));
                        }
                    }
                }
                if (name.equals("tipiallungamento")) {
                    isTipiAllungamento = true;
                }


                // Manoeuvre model written straight to the database; both localities must already
                // be converted.
                if (isModelliManovra && name.equals("ModelloManovra")) {
                    DatiModelloManovra dmm = new DatiModelloManovra();
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("idLocalitaArrivo")) {
                            dmm.idLocalitaArrivo = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idLocalitaPartenza")) {
                            dmm.idLocalitaPartenza = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("tempoMinimo")) {
                            dmm.tempoMinimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tempoMassimo")) {
                            dmm.tempoMassimo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("costo")) {
                            dmm.costo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idFamigliaModello")) {
                            dmm.idFamigliaModello = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    con.aggiungiModelloManovra(dmm);
                }
                if (name.equals("ModelliManovra")) {
                    isModelliManovra = true;
                }
            }
            // fine impostazioni allungamenti

            // INIZIO FASE 2.6
            if (tempiTreni) {
                // Minimum dwell time row. Category and station load factor are converted when
                // present; unconverted ids give nulls.
                if (isTDSMinimi && name.equals("TDSMinimo")) {
                    DatiTDSMinimo dtds = new DatiTDSMinimo();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idClassificaTreno")) {
                            dtds.setCategoriaTreno(conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i))));
                        }
                        if (attr.getQName(i).equals("idTipoLocalita")) {
                            dtds.setStationLoadFactor(conversioneStationLoadFactor.get(Integer.parseInt(attr.getValue(i))));
                        }

                        if (attr.getQName(i).equals("tdsMinimoPunta")) {
                            dtds.tdsMinimoPunta = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tdsMinimoMorbida")) {
                            dtds.tdsMinimoMorbida = Integer.parseInt(attr.getValue(i));
                        }

                        if (attr.getQName(i).equals("tdsPianificato")) {
                            dtds.tdsPianificato = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaTDSGiro")) {
                            dtds.deltaTDSGiro = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    interfacciaOrario.getPerditempi().aggiungiTDSMinimo(dtds);
                }
                if (name.equals("TDSMinimi")) {
                    isTDSMinimi = true;
                }
                // Peak period, added only when category, edge and both times resolved.
                if (isOreDiPunta && name.equals("oraDiPunta")) {
                    Integer idArco = null;
                    Integer inizio = null;
                    Integer fine = null;
                    IDatiCategoriaTreno categoria = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idClassificaTreno")) {
                            categoria = conversioneCategoriaTreno.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }

                        if (attr.getQName(i).equals("inizio")) {
                            inizio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("fine")) {
                            fine = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (categoria != null && idArco != null && inizio != null && fine != null) {
                        interfacciaOrario.getPerditempi().aggiungiOraDiPunta(categoria, idArco, inizio, fine);
                    }
                }
                if (name.equals("oreDiPunta")) {
                    isOreDiPunta = true;
                }
            }
            // FINE INIZIO FASE 2.6

            // INIZIO FASE 1
            if (treni) {
                // Collection row. Backup id 0 maps to 0 without creating anything; other ids
                // create a collection with the backup's description, active flag and stroke.
                if (isCollezioni && name.equals("collezione")) {
                    Integer idCollezioneOld = null;
                    Boolean collezioneAttiva = null;
                    String descrizione = null;
                    String stroke = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCollezione")) {
                            idCollezioneOld = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("attivo")) {
                            collezioneAttiva = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("stroke")) {
                            stroke = attr.getValue(i);
                        }
                    }
                    if (idCollezioneOld == 0) {
                        conversioneCollezioni.put(0, 0);
                    } else {
                        int idCollezione = interfacciaOrario.getRotabili().creaNuovaCollezione(descrizione);
                        interfacciaOrario.getRotabili().setCollezioneAttiva(idCollezione, collezioneAttiva);
                        interfacciaOrario.getRotabili().setStrokeCollezione(idCollezione, stroke);
                        conversioneCollezioni.put(idCollezioneOld, idCollezione);
                    }

                }

                if (name.equals("collezioni")) {
                    isCollezioni = true;

                }
                // Member of the current collection group, added only when its collection was
                // converted.
                if (isGruppiCollezioni && idGruppoCollezioni != null && name.equals("collezioneInGruppo")) {
                    Integer idCollezioneOld = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idCollezione")) {
                            idCollezioneOld = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (idCollezioneOld != null && conversioneCollezioni.containsKey(idCollezioneOld)) {
                        interfacciaOrario.getRotabili().addCollezioneAGruppoCollezioni(idGruppoCollezioni, conversioneCollezioni.get(idCollezioneOld));
                    }
                }
                // Creates an empty group that the following collezioneInGruppo tags fill.
                if (isGruppiCollezioni && name.equals("gruppoCollezioni")) {
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    idGruppoCollezioni = interfacciaOrario.getRotabili().creaNuovoGruppoCollezioni(descrizione, new HashSet<>());
                }
                if (name.equals("gruppiCollezioni")) {
                    isGruppiCollezioni = true;
                }
            }
            if (rotabili) {
                // Composition name keyed by the converted code type object, not by its id.
                if (datiComposizione != null && name.equals("nomi")) {
                    IDatiTipoCodice idTC = null;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTC = conversioneTipiCodice.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiComposizione.mappaDescrizioni.put(idTC, descrizione);
                }

                // Parts are appended in reading order, which becomes their index in the new
                // composition; unconverted parts are skipped.
                if (datiComposizione != null && name.equals("parteComposizione")) {
                    IDatiParteComposizione parteComposizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("idParteComposizione")) {
                            parteComposizione = conversionePartiComposizione.get(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    if (parteComposizione != null) {
                        datiComposizione.partiComposizione.addLast(parteComposizione);
                    }
                }

                // Composition holder. Attributes are accepted with or without a D suffix, and a
                // value that does not parse as a number leaves the holder's default.
                if (isComposizioni && name.equals("composizione")) {
                    datiComposizione = new DatiComposizioneImport();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idComposizione")) {
                            datiComposizione.idComposizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            datiComposizione.uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("lunghezza")
                                || attr.getQName(i).equals("lunghezzaD")) {
                            datiComposizione.lunghezza = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idGestore")) {
                            datiComposizione.gestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("tempoMinimoDiInversione")) {
                            datiComposizione.tempoMinimoDiInversione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idRango")) {
                            datiComposizione.rango = conversioneRanghi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("velocitaMassima") || attr.getQName(i).equals("velocitaMassimaD")) {
                            try {
                                datiComposizione.velocitaMassima = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("tara")
                                || attr
                                .getQName(i)
                                .equals("taraD")) {
                            try {
                                datiComposizione.tara = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("pesoLordo")
                                || attr
                                .getQName(i)
                                .equals("pesoLordoD")) {
                            try {
                                datiComposizione.pesoLordo = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("pesoRimorchiato")
                                || attr
                                .getQName(i)
                                .equals("pesoRimorchiatoD")) {
                            try {
                                datiComposizione.pesoRimorchiato = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("bwp") || attr.getQName(i).equals("bwpD")) {
                            try {
                                datiComposizione.bwp = Double.parseDouble(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("postiASedere")) {
                            try {
                                datiComposizione.postiASedere = Integer.parseInt(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (attr.getQName(i).equals("postiInPiedi")) {
                            try {
                                datiComposizione.postiInPiedi = Integer.parseInt(attr.getValue(i));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }
                // Opens the compositions section and reserves ids for count compositions when the
                // attribute is present.
                if (name.equals("composizioni")) {
                    isComposizioni = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDComposizioni(count);
                        }
                    }
                }
                // Name of a composition part read in the form without a single description, keyed
                // by the converted code type.
                if (datiParteComposizione != null && name.equals("nomi")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiParteComposizione.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
                }

                // A part arrives in one of two forms. With a descrizione attribute it is resolved
                // here; without one, a holder is created and the following nomi tags fill it.
                if (isPartiComposizione && name.equals("parteDiComposizione")) {
                    int id = 0;
                    String descrizione = null;
                    String vehicleCategory = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idParteComposizione")) {
                            id = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("vehicleCategory")) {
                            vehicleCategory = attr.getValue(i);
                        }
                    }
                    // Looks for an existing part by its name under the default mandatory code type
                    // and creates one only when there is none.
                    if (id != 0 && descrizione != null) {
                        IDatiTipoCodice tipoCodiceDefault = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
                        IDatiParteComposizione dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().getParteComposizioneDaNome(tipoCodiceDefault, descrizione);
                        if (dpc == null) {
                            Map<IDatiTipoCodice, String> mapDescrizioni = new HashMap<IDatiTipoCodice, String>();
                            // The single description is copied under every converted code type.
                            for (IDatiTipoCodice tc : conversioneTipiCodice.values()) {
                                mapDescrizioni.put(tc, descrizione);
                            }
                            dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().nuovaParteComposizione(mapDescrizioni);
                            if (vehicleCategory != null) {
                                IDatiParteComposizione.VehicleCategory vc = IDatiParteComposizione.VehicleCategory.valueOf(vehicleCategory);
                                dpc.setVehicleCategory(vc);
                            } else {
                                dpc.setVehicleCategory(null);
                            }
                        }
                        conversionePartiComposizione.put(id, dpc);
                    }
                    if (id != 0 && descrizione == null) {
                        // senza descrizione: i nomi arrivano dagli elementi "nomi" successivi
                        datiParteComposizione = new DatiParteComposizioneImport();
                        datiParteComposizione.id = id;
                        if (vehicleCategory != null) {
                            datiParteComposizione.vehicleCategory = IDatiParteComposizione.VehicleCategory.valueOf(vehicleCategory);
                        }
                    }
                }
                // Opens the parts section and reserves ids for count parts when the attribute is
                // present.
                if (name.equals("partiDiComposizione")) {
                    isPartiComposizione = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDPartiComposizione(count);
                        }
                    }
                }

                // Rolling stock row. It is resolved by description to an existing item or a new
                // one, and mapped only when the description and converted part are both present.
                if (isRotabili && name.equals("rotabile")) {
                    int idRotabile = Integer.parseInt(attr.getValue("idRotabile"));
                    IDatiParteComposizione dpc = conversionePartiComposizione.get(Integer.parseInt(attr.getValue("idParteComposizione")));
                    String descrizione = attr.getValue("descrizione");
                    if (descrizione != null && dpc != null) {
                        IDatiRotabile dr = interfacciaOrario.getRotabili().getRotabileDaDescrizione(descrizione);
                        if (dr == null) {
                            dr = interfacciaOrario.getRotabili().nuovoRotabile(descrizione, dpc);
                        }
                        if (dr != null) {
                            conversioneRotabili.put(idRotabile, dr);

                        }
                    }
                }
                // Opens the rolling stock section and reserves ids for count items when the
                // attribute is present.
                if (name.equals("rotabili") && rotabili) {
                    isRotabili = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDRotabili(count);
                        }
                    }
                }

                // Load type written through the database connector; a returned id of 0 means no
                // mapping is recorded.
                if (isTipiDiCarico && name.equals("tipoDiCarico")) {
                    DatiTipiDiCarico dtc = new DatiTipiDiCarico();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idTipoDiCarico")) {
                            dtc.idTipoDiCarico = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            dtc.descrizione = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("unitaDiMisura")) {
                            dtc.unitaDiMisura = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("idGrandezza")) {
                            dtc.setIDGrandezza(Integer.parseInt(attr.getValue(i)));
                        }
                    }
                    int oldTipoCarico = dtc.idTipoDiCarico;
                    int idTipoCarico = con.aggiungiTipoCarico(dtc);
                    if (idTipoCarico != 0) {
                        conversioneTipiCarico.put(oldTipoCarico, idTipoCarico);
                    }
                }

                if (name.equals("tipiDiCarico")) {
                    isTipiDiCarico = true;
                }
            }

            if (areeSim) {
                // Polygon vertex of the simulation file being read, appended to the list already
                // registered in poligoniFileSim under the file's temporary key.
                if (idFileSimulazione != null && name.equals("poligono")) {
                    Posizione p = new Posizione();
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("lat")) {
                            p.latitudine = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lon")) {
                            p.longitudine = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    if (idFileSimulazione != 0) {
                        poligonoFileSim.addLast(p);
                    }
                }
                // Locality of the simulation file. The backup id is stored as it is and converted
                // in terminaSalvataggio.
                if (idFileSimulazione != null && name.equals("loc")) {
                    Integer idLoc = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLoc")) {
                            idLoc = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (idLoc != null && idFileSimulazione != 0) {
                        Set<Integer> si = fileSimDaScrivere.get(idFileSimulazione);
                        if (si == null) {
                            si = new HashSet<Integer>();
                            fileSimDaScrivere.put(idFileSimulazione, si);
                        }
                        si.add(idLoc);
                    }
                }
                // Simulation file. A row needs a non-empty description and a non-zero backup id;
                // otherwise idFileSimulazione stays as the previous end tag left it and the row's
                // children are ignored.
                if (isZoneSim && name.equals("zonasim")) {
                    int idOldAreaSim = -1;
                    String descrizioneFileSim = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idZonaSim")) {
                            idOldAreaSim = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizioneFileSim = attr.getValue(i);
                        }
                    }
                    if (descrizioneFileSim != null && !descrizioneFileSim.isEmpty() && idOldAreaSim != 0) {
                        // id temporaneo
                        idFileSimulazione = tempIndex--;
                        descrizioniFileSim.put(idFileSimulazione, descrizioneFileSim);
                        poligonoFileSim = new LinkedList<Posizione>();
                        poligoniFileSim.put(idFileSimulazione, poligonoFileSim);
                    }
                }
                if (!isZoneSim && name.equals("zonesim")) {
                    isZoneSim = true;
                }
                if (idAreaSimulazione != null && name.equals("poligono")) {
                    Posizione p = new Posizione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("lat")) {
                            p.latitudine = Double.parseDouble(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lon")) {
                            p.longitudine = Double.parseDouble(attr.getValue(i));
                        }
                    }
                    if (idAreaSimulazione != 0) {
                        poligonoAreaSim.addLast(p);
                    }
                }
                if (idAreaSimulazione != null && name.equals("loc")) {
                    Integer idLoc = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLoc")) {
                            idLoc = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (idLoc != null && idAreaSimulazione != 0) {
                        Set<Integer> si = areaSimDaScrivere.get(idAreaSimulazione);
                        if (si == null) {
                            si = new HashSet<Integer>();
                            areaSimDaScrivere.put(idAreaSimulazione, si);
                        }
                        si.add(idLoc);
                    }
                }
                // Simulation area, read like a simulation file but also keeping its UUID.
                if (isSetSim && name.equals("setsim")) {
                    int idOldSetSim = -1;
                    String descrizioneAreaSim = null;
                    String uuid = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idSetSim")) {
                            idOldSetSim = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("uuid")) {
                            uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizioneAreaSim = attr.getValue(i);
                        }
                    }
                    if (descrizioneAreaSim != null && !descrizioneAreaSim.isEmpty() && idOldSetSim != 0) {
                        idAreaSimulazione = tempIndex--;
                        descrizioniAreeSim.put(idAreaSimulazione, descrizioneAreaSim);
                        uuidAreeSim.put(idAreaSimulazione, uuid);
                        poligonoAreaSim = new LinkedList<Posizione>();
                        poligoniAreeSim.put(idAreaSimulazione, poligonoAreaSim);
                    }
                }
                if (!isSetSim && name.equals("setssim")) {
                    isSetSim = true;
                }
            }

            if (layoutStazione) {
                // Track circulation correction, written straight to the database with the track id
                // converted.
                if (layoutStazioneLoc != null && name.equals("datiCorrezioneCircolatoBinario")) {
                    DatiCorrezioneCircolatoBinario dccb = new DatiCorrezioneCircolatoBinario();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idBinario")) {
                            dccb.idBinario = conversioneBinari.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("deltaArrivoSx")) {
                            dccb.deltaArrivoSx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaArrivoDx")) {
                            dccb.deltaArrivoDx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaPartenzaSx")) {
                            dccb.deltaPartenzaSx = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("deltaPartenzaDx")) {
                            dccb.deltaPartenzaDx = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    con.aggiungiDatiCorrezioneCircolatoBinario(dccb);
                }
                // Junction route of the new station. Both edges must be converted, otherwise a
                // RuntimeException names the missing id.
                if (layoutStazioneLoc != null && name.equals("datiItinerarioDrittaBivio")) {
                    DatiItinerarioDrittaBivio didb = new DatiItinerarioDrittaBivio();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArcoIngresso")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                didb.idArcoIngresso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idArcoUscita")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                didb.idArcoUscita = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                    }
                    itinerariBivio.add(didb);
                }
                // Station route. The edge is converted now, while the track keeps its backup id
                // until the station's tracks exist at the datiloc end tag.
                if (layoutStazioneLoc != null && name.equals("datiItinerarioDrittaStazione")) {
                    DatiItinerarioDrittaStazione dids = new DatiItinerarioDrittaStazione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dids.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idBinarioStazione")) {
                            dids.idBinarioStazione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    itinerariStazione.add(dids);
                }

                // Track-choice row. A row without a track id (0) is dropped, and its track is
                // converted when the rows are written.
                if (layoutStazioneLoc != null && name.equals("matrice")) {
                    DatiMatriceStazione dms = new DatiMatriceStazione();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idArcoIngresso")) {
                            dms.idArcoIngresso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idArcoUscita")) {
                            dms.idArcoUscita = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                        }
                        if (attr.getQName(i).equals("idBinarioStazione")) {
                            dms.idBinarioStazione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("tipoPassaggio")) {
                            dms.tipoPassaggio = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("priorita")) {
                            dms.priorita = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (dms.idBinarioStazione != 0) {
                        listaMatriceStazione.add(dms);
                    }
                }
                // Track of an existing station: only its backup id is kept for the nomiBinario
                // matching that follows.
                if (layoutStazioneEsistente != null && name.equals("datibinario")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idbinario")) {
                            idBinarioEsistente = Integer.parseInt(attr.getValue(i));
                        }
                    }
                }
                // Matches a backup track to an existing track of the same station by its name
                // under the converted code type.
                if (idBinarioEsistente != null && name.equals("nomiBinario")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    Map<Integer, DatiBinario> mdb = cacheBinariStazioneEsistenti.get(layoutStazioneEsistente);
                    if (mdb == null) {
                        mdb = interfacciaOrario.getInfrastruttura().getBinariStazione(layoutStazioneEsistente);
                        cacheBinariStazioneEsistenti.put(layoutStazioneEsistente, mdb);
                    }
                    if (mdb != null) {
                        // The code type must have been converted. When several tracks share the
                        // name, the last one found wins.
                        int idTipoCodiceNew = conversioneTipiCodice.get(idTipoCodice).getID();
                        for (DatiBinario db : mdb.values()) {
                            if (descrizione != null && descrizione.equals(db.mappaDescrizioniBinario.get(idTipoCodiceNew))) {
                                conversioneBinari.put(idBinarioEsistente, db.idBinario);
                            }
                        }
                    }
                }
                // Names and signal names of a new track are keyed by the new code type id.
                if (datiBinario != null && name.equals("nomiBinario")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniBinario.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                if (datiBinario != null && name.equals("nomiSegnaleSx")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniSegnaleSx.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                if (datiBinario != null && name.equals("nomiSegnaleDx")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    datiBinario.mappaDescrizioniSegnaleDx.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
                }
                // New track of the station being rebuilt. It is non-virtual unless the attribute
                // says otherwise and keeps its backup id until creation.
                if (layoutStazioneLoc != null && name.equals("datibinario")) {
                    datiBinario = new DatiBinario(true);
                    datiBinario.idLocalita = layoutStazioneLoc.idLocalita;
                    datiBinario.setVirtuale(false);
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idbinario")) {
                            datiBinario.idBinario = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            datiBinario.uuid = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("lunghezza")) {
                            datiBinario.lunghezza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            datiBinario.posizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizioneAsseStazione")) {
                            datiBinario.posizioneAsseStazione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("ingressoSuOccupato")) {
                            datiBinario.ingressoSuOccupato = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idMarciapiede")) {
                            datiBinario.idMarciapiede = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("virtuale")) {
                            datiBinario.setVirtuale(Boolean.parseBoolean(attr.getValue(i)));
                        }
                    }
                }
                // Platform of the new station, kept only when it has a non-zero backup id.
                if (layoutStazioneLoc != null && name.equals("datiMarciapiede")) {
                    DatiMarciapiede dm = new DatiMarciapiede(true);
                    dm.idLocalita = layoutStazioneLoc.idLocalita;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idMarciapiede")) {
                            dm.idMarciapiede = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            dm.posizione = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("lunghezza")) {
                            dm.lunghezza = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("posizioneAsseStazione")) {
                            dm.posizioneAsseStazione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (dm.idMarciapiede != 0) {
                        marciapiediStazione.add(dm);
                    }
                }
                // Edge-side row of the new station, kept only when the edge converted to a
                // non-zero id; an unconverted edge aborts with a RuntimeException.
                if (layoutStazioneLoc != null && name.equals("datiarcoloc")) {
                    DatiArcoLocalita dal = new DatiArcoLocalita();
                    dal.idLocalita = layoutStazioneLoc.idLocalita;
                    for (int i = 0; i < attr.getLength(); i++) {

                        if (attr.getQName(i).equals("lato")) {
                            try {
                                dal.lato = DatiArcoLocalita.LatoStazione.valueOf(attr.getValue(i));
                            } catch (IllegalArgumentException ex) {
                                // lato non valido: uso S
                                dal.lato = DatiArcoLocalita.LatoStazione.S;
                            }
                        }
                        if (attr.getQName(i).equals("idarco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dal.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("posizione")) {
                            dal.posizione = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    if (dal.idArco != 0) {
                        setDatiArcoLocalita.add(dal);
                    }
                }
                // Start of one station's layout. Per-station collections are reset here, and the
                // route sets only when an idloc attribute is present.
                if (isLayoutStazione && name.equals("datiloc")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idloc")) {
                            layoutStazioneLoc = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                            itinerariStazione = new HashSet<>();
                            itinerariBivio = new HashSet<>();
                        }
                    }
                    // A locality that was not created by this import switches to existing mode, in
                    // which only track names are matched and nothing is added to the layout.
                    if (layoutStazioneLoc != null && !localitaNuove.contains(layoutStazioneLoc.idLocalita)) {
                        layoutStazioneEsistente = layoutStazioneLoc.idLocalita;
                        layoutStazioneLoc = null;
                    }
                    binariStazione = new HashSet<DatiBinario>();
                    marciapiediStazione = new HashSet<DatiMarciapiede>();
                    setDatiArcoLocalita = new HashSet<DatiArcoLocalita>();
                    listaMatriceStazione = new LinkedList<DatiMatriceStazione>();
                }
                // Opens the layout section and reserves ids for countBinari tracks when the
                // attribute is present.
                if (name.equals("layoutstazione")) {
                    isLayoutStazione = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("countBinari")) {
                            int count = Integer.parseInt(attr.getValue("countBinari"));
                            interfacciaOrario.precaricaIDBinari(count);
                        }
                    }
                }
            }

            if (corridoi) {
                // Edge of the current corridor, appended in reading order; an unconverted inverse
                // edge is stored as 0 instead of failing.
                if (datiCorridoio != null && name.equals("arco")) {
                    DatiCorridoioArco dca = new DatiCorridoioArco();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("progressivo")) {
                            dca.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idarco")) {
                            if (conversioneArchi.get(Integer.parseInt(attr.getValue(i))) == null) {
                                throw new RuntimeException("No edge found for id: " + attr.getValue(i));
                            } else {
                                dca.idArco = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            }
                        }
                        if (attr.getQName(i).equals("idarcoinverso")) {
                            Integer idArcoInverso = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            if (idArcoInverso == null) {
                                dca.idArcoInverso = 0;
                            } else {
                                dca.idArcoInverso = idArcoInverso;
                            }
                        }
                    }
                    datiCorridoio.datiCorridoioArchi.addLast(dca);
                }
                // Corridor row, turned into a holder only when it has a positive id, a name and a
                // UUID.
                if (isCorridoi && name.equals("corridoio")) {
                    int idCorridoio = 0;
                    String nomeCorridoio = null;
                    String uuid = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idcorridoio")) {
                            idCorridoio = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nomecorridoio")) {
                            nomeCorridoio = attr.getValue(i);
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            uuid = attr.getValue(i);
                        }
                    }
                    if (idCorridoio > 0 && nomeCorridoio != null && uuid != null) {
                        datiCorridoio = new DatiCorridoio(idCorridoio, uuid, false);
                        datiCorridoio.nomeCorridoio = nomeCorridoio;
                    }
                }
                if (name.equals("corridoi")) {
                    isCorridoi = true;
                }
            }

            if (infrastrutturaBase) {
                // Depot capacity is skipped while no composition has been converted; the depot and
                // composition it names must both have conversions.
                if (isCapacitaDepositi && name.equals("capacitaDeposito") && !conversioneComposizione.isEmpty()) {
                    DatiCapacitaDeposito dcd = new DatiCapacitaDeposito();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idDeposito")) {
                            dcd.idDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                        if (attr.getQName(i).equals("idComposizione")) {
                            dcd.idComposizione = conversioneComposizione.get(Integer.parseInt(attr.getValue(i))).getID();
                        }
                        if (attr.getQName(i).equals("capacitaMassima")) {
                            dcd.capacitaMassima = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("numeroTreniIniziali")) {
                            dcd.numeroTreniIniziali = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    con.aggiungiCapacitaDepositi(dcd);
                }
                if (name.equals("capacitaDepositi")) {
                    isCapacitaDepositi = true;
                }
                // Depot attached to the base locality from the last deposito tag.
                if (localitaBaseDeposito != null && name.equals("localitaDeposito")) {
                    int idDeposito = -1;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idLocalita")) {
                            idDeposito = conversioneLocalita.get(Integer.parseInt(attr.getValue(i))).idLocalita;
                        }
                    }
                    if (idDeposito != 0) {
                        interfacciaOrario.getInfrastruttura().aggiungiDeposito(localitaBaseDeposito, idDeposito);
                    }
                }
                // Sets the base locality for the following localitaDeposito tags when its backup
                // id converts.
                if (isDepositi && name.equals("deposito")) {
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idlocalita")) {
                            DatiLocalita dl = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                            if (dl != null) {
                                localitaBaseDeposito = dl.idLocalita;
                            }
                        }
                    }
                }
                if (name.equals("depositi")) {
                    isDepositi = true;
                }

                // Name of the current line under the converted code type.
                if (datiLinea != null && name.equals("nomi")) {
                    int idTipoCodice = -1;
                    String descrizione = null;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idtipocodice")) {
                            idTipoCodice = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("descrizione")) {
                            descrizione = attr.getValue(i);
                        }
                    }
                    IDatiTipoCodice dtc = conversioneTipiCodice.get(idTipoCodice);
                    if (dtc.isObbligatorio()) {
                        // For a mandatory code type, a name that
                        // NomeUnivocoTipiCodiceEnforcer.fixString returns null for is replaced by
                        // the line's current description under the default mandatory type.
                        if (NomeUnivocoTipiCodiceEnforcer.fixString(descrizione) == null) {
                            descrizione = datiLinea.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
                        }
                    }
                    datiLinea.setDescrizione(dtc, descrizione);
                }

                // Edge of the current line, kept only when the edge converted.
                if (datiArchiLinea != null && name.equals("arco")) {
                    DatiArcoLineaBackup dal = new DatiArcoLineaBackup();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("progressivo")) {
                            dal.progressivo = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("idArco")) {
                            Integer idA = conversioneArchi.get(Integer.parseInt(attr.getValue(i)));
                            if (idA != null) {
                                dal.idArco = idA;
                            }
                        }
                        if (attr.getQName(i).equals("usoArco")) {
                            dal.usoArco = IDatiArco.UsoArco.valueOf(attr.getValue(i));
                        }
                    }
                    if (dal.idArco != 0) {
                        datiArchiLinea.addLast(dal);
                    }
                }
                // Progressive-kilometre change of the current line, kept in reading order.
                if (datiLinea != null && name.equals("progressiva")) {
                    DatiLineaProgressive dlp = new DatiLineaProgressive();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("kmCrescente")) {
                            dlp.kmCrescente = Boolean.parseBoolean(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("nuovaProgressiva")) {
                            dlp.nuovaProgressiva = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("progressivaArco")) {
                            dlp.progressivaArco = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("puntoCambioProgressiva")) {
                            dlp.puntoCambioProgressiva = Integer.parseInt(attr.getValue(i));
                        }
                    }
                    datiProgressiveLinea.addLast(dlp);
                }
                // New line, created at once under a temporary name: backup id 12 gives "temp_12".
                // The nomi children then set its real names, and the mapping lets edges point to
                // it.
                if (isLinee && name.equals("linea")) {
                    int idLinea = 0;
                    String uuid = null;
                    datiArchiLinea = new LinkedList<>();
                    datiProgressiveLinea = new LinkedList<>();
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("idlinea")) {
                            idLinea = Integer.parseInt(attr.getValue(i));
                        }
                        if (attr.getQName(i).equals("UUID")) {
                            uuid = attr.getValue(i);
                        }
                    }
                    if (idLinea != 0 && uuid != null) {
                        datiLinea = interfacciaOrario.getInfrastruttura().nuovaLinea(tipoCodiceObbligatorio, "temp_" + idLinea);
                        datiLinea.setUUID(uuid);
                        conversioneLinee.put(idLinea, datiLinea.getID());
                    }
                }

                // Opens the lines section and reserves ids for count lines when the attribute is
                // present.
                if (name.equals("linee")) {
                    isLinee = true;
                    for (int i = 0; i < attr.getLength(); i++) {
                        if (attr.getQName(i).equals("count")) {
                            int count = Integer.parseInt(attr.getValue("count"));
                            interfacciaOrario.precaricaIDLinee(count);
                        }
                    }
                }
            }

            // Edge name, keyed by the new code type id; read whatever the part flags say.
            if (datiArco != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiArco.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
            }

            // Edge row inside the archi section. The type, operator and both end localities must
            // convert; if any fails, the edge is dropped.
            if (setArchiDaAggiungere != null && name.equals("arco")) {
                datiArco = new DatiArco(true);
                boolean corretto = true;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idarco")) {
                        datiArco.idArco = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiArco.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("idtipo")) {
                        IDatiTipoDiArco tipo = conversioneTipiDiArco.get(Integer.parseInt(attr.getValue(i)));
                        if (tipo != null) {
                            datiArco.setTipo(tipo);
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idgestore")) {
                        IDatiGestore gestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i)));
                        if (gestore != null) {
                            datiArco.idGestore = gestore.getID();
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idlocalitaprovenienza")) {
                        DatiLocalita localitaProvenienza = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (localitaProvenienza != null) {
                            datiArco.idLocalitaProvenienza = localitaProvenienza.idLocalita;
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("idlocalitadestinazione")) {
                        DatiLocalita localitaDestinazione = conversioneLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (localitaDestinazione != null) {
                            datiArco.idLocalitaDestinazione = localitaDestinazione.idLocalita;
                        } else {
                            corretto = false;
                        }
                    }
                    if (attr.getQName(i).equals("lunghezza")) {
                        datiArco.lunghezza = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("trattaDiStazione")) {
                        datiArco.trattaDiStazione = Boolean.parseBoolean(attr.getValue(i));
                    }

                    if (attr.getQName(i).equals("idLinea")) {
                        // An unconverted line leaves idLinea null, and the edge is then not
                        // recorded in archiUsatiDaLinee.
                        datiArco.idLinea = conversioneLinee.get(Integer.parseInt(attr.getValue(i)));
                    }
                    if (attr.getQName(i).equals("progressivo")) {
                        datiArco.progressivo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("usoArco")) {
                        datiArco.usoArco = IDatiArco.UsoArco.valueOf(attr.getValue(i));
                    }
                }
                if (!corretto) {
                    datiArco = null;
                }
            }
            // Opens the edges section and reserves ids for count edges when the attribute is
            // present.
            if (name.equals("archi")) {
                setArchiDaAggiungere = new HashSet<DatiArco>();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("count")) {
                        int count = Integer.parseInt(attr.getValue("count"));
                        interfacciaOrario.precaricaIDArchi(count);
                    }
                }
            }

            // Edge type name, keyed by the converted code type object.
            if (datiTipoDiArco != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiTipoDiArco.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }

            // Edge type holder. colore is "r,g,b", so "255, 0, 0" gives red; any parsing problem
            // leaves black.
            if (tipiDiArco != null && name.equals("tipoarco")) {
                datiTipoDiArco = new DatiTipoDiArcoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipo")) {
                        datiTipoDiArco.idTipo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        String colore = attr.getValue(i);
                        datiTipoDiArco.colore = Color.black;
                        try {
                            String[] rgb = colore.split(",");
                            int r = Integer.parseInt(rgb[0].trim());
                            int g = Integer.parseInt(rgb[1].trim());
                            int b = Integer.parseInt(rgb[2].trim());
                            datiTipoDiArco.colore = new Color(r, g, b);
                        } catch (Exception e) {
                        }

                    }
                    if (attr.getQName(i).equals("tipo")) {
                        datiTipoDiArco.tipo = DatiTipoDiArco.TipoDiArco.valueOf(attr.getValue(i));
                    }
                }
            }


            if (name.equals("listaStationLoadFactor")) {
                setDatiStationLoadFactor = new HashSet<DatiStationLoadFactor>();
            }

            // Creating tipiDiArco here is what enables tipoarco tags, alongside the tipiDiLocalita
            // set created further down for the same tag.
            if (name.equals("tipiLocalita")) {
                tipiDiArco = new HashSet<DatiTipoDiArco>();
            }

            // Circulation correction of the current locality, kept until the loc end tag decides
            // whether it can be written now or must wait for the locality's new id.
            if (datiLocalita != null && name.equals("datiCorrezioneCircolatoLocalita")) {
                datiCorrezioneCircolatoLocalita = new DatiCorrezioneCircolatoLocalita();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("deltaArrivoDx")) {
                        datiCorrezioneCircolatoLocalita.deltaArrivoDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaArrivoSx")) {
                        datiCorrezioneCircolatoLocalita.deltaArrivoSx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaPartenzaDx")) {
                        datiCorrezioneCircolatoLocalita.deltaPartenzaDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("deltaPartenzaSx")) {
                        datiCorrezioneCircolatoLocalita.deltaPartenzaSx = Integer.parseInt(attr.getValue(i));
                    }
                }
            }
            // Locality name, keyed by the new code type id.
            if (datiLocalita != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiLocalita.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice).getID(), descrizione);
            }
            // Locality holder. Type and station load factor are set only when they convert, and
            // the operator is expected to be converted already.
            if (setLocalitaDaAggiungere != null && name.equals("loc")) {
                datiLocalita = new DatiLocalita(true);
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idlocalita")) {
                        datiLocalita.idLocalita = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiLocalita.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("idtipo")) {
                        IDatiTipoDiLocalita tipo = conversioneTipiDiLocalita.get(Integer.parseInt(attr.getValue(i)));
                        if (tipo != null) {
                            datiLocalita.setTipo(tipo);
                        }
                    }
                    if (attr.getQName(i).equals("idStationLoadFactor")) {
                        IDatiStationLoadFactor slf = conversioneStationLoadFactor.get(Integer.parseInt(attr.getValue(i)));
                        if (slf != null) {
                            datiLocalita.setStationLoadFactor(slf);
                        }
                    }

                    if (attr.getQName(i).equals("idgestore")) {
                        Integer idGestore = conversioneGestori.get(Integer.parseInt(attr.getValue(i))).getID();
                        if (idGestore != null) {
                            datiLocalita.idGestore = idGestore;
                        }
                    }
                    if (attr.getQName(i).equals("latitudine")) {
                        datiLocalita.latitudine = Double.parseDouble(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("longitudine")) {
                        datiLocalita.longitudine = Double.parseDouble(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("distanzaPSSx")) {
                        datiLocalita.distanzaPSSx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("distanzaPSDx")) {
                        datiLocalita.distanzaPSDx = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("coincidenzaStessoMarciapiede")) {
                        datiLocalita.coincidenzaStessoMarciapiede = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("coincidenzaAltroMarciapiede")) {
                        datiLocalita.coincidenzaAltroMarciapiede = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("stazioneDiConfine")) {
                        datiLocalita.stazioneDiConfine = Boolean.parseBoolean(attr.getValue(i));
                    }

                    if (attr.getQName(i).equals("gradoImportanza")) {
                        datiLocalita.setGradoImportanza(Integer.parseInt(attr.getValue(i)));
                    }

                    // dataUltimaModifica is in epoch milliseconds.
                    if (attr.getQName(i).equals("dataUltimaModifica")) {
                        datiLocalita.dataUltimaModifica = new Date((Long.parseLong(attr.getValue(i))));
                    }

                    if (attr.getQName(i).equals("commento")) {
                        // The comment is stored Base64 in the backup and decoded to bytes here.
                        datiLocalita.setCommento(Base64.getDecoder().decode(attr.getValue(i)));
                    }
                }
            }
            // Opens the localities section: it creates the creation queue and the
            // pending-correction map and reserves ids for count localities when the attribute is
            // present.
            if (name.equals("localita")) {
                setLocalitaDaAggiungere = new HashSet<>();
                mapCorrezioniCircolatoLoc = new HashMap<>();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("count")) {
                        int count = Integer.parseInt(attr.getValue("count"));
                        interfacciaOrario.precaricaIDLocalita(count);
                    }
                }
            }

            // Category name, keyed by the converted code type object.
            if (datiCategoriaTreno != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiCategoriaTreno.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            // Category holder; its colour uses the same "r,g,b" format and black fallback as edge
            // types.
            if (setClassificaTreni != null && name.equals("categoriatreni")) {
                datiCategoriaTreno = new DatiCategoriaTrenoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idClassificaTreno")) {
                        datiCategoriaTreno.idCategoriaTreno = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        String colore = attr.getValue(i);
                        datiCategoriaTreno.colore = Color.black;
                        try {
                            String[] rgb = colore.split(",");
                            int r = Integer.parseInt(rgb[0].trim());
                            int g = Integer.parseInt(rgb[1].trim());
                            int b = Integer.parseInt(rgb[2].trim());
                            datiCategoriaTreno.colore = new Color(r, g, b);
                        } catch (Exception e) {
                        }
                    }
                    if (attr.getQName(i).equals("merci")) {
                        datiCategoriaTreno.isMerci = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("vuoto")) {
                        datiCategoriaTreno.isVuoto = Boolean.parseBoolean(attr.getValue(i));
                    }
                }
            }
            if (name.equals("categorietreni")) {
                setClassificaTreni = new HashSet<DatiCategoriaTreno>();
            }
            // Locality type name, keyed by the converted code type object.
            if (datiTipoDiLocalita != null && name.equals("nomi")) {
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiTipoDiLocalita.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            // Locality type holder; tipo is kept as text and turned into the enum only if a new
            // type must be created.
            if (tipiDiLocalita != null && name.equals("tipolocalita")) {
                datiTipoDiLocalita = new DatiTipoDiLocalitaImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipo")) {
                        datiTipoDiLocalita.idTipo = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("carattere")) {
                        datiTipoDiLocalita.carattere = DatiTipoDiLocalita.daStringaAFont(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("tipo")) {
                        datiTipoDiLocalita.tipo = attr.getValue(i);
                    }
                }
            }
            if (name.equals("tipiLocalita")) {
                tipiDiLocalita = new HashSet<DatiTipoDiLocalita>();
            }

            // Station load factor resolved by description to an existing one or a new one. Rows
            // without an id or description are skipped.
            if (setDatiStationLoadFactor != null && name.equals("stationLoadFactor")) {
                Integer idStationLoadFactor=null;
                String desc=null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idStationLoadFactor")) {
                        idStationLoadFactor = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        desc = attr.getValue(i);
                    }
                }
                if (idStationLoadFactor != null && desc != null) {
                    IDatiStationLoadFactor dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().getStationLoadFactorDaNome(desc);
                    if (dslf == null) {
                        dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor(desc);

                    }
                    conversioneStationLoadFactor.put(idStationLoadFactor, dslf);
                }
            }


            // Gestori
            if (datiGestori != null && name.equals("nomi")) {
                int idTipoCodice = 0;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                // A name is kept only with a non-zero code type id and an operator that has a
                // non-zero backup id.
                if (idTipoCodice != 0 && datiGestore.idGestore != 0) {
                    datiGestore.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
                }
            }
            // Operator holder; its flags and colour are used only if no existing operator matches
            // its mandatory names.
            if (datiGestori != null && name.equals("gestore")) {
                datiGestore = new DatiGestoreImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idgestore")) {
                        datiGestore.idGestore = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("gestoreInfrastruttura")) {
                        datiGestore.isIM = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("operatoreFerroviario")) {
                        datiGestore.isTOC = Boolean.parseBoolean(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("colore")) {
                        datiGestore.colore = DatiCategoriaTreno.daStringaAColore(attr.getValue(i));
                    }
                }
            }
            // Opens the operators section by fetching the target registry, whose non-null value
            // gates operator tags.
            if (name.equals("gestori")) {
                datiGestori = interfacciaOrario.getDatiComuni().getGestori();
            }

            // sistemi tecnologici trazione
            if (datiSistemaTrazione != null && name.equals("nomi")) {
                // Traction system name, keyed by the converted code type object.
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiSistemaTrazione.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            // Traction system holder, committed at its end tag.
            if (isSistemiTrazione && name.equals("sistemaTrazione")) {
                datiSistemaTrazione = new DatiSistemaTrazioneImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idSistemaTrazione")) {
                        datiSistemaTrazione.idSistemaTrazione = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiSistemaTrazione.uuid = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("colore")) {
                        datiSistemaTrazione.colore = attr.getValue(i);
                    }
                }
            }
            if (name.equals("sistemiTrazione")) {
                isSistemiTrazione = true;
            }

            // Ranghi
            if (datiRango != null && name.equals("nomi")) {
                // Rank name, keyed by the converted code type object.
                int idTipoCodice = -1;
                String descrizione = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                }
                datiRango.mappaDescrizioni.put(conversioneTipiCodice.get(idTipoCodice), descrizione);
            }
            // Rank holder; its UUID and names are compared with existing ranks at its end tag.
            if (isRanghi && name.equals("rango")) {
                datiRango = new DatiRangoImport();
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idrango")) {
                        datiRango.idRango = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("UUID")) {
                        datiRango.uuid = attr.getValue(i);
                    }
                }
            }
            if (name.equals("ranghi")) {
                isRanghi = true;
            }

            // setTipiCodice
            if (setTipiCodice != null && name.equals("tipoCodice")) {
                // Code type resolved by description to an existing one or a new one with the
                // backup's mandatory flag. Whether the resolved type is mandatory, not the backup
                // flag, decides tipoCodiceObbligatorio.
                int idTipoCodice = 0;
                String desc = null;
                boolean isObbligatorio = false;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("idtipocodice")) {
                        idTipoCodice = Integer.parseInt(attr.getValue(i));
                    }
                    if (attr.getQName(i).equals("descrizionecodice")) {
                        desc = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("obbligatorio")) {
                        isObbligatorio = Boolean.parseBoolean(attr.getValue(i));
                    }
                }
                if (idTipoCodice != 0 && desc != null) {
                    IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(desc);
                    if (dtc == null) {
                        dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().nuovoTipoCodice(desc, isObbligatorio);
                    }
                    if (dtc.isObbligatorio()) {
                        tipoCodiceObbligatorio = dtc;
                    }
                    conversioneTipiCodice.put(idTipoCodice, dtc);
                }
            }
            if (name.equals("tipiCodice")) {
                setTipiCodice = new HashSet<DatiTipoCodice>();
            }
            // Scenario
            if (name.equals("scenario")) {
                // Scenario tag: it records the backup's dates, which the date-shifting code needs.
                // Dates are in epoch milliseconds.
                String descrizione = null;
                Date dataInizio = null;
                Date dataFine = null;
                for (int i = 0; i < attr.getLength(); i++) {
                    if (attr.getQName(i).equals("descrizione")) {
                        descrizione = attr.getValue(i);
                    }
                    if (attr.getQName(i).equals("datainizio")) {
                        dataInizio = new Date((Long.parseLong(attr.getValue(i))));
                    }
                    if (attr.getQName(i).equals("datafine")) {
                        dataFine = new Date((Long.parseLong(attr.getValue(i))));
                    }
                }
                datiScenario = new DatiScenario(dataInizio, dataFine, descrizione);
            }
        } catch (PermessiException | VincoloOrarioException | NumeroTrenoDuplicatoException e) {
        } catch (NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Dispatches one end tag. It commits the holder that the matching start tag created, by
     * matching an existing item or creating one and recording the conversion, or it closes a
     * section flag or marker. The start and end tags of an item must balance, since holders are
     * reset only here.
     */
    @Override
    public void endElement(String qName) {
               
        // DatiComuni
        if(setTipiCodice!=null && qName.equals("tipiCodice")){
            setTipiCodice=null;
        }
        if(isRanghi && qName.equals("ranghi")){
            isRanghi=false;
        }

        // Commits a rank. It matches an existing rank whose UUID equals the backup's or whose
        // default description equals the backup's mandatory name. The loop does not stop at a hit,
        // so with ranks A (same UUID) then B (same name) in order, B wins. Otherwise a rank is
        // created under the mandatory name with every backup name and UUID.
        if(datiRango!=null && qName.equals("rango")){
            if(datiRango.idRango!=0) {
                IDatiRango drNew = null;
                for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
                    if (Objects.equals(dr.getUUID(), datiRango.uuid)||Objects.equals(dr.getDescrizioneDefault(),datiRango.mappaDescrizioni.get(tipoCodiceObbligatorio)))
                        drNew = dr;
                }
                if (drNew == null) {
                    drNew = interfacciaOrario.getDatiComuni().getRanghi().nuovoRango(tipoCodiceObbligatorio, datiRango.mappaDescrizioni.get(tipoCodiceObbligatorio));
                    drNew.setUUID(datiRango.uuid);

                    for (Map.Entry<IDatiTipoCodice, String> eis : datiRango.mappaDescrizioni.entrySet()) {
                        drNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneRanghi.put(datiRango.idRango,drNew);
            }
            datiRango=null;
        }

        if(isRanghi && qName.equals("sistemiTrazione")){
            isRanghi=false;
        }

        // Commits a traction system with the same UUID-or-name matching as ranks; no conversion
        // entry is recorded for it.
        if(datiSistemaTrazione!=null && qName.equals("sistemaTrazione")){
            if(datiSistemaTrazione.idSistemaTrazione!=0) {
                IDatiSistemaTrazione dstNew = null;
                for (IDatiSistemaTrazione dst : interfacciaOrario.getDatiComuni().getSistemiTrazione().getSistemiTrazioneOrdinati()) {
                    if (Objects.equals(dst.getUUID(), datiSistemaTrazione.uuid)||Objects.equals(dst.getDescrizioneDefault(),datiSistemaTrazione.mappaDescrizioni.get(tipoCodiceObbligatorio)))
                        dstNew = dst;
                }
                if (dstNew == null) {
                    dstNew = interfacciaOrario.getDatiComuni().getSistemiTrazione().nuovoSistemaTrazione(tipoCodiceObbligatorio, datiSistemaTrazione.mappaDescrizioni.get(tipoCodiceObbligatorio));
                    dstNew.setUUID(datiSistemaTrazione.uuid);

                    for (Map.Entry<IDatiTipoCodice, String> eis : datiSistemaTrazione.mappaDescrizioni.entrySet()) {
                        dstNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }

            }
            datiSistemaTrazione=null;
        }

        if(datiGestori!=null && qName.equals("gestori")){
            datiGestori=null;
        }
        // Commits an operator. The first mandatory name for which cercaGestore finds an operator
        // decides the match; without one, an operator is created with the backup flags, colour and
        // names.
        if(datiGestore!=null && qName.equals("gestore")){
            if(datiGestore.idGestore!=0) {
                IDatiGestore dgNew = null;
                for (Map.Entry<IDatiTipoCodice, String> eis : datiGestore.mappaDescrizioni.entrySet()) {
                  if(eis.getKey().isObbligatorio() && dgNew==null)
                    dgNew = interfacciaOrario.getDatiComuni().getGestori().cercaGestore(eis.getKey(), eis.getValue());
                }
                if (dgNew == null) {
                    dgNew = interfacciaOrario.getDatiComuni().getGestori().aggiungiGestore(datiGestore.isIM, datiGestore.isTOC, datiGestore.colore);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiGestore.mappaDescrizioni.entrySet()) {
                        dgNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }

                conversioneGestori.put(datiGestore.idGestore,dgNew);
            }
            datiGestore = null;
        }
        
        
        // Infrastruttura
        
        if(tipiDiLocalita!=null && qName.equals("tipiLocalita")){
            tipiDiLocalita=null;
        }
        // Commits a locality type. The first existing type, in ordered listing, whose name under a
        // mandatory code type equals the backup's is reused. Otherwise a type is created under the
        // placeholder name "newDTDL", which the copied names then overwrite.
        if(datiTipoDiLocalita!=null && qName.equals("tipolocalita")){
            if(datiTipoDiLocalita.idTipo!=0) {
                IDatiTipoDiLocalita dtdlNew = null;
                for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiLocalita.mappaDescrizioni.entrySet()) {
                        if(eis.getKey().isObbligatorio() && dtdlNew==null) {
                            if (eis.getValue().equals(dtdl.getDescrizione(eis.getKey()))) {
                                dtdlNew = dtdl;
                            }
                        }
                    }
                }
                if (dtdlNew == null) {
                    dtdlNew = interfacciaOrario.getDatiComuni().getTipiDiLocalita().nuovoTipoDiLocalita(tipoCodiceObbligatorio, "newDTDL");
                    dtdlNew.setFont(datiTipoDiLocalita.carattere);
                    // The backup tipo text must name a TipoDiLocalita constant, or valueOf throws.
                    dtdlNew.setTipo(DatiTipoDiLocalita.TipoDiLocalita.valueOf(datiTipoDiLocalita.tipo));
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiLocalita.mappaDescrizioni.entrySet()) {
                        dtdlNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneTipiDiLocalita.put(datiTipoDiLocalita.idTipo,dtdlNew);
            }

            datiTipoDiLocalita=null;

        }
        
        if(setDatiStationLoadFactor!=null && qName.equals("listaStationLoadFactor")){
            setDatiStationLoadFactor=null;
        }

        // Creates the localities queued during the section. A failure is reported with the backup
        // id; the duplicate-name message is chosen when some mandatory name already exists among
        // the target localities.
        if(setLocalitaDaAggiungere!=null && qName.equals("localita")) {
            for (DatiLocalita dl : setLocalitaDaAggiungere) {
                // The backup id is saved first, because after aggiungiLocalita the code reads
                // dl.idLocalita as the new id.
                int idOld = dl.idLocalita;
                Infrastruttura.ErroreCreazioneElementoInfra errore=interfacciaOrario.getInfrastruttura().aggiungiLocalita(dl);
                if(errore != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                    for (IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                        if(dtc.isObbligatorio()) {
                            Set<String> descrizioniEsistenti = interfacciaOrario.getInfrastruttura().mapLocalita().values().stream().map(dl2 -> dl2.getDescrizione(dtc)).collect(Collectors.toSet());
                            if(descrizioniEsistenti.contains(dl.getDescrizione(dtc))) {
                                throw new RuntimeException(MessageFormat.format("Import failed: station #{0} has duplicate name {1} for type name {2}, which is mandatory for the current database", idOld, dl.getDescrizione(dtc),dtc.getDescrizione()));
                            }
                        }
                    }
                    throw new RuntimeException(MessageFormat.format("Import failed: unable create station {0} (original id #{1})", dl.getDescrizioneDefault(), idOld));
                }
                // A created locality is mapped, marked as new so its layout can be rebuilt, and
                // then receives any correction that was waiting for its id.
                conversioneLocalita.put(idOld,dl);
                localitaNuove.add(dl.idLocalita);

                DatiCorrezioneCircolatoLocalita dccl=mapCorrezioniCircolatoLoc.get(dl);
                if(dccl!=null){
                    dccl.idLocalita=dl.idLocalita;
                    con.aggiungiDatiCorrezioneCircolatoLocalita(dccl);
                }
            }
            setLocalitaDaAggiungere=null;
            mapCorrezioniCircolatoLoc=null;
        }

        // Commits one locality. Station load factors are first made convertible from locality
        // types when none were read.
        if(datiLocalita!=null && qName.equals("loc")) {
            consolidaConversioneStationLoadFactor();
            Integer idLoc = null;
            // Importing the base infrastructure may create localities; otherwise localities are
            // only matched by mandatory name to existing ones.
            if (infrastrutturaBase) {
                // Per importazioni che richiedono solo l'Infrastruttura di Base

                if (datiLocalita.idGestore != 0 && datiLocalita.getTipo() != null) { // Per poter importare i dati i dati non devono essere corrotti

                    // A locality without a station load factor takes the one consolidated for its
                    // converted type; this lookup by the new type id matches the keys
                    // consolidaConversioneStationLoadFactor writes.
                    if (datiLocalita.getStationLoadFactor() == null) {
                        IDatiStationLoadFactor dslf=conversioneStationLoadFactor.get(datiLocalita.getTipo().getID());
                        datiLocalita.setStationLoadFactor(dslf);
                    }
                    // The first existing locality with the same mandatory name is reused; when
                    // there is none, the locality is queued for creation at the section end.
                    boolean trovato = false;
                    String nomeObbligatorio = datiLocalita.getDescrizione(tipoCodiceObbligatorio);
                    for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                        String s = dl.getDescrizione(tipoCodiceObbligatorio);
                        if((!trovato)&&s.equals(nomeObbligatorio)){
                            conversioneLocalita.put(datiLocalita.idLocalita, dl);
                            trovato=true;
                        }
                    }

                    if(!trovato) {
                        setLocalitaDaAggiungere.add(datiLocalita);
                    }


                }

            } else {

                // Match-only mode looks the name up in the target's name index for the mandatory
                // type. Any failure is swallowed, leaving the backup id unconverted.
                try {
                    String nomeObbligatorio=datiLocalita.getDescrizione(tipoCodiceObbligatorio);
                    idLoc= interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceObbligatorio.getID()).get(nomeObbligatorio);
                    DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
                    conversioneLocalita.put(datiLocalita.idLocalita, dl);
                } catch (Exception ex) {
                }
            }
            // With no id known yet (idLoc is set only in match-only mode), the correction waits in
            // mapCorrezioniCircolatoLoc until the locality is created; otherwise it is written at
            // once.
            if(datiCorrezioneCircolatoLocalita!=null){
                if(idLoc == null){
                    mapCorrezioniCircolatoLoc.put(datiLocalita,datiCorrezioneCircolatoLocalita);
                }else{
                    datiCorrezioneCircolatoLocalita.idLocalita=idLoc;
                    con.aggiungiDatiCorrezioneCircolatoLocalita(datiCorrezioneCircolatoLocalita);
                }

            }
            datiCorrezioneCircolatoLocalita=null;
            datiLocalita=null;
        }
        
        if(tipiDiArco!=null && qName.equals("tipiArco")){
            tipiDiArco=null;
        }
        
        // Commits an edge type with the same first-match-by-mandatory-name rule as locality types,
        // creating "newDTDA" otherwise.
        if(datiTipoDiArco!=null && qName.equals("tipoarco")){
            if(datiTipoDiArco.idTipo!=0) {
                IDatiTipoDiArco dtdaNew = null;
                for (IDatiTipoDiArco dtda : interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiArco.mappaDescrizioni.entrySet()) {
                        if (eis.getKey().isObbligatorio() && dtdaNew == null) {
                            if (eis.getValue().equals(dtda.getDescrizione(eis.getKey()))) {
                                dtdaNew = dtda;
                            }
                        }
                    }
                }
                if (dtdaNew == null) {
                    dtdaNew = interfacciaOrario.getDatiComuni().getTipiDiArco().nuovoTipoDiArco(tipoCodiceObbligatorio, "newDTDA");
                    dtdaNew.setColore(datiTipoDiArco.colore);
                    dtdaNew.setTipo(datiTipoDiArco.tipo);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiTipoDiArco.mappaDescrizioni.entrySet()) {
                        dtdaNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneTipiDiArco.put(datiTipoDiArco.idTipo,dtdaNew);
            }

            datiTipoDiArco=null;
        }
        
        // Adds the queued edges. Only an OK result records the conversion; duplicate, empty-name
        // and other failures print the edge's names and leave its backup id unconverted.
        if(setArchiDaAggiungere!=null && qName.equals("archi")){
            for(DatiArco da: setArchiDaAggiungere){
                int oldId=da.idArco;
                switch (interfacciaOrario.getInfrastruttura().aggiungiArco(da)) {
                    case OK:
                        conversioneArchi.put(oldId,da.idArco);
                        break;
                    case NOME_OBBLIGATORIO_DUPLICATO:
                        {
                            System.out.print("ERROR: could not add edge with id="+oldId+", it's already present in DB with these type names: ");
                            interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().filter(c->c.isObbligatorio()).forEach(c -> System.out.print(c.getDescrizione()+"=\""+da.getDescrizione(c)+"\""));
                            System.out.println("");
                        }
                        break;
                    case NOME_OBBLIGATORIO_VUOTO:
                        System.out.print("ERROR: mandatory field missing for edge: ");
                        interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().forEach(c -> System.out.print(c.getDescrizione()+(c.isObbligatorio()?"*":"")+"=\""+da.getDescrizione(c)+"\""));
                        System.out.println("");
                        break;
                    default:
                        System.out.print("ERROR: generic error while adding edge: ");
                        interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice().stream().forEach(c -> System.out.print(c.getDescrizione()+(c.isObbligatorio()?"*":"")+"=\""+da.getDescrizione(c)+"\""));
                        System.out.println("");
                        break;
                }

            }
            // Runs after the adding loop, so da.idArco holds whatever id the add left in the
            // object.
            for(DatiArco da: setArchiDaAggiungere) {
               if(da.idLinea!=null){
                   archiUsatiDaLinee.add(da.idArco);
               }
            }
            setArchiDaAggiungere=null;
        }
        
        // Commits one edge. In base-infrastructure mode an edge with a type and both end
        // localities is matched by mandatory name or queued for creation; otherwise it is only
        // matched, and failures are swallowed.
        if(datiArco!=null && qName.equals("arco")){

            if(infrastrutturaBase){
            if(datiArco.getTipo() != null && datiArco.idLocalitaProvenienza != 0 && datiArco.idLocalitaDestinazione != 0) {
                // A missing mandatory name is made from the backup id, so edge 57 becomes "(57)",
                // which keeps the name lookup and creation possible.
                if (datiArco.getDescrizione(tipoCodiceObbligatorio) == null) {
                    System.out.println("Creato nome obbligatorio arco mancante. Problemi nel database di origine?");
                    datiArco.setDescrizione(tipoCodiceObbligatorio, "(" + datiArco.idArco + ")");
                }
                boolean trovato=false;
                String nomeObbligatorio=datiArco.getDescrizione(tipoCodiceObbligatorio);
                for(DatiArco da: interfacciaOrario.getInfrastruttura().mapArchi().values()){
                    String s=da.getDescrizione(tipoCodiceObbligatorio);
                    // The first existing edge with the same mandatory name wins.
                    if((!trovato)&&s.equals(nomeObbligatorio)){
                        conversioneArchi.put(datiArco.idArco,da.idArco);
                        trovato=true;
                    }
                }

                if(!trovato){
                    setArchiDaAggiungere.add(datiArco);
                }

            }

            }else{

                try{
                    String nomeObbligatorio=datiArco.getDescrizione(tipoCodiceObbligatorio);
                    boolean trovato=false;
                    for(DatiArco da: interfacciaOrario.getInfrastruttura().mapArchi().values()){
                        String s=da.getDescrizione(tipoCodiceObbligatorio);
                        if((!trovato)&&s.equals(nomeObbligatorio)){
                            conversioneArchi.put(datiArco.idArco,da.idArco);
                            trovato=true;
                        }
                    }
                }catch(Exception ex) {
                }

                }
            datiArco=null;
        }

        if(isLinee && qName.equals("linee")){
            isLinee=false;
        }
        // Hands the line's progressive-kilometre changes to the infrastructure and releases the
        // line holders.
        if(datiLinea!=null && qName.equals("linea")){
            if(infrastrutturaBase){
            interfacciaOrario.getInfrastruttura().setProgressiveLinea(datiLinea.getID(), datiProgressiveLinea);
            datiProgressiveLinea=null;
            datiLinea=null;
            datiArchiLinea=null;
            }

        }
        
        if(isDepositi && qName.equals("depositi")){
            isDepositi=false;
        }
        
        if(qName.equals("capacitaDepositi")){
            isCapacitaDepositi=false;
        }
        
        if(isCorridoi && qName.equals("corridoi")){
            isCorridoi=false;
        }
        
        // Commits a corridor with its edges. A null result, from an empty name or, as the printed
        // hint suggests, a duplicate name, skips the corridor with a printed message.
        if(datiCorridoio!=null && qName.equals("corridoio")){
            IDatiCorridoio dcNew=interfacciaOrario.getInfrastruttura().creaNuovoCorridoio(datiCorridoio.nomeCorridoio,datiCorridoio.getUUID());
            if(dcNew == null){
                System.out.println("Unable to import corridor: "+datiCorridoio.nomeCorridoio+", "+(datiCorridoio.nomeCorridoio==null||datiCorridoio.nomeCorridoio.isEmpty()?"name cannot be empty":"check for possible duplicate corridor names in original scenario"));
            }else{
                interfacciaOrario.getInfrastruttura().setPercorsoCorridoio(dcNew, datiCorridoio.datiCorridoioArchi);
            }
            datiCorridoio=null;
        }
        
        if(isLayoutStazione && qName.equals("layoutstazione")){
            isLayoutStazione=false;
        }
        
        // Leaving an existing station ends name matching; the following block handles only newly
        // created stations.
        if(layoutStazioneEsistente!=null && qName.equals("datiloc")){
            layoutStazioneEsistente=null;
        }
        
        if(layoutStazioneLoc!=null && qName.equals("datiloc")){
            // Platforms are created before tracks so that each track's backup platform id can be
            // converted to the new one.
            for(DatiMarciapiede dm:marciapiediStazione){
                int oldIDMarciapiede=dm.idMarciapiede;
                DatiMarciapiede dmNew=interfacciaOrario.getInfrastruttura().aggiungiMarciapiede(dm,false);
                conversioneMarciapiedi.put(oldIDMarciapiede, dmNew.idMarciapiede);
            }
            for(DatiBinario db:binariStazione){
                int oldId=db.idBinario;
                // A null platform stays null, and an unconverted platform id also becomes null.
                db.idMarciapiede=db.idMarciapiede==null?null:conversioneMarciapiedi.get(db.idMarciapiede);
                DatiBinario dbNew=interfacciaOrario.getInfrastruttura().aggiungiBinario(db,false);
                conversioneBinari.put(oldId, dbNew.idBinario);
            }
            binariStazione=null;
            marciapiediStazione=null;

            // Edges used by junction routes must have a side. Example: S rows at positions 0 and 1
            // give maxPosSx 1; a junction edge on X at position 0 moves to S position 2; a
            // junction edge with no row gets a new S row at position 3.
            LinkedHashSet<Integer> dalDaModificare = new LinkedHashSet<>();
            // Archi usati dagli itinerari di bivio: candidati a essere spostati sul lato S
            for (DatiItinerarioDrittaBivio didb : itinerariBivio) {
                dalDaModificare.add(didb.idArcoIngresso);
                dalDaModificare.add(didb.idArcoUscita);
            }
            int maxPosSx = -1;

            // Calcola la massima posizione sul lato S e scarta gli archi che hanno gia' un lato diverso da X
            for (DatiArcoLocalita dal : setDatiArcoLocalita) {
                if (dal.lato == DatiArcoLocalita.LatoStazione.S) {
                    maxPosSx = Math.max(maxPosSx, dal.posizione);
                }
                if (dal.lato != DatiArcoLocalita.LatoStazione.X) {
                    dalDaModificare.remove(dal.idArco);
                }
            }
            int maxPosSx2 = -1;

            // Sposta sul lato S, dopo le posizioni gia' occupate, gli archi da modificare che sono sul lato X
            for (DatiArcoLocalita dal : setDatiArcoLocalita) {
                if (dal.lato == DatiArcoLocalita.LatoStazione.X && dalDaModificare.contains(dal.idArco)) {
                    dal.lato = DatiArcoLocalita.LatoStazione.S;
                    dal.posizione += maxPosSx + 1;
                    maxPosSx2 = Math.max(maxPosSx2, dal.posizione);
                    dalDaModificare.remove(dal.idArco);
                }
            }
            // Junction edges still listed have no row for this station; they are appended on side
            // S after the moved ones, starting at 0 if none moved.
            for (Integer idArco : dalDaModificare) {
                DatiArcoLocalita dal = new DatiArcoLocalita();
                dal.idArco = idArco;
                dal.lato = DatiArcoLocalita.LatoStazione.S;
                dal.posizione = maxPosSx2 + 1;
                dal.idLocalita = layoutStazioneLoc.idLocalita;
                maxPosSx2++;
                setDatiArcoLocalita.add(dal);
            }

            // Side rows are written after the adjustments above, and before routes and matrices
            // that rely on them.
            interfacciaOrario.getInfrastruttura().modificaDatiArcoLocalita(layoutStazioneLoc.idLocalita,setDatiArcoLocalita);
            setDatiArcoLocalita=null;

            // Route tracks are converted now because the station's tracks have just been created.
            for(DatiItinerarioDrittaStazione dids:itinerariStazione){
                dids.idBinarioStazione=conversioneBinari.get(dids.idBinarioStazione);
                interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaStazione(layoutStazioneLoc.idLocalita,
                        Collections.singleton(dids.idArco),
                        dids.idBinarioStazione);
            }
            for(DatiItinerarioDrittaBivio didb:itinerariBivio){
                interfacciaOrario.getInfrastruttura().aggiungiItinerarioDrittaBivio(layoutStazioneLoc.idLocalita,
                        Collections.singleton(didb.idArcoIngresso),
                        Collections.singleton(didb.idArcoUscita));
            }
            // Track-choice rows are written in ascending priority starting at 1. Example:
            // priorities 2, 1, 2 give one row in the first pass and two in the second; the loop
            // ends when the count of written rows reaches the list size.
            MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(layoutStazioneLoc.idLocalita);
            int inserite = 0;
            int priorita = 1;
            while (inserite<listaMatriceStazione.size()) {
              for (DatiMatriceStazione dms : listaMatriceStazione) {
                  if (dms.priorita == priorita) {
                      dms.idBinarioStazione = conversioneBinari.get(dms.idBinarioStazione);
                      ms.aggiungiSceltaBinario(dms.idArcoIngresso, dms.idArcoUscita, dms.tipoPassaggio, dms.priorita, dms.idBinarioStazione);
                      inserite++;
                  }
              }
              priorita++;
            }
            itinerariStazione=null;
            itinerariBivio=null;
            listaMatriceStazione = null;
            layoutStazioneLoc=null;
            layoutStazioneEsistente=null;
        }
        
        // A finished new track joins the station's creation set; it is created when datiloc ends.
        if(datiBinario!=null && qName.equals("datibinario")){
            binariStazione.add(datiBinario);
            datiBinario=null;
        }
        
        if(idBinarioEsistente!=null && qName.equals("datibinario")){
            idBinarioEsistente=null;
        }
        
        
       if(isSetSim && qName.equals("setssim")){
            isSetSim=false;
        }
        
        // Closing a simulation area stops vertex and locality capture; the registered polygon list
        // keeps the vertices.
        if(idAreaSimulazione!=null && qName.equals("setsim")){
            idAreaSimulazione=null;
            poligonoAreaSim=null;
        }
        
        if(isZoneSim && qName.equals("zonesim")){
            isZoneSim=false;
        }
        
        // Closing a simulation file stops vertex and locality capture for it.
        if(idFileSimulazione!=null && qName.equals("zonasim")){
            idFileSimulazione=null;
            poligonoFileSim=null;
        }
        if (isRotabili && qName.equals("rotabili")) {
            isRotabili = false;
        }
        if (isTipiDiCarico && qName.equals("tipiDiCarico")) {
            isTipiDiCarico = false;
        }
        if (isPartiComposizione && qName.equals("partiDiComposizione")) {
            isPartiComposizione = false;
        }
        // Commits a part read in the multi-name form. It reuses an existing part whose name under
        // a mandatory code type equals the backup's; the inner break does not stop the outer loop,
        // so the last such part wins. Otherwise it creates one and fails hard if creation returns
        // null.
        if (isPartiComposizione && qName.equals("parteDiComposizione") && datiParteComposizione!=null) {
            IDatiParteComposizione dpc=null;
            for(IDatiParteComposizione dpcOld:interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
                for(IDatiTipoCodice dtc:interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if(dtc.isObbligatorio() && Objects.equals(datiParteComposizione.mappaDescrizioni.get(dtc),dpcOld.getDescrizione(dtc))) {
                        dpc=dpcOld;
                       break;
                    }
                }
            }
            if(dpc==null) {
                dpc = interfacciaOrario.getDatiComuni().getPartiComposizione().nuovaParteComposizione(datiParteComposizione.mappaDescrizioni);
            }
            if(dpc == null) {
                throw new RuntimeException("Exception importing trainset parts");
            }
            dpc.setVehicleCategory(datiParteComposizione.vehicleCategory);
            conversionePartiComposizione.put(datiParteComposizione.id,dpc);
            datiParteComposizione = null;
        }
        // Commits a composition: the first existing one with a matching mandatory name is reused
        // as it is. Otherwise a "newDC" placeholder is created and given every backup attribute,
        // name and part, in reading order from index 0.
        if (datiComposizione != null && qName.equals("composizione")) {
            if(datiComposizione.idComposizione!=0) {
                IDatiComposizione dcNew = null;
                for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiComposizione.mappaDescrizioni.entrySet()) {
                        if (eis.getKey().isObbligatorio() && dcNew == null) {
                            if (eis.getValue().equals(dc.getDescrizione(eis.getKey()))) {
                                dcNew = dc;
                            }
                        }
                    }
                }
                if (dcNew == null) {
                    dcNew = interfacciaOrario.getDatiComuni().getComposizioni().nuovaComposizione(tipoCodiceObbligatorio, "newDC");
                    dcNew.setGestore(datiComposizione.gestore);
                    dcNew.setLunghezza(datiComposizione.lunghezza);
                    dcNew.setPesoFrenatoPercentuale(datiComposizione.bwp);
                    dcNew.setTara(datiComposizione.tara);
                    dcNew.setPesoLordo(datiComposizione.pesoLordo);
                    dcNew.setPesoRimorchiato(datiComposizione.pesoRimorchiato);
                    dcNew.setRango(datiComposizione.rango);
                    dcNew.setTempoMinimoDiInversione(datiComposizione.tempoMinimoDiInversione);
                    dcNew.setUUID(datiComposizione.uuid);
                    dcNew.setVelocitaMassima(datiComposizione.velocitaMassima);
                    dcNew.setPostiASedere(datiComposizione.postiASedere);
                    dcNew.setPostiInPiedi(datiComposizione.postiInPiedi);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiComposizione.mappaDescrizioni.entrySet()) {
                        dcNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                    int i=0;
                    for(IDatiParteComposizione dpc:datiComposizione.partiComposizione){
                        dcNew.setParteComposizione(i++, dpc);
                    }
                }
                conversioneComposizione.put(datiComposizione.idComposizione,dcNew);
            }
            datiComposizione = null;
        }
        // Ending a service releases it, so later codice and speciale tags cannot attach to it.
        if (datiPeriodicitaServizio != null && qName.equals("datoperiodicitaservizio")) {
            datiPeriodicitaServizio = null;
        }
        if (isCollezioni && qName.equals("collezioni")) {
            isCollezioni = false;
        }
        if (isGruppiCollezioni && qName.equals("gruppiCollezioni")) {
            isGruppiCollezioni = false;
        }
        if (qName.equals("categorietreni")) {
            setClassificaTreni = null;
        }
        // Commits a train category with the first-match-by-mandatory-name rule, creating "newCT"
        // with colour, freight and empty flags otherwise.
        if (datiCategoriaTreno != null && qName.equals("categoriatreni")) {
            if(datiCategoriaTreno.idCategoriaTreno!=0) {
                IDatiCategoriaTreno dctNew = null;
                for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiCategoriaTreno.mappaDescrizioni.entrySet()) {
                        if (eis.getKey().isObbligatorio() && dctNew == null) {
                            if (eis.getValue().equals(dct.getDescrizione(eis.getKey()))) {
                                dctNew = dct;
                            }
                        }
                    }
                }
                if (dctNew == null) {
                    dctNew = interfacciaOrario.getDatiComuni().getCategorieTreni().nuovaCategoriaTreno(tipoCodiceObbligatorio, "newCT");
                    dctNew.setColore(datiCategoriaTreno.colore);
                    dctNew.setMerci(datiCategoriaTreno.isMerci);
                    dctNew.setVuoto(datiCategoriaTreno.isVuoto);
                    for (Map.Entry<IDatiTipoCodice, String> eis : datiCategoriaTreno.mappaDescrizioni.entrySet()) {
                        dctNew.setDescrizione(eis.getKey(), eis.getValue());
                    }
                }
                conversioneCategoriaTreno.put(datiCategoriaTreno.idCategoriaTreno,dctNew);
            }
            datiCategoriaTreno=null;
        }
        if (qName.equals("oreDiPunta")) {
            isOreDiPunta = false;
        }
        if (qName.equals("tipiallungamento")) {
            isTipiAllungamento = false;
        }
        // Writes the lengthening type through the connector; only a positive returned id is
        // recorded.
        if (datiTipoAllungamento != null && qName.equals("tipoallungamento")) {
            int oldTipoAllungamento=datiTipoAllungamento.idTipoAllungamento;
            int idTipoAllungamento=con.aggiungiTipoAllungamento(datiTipoAllungamento);
            if(idTipoAllungamento>0) {
                conversioneTipiAllungamento.put(oldTipoAllungamento, idTipoAllungamento);
            }
            datiTipoAllungamento = null;
        }
        if (qName.equals("TDSMinimi")) {
            isTDSMinimi = false;
        }
        if (qName.equals("ModelliManovra")) {
            isModelliManovra = false;
        }

        // Timetable-constraint and permission exceptions from the family, train and connection
        // commits below are printed and end this end tag's processing.
        try {

            if(isFamiglie && qName.equals("famiglie")) {
                isFamiglie=false;
            }
            
            // Commits a family. A route with at least two stops sets route, periodicity,
            // composition changes and symmetry progressives; a missing or shorter route deletes
            // the family. Its backup id stays mapped either way.
            if(idFamigliaTreni!=null && qName.equals("famiglia")) {
                
                if(percorsoFamiglia!=null && percorsoFamiglia.size()>1){
                    
                   interfacciaOrario.getFamiglie().setPercorsoFamiglia(idFamigliaTreni, percorsoFamiglia);
                   interfacciaOrario.getFamiglie().setPeriodicitaFamiglia(listaDatiPeriodicitaFamiglia);
                   interfacciaOrario.getFamiglie().setComposizioneFamiglia(idFamigliaTreni,cambiComposizioneFamiglia);
                   for(Integer p:progressiveSimmetriaFamiglia){
                      interfacciaOrario.getFamiglie().setProgressiveSimmetria(idFamigliaTreni,p);
                   }

                }else{
                    HashSet<Integer> set=new HashSet<Integer>();
                    set.add(idFamigliaTreni);
                    interfacciaOrario.getFamiglie().eliminaFamiglie(set);
                }
                idFamigliaTreni=null;
                percorsoFamiglia=null;
                listaDatiPeriodicitaFamiglia=null;
                cambiComposizioneFamiglia=null;
            }
            
            if(datiAllungamentoPercorso!=null && idFamigliaTreni!=null && qName.equals("allungamentiPercorso")) {
                datiAllungamentoPercorso=null;

            }
            
            if(qName.equals("vincoliFamiglie") && vincoliFamiglie!=null) {
                vincoliFamiglie=null;
            }
            
            // Ending the trains section applies the deferred symmetric shifts, now that the family
            // trains exist; a duplicate-number failure is printed and the other shifts go on.
            if(isTreni && qName.equals("treni")) {
                isTreni=false;
                for(Map.Entry<Integer,Integer> e: shiftSimmetricoFamiglie.entrySet()){
                    try{
                    interfacciaOrario.getFamiglie().setShiftSimmetrico(e.getKey(), e.getValue());
                    }catch(NumeroTrenoDuplicatoException ex){
                        ex.printStackTrace();
                    }
                }
                shiftSimmetricoFamiglie=null;
            }
            
            // Commits a train. A single train with at least two stops gets its route, number
            // changes and periodicity; otherwise it is deleted and its composition changes are
            // discarded.
            if(idTreno!=null && qName.equals("datitreno")) {
                if(idTreno.isTrenoSingolo()){
                    if(percorsoTreno!=null && percorsoTreno.size()>1){

                        interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorsoTreno);

                        for(DatiCambioNumero dcn:cambiNumeroTreno){
                            String numeroBase=dcn.numero;
                            int contatore=1;
                            // A number already used by another train is suffixed until it is free:
                            // if "1234" and "1234#1" are taken, "1234#2" is used. The result is
                            // then normalised, and a rejected number is skipped.
                            while(interfacciaOrario.getTreni().getIDTrenoDaNumero(dcn.numero)!=null && !interfacciaOrario.getTreni().getIDTrenoDaNumero(dcn.numero).equals(idTreno)){
                                dcn.numero=numeroBase+"#"+contatore;
                                contatore++;
                            }
                            dcn.numero=interfacciaOrario.getNumeriTrenoHelper().fixTrainNumber(dcn.numero);
                            try {
                            interfacciaOrario.getTreni().setCambioNumero(idTreno, dcn.daPassaggio, dcn.numero);
                            } catch (IllegalTrainNumberException ex) {

                            }
                        }
                        interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, cambiPeriodicitaTreno);

                    }else{
                        interfacciaOrario.getTreni().eliminaTreno(idTreno);
                        cambiComposizioneTreno=null;
                    }

                        cambiPeriodicitaTreno=null;
                        cambiNumeroTreno=null;
                        percorsoTreno=null;

                }

                // Composition changes are applied per passage for kept single trains and for
                // family members alike.
                if(cambiComposizioneTreno!=null) {
                    for (IDatiCambioComposizioneTreno dcc : cambiComposizioneTreno) {
                        interfacciaOrario.getTreni().setComposizioneTreno(idTreno,dcc.getComposizioneModel(), dcc.getDaPassaggio() );
                        interfacciaOrario.getTreni().setRangoTreno(idTreno, dcc.getRango(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, dcc.getPesoTrailer(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setLunghezzaTrailerTreno(idTreno, dcc.getLunghezzaTrailer(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setPesoTotaleTreno(idTreno, dcc.getPesoTotale(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, dcc.getLunghezzaTotale(), dcc.getDaPassaggio());
                        interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, dcc.getVelocitaMassima(), dcc.getDaPassaggio());
                    }

                    cambiComposizioneTreno=null;
                }

                idTreno=null;

            }
            
            if(datiAllungamentoPercorso!=null && idTreno!=null && qName.equals("allungamentiPercorso")) {
                datiAllungamentoPercorso=null;

            }
            
            // Commits a connection. On failure the train numbers and the message are printed, and
            // a stack trace is added unless the message is one of three recognised texts.
            if(datiTrenoCorrispondente!=null && qName.equals("trenocorrispondente")) {
                try {
                    interfacciaOrario.getManovre().setGiroTreni(datiTrenoCorrispondente, false);
                } catch (IllegalArgumentException | ConflittoCorrispondenzeException ex) {
                    StringBuilder sb = new StringBuilder("Errore connection tra ");
                    for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInArrivo) {
                        sb.append(interfacciaOrario.getTreni().getNumeroTreno(trenoPassaggio.getIDTreno())).append(", ");
                    }
                    for (TrenoPassaggioCorrispondenza trenoPassaggio : datiTrenoCorrispondente.idTreniInPartenza) {
                        sb.append(interfacciaOrario.getTreni().getNumeroTreno(trenoPassaggio.getIDTreno())).append(", ");
                    }
                    sb.append(ex.getMessage());
                    System.out.println(sb.toString());
                    if(!(Objects.equals(ex.getMessage(), "Binario non noto")||ex.getMessage().startsWith("Trains within connection")||ex.getMessage().startsWith("Unable to determine track"))){
                        ex.printStackTrace();
                    }
                }
                datiTrenoCorrispondente=null;
            }
            
            // Manoeuvres are stored only now, after every connection has been read; a manoeuvre
            // whose id has no entry in conversioneCorrispondenze is dropped.
            if(isTreniCorrispondenti && qName.equals("trenicorrispondenti")){

                for(DatiManovra dm:setManovre){
                    Integer idC= conversioneCorrispondenze.get(dm.idCorrispondenza);
                    if(idC!=null){
                        dm.idCorrispondenza= idC;
                        interfacciaOrario.getManovre().setManovra(dm);
                    }
                }
                isTreniCorrispondenti=false;
                setManovre =null;
            }

    }catch(VincoloOrarioException | PermessiException ex ){
           ex.printStackTrace();
    }
    }

	/**
	 * Fills the station-load-factor map from locality types when nothing has filled it yet. Each
	 * converted type's description under the default mandatory code type names a load factor,
	 * found or created, and it is stored under the type's new id.
	 */
	private void consolidaConversioneStationLoadFactor(){
		if(conversioneStationLoadFactor == null){
			conversioneStationLoadFactor = new HashMap<>();
		}
		if(conversioneStationLoadFactor.isEmpty()){
			for( int id : conversioneTipiDiLocalita.keySet()){
				IDatiTipoDiLocalita dtdl = conversioneTipiDiLocalita.get(id);
				IDatiStationLoadFactor dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().getStationLoadFactorDaNome(dtdl.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
				if( dslf == null ){
					dslf = interfacciaOrario.getDatiComuni().getStationLoadFactor().nuovoStationLoadFactor(dtdl.getDescrizione( interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault()));
				}
				conversioneStationLoadFactor.put(dtdl.getID(), dslf);
			}
		}
	}

	/**
	 * Reads only the scenario tag, returning its description and dates (epoch milliseconds) or
	 * null for any other tag, and leaves this importer's state untouched.
	 */
	public DatiScenario startElementScenario(String name, Attributes attr) {
		DatiScenario ds = null;
		if (name.equals("scenario")) {
			String descrizione = null;
			Date dataInizio = null;
			Date dataFine = null;
			for (int i = 0; i < attr.getLength(); i++) {
				if (attr.getQName(i).equals("descrizione")) {
					descrizione = attr.getValue(i);
				}
				if (attr.getQName(i).equals("datainizio")) {
					dataInizio = new Date(Long.parseLong(attr.getValue(i)));
				}
				if (attr.getQName(i).equals("datafine")) {
					dataFine = new Date(Long.parseLong(attr.getValue(i)));
				}
			}
			ds = new DatiScenario(dataInizio, dataFine, descrizione);
		}
		return ds;
	}

	/**
	 * Writes the buffered simulation files and areas after parsing, once localities are converted.
	 * For each one it creates the row, maps the backup locality ids through conversioneLocalita
	 * (dropping unconverted ones) and saves the polygon. A non-positive returned id skips that
	 * entry's localities and polygon.
	 */
	public void terminaSalvataggio() {
		for(Map.Entry<Integer, String> eisi : descrizioniFileSim.entrySet() ){
			int idFile = con.aggiungiFileSimulazione(eisi.getValue());
			if( idFile > 0 ){
				Set<Integer> setLoc = fileSimDaScrivere.get(eisi.getKey());
				if( setLoc != null ){
					HashSet<Integer> setLocNew = new HashSet<>();
					for( int idLocOld : setLoc ){
						DatiLocalita dlNew = conversioneLocalita.get(idLocOld);
						if( dlNew != null ){
							setLocNew.add(dlNew.idLocalita);
						}
					}
					con.assegnaLocalitaAFileSimulazione(idFile, setLocNew);
				}
				LinkedList<Posizione> listPos = poligoniFileSim.get( eisi.getKey() );
				if( listPos != null ){
					con.salvaPoligonoFileSimulazione(idFile, listPos);
				}
			}
		}
		for(Map.Entry<Integer, String> eisi : descrizioniAreeSim.entrySet() ){
			String uuid = uuidAreeSim.get(eisi.getKey());
			// An area with no UUID in the backup gets a random one.
			uuid = (uuid == null)?UUID.randomUUID().toString():uuid;
			int idArea = con.aggiungiAreaSimulazione(eisi.getValue(), uuid);
			if( idArea > 0 ){
				Set<Integer> setLoc = areaSimDaScrivere.get(eisi.getKey());
				if( setLoc != null ){
					HashSet<Integer> setLocNew = new HashSet<>();
					for( int idLocOld : setLoc ){
						DatiLocalita dlNew = conversioneLocalita.get(idLocOld);
						if( dlNew != null ){
							setLocNew.add(dlNew.idLocalita);
						}
					}
					con.assegnaLocalitaAdAreaSimulazione(idArea, setLocNew);
				}
				LinkedList<Posizione> listPos = poligoniAreeSim.get( eisi.getKey() );
				if( listPos != null ){
					con.salvaPoligonoAreaSimulazione(idArea, listPos);
				}
			}
		}
	}
}
