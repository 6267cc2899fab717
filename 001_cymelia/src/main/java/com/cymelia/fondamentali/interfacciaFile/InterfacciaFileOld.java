/*
 * Keeps a timetable of trains read from a file together with their per-day deviations, and answers
 * the timetable engine's queries about them. Trains live in teorico, keyed by IDTrenoFile, each
 * with a path of 1-based passages. Deviations live in circolato, keyed by train, passage and an
 * arrival/departure flag, and map a day index to a deviation in seconds; mapNumeriTreni indexes
 * the trains by number. These maps are filled by caricaFile from a serialized file, by the V1 and
 * V2 binary readers, by the SAX parser, or by aggiungiTreno and aggiungiOccorrenzaCircolato, and
 * salvaFile writes back the scenario hash, the trains and circolato in the order caricaFile reads
 * them. The queries combine circolato with scheduled times from teorico to build deviation
 * histograms, per-day counters, dwell and running-time figures, and they match paths against arcs
 * and places from the infrastructure of interfacciaOrario; most cast the given IDTreno to
 * IDTrenoFile, so they expect ids produced by this class.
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
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loaders add to or replace the three maps and the query methods read them; leggiTreni and
 * leggiTreniCategorie also fill in missing arrival times in the stored path entries as they walk
 * them, so even these reads can change teorico.
 */
public class InterfacciaFileOld implements InterfacciaFileInterface {
    
    /**
     * Number of seconds in a day. Scheduled and actual times arrive as seconds counted from the
     * start of day 0 and are split into a day (division) and a second of that day (remainder), so
     * 90061 gives day 1 and second 3661. Several queries rebuild the absolute value as second plus
     * day times 86400.
     */
    protected static final int DAY_TO_SECONDS = 86400;
    /**
     * Fallback of the colour-selection overload of getColoreTreno whenever the chosen source
     * yields no colour.
     */
    private static final Color COLORE_TRENI_DEFAULT = Color.BLACK;
    
    /**
     * Read by caricaFile and overwritten whole by salvaFile; the binary and SAX readers take their
     * input from elsewhere and do not touch it.
     */
    private final File file;
    private final InterfacciaOrario interfacciaOrario;
    
    /**
     * Deviation data. An OccorrenzaCircolato names one train, one 1-based passage and whether it
     * is the arrival (true) or the departure (false). Its map goes from day index to deviation in
     * seconds, which the readers compute as actual minus scheduled, so positive means late. An
     * occurrence may map to an empty day map, which queries treat as having no days.
     */
    private Map<OccorrenzaCircolato,Map<Integer,Integer>> circolato;
    /**
     * Scheduled trains by id. Each TrenoTeorico carries the same id in its own idTreno field, and
     * caricaFile relies on that when it rebuilds this map from the saved set.
     */
    private Map<IDTrenoFile,TrenoTeorico> teorico;
    
    /**
     * Train number to id, used for lookups by number and by glob. salvaFile does not save it;
     * caricaFile rebuilds it from teorico. When two trains share a number, the one put last wins.
     */
    private Map<String,IDTrenoFile> mapNumeriTreni;
    
    public String getFileName(){
        return file.getName();
    }
    
    /**
     * Starts with empty maps; nothing is read from the file until caricaFile is called.
     */
    public InterfacciaFileOld(File file, InterfacciaOrario io){
        this.file = file;
        this.interfacciaOrario = io;
        circolato = new HashMap<>();
        teorico = new HashMap<>();
        mapNumeriTreni = new HashMap<>();
    }
    
    /**
     * Replaces teorico and circolato with the saved ones and rebuilds mapNumeriTreni, whereas the
     * binary and SAX readers add into the current maps. Any name not ending in .circolato returns
     * 1 without opening the file.
     */
    @Override
    public int caricaFile(){
        String fileName = file.getName();
        if(fileName.endsWith(".circolato")){
            // Se il file è di tipo ".circolato" Ritorna 0 se ha caricato tutto correttamente.
            // Ritorna 1 in caso di errore del file.
            // Ritorna 2 se il file non è stato trovato.
            // Ritorna 3 se il file non è compatibile con i dati di interfacciaOrario.
            try {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream objIn = new ObjectInputStream(fis);
                // Only classes from java.lang, java.util and the com.cymelia packages may be
                // deserialized, and everything else is rejected. A rejected class surfaces as an
                // IOException and the method returns 1.
                objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.cymelia.**;!*"));
                // The stream must start with the scenario hash as a String, followed by the set of
                // trains and then circolato, as salvaFile writes them. A hash that differs from
                // interfacciaOrario's current one returns 3 before anything else is read, so the
                // data already loaded stays as it was.
                Object o = objIn.readObject();
                // None of the handlers below catches this RuntimeException, so a first object that
                // is not a String leaves the method as an exception rather than as a return code.
                if(!(o instanceof String))
                    throw new RuntimeException("Errore nel file");
                String hash = (String)o;
                if(hash.equals(interfacciaOrario.hashCodeScenario())){
                    // The cast checks only that the object is a Set. Each element is checked when
                    // the loop assigns it to tt, so a wrong element type throws ClassCastException
                    // there and the method returns 1, with teorico already replaced by the partial
                    // map.
                    Set<TrenoTeorico> teoricoColl = (Set<TrenoTeorico>) objIn.readObject();
                    teorico = new HashMap<>();
                    for (TrenoTeorico tt : teoricoColl) {
                        teorico.put(tt.idTreno, tt);
                    }
                    // The raw cast checks only that the object is a Map; wrong key or value types
                    // show up later, when a query reads an entry.
                    circolato = (Map)objIn.readObject();
                    
                    fis.close();
                    
                    // Rebuilt from the loaded trains because the file does not carry it; with
                    // duplicate numbers, the train visited last in the HashMap's order wins.
                    mapNumeriTreni.clear();
                    for(Map.Entry<IDTrenoFile,TrenoTeorico> eidt: teorico.entrySet()){
                        mapNumeriTreni.put(eidt.getValue().numero, eidt.getKey());
                    }
                    
                    
                    fis.close();
                    return 0;
                }
                fis.close();
                return 3;
            } catch (FileNotFoundException ex) {
                return 2;
            } catch(ClassCastException ex){
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                return 1;
            } catch (ClassNotFoundException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                return 1;
            } catch (IOException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                return 1;
            }
        }else
            return 1;
        
    }


    /*
    solo .stoch, .det, .stoch.gz o .det.gz
    */
    protected static InputStream createInputStream(File file) throws IOException {
        // Picks the stream from the suffix alone. Names ending in .stoch.gz or .det.gz are wrapped
        // for gzip decompression, names ending in .stoch or .det are read as they are, and
        // anything else throws a RuntimeException. The caller owns the returned stream and must
        // close it.
        String fileName = file.getName();
        if (fileName.endsWith(".stoch.gz") || fileName.endsWith(".det.gz")) {
            return new GZIPInputStream(new FileInputStream(file));
        } else if (fileName.endsWith(".stoch") || fileName.endsWith(".det")) {
            return new FileInputStream(file);
        } else {
            // TODO provide a more meaningful exception
            throw new RuntimeException("Unknown file format!");
        }
    }

