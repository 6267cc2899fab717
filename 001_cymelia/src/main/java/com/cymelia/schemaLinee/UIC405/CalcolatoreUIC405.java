/*
 * Computes minimum headways and section capacities on the network held by InterfacciaOrario, on
 * its own thread. caricaDatiECalcola or calcolaIntertempiSemplificati store parameters in fields
 * and call start(). run selects the active families, elaboraModelloInfrastruttura turns used edges
 * into sections and groupings, and calcolaIntertempi exports per-family files, waits through
 * TrilogyManager and derives pairwise headways from edge occupation times. calcolaCapacita
 * converts the weighted mean headway, buffers and margin into trains per interval, and the scrivi
 * methods write semicolon-separated files. caricaRisultati rebuilds the same model and loads such
 * a file instead of computing.
 */
package com.cymelia.schemaLinee.UIC405;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.cymelia.automaticTimetabling.AutoTTHeadway;
import com.cymelia.automaticTimetabling.AutoTTMinRunningTime;
import com.cymelia.automaticTimetabling.Headway;
import com.cymelia.automaticTimetabling.MRT;
import com.cymelia.base.JDialogCaricamento;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.DatiPrestazioneMicro;
import com.cymelia.micro.DatiTaglioPercorso;
import com.cymelia.micro.ExportUtils2;
import com.cymelia.micro.ImportUtils;
import com.cymelia.micro.ParserPrestazioniMicro;
import com.cymelia.micro.TempiOccupazioneEdge;
import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.micro.WatcherResult;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiArco.TipoDiArco;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiArco.UsoArco;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.WatchService;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

