/*
 * Collects the inputs of an unplanned-traffic report: selected weekdays, dates forced in or out,
 * train sets, measures and statistics, and fires a property-change event from each add method.
 * slice hands every train set one date filter built from the weekday and date sets, and
 * getSlicesCount counts the callbacks that walk produces. The merged date exceptions are cached,
 * and only addIncludedDate and addExcludedDate clear that cache. Changes made directly through the
 * returned sets are therefore not seen by the cache or by listeners.
 */
package com.cymelia.circolato.analisiNonPianificato;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class ReportInputModel {
    /**
     * EnumSet iterates in DayOfWeek order, Monday to Sunday, so getDaysOfWeekList and the weekday
     * list model show that order.
     */
    private final Set<DayOfWeek> daysOfWeek = EnumSet.noneOf(DayOfWeek.class);
    /**
     * TreeSets keep dates ascending and ignore duplicates. A date may sit in both sets, and the
     * date filter then treats it as excluded.
     */
    private final Set<LocalDate> excludedDates = new TreeSet<>();
    private final Set<LocalDate> includedDates = new TreeSet<>();
    private final List<ReportInputTrainSet> trainSets = new ArrayList<>();

    private final List<ReportMeasure> measures = new ArrayList<>();
    private final List<ReportStatistic> statistics = new ArrayList<>();

    public static final String PROP_TRAIN_SETS = "trainSets";
    public static final String PROP_EMPTY = "empty"; // not sent by this class
    public static final String PROP_DAYS_OF_WEEK = "daysOfWeek";
    public static final String PROP_EXCLUDED_DATES = "excludedDates";
    public static final String PROP_INCLUDED_DATES = "includedDates";
    public static final String PROP_DATE_EXCEPTIONS = "dateExceptions";
    public static final String PROP_MEASURES = "measures";
    public static final String PROP_STATISTICS = "statistics";

    public void addDayOfWeek(DayOfWeek dayOfWeek) {
        daysOfWeek.add(dayOfWeek);
        // Old and new values are both null, so PropertyChangeSupport fires every time, even when a
        // duplicate left the set unchanged. Listeners must re-read the model.
        propertyChangeSupport.firePropertyChange(PROP_DAYS_OF_WEEK, null, null);
    }

    public void addExcludedDate(LocalDate excludedDate) {
        excludedDates.add(excludedDate);
        // Both caches are cleared before the events fire, so a listener that calls
        // getDateExceptions or getDateExceptionsList during the event gets the new date.
        cachedDatesList = null;
        cachedDates = null;
        propertyChangeSupport.firePropertyChange(PROP_DATE_EXCEPTIONS, null, null);
        propertyChangeSupport.firePropertyChange(PROP_EXCLUDED_DATES, null, null);
    }

    public void addIncludedDate(LocalDate includedDate) {
        includedDates.add(includedDate);
        cachedDatesList = null;
        cachedDates = null;
        propertyChangeSupport.firePropertyChange(PROP_DATE_EXCEPTIONS, null, null);
        propertyChangeSupport.firePropertyChange(PROP_INCLUDED_DATES, null, null);
    }

    public void addTrainSet(ReportInputTrainSet trainSet) {
        trainSets.add(trainSet);
        propertyChangeSupport.firePropertyChange(PROP_TRAIN_SETS, null, null);
    }

    public int getSlicesCount() {
        AtomicInteger counter = new AtomicInteger();
        // Counting runs a full slice walk and returns how many callbacks the train sets made.
        this.slice((trainSet, originTimeBand, destinationTimeBand, date) -> counter.incrementAndGet());
        return counter.get();
    }

    public void slice(SliceCallback callback) {
        // One filter serves every train set. It reads the date sets when called, not when built.
        Predicate<LocalDate> datePredicate = getDatePredicate();
        for (ReportInputTrainSet trainSet : trainSets) {
            trainSet.slice(callback, datePredicate);
        }
    }

    /**
     * Exclusion wins over inclusion, and inclusion wins over weekdays: with MONDAY selected, an
     * excluded Monday is rejected, while an included Sunday is accepted even though SUNDAY is not
     * selected.
     */
    private Predicate<LocalDate> getDatePredicate() {
        return date -> {
            if (excludedDates.contains(date)) {
                return false;
            }
            if (includedDates.contains(date)) {
                return true;
            }
            return daysOfWeek.contains(date.getDayOfWeek());
        };
    }

    public Set<DayOfWeek> getDaysOfWeek() {
        return daysOfWeek;
    }

    public List<DayOfWeek> getDaysOfWeekList() {
        return new ArrayList<>(daysOfWeek);
    }

    public Set<LocalDate> getExcludedDates() {
        return excludedDates;
    }

    public Set<LocalDate> getIncludedDates() {
        return includedDates;
    }

    public List<LocalDate> getIncludedDatesList() {
        return new ArrayList<>(includedDates);
    }

    public List<LocalDate> getExcludedDatesList() {
        return new ArrayList<>(excludedDates);
    }

    private transient Set<LocalDateInclusion> cachedDates;
    /**
     * Built lazily from both date sets and kept until a date add clears it. The TreeSet orders
     * entries by LocalDateInclusion's own ordering.
     */
    public Set<LocalDateInclusion> getDateExceptions() {
        if (cachedDates == null) {
            Set<LocalDateInclusion> localDateInclusions = new TreeSet<>();
            for (LocalDate includedDate : includedDates) {
                localDateInclusions.add(new LocalDateInclusion(includedDate, LocalDateInclusion.Inclusion.INCLUDE));
            }
            for (LocalDate excludedDate : excludedDates) {
                localDateInclusions.add(new LocalDateInclusion(excludedDate, LocalDateInclusion.Inclusion.EXCLUDE));
            }
            cachedDates = localDateInclusions;
        }
        return cachedDates;
    }

    private transient List<LocalDateInclusion> cachedDatesList;
    /**
     * Indexed copy of the cached set, rebuilt only after a date add, so repeated getElementAt
     * calls from the list model reuse it.
     */
    public List<LocalDateInclusion> getDateExceptionsList() {
        if (cachedDatesList == null) {
            cachedDatesList = new ArrayList<>(getDateExceptions());
        }
        return cachedDatesList;
    }

    public List<ReportInputTrainSet> getTrainSets() {
        return trainSets;
    }

    public void addMeasure(ReportMeasure reportMeasure) {
        measures.add(reportMeasure);
        propertyChangeSupport.firePropertyChange(PROP_MEASURES, null, null);
    }

    public List<ReportMeasure> getMeasures() {
        return measures;
    }

    public void addStatistic(ReportStatistic reportStatistic) {
        statistics.add(reportStatistic);
        propertyChangeSupport.firePropertyChange(PROP_STATISTICS, null, null);
    }

    public List<ReportStatistic> getStatistics() {
        return statistics;
    }

    /**
     * Transient, so it is not carried along when the object is written out and read back.
     */
    private transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Replaces the transient support, which is not restored when the object is read back. The new
     * support has no listeners, so views must register again.
     */
    public Object readResolve() {
        propertyChangeSupport = new PropertyChangeSupport(this);
        return this;
    }
}
