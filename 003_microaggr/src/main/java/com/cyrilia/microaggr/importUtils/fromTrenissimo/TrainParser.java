/*
 * Reads one train's CSV exports from masterFolderId, one file per kind (occupations, itinerary,
 * timetable, routes, steps, signals), each named trainId.kind with ".csv" appended when useCsvExt
 * is set. From them it builds routes that carry their TDS occupations, a separate list of
 * overlaps, timetable entries attached to occupations, and main signals. parseFiles runs the steps
 * in a fixed order, and each step works on the instance lists that earlier steps filled:
 * occupations are read, sorted and linked first, then split where one is held over others, given
 * head-out times, handed out to routes by lock time, and finally tagged with macro edges and
 * timing points. A caught parse error stops the sequence, is logged, and leaves isParseSuccessful
 * false with whatever partial data was already built.
 */
package com.cyrilia.microaggr.importUtils.fromTrenissimo;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.cyrilia.microaggr.model.MainSignal;
import com.cyrilia.microaggr.model.Route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one train's import; each parse step adds to the instance lists below rather
 * than replacing them, so their contents depend on every step that ran before.
 */
class TrainParser
{
    private static final Logger logger = LoggerFactory.getLogger(TrainParser.class.getName());
    private final String masterFolderId;
    private final String trainId;
    /**
     * When true, ".csv" is appended to every file name built from masterFolderId and trainId.
     */
    private final boolean useCsvExt;
    private List<ImportedRoute> importedRoutes = new ArrayList<>();
    /**
     * After readOccupations this list is sorted by occupy time then free time and cross-linked
     * through prev/next; ribattutaACavallo later inserts split pieces into it without sorting
     * again.
     */
    private List<ImportedOccupation> tdsOccupations = new ArrayList<>();
    /**
     * Occupations that got a lock and an unlock but no occupy; they are kept out of tdsOccupations
     * and never assigned to routes.
     */
    private List<ImportedOccupation> overlaps = new ArrayList<>();
    private List<ImportedTimetableEntry> importedTimetable = new ArrayList<>();
    /**
     * Keyed by signal name; the first non-distant row for a name wins.
     */
    private Map<String, MainSignal> importedSignals = new HashMap<>();
    
    /**
     * Marks the fictitious first route built from the itinerary's first row; hasStartSignal and
     * readSignals compare against it.
     */
    static final String START_ROUTE_CODE = "_START_";
    /**
     * Prefix for signal ids made up by the parser, either for an empty end signal on the first row
     * or from a route name of the form a-b.
     */
    static final String FICT_SIGNAL_CODE = "_FICTSIGN_";
    static final String DISTANT_SIGNAL_CODE = "Distant";
    
    /**
     * Set only after every step of parseFiles has returned normally.
     */
    private boolean parseSuccessful = false;
    
    
    TrainParser(String masterFolderId, String trainId, boolean useCsvExt)
    {
        this.masterFolderId = masterFolderId;
        this.trainId = trainId;
        this.useCsvExt = useCsvExt;
    }
    
    void parseFiles()
    {
        try
        {
            // Runs first because the later steps walk the sorted and linked occupation list that
            // this call builds.
            readOccupations();
            readItinerary();
            readTimetable();
            // Splitting has to happen before inferHeadOutTimes, so that every piece gets its
            // head-out time from the piece that follows it in list order.
            ribattutaACavallo();
            // Needs the timetable read just before, because the last occupation takes its head-out
            // time from the final timetable entry.
            inferHeadOutTimes();
            // Relies on the split pieces already being in the list, since SameReservationBlock.pop
            // picks them up through isFromSplit.
            readRoutesAndAssignOccupations();
            // Empty routes can only be detected after occupations have been assigned.
            clearEmptyRoutes();
            readMacroEdgesFromSteps();
            readSignals();
            // Needs the head-out times, because an entry is matched against each occupation's
            // occupy-to-head-out window.
            setTimingPointsToTdss();
            checkLockTimes();
            parseSuccessful = true;
        }
        catch (CsvException | IOException | TrenissimoParserException e)
        {
            logger.error("Impossible to parse train {} : {}", trainId, e.getMessage());
        }
        
    }

    private void clearEmptyRoutes()
    {
        // Removing through the iterator keeps the traversal valid while entries are dropped from
        // importedRoutes.
        Iterator<ImportedRoute> iter = importedRoutes.iterator();
        while(iter.hasNext())
        {
            ImportedRoute route = iter.next();
            if(route.isEmpty())
            {
                iter.remove();
                logger.warn("{}: removed empty route {}", trainId, route.getRouteName());
            }
        }
    }
    
    /**
     * Opens the file separately from the CSVReader and looks only at its first line, which the
     * readers later skip as a header.
     */
    private static char getCsvSepAsChar(String fileName) throws IOException
    {
        try(BufferedReader br = new BufferedReader(new FileReader(fileName)))
        {
            String csvSep = getCsvSep(br.readLine());
            return csvSep.charAt(0);
        }
    }
                    
    /**
     * Tries the importer's CSV_SEPS candidates in their listed order and returns the first one
     * found anywhere in the line, so a header that contains two candidates uses the earlier-listed
     * one; if none is found the IOException ends parseFiles.
     */
    private static String getCsvSep(String line) throws IOException
    {
        
        for(char csvSep : ImporterFromTrenissimo.CSV_SEPS)
            if(line.contains(String.valueOf(csvSep)))
                return String.valueOf(csvSep);
        throw new IOException("Impossible to retrieve the csv separator from line " + line);
    }


