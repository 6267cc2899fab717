/*
 * Holds one train-set definition taken from an R line: a date range, a from station and a to
 * station, a reference train, a window duration and the selected categories. Every field has a
 * setter, so the values can be changed after parsing. slice walks the range one day at a time and,
 * for each date the caller's predicate accepts, hands this set, the date, the duration, both
 * stations and the caller's callback to the reference train's own slice. Per-date work therefore
 * lives in TrenoPianificato, while this class decides only which days are visited.
 */
package com.cymelia.circolato.analisiNonPianificato;

import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collection;
import java.util.function.Predicate;

public class ReportInputTrainSet {

  private String itemName;
  private LocalDate startDate;
  private LocalDate endDate;
  private DatiLocalita fromStation;
  private DatiLocalita toStation;
  private TrenoPianificato referenceTrain;
  private Duration duration;
  /**
   * The constructor wraps the categories in a CategorieSelezionate, while the setter replaces that
   * wrapper directly.
   */
  private CategorieSelezionate categories;

  public ReportInputTrainSet(String itemName, LocalDate startDate, LocalDate endDate,
      DatiLocalita fromStation, DatiLocalita toStation,
      TrenoPianificato referenceTrain, Duration duration,
      Collection<IDatiCategoriaTreno> categories) {
    this.itemName = itemName;
    this.startDate = startDate;
    this.endDate = endDate;
    this.fromStation = fromStation;
    this.toStation = toStation;
    this.referenceTrain = referenceTrain;
    this.duration = duration;
    this.categories = new CategorieSelezionate(categories);
  }

  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public LocalDate getStartDate() {
    return startDate;
  }

  public void setStartDate(LocalDate startDate) {
    this.startDate = startDate;
  }

  public LocalDate getEndDate() {
    return endDate;
  }

  public void setEndDate(LocalDate endDate) {
    this.endDate = endDate;
  }

  public DatiLocalita getFromStation() {
    return fromStation;
  }

  public void setFromStation(DatiLocalita fromStation) {
    this.fromStation = fromStation;
  }

  public DatiLocalita getToStation() {
    return toStation;
  }

  public void setToStation(DatiLocalita toStation) {
    this.toStation = toStation;
  }

  public TrenoPianificato getReferenceTrain() {
    return referenceTrain;
  }

  public void setReferenceTrain(TrenoPianificato referenceTrain) {
    this.referenceTrain = referenceTrain;
  }

  public Duration getDuration() {
    return duration;
  }

  public void setDuration(Duration duration) {
    this.duration = duration;
  }

  public CategorieSelezionate getCategories() {
    return categories;
  }

  public void setCategories(CategorieSelezionate categories) {
    this.categories = categories;
  }

  /**
   * Both ends of the range are included: an endDate two days after startDate tests three dates. If
   * startDate is after endDate, no date is tested.
   */
  public void slice(SliceCallback callback, Predicate<LocalDate> datePredicate) {
    for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
      if (datePredicate.test(date)) {
        // Every accepted date reuses the same duration, stations and callback; only the date
        // changes between calls.
        referenceTrain.slice(this, date, duration, fromStation, toStation, callback);
      }
    }
  }

  @Override
  public String toString() {
    return "{"
        + "itemName=" + itemName
        + ", startDate=" + startDate
        + ", endDate=" + endDate
        + ", fromStation=" + fromStation
        + ", toStation=" + toStation
        + ", referenceTrain=" + referenceTrain
        + ", duration=" + duration
        + ", categories=" + categories
        + '}';
  }
}
