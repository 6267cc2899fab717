/*
 * Loads train runs from a stream (binary or SAX XML) into memory, then answers schedule and
 * deviation queries about those runs. Each train gets a sequential file id. `teorico` holds each
 * train's scheduled path. `circolato` maps every arrival or departure occurrence to per-run
 * deviations in seconds. `mapNumeriTreni` and `corrispondenzeTreniFileDB` resolve train numbers
 * and matching timetable trains. The queries only read or lazily patch this state, so one of the
 * two loaders must run first. The file load, save and add operations throw instead of acting.
 */
package com.cymelia.fondamentali.interfacciaFile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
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

public class InterfacciaFileBV3 implements InterfacciaFileInterface {
    /**
     * Seconds per day: absolute schedule times are split into a day count and a time of day by
     * dividing and taking the remainder by this value.
     */
    protected static final int DAY_TO_SECONDS = 86400;
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;
    private final File file;

    private final InterfacciaOrario interfacciaOrario;
    private final boolean leggiBinariStazione;

    /**
     * The inner key is the run index read from the file; the query methods compare it against
     * their day bounds, so it serves as the day number throughout.
     */
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> circolato = new HashMap<>();//K = Occorrenza di un treno in un passaggio unico VALORE = map giorno - scostamento
    /**
     * Filled only when leggiBinariStazione is set; for each passage the arrival and departure keys
     * point to the same inner map, so a track stored under the arrival key is also seen through
     * the departure key.
     */
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> binariCircolato = new HashMap<>();//K = Occorrenza di un treno in un passaggio unico VALORE = map giorno - binario
    private final Map<OccorrenzaCircolato, Map<Integer, Integer>> archiCircolato = new HashMap<>();
    /**
     * Links a file train to the timetable train with the same plain number (without course
     * suffix), so several file trains that differ only by course day can map to one timetable
     * train.
     */
    private final Map<IDTrenoFile, IDTreno> corrispondenzeTreniFileDB = new HashMap<>();

    private final Map<IDTrenoFile, TrenoTeorico> teorico = new HashMap<>();//mappa treni teorico identificati sequenzialmente
    /**
     * Keys are the full train numbers including the course suffix built by getCourseSuffix, for
     * example "1234@yesterday".
     */
    private final Map<String, IDTrenoFile> mapNumeriTreni = new HashMap<>();

    /**
     * Station track data of actual runs is not recorded with this constructor.
     */
    public InterfacciaFileBV3(File file, InterfacciaOrario io) {
        this(file, io, false);
    }

    /**
     * leggiBinariStazione decides whether the loaders also fill binariCircolato with the station
     * tracks actually used per run.
     */
    public InterfacciaFileBV3(File file, InterfacciaOrario io, boolean leggiBinariStazione) {
        this.file = file;
        this.interfacciaOrario = io;
        this.leggiBinariStazione = leggiBinariStazione;
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * Loading goes through parseBinaryTrenoMicroDataV3 or the SAX parser instead, so this entry
     * point always throws.
     */
    @Override
    public int caricaFile() {
        throw new IllegalStateException("Deserializing a file from binary V3 trenissimo file format?");
    }

    /**
     * Reads, in order: the header, three uuid dictionaries (stations, station tracks, line
     * tracks), then every train with its path entries and, per entry, its actual run records. It
     * fills teorico, circolato, mapNumeriTreni, corrispondenzeTreniFileDB and optionally
     * binariCircolato. Any uuid absent from the loaded infrastructure aborts with
     * ScenarioMismatchException before any train is read. Times in the stream are seconds from the
     * start of day 0.
     */
    protected void parseBinaryTrenoMicroDataV3(ObjectInputStream in) throws IOException, ScenarioMismatchException {
        // The four header values are read so that the stream is positioned at the station
        // dictionary; they are not stored.
        final LocalDate startDate = LocalDate.ofEpochDay(in.readLong());
        final LocalTime startTime = LocalTime.ofSecondOfDay(in.readInt());
        final LocalDate endDate = LocalDate.ofEpochDay(in.readLong());
        final LocalTime endTime = LocalTime.ofSecondOfDay(in.readInt());
        startDate.atTime(startTime);
        endDate.atTime(endTime);

        // map train category descriptions to category ids; descriptions of mandatory code types are put last and take precedence
        final Map<String, Integer> trainCategoryLookup = new HashMap<>();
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
        // Fallback for trains whose category text is not in the lookup; throws if the ordered
        // category list is empty.
        int defaultCategoryId = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0).getID();

        // dictionary for storing uuid - id mapping
        Map<String, Integer> uuidToIdLocalita = new HashMap<>();
        // The stream refers to stations, tracks and lines by small indexes; these maps translate
        // an index to the local id through the uuid written beside it.
        Map<Integer, Integer> indexToIdLocalita = new HashMap<>();
        Map<String, Integer> uuidToIdBinario = new HashMap<>();
        Map<Integer, Integer> indexToIdBinario = new HashMap<>();

        // create dictionaries
        for (DatiLocalita localita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            uuidToIdLocalita.put(localita.uuid, localita.idLocalita);
            for (DatiBinario binario : interfacciaOrario.getInfrastruttura().getBinariStazione(localita.idLocalita).values()) {
                uuidToIdBinario.put(binario.uuid, binario.idBinario);
            }
        }

        // parse dictionary from binary file
        int stationsDictSize = in.readInt();
        // Each dictionary record is a UTF uuid followed by its int index, preceded by an int
        // count.
        for (int i = 0; i < stationsDictSize; i++) {
            String stationUUID = in.readUTF();
            int stationIndex = in.readInt();
            if (uuidToIdLocalita.containsKey(stationUUID)) {
                indexToIdLocalita.put(stationIndex, uuidToIdLocalita.get(stationUUID));
            } else {
                throw new ScenarioMismatchException("Station UUID not found: " + stationUUID);
            }
        }

        // load station track uuid to id
        int stationTracksDictSize = in.readInt();
        for (int i = 0; i < stationTracksDictSize; i++) {
            String stationTrackUUID = in.readUTF();
            int stationTrackIndex = in.readInt();
            if (uuidToIdBinario.containsKey(stationTrackUUID)) {
                indexToIdBinario.put(stationTrackIndex, uuidToIdBinario.get(stationTrackUUID));
            } else {
                throw new ScenarioMismatchException("Station track UUID not found: " + stationTrackUUID);
            }
        }

        // create line dictionaries
        Map<String, DatiArco> uuidToArco = new HashMap<>();
        Map<Integer, DatiArco> indexToArco = new HashMap<>();

        Map<Integer, DatiArco> idArcoToOppositeDirection = new HashMap<>();
        // Compares every arc with every other, so the cost is quadratic in the number of arcs; if
        // several arcs qualify as the inverse, the last one iterated is kept.
        for (DatiArco arco : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            uuidToArco.put(arco.uuid, arco);
            for (DatiArco arco2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (arco2.isArcoInversoStessaLinea(arco)) {
                    idArcoToOppositeDirection.put(arco.idArco, arco2);
                }
            }
        }

        // read a serialized dictionary index/track uuid
        int lineTracksDictSize = in.readInt();
        for (int i = 0; i < lineTracksDictSize; i++) {
            String lineTrackUUID = in.readUTF();
            int lineTrackIndex = in.readInt();
            if (uuidToArco.containsKey(lineTrackUUID)) {
                indexToArco.put(lineTrackIndex, uuidToArco.get(lineTrackUUID));
            } else {
                throw new ScenarioMismatchException("Line track UUID not found: " + lineTrackUUID);
            }
        }

        // read train count, this is the outer for loop limit
        int trainsCount = in.readInt();

        // The loop position doubles as the file train id, so ids run 0, 1, 2... in stream order.
        for (int trainIdx = 0; trainIdx < trainsCount; trainIdx++) {
            // read train details
            String numeroTreno = in.readUTF();
            in.readInt(); // run count, not used
            int courseIndex = in.readInt();
            String composizione = in.readUTF();
            String categoria = in.readUTF();
            Color coloreTreno = new Color(in.readInt());
            // Built with an empty LinkedList path that the entry loop below appends to in stream
            // order.
            TrenoTeorico currentTreno = new TrenoTeorico(true);
            currentTreno.idTreno = new IDTrenoFile(trainIdx);
            // Course index -1 gives "@yesterday", 2 gives "@day2", 0 leaves the number unchanged,
            // keeping same-numbered runs on different days apart.
            currentTreno.numero = numeroTreno + getCourseSuffix(courseIndex);
            currentTreno.composizione = composizione;

            // An unknown category is logged and replaced by the default id, so the loaded train
            // still has a category.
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

            // The timetable lookup uses the number without the suffix.
            IDTreno idTrenoDB = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
            if (idTrenoDB != null) {
                corrispondenzeTreniFileDB.put(currentTreno.idTreno, idTrenoDB);
            }

            // Entries are not re-sorted; passaggio comes straight from the stream index, so later
            // lookups by passaggio rely on the stream order.
            int entriesCount = in.readInt();

            // populate entries
            for (int entryIdx = 0; entryIdx < entriesCount; entryIdx++) {
                int index = in.readInt();
                int scheduledArrival = in.readInt();
                int scheduledDeparture = in.readInt();
                int stationIndex = in.readInt();
                int stationTrackIndex = in.readInt();
                int lineTrackIndex = in.readInt();
                int entryType = in.readInt();

                TrenoTeoricoPercorsoBV3 currentPathEntry = new TrenoTeoricoPercorsoBV3();
                currentPathEntry.idTreno = currentTreno.idTreno;
                // Only type 0 is a stop; any other value becomes a transit. Unlike the XML path,
                // the first and last entries keep this type rather than being changed to departure
                // and arrival.
                currentPathEntry.tipoPassaggio = entryType == 0 ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO;
                currentPathEntry.passaggio = index + 1; // file index is 0-based, passaggio is 1-based
                currentPathEntry.idLocalita = indexToIdLocalita.get(stationIndex);
                // Splits absolute seconds into day and time of day: 90000 gives day 1 and 3600
                // (01:00).
                currentPathEntry.giornataArrivo = scheduledArrival / DAY_TO_SECONDS;
                currentPathEntry.oraArrivo = (scheduledArrival % DAY_TO_SECONDS);
                currentPathEntry.giornataPartenza = scheduledDeparture / DAY_TO_SECONDS;
                currentPathEntry.oraPartenza = scheduledDeparture % DAY_TO_SECONDS;
                // -1 marks a missing track; an index absent from the dictionary also yields null.
                currentPathEntry.idBinario = stationTrackIndex == -1 ? null : indexToIdBinario.get(stationTrackIndex);
                DatiArco arco = lineTrackIndex == -1 ? null : indexToArco.get(lineTrackIndex);

                // for inversed tracks in bidirectional lines check if the opposite track actually exists and points to the correct station
                if (arco != null) {
                    // A line track whose origin is not this entry's station is taken as traversed
                    // backwards, and the inverse arc of the same line is used when one exists;
                    // otherwise the arc read from the stream is kept.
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
                // Each passage gets two keys, arrival and departure, each with its own deviation
                // map, even if no actual data follows.
                OccorrenzaCircolato currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                OccorrenzaCircolato currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);

                HashMap<Integer,Integer> mapDeltaArrival = new HashMap<>();
                circolato.put(currentArrival, mapDeltaArrival);
                HashMap<Integer,Integer> mapDeltaDeparture = new HashMap<>();
                circolato.put(currentDeparture, mapDeltaDeparture);

                // One map serves both keys, so a track recorded under the arrival key is also
                // visible through the departure key.
                if (leggiBinariStazione) {
                    HashMap<Integer,Integer> mapBinari = new HashMap<>();
                    binariCircolato.put(currentArrival, mapBinari);
                    binariCircolato.put(currentDeparture, mapBinari);
                }

                // Each actual record carries a run index, actual arrival, actual departure,
                // station track index and line track index, in that order.
                int actualDatasCount = in.readInt();
                for (int actualDataIdx = 0; actualDataIdx < actualDatasCount; actualDataIdx++) {
                    // read actual run data
                    int runIndex = in.readInt();
                    int actualArrival = in.readInt();
                    int actualDeparture = in.readInt();
                    int actualStationTrackIndex = in.readInt();
                    in.readInt(); // actual line track index, not used

                    // Tracks of unknown or -1 indexes are not recorded, so a run can have
                    // deviations but no track.
                    if (leggiBinariStazione) {
                        Integer idBinarioStazioneActual = actualStationTrackIndex == -1 ? null : indexToIdBinario.get(actualStationTrackIndex);
                        if (idBinarioStazioneActual != null) {
                            binariCircolato.get(currentArrival).put(runIndex, idBinarioStazioneActual);
                        }
                    }

                    // Deviation in seconds from the absolute schedule: scheduled 90000 and actual
                    // 90120 give +120, and a run that was early gives a negative value.
                    int deltaArrival = actualArrival - scheduledArrival;
                    int deltaDeparture = actualDeparture - scheduledDeparture;

                    mapDeltaArrival.put(runIndex, deltaArrival);
                    mapDeltaDeparture.put(runIndex, deltaDeparture);
                }
            }
        }
    }

