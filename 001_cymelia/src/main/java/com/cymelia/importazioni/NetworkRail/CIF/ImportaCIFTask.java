/*
 * Imports a CIF timetable file into the timetable behind InterfacciaOrario. The file is read as
 * gzip or plain US-ASCII text made of fixed 80-character records. The constructor builds lookup
 * maps from the current infrastructure, categories and compositions. parse then reads every
 * record, maps TIPLOCs to locations from TI/TA records, gathers schedules (BS, BX, LO/LI/LT, CR)
 * and associations (AA), saves edited location codes, and imports the schedules sorted by STP
 * indicator. Each schedule creates a train, merges into a similar one, clears days, or is skipped,
 * while caches keyed by schedule, UID and headcode stay in step; associations become connections
 * before the final save.
 */
package com.cymelia.importazioni.NetworkRail.CIF;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.worker.ProgressUpdater;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.DatiPercorsoCIF;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordAA;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordBS;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordBX;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordCR;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordHD;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordL;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordLI;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordLO;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordLT;
import com.cymelia.importazioni.NetworkRail.CIF.CIFRecords.RecordTI;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza.Stato;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.collections4.comparators.FixedOrderComparator;

/**
 * Holds two kinds of state: lookup maps filled once in the constructor, and caches that parse
 * clears, seeds from existing trains and keeps updated as trains are created, merged or deleted
 * during the same run.
 */
public class ImportaCIFTask {

    protected final ResourceBundle testi;
    protected final InterfacciaOrario interfacciaOrario;
    protected final ImportaCIFParametri parametri;
    protected final DatiScenario datiScenario;
    protected final UtilitaModificaPercorsoTreno umpt;
    /**
     * When false, publish drops its messages, so only publishImportant reaches the event sink.
     */
    private final boolean verbose;

    protected final ProgressUpdater progressUpdater;
    /**
     * Receives each message as an Object array; publish and publishImportant pass their varargs
     * straight through as that array.
     */
    protected final Consumer<Object[]> eventSink;

    /**
     * Outgoing arcs grouped by source location id, built in the constructor; getIDLineaUscente
     * searches this set when it matches a CIF line code to a line.
     */
    private final SetMultimap<Integer, DatiArco> mapLocalitaArchiUscenti = HashMultimap.create();
    /**
     * Train categories keyed by their description under the configured category code type; BS
     * records look up their category field here, and unknown keys make importaTreno return ERRORE.
     */
    private final Map<String, IDatiCategoriaTreno> categorie = new HashMap<>();
    private final Map<Integer, DatiLocalita> mapLocalita = new HashMap<>();
    private final Map<Integer, DatiArco> mapArchi = new HashMap<>();
    /**
     * Compositions keyed by description, which for CIF is power type followed by timing load;
     * checkComposizione adds entries when the file names a composition not yet known.
     */
    private final Map<String, IDatiComposizione> mapNomiComposizioni = new HashMap<>();
    /**
     * For every location id touching any arc, the arcs of that location that belong to a line,
     * keyed by arc id; arcs without a line only create the empty entry for their endpoints.
     */
    private final Map<Integer, Map<Integer, DatiArco>> mapLocalitaArchiLinea = new HashMap<>();
    private final Map<Integer, DatiLinea> mapLinee = new HashMap<>();
    /**
     * Collection id keyed by collection description, read once from the rolling stock data.
     */
    private final Map<String, Integer> mapCollezioni = new HashMap<>();
    /**
     * Location id keyed by its description under the location code type; TI records match their
     * chosen description here, and addConnection looks up AA locations in the same map.
     */
    private final Map<String, Integer> mapDescrizioneLocalitaIdLocalita = new HashMap<>();
    /**
     * Schedule key (UID, STP indicator and run-from date joined by "_") to the train holding it,
     * seeded in parse from the names of existing trains.
     */
    private final Map<String, IDTreno> scheduleToIDTreno = new HashMap<>();
    /**
     * Trains per UID, taken as the first six characters of a schedule key; one UID can map to
     * several trains when its schedules were not merged.
     */
    private final Map<String, HashSet<IDTreno>> uidToIDTreno = new HashMap<>();
    /**
     * Trains per first eight characters of the train number: headcode, "_", two origin characters
     * and the call code, e.g. "1A23_87B".
     */
    private final Map<String, HashSet<IDTreno>> headcodeAndOriginToIDTreno = new HashMap<>();
    /**
     * TI records by TIPLOC, kept for descriptions in messages and for the origin characters of
     * train numbers.
     */
    private final Map<String, RecordTI> mapTiplocRecordTI = new HashMap<>();
    /**
     * TIPLOC to location id, filled from TI/TA records; location records whose TIPLOC is missing
     * here are left out of the route.
     */
    private final Map<String, Integer> mapTiplocIdLocalita = new HashMap<>();
    /**
     * Locations whose code descriptions changed while reading TI records;
     * salvaModificheInfrastruttura saves them together once the whole file has been read.
     */
    private final Set<DatiLocalita> localitaModificate = new HashSet<>();

    /**
     * Parses the six-digit user extract start and end dates of the HD header.
     */
    private static final DateFormat DDMMYY = new SimpleDateFormat("ddMMyy");

    /**
     * Parses the six-digit run-from and run-to dates of BS and AA records.
     */
    private static final DateFormat YYMMDD = new SimpleDateFormat("yyMMdd");

    private static final MyTimeFormat HHSS = new MyTimeFormat("HHmm");

    private static final DateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

    private static final MyTimeFormat HHMM = new MyTimeFormat("HH:mm");

    /**
     * Builds every lookup map once from the timetable state at construction; the verbose flag and
     * the category and location code types all come from parametri.
     */
    public ImportaCIFTask(ImportaCIFParametri parametri, DatiScenario datiScenario, InterfacciaOrario interfacciaOrario,
            ProgressUpdater progressUpdater, Consumer<Object[]> eventSink) {
        this.parametri = parametri;
        this.testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.CIF.testi", TrenoMain.lingua);
        this.interfacciaOrario = interfacciaOrario;
        this.umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
        this.datiScenario = datiScenario;
        this.progressUpdater = progressUpdater;
        this.eventSink = eventSink;
        this.verbose = parametri.isVerboseLog();

        // Groups arcs by source location so the outgoing-line search only looks at arcs leaving a
        // given location.
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            mapLocalitaArchiUscenti.put(da.idLocalitaProvenienza, da);
        }

