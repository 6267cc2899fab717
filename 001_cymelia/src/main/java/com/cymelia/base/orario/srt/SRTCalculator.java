package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class handles the main SRT calculation.
 * 
 * A calculation is transformed into a series of paths that can be transformed into SRTMaterialRun objects. These
 * paths can be calculated using the calculateSRTFilters method and steps can be handled one by one.
 * Direct calculations can be performed rather than in steps with the calculateSRT method.
 * 
 */
public class SRTCalculator {
    
    private InterfacciaOrario io;
    private IDTreno idTreno;
    
    private Map<Integer, List<DisplayNameSource>> validTypeNamesForSRT;
    
    private Map<Integer, DatiLinea> mapLinee;
    
    private List<String> excludedStations;
    
    private Map<SRTMaterial, SRTMaterialRun> mapPaths;

    private Map<String, Location> mapTiplocLocations;
    
    private Map<Integer, SRTLocation> mapPassSRTLocations;
    
    private Integer passSRTLocationsTipo;
    
    private SRTDBConnector connector;
    
    /**
     * Creates a SRT Calculator for a given train
     * 
     * @param io The general timetable interface object
     * @param idTreno The ID of the train
     * @param mapLinee The map of lines that can be used during SRT calculation
     * @param conn The connector to the database
     */
    public SRTCalculator(InterfacciaOrario io, IDTreno idTreno, Map<Integer, DatiLinea> mapLinee, SRTDBConnector conn){
        this.io = io;
        this.idTreno = idTreno;
        
        this.mapLinee   = mapLinee;
        
        this.validTypeNamesForSRT = new HashMap<>();
        this.excludedStations = new ArrayList<>();
        this.connector = conn;
        
        this.mapPaths = new HashMap<>();
        
        this.mapTiplocLocations = new HashMap<>();
        this.mapPassSRTLocations = new HashMap<>();
    }
    
    /**
     * Returns the list of missing station names for a given display name source and type code tiploc ID
     * 
     * @param typeName The type code tiploc ID that is considered 
     * @param dns The display name source that is considered 
     * @return The list of missing station names for a given display name source and type code tiploc ID
     */
    public List<String> getMissingStationNamesForDisplayNameSource(int typeName, DisplayNameSource dns){
        
        // A source already found complete for this type is cached, so the infrastructure scan is
        // skipped.
        if (validTypeNamesForSRT.containsKey(typeName) && validTypeNamesForSRT.get(typeName).contains(dns))
            return new ArrayList<>();
        
        Collection<String> statNames = getStations(dns);
        
        // Replaces the field on each call, so a returned list belongs to the latest check only.
        excludedStations = new ArrayList<>();
        
        for (Integer idLoc : io.getInfrastruttura().mapLocalita().keySet()){
            String statName = io.getInfrastruttura().getNomeLocalita(idLoc, typeName);
            // Null names are skipped so locations with no name for this type are not reported as
            // missing.
            if (!statNames.contains(statName) && statName != null)
                excludedStations.add(statName);
        }
        
        
                
        // Only an empty result marks the pair valid; a non-empty result is sorted for display and
        // rechecked next call.
        if (!excludedStations.isEmpty())
            Collections.sort(excludedStations);
        else{
            if (!validTypeNamesForSRT.containsKey(typeName))
                validTypeNamesForSRT.put(typeName, new ArrayList<>());
            validTypeNamesForSRT.get(typeName).add(dns);
        }
        
        return excludedStations;
    }
    
    /**
     * Builds the set of names available from the loaded locations in the chosen form.
     */
    private Set<String> getStations(DisplayNameSource dns){
        loadLocations();
        Set<String> namesSet = new HashSet<>();
        switch (dns){
            case NAME:
                for (String tiploc : mapTiplocLocations.keySet())
                    namesSet.add(mapTiplocLocations.get(tiploc).name);
                break;
            case TIPLOC:
                namesSet.addAll(mapTiplocLocations.keySet());
                break;
        }
        
        return namesSet;
    }
    
