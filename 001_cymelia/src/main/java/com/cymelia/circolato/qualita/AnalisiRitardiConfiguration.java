/*
 * Holds the settings of the delay quality analysis and runs it, with fields bound to XML by JAXB
 * through field access and each list wrapped in its own element. The settings cover three toggles
 * for fixed statistics, a trim threshold, a station type id, threshold statistics, further
 * statistics, two kinds of train lists, scenarios and a set of worksheet names. export gathers the
 * enabled statistics, scenarios and train lists and brackets the run with exportStart and
 * exportDone on each enabled scenario. It feeds every enabled train list into one shared
 * StatisticsSink and hands the collected values to an ExcelExporter built from this configuration.
 * Removing a scenario by position also passes that position to every train list of both kinds.
 */
package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiScenario;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Iperparametri per l'analisi QoS sul ritardo.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalisiRitardiConfiguration implements Serializable {

    /* Statische fisse attive */
    private boolean meanEnabled = true;
    private boolean nonNegativeMeanEnabled = true;
    private boolean stdDevEnabled = true;

    /* Soglia per smoothing (rimozione ritardi estremi) */
    private int trimThreshold = 3600;

    /* Tipo di Stazione per selezione */
    private int idTipoCodice = -1;

    /* Statistiche basate su soglie (come CDF) */
    @XmlElementWrapper
    @XmlAnyElement (lax = true)
    private final List<ThresholdStatistic> thresholdStatistics = new ArrayList<>();

    /* Altre statistiche configurabili */
    @XmlElementWrapper
    @XmlAnyElement (lax = true)
    private final List<AnalisiRitardiStatistic> otherStatistics = new ArrayList<>();
    
    /* Liste dei treni */
    @XmlElementWrapper
    @XmlAnyElement (lax = true)
    private final List<TrainList> trainLists = new ArrayList<>();
    
    /* Liste dei treni con campionamento sulla distribuzione dei TdP */
    @XmlElementWrapper
    @XmlAnyElement (lax = true)
    private final List<RunningTimeTrainList> runningTimeTrainLists = new ArrayList<>();
    
    /* Scenari */
    @XmlElementWrapper
    @XmlAnyElement (lax = true)
    private final List<AnalisiRitardiScenario> scenarios = new ArrayList<>();

    /* Configurazione dei fogli di calcolo Excel */
    @XmlElementWrapper
    @XmlElement (name = "worksheet")
    private final Set<String> worksheets = new HashSet<>(Arrays.asList("Table 1", "Table 2", "Table 3", "List"));

    public boolean isMeanEnabled() {
        return meanEnabled;
    }

    public void setMeanEnabled(boolean meanEnabled) {
        this.meanEnabled = meanEnabled;
    }

    public boolean isNonNegativeMeanEnabled() {
        return nonNegativeMeanEnabled;
    }

    public void setNonNegativeMeanEnabled(boolean nonNegativeMeanEnabled) {
        this.nonNegativeMeanEnabled = nonNegativeMeanEnabled;
    }

    public boolean isStdDevEnabled() {
        return stdDevEnabled;
    }

    public void setStdDevEnabled(boolean stdDevEnabled) {
        this.stdDevEnabled = stdDevEnabled;
    }

    /**
     * A value of zero or less switches trimming off, because export passes null instead; the
     * default 3600 is passed unchanged.
     */
    public int getTrimThreshold() {
        return trimThreshold;
    }

    public void setTrimThreshold(int trimThreshold) {
        this.trimThreshold = trimThreshold;
    }
    
    public int getIdTipoCodice() {
        return idTipoCodice;
    }

    public void setIdTipoCodice(int idTipoCodice) {
        this.idTipoCodice = idTipoCodice;
    }

    /**
     * Returns the live list, unlike getOtherStatistics, so callers may edit it directly; export
     * includes every entry, with no enabled check.
     */
    public List<ThresholdStatistic> getThresholdStatistics() { return thresholdStatistics; } 

    /**
     * Read-only view, so changes have to go through addStatistic and the remove methods.
     */
    public List<AnalisiRitardiStatistic> getOtherStatistics() {
        return Collections.unmodifiableList(otherStatistics);
    }

    public void addStatistic(AnalisiRitardiStatistic s) {
        otherStatistics.add(s);
    }

    /**
     * Removes the first element equal to s, matched by equals, and does nothing when s is absent.
     */
    public void removeStatistic(AnalisiRitardiStatistic s) {
        final int index = otherStatistics.indexOf(s);
        if (index >= 0) {
            otherStatistics.remove(index);
        }
    }

    /**
     * The assert runs only with assertions enabled; otherwise an index out of range makes
     * List.remove throw IndexOutOfBoundsException.
     */
    public void removeStatisticAt(int index) {
        assert index >= 0 && index < otherStatistics.size();
        otherStatistics.remove(index);
    }
    
    /**
     * Live list: edits made through it are seen directly by export and by removeScenarioAt.
     */
    public List<TrainList> getTrainLists() {
        return trainLists;
    }
    
    public void addTrainList(TrainList tl) {
    	trainLists.add(tl);
    }
    
    public void removeTrainList(TrainList s) {
        final int index = trainLists.indexOf(s);
        if (index >= 0) {
            trainLists.remove(index);
        }
    }
    
    public void removeTrainListAt(int index) {
        assert index >= 0 && index < trainLists.size();
        trainLists.remove(index);
    }
    
    public TrainList getTrainListAt(int index) {
    	return trainLists.get(index);
    }
    
    public List<RunningTimeTrainList> getRunningTimeTrainLists() {
        return runningTimeTrainLists;
    }
    
    public void addRunningTimeTrainList(RunningTimeTrainList tl) {
    	runningTimeTrainLists.add(tl);
    }
    
    public void removeRunningTimeTrainList(RunningTimeTrainList s) {
        final int index = runningTimeTrainLists.indexOf(s);
        if (index >= 0) {
        	runningTimeTrainLists.remove(index);
        }
    }
    
    public void removeRunningTimeTrainListAt(int index) {
        assert index >= 0 && index < runningTimeTrainLists.size();
        runningTimeTrainLists.remove(index);
    }
    
    public RunningTimeTrainList getRunningTimeTrainListAt(int index) {
    	return runningTimeTrainLists.get(index);
    }

    /**
     * Read-only view, so removal has to go through removeScenario or removeScenarioAt, which also
     * notify every train list.
     */
    public List<AnalisiRitardiScenario> getScenarios() {
        return Collections.unmodifiableList(scenarios);
    }
    
    public void addScenario(AnalisiRitardiScenario tl) {
    	scenarios.add(tl);
    }
    
    public void removeScenario(AnalisiRitardiScenario s) {
        final int index = scenarios.indexOf(s);
        if (index >= 0) {
            removeScenarioAt(index);
        }
    }
    
    /**
     * After the scenario is dropped, each TrainList and RunningTimeTrainList receives
     * removeScenarioAt with the same index. For example, removing index 1 from scenarios [A,B,C]
     * leaves [A,C] and calls removeScenarioAt(1) on every list, whether enabled or not.
     */
    public void removeScenarioAt(int index) {
        assert index >= 0 && index < scenarios.size();
        scenarios.remove(index);
        for (TrainList trainList : trainLists) {
        	trainList.removeScenarioAt(index);
		}
        for (RunningTimeTrainList runningTimeTrainList : runningTimeTrainLists) {
        	runningTimeTrainList.removeScenarioAt(index);
		}
    }
    
    public AnalisiRitardiScenario getScenarioAt(int index) {
    	return scenarios.get(index);
    }

    /* Execute */

    void export(InterfacciaOrario interfacciaOrario, DatiScenario datiScenario, DBConnector dbConnector, File destination, ErrorSink errorSink) throws IOException {
        final List<AnalisiRitardiStatistic> enabledStatistics = getEnabledStatistics();
        final List<AnalisiRitardiScenario> enabledScenarios = getEnabledScenarios();
        final List<ITrainList> enabledTrainLists = getEnabledTrainsLists();

        for (final AnalisiRitardiStatistic enabledStatistic : enabledStatistics) {
	    	for (StatisticsDescriptor descriptor : enabledStatistic.getDescriptors()) {
        		
        	}
        }

        // Only enabled scenarios are started, and all of them are started before any train list
        // runs.
        for (final AnalisiRitardiScenario enabledScenario : enabledScenarios) {
        	enabledScenario.exportStart();
        }
                
        /* Sink where all statistics (from multiple lists) will be accumulated. */
        final StatisticsSink globalSink = new StatisticsSink();

        // The finally block makes sure exportDone is called on every enabled scenario even when a
        // train list throws; the exception still propagates, so no spreadsheet is written.
        try {
            for (final ITrainList trainList : enabledTrainLists) {
            	// Every list writes into the same globalSink, so results from all lists end up in
            	// one set of values; a threshold of 0 or below is passed as null.
            	trainList.execute(interfacciaOrario, datiScenario, dbConnector, scenarios, enabledStatistics, trimThreshold <= 0 ? null : trimThreshold, idTipoCodice, errorSink, globalSink);
            }
        } finally {
            for (final AnalisiRitardiScenario enabledScenario : enabledScenarios) {
            	enabledScenario.exportDone();
            }
        }

        final List<StatisticsValue> values = globalSink.getValues();

        final AnalisiRitardiExporter exporter = new ExcelExporter(this);
        exporter.export(values, destination);
    }

    /**
     * Enabled TrainList entries come first, then enabled RunningTimeTrainList entries, each group
     * in its own list order.
     */
    private List<ITrainList> getEnabledTrainsLists() {
        final List<ITrainList> enabledTrainLists = new LinkedList<>();

        for (int i = 0; i < trainLists.size(); i++) {
            if (trainLists.get(i).isEnabled()) {
            	enabledTrainLists.add(trainLists.get(i));
            }
        }
        
        for (int i = 0; i < runningTimeTrainLists.size(); i++) {
        	if (runningTimeTrainLists.get(i).isEnabled()) {
        		enabledTrainLists.add(runningTimeTrainLists.get(i));
        	}
        }
        
        return enabledTrainLists;
    }
    
    private List<AnalisiRitardiScenario> getEnabledScenarios() {
        final List<AnalisiRitardiScenario> enabledScenarios = new LinkedList<AnalisiRitardiScenario>();

        for (int i = 0; i < scenarios.size(); i++) {
            if (scenarios.get(i).isEnabled()) {
                enabledScenarios.add(scenarios.get(i));
            }
        }
        
        return enabledScenarios;
    }

    /**
     * The order is fixed: TrainsPerDayStatistic is always first, then every threshold statistic,
     * then the enabled other statistics, then mean, non-negative mean and standard deviation
     * according to their flags. With the default flags and empty lists, this yields four
     * statistics.
     */
    private List<AnalisiRitardiStatistic> getEnabledStatistics() {
        final List<AnalisiRitardiStatistic> enabledStatistics = new ArrayList<>();
        enabledStatistics.add(new TrainsPerDayStatistic());
        enabledStatistics.addAll(thresholdStatistics);
        otherStatistics.stream().filter(AnalisiRitardiStatistic::isEnabled).forEach(enabledStatistics::add);
        if (meanEnabled) {
            enabledStatistics.add(new MeanDelayStatistic());
        }
        if (nonNegativeMeanEnabled) {
            enabledStatistics.add(new NonNegativeMeanDelayStatistic());
        }
        if (stdDevEnabled) {
            enabledStatistics.add(new StdDevDelayStatistic());
        }
        return enabledStatistics;
    }

    public void addWorksheet(String worksheet) {
        worksheets.add(worksheet);
    }

    public void removeWorksheet(String worksheet) {
        worksheets.remove(worksheet);
    }

    /**
     * worksheets is a set preloaded with four names, so adding a name already present or removing
     * one that is absent changes nothing; once every name is removed, isAnyWorksheetEnabled
     * returns false.
     */
    public void setWorksheet(String worksheet, boolean enabled) {
        if (enabled) {
            addWorksheet(worksheet);
        } else {
            removeWorksheet(worksheet);
        }
    }

    public boolean isAnyWorksheetEnabled() {
        return !worksheets.isEmpty();
    }

    public boolean isWorksheetEnabled(String worksheet) {
        return worksheets.contains(worksheet);
    }
}
