package com.cyrilia.microaggr.importUtils.fromTrenissimo;

import com.cyrilia.microaggr.model.MAInfrastructure;
import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.MainSignal;
import com.cyrilia.microaggr.model.MicroAggrModelException;
import com.cyrilia.microaggr.model.Route;
import com.cyrilia.microaggr.model.Tds;
import com.cyrilia.microaggr.model.Train;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importer from folder of Trenissimo files
 */
public class ImporterFromTrenissimo {
    private final static Logger logger = LoggerFactory.getLogger(
            ImporterFromTrenissimo.class.getName());
    

    // CSV possible separators
    final static char[] CSV_SEPS = {';', '\t', ','};
    
    // File extensions
    final static String TIMETABLE = "timetable";
    final static String OCCUPATIONS = "occupations";
    final static String ITINERARY = "itinerary";
    final static String ROUTES = "routes";
    final static String STEPS = "steps";
    final static String SIGNALS = "signals";
    
    private final String masterFolderName;
    private final Collection<String> onlyTrains;
    
    private final List<TrainParser> parsers = new LinkedList<>();
    
    /**
     * Plain extensions, each with a leading dot, such as ".timetable". ROUTES is not among them.
     */
    final static List<String> extensions = Arrays.asList(TIMETABLE, OCCUPATIONS,
                                            ITINERARY, STEPS, SIGNALS)
                                            .stream().map(item -> "." + item)
                                            .collect(Collectors.toList());
    
    private boolean useCsvExt = false;
    
    /**
     * CSV variant of each extension, such as ".timetable.csv".
     */
    final static List<String> csvExtensions = extensions.stream().map(item -> item+".csv")
                                            .collect(Collectors.toList());
    
    private ImporterFromTrenissimo(String masterFolderName, 
            Collection<String> onlyTrains) {
        this.masterFolderName = masterFolderName;
        this.onlyTrains = onlyTrains;
    }

    /**
     * @param masterFolder The folder containing Trenissimo output files
     */
    public ImporterFromTrenissimo(File masterFolder) {
        this(masterFolder.getAbsolutePath());
    }
    
    /**
     * @param masterFolderName The path of the folder containining Trenisssimo 
     * output files 
     */
    public ImporterFromTrenissimo(String masterFolderName) {
        this(masterFolderName, null);
    }
    
    /**
     * @param onlyTrains If set, use only a subset of train Ids
     * @return Local copy of importer for chain set methods  
     */
    public ImporterFromTrenissimo onlyTrains(Collection<String> onlyTrains) {
        // Returns a new importer instead of changing this one; the folder is the same.
        return new ImporterFromTrenissimo(masterFolderName, onlyTrains);
    }

