/*
 * Computes, loads and saves UIC406 results for groups of track arcs: the number of trains, the
 * occupancy time rate and the capacity consumption. A calculation runs on this thread.
 * caricaDatiECalcola stores the groups and time window, builds the compression configuration and
 * starts run. run selects the trains that pass over the groups and turns each group into a single-
 * or double-track Tratta. It then has ExportUtils2 write one file per train, waits for
 * TrilogyManager's output, parses it into a planned model, and runs one
 * UIC406LineSectionCalculator per direction. Each direction's result is copied onto every arc of
 * its Tratta in three maps, and the group totals are folded into RisultatoArco objects that the
 * Tratta of one group share. caricaRisultatiXML and caricaRisultati fill the same fields from
 * saved XML or semicolon-separated text, and scriviRisultatiXML and scriviRisultati write them
 * out.
 */
package com.cymelia.schemaLinee.UIC406;

import com.cymelia.base.JDialogCaricamento;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.DatiPrestazioneMicro;
import com.cymelia.micro.ExportUtils2;
import com.cymelia.micro.ParserPrestazioniMicro;
import com.cymelia.micro.TrilogyException;
import com.cymelia.micro.TrilogyManager;
import com.cymelia.micro.WatcherResult;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;
import com.cyrilia.microaggr.UIC406.CompressionBoundsRenderer;
import com.cyrilia.microaggr.UIC406.LineSection;
import com.cyrilia.microaggr.UIC406.LineSectionResults;
import com.cyrilia.microaggr.UIC406.UIC406CompressionException;
import com.cyrilia.microaggr.UIC406.UIC406Configuration;
import com.cyrilia.microaggr.UIC406.UIC406LineSectionCalculator;
import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.MicroAggrModelException;
import com.cyrilia.microaggr.model.RouteInstance;
import com.cyrilia.microaggr.model.Tds;
import com.cyrilia.microaggr.model.Train;
import com.cyrilia.microaggr.utils.GraphicsManager;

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
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * A calculation can start this thread only once, because Thread.start throws
 * IllegalThreadStateException on a thread that has already started, so each new calculation needs
 * a new instance. The two loaders run on the caller's thread instead.
 */
public class CalcolatoreUIC406 extends Thread
{

    /**
     * One shared yyyy-MM-dd format is used three ways: it stamps model train ids as number@date,
     * writes the Date column of the text export, and parses that column back in. All three uses
     * must keep the same pattern.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    private final ResourceBundle testi;
    private final boolean openCompressionViewer;
    private final IDatiTipoCodice tipoCodice;
    private final Map<Integer, DatiArco> mapArchi;
    private final Map<Integer, DatiLinea> mapLinee;
    private final Map<Integer, DatiLocalita> mapLocalita;
    /**
     * Holds the end localities of every arc passed to the constructor, in insertion order and
     * without duplicates.
     */
    private final HashSet<DatiLocalita> localitaDaCalcolare;
    /**
     * Holds one Tratta per group, built by generaTratte or taken from loaded XML results.
     * mappaArcoToTratta and mappaTratteToLineSections both iterate over it.
     */
    private Set<Tratta> tratte;
    /**
     * These per-arc result maps are reset to null at the start of run and filled only when a
     * calculation or a load reaches its mapping steps, so callers of the getters must expect null.
     */
    private Map<IDatiArco, Double> mapArcoToCapacityConsumption = null;
    private Map<IDatiArco, Integer> mapArcoToTreni = null;
    private Map<IDatiArco, Double> mapArcoToOccRate = null;
    /**
     * Maps both the straight and the reverse arcs of each Tratta to that Tratta.
     * isArcoOnTrattaSempliceBinario reads it.
     */
    private Map<IDatiArco, Tratta> mapArcoToTratta;

    /**
     * Several Tratta keys can point to the same RisultatoArco. calcolaMappaTrattaRisultatoArco
     * makes one per group, and the mapping methods fold each Tratta's values into it.
     */
    private Map<Tratta, RisultatoArco> mapTrattaToRisultatoArco;

    private Collection<Raggruppamento> raggruppamenti;
    private TimeInterval timeInterval;
    private JDialogCaricamento jDialogCaricamento;
    private final File timesFile;
    private final Set<IDTreno> setTreni;
    private final CalcolatoreUIC406Callback callback;
    // this is filled with what comes from Trenissimo internal log
    private ArrayList<String> trenissimoMessageSink = new ArrayList<>();
    /**
     * Stays null while no compression results exist. scriviRisultatiXML treats null as "nothing to
     * write".
     */
    private Collection<RisultatiCompressioneTratta> risultatiCompressione = null;
    /**
     * When true, imposePlannedTimetable prepares the planned model. When false, setStopTimes does.
     */
    private boolean forceModelToPlanned=false;

    private UIC406Configuration uic406Configuration=null;

    /**
     * This suffix is stripped from the model's train ids to get the integer train id back. When
     * the suffix is absent, or found only at index 0, the id is cut at its last "S" instead.
     */
    private String suffissoTreno="D";
    /**
     * Holds the descriptors of each Tratta whose compression came out unfeasible. comprimiTratte
     * clears it at the start of each call.
     */
    private final List<String> compressionWarnings = new ArrayList<>();
    /**
     * Holds the arrival and departure differences over 60 s that imposePlannedTimetable finds
     * between the model and the timetable.
     */
    private final List<String> modelWarnings = new ArrayList<>();

    private CompressionViewer compressionViewer=null;

    private boolean peakHour;

    private MAModel simulatedModel = null;

    /**
     * Holds the model parsed from the per-train files after renaming, timing and day shifts. The
     * calculators run on it and the compression viewer shows it.
     */
    private MAModel plannedModel=null;

    /**
     * Maps a model train id of the form number@yyyy-MM-dd to its IDTreno. Day-shifted copies get
     * their own keys that point to the same IDTreno. mappaNoTreniPerArco needs this map to count
     * trains per arc.
     */
    private Map<String, IDTreno> nomeTrenoModelloToIDTreno = null;

    /**
     * Reads the infrastructure maps and the train id set once from interfacciaOrario. Every id in
     * archiDisegnatiSulGrafico must exist in mapArchi, because each one is looked up and its two
     * end localities are added to localitaDaCalcolare.
     */
    public CalcolatoreUIC406(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
            HashSet<Integer> archiDisegnatiSulGrafico, ResourceBundle testi, boolean openTdsViewer)
    {
        this.mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        this.mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        this.mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        this.trenoBase = trenoBase;
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
        this.openCompressionViewer = openTdsViewer;
        this.setTreni = interfacciaOrario.getTreni().getListaIDTreni();
        timesFile = new File(TrenoMain.baseDir + "UIC406Times.txt");
        callback = null;
        localitaDaCalcolare = new LinkedHashSet<>();
        for (int idArco : archiDisegnatiSulGrafico){
            DatiArco da = mapArchi.get(idArco);
            localitaDaCalcolare.add(mapLocalita.get(da.idLocalitaProvenienza));
            localitaDaCalcolare.add(mapLocalita.get(da.idLocalitaDestinazione));
        }
    }



    /**
     * Returns null until a calculation or a load has filled the map. The field itself is returned,
     * so the caller and this object share one map.
     */
    public Map<IDatiArco, Double> getMapArcoToCapacityConsumption()
    {
        return mapArcoToCapacityConsumption;
    }

    public Map<IDatiArco, Integer> getMapArcoToTreni()
    {
        return mapArcoToTreni;
    }

    public Map<IDatiArco, Double> getMapArcoToOccRate()
    {
        return mapArcoToOccRate;
    }

    /**
     * A train crosses midnight when its route shows a time that drops below the time before it.
     */
    private boolean circolaCavalloMezzanotte(IDTreno idTreno){
        return getCorrezioneCavalloMezzanotte(idTreno).isPresent();
    }
    
