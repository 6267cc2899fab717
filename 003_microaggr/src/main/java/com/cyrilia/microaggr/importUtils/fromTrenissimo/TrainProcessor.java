/*
 * Turns one parsed train into a Train model: each imported route becomes a RouteInstance and each
 * of its occupations a TdsInstance, with TDS and route objects looked up by id in the
 * infrastructure maps. For every occupation, buildTrain works out the releasing rule, the timing
 * points, the TDSs it clears and the routes it reserves. All of these are times counted from the
 * occupation's occupy time, with earlier stop times taken out. A map from route index to the
 * TdsInstance that holds that route's reservation is shared across the loop, so a later occupation
 * can take a reservation over. getTrain then runs two checks over the flattened TdsInstance list
 * and throws TrenissimoParserException when one fails.
 */
package com.cyrilia.microaggr.importUtils.fromTrenissimo;

import com.cyrilia.microaggr.importUtils.fromTrenissimo.TrainParser.ImportedOccupation;
import com.cyrilia.microaggr.importUtils.fromTrenissimo.TrainParser.ImportedRoute;
import com.cyrilia.microaggr.importUtils.fromTrenissimo.TrainParser.ImportedTimetableEntry;
import com.cyrilia.microaggr.model.LocationTiming;
import com.cyrilia.microaggr.model.MAInfrastructure;
import com.cyrilia.microaggr.model.MicroAggrModelException;
import com.cyrilia.microaggr.model.Route;
import com.cyrilia.microaggr.model.RouteInstance;
import com.cyrilia.microaggr.model.RouteInstance.TdsInstance;
import com.cyrilia.microaggr.model.RouteInstance.TimingPointInstance;
import com.cyrilia.microaggr.model.Tds;
import com.cyrilia.microaggr.model.TdsReleasing;
import com.cyrilia.microaggr.model.Train;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * It builds a {@link Train} from a {@link TrainParser} (that parses the
 * train's file) and the {@link MAInfrastructure}.
 */
class TrainProcessor {

    private final String trainId;
    private final List<ImportedRoute> importedRoutes;
    /**
     * Flat list of occupations. buildTrain takes the base time from its first element and finds
     * each occupation in it by indexOf, so it can scan the entries before it for clearings.
     */
    private final List<ImportedOccupation> tdsOccupations;
    private final List<ImportedOccupation> overlaps;
    private final MAInfrastructure infra;

    private TrainProcessor(
            String trainId, List<ImportedRoute> importedRoutes, List<ImportedOccupation> tdsOccupations,
            List<ImportedOccupation> overlaps, MAInfrastructure infra) {
        this.trainId = trainId;
        this.importedRoutes = importedRoutes;
        this.tdsOccupations = tdsOccupations;
        this.overlaps = overlaps;
        this.infra = infra;
    }
    
    static TrainProcessor fromTrainParser(TrainParser trainParser, MAInfrastructure infra) {
        return new TrainProcessor(
                trainParser.getTrainId(), trainParser.getImportedRoutes(), trainParser.getTdsOccupations(),
                trainParser.getOverlaps(), infra);
    }
    
    /**
     * Builds first, then runs the two checks, which read the built instances' clearing and
     * reserving maps; a failed check throws and no Train is returned.
     */
    Train getTrain() throws TrenissimoParserException, MicroAggrModelException {
        Train train = buildTrain();
        checkTdsClearance(train);
        checkRouteReservation(train);
        return train;
    }

    private Train buildTrain() throws TrenissimoParserException, MicroAggrModelException {
        List<RouteInstance> routeInstances = new ArrayList<>();
        // The train's base time is the first occupation's occupy time; an empty occupation list
        // makes get(0) throw before anything is built.
        int baseTime = tdsOccupations.get(0).getOccupyTime();
        // Map routeIndex -> tds instance of reservation start
        Map<Integer, RouteInstance.TdsInstance> alreadyReservedRouteIndexes = new HashMap<>();
        // alreadyReservedRouteIndexes lives outside this loop because a route's reservation can be
        // set while an earlier route is processed, and then moved or kept when the route's own
        // occupations are reached.
        for (int iImpRoute = 0; iImpRoute < importedRoutes.size(); iImpRoute++) {
            // iterate over imported routes:
            ImportedRoute importedRoute = importedRoutes.get(iImpRoute);
            Route route = infra.getRoutes().get(importedRoute.getRouteUniqueId());
            RouteInstance routeInstance = new RouteInstance();
            routeInstance.setRoute(route);
            List<TdsInstance> tdsInstances = new ArrayList<>();
            for (ImportedOccupation importedOccupation : importedRoute.getOccupations()) {
                // iterate over the imported occupations:
                RouteInstance.TdsInstance tdsi = routeInstance.createTdsInstance();
                // The TDS comes from the infrastructure map by the occupation's TDS id; with the
                // usual Map behaviour an unknown id leaves it null here.
                tdsi.setTds(infra.getTdss().get(importedOccupation.getTdsId()));
                // search for the last occupation with the same unlock time
                ImportedOccupation ref4rel = importedOccupation;
                // Follows the next-occupation chain while the unlock time equals this
                // occupation's. For example, with A (unlock 50), then B (unlock 50), then C
                // (unlock 60), starting at A stops at B, and starting at C stays at C.
                while (ref4rel.hasNextOccupation() &&
                        ref4rel.getNextOccupation().getUnlockTime() == importedOccupation.getUnlockTime()) {
                    ref4rel = ref4rel.getNextOccupation();
                }
                // If no successor shared the unlock time, the TDS is released after its own
                // clearing; otherwise it is released together with the last TDS of the run. The
                // delay is that TDS's unlock time minus its free time, so free 45 and unlock 50
                // give 5.
                TdsReleasing releasing = ref4rel.equals(importedOccupation) ? 
                        TdsReleasing.afterClearing(
                                infra.getTdss().get(ref4rel.getTdsId()), 
                                ref4rel.getUnlockTime() - ref4rel.getFreeTime()) :
                        TdsReleasing.withFollowingTds(
                                infra.getTdss().get(ref4rel.getTdsId()),
                                ref4rel.getUnlockTime() - ref4rel.getFreeTime());
                tdsi.setReleasing(releasing);
                tdsi.setRunTime(importedOccupation.getRunTime());
                
                // imported timetable entries --> RouteInstance.TimingPointInstance
                List<TimingPointInstance> timingPoints = new ArrayList<>();
                // sum of stop times in the previous timing points
                int sumStopTime = 0;
                for (ImportedTimetableEntry ttEntry : importedOccupation.getTimetableEntries()) {
                    // Entries without an arrival time use their departure time as the reference.
                    int refArrTime = Objects.nonNull(ttEntry.getArrivalTime()) ? 
                            ttEntry.getArrivalTime() : ttEntry.getDepartureTime();
                    // The run time leaves out this occupation's earlier stops. With occupy 100, a
                    // first entry arriving at 130 with stop 20 and a second arriving at 180, the
                    // results are 30 and 180 - 100 - 20 = 60; ModelTdsMovement adds the stops back
                    // to rebuild arrival times.
                    int runTimeToTimingPoint = refArrTime - importedOccupation.getOccupyTime() - sumStopTime;
                    TimingPointInstance tpi = routeInstance.new TimingPointInstance();
                    tpi.setRunTimeToTimingPoint(runTimeToTimingPoint);
                    tpi.setLocationId(ttEntry.getStationId());
                    tpi.setTrackId(ttEntry.getTrackId());
                    // Added after the point is built, so a stop counts only for later points;
                    // every entry's stop time is added, whether it is a stop or a pass.
                    sumStopTime += ttEntry.getStopTime();
                    timingPoints.add(tpi);
                    LocationTiming locTiming;
                    // Only stops get a stop time; calling setStopTime on a pass would throw
                    // MicroAggrModelException.
                    if (ttEntry.isStop()) {
                        locTiming = LocationTiming.stop();
                        locTiming.setStopTime(ttEntry.getStopTime());
                    } else {
                        locTiming = LocationTiming.pass();
                    }
                    tpi.setLocationTiming(locTiming);
                }
                tdsi.setTimingPoints(timingPoints);
                
                // tdss (this one and the preceding ones) cleared within this occupation
                Map<Tds, Integer> clearingTdss = new HashMap<>();
                // Scans backwards from this occupation's own position, including the occupation
                // itself; if indexOf finds nothing it returns -1 and no clearing is recorded.
                int i = tdsOccupations.indexOf(importedOccupation);
                while (i >= 0) {
                    ImportedOccupation clearedOcc = tdsOccupations.get(i--);
                    // The first occupation freed before this one starts ends the scan, so the
                    // entries before it are never checked.
                    if (clearedOcc.getFreeTime() < importedOccupation.getOccupyTime()) {
                        break;
                    }
                    // Occupations freed inside [occupy, head-out] are cleared here; those freed
                    // after head-out are skipped, but the scan goes on. For example, occupy 100,
                    // head-out 200, free 150 and one entry at 130 with stop 20 give 150 - 100 - 20
                    // = 30.
                    if (importedOccupation.getOccupyTime() <= clearedOcc.getFreeTime() 
                            && clearedOcc.getFreeTime() <= importedOccupation.getHeadOutTime()) {
                        // clearing in this occupation!
                        // clearance time = free time of cleared occ - occupation start
                        int clearanceTime = clearedOcc.getFreeTime() - importedOccupation.getOccupyTime();
                        // subtract the stop time of earlier stops
                        for (ImportedTimetableEntry ttEntry : importedOccupation.getTimetableEntries()) {
                            if (ttEntry.getDepartureThenArrival() <= clearedOcc.getFreeTime()) {
                                clearanceTime -= ttEntry.getStopTime();
                            }
                        }
                        // Because the scan runs backwards, an earlier-listed occupation of the
                        // same TDS overwrites the value already in the map.
                        clearingTdss.put(infra.getTdss().get(clearedOcc.getTdsId()), clearanceTime);
                    }
                }
                tdsi.setClearingTdss(clearingTdss);
                
                // reserving routes from this occupation
                Map<Route, Integer> reservingRoutes = new HashMap<>();
                // jRoute starts from iImpRoute
                for (int jRoute = iImpRoute; jRoute < importedRoutes.size(); jRoute++) {
                    ImportedRoute reservedRoute = importedRoutes.get(jRoute);
                    int lockTime = reservedRoute.getLockTime();
                    // Stops at the first route locked after this occupation's head-out time, so
                    // routes beyond it are not examined.
                    if (lockTime > importedOccupation.getHeadOutTime()) {
                        // reserved route is too much in the future -> stop looking for reservations
                        break;
                    }
                    if (importedOccupation.getOccupyTime() <= lockTime && 
                            lockTime <= importedOccupation.getHeadOutTime()) {
                        /*
                         * lock time of the future route inside this occupation:
                         * there is route reservation!
                         */
                        int resTime = lockTime - importedOccupation.getOccupyTime();
                        // subtract the stop time of earlier stops
                        for (ImportedTimetableEntry ttEntry : importedOccupation.getTimetableEntries()) {
                            // Stops completed by the lock time are subtracted in full; a stop in
                            // progress counts only for its part before the lock. For example, with
                            // occupy 100, a stop from 120 to 150 with stop time 30 and lock 140,
                            // when the first test fails for that entry the result is 40 - (30 -
                            // (150 - 140)) = 20, the run time to the stop.
                            if (ttEntry.getDepartureThenArrival() <= lockTime) {
                                resTime -= ttEntry.getStopTime();
                            } else if (Objects.nonNull(ttEntry.getArrivalTime())
                                    && ttEntry.getArrivalTime() <= lockTime && lockTime <= ttEntry.getDepartureTime()) {
                                resTime -= ttEntry.getStopTime() - 
                                        (ttEntry.getDepartureTime() - lockTime);
                            }
                        }
                        // A negative value means more stop time was subtracted than time had
                        // passed, and the import fails.
                        if (resTime < 0) {
                            throw new TrenissimoParserException("Train " + trainId 
                                    + ": negative reservation time!");
                        }
                        Route theReservedRoute = infra.getRoutes().get(reservedRoute.getRouteUniqueId());
                        // For the route now being processed, this occupation gets the reservation
                        // only if no earlier one took it. For a later route, an earlier holder
                        // loses its entry and this occupation takes over. So the latest occupation
                        // whose window contains the lock time keeps the reservation, until the
                        // route's own occupations are reached.
                        if (jRoute == iImpRoute) {
                            if (!alreadyReservedRouteIndexes.containsKey(jRoute)) {
                                reservingRoutes.put(theReservedRoute, resTime);
                                alreadyReservedRouteIndexes.put(jRoute, tdsi);
                            }
                        } else {
                            // remove previous reservation
                            if (alreadyReservedRouteIndexes.containsKey(jRoute)) {
                                alreadyReservedRouteIndexes.get(jRoute).getReservingRoutes().remove(theReservedRoute);
                            }
                            reservingRoutes.put(theReservedRoute, resTime);
                            alreadyReservedRouteIndexes.put(jRoute, tdsi);
                        }
                    }
                }
                tdsi.setReservingRoutes(reservingRoutes);
                
                tdsInstances.add(tdsi);
            }
            routeInstance.setTdsInstances(tdsInstances);
            routeInstances.add(routeInstance);
        }

        Train train = new Train(trainId, routeInstances);
        train.setBaseTime(baseTime);

        return train;
    }
    
    /**
     * Each TdsInstance, in flattened order, must have its TDS in the clearing map of itself or a
     * later instance. The first such instance whose slot is not already taken for the same TDS is
     * used; if none is found, the import fails.
     */
    private void checkTdsClearance(Train train) throws TrenissimoParserException {
        Map<Integer, Set<Tds>> usedIndexes = new HashMap<>();
        List<TdsInstance> tdsList = train.getTdsInstancesAsList();
        for (int iTds = 0; iTds < tdsList.size(); iTds++) {
            boolean clearingFound = false;
            for (int jTds = iTds; jTds < tdsList.size(); jTds++) {
                if (tdsList.get(jTds).getClearingTdss().containsKey(tdsList.get(iTds).getTds()) &&
                        !usedIndexes.getOrDefault(jTds, Collections.EMPTY_SET)
                                .contains(tdsList.get(iTds).getTds())) {
                    clearingFound = true;
                    // Replaces whatever was recorded for jTds with just this TDS, so only the last
                    // TDS matched at an index blocks reuse.
                    usedIndexes.put(jTds, new HashSet<>(Arrays.asList(tdsList.get(iTds).getTds())));
                    break;
                }
            }
            if (!clearingFound) {
                RouteInstance.TdsInstance tdsi = tdsList.get(iTds);
                throw new TrenissimoParserException("Train " + trainId + ": no tds clearing tds " 
                        + tdsi + " (" + iTds + ")");
            }
        }
    }
    
    /**
     * Each RouteInstance, in order, needs a TdsInstance that reserves its route. iTds keeps its
     * position between routes and does not advance after a match, so each route's reserving
     * instance must lie at or after the previous route's, and two routes may share one.
     */
    private void checkRouteReservation(Train train) throws TrenissimoParserException {
        List<TdsInstance> tdsList = train.getTdsInstancesAsList();
        Map<Integer, Set<Route>> usedIndexes = new HashMap<>();
        int iTds = 0, riIndex = 0;
        for (RouteInstance ri : train.getRouteInstances()) {
            boolean resFound = false;
            for ( ; iTds < tdsList.size(); iTds++) {
                if (tdsList.get(iTds).getReservingRoutes().containsKey(ri.getRoute()) &&
                        !usedIndexes.getOrDefault(iTds, Collections.EMPTY_SET).contains(ri.getRoute())) {
                    resFound = true;
                    break;
                }
            }
            if (!resFound) {
                throw new TrenissimoParserException("Train " + trainId + ": no tds reserving route " 
                        + ri.getRoute().getRouteId() + " (" + riIndex + ")");
            }
            riIndex++;
        }
    }
}