    /**
     * Calculates the SRTSolution corresponding to the density requirements
     * 
     * @param passStart The passage ID associated with the start of the requirement
     * @param passEnd The passage ID associated with the end of the requirement
     * @param material The material to be included in the solution
     * @param dns The display name source to be used for the density program 
     * @param idTipoCodiceTiploc The Type Code Tiploc ID to be used for the density program 
     * @param initialsToTrim The list of initials that should be trimmed
     * @param filterLines If true, the train line codes will be considered for filtering
     * @return The SRTSolution corresponding to the density requirements
     * @throws MissingStationNameException
     */
    SRTSolution calculateSRT(int passStart, int passEnd, SRTMaterial material, DisplayNameSource dns, int idTipoCodiceTiploc, List<String> initialsToTrim, boolean filterLines) throws MissingStationNameException{
        
        calculateSRTFilters(passStart, passEnd, material, dns, idTipoCodiceTiploc, initialsToTrim, filterLines);
        
        
        // No material graph reached the end, so there is no solution.
        if (mapPaths.isEmpty())
            return null;
    
        // Preparing final solution
        SRTSolution incumbentSolution = null;
        
        for (SRTMaterial mat : mapPaths.keySet()){
            SRTMaterialRun matRun = mapPaths.get(mat);
            // Same end location for every material; it could be looked up once before the loop.
            SRTLocation srtLoc = getSRTLocation(passEnd, idTipoCodiceTiploc);
            if (matRun.isGraphReachingSRTLocation(srtLoc)){
                SRTSolution matRunSol = matRun.getSolution(srtLoc, io, idTreno);
                // Keeps the first non-null solution, replacing it only when a later one is better
                // for this train's route.
                if (matRunSol!=null && (incumbentSolution == null || matRunSol.isBetterThan(incumbentSolution, io.getTreni().getPercorso(idTreno))))
                    incumbentSolution = matRunSol;
            }
        }
        
        return incumbentSolution;
    }
    
    /**
     * Updates the paths of SRTMaterialRun objects for the given density program filters
     * 
     * @param passStart The passage ID associated with the start of the requirement
     * @param passEnd The passage ID associated with the end of the requirement
     * @param material The material to be included in the solution
     * @param dns The display name source to be used for the density program 
     * @param idTipoCodiceTiploc The Type Code Tiploc ID to be used for the density program 
     * @param lineInitialsToRemove The list of initials that should be trimmed
     * @param filterLines If true, the train line codes will be considered for filtering
     * @return The list of Materials feasible for the given density programs
     * @throws MissingStationNameException
     */        
    List<SRTMaterialRun> calculateSRTFilters(int passStart, int passEnd, SRTMaterial material, DisplayNameSource dns, int idTipoCodiceTiploc, List<String> lineInitialsToRemove, boolean filterLines) throws MissingStationNameException{
        
        // Passages are 1-based; a passage with no known location yields null and an empty result.
        SRTLocation locStart = getSRTLocation(passStart, idTipoCodiceTiploc);
        SRTLocation locEnd = getSRTLocation(passEnd, idTipoCodiceTiploc);

        
        // Locations of interest
        if(locStart==null || locEnd==null){
            mapPaths = new HashMap<>();
            return new ArrayList<>();
        }
        
        // Building the network
        createGraph(locStart, locEnd, material, idTipoCodiceTiploc, lineInitialsToRemove, filterLines);

        List<SRTMaterialRun> feasiblePaths = new ArrayList<>();
        for (SRTMaterial mat : mapPaths.keySet()){
            SRTMaterialRun matRun = mapPaths.get(mat);
            if (matRun.isGraphReachingSRTLocation(locEnd))
                feasiblePaths.add(matRun);
        }
        
        return feasiblePaths;
    }
    
    private Location getLocation(String locName, DisplayNameSource dns){
        
        loadLocations();
        
        switch (dns){
            case NAME:
                // Linear search by name; if several locations share a name, whichever the HashMap
                // yields first is returned.
                for (String tiploc : mapTiplocLocations.keySet())
                    if (mapTiplocLocations.get(tiploc).getName().equals(locName))
                        return mapTiplocLocations.get(tiploc);
                break;
            case TIPLOC:
                return mapTiplocLocations.get(locName);
        }

        return null;
    }       
    
