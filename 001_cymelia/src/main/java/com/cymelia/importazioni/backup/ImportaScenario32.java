package com.cymelia.importazioni.backup;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.importazioni.backup.struct.DatiCategoriaTrenoImport;
import com.cymelia.importazioni.backup.struct.DatiComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiGestoreImport;
import com.cymelia.importazioni.backup.struct.DatiParteComposizioneImport;
import com.cymelia.importazioni.backup.struct.DatiRangoImport;
import com.cymelia.importazioni.backup.struct.DatiSistemaTrazioneImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiArcoImport;
import com.cymelia.importazioni.backup.struct.DatiTipoDiLocalitaImport;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.Posizione;
import com.cymelia.strutture.DatiAllungamentoPercorso;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiCorrezioneCircolatoLocalita;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.DatiTipoAllungamento;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.DatiVincoliFamiglie;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports one scenario backup into the running scenario. The is* flags record which sections have
 * already been imported, and the conversione* maps translate ids read from the backup into the ids
 * or objects created in the target scenario.
 */
public class ImportaScenario32 implements ImportaScenario {

    /**
     * Connection the backup is read through; only assigned by the full constructor.
     */
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;

    //oggetti che contengono i dati
    private DatiScenario datiScenarioCorrente;

    //flag dei dati gia' importati
    private boolean isRanghi;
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
    private Set<DatiTipoCodice> setTipiCodice;
    /**
     * Stays null until something assigns it, so readers must handle the null case.
     */
    private IDatiTipoCodice tipoCodiceObbligatorio = null;
    private DatiRangoImport datiRango;
    private DatiSistemaTrazioneImport datiSistemaTrazione;
    private DatiGestoreImport datiGestore;
    private IDatiGestori datiGestori;
    private DatiParteComposizioneImport datiParteComposizione;
    private Set<DatiTipoDiLocalita> tipiDiLocalita;
    private DatiTipoDiLocalitaImport datiTipoDiLocalita;
    private Set<DatiStationLoadFactor> setDatiStationLoadFactor;
    private Set<DatiLocalita> setLocalitaDaAggiungere;
    private Map<DatiLocalita, DatiCorrezioneCircolatoLocalita> mapCorrezioniCircolatoLoc;
    private DatiLocalita datiLocalita;
    private DatiCorrezioneCircolatoLocalita datiCorrezioneCircolatoLocalita;
    private Set<DatiTipoDiArco> tipiDiArco;
    private DatiTipoDiArcoImport datiTipoDiArco;
    private Set<DatiArco> setArchiDaAggiungere;
    private DatiArco datiArco;
    private IDatiLinea datiLinea;
    private LinkedList<DatiArcoLineaBackup> datiArchiLinea;
    private LinkedList<DatiLineaProgressive> datiProgressiveLinea;
    private Integer localitaBaseDeposito;
    private DatiCorridoio datiCorridoio;
    private DatiLocalita layoutStazioneLoc;
    private Integer layoutStazioneEsistente;
    private Set<DatiBinario> binariStazione;
    private Set<DatiMarciapiede> marciapiediStazione;
    private Set<DatiItinerarioDrittaStazione> itinerariStazione;
    private Set<DatiItinerarioDrittaBivio> itinerariBivio;
    private Set<DatiArcoLocalita> setDatiArcoLocalita;
    private DatiBinario datiBinario;
    private Integer idBinarioEsistente;
    private LinkedList<DatiMatriceStazione> listaMatriceStazione;
    private Integer idFileSimulazione;
    private Integer idAreaSimulazione;
    private LinkedList<Posizione> poligonoFileSim;
    private LinkedList<Posizione> poligonoAreaSim;
    private Integer idGruppoCollezioni;
    private DatiComposizioneImport datiComposizione;
    private DatiPeriodicitaServizio datiPeriodicitaServizio;
    private Set<DatiCategoriaTreno> setClassificaTreni;
    private DatiCategoriaTrenoImport datiCategoriaTreno;
    private DatiTipoAllungamento datiTipoAllungamento;
    private DatiAllungamentoPercorso datiAllungamentoPercorso;
    private Integer idFamigliaTreni;
    private LinkedList<DatiPeriodicitaFamiglia> listaDatiPeriodicitaFamiglia;
    private LinkedList<DatiFamigliaPercorsoLocalita> percorsoFamiglia;
    private List<IDatiCambioComposizioneFamiglia> cambiComposizioneFamiglia;
    private List<Integer> progressiveSimmetriaFamiglia;
    private LinkedList<DatiPercorsoLocalita> percorsoTreno;
    private LinkedList<DatiPeriodicitaTreno> cambiPeriodicitaTreno;
    private LinkedList<IDatiCambioComposizioneTreno> cambiComposizioneTreno;
    private LinkedList<DatiCambioNumero> cambiNumeroTreno;
    private HashSet<DatiVincoliFamiglie> vincoliFamiglie;
    private IDTreno idTreno;
    private DatiTrenoCorrispondente datiTrenoCorrispondente;