    /**
     * Maps a course index relative to the current day to the suffix appended to the train number.
     */
    private static String getCourseSuffix(int courseIndex) {
        // courseIndex is relative to the current day
        if (courseIndex < 0) { // -1, yesterday
            return "@yesterday";
        } else if (courseIndex > 0) { // +1..., 1 tomorrow 2 tomorrow + 1...
            return "@day" + courseIndex;
        }
        return "";
    }

    /**
     * Returns a fresh handler each time; its lookups are built from the current infrastructure
     * when it is created, and it writes into this object's shared maps.
     */
    @Override
    public DefaultHandler getSAXCircolatoParser() {
        return new SAXCircolatoParserV3();
    }

    /**
     * SAX handler for the XML form of the same data: "train" elements contain "entry" elements,
     * which contain "actualData" elements. It keeps the current train, entry and deviation maps in
     * fields between callbacks, so it relies on that nesting order.
     */
    private class SAXCircolatoParserV3 extends DefaultHandler {
        /**
         * Same two-pass lookup as the binary loader: descriptions from mandatory code types
         * overwrite any equal description from other types.
         */
        private final Map<String, Integer> trainCategoryLookup = new HashMap<>();
        private final Map<String, Integer> stationsLookup = new HashMap<>();
        private final Map<String, Integer> stationTracksLookup = new HashMap<>();
        private final Map<String, DatiArco> lineTracksLookup = new HashMap<>(); // look up dictionary for line tracks, mapping from uuids to the objects
        /**
         * Holds inverse arcs only for arcs whose use is DN and whose type reports isFSB; the
         * direction fix in "entry" applies only to those uuids.
         */
        private final Map<String, DatiArco> lineTracksLookupOppositeDirection = new HashMap<>();

        /**
         * Builds all lookups once from the current infrastructure, so arcs or stations added later
         * are unknown to this handler.
         */
        public SAXCircolatoParserV3() {
            // map train category descriptions to category ids; descriptions of mandatory code types are put last and take precedence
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

                // The quadratic inverse search is limited to these arcs; when several inverses
                // match, the last one iterated wins.
                if (arco.usoArco == IDatiArco.UsoArco.DN && arco.getTipo().isFSB()) {
                    for (DatiArco arco2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                        if (arco2.isArcoInversoStessaLinea(arco)) {
                            lineTracksLookupOppositeDirection.put(arco.getUUID(), arco2);
                        }
                    }
                }
            }


        }