public class CalcolatoreUIC405
        extends Thread
{
    /**
     * Parses the Date column of a results file as year-month-day in parseDate; the instance is
     * static, so every calculator shares it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private final ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    private Map<Integer, DatiLinea> mapLinee;
    private Map<Integer, DatiLocalita> mapLocalita;
    private Map<Integer, DatiArco> mapArchi;
    /**
     * Localities whose edges may count as used. The first constructor puts every locality here,
     * the second only the endpoints of the edges drawn on the chart. elaboraModelloInfrastruttura
     * records an edge only when the path locality lies in this set, and calcolaIntertempi passes
     * the set to calcolaTaglioPercorso to cut family paths.
     */
    private HashSet<DatiLocalita> localitaDaCalcolare;
    /**
     * Length threshold in the unit of composition lengths; null means no long-train sections are
     * built and only short-train headways exist. With perTreniLunghi a family counts only if its
     * first composition is strictly longer, so 500 does not count against a threshold of 500.
     */
    private Integer lunghezzaTreniLunghi;
    /**
     * When true and a threshold is set, each locality compares its tracks against the greatest
     * first-composition length among the families passing it, instead of against
     * lunghezzaTreniLunghi.
     */
    private boolean treniLunghiLunghezzaFissa;
    /**
     * Family id to normal-direction passage times at maximum performance, read back after export.
     * Cleared before each read phase of calcolaIntertempi and consumed by
     * scriviMinRunningTimeAutoTTFormat.
     */
    private Map<Integer, List<Integer>> mapMinRunningTimeDiretti = new HashMap<>();
    /**
     * Inverse-direction counterpart of the direct map; scriviMinRunningTimeAutoTTFormat reads its
     * lists from the end to match the order of the normal path.
     */
    private Map<Integer, List<Integer>> mapMinRunningTimeInversi = new HashMap<>();
    /**
     * Families whose normal-direction input files were written, with the cut path used to write
     * them. Presence here makes the read phase load their times and lets the section loop build a
     * SpezzoneConsideratoDiretto from the same cut. Entries are only ever added, so a second call
     * still sees families from the first.
     */
    private HashMap<Integer, DatiTaglioPercorso> famiglieCalcolateDiretto = new HashMap<>();
    /**
     * Inverse-direction counterpart of famiglieCalcolateDiretto, filled only for families with
     * symmetric runs.
     */
    private HashMap<Integer, DatiTaglioPercorso> famiglieCalcolateInverso = new HashMap<>();
    /**
     * Short-train sections, rebuilt by every elaboraModelloInfrastruttura call. When it ends, each
     * section has forward edges only, inverse edges only, or both for a paired single-track
     * stretch.
     */
    private HashSet<Tratta> trattePerTreniCorti;
    /**
     * Long-train sections: copies of the short ones with short single-track stations merged away.
     * Stays null when lunghezzaTreniLunghi is null, and run then uses an empty headway set.
     */
    private HashSet<Tratta> trattePerTreniLunghi;
    private Map<Integer, Set<Integer>> cacheBinariRoute;
    private Map<Integer, Set<Integer>> cacheRouteIncompatibili;
    /**
     * Edge to capacity in trains per interval. Reset to null at the start of run and set only
     * after calcolaCapacita, so null means no finished capacity result. caricaRisultati fills it
     * from the file instead.
     */
    private Map<IDatiArco, Double> mapArcoCapacita = null;
    /**
     * Every forward and inverse edge of each short-train section, mapped to that section, so a
     * caller can go from a drawn edge to the section whose headways and capacity apply.
     */
    private Map<IDatiArco, Tratta> mapArcoArchiCorti;
    /**
     * Long-train counterpart of mapArcoArchiCorti, built only when long-train sections exist.
     */
    private Map<IDatiArco, Tratta> mapArcoArchiLunghi;
    /**
     * Section to the RisultatoArco of the grouping containing it. All sections of one grouping
     * share the same object, so capacity and train counts written through one are seen through the
     * others.
     */
    private Map<Tratta, RisultatoArco> mapRisultatoArco;
    /**
     * One set of sections per grouping, in grouping order; calcolaCapacita uses each set's size to
     * scale the section margin.
     */
    private Set<Set<Tratta>> gruppiArco = null;
    /**
     * Edge groupings that define the result sections. When null in run, every candidate family is
     * taken without the activity checks. In simplified mode elaboraModelloInfrastruttura replaces
     * this field with one grouping per section or per pair of opposite double-track sections.
     */
    private Collection<Raggruppamento> raggruppamenti;
    private TimeInterval timeInterval;
    /**
     * Single-track buffer as a fraction of the mean headway: 0.3 with a mean of 200 s adds 60 s
     * per train. caricaRisultati also sets it from the first valid row.
     */
    private double bufferS;
    /**
     * Double-track buffer, with the same meaning as bufferS, used when the IntertempiTratta
     * reports double track.
     */
    private double bufferD;
    /**
     * Section margin in minutes. calcolaCapacita multiplies it by 60 and by the grouping factor,
     * so 0.5 with factor 2 adds 60 s per train.
     */
    private double supplemento;
    /**
     * Progress dialog; null in simplified mode, and every progress call checks for that.
     */
    private JDialogCaricamento jDialogCaricamento;
    /**
     * Headway output file. The first constructor takes it from the caller, the second fixes it
     * under TrenoMain.baseDir.
     */
    private final File timesFile;
    /**
     * Selects the AutoTT output. Headways and minimum running times are aggregated per edge,
     * composition and stop type, and a missing headway becomes -1 instead of an exception.
     */
    private final boolean autoTTOutputFormat;
    /**
     * Candidate family ids; run and caricaRisultati filter them into the active set.
     */
    private final Set<Integer> setFamiglie;
    /**
     * When true, run stops after writing headways and skips long-train headways, capacity and the
     * results file.
     */
    private boolean isCalcolaSoloIntertempi = false;
    /**
     * When true, every candidate family is taken and default groupings are built from the
     * sections; only calcolaIntertempiSemplificati sets it.
     */
    private boolean costruisciRaggruppamentiDefault = false;
    /**
     * Receives completion or failure from run. When null, a failure is shown in a warning dialog
     * and success is silent.
     */
    private final CalcolatoreUIC405Callback callback;
    /**
     * Messages reported by ExportUtils2 through messageSink. Any entry, even a single one, makes
     * calcolaIntertempi fail after the files are awaited.
     */
    private ArrayList<String> trenissimoMessageSink = new ArrayList<>();
    /**
     * Aggregated headways for the caller. Allocated only in AutoTT mode and filled by
     * scriviIntertempiAutoTTFormat; null otherwise.
     */
    private List<Headway> headways = null;
    /**
     * Minimum running times per edge. Allocated only in AutoTT mode and filled by
     * scriviMinRunningTimeAutoTTFormat.
     */
    private List<MRT> mrts = null;

    /**
     * Calcolatore che considera tutte le località dell'infrastruttura.
     * Se autoTTOutputFormat è attivo raccoglie anche headway e tempi minimi di percorrenza.
     *
     * @param interfacciaOrario
     */
    public CalcolatoreUIC405(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, Set<Integer> setFamiglie,
                             File timesFile, boolean autoTTOutputFormat, IDatiTipoCodice tipoCodice,
                             CalcolatoreUIC405Callback callback)
    {
        this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        this.mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        this.mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        this.trenoBase = trenoBase;
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodice = tipoCodice;
        this.lunghezzaTreniLunghi = null;
        this.treniLunghiLunghezzaFissa = false;
        // Texts come from the bundle in the application language; the second constructor takes
        // them from the caller instead.
        this.testi = ResourceBundle.getBundle("com.cymelia.schemaLinee.UIC405.testi", TrenoMain.lingua);
        this.setFamiglie = setFamiglie;
        this.timesFile = timesFile;
        this.autoTTOutputFormat = autoTTOutputFormat;
        // The lists behind getHeadways and getMrts exist only in this mode. The AutoTT writers add
        // to them without a null check, and run calls those writers only when this flag is set.
        if (autoTTOutputFormat) {
            this.headways = new ArrayList<>();
            this.mrts = new ArrayList<>();
        }
        this.callback = callback;
        cacheBinariRoute = new HashMap<>();
        cacheRouteIncompatibili = new HashMap<>();
        // Every locality of the infrastructure in map order, so no family edge is excluded when
        // used edges are marked.
        localitaDaCalcolare = new LinkedHashSet<>(interfacciaOrario.getInfrastruttura()
                                                              .mapLocalita().values());
    }

    /**
     * Calcolatore limitato alle località degli archi disegnati sul grafico.
     *
     * @param interfacciaOrario           Il motore orario
     * @param lunghezzaTreniLunghi        Lunghezza oltre la quale un treno è considerato lungo
     * @param treniLunghiLunghezzaFissa   Se true usa per ogni località la lunghezza massima dei treni che vi passano
     * @param archiDisegnatiSulGrafico    Archi le cui località sono da considerare nel calcolo
     * @param testi
     */
    public CalcolatoreUIC405(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
                             Integer lunghezzaTreniLunghi, boolean treniLunghiLunghezzaFissa,
                             HashSet<Integer> archiDisegnatiSulGrafico, ResourceBundle testi)
    {
        this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        this.mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        this.trenoBase = trenoBase;
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodice = tipoCodice;
        this.lunghezzaTreniLunghi = lunghezzaTreniLunghi;
        this.treniLunghiLunghezzaFissa = treniLunghiLunghezzaFissa;
        this.testi = testi;
        // Every family of the timetable is a candidate; run filters them by activity and grouping.
        this.setFamiglie = interfacciaOrario.getFamiglie().getListaIDFamiglie();
        timesFile = new File(TrenoMain.baseDir + "UIC405Times.txt");
        autoTTOutputFormat = false;
        // With no callback, failures in run go to a warning dialog.
        callback = null;
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        localitaDaCalcolare = new LinkedHashSet<>();
        // Both endpoints of each drawn edge are kept; a locality reached by several drawn edges is
        // stored once.
        for (int idArco : archiDisegnatiSulGrafico) {
            DatiArco da = mapArchi.get(idArco);
            localitaDaCalcolare.add(mapLocalita.get(da.idLocalitaProvenienza));
            localitaDaCalcolare.add(mapLocalita.get(da.idLocalitaDestinazione));
        }
        cacheBinariRoute = new HashMap<>();
        cacheRouteIncompatibili = new HashMap<>();
    }

    public Map<IDatiArco, Tratta> getMapArcoArchiCorti()
    {
        return mapArcoArchiCorti;
    }

    public Map<IDatiArco, Double> getMapArcoCapacita()
    {
        return mapArcoCapacita;
    }

    /**
     * Each RisultatoArco appears once even though several sections point to it. Requires run or
     * caricaRisultati to have created the map first.
     */
    public Set<RisultatoArco> getRisultatiArco()
    {
        return ImmutableSet.copyOf(mapRisultatoArco.values());
    }

    public List<Headway> getHeadways()
    {
        return headways;
    }

    public List<MRT> getMrts() {
        return mrts;
    }

    @Override
    public void run()
    {
        // Short pause before the work starts; an interruption only ends the pause early.
        try {
            sleep(10);
        } catch (InterruptedException e) {
        }
        // A UIC405Exception from any step ends the run, hides the dialog and reports the message;
        // other exception types are not caught here.
        try {
            mapArcoCapacita = null;
            mapRisultatoArco = new HashMap<>();
            // Insertion order follows setFamiglie, so families are exported and read in a stable
            // order.
            HashSet<Integer> famiglieAttive = new LinkedHashSet<>();
            if (costruisciRaggruppamentiDefault) {
                // Prende tutte le famiglie
                famiglieAttive.addAll(setFamiglie);

            } else {
                // Selezione delle famiglie in base alle collezioni attive
                for (int idFamiglia : setFamiglie) {
                    if (raggruppamenti == null) {
                        // Senza raggruppamenti considera tutte le famiglie
                        famiglieAttive.add(idFamiglia);
                        // Without groupings, continue skips the activity and collection checks
                        // entirely.
                        continue;
                    }
                    // A family is kept only if it is active, its rolling-stock collection is
                    // active, and at least one path edge, by either its direct or inverse id,
                    // belongs to some grouping.
                    if (interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia) &&
                            interfacciaOrario.getRotabili().isCollezioneAttiva(interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia))) {
                        LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                        boolean consideraFamiglia = false;
                        for (DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
                            if (dfpl.datiFamigliaPercorsoArco != null) {
                                for (Raggruppamento r : raggruppamenti) {
                                    if (r.contieneArco(dfpl.datiFamigliaPercorsoArco.idArco) ||
                                            r.contieneArco(dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
                                        consideraFamiglia = true;
                                    }
                                }
                            }
                        }
                        if (consideraFamiglia) {
                            famiglieAttive.add(idFamiglia);
                        }
                    }
                }
            }
            // Progress goes to 5 and 10, from 10 to 80 inside calcolaIntertempi, then to 80, 90
            // and 100.
            if (jDialogCaricamento != null) {
                jDialogCaricamento.setProgresso(5);
            }
            // Must run before calcolaIntertempi, because it fills trattePerTreniCorti,
            // trattePerTreniLunghi, mapRisultatoArco and gruppiArco, which the later steps read.
            elaboraModelloInfrastruttura(famiglieAttive);
            if (jDialogCaricamento != null) {
                jDialogCaricamento.setProgresso(10);
            }
            // Short-train headways use every active family regardless of its length.
            Set<IntertempiTratta> setIntertempiCorti = calcolaIntertempi(trattePerTreniCorti, false, famiglieAttive);
            if (setIntertempiCorti == null) {
                return;
            }
            mapArcoArchiCorti = new HashMap<>();
            // Both directions of each section map to it, so a lookup by either edge finds the same
            // section.
            for (IntertempiTratta it : setIntertempiCorti) {
                for (IDatiArco idA : it.getTratta()
                                       .getArchiDritti()) {
                    mapArcoArchiCorti.put(idA, it.getTratta());
                }
                for (IDatiArco idA : it.getTratta().getArchiInversi()) {
                    mapArcoArchiCorti.put(idA, it.getTratta());
                }
            }
            // In AutoTT mode the minimum running times come from the maps filled by the
            // short-train call just made. The long-train call below clears and refills them.
            if (autoTTOutputFormat) {
                scriviIntertempiAutoTTFormat(setIntertempiCorti);
                scriviMinRunningTimeAutoTTFormat(mapMinRunningTimeDiretti, mapMinRunningTimeInversi);
            } else {
                scriviIntertempi(setIntertempiCorti);
            }
            if (!isCalcolaSoloIntertempi) {
                Set<IntertempiTratta> setIntertempiLunghi;
                // Long-train headways replace the short ones in calcolaIntertempoMedio for the
                // same family pair on overlapping sections.
                if (trattePerTreniLunghi != null) {
                    setIntertempiLunghi = calcolaIntertempi(trattePerTreniLunghi, true, famiglieAttive);
                    mapArcoArchiLunghi = new HashMap<>();
                    for (IntertempiTratta it : setIntertempiLunghi) {
                        for (IDatiArco idA : it.getTratta().getArchiDritti()) {
                            mapArcoArchiLunghi.put(idA, it.getTratta());
                        }
                        for (IDatiArco idA : it.getTratta().getArchiInversi()) {
                            mapArcoArchiLunghi.put(idA, it.getTratta());
                        }
                    }
                } else {
                    setIntertempiLunghi = new HashSet<>();
                }
                if (jDialogCaricamento != null) {
                    jDialogCaricamento.setProgresso(80);
                }
                // Capacity divides the duration of timeInterval, so this path needs a non-null
                // interval, which caricaDatiECalcola provides.
                mapArcoCapacita = calcolaCapacita(setIntertempiCorti, setIntertempiLunghi, bufferS, bufferD, supplemento);
                if (jDialogCaricamento != null) {
                    jDialogCaricamento.setProgresso(90);
                }
                // The file has the 17-column layout that caricaRisultati reads back.
                scriviRisultatiUICRes(new File(TrenoMain.baseDir + "UIC405Data.txt"));
            }

            if (jDialogCaricamento != null) {
                jDialogCaricamento.setProgresso(100);
                // On success the dialog is hidden here, before the callback is told.
                jDialogCaricamento.setVisible(false);
            }
        } catch (UIC405Exception ex) {
            if (jDialogCaricamento != null) {
                jDialogCaricamento.setVisible(false);
            }
            if (callback != null) {
                callback.calcoloUIC405fallito(ex);
            } else {
                TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        // Reached only when the try block finishes without returning early.
        if (callback != null) {
            callback.calcoloUIC405completato();
        }
    }

    /**
     * Stores the parameters read by run and starts the thread. As with any Thread, start() works
     * once per instance, so each calculator computes once. The dialog must be non-null; it is
     * shown after start, and run updates and hides it.
     */
    public void caricaDatiECalcola(Collection<Raggruppamento> raggruppamenti, TimeInterval timeInterval,
                                   double bufferS, double bufferD, double supplemento,
                                   JDialogCaricamento jDialogCaricamento)
    {
        isCalcolaSoloIntertempi = false;
        costruisciRaggruppamentiDefault = false;
        this.raggruppamenti = raggruppamenti;
        this.timeInterval = timeInterval;
        this.bufferS = bufferS;
        this.bufferD = bufferD;
        this.supplemento = supplemento;
        this.jDialogCaricamento = jDialogCaricamento;
        jDialogCaricamento.setMassimoProgresso(100);
        start();
        jDialogCaricamento.setVisible(true);
    }

    /**
     * Calcola e scrive solo gli intertempi:
     * - i raggruppamenti sono costruiti dagli archi
     * - sono considerate tutte le famiglie
     */
    public void calcolaIntertempiSemplificati()
    {
        isCalcolaSoloIntertempi = true;
        costruisciRaggruppamentiDefault = true;
        this.raggruppamenti = null;
        this.timeInterval = null;
        // The negative placeholders are never read, because isCalcolaSoloIntertempi makes run skip
        // capacity. With a null interval, calcolaIntertempi takes every active family.
        this.bufferS = -1;
        this.bufferD = -1;
        this.supplemento = -1;
        this.jDialogCaricamento = null;
        start();
    }

    /**
     * Builds the section model from the infrastructure. It marks the edges used by families with
     * runs and makes one single-edge section per edge whose endpoints the families touch. It pairs
     * opposite single-track sections, merges sections across halts, other localities and empty
     * localities, and rejects used sections that mix single and double track. It then attaches
     * sections to groupings and their shared RisultatoArco, and finally derives long-train
     * sections by merging across short single-track stations. Throws UIC405Exception when the
     * model breaks these rules.
     */
    private void elaboraModelloInfrastruttura(HashSet<Integer> famiglieAttive)
            throws UIC405Exception
    {
        // Edges of families that run at least once, in both directions, taken only at localities
        // in localitaDaCalcolare. Later used to decide which mixed sections and which stations
        // count.
        HashSet<IDatiArco> archiUtilizzati = new LinkedHashSet<>();
        // Every locality any active family passes, whether or not the family has runs; only edges
        // with both endpoints here become sections.
        HashSet<IDatiLocalita> setLocalitaUsate = new LinkedHashSet<>();
        Map<IDatiLocalita, Double> lunghezzaMassimaTrenoLungo = null;
        if (treniLunghiLunghezzaFissa && lunghezzaTreniLunghi != null) {
            lunghezzaMassimaTrenoLungo = new HashMap<>();
        }
        for (int idFamiglia : famiglieAttive) {
            int numeroCorse = interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia);
            int numeroCorseSimmetrico = interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia);
            LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
            // Length of the first composition only. It may be null; the family then adds nothing
            // to the per-locality maximum and is kept in long-train headways.
            Double lunghezzaTreno = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia)
                                                     .get(0).getComposizione().getLunghezza(); // Lunghezza della prima composizione
            for (DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
                // Recorded before any check, so a locality outside localitaDaCalcolare, or one
                // passed by a family without runs, still counts as used.
                setLocalitaUsate.add(mapLocalita.get(dfpl.idLocalita));
                if (dfpl.datiFamigliaPercorsoArco != null) {
                    if (localitaDaCalcolare.contains(mapLocalita.get(dfpl.idLocalita))) {
                        // Families with no runs in either direction mark their localities as used
                        // but add no edges.
                        if (numeroCorse > 0 || numeroCorseSimmetrico > 0) {
                            archiUtilizzati.add(mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco));
                            archiUtilizzati.add(mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArcoInverso));
                        }
                    }
                }
                // Keeps the largest length seen per locality: families of 300 and 450 passing the
                // same station leave 450.
                if (lunghezzaMassimaTrenoLungo != null && lunghezzaTreno != null) {
                    // Salva il dato di lunghezza
                    IDatiLocalita dfplLoc = mapLocalita.get(dfpl.idLocalita);
                    Double lPrec = lunghezzaMassimaTrenoLungo.get(dfplLoc);
                    if (lPrec == null) {
                        lunghezzaMassimaTrenoLungo.put(dfplLoc, lunghezzaTreno);
                    } else if (lPrec < lunghezzaTreno) {
                        lunghezzaMassimaTrenoLungo.put(dfplLoc, lunghezzaTreno);
                    }
                }
            }
        }
        trattePerTreniCorti = new LinkedHashSet<>();
        // Every edge is visited. An edge whose endpoints are both used becomes a one-edge section
        // even if no family travels that edge.
        for (DatiArco da : mapArchi.values()) {
            // Considera solo gli archi le cui località sono usate dalle famiglie
            if (setLocalitaUsate.contains(mapLocalita.get(da.idLocalitaProvenienza)) &&
                    setLocalitaUsate.contains(mapLocalita.get(da.idLocalitaDestinazione))) {
                if (raggruppamenti == null) {
                    // Edges with UsoArco.DN go to the forward list and all others to the inverse
                    // list, so every section starts with exactly one edge on one side.
                    if (da.getUsoArco() == UsoArco.DN) {
                        Tratta tratta = new Tratta(mapLocalita.get(da.idLocalitaProvenienza),
                                mapLocalita.get(da.idLocalitaDestinazione),
                                Collections.singletonList(da),
                                Collections.EMPTY_LIST);
                        trattePerTreniCorti.add(tratta);
                    } else {
                        Tratta tratta = new Tratta(mapLocalita.get(da.idLocalitaProvenienza),
                                mapLocalita.get(da.idLocalitaDestinazione),
                                Collections.EMPTY_LIST,
                                Collections.singletonList(da));
                        trattePerTreniCorti.add(tratta);
                    }
                } else {
                    // With groupings, only edges contained in some grouping become sections.
                    for (Raggruppamento r : raggruppamenti) {
                        if (r.contieneArco(da)) {
                            if (da.getUsoArco() == UsoArco.DN) {
                                Tratta tratta = new Tratta(mapLocalita.get(da.idLocalitaProvenienza),
                                        mapLocalita.get(da.idLocalitaDestinazione),
                                        Collections.singletonList(da),
                                        Collections.EMPTY_LIST);
                                trattePerTreniCorti.add(tratta);
                            } else {
                                Tratta tratta = new Tratta(mapLocalita.get(da.idLocalitaProvenienza),
                                        mapLocalita.get(da.idLocalitaDestinazione),
                                        Collections.EMPTY_LIST,
                                        Collections.singletonList(da));
                                trattePerTreniCorti.add(tratta);
                            }
                        }
                    }
                }
            }
        }
        // Separa le tratte a semplice binario per accoppiarle con le rispettive inverse
        HashSet<Tratta> tratteSempliceBinario = new LinkedHashSet<>();
        // The pairing below assumes one edge per section; a section with more aborts the
        // calculation.
        for (Iterator<Tratta> iT = trattePerTreniCorti.iterator(); iT.hasNext(); ) {
            Tratta t = iT.next();
            if (t.getArchiDritti().size() + t.getArchiInversi().size() > 1) {
                throw new UIC405Exception("It is supposed to have 1 edge sections now");
            }
            boolean semplice = false;
            for (IDatiArco da : t.getArchiDritti()) {
                TipoDiArco tipo = da.getTipo().getTipo();
                // A single FSB edge is enough to move the section into the pairing set.
                if (tipo == TipoDiArco.FSB) {
                    semplice = true;
                }
            }
            for (IDatiArco da : t.getArchiInversi()) {
                TipoDiArco tipo = da.getTipo().getTipo();
                if (tipo == TipoDiArco.FSB) {
                    semplice = true;
                }
            }
            if (semplice) {
                iT.remove();
                tratteSempliceBinario.add(t);
            }
        }
        while (!tratteSempliceBinario.isEmpty()) {
            Tratta t1 = null;
            Tratta t2 = null;
            // The following loop has an empty body and only advances t1 to the first remaining
            // section with a forward edge. If every remaining section has only inverse edges,
            // next() throws NoSuchElementException.
            Iterator<Tratta> iT;
            // Prende la prima tratta con archi dritti e cerca la tratta inversa corrispondente
            for (iT = tratteSempliceBinario.iterator(), t1 = iT.next(); t1.getArchiDritti()
                                                                          .isEmpty(); t1 = iT.next()) {
            }
            iT.remove();
            for (iT = tratteSempliceBinario.iterator(); iT.hasNext(); ) {
                Tratta t = iT.next();
                // Opposite means endpoints swapped (compared by identity), as many forward edges
                // in t1 as inverse edges in t, and the same line, where two null lines also match.
                // Every match is removed, and the last one is kept as t2.
                if (t1.getLocalita1() == t.getLocalita2() && t1.getLocalita2() == t.getLocalita1()
                        && t1.getArchiDritti()
                             .size() == t.getArchiInversi()
                                         .size() && Objects.equals(t.getIDLinea(), t1.getIDLinea())) {
                    t2 = t;
                    iT.remove();
                }
            }
            // An unmatched section was already removed and is not put back, so it drops out of the
            // model; only a console message remains.
            if (t2 == null) {
                System.out.println("errore: arco orfano");
            } else {
                // Forward edges come from t1 and inverse edges from t2. With one edge per section,
                // t2's forward list is empty.
                Tratta newTratta = new Tratta(t1.getLocalita1(), t1.getLocalita2(), t1.getArchiDritti(),
                        t2.getArchiInversi());
                trattePerTreniCorti.add(newTratta);
            }
        }
        // Scarta fermate e località di altro tipo; scarta e rimuove anche le località senza dati arco-località
        Iterator<IDatiLocalita> iI = setLocalitaUsate.iterator();
        // Halts and other localities are merged away by scartaLocalita but stay in
        // setLocalitaUsate. Localities without edge-locality data are merged away and also removed
        // from it, so the long-train step never looks at them.
        while (iI.hasNext()) {
            IDatiLocalita localita = iI.next();
            if (localita.getTipo()
                        .isFermata() || localita.getTipo()
                                                .isOther()) {
                scartaLocalita(localita, trattePerTreniCorti);
            } else {
                Map<Integer, DatiArcoLocalita> mdal =
                        interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(localita.getID());
                if (mdal == null || mdal.isEmpty()) {
                    // Scarta località vuota
                    scartaLocalita(localita, trattePerTreniCorti);
                    iI.remove();
                }
            }
        }
        // Controlla che nessuna tratta usata dalle famiglie mescoli archi a semplice e a doppio binario
        for (Iterator<Tratta> iT = trattePerTreniCorti.iterator(); iT.hasNext(); ) {
            // Only forward edges are inspected, and only sections with at least one used forward
            // edge can fail; unused mixed sections pass.
            Tratta t = iT.next();
            boolean semplice = false, doppio = false, usato = false;
            for (IDatiArco da : t.getArchiDritti()) {
                if (archiUtilizzati.contains(da)) {
                    usato = true;
                }
                TipoDiArco tipo = da.getTipo().getTipo();
                if (tipo == TipoDiArco.FSB) {
                    semplice = true;
                } else {
                    doppio = true;
                }
            }
            if (semplice && doppio && usato) {
                // Solleva eccezione
                IDatiTipoCodice tcDefault =
                        interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
                // The message lists the forward edges described with the mandatory default code
                // type, not with the calculator's tipoCodice.
                String s = testi.getString("UIC405.cambioLineaInHalt");
                StringJoiner j = new StringJoiner(", ");
                for (IDatiArco da : t.getArchiDritti()) {
                    j.add(da.getDescrizione(tcDefault));
                }
                String text = MessageFormat.format(s, j.toString());
                throw new UIC405Exception(text);
            }
        }
        // Ora costruisce i nuovi "archi" ottenuti come raggruppamenti degli archi
        gruppiArco = new LinkedHashSet<>();
        // In simplified mode the groupings are derived here from the final sections, overwriting
        // the field; otherwise the caller's groupings are used as given.
        if (costruisciRaggruppamentiDefault) {
            this.raggruppamenti = creaRaggruppamentiDaArchi(trattePerTreniCorti);
        }
        // Every section touching a grouping must have all its forward edges inside it. A section
        // sharing only some edges stops the calculation as incompatible, for example a merged A→C
        // section whose grouping holds only A→B.
        for (Raggruppamento raggruppamento : raggruppamenti) {
            RisultatoArco rArco = new RisultatoArco();
            Set<Tratta> gruppoT = new LinkedHashSet<>();
            for (Tratta tratta : trattePerTreniCorti) {
                // A section touches the grouping if any of its forward or inverse edges belongs to
                // it.
                boolean disgiunti =
                        !raggruppamento.containsAny(tratta.getArchiDritti()) && !raggruppamento.containsAny(tratta.getArchiInversi());
                if (!disgiunti) {
                    if (raggruppamento.containsAll(tratta.getArchiDritti())) {
                        gruppoT.add(tratta);
                    } else {
                        throw new UIC405Exception(testi.getString("UIC405.modelloNonCompatibile"));
                    }
                }
            }
            rArco.setRaggruppamento(gruppoT);
            // Associa ogni tratta del gruppo al risultato arco
            for (Tratta t : gruppoT) {
                // Each member section must fall on the AB or the BA side of the grouping as
                // RisultatoArco defines them; the shared RisultatoArco is then stored for each.
                if (rArco.doesRaggruppamentoABContainTratta(t) || rArco.doesRaggruppamentoBAContainTratta(t)) {
                    mapRisultatoArco.put(t, rArco);
                } else {
                    throw new UIC405Exception(testi.getString("UIC405.problemiModelloInfrastruttura"));
                }
            }
            gruppiArco.add(gruppoT);
        }
        // Ora elabora per i treni lunghi, partendo da trattePerTreniCorti e scartando le stazioni
        // con binari corti
        if (lunghezzaTreniLunghi != null) {
            // Endpoints of every grouping result are never discarded for long trains, so reported
            // sections keep their ends.
            HashSet<IDatiLocalita> localitaDaNonScartare = new LinkedHashSet<>();
            for (RisultatoArco rArco : mapRisultatoArco.values()) {
                localitaDaNonScartare.add(rArco.getLocalita1());
                localitaDaNonScartare.add(rArco.getLocalita2());
            }
            trattePerTreniLunghi = new LinkedHashSet<>();
            for (Tratta a : trattePerTreniCorti) {
                // Each long-train section starts as a copy made by the Tratta(Tratta, boolean)
                // constructor with false; scartaLocalita uses true with the same constructor to
                // try the reversed section.
                trattePerTreniLunghi.add(new Tratta(a, false));
            }
            for (IDatiLocalita localita : setLocalitaUsate) {
                // Only stations that are not grouping ends are candidates; halts and other
                // localities were already merged away.
                if (localita.getTipo().isStazione() && !localitaDaNonScartare.contains(localita)) {
                    // Conta gli archi usati e verifica il tipo di binario degli archi della stazione
                    Map<Integer, DatiArcoLocalita> mdal =
                            interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaNoIndet(localita.getID());
                    boolean semplice = false, doppio = false;
                    int numeroArchiConsiderati = 0;
                    for (DatiArcoLocalita dal : mdal.values()) {
                        TipoDiArco tipo = interfacciaOrario.getInfrastruttura().getTipoArco(dal.idArco)
                                                           .getTipo();
                        if (tipo == TipoDiArco.FSB) {
                            semplice = true;
                        } else {
                            doppio = true;
                        }
                        if (archiUtilizzati.contains(mapArchi.get(dal.idArco))) {
                            numeroArchiConsiderati++;
                        }
                    }
                    // A station is considered only if exactly four of its edges are used and all
                    // of its edges are single-track. It is then discarded when no track is longer
                    // than the comparison length: a threshold of 400 with tracks of 350 and 400
                    // gives a short station, since 400 is not greater than 400.
                    if (numeroArchiConsiderati == 4 && semplice && !doppio) {
                        // Se nessun binario della stazione è più lungo del treno, scarta la località
                        double lunghezzaTrenoDaComparare = lunghezzaTreniLunghi;
                        // With fixed length the locality's own maximum replaces the threshold; a
                        // locality passed by no family of known length keeps the threshold.
                        if (lunghezzaMassimaTrenoLungo != null && lunghezzaMassimaTrenoLungo.get(localita) != null) {
                            lunghezzaTrenoDaComparare = lunghezzaMassimaTrenoLungo.get(localita);
                        }
                        boolean stazioneCorta = true;
                        for (DatiBinario db : interfacciaOrario.getInfrastruttura()
                                                               .getBinariStazione(localita.getID())
                                                               .values()) {
                            // Tracks without a length never make the station long, and the length
                            // is truncated to int before the comparison.
                            if (db.lunghezza != null && db.lunghezza.intValue() > lunghezzaTrenoDaComparare) {
                                stazioneCorta = false;
                            }
                        }
                        if (stazioneCorta) {
                            // Discarding merges the long-train sections across the station, so
                            // long trains are measured over the longer stretch.
                            scartaLocalita(localita, trattePerTreniLunghi);
                        }
                    }
                }
            }
        }
    }

    /**
     * Crea i raggruppamenti (visti come archi) a partire dalle tratte
     *
     * @param tratte
     *
     * @return
     */
    Collection<Raggruppamento> creaRaggruppamentiDaArchi(Set<Tratta> tratte)
    {
        // The result keeps insertion order. The input is copied, so removals from tratteTemp leave
        // the caller's set unchanged.
        Collection<Raggruppamento> cr = new LinkedHashSet<>();
        Set<Tratta> tratteTemp = new LinkedHashSet<>(tratte);
        Set<Tratta> tratteTemp2 = new LinkedHashSet<>();
        // Le tratte a doppio binario sono raggruppate con la tratta inversa sulla stessa linea,
        // quelle a semplice binario formano da sole un raggruppamento
        for (Iterator<Tratta> iT = tratteTemp.iterator(); iT.hasNext(); ) {
            Tratta t = iT.next();
            // A double-track section waits in tratteTemp2 until its opposite on the same line
            // arrives, and the pair then forms one grouping with all edges of both. A double-track
            // section whose opposite never comes gets no grouping.
            if (t.isDoppioBinario()) {
                Tratta tInv = null;
                // Cerca l'inversa
                for (Iterator<Tratta> iT2 = tratteTemp2.iterator(); iT2.hasNext(); ) {
                    Tratta t2 = iT2.next();
                    // Lines are compared with intValue, so each double-track section needs a
                    // non-null line here.
                    if (t2.getIDLinea().intValue() == t.getIDLinea().intValue() && t.getLocalita1() == t2.getLocalita2() &&
                            t.getLocalita2() == t2.getLocalita1()) {
                        tInv = t2;
                        iT2.remove();
                    }
                }
                if (tInv == null) {
                    tratteTemp2.add(t);
                } else {
                    cr.add(new Raggruppamento(Iterables.concat(t.getArchiDritti(), t.getArchiInversi(),
                            tInv.getArchiDritti(), tInv.getArchiInversi()), interfacciaOrario));
                }
            } else {
                // Any other section, such as a paired single-track one, forms a grouping by
                // itself.
                cr.add(new Raggruppamento(Iterables.concat(t.getArchiDritti(), t.getArchiInversi()), interfacciaOrario));
            }
            iT.remove();
        }
        return cr;

    }

    /**
     * Scarta la località: rimuove le tratte che la toccano e unisce a coppie
     * quelle sulla stessa linea in nuove tratte che la attraversano.
     *
     * @param localita
     * @param tratte
     */
    private void scartaLocalita(IDatiLocalita localita, HashSet<Tratta> tratte)
            throws UIC405Exception
    {
        // Removed sections waiting to be joined again; one that cannot be paired is lost.
        HashSet<Tratta> tratteCancellate = new LinkedHashSet<>();
        Set<Tratta> tratteSenzaLinea = new LinkedHashSet<>();
        for (Iterator<Tratta> iT = tratte.iterator(); iT.hasNext(); ) {
            Tratta tratta = iT.next();
            // Endpoints are compared by identity, as everywhere else in the model.
            if (tratta.getLocalita1() == localita || tratta.getLocalita2() == localita) {
                iT.remove();
                tratteCancellate.add(tratta);
                if (tratta.getIDLinea() == null) {
                    tratteSenzaLinea.add(tratta);
                }
            }
        }
        // Any removed section without a line aborts, because the pairing below matches sections by
        // line id.
        if (!tratteSenzaLinea.isEmpty()) {
            throw new UIC405Exception(MessageFormat.format("UIC405 model calculator require all edges " +
                    "belong to a line", localita.getDescrizioneDefault()));
        }
        // Number of sections touching the locality, fixed before pairing. The reversed attempt
        // below is made only when exactly two sections meet here, for example a halt between two
        // one-direction sections built in opposite directions.
        int nArchiCancellati = tratteCancellate.size();
        while (!tratteCancellate.isEmpty()) {
            Tratta tratta1 = null, tratta2 = null;
            Iterator<Tratta> iT1 = tratteCancellate.iterator();
            tratta1 = iT1.next();
            int linea1 = tratta1.getIDLinea();
            iT1.remove();
            // Looks for a section on the same line that continues at one end of tratta1 without
            // going back to its other end, which excludes tratta1's own opposite.
            for (Iterator<Tratta> iT2 = tratteCancellate.iterator(); iT2.hasNext() && tratta2 == null; ) {
                Tratta t = iT2.next();
                // Line ids are unboxed; the null-line check above guarantees they exist.
                int linea = t.getIDLinea();
                if (((t.getLocalita1() == tratta1.getLocalita2() && t.getLocalita2() != tratta1.getLocalita1()) ||
                        (t.getLocalita2() == tratta1.getLocalita1() && t.getLocalita1() != tratta1.getLocalita2())) &&
                        linea1 == linea) {
                    tratta2 = t;
                    iT2.remove();
                }
                // Tries Tratta(t, true) as t reversed and removes the original t when it matches.
                if (nArchiCancellati == 2 && tratta2 == null) {
                    // Con sole due tratte prova anche la tratta invertita
                    Tratta tTemp = new Tratta(t, true);
                    if (((tTemp.getLocalita1() == tratta1.getLocalita2() && tTemp.getLocalita2() != tratta1.getLocalita1()) ||
                            (tTemp.getLocalita2() == tratta1.getLocalita1() && tTemp.getLocalita1() != tratta1.getLocalita2())) &&
                            Objects.equals(linea1, linea)) {
                        tratta2 = tTemp;
                        iT2.remove();
                    }
                }
            }
            if (tratta2 == null) {
                System.out.println("Errore: arco orfano");
            } else {
                // tratta2 ends where tratta1 starts, at the discarded locality, so the new section
                // runs from tratta2's start to tratta1's end. Forward edges keep travel order and
                // inverse edges are reversed: A→X with [a|a'] and X→B with [b|b'] give A→B with
                // forward [a,b] and inverse [b',a'].
                if (tratta1.getLocalita1() == tratta2.getLocalita2() && tratta1.getLocalita1() == localita) {
                    Tratta newTratta = new Tratta(tratta2.getLocalita1(), tratta1.getLocalita2(),
                            new ImmutableList.Builder().addAll(tratta2.getArchiDritti())
                                                       .addAll(tratta1.getArchiDritti()).build(),
                            new ImmutableList.Builder().addAll(tratta1.getArchiInversi())
                                                       .addAll(tratta2.getArchiInversi()).build());
                    tratte.add(newTratta);
                    tratta1 = null;
                } else if (tratta1.getLocalita2() == tratta2.getLocalita1() && tratta1.getLocalita2() == localita) {
                    Tratta newTratta = new Tratta(tratta1.getLocalita1(), tratta2.getLocalita2(),
                            new ImmutableList.Builder().addAll(tratta1.getArchiDritti())
                                                       .addAll(tratta2.getArchiDritti()).build(),
                            new ImmutableList.Builder().addAll(tratta2.getArchiInversi())
                                                       .addAll(tratta1.getArchiInversi()).build());
                    tratte.add(newTratta);
                    tratta1 = null;
                }
                // Le due tratte non si uniscono nella località scartata
                if (tratta1 != null) {
                    System.out.println("errore?");
                }
            }
        }
    }


    /**
     * Computes headways for every section. It selects the families with periodic trains in the
     * interval, writes normal and maximum-performance input files per family and direction, waits
     * for them, and fails on any reported message. It then reads passage and occupation times and
     * cuts each family's path to each section. For every ordered pair of family directions,
     * including a direction with itself, it calls calcolaIntertempoFamigliaDirezione on the
     * occupation records inside that stretch. With perTreniLunghi only families longer than the
     * threshold take part.
     */
    private Set<IntertempiTratta> calcolaIntertempi(HashSet<Tratta> tratte, boolean perTreniLunghi,
                                                    HashSet<Integer> famiglieAttive)
            throws UIC405Exception
    {
        Set<IntertempiTratta> setRisultati = new HashSet<>();
        HashMap<Integer, LinkedList<Integer>> mapTempiPassaggiDiretto = new HashMap<>();
        HashMap<Integer, List<TempiOccupazioneEdge>> mapTempiOccupazioneNormale = new HashMap<>();
        HashMap<Integer, LinkedList<Integer>> mapTempiPassaggiInverso = new HashMap<>();
        HashMap<Integer, List<TempiOccupazioneEdge>> mapTempiOccupazioneInverso = new HashMap<>();
        Set<Integer> famiglieDaCalcolare;
        if (timeInterval == null) {
            // Senza intervallo temporale considera tutte le famiglie attive
            famiglieDaCalcolare = famiglieAttive;
        } else {
            // Solo le famiglie con treni nell'intervallo
            famiglieDaCalcolare = new HashSet<>();
            for (IDTreno idT : interfacciaOrario.getViste()
                                                .elencaTreniConPeriodicita(timeInterval)) {
                // Single trains are ignored; a family counts once however many of its trains fall
                // in the interval.
                if (!idT.isTrenoSingolo() && famiglieAttive.contains(idT.getIDFamiglia())) {
                    famiglieDaCalcolare.add(idT.getIDFamiglia());
                }
            }
        }

        try {
            // Crea il watch service per trilogy
            WatchService watcher = TrilogyManager.createWatchKey();
            // Scrive i file di input per Trilogy analizzando tutte le famiglie
            Set<String> watchFiles = new LinkedHashSet<>();
            // Export problems reported through the callback go to messageSink and fail the
            // calculation after waiting.
            ExportUtils2 eu = new ExportUtils2(TrilogyManager.getCurrentInputFolder(), interfacciaOrario, tipoCodice,
                    t -> messageSink(t.getMessage()));
            for (int idFamiglia : famiglieDaCalcolare) {
                // Eccezione: controlla assenza cambio linea in halt
                Integer locConErrore = getCambiLineainHaltOService(idFamiglia);
                if (locConErrore != null) {
                    throw new UIC405Exception("Train group " + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia) +
                            " has a line change in halt or service station " + mapLocalita.get(locConErrore)
                                                                                           .getDescrizione(tipoCodice));
                }
                try {
                    Map<String, String> mapDatiCalcoloTDP =
                            ParserPrestazioniMicro.stringToMap(interfacciaOrario.getFamiglie().getDatiCalcoloTDP(idFamiglia));
                    DatiPrestazioneMicro datiPrestazione = ParserPrestazioniMicro.prestazioniDaMap(mapDatiCalcoloTDP);
                    if (datiPrestazione == null) {
                        datiPrestazione = new DatiPrestazioneMicro();
                    }
                    // Prestazioni massime per il calcolo dei tempi minimi di percorrenza
                    double aderenza = 100;
                    double prestazioneMassima = 100;
                    DatiPrestazioneMicro dPre;
                    // Missing keys keep the default of 100, because Double.parseDouble(null)
                    // throws NullPointerException, which is caught here. A value that is present
                    // but malformed throws NumberFormatException, which the enclosing catch turns
                    // into a UIC405Exception.
                    try {
                        aderenza = Double.parseDouble(mapDatiCalcoloTDP.get("Aderenza"));
                        prestazioneMassima = Double.parseDouble(mapDatiCalcoloTDP.get("PrestazioneMax"));
                    } catch (NullPointerException ex) {
                    }
                    // Built from the maximum values; its output files supply the times later used
                    // as minimum running times.
                    dPre = new DatiPrestazioneMicro(prestazioneMassima, aderenza);

                    // Lavora le corse normali e le corse inverse
                    DatiTaglioPercorso dtp;
                    // Each direction is exported only if the family has runs in it, and the cut
                    // path is kept so the section loop uses the same cut. Any RuntimeException
                    // from the cut or the writes becomes the area error message for the family.
                    if (interfacciaOrario.getFamiglie().getNumeroCorse(idFamiglia) > 0) {
                        try {
                            dtp = eu.calcolaTaglioPercorso(idFamiglia, true, localitaDaCalcolare);
                            watchFiles.add(eu.scriviFilePatternFermataNormaleTagliato(idFamiglia, datiPrestazione, dtp));
                            watchFiles.add(eu.scriviFilePatternFermataNormaleMaxTagliato(idFamiglia, dPre, dtp));
                            // Salva il taglio del percorso per la lettura dei risultati
                            famiglieCalcolateDiretto.put(idFamiglia, dtp);
                        } catch (RuntimeException ex) {
                            // Eccezione RTCMicro (area mancante/non corretta)
                            throw new UIC405Exception(MessageFormat.format(testi.getString("UIC405.erroreRTCMicro"),
                                    MessageFormat.format(testi.getString("UIC405.erroreArea"),
                                            interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia))));
                        }
                    }
                    if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(idFamiglia) > 0) {
                        try {
                            dtp = eu.calcolaTaglioPercorso(idFamiglia, false, localitaDaCalcolare);
                            watchFiles.add(eu.scriviFilePatternFermataInversoTagliato(idFamiglia, datiPrestazione, dtp));
                            watchFiles.add(eu.scriviFilePatternFermataInversoMaxTagliato(idFamiglia, dPre, dtp));
                            // Salva il taglio del percorso per la lettura dei risultati
                            famiglieCalcolateInverso.put(idFamiglia, dtp);
                        } catch (RuntimeException ex) {
                            throw new UIC405Exception(MessageFormat.format(testi.getString("UIC405.erroreRTCMicro"),
                                    MessageFormat.format(testi.getString("UIC405.erroreArea"),
                                            interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia))));
                        }
                    }
                } catch (RuntimeException ex) {
                    throw new UIC405Exception(ex.getMessage());
                }
            }
            // Attende i risultati di Trilogy
            List<WatcherResult> watchRes;
            // With no family exported nothing is awaited, and the read phase finds no data.
            if (!watchFiles.isEmpty()) {
                watchRes = TrilogyManager.waitForFiles(watcher, watchFiles);
            } else {
                watchRes = new ArrayList<>();
            }
            String errorMessage = "";
            // Il calcolo fallisce anche se trenissimo emette un messaggio
            for (String s : trenissimoMessageSink) {
                // Null messages add nothing, but any non-null message, even an empty one, makes
                // errorMessage non-empty.
                errorMessage += (s == null ? "" : s + "\n");
            }
            for (WatcherResult wr : watchRes) {
                // Each failed result adds its train descriptor and error on a new line.
                if (!wr.isSuccess()) {
                    errorMessage = (errorMessage == null ? "" : errorMessage + "\n") + wr.getTrainDescriptor() + ": " +
                            wr.getErrorMessage();
                }
            }
            if (!errorMessage.isEmpty()) {
                throw new UIC405Exception(MessageFormat.format(testi.getString("UIC405.erroreRTCMicro"), errorMessage));
            }
            // Raccoglie i dati
            mapMinRunningTimeDiretti.clear();
            mapMinRunningTimeInversi.clear();
            ImportUtils iu = new ImportUtils(TrilogyManager.getCurrentInputFolder(),
                    interfacciaOrario);
            TempiOccupazioneEdgeComparator tempiOccupazioneEdgeComparator = new TempiOccupazioneEdgeComparator();
            for (int idFamiglia : famiglieDaCalcolare) {
                if (famiglieCalcolateDiretto.containsKey(idFamiglia)) {
                    // Occupations are read only when passage times exist, using the last passage
                    // time as bound, and sorted with TempiOccupazioneEdgeComparator. The window
                    // scan below walks them in this order and stops at the first record locking at
                    // or after the section end.
                    LinkedList<Integer> tempiPassaggiNormale = iu.leggiPassaggiNormale(idFamiglia);
                    if (tempiPassaggiNormale != null && !tempiPassaggiNormale.isEmpty()) {
                        mapTempiPassaggiDiretto.put(idFamiglia, tempiPassaggiNormale);
                        List<TempiOccupazioneEdge> tempiOccupazioneNormale = iu.leggiOccupazioniNormale(idFamiglia,
                                tempiPassaggiNormale.getLast());
                        Collections.sort(tempiOccupazioneNormale, tempiOccupazioneEdgeComparator);
                        mapTempiOccupazioneNormale.put(idFamiglia, tempiOccupazioneNormale);
                    }
                    LinkedList<Integer> tempiPassaggiNormaleMax = iu.leggiPassaggiNormaleMax(idFamiglia);
                    // Maximum-performance times feed only the minimum running times, not the
                    // headways.
                    if (tempiPassaggiNormaleMax != null && !tempiPassaggiNormaleMax.isEmpty()) {
                        // Tempi con prestazioni massime, usati per i tempi minimi di percorrenza
                        mapMinRunningTimeDiretti.put(idFamiglia, tempiPassaggiNormaleMax);
                    }
                }
                if (famiglieCalcolateInverso.containsKey(idFamiglia)) {
                    LinkedList<Integer> tempiPassaggiInverso = iu.leggiPassaggiInverso(idFamiglia);
                    if (tempiPassaggiInverso != null && !tempiPassaggiInverso.isEmpty()) {
                        mapTempiPassaggiInverso.put(idFamiglia, tempiPassaggiInverso);
                        List<TempiOccupazioneEdge> tempiOccupazioneInverso = iu.leggiOccupazioniInverso(idFamiglia,
                                tempiPassaggiInverso.getLast());
                        Collections.sort(tempiOccupazioneInverso, tempiOccupazioneEdgeComparator);
                        mapTempiOccupazioneInverso.put(idFamiglia, tempiOccupazioneInverso);
                    }
                    LinkedList<Integer> tempiPassaggiInversoMax = iu.leggiPassaggiInversoMax(idFamiglia);
                    if (tempiPassaggiInversoMax != null && !tempiPassaggiInversoMax.isEmpty()) {
                        // Tempi con prestazioni massime, usati per i tempi minimi di percorrenza
                        mapMinRunningTimeInversi.put(idFamiglia, tempiPassaggiInversoMax);
                    }
                }
            }
        } catch (IOException
                | SAXException
                | TransformerConfigurationException
                | TrilogyException ex) {
            // I/O, XML, transformer and TrilogyManager errors are printed and reported with a
            // generic read/write message.
            ex.printStackTrace(System.out);
            throw new UIC405Exception(MessageFormat.format(testi.getString("UIC405.erroreRTCMicro"), "error during " +
                    "reading/writing RTC files"));
        }


        // Progress runs from 10 to 80 across the sections: with 7 sections the fourth one (ciclo
        // 3) sets 10 + 3*70/7 = 40.
        int ciclo = 0;
        for (Tratta tratta : tratte) {
            if (jDialogCaricamento != null) {
                // 10-80: normali tratte
                jDialogCaricamento.setProgresso(10 + ciclo * 70 / tratte.size());
            }
            // One result per section, even if no family passes it.
            IntertempiTratta intertempiTratta = new IntertempiTratta(tratta);
            setRisultati.add(intertempiTratta);
            HashMap<FamigliaDirezione, SpezzoneConsiderato> percorsiTagliatiFamiglie = new HashMap<>();
            for (int idFamiglia : famiglieDaCalcolare) {
                Double lunghezzaTreno = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia)
                                                         .get(0).getComposizione().getLunghezza(); // Lunghezza della prima composizione
                // With perTreniLunghi, a family whose first composition is not strictly longer
                // than the threshold is skipped; a family of unknown length is kept.
                if (perTreniLunghi && lunghezzaTreno != null && lunghezzaTreniLunghi != null) {
                    if (!(lunghezzaTreno > lunghezzaTreniLunghi)) {
                        continue;
                    }
                }
                LinkedList<DatiFamigliaPercorsoLocalita> ldfpl =
                        interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                if (famiglieCalcolateDiretto.containsKey(idFamiglia)) {
                    LinkedList<Integer> tdpCalcolatoDiretto = mapTempiPassaggiDiretto.get(idFamiglia);
                    // A family exported in a direction must have its passage times read back;
                    // otherwise the calculation stops.
                    if (tdpCalcolatoDiretto == null) {
                        throw new UIC405Exception("Famiglia senza dati transito calcolati #" + idFamiglia);
                    }
                    // Lo spezzone conserva solo la parte di percorso che ricade sulla tratta
                    DatiTaglioPercorso dtp = famiglieCalcolateDiretto.get(idFamiglia);
                    SpezzoneConsiderato scDritto = new SpezzoneConsideratoDiretto(ldfpl, tdpCalcolatoDiretto,
                            tratta, dtp, mapLocalita, mapArchi);
                    // The spezzone is kept only if the family's cut path touches the section,
                    // which a null start locality rules out.
                    if (scDritto.getLocalitaInizio() != null) {
                        percorsiTagliatiFamiglie.put(new FamigliaDirezione(idFamiglia,
                                scDritto.getSpezzonePercorso(), true), scDritto);
                    }
                }
                if (famiglieCalcolateInverso.containsKey(idFamiglia)) {
                    LinkedList<Integer> tdpCalcolatoMinInverso = mapTempiPassaggiInverso.get(idFamiglia);
                    if (tdpCalcolatoMinInverso == null) {
                        throw new UIC405Exception("Famiglia senza dati transito calcolati #" + idFamiglia);
                    }
                    // Lo spezzone conserva solo la parte di percorso che ricade sulla tratta
                    DatiTaglioPercorso dtp = famiglieCalcolateInverso.get(idFamiglia);
                    SpezzoneConsiderato scInverso = new SpezzoneConsideratoInverso(ldfpl, tdpCalcolatoMinInverso,
                            tratta, dtp,
                            mapLocalita, mapArchi);
                    // Inverse spezzoni are tested by their end locality and also need non-negative
                    // planned and computed start times; otherwise the direction is left out with
                    // only a console line.
                    if (scInverso.getLocalitaFine() != null) {
                        if (scInverso.getTempoPianificatoStazioneInizio() >= 0 &&
                                scInverso.getTempoCalcolatoStazioneInizio() >= 0) {
                            percorsiTagliatiFamiglie.put(new FamigliaDirezione(idFamiglia,
                                    scInverso.getSpezzonePercorso(), false), scInverso);
                        } else {
                            System.out.println("TODO: errore non gestito, non dovrebbe succedere mai: scInverso" +
                                    ".tempoBaseInizio<0");
                        }
                    }
                }
            }

            HashMap<FamigliaDirezione, LinkedList<TempiOccupazioneEdge>> routesConsiderateFamiglie =
                    new HashMap<>();
            for (FamigliaDirezione fd : percorsiTagliatiFamiglie.keySet()) {
                SpezzoneConsiderato sc = percorsiTagliatiFamiglie.get(fd);
                // Runs are counted in timeInterval and stored even when no occupation data exist,
                // so calcolaIntertempoMedio finds weights for every kept direction.
                int numeroCorse = fd.calcolaNumeroCorse(interfacciaOrario, timeInterval);
                intertempiTratta.addNumeroCorse(fd, numeroCorse);
                List<TempiOccupazioneEdge> tempiOccupazione;
                if (fd.isDirezioneNormale()) {
                    tempiOccupazione = mapTempiOccupazioneNormale.get(fd.getIDFamiglia());
                } else {
                    tempiOccupazione = mapTempiOccupazioneInverso.get(fd.getIDFamiglia());
                }
                // A family direction with no occupation list never gets a route entry, so it takes
                // no part in the headway pairs below.
                if (tempiOccupazione != null) {
                    LinkedList<TempiOccupazioneEdge> ltoe = routesConsiderateFamiglie.get(fd);
                    if (ltoe == null) {
                        ltoe = new LinkedList<>();
                        routesConsiderateFamiglie.put(fd, ltoe);
                    }
                    // Cerca il percorso da inizio a fine
                    boolean trovatoInizio = false;
                    // The window opens at the first record whose lock or unlock is at or after the
                    // computed start, and closes after adding the first record that locks at or
                    // after the computed end. With start 120 and end 300, a record locked from 100
                    // to 130 is included, and one locked at 310 is included and ends the scan.
                    for (TempiOccupazioneEdge toe : tempiOccupazione) {
                        if (toe.getTempoLock() >= sc.getTempoCalcolatoStazioneInizio() ||
                                toe.getTempoUnlock() >= sc.getTempoCalcolatoStazioneInizio()) {
                            trovatoInizio = true;
                        }
                        if (trovatoInizio) {
                            ltoe.add(toe);
                        }
                        if (toe.getTempoLock() >= sc.getTempoCalcolatoStazioneFine()) {
                            trovatoInizio = false;
                            break;
                        }
                    }
                } else {
                    if (interfacciaOrario.getFamiglie().getNumeroCorse(fd.getIDFamiglia()) > 0 &&
                            fd.isDirezioneNormale()) {
                        System.out.println("Famiglia " + fd.getIDFamiglia() + " senza occupazioni?");
                    }
                    if (interfacciaOrario.getFamiglie().getNumeroCorseSimmetrico(fd.getIDFamiglia()) > 0 &&
                            !fd.isDirezioneNormale()) {
                        System.out.println("Famiglia " + fd.getIDFamiglia() + " senza occupazioni?");
                    }
                }
            }

            // Every ordered pair is evaluated, so A then B and B then A are separate entries, and
            // each family direction is also paired with itself.
            for (FamigliaDirezione fd1 : routesConsiderateFamiglie.keySet()) {
                for (FamigliaDirezione fd2 : routesConsiderateFamiglie.keySet()) {
                    Integer intertempo =
                            calcolaIntertempoFamigliaDirezione(fd1, fd2, routesConsiderateFamiglie,
                                    percorsiTagliatiFamiglie);
                    // When no non-negative headway is found, AutoTT stores -1 and goes on;
                    // otherwise the whole calculation stops with a message naming the section and
                    // both families.
                    if (intertempo == null) {
                        // Nessun intertempo valido trovato
                        if (autoTTOutputFormat) {
                            intertempiTratta.addHeadway(fd1, fd2, -1);
                        } else {
                            String text =
                                    MessageFormat.format(testi.getString("UIC405.erroreHeadways"),
                                            tratta.toString(),
                                            interfacciaOrario.getFamiglie()
                                                             .getDescrizioneFamiglia(fd1.getIDFamiglia()),
                                            interfacciaOrario.getFamiglie()
                                                             .getDescrizioneFamiglia(fd2.getIDFamiglia()));
                            throw new UIC405Exception(text);
                        }
                    } else {
                        intertempiTratta.addHeadway(fd1, fd2, intertempo);
                    }
                }
            }
            ciclo++;
        }
        return setRisultati;
    }

    /**
     * Individua cambi di linea in fermate o località di servizio
     *
     * @return id località con cambio linea
     */
    Integer getCambiLineainHaltOService(int idFamiglia)
    {
        DatiFamigliaPercorsoLocalita dfplPrec = null;
        for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
            if (dfplPrec != null && dfpl.datiFamigliaPercorsoArco != null) {
                // Cerca discordanze su IDLinea
                if (mapLocalita.get(dfpl.idLocalita).getTipo().isFermata() ||
                        mapLocalita.get(dfpl.idLocalita).getTipo().isOther()) {
                    if (!Objects.equals(mapArchi.get(dfplPrec.datiFamigliaPercorsoArco.idArco).idLinea,
                            mapArchi.get(dfpl.datiFamigliaPercorsoArco.idArco).idLinea)) {
                        return dfpl.idLocalita;
                    }
                }
            }
            dfplPrec = dfpl;
        }
        return null;
    }

    /**
     * Reports whether any occupation of train 1 overlaps the occupation of train 2 with the same
     * edge ID. Intervals are closed, so [10,20] and [20,30] conflict. Train 2 has at most one
     * record per edge ID, and records with equal getIDFamiglia values never conflict.
     */
    static boolean cercaConflittoCoppiaTreni(
            Set<TempiOccupazioneEdge> setOccupazioniRoutes1,
            Map<String, TempiOccupazioneEdge> mapOccupazioniRoutes2)
    {
        for (TempiOccupazioneEdge toe1 : setOccupazioniRoutes1) {
            TempiOccupazioneEdge toe2 = mapOccupazioniRoutes2.get(toe1.getEdgeID());
            if (toe2 != null) {
                if (toe1.getIDFamiglia() != toe2.getIDFamiglia()) {
                    if (toe1.getTempoLock() >= toe2.getTempoLock()) {
                        if (toe1.getTempoLock() <= toe2.getTempoUnlock()) {
                            return true;
                        }
                    } else {
                        if (toe1.getTempoUnlock() >= toe2.getTempoLock()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cerca il minimo distacco senza conflitti tra le occupazioni delle due famiglie,
     * con passi di 100, 10 e 1 secondi.
     *
     * @return il distacco in secondi, oppure null se negativo
     */
    static Integer calcolaIntertempoFamigliaDirezione(FamigliaDirezione fd1, FamigliaDirezione fd2,
                                                      HashMap<FamigliaDirezione, LinkedList<TempiOccupazioneEdge>> routesConsiderateFamiglie,
                                                      HashMap<FamigliaDirezione, SpezzoneConsiderato> percorsiTagliatiFamiglie)
    {
        LinkedList<TempiOccupazioneEdge> ltoe1 = routesConsiderateFamiglie.get(fd1);
        LinkedList<TempiOccupazioneEdge> ltoe2 = routesConsiderateFamiglie.get(fd2);
        SpezzoneConsiderato sc1 = percorsiTagliatiFamiglie.get(fd1);
        SpezzoneConsiderato sc2 = percorsiTagliatiFamiglie.get(fd2);
        // conflitti starts true so the loop runs at least once; delta 3, 2 and 1 select steps of
        // 100, 10 and 1 seconds.
        boolean conflitti = true;
        int diff = 0;
        int delta = 3;
        Set<TempiOccupazioneEdge> setOccupazioniEdge1 = new LinkedHashSet<>();
        for (TempiOccupazioneEdge toer : ltoe1) {
            // Copies rebased to the spezzone's computed start, so both trains start at 0 and the
            // stored records stay untouched for the other pairs.
            TempiOccupazioneEdge toer2 = new TempiOccupazioneEdge(toer.getEdgeID(),
                    toer.getIDLocalita(), 1);
            toer2.setTempoLock(toer.getTempoLock() - sc1.getTempoCalcolatoStazioneInizio());
            toer2.setTempoUnlock(toer.getTempoUnlock() - sc1.getTempoCalcolatoStazioneInizio());
            setOccupazioniEdge1.add(toer2);
        }
        HashMap<String, TempiOccupazioneEdge> mapOccupazioniEdge2 = new HashMap<>();
        for (TempiOccupazioneEdge toec : ltoe2) {
            TempiOccupazioneEdge toec2 = new TempiOccupazioneEdge(toec.getEdgeID(), toec.getIDLocalita(),
                    2);
            toec2.setTempoLock(toec.getTempoLock() - sc2.getTempoCalcolatoStazioneInizio());
            toec2.setTempoUnlock(toec.getTempoUnlock() - sc2.getTempoCalcolatoStazioneInizio());
            // Keyed by edge ID; a later occupation of the same edge overwrites the earlier one.
            mapOccupazioniEdge2.put(toec.getEdgeID(), toec2);
        }
        // Coarse-to-fine search. If conflicts vanish from 237 s on, offsets 0, 100 and 200
        // conflict and 300 is free, so it backs off to 200 and steps by 10. 240 is free, so it
        // backs off to 230 and steps by 1 up to 237, which is returned.
        while (conflitti && delta > 0) {
            for (TempiOccupazioneEdge toec2 : mapOccupazioniEdge2.values()) {
                // Train 2's offset is set through setDiff before every test.
                toec2.setDiff(diff);
            }
            conflitti = cercaConflittoCoppiaTreni(setOccupazioniEdge1, mapOccupazioniEdge2);
            if (conflitti) {
                switch (delta) {
                    case 1:
                        diff = diff + 1;
                        break;
                    case 2:
                        diff = diff + 10;
                        break;
                    case 3:
                        diff = diff + 100;
                        break;
                    default:
                        return null;
                }
            } else {
                // When offset 0 already has no conflict, the back-off makes diff negative and the
                // search continues below zero; a negative final value returns null.
                switch (delta) {
                    case 1:
                        delta = 0;
                        break;
                    case 2:
                        delta = 1;
                        diff = diff - 10;
                        conflitti = true;
                        break;
                    case 3:
                        delta = 2;
                        diff = diff - 100;
                        conflitti = true;
                        break;
                    default:
                        return null;
                }
            }
        }
        if (diff >= 0) {
            return diff;
        } else {
            return null;
        }
    }

    /**
     * Deletes recursively the files contained in a directory (directories are left in place).
     *
     * @param file File or directory to clean
     * @throws IOException in case deletion is unsuccessful
     */
    static void deleteRecursive(File file) throws IOException
    {
        if (!file.exists()) {
            return;
        }
        // Directories are descended but never deleted themselves; a file that cannot be deleted
        // stops the walk with IOException.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteRecursive(f);
            }
        }

        if (!file.isDirectory()) {
            if (!file.delete()) {
                throw new IOException("File cannot be deleted: " + file);
            }
        }
    }

    /**
     * Turns mean headways into capacity per section and keeps the lowest value per grouping
     * direction in the shared RisultatoArco. Capacity = interval seconds / (mean + buffer * mean +
     * margin * factor * 60): 3600 s, a mean of 180 s, bufferD 0.2, margin 0.5 and factor 1 give
     * 3600 / (180 + 36 + 30) ≈ 14.6. Each edge of a section receives that section's own capacity.
     */
    private Map<IDatiArco, Double> calcolaCapacita(Set<IntertempiTratta> setIntertempiCorti,
                                                   Set<IntertempiTratta> setIntertempiLunghi,
                                                   double bufferS,
                                                   double bufferD,
                                                   double supplemento)
    {
        Map<Tratta, Integer> fattoreSupplementi = new HashMap<>();
        for (Set<Tratta> gruppoT : gruppiArco) {
            for (Tratta t : gruppoT) {
                // A section with both directions gets the group size as factor and a one-direction
                // section half of it, so a grouping with AB and BA double-track sections gives 2 /
                // 2 = 1 each. Integer division gives a lone one-direction section factor 0, with
                // no margin.
                if (!t.getArchiDritti().isEmpty() && !t.getArchiInversi()
                                                       .isEmpty()) {
                    fattoreSupplementi.put(t, gruppoT.size());
                } else {
                    fattoreSupplementi.put(t, gruppoT.size() / 2);
                }
            }
        }
        Map<IDatiArco, Double> risultato = new HashMap<>();
        for (IntertempiTratta it : setIntertempiCorti) {
            IntertempiTratta intertempiCorrispondentiLunghi = cercaIntertempoLungoCorrispondente(it.getTratta(),
                    setIntertempiLunghi);
            double intertempoMedio = calcolaIntertempoMedio(it, intertempiCorrispondentiLunghi);
            Integer fSupplemento = fattoreSupplementi.get(it.getTratta());
            // Sections with no weighted pairs (mean -1) or outside every grouping get no capacity.
            if (intertempoMedio > 0 && fSupplemento != null) {
                RisultatoArco rArco = mapRisultatoArco.get(it.getTratta());
                double capacita = 0d;
                // Double track: the value lowers only the direction field whose side holds this
                // section, and calcolaTreniPerArco refreshes the train counts when it does.
                if (it.isDoppioBinario()) {
                    capacita =
                            timeInterval.getSecondiDurata() / (intertempoMedio + bufferD * intertempoMedio +
                                    supplemento * fSupplemento * 60);
                    if (rArco.doesRaggruppamentoABContainTratta(it.getTratta())) {
                        if (rArco.capacitaAB > capacita) {
                            rArco.capacitaAB = capacita;
                            calcolaTreniPerArco(it);
                        }
                    }
                    if (rArco.doesRaggruppamentoBAContainTratta(it.getTratta())) {
                        if (rArco.capacitaBA > capacita) {
                            rArco.capacitaBA = capacita;
                            calcolaTreniPerArco(it);
                        }
                    }
                } else {
                    // Single track: the same value, computed with the single-track buffer, lowers
                    // both directions.
                    capacita =
                            timeInterval.getSecondiDurata() / (intertempoMedio + bufferS * intertempoMedio + supplemento * fSupplemento * 60);
                    boolean ricalcola = false;
                    if (rArco.capacitaAB > capacita) {
                        rArco.capacitaAB = capacita;
                        ricalcola = true;
                    }
                    if (rArco.capacitaBA > capacita) {
                        rArco.capacitaBA = capacita;
                        ricalcola = true;
                    }
                    if (ricalcola) {
                        calcolaTreniPerArco(it);
                    }
                }
                // Edges get this section's value even when the grouping already holds a lower one.
                for (IDatiArco arco : it.getTratta().getArchiDritti()) {
                    risultato.put(arco, capacita);
                }
                for (IDatiArco arco : it.getTratta().getArchiInversi()) {
                    risultato.put(arco, capacita);
                }
            }
        }
        return risultato;
    }

    private IntertempiTratta cercaIntertempoLungoCorrispondente(Tratta tratta, Set<IntertempiTratta> setIntertempiLunghi)
    {
        // Returns the first long-train section, in set iteration order, that shares a forward edge
        // or an inverse edge with the given one; null if none or if the set is empty.
        for (IntertempiTratta it : setIntertempiLunghi) {
            if (Collections.disjoint(tratta.getArchiDritti(), it.getTratta().getArchiDritti()) &&
                    Collections.disjoint(tratta.getArchiInversi(), it.getTratta().getArchiInversi())) {
                continue;
            }
            return it;
        }
        return null;
    }

    /**
     * Mean headway over all ordered pairs, each weighted by the product of the two run counts; a
     * long-train headway for the same pair replaces the short one. Pairs of 120 s weight 16, 200 s
     * weight 8, 180 s weight 8 and 150 s weight 4 give 5560 / 36 ≈ 154.4. Returns -1 when no pair
     * has runs.
     */
    private double calcolaIntertempoMedio(IntertempiTratta intertempiTratta, IntertempiTratta intertempiCorrispondentiLunghi)
    {
        if (intertempiTratta == null) {
            return -1;
        }
        double numeratore = 0;
        double denominatore = 0;
        for (Map.Entry<CoppiaFamigliaDirezione, Integer> eCFDI : intertempiTratta.getHeadways().entrySet()) {
            CoppiaFamigliaDirezione cfd = eCFDI.getKey();
            Integer intertempo = eCFDI.getValue();
            // A direction with no recorded runs weighs 0 and removes its pairs from the mean.
            int numeroTreni1 = intertempiTratta.getNumeroCorse().getOrDefault(cfd.getFamigliaDirezione1(), 0);
            int numeroTreni2 = intertempiTratta.getNumeroCorse().getOrDefault(cfd.getFamigliaDirezione2(), 0);
            if (intertempiCorrispondentiLunghi != null && intertempiCorrispondentiLunghi.getHeadways() != null) {
                for (Map.Entry<CoppiaFamigliaDirezione, Integer> eCFDILong :
                        intertempiCorrispondentiLunghi.getHeadways().entrySet()) {
                    CoppiaFamigliaDirezione cfdLong = eCFDILong.getKey();
                    // All long entries are scanned; the last equal pair wins.
                    if (cfd.equals(cfdLong)) {
                        intertempo = eCFDILong.getValue();
                    }
                }
            }
            numeratore += numeroTreni1 * numeroTreni2 * intertempo;
            denominatore += numeroTreni1 * numeroTreni2;
        }
        if (denominatore > 0) {
            return numeratore / denominatore;
        }
        return -1;
    }

    /**
     * Asks the IntertempiTratta for trains per edge. The largest count among the section's forward
     * edges goes to numeroTreniAB and the largest among its inverse edges to numeroTreniBA. A
     * direction with no counted edge leaves its field as it was.
     */
    private void calcolaTreniPerArco(IntertempiTratta it)
    {
        Map<IDatiArco, Integer> risultato = new HashMap<>();
        Tratta tratta = it.getTratta();
        RisultatoArco rArco = mapRisultatoArco.get(tratta);
        Map<IDatiArco, Integer> mapTreniPerArco = it.calcolaTreniPerArco(mapArchi);
        Integer treniPerArcoDiretto = null;
        Integer treniPerArcoInverso = null;
        for (Map.Entry<IDatiArco, Integer> e : mapTreniPerArco.entrySet()) {
            risultato.put(e.getKey(), e.getValue());
            if (it.getTratta().getArchiDritti().contains(e.getKey())) {
                if (treniPerArcoDiretto == null) {
                    treniPerArcoDiretto = e.getValue();
                } else {
                    treniPerArcoDiretto = Math.max(treniPerArcoDiretto, e.getValue());
                }
            }
            if (it.getTratta().getArchiInversi().contains(e.getKey())) {
                if (treniPerArcoInverso == null) {
                    treniPerArcoInverso = e.getValue();
                } else {
                    treniPerArcoInverso = Math.max(treniPerArcoInverso, e.getValue());
                }
            }
        }
        if (rArco != null) {
            if (treniPerArcoDiretto != null) {
                rArco.numeroTreniAB = treniPerArcoDiretto;
            }
            if (treniPerArcoInverso != null) {
                rArco.numeroTreniBA = treniPerArcoInverso;
            }
        }
    }


    /**
     * Writes one row per section and ordered pair. Any exception is printed, and the file may be
     * left incomplete.
     */
    private void scriviIntertempi(Set<IntertempiTratta> setIntertempi)
    {
        try {
            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(timesFile)));
            ps.println("From;To;Line name;Track type;Train group 1; Train group 2;Time [s]");
            for (IntertempiTratta it : setIntertempi) {
                Tratta t = it.getTratta();
                String staz1 = t.getLocalita1().getDescrizione(tipoCodice);
                String staz2 = t.getLocalita2().getDescrizione(tipoCodice);
                String nomeLinea = "-";
                Integer idLinea = t.getIDLinea();
                if (idLinea != null) {
                    DatiLinea dl = mapLinee.get(idLinea);
                    String s = dl.getDescrizione(tipoCodice);
                    if (s != null) {
                        nomeLinea = s;
                    }
                }
                String track = "Single track";
                // A section missing one direction is labelled double track; one holding both
                // directions is labelled single track.
                if (t.getArchiDritti().isEmpty() || t.getArchiInversi().isEmpty()) {
                    track = "Double track";
                }
                // Sections whose endpoints have no description for tipoCodice are left out.
                if (staz1 != null && staz2 != null) {
                    for (Map.Entry<CoppiaFamigliaDirezione, Integer> ecdi :
                            it.getHeadways().entrySet()) {
                        FamigliaDirezione fd1 = ecdi.getKey().getFamigliaDirezione1();
                        FamigliaDirezione fd2 = ecdi.getKey().getFamigliaDirezione2();
                        String nf1 =
                                interfacciaOrario.getFamiglie()
                                                 .getDescrizioneFamiglia(fd1.getIDFamiglia());
                        // The family name gets A for the normal direction and R for the inverse.
                        nf1 = nf1 + (fd1.isDirezioneNormale() ? "A" : "R");
                        String nf2 =
                                interfacciaOrario.getFamiglie()
                                                 .getDescrizioneFamiglia(fd2.getIDFamiglia());
                        nf2 = nf2 + (fd2.isDirezioneNormale() ? "A" : "R");
                        // A missing headway is written as -1.
                        int intertempo = ecdi.getValue() == null ? -1 : ecdi.getValue();
                        ps.println(staz1 + ";" + staz2 + ";" + nomeLinea + ";" + track + ";" + nf1 + ";" + nf2 + ";" +
                                intertempo);
                    }
                }
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a debug file with one row per occurrence, then aggregates headways per edge,
     * compositions, stop types and tracks into AutoTTHeadway objects. These are sorted and written
     * to timesFile and to headways with the maximum of each. Pairs without a headway are skipped,
     * while -1 values stored by calcolaIntertempi are kept.
     */
    private void scriviIntertempiAutoTTFormat(Set<IntertempiTratta> setIntertempi)
    {
        try {
            File debugFile = new File(TrenoMain.baseDir + "UIC405Times_debug.txt");
            PrintStream ps =
                    new PrintStream(new BufferedOutputStream(new FileOutputStream(debugFile)));
            ps.println(
                    "From;To;Line name;Track type;Train group 1;Train group 2;Trainset 1;Trainset 2;Stop type " +
                            "from 1;Stop type to 1;Stop type from 2;Stop type to 2;Time [s]");

            // Variabile da ordinare e scrivere alla fine del metodo
            List<AutoTTHeadway> autoTTHeadways = new ArrayList<>();

            for (IntertempiTratta it : setIntertempi) {
                Tratta t = it.getTratta();
                String staz1 = t.getLocalita1().getDescrizione(tipoCodice);
                String staz2 = t.getLocalita2().getDescrizione(tipoCodice);
                String nomeLinea = "-";
                // Line name and track type are taken per edge, and the pair loop below is repeated
                // for every edge of the section.
                for (IDatiArco da : Iterables.concat(t.getArchiDritti(), t.getArchiInversi())) {
                    Integer idLinea = da.getIDLinea();
                    if (idLinea != null) {
                        DatiLinea dl = mapLinee.get(idLinea);
                        String s = dl.getDescrizione(tipoCodice);
                        if (s != null) {
                            nomeLinea = s;
                        }
                    }
                    String track = da.getTipo().isFSB() ? "Single track" : "Double track";
                    if (staz1 != null && staz2 != null) {
                        for (Map.Entry<CoppiaFamigliaDirezione, Integer> ecpi :
                                it.getHeadways().entrySet()) {
                            FamigliaDirezione fd1 = ecpi.getKey().getFamigliaDirezione1();
                            FamigliaDirezione fd2 = ecpi.getKey().getFamigliaDirezione2();
                            String nf1 =
                                    interfacciaOrario.getFamiglie()
                                                     .getDescrizioneFamiglia(fd1.getIDFamiglia());
                            nf1 = nf1 + (fd1.isDirezioneNormale() ? "A" : "R");
                            String nf2 =
                                    interfacciaOrario.getFamiglie()
                                                     .getDescrizioneFamiglia(fd2.getIDFamiglia());
                            nf2 = nf2 + (fd2.isDirezioneNormale() ? "A" : "R");
                            if (ecpi.getValue() == null) {
                                // Salta le coppie senza intertempo
                                continue;
                            }
                            int intertempo = ecpi.getValue();
                            // Stampa in formato AutoTT
                            LinkedList<DatiFamigliaPercorsoLocalita> percorso1 = interfacciaOrario.getFamiglie()
                                                                                                  .getPercorsoFamiglia(fd1.getIDFamiglia());
                            LinkedList<DatiFamigliaPercorsoLocalita> percorso2 = interfacciaOrario.getFamiglie()
                                                                                                  .getPercorsoFamiglia(fd2.getIDFamiglia());
                            // Each spezzone covers |daPassaggio − aPassaggio| edges. Each edge is
                            // matched against each edge of the other spezzone, and a headway is
                            // recorded only where both use the same edge.
                            for (int delta1 = 0; delta1 < Math.abs(fd1.getDaPassaggio() - fd1.getAPassaggio());
                                 delta1++) {
                                int idArco1 = -1;
                                int passFrom1, passTo1;
                                // Passages are numbered from 1 and the path list from 0, hence the
                                // -1. In the normal direction the edge is the one leaving passage
                                // passFrom1, so passage 3 uses the path element at index 2. In the
                                // inverse direction passTo1 is one lower, and that element's
                                // inverse edge is used.
                                if (fd1.isDirezioneNormale()) {
                                    passFrom1 = fd1.getDaPassaggio() + delta1;
                                    passTo1 = passFrom1 + 1;
                                    if (percorso1.size() > passFrom1) {
                                        idArco1 = percorso1.get(passFrom1 - 1).datiFamigliaPercorsoArco.idArco;
                                    }
                                } else {
                                    passFrom1 = fd1.getDaPassaggio() - delta1;
                                    passTo1 = passFrom1 - 1;
                                    if (percorso1.size() > passTo1) {
                                        idArco1 = percorso1.get(passTo1 - 1).datiFamigliaPercorsoArco.idArcoInverso;
                                    }
                                }
                                for (int delta2 = 0; delta2 < Math.abs(fd2.getDaPassaggio() - fd2.getAPassaggio());
                                     delta2++) {
                                    // The defaults -1 and -2 differ, so when both indices are out
                                    // of range the edges never match.
                                    int idArco2 = -2;
                                    int passFrom2, passTo2;
                                    if (fd2.isDirezioneNormale()) {
                                        passFrom2 = fd2.getDaPassaggio() + delta2;
                                        passTo2 = passFrom2 + 1;
                                        if (percorso2.size() > passFrom2) {
                                            idArco2 = percorso2.get(passFrom2 - 1).datiFamigliaPercorsoArco.idArco;
                                        }
                                    } else {
                                        passFrom2 = fd2.getDaPassaggio() - delta2;
                                        passTo2 = passFrom2 - 1;
                                        if (percorso2.size() > passTo2) {
                                            idArco2 = percorso2.get(passTo2 - 1).datiFamigliaPercorsoArco.idArcoInverso;
                                        }
                                    }
                                    if (idArco1 == idArco2) {
                                        TipoPassaggio tpFrom1 = getPassStop(percorso1.get(passFrom1 - 1));
                                        TipoPassaggio tpTo1 = getPassStop(percorso1.get(passTo1 - 1));
                                        TipoPassaggio tpFrom2 = getPassStop(percorso2.get(passFrom2 - 1));
                                        TipoPassaggio tpTo2 = getPassStop(percorso2.get(passTo2 - 1));
                                        Integer idBinarioProvenienza1 = getIdBinarioStazione(percorso1.get(passFrom1 - 1),
                                                fd1.isDirezioneNormale());
                                        Integer idBinarioDestinazione1 = getIdBinarioStazione(percorso1.get(passTo1 - 1),
                                                fd1.isDirezioneNormale());
                                        Integer idBinarioProvenienza2 = getIdBinarioStazione(percorso2.get(passFrom2 - 1),
                                                fd2.isDirezioneNormale());
                                        Integer idBinarioDestinazione2 = getIdBinarioStazione(percorso2.get(passTo2 - 1),
                                                fd2.isDirezioneNormale());
                                        AutoTTHeadway autoTTHdwy = new AutoTTHeadway(idArco1,
                                                interfacciaOrario.getFamiglie()
                                                                 .getComposizioneFamiglia(fd1.getIDFamiglia(),
                                                                         passFrom1).getComposizione(),
                                                interfacciaOrario.getFamiglie()
                                                                 .getComposizioneFamiglia(fd2.getIDFamiglia(),
                                                                         passFrom2).getComposizione(),
                                                tpFrom1, tpTo1, tpFrom2, tpTo2,
                                                idBinarioProvenienza1, idBinarioProvenienza2,
                                                idBinarioDestinazione1, idBinarioDestinazione2
                                        );
                                        boolean mustAdd = false;
                                        // An entry equal to one already listed, per
                                        // AutoTTHeadway.equals, adds its headway to the existing
                                        // object instead of creating a duplicate.
                                        if (autoTTHeadways.indexOf(autoTTHdwy) != -1) {
                                            autoTTHdwy = autoTTHeadways.get(autoTTHeadways.indexOf(autoTTHdwy));
                                        } else {
                                            mustAdd = true;
                                        }
                                        autoTTHdwy.addHeadway(intertempo);
                                        if (mustAdd) {
                                            autoTTHeadways.add(autoTTHdwy);
                                        }
                                        DatiArco da1 = mapArchi.get(idArco1);
                                        // The debug trainset descriptions use the passage one
                                        // lower in the inverse direction.
                                        String trainset1 = interfacciaOrario.getFamiglie()
                                                                            .getComposizioneFamiglia(fd1.getIDFamiglia(),
                                                                                    passFrom1 - (fd1.isDirezioneNormale() ? 0 : 1))
                                                                            .getComposizione()
                                                                            .getDescrizione(tipoCodice);
                                        String trainset2 = interfacciaOrario.getFamiglie()
                                                                            .getComposizioneFamiglia(fd2.getIDFamiglia(),
                                                                                    passFrom2 - (fd2.isDirezioneNormale() ? 0 : 1))
                                                                            .getComposizione()
                                                                            .getDescrizione(tipoCodice);
                                        ps.println(
                                                mapLocalita.get(da1.idLocalitaProvenienza)
                                                           .getDescrizione(tipoCodice) + ";"
                                                        + mapLocalita.get(da1.idLocalitaDestinazione)
                                                                     .getDescrizione(tipoCodice) + ";"
                                                        + nomeLinea + ";" + track + ";" + nf1 + ";" + nf2 + ";" +
                                                        trainset1 + ";" + trainset2 + ";" +
                                                        tpFrom1 + ";" + tpTo1 + ";" + tpFrom2 + ";" + tpTo2 + ";" +
                                                        intertempo
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ps.close();
            // Sorted by AutoTTHeadway's natural order so the output order is stable.
            Collections.sort(autoTTHeadways);
            ps =
                    new PrintStream(new BufferedOutputStream(new FileOutputStream(timesFile)));
            ps.println("From;To;Line name;Track type;Trainset 1;Trainset 2;Stop type from 1;Stop type to 1;" +
                    "Stop type from 2;Stop type to 2;Time [s]");
            for (AutoTTHeadway ath : autoTTHeadways) {
                DatiArco da = mapArchi.get(ath.getIdArco());
                // Track ids are appended only when known, each with its own separator, so rows may
                // differ in column count.
                ps.println(
                        mapLocalita.get(da.idLocalitaProvenienza)
                                   .getDescrizione(tipoCodice) + ";"
                                + mapLocalita.get(da.idLocalitaDestinazione)
                                             .getDescrizione(tipoCodice) + ";"
                                + (da.idLinea == null ? "" :
                                mapLinee.get(da.idLinea)
                                        .getDescrizione(tipoCodice)) + ";" +
                                da.getTipo().getTipo() + ";" +
                                ath.getComposizione1().getDescrizione(tipoCodice) + ";" +
                                ath.getComposizione2().getDescrizione(tipoCodice) + ";" +
                                ath.getTipoPassaggioFrom1().toCSV() + ";" +
                                ath.getTipoPassaggioTo1().toCSV() + ";" +
                                ath.getTipoPassaggioFrom2().toCSV() + ";" +
                                ath.getTipoPassaggioTo2().toCSV() + ";" +
                                (ath.getIdBinarioProvenienza1() == null ? "" : ath.getIdBinarioProvenienza1() + ";") +
                                (ath.getIdBinarioProvenienza2() == null ? "" : ath.getIdBinarioProvenienza2() + ";") +
                                (ath.getIdBinarioDestinazione1() == null ? "" : ath.getIdBinarioDestinazione1() + ";") +
                                (ath.getIdBinarioDestinazione2() == null ? "" : ath.getIdBinarioDestinazione2() + ";") +
                                ath.getMaximumHeadway()
                );
                // Each aggregated entry is also added to headways for getHeadways.
                headways.add(new Headway(da.idArco, ath.getComposizione1().getID(), ath.getComposizione2().getID(),
                                         ath.getTipoPassaggioFrom1(), ath.getTipoPassaggioFrom2(), ath.getTipoPassaggioTo1(),
                                         ath.getTipoPassaggioTo2(), ath.getIdBinarioProvenienza1(), ath.getIdBinarioProvenienza2(),
                                         ath.getIdBinarioDestinazione1(), ath.getIdBinarioDestinazione2(), ath.getMaximumHeadway()));
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any transit passage maps to TRANSITO and every other kind to FERMATA.
     */
    private static TipoPassaggio getPassStop(DatiFamigliaPercorsoLocalita dfpl)
    {
        return dfpl.tipoPassaggio.isTransito() ? TipoPassaggio.TRANSITO :
                TipoPassaggio.FERMATA;
    }

    /**
     * Accetta in input un file di testo separato da ";" con tutti i parametri precompilati.
     * Per ogni riga valida applica i valori alla tavola infrastrutturale
     *
     * @param raggruppamenti
     * @param inputFile
     * @param log
     */
    void caricaRisultati(Collection<Raggruppamento> raggruppamenti, File inputFile, ParserLog log)
    {
        // Global parameters come from the first valid row only; values on later rows are ignored.
        boolean globalParametersInitialized = false;
        try {
            // The model is rebuilt as run does, so results attach to the same sections and
            // groupings. The non-default path iterates raggruppamenti and therefore needs a
            // non-null collection.
            this.raggruppamenti = raggruppamenti;
            mapArcoCapacita = new HashMap<>();
            mapRisultatoArco = new HashMap<>();
            HashSet<Integer> famiglieAttive = new LinkedHashSet<>();
            if (costruisciRaggruppamentiDefault) {
                // Prende tutte le famiglie
                famiglieAttive.addAll(setFamiglie);

            } else {
                // Selezione delle famiglie in base alle collezioni attive
                for (int idFamiglia : setFamiglie) {
                    if (interfacciaOrario.getFamiglie().isFamigliaAttiva(idFamiglia) &&
                            interfacciaOrario.getRotabili().isCollezioneAttiva(interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia))) {
                        LinkedList<DatiFamigliaPercorsoLocalita> ldfpl = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
                        boolean consideraFamiglia = false;
                        for (DatiFamigliaPercorsoLocalita dfpl : ldfpl) {
                            if (dfpl.datiFamigliaPercorsoArco != null) {
                                for (Raggruppamento r : raggruppamenti) {
                                    if (r.contieneArco(dfpl.datiFamigliaPercorsoArco.idArco) ||
                                            r.contieneArco(dfpl.datiFamigliaPercorsoArco.idArcoInverso)) {
                                        consideraFamiglia = true;
                                    }
                                }
                            }
                        }
                        if (consideraFamiglia) {
                            famiglieAttive.add(idFamiglia);
                        }
                    }
                }
            }
            if (jDialogCaricamento != null) {
                jDialogCaricamento.setProgresso(5);
            }
            elaboraModelloInfrastruttura(famiglieAttive);
            if (jDialogCaricamento != null) {
                jDialogCaricamento.setProgresso(10);
            }
            mapArcoArchiCorti = new HashMap<>();
            if (trattePerTreniCorti != null) {
                for (Tratta a : trattePerTreniCorti) {
                    for (IDatiArco idA : a.getArchiDritti()) {
                        mapArcoArchiCorti.put(idA, a);
                    }
                    for (IDatiArco idA : a.getArchiInversi()) {
                        mapArcoArchiCorti.put(idA, a);
                    }
                }
            }
            mapArcoArchiLunghi = new HashMap<>();
            if (trattePerTreniLunghi != null) {
                for (Tratta a : trattePerTreniLunghi) {
                    for (IDatiArco idA : a.getArchiDritti()) {
                        mapArcoArchiLunghi.put(idA, a);
                    }
                    for (IDatiArco idA : a.getArchiInversi()) {
                        mapArcoArchiLunghi.put(idA, a);
                    }
                }
            }
        } catch (UIC405Exception ex) {
            // Model errors are shown in a dialog and the file is not read.
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Any exception while reading is printed and stops the remaining rows; rows already
        // applied stay applied.
        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            String line;
            // Ignora header
            br.readLine();
            while ((line = br.readLine()) != null) {
                // format: From;To;Line;Track type;TrainAB;CapacityAB;UsageAB;TrainsBA;CapacityBA;UsageBA;Date;Begin Hour;Timespan;
                // Single track buffer;Double track buffer;Section margin;Scenario Name
                String[] splitStr = line.split(";");
                // String.split drops trailing empty fields, so a row whose last column is empty
                // has 16 fields and is skipped.
                if ((splitStr.length != 17)) {
                    writeLog(log, "Wrong number of elements (found " + splitStr.length + ", expecting 17), skipping row: " + line);
                } else {
                    //  Reads "From" station
                    Optional<DatiLocalita> optLocalitaFrom =
                            mapLocalita.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice), splitStr[0])).findFirst();
                    // Stations and lines are matched by their description in tipoCodice; the first
                    // match in map order wins.
                    if (optLocalitaFrom == null || !optLocalitaFrom.isPresent()) {
                        writeLog(log, "From station name " + splitStr[0] + " not found, skipping row: " + line);
                    } else {
                        //  Reads "To" station
                        Optional<DatiLocalita> optLocalitaTo =
                                mapLocalita.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice), splitStr[1])).findFirst();
                        if (optLocalitaTo == null || !optLocalitaTo.isPresent()) {
                            writeLog(log, "To station name " + splitStr[1] + " not found, skipping row: " + line);
                        } else {
                            //  Reads "line" name
                            Optional<DatiLinea> optLinea =
                                    mapLinee.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice),
                                            splitStr[2])).findFirst();
                            if (optLinea == null || !optLinea.isPresent()) {
                                writeLog(log, "Line name " + splitStr[2] + " not found, skipping row: " + line);
                            } else {
                                //  Reads "Train AB"
                                Optional<Integer> trainAB = parseInt(splitStr[4]);
                                // parseInt and parseDouble return null for unparsable text and
                                // empty for '-', and both skip the row. scriviRisultatiUICRes
                                // writes '-' as capacity for a direction with no trains, so such
                                // rows are skipped on reading.
                                if (trainAB == null || !trainAB.isPresent()) {
                                    writeLog(log, "Cannot parse TrainAB value " + splitStr[4] + " to integer, skipping row: " + line);
                                } else {
                                    //  Reads "Capacity AB"
                                    Optional<Double> capacityAB = parseDouble(splitStr[5]);
                                    if (capacityAB == null || !capacityAB.isPresent()) {
                                        writeLog(log, "Cannot parse CapacityAB value " + splitStr[5] + " to double, skipping row: " + line);
                                    } else {
                                        //  Reads "Usage AB"
                                        Optional<Double> usageAB = parseDouble(splitStr[6]);
                                        if (usageAB == null || !usageAB.isPresent()) {
                                            writeLog(log, "Cannot parse UsageAB value " + splitStr[6] + " to double, skipping row: " + line);
                                        } else {
                                            //  Reads "Train BA"
                                            Optional<Integer> trainBA = parseInt(splitStr[7]);
                                            if (trainBA == null || !trainBA.isPresent()) {
                                                writeLog(log, "Cannot parse TrainBA value " + splitStr[7] + " to integer, skipping row: " + line);
                                            } else {
                                                //  Reads "Capacity BA"
                                                Optional<Double> capacityBA = parseDouble(splitStr[8]);
                                                if (capacityBA == null || !capacityBA.isPresent()) {
                                                    writeLog(log, "Cannot parse CapacityBA value " + splitStr[8] + " to double, skipping row: " + line);
                                                } else {
                                                    //  Reads "Usage BA"
                                                    Optional<Double> usageBA = parseDouble(splitStr[9]);
                                                    if (usageBA == null || !usageBA.isPresent()) {
                                                        writeLog(log, "Cannot parse UsageBA value " + splitStr[9] + " to double, skipping row: " + line);
                                                    } else {
                                                        //  Reads "Date"
                                                        Date date = parseDate(splitStr[10]);
                                                        if (date == null) {
                                                            writeLog(log, "Cannot parse date " + splitStr[10] + ", skipping row: " + line);
                                                        } else {

                                                            //  Reads "Begin Hour"
                                                            Optional<Integer> beginHour = parseInt(splitStr[11]);
                                                            if (beginHour == null || !beginHour.isPresent()) {
                                                                writeLog(log, "Cannot parse Begin Hour value " + splitStr[11] + " to integer, skipping row: " + line);
                                                            } else {
                                                                //  Reads "Timespan"
                                                                Optional<Integer> timespan = parseInt(splitStr[12]);
                                                                if (timespan == null || !timespan.isPresent()) {
                                                                    writeLog(log, "Cannot parse Timespan value " + splitStr[12] + " to integer, skipping row: " + line);
                                                                } else {
                                                                    //  Reads "Single track buffer"
                                                                    Optional<Double> singleTrackBuffer = parseDouble(splitStr[13]);
                                                                    if (singleTrackBuffer == null || !singleTrackBuffer.isPresent()) {
                                                                        writeLog(log, "Cannot parse Single track buffer value " + splitStr[13] + " to double, skipping row: " + line);
                                                                    } else {
                                                                        //  Reads "Double track buffer"
                                                                        Optional<Double> doubleTrackBuffer = parseDouble(splitStr[14]);
                                                                        if (doubleTrackBuffer == null || !doubleTrackBuffer.isPresent()) {
                                                                            writeLog(log, "Cannot parse Double track buffer value " + splitStr[14] + " to double, skipping row: " + line);
                                                                        } else {
                                                                            //  Reads "Section margin"
                                                                            Optional<Double> sectionMargin = parseDouble(splitStr[15]);
                                                                            if (sectionMargin == null || !sectionMargin.isPresent()) {
                                                                                writeLog(log, "Cannot parse Section margin value " + splitStr[15] + " to double, skipping row: " + line);
                                                                            } else {

                                                                                //  "Scenario Name" (not used)
                                                                                splitStr[16].trim();

                                                                                // Assigns global parameters
                                                                                if (!globalParametersInitialized) {
                                                                                    // timeInterval, buffers and margin are set once,
                                                                                    // then reused for all other rows and by later
                                                                                    // writes.
                                                                                    this.timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(date, beginHour.get(),
                                                                                            timespan.get());
                                                                                    this.bufferS = singleTrackBuffer.get();
                                                                                    this.bufferD = doubleTrackBuffer.get();
                                                                                    this.supplemento = sectionMargin.get();
                                                                                    globalParametersInitialized = true;
                                                                                }

                                                                                // Finds the sequence of edges
                                                                                Pair<List<IDatiArco>, List<IDatiArco>> archiDirettiInversiTratta =
                                                                                        getArchiDirettiInversiTratta(optLocalitaFrom.get().idLocalita,
                                                                                                optLocalitaTo.get().idLocalita, optLinea.get().getID());
                                                                                // No matching run of edges along the line: the row
                                                                                // is logged and skipped.
                                                                                if (archiDirettiInversiTratta == null) {
                                                                                    writeLog(log, "Cannot find a path from " +
                                                                                            optLocalitaFrom.get().getDescrizione(tipoCodice) +
                                                                                            " to " + optLocalitaTo.get().getDescrizione(tipoCodice) +
                                                                                            " along line " + optLinea.get().getDescrizione(tipoCodice)
                                                                                            + ", skipping row: " + line);
                                                                                } else {
                                                                                    // Assigns the capacity values to the edges
                                                                                    for (IDatiArco arco : archiDirettiInversiTratta.getKey()) {
                                                                                        if (capacityAB.isPresent()) {
                                                                                            mapArcoCapacita.put(arco, capacityAB.get());
                                                                                        }
                                                                                    }
                                                                                    for (IDatiArco arco : archiDirettiInversiTratta.getValue()) {
                                                                                        if (capacityBA.isPresent()) {
                                                                                            mapArcoCapacita.put(arco, capacityBA.get());
                                                                                        }
                                                                                    }

                                                                                    // Identifies the section
                                                                                    Tratta a;
                                                                                    // If the first forward edge is a DN edge the section
                                                                                    // runs From to To; otherwise it is built To to From
                                                                                    // with the lists swapped, as
                                                                                    // elaboraModelloInfrastruttura orients sections.
                                                                                    if (archiDirettiInversiTratta.getKey().iterator().next().getUsoArco() == UsoArco.DN) {
                                                                                        a = new Tratta(optLocalitaFrom.get(),
                                                                                                optLocalitaTo.get(),
                                                                                                archiDirettiInversiTratta.getKey(),
                                                                                                archiDirettiInversiTratta.getValue());
                                                                                    } else {
                                                                                        a = new Tratta(optLocalitaTo.get(),
                                                                                                optLocalitaFrom.get(),
                                                                                                archiDirettiInversiTratta.getValue(),
                                                                                                archiDirettiInversiTratta.getKey());
                                                                                    }

                                                                                    // Assigns the number of trains
                                                                                    List<RisultatoArco> risultatiArco = getRisultatiArco(a);
                                                                                    // Every grouping result whose section is contained
                                                                                    // in this one gets the row's counts and capacities.
                                                                                    if (risultatiArco.isEmpty()) {
                                                                                        System.err.println("Cannot apply results to infra for section " + a);
                                                                                        getRisultatiArco(a);
                                                                                    } else {
                                                                                        for (RisultatoArco ra : getRisultatiArco(a)) {
                                                                                            ra.numeroTreniAB =
                                                                                                    trainAB.get().intValue();
                                                                                            ra.numeroTreniBA =
                                                                                                    trainBA.get().intValue();
                                                                                            if (capacityAB.isPresent()) {
                                                                                                ra.capacitaAB = capacityAB.get().doubleValue();
                                                                                            }
                                                                                            if (capacityBA.isPresent()) {
                                                                                                ra.capacitaBA = capacityBA.get().doubleValue();
                                                                                            }
                                                                                            // Double track: usage per direction is trains over
                                                                                            // capacity. Single track: both directions' trains
                                                                                            // over each capacity.
                                                                                            if (ra.isDoubleTrack()) {
                                                                                                if (capacityAB.isPresent()) {
                                                                                                    ra.utilizzoAB = trainAB.get().intValue() / capacityAB.get().doubleValue();
                                                                                                }
                                                                                                if (capacityBA.isPresent()) {
                                                                                                    ra.utilizzoBA = trainBA.get().intValue() / capacityBA.get().doubleValue();
                                                                                                }
                                                                                            } else {
                                                                                                if (capacityAB.isPresent()) {
                                                                                                    ra.utilizzoAB = (trainAB.get().intValue() + trainBA.get().intValue()) / capacityAB.get().doubleValue();
                                                                                                }
                                                                                                if (capacityBA.isPresent()) {
                                                                                                    ra.utilizzoBA = (trainAB.get().intValue() + trainBA.get().intValue()) / capacityBA.get().doubleValue();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<RisultatoArco> getRisultatiArco(Tratta a)
    {
        // A result matches when the section's forward and inverse edges are all in the given
        // section's lists. Sections with no edges are skipped, since empty lists would match
        // anything. The same RisultatoArco may appear more than once when several matching
        // sections share it.
        List<RisultatoArco> risultatiArco = new ArrayList<>();
        for (Tratta a1 : mapRisultatoArco.keySet()) {
            if (!a1.getArchiDritti().isEmpty() || !a1.getArchiInversi().isEmpty()) {
                if (isCollectionAContainedInCollectionB(a1.getArchiDritti(), a.getArchiDritti()) &&
                        isCollectionAContainedInCollectionB(a1.getArchiInversi(), a.getArchiInversi())) {
                    risultatiArco.add(mapRisultatoArco.get(a1));
                }
            }
        }
        return risultatiArco;
    }

    private boolean isCollectionAContainedInCollectionB(Collection<IDatiArco> collectionA, Collection<IDatiArco> collectionB)
    {
        for (IDatiArco dA : collectionA) {
            if (!collectionB.contains(dA)) {
                return false;
            }
        }
        return true;
    }

    private void writeLog(ParserLog log, String str)
    {
        if (log != null) {
            log.addEvent(str);
        }
    }

    /**
     * Returns empty for '-', null for unparsable text, and the value otherwise; input is trimmed,
     * so ' 12 ' gives 12.
     */
    private Optional<Integer> parseInt(String str)
    {
        if (str.trim().equals("-")) {
            return Optional.empty();
        } else {
            try {
                return Optional.of(Integer.parseInt(str.trim()));
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
    }

    /**
     * Returns null whenever parsing throws, including for text that does not begin with a
     * year-month-day date.
     */
    private Date parseDate(String str)
    {
        try {
            return sdf.parse(str.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rules as parseInt, for decimals: '-' gives empty and unparsable text gives null.
     */
    private Optional<Double> parseDouble(String str)
    {
        if (str.trim().equals("-")) {
            return Optional.empty();
        } else {
            try {
                return Optional.of(Double.parseDouble(str.trim()));
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
    }

    /**
     * Finds the run of edges between two localities on one line, using the progressivo order of
     * its DN edges. Returns forward and inverse lists of equal, non-zero size, or null.
     */
    private Pair<List<IDatiArco>, List<IDatiArco>> getArchiDirettiInversiTratta(int idLocalitaFrom, int idLocalitaTo,
                                                                                int idLinea)
    {
        TreeMap<Integer, IDatiArco> archiDirettiLinea = new TreeMap<>(); // Key is "progressivo" field
        TreeMap<Integer, IDatiArco> archiInversiLinea = new TreeMap<>(); // Key is "progressivo" field
        Integer progressivaLocalitaFrom = null;
        Integer progressivaLocalitaTo = null;
        for (DatiArco da : mapArchi.values()) {
            // Only edges of the requested line are kept; idLinea is unboxed, so every edge visited
            // needs a line.
            if (idLinea == da.idLinea.intValue()) {
                if (da.usoArco == UsoArco.DN) {
                    archiDirettiLinea.put(da.progressivo, da);
                    // A locality's position is the progressivo of a DN edge leaving it, or one
                    // more than that of a DN edge entering it; for consecutive edges both give the
                    // same value. With DN edges 1 A→B, 2 B→C and 3 C→D, B is at 2 and D at 4.
                    if (progressivaLocalitaFrom == null) {
                        if (da.idLocalitaProvenienza == idLocalitaFrom) {
                            progressivaLocalitaFrom = da.progressivo;
                        } else if (da.idLocalitaDestinazione == idLocalitaFrom) {
                            progressivaLocalitaFrom = da.progressivo + 1;
                        }
                    }
                    if (progressivaLocalitaTo == null) {
                        if (da.idLocalitaProvenienza == idLocalitaTo) {
                            progressivaLocalitaTo = da.progressivo;
                        } else if (da.idLocalitaDestinazione == idLocalitaTo) {
                            progressivaLocalitaTo = da.progressivo + 1;
                        }
                    }
                } else if (da.usoArco == UsoArco.IN) {
                    archiInversiLinea.put(da.progressivo, da);
                }
            }
        }

        if (progressivaLocalitaFrom != null && progressivaLocalitaTo != null) {
            List<IDatiArco> archiDiretti = new ArrayList<>();
            List<IDatiArco> archiInversi = new ArrayList<>();
            // Going up, B to D walks progressivo 2 and 3, with DN edges forward and IN edges of
            // the same progressivo inverse. Going down, D to B walks 3 then 2, with IN edges
            // forward and DN edges inverse.
            if (progressivaLocalitaFrom < progressivaLocalitaTo) {
                for (int prog = progressivaLocalitaFrom; prog < progressivaLocalitaTo; prog++) {
                    archiDiretti.add(archiDirettiLinea.get(prog));
                    archiInversi.add(archiInversiLinea.get(prog));
                }
            } else {
                for (int prog = progressivaLocalitaFrom - 1; prog >= progressivaLocalitaTo; prog--) {
                    archiDiretti.add(archiInversiLinea.get(prog));
                    archiInversi.add(archiDirettiLinea.get(prog));
                }
            }
            // Equal, non-empty lists are required; From equal to To gives empty lists and
            // therefore null.
            if (!archiDiretti.isEmpty() && !archiInversi.isEmpty() && archiDiretti.size() == archiInversi.size()) {
                return new Pair<>(archiDiretti, archiInversi);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Writes one row per grouping result, sorted case-insensitively so that rows equal apart from
     * case are written once, with usage as a percentage. Returns true when written, false when the
     * model is missing or writing fails.
     */
    boolean scriviRisultatiUICRes(File f)
    {
        if (mapRisultatoArco != null && mapLinee != null) {
            try {
                // At most one decimal digit, so 14.634 becomes 14.6.
                NumberFormat doubleFormatter = new DecimalFormat("###.#");
                TreeSet<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (RisultatoArco rArco : mapRisultatoArco.values()) {
                    String staz1 = rArco.getLocalita1().getDescrizione(tipoCodice);
                    String staz2 = rArco.getLocalita2().getDescrizione(tipoCodice);
                    if (staz1 != null && staz2 != null) {
                        String nomeLinea = "-";
                        Integer idLinea = rArco.getArcoDelRaggruppamento().getIDLinea();
                        if (idLinea != null) {
                            DatiLinea dl = mapLinee.get(idLinea);
                            String s = dl.getDescrizione(tipoCodice);
                            if (s != null) {
                                nomeLinea = s;
                            }
                        }
                        String track;
                        if (rArco.isDoubleTrack()) {
                            track = "Double track";
                            // Double track: each direction's trains over its own capacity, so 10
                            // trains over 14.6 gives about 68.5.
                            rArco.utilizzoAB = rArco.numeroTreniAB * 100.0 / rArco.capacitaAB;
                            rArco.utilizzoBA = rArco.numeroTreniBA * 100.0 / rArco.capacitaBA;

                        } else {
                            track = "Single track";
                            // Single track: both directions' trains share the AB capacity, and BA
                            // reports the same usage.
                            rArco.utilizzoAB = 100.0 * (rArco.numeroTreniAB + rArco.numeroTreniBA) / rArco.capacitaAB;
                            rArco.utilizzoBA = rArco.utilizzoAB;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(staz1 + ";" + staz2 + ";" + nomeLinea + ";" + track + ";");
                        // A direction with no trains, or with capacity above 100000, is written as
                        // 0;-;0;.
                        if (rArco.numeroTreniAB == 0 || rArco.capacitaAB > 100000) {
                            sb.append("0;-;0;");
                        } else {
                            sb.append(rArco.numeroTreniAB + ";" +
                                    doubleFormatter.format(rArco.capacitaAB) + ";" +
                                    doubleFormatter.format(rArco.utilizzoAB) + ";");
                        }
                        if (rArco.numeroTreniBA == 0 || rArco.capacitaBA > 100000) {
                            sb.append("0;-;0;");
                        } else {
                            sb.append(rArco.numeroTreniBA + ";" +
                                    doubleFormatter.format(rArco.capacitaBA) + ";" +
                                    doubleFormatter.format(rArco.utilizzoBA) + ";");
                        }
                        // Begin hour and timespan are the interval's seconds divided by 3600; the
                        // interval must be set.
                        sb.append(timeInterval.getDataInizio() + ";" + timeInterval.getSecondiInizio() / 3600 + ";" +
                                (timeInterval.getSecondiDurata()) / 3600 + ";" + bufferS + ";" + bufferD + ";" + supplemento + ";" +
                                interfacciaOrario.getDatiScenario().descrizione);
                        ret.add(sb.toString());
                    }
                }
                PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
                ps.println(
                        "From;To;Line;Track type;TrainAB;CapacityAB;UsageAB;TrainsBA;CapacityBA;UsageBA;Date;Begin Hour;Timespan;Single track buffer;Double track buffer;Section margin;Scenario Name");
                for (String s : ret) {
                    ps.println(s);
                }
                ps.close();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Called from ExportUtils2's callback during export; entries are kept across calls.
     */
    void messageSink(String s)
    {
        trenissimoMessageSink.add(s);
    }

    /**
     * Derives minimum running times between consecutive localities from maximum-performance
     * passage times. It aggregates them per localities, line, track type, composition, stop types
     * and tracks into AutoTTMinRunningTime objects, sorts them and writes a debug file. Each entry
     * for which an edge between the two localities on that line exists is also added to mrts. Any
     * exception is swallowed.
     */
    private void scriviMinRunningTimeAutoTTFormat(Map<Integer, List<Integer>> mapMinRunningTimeDiretti,
                                                  Map<Integer, List<Integer>> mapMinRunningTimeInversi)
    {
        // List containing the running time output data, order it and write it at the end of the method
        List<AutoTTMinRunningTime> mrtList = new ArrayList<>();
        for (int idFamiglia : mapMinRunningTimeDiretti.keySet()) {
            List<Integer> mrtGrezzi = mapMinRunningTimeDiretti.get(idFamiglia);
            DatiFamigliaPercorsoLocalita dfplPrev =
                    interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(0);
            // In the normal direction, step i goes from path element i-1 to i, using the edge
            // leaving i-1 and the composition at passage i. The time is the difference of
            // consecutive entries: 300 and 420 give 120 s.
            for (int i = 1; i < interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size(); i++) {
                DatiFamigliaPercorsoLocalita dfplCurr =
                        interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).get(i);
                DatiArco da = mapArchi.get(dfplPrev.datiFamigliaPercorsoArco.idArco);
                AutoTTMinRunningTime mrt = new AutoTTMinRunningTime(
                        dfplPrev.idLocalita,
                        dfplCurr.idLocalita,
                        da.idLinea,
                        da.getTipo().isFSB() ? "Single track" : "Double track",
                        interfacciaOrario.getFamiglie()
                                         .getComposizioneFamiglia(idFamiglia, i)
                                         .getComposizione(),
                        getPassStop(dfplPrev),
                        getPassStop(dfplCurr),
                        getIdBinarioStazione(dfplPrev, true),
                        getIdBinarioStazione(dfplCurr, true));
                boolean mustAdd = false;
                if (mrtList.contains(mrt)) {
                    mrt = mrtList.get(mrtList.indexOf(mrt));
                } else {
                    mustAdd = true;
                }
                // Assumes the time list has at least as many entries as the path has elements.
                mrt.addMrt(mrtGrezzi.get(i) - mrtGrezzi.get(i - 1));
                if (mustAdd) {
                    mrtList.add(mrt);
                }
                dfplPrev = dfplCurr;
            }
        }
        for (int idFamiglia : mapMinRunningTimeInversi.keySet()) {
            int nStazioni = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size();
            List<Integer> mrtGrezzi = mapMinRunningTimeInversi.get(idFamiglia);
            // Scorre il percorso diretto e costruisce i dati della direzione inversa
            DatiFamigliaPercorsoLocalita dfplPrev = interfacciaOrario.getFamiglie()
                                                                     .getPercorsoFamiglia(idFamiglia).get(0);
            // The inverse list is read from the end: with 5 localities, step i = 1 covers path
            // elements 0 and 1 travelled from 1 to 0 and uses entry 4 minus entry 3. From and to,
            // stop types and tracks are swapped, while line and track type come from the normal
            // edge.
            for (int i = 1; i < nStazioni; i++) {
                DatiFamigliaPercorsoLocalita dfplCurr = interfacciaOrario.getFamiglie()
                                                                         .getPercorsoFamiglia(idFamiglia).get(i);
                DatiArco da = mapArchi.get(dfplPrev.datiFamigliaPercorsoArco.idArco);
                AutoTTMinRunningTime mrt =
                        new AutoTTMinRunningTime(dfplCurr.idLocalita, // <- Nota i valori invertiti
                                dfplPrev.idLocalita,
                                da.idLinea,
                                da.getTipo().isFSB() ? "Single track" : "Double track",
                                interfacciaOrario.getFamiglie()
                                                 .getComposizioneFamiglia(idFamiglia, i)
                                                 .getComposizione(),
                                getPassStop(dfplCurr),
                                getPassStop(dfplPrev),
                                getIdBinarioStazione(dfplCurr, false),
                                getIdBinarioStazione(dfplPrev, false));
                boolean mustAdd = false;
                if (mrtList.contains(mrt)) {
                    mrt = mrtList.get(mrtList.indexOf(mrt));
                } else {
                    mustAdd = true;
                }
                mrt.addMrt(mrtGrezzi.get(nStazioni - i) - mrtGrezzi.get(nStazioni - i - 1));
                if (mustAdd) {
                    mrtList.add(mrt);
                }
                dfplPrev = dfplCurr;
            }
        }
        // Sorted by natural order before writing so equal inputs give the same file.
        Collections.sort(mrtList);
        try {
            File debugFile = new File(TrenoMain.baseDir + "UIC_MRT_debug.txt");
            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(debugFile)));
            ps.println("From;To;Line name;Track type;Trainset;Stop type from;Stop type to;Time [s]");
            for (AutoTTMinRunningTime mrt : mrtList) {
                ps.println(
                        mapLocalita.get(mrt.getIdLocalitaFrom())
                                   .getDescrizione(tipoCodice) + ";"
                                + mapLocalita.get(mrt.getIdLocalitaTo())
                                             .getDescrizione(tipoCodice) + ";"
                                + (mrt.getIdLinea() == null ? "" :
                                mapLinee.get(mrt.getIdLinea())
                                        .getDescrizione(tipoCodice)) + ";" +
                                mrt.getTrackType() + ";" +
                                mrt.getComposizione().getDescrizione(tipoCodice) + ";" +
                                mrt.getTipoPassaggioFrom().toCSV() + ";" +
                                mrt.getTipoPassaggioTo().toCSV() + ";" +
                                (mrt.getIdBinarioProvenienza() == null ? ";" : mrt.getIdBinarioProvenienza() + ";") +
                                (mrt.getIdBinarioDestinazione() == null ? ";" : mrt.getIdBinarioDestinazione() + ";") +
                                mrt.getMinRunningTime()
                        );
                // mrts receives only entries for which an edge from From to To on the same line
                // exists; the others appear only in the debug file.
                Optional<DatiArco> optArco = getArcoTraStazioniSuLinea(mrt.getIdLocalitaFrom(),
                        mrt.getIdLocalitaTo(), mrt.getIdLinea());
                if (optArco.isPresent()) {
                    mrts.add(new MRT(optArco.get().idArco, mrt.getComposizione().getID(),
                            mrt.getTipoPassaggioFrom(),
                            mrt.getTipoPassaggioTo(),
                            mrt.getIdBinarioProvenienza(),
                            mrt.getIdBinarioDestinazione(),
                            mrt.getMinRunningTime()));
                }
            }
            ps.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first edge in map order running exactly From to To on the given line; a null
     * line matches only edges with a null line.
     */
    private Optional<DatiArco> getArcoTraStazioniSuLinea(int idLocalitaFrom, int idLocalitaTo, Integer idLinea)
    {
        return mapArchi.values().stream()
                .filter(da -> da.idLocalitaProvenienza == idLocalitaFrom &&
                        da.idLocalitaDestinazione == idLocalitaTo &&
                        Objects.equals(da.idLinea, idLinea)).findFirst();
    }

    /**
     * Returns the track for a path element. An explicit placement (piazzamento 1 for the normal
     * direction, 2 for the inverse) is used when set and not marked default; otherwise the first
     * default track from the station matrices for the arriving and leaving edges. Returns null
     * when the locality has no matrices or no default track.
     */
    private Integer getIdBinarioStazione(DatiFamigliaPercorsoLocalita dfpl, boolean direzioneNormale)
    {
        if (direzioneNormale) {
            if (dfpl.isPiazzamentoDefault1() || dfpl.getPiazzamento1() == null) {
                // passaggio is 1-based, so the previous element sits at index passaggio-2; the
                // first element has no arriving edge.
                DatiFamigliaPercorsoLocalita dfplPrec =
                        dfpl.passaggio == 1 ? null : interfacciaOrario.getFamiglie().getPercorsoFamiglia(
                                dfpl.idFamiglia).get(dfpl.passaggio - 2);
                MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
                if (ms == null) {
                    return null;
                }
                List<Integer> binari =
                        ms.leggiSceltaDefaultBinari(dfplPrec == null ? null :
                                        dfplPrec.datiFamigliaPercorsoArco.idArco,
                                dfpl.datiFamigliaPercorsoArco == null ?
                                        null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio,
                                false);
                if (binari != null && !binari.isEmpty()) {
                    return binari.get(0);
                } else {
                    return null;
                }
            } else {
                return dfpl.getPiazzamento1();
            }
        } else {
            // The inverse direction uses the second placement but looks up defaults with the same
            // normal-path edges as the normal branch.
            if (dfpl.isPiazzamentoDefault2() || dfpl.getPiazzamento2() == null) {
                DatiFamigliaPercorsoLocalita dfplPrec =
                        dfpl.passaggio == 1 ? null : interfacciaOrario.getFamiglie().getPercorsoFamiglia(
                                dfpl.idFamiglia).get(dfpl.passaggio - 2);

                MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
                if (ms == null) {
                    return null;
                }
                List<Integer> binari =
                        ms.leggiSceltaDefaultBinari(dfplPrec == null ? null :
                                        dfplPrec.datiFamigliaPercorsoArco.idArco,
                                dfpl.datiFamigliaPercorsoArco == null ?
                                        null : dfpl.datiFamigliaPercorsoArco.idArco, dfpl.tipoPassaggio,
                                false);
                if (binari != null && !binari.isEmpty()) {
                    return binari.get(0);
                } else {
                    return null;
                }
            } else {
                return dfpl.getPiazzamento2();
            }
        }
    }
}
