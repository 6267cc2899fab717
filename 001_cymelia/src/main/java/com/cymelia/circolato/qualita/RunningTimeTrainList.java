/*
 * Holds one named train list between two stations, with a separate comma-joined string of train
 * numbers for each scenario index, and runs the delay statistics for it. execute first resolves
 * both station names to locality ids and occurrence numbers. For each scenario it then splits that
 * scenario's train string and asks the scenario for each train's occurrence map between the two
 * stations. It merges those maps into one distribution and passes the per-train maps (when
 * detailed) and the merged map to every enabled statistic, through sinks taken from the global
 * StatisticsSink. Entries of trainNumbers are matched to scenarios purely by position, so the two
 * lists must stay aligned.
 */
package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiScenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RunningTimeTrainList implements ITrainList {

    /**
     * Separates tokens on any run of commas and newlines, with the whitespace around them; for
     * example "101 ,\n 102" splits into "101" and "102". Spaces alone do not separate, so "101
     * 102" stays one token.
     */
    private static final String SPLIT_REGEX = "\\s*([\n,]+\\s+)*[\n,]+\\s*";
    /**
     * Matches a station name with a trailing "#digits" suffix: group 1 is the name and group 2 the
     * occurrence, so "Roma#2" gives "Roma" and 2. The greedy first group lets the name itself
     * contain '#'.
     */
    private static final Pattern PATTERN_LOCALITA_OCCORRENZA = Pattern.compile("(^.+)#([0-9]+)$");
    private String name;
    private String fromStation;
    private String toStation;
    private boolean detailed;
    private boolean enabled = true;

    public RunningTimeTrainList() {
    }

    public RunningTimeTrainList(String name, String fromStation, String toStation) {
        this.name = name;
        this.fromStation = fromStation;
        this.toStation = toStation;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFromStation() {
        return fromStation;
    }

    public void setFromStation(String fromStation) {
        this.fromStation = fromStation;
    }

    public String getToStation() {
        return toStation;
    }

    public void setToStation(String toStation) {
        this.toStation = toStation;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getStationInfo() {
        return fromStation + "-" + toStation;
    }

    @Override
    public Collection<String> getStationNames() {
        return Collections.singleton(getStationInfo());
    }
    /**
     * Indexed by scenario position; a missing entry means no trains for that scenario.
     */
    private final List<String> trainNumbers = new ArrayList<>();

    /**
     * Indexes past the end read as "", so scenarios never edited behave as empty.
     */
    public String getTrainNumbers(int scenarioIndex) {
        if (scenarioIndex < trainNumbers.size()) {
            return trainNumbers.get(scenarioIndex);
        }
        return "";
    }

    /**
     * Pads with "" up to the index so that set cannot go out of range. It then removes one leading
     * and one trailing space-or-comma character, trims, splits and rejoins with bare commas; ",
     * 101\n102 ," becomes "101,102". An empty input stays "".
     */
    public void setTrainNumbers(int scenarioIndex, String st) {

        while (scenarioIndex >= trainNumbers.size()) {
            trainNumbers.add("");
        }

        trainNumbers.set(scenarioIndex, 
                String.join(
                        ",",
                        st
                        .replaceAll("^[\\s,]", "")
                        .replaceAll("[\\s,]$", "")
                        .trim()
                        .split(SPLIT_REGEX)));
    }

    @Override
    public void execute(
            InterfacciaOrario interfacciaOrario,
            DatiScenario datiScenario,
            DBConnector dBConnector,
            List<AnalisiRitardiScenario> scenarios,
            List<AnalisiRitardiStatistic> enabledStatistics,
            Integer trimThreshold,
            int idTipoCodice,
            ErrorSink errorSink,
            StatisticsSink globalSink) {

        // Either lookup throws IllegalArgumentException for an empty or unknown station, before
        // any scenario is started.
        final int fromStationId = getIdLocalita(interfacciaOrario, fromStation, idTipoCodice);
        final int toStationId = getIdLocalita(interfacciaOrario, toStation, idTipoCodice);
        // Defaults to 1 when the name has no "#n" suffix.
        final int fromStationOccorrenza = getOccorrenza(fromStation);
        final int toStationOccorrenza = getOccorrenza(toStation);

        for (int indexScenario = 0; indexScenario < scenarios.size(); indexScenario++) {
            final AnalisiRitardiScenario scenario = scenarios.get(indexScenario);
            // Stays empty when the scenario has no trains, so trainListStart/trainListDone still
            // run and the statistics get an empty distribution.
            String[] trains = new String[0];
            scenario.trainListStart();
            // Adds the list, station and scenario context to each error the scenario reports.
            final ErrorSink scenarioErrorSink = (String error) -> errorSink.publishError("Train list %s: %s between station %s and station %s on scenario %s", name, error, fromStation, toStation, scenario.getName());
            if (indexScenario < trainNumbers.size()) {
                String trainNumbersForScenario = trainNumbers.get(indexScenario);
                if (trainNumbersForScenario != null && !trainNumbersForScenario.isEmpty()) {
                    trains = trainNumbers.get(indexScenario).trim().split(SPLIT_REGEX);
                }
            }
            // TreeMap keeps the keys in ascending order. merge sums the counts of equal keys
            // across trains, so {2:3} and {2:1,5:1} give {2:4,5:1}.
            final Map<Integer, Integer> delayDistribution = new TreeMap<>();
            for (String train : trains) {
                final Map<Integer, Integer> occorrenzeDeviazione = scenario.getOccorrenzeDeviazione(
                        interfacciaOrario,
                        datiScenario,
                        dBConnector,
                        train,
                        fromStationId,
                        fromStationOccorrenza,
                        toStationId,
                        toStationOccorrenza,
                        scenarioErrorSink);
                // The merge runs before the per-train trim below, which removes entries in place
                // from the map the scenario returned.
                for (Map.Entry<Integer, Integer> occorrenzaDeviazione : occorrenzeDeviazione.entrySet()) {
                    delayDistribution.merge(occorrenzaDeviazione.getKey(), occorrenzaDeviazione.getValue(), Integer::sum);
                }
                if (detailed) {
                    if (trimThreshold != null) {
                        // Drops keys above the threshold (threshold 10 removes 15) and keeps all
                        // lower keys, negatives included.
                        occorrenzeDeviazione.keySet().removeIf(i -> i > trimThreshold);
                    }
                    final int daysCount = scenario.getDaysCount();
                    for (AnalisiRitardiStatistic statistic : enabledStatistics) {
                        // The per-train sink carries the train number, so these values stay
                        // separate from the list totals.
                        final ValueSink valueSink = globalSink.valueSinkFor(scenario, this, train, this.getStationInfo(), statistic);
                        statistic.calculateValues(occorrenzeDeviazione, daysCount, valueSink);
                    }
                }
            }
            // The totals are trimmed with the same threshold only after every train has been
            // merged.
            if (trimThreshold != null) {
                delayDistribution.keySet().removeIf(i -> i > trimThreshold);
            }
            final int daysCount = scenario.getDaysCount();
            for (AnalisiRitardiStatistic statistic : enabledStatistics) {
                // This overload records a null train number, which marks the value as covering the
                // whole list.
                final ValueSink valueSink = globalSink.valueSinkFor(scenario, this, this.getStationInfo(), statistic);
                statistic.calculateValues(delayDistribution, daysCount, valueSink);
            }
            scenario.trainListDone();
        }
    }

    /**
     * Strips any "#n" suffix, then scans every locality and returns the first one whose
     * description for idTipoCodice equals the name exactly.
     */
    private int getIdLocalita(InterfacciaOrario interfacciaOrario, String nomeLocalita, int idTipoCodice) {
        if (nomeLocalita == null || nomeLocalita.isEmpty()) {
            throw new IllegalArgumentException("station name cannot be null");
        }
        final Matcher matcher = PATTERN_LOCALITA_OCCORRENZA.matcher(nomeLocalita);
        if (matcher.matches()) {
            nomeLocalita = matcher.group(1);
        }
        for (DatiLocalita datiLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            if (datiLocalita.mappaDescrizioni.containsKey(idTipoCodice) && datiLocalita.mappaDescrizioni.get(idTipoCodice).equals(nomeLocalita)) {
                return datiLocalita.idLocalita;
            }
        }
        throw new IllegalArgumentException("Unknown station: '" + nomeLocalita + "'");
    }

    /**
     * A null name would fail here, but execute calls getIdLocalita first, and that rejects null.
     */
    private int getOccorrenza(String nomeLocalita) {
        final Matcher matcher = PATTERN_LOCALITA_OCCORRENZA.matcher(nomeLocalita);
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group(2));
        }
        return 1;
    }

    /**
     * Removing the entry shifts the later scenarios' train strings down by one, which matches
     * removing that scenario from the scenario list. Indexes past the end are ignored.
     */
    void removeScenarioAt(int index) {
        if (trainNumbers.size() > index) {
            trainNumbers.remove(index);
        }
    }
}
