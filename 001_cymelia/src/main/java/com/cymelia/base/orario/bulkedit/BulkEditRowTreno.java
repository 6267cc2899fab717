/*
 * Holds one row of a bulk train-timetable edit. For one position it keeps a stop-type value and
 * eleven integer values, and each one pairs a pending edit with a summary of the values already
 * present across the selected trains. The constructor creates every value empty and then calls
 * updateExistingData. That method scans BulkDatiPercorsoLocalita records, feeds each field into
 * its own fresh range and hands the ranges to the values. Setters change only the pending edit and
 * do nothing on arrival rows. hasEdits reports whether any value has left its unchanged state, and
 * rows sort by position.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

class BulkEditRowTreno implements Comparable<BulkEditRowTreno> {

  /**
   * Sort key used by compareTo; fixed at construction.
   */
  private final int posizione;
  /**
   * IDs of the trains whose record at this row is interpolated. The set is rebuilt on each
   * non-null updateExistingData call and returned directly by getInterpolatedTrains, so callers
   * see later rebuilds.
   */
  private final Set<IDTreno> interpolatedTrains;

  private final BulkEditStopTypeValue stopType;
  private final BulkEditIntValue stopTime;
  private final BulkEditIntValue minST;
  private final BulkEditIntValue recST;
  private final BulkEditIntValue suppST;
  private final BulkEditIntValue rt;
  private final BulkEditIntValue mrt;
  private final BulkEditIntValue rm;
  private final BulkEditIntValue sm;
  private final BulkEditIntValue pm;
  private final BulkEditIntValue velocitaImpostazione;
  private final BulkEditIntValue velocitaMassima;

  /**
   * When true, every setter, setStopType included, ignores its input, so an arrival row keeps only
   * the existing data loaded by updateExistingData.
   */
  private final boolean isArrival;

  BulkEditRowTreno(ResourceBundle testi, int posizione, Collection<BulkDatiPercorsoLocalita> dplColl, boolean isArrival) {
    this.posizione = posizione;

    interpolatedTrains = new HashSet<>();

    stopType = new BulkEditStopTypeValue(testi);
    stopTime = new BulkEditIntValue();
    minST = new BulkEditIntValue();
    recST = new BulkEditIntValue();
    suppST = new BulkEditIntValue();
    rt = new BulkEditIntValue();
    mrt = new BulkEditIntValue();
    rm = new BulkEditIntValue();
    sm = new BulkEditIntValue();
    pm = new BulkEditIntValue();
    velocitaImpostazione = new BulkEditIntValue();
    velocitaMassima = new BulkEditIntValue();
    this.isArrival = isArrival;

    // Runs last so that every value object exists before existing data is pushed into it; a null
    // collection leaves all values in their empty initial state.
    updateExistingData(dplColl);
  }

  final void updateExistingData(Collection<BulkDatiPercorsoLocalita> dplColl) {
    // Null keeps the previous interpolated set and existing data untouched, whereas an empty
    // collection clears the set and gives every value an empty range.
    if (dplColl == null) {
      return;
    }

    interpolatedTrains.clear();

    // New ranges are built on each call, so data from an earlier call never mixes with this one.
    ExistingStopTypeTrainDataRange stopTypeRange = new ExistingStopTypeTrainDataRange();
    ExistingIntegerTrainDataRange stopTimeRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange minSTRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange recSTRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange suppSTRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange rtRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange mrtRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange rmRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange smRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange pmRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange velocitaImpostazioneRange = new ExistingIntegerTrainDataRange();
    ExistingIntegerTrainDataRange velocitaMassimaRange = new ExistingIntegerTrainDataRange();

    // One pass fills all twelve ranges together: for two records whose stop times are 2 and 3,
    // stopTimeRange receives both values, and the same happens for every other field.
    for (BulkDatiPercorsoLocalita b : dplColl) {
      if (b.isInterpolated()) {
        interpolatedTrains.add(b.getIDTreno());
      }

      stopTypeRange.addStopType(b.getTipoPassaggio());

      stopTimeRange.addValue(b.getStopTime());
      minSTRange.addValue(b.getMinStopTime());
      recSTRange.addValue(b.getRecStopTime());
      suppSTRange.addValue(b.getSuppStopTime());

      rtRange.addValue(b.getRunningTime());
      mrtRange.addValue(b.getMinRunningTime());
      rmRange.addValue(b.getRunningMargin());
      smRange.addValue(b.getSupplementaryMargin());
      pmRange.addValue(b.getPerformanceMargin());
      velocitaImpostazioneRange.addValue(b.getVelocitaImpostazione());
      velocitaMassimaRange.addValue(b.getVelocitaMassima());
    }

    // Each value receives its range only here, after the loop has seen every record.
    stopType.setExistingData(stopTypeRange);
    stopTime.setExistingData(stopTimeRange);
    minST.setExistingData(minSTRange);
    recST.setExistingData(recSTRange);
    suppST.setExistingData(suppSTRange);
    rt.setExistingData(rtRange);
    mrt.setExistingData(mrtRange);
    rm.setExistingData(rmRange);
    sm.setExistingData(smRange);
    pm.setExistingData(pmRange);
    velocitaImpostazione.setExistingData(velocitaImpostazioneRange);
    velocitaMassima.setExistingData(velocitaMassimaRange);
  }

  /**
   * Returns the internal set itself, not a copy.
   */
  Set<IDTreno> getInterpolatedTrains() {
    return interpolatedTrains;
  }

  BulkEditStopTypeValue getStopType() {
    return stopType;
  }

  /**
   * On a non-arrival row this copies the chosen type and its unchanged flag, then resets stop
   * time. It becomes "0" when the new type reports isFermata(), otherwise "x", which also covers
   * the unchanged placeholder whose value is null. Any stop time typed earlier is overwritten.
   */
  void setStopType(BulkEditStopTypeValue value) throws IllegalArgumentException {
    if (!isArrival) {
      stopType.setValue(value);
      if (value.getValue() != null && value.getValue().isFermata()) {
        stopTime.setStringValue("0");
      } else {
        stopTime.setStringValue("x");
      }
    }
  }

  int getPosizione() {
    return posizione;
  }

  /**
   * Like the other integer setters, this passes the text on only for non-arrival rows; parsing,
   * validation and any IllegalArgumentException come from BulkEditIntValue.
   */
  void setStopTime(String text) throws IllegalArgumentException {
    if (!isArrival) {
      stopTime.setStringValue(text);
    }
  }

  BulkEditIntValue getStopTime() {
    return stopTime;
  }

  void setMinST(String text) throws IllegalArgumentException {
    if (!isArrival) {
      minST.setStringValue(text);
    }
  }

  BulkEditIntValue getMinST() {
    return minST;
  }

  void setRecST(String text) throws IllegalArgumentException {
    if (!isArrival) {
      recST.setStringValue(text);
    }
  }

  BulkEditIntValue getRecST() {
    return recST;
  }

  void setSuppST(String text) throws IllegalArgumentException {
    if (!isArrival) {
      suppST.setStringValue(text);
    }
  }

  BulkEditIntValue getSuppST() {
    return suppST;
  }

  void setRT(String text) throws IllegalArgumentException {
    if (!isArrival) {
      rt.setStringValue(text);
    }
  }

  BulkEditIntValue getRT() {
    return rt;
  }

  void setMRT(String text) throws IllegalArgumentException {
    if (!isArrival) {
      mrt.setStringValue(text);
    }
  }

  BulkEditIntValue getMRT() {
    return mrt;
  }

  void setRM(String text) throws IllegalArgumentException {
    if (!isArrival) {
      rm.setStringValue(text);
    }
  }

  BulkEditIntValue getRM() {
    return rm;
  }

  void setSM(String text) throws IllegalArgumentException {
    if (!isArrival) {
      sm.setStringValue(text);
    }
  }

  BulkEditIntValue getSM() {
    return sm;
  }

  void setPM(String text) throws IllegalArgumentException {
    if (!isArrival) {
      pm.setStringValue(text);
    }
  }

  BulkEditIntValue getPM() {
    return pm;
  }

  void setVelocitaImpostazione(String text) throws IllegalArgumentException {
    if (!isArrival) {
      velocitaImpostazione.setStringValue(text);
    }
  }

  BulkEditIntValue getVelocitaImpostazione() {
    return velocitaImpostazione;
  }

  void setVelocitaMassima(String text) throws IllegalArgumentException {
    if (!isArrival) {
      velocitaMassima.setStringValue(text);
    }
  }

  BulkEditIntValue getVelocitaMassima() {
    return velocitaMassima;
  }

  /**
   * True as soon as one of the twelve values is no longer in its unchanged state; the checks
   * short-circuit in the order shown.
   */
  boolean hasEdits() {
    return !stopType.isUnchanged()
        || !stopTime.isUnchanged()
        || !minST.isUnchanged()
        || !recST.isUnchanged()
        || !suppST.isUnchanged()
        || !rt.isUnchanged()
        || !mrt.isUnchanged()
        || !rm.isUnchanged()
        || !sm.isUnchanged()
        || !pm.isUnchanged()
        || !velocitaImpostazione.isUnchanged()
        || !velocitaMassima.isUnchanged();
  }

  @Override
  public int compareTo(BulkEditRowTreno o) {
    // Ascending by position: a row at 3 compared with one at 5 gives -2, so it sorts first.
    return posizione - o.posizione;
  }
}