    private Set<DatiManovra> setManovre;

    /*--variabili di supporto---------------------------------------*/
    private Map<Integer, Map<Integer, DatiBinario>> cacheBinariStazioneEsistenti;

    /**
     * Each map goes from an id found in the backup to its counterpart in the target scenario. A
     * backup id missing from its map has no counterpart yet, so sections that reference others
     * must be converted after the sections they point to.
     */
    private Map<Integer, IDatiTipoCodice> conversioneTipiCodice;
    private Map<Integer, IDatiRango> conversioneRanghi;
    private Map<Integer, IDatiGestore> conversioneGestori;
    private Map<Integer, IDatiTipoDiLocalita> conversioneTipiDiLocalita;
    private Map<Integer, IDatiStationLoadFactor> conversioneStationLoadFactor;
    private Map<Integer, DatiLocalita> conversioneLocalita;
    private Map<Integer, IDatiTipoDiArco> conversioneTipiDiArco;
    /**
     * Unlike the maps above it, archi, linee, binari and the other Integer-to-Integer maps hold
     * only the new numeric id, not a data object.
     */
    private Map<Integer, Integer> conversioneArchi;
    private Map<Integer,Integer> conversioneLinee;
    private Map<Integer,Integer> conversioneBinari;
    private Map<Integer,Integer> conversioneMarciapiedi;
    private Map<Integer,Integer> conversioneCollezioni;
    private Map<Integer,IDatiParteComposizione> conversionePartiComposizione;
    private Map<Integer,IDatiComposizione> conversioneComposizione;
    private Map<Integer,Integer> conversioneTipiCarico;
    private Map<Integer,IDatiRotabile> conversioneRotabili;
    private Map<Integer,Integer> conversioneServizi;
    private Map<Integer,IDatiCategoriaTreno> conversioneCategoriaTreno;
    private Map<Integer,Integer> conversioneTipiAllungamento;
    private Map<Integer,Integer> conversioneFamiglie;
    private Map<Integer,IDTreno> conversioneTreni;
    private Map<Integer,Integer> conversioneCorrispondenze;
    /**
     * Not created by either constructor, so it is null until assigned elsewhere.
     */
    private Map<Integer,Integer> shiftSimmetricoFamiglie;

    /**
     * Both sets are created by the full constructor only; with the no-argument constructor they
     * stay null.
     */
    private HashSet<Integer> archiUsatiDaLinee;
    private HashSet<Integer> localitaNuove;

    private int tempIndex=-1;

    /**
     * Created where declared, so these maps exist whichever constructor is used. The key is the
     * number given to the file or area in the new data, not the id read from the backup.
     */
    private final HashMap<Integer, String> descrizioniFileSim = new HashMap<>();
    private final HashMap<Integer, String> descrizioniAreeSim = new HashMap<>();
    private final HashMap<Integer, String> uuidAreeSim = new HashMap<>();
    //HashMap<numeroAssegnatoNelNuovoFile, listaVertici>
    private final HashMap<Integer, LinkedList<Posizione>> poligoniFileSim = new HashMap<>();
    private final HashMap<Integer, LinkedList<Posizione>> poligoniAreeSim = new HashMap<>();

    /**
     * For each file or area number, the set of ids still waiting to be written.
     */
    private final Map<Integer, Set<Integer>> fileSimDaScrivere = new HashMap<>();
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
     * Leaves the connection, the TrenoBase, the flag fields and every conversione map unset
     * (null), so an instance built this way cannot run an import that uses them.
     */
    protected ImportaScenario32() {
        
    }
    
    /**
     * The boolean arguments say which parts of the backup to import, in the same order as the
     * fields they set.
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
        // Reads tb.datiScenario here, so tb must not be null; the scenario is taken by reference,
        // so later changes to it are seen by this importer.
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
        // Start empty for every import; they collect the arcs used by lines and the localities
        // created during this import.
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


}
