/*
 * Loads the results of a timetable simulation and answers statistical queries over them. The
 * results are each train's scheduled path plus, for every run, how far actual arrival and
 * departure times deviated from the schedule, and they come either from a binary V4 stream
 * (parseBinaryTrenoMicroDataV4) or from XML through the SAX handler. Both loaders resolve the
 * file's station, station-track and line-track references by UUID against the infrastructure of
 * the InterfacciaOrario and fill the same shared maps: teorico for paths, circolato for
 * deviations, mapNumeriTreni and corrispondenzeTreniFileDB for train numbers and database links.
 * The query methods then derive punctuality, dwell and run-time distributions from those maps, as
 * occurrence histograms or as one DaysCounter per train, and see only what a loader has already
 * stored. Saving and adding data throw IllegalStateException.
 */
package com.cymelia.fondamentali.interfacciaFile;

import com.google.common.base.Preconditions;
import com.google.common.collect.TreeMultimap;
import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.fondamentali.Glob;
import com.cymelia.graforete.DatiCircolatoPassaggio;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.orarioGrafico.ElementoPercorsoArcoRelativo;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InterfacciaFileBV4 implements InterfacciaFileInterface {

    /**
     * Seconds in one day (86400). Times in the file count seconds from the scenario start, and the
     * loaders and queries split them into day and time of day, or rebuild them as day × 86400 +
     * time of day.
     */
    protected static final int DAY_TO_SECONDS = 24 * 3600;
    /**
     * Colour returned by the colour-selection method whenever the chosen source yields no colour.
     */
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;
    /**
     * Read only by getFileName. The loaders take the stream or the SAX events they are given and
     * do not open this file.
     */
    private final File file;
    /**
     * Contiene l'interfaccia verso l'orario dal quale il trenissimo è stato
     * simulato
     */
    private final InterfacciaOrario interfacciaOrario;
    /**
     * When true, both loaders also create entries in binariCircolato and record the station track
     * actually used in each run. When false, that map stays empty.
     */
    private final boolean leggiBinariStazione;
    /**
     * Core result store. The key identifies a train, a passage number and arrival (true) or
     * departure (false). The value maps a run index, which the queries treat as the day
     * (giornata), to actual minus scheduled seconds. Example: scheduled 90000 and actual 90120 in
     * run 3 give the entry 3 → 120. A run listed twice for the same passage keeps only the last
     * value.
     */
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> circolato = new HashMap<>();
    /**
     * Same keys as circolato, but the value maps a run index to the database id of the station
     * track actually used. The arrival and departure keys of one passage share one map object, so
     * a track stored through the arrival key is also seen through the departure key.
     */
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> binariCircolato = new HashMap<>();
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> archiCircolato = new HashMap<>();

    /**
     * Links each file train to the database train whose number equals the file number without the
     * course suffix. Several courses of one number can therefore point to the same database train,
     * and trains with no match have no entry.
     */
    private final Map<IDTrenoFile, IDTreno> corrispondenzeTreniFileDB = new HashMap<>();
    /**
     * Scheduled path of each file train. Its entries carry passage numbers starting at 1 and are
     * the reference that every deviation in circolato is measured against.
     */
    private final Map<IDTrenoFile, TrenoTeorico> teorico = new HashMap<>();
    /**
     * Maps a train number including its course suffix (for example "1234@day2") to the file id. A
     * repeated number overwrites the earlier id, so only the last train loaded with that number
     * can be found by number.
     */
    private final Map<String, IDTrenoFile> mapNumeriTreni = new HashMap<>();

    /**
     * Station tracks are not recorded with this constructor.
     */
    public InterfacciaFileBV4(File file, InterfacciaOrario io) {
        this(file, io, false);
    }

    public InterfacciaFileBV4(File file, InterfacciaOrario io, boolean leggiBinariStazione) {
        super();
        this.file = file;
        interfacciaOrario = io;
        this.leggiBinariStazione = leggiBinariStazione;
    }

    public String getFileName() {
        return file.getName();
    }

    @Override
    public int caricaFile() {
        // Data of this format is only loaded through parseBinaryTrenoMicroDataV4 or the SAX
        // handler, so the generic load entry point refuses to run.
        throw new IllegalStateException("Deserializing a file from binary V3 trenissimo file format?");
    }

    /**
     * Reads the binary layout in a fixed order: the time window, the station, station-track and
     * line-track dictionaries, then each train with its entries and their per-run actual data.
     * Every field is read even when its value is not kept, so that later reads stay aligned with
     * the stream. The dictionaries come before any train record, so a ScenarioMismatchException
     * from an unknown UUID is thrown before anything is stored in the shared maps.
     */
    protected void parseBinaryTrenoMicroDataV4(ObjectInputStream in) throws IOException, ScenarioMismatchException {
        // time scenario
        LocalDate startDate = LocalDate.ofEpochDay(in.readLong());
        // Each date is an epoch day stored as a long and each time a second of the day stored as
        // an int. LocalTime.ofSecondOfDay rejects values outside 0..86399 with a
        // DateTimeException.
        LocalTime startTime = LocalTime.ofSecondOfDay(in.readInt());
        LocalDate endDate = LocalDate.ofEpochDay(in.readLong());
        LocalTime endTime = LocalTime.ofSecondOfDay(in.readInt());

        startDate.atTime(startTime);
        endDate.atTime(endTime);

        // train categories
        Map<String, Integer> trainCategoryLookup = new HashMap<>();
        // Maps category descriptions, for every code type, to category ids. Optional code types
        // are entered first and mandatory ones second, so when two descriptions coincide the
        // mapping from the mandatory code type overwrites the optional one.
        for (IDatiCategoriaTreno categoriaTreno : this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            for (IDatiTipoCodice dtc : this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (!dtc.isObbligatorio()) {
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    if (descrizioneCategoria != null) {
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                    }
                }
            }
        }
        for (IDatiCategoriaTreno categoriaTreno : this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            for (IDatiTipoCodice dtc : this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.isObbligatorio()) {
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    if (descrizioneCategoria != null) {
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                    }
                }
            }
        }
        // Fallback for category descriptions missing from the lookup. It is the first ordered
        // category, so an empty category list makes get(0) throw before any train is read.
        int defaultCategoryId = this.interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0).getID();

        // station and station track uuid to id
        Map<String, Integer> uuidToIdLocalita = new HashMap<>();
        Map<Integer, Integer> indexToIdLocalita = new HashMap<>();
        Map<String, Integer> uuidToIdBinario = new HashMap<>();
        Map<Integer, Integer> indexToIdBinario = new HashMap<>();

        // Builds UUID-to-database-id maps for every station and each of its station tracks. The
        // file refers to these through its own integer indices, which the dictionaries read next
        // translate.
        for (DatiLocalita localita : this.interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            uuidToIdLocalita.put(localita.uuid, localita.idLocalita);
            for (DatiBinario binario : this.interfacciaOrario.getInfrastruttura().getBinariStazione(localita.idLocalita).values()) {
                uuidToIdBinario.put(binario.uuid, binario.idBinario);
            }
        }

        // Each dictionary record is a UTF string UUID followed by the file's int index. That index
        // is the key that entries and actual-data records use later.
        int stationsDictSize = in.readInt();
        for (int i = 0; i < stationsDictSize; i++) {
            String stationUUID = in.readUTF();
            int stationIndex = in.readInt();
            // A UUID that the loaded infrastructure does not contain means the file was simulated
            // on a different network, so loading stops here.
            if (!uuidToIdLocalita.containsKey(stationUUID)) {
                throw new ScenarioMismatchException("Station UUID not found: " + stationUUID);
            }
            indexToIdLocalita.put(stationIndex, uuidToIdLocalita.get(stationUUID));
        }

        int stationTracksDictSize = in.readInt();
        for (int i = 0; i < stationTracksDictSize; i++) {
            String stationTrackUUID = in.readUTF();
            int stationTrackIndex = in.readInt();
            if (!uuidToIdBinario.containsKey(stationTrackUUID)) {
                throw new ScenarioMismatchException("Station track UUID not found: " + stationTrackUUID);
            }
            indexToIdBinario.put(stationTrackIndex, uuidToIdBinario.get(stationTrackUUID));
        }

        // line track uuid to id
        Map<String, DatiArco> uuidToArco = new HashMap<>();
        Map<Integer, DatiArco> indexToArco = new HashMap<>();
        Map<Integer, DatiArco> idArcoToOppositeDirection = new HashMap<>();
        // For each arc, finds the arc of the same line running in the opposite direction by
        // comparing every pair of arcs, which is quadratic in the number of arcs. When several
        // arcs qualify, the last one visited wins.
        for (DatiArco arco : this.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            uuidToArco.put(arco.uuid, arco);
            for (DatiArco arco2 : this.interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (arco2.isArcoInversoStessaLinea(arco)) {
                    idArcoToOppositeDirection.put(arco.idArco, arco2);
                }
            }
        }

        // Line tracks are resolved to whole DatiArco objects rather than ids, because the
        // direction check below needs each arc's start station.
        int lineTracksDictSize = in.readInt();
        for (int i = 0; i < lineTracksDictSize; i++) {
            String lineTrackUUID = in.readUTF();
            int lineTrackIndex = in.readInt();
            if (!uuidToArco.containsKey(lineTrackUUID)) {
                throw new ScenarioMismatchException("Line track UUID not found: " + lineTrackUUID);
            }
            indexToArco.put(lineTrackIndex, uuidToArco.get(lineTrackUUID));
        }

        // train structure
        int trainsCount = in.readInt();
        for (int trainIdx = 0; trainIdx < trainsCount; trainIdx++) {
            {
                // The train header is read in this order: number, scheduled train index (skipped),
                // course index, composition, category description, and colour as an RGB int.
                String numeroTreno = in.readUTF();
                in.readInt(); // scheduled train index
                int courseIndex = in.readInt();
                String composizione = in.readUTF();
                String categoria = in.readUTF();
                // Color(int) takes the low 24 bits as RGB and gives a fully opaque colour.
                Color coloreTreno = new Color(in.readInt());

                TrenoTeorico currentTreno = new TrenoTeorico(true);
                // File ids are the position of the train in the stream, starting from 0.
                currentTreno.idTreno = new IDTrenoFile(trainIdx);
                // The course suffix keeps repeated runs of the same number apart. For example,
                // "1234" becomes "1234@day2" with course index 2, "1234@yesterday" with -1, and
                // stays "1234" with 0.
                currentTreno.numero = numeroTreno + getCourseSuffix(courseIndex);
                currentTreno.composizione = composizione;
                // An unknown description logs a warning and falls back to the first ordered
                // category.
                if (trainCategoryLookup.containsKey(categoria)) {
                    currentTreno.idClassificaTreno = trainCategoryLookup.get(categoria);
                } else {
                    Logger.getLogger("mainLogger").log(Level.WARNING, "Train category not found: {0}", categoria);
                    currentTreno.idClassificaTreno = defaultCategoryId;
                }
                currentTreno.colore = coloreTreno;
                currentTreno.percorso = new LinkedList<>();
                mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);

                teorico.put(currentTreno.idTreno, currentTreno);

                // The database lookup uses the bare number, without the course suffix.
                IDTreno idTrenoDB = this.interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                if (idTrenoDB != null) {
                    corrispondenzeTreniFileDB.put(currentTreno.idTreno, idTrenoDB);
                }

                // Each entry is one passage of the train at a station. Entries are stored in
                // stream order.
                int entriesCount = in.readInt();
                // entry
                for (int entryIdx = 0; entryIdx < entriesCount; entryIdx++) {
                    // The entry layout is: index, scheduled arrival and departure, published
                    // arrival and departure (read to keep the stream aligned), station index,
                    // station-track index, line-track index, and entry type.
                    int index = in.readInt();
                    int scheduledArrival = in.readInt();
                    int scheduledDeparture = in.readInt();
                    int publishedarrival = in.readInt();
                    int publisheddeparture = in.readInt();
                    int stationIndex = in.readInt();
                    int stationTrackIndex = in.readInt();
                    int lineTrackIndex = in.readInt();
                    int entryType = in.readInt();

                    TrenoTeoricoPercorsoBV3 currentPathEntry = new TrenoTeoricoPercorsoBV3();
                    currentPathEntry.idTreno = currentTreno.idTreno;
                    // Type 0 is a stop; every other value is a transit.
                    currentPathEntry.tipoPassaggio = entryType == 0 ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO;
                    // Passages are stored from 1, so file index 0 becomes passage 1.
                    // leggiSosteAssolute relies on passage minus 1 being the position in the path.
                    currentPathEntry.passaggio = index + 1;
                    currentPathEntry.idLocalita = indexToIdLocalita.get(stationIndex);
                    // Integer division and remainder split the seconds from the scenario start
                    // into day and time of day. For example, 90000 gives day 1 and 3600. Java
                    // truncates toward zero, so a negative value such as -3600 gives day 0 and
                    // time -3600.
                    currentPathEntry.giornataArrivo = scheduledArrival / DAY_TO_SECONDS;
                    currentPathEntry.oraArrivo = scheduledArrival % DAY_TO_SECONDS;
                    currentPathEntry.giornataPartenza = scheduledDeparture / DAY_TO_SECONDS;
                    currentPathEntry.oraPartenza = scheduledDeparture % DAY_TO_SECONDS;
                    // An index of -1 means no track. An index missing from the dictionary also
                    // yields null.
                    currentPathEntry.idBinario = stationTrackIndex == -1 ? null : indexToIdBinario.get(stationTrackIndex);
                    // The file gives the line track without a direction. When the arc does not
                    // start at this entry's station, its opposite-direction partner is used if one
                    // exists, so idArcoUscita names the arc leaving this station whenever such a
                    // partner exists. An index of -1 leaves idArcoUscita unset.
                    DatiArco arco = lineTrackIndex == -1 ? null : indexToArco.get(lineTrackIndex);
                    if (arco != null) {
                        if (arco.idLocalitaProvenienza != currentPathEntry.idLocalita) {
                            DatiArco arcoInverso = idArcoToOppositeDirection.get(arco.getID());
                            if (arcoInverso == null) {
                                currentPathEntry.idArcoUscita = arco.getID();
                            } else {
                                currentPathEntry.idArcoUscita = arcoInverso.getID();
                            }
                        } else {
                            currentPathEntry.idArcoUscita = arco.getID();
                        }
                    }

                    currentTreno.percorso.add(currentPathEntry);

                    // occorrenza
                    OccorrenzaCircolato currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                    OccorrenzaCircolato currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);
                    Map<Integer, Integer> mapDeltaArrival = new HashMap<>();
                    circolato.put(currentArrival, mapDeltaArrival);
                    Map<Integer, Integer> mapDeltaDeparture = new HashMap<>();
                    circolato.put(currentDeparture, mapDeltaDeparture);

                    if (leggiBinariStazione) {
                        // A single map is shared by the arrival and departure keys (see
                        // binariCircolato).
                        Map<Integer, Integer> mapBinari = new HashMap<>();
                        binariCircolato.put(currentArrival, mapBinari);
                        binariCircolato.put(currentDeparture, mapBinari);
                    }

                    // actual data
                    int actualDatasCount = in.readInt();
                    for (int actualDataIdx = 0; actualDataIdx < actualDatasCount; actualDataIdx++) {
                        // Each actual-data record holds the run index, actual arrival, actual
                        // departure, station-track index and line-track index. The line-track
                        // index is read to keep the stream aligned.
                        int runIndex = in.readInt();
                        int actualArrival = in.readInt();
                        int actualDeparture = in.readInt();
                        int actualStationTrackIndex = in.readInt();
                        int actualLineTrackIndex = in.readInt();

                        if (leggiBinariStazione) {
                            // A track index of -1, or one missing from the dictionary, stores
                            // nothing for this run.
                            Integer idBinarioStazioneActual = actualStationTrackIndex == -1 ? null : indexToIdBinario.get(actualStationTrackIndex);
                            if (idBinarioStazioneActual != null) {
                                binariCircolato.get(currentArrival).put(runIndex, idBinarioStazioneActual);
                            }
                        }
                        // Deviations are taken against the full scheduled seconds, before the
                        // split into day and time. For example, scheduled 3600 and actual 3480
                        // give -120, that is, two minutes early.
                        int deltaArrival = actualArrival - scheduledArrival;
                        int deltaDeparture = actualDeparture - scheduledDeparture;
                        // Keyed by run index, so a repeated run index overwrites the earlier
                        // deviation.
                        mapDeltaArrival.put(runIndex, deltaArrival);
                        mapDeltaDeparture.put(runIndex, deltaDeparture);
                    }
                }
            }
        }
    }

    /**
     * All negative course indices produce the same suffix. Courses -1 and -2 of one number
     * therefore get identical numbers, and the one loaded later replaces the other in
     * mapNumeriTreni.
     */
    private static String getCourseSuffix(int courseIndex) {
        if (courseIndex < 0) {
            return "@yesterday";
        } else if (courseIndex > 0) {
            return "@day" + courseIndex;
        } else {
            return "";
        }
    }

    @Override
    public DefaultHandler getSAXCircolatoParser() {
        // Returns a new handler on each call, each with its own train counter starting at 0. Two
        // documents parsed with separate handlers therefore reuse file ids and overwrite entries
        // in the shared maps.
        return new SAXCircolatoParserV4();
    }

    @Override
    public IDTreno getIDTrenoDBDaIDTrenoFile(IDTrenoFile idTF) {
        // Returns null when the file train's number had no database match.
        return corrispondenzeTreniFileDB.get(idTF);
    }

    /**
     * SAX handler for the XML form. It expects train elements that contain entry elements, which
     * in turn contain actualData elements, and it carries the current train, entry and occurrence
     * maps from one callback to the next. The constructor builds all UUID lookups once from the
     * timetable, before parsing starts.
     */
    private class SAXCircolatoParserV4 extends DefaultHandler {

        private final Map<String, Integer> trainCategoryLookup = new HashMap<>();
        private final Map<String, Integer> stationsLookup = new HashMap<>();
        private final Map<String, Integer> stationTracksLookup = new HashMap<>();
        private final Map<String, DatiArco> lineTracksLookup = new HashMap<>();
        /**
         * Holds opposite-direction partners only for the arcs selected in the constructor. Every
         * other line track is used exactly as the file gives it.
         */
        private final Map<String, DatiArco> lineTracksLookupOppositeDirection = new HashMap<>();
        /**
         * Next file id to assign. It is incremented once per train element.
         */
        private int idTreno;
        /**
         * Parse state between callbacks. startElement for train and entry sets it and endElement
         * clears it, so actualData must appear inside an entry and an entry inside a train.
         */
        private TrenoTeorico currentTreno;
        private OccorrenzaCircolato currentArrival;
        private OccorrenzaCircolato currentDeparture;
        private TrenoTeoricoPercorsoBV3 currentPathEntry;
        private HashMap<Integer, Integer> mapDeltaArrival;
        private HashMap<Integer, Integer> mapDeltaDeparture;
        private HashMap<Integer, Integer> mapBinari;

        public SAXCircolatoParserV4() {
            // As in the binary loader, descriptions from mandatory code types overwrite optional
            // ones when they coincide.
            for (IDatiCategoriaTreno categoriaTreno : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (!dtc.isObbligatorio()) {
                        String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                        if (descrizioneCategoria != null) {
                            trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                        }
                    }
                }
            }
            for (IDatiCategoriaTreno categoriaTreno : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.isObbligatorio()) {
                        String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                        if (descrizioneCategoria != null) {
                            trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                        }
                    }
                }
            }

            for (DatiLocalita localita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                stationsLookup.put(localita.getUUID(), localita.getID());
                Map<Integer, DatiBinario> map = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
                for (DatiBinario binario : map.values()) {
                    stationTracksLookup.put(binario.uuid, binario.idBinario);
                }
            }
            for (DatiArco arco : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                lineTracksLookup.put(arco.getUUID(), arco);
                // Only arcs whose usoArco is DN and whose type reports isFSB get an
                // opposite-direction entry. The pairing scans all arcs for each such arc.
                if (arco.usoArco == IDatiArco.UsoArco.DN
                        && arco.getTipo().isFSB()) {
                    for (DatiArco arco2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                        if (arco2.isArcoInversoStessaLinea(arco)) {
                            lineTracksLookupOppositeDirection.put(arco.getUUID(), arco2);
                        }
                    }
                }
            }
        }

        /**
         * "stop" and "turnback" are stops and "pass" is a transit. Any other text also counts as a
         * stop, while a missing type attribute (null) makes the switch on String throw a
         * NullPointerException.
         */
        private TipoPassaggio tipoPassaggioFromString(String s) {
            switch (s) {
                case "stop":
                    return TipoPassaggio.FERMATA;
                case "turnback":
                    return TipoPassaggio.FERMATA;
                case "pass":
                    return TipoPassaggio.TRANSITO;
            }
            return TipoPassaggio.FERMATA;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
                case "train":
                    currentTreno = new TrenoTeorico(true);
                    currentTreno.idTreno = new IDTrenoFile(idTreno++);
                    currentTreno.composizione = attributes.getValue("trainset");
                    String courseIndexAttr = attributes.getValue("courseIndex");
                    // A missing or empty courseIndex counts as 0. Non-numeric text throws a
                    // NumberFormatException out of the parser.
                    int courseIndex = (courseIndexAttr != null && !courseIndexAttr.isEmpty()) ? Integer.parseInt(courseIndexAttr) : 0;
                    String numeroTreno = attributes.getValue("trainNumber");
                    currentTreno.numero = numeroTreno + getCourseSuffix(courseIndex);
                    // The lookup returns null for an unknown description; no fallback category is
                    // applied in this handler.
                    currentTreno.idClassificaTreno = trainCategoryLookup.get(attributes.getValue("category"));
                    String colorAttr = attributes.getValue("color");
                    // Integer.decode accepts decimal, hex with a "0x" or "#" prefix, and octal
                    // with a leading zero; for example "#FF0000" gives red. A missing attribute
                    // gives black.
                    currentTreno.colore = (colorAttr == null) ? Color.black : new Color(Integer.decode(colorAttr));
                    // The train is registered by number and linked to the database immediately,
                    // but it only enters teorico when its end tag arrives.
                    mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);
                    IDTreno idTrenoDB = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                    if (idTrenoDB != null) {
                        corrispondenzeTreniFileDB.put(currentTreno.idTreno, idTrenoDB);
                    }
                    break;
                case "entry":
                    String index = attributes.getValue("index");
                    String scheduledDeparture = attributes.getValue("scheduledDeparture");
                    String scheduledArrival = attributes.getValue("scheduledArrival");
                    String publishedDeparture = attributes.getValue("publishedDeparture");
                    String publishedArrival = attributes.getValue("publishedArrival");
                    String stationUUID = attributes.getValue("stationUUID");
                    String stationTrackUUID = attributes.getValue("stationTrackUUID");
                    String lineTrackUUID = attributes.getValue("lineTrackUUID");
                    String type = attributes.getValue("type");

                    currentPathEntry = new TrenoTeoricoPercorsoBV3();
                    currentPathEntry.idTreno = currentTreno.idTreno;
                    currentPathEntry.tipoPassaggio = tipoPassaggioFromString(type);
                    // The index attribute counts from 0 in the file, while passages are stored
                    // from 1. A missing index makes parseInt throw a NumberFormatException.
                    currentPathEntry.passaggio = Integer.parseInt(index) + 1;
                    currentPathEntry.idLocalita = stationsLookup.get(stationUUID);
                    // A missing or unknown stationTrackUUID leaves idBinario null.
                    currentPathEntry.idBinario = stationTracksLookup.get(stationTrackUUID);
                    // An arc with an opposite-direction partner is kept when this entry's station
                    // is its start station; otherwise the partner is used. Arcs without a partner
                    // are used as given. An unknown UUID makes the lookup return null, so the
                    // getID call throws.
                    if (lineTrackUUID == null) {
                        currentPathEntry.idArcoUscita = null;
                    } else {
                        if (lineTracksLookupOppositeDirection.containsKey(lineTrackUUID)) {
                            if (currentPathEntry.idLocalita == lineTracksLookup.get(lineTrackUUID).idLocalitaProvenienza) {
                                currentPathEntry.idArcoUscita = lineTracksLookup.get(lineTrackUUID).getID();
                            } else {
                                currentPathEntry.idArcoUscita = lineTracksLookupOppositeDirection.get(lineTrackUUID).getID();
                            }
                        } else {
                            currentPathEntry.idArcoUscita = lineTracksLookup.get(lineTrackUUID).getID();
                        }
                    }

                    // Occurrence keys are created only for the times present in the element. A
                    // missing scheduledArrival leaves currentArrival null, because it is reset at
                    // the end of each entry, so no arrival deviations are recorded for that
                    // passage.
                    if (scheduledArrival != null) {
                        currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                        int arrivalTimeSeconds = Integer.parseInt(scheduledArrival);
                        // Uses the same day and time split as the binary loader; for example,
                        // 90000 gives day 1 and 3600.
                        currentPathEntry.giornataArrivo = arrivalTimeSeconds / DAY_TO_SECONDS;
                        currentPathEntry.oraArrivo = arrivalTimeSeconds % DAY_TO_SECONDS;
                    }
                    if (scheduledDeparture != null) {
                        currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);
                        int departureTimeSeconds = Integer.parseInt(scheduledDeparture);
                        currentPathEntry.giornataPartenza = departureTimeSeconds / DAY_TO_SECONDS;
                        currentPathEntry.oraPartenza = departureTimeSeconds % DAY_TO_SECONDS;
                    }

                    // Each occurrence gets a new map here, and the actualData elements that follow
                    // fill it.
                    if (currentArrival != null) {
                        mapDeltaArrival = new HashMap<>();
                        circolato.put(currentArrival, mapDeltaArrival);
                    }
                    if (currentDeparture != null) {
                        mapDeltaDeparture = new HashMap<>();
                        circolato.put(currentDeparture, mapDeltaDeparture);
                    }

                    if (leggiBinariStazione) {
                        mapBinari = new HashMap<>();
                        binariCircolato.put(currentArrival, mapBinari);
                        binariCircolato.put(currentDeparture, mapBinari);
                    }
                    break;
                case "actualData":
                    // The runIndex attribute is required; parseInt of a missing value throws a
                    // NumberFormatException.
                    int runIndex = Integer.parseInt(attributes.getValue("runIndex"));

                    String actualArrival = attributes.getValue("actualArrival");
                    if (actualArrival != null && currentArrival != null) {
                        // Rebuilds the scheduled absolute seconds from day and time. For example,
                        // day 1 and 3600 give 90000, so an actual arrival of 90120 stores a
                        // deviation of +120 for this run.
                        int delta = Integer.parseInt(actualArrival)
                                - (currentPathEntry.oraArrivo + (currentPathEntry.giornataArrivo * DAY_TO_SECONDS));
                        mapDeltaArrival.put(runIndex, delta);
                    }

                    String actualDeparture = attributes.getValue("actualDeparture");
                    if (actualDeparture != null && currentDeparture != null) {
                        int delta = Integer.parseInt(actualDeparture)
                                - (currentPathEntry.oraPartenza + (currentPathEntry.giornataPartenza * DAY_TO_SECONDS));
                        mapDeltaDeparture.put(runIndex, delta);
                    }

                    // The track goes into the map under the arrival key, which the departure key
                    // of the same passage shares.
                    if (leggiBinariStazione) {
                        String actualStationTrackUUID = attributes.getValue("stationTrackUUID");
                        if (actualStationTrackUUID != null) {
                            Integer idBinarioStazioneActual = stationTracksLookup.get(actualStationTrackUUID);
                            if (idBinarioStazioneActual != null) {
                                binariCircolato.get(currentArrival).put(runIndex, idBinarioStazioneActual);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "train":
                    // reimposto i tipi di passaggio partenza e arrivo
                    // perche' al momento attuale del file non sono salvati
                    TrenoTeoricoPercorso firstEntry = currentTreno.percorso.getFirst();
                    firstEntry.tipoPassaggio = TipoPassaggio.PARTENZA;
                    firstEntry.oraArrivo = firstEntry.oraPartenza;
                    firstEntry.giornataArrivo = firstEntry.giornataPartenza;

                    TrenoTeoricoPercorso lastEntry = currentTreno.percorso.getLast();
                    lastEntry.tipoPassaggio = TipoPassaggio.ARRIVO;
                    lastEntry.oraPartenza = lastEntry.oraArrivo;
                    lastEntry.giornataPartenza = lastEntry.giornataArrivo;

                    // The train enters teorico only here, after all of its entries have been
                    // appended.
                    teorico.put(currentTreno.idTreno, currentTreno);
                    currentTreno = null;
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
                case "entry":
                    // Entries are appended in document order, so the path follows the file order
                    // rather than the index attribute.
                    currentTreno.percorso.add(currentPathEntry);
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

    }

    @Override
    public boolean salvaFile() {
        // Writing is not supported for this format.
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    /**
     * Legge il circolato del treno identificato dal passaggio specificato. Le
     * informazioni sono ritornate sotto forma di una mappa tra gli scostamenti
     * e il relativo numero di occorrenze di quello scostamento.
     *
     * @param idTreno
     * @param passaggio
     * @param arrivo
     * @param giornoInizio
     * @param giornoFine
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        // Passing null for both cut limits disables tail cutting, so every deviation in the day
        // range is counted.
        return leggiCircolatoPerGiornata(idTreno, passaggio, arrivo, giornoInizio, giornoFine, null, null).getOccurrencesMap();
    }

    /**
     * Builds a DaysCounter from the stored deviations of one passage. The cast to IDTrenoFile
     * means any other IDTreno type throws a ClassCastException. A missing occurrence prints a
     * message and returns an empty counter.
     */
    private DaysCounter leggiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine,
            Integer taglioTop, Integer taglioBottom) {
        DaysCounter dc = new DaysCounter();
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        Map<Integer, Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno == null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return dc;
        }
        Iterator<Map.Entry<Integer, Integer>> eii = mapDatoGiorno.entrySet().iterator();
        while (eii.hasNext()) {
            Map.Entry<Integer, Integer> e = eii.next();
            /*
             e.getKey: giornata di circolato
             e.getValue: scostamento in tale giornata
             */
            int giornata = e.getKey();
            // Both ends of the range are inclusive; for example, giornoInizio 0 and giornoFine 6
            // take runs 0 through 6.
            if (giornoInizio <= giornata && giornata <= giornoFine) {
                Integer deviazione = e.getValue();
                /**
                 * Taglio delle code, se tecnicamente impossibile e' null
                 */
                if (deviazione != null && (taglioBottom != null && deviazione <= taglioBottom || taglioTop != null && deviazione >= taglioTop)) {
                    continue;
                }
                dc.add(deviazione, giornata);
            }
        }
        return dc;
    }

    /**
     * Legge il circolato ottenuto dalla simulazione senza contare le
     * occorrenze, per poterlo confrontare con il relativo file dell'orario
     * teorico
     *
     * @return una mappa di {@link TrenoTeorico} su {@link TrenoSimulato}
     */
    @Override
    public Map<TrenoTeorico, TrenoSimulato> leggiCircolatoInTrenoSimulato() {
        // Groups occurrences by their scheduled train, skipping trains present in circolato but
        // absent from teorico. Every run's deviation is passed to addDatoSimulato with its passage
        // and arrival flag. Both maps are HashMaps, so iteration order is unspecified.
        Map<TrenoTeorico, TrenoSimulato> mapSim = new HashMap<>();
        Iterator<OccorrenzaCircolato> iOC = circolato.keySet().iterator();
        while (iOC.hasNext()) {
            OccorrenzaCircolato oc = iOC.next();
            TrenoTeorico tt = teorico.get(oc.getIdTreno());
            if (tt == null) {
                continue;
            }
            Map<Integer, Integer> mapCircolato = circolato.get(oc);
            if (!mapSim.containsKey(tt)) {
                mapSim.put(tt, new TrenoSimulato(oc.getIdTreno()));
            }
            Iterator<Integer> igg = mapCircolato.keySet().iterator();
            while (igg.hasNext()) {
                int gg = igg.next();
                mapSim.get(tt).addDatoSimulato(
                        gg, oc.getPassaggio(), mapCircolato.get(gg), oc.isArrivo());
            }
        }
        return mapSim;
    }

    /**
     * leggi il circolato di un singolo treno
     *
     * @param idTreno
     * @param passaggio
     * @param arrivo
     * @return una mappa tra giornata e scostamento; vuota se non ci sono dati
     */
    @Override
    public Map<Integer, Integer> leggiRitardiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        // Unlike the occurrence-counting variants, no tails are cut: every run in the inclusive
        // range is copied with its deviation.
        Map<Integer, Integer> risultato = new HashMap<>();
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        Map<Integer, Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno == null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return risultato;
        }
        Iterator<Map.Entry<Integer, Integer>> eii = mapDatoGiorno.entrySet().iterator();
        while (eii.hasNext()) {
            Map.Entry<Integer, Integer> e = eii.next();
            /*
             e.getKey: giornata di circolato
             e.getValue: scostamento in tale giornata
             */
            int giornata = e.getKey();
            if (giornoInizio <= giornata && giornata <= giornoFine) {
                Integer deviazione = e.getValue();
                risultato.put(giornata, deviazione);
            }
        }
        return risultato;
    }

    @Override
    public Map<Integer, Integer> leggiCircolatoGiornaliero(IDTreno idTreno, int passaggio, boolean arrivo) {
        // Returns the stored map itself, not a copy, so changes made by the caller alter the
        // loaded data. Returns null when the train, passage and direction have no occurrence.
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        return circolato.get(oc);
    }

    /**
     * Legge il circolato delle soste dei treni indicati. Le informazioni sono
     * ritornate sotto forma di una mappa tra gli scostamenti e il relativo
     * numero di occorrenze di quello scostamento.
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioSosteTop
     * @param taglioSosteBottom
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiSoste(Map<IDTreno, Integer> mapTreni, int giornoInizio,
            int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        // Builds a histogram of dwell deviations over one passage per train, as given by mapTreni.
        // Each value counts the (train, run) pairs that share that dwell deviation.
        Map<Integer, Integer> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, e.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, e.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            // Trains missing either occurrence are left out of the result entirely.
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                continue;
            }

            /**
             * Scorro per ogni giornata, calcolando per ogni giorno la sosta
             * come differenza tra scostamento in uscita e scostamento in
             * partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    // The cuts test the arrival deviation, not the dwell deviation. A run is kept
                    // only when taglioSosteBottom < arrival deviation < taglioSosteTop and the
                    // departure map also has that run.
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso >= taglioSosteTop || deviazioneIngresso <= taglioSosteBottom) {
                        continue;
                    }

                    //calcolo dell'effettivo scostamento dalla sosta per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso;
                    // Removing the count and putting it back incremented stores 1 the first time a
                    // deviation appears.
                    Integer occorrenze = risultato.remove(deviazione);
                    if (occorrenze == null) {
                        occorrenze = 1;
                    } else {
                        occorrenze++;
                    }
                    risultato.put(deviazione, occorrenze);
                }
            }
        }
        return risultato;
    }

    /**
     * Legge il circolato delle soste dei treni indicati. Le informazioni sono
     * ritornate sotto forma di una mappa tra idTreno ed un conteggio perGiorno
     * delle deviazioni derivanti di circolazione.
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioSosteTop
     * @param taglioSosteBottom
     * @return una mappa tra idTreno e il conteggio per giornata degli
     * scostamenti
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSostePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio,
            int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        // Same per-run dwell computation as leggiSoste, but grouped per train in a DaysCounter.
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, e.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, e.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            // Trains without data still receive an empty counter, so every key of mapTreni appears
            // in the result.
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                risultato.put(idTreno, dc);
                continue;
            }

            /*
             Scorro per ogni giornata, calcolando per ogni giorno la sosta
             come differenza tra scostamento in uscita e scostamento in
             partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso >= taglioSosteTop || deviazioneIngresso <= taglioSosteBottom) {
                        continue;
                    }

                    //calcolo dell'effettivo scostamento dalla sosta per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso;
                    dc.add(deviazione, giornata);
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Legge il circolato delle percorrenze dei treni indicati. Le informazioni
     * sono ritornate sotto forma di una mappa tra gli scostamenti e il relativo
     * numero di occorrenze di quello scostamento.
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param mapUscitaTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioMin
     * @param taglioMax
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenza(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
            int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<Integer, Integer> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();

            //i passaggi di ingresso e di uscita dallo spostamento da analizzare
            int passaggio1 = e.getValue();
            // Exit passage of the same train. A train missing from mapUscitaTreni makes the
            // unboxing throw a NullPointerException.
            int passaggio2 = mapUscitaTreni.get(idTreno);
            // The passages are ordered so the departure side is always the earlier one, whichever
            // map held it; for example, 5 and 3 become 3 and 5.
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            // Run-time deviation pairs the departure at the earlier passage with the arrival at
            // the later one.
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);

            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                continue;
            }

            /*
                Scorro per ogni giornata, calcolando per ogni giorno 
                la percorrenza come differenza tra scostamento in uscita e
                scostamento in partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    // The cut tests the departure deviation: a run is kept only when taglioMin <
                    // departure deviation < taglioMax.
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso <= taglioMin || deviazioneIngresso >= taglioMax) {
                        continue;
                    }

                    //calcolo dell'effettivo scostamento della percorrenza per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso;
                    Integer occorrenze = risultato.remove(deviazione);
                    if (occorrenze == null) {
                        occorrenze = 1;
                        risultato.put(deviazione, occorrenze);
                    } else {
                        occorrenze++;
                        risultato.put(deviazione, occorrenze);
                    }
                }
            }
        }
        return risultato;
    }

    /**
     * Legge il circolato delle percorrenze dei treni indicati. Le informazioni
     * sono ritornate sotto forma di una mappa tra idTreno ed un conteggio per
     * giorno degli scostamenti.
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param mapUscitaTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioMin
     * @param taglioMax
     * @return una mappa tra idTreno e il conteggio per giornata degli
     * scostamenti
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
            int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        // Per-train version of leggiPercorrenza. Trains without data still get an empty counter.
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            DaysCounter dc = new DaysCounter();

            //i passaggi di ingresso e di uscita dallo spostamento da analizzare
            int passaggio1 = e.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);

            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                risultato.put(idTreno, dc);
                continue;
            }

            /*
                Scorro per ogni giornata, calcolando per ogni giorno 
                la percorrenza come differenza tra scostamento in uscita e
                scostamento in partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso <= taglioMin || deviazioneIngresso >= taglioMax) {
                        continue;
                    }

                    //calcolo dell'effettivo scostamento della percorrenza per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso;
                    dc.add(deviazione, giornata);
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Legge il circolato delle soste dei treni indicati. Le informazioni sono
     * ritornate sotto forma di una mappa tra gli scostamenti e il relativo
     * numero di occorrenze di quello scostamento.
     * <p>
     * In questa funzione, a differenza di leggiSoste, le soste vengono
     * considerate in termini assoluti
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioSosteMin
     * @param taglioSosteMax
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiSosteAssolute(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine,
            int taglioSosteMin, int taglioSosteMax) {
        // Same pairing as leggiSoste, but the scheduled dwell is added to each dwell deviation, so
        // the histogram counts actual dwell times in seconds.
        Map<Integer, Integer> risultato = new HashMap<>();

        /*
        Legge tutti i treni uno per uno, e calcola la fermata come differenza 
        tra scostamento in partenza ed in arrivo (che restano NELLA STESSA
        GIORNATA)
         */
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, e.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, e.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            // Position passaggio - 1 holds passage passaggio only when passages are numbered 1, 2,
            // 3... in path order, as they are when file indices run consecutively from 0.
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio() - 1);

            /*
             calcolo della sosta teorica della localita' in cui effettuo
             la sosta
             */
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS;
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                continue;
            }

            /**
             * Scorro per ogni giornata, calcolando per ogni giorno la sosta
             * come differenza tra scostamento in uscita e scostamento in
             * partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    // A run is kept only when taglioSosteMax < arrival deviation < taglioSosteMin.
                    // The argument named Min must therefore be the larger value for any run to
                    // pass.
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso >= taglioSosteMin || deviazioneIngresso <= taglioSosteMax) {
                        continue;
                    }

                    /*
                     calcolo dell'effettivo scostamento dalla sosta per 
                     ogni giornata, con in piu' la differenza tra sosta 
                     teorica e intertempo
                     */
                    int deviazione = deviazioneUscita - deviazioneIngresso + tds;
                    //calcolo del numero di volte in cui la sosta ricorre
                    Integer occorrenze = risultato.remove(deviazione);
                    // Example: a scheduled dwell of 600 with deviations of +120 on arrival and
                    // +180 on departure gives an actual dwell of 660 seconds, which is then
                    // counted.
                    if (occorrenze == null) {
                        occorrenze = 1;
                    } else {
                        occorrenze++;
                    }
                    risultato.put(deviazione, occorrenze);
                }
            }
        }
        return risultato;

    }

    /**
     * Legge il circolato delle soste dei treni indicati. Le informazioni sono
     * ritornate sotto forma di una mappa tra idTreni e DaysCounter.
     * <p>
     * In questa funzione, a differenza di leggiSoste, le soste vengono
     * considerate in termini assoluti
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioSosteMin
     * @param taglioSosteMax
     * @return una mappa tra idTreno e il conteggio per giornata degli
     * scostamenti
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSosteAssolutePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine,
            int taglioSosteMin, int taglioSosteMax) {
        // Per-train version of leggiSosteAssolute, adding the scheduled dwell to each run's dwell
        // deviation in a DaysCounter.
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();

        /**
         * Legge tutti i treni uno per uno, e calcola la fermata come differenza
         * tra scostamento in partenza ed in arrivo (che restano NELLA STESSA
         * GIORNATA)
         */
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, e.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, e.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio() - 1);

            /**
             * calcolo della sosta teorica della localita' in cui effettuo la
             * sosta
             */
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS;
            // Trains without data still get an empty counter.
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null) {
                risultato.put(idTreno, dc);
                continue;
            }

            /**
             * Scorro per ogni giornata, calcolando per ogni giorno la sosta
             * come differenza tra scostamento in uscita e scostamento in
             * partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    // Same bounds as leggiSosteAssolute: kept only when taglioSosteMax < arrival
                    // deviation < taglioSosteMin.
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso >= taglioSosteMin || deviazioneIngresso <= taglioSosteMax) {
                        continue;
                    }

                    /**
                     * calcolo dell'effettivo scostamento dalla sosta per ogni
                     * giornata, con in piu' la differenza tra sosta teorica e
                     * intertempo
                     */
                    int deviazione = deviazioneUscita - deviazioneIngresso + tds;
                    dc.add(deviazione, giornata);
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Legge il circolato delle percorrenze dei treni indicati. Le informazioni
     * sono ritornate sotto forma di una mappa tra gli scostamenti e il relativo
     * numero di occorrenze di quello scostamento.
     * <p>
     * In questa funzione, a differenza di leggiPercorrenza, le percorrenze
     * vengono considerate in termini assoluti, ovvero sottraendo l'ora di
     * partenza effettiva/teorica all'ora di arrivo effettiva/teorica,
     * ignorando i problemi di attraversamento mezzanotte
     * <p>
     * La mappa dei treni da analizzare è una mappa tra {@link IDTreno}
     * e la posizione del passaggio da analizzare
     *
     * @param mapTreni
     * @param mapUscitaTreni
     * @param giornoInizio
     * @param giornoFine
     * @param taglioMin
     * @param taglioMax
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenzaAssoluta(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
            int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        // Histogram of actual run times between two passages per train: the deviation difference
        // plus the scheduled time between them.
        Map<Integer, Integer> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();

            //i passaggi di ingresso e di uscita dallo spostamento da analizzare
            int passaggio1 = e.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            // A linear scan of the path finds the entries for both passages. If either is missing,
            // the train is skipped.
            LinkedList<DatiPercorsoLocalita> ldpl = leggiPercorso(idTreno);
            DatiPercorsoLocalita dplIngresso = null;
            DatiPercorsoLocalita dplUscita = null;
            Iterator<DatiPercorsoLocalita> iT = ldpl.iterator();
            while (iT.hasNext()) {
                DatiPercorsoLocalita dpl = iT.next();
                if (dpl.passaggio == passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio == passaggio2) {
                    dplUscita = dpl;
                }
            }
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null || dplIngresso == null || dplUscita == null) {
                continue;
            }

            /**
             * Scorro per ogni giornata, calcolando per ogni giorno la
             * percorrenza come differenza tra scostamento in uscita e
             * scostamento in partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    // The cut tests the departure deviation at the earlier passage, keeping only
                    // taglioMin < deviation < taglioMax.
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso <= taglioMin || deviazioneIngresso >= taglioMax) {
                        continue;
                    }
                    //calcolo dell'effettivo tempo di percorrenza per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso
                            + (dplUscita.oraArrivo - dplIngresso.oraPartenza);
                    // The scheduled part uses times of day only. For example, departure 3600 and
                    // arrival 5400 with deviations +60 and +180 give 120 + 1800 = 1920 seconds.
                    Integer occorrenze = risultato.remove(deviazione);
                    if (occorrenze == null) {
                        occorrenze = 1;
                        risultato.put(deviazione, occorrenze);
                    } else {
                        occorrenze++;
                        risultato.put(deviazione, occorrenze);
                    }
                }
            }
        }
        return risultato;

    }

    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaAssolutaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
            int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        // Per-train version of leggiPercorrenzaAssoluta. Every train in mapTreni gets a counter,
        // which is empty when data or path entries are missing.
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            DaysCounter dc = new DaysCounter();

            //i passaggi di ingresso e di uscita dallo spostamento da analizzare
            int passaggio1 = e.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            LinkedList<DatiPercorsoLocalita> ldpl = leggiPercorso(idTreno);
            DatiPercorsoLocalita dplIngresso = null;
            DatiPercorsoLocalita dplUscita = null;
            Iterator<DatiPercorsoLocalita> iT = ldpl.iterator();
            while (iT.hasNext()) {
                DatiPercorsoLocalita dpl = iT.next();
                if (dpl.passaggio == passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio == passaggio2) {
                    dplUscita = dpl;
                }
            }
            if (mapDatoGiornoIngresso == null || mapDatoGiornoUscita == null || dplIngresso == null || dplUscita == null) {
                risultato.put(idTreno, dc);
                continue;
            }

            /*
             Scorro per ogni giornata, calcolando per ogni giorno la 
             percorrenza come differenza tra scostamento in uscita e
             scostamento in partenza
             */
            Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
            while (ii.hasNext()) {
                Integer giornata = ii.next();
                if (giornoInizio <= giornata && giornata <= giornoFine) {
                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso == null || deviazioneUscita == null
                            || deviazioneIngresso <= taglioMin || deviazioneIngresso >= taglioMax) {
                        continue;
                    }
                    //calcolo dell'effettivo tempo di percorrenza per ogni giornata
                    int deviazione = deviazioneUscita - deviazioneIngresso
                            + (dplUscita.oraArrivo - dplIngresso.oraPartenza);
                    dc.add(deviazione, giornata);
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Legge il circolato di tutti i treni passanti per una localita
     *
     * @param mapTreni
     * @param arrivo
     * @param giornoInizio
     * @param giornoFine
     * @return una mappa degli scostamenti in secondi e delle occorrenze
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine) {
        // Merges the single-passage histograms of all trains. For example, train A {60:2} and
        // train B {60:1, 120:1} give {60:3, 120:1}. No cut limits apply.
        Map<Integer, Integer> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            Map<Integer, Integer> provvisorio = leggiCircolato(idTreno, e.getValue(), arrivo,
                    giornoInizio, giornoFine);
            Iterator<Map.Entry<Integer, Integer>> eDI = provvisorio.entrySet().iterator();
            while (eDI.hasNext()) {
                Map.Entry<Integer, Integer> eD = eDI.next();
                Integer nTreni = risultato.get(eD.getKey());
                if (nTreni == null) {
                    risultato.put(eD.getKey(), eD.getValue());
                } else {
                    risultato.put(eD.getKey(), eD.getValue() + nTreni);
                }
            }
        }
        return risultato;
    }

    /**
     * Legge il circolato di tutti i treni passanti per una localita
     *
     * @param mapTreni
     * @param arrivo
     * @param giornoInizio
     * @param giornoFine
     * @param taglioTop
     * @param taglioBottom
     * @return una mappa tra idTreno e il conteggio per giornata degli
     * scostamenti
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine,
            Integer taglioTop, Integer taglioBottom) {
        // One passage per train, each turned into a DaysCounter with the given optional cut
        // limits.
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        Iterator<Map.Entry<IDTreno, Integer>> eIDTI = mapTreni.entrySet().iterator();
        while (eIDTI.hasNext()) {
            Map.Entry<IDTreno, Integer> e = eIDTI.next();
            IDTrenoFile idTreno = (IDTrenoFile) e.getKey();
            risultato.put(idTreno, leggiCircolatoPerGiornata(idTreno, e.getValue(), arrivo,
                    giornoInizio, giornoFine, taglioTop, taglioBottom));
        }
        return risultato;
    }

    @Override
    public boolean aggiungiOccorrenzaCircolato(IDTrenoFile idTreno, int giornata, int passaggio, boolean arrivo, int deviazione) {
        // Writing is not supported for this format.
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    @Override
    public boolean aggiungiTreno(DatiTrenoSingolo datiTreno, String composizione, LinkedList<TrenoTeoricoPercorso> percorso) {
        // Writing is not supported for this format.
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    @Override
    public TreeSet<DatiPercorso> leggiTreni(long istanteInizio, long istanteFine, Collection<Integer> archiCorridoio) {
        // Entry order and duplicate removal follow DatiPercorso's comparison.
        TreeSet<DatiPercorso> treni = new TreeSet<>();
        for (TrenoTeorico tt : teorico.values()) {
            try {
                TrenoTeoricoPercorsoBV3 ttpPrecedente = null;
                for (TrenoTeoricoPercorso ttpv1 : tt.percorso) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3) ttpv1;
                    // A missing arrival is filled from the departure in place, which changes the
                    // stored path for later queries as well.
                    if (ttp.oraArrivo == null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                        ttp.giornataArrivo = ttp.giornataPartenza;
                    }
                    // An entry is taken when it leaves on a corridor arc or when the previous
                    // entry did, so both ends of each corridor segment are included. The
                    // DatiPercorso gets absolute seconds (day × 86400 + time) as well as the bare
                    // times of day.
                    if ((ttpPrecedente != null && ttpPrecedente.idArcoUscita != null && archiCorridoio.contains(ttpPrecedente.idArcoUscita)) || (ttp.idArcoUscita != null && archiCorridoio.contains(ttp.idArcoUscita))) {
                        DatiPercorso datiPercorso = new DatiPercorso();
                        datiPercorso.giornataInizio = 0;
                        datiPercorso.idArcoEntrante = (ttpPrecedente == null) ? null : ttpPrecedente.idArcoUscita;
                        datiPercorso.idArcoUscente = ttp.idArcoUscita;
                        datiPercorso.idBinario = null;
                        datiPercorso.idLocalita = ttp.idLocalita;
                        datiPercorso.idTreno = tt.idTreno;
                        datiPercorso.oraArrivo = ttp.oraArrivo + (ttp.giornataArrivo * DAY_TO_SECONDS);
                        datiPercorso.oraPartenza = ttp.oraPartenza + (ttp.giornataPartenza * DAY_TO_SECONDS);
                        datiPercorso.oraArrivoDaOrario = ttp.oraArrivo;
                        datiPercorso.oraPartenzaDaOrario = ttp.oraPartenza;
                        datiPercorso.passaggio = ttp.passaggio;
                        datiPercorso.tipoPassaggio = ttp.tipoPassaggio;
                        treni.add(datiPercorso);
                    }

                    ttpPrecedente = ttp;
                }
            } catch (NullPointerException ex) {
                // A NullPointerException abandons the rest of that train and moves on. Entries
                // already added from the train stay in the result.
                ex.printStackTrace();
                System.out.println("Errore calcolo " + tt.numero);
            }
        }
        return treni;
    }

    @Override
    public Set<DatiPercorso> leggiDatiPercorsoDaLocalita(int oraInizio, int oraFine, int idLocalita) {
        // Collects every entry at the given station whose absolute times fall in an hour window;
        // the filled-in arrival is stored back into the path.
        TreeSet<DatiPercorso> treni = new TreeSet<>();
        for (TrenoTeorico tt : teorico.values()) {
            try {
                TrenoTeoricoPercorsoBV3 ttpPrecedente = null;
                for (TrenoTeoricoPercorso ttpv1 : tt.percorso) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3) ttpv1;
                    if (ttp.oraArrivo == null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                        ttp.giornataArrivo = ttp.giornataPartenza;
                    }
                    int oraArrivo = ttp.oraArrivo + (ttp.giornataArrivo * DAY_TO_SECONDS);
                    int oraPartenza = ttp.oraPartenza + (ttp.giornataPartenza * DAY_TO_SECONDS);
                    // oraInizio and oraFine are hours. With 6 and 8 the window is 21600..28800, so
                    // an entry arriving at 28000 and departing at 29000 is kept. Day 1 times
                    // exceed 86400 and only fall in windows past 24 hours.
                    if (ttp.idLocalita == idLocalita
                            && ((oraInizio * 3600) <= oraArrivo || (oraInizio * 3600) <= oraPartenza)
                            && ((oraFine * 3600) >= oraArrivo || (oraFine * 3600) >= oraPartenza)) {
                        DatiPercorso datiPercorso = new DatiPercorso();
                        datiPercorso.giornataInizio = 0;
                        datiPercorso.idArcoEntrante = (ttpPrecedente == null) ? null : ttpPrecedente.idArcoUscita;
                        datiPercorso.idArcoUscente = ttp.idArcoUscita;
                        datiPercorso.idBinario = ((ttp.idBinario == null) ? null : ttp.idBinario);
                        datiPercorso.idLocalita = ttp.idLocalita;
                        datiPercorso.idTreno = tt.idTreno;
                        datiPercorso.oraArrivo = oraArrivo;
                        datiPercorso.oraPartenza = oraPartenza;
                        datiPercorso.oraArrivoDaOrario = ttp.oraArrivo;
                        datiPercorso.oraPartenzaDaOrario = ttp.oraPartenza;
                        datiPercorso.passaggio = ttp.passaggio;
                        datiPercorso.tipoPassaggio = ttp.tipoPassaggio;
                        treni.add(datiPercorso);

                    }

                    ttpPrecedente = ttp;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                System.out.println("Errore calcolo " + tt.numero);
            }
        }
        return treni;
    }

    @Override
    public List<String> leggiTreniCategorie(long oraInizio, long durata, Set<Integer> listaLocalita, Set<Integer> listaCategorie) {
        // Returns the numbers of trains in listaCategorie with at least one leg that departs after
        // oraInizio and arrives before oraInizio + durata and touches a listed station at either
        // end. Only times of day are compared, without the day.
        List<String> treni = new ArrayList<>();
        Iterator<TrenoTeorico> iTrenoTeorico = teorico.values().iterator();
        while (iTrenoTeorico.hasNext()) {
            TrenoTeorico tt = iTrenoTeorico.next();
            String numero = tt.numero;
            if (listaCategorie.contains(tt.idClassificaTreno)) {
                int localitaPartenza = 0;
                int localitaDestinazione = 0;
                Integer partenzaLocalitaPrecedente = null;
                Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
                TrenoTeoricoPercorso ttp = null;
                while (iTTP.hasNext()) {
                    ttp = iTTP.next();
                    // The missing arrival is filled in place, as in leggiTreni, but giornataArrivo
                    // is left unchanged.
                    if (ttp.oraArrivo == null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                    }

                    // A localitaDestinazione of 0 marks the first entry, which only records its
                    // station and departure; legs are checked from the second entry onward.
                    if (localitaDestinazione == 0) {
                        localitaDestinazione = ttp.idLocalita;
                        partenzaLocalitaPrecedente = ttp.oraPartenza;
                    } else {
                        localitaPartenza = localitaDestinazione;
                        localitaDestinazione = ttp.idLocalita;
                        try {
                            // The treni.contains check is a linear scan of the list and keeps each
                            // train number only once.
                            if (ttp.oraArrivo != null
                                    && partenzaLocalitaPrecedente != null
                                    && partenzaLocalitaPrecedente > oraInizio && ttp.oraArrivo < (oraInizio + durata)
                                    && (listaLocalita.contains(localitaPartenza) || listaLocalita.contains(ttp.idLocalita))
                                    && !treni.contains(numero)) {
                                treni.add(numero);
                            }
                        } catch (NullPointerException ex) {
                            System.out.println(partenzaLocalitaPrecedente + " " + ttp);
                        }
                        partenzaLocalitaPrecedente = ttp.oraPartenza;
                    }
                }
            }
        }

        return treni;
    }

    /**
     * Restituisce l'ora lorda dell'ingresso o dell'uscita dall'arco indicato
     * dall'indice passaggio del treno specificato
     *
     * @param idTreno
     * @param passaggio
     * @param ingresso
     * @return
     */
    @Override
    public Integer leggiOrarioTrenoLordo(IDTreno idTreno, int passaggio, boolean ingresso) {
        // ingresso selects the arrival, otherwise the departure. The result is in absolute
        // seconds; for example, day 1 and time 3600 give 90000. Returns null for an unknown train,
        // a missing passage or a missing time.
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        if (tt != null) {
            Iterator<TrenoTeoricoPercorso> iT = tt.percorso.iterator();
            while (iT.hasNext()) {
                TrenoTeoricoPercorso ttp = iT.next();
                if (ttp.passaggio == passaggio) {
                    if (ingresso) {
                        if (ttp.oraArrivo == null) {
                            return null;
                        }
                        return ttp.oraArrivo + ttp.giornataArrivo * DAY_TO_SECONDS;
                    } else {
                        if (ttp.oraPartenza == null) {
                            return null;
                        }
                        return ttp.oraPartenza + ttp.giornataPartenza * DAY_TO_SECONDS;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<ElementoPercorsoArcoRelativo> leggiCircolato(Collection<DatiPercorso> treni, int giornoInizio, int giornoFine, int taglioCode) {
        // For each DatiPercorso, builds per-run records for the arc entering its passage. Each
        // record holds the departure deviation at the previous passage and the arrival deviation
        // at this one.
        List<ElementoPercorsoArcoRelativo> circolatoExport = new ArrayList<>();
        Iterator<DatiPercorso> iT = treni.iterator();
        while (iT.hasNext()) {
            DatiPercorso datiPercorso = iT.next();
            // Passage 1 is skipped because it has no previous passage.
            if (datiPercorso.passaggio == 1) {
                //se e' il primo passaggio vuol dire che posso saltare subito
                //perche' non c'e' circolato di entrata
                continue;
            }
            OccorrenzaCircolato inizioArco = new OccorrenzaCircolato((IDTrenoFile) datiPercorso.idTreno, datiPercorso.passaggio - 1, false);
            OccorrenzaCircolato fineArco = new OccorrenzaCircolato((IDTrenoFile) datiPercorso.idTreno, datiPercorso.passaggio, true);
            Map<Integer, Integer> datoInizioArco = circolato.get(inizioArco);
            Map<Integer, Integer> datoFineArco = circolato.get(fineArco);
            if (datoFineArco != null && datoInizioArco != null && datiPercorso.idArcoEntrante != null) {
                //ciclo sul tempo scelto dall'utente
                for (int giornata = giornoInizio; giornata <= giornoFine; giornata++) {
                    // One record is built for every day in the range, not only the days present in
                    // the maps. Days lacking either deviation produce nothing.
                    ElementoPercorsoArcoRelativo ep = new ElementoPercorsoArcoRelativo(giornata);
                    ep.idArco = datiPercorso.idArcoEntrante;
                    ep.idTreno = datiPercorso.idTreno;
                    ep.passaggio = datiPercorso.passaggio - 1;
                    Integer scostamentoIngresso = datoInizioArco.get(giornata);
                    Integer scostamentoUscita = datoFineArco.get(giornata);
                    if (scostamentoIngresso != null && scostamentoUscita != null) {
                        ep.differenzaIngresso = scostamentoIngresso;
                        ep.differenzaUscita = scostamentoUscita;
                        // Both deviations must be strictly below taglioCode; for example, with 600
                        // a run with either deviation at 600 or above is dropped. There is no
                        // lower cut.
                        if (scostamentoIngresso < taglioCode && scostamentoUscita < taglioCode) {
                            circolatoExport.add(ep);
                        }
                    }
                }
            }
        }
        return circolatoExport;
    }

    @Override
    public int leggiPassaggio(IDTreno idTreno, int idLocalita, int occorrenzaLocalita) {
        // Finds the passage of the n-th visit to the station. With visits at passages 3 and 7,
        // asking for occurrence 2 returns 7, while asking for occurrence 3 also returns 7, the
        // last one found. The train must be loaded.
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        // -2 is returned when the station is never visited.
        int ultimoPassaggioTrovato = -2;
        Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
        while (iTTP.hasNext()) {
            TrenoTeoricoPercorso ttp = iTTP.next();
            if (ttp.idLocalita == idLocalita) {
                if (occorrenzaLocalita <= 1) {
                    return ttp.passaggio;
                } else {
                    occorrenzaLocalita--;
                    ultimoPassaggioTrovato = ttp.passaggio;
                }
            }
        }
        return ultimoPassaggioTrovato;
    }

    @Override
    public Integer getCategoriaTreno(IDTreno idTreno) {
        // Returns 0 for an unknown train; the DA_TOC-independent category colour path then looks
        // up category 0.
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        if (tt != null) {
            return tt.idClassificaTreno;
        }
        return 0;
    }

    @Override
    public LinkedList<DatiPercorsoLocalita> leggiPercorso(IDTreno idTreno) {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        // Times are copied as times of day, without the day. The list follows path order, and the
        // train must be loaded.
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
        while (iTTP.hasNext()) {
            TrenoTeoricoPercorso ttp = iTTP.next();
            DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
            dpl.idTreno = idTreno;
            dpl.idLocalita = ttp.idLocalita;
            dpl.oraArrivo = ttp.oraArrivo;
            dpl.oraPartenza = ttp.oraPartenza;
            dpl.passaggio = ttp.passaggio;
            dpl.tipoPassaggio = ttp.tipoPassaggio;
            percorso.add(dpl);
        }
        return percorso;
    }

    @Override
    public Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> leggiPercorsoLimitato(Set<Integer> archi, List<IDTreno> listaTreni, int circolatoDa, int circolatoA) {
        // For each listed train, walks consecutive entry pairs whose connecting arc is in archi.
        // It records the scheduled run time and, per run in range, the departure and arrival
        // deviations, keyed by the earlier passage.
        Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> mappaCircolato = new HashMap<>();
        Iterator<IDTreno> iTreno = listaTreni.iterator();
        while (iTreno.hasNext()) {
            IDTrenoFile idTreno = (IDTrenoFile) iTreno.next();
            TrenoTeorico tt = teorico.get(idTreno);
            if (tt != null) {
                TrenoTeoricoPercorsoBV3 ttpPrec = null;
                Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
                while (iTTP.hasNext()) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3) iTTP.next();
                    // passaggio is the previous passage number. The segment analysed runs from the
                    // previous entry to this one, along the arc the previous entry leaves on.
                    int passaggio = ttp.passaggio - 1;
                    //retrodatazione del circolato dell'arco
                    int idArco = (ttpPrec == null || ttpPrec.idArcoUscita == null ? -1 : ttpPrec.idArcoUscita);
                    //se l'id dell'arco e' nullo o non appartiene ai percorsi da mostrare continuo
                    TrenoTeoricoPercorso ttPassCorrente = getPassaggio(tt.percorso, passaggio + 1);
                    // An arc id of -1 marks no arc. Segments whose arc is not in archi are
                    // skipped, and so is the first entry, because passage 0 does not exist;
                    // ttpPrec still advances.
                    TrenoTeoricoPercorso ttPassPrecedente = getPassaggio(tt.percorso, passaggio);
                    if (ttPassCorrente == null
                            || ttPassPrecedente == null
                            || !archi.contains(idArco)) {
                        ttpPrec = ttp;
                        continue;
                    }

                    // The exit side prefers the arrival occurrence at the later passage and falls
                    // back to the departure. The entry side prefers the departure at the earlier
                    // passage and falls back to the arrival. The fallbacks matter for SAX data,
                    // where a missing time attribute leaves no occurrence.
                    OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio + 1, true);
                    Map<Integer, Integer> datoUscita = circolato.get(oc);
                    if (datoUscita == null) {
                        oc = new OccorrenzaCircolato(idTreno, passaggio + 1, false);
                        datoUscita = circolato.get(oc);
                    }
                    oc = new OccorrenzaCircolato(idTreno, passaggio, false);
                    Map<Integer, Integer> datoIngresso = circolato.get(oc);
                    if (datoIngresso == null) {
                        oc = new OccorrenzaCircolato(idTreno, passaggio, true);
                        datoIngresso = circolato.get(oc);
                    }
                    if (datoUscita == null || datoIngresso == null) {
                        ttpPrec = ttp;
                        continue;
                    }
                    DatiCircolatoPassaggio dc = new DatiCircolatoPassaggio();
                    dc.idArco = idArco;
                    dc.idTreno = idTreno;
                    dc.passaggio = passaggio;
                    // Scheduled times use the same fallbacks as the deviations.
                    Integer oraUscita = ttPassCorrente.oraArrivo;
                    if (oraUscita == null) {
                        oraUscita = ttPassCorrente.oraPartenza;
                    }
                    Integer oraIngresso = ttPassPrecedente.oraPartenza;
                    if (oraIngresso == null) {
                        oraIngresso = ttPassPrecedente.oraArrivo;
                    }
                    // Scheduled run time from times of day; for example, leaving at 3600 and
                    // arriving at 4200 gives 600.
                    dc.tempoDiPercorrenza = oraUscita - oraIngresso;
                    dc.differenzePartenza = new HashMap<>();
                    dc.differenzeArrivo = new HashMap<>();
                    //riempimento del circolato per data
                    Iterator<Integer> iGiornata = datoIngresso.keySet().iterator();
                    while (iGiornata.hasNext()) {
                        int giornata = iGiornata.next();
                        // The range is inclusive, and days are taken from the keys of the entry
                        // side only.
                        if (giornata >= circolatoDa && giornata <= circolatoA) {
                            Integer tempoIngresso = datoIngresso.get(giornata);
                            if (tempoIngresso != null) {
                                dc.differenzePartenza.put(giornata, new Double((double) tempoIngresso));
                            }
                            Integer tempoUscita = datoUscita.get(giornata);
                            if (tempoUscita != null) {
                                dc.differenzeArrivo.put(giornata, new Double((double) tempoUscita));
                            }
                        }
                    }
                    Map<Integer, DatiCircolatoPassaggio> mapPassaggioCircolato = mappaCircolato.get(idTreno);
                    if (mapPassaggioCircolato == null) {
                        mapPassaggioCircolato = new HashMap<>();
                        mappaCircolato.put(idTreno, mapPassaggioCircolato);
                    }
                    // Keyed by the earlier passage number of the segment.
                    mapPassaggioCircolato.put(passaggio, dc);
                    ttpPrec = ttp;
                }
            }
        }
        return mappaCircolato;
    }

    /**
     * Linear scan of the path; returns null when no entry has that passage.
     */
    private TrenoTeoricoPercorso getPassaggio(List<TrenoTeoricoPercorso> percorso, int passaggio) {
        Iterator<TrenoTeoricoPercorso> iTTP = percorso.iterator();
        while (iTTP.hasNext()) {
            TrenoTeoricoPercorso ttp = iTTP.next();
            if (ttp.passaggio == passaggio) {
                return ttp;
            }
        }
        return null;
    }

    @Override
    public Map<OccorrenzaCircolato, Map<Integer, Integer>> getCircolatoGrezzo() {
        // Returns the live internal map; callers see and can alter the loaded data.
        return circolato;
    }

    /**
     * Returns the IDTrenoFile corresponding to the train number, if found
     *
     * @param numeroTreno
     * @return
     */
    @Override
    public IDTrenoFile leggiIDTrenoDaNumero(String numeroTreno) {
        if (numeroTreno == null) {
            return null;
        }
        // The lookup trims spaces. Stored numbers include the course suffix, so "1234@day2" is
        // needed to find that course.
        return mapNumeriTreni.get(numeroTreno.trim());
    }

    /**
     * Returns all the train with a number corresponding to the provided glob
     * (it can contain wildcards)
     *
     * @param glob
     * @return
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
        // Without * or ?, the lookup is exact and untrimmed. Otherwise Glob builds a Pattern that
        // must match the whole train number.
        if (!glob.contains("*") && !glob.contains("?")) {
            IDTreno idTreno = mapNumeriTreni.get(glob);
            if (idTreno == null) {
                return Collections.emptySet();
            }
            return Collections.singleton(idTreno);
        }
        Pattern pattern = Glob.createPatternFromGlob(glob);

        /*
         Use a TreeMap so that the trains are sorted by the train number.
         */
        final Map<String, IDTreno> map = new TreeMap<>();
        // The TreeMap uses string order, so "10" sorts before "9".
        for (Map.Entry<String, IDTrenoFile> entry : mapNumeriTreni.entrySet()) {
            final String numeroTreno = entry.getKey();
            if (pattern.matcher(numeroTreno).matches()) {
                map.put(numeroTreno, entry.getValue());
            }
        }

        return new LinkedHashSet<>(map.values());
    }

    /**
     * Returns all the train with a number corresponding to the provided filter,
     * expressed as a comma separated list of glob patterns (it can contain
     * wildcards).
     * <p>
     * For example, this is a valid filter: 22?46,22648,225?*,5*
     *
     * @param globMultiplo
     * @param errorSink
     * @return
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink) {
        // A blank filter returns every train id.
        if (globMultiplo.trim().isEmpty()) {
            return new HashSet<>(mapNumeriTreni.values());
        }

        // Line breaks act as separators too, so "5*\n22648" equals "5*,22648".
        String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");

        /*
         This map maps the index of each glob containing wildcards to the
         pattern matching that glob.
         The index is used instead of the glob pattern to maintain
         compatibility with Guava's TreeMultimap.
         */
        final Map<Integer, Pattern> patterns = new TreeMap<>();
        // Values in a TreeMultimap are kept sorted within each key, so IDTreno's natural order
        // decides order inside each glob's group.
        @SuppressWarnings("unchecked")
        final TreeMultimap<Integer, IDTreno> multimap = TreeMultimap.create();
        // Exact globs are looked up directly under their index; globs with wildcards are compiled
        // for the scan below.
        for (int i = 0; i < globs.length; i++) {
            String glob = globs[i].trim();
            if (!glob.contains("*") && !glob.contains("?")) {
                IDTreno idTreno = mapNumeriTreni.get(glob);
                if (idTreno != null) {
                    multimap.put(i, idTreno);
                }
            } else {
                patterns.put(i, Glob.createPatternFromGlob(glob.trim()));
            }
        }

        if (!patterns.isEmpty()) {
            for (Map.Entry<String, IDTrenoFile> entryNumeroTreno : mapNumeriTreni.entrySet()) {
                String numeroTreno = entryNumeroTreno.getKey();
                // Each train number goes only to the first matching pattern by index. With
                // "22*,225*", train "22501" counts only for "22*", so if every 225 train also
                // matches "22*", "225*" reports no trains. Exact lookups are outside this loop, so
                // a train can sit under both kinds of index.
                for (Map.Entry<Integer, Pattern> entryPattern : patterns.entrySet()) {
                    final int index = entryPattern.getKey();
                    final Pattern pattern = entryPattern.getValue();
                    if (pattern.matcher(numeroTreno).matches()) {
                        multimap.put(index, entryNumeroTreno.getValue());
                        break;
                    }
                }
            }
        }

        // Reports each glob whose index collected nothing, using the untrimmed text.
        for (int i = 0; i < globs.length; i++) {
            if (multimap.get(i).isEmpty()) {
                errorSink.accept("No trains found for " + globs[i]);
            }
        }
        // Values come out in glob index order, then in IDTreno order within each index.
        // LinkedHashSet drops repeats while keeping their first position.
        return new LinkedHashSet<>(multimap.values());
    }

    @Override
    public String getNumeroTreno(IDTreno idTreno) {
        // An unknown id throws a NullPointerException.
        return teorico.get((IDTrenoFile) idTreno).numero;
    }

    @Override
    public Set<DatiPercorsoLocalita> leggiTreniPerArco(int idArco, boolean ingresso) {
        // For each train, finds the first entry that leaves on idArco. With ingresso, the record
        // describes the entry before it instead. Times are absolute seconds.
        HashSet<DatiPercorsoLocalita> setDPL = new HashSet<>();
        Iterator<Map.Entry<IDTrenoFile, TrenoTeorico>> eitt = teorico.entrySet().iterator();
        while (eitt.hasNext()) {
            Map.Entry<IDTrenoFile, TrenoTeorico> e = eitt.next();
            IDTrenoFile idTreno = e.getKey();
            TrenoTeorico tt = e.getValue();
            Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
            boolean trovato = false;
            TrenoTeoricoPercorsoBV3 ttpPrec = null;
            while (iTTP.hasNext() && !trovato) {
                TrenoTeoricoPercorso ttpv1 = iTTP.next();
                TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3) ttpv1;
                // idArcoUscita is an Integer and is unboxed for the comparison with idArco.
                if (ttp.idArcoUscita != null && ttp.idArcoUscita == idArco) {
                    TrenoTeoricoPercorsoBV3 ttp2 = ttp;
                    // in ingresso si usa il passaggio precedente
                    if (ingresso) {
                        // When ingresso is set and the arc leaves the first entry, there is no
                        // previous entry. Nothing is recorded, and the search continues to later
                        // uses of the arc.
                        ttp2 = ttpPrec;
                    }
                    // Non-null ttp2 is required before building the record; otherwise nothing is
                    // added for this entry.
                    if (ttp2 != null) {
                        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                        dpl.idTreno = idTreno;
                        dpl.idLocalita = ttp2.idLocalita;
                        dpl.oraArrivo = ttp2.oraArrivo + ttp2.giornataArrivo * DAY_TO_SECONDS;
                        dpl.oraPartenza = ttp2.oraPartenza + ttp2.giornataPartenza * DAY_TO_SECONDS;
                        dpl.tipoPassaggio = ttp2.tipoPassaggio;
                        dpl.passaggio = ttp2.passaggio;

                        // datiPercorsoArco carries the chosen entry's own exit arc, which for
                        // ingresso is the arc leaving the previous entry.
                        if (ttp2.idArcoUscita != null) {
                            dpl.datiPercorsoArco = new DatiPercorsoArco();
                            dpl.datiPercorsoArco.idTreno = dpl.idTreno;
                            dpl.datiPercorsoArco.passaggio = dpl.passaggio;
                            dpl.datiPercorsoArco.idArco = ttp2.idArcoUscita;
                        }
                        trovato = true;
                        setDPL.add(dpl);
                    }
                }
                ttpPrec = ttp;
            }
        }
        return setDPL;
    }

    /**
     * Restituisce il colore del treno indicato
     *
     * @param idTreno
     * @return
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        // An unknown id throws a NullPointerException.
        return tt.colore;
    }

    @Override
    public Color getColoreTreno(IDTreno idTreno, Treni.SelezioneColoreTrenoEnum selezioneColoreTreno) {
        // Only file ids are accepted; anything else fails checkArgument with an
        // IllegalArgumentException.
        Preconditions.checkNotNull(idTreno);
        Preconditions.checkArgument(idTreno instanceof IDTrenoFile);
        Preconditions.checkNotNull(selezioneColoreTreno);
        switch (selezioneColoreTreno) {
            // DA_TRENO uses the database colour for linked trains and the file colour otherwise; a
            // null colour gives the default.
            case DA_TRENO:
                IDTreno idTrenoDB = this.getIDTrenoDBDaIDTrenoFile((IDTrenoFile) idTreno);
                Color coloreTreno = idTrenoDB != null
                        ? interfacciaOrario.getTreni().getColoreTreno(idTrenoDB)
                        : this.getColoreTreno(idTreno);
                return coloreTreno == null ? COLORE_TRENI_DEFAULT : coloreTreno;
            case DA_CATEGORIA:
                // DA_CATEGORIA takes the category from the database for linked trains and from the
                // file otherwise (0 for an unknown train). A category id with no definition gives
                // the default.
                idTrenoDB = this.getIDTrenoDBDaIDTrenoFile((IDTrenoFile) idTreno);
                Integer idCategoria = idTrenoDB != null
                        ? interfacciaOrario.getTreni().getCategoriaTreno(idTrenoDB)
                        : this.getCategoriaTreno(idTreno);
                if (idCategoria == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                IDatiCategoriaTreno dtc = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria);
                if (dtc == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return dtc.getColore();
            case DA_TOC:
                // DA_TOC works only for trains linked to the database, since the manager comes
                // from there; all other trains get the default.
                idTrenoDB = this.getIDTrenoDBDaIDTrenoFile((IDTrenoFile) idTreno);
                if (idTrenoDB == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTrenoDB);
                if (idGestore == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return interfacciaOrario.getDatiComuni().getGestori().getGestoreDaID(idGestore).getColore();
            default:
                return COLORE_TRENI_DEFAULT;
        }
    }

    @Override
    public String getStringComposizione(IDTreno idTreno) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        // Returns null for an unknown train.
        return tt == null ? null : tt.composizione;
    }

}