    /**
     * Creates a set of timing link graphs corresponding to the given filters. Only specified sections, materials
     * and line codes are included in these graphs.
     * 
     * @param startLocation The start of the requirement as an SRTLocation object
     * @param endLocation The end of the requirement as an SRTLocation object
     * @param material The material to be included in the solution
     * @param idTipoCodiceTiploc The Type Code Tiploc ID to be used for the density program 
     * @param lineInitialsToRemove The list of initials that should be trimmed
     * @param filterLines If true, the train line codes will be considered for filtering
     */
    void createGraph(SRTLocation startLocation, SRTLocation endLocation, SRTMaterial material, int idTipoCodiceTiploc, List<String> lineInitialsToRemove, boolean filterLines){
        
        // Splits the requirement into sections ending at each non-transit passage and builds
        // material graphs section by section. For example with passages 3 to 7 and stops at 5 and
        // 7, sections are 3-5 and 5-7.
        if (startLocation == null || endLocation == null)
            return;
        
        mapPaths = new HashMap<>();
        
        int firstPass = startLocation.getPosition();
        
        Map<String, SRTLocation> mapSectionLocations = new HashMap<>();
        
        for (int lastPass = firstPass + 1; lastPass <= endLocation.getPosition(); lastPass++){
            
            // Passages without a known location are skipped but still advance the loop.
            SRTLocation srtLoc = getSRTLocation(lastPass, idTipoCodiceTiploc);
            if (srtLoc == null)
                continue;
            
            mapSectionLocations.put(srtLoc.getLocation().getTiploc(), srtLoc);

            // The route list is 0-based while passages are 1-based, hence lastPass-1.
            DatiPercorsoLocalita dplLastPassTemp = io.getTreni().getPercorso(idTreno).get(lastPass-1);
            TipoPassaggio ptLastTemp = dplLastPassTemp.tipoPassaggio;

            if (ptLastTemp != TipoPassaggio.TRANSITO){

                SRTLocation startSRTLocation = getSRTLocation(firstPass, idTipoCodiceTiploc);
                SRTLocation endSRTLocation = getSRTLocation(lastPass, idTipoCodiceTiploc);
                // Load feasible links network
                Map<String, List<TimingLinkData>> tlinkMap = loadFeasibleTimingLinks(firstPass, lastPass, idTipoCodiceTiploc);
                
                // The section still closes here even when no link starts from its origin
                if (!tlinkMap.containsKey(startSRTLocation.getLocation().getTiploc())){
                    // The next section starts here, so unmatched sections drop out without
                    // stopping the walk.
                    firstPass = lastPass;
                    mapSectionLocations = new HashMap<>();
                    continue;
                }

                Map<SRTMaterial, List<TimingLinkData>> mapMaterialsTimingLinks = new HashMap<>();
                
                // Removing timing links with non compatible material parameters
                for (String tiploc : tlinkMap.keySet())
                    for (TimingLinkData tlData : tlinkMap.get(tiploc))
                        if (tlData.isTrainMovementCompatible(io, idTreno, idTipoCodiceTiploc)){

                            SRTMaterial mat = tlData.getMaterial();

                            // removing timing links with non-compatible materials
                            if (!mat.isCompatibleWith(material))
                                continue;

                            if (!mapMaterialsTimingLinks.containsKey(mat))
                                mapMaterialsTimingLinks.put(mat, new ArrayList<>());
                            
                            mapMaterialsTimingLinks.get(mat).add(tlData);
                        }

                Map<SRTMaterial, List<TimingLinkData>> cleanMapMaterialsTimingLinks = new HashMap<>();
                
                // Removing timing links that do not contain feasible line codes if a compatible one exists
                for (SRTMaterial mat : mapMaterialsTimingLinks.keySet()){

                    cleanMapMaterialsTimingLinks.put(mat, new ArrayList<>());

                    // loading origins that can be used in the filtered version of the graph
                    Set<String> originsWithCompatibleLine = new HashSet<>();
                    for (TimingLinkData tld : mapMaterialsTimingLinks.get(mat)){
                        // Removing timing links with non-compatible line codes
                        if (filterLines && !tld.isLineCodeCompatible(io, idTreno, idTipoCodiceTiploc, mapLinee, lineInitialsToRemove))
                            continue;

                        originsWithCompatibleLine.add(tld.getOriginTiploc());
                    }

                    for (TimingLinkData tld : mapMaterialsTimingLinks.get(mat)){
                        if (filterLines && originsWithCompatibleLine.contains(tld.getOriginTiploc()) && !tld.isLineCodeCompatible(io, idTreno, idTipoCodiceTiploc, mapLinee, lineInitialsToRemove))
                            continue;

                        cleanMapMaterialsTimingLinks.get(mat).add(tld);
                    }
                }

                // Create network for every different material
                for (SRTMaterial mat : cleanMapMaterialsTimingLinks.keySet()){
                    // New materials are only accepted in the first section; a material absent
                    // there is never added later.
                    if (!mapPaths.containsKey(mat)){

                        // Inside this branch firstPass always equals the start position here, so
                        // the last argument below is always false.
                        if (firstPass != startLocation.getPosition())
                            continue;

                        SRTMaterialRun matRun = new SRTMaterialRun(mat);
                        matRun.createGraph(startSRTLocation, endSRTLocation, mapSectionLocations, cleanMapMaterialsTimingLinks.get(mat), firstPass!=startLocation.getPosition());

                        // A material graph that cannot reach the section end is not kept.
                        if (matRun.isGraphReachingSRTLocation(endSRTLocation))
                            mapPaths.put(mat, matRun);

                    }else{
                        SRTMaterialRun matRun = mapPaths.get(mat);
                        // Later sections extend an existing graph, with the flag true when not in
                        // the first section.
                        matRun.createGraph(startSRTLocation, endSRTLocation, mapSectionLocations, cleanMapMaterialsTimingLinks.get(mat), firstPass!=startLocation.getPosition());
                    }

                }

                // Next section begins at this stop.
                firstPass = lastPass;
                mapSectionLocations = new HashMap<>();
            }
            
        }

    }
    
