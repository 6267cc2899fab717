/*
 * Records, for each comparable train bundle, which distribution name is assigned to each delay
 * kind and which value each driver-performance parameter has, so that two readings can be compared
 * key by key. Initial and connection delays map a bundle to one name, while dwell times, departure
 * inaccuracy and driver performances hold an inner map per bundle, created on the first add for
 * that bundle. The adders only fill the maps, and the map getters return the maps themselves, so a
 * caller can change this object's state through them. Every lookup depends on
 * ComparableTrainBundle equality, which compares folder and name only.
 */
package com.cymelia.micro.distribuzioni;

import java.util.HashMap;
import java.util.Map;

/**
 * Assegnazioni delle distribuzioni (per nome) ai train bundle di un file di sim setup, lette per
 * essere confrontate con quelle di un altro file. Le assegnazioni per gruppo di stazioni sono
 * indicizzate per nome dello station load factor. Una nuova assegnazione per la stessa chiave
 * sostituisce la precedente.
 */
public class ComparableDistributionAssignments {

  /**
   * Keys from two different files land on the same entry when folder and name match, whatever
   * their ids.
   */
  private final Map<ComparableTrainBundle, String> initialDelayOnPeak = new HashMap<>();
  private final Map<ComparableTrainBundle, String> initialDelayOffPeak = new HashMap<>();
  /**
   * Inner map: station load factor name to distribution name.
   */
  private final Map<ComparableTrainBundle, Map<String, String>> dwellTimeOnPeak = new HashMap<>();
  private final Map<ComparableTrainBundle, Map<String, String>> dwellTimeOffPeak = new HashMap<>();
  private final Map<ComparableTrainBundle, Map<String, String>> departureInaccuracy = new HashMap<>();
  private final Map<ComparableTrainBundle, String> connectionDelayOnPeak = new HashMap<>();
  private final Map<ComparableTrainBundle, String> connectionDelayOffPeak = new HashMap<>();
  /**
   * Inner map: parameter to value. A stored null value can't be told apart from a missing one in
   * getDriverPerformance.
   */
  private final Map<ComparableTrainBundle, Map<DriverPerformanceData, Double>> driverPerformances = new HashMap<>();

  public void addInitialDelayOnPeakAssignment(ComparableTrainBundle bundle, String distribution) {
    initialDelayOnPeak.put(bundle, distribution);
  }

  public void addInitialDelayOffPeakAssignment(ComparableTrainBundle bundle, String distribution) {
    initialDelayOffPeak.put(bundle, distribution);
  }

  /**
   * Example: adding dwell time for bundle B at "X" and then at "Y" leaves B mapped to an inner map
   * holding both X and Y.
   */
  public void addDwellTimeOnPeakAssignment(ComparableTrainBundle bundle, String stationLoadFactor, String distribution) {
    put(dwellTimeOnPeak, bundle, stationLoadFactor, distribution);
  }

  public void addDwellTimeOffPeakAssignment(ComparableTrainBundle bundle, String stationLoadFactor, String distribution) {
    put(dwellTimeOffPeak, bundle, stationLoadFactor, distribution);
  }

  public void addDepartureInaccuracyAssignment(ComparableTrainBundle bundle, String stationLoadFactor, String distribution) {
    put(departureInaccuracy, bundle, stationLoadFactor, distribution);
  }

  public void addConnectionDelayOnPeakAssignment(ComparableTrainBundle bundle, String distribution) {
    connectionDelayOnPeak.put(bundle, distribution);
  }

  public void addConnectionDelayOffPeakAssignment(ComparableTrainBundle bundle, String distribution) {
    connectionDelayOffPeak.put(bundle, distribution);
  }

  /**
   * computeIfAbsent creates the bundle's inner map on its first parameter, so a bundle with no
   * parameters has no entry at all.
   */
  public void addDriverPerformance(ComparableTrainBundle bundle, DriverPerformanceData dpd, Double value) {
    driverPerformances.computeIfAbsent(bundle, b -> new HashMap<>()).put(dpd, value);
  }

  /**
   * Shared by the three per-station kinds, and it works the same way as addDriverPerformance.
   */
  private static void put(Map<ComparableTrainBundle, Map<String, String>> map, ComparableTrainBundle bundle,
      String stationLoadFactor, String distribution) {
    map.computeIfAbsent(bundle, b -> new HashMap<>()).put(stationLoadFactor, distribution);
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<ComparableTrainBundle, String> getInitialDelayOnPeakAssignments() {
    return initialDelayOnPeak;
  }

  public Map<ComparableTrainBundle, String> getInitialDelayOffPeakAssignments() {
    return initialDelayOffPeak;
  }

  /**
   * Null when the bundle has no assignment.
   */
  public String getInitialDelayOnPeakAssignment(ComparableTrainBundle bundle) {
    return initialDelayOnPeak.get(bundle);
  }

  public String getInitialDelayOffPeakAssignment(ComparableTrainBundle bundle) {
    return initialDelayOffPeak.get(bundle);
  }

  public Map<ComparableTrainBundle, Map<String, String>> getDwellTimeOnPeakAssignments() {
    return dwellTimeOnPeak;
  }

  public Map<ComparableTrainBundle, Map<String, String>> getDwellTimeOffPeakAssignments() {
    return dwellTimeOffPeak;
  }

  public Map<ComparableTrainBundle, Map<String, String>> getDepartureInaccuracyAssignments() {
    return departureInaccuracy;
  }

  public Map<ComparableTrainBundle, Map<DriverPerformanceData, Double>> getDriverPerformances() {
    return driverPerformances;
  }

  /**
   * Null when the bundle has no value for that parameter.
   */
  public Double getDriverPerformance(ComparableTrainBundle bundle, DriverPerformanceData dpd) {
    // Two-level lookup: a missing bundle and a missing parameter both give null.
    Map<DriverPerformanceData, Double> m = driverPerformances.get(bundle);
    return m == null ? null : m.get(dpd);
  }

}