        /**
         * Counter for sequential file ids, starting at 0 for each new handler instance.
         */
        private int idTreno;
        /**
         * Per-element parse state: set in startElement and cleared in endElement, so an
         * "actualData" writes to the maps of the entry that encloses it.
         */
        private TrenoTeorico currentTreno;
        private OccorrenzaCircolato currentArrival;
        private OccorrenzaCircolato currentDeparture;
        private TrenoTeoricoPercorsoBV3 currentPathEntry;
        private HashMap<Integer,Integer> mapDeltaArrival;
        private HashMap<Integer,Integer> mapDeltaDeparture;
        private HashMap<Integer,Integer> mapBinari;

        /**
         * "pass" becomes a transit; "stop", "turnback" and any other value, including null, become
         * a stop.
         */
        private TipoPassaggio tipoPassaggioFromString(String s) {
            switch (s) {
                case "pass":
                    return TipoPassaggio.TRANSITO;
                case "stop":
                case "turnback":
                    return TipoPassaggio.FERMATA;
                default:
                    return TipoPassaggio.FERMATA;
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

        /**
         * Elements with other names are ignored.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
                case "train": {
                    currentTreno = new TrenoTeorico(true);
                    currentTreno.idTreno = new IDTrenoFile(idTreno++);
                    currentTreno.composizione = attributes.getValue("trainset");

                    String courseIndexAttr = attributes.getValue("courseIndex");
                    // A missing or empty courseIndex counts as 0, so no suffix is added.
                    int courseIndex = courseIndexAttr == null || courseIndexAttr.isEmpty() ? 0 : Integer.parseInt(courseIndexAttr);

                    String numeroTreno = attributes.getValue("trainNumber");
                    currentTreno.numero = numeroTreno + getCourseSuffix(courseIndex);
                    // No default here: an unknown or missing category leaves a null category id,
                    // unlike the binary loader.
                    currentTreno.idClassificaTreno = trainCategoryLookup.get(attributes.getValue("category"));
                    String colorAttr = attributes.getValue("color");
                    // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal forms; a
                    // missing attribute gives black.
                    currentTreno.colore = colorAttr == null ? Color.black : new Color(Integer.decode(colorAttr));
                    mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);
                    // Matched by the number without the course suffix, as in the binary loader.
                    IDTreno idTrenoDB = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                    if (idTrenoDB != null) {
                        corrispondenzeTreniFileDB.put(currentTreno.idTreno, idTrenoDB);
                    }
                    break;
                }
                case "entry": {
                    String index = attributes.getValue("index");
                    String scheduledDeparture = attributes.getValue("scheduledDeparture");
                    String scheduledArrival = attributes.getValue("scheduledArrival");
                    String stationUUID = attributes.getValue("stationUUID");
                    String stationTrackUUID = attributes.getValue("stationTrackUUID");
                    String lineTrackUUID = attributes.getValue("lineTrackUUID");
                    String type = attributes.getValue("type");

                    currentPathEntry = new TrenoTeoricoPercorsoBV3();
                    currentPathEntry.idTreno = currentTreno.idTreno;
                    currentPathEntry.tipoPassaggio = tipoPassaggioFromString(type);
                    currentPathEntry.passaggio = Integer.parseInt(index) + 1; // file index is 0-based, passaggio is 1-based
                    currentPathEntry.idLocalita = stationsLookup.get(stationUUID);
                    currentPathEntry.idBinario = stationTracksLookup.get(stationTrackUUID);
                    // A missing lineTrackUUID leaves no exit arc; an unknown uuid makes the lookup
                    // below return null and throws NullPointerException.
                    if (lineTrackUUID == null) {
                        currentPathEntry.idArcoUscita = null;
                    } else {
                        // Only arcs with a stored inverse are checked for direction: if the
                        // entry's station is not the arc's origin, the inverse arc is used.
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

                    // A missing scheduled time leaves that side's key null, because both keys were
                    // cleared when the previous entry ended; no deviation map is made for that
                    // side.
                    if (scheduledArrival != null) {
                        currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                        int arrivalTimeSeconds = Integer.parseInt(scheduledArrival);
                        currentPathEntry.giornataArrivo = arrivalTimeSeconds / DAY_TO_SECONDS;
                        currentPathEntry.oraArrivo = arrivalTimeSeconds % DAY_TO_SECONDS;
                    }
                    if (scheduledDeparture != null) {
                        currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);
                        int departureTimeSeconds = Integer.parseInt(scheduledDeparture);
                        currentPathEntry.giornataPartenza = departureTimeSeconds / DAY_TO_SECONDS;
                        currentPathEntry.oraPartenza = departureTimeSeconds % DAY_TO_SECONDS;
                    }

                    // Fresh maps per entry; the "actualData" children that follow write into these
                    // through the fields.
                    if (currentArrival != null) {
                        mapDeltaArrival = new HashMap<>();
                        circolato.put(currentArrival, mapDeltaArrival);
                    }
                    if (currentDeparture != null) {
                        mapDeltaDeparture = new HashMap<>();
                        circolato.put(currentDeparture, mapDeltaDeparture);
                    }

                    // One map is shared by both keys; if one side has no schedule, a null key is
                    // registered.
                    if (leggiBinariStazione) {
                        mapBinari = new HashMap<>();
                        binariCircolato.put(currentArrival, mapBinari);
                        binariCircolato.put(currentDeparture, mapBinari);
                    }
                    break;
                }
                case "actualData": {
                    // runIndex must be present and numeric, otherwise parseInt throws.
                    int runIndex = Integer.parseInt(attributes.getValue("runIndex"));

                    String actualArrival = attributes.getValue("actualArrival");
                    if (actualArrival != null && currentArrival != null) {
                        // Rebuilds the absolute scheduled second to measure the deviation: day 1
                        // at 3600 is 90000, so actual 90300 gives +300.
                        int delta = Integer.parseInt(actualArrival) - (currentPathEntry.oraArrivo + (currentPathEntry.giornataArrivo * DAY_TO_SECONDS));
                        mapDeltaArrival.put(runIndex, delta);
                    }

                    String actualDeparture = attributes.getValue("actualDeparture");
                    if (actualDeparture != null && currentDeparture != null) {
                        int delta = Integer.parseInt(actualDeparture) - (currentPathEntry.oraPartenza + (currentPathEntry.giornataPartenza * DAY_TO_SECONDS));
                        mapDeltaDeparture.put(runIndex, delta);
                    }

                    // The actual track is stored under the arrival key, and the shared map exposes
                    // it through the departure key too.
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
        }

        /**
         * Only here does a train enter teorico, so a train whose element does not close is never
         * queryable.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "train": {
                    // The first entry becomes a departure and the last an arrival; the missing
                    // time on each end is copied from the other, so later code can read both
                    // times. With a single entry both changes hit the same object and it ends as
                    // an arrival.
                    final TrenoTeoricoPercorso firstEntry = currentTreno.percorso.getFirst();
                    firstEntry.tipoPassaggio = TipoPassaggio.PARTENZA;
                    firstEntry.oraArrivo = firstEntry.oraPartenza;
                    firstEntry.giornataArrivo = firstEntry.giornataPartenza;
                    final TrenoTeoricoPercorso lastEntry = currentTreno.percorso.getLast();
                    lastEntry.tipoPassaggio = TipoPassaggio.ARRIVO;
                    lastEntry.oraPartenza = lastEntry.oraArrivo;
                    lastEntry.giornataPartenza = lastEntry.giornataArrivo;

                    // Registered under the id given in startElement.
                    teorico.put(currentTreno.idTreno, currentTreno);

                    // Clearing the state makes a stray entry outside a train fail instead of
                    // joining the previous train.
                    currentTreno = null;
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
                }
                case "entry": {
                    // Entries are appended in document order; passaggio comes from the index
                    // attribute, not from this position.
                    currentTreno.percorso.add(currentPathEntry);
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
                }
            }
        }
    }

    /**
     * Saving is not supported for this format.
     */
    @Override
    public boolean salvaFile() {
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    /**
     * Per-run deviations for one occurrence and day range, with no value cuts, as given by
     * DaysCounter's occurrence map.
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        return leggiCircolatoPerGiornata(idTreno,passaggio,arrivo,giornoInizio,giornoFine,null,null).getOccurrencesMap();
    }

    /**
     * Looks up one occurrence and adds each run within giornoInizio..giornoFine (both inclusive)
     * to a DaysCounter. A deviation counts only if it is strictly above taglioBottom and strictly
     * below taglioTop; a null cut disables that side.
     */
    private DaysCounter leggiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine, Integer taglioTop, Integer taglioBottom) {
        DaysCounter dc = new DaysCounter();

        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile)idTreno, passaggio, arrivo);

        Map<Integer,Integer> mapDatoGiorno = circolato.get(oc);

        // An unknown occurrence yields an empty counter, not null.
        if (mapDatoGiorno==null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return dc;
        }

        for (Map.Entry<Integer,Integer> eii : mapDatoGiorno.entrySet()) {
            int giornata = eii.getKey();
            if (giornoInizio<=giornata && giornata<=giornoFine) {
                Integer deviazione = eii.getValue();
                // A null deviation passes the cuts and is added as is.
                if (deviazione==null || ((taglioBottom==null || deviazione>taglioBottom) && (taglioTop==null || deviazione<taglioTop))) {
                    dc.add(deviazione, giornata);
                }
            }
        }
        return dc;
    }