    /**
     * parse the complete directory to find trains
     * @return List of train Ids collected in the directory
     */
    private List<String> parseTrainIds() {
        FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File f, String name) {
                   // Accepts names ending in a known extension, plain or CSV, and skips any name
                   // containing "trains".
                   return ( extensions.stream().anyMatch(ext -> name.endsWith(ext)) 
                           || csvExtensions.stream().anyMatch(ext -> name.endsWith(ext)) 
                           ) && !name.contains("trains");
                }
            };
            
        List<String> validFileNames = Arrays.asList( 
                new File(masterFolderName).list(filter) );
            
        if( validFileNames.isEmpty() ) {
            logger.info("No train files found to import.");
            return Collections.EMPTY_LIST;
        }
        
        // which ext will we use?
        useCsvExt = validFileNames.get(0).endsWith(".csv");
        
        Set<String> trainIds = new HashSet<>();
        for( String fileName :  validFileNames ) {
            for( String extension : useCsvExt ? csvExtensions : extensions ) {
                if( fileName.endsWith(extension) ) {
                    // The train Id is the text before the first occurrence of the extension, e.g.
                    // "T12.steps.csv" gives "T12"; the set drops the duplicates from each train's
                    // several files.
                    trainIds.add( fileName.substring(0, fileName.indexOf(extension)) );
                }
            }
        }
        if( Objects.nonNull(onlyTrains) ) {
            // Only trains both present in the folder and requested are kept.
            trainIds.retainAll(onlyTrains);
        }
        return new ArrayList<>(trainIds);
    }

    /**
     * import trains and infrastructure from the folder
     * @return MAModel with the imported trains and infrastructure
     */
    public MAModel parse() {
        MAModel model = new MAModel();
        try {
            readTrains();

            MAInfrastructure infra = fetchInfrastructure();

            List<Train> trains = getTrains(infra);

            model.setTrains(trains);
            model.setInfrastructure(infra);

            logger.info("Parse concluded. {} trains imported.", trains.size());

        } catch (TrenissimoParserException | MicroAggrModelException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        
        return model;
    }
    
    /**
     * read all train files and store info
     */
    private void readTrains() throws TrenissimoParserException {
        // parseTrainIds also sets useCsvExt, so it must run before the parsers are created.
        for( String trainId : parseTrainIds() ) {
            parsers.add( new TrainParser(masterFolderName, trainId, useCsvExt) );
        }

        Iterator<TrainParser> iter = parsers.iterator();
        
        
        // Parse each train's files and drop the trains whose parse failed
        while (iter.hasNext()) {
            TrainParser parser = iter.next(); 
            // Failed parses are removed here, so later steps see only successful parsers.
            parser.parseFiles();
            if( ! parser.isParseSuccessful() ) {
                iter.remove();
            }
        }
        
    }
    
    /**
     * import infrastructure from the complete list of trains
     * @return MAInfrastructure object requested
     */
    private MAInfrastructure fetchInfrastructure()
    throws TrenissimoParserException {
        // TODO: remove unused elements (signals not in routes, routes not used
        // by any train, etc.)
        
        Map<String,Route> routes = new HashMap<>();
        Map<String,Tds>   tdss = new HashMap<>();
        
        // signals are collected from all trains; the first one seen for an ID is kept
        Map<String,MainSignal> signals = new HashMap<>();
        
        for( TrainParser reader : parsers ) {
            
            // putIfAbsent keeps the first train's signal for an ID; later duplicates are ignored.
            reader.getImportedSignals().entrySet()
                    .forEach(e -> {
                        signals.putIfAbsent(e.getKey(), e.getValue());
                    });
            
            
            for( TrainParser.ImportedRoute impRoute : reader.getImportedRoutes() ) {
                // Signals must be gathered before routes are built, since routes look them up by
                // ID; a missing ID leaves a null end signal.
                routes.putIfAbsent(impRoute.getRouteUniqueId(), 
                        new Route(impRoute.getRouteUniqueId(), 
                                  impRoute.hasStartSignal() ? signals.get(impRoute.getStartSignalId()) :
                                        MainSignal.None(),
                                  signals.get(impRoute.getEndSignalId())) );
                
                for( TrainParser.ImportedOccupation impOcc : impRoute.getOccupations() ) {

                    // One Tds per ID is shared across routes and trains; each occupation adds its
                    // macro edge and station Ids to that shared instance.
                    tdss.putIfAbsent(impOcc.getTdsId(), new Tds(impOcc.getTdsId()) );
                    
                    tdss.get(impOcc.getTdsId()).addMacroEdgeUUID(impOcc.getMacroEdgeUUID());
                    
                    tdss.get(impOcc.getTdsId()).getLocationIds().addAll(
                        impOcc.getTimetableEntries().stream()
                            .map(TrainParser.ImportedTimetableEntry::getStationId)
                            .collect(Collectors.toList())
                    );
                    
                    // A route's Tds list gets one entry per occupation, so a route kept from an
                    // earlier train gains further entries from every later train that uses it.
                    routes.get(impRoute.getRouteUniqueId()).getTdss()
                            .add( tdss.get(impOcc.getTdsId()) );
                }
            }
        }
        
        return new MAInfrastructure(signals, tdss, routes);
    }
    
    
    /**
     * Create trains from imported info
     * @param infra The infrastructure where the trains run
     * @return A list of ordered train objects
     */
    private List<Train> getTrains(MAInfrastructure infra)
    throws TrenissimoParserException, MicroAggrModelException {
        
        List<Train> trains = new ArrayList<>();
        
        for( TrainParser reader : parsers ) {
            // Always true after readTrains has removed the failed parsers.
            if( reader.isParseSuccessful() ) {
                TrainProcessor processor = TrainProcessor.fromTrainParser(reader, infra);
                trains.add(processor.getTrain());
            }
        }
        
        return trains;
    }
}