    private void readItinerary() throws CsvException, IOException, TrenissimoParserException
    {
        // With masterFolderId "data", trainId "T1" and useCsvExt true this gives "data" +
        // separator + "T1.itinerary.csv"; the other readers build their names the same way.
        String itineraryFileName = masterFolderId + File.separator + String.join(".", trainId, "itinerary") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(itineraryFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        try(CSVReader reader = new CSVReaderBuilder(new FileReader(itineraryFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            boolean firstLine = true;
            while((row = reader.readNext()) != null)
            {
                // Columns used are 0 for time, 1 for route name, 2 for start signal and 3 for end
                // signal; the header is already skipped by withSkipLines(1).
                if(firstLine) /* first row gives a fictional start route */
                {
                    // This row always yields the start route, so a file with at least one data row
                    // makes importedRoutes non-empty, which readRoutesAndAssignOccupations needs
                    // for its first routeIter.next().
                    importedRoutes.add(getFirstRouteFromFirstRow(row));
                    firstLine = false;
                }
                else
                    getRouteFromRow(row).ifPresent(ir -> importedRoutes.add(ir));
            }
        }
        
    }
    
    private Optional<String[]> inferSignalNames(String routeName)
    {
        // Example: "R:A-B" loses its prefix and splits into ["A", "B"]; a name without "-" gives
        // empty, and "A-B-C" gives three parts, of which the caller uses only the first two.
        final String PREFIX = "R:";
        final String SEP = "-";
        if(!routeName.contains(SEP))
            return Optional.empty();
        if(routeName.startsWith(PREFIX))
            routeName = routeName.substring(PREFIX.length());
        
        return Optional.of(routeName.split(SEP));   // in format sigName1-sigName2
    }

    private ImportedRoute getFirstRouteFromFirstRow(String[] csvRow) throws TrenissimoParserException
    {
        /* The first route name is always void => a new fictional route name is created */
        if(!csvRow[1].isEmpty())
            throw new TrenissimoParserExceptionForTrain("First route name is expected to be VOID! " + csvRow[1] + " found");
        // Example: column 3 holding "S1" gives route "_START_-S1"; an empty column 3 gives the end
        // signal "_FICTSIGN__END".
        String signalName = START_ROUTE_CODE;
        String nextSignalName = csvRow[3];
        if(nextSignalName.isEmpty())
            nextSignalName = FICT_SIGNAL_CODE + "_END";
        String routeName = START_ROUTE_CODE + "-" + nextSignalName;
        // The time is read as a double and truncated toward zero, so "12.9" becomes 12.
        int time = (int)Double.parseDouble(csvRow[0]);
        return new ImportedRoute(time, routeName, signalName, nextSignalName);
    }
    
    private Optional<ImportedRoute> getRouteFromRow(String[] csvRow) throws TrenissimoParserException
    {
        String routeName = csvRow[1];
        if(routeName.isEmpty()) // ignore if empty
            return Optional.empty();
        
        String inferredSignalName = null, inferredNextSignalName = null;
        Optional<String[]> opt = inferSignalNames(routeName);
        if(opt.isPresent())
        {
            // Inferred ids carry the fictitious prefix, e.g. route "R:A-B" gives start
            // "_FICTSIGN_A" and end "_FICTSIGN_B".
            inferredSignalName = FICT_SIGNAL_CODE + opt.get()[0];
            inferredNextSignalName = FICT_SIGNAL_CODE + opt.get()[1];
        }
        // A non-empty signal column always wins over the inferred id; when the column is empty and
        // the name has no "-", the signal stays null.
        String signalName = csvRow[2].isEmpty() ?  inferredSignalName : csvRow[2];   // 3rd column
        String nextSignalName = csvRow[3].isEmpty() ?  inferredNextSignalName : csvRow[3];   // 4th column
        int time = (int)Double.parseDouble(csvRow[0]); // 1st column
        ImportedRoute ret = new ImportedRoute(time, routeName, signalName, nextSignalName);
        return Optional.of(ret);
    }


    private Map<Integer, List<ImportedOccupation>> mapForLockTime()
    {
        // Groups occupations by lock time; each list keeps tdsOccupations order, while the HashMap
        // gives no order over the keys.
        Map<Integer, List<ImportedOccupation>> map = new HashMap<>();
        for(ImportedOccupation occ : tdsOccupations)
        {
            map.putIfAbsent(occ.getLockTime(), new ArrayList<ImportedOccupation>());
            map.get(occ.getLockTime()).add(occ);
        }
        return map;
    }
    
    /**
     * A maximal run of consecutive occupations in tdsOccupations that share one lock time; if the
     * same lock time shows up again after a different one, it forms a separate block.
     */
    private static class SameReservationBlock
    {
        private final List<ImportedOccupation> occs = new ArrayList<>();
        
        /**
         * Needs occIter.hasNext(), since the first next() is not guarded. Example: lock times 5,
         * 5, 8 give the block [5, 5] and leave the iterator just before the 8, which then starts
         * the following block.
         */
        static SameReservationBlock next(ListIterator<ImportedOccupation> occIter) throws TrenissimoParserException
        {
            SameReservationBlock srb = new SameReservationBlock();
            ImportedOccupation occ = occIter.next();
            srb.occs.add(occ);
            
            while(occIter.hasNext())
            {
                occ = occIter.next();
                if(occ.getLockTime() != srb.getLockTime())
                {
                    occIter.previous(); // go back one occupation (block has been read)
                    break;
                }
                else
                    srb.occs.add(occ);
            }
            return srb;
        }

        /**
         * Only valid while the block is non-empty; readRoutesAndAssignOccupations checks isEmpty
         * before calling it.
         */
        int getLockTime() throws TrenissimoParserException
        {
            return occs.get(0).getLockTime(); // all times are just the same inside a list
        }
        
        /**
         * Removes from the block the occupations of the given TDSs, plus the splits that follow them.
         * @param tdsIds the TDSs locked since the last route reservation
         * @return the removed occupations, in block order
         */
        List<ImportedOccupation> pop(Set<String> tdsIds)
        {
            LinkedList<ImportedOccupation> rList = new LinkedList<>();
            ListIterator<ImportedOccupation> revIter = occs.listIterator(occs.size());
            // The flag is never reset, so once one occupation matches, every split piece met later
            // in the backward walk is also taken.
            boolean flag = false; // if true, immediate next split shall be assigned to route just completed and returned
            while(revIter.hasPrevious())
            {
                // Example: block [A, sX, B], where sX is a split, with tdsIds {B}: the walk takes
                // B, then sX because the flag is now set, and keeps A, returning [sX, B]. With
                // block [A, B, sA] it sees sA first while the flag is still false, so it returns
                // only [B].
                ImportedOccupation occ = revIter.previous();
                if(tdsIds.contains(occ.getTdsId()) || (flag && occ.isFromSplit()))
                {
                    // push adds at the head, which turns the reverse walk back into block order.
                    rList.push(occ);
                    revIter.remove();
                    flag = true; // first occupation found: next splits will be assigned as well
                }
            }
            
            return rList;
        }

        boolean isEmpty()
        {
            return occs.isEmpty(); 
        }
        
    }
    
    
    /**
     * Replays the route_reserved and tds_locked events of the routes file. The TDS ids locked
     * since the previous reservation are popped from the current block into the current route when
     * the next reservation arrives, so TDSs locked before the first reservation go to the start
     * route. Needs at least one occupation and a non-empty importedRoutes, or the first next()
     * calls throw.
     */
    void readRoutesAndAssignOccupations() throws CsvException, IOException, TrenissimoParserException
    {
        String routeFileName = masterFolderId + File.separator + String.join(".", trainId, "routes") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(routeFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        
        /* Variable to handle assignments of occupation-blocks to routes */
        Iterator<ImportedRoute> routeIter = importedRoutes.iterator();
        // Also walked by SameReservationBlock.next, which steps back one element to leave the
        // iterator at the start of the next block.
        ListIterator<ImportedOccupation> occIter = tdsOccupations.listIterator();
        ImportedRoute currRoute = routeIter.next();
        SameReservationBlock currSrb = SameReservationBlock.next(occIter); // next block of occupations sharing the same lock time
        mapForLockTime();
        Set<String> theSet = new HashSet<>();
        
        try(CSVReader reader = new CSVReaderBuilder(new FileReader(routeFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            while((row = reader.readNext()) != null)
            {
                int time = (int) Double.parseDouble(row[0]);
                String event = row[1];                
                // Column 0 is the event time, column 1 the event name and column 2 a route name or
                // TDS id; any other event name is ignored.
                if(event.equals(ROUTE_RESERVED))
                {
                    // Hands the route in progress the occupations of the TDSs locked since the
                    // previous reservation, before moving on to the route just reserved.
                    currRoute.getOccupations().addAll(currSrb.pop(theSet)); // assign occupations to current route
                    
                    /* Update current route, if it exists */
                    if(routeIter.hasNext())
                        currRoute = routeIter.next();
                    else
                        break;
                    
                    // The reserved route must be the next route in itinerary order; any deviation
                    // aborts the parse.
                    String routeName = row[2];
                    if(!routeName.equals(currRoute.getRouteName()))
                        throw new TrenissimoParserExceptionForTrain("Route names mismatch!");
                    
                    // A block can feed several routes; while occupations are left in it, the new
                    // reservation has to carry the same time as the block's lock time, otherwise
                    // the parse fails.
                    if(currSrb.isEmpty())
                        currSrb = SameReservationBlock.next(occIter);
                    else if(time != currSrb.getLockTime()) // stringent check
                        throw new TrenissimoParserExceptionForTrain("Lock time mismatch between current SRB and route reservation from file .routes");
                    
                    // A fresh set for each reservation, so a TDS id locked earlier is never
                    // matched again for a later route.
                    theSet = new HashSet<>();
                }            
                else if(event.equals(TDS_LOCKED)) // collect TDSs locked before next route reservation
                {
                    // Duplicate ids collapse in the set; pop still takes every occupation in the
                    // block with that id.
                    String tdsId = row[2];
                    theSet.add(tdsId);
                }
            }
            // Runs both at end of file and after the break for the last itinerary route, giving
            // any remaining matching occupations to the route in progress.
            currRoute.getOccupations().addAll(currSrb.pop(theSet));  // assign last occupations to last current route
            
        }        
    }
    
    
    /**
     * Inner class so that checkLockTime can log the enclosing trainId. Equality and hashing use
     * only the name and the two signal ids, so two routes with the same name and signals compare
     * equal whatever their times or occupations.
     */
    class ImportedRoute
    {
        private final int entryTime;
        private final String routeName;
        private final String startSignalId;
        private final String endSignalId;
        private final LinkedList<ImportedOccupation> occupations = new LinkedList<>();
        private int reservationTime;

        public ImportedRoute(int time, String routeId, String startSignalId, String endSignalId)
        {
            this.entryTime = time;
            this.routeName = routeId;
            this.startSignalId = startSignalId;
            this.endSignalId = endSignalId;
        }

        /**
         * False only for the start route, whose start signal is exactly START_ROUTE_CODE.
         */
        public boolean hasStartSignal()
        {
            return !startSignalId.equals(START_ROUTE_CODE);
        }

        public int getEntryTime()
        {
            return entryTime;
        }
        
        private String getRouteName()
        {
            return routeName;
        }
        
        /**
         * Example: route "R1" from "S1" to "S2" gives "R1(S1,S2)". The start route has no real
         * start signal, so its id is built from its TDS ids and end signal, which means
         * occupations must already be assigned.
         */
        public String getRouteUniqueId() throws TrenissimoParserException
        {
            if(hasStartSignal())
                return routeName + "(" + startSignalId + "," + endSignalId + ")";
            else if(Objects.isNull(occupations) || occupations.isEmpty())
                throw new TrenissimoParserException("Impossible to get routeUUID for route " + routeName + ": occupations not initialized!");
            return Route.getStartRouteUniqueId(occupations.stream().map( occ -> occ.getTdsId()).collect(Collectors.toList()), endSignalId);
        }
        
        public String getStartSignalId()
        {
            return startSignalId;
        }

        public String getEndSignalId()
        {
            return endSignalId;
        }

        public LinkedList<ImportedOccupation> getOccupations()
        {
            return occupations;
        }  
        
        /**
         * An empty route only logs a warning; otherwise every occupation in the route must share
         * one lock time, e.g. lock times 100, 100 and 130 give two distinct values and throw.
         */
        private void checkLockTime() throws TrenissimoParserException
        {
            if(occupations.isEmpty())
            {
                logger.warn("{}: No occupations assigned to route {}", trainId, routeName);
                return;
            }
            Set<Integer> counterSet = new HashSet<>();
            for(ImportedOccupation occ : occupations)
                counterSet.add(occ.getLockTime());
            
            int theCount = counterSet.size();
            if(theCount != 1)
                throw new TrenissimoParserExceptionForTrain("Occupations assigned to route " + routeName + " feature non-unique lock time");
        }

        public int getLockTime() throws TrenissimoParserException
        {
            // Uses the first occupation's lock time, and falls back to reservationTime when the
            // route has no occupations.
            return occupations.isEmpty() ? reservationTime : occupations.get(0).getLockTime();
        }

        public boolean isEmpty()
        {
            return occupations.isEmpty();
        }
        
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 47 * hash + Objects.hashCode(this.routeName);
            hash = 47 * hash + Objects.hashCode(this.startSignalId);
            hash = 47 * hash + Objects.hashCode(this.endSignalId);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ImportedRoute other = (ImportedRoute) obj;
            if (!Objects.equals(this.routeName, other.routeName))
            {
                return false;
            }
            if (!Objects.equals(this.startSignalId, other.startSignalId))
            {
                return false;
            }
            if (!Objects.equals(this.endSignalId, other.endSignalId))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return routeName;
        }
        
        
    }
    
    
    /**
     * Pairs the events of the occupations file into occupations. Locks wait in lockedIncumbents
     * until an occupy (which creates a real occupation) or an unlock (which creates an overlap)
     * claims them, and other events update the latest occupation of the same TDS. Columns used are
     * 0 for time, 1 for event name and 3 for TDS id.
     */
    private void readOccupations() throws CsvException, IOException, TrenissimoParserException
    {
        String occupationsFileName = masterFolderId + File.separator + String.join(".", trainId, "occupations") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(occupationsFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        LinkedList<ImportedOccupation> lockedIncumbents = new LinkedList<>();
        try(CSVReader reader = new CSVReaderBuilder(new FileReader(occupationsFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            while((row = reader.readNext()) != null)
            {
                int time = (int) Double.parseDouble(row[0]);
                Event event = Event.parseEvent(row[1]);
                String tdsId = row[3];
                if(event == Event.lock)
                {
                    // push puts the newest lock at the head, so the later searches meet the most
                    // recent pending lock of a TDS first.
                    ImportedOccupation occ = new ImportedOccupation(tdsId);
                    occ.setEvent(event, time);
                    lockedIncumbents.push(occ);
                }
                else if (event == Event.occupy)
                {
                    // Example: lock A at 10, lock A at 12, then occupy A at 15: the lock at 12 is
                    // found first and becomes the occupation with lock 12 and occupy 15, while the
                    // lock at 10 is dropped.
                    Iterator<ImportedOccupation> iter = lockedIncumbents.iterator();
                    boolean found = false;
                    while(iter.hasNext())
                    {
                        ImportedOccupation occ = iter.next();
                        if(occ.getTdsId().equals(tdsId))
                        {
                            iter.remove();
                            // Every pending lock with this TDS id is removed, but only the first
                            // one met becomes an occupation.
                            if(!found)
                            {
                                occ.setEvent(event, time);
                                tdsOccupations.add(occ);
                                found = true;
                                /* if multiple locks of same TDS exist, only first one is taken */
                                /* NB: same tds can have different lock times! */
                            }
                        }
                    }
                    if(!found)
                        throw new TrenissimoParserException("Impossible to retrieve tds " + tdsId + " in locked incumbents");
                    
                }
                else
                {
                    // An unlock that finds a pending lock of the TDS ends up in overlaps and skips
                    // the search below.
                    boolean overlapFound = false;
                    /* An unlock of a TDS that was locked but never occupied is an overlap */
                    if(event == Event.unlock)
                    {
                        Iterator<ImportedOccupation> iter = lockedIncumbents.iterator();
                        while(iter.hasNext())
                        {
                            ImportedOccupation occ = iter.next();
                            if(occ.getTdsId().equals(tdsId))
                            {
                                iter.remove();
                                occ.setEvent(event, time);
                                overlaps.add(occ);
                                overlapFound = true;
                                break;
                            }
                        }
                    }
                    if(overlapFound)
                        continue;
                    
                    /* Assign time to latest occupation in list with same tdsId */
                    boolean isSet = false;
                    // Searches backward through occupations in read order, so free, headOut or
                    // unlock goes to the most recent occupation of the TDS; a second value for the
                    // same event throws in setEvent.
                    ListIterator<ImportedOccupation> iter = tdsOccupations.listIterator(tdsOccupations.size());
                    while(iter.hasPrevious())
                    {
                        ImportedOccupation occ = iter.previous();
                        if(occ.getTdsId().equals(tdsId))
                        {
                            occ.setEvent(event, time);
                            isSet = true;
                            break;
                        }
                    }
                    if(!isSet)
                        throw new TrenissimoParserExceptionForTrain("Tds " + tdsId + ": impossible to set " + event.name() + " at time " + time);
                }
            }
        }
        
        /* Check times are ok */
        for(ImportedOccupation occ : tdsOccupations)
            occ.checkReadTimes();
        
        /* Sort occupations by occupy time, then free time */
        tdsOccupations.sort(Comparator.comparing(ImportedOccupation::getOccupyTime).thenComparing(ImportedOccupation::getFreeTime));
        
        /* Cross-link occupations */
        for(int i = 0; i < tdsOccupations.size(); i++)
        {
            // The prev/next links mirror the sorted list order; ribattutaACavallo and
            // inferHeadOutTimes depend on this order.
            if(i > 0)
                tdsOccupations.get(i).setPrevOccupation(tdsOccupations.get(i - 1));
            if(i < tdsOccupations.size() - 1)
                tdsOccupations.get(i).setNextOccupation(tdsOccupations.get(i + 1));
        }
    }
    

    /**
     * Event names in the file must match these constants exactly, since valueOf is case-sensitive;
     * an unknown name becomes a parser exception.
     */
    enum Event
    {
        lock, free, occupy, headOut, unlock;

        static Event parseEvent(String s) throws TrenissimoParserException
        {
            try
            {
                return Event.valueOf(s);
            }
            catch(IllegalArgumentException e)
            {
                throw new TrenissimoParserException(e.getMessage());
            }
        }
    }

    /**
     * Holds one time for each event of one TDS occupation. Equality and hashCode use the TDS id
     * and the times map, so they change when split rewrites the times.
     */
    class ImportedOccupation
    {

        private final String tdsId;
        private final Map<Event, Integer> times;
        private String macroEdgeUUID;
        private List<ImportedTimetableEntry> timetableEntries;
        private ImportedOccupation prevOccupation;
        private ImportedOccupation nextOccupation;
        
        private final boolean fromSplit;

        public ImportedOccupation(String tdsId, boolean fromSplit)
        {
            this.times = new HashMap<>();
            this.macroEdgeUUID = null;
            this.timetableEntries = new ArrayList<>();
            this.prevOccupation = null;
            this.nextOccupation = null;
            this.tdsId = tdsId;
            this.fromSplit = fromSplit;
        }
        
        public ImportedOccupation(String tdsId)
        {
            this(tdsId, false);
        }

        public String getTdsId()
        {
            return tdsId;
        }

        public void setEvent(Event event, int time) throws TrenissimoParserException
        {
            // Each event may be set only once through this method; split writes the map directly
            // so that it can overwrite free and unlock.
            if(times.containsKey(event))
                throw new TrenissimoParserExceptionForTrain("Tds " + tdsId + ": already set a time for event " + event.name());
            times.put(event, time);
        }
        
        void checkReadTimes() throws TrenissimoParserException
        {
            // headOut is left out because it is not expected in the file and is set later by
            // inferHeadOutTimes.
            for(Event event : Arrays.asList(Event.lock, Event.occupy, Event.free, Event.unlock))
                if(!times.containsKey(event))
                    throw new TrenissimoParserExceptionForTrain("Tds " + tdsId + ": impossible to retrieve " + event.name() + " time in .occupations file");
        }
        
        private int getTimeForEvent(Event event)
        {
            // Unboxing throws a NullPointerException for an event that was never set, e.g. headOut
            // read before inferHeadOutTimes.
            return times.get(event);
        }
        
        public int getLockTime()
        {
            return getTimeForEvent(Event.lock);
        }
        
        public int getOccupyTime()
        {
            return getTimeForEvent(Event.occupy);
        }
        
        public int getFreeTime()
        {
            return getTimeForEvent(Event.free);
        }
        
        public int getUnlockTime()
        {
            return getTimeForEvent(Event.unlock);
        }
        
        public int getHeadOutTime()
        {
            return getTimeForEvent(Event.headOut);
        }
        
        public String getMacroEdgeUUID()
        {
            return macroEdgeUUID;
        }
        
        public void setMacroEdgeUUID(String macroEdgeUUID) throws TrenissimoParserException
        {
            if(Objects.nonNull(this.macroEdgeUUID))
                throw new TrenissimoParserExceptionForTrain("Tds " + tdsId  + ": already set a macroEdgeUUID!");
            this.macroEdgeUUID = macroEdgeUUID;
        }
        
        public void addTimetableEntry(ImportedTimetableEntry timetableEntry) throws TrenissimoParserException
        {
            // One entry per station and occupation; a second entry for the same station id throws.
            if(timetableEntries.stream().map(ImportedTimetableEntry::getStationId).anyMatch(id -> id.equals(timetableEntry.getStationId())))
            {
                throw new TrenissimoParserExceptionForTrain("Tds " + tdsId  + ": already set a timetableEntry for station " + timetableEntry.getStationId());
            }
            timetableEntries.add(timetableEntry);
        }
        
        public List<ImportedTimetableEntry> getTimetableEntries()
        {
            return timetableEntries;
        }
        
        public boolean isTimingPoint()
        {
            return !timetableEntries.isEmpty();
        }
        
        public boolean isOverlap()
        {
            // Matches the shape of the records placed in overlaps: lock and unlock set, occupy and
            // free never set.
            return times.containsKey(Event.lock) && times.containsKey(Event.unlock) && !times.containsKey(Event.occupy) && !times.containsKey(Event.free);
        }

        public ImportedOccupation getPrevOccupation()
        {
            return prevOccupation;
        }

        public void setPrevOccupation(ImportedOccupation prevOccupation)
        {
            this.prevOccupation = prevOccupation;
        }

        public ImportedOccupation getNextOccupation()
        {
            return nextOccupation;
        }

        public void setNextOccupation(ImportedOccupation nextOccupation)
        {
            this.nextOccupation = nextOccupation;
        }
        
        public boolean hasPrevOccupation()
        {
            return Objects.nonNull(prevOccupation);
        }
        
        public boolean hasNextOccupation()
        {
            return Objects.nonNull(nextOccupation);
        }

        private boolean isFromSplit()
        {
            return fromSplit;
        }
        
        @Override
        public String toString()
        {
            return tdsId;
        }

        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 67 * hash + Objects.hashCode(this.tdsId);
            hash = 67 * hash + Objects.hashCode(this.times);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ImportedOccupation other = (ImportedOccupation) obj;
            if (!Objects.equals(this.tdsId, other.tdsId))
            {
                return false;
            }
            if (!Objects.equals(this.times, other.times))
            {
                return false;
            }
            return true;
        }
        
        private void checkConsecutionTemporum() throws TrenissimoParserException
        {
            String mex = "";
            // Requires lock ≤ occupy ≤ headOut ≤ free ≤ unlock, with equal times allowed, and
            // reports only the first pair out of order, e.g. lock 10 with occupy 8 gives "lock 10
            // > occ 8".
            if(getLockTime() > getOccupyTime())
                mex = "lock " + getLockTime() + " > occ " + getOccupyTime();
            else if(getOccupyTime() > getHeadOutTime())
                mex = "occ " +  getOccupyTime() + " > headOut " + getHeadOutTime();
            else if (getHeadOutTime() > getFreeTime())
                mex = "headOut " + getHeadOutTime() + " > free " + getFreeTime();
            else if(getFreeTime() > getUnlockTime())
                mex = "free " + getFreeTime() + " > unlock " + getUnlockTime();
            
            if(!mex.isEmpty())
                throw new TrenissimoParserExceptionForTrain("Consecutio Temporum not consistent in Tds " + tdsId + ": " + mex);
        }

        int getRunTime() throws TrenissimoParserException
        {
            // Example: occupy 100, head-out 220 and one stop entry arriving at 130 and departing
            // at 190 give 120 − 60 = 60.
            return getHeadOutTime() - getOccupyTime() - timetableEntries.stream().mapToInt(ImportedTimetableEntry::getStopTime).sum();
        }

        /**
         * 
         * @param time
         * @param macroEdgeUUID
         * @return new occupation, that should be placed AFTER this current object
         * @throws TrenissimoParserException 
         */
        ImportedOccupation split(int time, String macroEdgeUUID) throws TrenissimoParserException
        {
            // The cut must lie within the occupation's occupy-to-free span, both ends included.
            if(time < getOccupyTime())
                throw new TrenissimoParserExceptionForTrain("Split time lower than Occupy time");
            if(time > getFreeTime())
                throw new TrenissimoParserExceptionForTrain("Split time greater than Free time");
            // Example: occupy 10, free 50, unlock 55 split at 30 leaves this occupation with free
            // and unlock at 30, and returns a piece with lock and occupy at 30, free 50 and unlock
            // 55.
            ImportedOccupation secondSplit = new ImportedOccupation(tdsId, true);
            secondSplit.times.put(Event.lock, time);
            secondSplit.times.put(Event.occupy, time);
            secondSplit.times.put(Event.free, getFreeTime());
            secondSplit.times.put(Event.unlock, getUnlockTime());
            
            secondSplit.macroEdgeUUID = macroEdgeUUID;
            times.put(Event.free, time);
            times.put(Event.unlock, time);
            return secondSplit;
        }
        
        
    }

    private void readMacroEdgesFromSteps() throws CsvException, IOException, TrenissimoParserException
    {
        String stepsFileName = masterFolderId + File.separator + String.join(".", trainId, "steps") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(stepsFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        
        Map<String, Integer> auxMap = new HashMap<>();
        try(CSVReader reader = new CSVReaderBuilder(new FileReader(stepsFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            while((row = reader.readNext()) != null)
            {
                /* keep first time each macroedge appears */
                String macroEdgeUUID = row[13];
                int time = (int)Double.parseDouble(row[0]);
                // Keeps the time of each macro edge's first row; column 13 holds the macro edge id
                // and column 0 the time.
                auxMap.putIfAbsent(macroEdgeUUID, time);
            }
        }
        List<Map.Entry<String, Integer>> edgeList = new ArrayList<>(auxMap.entrySet());
        // Orders the macro edges by the time they first appear.
        edgeList.sort(Comparator.comparing(e->e.getValue()));
        
        int iEdge = 0;
        for(ImportedOccupation importedOccupation : tdsOccupations)
        {
            // Advances at most one edge per occupation. Example: edges E1 at 0, E2 at 50 and E3 at
            // 60 with occupy times 10, 55 and 70 give E1, E2 and E3, but an occupation at 70
            // reached while still on E1 moves only to E2. An empty steps file leaves edgeList
            // empty and the get below fails.
            if(iEdge < edgeList.size() - 1 && importedOccupation.getOccupyTime() >= edgeList.get(iEdge + 1).getValue())
                iEdge++;
            importedOccupation.setMacroEdgeUUID(edgeList.get(iEdge).getKey());
        }
    }

    private void readTimetable() throws CsvException, IOException, TrenissimoParserExceptionForTrain
    {
        String timetableFileName = masterFolderId + File.separator + String.join(".", trainId, "timetable") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(timetableFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        
        
        try (CSVReader reader = new CSVReaderBuilder(new FileReader(timetableFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            while ((row = reader.readNext()) != null)
            {
                ImportedTimetableEntry tte = new ImportedTimetableEntry(row);
                // When the previous entry departs at the same second as this one arrives, this
                // entry moves 1 second later. Example: previous departure 3600 with this arrival
                // 3600 and departure 3660 gives 3601 and 3661. The comparison uses the previous
                // entry as already shifted.
                if(!importedTimetable.isEmpty() && tte.sameTime(importedTimetable.get(importedTimetable.size() - 1)))
                    // delay the entry by 1 unit
                    tte = tte.shift(1);
                importedTimetable.add(tte);
            }
        }
    }

    /**
     * One timetable row with times in seconds; arrival or departure may be null when its column is
     * empty or missing.
     */
    class ImportedTimetableEntry
    {

        private final String stationId;
        private final Integer arrivalTime;
        private final Integer departureTime;
        private final boolean stop;
        private final String trackId;
        
        private static final String trackIdSep = " ";
        
        private static final String stopString = "stop", passString = "pass";
        
        /**
         * Unit multipliers in seconds, used by parseTime.
         */
        private static final int SECS = 1,  MINS = 60 * SECS, HOURS = 60 * MINS, DAYS = 24 * HOURS;

        /** 
         for shifting: departure/arrival shifting is already performed immediately
        */
        private ImportedTimetableEntry(String stationId, Integer arrivalTime, Integer departureTime, boolean stop, String trackId)
        {
            this.stationId = stationId;
            this.arrivalTime = arrivalTime;
            this.departureTime = departureTime;
            this.stop = stop;
            this.trackId = trackId;
        }
        
        public ImportedTimetableEntry(String[] csvRow) throws TrenissimoParserExceptionForTrain
        {
            this.stationId = csvRow[0];
            // Columns used are 0 for station, 1 for track, 2 for stop or pass text, 4 for arrival
            // and 7 for departure.
            this.trackId = parseTrack(csvRow[1]);
            this.arrivalTime = parseTime(csvRow[4]);
            // Departure stays null for rows shorter than eight columns.
            this.departureTime = (csvRow.length >= 8) ? parseTime(csvRow[7]) : null;
            // Must follow the time fields, because the stop flag may be inferred from them.
            this.stop = parseThenInferStop(csvRow[2], arrivalTime, departureTime);
        }

        private ImportedTimetableEntry shift(int shift)
        {
            // Null times stay null; the station, stop flag and track are carried over unchanged.
            return new ImportedTimetableEntry(stationId, Objects.nonNull(arrivalTime) ? arrivalTime + shift : null, 
                    Objects.nonNull(departureTime) ? departureTime + shift : null, stop, trackId);
        }

        public boolean sameTime(ImportedTimetableEntry other)
        {
            // Compares only the other entry's departure with this entry's arrival, and is false
            // when the other has no departure.
            return other.departureTime != null && other.departureTime.equals(this.arrivalTime);
        }

        public int getStopTime()
        {
            // A passing entry, or a stop without both times, adds nothing to
            // ImportedOccupation.getRunTime.
            if(!stop)
                return 0;
            if(Objects.isNull(arrivalTime) || Objects.isNull(departureTime))
                return 0;
            return departureTime - arrivalTime;
        }
        
        
        private String parseTrack(String s) throws TrenissimoParserExceptionForTrain
        {
            return s;
        }
        
        private boolean parseThenInferStop(String s, Integer arrivalTime, Integer departureTime) throws TrenissimoParserExceptionForTrain
        {
            // Case-insensitive substring match with "stop" tested first, so text containing both
            // words counts as a stop. With neither word, an entry with both times is a stop only
            // if departure is strictly later (100 then 160 gives true, 100 then 100 false); a
            // missing time throws.
            if (s.toLowerCase().contains(stopString))
                return true;
            else if (s.toLowerCase().contains(passString))
                return false;
            else if(Objects.nonNull(arrivalTime) && Objects.nonNull(departureTime))
                return departureTime > arrivalTime;
            else
                throw new TrenissimoParserExceptionForTrain("Impossible to parse stop from " + s);
        }

        private Integer parseTime(String s) throws TrenissimoParserExceptionForTrain
        {
            // An empty cell means no time and gives null.
            if(s.isEmpty())
                return null;
            int sec = 0;
            int convs[] =
            {
                HOURS, MINS, SECS
            };
            try
            {
                // Fields are consumed from hours down, so "05:30" gives 5·3600 + 30·60 = 19800 and
                // "05:30:10" gives 19810.
                String[] split = s.split(":");
                int i = 0, j = 0;
                if(split.length > 3) // leading field is the day count, with a one-char suffix
                {
                    String dayString = split[0];
                    // With four fields, the first minus its last character is the day count: a day
                    // count of 1 with 02:03:04 gives 86400 + 7200 + 180 + 4 = 93784.
                    sec += ((int) Double.parseDouble(dayString.substring(0, dayString.length() - 1))) * DAYS;
                    i++;
                }
                
                for(; i < split.length; i++)
                {
                    // Each field is parsed as a double and then truncated, so fractional parts are
                    // dropped field by field.
                    sec += (int) Double.parseDouble(split[i]) * convs[j];
                    j++;
                }
            }
            catch (NumberFormatException e)
            {
                throw new TrenissimoParserExceptionForTrain(e.getMessage());
            }
            return sec;
        }

        public String getStationId()
        {
            return stationId;
        }

        public Integer getArrivalTime()
        {
            return arrivalTime;
        }

        public Integer getDepartureTime()
        {
            return departureTime;
        }

        public boolean isStop()
        {
            return stop;
        }

        public String getTrackId()
        {
            return trackId;
        }

        private int getArrivalThenDeparture()
        {
            // Used by setTimingPointsToTdss; unboxing throws if both times are null.
            return Objects.nonNull(arrivalTime) ? arrivalTime : departureTime;
        }
        
        int getDepartureThenArrival()
        {
            // Departure if present, else arrival; unboxing throws if both are null.
            return Objects.nonNull(departureTime) ? departureTime : arrivalTime;
        }
        
        
    }


    
    /**
     * Event names in column 1 of the routes file; readRoutesAndAssignOccupations ignores any other
     * event.
     */
    private static final String ROUTE_RESERVED = "route_reserved";
    private static final String TDS_LOCKED = "tds_locked";

    private void readSignals() throws CsvException, IOException, TrenissimoParserExceptionForTrain
    {
        String signalsFileName = masterFolderId + File.separator + String.join(".", trainId, "signals") + (useCsvExt ? ".csv" : "");
        char csvSep = getCsvSepAsChar(signalsFileName);
        
        CSVParser csvParser = new CSVParserBuilder().withSeparator(csvSep).build();
        try(CSVReader reader = new CSVReaderBuilder(new FileReader(signalsFileName)).withCSVParser(csvParser).withSkipLines(1).build())
        {
            String[] row;
            while ((row = reader.readNext()) != null)
            {
                // Columns used are 1 for name, 2 for type and 3 for function.
                String signalName = row[1];
                String signalType = row[2];
                String signalFunction = row[3];
                // Rows whose function is exactly "Distant" are skipped; for the others only the
                // first row for a name is kept.
                if(!signalFunction.equals(DISTANT_SIGNAL_CODE))
                    importedSignals.putIfAbsent(signalName, new MainSignal(signalName, signalFunction, signalType));
            }
        }
        
        /* Check all signals used in .ITINERARY file appear in .SIGNALS file */
        for(int iRoute=0; iRoute<importedRoutes.size(); iRoute++)
        {
            ImportedRoute route = importedRoutes.get(iRoute);
            // Fictitious and start ids are not looked up, nor is the end signal of the last route.
            // A signal missing from the file only logs a warning and does not fail the parse.
            for(String signalName : Arrays.asList(route.startSignalId, route.endSignalId))
            {
                if( !signalName.contains(START_ROUTE_CODE) && !signalName.contains(FICT_SIGNAL_CODE) && 
                        !(iRoute==importedRoutes.size()-1 && signalName.equals(route.endSignalId)) &&
                        !importedSignals.containsKey(signalName) )
                    logger.warn("Train {}: in file .signals, impossible to retrieve sign. {} used in route {}", trainId, signalName, route.getRouteName());
            }
        }
        
    }

    /**
     * Splits every occupation that is still held when a later occupation is freed, cutting it at
     * the lock time of that later occupation's successor. The pieces go right after that later
     * occupation in list and link order, so each piece gets its own head-out time, route and macro
     * edge in the following steps.
     */
    private void ribattutaACavallo() throws TrenissimoParserException
    {
        // Identity keys are needed because split rewrites times, which feed equals and hashCode.
        Map<ImportedOccupation, List<ImportedOccupation>> mapBaseToACavallo = new IdentityHashMap<>();
        for (int i = 0; i < tdsOccupations.size(); i++)
        {
            ImportedOccupation tdsACavallo = tdsOccupations.get(i);
            // Every later occupation freed strictly before occupation i counts as a base for i;
            // the scan stops at the first later one freed no earlier. Example: A freed at 50, then
            // B freed at 20, then C freed at 60 makes B a base for A, and the scan stops at C.
            for (int j = i + 1; j < tdsOccupations.size(); j++)
            {
                ImportedOccupation tdsBase = tdsOccupations.get(j);
                if (tdsBase.getFreeTime() >= tdsACavallo.getFreeTime())
                    break;
                mapBaseToACavallo.putIfAbsent(tdsBase, new ArrayList<>());
                mapBaseToACavallo.get(tdsBase).add(tdsACavallo);
            }
        }

        Map<ImportedOccupation, List<ImportedOccupation>> nuoveDopoBase = new IdentityHashMap<>();
        Map<ImportedOccupation, ImportedOccupation> ultimaParte = new IdentityHashMap<>();

        for (ImportedOccupation tdsBase : tdsOccupations)
        {
            if (!mapBaseToACavallo.containsKey(tdsBase))
                continue;
            // Each base needs a successor, because the cut time is taken from it.
            if (!tdsBase.hasNextOccupation())
                throw new TrenissimoParserExceptionForTrain("Tds " + tdsBase.getTdsId() + ": no next occupation to cut the occupations held over it");
            // Example: A occupied 0 to 50 with base B, whose next occupation C locks at 18: A is
            // cut to end at 18, and a piece running from 18 to 50 is inserted after B.
            int cutTime = tdsBase.getNextOccupation().getLockTime();
            LinkedList<ImportedOccupation> nuove = new LinkedList<>();
            String macroEdgeUUID = tdsBase.getNextOccupation() != null
                    ? tdsBase.getNextOccupation().getMacroEdgeUUID()
                    : tdsBase.getMacroEdgeUUID();
            for (ImportedOccupation tdsACavallo : mapBaseToACavallo.get(tdsBase))
            {
                // When one occupation is held over several bases, each later cut splits the latest
                // tail piece rather than the original; cuts at 18 and then 30 give pieces 0–18,
                // 18–30 and 30 onward.
                ImportedOccupation nuova = ultimaParte.getOrDefault(tdsACavallo, tdsACavallo).split(cutTime, macroEdgeUUID);
                ultimaParte.put(tdsACavallo, nuova);
                // push reverses the held-over order, so pieces are inserted after their base in
                // descending index of the occupation they came from.
                nuove.push(nuova);
            }
            nuoveDopoBase.put(tdsBase, nuove);
        }

        if (!nuoveDopoBase.isEmpty())
        {
            // insert the split occupations right after their base occupation
            ListIterator<ImportedOccupation> iter = tdsOccupations.listIterator();
            while (iter.hasNext())
            {
                ImportedOccupation base = iter.next();
                // Pieces added through the iterator sit before its cursor, so the loop never
                // visits them as possible bases.
                if (nuoveDopoBase.containsKey(base))
                {
                    ImportedOccupation ultima = base;
                    for (ImportedOccupation daInserire : nuoveDopoBase.get(base))
                    {
                        iter.add(daInserire);
                        // Chains base → pieces in insertion order, replacing the base's old next
                        // link.
                        ultima.setNextOccupation(daInserire);
                        daInserire.setPrevOccupation(ultima);
                        ultima = daInserire;
                    }
                    if (iter.hasNext())
                    {
                        // Relinks the old successor behind the last piece, then steps back so that
                        // the successor is still examined as a possible base.
                        ImportedOccupation prossima = iter.next();
                        prossima.setPrevOccupation(ultima);
                        ultima.setNextOccupation(prossima);
                        iter.previous();
                    }
                }
            }
        }
    }

    private void inferHeadOutTimes() throws TrenissimoParserException
    {
        // Each occupation's head-out is the next occupation's occupy time in list order, split
        // pieces included.
        for(int occIdx = 0; occIdx < tdsOccupations.size() - 1; occIdx++)
            tdsOccupations.get(occIdx).setEvent(Event.headOut, tdsOccupations.get(occIdx + 1).getOccupyTime());

        // The last occupation takes the arrival of the final timetable entry; both lists must be
        // non-empty and that arrival must be set, or this throws.
        tdsOccupations.get(tdsOccupations.size() - 1).setEvent(Event.headOut, 
                importedTimetable.get(importedTimetable.size() - 1).getArrivalTime());

        /* check immediately to know possible errors */
        for(ImportedOccupation occ : tdsOccupations)
            occ.checkConsecutionTemporum();
    }

    List<ImportedRoute> getImportedRoutes()
    {
        // Returns the internal list itself, so changes made by the caller affect this parser's
        // data.
        return importedRoutes;
    }
    
    List<ImportedOccupation> getTdsOccupations()
    {
        // Returns the internal sorted and linked list, split pieces included.
        return tdsOccupations;
    }

    public List<ImportedOccupation> getOverlaps()
    {
        return overlaps;
    }

    public Map<String, MainSignal> getImportedSignals()
    {
        return importedSignals;
    }

    public boolean isParseSuccessful()
    {
        return parseSuccessful;
    }

    private void setTimingPointsToTdss() throws TrenissimoParserException
    {
        // Two-pointer walk in which both the timetable and the occupations are taken in order.
        int iTT = 0;
        boolean allSet = false;
        
        for(ImportedOccupation occ : tdsOccupations)
        {
            // Each entry goes to the first occupation whose occupy-to-head-out window contains its
            // arrival, or its departure when no arrival is set, both ends included. An entry at
            // 100 with windows 0–100 and 100–200 goes to the first. An entry outside the current
            // window blocks all later entries until a later occupation covers it.
            while(iTT < importedTimetable.size() &&
                    occ.getOccupyTime() <= importedTimetable.get(iTT).getArrivalThenDeparture() &&
                    importedTimetable.get(iTT).getArrivalThenDeparture() <= occ.getHeadOutTime())
                occ.addTimetableEntry(importedTimetable.get(iTT++));
            
            // exit from for-loop when last TTE has been set!
            if(iTT == importedTimetable.size())
            {
                // Stops as soon as the last entry is placed; later occupations get no timing
                // points.
                allSet = true;
                break;
            }
        }
        
        // Also reached when some entry lies before the window of the occupation being checked,
        // since that entry can then never be placed.
        if(!allSet)
            throw new TrenissimoParserExceptionForTrain("Some timetable entries have not been assigned to a tds!");
    }

    public String getTrainId()
    {
        return trainId;
    }

    private void checkLockTimes() throws TrenissimoParserException
    {
        // Runs over every remaining route after clearEmptyRoutes, so any route whose occupations
        // carry different lock times aborts the parse.
        for(ImportedRoute importedRoute : importedRoutes)
            importedRoute.checkLockTime();
    }

    /**
     * Inner, not static, so that getDescriber can prefix the message with the enclosing parser's
     * trainId.
     */
    private class TrenissimoParserExceptionForTrain extends TrenissimoParserException
    {
        public TrenissimoParserExceptionForTrain()
        {
        }

        public TrenissimoParserExceptionForTrain(String message)
        {
            super(message);
        }
        
        @Override
        public String getDescriber()
        {
            return trainId + ": " + getMessage();
        }
        
        
    }

}