    // index of the first route point where the time goes past midnight, with 1 = on arrival, 2 = on departure
    private Optional<Pair<Integer,Integer>> getCorrezioneCavalloMezzanotte(IDTreno idTreno)
    {
        // Walks the route while ct holds the last time seen. A point with no arrival only sets ct
        // to its departure. Otherwise, an arrival below ct returns (index, 1), and a departure
        // below that same arrival returns (index, 2). Example: departure 85800 (23:50) at point 0
        // and arrival 600 at point 1 give (1, 1). Only the first drop is reported, and since ct
        // starts at -1 the first arrival cannot trigger one.
        int ct=-1;
        int i=0;
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)){
            if (Objects.isNull(dpl.oraArrivo)){
                ct=dpl.oraPartenza;
            }
            else {
                if (dpl.oraArrivo < ct){
                    return Optional.of(new Pair<>(i,1));
                }
                ct=dpl.oraArrivo;
                if (Objects.nonNull(dpl.oraPartenza)){
                    if (dpl.oraPartenza < ct){
                        return Optional.of(new Pair<>(i,2));
                    }
                    else {
                        ct=dpl.oraPartenza;
                    }
                }
            }
            i=i+1;
        }
        return Optional.empty();
    }

    /**
     * Returns the day offsets, relative to the first day of timeInterval, on which the train must
     * appear in the model. -1 is added when the window starts after day 0, the train crosses
     * midnight and it ran on the previous day. 0 is added when it runs on the first day. 1 is
     * added when the window ends on a later day and the train runs on that day.
     * generatePlannedModel copies the train for each non-zero offset and drops it when 0 is
     * absent, so an empty list removes it.
     */
    private List<Integer> getShifts(IDTreno idTreno)
    {
        List<Integer> shifts = new ArrayList<>();
        boolean circolaCavalloMezzanotte = circolaCavalloMezzanotte(idTreno);
        if (timeInterval.getGiornataInizio() > 0 && circolaCavalloMezzanotte && interfacciaOrario.getViste().circolaNellaGiornata(idTreno, timeInterval.getGiornataInizio() - 1, 1))
        {
            shifts.add(-1);
        }
        if (interfacciaOrario.getViste().circolaNellaGiornata(idTreno, timeInterval.getGiornataInizio(), 1))
        {
            shifts.add(0);
        }
        if (timeInterval.getGiornataFine() > timeInterval.getGiornataInizio() && interfacciaOrario.getViste().circolaNellaGiornata(idTreno, timeInterval.getGiornataFine(), 1))
        {
            shifts.add(1);
        }

        return shifts;
    }

    /**
     * Keeps the trains listed for timeInterval that are active, whose collection is active
     * according to getRotabili, and that pass over at least one arc of any group. It reads
     * raggruppamenti and timeInterval, so caricaDatiECalcola must have set both. The LinkedHashSet
     * keeps the order that elencaTreniConPeriodicita returns.
     */
    private Set<IDTreno> getTreniAttivi()
    {
        HashSet<IDTreno> treniAttivi = new LinkedHashSet<>();
        for (IDTreno idTreno : interfacciaOrario.getViste().elencaTreniConPeriodicita(timeInterval))
        {
            if (interfacciaOrario.getTreni().isTrenoAttivo(idTreno)
                    && interfacciaOrario.getRotabili().isCollezioneAttiva(interfacciaOrario.getTreni().getCollezioneTreno(idTreno)))
            {
                LinkedList<DatiPercorsoLocalita> ldpl = interfacciaOrario.getTreni().getPercorso(idTreno);
                boolean consideraTreno = false;
                for (DatiPercorsoLocalita dpl : ldpl)
                {
                    if (dpl.datiPercorsoArco != null){
                        for (Raggruppamento r:raggruppamenti){
                            // The inner break stops at the first matching group, and the outer
                            // break stops at the first matching route point.
                            if (r.contieneArco(interfacciaOrario.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco))){
                                consideraTreno=true;
                                break;
                            }
                        }
                    }
                    if (consideraTreno) break;
                }
                if (consideraTreno){
                    treniAttivi.add(idTreno);
                }
            }
        }
        return treniAttivi;
    }

    /**
     * The order of the steps matters. generaTratte needs raggruppamenti, comprimiTratte needs
     * tratte and the configuration, and the three mapping steps read mapTrattaToRisultatoArco and
     * mapArcoToTratta, which the earlier steps set. Progress goes to 5, 10, 80, 90, 95 and 100,
     * out of the maximum of 100 set in caricaDatiECalcola.
     */
    @Override
    public void run()
    {
        try
        {
            // Pauses for 10 ms before any work. An interrupt only ends the pause early.
            sleep(10);
        }
        catch (InterruptedException e)
        {
        }

        try
        {
            // Clearing earlier results first means that if this run fails, the getters return null
            // instead of values from an earlier run.
            simulatedModel=null;
            plannedModel=null;
            risultatiCompressione = null;
            mapArcoToCapacityConsumption = null;
            mapArcoToTreni = null;
            mapArcoToOccRate = null;

            mapTrattaToRisultatoArco = new HashMap<>();
            Set<IDTreno> treniAttivi = getTreniAttivi();

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(5);
            }

            generaTratte();

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(10);
            }

            // comprimiTratte writes the train files, builds the planned model and runs the
            // calculators. A null result ends the run without the mapping steps or the completion
            // callback.
            risultatiCompressione = comprimiTratte(treniAttivi);
            if (risultatiCompressione == null)
                return;

            // Built only after compression, from the same tratte set, so that
            // isArcoOnTrattaSempliceBinario can answer.
            mapArcoToTratta=mappaArcoToTratta();

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(80);
            }

            mapArcoToOccRate = mappaOccRate(risultatiCompressione);

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(90);
            }

            mapArcoToCapacityConsumption = mappaCapacityConsumption(risultatiCompressione);

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(95);
            }

            mapArcoToTreni = mappaNoTreniPerArco(risultatiCompressione);

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(100);
                jDialogCaricamento.setVisible(false);
            }

            // Warnings do not stop the run: the results stay available. The dialog lists model
            // mismatches first and then the unfeasible Tratta.
            if (!compressionWarnings.isEmpty() || !modelWarnings.isEmpty()){
                TrenoOptionPane.showMessageDialog(null, getCompressionWarningsMessage(), 4);
            }

        }
        catch (UIC406Exception ex)
        {
            // Only generaTratte and comprimiTratte throw this exception, so when it lands here the
            // per-arc maps are still null. Any error from hiding the dialog is ignored so that the
            // message is still shown.
            if (jDialogCaricamento != null)
            {
                try
                {
                    jDialogCaricamento.setVisible(false);
                } catch (Exception e){}
            }
            if (callback != null)
            {
                callback.calcoloUIC405fallito(ex);
            }
            else
            {
                TrenoOptionPane.showMessageDialog(null, ex.getMessage(),"",2);
            }
            return;
        }

        // The completion callback runs only when the run reaches this point without an exception.
        if (callback != null){
            callback.calcoloUIC405completato();
        }

    }

    /**
     * Returns empty when the arc belongs to no Tratta, and true when it belongs to a single-track
     * Tratta. It needs mapArcoToTratta, which run or one of the loaders sets.
     */
    Optional<Boolean> isArcoOnTrattaSempliceBinario(IDatiArco arco) {
        Tratta t = mapArcoToTratta.get(arco);
        if (Objects.isNull(t)) return Optional.empty();
        return Optional.of(!t.isDoppioBinario());
    }

    /**
     * The model section header quotes TOL in seconds. Each warning is put on its own tab-indented
     * line under its section header.
     */
    private String getCompressionWarningsMessage() {
        String mex="";
        if (!modelWarnings.isEmpty()){
            mex=mex+testi.getString("UIC406.erroriNelModello")+" "+String.valueOf(TOL)+"s\n"+String.join("\n", modelWarnings.stream().map(m -> "\t"+m).collect(Collectors.toList()));
        }
        if (!compressionWarnings.isEmpty()){
            mex=mex+testi.getString("UIC406.trovataCompressioneInfattibile")+"\n"+String.join("\n", compressionWarnings.stream().map(m -> "\t"+m).collect(Collectors.toList()));
        }
        return mex;
    }

    /**
     * Stores the inputs, builds the configuration and starts the thread. The dialog is shown after
     * start, and run sets its progress and hides it. jDialogCaricamento must not be null here,
     * even though run checks for null. The compression window runs from the start second to the
     * end second, and an end earlier than the start is moved to the next day: start 79200 (22:00)
     * with end 7200 (02:00) gives an end of 93600.
     */
    public void caricaDatiECalcola(Collection<Raggruppamento> raggruppamenti, double additionalTimeRate, boolean peakHour, boolean forceModelToPlanned, TimeInterval timeInterval, JDialogCaricamento jDialogCaricamento)
    {
        this.raggruppamenti = raggruppamenti;
        this.timeInterval=timeInterval;
        this.peakHour=peakHour;
        this.forceModelToPlanned=forceModelToPlanned;
        int fineTimeInterval=timeInterval.getSecondiFine();
        if (timeInterval.getSecondiInizio()>timeInterval.getSecondiFine()){
            fineTimeInterval+=86400;
        }
        uic406Configuration = new UIC406Configuration(false,timeInterval.getSecondiInizio(),fineTimeInterval,additionalTimeRate);

        this.jDialogCaricamento = jDialogCaricamento;
        jDialogCaricamento.setMassimoProgresso(100);
        this.start();
        jDialogCaricamento.setVisible(true);
    }
    
    /**
     * Returns the first element of set that is not equal to t. It returns null when no such
     * element exists, as for an empty set or a set holding only t.
     */
    private static DatiLocalita getTheOther(Set<DatiLocalita> set, DatiLocalita t){
        Iterator<DatiLocalita> iter = set.iterator();
        while (iter.hasNext()){
            DatiLocalita n = iter.next();
            if (!n.equals(t))
                return n;
        }
        return null;
    }
    
    /**
     * Builds one Tratta per group. A group whose arc map returned by getArchiPerLocalitaPartenza
     * has a single key is single track, and its other end comes from the group's end stations.
     * Otherwise, the entry whose first arc has usage DN gives the start locality and the straight
     * arcs, and every other entry gives the reverse arcs; with more than two entries, the last
     * entry wins for each role. The method ends by rebuilding mapTrattaToRisultatoArco from the
     * new tratte.
     */
    private void generaTratte() throws UIC406Exception
    {
        tratte = new LinkedHashSet<>();
        for (Raggruppamento raggr : raggruppamenti)
        {
            Set<DatiLocalita> localitaEstremita = raggr.getStazioniEstremita(mapArchi,mapLocalita);
            Map<DatiLocalita, List<IDatiArco>> archiPerLocalita = raggr.getArchiPerLocalitaPartenza(mapArchi, mapLocalita);
            Tratta tratta;
            if (archiPerLocalita.size() == 1)
            {
                // single track
                DatiLocalita locPartenza=archiPerLocalita.keySet().iterator().next();
                DatiLocalita locArrivo=getTheOther(localitaEstremita, locPartenza);
                List<IDatiArco> archiDritti=archiPerLocalita.values().iterator().next();
                tratta = Tratta.onSingleTrack(interfacciaOrario,locPartenza, locArrivo,archiDritti);
            }
            else
            {
                // double track
                DatiLocalita locPartenza = null;
                DatiLocalita locArrivo = null;
                List<IDatiArco> archiDritti = null;
                List<IDatiArco> archiInversi = null;
                for (Map.Entry<DatiLocalita, List<IDatiArco>> e : archiPerLocalita.entrySet())
                {
                    // Only the first arc of each list is checked for usage DN, so the whole list
                    // takes that arc's role.
                    if (e.getValue().get(0).getUsoArco()==IDatiArco.UsoArco.DN){
                        locPartenza=e.getKey();
                        locArrivo = getTheOther(localitaEstremita, locPartenza);
                        archiDritti=e.getValue();
                    }
                    else {
                        archiInversi=e.getValue();
                    }
                }
                tratta = Tratta.onDoubleTrack(interfacciaOrario,locPartenza, locArrivo, archiDritti, archiInversi);
            }
            tratte.add(tratta);
        }
        // This call must come after the loop, because it needs the complete tratte set.
        this.mapTrattaToRisultatoArco = calcolaMappaTrattaRisultatoArco(raggruppamenti, tratte);
    }

    /**
     * For each group, collects every Tratta that shares any arc with it. A Tratta that shares some
     * arcs but whose straight arcs are not all in the group is rejected as an incompatible model.
     * Each collected Tratta must then sit on the group's AB or BA side, otherwise the
     * infrastructure error is thrown. All Tratta of one group share one RisultatoArco, and a
     * Tratta matched again by a later group is remapped to that group's object.
     */
    private Map<Tratta, RisultatoArco> calcolaMappaTrattaRisultatoArco(Collection<Raggruppamento> raggruppamenti, Set<Tratta> tratte) throws UIC406Exception
    {
        Map<Tratta, RisultatoArco> mapTrattaToRisArco = new HashMap<>();
        for (Raggruppamento raggruppamento : raggruppamenti){
            RisultatoArco rArco = new RisultatoArco();
            Set<Tratta> gruppoT = new LinkedHashSet<>();
            for (Tratta tratta : tratte)
            {
                boolean disgiunti = true;
                // disgiunti becomes false when the group holds any straight or reverse arc of the
                // Tratta.
                if (raggruppamento.containsAny(tratta.getArchiDritti()) || raggruppamento.containsAny(tratta.getArchiInversi()))
                {
                    disgiunti = false;
                }
                if (!disgiunti)
                {
                    if (!raggruppamento.containsAll(tratta.getArchiDritti()))
                    {
                        throw new UIC406Exception(testi.getString("UIC406.modelloNonCompatibile"));
                    }
                    gruppoT.add(tratta);
                }
            }
            rArco.setRaggruppamento(gruppoT);

            for (Tratta t : gruppoT)
            {
                if (rArco.doesRaggruppamentoABContainTratta(t))
                {
                    mapTrattaToRisArco.put(t, rArco);
                }
                else if (rArco.doesRaggruppamentoBAContainTratta(t))
                {
                    mapTrattaToRisArco.put(t, rArco);
                }
                else
                {
                    throw new UIC406Exception(testi.getString("UIC406.problemiModelloInfrastruttura"));
                }
            }
        }
        return mapTrattaToRisArco;
    }

    /**
     * Writes one input file per active train into TrilogyManager's current input folder and
     * returns the names that generatePlannedModel waits for. Messages reported by the exporter go
     * to trenissimoMessageSink. A train that changes line at a locality whose type isFermata or
     * isOther stops the whole calculation with an exception naming that train.
     */
    private Set<String> scriviTrainFiles(Set<IDTreno> treniAttivi) throws UIC406Exception, IOException, SAXException, TransformerConfigurationException
    {
        Set<String> watchFiles = new LinkedHashSet<>();
        ExportUtils2 eu = new ExportUtils2(
                TrilogyManager.getCurrentInputFolder(),
                interfacciaOrario,
                tipoCodice, 
                t -> this.messageSink(t.getMessage()));
        for (final IDTreno idTreno : treniAttivi)
        {
            Integer locConErrore = getCambiLineainHaltOService(idTreno);
            if (locConErrore != null){
                throw new UIC406Exception("Train "+interfacciaOrario.getTreni().getNomeTreno(idTreno)+" has a line change in halt or service station "+mapLocalita.get(locConErrore).getDescrizione(tipoCodice));
            }
            try
            {
                // A train without performance data gets a default DatiPrestazioneMicro. Runtime
                // errors from parsing or writing are wrapped so that run's handler reports them.
                Map<String, String> mapDatiCalcoloTDP = ParserPrestazioniMicro.stringToMap(interfacciaOrario.getTreni().getDatiCalcoloTDP(idTreno));
                DatiPrestazioneMicro datiPrestazione = ParserPrestazioniMicro.prestazioniDaMap(mapDatiCalcoloTDP);
                if (datiPrestazione == null)
                {
                    // il treno non ha dati
                    datiPrestazione = new DatiPrestazioneMicro();
                }
                watchFiles.add(eu.scriviFilePatternFermataNormale(idTreno, datiPrestazione));
                suffissoTreno="D";
            }
            catch (RuntimeException ex)
            {
                throw new UIC406Exception(ex.getMessage());
            }
        }
        return watchFiles;
    }

    /**
     * Produces plannedModel through steps that must stay in this order: write the files and wait
     * for them, fail on any collected message, parse the model, rename ids to number@date, set
     * colours, adjust timings, then add day-shifted copies. The timing step looks trains up in
     * nomeTrenoModelloToIDTreno, so it must come after the renaming. The shifted copies are taken
     * after timing, so they carry the adjusted times.
     */
    private void generatePlannedModel(Set<IDTreno> treniAttivi)
            throws TrilogyException, UIC406Exception, IOException, SAXException, TransformerConfigurationException
    {
        WatchService watcher = TrilogyManager.createWatchKey();
        Set<String> watchFiles = scriviTrainFiles(treniAttivi);
        List<WatcherResult> watchRes;
        // Nothing is waited for when no train file was written, for example when there are no
        // active trains.
        if (!watchFiles.isEmpty())
        {
            watchRes = TrilogyManager.waitForFiles(watcher, watchFiles);
        }
        else
        {
            watchRes = new ArrayList<>();
        }

        // errorMessage stays null only when the sink is empty and every watch succeeded. Any sink
        // entry, even a null one, makes it non-null and fails the calculation.
        String errorMessage=null;
        for (String s:trenissimoMessageSink){
            errorMessage=(errorMessage==null ? "" : errorMessage)+( (s==null) ? "" : s+"\n");
        }

        for (WatcherResult wr : watchRes)
        {
            if (!wr.isSuccess())
            {
                errorMessage=(errorMessage==null? "" : errorMessage+"\n")+wr.getTrainDescriptor() + ": " + wr.getErrorMessage();
            }
        }

        if (errorMessage != null)
        {
            throw new UIC406Exception(MessageFormat.format(testi.getString("UIC406.erroreRTCMicro"), errorMessage));
        }

        plannedModel = MAModel.parseFromTrenissimo(TrilogyManager.getCurrentInputFolder());

        nomeTrenoModelloToIDTreno = new HashMap<>();

        // Loops over a copy of the ids, so renaming trains during the loop does not change the
        // list being walked.
        List<String> trainIds = new ArrayList<>(plannedModel.getTrains().keySet());
        for (String originId : trainIds)
        {
            int trainIdAsInt;
            // Model ids end with the suffix: "1234D" gives 1234 through lastIndexOf. The resulting
            // integer must match a train that interfacciaOrario already knows.
            if (originId.lastIndexOf(suffissoTreno)>0){
                trainIdAsInt = Integer.parseInt(originId.substring(0, originId.lastIndexOf(suffissoTreno)));
            }
            else {
                trainIdAsInt = Integer.parseInt(originId.substring(0, originId.lastIndexOf("S")));
            }
            IDTreno idTreno = interfacciaOrario.getTrenoEsistente(trainIdAsInt);
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);

            // The new id is the train number, then "@", then the start date of the window. It is
            // the key used in nomeTrenoModelloToIDTreno.
            String newId = numeroTreno + "@" + sdf.format(timeInterval.getDataInizio());
            plannedModel.renameTrain(originId, newId);
            nomeTrenoModelloToIDTreno.put(newId, idTreno);
        }

        // Each train's colour comes from its timetable train, looked up through the renamed id.
        for (Train train : plannedModel.getTrains().values()){
            train.setColor(interfacciaOrario.getTreni().getColoreTreno(nomeTrenoModelloToIDTreno.get(train.getTrainId()), true));
        }

        if (forceModelToPlanned){
            imposePlannedTimetable();
        }
        else {
            setStopTimes();
        }

        // For each offset other than 0, a copy is added with the same number, the date moved by
        // the offset, and every time moved by offset × 86400 s; for example, offset -1 gives times
        // 86400 s earlier, dated the day before. The original is removed when offset 0 is absent.
        // The loop walks a snapshot of the trains, so copies created inside it are not visited
        // themselves.
        List<Train> trainsToRemove = new ArrayList<>();
        for (Train train : new ArrayList<>(plannedModel.getTrains().values()))
        {
            IDTreno idTreno = nomeTrenoModelloToIDTreno.get(train.getTrainId());
            List<Integer> shifts = getShifts(idTreno);
            // for shifts != 0 add new trains
            for (int shift : shifts)
            {
                if (shift != 0)
                {
                    // The shifted date is computed in the system time zone from the window's start
                    // date and then formatted back with sdf.
                    LocalDate shiftedDate = timeInterval.getDataInizio().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(shift);
                    String copyId = train.getTrainId().split("@")[0] + "@" + sdf.format(Date.from(shiftedDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                    Train copy = plannedModel.copyTrain(train, copyId).shift(shift * 86400);
                    nomeTrenoModelloToIDTreno.put(copy.getTrainId(), idTreno);
                }
            }
            if (! shifts.contains(0))
            {
                trainsToRemove.add(train);
            }
        }
        // The removal happens after the loop, once every copy exists.
        plannedModel.removeTrains(trainsToRemove);
        
        // Trains that still have no colour after the timetable lookup get random colours.
        GraphicsManager.assignRandomColors(
                plannedModel
                    .getTrains()
                    .values()
                    .stream()
                    .filter(train -> Objects.isNull(train.getColor()))
                    .collect(Collectors.toList())
        );
        
    }
    
    /**
     * Maps train numbers to IDTreno for the active trains. Each comprimiTratte call rebuilds it.
     */
    Map<String, IDTreno> numeroTrenoToIDTreno=null;
    /**
     * Tolerance in seconds. It is passed to stretchBetweenTimingPointsToArrival and quoted in the
     * header of the model warnings.
     */
    private static final int TOL=30;
    
    /**
     * Builds the planned model, then runs one calculator per line section of each Tratta: list
     * index 0 for the straight direction and, on double track, index 1 for the reverse. Unfeasible
     * results are kept and only noted in compressionWarnings. Calculator exceptions become
     * UIC406Exception with their own message. I/O, parsing and Trilogy errors print a stack trace
     * and become one with a fixed message.
     */
    private Set<RisultatiCompressioneTratta> comprimiTratte(Set<IDTreno> treniAttivi) throws UIC406Exception
    {
        compressionWarnings.clear();
        Set<RisultatiCompressioneTratta> setRisultati = new HashSet<>();
        numeroTrenoToIDTreno=new HashMap<>();
        treniAttivi.forEach(idTreno -> {
            numeroTrenoToIDTreno.put(interfacciaOrario.getTreni().getNumeroTreno(idTreno), idTreno);
        });

        try
        {
            generatePlannedModel(treniAttivi);
            for (Map.Entry<Tratta, List<LineSection>> e : mappaTratteToLineSections(plannedModel).entrySet())
            {
                Tratta tratta = e.getKey();
                RisultatiCompressioneTratta risultatiPerTratta = null;
                try {
                    // Every section uses the same model and the same configuration, which holds
                    // the compression start, end and additional time rate.
                    UIC406LineSectionCalculator calc = UIC406LineSectionCalculator.forPlannedModel(plannedModel, e.getValue().get(0), uic406Configuration);
                    LineSectionResults resultsDritti = calc.run();
                    if (resultsDritti.isUnfeasible()){
                        compressionWarnings.add(tratta.getDescriptor(tipoCodice));
                    }
                    risultatiPerTratta = new RisultatiCompressioneTratta(tratta, resultsDritti);
                }
                catch (UIC406CompressionException ex){
                    throw new UIC406Exception(ex.getMessage());
                }

                // A single-track Tratta has only one line section, so only double track gets a
                // reverse result. For single track, the mapping methods reuse the straight result
                // for both directions.
                if (risultatiPerTratta.getTratta().isDoppioBinario())
                {
                    try {
                        UIC406LineSectionCalculator calc = UIC406LineSectionCalculator.forPlannedModel(plannedModel, e.getValue().get(1), uic406Configuration);
                        LineSectionResults resultsInversi = calc.run();
                        if (resultsInversi.isUnfeasible()){
                            compressionWarnings.add(tratta.getDescriptor(tipoCodice));
                        }
                        risultatiPerTratta.setResultsInversi(resultsInversi);
                    }
                    catch (UIC406CompressionException ex){
                        throw new UIC406Exception(ex.getMessage());
                    }
                }
                setRisultati.add(risultatiPerTratta);
            }
        }
        catch (IOException | SAXException | TransformerConfigurationException | TrilogyException ex)
        {
            ex.printStackTrace(System.out);
            throw new UIC406Exception(MessageFormat.format(testi.getString("UIC406.erroreRTCMicro"), "error during reading/writing RTC files"));
        }

        try
        {
            sleep(10);
        }
        catch (InterruptedException e)
        {
        }
        return setRisultati;
    }
    
    /**
     * Sets each model train's base time to its first planned departure and sets its intermediate
     * stop times from the timetable. Timing point i is matched to route point i, so both lists
     * must line up. From the midnight-drop index on, planned departures get 86400 added. An
     * intermediate stop takes the smaller of the minimum stop and planned departure minus model
     * departure: minimum 60, planned 36120 and model 36000 give 60.
     */
    private void setStopTimes() throws UIC406Exception
    {
        for (Train train : plannedModel.getTrains().values())
        {
            IDTreno idTreno = nomeTrenoModelloToIDTreno.get(train.getTrainId());
            Optional<Pair<Integer,Integer>> opt = getCorrezioneCavalloMezzanotte(idTreno);

            int correzione=0;
            int iTp=0;
            for (RouteInstance.TimingPointInstance tpi:train.getTimingPoints()){
                DatiPercorsoLocalita dpl = interfacciaOrario.getTreni().getPercorso(idTreno).get(iTp);
                if (iTp==0){
                    // first point, set base at departure time
                    train.setBaseTime(dpl.oraPartenza);
                }
                else {
                    // Unlike imposePlannedTimetable, the correction here starts at the drop index
                    // whether the drop was on arrival or on departure.
                    if (opt.isPresent() && opt.get().getKey()==iTp){
                        correzione=86400;
                    }
                    // Only points that the model marks as stops get a stop time, and the last
                    // timing point never gets one.
                    if (iTp<train.getTimingPoints().size()-1 && tpi.isStop()){
                        // stop on timing point
                        int depTime = train.getDepartureTime(tpi);
                        int minStopTime = dpl.tempoDiSostaMinimo;
                        int stopTime = dpl.oraPartenza+correzione - depTime;
                        stopTime=Math.min(minStopTime,stopTime);
                        try {
                            tpi.getLocationTiming().setStopTime(stopTime);
                            tpi.getLocationTiming().setMinimumStopTime(minStopTime);
                        }
                        catch (MicroAggrModelException e){
                            throw new UIC406Exception(e.getMessage());
                        }
                    }
                }
                iTp++;
            }
        }
    }
        
    /**
     * Pulls the model toward the timetable. From the first planned departure, each leg is
     * stretched so that its arrival meets the planned arrival, and stop times are set to reach the
     * planned departure. Differences still over 60 s on arrival or departure are recorded in
     * modelWarnings instead of failing the calculation.
     */
    private void imposePlannedTimetable() throws UIC406Exception
    {
        for (Train train : plannedModel.getTrains().values())
        {
            IDTreno idTreno = nomeTrenoModelloToIDTreno.get(train.getTrainId());
            Optional<Pair<Integer,Integer>> opt = getCorrezioneCavalloMezzanotte(idTreno);
            
            List<DatiPercorsoLocalita> listDpl = interfacciaOrario.getTreni().getPercorso(idTreno);
            List<RouteInstance.TimingPointInstance> timingPoints = train.getTimingPoints();
            RouteInstance.TimingPointInstance lastTpi = null;
            int correzione=0;
            for (int iTp=0; iTp<timingPoints.size(); iTp++)
            {
                RouteInstance.TimingPointInstance tpi = timingPoints.get(iTp);
                DatiPercorsoLocalita dpl = listDpl.get(iTp);
                if (iTp==0){
                    // first point, set base at departure time
                    train.setBaseTime(dpl.oraPartenza);
                }
                else {
                    // A drop on arrival (value 1) applies the correction from this arrival on. A
                    // drop on departure (value 2) is applied further down, just before that
                    // departure is used, so this arrival stays uncorrected.
                    if (opt.isPresent() && opt.get().getKey()==iTp && opt.get().getValue()==1){
                        correzione=86400;
                    }
                    // Stretches the model run from the previous timing point so that the arrival
                    // here meets the planned arrival, passing TOL as the tolerance.
                    train.stretchBetweenTimingPointsToArrival(lastTpi, tpi, dpl.oraArrivo+correzione,TOL);
                    int arrModel=train.getArrivalTime(tpi);
                    if (Math.abs(arrModel-(dpl.oraArrivo+correzione))>60){
                        modelWarnings.add("train "+train.getTrainId()+" arr @ "+tpi.getLocationId()+" planned: "+(dpl.oraArrivo+correzione)+", model: "+arrModel);
                    }
                    if (iTp<timingPoints.size()-1 && tpi.isStop()){
                        // stop on timing point
                        if (opt.isPresent() && opt.get().getKey()==iTp && opt.get().getValue()==2){
                            correzione=86400;
                        }
                        // The stop is planned departure minus model arrival, but never below the
                        // minimum. Arrival 36000, planned departure 36180 and minimum 60 give 180.
                        // A planned departure of 36030 gives 60, which makes the model leave later
                        // than planned.
                        int stopModel = Math.max( dpl.oraPartenza + correzione - arrModel,dpl.tempoDiSostaMinimo);
                        try {
                            tpi.getLocationTiming().setStopTime(stopModel);
                            tpi.getLocationTiming().setMinimumStopTime(dpl.tempoDiSostaMinimo);
                        }
                        catch (MicroAggrModelException e){
                            throw new UIC406Exception(e.getMessage());
                        }
                        
                        if (Math.abs(train.getDepartureTime(tpi) - (dpl.oraPartenza+correzione))>60){
                            modelWarnings.add("train "+train.getTrainId()+" dep @ "+tpi.getLocationId()+" planned: "+(dpl.oraPartenza+correzione)+", model: "+train.getDepartureTime(tpi));
                        }
                    }
                }
                // lastTpi carries this point forward as the start of the next stretch.
                lastTpi=tpi;
            }
        }

    }

   /**
    * Returns the locality id of the first route point, after the first point, whose arc is on a
    * different line from the previous point's arc and whose locality type isFermata or isOther.
    * Returns null when there is none. scriviTrainFiles refuses trains that have such a point.
    */
   private Integer getCambiLineainHaltOService(IDTreno idTreno) 
    {
        DatiPercorsoLocalita dplPrec=null;
        for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno))
        {
            if (dplPrec != null && dpl.datiPercorsoArco != null &&
                 (mapLocalita.get(dpl.idLocalita).getTipo().isFermata() || mapLocalita.get(dpl.idLocalita).getTipo().isOther()) &&
                 !Objects.equals(mapArchi.get(dplPrec.datiPercorsoArco.idArco).idLinea, mapArchi.get(dpl.datiPercorsoArco.idArco).idLinea)  )
            {
                return dpl.idLocalita;
            }
            dplPrec=dpl;
        }
        return null;
    }

    /**
     * Copies each Tratta's capacity consumption onto its arcs and folds it into the group's
     * RisultatoArco. On double track, the straight result goes to the straight arcs and AB, and
     * the reverse result to the reverse arcs and BA, each only when that side of the group holds
     * the Tratta. On single track, the one straight result goes to all arcs and to both sides. The
     * group keeps the smaller of its current value and the new one. A Tratta without a
     * RisultatoArco is skipped entirely.
     */
    private Map<IDatiArco, Double> mappaCapacityConsumption(Collection<RisultatiCompressioneTratta> setRisultati)
    {
        Map<IDatiArco, Double> mapCapCons = new HashMap<>();

        for (RisultatiCompressioneTratta it : setRisultati)
        {

            RisultatoArco rArco = mapTrattaToRisultatoArco.get(it.getTratta());
            if (rArco == null) continue;

            double capacita = 0;

            if (it.getTratta().isDoppioBinario())
            {
                if (rArco.doesRaggruppamentoABContainTratta(it.getTratta()))
                {
                    capacita = it.getResultsDritti().getCapacityConsumption();
                    rArco.capacityConsumptionAB = Math.min(capacita, rArco.capacityConsumptionAB);
                    for (IDatiArco arco : it.getTratta().getArchiDritti())
                    {
                        mapCapCons.put(arco, capacita);
                    }
                }
                if (rArco.doesRaggruppamentoBAContainTratta(it.getTratta()))
                {
                    capacita = it.getResultsInversi().getCapacityConsumption();
                    rArco.capacityConsumptionBA = Math.min(capacita, rArco.capacityConsumptionBA);
                    for (IDatiArco arco : it.getTratta().getArchiInversi())
                    {
                        mapCapCons.put(arco, capacita);
                    }
                }
            }
            else
            {
                capacita = it.getResultsDritti().getCapacityConsumption();
                rArco.capacityConsumptionAB = Math.min(capacita, rArco.capacityConsumptionAB);
                rArco.capacityConsumptionBA = Math.min(capacita, rArco.capacityConsumptionBA);
                for (IDatiArco arco : it.getTratta().getArchiDritti())
                {
                    mapCapCons.put(arco, capacita);
                }
                for (IDatiArco arco : it.getTratta().getArchiInversi())
                {
                    mapCapCons.put(arco, capacita);
                }
            }
        }
        return mapCapCons;
    }

    /**
     * Follows the same scheme as mappaCapacityConsumption, applied to the occupancy time rate,
     * with the same minimum rule for the group values.
     */
    private Map<IDatiArco, Double> mappaOccRate(Collection<RisultatiCompressioneTratta> setRisultati)
    {

        Map<IDatiArco, Double> risultato = new HashMap<>();
        for (RisultatiCompressioneTratta it : setRisultati)
        {
            RisultatoArco rArco = mapTrattaToRisultatoArco.get(it.getTratta());
            if (rArco == null) continue;
            double occRate = 0;

            if (it.getTratta().isDoppioBinario())
            {
                if (rArco.doesRaggruppamentoABContainTratta(it.getTratta()))
                {
                    occRate = it.getResultsDritti().getOccupancyTimeRate();
                    rArco.occRateAB = Math.min(occRate, rArco.occRateAB);
                    for (IDatiArco arco : it.getTratta().getArchiDritti())
                    {
                        risultato.put(arco, occRate);
                    }
                }

                if (rArco.doesRaggruppamentoBAContainTratta(it.getTratta()))
                {
                    occRate = it.getResultsInversi().getOccupancyTimeRate();
                    rArco.occRateBA = Math.min(occRate, rArco.occRateBA);
                    for (IDatiArco arco : it.getTratta().getArchiInversi())
                    {
                        risultato.put(arco, occRate);
                    }
                }
            }
            else
            {
                occRate = it.getResultsDritti().getOccupancyTimeRate();
                rArco.occRateAB = Math.min(occRate, rArco.occRateAB);
                rArco.occRateBA = Math.min(occRate, rArco.occRateBA);
                for (IDatiArco arco : it.getTratta().getArchiDritti())
                {
                    risultato.put(arco, occRate);
                }
                for (IDatiArco arco : it.getTratta().getArchiInversi())
                {
                    risultato.put(arco, occRate);
                }
            }
        }
        return risultato;

    }

    /**
     * calcolaTreniPerArco supplies the per-arc counts and needs nomeTrenoModelloToIDTreno to be
     * filled. Every counted arc is copied to the result, even when the Tratta has no
     * RisultatoArco. The group totals take the largest count, not the smallest: on double track,
     * the maximum over all arcs goes to each side that holds the Tratta; on single track, the
     * straight-arc maximum goes to AB and the reverse-arc maximum to BA. For example, counts of 4,
     * 7 and 5 give 7.
     */
    private Map<IDatiArco, Integer> mappaNoTreniPerArco(Collection<RisultatiCompressioneTratta> setRisultati)
    {

        Map<IDatiArco, Integer> risultato = new HashMap<>();
         for (RisultatiCompressioneTratta it : setRisultati)
        {
            Tratta tratta = it.getTratta();
            RisultatoArco rArco = mapTrattaToRisultatoArco.get(tratta);

            Map<IDatiArco, Integer> mapTreniPerArco = it.calcolaTreniPerArco(interfacciaOrario,mapArchi, nomeTrenoModelloToIDTreno);

            if (it.getTratta().isDoppioBinario())
            {
                int treniPerArco = 0;
                for (Map.Entry<IDatiArco, Integer> e : mapTreniPerArco.entrySet())
                {
                    risultato.put(e.getKey(), e.getValue());
                    treniPerArco = Math.max(treniPerArco, e.getValue());
                }

                if (rArco != null)
                {
                    if (rArco.doesRaggruppamentoABContainTratta(tratta))
                    {
                        rArco.numeroTreniAB = Math.max(rArco.numeroTreniAB, treniPerArco);
                    }
                    if (rArco.doesRaggruppamentoBAContainTratta(tratta))
                    {
                        rArco.numeroTreniBA = Math.max(rArco.numeroTreniBA, treniPerArco);
                    }
                }
            }
            else
            {
                int treniPerArcoDiretto = 0;
                int treniPerArcoInverso = 0;
                for (Map.Entry<IDatiArco, Integer> e : mapTreniPerArco.entrySet())
                {
                    risultato.put(e.getKey(), e.getValue());
                    if (it.getTratta().getArchiDritti().contains(e.getKey()))
                    {
                        treniPerArcoDiretto = Math.max(treniPerArcoDiretto, e.getValue());
                    }
                    if (it.getTratta().getArchiInversi().contains(e.getKey()))
                    {
                        treniPerArcoInverso = Math.max(treniPerArcoInverso, e.getValue());
                    }
                }
                if (rArco != null)
                {
                    if (rArco.doesRaggruppamentoABContainTratta(tratta))
                    {
                        rArco.numeroTreniAB = Math.max(rArco.numeroTreniAB, treniPerArcoDiretto);
                    }
                    if (rArco.doesRaggruppamentoBAContainTratta(tratta))
                    {
                        rArco.numeroTreniBA = Math.max(rArco.numeroTreniBA, treniPerArcoInverso);
                    }
                }
            }
        }
        return risultato;
    }

    /**
     * An arc shared by several Tratta ends up mapped to the last of them in tratte order. A null
     * tratte gives an empty map.
     */
    private Map<IDatiArco, Tratta> mappaArcoToTratta(){
        Map<IDatiArco, Tratta> map = new HashMap<>();
        if (tratte!=null)
        {
            for(Tratta a : tratte)
            {
                for (IDatiArco idA :a.getArchiDritti())
                {
                    map.put(idA, a);
                }
                for (IDatiArco idA :a.getArchiInversi())
                {
                    map.put(idA, a);
                }
            }
        }
        return map;
    }

    /**
     * Loads saved XML results instead of calculating, on the caller's thread. The Tratta come from
     * the saved results, and the groups passed in must match them or
     * calcolaMappaTrattaRisultatoArco fails. On a UIC406Exception, the method shows the message
     * and returns, leaving only the fields set so far changed.
     */
    void caricaRisultatiXML(Collection<Raggruppamento> raggruppamenti, String fileName,ParserLog log)
    {
        plannedModel=null;
        simulatedModel=null;

        RisultatiUIC406XmlImportExport.ResultsBundle resultsBundle;
        try
        {
            this.raggruppamenti=raggruppamenti;
            resultsBundle = RisultatiUIC406XmlImportExport
                .fromXml(
                    fileName,
                    mapArchi, 
                    mapLocalita,
                    mapLinee
                );
            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(5);
            }
            risultatiCompressione=resultsBundle.getRisultatiCompressioneTratte(
                    mapArchi, 
                    mapLocalita, 
                    mapLinee
                    );
            // Collected with toSet, which keeps no order, unlike the LinkedHashSet that
            // generaTratte builds.
            tratte=risultatiCompressione.stream().map(RisultatiCompressioneTratta::getTratta).collect(Collectors.toSet());
            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(10);
            }
            mapTrattaToRisultatoArco=calcolaMappaTrattaRisultatoArco(raggruppamenti, tratte);
            uic406Configuration=resultsBundle.getConfiguration();
        }
        catch (UIC406Exception ex){
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
            return;
        }

        mapArcoToTratta=mappaArcoToTratta();
        // The time window and the peak flag come from the file and replace any earlier values.
        timeInterval=resultsBundle.getTimeInterval();
        peakHour=resultsBundle.isPeakHour();

        if (jDialogCaricamento != null)
        {
            jDialogCaricamento.setProgresso(80);
        }

        mapArcoToOccRate = mappaOccRate(risultatiCompressione);

        if (jDialogCaricamento != null)
        {
            jDialogCaricamento.setProgresso(90);
        }

        mapArcoToCapacityConsumption = mappaCapacityConsumption(risultatiCompressione);

        if (jDialogCaricamento != null)
        {
            jDialogCaricamento.setProgresso(95);
        }

        // The saved train ids are number@yyyy-MM-dd, as the calculation names them; the number
        // gives back the IDTreno.
        nomeTrenoModelloToIDTreno = new HashMap<>();
        for (RisultatiCompressioneTratta it : risultatiCompressione)
        {
            for (LineSectionResults res : Arrays.asList(it.getResultsDritti(), it.getResultsInversi()))
            {
                if (res != null)
                {
                    for (String trainId : res.getTrainIds())
                    {
                        nomeTrenoModelloToIDTreno.put(trainId, interfacciaOrario.getTreni().getIDTrenoDaNumero(trainId.split("@")[0]));
                    }
                }
            }
        }

        // This call must follow the loop above, because counting trains per arc maps the model ids
        // through nomeTrenoModelloToIDTreno.
        mapArcoToTreni = mappaNoTreniPerArco(risultatiCompressione);
    }

    /**
     * Loads results from the semicolon-separated text that scriviRisultati writes. It rebuilds the
     * Tratta from the groups. Then, for each valid row, it finds the arcs between the named
     * stations along the named line, writes the row's AB values to the forward arcs and its BA
     * values to the backward arcs, and sets the totals of the matching groups. Rows that fail a
     * check are logged and skipped. Any other exception is printed and ends the reading, keeping
     * the rows already applied.
     */
    void caricaRisultati(Collection<Raggruppamento> raggruppamenti, File inputFile,ParserLog log)
    {

        boolean globalParametersInitialized=false;

        try
        {
            this.raggruppamenti=raggruppamenti;

            mapArcoToCapacityConsumption = new HashMap<>();
            mapArcoToTreni = new HashMap<>();
            mapArcoToOccRate = new HashMap<>();

            mapTrattaToRisultatoArco = new HashMap<>();
            HashSet<IDTreno> treniAttivi = new LinkedHashSet<>();

            // This list of trains is built with timeInterval as it is before the file is read.
            // Unlike getTreniAttivi, it matches groups by arc id and scans every route point.
            for (IDTreno idTreno : interfacciaOrario.getViste().elencaTreniConPeriodicita(timeInterval))
            {
                if (interfacciaOrario.getTreni().isTrenoAttivo(idTreno) && interfacciaOrario.getRotabili().isCollezioneAttiva(interfacciaOrario.getTreni().getCollezioneTreno(idTreno)))
                {
                    LinkedList<DatiPercorsoLocalita> ldpl = interfacciaOrario.getTreni().getPercorso(idTreno);
                    boolean consideraTreno = false;
                    for (DatiPercorsoLocalita dpl : ldpl)
                    {
                        if (dpl.datiPercorsoArco != null){
                            for (Raggruppamento r:raggruppamenti){
                                if (r.contieneArco(dpl.datiPercorsoArco.idArco)){
                                    consideraTreno=true;
                                }
                            }
                        }
                    }
                    if (consideraTreno){
                        treniAttivi.add(idTreno);
                    }
                }
            }

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(5);
            }

            // generaTratte also rebuilds mapTrattaToRisultatoArco for these groups, which
            // getRisultatiArco searches further down.
            generaTratte();

            if (jDialogCaricamento != null)
            {
                jDialogCaricamento.setProgresso(10);
            }

            mapArcoToTratta=mappaArcoToTratta();
        }
        catch (UIC406Exception ex)
        {
            TrenoOptionPane.showMessageDialog(null, ex.getMessage(), "", 2);
            return;
        }

        try (BufferedReader br=new BufferedReader(new FileReader(inputFile));)
        {
            // Skips the header line.
            br.readLine();
            String line;
            while ((line = br.readLine()) != null)
            {
                // Fields are read by fixed index, in the same order as the header that
                // scriviRisultati writes.
                String[] splitStr = line.split(";");

                // Each row must split into exactly 15 or 17 fields on ';'. Field 3 (track type) and
                // fields 14 and 15 of a 17-field row are never read. The last field is trimmed into
                // scenarioName but not used again.
                if (splitStr.length != 17 && splitStr.length != 15)
                {
                    writeLog(log,"Wrong number of elements (found " + splitStr.length + ", expecting 15 or 17), skipping row: "+line);
                    continue;
                }

                // controllo valore prima stazione formato stringa
                Optional<DatiLocalita> optLocalitaFrom = mapLocalita.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice), splitStr[0])).findFirst();
                if (!optLocalitaFrom.isPresent())
                {
                    writeLog(log,"From station name "+splitStr[0]+" not found, skipping row: "+line);
                    continue;
                }

                // controllo valore seconda stazione formato stringa
                Optional<DatiLocalita> optLocalitaTo = mapLocalita.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice), splitStr[1])).findFirst();
                if (!optLocalitaTo.isPresent())
                {
                    writeLog(log,"To station name "+splitStr[1]+" not found, skipping row: "+line);
                    continue;
                }

                // controllo valore linea formato stringa
                Optional<DatiLinea> optLinea = mapLinee.values().stream().filter(dl -> Objects.equals(dl.getDescrizione(tipoCodice), splitStr[2])).findFirst();
                if (!optLinea.isPresent())
                {
                    writeLog(log,"Line name "+splitStr[2]+" not found, skipping row: "+line);
                    continue;
                }

                // controllo formato intero
                Optional<Integer> trainAB = parseInt(splitStr[4]);
                if (trainAB == null)
                {
                    writeLog(log,"Cannot parse TrainAB value "+splitStr[4]+" to integer, skipping row: "+line);
                    continue;
                }

                // controllo formato decimale
                Optional<Double> occTimeRateAB = parseDouble(splitStr[5]);
                if (occTimeRateAB == null)
                {
                    writeLog(log,"Cannot parse occTimeRateAB value "+splitStr[5]+" to double, skipping row: "+line);
                    continue;
                }

                // controllo formato decimale
                Optional<Double> capConsAB = parseDouble(splitStr[6]);
                if (capConsAB == null)
                {
                    writeLog(log,"Cannot parse capConsAB value "+splitStr[6]+" to double, skipping row: "+line);
                    continue;
                }

                // controllo formato intero
                Optional<Integer> trainBA = parseInt(splitStr[7]);
                if (trainBA == null)
                {
                    writeLog(log,"Cannot parse TrainBA value "+splitStr[7]+" to integer, skipping row: "+line);
                    continue;
                }

                // controllo formato decimale
                Optional<Double> occTimeRateBA = parseDouble(splitStr[8]);
                if (occTimeRateBA == null)
                {
                    writeLog(log,"Cannot parse occTimeRateBA value "+splitStr[8]+" to double, skipping row: "+line);
                    continue;
                }

                // controllo formato decimale
                Optional<Double> capConsBA = parseDouble(splitStr[9]);
                if (capConsBA == null)
                {
                    writeLog(log,"Cannot parse capConsBA value "+splitStr[9]+" to double, skipping row: "+line);
                    continue;
                }

                // controllo formato data
                Date date = parseDate(splitStr[10]);
                if (date == null)
                {
                    writeLog(log,"Cannot parse date " + splitStr[10] + ", skipping row: "+line);
                    continue;
                }

                // controllo formato intero
                Optional<Integer> beginHour = parseInt(splitStr[11]);
                if (beginHour == null)
                {
                    writeLog(log,"Cannot parse Begin Hour value "+splitStr[11]+" to integer, skipping row: "+line);
                    continue;
                }

                // controllo formato intero
                Optional<Integer> timespan = parseInt(splitStr[12]);
                if (timespan == null)
                {
                    writeLog(log,"Cannot parse Timespan value "+splitStr[12]+" to integer, skipping row: "+line);
                    continue;
                }

                // controllo formato decimale
                Optional<Double> additionalTimeRate = parseDouble(splitStr[13]);
                if (additionalTimeRate == null)
                {
                    writeLog(log,"Cannot parse additiona time rate value "+splitStr[13]+" to double, skipping row: "+line);
                    continue;
                }

                // controllo formato stringa
                String scenarioName = splitStr[splitStr.length-1].trim();

                // Only the first valid row sets timeInterval. The date, begin hour and timespan of
                // later rows are not compared with it.
                if (!globalParametersInitialized)
                {
                    // ipotizzo che i parametri globali siano consistenti per tutto il file
                    timeInterval = trenoBase.datiScenario.timeIntervalForDateAndHours(date,beginHour.get(), timespan.get());
                    globalParametersInitialized=true;
                }

                // Returns null when either station is not an end of a forward arc of the line, or
                // when the two stations give the same position.
                Pair<List<IDatiArco>, List<IDatiArco>> archiDirettiInversiTratta = retrieveArchiDirettiInversiTratta(optLocalitaFrom.get().idLocalita, optLocalitaTo.get().idLocalita, optLinea.get().getID());
                if (archiDirettiInversiTratta == null)
                {
                    writeLog(log,"Cannot find a path from " + optLocalitaFrom.get().getDescrizione(tipoCodice) + " to " + optLocalitaTo.get().getDescrizione(tipoCodice) +
                        " along line " + optLinea.get().getDescrizione(tipoCodice) + ", skipping row: "+line);
                    continue;
                }

                // An absent ("-") rate or consumption leaves the arc's earlier value in place.
                // Train counts have no such check.
                for (IDatiArco arco : archiDirettiInversiTratta.getKey())
                {
                    if (capConsAB.isPresent()){
                        mapArcoToCapacityConsumption.put(arco, capConsAB.get());
                    }
                    if (occTimeRateAB.isPresent()){
                        mapArcoToOccRate.put(arco, occTimeRateAB.get());
                    }
                    mapArcoToTreni.put(arco, trainAB.get());
                }
                for (IDatiArco arco : archiDirettiInversiTratta.getValue())
                {
                    if (capConsBA.isPresent()){
                        mapArcoToCapacityConsumption.put(arco, capConsBA.get());
                    }
                    if (occTimeRateBA.isPresent()){
                        mapArcoToOccRate.put(arco, occTimeRateBA.get());
                    }
                    mapArcoToTreni.put(arco, trainBA.get());
                }

                // This Tratta, built from the row, is used only to find matching group results and
                // is not added to tratte.
                Tratta a = new Tratta(interfacciaOrario,optLocalitaFrom.get(), optLocalitaTo.get(), archiDirettiInversiTratta.getKey(), archiDirettiInversiTratta.getValue());

                // getRisultatiArco picks every group result whose Tratta arcs all lie within this
                // row's arcs. A row that covers no whole Tratta only reaches the per-arc maps.
                List<RisultatoArco> risultatiArco = getRisultatiArco(a);
                if (risultatiArco.isEmpty())
                {
                    System.err.println("Cannot apply results to infra for section " + a);
                    risultatiArco = getRisultatiArco(a);
                }
                else
                {
                    for (RisultatoArco ra : getRisultatiArco(a))
                    {
                        ra.numeroTreniAB = trainAB.get();
                        ra.numeroTreniBA = trainBA.get();
                        if (capConsAB.isPresent())
                        {
                            ra.capacityConsumptionAB = capConsAB.get();
                        }
                        if (occTimeRateAB.isPresent())
                        {
                            ra.occRateAB = occTimeRateAB.get();
                        }
                        if (capConsBA.isPresent())
                        {
                            ra.capacityConsumptionBA = capConsBA.get();
                        }
                        if (occTimeRateBA.isPresent())
                        {
                            ra.occRateBA = occTimeRateBA.get();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A candidate matches when it has at least one arc and its straight and reverse arcs are each
     * contained in a's straight and reverse arcs, side for side. So a row read in the opposite
     * direction of a Tratta does not match it.
     */
    private List<RisultatoArco> getRisultatiArco(Tratta a)
    {
        List<RisultatoArco> risultatiArco = new ArrayList<>();
        for (Tratta trattaCandidata : mapTrattaToRisultatoArco.keySet())
        {
            if ((trattaCandidata.getArchiDritti().isEmpty() && trattaCandidata.getArchiInversi().isEmpty()) ||
                    !isCollectionAContainedInCollectionB(trattaCandidata.getArchiDritti(), a.getArchiDritti()) ||
                    !isCollectionAContainedInCollectionB(trattaCandidata.getArchiInversi(), a.getArchiInversi()))
            {
                continue;
            }
            risultatiArco.add(mapTrattaToRisultatoArco.get(trattaCandidata));
        }
        return risultatiArco;
    }



    /**
     *
     * @return the results of infrastructure section calculation
     */
    public Collection<RisultatiCompressioneTratta> getRisultatiCompressione()
    {
        return risultatiCompressione;
    }

    /**
     * Returns true for an empty collectionA.
     */
    private boolean isCollectionAContainedInCollectionB(Collection<IDatiArco> collectionA, Collection<IDatiArco> collectionB)
    {
        for (IDatiArco val : collectionA)
        {
            if (!collectionB.contains(val))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Logging is skipped when no log is given.
     */
    private void writeLog(ParserLog log,String str){
        if (log!=null){
            log.addEvent(str);
        }
    }

    /**
     * Has three outcomes: a value; empty for a lone "-" after trimming; or null for anything else
     * that Integer.parseInt rejects, including an empty field. Callers test for null before they
     * use the Optional.
     */
    private Optional<Integer> parseInt(String str){
        if (str.trim().equals("-")){
            return Optional.empty();
        }
        try
        {
            return  Optional.of(Integer.parseInt(str.trim()));
        }
        catch (NumberFormatException nfe)
        {
            return null;
        }
    }

    /**
     * Parses with the shared yyyy-MM-dd format and returns null on any failure. SimpleDateFormat
     * is lenient by default, so out-of-range parts such as month 13 roll over instead of failing.
     */
    private Date parseDate(String str){
        try
        {
            return  sdf.parse(str.trim());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Uses the same three outcomes as parseInt, with Double.parseDouble deciding what counts as a
     * number.
     */
    private Optional<Double> parseDouble(String str){
        if (str.trim().equals("-")){
            return Optional.empty();
        }
        try
        {
            return Optional.of(Double.parseDouble(str.trim()));
        }
        catch (NumberFormatException nfe)
        {
            return null;
        }
    }


    /**
     * Finds the arcs of line idLinea between two localities. DN arcs are indexed by progressivo. A
     * locality's position is the progressivo of a DN arc that starts there, or that value plus one
     * for a DN arc that ends there, whichever is found first. Walking forward uses DN arcs as
     * direct and the IN arcs with the same progressivo as inverse; walking backward swaps them.
     * Example: with DN arcs 3 A→B, 4 B→C and 5 C→D, A is at 3 and D at 6, so A to D takes 3, 4, 5,
     * and D to A takes 5, 4, 3 with the IN arcs as direct.
     */
    private Pair<List<IDatiArco>,List<IDatiArco>> retrieveArchiDirettiInversiTratta(int idLocalitaFrom, int idLocalitaTo,int idLinea)
    {

        TreeMap<Integer, IDatiArco> archiDirettiLinea = new TreeMap<>();

        TreeMap<Integer, IDatiArco> archiInversiLinea = new TreeMap<>();
        Integer progressivaLocalitaFrom = null;
        Integer progressivaLocalitaTo = null;
        for (DatiArco da : mapArchi.values())
        {
            if (idLinea == da.idLinea)
            {
                if (da.usoArco == IDatiArco.UsoArco.DN)
                {
                    archiDirettiLinea.put(da.progressivo, da);
                    if (progressivaLocalitaFrom == null)
                    {
                        if (da.idLocalitaProvenienza == idLocalitaFrom)
                        {
                            progressivaLocalitaFrom = da.progressivo;
                        }
                        else if (da.idLocalitaDestinazione == idLocalitaFrom)
                        {
                            progressivaLocalitaFrom = da.progressivo + 1;
                        }
                    }
                    if (progressivaLocalitaTo == null)
                    {
                        if (da.idLocalitaProvenienza == idLocalitaTo)
                        {
                            progressivaLocalitaTo = da.progressivo;
                        }
                        else if (da.idLocalitaDestinazione == idLocalitaTo)
                        {
                            progressivaLocalitaTo = da.progressivo + 1;
                        }
                    }
                }
                else if (da.usoArco == IDatiArco.UsoArco.IN)
                {
                    archiInversiLinea.put(da.progressivo, da);
                }
            }
        }

        if (progressivaLocalitaFrom == null || progressivaLocalitaTo == null)
        {
            return null;
        }

        List<IDatiArco> archiDiretti;
        List<IDatiArco> archiInversi;
        archiDiretti = new ArrayList<>();
        archiInversi = new ArrayList<>();
        if (progressivaLocalitaFrom < progressivaLocalitaTo)
        {
            for (int prog = progressivaLocalitaFrom; prog < progressivaLocalitaTo; prog++)
            {
                archiDiretti.add(archiDirettiLinea.get(prog));
                archiInversi.add(archiInversiLinea.get(prog));
            }
        }
        else
        {
            for (int prog = progressivaLocalitaFrom - 1; prog >= progressivaLocalitaTo; prog--)
            {
                archiDiretti.add(archiInversiLinea.get(prog));
                archiInversi.add(archiDirettiLinea.get(prog));
            }
        }

        // Equal positions give empty lists, so the method returns null.
        if (archiDiretti.isEmpty() || archiInversi.isEmpty() || (archiDiretti.size() != archiInversi.size()))
        {
            return null;
        }
        return new Pair<>(archiDiretti,archiInversi);
    }

    /**
     * Returns false without writing when no compression results exist.
     */
    boolean scriviRisultatiXML(String fileName){
        if (risultatiCompressione == null)
        {
            return false;
        }
        RisultatiUIC406XmlImportExport.toXml(fileName,uic406Configuration,timeInterval,peakHour,  risultatiCompressione, tipoCodice);
        return true;
    }
    
    
    /**
     * Writes one row per group result, with values rounded to one decimal by ###.#, so 85.27
     * becomes 85.3. The rows go through a case-insensitive TreeSet, which sorts them and drops
     * repeats, such as the identical rows produced when several Tratta share one RisultatoArco.
     * Any exception is printed and the method returns false.
     */
    boolean scriviRisultati(File f)
    {
        if (mapTrattaToRisultatoArco==null || mapLinee==null)
            return false;
        try
        {
            NumberFormat doubleFormatter = new DecimalFormat("###.#");
            String track;
            TreeSet<String> ret = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (RisultatoArco rArco : mapTrattaToRisultatoArco.values()){
                String staz1 = rArco.getLocalita1().getDescrizione(tipoCodice);
                String staz2 = rArco.getLocalita2().getDescrizione(tipoCodice);
                if (staz1 == null|| staz2 == null)
                    continue;
                String nomeLinea = "-";
                // The line name stays "-" when the arc has no line id or the line's description is
                // null.
                Integer idLinea = rArco.getArcoDelRaggruppamento().getIDLinea();
                if (idLinea!=null)
                {
                    DatiLinea dl = mapLinee.get(idLinea);
                    String s = dl.getDescrizione(tipoCodice);
                    if (s!=null)
                        nomeLinea=s;
                }
                if (rArco.isDoubleTrack() )
                    track="Double track";
                else
                    track="Single track";

                StringBuilder sb= new StringBuilder();
                sb.append(staz1+";"+staz2+";"+nomeLinea+";"+track+";");
                // A direction with no trains, or with a consumption over 100000, is written as
                // 0;-;0;. The reader treats that dash as an absent rate.
                if ( (rArco.numeroTreniAB != 0) && (!(rArco.capacityConsumptionAB>100000 ))){
                    sb.append(rArco.numeroTreniAB+";"+doubleFormatter.format(rArco.occRateAB)+";"+doubleFormatter.format(rArco.capacityConsumptionAB)+";");
                }
                else {
                    sb.append("0;-;0;");
                }
                if ( (rArco.numeroTreniBA != 0) && (!(rArco.capacityConsumptionBA>100000 ))){
                    sb.append(rArco.numeroTreniBA+";"+doubleFormatter.format(rArco.occRateBA)+";"+doubleFormatter.format(rArco.capacityConsumptionBA)+";");
                }
                else {
                    sb.append("0;-;0;");
                }
                // The date is written as yyyy-MM-dd, the format the CSV reader parses. The hours
                // are whole hours from integer division of seconds by 3600.
                sb.append(sdf.format(timeInterval.getDataInizio())+";"+timeInterval.getSecondiInizio()/3600+";"+timeInterval.getSecondiDurata()/3600+";"+doubleFormatter.format( uic406Configuration.getAdditionalTimeRate())+";"+interfacciaOrario.getDatiScenario().descrizione);
                ret.add(sb.toString());
            }

            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
            // The header has 15 columns and the data rows have 15 fields as well. The import
            // accepts these rows as well as rows of 17 fields with the scenario name at index 16.
            ps.println("From;To;Line;Track type;TrainAB;OccTimeRateAB;CapConsAB;TrainsBA;OccTimeRateBA;CapConsBA;Date;Begin Hour;Timespan;addTimeRate;Scenario Name");
            for (String s:ret){
                ps.println(s);
            }
            ps.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Collects the exporter's messages through the lambda in scriviTrainFiles.
     * generatePlannedModel fails the calculation when any entry is present.
     */
    void messageSink(String s){
        trenissimoMessageSink.add(s);

    }

    /**
     * Gathers the Tds of each Tratta's arcs through the model's UUID index, and arcs unknown to
     * the model add none. Double track yields the list [straight, reverse], and single track
     * yields one section built from the straight arcs only. comprimiTratte relies on this order.
     */
    private Map<Tratta, List<LineSection>> mappaTratteToLineSections(MAModel maModel)
    {
        Map<String, Set<Tds>> mappaArchiToTds = maModel.getInfrastructure().mapTdssToEdgeUUIDs();
        Map<Tratta, List<LineSection>> theMap = new HashMap<>();
        for (Tratta tratta:tratte){
            if (tratta.isDoppioBinario()){
                Set<Tds> tdsDritte = new HashSet<>();
                for (IDatiArco iDatiArco:tratta.getArchiDritti()){
                    tdsDritte.addAll(mappaArchiToTds.getOrDefault(iDatiArco.getUUID(), Collections.EMPTY_SET));
                }
                Set<Tds> tdsInverse = new HashSet<>();
                for (IDatiArco iDatiArco:tratta.getArchiInversi()){
                    tdsInverse.addAll(mappaArchiToTds.getOrDefault(iDatiArco.getUUID(), Collections.EMPTY_SET));
                }
                theMap.put(tratta, Arrays.asList( LineSection.from(tdsDritte),LineSection.from(tdsInverse)) );
            }
            else {
                Set<Tds> tdsDritte = new HashSet<>();
                for (IDatiArco iDatiArco:tratta.getArchiDritti()){
                    tdsDritte.addAll(mappaArchiToTds.getOrDefault(iDatiArco.getUUID(), Collections.EMPTY_SET));
                }
                theMap.put(tratta, Arrays.asList( LineSection.from(tdsDritte)) );
            }
        }
        return theMap;
    }

    public TimeInterval getTimeInterval()
    {
        return timeInterval;
    }

    public UIC406Configuration getUic406Configuration(){
        return uic406Configuration;
    }

    public boolean isPeakHour()
    {
        return peakHour;
    }

    /**
     * Disposes the open viewer and clears the field, and does nothing when no viewer is open.
     */
    void closeCompressionViewer(){
        if (Objects.nonNull(compressionViewer)){
            compressionViewer.dispose();
            compressionViewer=null;
        }
    }

    /**
     * Opens a new viewer over a copy of the results, the planned model, and the configuration's
     * compression start and end. risultatiCompressione and uic406Configuration must both be set.
     */
    void issueCompressionViewer() {
        closeCompressionViewer();
        compressionViewer = new CompressionViewer(new ArrayList<>(risultatiCompressione), plannedModel, tipoCodice, new CompressionBoundsRenderer(uic406Configuration.getCompressionStart(),uic406Configuration.getCompressionEnd()) );
        compressionViewer.setVisible(true);
    }

    CompressionViewer getCompressionViewer(){
        return compressionViewer;
    }
}