        IDatiTipoCodice tipoCodiceCategoria = parametri.getTipoCodiceCategoria();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String descrizioneCategoria = dct.getDescrizione(tipoCodiceCategoria);
            if (descrizioneCategoria == null) {
                // no description for this code type: the category is skipped
                continue;
            }
            // The literal description "<empty>" stands for a blank category field, so it is stored
            // under the empty key that a blank BS category produces.
            if (descrizioneCategoria.equals("<empty>")) {
                categorie.put("", dct);
                continue;
            }
            categorie.put(dct.getDescrizione(tipoCodiceCategoria), dct);
        }

        mapLocalita.putAll(interfacciaOrario.getInfrastruttura().mapLocalita());
        mapArchi.putAll(interfacciaOrario.getInfrastruttura().mapArchi());
        mapLinee.putAll(interfacciaOrario.getInfrastruttura().mapLinee());

        // Compositions are named under the category code type too; one without a description there
        // can never be matched by name and so is not indexed.
        for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni()
                .getComposizioniOrdinatePerSeriale()) {
            String nome = dc.getDescrizione(tipoCodiceCategoria);
            if (nome != null) {
                mapNomiComposizioni.put(nome, dc);
            }
        }
        mapLocalitaArchiLinea.clear();
        // Every arc endpoint gets a map, even when empty, while only arcs that belong to a line
        // are stored in it.
        for (DatiArco da : mapArchi.values()) {
            if (!mapLocalitaArchiLinea.containsKey(da.idLocalitaProvenienza)) {
                mapLocalitaArchiLinea.put(da.idLocalitaProvenienza, new HashMap<>());
            }
            if (!mapLocalitaArchiLinea.containsKey(da.idLocalitaDestinazione)) {
                mapLocalitaArchiLinea.put(da.idLocalitaDestinazione, new HashMap<>());
            }
            if (da.idLinea != null) {
                mapLocalitaArchiLinea.get(da.idLocalitaProvenienza).put(da.idArco, da);
                mapLocalitaArchiLinea.get(da.idLocalitaDestinazione).put(da.idArco, da);
            }
        }

        IDatiTipoCodice tipoCodiceLocalita = parametri.getTipoCodiceLocalita();

        // Locations without a description under this code type cannot be matched by any TI record
        // or AA location.
        for (DatiLocalita dl : mapLocalita.values()) {
            if (dl.mappaDescrizioni.containsKey(tipoCodiceLocalita.getID())) {
                mapDescrizioneLocalitaIdLocalita.put(dl.mappaDescrizioni.get(tipoCodiceLocalita.getID()), dl.idLocalita);
            }
        }

        // Indexes collections by description so they can be found by name later.
        for (DatiCollezione datiCollezione : interfacciaOrario.getRotabili().mapCollezioni().values()) {
            mapCollezioni.put(datiCollezione.descrizione, datiCollezione.idCollezione);
        }

    }

    /**
     * Sends a message only in verbose mode, for detail that the user can turn off.
     */
    private void publish(String... data) {
        if (this.verbose) {
            eventSink.accept(data);
        }
    }

    /**
     * Sends a message whatever the verbose setting, for problems that should always reach the
     * user.
     */
    private void publishImportant(String... data) {
        eventSink.accept(data);
    }

    /**
     * Reads only the first line and parses it as the HD header; any I/O failure is wrapped in an
     * unchecked exception.
     */
    public static RecordHD parseHeader(File file) {

        try (BufferedReader reader = openReader(file)) {
            String record = reader.readLine();
            return new RecordHD(record);
        } catch (IOException ex) {
            throw new RuntimeException("Error reading CIF file header", ex);
        }

    }

    /**
     * Tries the file as gzip first: the GZIPInputStream constructor reads the gzip header and
     * throws ZipException when it is missing, and the file is then reopened as plain text. Both
     * paths decode US-ASCII.
     */
    public static BufferedReader openReader(File file) throws IOException {
        try {
            return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)),
                    StandardCharsets.US_ASCII));
        } catch (ZipException ex) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Reads the file twice: the first pass counts lines starting with "BS", one per schedule, to
     * size the progress stage; the second pass parses and imports. I/O errors in either pass
     * become an ImportaCIFException with the localized bad-format message; the returned text is
     * parse's I/M/S/E summary.
     */
    public String doImport(File file, String originalFileName) throws Exception {

        // conta quante righe BS contiene il file
        int trainsCount = 0;
        try (BufferedReader bufferedReader = openReader(file)) {
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                if (line.startsWith("BS")) {
                    trainsCount++;
                }
            }
        } catch (IOException ex) {
            throw new ImportaCIFException(testi.getString("ImportaCIF.formatoFileNonCorretto"));
        }
        try (BufferedReader bufferedReader = ImportaCIFTask.openReader(file)) {
            return parse(bufferedReader, originalFileName, trainsCount);
        } catch (IOException ex) {
            throw new ImportaCIFException(testi.getString("ImportaCIF.formatoFileNonCorretto"));
        }
    }

    /**
     * Runs the whole import in order: seed caches, read all records, save location code edits,
     * import schedules, apply associations, report UIDs running more than once a day, then save.
     * Each collected schedule adds to exactly one counter: imported for new trains, merged for
     * merges and applied cancellations, skipped, or errors.
     */
    private String parse(BufferedReader br, String originalFileName, int trainsCount) throws IOException {

        ResourceBundle testiMotoreOrario = ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua);
        uidToIDTreno.clear();
        localitaModificate.clear();

        scheduleToIDTreno.clear();
        uidToIDTreno.clear();
        headcodeAndOriginToIDTreno.clear();
        // Seeds the caches from existing single trains. Their name is expected to hold schedule
        // keys joined by ", ", each 15 characters long (six-character UID, "_", STP indicator,
        // "_", six-digit date), and their number at least 8 characters for the headcode key.
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
            if (!idTreno.isTrenoSingolo()) {
                continue;
            }
            String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
            String comment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
            // Trains not following this form stay out of the caches, so this import can neither
            // merge into them nor clear their days.
            if (comment == null || comment.isEmpty() || (numeroTreno.length() < 8) || (comment.length() < 15)) {
                System.out.println("Invalid train " + numeroTreno + " " + comment);
                continue;
            }
            addNumeroTrenoToCache(numeroTreno, idTreno);
            // Every schedule key in the name points to this train, and addScheduleToCache also
            // files the train under the key's UID prefix.
            for (String schedule : comment.split(", ")) {
                addScheduleToCache(schedule, idTreno);
            }

        }

        progressUpdater.beginStage("Parse " + originalFileName, trainsCount);

        int imported = 0, skipped = 0, merged = 0, errors = 0;

        // Records are read line by line; ultimoDatiPercorsoCif is the schedule being filled and hd
        // the latest header, attached to each schedule so its extract dates bound its days later.
        String record = br.readLine();
        long nRiga = 1L;
        DatiPercorsoCIF ultimoDatiPercorsoCif = null;
        RecordHD hd = null;
        List<RecordAA> recordsAA = new ArrayList<>();
        List<DatiPercorsoCIF> treniCIF = new ArrayList<>();
        while (record != null) {
            // Only 80-character records are parsed; any other length is reported and skipped, with
            // nRiga counting every line read for the message.
            if (record.length() == 80) {
                switch (record.substring(0, 2)) {
                    case "HD":
                        hd = this.leggiRecordHD(record);
                        break;
                    case "TI":
                    // TI inserts and TA amends a TIPLOC; both go through the same path, and a
                    // later record replaces an earlier one for the same TIPLOC.
                    case "TA": {
                        RecordTI ti = this.leggiRecordTI(record);
                        this.mapTiplocRecordTI.put(ti.tiploc, ti);

                        // The TIPLOC is mapped only when its chosen description (see
                        // getDescrizioneLocalita) equals a location's description under the
                        // location code type.
                        String descrizioneLocalita = getDescrizioneLocalita(ti);
                        if (mapDescrizioneLocalitaIdLocalita.containsKey(descrizioneLocalita)) {
                            int idLocalita = mapDescrizioneLocalitaIdLocalita.get(descrizioneLocalita);
                            mapTiplocIdLocalita.put(ti.tiploc, idLocalita);
                            // Optional write-back: CRS, STANOX and TPS description are stored on
                            // the matched location under their own code types, each falling back
                            // to "~" plus the TIPLOC when blank; updateTypeName queues the
                            // location only when the stored value changes.
                            if (parametri.isScriviCRS()) {
                                String crsCode = ti.crsCode;
                                if (Strings.isNullOrEmpty(crsCode)) {
                                    // some stations have no CRS code at all; mark them as "none" by prefixing a ~
                                    crsCode = "~" + ti.tiploc;
                                }
                                updateTypeName(idLocalita, parametri.getIdTipoCodiceCRS(),
                                        parametri.getNomeTipoCodiceCrs(), crsCode, descrizioneLocalita);
                            }
                            if (parametri.isScriviStanox()) {
                                String stanox = ti.stanox;
                                if (Strings.isNullOrEmpty(stanox)) {
                                    // some stations have no STANOX code at all; mark them as "none" by prefixing a ~
                                    stanox = "~" + ti.tiploc;
                                }
                                updateTypeName(idLocalita, parametri.getIdTipoCodiceStanox(),
                                        parametri.getNomeTipoCodiceStanox(), stanox, descrizioneLocalita);
                            }
                            if (parametri.isScriviDesc()) {
                                String tpsDescription = ti.tpsDescription;
                                if (Strings.isNullOrEmpty(tpsDescription)) {
                                    // some stations have no TPS description; mark them as "none" by prefixing a ~
                                    tpsDescription = "~" + ti.tiploc;
                                }
                                updateTypeName(idLocalita, parametri.getIdTipoCodiceDesc(),
                                        parametri.getNomeTipoCodiceDesc(), tpsDescription, descrizioneLocalita);
                            }
                        }
                        break;
                    }
                    case "BS":
                        // Checked at each BS while no TIPLOC is mapped: if locations are described
                        // by TIPLOC, their descriptions are taken as TIPLOCs directly. If still
                        // nothing is mapped the import stops, since no route could be built.
                        if (mapTiplocIdLocalita.isEmpty()) {
                            if ("TIPLOC code".equals(parametri.getTipoDescrizioneLoc())) {
                                this.publish(testi.getString("ImportaCIF.localitaMancanti"));

                                IDatiTipoCodice tipoCodiceLocalita = parametri.getTipoCodiceLocalita();
                                for (DatiLocalita dl : mapLocalita.values()) {
                                    if (dl.mappaDescrizioni.containsKey(tipoCodiceLocalita.getID())) {
                                        mapTiplocIdLocalita.put(dl.mappaDescrizioni.get(tipoCodiceLocalita.getID()),
                                                dl.idLocalita);
                                    }
                                }
                            }
                            if (mapTiplocIdLocalita.isEmpty()) {
                                throw new RuntimeException(testi.getString("ImportaCIF.localitaMancanti"));
                            }
                        }
                        // Each BS starts a new schedule and advances progress; BX, LO, LI, LT and
                        // CR records that follow attach to it until the next BS.
                        this.progressUpdater.incrementStageProgress();
                        ultimoDatiPercorsoCif = new DatiPercorsoCIF();
                        RecordBS bs = this.leggiRecordBS(record);
                        ultimoDatiPercorsoCif.bs = bs;
                        ultimoDatiPercorsoCif.hd = hd;
                        // Cancellations are collected at their BS, and only when their run dates
                        // fall in the scenario; other schedules wait for their LT record.
                        if ("C".equals(bs.stpIndicator)) { // is a cancellation
                            if (this.inPeriodoScenario(ultimoDatiPercorsoCif)) {
                                treniCIF.add(ultimoDatiPercorsoCif);
                            }
                        }
                        break;
                    case "BX":
                        RecordBX bx = this.leggiRecordBX(record);
                        // BX extra details, such as the operator code, belong to the schedule
                        // opened by the last BS.
                        ultimoDatiPercorsoCif.bx = bx;
                        break;
                    case "LO":
                        // LO is always at index 0 of ll; the null placeholder in lcr keeps
                        // lcr.get(i) aligned with ll.get(i) as parsePercorso and parseComposizione
                        // expect.
                        RecordLO lo = this.leggiRecordLO(record);
                        ultimoDatiPercorsoCif.ll.add(lo);
                        ultimoDatiPercorsoCif.lcr.add(null);
                        break;
                    case "LI":
                        RecordLI li = this.leggiRecordLI(record);
                        ultimoDatiPercorsoCif.ll.add(li);
                        // Worked example: after LO both lists have size 1; a CR makes lcr size 2;
                        // the following LI makes ll size 2 and adds no null, so the CR sits at
                        // that LI's index.
                        if (ultimoDatiPercorsoCif.lcr.size() < ultimoDatiPercorsoCif.ll.size()) {
                            // se un treno ha solo un CR nel mezzo, il CR viene messo nella posizione corretta, ovvero in
                            // lcr, ma poi per gli altri li mancanti dobbiamo inserire i null
                            ultimoDatiPercorsoCif.lcr.add(null);
                        }
                        break;
                    case "LT":
                        RecordLT lt = this.leggiRecordLT(record);
                        // LT closes the schedule: it is kept when its run dates overlap the
                        // scenario, or it runs on the selected day, and, when only permanent
                        // schedules are wanted, when its STP indicator is "P".
                        ultimoDatiPercorsoCif.ll.add(lt);
                        ultimoDatiPercorsoCif.lcr.add(null);
                        if (this.inPeriodoScenario(ultimoDatiPercorsoCif)) {
                            if (parametri.isImportaSoloPermanent()) {
                                if (ultimoDatiPercorsoCif.bs.stpIndicator.equals("P")) {
                                    treniCIF.add(ultimoDatiPercorsoCif);
                                }
                            } else {
                                treniCIF.add(ultimoDatiPercorsoCif);
                            }
                        }
                        break;
                    case "CR":
                        CIFRecords.RecordCR cr = this.leggiRecordCR(record);
                        // A CR takes the next slot in lcr, which is the index the following LI
                        // will take in ll.
                        ultimoDatiPercorsoCif.lcr.add(cr);
                        break;
                    case "AA":
                        // Associations are read only when connections are imported; valid ones are
                        // kept if they are cancellations, or if all types are wanted, or if they
                        // are passenger ones.
                        if (!parametri.isImportaConnections()) {
                            break;
                        }
                        RecordAA recordAA = this.leggiRecordAA(record);
                        if (this.validoGiornataSelezionata(recordAA)) {
                            if ("C".equals(recordAA.stpIndicator) || (!parametri.isImportaSoloPassengerConnections()
                                    || "P".equals(recordAA.type))) {
                                // all cancellations; all other associations, or only passenger ones if
                                // only those were selected
                                recordsAA.add(recordAA);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                this.publish("WARNING: record " + nRiga + " has an unexpected length (" + record.length()
                        + " characters found, 80 expected)");
            }

            nRiga++;

            record = br.readLine();
        }

        // Location code changes gathered from TI records are saved before any train is imported.
        salvaModificheInfrastruttura();

        this.progressUpdater.beginStage("Import " + originalFileName, treniCIF.size());

        // Sorts by STP indicator in the order P, O, C, N; Collections.sort is stable, so file
        // order holds within each group. Permanent schedules are thus in place before overlays and
        // cancellations clear days from them.
        Comparator<String> stpIndicatorComparator = new FixedOrderComparator<>("P", "O", "C", "N");

        Collections.sort(treniCIF, Comparator.comparing(trenoCIF -> trenoCIF.bs.stpIndicator, stpIndicatorComparator));

        for (DatiPercorsoCIF trenoCIF : treniCIF) {
            this.progressUpdater.incrementStageProgress("I: %d, M: %d, S: %d, E: %d", imported, merged, skipped,
                    errors);
            // A cancellation only clears days from trains already known under its UID; with none
            // it counts as skipped, otherwise as merged.
            if ("C".equals(trenoCIF.bs.stpIndicator)) {
                // Cancellation. Let's try to cancel all days from the current scenario.
                if (!this.inPeriodoScenario(trenoCIF) || !uidToIDTreno.containsKey(trenoCIF.bs.trainUID)) {
                    skipped++;
                    continue;
                }
                eliminaPeriodicitaDaTreno(trenoCIF.hd, trenoCIF.bs);
                merged++;
            } else {
                EsitoImportaTreno esitoImportaTreno = importaTreno(trenoCIF);
                switch (esitoImportaTreno) {
                    case CREATO:
                        imported++;
                        break;
                    case ERRORE:
                        errors++;
                        break;
                    case SALTATO:
                        skipped++;
                        break;
                    case UNITO:
                        merged++;
                        break;
                }
            }
        }

        treniCIF.clear();

        // Shows the final counts once all schedules have been handled; the total equals the number
        // of collected schedules.
        this.progressUpdater.setStageProgress(imported + merged + skipped + errors, "I: %d, M: %d, S: %d, E: %d",
                imported, merged, skipped, errors);

        // Associations run after all schedules so both trains can exist; each side must be known
        // by UID or the record is ignored.
        if (parametri.isImportaConnections()) {

            for (RecordAA recordAA : recordsAA) {
                if (uidToIDTreno.containsKey(recordAA.mainTrainUID)
                        && uidToIDTreno.containsKey(recordAA.associatedTrainUID)) {
                    addConnection(recordAA, mapDescrizioneLocalitaIdLocalita);
                }
            }
        }

        // For each UID with several trains, reports every scenario day on which more than one
        // runs, reading the first periodicity of each train. E.g. trains A and B both flagged on
        // day 3 give one message for day 3; trains without periodicity are reported and left out.
        for (Entry<String, HashSet<IDTreno>> entry : uidToIDTreno.entrySet()) {
            String uid = entry.getKey();
            HashSet<IDTreno> idTreniStessoUID = entry.getValue();
            if (idTreniStessoUID.size() <= 1) {
                continue;
            }
            Map<IDTreno, boolean[]> occorrenzeTreni = new HashMap<>();
            for (IDTreno idTreno : idTreniStessoUID) {
                LinkedList<DatiPeriodicitaTreno> periodicitaTreno = interfacciaOrario.getTreni()
                        .getPeriodicitaTreno(idTreno);
                if (periodicitaTreno == null || periodicitaTreno.isEmpty()) {
                    publish(MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"),
                            interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
                    continue;
                }
                occorrenzeTreni.put(idTreno, periodicitaTreno.getFirst().occorrenze);
            }
            for (int giornata = 0; giornata < datiScenario.durata; giornata++) {
                Set<IDTreno> treniCircolantiGiornata = new HashSet<>();
                for (Entry<IDTreno, boolean[]> entry1 : occorrenzeTreni.entrySet()) {
                    IDTreno iDTreno = entry1.getKey();
                    boolean[] occorrenze = entry1.getValue();
                    if (occorrenze[giornata]) {
                        treniCircolantiGiornata.add(iDTreno);
                    }
                }
                if (treniCircolantiGiornata.size() > 1) {
                    publish("UID " + uid + " runs " + treniCircolantiGiornata.size() + " times on "
                            + datiScenario.dataDaGiornata(giornata).toString() + ": " + treniCircolantiGiornata
                                    .stream()
                                    .map(it -> interfacciaOrario.getTreni().getNomeTreno(it) + " ("
                                            + interfacciaOrario.getTreni().getNumeroTreno(it) + ")")
                                    .collect(Collectors.joining(", ")));
                }
            }
        }

        // The save step is not interruptible; NESSUNA_MODIFICA is accepted like OK, empty values
        // and any other error abort with a localized message.
        this.progressUpdater.setStageProgress(imported + merged + skipped + errors, "I: %d, M: %d, S: %d, E: %d. Saving... ",
                imported, merged, skipped, errors);
        this.progressUpdater.setInterruptible(false);
        PersistenzaHelper.ErroreSalvataggioDatiComuniEnum erroriSalvataggio = interfacciaOrario.
                salvaDatiComuniEOrario();
        if (erroriSalvataggio != PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.OK) {
            switch (erroriSalvataggio) {
                case VALORI_VUOTI_NON_PERMESSI: {
                    throw new RuntimeException(testiMotoreOrario.getString("InterfacciaOrario.valoriVuotiNonPermessi"));
                }

                case NESSUNA_MODIFICA:
                    break;
                default: {
                    throw new RuntimeException(
                            testiMotoreOrario.getString("InterfacciaOrario.erroreSalvataggioGenerico"));
                }
            }
        }

        this.progressUpdater.setStageProgress(imported + merged + skipped + errors, "I: %d, M: %d, S: %d, E: %d. Saved", imported, merged, skipped, errors);
        this.progressUpdater.setInterruptible(true);

        return String.format("I: %d, M: %d, S: %d, E: %d", imported, merged, skipped, errors);
    }

    /**
     * Turns one AA record into a connection at its location. Both UIDs must map to exactly one
     * train, the location must be a station, and each train must pass there. Every pair of passes
     * is tried; the first pair with platforms, at least one time each and the same platform is
     * used. Runtime failures are printed, not rethrown.
     */
    private void addConnection(RecordAA recordAA, Map<String, Integer> mapDescrizioneLocalitaIdLocalita) {
        try {
            HashSet<IDTreno> mainTrainIDS = uidToIDTreno.get(recordAA.mainTrainUID);
            HashSet<IDTreno> associatedTrainIDS = uidToIDTreno.get(recordAA.associatedTrainUID);
            if (mainTrainIDS.size() > 1) {
                publish("Too many trains for a singe UUID: " + recordAA.mainTrainUID);
                return;
            }
            if (associatedTrainIDS.size() > 1) {
                publish("Too many trains for a singe UUID: " + recordAA.associatedTrainUID);
                return;
            }
            IDTreno mainTrainID = mainTrainIDS.iterator().next();
            IDTreno associatedTrainID = associatedTrainIDS.iterator().next();
            // The AA location is looked up among location descriptions, so it resolves only when a
            // location's description under the location code type equals that code.
            Integer idLocalita = mapDescrizioneLocalitaIdLocalita.get(recordAA.location);
            if (idLocalita == null) {
                publish("TIPLOC not known: " + recordAA.location);
                return;
            }
            if (!interfacciaOrario.getInfrastruttura().isStazione(idLocalita)) {
                publish("TIPLOC not of STA type: " + recordAA.location);
                return;
            }
            List<DatiPercorsoLocalita> passaggiMain = findPassaggi(mainTrainID, idLocalita);
            if (passaggiMain.isEmpty()) {
                publish("Train " + recordAA.mainTrainUID + " does not stop at " + recordAA.location);
                return;
            }
            List<DatiPercorsoLocalita> passaggiAssociated = findPassaggi(associatedTrainID, idLocalita);
            if (passaggiAssociated.isEmpty()) {
                publish("Train " + recordAA.associatedTrainUID + " does not stop at " + recordAA.location);
                return;
            }

            String lastError = "";

            // A train may pass the station more than once, so all pass combinations are tried;
            // each rejection overwrites lastError with its reason.
            for (DatiPercorsoLocalita dplMain : passaggiMain) {
                for (DatiPercorsoLocalita dplAssociated : passaggiAssociated) {
                    if (dplMain.idBinarioPiazzamento == null) {
                        lastError = ("Platform not found for train " + recordAA.mainTrainUID + " stopping at "
                                + recordAA.location);
                        continue;
                    }
                    if (dplMain.oraArrivo == null && dplMain.oraPartenza == null) {
                        lastError = "A/D times not found for train " + recordAA.mainTrainUID + " at station "
                                + recordAA.location;
                        continue;
                    }
                    boolean corrispondenzaPasseggeri = "P".equals(recordAA.type);
                    TrenoPassaggio trenoPassaggioMain = new TrenoPassaggio(mainTrainID, dplMain.passaggio);
                    if (dplAssociated.idBinarioPiazzamento == null) {
                        lastError = "Platform not found for train " + recordAA.associatedTrainUID + " stopping at "
                                + recordAA.location;
                        continue;
                    }
                    if (dplAssociated.oraArrivo == null && dplAssociated.oraPartenza == null) {
                        lastError = "A/D times not found for train " + recordAA.associatedTrainUID + " at station "
                                + recordAA.location;
                        continue;
                    }
                    // Different platforms reject the pair; both platform names are read under the
                    // platform code type for the message.
                    if (!dplAssociated.idBinarioPiazzamento.equals(dplMain.idBinarioPiazzamento)) {
                        String binarioMain = interfacciaOrario.getInfrastruttura().getBinariStazione(dplMain.idLocalita)
                                .get(dplMain.idBinarioPiazzamento).mappaDescrizioniBinario
                                .get(parametri.getIdTipoCodicePlatform());
                        String associatedMain = interfacciaOrario.getInfrastruttura().getBinariStazione(dplMain.idLocalita).get(dplAssociated.idBinarioPiazzamento).mappaDescrizioniBinario.get(parametri.getIdTipoCodicePlatform());
                        lastError = "Different platforms for trains " + recordAA.mainTrainUID + " and "
                                + recordAA.associatedTrainUID + " at station " + recordAA.location + ": " + binarioMain
                                + " vs " + associatedMain;
                        continue;
                    }
                    TrenoPassaggio trenoPassaggioAssociated = new TrenoPassaggio(associatedTrainID,
                            dplAssociated.passaggio);
                    // Overlays and cancellations first take both passes out of the connection
                    // found at the main train's pass; a connection left without arrivals or
                    // without departures is deleted, otherwise it is saved again.
                    if ("O".equals(recordAA.stpIndicator) || "C".equals(recordAA.stpIndicator)) {
                        // overlay o cancellazione: i due treni vengono tolti dal giro treni esistente
                        DatiTrenoCorrispondente giroTreni = interfacciaOrario.getManovre().getGiroTreni(mainTrainID,
                                dplMain.passaggio);
                        if (giroTreni != null) {
                            giroTreni.removeArrivo(trenoPassaggioMain);
                            giroTreni.removeArrivo(trenoPassaggioAssociated);
                            giroTreni.removePartenza(trenoPassaggioMain);
                            giroTreni.removePartenza(trenoPassaggioAssociated);
                            try {
                                if (giroTreni.idTreniInArrivo.isEmpty() || giroTreni.idTreniInPartenza.isEmpty()) {
                                    // se non restano arrivi o partenze, eliminiamo il giro
                                    interfacciaOrario.getManovre().eliminaGiroTreni(giroTreni.getIDCorrispondenza());
                                } else {
                                    interfacciaOrario.getManovre().setGiroTreni(giroTreni, false);
                                }
                            } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                                Logger.getLogger(ImportaCIF.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    // For anything but a cancellation, the main pass's connection is reused or a
                    // new one created at this location; each train adds an arrival entry when it
                    // has an arrival time and a departure entry when it has a departure time.
                    if (!"C".equals(recordAA.stpIndicator)) { // non è una cancellazione...
                        DatiTrenoCorrispondente datiTrenoCorrispondente = interfacciaOrario.getManovre()
                                .getGiroTreni(mainTrainID, dplMain.passaggio);
                        // se esiste un giro treni su questo treno a questa fermata già lo si modifica, altrimenti lo
                        // si crea
                        if (datiTrenoCorrispondente == null) {
                            datiTrenoCorrispondente = interfacciaOrario.getManovre().creaGiroTreni();
                            datiTrenoCorrispondente.idLocalita = idLocalita;
                        }
                        // minTime and maxTime only feed the log text; times are seconds that can
                        // pass 24 hours, so modulo 86400 wraps them, e.g. 90000 shows as 01:00.
                        int minTime = Integer.MAX_VALUE;
                        int maxTime = Integer.MIN_VALUE;
                        if (dplMain.oraArrivo != null) {
                            datiTrenoCorrispondente.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(
                                    trenoPassaggioMain.getIDTreno(), trenoPassaggioMain.getPassaggio(),
                                    Stato.IN_ARRIVO, corrispondenzaPasseggeri));
                            minTime = Math.min(minTime, dplMain.oraArrivo);
                            maxTime = Math.max(maxTime, dplMain.oraArrivo);
                        }
                        if (dplMain.oraPartenza != null) {
                            datiTrenoCorrispondente.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(
                                    trenoPassaggioMain.getIDTreno(), trenoPassaggioMain.getPassaggio(),
                                    Stato.IN_PARTENZA, corrispondenzaPasseggeri));
                            minTime = Math.min(minTime, dplMain.oraPartenza);
                            maxTime = Math.max(maxTime, dplMain.oraPartenza);
                        }
                        if (dplAssociated.oraArrivo != null) {
                            datiTrenoCorrispondente.idTreniInArrivo
                                    .add(new TrenoPassaggioCorrispondenza(trenoPassaggioAssociated.getIDTreno(),
                                            trenoPassaggioAssociated.getPassaggio(), Stato.IN_ARRIVO,
                                            corrispondenzaPasseggeri));
                            minTime = Math.min(minTime, dplAssociated.oraArrivo);
                            maxTime = Math.max(maxTime, dplAssociated.oraArrivo);
                        }
                        if (dplAssociated.oraPartenza != null) {
                            datiTrenoCorrispondente.idTreniInPartenza
                                    .add(new TrenoPassaggioCorrispondenza(trenoPassaggioAssociated.getIDTreno(),
                                            trenoPassaggioAssociated.getPassaggio(), Stato.IN_PARTENZA,
                                            corrispondenzaPasseggeri));
                            minTime = Math.min(minTime, dplAssociated.oraPartenza);
                            maxTime = Math.max(maxTime, dplAssociated.oraPartenza);
                        }
                        publish("Creating " + recordAA.category + " association between " + recordAA.mainTrainUID
                                + " and " + recordAA.associatedTrainUID + " at station " + recordAA.location
                                + " between " + LocalTime.ofSecondOfDay(minTime % 86400)
                                + " and " + LocalTime.ofSecondOfDay(maxTime % 86400));
                        try {
                            interfacciaOrario.getManovre().setGiroTreni(datiTrenoCorrispondente, false);
                        } catch (PermessiException | ConflittoCorrispondenzeException ex) {
                            Logger.getLogger(ImportaCIF.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                        // The first pair that gets here ends the method, so at most one connection
                        // is written per AA record.
                        return;
                    }
                }
            }
            // Reached when no connection was written; publishes the reason recorded for the last
            // rejected pair.
            publishImportant(lastError);

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Outcome of importaTreno, counted in parse as I (CREATO), M (UNITO), S (SALTATO) and E
     * (ERRORE).
     */
    public enum EsitoImportaTreno {
        CREATO, UNITO, SALTATO, ERRORE
    }

    /**
     * Imports one non-cancellation schedule. It first clears the schedule's days from trains with
     * the same UID, then either re-applies days to a train already holding the schedule key, or
     * filters by operator, period and area, builds the route, and merges into a similar train or
     * creates a new one. A failure after creation deletes the new train.
     */
    private EsitoImportaTreno importaTreno(DatiPercorsoCIF datiPercorsoCif) {
        IDTreno idTreno = null;
        Integer giornataSelezionata = parametri.getGiornataSelezionata();

        // With a selected day, schedules not running that day are skipped before anything is
        // changed.
        if (giornataSelezionata != null) {
            if (!circolaGiornataSelezionata(datiPercorsoCif.bs)) {
                return EsitoImportaTreno.SALTATO;
            }
        }
        String schedule = getScheduleTreno(datiPercorsoCif);
        try {
            boolean fatto;
            // The category key is the BS category field as read; an unknown category is an error
            // and leaves the timetable untouched.
            fatto = categorie.containsKey(datiPercorsoCif.bs.trainCategory);
            if (!fatto) {
                this.publish(MessageFormat.format(testi.getString("ImportaCIF.erroreCategoria"), datiPercorsoCif.bs.trainCategory, getScheduleTreno(datiPercorsoCif)));
                return EsitoImportaTreno.ERRORE;
            }
            // Runs before the duplicate check, so an existing train with this schedule key loses
            // these days and gets them back from parsePeriodicita just below.
            eliminaPeriodicitaDaTreno(datiPercorsoCif.hd, datiPercorsoCif.bs);
            if (scheduleToIDTreno.containsKey(schedule) && uidToIDTreno.containsKey(datiPercorsoCif.bs.trainUID)) {
                // esiste già
                publish(MessageFormat.format(testi.getString("ImportaCIF.erroreTrenoPresente"), schedule));
                // The schedule was imported before: its days are re-added to that train and the
                // schedule counts as skipped.
                fatto = parsePeriodicita(scheduleToIDTreno.get(schedule), datiPercorsoCif);
                if (!fatto) {
                    this.publish(MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"), getScheduleTreno(datiPercorsoCif)));
                    return EsitoImportaTreno.ERRORE;
                }
                return EsitoImportaTreno.SALTATO;
            }
            // Has the form headcode, "_", two origin characters and call code, e.g. "1A23_87B";
            // "XXXX" stands in for a blank headcode.
            String numeroTreno = getNumeroTreno(datiPercorsoCif);
            if (numeroTreno == null) {
                return EsitoImportaTreno.ERRORE;
            }
            if (!isTocInteressante(datiPercorsoCif)) {
                return EsitoImportaTreno.SALTATO;
            }
            if (!inPeriodoScenario(datiPercorsoCif)) {
                return EsitoImportaTreno.SALTATO;
            }
            if (!circolaAreaInteressante(datiPercorsoCif)) {
                return EsitoImportaTreno.SALTATO;
            }

            // completiamo le righe RecordL che non hanno la linea propagando in avanti l'ultima riga non nulla
            String lastLine = null;
            // E.g. lines "A", "", "", "B", "" become "A", "A", "A", "B", "B"; blanks before the
            // first non-blank line become null.
            for (RecordL recordL : datiPercorsoCif.ll) {
                if (recordL.line != null && !recordL.line.isEmpty()) {
                    lastLine = recordL.line;
                } else {
                    recordL.line = lastLine;
                }
            }

            // costruiamo il percorso
            LinkedList<DatiPercorsoLocalita> percorso = null;
            // Maps each CIF location record index to the route entry it produced, so
            // parseComposizione can place composition changes at the right pass.
            Map<Integer, DatiPercorsoLocalita> mapAssociazioneRecordCIF = new HashMap<>();
            int tentativo = 1;
            int ultimaLocalitaCif;
            // Builds the route and lets controllaPercorsoTreno check it, reporting events through
            // addEventLocalita; the loop ends once the check leaves the last location unchanged,
            // with at most 100 attempts. A route under two locations, before or after the check,
            // is an error.
            do {
                percorso = parsePercorso(numeroTreno, datiPercorsoCif, mapAssociazioneRecordCIF);
                if ((percorso == null) || (percorso.size() < 2)) {
                    this.publishImportant(MessageFormat.format(testi.getString("ImportaCIF.errorePercorso"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                    return EsitoImportaTreno.ERRORE;
                }
                ultimaLocalitaCif = percorso.getLast().idLocalita;
                interfacciaOrario.getTreni().controllaPercorsoTreno(null, percorso, this::addEventLocalita);
                if (percorso.size() < 2) {
                    this.publishImportant(MessageFormat.format(testi.getString("ImportaCIF.errorePercorso"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                    return EsitoImportaTreno.ERRORE;
                }
                if (ultimaLocalitaCif == percorso.getLast().idLocalita) {
                    break;
                }
                tentativo++;
            } while (tentativo <= 100);
            if (ultimaLocalitaCif != percorso.getLast().idLocalita) {
                this.publishImportant(MessageFormat.format(testi.getString("ImportaCIF.errorePercorso"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                return EsitoImportaTreno.ERRORE;
            }
            if (tentativo > 1) {
                System.out.println("Percorso troncato per il treno " + getScheduleTreno(datiPercorsoCif) + ", importato al " + tentativo + "° tentativo");
            }
            // Merge by UID: a schedule without a headcode ("XXXX") is matched against existing
            // trains with its UID; a similar route gets this schedule's days, its key appended to
            // the train name and cached, and counts as merged.
            if (numeroTreno.startsWith("XXXX") && parametri.isUnisciTreniSimili() && uidToIDTreno.containsKey(datiPercorsoCif.bs.trainUID)) {
                // potrebbe essere un treno che ha lo stesso UUID di uno esistente, quindi proviamo ad usare quest'ultimo

                for (IDTreno idTrenoEsistente : uidToIDTreno.get(datiPercorsoCif.bs.trainUID)) {
                    if (!interfacciaOrario.isTrenoEsistente(idTrenoEsistente)) {
                        continue;
                    }

                    LinkedList<DatiPercorsoLocalita> percorsoEsistente = interfacciaOrario.getTreni()
                            .getPercorso(idTrenoEsistente);
                    if (percorsoEsistente.isEmpty()) {
                        continue;
                    }
                    if (percorsoSimile(percorsoEsistente, percorso)) {
                        if (!inPeriodoScenario(datiPercorsoCif)) {
                            return EsitoImportaTreno.SALTATO;
                        }
                        fatto = parsePeriodicita(idTrenoEsistente, datiPercorsoCif);
                        if (!fatto) {
                            this.publish(
                                    MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                            return EsitoImportaTreno.ERRORE;
                        }
                        String commento = interfacciaOrario.getTreni().getNomeTreno(idTrenoEsistente);
                        interfacciaOrario.getTreni().setNomeTreno(idTrenoEsistente, commento + ", " + schedule);
                        addScheduleToCache(schedule, idTrenoEsistente);
                        return EsitoImportaTreno.UNITO;
                    }
                }
            }
            // Merge by headcode key: schedules with a headcode are matched against trains sharing
            // the first eight characters of the number, with the same route comparison and the
            // same steps on a match.
            if (headcodeAndOriginToIDTreno.containsKey(numeroTreno.substring(0, 8))
                    && !numeroTreno.startsWith("XXXX")
                    && parametri.isUnisciTreniSimili()) {
                // potrebbe essere un treno che ha lo stesso headcode di uno esistente con quella partenza, quindi
                // proviamo ad usare quest'ultimo

                for (IDTreno idTrenoEsistente : headcodeAndOriginToIDTreno.get(numeroTreno.substring(0, 8))) {
                    if (!interfacciaOrario.isTrenoEsistente(idTrenoEsistente)) {
                        continue;
                    }

                    LinkedList<DatiPercorsoLocalita> percorsoEsistente = interfacciaOrario.getTreni()
                            .getPercorso(idTrenoEsistente);
                    if (percorsoEsistente.isEmpty()) {
                        continue;
                    }
                    if (percorsoSimile(percorsoEsistente, percorso)) {
                        if (!inPeriodoScenario(datiPercorsoCif)) {
                            return EsitoImportaTreno.SALTATO;
                        }
                        fatto = parsePeriodicita(idTrenoEsistente, datiPercorsoCif);
                        if (!fatto) {
                            this.publish(
                                    MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                            return EsitoImportaTreno.ERRORE;
                        }
                        String commento = interfacciaOrario.getTreni().getNomeTreno(idTrenoEsistente);
                        interfacciaOrario.getTreni().setNomeTreno(idTrenoEsistente, commento + ", " + schedule);
                        addScheduleToCache(schedule, idTrenoEsistente);
                        return EsitoImportaTreno.UNITO;
                    }
                }
            }
            // E.g. "1A23_87B" is taken, so getNumeroTrenoUnivoco returns "1A23_87B_2", or a higher
            // suffix if that is taken too.
            if (headcodeAndOriginToIDTreno.containsKey(numeroTreno.substring(0, 8))) {
                // non abbiamo trovato nessun treno da unire, ma ne esiste già uno con lo stesso numero treno. Quindi
                // lo rinominiamo.
                numeroTreno = getNumeroTrenoUnivoco(datiPercorsoCif);
            }
            // se siamo qui, possiamo veramente creare il treno!
            idTreno = interfacciaOrario.getTreni().creaNuovoTreno(numeroTreno, percorso);
            // The train name holds its schedule key, the form parse reads back on the next import
            // to seed the caches.
            interfacciaOrario.getTreni().setNomeTreno(idTreno, getScheduleTreno(datiPercorsoCif));
            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno,
                    categorie.get(datiPercorsoCif.bs.trainCategory).getID());

            // The operator comes from the BX ATOC code, looked up under the category code type; no
            // BX or no match leaves it unset.
            if (datiPercorsoCif.bx != null) {
                IDatiGestore gestore = interfacciaOrario.getDatiComuni().getGestori().cercaGestore(
                        parametri.getTipoCodiceCategoria(), datiPercorsoCif.bx.atocCode);
                if (gestore != null) {
                    interfacciaOrario.getTreni().setGestoreTreno(idTreno, gestore.getID());
                }
            }

            // Periodicity, and compositions when enabled, must succeed, otherwise the new train is
            // deleted and the schedule counts as an error.
            fatto = parsePeriodicita(idTreno, datiPercorsoCif);
            if (!fatto) {
                interfacciaOrario.getTreni().eliminaTreno(idTreno);
                this.publish(MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                return EsitoImportaTreno.ERRORE;
            }

            if (parametri.isImportaComposizioni()) {
                fatto = parseComposizione(datiPercorsoCif, idTreno, mapAssociazioneRecordCIF);
                if (!fatto) {
                    interfacciaOrario.getTreni().eliminaTreno(idTreno);
                    this.publish(MessageFormat.format(testi.getString("ImportaCIF.erroreComposizioni"), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                    return EsitoImportaTreno.ERRORE;
                }
            }

            // Operating characteristic Q or Y puts the train in the collection configured for
            // runs-as-required trains.
            if (datiPercorsoCif.bs.opCharacteristics.contains("Q") || datiPercorsoCif.bs.opCharacteristics.contains("Y")) {
                interfacciaOrario.getTreni().setCollezioneTreno(idTreno, parametri.getRunsAsRequiredCollectionId());
            }

            // Caching happens last, so later schedules of this file can merge into or clear days
            // from this train.
            addNumeroTrenoToCache(numeroTreno, idTreno);
            addScheduleToCache(schedule, idTreno);
            return EsitoImportaTreno.CREATO;
        } catch (PermessiException | VincoloOrarioException | RuntimeException | NoTrainSetDefinedException ex) {
            Logger.getLogger(ImportaCIF.class.getName()).log(Level.SEVERE, null, ex);
            // idTreno is set only once the train was created, so only a created train is deleted
            // on failure.
            if (idTreno != null) {
                try {
                    interfacciaOrario.getTreni().eliminaTreno(idTreno);
                } catch (PermessiException ex2) {
                    Logger.getLogger(ImportaCIF.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            publishImportant("Error saving " + getScheduleTreno(datiPercorsoCif) + ": " + ex.getMessage());
            return EsitoImportaTreno.ERRORE;
        }
    }

    /**
     * Callback for the route check: appends the location's description under the location code
     * type when the id is known, otherwise publishes the event alone.
     */
    private void addEventLocalita(String evento, Integer idLocalita) {
        DatiLocalita datiLocalita = mapLocalita.get(idLocalita);
        if (datiLocalita != null) {
            this.publish(evento + " (at "
                    + datiLocalita.mappaDescrizioni.get(parametri.getIdTipoCodiceLocalita()) + ")");
        } else {
            this.publish(evento);
        }
    }

    /**
     * A schedule is of interest only when at least two of its location records map to interesting
     * locations; a TIPLOC that appears twice is counted twice.
     */
    private boolean circolaAreaInteressante(DatiPercorsoCIF datiPercorsoCif) {
        int localitaInArea = 0;
        for (RecordL rl : datiPercorsoCif.ll) {
            if (mapTiplocIdLocalita.containsKey(rl.tiploc)) {
                int idLocalita = mapTiplocIdLocalita.get(rl.tiploc);
                if (parametri.isLocalitaInteressante(idLocalita)) {
                    localitaInArea++;
                }
            }
        }
        return (localitaInArea > 1);
    }

    /**
     * Blank speeds give null; otherwise the value is multiplied by 1.60934 and rounded up, e.g.
     * "75" gives ceil(120.70) = 121. Non-numeric text throws NumberFormatException.
     */
    private Integer parsePlannedSpeed(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        return (int) Math.ceil(Integer.parseInt(str) * 1.60934);
    }

    /**
     * Turns the schedule's location records into a route. Unknown TIPLOCs are reported and
     * skipped; each known location is reached from the previous one through umpt, following the
     * matched CIF line where possible; times, allowances, speed, service code and platforms are
     * copied onto entries. Returns null when a location cannot be reached; ends by filling times
     * and checking platforms.
     */
    private LinkedList<DatiPercorsoLocalita> parsePercorso(String numeroTreno, DatiPercorsoCIF datiPercorsoCif,
            Map<Integer, DatiPercorsoLocalita> mapAssociazioneRecordCIF) {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        RecordL ultimoRl = null;
        Integer ultimaLinea = null;
        Integer plannedSpeed = parsePlannedSpeed(datiPercorsoCif.bs.speed);
        String serviceCode = datiPercorsoCif.bs.trainServiceCode;
        int idTipoCodiceLocalita = parametri.getIdTipoCodiceLocalita();
        Map<Integer, Integer> piazzamentiObbligatiDaCIF = new HashMap<>();
        // A missing first or last TIPLOC is important only when up to five neighbouring records
        // are all known and interesting, so the gap lies inside the area of interest.
        int stationLimitForFirstLastTiplocError = 5;
        String firstStationTiploc = datiPercorsoCif.ll.get(0).tiploc;
        if (!mapTiplocIdLocalita.containsKey(firstStationTiploc)) {
            // Checks indices 1 to min(5, size - 2): with 10 records indices 1 to 5, with 3 records
            // only index 1.
            List<RecordL> nextRecords = datiPercorsoCif.ll.subList(1, Integer.min(stationLimitForFirstLastTiplocError + 1, datiPercorsoCif.ll.size() - 1));
            if (nextRecords.stream()
                    .allMatch(rl -> mapTiplocIdLocalita.containsKey(rl.tiploc) && parametri.isLocalitaInteressante(mapTiplocIdLocalita.get(rl.tiploc)))) {
                // le località successive sono tutte note e nell'area interessante: la mancanza della prima è rilevante
                this.publishImportant(
                        MessageFormat.format(
                                testi.getString("ImportaCIF.primaLocalitaNonTrovata"),
                                getDescrizioneLocalita(firstStationTiploc),
                                firstStationTiploc,
                                numeroTreno, getScheduleTreno(datiPercorsoCif)));
            } else {
                this.publish(
                        MessageFormat.format(
                                testi.getString("ImportaCIF.localitaNonTrovata"),
                                getDescrizioneLocalita(firstStationTiploc),
                                firstStationTiploc,
                                numeroTreno, getScheduleTreno(datiPercorsoCif)));

            }
        }
        String lastStationTiploc = datiPercorsoCif.ll.get(datiPercorsoCif.ll.size() - 1).tiploc;
        if (!mapTiplocIdLocalita.containsKey(lastStationTiploc)) {
            // Mirror of the check above: with 10 records it looks at indices 4 to 8, the five
            // records before the last.
            List<RecordL> prevRecords = datiPercorsoCif.ll.subList(Math.max(datiPercorsoCif.ll.size() - stationLimitForFirstLastTiplocError - 1, 1), datiPercorsoCif.ll.size() - 1);
            if (prevRecords.stream()
                    .allMatch(rl -> mapTiplocIdLocalita.containsKey(rl.tiploc) && parametri.isLocalitaInteressante(mapTiplocIdLocalita.get(rl.tiploc)))) {
                // le località precedenti sono tutte note e nell'area interessante: la mancanza dell'ultima è rilevante
                this.publishImportant(
                        MessageFormat.format(
                                testi.getString("ImportaCIF.ultimaLocalitaNonTrovata"),
                                getDescrizioneLocalita(lastStationTiploc),
                                lastStationTiploc,
                                numeroTreno, getScheduleTreno(datiPercorsoCif)));
            } else {
                this.publish(
                        MessageFormat.format(
                                testi.getString("ImportaCIF.localitaNonTrovata"),
                                getDescrizioneLocalita(lastStationTiploc),
                                lastStationTiploc,
                                numeroTreno, getScheduleTreno(datiPercorsoCif)));

            }
        }
        // An unknown TIPLOC between two known interesting ones is reported as important, since the
        // route would skip a location inside the area.
        for (int i = 2; i < datiPercorsoCif.ll.size(); i++) {
            String tiploc1 = datiPercorsoCif.ll.get(i - 2).tiploc;
            String tiploc2 = datiPercorsoCif.ll.get(i - 1).tiploc;
            String tiploc3 = datiPercorsoCif.ll.get(i).tiploc;
            if (mapTiplocIdLocalita.containsKey(tiploc2)) {
                continue;
            }
            if (mapTiplocIdLocalita.containsKey(tiploc1)
                    && mapTiplocIdLocalita.containsKey(tiploc3)
                    && parametri.isLocalitaInteressante(mapTiplocIdLocalita.get(tiploc1))
                    && parametri.isLocalitaInteressante(mapTiplocIdLocalita.get(tiploc3))) {
                this.publishImportant(MessageFormat.format(testi.getString("ImportaCIF.localitaNonTrovataInArea"), getDescrizioneLocalita(tiploc2), tiploc2,
                        numeroTreno, getScheduleTreno(datiPercorsoCif)));
            } else {
                this.publish(
                        MessageFormat.format(testi.getString("ImportaCIF.localitaNonTrovata"), getDescrizioneLocalita(tiploc2), tiploc2,
                                numeroTreno, getScheduleTreno(datiPercorsoCif)));

            }
        }
        for (int recordIndex = 0; recordIndex < datiPercorsoCif.ll.size(); recordIndex++) {
            RecordL rl = datiPercorsoCif.ll.get(recordIndex);
            // Unknown records are skipped but kept as ultimoRl, so the next known location still
            // chooses its line from their line code.
            if (!mapTiplocIdLocalita.containsKey(rl.tiploc)) {
                ultimoRl = rl;
                continue;
            }
            int idLocalita = mapTiplocIdLocalita.get(rl.tiploc);
            DatiPercorsoLocalita dpl;
            // The first known location starts the route as pass 1; later ones extend the route,
            // which may insert intermediate locations, and dpl is then the last entry.
            if (percorso.isEmpty()) {
                // prima località del percorso
                dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = idLocalita;
                dpl.passaggio = 1;
                percorso.add(dpl);
            } else {
                // A CR at this record's index changes planned speed and service code from here on.
                RecordCR rcr = datiPercorsoCif.lcr.get(recordIndex);
                if (rcr != null) {
                    plannedSpeed = parsePlannedSpeed(rcr.speed);
                    serviceCode = rcr.trainServiceCode;
                }
                // Line preference: the line leaving the previous record, else the line kept from
                // the last matched location, else the line of the arc leaving the second-to-last
                // route entry.
                Integer idLinea = getIDLineaUscente(ultimoRl);
                if (idLinea == null) {
                    // nessuna linea uscente dal record precedente
                    if (ultimaLinea != null) {
                        // abbiamo un'ultimaLinea, usiamo quella
                        idLinea = ultimaLinea;
                    } else {
                        // non abbiamo né un'idLinea né un'ultimaLinea, usiamo la linea dell'ultimo arco
                        // utilizzato, se c'è
                        if (percorso.size() > 1) {
                            int idArco = percorso
                                    .get(percorso.size() - 2).datiPercorsoArco.idArco;
                            if (idArco > 0) {
                                idLinea = mapArchi.get(idArco).idLinea;
                            }
                        }
                    }
                }
                // Extends the route to this location using the fewest arcs and preferring idLinea,
                // in strict mode when configured. Any result but OK reports unreachable locations
                // when applicable and discards the whole route.
                UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso,
                        idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, idLinea,
                        parametri.isModoRigoroso());
                switch (risultato) {
                    case LOCALITA_NON_RAGGIUNGIBILE:
                    case PERCORSO_NON_TROVATO:
                        int idLoc1 = percorso.getLast().idLocalita;
                        String loc1 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc1,
                                idTipoCodiceLocalita);
                        String loc2 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita,
                                idTipoCodiceLocalita);
                        this.publishImportant(MessageFormat.format(testi.getString("ImportaCIF.localitaNonRaggiungibile"),
                                loc1, loc2, numeroTreno, getScheduleTreno(datiPercorsoCif)));
                    //FALL-THROUGH
                    default:
                        break;
                    case OK: {
                        break;
                    }
                }
                if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                    return null;
                }
                // Kept only for the next step; a record whose line cannot be matched clears it.
                Integer idLineaUscente = getIDLineaUscente(rl);
                if (idLineaUscente != null) {
                    ultimaLinea = idLineaUscente;
                } else {
                    ultimaLinea = null;
                }
                dpl = percorso.getLast();
            }
            // Several records can map to the same entry when the route did not grow; the later
            // index overwrites nothing, it adds another key pointing to that entry.
            mapAssociazioneRecordCIF.put(recordIndex, dpl);

            if (dpl.datiPercorsoArco == null) {
                dpl.datiPercorsoArco = new DatiPercorsoArco();
            }
            // A passing time sets both arrival and departure and makes the entry a transit;
            // otherwise activity codes pick the stop type and published times are copied too.
            if (rl.schedPass != null) {
                dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                dpl.oraArrivo = getSecondiDaHHMMSS(rl.schedPass);
                dpl.oraPartenza = getSecondiDaHHMMSS(rl.schedPass);
            } else {
                dpl.tipoPassaggio = tipoPassaggioDaActivity(rl.activity);
                dpl.oraArrivo = getSecondiDaHHMMSS(rl.schedArr);
                dpl.oraPartenza = getSecondiDaHHMMSS(rl.schedDep);
                dpl.arrivoPubblicato = getSecondiDaHHMMSS(rl.pubArr);
                dpl.partenzaPubblicata = getSecondiDaHHMMSS(rl.pubDep);
            }

            // Speed and service code go on the entry's arc data, which describes the stretch
            // leaving this location.
            dpl.datiPercorsoArco.setVelocitaImpostazione(plannedSpeed);
            dpl.datiPercorsoArco.setServiceCode(serviceCode);

            // Allowances become seconds through getSecondiFromAllowance; empty fields mean zero.
            if (!rl.engAllowance.isEmpty()) {
                dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = getSecondiFromAllowance(rl.engAllowance);
            } else {
                dpl.datiPercorsoArco.tempoPercorrenzaAddizionale = 0;
            }
            if (!rl.pathAllowance.isEmpty()) {
                dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = getSecondiFromAllowance(rl.pathAllowance);
            } else {
                dpl.datiPercorsoArco.tempoPercorrenzaSupplementare = 0;
            }
            if (!rl.perfAllowance.isEmpty()) {
                dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = getSecondiFromAllowance(rl.perfAllowance);
            } else {
                dpl.datiPercorsoArco.tempoPercorrenzaUlteriore = 0;
            }

            // The CIF platform is matched against track descriptions under the platform code type;
            // unmatched platforms are reported only at stations or locations with tracks, worded
            // differently inside and outside the area.
            if (parametri.isImportaPiazzamenti() && rl.platform != null && !rl.platform.trim().isEmpty()) {
                DatiLocalita dl = mapLocalita.get(dpl.idLocalita);
                Integer idBinarioPiazzamento = null;
                for (DatiBinario db : interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).values()) {
                    if (db.mappaDescrizioniBinario.containsKey(parametri.getIdTipoCodicePlatform()) && db.mappaDescrizioniBinario.get(parametri.getIdTipoCodicePlatform()).equals(rl.platform.trim())) {
                        dpl.idBinarioPiazzamento = db.idBinario;
                        idBinarioPiazzamento = db.idBinario;
                        break;
                    }
                }
                if (idBinarioPiazzamento == null) {
                    if (dl.getTipo().isStazione() || !interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).isEmpty()) {
                        if (parametri.isLocalitaInteressante(idLocalita)) {
                            this.publish(
                                    MessageFormat.format(
                                            testi.getString("ImportaCIF.platformNonTrovato"), rl.platform,
                                            dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                            getScheduleTreno(datiPercorsoCif)));
                        } else {
                            this.publish(
                                    MessageFormat.format(
                                            testi.getString("ImportaCIF.platformNonTrovatoFuoriArea"), rl.platform,
                                            dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                            getScheduleTreno(datiPercorsoCif)));
                        }
                    }
                } else if (interfacciaOrario.getInfrastruttura().isFermata(dpl.idLocalita)) {
                    piazzamentiObbligatiDaCIF.put(dpl.passaggio, idBinarioPiazzamento);
                }
                dpl.idBinarioPiazzamento = idBinarioPiazzamento;
            }
            ultimoRl = rl;
        }
        // A missing time takes the other one; an entry with neither is flagged for interpolation
        // and skipped by percorsoSimile.
        for (DatiPercorsoLocalita dpl : percorso) {
            if (dpl.oraArrivo == null) {
                dpl.oraArrivo = dpl.oraPartenza;
            }
            if (dpl.oraPartenza == null) {
                dpl.oraPartenza = dpl.oraArrivo;
            }
            dpl.orarioInterpolato = (dpl.oraArrivo == null);
        }
        // Default-platform checks only publish messages: an origin or destination without a
        // platform is reported when its station defines no default for the exit or entry arc.
        if (percorso.size() > 1) {
            // binari di default
            if (percorso.getFirst().idBinarioPiazzamento == null) {
                MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(percorso.getFirst().idLocalita);
                if (ms == null) {
                    DatiLocalita dl = mapLocalita.get(percorso.getFirst().idLocalita);
                    this.publish(
                            MessageFormat.format(
                                    testi.getString("ImportaCIF.platformNonDefinitoOrigine"),
                                    dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                    getScheduleTreno(datiPercorsoCif)));
                } else {
                    LinkedList<Integer> binari = ms.leggiSceltaDefaultBinari(null, percorso.getFirst().datiPercorsoArco.idArco, percorso.getFirst().tipoPassaggio, false);
                    if ((binari == null) || binari.isEmpty()) {
                        DatiLocalita dl = mapLocalita.get(percorso.getFirst().idLocalita);
                        this.publish(
                                MessageFormat.format(
                                        testi.getString("ImportaCIF.platformNonDefinitoOrigine"),
                                        dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                        getScheduleTreno(datiPercorsoCif)));
                    }
                }
            }
            if (percorso.getLast().idBinarioPiazzamento == null) {
                MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(percorso.getLast().idLocalita);
                if (ms == null) {
                    DatiLocalita dl = mapLocalita.get(percorso.getLast().idLocalita);
                    this.publish(
                            MessageFormat.format(
                                    testi.getString("ImportaCIF.platformNonDefinitoDestinazione"),
                                    dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                    getScheduleTreno(datiPercorsoCif)));
                } else {
                    LinkedList<Integer> binari = ms.leggiSceltaDefaultBinari(percorso.get(percorso.size() - 2).datiPercorsoArco.idArco, null, percorso.getLast().tipoPassaggio, false);
                    if ((binari == null) || binari.isEmpty()) {
                        DatiLocalita dl = mapLocalita.get(percorso.getLast().idLocalita);
                        this.publish(
                                MessageFormat.format(
                                        testi.getString("ImportaCIF.platformNonDefinitoDestinazione"),
                                        dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno,
                                        getScheduleTreno(datiPercorsoCif)));
                    }
                }
            }
            // Origin and destination are forced to departure and arrival, whatever their activity
            // codes said.
            percorso.getFirst().tipoPassaggio = TipoPassaggio.PARTENZA;
            percorso.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;

            // verifiche piazzamento da CIF
            for (Entry<Integer, Integer> entry : piazzamentiObbligatiDaCIF.entrySet()) {
                int progressivo = entry.getKey();
                int idBinarioPiazzamento = entry.getValue();
                DatiPercorsoLocalita dpl = percorso.get(progressivo - 1);
                int idLocalita = dpl.idLocalita;
                DatiLocalita dl = mapLocalita.get(dpl.idLocalita);
                MatriciStazione matriciStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(idLocalita);
                if (matriciStazione == null) {
                    continue;
                }
                Integer idArcoEntrante = null, idArcoUscente = null;
                if (progressivo > 1) {
                    idArcoEntrante = percorso.get(progressivo - 2).datiPercorsoArco.idArco;
                }
                if (progressivo < percorso.size()) {
                    idArcoUscente = percorso.get(progressivo - 1).datiPercorsoArco.idArco;
                }
                // verifico il binario coincida con quelli di default
                LinkedList<Integer> binariDefault = matriciStazione.leggiSceltaDefaultBinari(idArcoEntrante, idArcoUscente, dpl.tipoPassaggio, false);
                if (binariDefault == null || binariDefault.isEmpty()) {
                    continue;
                }
                Integer idBinarioDefault = binariDefault.getFirst();
                if (!Objects.equals(idBinarioDefault, idBinarioPiazzamento)) {
                    DatiBinario datiBinarioDefault = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinarioDefault);
                    DatiBinario datiBinarioPiazzamento = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinarioPiazzamento);
                    this.publish(MessageFormat.format(testi.getString("ImportaCIF.platformNonCoerente"), datiBinarioPiazzamento.mappaDescrizioniBinario.get(idTipoCodiceLocalita), datiBinarioDefault.mappaDescrizioniBinario.get(idTipoCodiceLocalita), dl.mappaDescrizioni.get(idTipoCodiceLocalita), numeroTreno, getScheduleTreno(datiPercorsoCif)));
                }
            }

        }

        // Fills the times of interpolated entries; percorso is changed in place and returned.
        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, true);
        return percorso;
    }

    /**
     * Finds the line leaving this record's location whose name matches the CIF line code, trying
     * six rules from strict to loose. When none matches, the code's first character is dropped and
     * all rules run again, e.g. "XFL", then "FL", then "L". Returns null for unknown locations,
     * blank codes or no match.
     */
    private Integer getIDLineaUscente(RecordL rl) {
        Objects.requireNonNull(rl);
        Integer idLocalita = mapTiplocIdLocalita.get(rl.tiploc);
        if (idLocalita == null) {
            return null;
        }
        Integer idTipoCodiceLinea = parametri.getIdTipoCodiceLinea();
        Set<DatiArco> sda = mapLocalitaArchiUscenti.get(idLocalita);
        if (sda == null) {
            return null;
        }
        if (!mapTiplocIdLocalita.containsKey(rl.tiploc) || !idLocalita.equals(mapTiplocIdLocalita.get(rl.tiploc))) {
            return null;
        }
        String line = rl.line;
        if (line == null || line.isEmpty()) {
            return null;
        }
        while (!line.isEmpty()) {
            // 1) corrispondenza esatta tra codice linea CIF e descrizione della linea
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                DatiLinea d = mapLinee.get(da.idLinea);
                if (d.mappaDescrizioni.containsKey(idTipoCodiceLinea) && d.mappaDescrizioni.get(idTipoCodiceLinea).equals(line)) {
                    return da.idLinea;
                }
            }
            // 2) come sopra, ignorando maiuscole e minuscole
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                DatiLinea d = mapLinee.get(da.idLinea);
                if (d.mappaDescrizioni.containsKey(idTipoCodiceLinea) && d.mappaDescrizioni.get(idTipoCodiceLinea).equalsIgnoreCase(line)) {
                    return da.idLinea;
                }
            }

            // 3) descrizione della linea che inizia con il codice CIF, eventualmente seguito da "L" e da un separatore
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                DatiLinea d = mapLinee.get(da.idLinea);
                // E.g. code "FL" matches line names "FL-East" and "FLL East", but not "FL2".
                if (d.mappaDescrizioni.containsKey(idTipoCodiceLinea)
                        && d.mappaDescrizioni.get(idTipoCodiceLinea)
                                .matches("^" + line + "L?[^a-zA-Z0-9].*$")) {
                    return da.idLinea;
                }
            }

            // 4) stessa condizione, ma ignoriamo il case
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                DatiLinea d = mapLinee.get(da.idLinea);
                if (d.mappaDescrizioni.containsKey(idTipoCodiceLinea)
                        && d.mappaDescrizioni.get(idTipoCodiceLinea).toLowerCase()
                                .matches("^" + line.toLowerCase() + "L?[^a-zA-Z0-9].*$")) {
                    return da.idLinea;
                }
            }

            // 5) nome dell'arco con nomi di binari separati da "#"
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                if (!da.mappaDescrizioni.containsKey(idTipoCodiceLinea)) {
                    continue;
                }
                String nomeArco = da.mappaDescrizioni.get(idTipoCodiceLinea);
                if (!nomeArco.contains("#")) {
                    continue;
                }
                // E.g. arc name "UP#DN#X" compares "UP" and "DN"; the last part is never compared.
                String[] nomiBinari = nomeArco.split("#");
                for (int i = 0; i < nomiBinari.length - 1; i++) {
                    String nomeBinario = nomiBinari[i];
                    if (line.equalsIgnoreCase(nomeBinario)) {
                        return da.idLinea;
                    }
                }
            }

            // 6) nome dell'arco con il nome della linea dopo un "+"
            for (DatiArco da : sda) {
                if (da.idLinea == null) {
                    continue;
                }
                if (!da.mappaDescrizioni.containsKey(idTipoCodiceLinea)) {
                    continue;
                }
                String nomeArco = da.mappaDescrizioni.get(idTipoCodiceLinea);
                if (!nomeArco.contains("+")) {
                    continue;
                }
                // E.g. arc name "Main + FL" gives "FL"; only the text between the first and second
                // "+" is used.
                String nomeLinea = nomeArco.split("\\+")[1].trim();
                if (line.equalsIgnoreCase(nomeLinea)) {
                    return da.idLinea;
                }
            }

            line = line.substring(1);
            // nessuna corrispondenza: si riprova senza il primo carattere
        }

        return null;
    }

    // confronta località, tipo di passaggio (transito o fermata) e orari, con una tolleranza di due minuti,
    // saltando le località con orario interpolato
    private boolean percorsoSimile(LinkedList<DatiPercorsoLocalita> percorsoEsistente,
            LinkedList<DatiPercorsoLocalita> percorsoNuovo) {
        if (percorsoEsistente == null || percorsoNuovo == null) {
            throw new IllegalStateException();
        }
        Iterator<DatiPercorsoLocalita> iteratorPercorsoEsistente = percorsoEsistente.iterator();
        Iterator<DatiPercorsoLocalita> iteratorPercorsoNuovo = percorsoNuovo.iterator();
        // Walks both routes in step, skipping interpolated entries on each side independently, so
        // routes that differ only in interpolated locations can still match. The result is true
        // only if both routes run out together.
        while (iteratorPercorsoEsistente.hasNext() && iteratorPercorsoNuovo.hasNext()) {
            DatiPercorsoLocalita percorsoLocalitaEsistente = iteratorPercorsoEsistente.next();
            DatiPercorsoLocalita percorsoLocalitaNuovo = iteratorPercorsoNuovo.next();
            while (percorsoLocalitaEsistente.orarioInterpolato) {
                percorsoLocalitaEsistente = iteratorPercorsoEsistente.next();
            }
            while (percorsoLocalitaNuovo.orarioInterpolato) {
                percorsoLocalitaNuovo = iteratorPercorsoNuovo.next();
            }
            if (percorsoLocalitaEsistente.idLocalita != percorsoLocalitaNuovo.idLocalita) {
                // abbiamo passaggi a stazioni diverse, quindi i treni non possono essere l'uno il duplicato dell'altro
                return false;
            }
            if (percorsoLocalitaEsistente.tipoPassaggio.isTransito() != percorsoLocalitaNuovo.tipoPassaggio.isTransito()) {
                // uno è un transito, l'altro una fermata, non va bene.
                return false;
            }
            if (!oreSimili(percorsoLocalitaEsistente.oraArrivo, percorsoLocalitaNuovo.oraArrivo)) {
                return false;
            }
            if (!oreSimili(percorsoLocalitaEsistente.oraPartenza, percorsoLocalitaNuovo.oraPartenza)) {
                return false;
            }
        }
        return (!iteratorPercorsoEsistente.hasNext() && !iteratorPercorsoNuovo.hasNext());
    }

    /**
     * Two null times match, one null does not; otherwise times under 120 seconds apart match, e.g.
     * 3600 and 3719 but not 3600 and 3720.
     */
    boolean oreSimili(Integer a, Integer b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        if (Math.abs(a - b) < 120) {
            return true;
        }
        return false;
    }

    /**
     * Schedules without BX carry no operator code and always pass this filter.
     */
    private boolean isTocInteressante(DatiPercorsoCIF datiPercorsoCif) {
        return datiPercorsoCif.bx == null || parametri.isTocInteressante(datiPercorsoCif.bx.atocCode);
    }

    /**
     * True when the run dates overlap scenario days 0 to durata - 1, or, with a selected day, when
     * the train runs that day. E.g. with durata 7, days -3 to 2 overlap, days 7 onward do not. A
     * days-run field not seven characters long or unparsable dates give false.
     */
    private boolean inPeriodoScenario(DatiPercorsoCIF datiPercorsoCif) {
        try {
            if (datiPercorsoCif.bs.daysRun.trim().length() != 7) {
                return false;
            }
            Date dataInizio = YYMMDD.parse(datiPercorsoCif.bs.dateRunsFrom);
            Date dataFine = YYMMDD.parse(datiPercorsoCif.bs.dateRunsTo);
            int giornataInizio = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataInizio);
            int giornataFine = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataFine);

            Integer giornataSelezionata = parametri.getGiornataSelezionata();
            if (giornataSelezionata == null) {
                if ((giornataInizio >= datiScenario.durata) || (giornataFine < 0)) {
                    return false;
                }
                return true;
            } else {
                if (circolaGiornataSelezionata(datiPercorsoCif.bs)) {
                    return true;
                }

                return false;
            }

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds the schedule's days to the train's first periodicity, or to an empty one, and stores it
     * as the only periodicity. Days are bounded by run dates, header extract dates and scenario.
     * E.g. durata 10, run days -5 to 20, extract days 2 to 8: days 2 to 8 get the weekday flag
     * ORed in. With a selected day every day is set.
     */
    private boolean parsePeriodicita(IDTreno idTreno, DatiPercorsoCIF datiPercorsoCif) {
        try {
            if (datiPercorsoCif.bs.daysRun.trim().length() != 7) {
                return false;
            }
            LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
            LinkedList<DatiPeriodicitaTreno> periodicitaTrenoEsistente = interfacciaOrario.getTreni()
                    .getPeriodicitaTreno(idTreno);
            boolean[] occorrenze = new boolean[datiScenario.durata];
            if (!periodicitaTrenoEsistente.isEmpty()) {
                System.arraycopy(periodicitaTrenoEsistente.getFirst().occorrenze, 0, occorrenze, 0,
                        occorrenze.length);
            }
            Integer giornataSelezionata = parametri.getGiornataSelezionata();

            if (giornataSelezionata == null) {
                boolean[] codice = new boolean[7];
                for (int i = 0; i < 7; i++) {
                    codice[i] = (datiPercorsoCif.bs.daysRun.charAt(i) == '1');
                }

                int giornataInizio = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                        YYMMDD.parse(datiPercorsoCif.bs.dateRunsFrom));
                int giornataFine = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                        YYMMDD.parse(datiPercorsoCif.bs.dateRunsTo));
                if ((giornataInizio >= datiScenario.durata) || (giornataFine < 0)) {
                    return false;
                }
                // endIndex is exclusive, hence the +1 on the last run day and the last extract
                // day.
                int beginIndex = Math.max(0, Math.max(giornataInizio, CalcoliDate.differenzaDate(datiScenario.dataInizio, DDMMYY.parse(datiPercorsoCif.hd.userExtractStartDate))));
                int endIndex = Math.min(datiScenario.durata, Math.min(giornataFine + 1, CalcoliDate.differenzaDate(datiScenario.dataInizio, DDMMYY.parse(datiPercorsoCif.hd.userExtractEndDate)) + 1));
                for (int i = beginIndex; i < endIndex; i++) {
                    int giornoSettimanale = CalcoliDate.calcolaGiornoSettimanale(datiScenario.dataInizio, i);
                    occorrenze[i] |= codice[giornoSettimanale];
                }
            } else {
                if (!circolaGiornataSelezionata(datiPercorsoCif.bs)) {
                    return false;
                }
                // se siamo qua, il treno circola nella giornata selezionata, quindi possiamo tranquillamente mettere
                // tutte le giornate come esistenti.
                Arrays.fill(occorrenze, true);
            }
            ldpt.add(new DatiPeriodicitaTreno(idTreno, 1, occorrenze));
            interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Clears, on every train with this UID, the days the schedule runs within the same window
     * parsePeriodicita uses. With a selected day it instead deletes all trains with the UID, and
     * drops the UID from the cache, when the schedule runs that day. Errors are published, not
     * thrown.
     */
    private void eliminaPeriodicitaDaTreno(RecordHD hd, RecordBS bs) {
        String uid = bs.trainUID;
        if (!uidToIDTreno.containsKey(uid)) {
            return;
        }
        if (parametri.getGiornataSelezionata() == null) {
            for (IDTreno idTreno : uidToIDTreno.get(uid)) {
                try {
                    LinkedList<DatiPeriodicitaTreno> periodicitaTreno = interfacciaOrario.getTreni().
                            getPeriodicitaTreno(idTreno);
                    // An empty periodicity or run dates outside the scenario return at once,
                    // leaving any other trains of this UID unchanged.
                    if (periodicitaTreno.isEmpty()) {
                        return;
                    }

                    int giornataInizio = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                            YYMMDD.parse(bs.dateRunsFrom));
                    int giornataFine = CalcoliDate.differenzaDate(datiScenario.dataInizio,
                            YYMMDD.parse(bs.dateRunsTo));
                    if ((giornataInizio >= datiScenario.durata) || (giornataFine < 0)) {
                        return;
                    }
                    int beginIndex = Math.max(0, Math.max(giornataInizio, CalcoliDate.differenzaDate(datiScenario.dataInizio, DDMMYY.parse(hd.userExtractStartDate))));
                    int endIndex = Math.min(datiScenario.durata, Math.min(giornataFine + 1, CalcoliDate.differenzaDate(datiScenario.dataInizio, DDMMYY.parse(hd.userExtractEndDate)) + 1));
                    boolean[] occorrenze = periodicitaTreno.getFirst().occorrenze;
                    for (int i = beginIndex; i < endIndex; i++) {
                        int giornoSettimanale = CalcoliDate.calcolaGiornoSettimanale(datiScenario.dataInizio, i);
                        // Only days flagged in the schedule's days-run field are cleared; other
                        // days of the train keep their state.
                        if (bs.daysRun.charAt(giornoSettimanale) == '1') {
                            if (occorrenze[i]) {
                                occorrenze[i] = false;
                            }
                        }
                    }
                    // The changed array belongs to the fetched periodicity list, which is stored
                    // back as it is.
                    interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, periodicitaTreno);
                } catch (Exception ex) {
                    this.publish(
                            MessageFormat.format(
                                    testi.getString("ImportaCIF.errorePeriodicita"), bs.trainUID));
                }
            }
        } else {
            try {
                if (circolaGiornataSelezionata(bs)) {
                    // eliminiamo i treni con questo UID
                    interfacciaOrario.getTreni().eliminaTreni(uidToIDTreno.remove(uid));
                }
            } catch (PermessiException ex) {
                this.publish(MessageFormat.format(testi.getString("ImportaCIF.errorePeriodicita"), bs.trainUID));
            }
        }
    }

    /**
     * True when the selected day lies within the run dates and its weekday flag is '1'; unparsable
     * dates throw. Must only be called with a selected day set.
     */
    private boolean circolaGiornataSelezionata(RecordBS bs) {
        final Integer giornataSelezionata = parametri.getGiornataSelezionata();
        try {
            Date dataInizio = YYMMDD.parse(bs.dateRunsFrom);
            Date dataFine = YYMMDD.parse(bs.dateRunsTo);
            int giornataInizio = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataInizio);
            int giornataFine = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataFine);
            if (giornataInizio > giornataSelezionata || giornataFine < giornataSelezionata) {
                return false;
            }
            int giornoSettimanale = CalcoliDate.calcolaGiornoSettimanale(datiScenario.dataInizio, giornataSelezionata);
            return bs.daysRun.charAt(giornoSettimanale) == '1';
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Saves each queued location; failures are published by name and the queue is emptied either
     * way.
     */
    private void salvaModificheInfrastruttura() {
        if (!this.localitaModificate.isEmpty()) {
            for (DatiLocalita datiLocalita : localitaModificate) {
                if (interfacciaOrario.getInfrastruttura().modificaLocalita(datiLocalita) != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                    this.publishImportant("Cannot save station: " + datiLocalita.getDescrizione(parametri.getTipoCodiceLocalita()));
                }
            }
            this.localitaModificate.clear();
        }
    }

    /**
     * A train may pass a location more than once, so every matching route entry is returned, in
     * route order.
     */
    private List<DatiPercorsoLocalita> findPassaggi(IDTreno idTreno, int idLocalita) {
        List<DatiPercorsoLocalita> datiPercorsoLocalitas = new ArrayList<>();
        for (DatiPercorsoLocalita datiPercorsoLocalita : interfacciaOrario.getTreni().getPercorso(idTreno)) {
            if (datiPercorsoLocalita.idLocalita == idLocalita) {
                datiPercorsoLocalitas.add(datiPercorsoLocalita);
            }
        }
        return datiPercorsoLocalitas;
    }

    /**
     * Keys on the first eight characters, so the number must be at least that long.
     */
    private void addNumeroTrenoToCache(String numeroTreno, IDTreno idTreno) {
        String headcodeAndOrigin = numeroTreno.substring(0, 8);
        if (!headcodeAndOriginToIDTreno.containsKey(headcodeAndOrigin)) {
            headcodeAndOriginToIDTreno.put(headcodeAndOrigin, new HashSet<>());
        }
        headcodeAndOriginToIDTreno.get(headcodeAndOrigin).add(idTreno);
    }

    /**
     * Keeps both indexes in step: the full key maps to one train, while its first six characters
     * collect every train sharing the UID.
     */
    private void addScheduleToCache(String schedule, IDTreno idTreno) {
        scheduleToIDTreno.put(schedule, idTreno);
        String uid = schedule.substring(0, 6);
        if (!uidToIDTreno.containsKey(uid)) {
            uidToIDTreno.put(uid, new HashSet<>());
        }
        uidToIDTreno.get(uid).add(idTreno);
    }

    /**
     * Falls back to the raw TIPLOC when no TI record was read for it.
     */
    private String getDescrizioneLocalita(String tiploc) {
        if (mapTiplocRecordTI.containsKey(tiploc)) {
            return getDescrizioneLocalita(mapTiplocRecordTI.get(tiploc));
        }
        return tiploc;
    }

    /**
     * Picks the TI field named by the description setting, trimmed; unknown settings fall back to
     * the TIPLOC.
     */
    private String getDescrizioneLocalita(RecordTI ti) {
        switch (parametri.getTipoDescrizioneLoc()) {
            case "TIPLOC code":
                return ti.tiploc.trim();
            case "National Location code":
                return ti.nalco.trim();
            case "TPS Description":
                return ti.tpsDescription.trim();
            case "TOPS Location code":
                return ti.stanox.trim();
            case "CAPRI Description":
                return ti.description.trim();
        }
        return ti.tiploc.trim();
    }

    /**
     * put returns the previous code, so the location is queued for saving only when the code is
     * new or differs.
     */
    private void updateTypeName(int idLocalita, int idTipoCodice, String tipoCodice, String codice,
            String descrizioneLocalita) {
        DatiLocalita dl = mapLocalita.get(idLocalita);
        String codiceVecchio = dl.mappaDescrizioni.put(idTipoCodice, codice);
        if (codiceVecchio == null || !(codiceVecchio.equals(codice))) {
            localitaModificate.add(dl);
        }
    }

    /**
     * Joins UID, STP indicator and run-from date with "_", 15 characters for six-character UID and
     * date fields.
     */
    private String getScheduleTreno(DatiPercorsoCIF datiPercorsoCif) {
        return datiPercorsoCif.bs.trainUID + "_" + datiPercorsoCif.bs.stpIndicator + "_"
                + datiPercorsoCif.bs.dateRunsFrom;
    }

    /**
     * Origin characters come from the TI STANOX, or "~" plus the TIPLOC when blank; without a TI
     * record, from the location's STANOX code type, or from the raw TIPLOC when the location is
     * unknown, which is also reported. E.g. headcode "1A23", STANOX starting "87", departure 07:45
     * give "1A23_87B".
     */
    private String getNumeroTreno(DatiPercorsoCIF datiPercorsoCif) {
        String numero = datiPercorsoCif.bs.trainIdentity;
        if (numero.isEmpty()) {
            numero = "XXXX";
        }
        if (!datiPercorsoCif.ll.isEmpty()) {
            String tiploc = datiPercorsoCif.ll.get(0).tiploc;
            RecordTI ti = mapTiplocRecordTI.get(tiploc);
            if (ti == null) {
                Integer idLocalita = mapTiplocIdLocalita.get(tiploc);
                if (idLocalita == null) {
                    publishImportant(String.format("Origin location unknown for train %s_%s_%s: %s", datiPercorsoCif.bs.trainUID, datiPercorsoCif.bs.stpIndicator, datiPercorsoCif.bs.dateRunsFrom, tiploc));
                    return numero + "_" + tiploc.substring(0, 2) + getCallCode(datiPercorsoCif);
                }
                String stanox = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita,
                        parametri.getIdTipoCodiceStanox());
                return numero + "_" + stanox.substring(0, 2) + getCallCode(datiPercorsoCif);
            }
            String stanoxOrigine = Strings.isNullOrEmpty(ti.stanox) ? "~" + ti.tiploc : ti.stanox;
            return numero + "_" + stanoxOrigine.substring(0, 2) + getCallCode(datiPercorsoCif);
        }
        return numero;
    }

    /**
     * Appends "_2", "_3" and so on until no train has the number.
     */
    private String getNumeroTrenoUnivoco(DatiPercorsoCIF datiPercorsoCif) {
        String numero = getNumeroTreno(datiPercorsoCif);
        if (numero.isEmpty()) {
            return null;
        }
        String numero2 = numero;
        int i = 2;
        while (interfacciaOrario.getTreni().getIDTrenoDaNumero(numero2) != null) {
            numero2 = numero + "_" + i;
            i++;
        }
        return numero2;
    }

    /**
     * Same test as circolaGiornataSelezionata for AA records; without a selected day it checks
     * overlap with the scenario instead.
     */
    private boolean validoGiornataSelezionata(RecordAA aa) {
        try {
            Date dataInizio = YYMMDD.parse(aa.dateRunsFrom);
            Date dataFine = YYMMDD.parse(aa.dateRunsTo);
            int giornataInizio = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataInizio);
            int giornataFine = CalcoliDate.differenzaDate(datiScenario.dataInizio, dataFine);
            if (parametri.getGiornataSelezionata() == null) {
                return (giornataInizio < datiScenario.durata) && (giornataFine >= 0);
            }
            if (giornataInizio > parametri.getGiornataSelezionata() || giornataFine < parametri.getGiornataSelezionata()) {
                return false;
            }
            int giornoSettimanale = CalcoliDate.calcolaGiornoSettimanale(datiScenario.dataInizio, parametri.getGiornataSelezionata());
            return aa.daysRun.charAt(giornoSettimanale) == '1';
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps the first record's departure to one character: "0" to "6" for hours 00 to 06, "A" to
     * "X" for each half hour from 07:00 to 18:59, "Y" and "Z" for hours 19 and 20, "7" to "9" for
     * hours 21 to 23. E.g. 07:45 gives "B", 13:10 gives "M"; other values give "".
     */
    private String getCallCode(DatiPercorsoCIF datiPercorsoCif) {
        // codice della fascia oraria di partenza dalla prima località
        if (datiPercorsoCif.ll.isEmpty()) {
            return "";
        }
        // Needs a departure time in "HH:MM..." form on the first record; the character at index 2
        // is skipped.
        String dep = datiPercorsoCif.ll.get(0).schedDep;
        String hhmm = dep.substring(0, 2) + dep.substring(3, 5);
        if (isBetween(hhmm, "0000", "0059")) {
            return "0";
        }
        if (isBetween(hhmm, "0100", "0159")) {
            return "1";
        }
        if (isBetween(hhmm, "0200", "0259")) {
            return "2";
        }
        if (isBetween(hhmm, "0300", "0359")) {
            return "3";
        }
        if (isBetween(hhmm, "0400", "0459")) {
            return "4";
        }
        if (isBetween(hhmm, "0500", "0559")) {
            return "5";
        }
        if (isBetween(hhmm, "0600", "0659")) {
            return "6";
        }
        if (isBetween(hhmm, "0700", "0729")) {
            return "A";
        }
        if (isBetween(hhmm, "0730", "0759")) {
            return "B";
        }
        if (isBetween(hhmm, "0800", "0829")) {
            return "C";
        }
        if (isBetween(hhmm, "0830", "0859")) {
            return "D";
        }
        if (isBetween(hhmm, "0900", "0929")) {
            return "E";
        }
        if (isBetween(hhmm, "0930", "0959")) {
            return "F";
        }
        if (isBetween(hhmm, "1000", "1029")) {
            return "G";
        }
        if (isBetween(hhmm, "1030", "1059")) {
            return "H";
        }
        if (isBetween(hhmm, "1100", "1129")) {
            return "I";
        }
        if (isBetween(hhmm, "1130", "1159")) {
            return "J";
        }
        if (isBetween(hhmm, "1200", "1229")) {
            return "K";
        }
        if (isBetween(hhmm, "1230", "1259")) {
            return "L";
        }
        if (isBetween(hhmm, "1300", "1329")) {
            return "M";
        }
        if (isBetween(hhmm, "1330", "1359")) {
            return "N";
        }
        if (isBetween(hhmm, "1400", "1429")) {
            return "O";
        }
        if (isBetween(hhmm, "1430", "1459")) {
            return "P";
        }
        if (isBetween(hhmm, "1500", "1529")) {
            return "Q";
        }
        if (isBetween(hhmm, "1530", "1559")) {
            return "R";
        }
        if (isBetween(hhmm, "1600", "1629")) {
            return "S";
        }
        if (isBetween(hhmm, "1630", "1659")) {
            return "T";
        }
        if (isBetween(hhmm, "1700", "1729")) {
            return "U";
        }
        if (isBetween(hhmm, "1730", "1759")) {
            return "V";
        }
        if (isBetween(hhmm, "1800", "1829")) {
            return "W";
        }
        if (isBetween(hhmm, "1830", "1859")) {
            return "X";
        }
        if (isBetween(hhmm, "1900", "1959")) {
            return "Y";
        }
        if (isBetween(hhmm, "2000", "2059")) {
            return "Z";
        }
        if (isBetween(hhmm, "2100", "2159")) {
            return "7";
        }
        if (isBetween(hhmm, "2200", "2259")) {
            return "8";
        }
        if (isBetween(hhmm, "2300", "2359")) {
            return "9";
        }
        return "";
    }

    /**
     * Plain string comparison works because all values are four zero-padded digits.
     */
    private boolean isBetween(String hhmm, String lower, String upper) {
        return ((hhmm.compareTo(lower) >= 0) && (hhmm.compareTo(upper) <= 0));
    }

    /**
     * Sets the BS composition from pass 1, then walks the CR slots; a CR at an index that produced
     * a route entry and naming a different composition switches the train's composition at that
     * entry's pass. The index advances in finally, so skipped slots still move it.
     */
    private boolean parseComposizione(DatiPercorsoCIF datiPercorsoCif, IDTreno idTreno,
            Map<Integer, DatiPercorsoLocalita> mapAssociazioneRecordCIF) throws PermessiException {
        String descrizioneComposizione = getDescrizioneComposizione(datiPercorsoCif.bs);
        if (checkComposizione(descrizioneComposizione)) {
            return false;
        }
        interfacciaOrario.getTreni().setComposizioneTreno(idTreno, mapNomiComposizioni.get(descrizioneComposizione), 1);
        int i = 0;
        for (RecordCR cr : datiPercorsoCif.lcr) {
            try {
                if (cr == null) {
                    continue;
                }
                if (!mapAssociazioneRecordCIF.containsKey(i)) {
                    // il record non corrisponde a nessuna località del percorso
                    continue;
                }
                String descrizioneComposizione2 = getDescrizioneComposizione(cr);
                if (!descrizioneComposizione2.equals(descrizioneComposizione)) {
                    if (checkComposizione(descrizioneComposizione2)) {
                        return false;
                    }
                    // cambio di composizione a metà percorso!
                    int passaggio = mapAssociazioneRecordCIF.get(i).passaggio;
                    interfacciaOrario.getTreni().setComposizioneTreno(idTreno,
                            mapNomiComposizioni.get(descrizioneComposizione2), passaggio);
                    descrizioneComposizione = descrizioneComposizione2;
                }
            } finally {
                i++;
            }
        }
        return true;
    }

    /**
     * Registers an unknown composition name: the empty name maps to the default composition, any
     * other creates a new composition under that name.
     */
    private boolean checkComposizione(String descrizioneComposizione) {
        if (!mapNomiComposizioni.containsKey(descrizioneComposizione)) {
            if (descrizioneComposizione.isEmpty()) {
                mapNomiComposizioni.put("", interfacciaOrario.getRotabili().getComposizioneDefault());
                return false;
            }
            System.out.println("Info: sto aggiungendo una nuova composizione: " + descrizioneComposizione);
            IDatiComposizione dc = interfacciaOrario.getDatiComuni().getComposizioni().nuovaComposizione(
                    descrizioneComposizione);
            mapNomiComposizioni.put(descrizioneComposizione, dc);
        }
        return false;
    }

    /**
     * Scans six two-character activity codes (12 characters) and returns the stop type of the
     * first known code, e.g. "D T " gives FERMATA_DISCESA from slot 0. Strings shorter than 12
     * characters throw.
     */
    private static TipoPassaggio tipoPassaggioDaActivity(String activities) {
        for (int i = 0; i < 12; i += 2) {
            String activity = activities.substring(i, i + 2);
            switch (activity) {
                case "TB":
                    return TipoPassaggio.PARTENZA;
                case "TF":
                    return TipoPassaggio.ARRIVO;
                case "T ":
                    return TipoPassaggio.FERMATA;
                case "D ":
                    return TipoPassaggio.FERMATA_DISCESA;
                case "U ":
                    return TipoPassaggio.FERMATA_SALITA;
                case "R ":
                    return TipoPassaggio.FERMATA;
            }
        }
        return TipoPassaggio.FERMATA_SERVIZIO; // Se non troviamo nessun valore restituiamo una FERMATA_SERVIZIO
    }

    /**
     * "H" adds half a minute, e.g. "1H" gives 30 + 60 = 90 seconds and "H" alone gives 30.
     */
    private static int getSecondiFromAllowance(String allowance) {
        int val = 0;
        if (allowance.contains("H")) { // sistema per gestire i minuti di allowance quando sono 1/2.
            val += 30;
            allowance = allowance.replace("H", "");
        }
        if (!allowance.isEmpty()) {
            val += 60 * Integer.parseInt(allowance);
        }
        return val;
    }

    /**
     * Expects "hh:mm:ss", e.g. "07:45:30" gives 25200 + 2700 + 30 = 27930; null gives null, and
     * malformed text is printed and gives null.
     */
    private static Integer getSecondiDaHHMMSS(String s) {
        if (s == null) {
            return null;
        }
        String[] arr = s.split(":", -1);
        try {
            int hh = Integer.parseInt(arr[0]);
            int mm = Integer.parseInt(arr[1]);
            int ss = Integer.parseInt(arr[2]);
            return hh * 3600 + mm * 60 + ss;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("stringa di partenza: " + s);
            return null;
        }
    }

    /**
     * Composition name of a CR: power type followed by timing load, the same form as the BS name
     * so the two compare directly.
     */
    private String getDescrizioneComposizione(RecordCR cr) {
        return cr.powerType + cr.timingLoad;
    }

    private String getDescrizioneComposizione(RecordBS bs) {
        return bs.powerType + bs.timingLoad;
    }

    /**
     * Each reader wraps the record constructor for its type, taking the raw 80-character line.
     */
    private RecordTI leggiRecordTI(String record) {
        return new RecordTI(record);
    }

    private RecordLO leggiRecordLO(String record) {
        return new RecordLO(record);
    }

    private RecordLI leggiRecordLI(String record) {
        return new RecordLI(record);
    }

    private RecordLT leggiRecordLT(String record) {
        return new RecordLT(record);
    }

    private RecordBS leggiRecordBS(String record) {
        return new RecordBS(record);
    }

    private RecordBX leggiRecordBX(String record) {
        return new RecordBX(record);
    }

    private RecordCR leggiRecordCR(String record) {
        return new RecordCR(record);
    }

    private RecordHD leggiRecordHD(String record) {
        return new RecordHD(record);
    }

    private RecordAA leggiRecordAA(String record) {
        return new RecordAA(record);
    }

}