    /**
     * Loads the timing link data corresponding to a list of locations for a train from the data base
     * 
     * @param passStart The passage ID associated with the start of the requirement
     * @param passEnd The passage ID associated with the end of the requirement
     * @param idTipoCodiceTiploc The Type Code Tiploc ID to be used for the density program 
     * @return The TimingLinkData objects corresponding to the given section requirements, grouped by origin tiploc
     */
    public Map<String, List<TimingLinkData>> loadFeasibleTimingLinks(int passStart, int passEnd, int idTipoCodiceTiploc){
        
        try {

            List<String> orderedTiplocs = new ArrayList<>();
            // Collects tiplocs of passages passStart through passEnd inclusive, in route order,
            // skipping passages with no tiploc for this type.
            for (int p=passStart; p <= passEnd; p++){
                DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(p-1);
                String tiploc = io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).mappaDescrizioni.get(idTipoCodiceTiploc);
                if (tiploc != null)
                    orderedTiplocs.add(tiploc);
            }

            List<TimingLinkData> tldList = connector.loadTimingLinks(orderedTiplocs);
            Map<String, List<TimingLinkData>> tldMap = new HashMap<>();
            for (TimingLinkData tld : tldList){
                // Keeps only links whose ends both lie in the section and run forward along the
                // route.
                if (orderedTiplocs.contains(tld.getOriginTiploc()) && orderedTiplocs.contains(tld.getDestinationTiploc()) && isTiplocSequenceRespectedInList(tld.getOriginTiploc(), tld.getDestinationTiploc(), orderedTiplocs)){
                    if (!tldMap.containsKey(tld.getOriginTiploc()))
                        tldMap.put(tld.getOriginTiploc(), new ArrayList<>());
                    tldMap.get(tld.getOriginTiploc()).add(tld);
                }
            }
            
            return tldMap;
            
        } catch (SQLException ex) {
            // Database failures are rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
    
    private boolean isTiplocSequenceRespectedInList(String first, String second, List<String> list){
        
        // indexOf gives the first occurrence; when that ordering fails, the loop below still finds
        // a later occurrence of second after first, covering tiplocs visited twice.
        if (list.indexOf(first) < list.indexOf(second))
            return true;

        for (int i = list.indexOf(first) + 1; i < list.size(); i++){
            if (list.get(i).equals(second))
                return true;
        }
        return false;
    }
    
    private void loadLocations(){
        // Loads locations once; an empty database result causes a reload on every call.
        if (mapTiplocLocations == null)
            mapTiplocLocations = new HashMap<>();
        
        if (mapTiplocLocations.isEmpty())
            try {
                List<Location> locList = connector.loadLocations();
                for (Location l : locList)
                    mapTiplocLocations.put(l.tiploc, l);
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
    }
    
    private void loadPassSRTLocations(int idTipoCodiceTiploc){
        if (mapPassSRTLocations == null)
            mapPassSRTLocations = new HashMap<>();

        // Filled once per idTipoCodiceTiploc; a call with another type rebuilds the entries.
        if (mapPassSRTLocations.isEmpty() || passSRTLocationsTipo == null || passSRTLocationsTipo != idTipoCodiceTiploc){
            mapPassSRTLocations.clear();
            passSRTLocationsTipo = idTipoCodiceTiploc;
            for (int p=1; p <= io.getTreni().getPercorso(idTreno).size(); p++){
                String nomeStazione = io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(idTreno).get(p-1).idLocalita).mappaDescrizioni.get(idTipoCodiceTiploc);
                Location l = getLocation(nomeStazione, DisplayNameSource.TIPLOC);
                // Passages with no matching location are stored as null so lookups return null
                // instead of failing.
                mapPassSRTLocations.put(p, l == null ? null : new SRTLocation(l, p));
            }
        }
    }
    
    private SRTLocation getSRTLocation(int pass, int idTipoCodiceTiploc){
        
        loadPassSRTLocations(idTipoCodiceTiploc);
        
        // Passage numbers outside 1 to route size return null.
        if (mapPassSRTLocations != null && mapPassSRTLocations.containsKey(pass))
            return mapPassSRTLocations.get(pass);
                    
        return null;
    }
    
    /**
     * Updates the map of lines that could be used in calculations
     * 
     * @param mapLinee The variable for the map of lines that could be used in calculations
     */
    void updateMapLinee(Map<Integer, DatiLinea> mapLinee) {
        this.mapLinee = mapLinee;
    }
}