    /**
     * Reads the older binary layout from in. It adds every train to teorico and mapNumeriTreni,
     * and two occurrences per path entry to circolato, without clearing what is already there.
     * Train ids are the train's position in the stream starting at 0, so a second stream parsed
     * into the same instance replaces trains with the same positions. An early end of stream
     * throws IOException, and whatever was read before it stays in the maps.
     */
    protected void parseBinaryTrenoMicroDataV1(ObjectInputStream in) throws IOException {
        // prepare lookup tables
        Map<String, Integer> trainCategoryLookup = new HashMap<>();
        // Place UUID to idLocalita, so stations written by UUID resolve to the infrastructure's
        // ids.
        Map<String, Integer> stationsLookup = new HashMap<>();

        // load international mappings
        for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // TODO provide a better forward compatibility
            for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                // Prima tutti i non obbligatori e tutti gli obbligatori dopo, in modo da poter
                // sovrascrivere con il metodo put eventuali descrizioni duplicate
                if (!dtc.isObbligatorio()) {
                    // data is lost if two categories of a different tipiCodice have the same description
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    // A category with no description for this code type contributes nothing; a
                    // description shared by two categories keeps the category visited last.
                    if (descrizioneCategoria!=null)
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                }
            }
        }
        // Ora gli obbligatori
        for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // TODO provide a better forward compatibility
            for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.isObbligatorio()) {
                    // data is lost if two categories of a different tipiCodice have the same description
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    if (descrizioneCategoria!=null)
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                }
            }
        }
        // If two places share a UUID, the one visited last in mapLocalita's order wins.
        for (DatiLocalita localita: interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            stationsLookup.put(localita.uuid, localita.idLocalita);
        }

        // two epoch-day dates, read and ignored
        LocalDate.ofEpochDay(in.readLong());
        LocalDate.ofEpochDay(in.readLong());

        // trains
        int trainsCount = in.readInt();

        // Each train record is its number, composition and category description as UTF strings,
        // then an int count of path entries followed by the entries.
        for (int trainIdx = 0; trainIdx < trainsCount; trainIdx++) {
            // create currentTreno
            TrenoTeorico currentTreno = new TrenoTeorico(true);
            // Ids restart from 0 for every stream parsed.
            currentTreno.idTreno = new IDTrenoFile(trainIdx);
            currentTreno.numero = in.readUTF();
            currentTreno.composizione = in.readUTF();
            // The category is looked up by its description; unlike the V2 reader, there is no
            // fallback category when the description is unknown.
            currentTreno.idClassificaTreno = trainCategoryLookup.get(in.readUTF());
            currentTreno.percorso = new LinkedList<>();
            // Registered before its path is read, so a stream that breaks inside the path still
            // leaves the number and the partial train in the maps.
            mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);
            teorico.put(currentTreno.idTreno, currentTreno);

            // path of this currentTreno
            int entriesCount = in.readInt();
            // Each entry is an int index, an int scheduled arrival and an int scheduled departure
            // (seconds from day 0), a UTF station UUID, a UTF track and an int type, then an int
            // count of actual-run records.
            for (int entryIdx = 0; entryIdx < entriesCount; entryIdx++) {
                // read path entry
                int index = in.readInt();
                int scheduledArrival = in.readInt();
                int scheduledDeparture = in.readInt();
                String stationUUID = in.readUTF();
                // read (and currently ignore) track
                in.readUTF();
                int entryType = in.readInt();

                // create currentTreno path entry
                TrenoTeoricoPercorso currentPathEntry = new TrenoTeoricoPercorso();
                currentPathEntry.idTreno = currentTreno.idTreno;
                // Type 0 is a stop; every other value is a transit.
                currentPathEntry.tipoPassaggio = (entryType == 0 ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO);
                // Passages are 1-based: file index 0 becomes passage 1, which is the numbering the
                // queries here expect.
                currentPathEntry.passaggio = index+1;
                // Unlike the V2 reader, this one does not reject a UUID missing from the
                // infrastructure.
                currentPathEntry.idLocalita = stationsLookup.get(stationUUID);
                currentPathEntry.giornataArrivo = scheduledArrival / DAY_TO_SECONDS;
                currentPathEntry.oraArrivo = scheduledArrival % DAY_TO_SECONDS;
                currentPathEntry.giornataPartenza = scheduledDeparture / DAY_TO_SECONDS;
                currentPathEntry.oraPartenza = scheduledDeparture % DAY_TO_SECONDS;
                currentTreno.percorso.add(currentPathEntry);

                // create arrival & departure (circolato)
                OccorrenzaCircolato currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                OccorrenzaCircolato currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);
                HashMap<Integer, Integer> mapArrival = new HashMap<>();
                circolato.put(currentArrival, mapArrival);
                HashMap<Integer, Integer> mapDeparture = new HashMap<>();
                circolato.put(currentDeparture, mapDeparture);

                // read delays encoded as actual values, not as difference to timetable
                int actualDatasCount = in.readInt();
                // Each run record is a UTF string, an int run index, a long, an int actual
                // arrival, an int actual departure and two UTF strings; only the run index and the
                // two actual times are kept.
                for (int actualDataIdx = 0; actualDataIdx < actualDatasCount; actualDataIdx++) {
                    // read driven course
                    in.readUTF();
                    int runIndex = in.readInt();
                    in.readLong();
                    int actualArrival = in.readInt();
                    int actualDeparture = in.readInt();
                    in.readUTF();
                    in.readUTF();

                    // set driven course
                    int deltaArrival = getFixedDelta(actualArrival - scheduledArrival);
                    int deltaDeparture = getFixedDelta(actualDeparture - scheduledDeparture);
                    // The run index serves as the day index; a second record with the same run
                    // index overwrites the first.
                    mapArrival.put(runIndex, deltaArrival);
                    mapDeparture.put(runIndex, deltaDeparture);
                }
            }
        }
    }

    /**
     * Reads the newer layout. The two dates come first, then a station dictionary mapping file
     * indexes to UUIDs and a track dictionary, then the trains. Their entries refer to stations by
     * dictionary index, and their run records are shorter than in V1. Results are added to the
     * maps as in V1, and ids again start at 0. Because the station dictionary is read before any
     * train, an unknown UUID throws ScenarioMismatchException while teorico and circolato are
     * still untouched.
     */
    protected void parseBinaryTrenoMicroDataV2(ObjectInputStream in) throws IOException, ScenarioMismatchException {
        // two epoch-day dates, read and ignored
        LocalDate.ofEpochDay(in.readLong());
        LocalDate.ofEpochDay(in.readLong());
        
        // prepare lookup tables
        Map<String, Integer> trainCategoryLookup = new HashMap<>();

        // load international mappings
        for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // TODO provide a better forward compatibility
            for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (!dtc.isObbligatorio()) {
                    // data is lost if two categories of a different tipiCodice have the same description
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    if (descrizioneCategoria!=null)
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                }
            }
        }
        for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            // TODO provide a better forward compatibility
            for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                if (dtc.isObbligatorio()) {
                    // data is lost if two categories of a different tipiCodice have the same description
                    String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                    if (descrizioneCategoria!=null)
                        trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                }
            }
        }
        // Fallback for unknown categories: the first category in the ordered list, so that list
        // must not be empty or get(0) throws.
        int defaultCategoryId = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0).getID();
        
        Map<String,Integer> uuidToIdLocalita = new HashMap<>();
        Map<Integer,Integer> indexToIdLocalita = new HashMap<>();
        
        for (DatiLocalita localita: interfacciaOrario.getInfrastruttura().mapLocalita().values()){
            uuidToIdLocalita.put(localita.uuid, localita.idLocalita);
        }

        // station dictionary
        int stationsDictSize = in.readInt();
        for (int i = 0; i < stationsDictSize; i++) {
            String stationUUID = in.readUTF();
            int stationIndex = in.readInt();
            if(uuidToIdLocalita.containsKey(stationUUID)){
                indexToIdLocalita.put(stationIndex, uuidToIdLocalita.get(stationUUID));
            }else{
                throw new ScenarioMismatchException("Station UUID not found: " + stationUUID);
            }
            
        }
        // station track dictionary, read and currently ignored
        int stationTracksDictSize = in.readInt();
        for (int i = 0; i < stationTracksDictSize; i++) {
            in.readUTF();
            in.readInt();
        }
        // trains
        int trainsCount = in.readInt();
        for (int trainIdx = 0; trainIdx < trainsCount; trainIdx++) {
            // read train details
            String numeroTreno = in.readUTF();
            String composizione = in.readUTF();
            String categoria = in.readUTF();

            // create currentTreno
            TrenoTeorico currentTreno = new TrenoTeorico(true);
            currentTreno.idTreno = new IDTrenoFile(trainIdx);
            currentTreno.numero = numeroTreno;
            currentTreno.composizione = composizione;
            if(trainCategoryLookup.containsKey(categoria))
                currentTreno.idClassificaTreno = trainCategoryLookup.get(categoria);
            else{
                Logger.getLogger("mainLogger").log(Level.WARNING, "Train category not found: {0}", categoria);
                currentTreno.idClassificaTreno = defaultCategoryId; // Automatically assign the first category in list.
            }
            currentTreno.percorso = new LinkedList<>();
            mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);
            teorico.put(currentTreno.idTreno, currentTreno);

            // path of this currentTreno
            int entriesCount = in.readInt();
            // Each entry is an int index, an int scheduled arrival, an int scheduled departure, an
            // int station index and an int type; unlike V1, there is no track string.
            for (int entryIdx = 0; entryIdx < entriesCount; entryIdx++) {
                // read path entry
                int index = in.readInt();
                int scheduledArrival = in.readInt();
                int scheduledDeparture = in.readInt();
                int stationIndex = in.readInt();
                
                int entryType = in.readInt();

                // create currentTreno path entry
                TrenoTeoricoPercorso currentPathEntry = new TrenoTeoricoPercorso();
                currentPathEntry.idTreno = currentTreno.idTreno;
                currentPathEntry.tipoPassaggio = (entryType == 0 ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO);
                currentPathEntry.passaggio = index + 1;
                // A station index absent from the dictionary yields null here rather than an
                // error.
                currentPathEntry.idLocalita = indexToIdLocalita.get(stationIndex);
                currentPathEntry.giornataArrivo = scheduledArrival / DAY_TO_SECONDS;
                currentPathEntry.oraArrivo = scheduledArrival % DAY_TO_SECONDS;
                currentPathEntry.giornataPartenza = scheduledDeparture / DAY_TO_SECONDS;
                currentPathEntry.oraPartenza = scheduledDeparture % DAY_TO_SECONDS;
                currentTreno.percorso.add(currentPathEntry);

                // create arrival & departure (circolato)
                OccorrenzaCircolato currentArrival = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, true);
                OccorrenzaCircolato currentDeparture = new OccorrenzaCircolato(currentTreno.idTreno, currentPathEntry.passaggio, false);
                HashMap<Integer, Integer> mapArrival = new HashMap<>();
                circolato.put(currentArrival, mapArrival);
                HashMap<Integer, Integer> mapDeparture = new HashMap<>();
                circolato.put(currentDeparture, mapDeparture);

                // read delays encoded as actual values, not as difference to timetable
                int actualDatasCount = in.readInt();
                // Each run record is an int run index, a long, an int actual arrival, an int
                // actual departure and an int; the long and the last int are skipped.
                for (int actualDataIdx = 0; actualDataIdx < actualDatasCount; actualDataIdx++) {
                    // read driven course
                    int runIndex = in.readInt();
                    in.readLong();
                    int actualArrival = in.readInt();
                    int actualDeparture = in.readInt();
                    in.readInt();

                    // set driven course
                    int deltaArrival = getFixedDelta(actualArrival - scheduledArrival);
                    int deltaDeparture = getFixedDelta(actualDeparture - scheduledDeparture);
                    mapArrival.put(runIndex, deltaArrival);
                    mapDeparture.put(runIndex, deltaDeparture);
                }
            }
        }
    }
    
    
    // brings the delta into the range of half a day around zero
    private int getFixedDelta(int delta) {
        while (delta > DAY_TO_SECONDS / 2) delta -= DAY_TO_SECONDS;
        while (delta < -DAY_TO_SECONDS / 2) delta += DAY_TO_SECONDS;
        // The result lies in [-43200, 43200], both ends included because the loops use strict
        // comparisons. Each pass moves the value by a whole day: 50000 becomes -36400, and 200000
        // becomes 27200 after two passes.
        return delta;
    }
    
    private static String getCourseSuffix(int courseIndex) {
        if(courseIndex < 0)
            return "@yesterday";
        else if(courseIndex > 0)
            return "@day" + courseIndex;
        else
            return "";
    }

    /**
     * Each call returns a fresh parser with its own id counter. It writes trains and numbers into
     * this instance's maps while parsing, but fills circolato only in endDocument.
     */
    @Override
    public DefaultHandler getSAXCircolatoParser() {
        return new SAXCircolatoParserV12();
    }
    
    /**
     * Expects train elements holding entry elements, each of which may hold actualData elements.
     * It keeps the element being built in the current fields and, as a non-static inner class,
     * writes straight into the outer maps.
     */
    private class SAXCircolatoParserV12 extends DefaultHandler {
        // tables to lookup ids
        private final Map<String, Integer> trainCategoryLookup;
        private final Map<String, Integer> stationsLookup;

        // sorted set of the run keys found in the document
        private final Set<String> dayKeys = new TreeSet<>();

        // Intermediate mapping of OccorrenzaCircolato to day-keys to delay integers.
        private final Map<OccorrenzaCircolato, Map<String, Integer>> circolatoByDayKey = new HashMap<>();

        /**
         * Next train id. It starts at 0 for each parser, so trains from a second parser replace
         * those with the same ids in teorico.
         */
        private int idTreno;
        /**
         * State of the train and entry being parsed. It is set in startElement, cleared in
         * endElement and read by child elements in between, so an entry outside any train meets a
         * null currentTreno.
         */
        private TrenoTeorico currentTreno;
        private OccorrenzaCircolato currentArrival;
        private OccorrenzaCircolato currentDeparture;
        private TrenoTeoricoPercorso currentPathEntry;

        public SAXCircolatoParserV12() {
            this.trainCategoryLookup = new HashMap<>();
            stationsLookup = new HashMap<>();

            // load international mappings
            for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                // TODO provide a better forward compatibility
                for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (!dtc.isObbligatorio()) {
                        // data is lost if two categories of a different tipiCodice have the same description
                        String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                        if (descrizioneCategoria!=null)
                            trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                    }
                }
            }
            for (IDatiCategoriaTreno categoriaTreno: interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                // TODO provide a better forward compatibility
                for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
                    if (dtc.isObbligatorio()) {
                        // data is lost if two categories of a different tipiCodice have the same description
                        String descrizioneCategoria = categoriaTreno.getDescrizione(dtc);
                        if (descrizioneCategoria!=null)
                            trainCategoryLookup.put(descrizioneCategoria, categoriaTreno.getID());
                    }
                }
            }
            for (DatiLocalita localita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                stationsLookup.put(localita.uuid, localita.idLocalita);
            }
        }

        /**
         * turnback counts as a stop, and any unknown value falls back to a stop. A missing type
         * attribute passes null, and switching on a null String throws NullPointerException.
         */
        private TipoPassaggio tipoPassaggioFromString(String s) {
            switch(s) {
                case "stop":
                case "turnback":
                    return TipoPassaggio.FERMATA;
                case "pass":
                    return TipoPassaggio.TRANSITO;
                default:
                    return TipoPassaggio.FERMATA;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
                // The train is registered by number here but enters teorico only when its element
                // closes.
                case "train": {
                    currentTreno = new TrenoTeorico(true);
                    currentTreno.idTreno = new IDTrenoFile(idTreno++);
                    currentTreno.composizione = attributes.getValue("trainset");
                    String courseIndexAttr = attributes.getValue("courseIndex");
                    // A missing or empty courseIndex means 0; a non-numeric one throws
                    // NumberFormatException and stops the parse.
                    int courseIndex = (courseIndexAttr != null && !courseIndexAttr.isEmpty() ? Integer.parseInt(courseIndexAttr) : 0);
                    // String concatenation turns a missing trainNumber into the text null followed
                    // by the suffix.
                    currentTreno.numero = attributes.getValue("trainNumber") + getCourseSuffix(courseIndex);
                    currentTreno.idClassificaTreno = trainCategoryLookup.get(attributes.getValue("category"));
                    String colorAttr = attributes.getValue("color");
                    Color color = (colorAttr==null?Color.black:new Color(Integer.decode(colorAttr)));
                    // TODO store color in treno teorico
                    mapNumeriTreni.put(currentTreno.numero, currentTreno.idTreno);
                    break;
                }
                // An entry needs an index attribute, because parseInt of a missing one throws
                // NumberFormatException. Scheduled times are seconds from day 0, split into day
                // and second of day.
                case "entry": {
                    // read attributes
                    String index = attributes.getValue("index");
                    String scheduledDeparture = attributes.getValue("scheduledDeparture");
                    String scheduledArrival = attributes.getValue("scheduledArrival");
                    String stationUUID = attributes.getValue("stationUUID");
                    String type = attributes.getValue("type");

                    // create new current path entry
                    currentPathEntry = new TrenoTeoricoPercorso();
                    currentPathEntry.idTreno = currentTreno.idTreno;
                    currentPathEntry.tipoPassaggio = tipoPassaggioFromString(type);
                    currentPathEntry.passaggio = Integer.parseInt(index) + 1;
                    currentPathEntry.idLocalita = stationsLookup.get(stationUUID);

                    // The arrival occurrence exists only when a scheduled arrival is given, so
                    // actualData arrivals for an entry without one are dropped and its arrival
                    // fields stay unset. The departure side below follows the same rule.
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

                    break;
                }
                case "actualData": {
                    String runKey = attributes.getValue("runKey");

                    // Keys are kept even when the record has no usable time. A null runKey makes
                    // add throw, because a TreeSet compares its elements.
                    dayKeys.add(runKey);

                    String actualArrival = attributes.getValue("actualArrival");
                    if (actualArrival != null && currentArrival != null) {
                        // The scheduled time is rebuilt as second of day plus day times 86400
                        // before subtracting. Scheduled 86500 is stored as day 1 and second 100,
                        // so an actual 86620 gives a deviation of 120.
                        int delta = getFixedDelta(Integer.parseInt(actualArrival) - currentPathEntry.oraArrivo - currentPathEntry.giornataArrivo * DAY_TO_SECONDS);

                        // fills in circolato intermediate values
                        circolatoByDayKey.computeIfAbsent(currentArrival, k -> new HashMap<>()).put(runKey, delta);
                    }
                    String actualDeparture = attributes.getValue("actualDeparture");
                    if (actualDeparture != null && currentDeparture != null) {
                        int delta = getFixedDelta(Integer.parseInt(actualDeparture) - currentPathEntry.oraPartenza - currentPathEntry.giornataPartenza * DAY_TO_SECONDS);
                        // fills in circolato intermediate values
                        circolatoByDayKey.computeIfAbsent(currentDeparture, k -> new HashMap<>()).put(runKey, delta);
                    }
                    break;
                }
                default:
                    // CircolatoParserV12 does not provide any other tags yet
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "train": {
                    // adjust handling of first / last elemment
                    TrenoTeoricoPercorso firstEntry = currentTreno.percorso.getFirst();
                    firstEntry.tipoPassaggio = TipoPassaggio.PARTENZA;
                    firstEntry.oraArrivo = firstEntry.oraPartenza;
                    firstEntry.giornataArrivo = firstEntry.giornataPartenza;
                    TrenoTeoricoPercorso lastEntry = currentTreno.percorso.getLast();
                    lastEntry.tipoPassaggio = TipoPassaggio.ARRIVO;
                    lastEntry.oraPartenza = lastEntry.oraArrivo;
                    lastEntry.giornataPartenza = lastEntry.giornataArrivo;

                    // add current treno
                    teorico.put(currentTreno.idTreno, currentTreno);

                    // reset reference fields
                    currentTreno = null;
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
                }
                case "entry": {
                    // add current path entry
                    currentTreno.percorso.add(currentPathEntry);

                    // reset reference fields
                    currentPathEntry = null;
                    currentArrival = null;
                    currentDeparture = null;
                    break;
                }
                default:
                    // CircolatoParserV12 does not use any other tags yet
                    break;
            }
        }
        
        @Override
        public void endDocument() throws SAXException {
            // now process all the retained data and save it in circolato

            Map<String, Integer> dayKeyToDayIndex = new HashMap<>();

            // the day index is the number after the last "/" of the run key
            for (String dayKey : dayKeys) {
                // So a/b/3 maps to day 3, and a key with no slash is parsed whole. A non-numeric
                // last fragment throws NumberFormatException at the end of the parse.
                String[] fragments = dayKey.split("/");
                String lastFragment = fragments[fragments.length - 1];
                int dayIndex = Integer.parseInt(lastFragment);
                dayKeyToDayIndex.put(dayKey, dayIndex++);
            }

            for (Map.Entry<OccorrenzaCircolato, Map<String, Integer>> pathEntryData: circolatoByDayKey.entrySet()) {
                OccorrenzaCircolato occorrenzaCircolato = pathEntryData.getKey();
                for (Map.Entry<String, Integer> pathEntryDay: pathEntryData.getValue().entrySet()) {
                    String dayKey = pathEntryDay.getKey();
                    int dayIndex = dayKeyToDayIndex.get(dayKey);
                    int delta = pathEntryDay.getValue();
                    // Two keys ending in the same number land on the same day, and the one met
                    // last in this HashMap's iteration order wins. Occurrences that received no
                    // deviation get no entry at all.
                    circolato.computeIfAbsent(occorrenzaCircolato, k -> new HashMap<>()).put(dayIndex, delta);
                }
            }

        }

    }
    
    
    /**
     * Writes three objects, the scenario hash, the trains as a set and circolato, in the order
     * caricaFile reads them; mapNumeriTreni is left out and rebuilt on load. The file is written
     * whatever its name, while caricaFile reads only names ending in .circolato. Any exception is
     * logged and reported as false.
     */
    @Override
    public boolean salvaFile(){
        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream objOut = new ObjectOutputStream(fos);
            String hash = interfacciaOrario.hashCodeScenario();
            objOut.writeObject(hash);
            
            // Saved as a set of values; caricaFile keys them again by each train's own idTreno.
            Set<TrenoTeorico> teoricoColl = new HashSet<>(teorico.values());
            objOut.writeObject(teoricoColl);
            objOut.writeObject(circolato);            
            objOut.close();
            return true;
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Single-occurrence query with no deviation cut, returning the occurrence map of the per-day
     * counter.
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        return leggiCircolatoPerGiornata(idTreno, passaggio, arrivo, giornoInizio, giornoFine, null, null).getOccurrencesMap();
    }

    /**
     * Collects into a DaysCounter the deviation of each day in the inclusive range from
     * giornoInizio to giornoFine. A null cut disables that side; otherwise the bounds are strict.
     * With taglioBottom -60 and taglioTop 300, a deviation of -60 or 300 is left out and one of 0
     * counts. A null deviation passes the cut, because the && terms bind tighter than the ||. A
     * missing occurrence prints a message and returns an empty counter.
     */
    private DaysCounter leggiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine, Integer taglioTop, Integer taglioBottom) {
        DaysCounter dc = new DaysCounter();
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        Map<Integer, Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno == null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return dc;
        }

        for (Entry<Integer, Integer> eii : mapDatoGiorno.entrySet()) {
            int giornata = eii.getKey();
            if (giornoInizio <= giornata && giornata <= giornoFine) {
                Integer deviazione = eii.getValue();
                if (deviazione == null || (taglioBottom == null || deviazione > taglioBottom) && (taglioTop == null || deviazione < taglioTop)) {
                    dc.add(deviazione, giornata);
                }
            }
        }
        return dc;
    }

    @Override
    public Map<TrenoTeorico, TrenoSimulato> leggiCircolatoInTrenoSimulato() {
        Map<TrenoTeorico, TrenoSimulato> mapSim = new HashMap<>();
        for (OccorrenzaCircolato oc : circolato.keySet()) {
            TrenoTeorico tt = teorico.get(oc.getIdTreno());
            if (tt == null) continue;
            Map<Integer, Integer> mapCircolato = circolato.get(oc);
            if (!mapSim.containsKey(tt)) {
                mapSim.put(tt, new TrenoSimulato(oc.getIdTreno()));
            }
            for (int gg : mapCircolato.keySet()) {
                mapSim.get(tt).addDatoSimulato(gg, oc.getPassaggio(), mapCircolato.get(gg), oc.isArrivo());
            }
        }
        return mapSim;
    }

    @Override
    public Map<Integer, Integer> leggiRitardiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
        Map<Integer, Integer> risultato = new HashMap<>();
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        Map<Integer, Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno == null) {
            System.out.println("non ho i dati di mapdatogiorno");
            return risultato;
        }

        for (Entry<Integer, Integer> eii : mapDatoGiorno.entrySet()) {
            int giornata = eii.getKey();
            if (giornoInizio <= giornata && giornata <= giornoFine) {
                Integer deviazione = eii.getValue();
                risultato.put(giornata, deviazione);
            }
        }
        return risultato;
    }

    @Override
    public Map<Integer, Integer> leggiCircolatoGiornaliero(IDTreno idTreno, int passaggio, boolean arrivo) {
        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, arrivo);
        return circolato.get(oc);
    }

    /* TODO
    
    * problema ammazza tempi: considero esclusivamente i treni con arrivo e partenza
    
    */
    @Override
    public Map<Integer, Integer> leggiSoste(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        // Histogram of dwell deviations. For each train and the passage given in mapTreni, it
        // takes the departure deviation minus the arrival deviation on each day and counts the
        // results by value. Days come from the arrival map, so days with only a departure are
        // ignored. A day counts only when the arrival deviation lies strictly between
        // taglioSosteBottom and taglioSosteTop. Arrival +120 with departure +180 adds one to key
        // 60.
        Map<Integer, Integer> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso < taglioSosteTop
                                && deviazioneIngresso > taglioSosteBottom
                                ) {
                            int deviazione = deviazioneUscita - deviazioneIngresso;
                            // Remove, then put back with the count raised; the first hit for a
                            // value stores 1.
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
            }
        }
        return risultato;
    }

    /**
     * Same dwell computation and cut as leggiSoste, but kept per day in one DaysCounter for each
     * train; a train with no usable data still gets an empty counter.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSostePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso < taglioSosteTop
                                && deviazioneIngresso > taglioSosteBottom) {
                            int deviazione = deviazioneUscita - deviazioneIngresso;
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
     * Histogram of running-time deviations between two passages of each train. The departure
     * deviation at the lower passage is subtracted from the arrival deviation at the higher one,
     * so departing 30 s late at passage 2 and arriving 90 s late at passage 5 adds one to key 60.
     * Every train in mapTreni must also be in mapUscitaTreni, or unboxing the missing value throws
     * NullPointerException. The entry deviation must lie strictly between taglioMin and taglioMax.
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenza(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<Integer, Integer> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            // The swap makes it irrelevant which of the two maps holds the lower passage.
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso > taglioMin
                                && deviazioneIngresso < taglioMax) {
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
            }
        }
        return risultato;
    }
    
    /**
     * Per-day version of leggiPercorrenza, with the same passages, subtraction and cut, and one
     * DaysCounter per train.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
                int p = passaggio1;
                passaggio1 = passaggio2;
                passaggio2 = p;
            }
            OccorrenzaCircolato ocIn = new OccorrenzaCircolato(idTreno, passaggio1, false);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(ocIn);

            OccorrenzaCircolato ocOut = new OccorrenzaCircolato(idTreno, passaggio2, true);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(ocOut);

            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso > taglioMin
                                && deviazioneIngresso < taglioMax) {
                            int deviazione = deviazioneUscita - deviazioneIngresso;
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
     * Like leggiSoste, but adds the scheduled dwell so each value is the actual dwell in seconds.
     * A day is kept only when the arrival deviation is below taglioSosteMin and above
     * taglioSosteMax, so taglioSosteMax acts as the lower bound. The path is read before the
     * occurrence check, so the train must exist in teorico even when it has no circolato data.
     */
    @Override
    public Map<Integer, Integer> leggiSosteAssolute(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
        Map<Integer, Integer> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            // The passage is used as a position: passage n is taken to be the n-th path entry,
            // which holds when passages run 1, 2, 3 in path order, as the binary readers number
            // them.
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio() - 1);
            // Scheduled dwell in seconds of day, wrapped over midnight: arrival 86300 and
            // departure 100 give (100 - 86300 + 86400) % 86400 = 200.
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS;
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso < taglioSosteMin
                                && deviazioneIngresso > taglioSosteMax) {
                            int deviazione = deviazioneUscita - deviazioneIngresso + tds;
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
            }
        }
        return risultato;
    }
    
    /**
     * Per-day version of leggiSosteAssolute, with the same scheduled dwell, the same cut and one
     * DaysCounter per train.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiSosteAssolutePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), true);
            Map<Integer, Integer> mapDatoGiornoIngresso = circolato.get(oc);
            oc = new OccorrenzaCircolato(idTreno, eIDTI.getValue(), false);
            Map<Integer, Integer> mapDatoGiornoUscita = circolato.get(oc);
            DatiPercorsoLocalita dpl = leggiPercorso(idTreno).get(oc.getPassaggio() - 1);
            int tds = (dpl.oraPartenza - dpl.oraArrivo + DAY_TO_SECONDS) % DAY_TO_SECONDS;
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso < taglioSosteMin
                                && deviazioneIngresso > taglioSosteMax) {
                            int deviazione = deviazioneUscita - deviazioneIngresso + tds;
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
     * Like leggiPercorrenza, but adds the scheduled running time, so each value is the actual time
     * from the departure at the lower passage to the arrival at the higher one. Passages are found
     * by number in the path rather than by position, and the train must be in teorico. Scheduled
     * times are seconds of day only.
     */
    @Override
    public Map<Integer, Integer> leggiPercorrenzaAssoluta(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<Integer, Integer> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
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
                if (dpl.passaggio == passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio == passaggio2) {
                    dplUscita = dpl;
                }
            }
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null && dplIngresso != null && dplUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso > taglioMin
                                && deviazioneIngresso < taglioMax) {
                            // Departing at 3600 and arriving at 4200 gives a scheduled 600;
                            // leaving 20 s late and arriving 50 s late then adds one to key 630.
                            int deviazione = deviazioneUscita - deviazioneIngresso + (dplUscita.oraArrivo - dplIngresso.oraPartenza);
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
            }
        }
        return risultato;
    }
    
    /**
     * Per-day version of leggiPercorrenzaAssoluta, with one DaysCounter per train.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiPercorrenzaAssolutaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni, int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            DaysCounter dc = new DaysCounter();
            int passaggio1 = eIDTI.getValue();
            int passaggio2 = mapUscitaTreni.get(idTreno);
            if (passaggio1 > passaggio2) {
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
                if (dpl.passaggio == passaggio1) {
                    dplIngresso = dpl;
                }
                if (dpl.passaggio == passaggio2) {
                    dplUscita = dpl;
                }
            }
            if (mapDatoGiornoIngresso != null && mapDatoGiornoUscita != null && dplIngresso != null && dplUscita != null) {
                Iterator<Integer> ii = mapDatoGiornoIngresso.keySet().iterator();
                while (ii.hasNext()) {
                    Integer giornata = ii.next();
                    if (giornoInizio <= giornata && giornata <= giornoFine) {
                        Integer deviazioneIngresso = mapDatoGiornoIngresso.get(giornata);
                        Integer deviazioneUscita = mapDatoGiornoUscita.get(giornata);
                        if (deviazioneIngresso != null && deviazioneUscita != null
                                && deviazioneIngresso > taglioMin
                                && deviazioneIngresso < taglioMax) {
                            int deviazione = deviazioneUscita - deviazioneIngresso + (dplUscita.oraArrivo - dplIngresso.oraPartenza);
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
     * Sums, over every train in mapTreni, the occurrence maps that the single-train leggiCircolato
     * returns for its passage and flag; values under the same key are added together.
     */
    @Override
    public Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine) {
        Map<Integer, Integer> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            Map<Integer, Integer> provvisorio = leggiCircolato(idTreno, eIDTI.getValue(), arrivo, giornoInizio, giornoFine);
            for (Entry<Integer, Integer> eDI : provvisorio.entrySet()) {
                Integer nTreni = risultato.get(eDI.getKey());
                if (nTreni == null) {
                    risultato.put(eDI.getKey(), eDI.getValue());
                } else {
                    risultato.put(eDI.getKey(), eDI.getValue() + nTreni);
                }
            }
        }
        return risultato;
    }

    /**
     * One DaysCounter per train from leggiCircolatoPerGiornata, with the same inclusive range and
     * optional strict cuts.
     */
    @Override
    public Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine, Integer taglioTop, Integer taglioBottom) {
        Map<IDTreno, DaysCounter> risultato = new HashMap<>();
        for (Entry<IDTreno, Integer> eIDTI : mapTreni.entrySet()) {
            IDTrenoFile idTreno = (IDTrenoFile) eIDTI.getKey();
            risultato.put(idTreno, leggiCircolatoPerGiornata(idTreno, eIDTI.getValue(), arrivo, giornoInizio, giornoFine, taglioTop, taglioBottom));
        }
        return risultato;
    }

    /**
     * Stores one day's deviation, creating the occurrence's day map on first use. A value already
     * present for that day is kept and false is returned, so each day can be written only once.
     */
    @Override
    public boolean aggiungiOccorrenzaCircolato(IDTrenoFile idTreno, int giornata, int passaggio, boolean arrivo, int deviazione) {
        OccorrenzaCircolato oc = new OccorrenzaCircolato(idTreno, passaggio, arrivo);
        Map<Integer, Integer> mapDatoGiorno = circolato.get(oc);
        if (mapDatoGiorno == null) {
            mapDatoGiorno = new HashMap<>();
            circolato.put(oc, mapDatoGiorno);
        }
        if (mapDatoGiorno.containsKey(giornata)) {
            return false;
        }
        mapDatoGiorno.put(giornata, deviazione);
        return true;
    }

    /**
     * Adds a train built from a path supplied by the caller. The time check runs before anything
     * changes, so a rejected path leaves the maps and entries as they were. A missing side is then
     * copied from the other, together with its day. The caller's entries are modified, and the
     * list itself becomes the path. The id is teorico's size plus one, so with 3 trains loaded the
     * new train gets id 4. Any exception returns false.
     */
    @Override
    public boolean aggiungiTreno(DatiTrenoSingolo datiTreno, String composizione, LinkedList<TrenoTeoricoPercorso> percorso) {
        try {
            // controllo che ogni passaggio abbia un orario
            for (TrenoTeoricoPercorso dpl : percorso) {
                if (dpl.oraArrivo != null
                        || dpl.oraPartenza != null) {
                    continue;
                }
                return false;
            }
            TrenoTeorico tt = new TrenoTeorico(false);
            tt.composizione = composizione;
            tt.numero = datiTreno.cambiNumero.getFirst().numero;
            tt.idClassificaTreno = datiTreno.idCategoria;
            tt.idTreno = new IDTrenoFile(teorico.size() + 1);
            for (TrenoTeoricoPercorso dpl : percorso) {
                dpl.idTreno = tt.idTreno;
                if (dpl.oraArrivo == null) {
                    dpl.oraArrivo = dpl.oraPartenza;
                    dpl.giornataArrivo = dpl.giornataPartenza;
                }
                if (dpl.oraPartenza == null) {
                    dpl.oraPartenza = dpl.oraArrivo;
                    dpl.giornataPartenza = dpl.giornataArrivo;
                }
            }
            tt.percorso = percorso;
            teorico.put(tt.idTreno, tt);
            mapNumeriTreni.put(tt.numero, tt.idTreno);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * For each train, walks consecutive pairs of path entries and infers the arc between them. It
     * emits a DatiPercorso for the earlier entry when the arc entering or leaving it is in
     * archiCorridoio, plus one for the last entry when its entering arc is. With path A, B, C over
     * arcs x and y, A is emitted when x is in the corridor, B when x or y is, and C when y is.
     */
    @Override
    public TreeSet<DatiPercorso> leggiTreni(long oraInizio, long oraFine, Collection<Integer> archiCorridoio) {
        TreeSet<DatiPercorso> treni = new TreeSet<>();

        Set<Integer> setLocalitaCorridoio = new HashSet<>();
        Map<Integer, Set<DatiArco>> mapArchiUscenti = new HashMap<>();

        // Builds the outgoing arcs of each origin place; the candidates for a pair are the arcs
        // leaving the earlier place and ending at the later one.
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (archiCorridoio.contains(da.idArco)) {
                setLocalitaCorridoio.add(da.idLocalitaProvenienza);
                setLocalitaCorridoio.add(da.idLocalitaDestinazione);
            }
            Set<DatiArco> sa = mapArchiUscenti.get(da.idLocalitaProvenienza);
            if (sa == null) {
                sa = new HashSet<>();
                mapArchiUscenti.put(da.idLocalitaProvenienza, sa);
            }
            sa.add(da);
        }

        for (TrenoTeorico tt : teorico.values()) {
            try {
                TrenoTeoricoPercorso ttpPrecedente = null;
                Integer idArcoPrec = null;
                for (TrenoTeoricoPercorso ttp : tt.percorso) {
                    if (ttp.oraArrivo == null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                        ttp.giornataArrivo = ttp.giornataPartenza;
                    }
                    if (ttpPrecedente != null) {
                        Set<Integer> setArchiPossibili = new HashSet<>();
                        // A place with no outgoing arcs makes get return null. The
                        // NullPointerException is caught below, the rest of this train is skipped,
                        // and records already added for it stay.
                        for (DatiArco da : mapArchiUscenti.get(ttpPrecedente.idLocalita)) {
                            //TODO: cercare di capire gli archi percorsi dal treno, esempio BOA-CAEZ vs BOA-CA
                            if (da.idLocalitaDestinazione == ttp.idLocalita) {
                                setArchiPossibili.add(da.idArco);
                            }
                        }
                        Integer idArco = null;
                        // A single candidate is taken as it is. Otherwise, a train number unknown
                        // to the timetable database takes any candidate when none lies in the
                        // corridor, and the corridor candidate when only one does. A known train
                        // keeps only the arcs its database path uses when leaving the earlier
                        // place, and gets no arc unless exactly one remains.
                        if (setArchiPossibili.size() == 1) {
                            idArco = setArchiPossibili.iterator().next();
                        } else {
                            IDTreno idTrenoDB = interfacciaOrario.getTreni().getIDTrenoDaNumero(tt.numero);
                            if (idTrenoDB == null) {
                                //non ho un classificato
                                if (Collections.disjoint(setArchiPossibili, archiCorridoio)) {
                                    // nessun arco nel corridoio per abbinare
                                    if (!setArchiPossibili.isEmpty()) {
                                        idArco = setArchiPossibili.iterator().next();
                                    }
                                } else {
                                    // setArchiPossibili e archicorridoio hanno almeno un arco in comune
                                    setArchiPossibili.retainAll(archiCorridoio);
                                    // Several corridor candidates throw a RuntimeException, which
                                    // the NullPointerException handler below does not catch, so it
                                    // ends leggiTreni.
                                    if(setArchiPossibili.size()==1)
                                        idArco = setArchiPossibili.iterator().next();
                                    else
                                        throw new RuntimeException("An unexpected runtime exception occurred");
                                }
                            } else {
                                LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTrenoDB);
                                Set<Integer> setArchi = new HashSet<>();
                                for (DatiPercorsoLocalita dpl : percorso) {
                                    if (dpl.idLocalita == ttpPrecedente.idLocalita
                                            && dpl.datiPercorsoArco != null) {
                                        setArchi.add(dpl.datiPercorsoArco.idArco);
                                    }
                                }
                                setArchiPossibili.retainAll(setArchi);
                                if (setArchiPossibili.size() == 1) {
                                    idArco = setArchiPossibili.iterator().next();
                                }
                            }
                        }

                        if ((idArcoPrec != null && archiCorridoio.contains(idArcoPrec))
                                || (idArco != null && archiCorridoio.contains(idArco))) {
                            DatiPercorso datiPercorso = new DatiPercorso();
                            datiPercorso.giornataInizio = 0;
                            datiPercorso.idArcoEntrante = idArcoPrec;
                            datiPercorso.idArcoUscente = idArco;
                            datiPercorso.idBinario = null;
                            datiPercorso.idLocalita = ttpPrecedente.idLocalita;
                            datiPercorso.idTreno = tt.idTreno;
                            // Absolute times include the day; the DaOrario fields keep only the
                            // second of day.
                            datiPercorso.oraArrivo = ttpPrecedente.oraArrivo + ttpPrecedente.giornataArrivo * DAY_TO_SECONDS;
                            datiPercorso.oraPartenza = ttpPrecedente.oraPartenza + ttpPrecedente.giornataPartenza * DAY_TO_SECONDS;
                            datiPercorso.oraArrivoDaOrario = ttpPrecedente.oraArrivo;
                            datiPercorso.oraPartenzaDaOrario = ttpPrecedente.oraPartenza;
                            datiPercorso.passaggio = ttpPrecedente.passaggio;
                            datiPercorso.tipoPassaggio = ttpPrecedente.tipoPassaggio;
                            treni.add(datiPercorso);
                        }
                        // The arc just found becomes the entering arc of the next entry.
                        idArcoPrec = idArco;
                    }
                    ttpPrecedente = ttp;

                }
                if (idArcoPrec != null && archiCorridoio.contains(idArcoPrec)
                        && ttpPrecedente != null) {
                    DatiPercorso datiPercorso = new DatiPercorso();
                    datiPercorso.giornataInizio = 0;
                    datiPercorso.idArcoEntrante = idArcoPrec;
                    datiPercorso.idArcoUscente = null;
                    datiPercorso.idBinario = null;
                    datiPercorso.idLocalita = ttpPrecedente.idLocalita;
                    datiPercorso.idTreno = tt.idTreno;
                    datiPercorso.oraArrivo = ttpPrecedente.oraArrivo + ttpPrecedente.giornataArrivo * DAY_TO_SECONDS;
                    datiPercorso.oraPartenza = ttpPrecedente.oraPartenza + ttpPrecedente.giornataPartenza * DAY_TO_SECONDS;
                    datiPercorso.passaggio = ttpPrecedente.passaggio;
                    datiPercorso.tipoPassaggio = ttpPrecedente.tipoPassaggio;
                    treni.add(datiPercorso);
                }

            } catch (java.lang.NullPointerException ex) {
                ex.printStackTrace();
                System.out.println("Errore calcolo " + tt.numero);
            }
        }
        return treni;
    }

    @Override
    public Set<DatiPercorso> leggiDatiPercorsoDaLocalita(int oraInizio, int oraFine, int idLocalita) {
        return Collections.EMPTY_SET;
    }

    /**
     * Returns the numbers of trains in one of listaCategorie that have a leg between consecutive
     * entries departing strictly after oraInizio and arriving strictly before oraInizio + durata,
     * with either end of the leg in listaLocalita. Times are seconds of day only, and each number
     * appears once because of the contains check.
     */
    @Override
    public List<String> leggiTreniCategorie(long oraInizio, long durata, Set<Integer> listaLocalita, Set<Integer> listaCategorie) {
        List<String> treni = new ArrayList<>();

        Iterator<TrenoTeorico> iTrenoTeorico = teorico.values().iterator();

        while (iTrenoTeorico.hasNext()) {
            TrenoTeorico tt = iTrenoTeorico.next();
            String numero = tt.numero;
            if (listaCategorie.contains(tt.idClassificaTreno)) {
                int localitaPartenza = 0;
                int localitaDestinazione = 0;
                Integer partenzaLocalitaPrecedente = null;
                for (TrenoTeoricoPercorso ttp : tt.percorso) {
                    // Fills missing arrivals in the stored entries from the departure, without
                    // copying the day.
                    if (ttp.oraArrivo == null) {
                        ttp.oraArrivo = ttp.oraPartenza;
                    }
                    // A localitaDestinazione of 0 means no entry has been seen yet, so the first
                    // entry only records its place and departure and no leg is tested.
                    if (localitaDestinazione == 0) {
                        localitaDestinazione = ttp.idLocalita;
                        partenzaLocalitaPrecedente = ttp.oraPartenza;
                        continue;
                    }
                    localitaPartenza = localitaDestinazione;
                    localitaDestinazione = ttp.idLocalita;
                    try {
                        if (ttp.oraArrivo != null
                                && (partenzaLocalitaPrecedente != null
                                && (partenzaLocalitaPrecedente > oraInizio
                                && ttp.oraArrivo < (oraInizio + durata)
                                && (listaLocalita.contains(localitaPartenza)
                                || listaLocalita.contains(ttp.idLocalita))
                                && !treni.contains(numero)))) {
                            treni.add(numero);
                        }
                    } catch (NullPointerException ex) {
                        System.out.println(partenzaLocalitaPrecedente + " " + ttp);
                    }

                    partenzaLocalitaPrecedente = ttp.oraPartenza;

                }
            }
        }
        return treni;
    }

    /**
     * Absolute scheduled time of a passage: the arrival when ingresso is true, the departure
     * otherwise, with the day added, so day 1 at 3600 gives 90000. Returns null for an unknown
     * train, an unknown passage or a missing time.
     */
    @Override
    public Integer leggiOrarioTrenoLordo(IDTreno idTreno, int passaggio, boolean ingresso) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        if (tt != null) {
            for (TrenoTeoricoPercorso ttp : tt.percorso) {
                if (ttp.passaggio == passaggio) {
                    if (ingresso) {
                        if (ttp.oraArrivo == null) {
                            return null;
                        }
                        return ttp.oraArrivo + ttp.giornataArrivo * DAY_TO_SECONDS;
                    }
                    if (ttp.oraPartenza == null) {
                        return null;
                    }
                    return ttp.oraPartenza + ttp.giornataPartenza * DAY_TO_SECONDS;
                }
            }
        }
        return null;
    }

    /**
     * For every day in the inclusive range, builds an element for the arc entering each record's
     * passage, pairing the departure deviation at the previous passage with the arrival deviation
     * at this one. Passage 1 has no arc before it and is skipped, and records without an entering
     * arc or without both occurrences give nothing. A day is kept only when both deviations exist
     * and each is below taglioCode.
     */
    @Override
    public List<ElementoPercorsoArcoRelativo> leggiCircolato(Collection<DatiPercorso> treni, int giornoInizio, int giornoFine, int taglioCode) {
        List<ElementoPercorsoArcoRelativo> circolatoExport = new ArrayList<>();
        for (DatiPercorso datiPercorso : treni) {
            if (datiPercorso.passaggio == 1) {
                continue;
            }
            OccorrenzaCircolato inizioArco = new OccorrenzaCircolato((IDTrenoFile) datiPercorso.idTreno, datiPercorso.passaggio - 1, false);
            OccorrenzaCircolato fineArco = new OccorrenzaCircolato((IDTrenoFile) datiPercorso.idTreno, datiPercorso.passaggio, true);

            Map<Integer, Integer> datoInizioArco = circolato.get(inizioArco);
            Map<Integer, Integer> datoFineArco = circolato.get(fineArco);

            if (datoFineArco != null && datoInizioArco != null && datiPercorso.idArcoEntrante != null) {
                for (int giornata = giornoInizio; giornata <= giornoFine; giornata++) {
                    ElementoPercorsoArcoRelativo ep = new ElementoPercorsoArcoRelativo(giornata);
                    ep.idArco = datiPercorso.idArcoEntrante;
                    ep.idTreno = datiPercorso.idTreno;
                    ep.passaggio = datiPercorso.passaggio - 1;
                    Integer scostamentoIngresso = datoInizioArco.get(giornata);
                    Integer scostamentoUscita = datoFineArco.get(giornata);
                    if (scostamentoIngresso != null
                            && scostamentoUscita != null) {
                        ep.differenzaIngresso = scostamentoIngresso;
                        ep.differenzaUscita = scostamentoUscita;
                        if (scostamentoIngresso < taglioCode
                                && scostamentoUscita < taglioCode) {

                            circolatoExport.add(ep);
                        }
                    }
                }
            }
        }
        return circolatoExport;
    }

    /**
     * Returns the passage of the occorrenzaLocalita-th visit to idLocalita, counting from 1 and
     * treating any value up to 1 as the first visit. With visits at passages 3 and 7, asking for 2
     * gives 7, and asking for 5 also gives 7 because the last visit found is returned. A place
     * never visited gives -2. The train must be in teorico.
     */
    @Override
    public int leggiPassaggio(IDTreno idTreno, int idLocalita, int occorrenzaLocalita) {
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        int ultimoPassaggioTrovato = -2;
        for (TrenoTeoricoPercorso ttp : tt.percorso) {
            if (ttp.idLocalita == idLocalita) {
                if (occorrenzaLocalita <= 1) {
                    return ttp.passaggio;
                }
                occorrenzaLocalita--;
                ultimoPassaggioTrovato = ttp.passaggio;
            }
        }
        return ultimoPassaggioTrovato;
    }

    /**
     * An unknown train gives 0 rather than null.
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
     * Copies the path into new DatiPercorsoLocalita objects holding seconds of day only, with the
     * day parts dropped and no arc data; the train must be in teorico.
     */
    @Override
    public LinkedList<DatiPercorsoLocalita> leggiPercorso(IDTreno idTreno) {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        for (TrenoTeoricoPercorso ttp : tt.percorso) {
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

    /**
     * Maps a file id to the database id through its train number and returns any other id
     * unchanged. An IDTrenoFile missing from teorico makes getNumeroTreno throw, so the null check
     * covers only a train stored without a number.
     */
    public IDTreno getIDTrenoNonDaFile(IDTreno idTreno) {
        if( idTreno instanceof IDTrenoFile) {
            String nt = getNumeroTreno(idTreno);
            if (nt == null) {
                return null;
            }
            return interfacciaOrario.getTreni().getIDTrenoDaNumero(nt);
        } else {
            return idTreno;
        }
    }
    
    /**
     * For each listed train known both here and in the database, finds the path entries reached
     * from the previous place over one of archi. For each such leg it reports the scheduled
     * running time and the per-day deviations at both ends. Results are keyed by train, then by
     * the passage where the leg starts. Every id in archi must exist in the infrastructure,
     * because a missing one makes da null.
     */
    @Override
    public Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> leggiPercorsoLimitato(Set<Integer> archi, List<IDTreno> listaTreni, int circolatoDa, int circolatoA) {
        Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> mappaCircolato = new HashMap<>();
        Map<Integer, DatiArco> mapDatiArco = interfacciaOrario.getInfrastruttura().mapArchi();
        for (IDTreno idTreno : listaTreni) {
            //TODO: verificare se le informazioni ci sono
            TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
            IDTreno idTrenoDB = tt == null ? null : getIDTrenoNonDaFile(tt.idTreno);
            if (tt != null && idTrenoDB != null) {
                int idLocalitaPrecedente = -1;
                for (TrenoTeoricoPercorso ttp : tt.percorso) {
                    // If several arcs match, the last one iterated wins. When none matches,
                    // passaggio stays -1, the lookups below ask for passages 0 and -1, which
                    // 1-based paths lack, and the entry adds nothing.
                    int passaggio = -1;
                    int idArco = -1;
                    Iterator<Integer> iArco = archi.iterator();
                    while (iArco.hasNext()) {
                        DatiArco da = mapDatiArco.get(iArco.next());
                        if (da.idLocalitaProvenienza == idLocalitaPrecedente
                                && da.idLocalitaDestinazione == ttp.idLocalita) {
                            passaggio = ttp.passaggio - 1;
                            idArco = da.idArco;
                        }
                    }
                    idLocalitaPrecedente = ttp.idLocalita;
                    TrenoTeoricoPercorso ttPassCorrente = getPassaggio(tt.percorso, passaggio + 1);
                    TrenoTeoricoPercorso ttPassPrecedente = getPassaggio(tt.percorso, passaggio);
                    if (ttPassCorrente != null && ttPassPrecedente != null) {
                        // At the end of the leg, the arrival is preferred and the departure is
                        // used when it is absent; at the start, the departure is preferred, with
                        // the arrival as fallback.
                        OccorrenzaCircolato oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio + 1, true);
                        Map<Integer, Integer> datoUscita = circolato.get(oc);
                        if (datoUscita == null) {
                            oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio + 1, false);
                            datoUscita = circolato.get(oc);
                        }
                        oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, false);
                        Map<Integer, Integer> datoIngresso = circolato.get(oc);
                        if (datoIngresso == null) {
                            oc = new OccorrenzaCircolato((IDTrenoFile) idTreno, passaggio, true);
                            datoIngresso = circolato.get(oc);
                        }
                        if (datoUscita != null && datoIngresso != null) {
                            DatiCircolatoPassaggio dc = new DatiCircolatoPassaggio();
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
                            // Seconds of day only: a start at 3600 and an end at 4500 give 900.
                            dc.tempoDiPercorrenza = oraUscita - oraIngresso;
                            dc.differenzePartenza = new HashMap<>();
                            dc.differenzeArrivo = new HashMap<>();
                            // Days come from the start map and must lie in the inclusive range
                            // from circolatoDa to circolatoA; each side is stored as a Double only
                            // when present.
                            Iterator<Integer> iGiornata = datoIngresso.keySet().iterator();
                            while (iGiornata.hasNext()) {
                                int giornata = iGiornata.next();
                                if (giornata >= circolatoDa && giornata <= circolatoA) {
                                    Integer tempoIngresso = datoIngresso.get(giornata);
                                    if (tempoIngresso != null) {
                                        dc.differenzePartenza.put(giornata, new Double(tempoIngresso));
                                    }
                                    Integer tempoUscita = datoUscita.get(giornata);
                                    if (tempoUscita != null) {
                                        dc.differenzeArrivo.put(giornata, new Double(tempoUscita));
                                    }
                                }
                            }
                            Map<Integer, DatiCircolatoPassaggio> mapPassaggioCircolato = mappaCircolato.get(idTreno);
                            if (mapPassaggioCircolato == null) {
                                mapPassaggioCircolato = new HashMap<>();
                                mappaCircolato.put(idTreno, mapPassaggioCircolato);
                            }
                            mapPassaggioCircolato.put(passaggio, dc);
                        }
                    }
                }
            }
        }
        return mappaCircolato;
    }

    /**
     * Linear search by passage number; null when no entry has it.
     */
    private TrenoTeoricoPercorso getPassaggio(List<TrenoTeoricoPercorso> percorso, int passaggio){
        for(TrenoTeoricoPercorso ttp: percorso){
            if(ttp.passaggio==passaggio)
                return ttp;
        }
        return null;
    }

    /*
    Da usare solo in emergenza
    */
    @Override
    public Map<OccorrenzaCircolato, Map<Integer, Integer>> getCircolatoGrezzo() {
        return circolato;
    }

    /**
     * A null number gives null. The number is trimmed before the exact lookup, while stored
     * numbers are matched as they are.
     */
    @Override
    public IDTrenoFile leggiIDTrenoDaNumero(String numeroTreno) {
        if (numeroTreno==null)
            return null;
        return mapNumeriTreni.get(numeroTreno.trim());
    }

    /**
     * Without * or ?, the glob is an exact, untrimmed lookup. Otherwise Glob turns it into a
     * pattern that is matched against every number. Matches are gathered in a TreeMap, so the
     * result follows the string order of the numbers: 10* matching 105 and 1002 returns 1002
     * first.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
        if(!glob.contains("*") && !glob.contains("?")){ // no wildcard characters
            IDTreno idTreno = mapNumeriTreni.get(glob);
            if(idTreno==null)
                return Collections.emptySet();
            else
                return  Collections.singleton(idTreno);
        }
        final Pattern pattern = Glob.createPatternFromGlob(glob);

        final Map<String, IDTreno> map = new TreeMap<>();
        for( Map.Entry<String, IDTrenoFile> entry : mapNumeriTreni.entrySet() ) {
            final String numeroTreno = entry.getKey();
            if(pattern.matcher(numeroTreno).matches()) {
                map.put(numeroTreno, entry.getValue());
            }
        }

        return new LinkedHashSet<>(map.values());
    }

    /**
     * Accepts several globs separated by commas or line breaks; a blank input returns every train.
     * Exact globs are looked up directly, and wildcard ones are matched against every number. A
     * number goes only to the first wildcard glob, by position, that matches it. Each glob left
     * without a train sends a message to errorSink, so a later pattern whose matches were all
     * taken by an earlier one is reported too. The result is ordered by glob position, then by the
     * ids' natural order, and a duplicate keeps its first place.
     */
    @Override
    public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink) {
        if(globMultiplo.trim().isEmpty()){
            return new HashSet<>(mapNumeriTreni.values());
        }
        // Runs of CR and LF become commas, so 123, a line break and 45* give the two globs 123 and
        // 45*; an empty fragment between two commas becomes an empty exact glob.
        String[] globs = globMultiplo.replaceAll("[\\r\\n]+", ",").split(",");

        // patterns for regex matching, ordered by glob index
        Map<Integer, Pattern> patterns = new TreeMap<>();
        Multimap<Integer, IDTreno> multimap = TreeMultimap.create();
        for(int i = 0; i < globs.length; i++) {
            String glob = globs[i].trim();
            if (!glob.contains("*") && !glob.contains("?")) { // no wildcard characters
                IDTreno idTreno = mapNumeriTreni.get(glob);
                if (idTreno != null)
                    multimap.put(i, idTreno);
            } else
                patterns.put(i,Glob.createPatternFromGlob(glob.trim()));
        }
        if(!patterns.isEmpty()) {
            for (Map.Entry<String, IDTrenoFile> entryNumeroTreno : mapNumeriTreni.entrySet()) {
                String numeroTreno = entryNumeroTreno.getKey();
                for (Map.Entry<Integer, Pattern> entryPattern : patterns.entrySet()) {
                    int index = entryPattern.getKey();
                    Pattern pattern = entryPattern.getValue();
                    if (pattern.matcher(numeroTreno).matches()) {
                        multimap.put(index, entryNumeroTreno.getValue());
                        break;
                    }
                }
            }
        }
        // check if didn't find anyone with a certain number and notify
        for(int i = 0; i < globs.length; i++) {
            if (multimap.get(i).isEmpty()) {
                // The message quotes the fragment as written, before trimming.
                errorSink.accept("No trains found for " + globs[i]);
            }
        }

        return new LinkedHashSet<>(multimap.values());
    }

    /**
     * Finds the database id of a file train by its number and returns null when that number is
     * null; an id absent from teorico makes getNumeroTreno throw.
     */
    @Override
    public IDTreno getIDTrenoDBDaIDTrenoFile(IDTrenoFile idTF) {
        // estraggo il numero di treno dal treno da file
        String nt = getNumeroTreno(idTF);
        if(nt!=null){
            return interfacciaOrario.getTreni().getIDTrenoDaNumero(nt);
        }
        return null;
    }
    
    /**
     * An id missing from teorico throws NullPointerException, and an id that is not an IDTrenoFile
     * throws ClassCastException.
     */
    @Override
    public String getNumeroTreno(IDTreno idTreno) {
        return teorico.get((IDTrenoFile) idTreno).numero;
    }


    /**
     * For each train, finds the first consecutive pair of entries going from the arc's origin to
     * its destination. It records the entry before the arc when ingresso is true and the entry
     * after it otherwise, with absolute times, so there is at most one record per train. The arc
     * id must exist, or daRef is null.
     */
    @Override
    public Set<DatiPercorsoLocalita> leggiTreniPerArco(int idArco, boolean ingresso) {
        Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        DatiArco daRef = mapArchi.get(idArco);

        HashMap<Integer, Set<DatiArco>> archiUscenti = new HashMap<>();
        for(DatiArco da: mapArchi.values()){
            Set<DatiArco> setDA = archiUscenti.get(da.idLocalitaProvenienza);
            if(setDA==null){
                setDA = new HashSet<>();
                archiUscenti.put(da.idLocalitaProvenienza, setDA);
            }
            setDA.add(da);
        }

        HashSet<DatiPercorsoLocalita> setDPL = new HashSet<>();

        for(Entry<IDTrenoFile,TrenoTeorico> eitt: teorico.entrySet()){
            IDTrenoFile idTreno = eitt.getKey();
            TrenoTeorico tt = eitt.getValue();
            Iterator<TrenoTeoricoPercorso> iTTP = tt.percorso.iterator();
            boolean trovato = false;
            TrenoTeoricoPercorso ttpPrec = null;

            while(iTTP.hasNext() && !trovato){
                TrenoTeoricoPercorso ttp = iTTP.next();

                if(ttpPrec!=null
                        && ttp.idLocalita==daRef.idLocalitaDestinazione
                        && ttpPrec.idLocalita==daRef.idLocalitaProvenienza){
                    TrenoTeoricoPercorso ttp2 = ttp;
                    if(ingresso)
                        ttp2 = ttpPrec;

                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idTreno = idTreno;
                    dpl.idLocalita = ttp2.idLocalita;
                    dpl.oraArrivo = ttp2.oraArrivo + ttp2.giornataArrivo * DAY_TO_SECONDS;
                    dpl.oraPartenza = ttp2.oraPartenza + ttp2.giornataPartenza * DAY_TO_SECONDS;
                    dpl.tipoPassaggio = ttp2.tipoPassaggio;
                    dpl.passaggio = ttp2.passaggio;

                    // Arc data is attached only when another entry follows the matched pair. With
                    // ingresso it is the given arc. Otherwise the next entry is consumed to find
                    // an arc leaving the recorded place towards it, and the last such arc wins. A
                    // recorded place with no outgoing arcs makes sDA null and the loop throw.
                    if(iTTP.hasNext()){
                        dpl.datiPercorsoArco = new DatiPercorsoArco();
                        dpl.datiPercorsoArco.idTreno = dpl.idTreno;
                        dpl.datiPercorsoArco.passaggio = dpl.passaggio;

                        if(ingresso){
                            dpl.datiPercorsoArco.idArco = idArco;
                        }else{
                            TrenoTeoricoPercorso ttp3 = iTTP.next();
                            //TODO: controllare arco corretto
                            Set<DatiArco> sDA = archiUscenti.get(dpl.idLocalita);
                            for(DatiArco da: sDA){
                                if(da.idLocalitaDestinazione==ttp3.idLocalita)
                                    dpl.datiPercorsoArco.idArco = da.idArco;
                            }
                        }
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
     * File ids are first mapped to the database id, and a null colour from the timetable becomes
     * black.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno) {
        final IDTreno idT = getIDTrenoNonDaFile(idTreno);
        final Color c = interfacciaOrario.getTreni().getColoreTreno(idT, true);
        if (c != null) {
            return c;
        } else
            return Color.BLACK;
    }

    /**
     * Null arguments throw NullPointerException through Guava's checks. DA_CATEGORIA uses
     * getCategoriaTreno, which gives 0 for an unknown train. DA_TOC needs both a database id and
     * an operator id and falls back to the default colour when either is missing.
     */
    @Override
    public Color getColoreTreno(IDTreno idTreno, Treni.SelezioneColoreTrenoEnum selezioneColoreTreno) {
        Preconditions.checkNotNull(idTreno);
        Preconditions.checkNotNull(selezioneColoreTreno);
        switch (selezioneColoreTreno) {
            case DA_TRENO:
                final Color coloreTreno = getColoreTreno(idTreno);
                return coloreTreno == null ? COLORE_TRENI_DEFAULT : coloreTreno;
            case DA_CATEGORIA:
                Integer idCategoria = getCategoriaTreno(idTreno);
                if(idCategoria == null)
                    return COLORE_TRENI_DEFAULT;
                else
                    return interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria).getColore();
            case DA_TOC:
                IDTreno idTrenoDB = getIDTrenoNonDaFile(idTreno);
                if(idTrenoDB == null) {
                    return COLORE_TRENI_DEFAULT;
                } else {
                    Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTrenoDB);
                    if (idGestore == null) {
                        return COLORE_TRENI_DEFAULT;
                    } else {
                        return interfacciaOrario.getDatiComuni().getGestori().getGestoreDaID(idGestore).getColore();
                    }
                }
            default:
                return COLORE_TRENI_DEFAULT;
        }
    }

    /**
     * Null for an unknown train; an id that is not an IDTrenoFile throws ClassCastException.
     */
    @Override
    public String getStringComposizione(IDTreno idTreno) {
        final TrenoTeorico tt = teorico.get((IDTrenoFile) idTreno);
        return tt==null ? null : tt.composizione;
    }
}
