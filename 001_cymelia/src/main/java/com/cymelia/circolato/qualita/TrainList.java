/*
 * Holds a named list of stations and, for each scenario, a list of train numbers, and runs the
 * enabled statistics on them. For each station, enabled scenario and selected event, execute
 * merges the delay distributions of every listed train into one map. It trims that map and passes
 * it to each statistic through a sink labelled "station [event]". If the list is detailed, it also
 * sends statistics for each train on its own. Station text may carry a "#N" suffix that selects
 * the Nth occurrence of that station.
 */
package com.cymelia.circolato.qualita;

import com.google.common.base.Strings;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiScenario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TrainList implements ITrainList {
    /**
     * Splits on any run of commas and newlines, together with the whitespace around it, so "A, B\n
     * C" yields A, B and C.
     */
    private static final String SPLIT_REGEX = "\\s*([\n,]+\\s+)*[\n,]+\\s*";
    /**
     * Matches "name#digits": group 1 is the station name and group 2 is the occurrence number.
     */
    private static final Pattern PATTERN_LOCALITA_OCCORRENZA = Pattern.compile("(^.+)#([0-9]+)$");

    private String name;
    private String stationName;
    private SelectedEvents selectedEvents = SelectedEvents.BOTH;
    private boolean detailed;
    private boolean enabled = true;
    /**
     * Entry i holds the comma-joined train numbers for scenario i; positions must stay aligned
     * with the scenario list, which removeScenarioAt keeps up.
     */
    private final List<String> trainNumbers;

    public TrainList() {
        this.trainNumbers = new ArrayList<>();
    }

    public TrainList(String name, String stationName) {
        this.trainNumbers = new ArrayList<>();
        this.name = name;
        this.stationName = stationName;
    }


    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStationInfo() {
        return stationName;
    }

    public SelectedEvents getSelectedEvents() {
        return selectedEvents;
    }

    public void setSelectedEvents(SelectedEvents selectedEvents) {
        this.selectedEvents = selectedEvents;
    }

    @Override
    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Collection<String> getStationNames() {
        List<String> stationNames = new ArrayList<>();
        // Builds the same "station [abbreviation]" labels that execute passes to globalSink, one
        // per station and selected event.
        for (String station: stationName.split(SPLIT_REGEX)) {
            for (Event event : selectedEvents.getEvents()) {
                stationNames.add(station + " [" + event.getAbbreviation() + "]");
            }
        }
        return stationNames;
    }


    public void setStationNames(String stationNames){
        // Drops one leading and one trailing space or comma, splits, and removes duplicates before
        // joining with commas: "A\nB, A" is stored as "A,B".
        String[] stationNamesArray = stationNames.replaceAll("^[\\s,]","").replaceAll("[\\s,]$","").trim()
                .split(SPLIT_REGEX);
        this.stationName = Arrays.stream(stationNamesArray).distinct().collect(Collectors.joining(","));
    }

    public String getTrainNumbers(int scenarioIndex) {
        // A scenario added after this list was edited has no entry yet and reads as empty.
        if(scenarioIndex < trainNumbers.size()) {
            return trainNumbers.get(scenarioIndex);
        }
        return "";
    }

    public void setTrainNumbers(int scenarioIndex, String st) {
        // Pads with empty strings so that the list index can equal the scenario index, for example
        // setting index 3 on an empty list first adds four entries.
        while (scenarioIndex >= trainNumbers.size()) {
            trainNumbers.add("");
        }
        this.trainNumbers.set(scenarioIndex, String.join(",",
                st.replaceAll("^[\\s,]", "").replaceAll("[\\s,]$", "").trim().split(SPLIT_REGEX)));
    }

    @Override
    public void execute(InterfacciaOrario interfacciaOrario,
                        DatiScenario datiScenario,
                        DBConnector dBConnector,
                        List<AnalisiRitardiScenario> scenarios,
                        List<AnalisiRitardiStatistic> enabledStatistics,
                        Integer trimThreshold,
                        int idTipoCodice,
                        ErrorSink errorSink,
                        StatisticsSink globalSink) {

        // A list without stations fails at once, before any scenario gets trainListStart.
        if (Strings.isNullOrEmpty(stationName)) {
            throw new IllegalArgumentException("Missing station(s) for train list " + name);
        }
        for(String station: stationName.trim().split(SPLIT_REGEX)) {
            // Resolved once per station, outside the scenario loop; an unknown station throws and
            // ends the whole run, including stations that follow it.
            int idLocalita = getIdLocalita(interfacciaOrario, station, idTipoCodice);
            int occorrenza = getOccorrenza(station);
            // indexScenario also indexes trainNumbers, which is why the two lists must stay
            // aligned.
            for (int indexScenario = 0; indexScenario < scenarios.size(); indexScenario++) {

                AnalisiRitardiScenario scenario = scenarios.get(indexScenario);
                // A scenario with no train numbers has no trains.
                String[] trains = new String[0];
                if(scenario.isEnabled()) {
                    for (Event event : selectedEvents.getEvents()) {
                        // Each station and event pair of an enabled scenario is enclosed by
                        // trainListStart and the trainListDone call at the end of this loop body.
                        scenario.trainListStart();

                        // Wraps errors so each message names this list, the station text as
                        // written (with any "#N" suffix) and the scenario.
                        ErrorSink scenarioErrorSink = error -> errorSink.publishError("Train list %s: %s on station %s on scenario %s", name, error, station,
                                scenario.getName());

                        if (indexScenario < trainNumbers.size()) {
                            String trainNumbersForScenario = trainNumbers.get(indexScenario);
                            if (trainNumbersForScenario != null && !trainNumbersForScenario.isEmpty()) {
                                trains = trainNumbers.get(indexScenario).trim().split(SPLIT_REGEX);
                            }
                        }

                        Map<Integer, Integer> delayDistribution = new TreeMap<>();
                        for (String train : trains) {
                            Map<Integer, Integer> occorrenzeDeviazione = scenario.getOccorrenzeDeviazione(interfacciaOrario, datiScenario, dBConnector, train,
                                    idLocalita, occorrenza, event, scenarioErrorSink);
                            // add delay distribution from current train to global delay distribution map
                            for(Map.Entry<Integer, Integer> occorrenzaDeviazione: occorrenzeDeviazione.entrySet()) {
                                // Adds counts for equal delays, so trains A {60:2} and B {60:1,
                                // 120:4} give {60:3, 120:4}.
                                delayDistribution.merge(occorrenzaDeviazione.getKey(), occorrenzaDeviazione.getValue(), Integer::sum);
                            }
                            if(detailed) {
                                // if detailed is selected, calculate statistics for each individual train
                                if (trimThreshold != null) {
                                    // The merge above has already copied this train's counts, so
                                    // trimming here affects only the per-train statistics; the
                                    // combined map is trimmed separately below.
                                    occorrenzeDeviazione.keySet().removeIf(i -> i > trimThreshold);
                                }
                                int daysCount = scenario.getDaysCount();
                                for(AnalisiRitardiStatistic statistic: enabledStatistics) {
                                    // This sink overload also receives the train number, which
                                    // keeps per-train results apart from the combined result for
                                    // the same station and event.
                                    ValueSink valueSink = globalSink.valueSinkFor(scenario, this,
                                                                                  train,
                                                                                  station + " [" + event.getAbbreviation() + "]",
                                                                                  statistic);
                                    statistic.calculateValues(occorrenzeDeviazione, daysCount, valueSink);

                                }
                            }
                        }
                        if (trimThreshold != null) {
                            // Removes delays above trimThreshold; a delay equal to it is kept, and
                            // a null threshold keeps everything.
                            delayDistribution.keySet().removeIf(i -> i > trimThreshold);
                        }
                        int daysCount = scenario.getDaysCount();
                        for(AnalisiRitardiStatistic statistic: enabledStatistics) {
                            ValueSink valueSink = globalSink.valueSinkFor(scenario, this,
                                                                          station + " [" + event.getAbbreviation() + "]",
                                                                          statistic);
                            // Each statistic gets the same trimmed map, so no statistic may change
                            // it in a way that affects the ones after it.
                            statistic.calculateValues(delayDistribution, daysCount, valueSink);
                        }
                        scenario.trainListDone();
                    }
                }
            }
        }
    }



    /**
     * Removes any "#N" suffix, then scans all locations for one whose description under
     * idTipoCodice equals the name; the first match wins.
     */
    private int getIdLocalita(InterfacciaOrario interfacciaOrario, String nomeLocalita, int idTipoCodice) {
        // gestione occorrenza
        // controllo se esiste occorrenza
        if(nomeLocalita == null || nomeLocalita.isEmpty()) {
            throw new IllegalArgumentException("station name cannot be null");
        }
        Matcher matcher = PATTERN_LOCALITA_OCCORRENZA.matcher(nomeLocalita);
        // Only the name takes part in the lookup; getOccorrenza reads the number from the same
        // text separately.
        if (matcher.matches()) {
            //se matcho rimuovo l'occorrenza da nomeLocalita e cerco solo il nome della stazione
            nomeLocalita = matcher.group(1);
        }
        // cerco idLocalita
        for(DatiLocalita datiLocalita: interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            //prima controllo che il codice sia quello giusto
            if(datiLocalita.mappaDescrizioni.containsKey(idTipoCodice)
                    && datiLocalita.mappaDescrizioni.get(idTipoCodice).equals(nomeLocalita)) {
                //poi il nome quindi ritorno
                return datiLocalita.idLocalita;
            }
        }

        // Also raised when a location has the name only under a different code type.
        throw new IllegalArgumentException("Unknown station: '" + nomeLocalita + "'");
    }

    private int getOccorrenza(String nomeLocalita) {
        Matcher matcher = PATTERN_LOCALITA_OCCORRENZA.matcher(nomeLocalita);
        // "X#2" gives 2; "X" and "X#a" do not match and give the default of 1.
        if(matcher.matches()) {
            return Integer.parseInt(matcher.group(2));
        }
        else {
            return 1;
        }
    }

    /**
     * Keeps trainNumbers aligned with the scenario list after a scenario is removed; lists shorter
     * than index+1 have no entry to drop.
     */
    void removeScenarioAt(int index) {
        // remove train numbers for scenario at index
        if(trainNumbers.size() > index) {
            trainNumbers.remove(index);
        }
    }

}