    /**
     * Groups every circolato entry by its train; occurrences of trains missing from teorico are
     * skipped. Each run's deviation is passed to TrenoSimulato with its passage and arrival flag.
     */
    @Override
    public Map<TrenoTeorico,TrenoSimulato> leggiCircolatoInTrenoSimulato() {
        Map<TrenoTeorico,TrenoSimulato> mapSim = new HashMap<>();
        for (OccorrenzaCircolato oc : circolato.keySet()) {
            TrenoTeorico tt = teorico.get(oc.getIdTreno());
            if (tt==null) {
                continue;
            }
            Map<Integer,Integer> mapCircolato = circolato.get(oc);
            if (!mapSim.containsKey(tt)) {
                mapSim.put(tt, new TrenoSimulato(oc.getIdTreno()));
            }
            for (int gg : mapCircolato.keySet()) {
                mapSim.get(tt).addDatoSimulato(gg, oc.getPassaggio(), (int)mapCircolato.get(gg), oc.isArrivo());
            }
        }
        return mapSim;
    }

    /**
     * Returns run index to raw deviation for runs in the inclusive range, with no cuts. An unknown
     * occurrence gives an empty map.
     */
    @Override
    public Map<Integer, Integer> leggiRitardiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        Map<Integer,Integer> risultato = new HashMap<>();
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile)idTreno, passaggio, arrivo);
        Map<Integer,Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno==null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return risultato;
        }

        for (Map.Entry<Integer,Integer> eii : mapDatoGiorno.entrySet()) {
            int giornata = eii.getKey();
            if (giornoInizio<=giornata && giornata<=giornoFine) {
                Integer deviazione = eii.getValue();
                risultato.put(giornata, deviazione);
            }
        }
        return risultato;
    }

    /**
     * Returns the internal map itself, or null for an unknown occurrence; changes by the caller
     * alter the loaded data.
     */
    @Override
    public Map<Integer, Integer> leggiCircolatoGiornaliero(IDTreno idTreno, int passaggio, boolean arrivo) {
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile)idTreno, passaggio, arrivo);
        return circolato.get(oc);
    }

    /**
     * Builds a histogram of dwell deviations: for each train and passage, departure deviation
     * minus arrival deviation per day. Days are kept only if their arrival deviation lies strictly
     * between taglioSosteBottom and taglioSosteTop. Keys are seconds and values are counts summed
     * over all trains.
     */
    @Override
    public Map<Integer, Integer> leggiSoste(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        Map<Integer,Integer> risultato= new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {

            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            // Every key in mapTreni must be an IDTrenoFile, or the cast throws.
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);

            Map<Integer,Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer,Integer> mapDatoGiornoUscita = circolato.get(oc);

            // Only days present in the arrival map are visited; a day missing from the departure
            // map is skipped.
            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso<taglioSosteTop && deviazioneIngresso>taglioSosteBottom) {
                            // Arrival +60 and departure +180 give 120, meaning 120 s more dwell
                            // than scheduled.
                            int deviazione = deviazioneUscita-deviazioneIngresso;
                            Integer occorrenze = risultato.remove(deviazione);
                            if (occorrenze==null) {
                                occorrenze = 1;
                            } else {
                                ++occorrenze;
                            }
                            risultato.put(deviazione, occorrenze);
                        }
                    }
                }
            }
        }

        return risultato;
    }

    /**
     * Same dwell deviation and cuts as leggiSoste, but kept per train and day in a DaysCounter.
     * Every requested train gets an entry, which is empty when it has no data.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSostePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        Map<IDTreno,DaysCounter> risultato= new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {

            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);

            Map<Integer,Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer,Integer> mapDatoGiornoUscita = circolato.get(oc);

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso<taglioSosteTop && deviazioneIngresso>taglioSosteBottom) {
                            int deviazione = deviazioneUscita-deviazioneIngresso;
                            dc.add(deviazione, giornata);
                        }
                    }
                }
            }
            risultato.put(idTreno, dc);
        }

        return risultato;
    }

    /**
     * Histogram of running-time deviations between two passages of each train: arrival deviation
     * at the later passage minus departure deviation at the earlier one. Days are kept only if the
     * departure deviation lies strictly between taglioMin and taglioMax.
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenza(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<Integer,Integer> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            int passaggio1 = eIDTI.getValue();
            // Every train in mapTreni must also be in mapUscitaTreni; a missing one unboxes null
            // and throws.
            int passaggio2 = mapUscitaTreni.get(idTreno);

            // The two passages may be given in either order; after the swap passaggio1 is the
            // lower one.
            if (passaggio1>passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }

            // Departure at the start passage and arrival at the end passage bound the run being
            // measured.
            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        // Departure +30 and arrival +90 give 60, meaning the run took 60 s longer
                        // than scheduled.
                        if (deviazioneIngresso>taglioMin && deviazioneIngresso<taglioMax) {
                            int deviazione = deviazioneUscita-deviazioneIngresso;
                            Integer occorrenze = risultato.remove(deviazione);

                            if (occorrenze==null) {
                                occorrenze = 1;
                                risultato.put(deviazione, occorrenze);
                            } else {
                                ++occorrenze;
                                risultato.put(deviazione, occorrenze);
                            }
                        }
                    }
                }
            }
        }
        return risultato;
    }

    /**
     * Same computation and cuts as leggiPercorrenza, kept per train and day in a DaysCounter
     * instead of summed into a histogram.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<IDTreno,DaysCounter> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);

            if (passaggio1>passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }

            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso>taglioMin && deviazioneIngresso<taglioMax) {
                            int deviazione = deviazioneUscita-deviazioneIngresso;
                            dc.add(deviazione, giornata);
                        }
                    }
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Histogram of actual dwell times: scheduled dwell plus the dwell deviation.
     */
    @Override
    public Map<Integer, Integer> leggiSosteAssolute(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
        Map<Integer,Integer> risultato= new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer,Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer,Integer> mapDatoGiornoUscita = circolato.get(oc);
            // Takes the path entry at list position passaggio-1, so passages must be numbered from
            // 1 without gaps; a missing scheduled time throws while unboxing.
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio()-1);
            // Scheduled dwell wrapped across midnight: arrival 86100 and departure 300 give
            // (300-86100+86400)%86400 = 600 s.
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS; //in secondi

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso<taglioSosteMin && deviazioneIngresso>taglioSosteMax) {
                            // Scheduled dwell 600 with arrival +60 and departure +120 gives 660 s
                            // of actual dwell.
                            int deviazione = deviazioneUscita-deviazioneIngresso+tds;
                            Integer occorrenze = risultato.remove(deviazione);
                            if (occorrenze==null) {
                                occorrenze = 1;
                            } else {
                                ++occorrenze;
                            }
                            risultato.put(deviazione, occorrenze);
                        }
                    }
                }
            }
        }

        return risultato;
    }

    /**
     * Per-train, per-day form of leggiSosteAssolute with the same scheduled-dwell offset and the
     * same filter on the arrival deviation.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSosteAssolutePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
        Map<IDTreno,DaysCounter> risultato= new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer,Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer,Integer> mapDatoGiornoUscita = circolato.get(oc);
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio()-1);
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS; //in secondi

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso<taglioSosteMin && deviazioneIngresso>taglioSosteMax) {
                            int deviazione = deviazioneUscita-deviazioneIngresso+tds;
                            dc.add(deviazione, giornata);
                        }
                    }
                }
            }
            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Histogram of actual running times between two passages: scheduled time-of-day difference
     * plus the running-time deviation. A train with either passage missing from its path
     * contributes nothing.
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenzaAssoluta(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<Integer,Integer> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);

            if (passaggio1>passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }

            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            LinkedList<DatiPercorsoLocalita> ldpl = leggiPercorso(idTreno);
            DatiPercorsoLocalita dplIngresso = null;
            DatiPercorsoLocalita dplUscita = null;

            // Scans the whole path, so if a passage number appears more than once the last match
            // is used.
            for (DatiPercorsoLocalita dpl : ldpl) {
                if (dpl.passaggio==passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio==passaggio2) {
                    dplUscita = dpl;
                }
            }

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null && dplIngresso!=null && dplUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso>taglioMin && deviazioneIngresso<taglioMax) {
                            // Uses times of day without day offsets: departure 3600, arrival 5400
                            // and deviations +30/+90 give 1800+60 = 1860 s. A run crossing
                            // midnight gets a negative scheduled part.
                            int deviazione = deviazioneUscita-deviazioneIngresso+(dplUscita.oraArrivo-dplIngresso.oraPartenza);
                            Integer occorrenze = risultato.remove(deviazione);

                            if (occorrenze==null) {
                                occorrenze = 1;
                                risultato.put(deviazione, occorrenze);
                            } else {
                                ++occorrenze;
                                risultato.put(deviazione, occorrenze);
                            }
                        }
                    }
                }
            }
        }
        return risultato;
    }

    /**
     * Per-train, per-day form of leggiPercorrenzaAssoluta with the same offset, cuts and passage
     * handling.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaAssolutaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<IDTreno,DaysCounter> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);

            if (passaggio1>passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }

            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            LinkedList<DatiPercorsoLocalita> ldpl = leggiPercorso(idTreno);
            DatiPercorsoLocalita dplIngresso = null;
            DatiPercorsoLocalita dplUscita = null;

            for (DatiPercorsoLocalita dpl : ldpl) {
                if (dpl.passaggio==passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio==passaggio2) {
                    dplUscita = dpl;
                }
            }

            if (mapDatoGiornoIngresso!=null && mapDatoGiornoUscita!=null && dplIngresso!=null && dplUscita!=null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();

                    if (!(giornoInizio<=giornata && giornata<=giornoFine)) {
                        continue;
                    }

                    Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                    Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                    if (deviazioneIngresso!=null && deviazioneUscita!=null) {
                        if (deviazioneIngresso>taglioMin && deviazioneIngresso<taglioMax) {
                            int deviazione = deviazioneUscita-deviazioneIngresso+(dplUscita.oraArrivo-dplIngresso.oraPartenza);
                            dc.add(deviazione, giornata);
                        }
                    }
                }
            }

            risultato.put(idTreno, dc);
        }
        return risultato;
    }

    /**
     * Sums the per-run values of each train's leggiCircolato result by key into one map.
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine) {
        Map<Integer,Integer> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {

            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            Map<Integer, Integer> provvisorio = leggiCircolato(idTreno, eIDTI.getValue(), arrivo, giornoInizio, giornoFine);

            for (Map.Entry<Integer, Integer> eDI : provvisorio.entrySet()) {
                Integer nTreni = risultato.get(eDI.getKey());
                if (nTreni==null) {
                    risultato.put(eDI.getKey(), eDI.getValue());
                } else {
                    risultato.put(eDI.getKey(), eDI.getValue()+nTreni);
                }
            }
        }

        return risultato;
    }

    /**
     * Applies the private per-occurrence counter to each train with the same passage flag, range
     * and cuts; every requested train gets an entry.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine, Integer taglioTop, Integer taglioBottom) {
        Map<IDTreno,DaysCounter> risultato = new HashMap<>();

        for (Map.Entry<IDTreno,Integer> eIDTI : mapTreni.entrySet()) {

            IDTrenoFile idTreno = (IDTrenoFile)eIDTI.getKey();
            risultato.put(idTreno, leggiCircolatoPerGiornata(idTreno, eIDTI.getValue(), arrivo, giornoInizio, giornoFine, taglioTop, taglioBottom));
        }

        return risultato;
    }

    /**
     * Adding data is not supported for this format.
     */
    @Override
    public boolean aggiungiOccorrenzaCircolato(IDTrenoFile idTreno, int giornata, int passaggio, boolean arrivo, int deviazione) {
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    /**
     * Adding trains is not supported for this format.
     */
    @Override
    public boolean aggiungiTreno(DatiTrenoSingolo datiTreno, String composizione, LinkedList<TrenoTeoricoPercorso> percorso) {
        throw new IllegalStateException("Invalid action for binary V3 trenissimo file format");
    }

    /**
     * Emits one DatiPercorso for each entry where the train enters or leaves the corridor, with
     * absolute times. The time arguments are not read, so every train is scanned. The result is a
     * TreeSet, so it relies on DatiPercorso's ordering, and entries that compare equal collapse
     * into one.
     */
    @Override
    public TreeSet<DatiPercorso> leggiTreni(long istanteInizio, long istanteFine, Collection<Integer> archiCorridoio) {
        TreeSet<DatiPercorso> treni = new TreeSet<>();

        final Iterator<TrenoTeorico> iTrenoTeorico = teorico.values().iterator();
        while (iTrenoTeorico.hasNext()) {
            final TrenoTeorico tt = iTrenoTeorico.next();
            try {
                TrenoTeoricoPercorsoBV3 ttpPrecedente = null;
                for (TrenoTeoricoPercorso ttpv1 : tt.percorso) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3)ttpv1;
                    // Fills a missing arrival from the departure inside the loaded entry itself,
                    // changing teorico for all later queries.
                    if (ttp.oraArrivo==null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                        ttp.giornataArrivo = ttp.giornataPartenza;
                    }
                    // An entry is skipped only when neither the arc the train came in on (the
                    // previous exit arc) nor its own exit arc is in the corridor.
                    if ((ttpPrecedente==null || ttpPrecedente.idArcoUscita==null || !archiCorridoio.contains(ttpPrecedente.idArcoUscita))
                            && (ttp.idArcoUscita==null || !archiCorridoio.contains(ttp.idArcoUscita))) {
                        ttpPrecedente = ttp;
                        continue;
                    }
                    final DatiPercorso datiPercorso = new DatiPercorso();
                    datiPercorso.giornataInizio = 0;
                    datiPercorso.idArcoEntrante = (ttpPrecedente==null ? null : ttpPrecedente.idArcoUscita);
                    datiPercorso.idArcoUscente = ttp.idArcoUscita;
                    datiPercorso.idBinario = null;
                    datiPercorso.idLocalita = ttp.idLocalita;
                    datiPercorso.idTreno = tt.idTreno;
                    // Absolute seconds from day 0, while the *DaOrario fields keep the time of
                    // day.
                    datiPercorso.oraArrivo = ttp.oraArrivo + ttp.giornataArrivo * DAY_TO_SECONDS;
                    datiPercorso.oraPartenza = ttp.oraPartenza + ttp.giornataPartenza * DAY_TO_SECONDS;
                    datiPercorso.oraArrivoDaOrario = ttp.oraArrivo;
                    datiPercorso.oraPartenzaDaOrario = ttp.oraPartenza;
                    datiPercorso.passaggio = ttp.passaggio;
                    datiPercorso.tipoPassaggio = ttp.tipoPassaggio;
                    treni.add(datiPercorso);

                    ttpPrecedente = ttp;
                }
            } catch (NullPointerException ex) {
                // A NullPointerException, for example a missing departure time while unboxing,
                // stops only this train: entries already added stay and the remaining trains are
                // still processed.
                ex.printStackTrace();
                System.out.println("Errore calcolo " + tt.numero);
            }

        }
        return treni;
    }

    /**
     * Same conversion as leggiTreni, but it selects the entries at one station whose arrival or
     * departure falls in the window. oraInizio and oraFine are hours, converted to seconds by
     * multiplying by 3600; day offsets are included, so hour 30 reaches into day 1.
     */
    @Override
    public Set<DatiPercorso> leggiDatiPercorsoDaLocalita(int oraInizio, int oraFine, int idLocalita) {
        TreeSet<DatiPercorso> treni = new TreeSet<>();

        final Iterator<TrenoTeorico> iTrenoTeorico = teorico.values().iterator();
        while (iTrenoTeorico.hasNext()) {
            final TrenoTeorico tt = iTrenoTeorico.next();
            try {
                TrenoTeoricoPercorsoBV3 ttpPrecedente = null;
                for (TrenoTeoricoPercorso ttpv1 : tt.percorso) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3)ttpv1;
                    if (ttp.oraArrivo==null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                        ttp.giornataArrivo = ttp.giornataPartenza;
                    }
                    final int oraArrivo = ttp.oraArrivo + ttp.giornataArrivo * DAY_TO_SECONDS;
                    final int oraPartenza = ttp.oraPartenza + ttp.giornataPartenza * DAY_TO_SECONDS;

                    // Skips other stations, entries with both times before the start, and entries
                    // with both times after the end; with oraInizio 6 both times must be below
                    // 21600 for the first case.
                    if (ttp.idLocalita != idLocalita || (oraInizio * 3600 > oraArrivo && oraInizio * 3600 > oraPartenza) || (oraFine * 3600 < oraArrivo && oraFine * 3600 < oraPartenza)) {
                        ttpPrecedente = ttp;
                        continue;
                    }
                    final DatiPercorso datiPercorso = new DatiPercorso();
                    datiPercorso.giornataInizio = 0;
                    datiPercorso.idArcoEntrante = (ttpPrecedente==null ? null : ttpPrecedente.idArcoUscita);
                    datiPercorso.idArcoUscente = ttp.idArcoUscita;
                    datiPercorso.idBinario = ttp.idBinario;
                    datiPercorso.idLocalita = ttp.idLocalita;
                    datiPercorso.idTreno = tt.idTreno;
                    datiPercorso.oraArrivo = oraArrivo;
                    datiPercorso.oraPartenza = oraPartenza;
                    datiPercorso.oraArrivoDaOrario = ttp.oraArrivo;
                    datiPercorso.oraPartenzaDaOrario = ttp.oraPartenza;
                    datiPercorso.passaggio = ttp.passaggio;
                    datiPercorso.tipoPassaggio = ttp.tipoPassaggio;
                    treni.add(datiPercorso);

                    ttpPrecedente = ttp;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                System.out.println("Errore calcolo " + tt.numero);
            }

        }
        return treni;
    }

    /**
     * Lists the train numbers, each once, of trains in the given categories having a segment
     * between consecutive entries that touches a listed station. The previous departure must be
     * after oraInizio and the arrival before oraInizio+durata. Times are compared as time of day
     * without day offsets.
     */
    @Override
    public List<String> leggiTreniCategorie(long oraInizio, long durata, Set<Integer> listaLocalita, Set<Integer> listaCategorie) {
        List<String> treni = new ArrayList<>();
        String numero;

        final Iterator<TrenoTeorico> iTrenoTeorico = teorico.values().iterator();
        while (iTrenoTeorico.hasNext()) {
            final TrenoTeorico tt = iTrenoTeorico.next();

            numero = tt.numero;

            if (!listaCategorie.contains(tt.idClassificaTreno)) {
                continue;
            }

            int localitaPartenza = 0;
            int localitaDestinazione = 0;
            Integer partenzaLocalitaPrecedente = null;
            for (TrenoTeoricoPercorso ttp : tt.percorso) {

                if (ttp.oraArrivo==null) {
                    ttp.oraArrivo = ttp.oraPartenza;
                }

                // The first entry only seeds the previous station and departure; a station id of 0
                // is treated the same way as the first entry.
                if (localitaDestinazione==0) {
                    localitaDestinazione = ttp.idLocalita;
                    partenzaLocalitaPrecedente = ttp.oraPartenza;
                    continue;
                }

                localitaPartenza = localitaDestinazione;
                localitaDestinazione = ttp.idLocalita;

                try {
                    // Checks the segment from the previous entry to this one: a departure at 25000
                    // and an arrival at 27000, with oraInizio 24000 and durata 3600, are kept.
                    if (ttp.oraArrivo!=null && partenzaLocalitaPrecedente!=null && partenzaLocalitaPrecedente>oraInizio && ttp.oraArrivo<oraInizio+durata) {
                        if (listaLocalita.contains(localitaPartenza) || listaLocalita.contains(ttp.idLocalita)) {
                            if (!treni.contains(numero)) {
                                treni.add(numero);
                            }
                        }
                    }
                } catch (NullPointerException ex) {
                    System.out.println(partenzaLocalitaPrecedente + " " + ttp);
                };

                partenzaLocalitaPrecedente = ttp.oraPartenza;
            }
        }

        return treni;
    }

    /**
     * Scheduled absolute second of a passage: arrival when ingresso is true, otherwise departure.
     * Returns null for an unknown train or passage or a missing time.
     */
    @Override
    public Integer leggiOrarioTrenoLordo(IDTreno idTreno, int passaggio, boolean ingresso) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        if (tt != null) {
            for (TrenoTeoricoPercorso ttp : tt.percorso) {
                if (ttp.passaggio==passaggio) {
                    if (ingresso) {
                        if (ttp.oraArrivo==null) {
                            return null;
                        }
                        return ttp.oraArrivo + ttp.giornataArrivo*DAY_TO_SECONDS;
                    } else {
                        if (ttp.oraPartenza==null) {
                            return null;
                        }
                        return ttp.oraPartenza + ttp.giornataPartenza*DAY_TO_SECONDS;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each given passage after the first, pairs the departure deviation at the previous
     * passage with the arrival deviation at this one on its entering arc, once per day in the
     * inclusive range. An element is kept only when both deviations are below taglioCode.
     */
    @Override
    public List<ElementoPercorsoArcoRelativo> leggiCircolato(Collection<DatiPercorso> treni, int giornoInizio, int giornoFine, int taglioCode) {
        List<ElementoPercorsoArcoRelativo> circolatoExport = new ArrayList<>();

        for (DatiPercorso datiPercorso : treni) {
            if (datiPercorso.passaggio==1) {
                continue;
            }
            // The arc entering passage n runs from the departure of n-1 to the arrival of n.
            OccorrenzaCircolato inizioArco = new OccorrenzaCircolato((IDTrenoFile)datiPercorso.idTreno, datiPercorso.passaggio-1, false);
            OccorrenzaCircolato fineArco = new OccorrenzaCircolato((IDTrenoFile)datiPercorso.idTreno, datiPercorso.passaggio, true);
            Map<Integer, Integer> datoInizioArco = circolato.get(inizioArco);
            Map<Integer, Integer> datoFineArco = circolato.get(fineArco);
            if (datoFineArco==null||datoInizioArco==null) {
                continue;
            }

            if (datiPercorso.idArcoEntrante==null) {
                continue;
            }
            for (int giornata=giornoInizio; giornata<=giornoFine; giornata++) {
                ElementoPercorsoArcoRelativo ep = new ElementoPercorsoArcoRelativo(giornata);
                ep.idArco = datiPercorso.idArcoEntrante;
                ep.idTreno = datiPercorso.idTreno;
                ep.passaggio = datiPercorso.passaggio-1;

                Integer scostamentoIngresso = datoInizioArco.get(giornata);
                Integer scostamentoUscita = datoFineArco.get(giornata);
                if (scostamentoIngresso!=null&&scostamentoUscita!=null) {
                    ep.differenzaIngresso = scostamentoIngresso;
                    ep.differenzaUscita =  scostamentoUscita;
                    // Days missing either deviation are dropped, so the result can hold fewer
                    // elements than days times passages.
                    if (scostamentoIngresso<taglioCode&&scostamentoUscita<taglioCode) {
                        circolatoExport.add(ep);
                    }
                }
            }
        }
        return circolatoExport;
    }

    /**
     * Returns the passage of the n-th visit of a station, where occorrenzaLocalita 1 or less means
     * the first. With visits at passages 2 and 5, n=3 yields 5 (the last one found), and no visit
     * yields -2. The train must exist in teorico, or this throws.
     */
    @Override
    public int leggiPassaggio(IDTreno idTreno, int idLocalita, int occorrenzaLocalita) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        int ultimoPassaggioTrovato = -2;
        for (TrenoTeoricoPercorso ttp : tt.percorso) {
            if (ttp.idLocalita==idLocalita) {
                if (occorrenzaLocalita<=1) {
                    return ttp.passaggio;
                }
                occorrenzaLocalita--;
                ultimoPassaggioTrovato = ttp.passaggio;
            }
        }
        return ultimoPassaggioTrovato;
    }

    /**
     * Returns 0, not null, for a train not in teorico; the XML loader can also store a null
     * category.
     */
    @Override
    public Integer getCategoriaTreno(IDTreno idTreno) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        if (tt != null) {
            return tt.idClassificaTreno;
        }
        return 0;
    }

    /**
     * Copies the scheduled path in stored order with times of day only (no day offset); the train
     * must exist, or this throws.
     */
    @Override
    public LinkedList<DatiPercorsoLocalita> leggiPercorso(IDTreno idTreno) {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        for (TrenoTeoricoPercorso ttp : tt.percorso) {
            final DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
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

    /**
     * For each listed train, builds one record per passage pair whose connecting arc is in archi.
     * Each record holds the scheduled running time and the per-day deviations at both ends within
     * circolatoDa..circolatoA. Records are keyed by the earlier passage number.
     */
    @Override
    public Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> leggiPercorsoLimitato(Set<Integer> archi, List<IDTreno> listaTreni, int circolatoDa, int circolatoA) {
        Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> mappaCircolato = new HashMap<>();

        for (IDTreno idTreno : listaTreni) {

            TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
            if (tt != null) {
                TrenoTeoricoPercorsoBV3 ttpPrec = null;
                for (TrenoTeoricoPercorso ttpv1 : tt.percorso) {
                    TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3)ttpv1;
                    // Number of the previous passage; the arc used is the exit arc of the previous
                    // path entry, or -1 for the first entry.
                    int passaggio = ttp.passaggio-1;
                    final int idArco = (ttpPrec==null || ttpPrec.idArcoUscita==null ? -1 : ttpPrec.idArcoUscita);
                    final TrenoTeoricoPercorso ttPassCorrente = getPassaggio(tt.percorso, passaggio+1);
                    final TrenoTeoricoPercorso ttPassPrecedente = getPassaggio(tt.percorso, passaggio);
                    // Passages are 1-based, so the first entry finds no passage 0 and is skipped;
                    // any gap in the numbering skips that pair too.
                    if (ttPassCorrente==null || ttPassPrecedente==null) {
                        ttpPrec = ttp;
                        continue; //BAD PERCORSO? C'è un buco di passaggi?
                    }

                    if (!archi.contains(idArco)) {
                        ttpPrec = ttp;
                        continue;
                    }

                    // Prefers the arrival deviation at the later passage and falls back to its
                    // departure; the earlier passage prefers departure and falls back to arrival.
                    OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio+1, true);
                    Map<Integer, Integer> datoUscita = circolato.get(oc);
                    if (datoUscita == null) {
                        oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio+1 , false);
                        datoUscita = circolato.get(oc);
                    }
                    // The fallbacks matter at the path ends, where the XML loader creates only one
                    // side's key.
                    oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio  , false);
                    Map<Integer, Integer> datoIngresso = circolato.get(oc);
                    if (datoIngresso == null) {
                        oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, true);
                        datoIngresso = circolato.get(oc);
                    }

                    if (datoUscita == null || datoIngresso == null) {
                        ttpPrec = ttp;
                        continue;
                    }

                    final DatiCircolatoPassaggio dc = new DatiCircolatoPassaggio();
                    dc.idArco = idArco;
                    dc.idTreno = idTreno;
                    dc.passaggio = passaggio;
                    Integer oraUscita = ttPassCorrente.oraArrivo;
                    if (oraUscita == null) {
                        oraUscita = ttPassCorrente.oraPartenza;
                    }
                    Integer oraIngresso = ttPassPrecedente.oraPartenza;
                    if (oraIngresso == null) {
                        oraIngresso = ttPassPrecedente.oraArrivo;
                    }
                    // Scheduled time of day difference with the same fallbacks; 3600 to 5400 gives
                    // 1800, and a run past midnight gives a negative value.
                    dc.tempoDiPercorrenza = oraUscita - oraIngresso;
                    dc.differenzePartenza = new HashMap<>();
                    dc.differenzeArrivo = new HashMap<>();

                    for (Iterator<Integer> iGiornata = datoIngresso.keySet().iterator(); iGiornata.hasNext();) {
                        int giornata = iGiornata.next();
                        if (giornata >= circolatoDa && giornata <= circolatoA) {

                            Integer tempoIngresso = datoIngresso.get(giornata);
                            if (tempoIngresso != null) {
                                dc.differenzePartenza.put(giornata, tempoIngresso.doubleValue());
                            }

                            Integer tempoUscita = datoUscita.get(giornata);
                            if (tempoUscita != null) {
                                dc.differenzeArrivo.put(giornata, tempoUscita.doubleValue());
                            }
                        }
                    }
                    Map<Integer, DatiCircolatoPassaggio> mapPassaggioCircolato = mappaCircolato.get(idTreno);
                    if (mapPassaggioCircolato == null) {
                        mapPassaggioCircolato = new HashMap<>();
                        mappaCircolato.put(idTreno, mapPassaggioCircolato);
                    }
                    // A later record with the same earlier passage replaces the previous one.
                    mapPassaggioCircolato.put(passaggio, dc);
                    
                    ttpPrec = ttp;
                }
            }
        }

        return mappaCircolato;
    }

    /**
     * Linear search by passage number, returning the first match or null.
     */
    private TrenoTeoricoPercorso getPassaggio(List<TrenoTeoricoPercorso> percorso, int passaggio) {
        for (TrenoTeoricoPercorso ttp : percorso) {
            if (ttp.passaggio==passaggio) {
                return ttp;
            }
        }
        return null;
    }

    /**
     * Returns the live internal map, so changes made by callers affect every query.
     */
    @Override
    public Map<OccorrenzaCircolato, Map<Integer, Integer>> getCircolatoGrezzo() {
        return circolato;
    }

    /**
     * Trims the input before the exact lookup; the number must include any course suffix.
     */
    @Override
    public IDTrenoFile leggiIDTrenoDaNumero(String numeroTreno) {
        if (numeroTreno==null) {
            return null;
        }
        return mapNumeriTreni.get(numeroTreno.trim());
    }

    /**
     * Without '*' or '?' this is an exact lookup with no trimming. With a wildcard, all matching
     * trains are returned ordered by train number through the TreeMap and LinkedHashSet.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
        final Collection<IDTreno> listaTreni;
        if (!glob.contains("*") && !glob.contains("?")) {
            final IDTreno idTreno = mapNumeriTreni.get(glob);
            if (idTreno==null) {
                listaTreni = Collections.emptySet();
            } else {
                listaTreni = Collections.singleton(idTreno);
            }
        } else {
            // Glob.createPatternFromGlob turns the wildcard text into a regex that must match the
            // whole number.
            final Pattern pattern = Glob.createPatternFromGlob(glob);
            final Map<String, IDTreno> map = new TreeMap<>();
            for (Map.Entry<String, IDTrenoFile> entry : mapNumeriTreni.entrySet()) {
                final String numeroTreno = entry.getKey();
                if (!pattern.matcher(numeroTreno).matches()) {
                    continue;
                }
                map.put(numeroTreno, entry.getValue());
            }
            listaTreni = new LinkedHashSet<>(map.values());
        }
        return listaTreni;
    }

    /**
     * Resolves a comma- or newline-separated list of numbers and globs, reporting each item that
     * matches nothing to errorSink. Blank input returns every loaded train.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(final String globMultiplo, final Consumer<? super String> errorSink) {
        if (globMultiplo.trim().isEmpty()) {
            return new HashSet<>(mapNumeriTreni.values());
        }
        // split the string by newline or comma
        final String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");
        // storage for patterns (for glob patterns)
        final Map<Integer, Pattern> patterns = new TreeMap<>();

        // glob index -> train ids matching that glob
        final TreeMultimap<Integer, IDTreno> multimap = TreeMultimap.create();
        // add exact matches to the mapping and store patterns
        for (int i = 0; i < globs.length; i++) {
            // Items are trimmed; an empty item is an exact lookup that finds nothing and is
            // reported.
            final String glob = globs[i].trim();
            if (!glob.contains("*") && !glob.contains("?")) {
                final IDTreno idTreno = mapNumeriTreni.get(glob);
                if (idTreno != null) {
                    multimap.put(i, idTreno);
                }
            } else {
                patterns.put(i, Glob.createPatternFromGlob(glob.trim()));
            }
        }
        // create a mapping for all glob patterns
        if (!patterns.isEmpty()) {
            for (Map.Entry<String, IDTrenoFile> entryNumeroTreno : mapNumeriTreni.entrySet()) {
                final String numeroTreno = entryNumeroTreno.getKey();
                // Patterns are tried in item order and a number joins only the first one it
                // matches, so a later pattern covering only numbers already taken is reported as
                // finding nothing.
                for (Map.Entry<Integer, Pattern> entryPattern : patterns.entrySet()) {
                    final int index = entryPattern.getKey();
                    final Pattern pattern = entryPattern.getValue();
                    // if the number doesn't match its glob, check the next one
                    if (!pattern.matcher(numeroTreno).matches()) {
                        continue;
                    }
                    multimap.put(index, entryNumeroTreno.getValue());
                    // a number can only match a single pattern, break out
                    break;
                }
            }
        }
        // Exact matches are not removed from the patterns, so a train can be counted under both an
        // exact item and a glob; the message shows the item untrimmed.
        for (int i = 0; i < globs.length; i++) {
            if (multimap.get(i).isEmpty()) {
                errorSink.accept("No trains found for " + globs[i]);
            }
        }
        // TreeMultimap orders values by item index and then by IDTreno's own ordering; the
        // LinkedHashSet drops trains found by more than one item.
        return new LinkedHashSet<>(multimap.values());
    }

    /**
     * Throws for a train not in teorico.
     */
    @Override
    public String getNumeroTreno(IDTreno idTreno) {
        return teorico.get((IDTrenoFile) idTreno).numero;
    }

    /**
     * For each train, finds the first entry whose exit arc is idArco, at most one per train. With
     * ingresso set, it reports the preceding entry; otherwise it reports the entry itself, with
     * absolute times and its own exit arc attached.
     */
    @Override
    public Set<DatiPercorsoLocalita> leggiTreniPerArco(int idArco, boolean ingresso) {
        final HashSet<DatiPercorsoLocalita> setDPL = new HashSet<>();
        for (Map.Entry<IDTrenoFile, TrenoTeorico> eitt : teorico.entrySet()) {
            final IDTrenoFile idTreno = eitt.getKey();
            final TrenoTeorico tt = eitt.getValue();

            final Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
            boolean trovato = false;
            TrenoTeoricoPercorsoBV3 ttpPrec = null;
            while (iTTP.hasNext() && !trovato) {
                TrenoTeoricoPercorso ttpv1 = iTTP.next();
                final TrenoTeoricoPercorsoBV3 ttp = (TrenoTeoricoPercorsoBV3) ttpv1;
                // Compared after the null check; unboxing the Integer gives a numeric comparison.
                if (ttp.idArcoUscita!=null && ttp.idArcoUscita==idArco) {
                    TrenoTeoricoPercorsoBV3 ttp2 = ttp;
                    if (ingresso) {
                        ttp2 = ttpPrec;
                    }
                    // When ingresso is set and the arc leaves from the first entry, there is no
                    // preceding entry, so the search goes on to later uses of the arc.
                    if (ttp2==null) {
                        ttpPrec = ttp;
                        continue;
                    }
                    final DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idTreno = idTreno;
                    dpl.idLocalita = ttp2.idLocalita;
                    dpl.oraArrivo = ttp2.oraArrivo + ttp2.giornataArrivo*DAY_TO_SECONDS;
                    dpl.oraPartenza = ttp2.oraPartenza + ttp2.giornataPartenza*DAY_TO_SECONDS;
                    dpl.tipoPassaggio = ttp2.tipoPassaggio;
                    dpl.passaggio = ttp2.passaggio;
                    if (ttp2.idArcoUscita!=null) {
                        dpl.datiPercorsoArco = new DatiPercorsoArco();
                        dpl.datiPercorsoArco.idTreno = dpl.idTreno;
                        dpl.datiPercorsoArco.passaggio = dpl.passaggio;
                        dpl.datiPercorsoArco.idArco = ttp2.idArcoUscita;
                    }
                    trovato = true;
                    setDPL.add(dpl);
                }
                ttpPrec = ttp;
            }
        }
        return setDPL;
    }

    /**
     * The train must exist in teorico, or this throws.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        return tt.colore;
    }

    /**
     * Picks a train colour by the chosen source, using black when a step of the chain yields
     * nothing.
     */
    @Override
    public Color getColoreTreno(final IDTreno idTreno, final Treni.SelezioneColoreTrenoEnum selezioneColoreTreno) {
        Preconditions.checkNotNull(idTreno);
        Preconditions.checkArgument(idTreno instanceof IDTrenoFile);
        Preconditions.checkNotNull(selezioneColoreTreno);

        switch (selezioneColoreTreno) {
            case DA_TRENO:
                final Color coloreTreno = getColoreTreno(idTreno);
                // Nel caso il colore del treno risultasse nullo si imposta il colore di default
                return coloreTreno == null ? COLORE_TRENI_DEFAULT : coloreTreno;
            case DA_CATEGORIA:
                // Unknown trains give category 0, so the category lookup then decides whether the
                // default colour is used.
                final Integer idCategoria = getCategoriaTreno(idTreno);
                if (idCategoria == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                final IDatiCategoriaTreno dtc = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria);
                if (dtc == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return dtc.getColore();
            case DA_TOC:
                // Works only for file trains that were matched to a timetable train at load time.
                final IDTreno idTrenoDB = getIDTrenoDBDaIDTrenoFile((IDTrenoFile) idTreno);
                if (idTrenoDB == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                final Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTrenoDB);
                if (idGestore == null) {
                    return COLORE_TRENI_DEFAULT;
                }
                return interfacciaOrario.getDatiComuni().getGestori().getGestoreDaID(idGestore).getColore();
        }
        return COLORE_TRENI_DEFAULT;
    }

    /**
     * Null when no timetable train had the same plain number at load time.
     */
    @Override
    public IDTreno getIDTrenoDBDaIDTrenoFile(IDTrenoFile idTF) {
        return corrispondenzeTreniFileDB.get(idTF);
    }

    /**
     * Null for a train not in teorico, or when no composition was given.
     */
    @Override
    public String getStringComposizione(IDTreno idTreno) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        return tt == null ? null : tt.composizione;
    }
}
