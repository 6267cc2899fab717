/*
 * Models a span of time during which a station track is taken, and compares or overlap-tests these
 * spans. The span is built from one or more train passages or from explicit start and end times.
 * When no times are fixed, the span's bounds come from the passages' arrival and departure times.
 * The connection constructor groups a connection's arriving and departing trains into one span,
 * from the first arrival to the last departure, and picks the matching split train path for each
 * passage. Ordering is by earliest time, then the longer span first. Equality and hash rest only
 * on the passage list.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Occupazione di binario in arrivo / partenza / transito
 */
public class OccupazioneBinario implements Comparable<OccupazioneBinario>
{
    /**
     * Null for an occupation built from times only. The connection constructor fills it with
     * arrivals first, then departures.
     */
    private final List<DatiPercorsoLocalita> dplColl;
    protected final List<TrainPathWrapper> wrappedTrainPaths;
    /**
     * When these are non-null they override the bounds computed from the passages in getEarliest
     * and getLatest.
     */
    private final Integer startTime;
    private final Integer endTime;

    /**
     * Crea occupazione di binario con un passaggio treno
     */
    public OccupazioneBinario(DatiPercorsoLocalita dpl, TrainPathWrapper wrappedTrain)
    {
        this.dplColl = Arrays.asList(dpl);
        this.startTime = null;
        this.endTime = null;
        this.wrappedTrainPaths = Arrays.asList(wrappedTrain);
    }

    /**
     * Crea occupazione binario con passaggi multipli da collezione.
     */
    public OccupazioneBinario(List<DatiPercorsoLocalita> dplColl, TrainPathWrapper wrappedTrain)
    {
        // The caller's list is stored without copying, so changes made to it later show up here
        // and in equals and hashCode.
        this.dplColl = dplColl;
        this.startTime = null;
        this.endTime = null;
        this.wrappedTrainPaths = Arrays.asList(wrappedTrain);
    }

    /**
     * Crea occupazione di binario senza passaggio treno
     */
    public OccupazioneBinario(int startTime, int endTime, TrainPathWrapper wrappedTrain)
    {
        this.dplColl = null;
        this.startTime = startTime;
        this.endTime = endTime;
        this.wrappedTrainPaths = Arrays.asList(wrappedTrain);
    }

    public OccupazioneBinario(DatiTrenoCorrispondente corrispondenza,
                              InterfacciaOrario io,
                              TrainPathWrapper wrappedTrainPath,
                              Map<IDTreno, List<TrainPathWrapper>> mapTrenoSplitTrainPath)
    {
        this.dplColl = new ArrayList<>();
        this.wrappedTrainPaths = new ArrayList<>();
        Integer startTime = null;
        Integer endTime = null;

        for (TrenoPassaggioCorrispondenza tpc: corrispondenza.idTreniInArrivo)
        {
            // Passages are 1-based, hence passaggio - 1 as the route index.
            DatiPercorsoLocalita dpl = io.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1);
            this.dplColl.add(dpl);
            // The map must hold an entry for every train of the connection. The first wrapper
            // whose passage equals this one is taken. If none matches, nothing is added, so
            // wrappedTrainPaths can end up shorter than dplColl.
            for (TrainPathWrapper trainPathWrapper : mapTrenoSplitTrainPath.get(dpl.idTreno))
            {
                if (trainPathWrapper.pathAbsTimes.passaggio == dpl.passaggio)
                {
                    this.wrappedTrainPaths.add(trainPathWrapper);
                    break;
                }
            }
            // startTime becomes the earliest arrival among the arriving trains.
            if (startTime == null || dpl.oraArrivo < startTime)
                startTime = dpl.oraArrivo;
        }

        for (TrenoPassaggioCorrispondenza tpc: corrispondenza.idTreniInPartenza)
        {
            DatiPercorsoLocalita dpl = io.getTreni().getPercorso(tpc.getIDTreno()).get(tpc.getPassaggio() - 1);
            this.dplColl.add(dpl);
            for (TrainPathWrapper trainPathWrapper : mapTrenoSplitTrainPath.get(dpl.idTreno))
            {
                if (trainPathWrapper.pathAbsTimes.passaggio == dpl.passaggio)
                {
                    this.wrappedTrainPaths.add(trainPathWrapper);
                    break;
                }
            }
            // endTime becomes the latest departure among the departing trains.
            if (endTime == null || dpl.oraPartenza > endTime)
                endTime = dpl.oraPartenza;
        }

        // the latest departure may fall after midnight
        while (endTime < startTime)
            endTime += 24 * 3600;

        // By this point endTime has been moved forward in whole days. For example, an arrival at
        // 85800 s and a departure at 600 s give an endTime of 600 + 86400 = 87000.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Collection<DatiPercorsoLocalita> getDatiPercorsoLocalitaList()
    {
        return dplColl;
    }

    /**
     * A fixed startTime wins. Otherwise the result is the minimum over all passages of the arrival
     * time, using the departure time for a passage whose arrival is null.
     */
    int getEarliest()
    {
        if (startTime != null)
            return startTime;

        Integer earliest = null;
        for (DatiPercorsoLocalita dpl: dplColl)
        {
            earliest = (earliest == null)
                    ? getEarliestTime(dpl)
                    : Math.min(earliest, getEarliestTime(dpl));
        }

        return earliest;
    }

    /**
     * A fixed endTime wins. Otherwise the result is the maximum over all passages of the departure
     * time, using the arrival time for a passage whose departure is null.
     */
    int getLatest()
    {
        if (endTime != null)
            return endTime;

        Integer latest = null;
        for (DatiPercorsoLocalita dpl: dplColl)
        {
            latest = (latest == null)
                    ? getLatestTime(dpl)
                    : Math.max(latest, getLatestTime(dpl));
        }

        return latest;
    }

    private int getLatestTime(DatiPercorsoLocalita dpl)
    {
        return (dpl.oraPartenza != null) ? dpl.oraPartenza : dpl.oraArrivo;
    }

    private int getEarliestTime(DatiPercorsoLocalita dpl)
    {
        return (dpl.oraArrivo != null) ? dpl.oraArrivo : dpl.oraPartenza;
    }

    /**
     * True if this occupation holds a single passage that matches
     * (same train and passage) one of the supplied passages.
     */
    public boolean isOneOf(Collection<DatiPercorsoLocalita> dplCollToCheck)
    {
        // An occupation with several passages, such as a connection, never matches, even when one
        // of its passages appears in the collection.
        if (this.dplColl.size() != 1)
            return false;

        DatiPercorsoLocalita dpl = this.dplColl.iterator().next();
        for (DatiPercorsoLocalita dplToCheck: dplCollToCheck)
        {
            if (dplToCheck.idTreno.equals(dpl.idTreno)
                    && dplToCheck.passaggio == dpl.passaggio)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The earlier start comes first. When starts are equal, the span that ends later comes first.
     * For example, [100,500] sorts before [100,300].
     */
    @Override
    public int compareTo(OccupazioneBinario o)
    {
        if (this.getEarliest() != o.getEarliest())
            return this.getEarliest() - o.getEarliest();
        else
            return o.getLatest() - this.getLatest();
    }

    /**
     * Whichever span starts first must end no earlier than minimumDistance before the other one
     * starts. For example, A=[100,200] and B=[250,300] with minimumDistance 60 give 200 >= 190, so
     * they overlap: a gap shorter than the margin counts as a clash.
     */
    boolean isOverlappingWith(OccupazioneBinario o,
                                     int minimumDistance)
    {
        if (this.getEarliest() <= o.getEarliest()
                && this.getLatest() >= o.getEarliest() - minimumDistance)
        {
            return true;
        }

        if (o.getEarliest() <= this.getEarliest()
                && o.getLatest() >= this.getEarliest() - minimumDistance)
        {
            return true;
        }

        return false;
    }

    /**
     * Only the passage list takes part, and List equality depends on order. startTime, endTime and
     * the wrapped paths are ignored.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.dplColl);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final OccupazioneBinario other = (OccupazioneBinario) obj;
        if (!Objects.equals(this.dplColl, other.dplColl))
        {
            return false;
        }

        return true;
    }

    /**
     * Each passage produces one text: departures show the departure time, arrivals and transits
     * show the arrival time, and any other passage type shows the arrival-departure range. Several
     * passages are wrapped as Connection{A + B}.
     */
    public String toString(InterfacciaOrario io)
    {
        if (dplColl.isEmpty())
            return "empty";

        OraParser oraParser = new StandardOraParser();

        List<String> retStrList = new ArrayList<>();
        for (DatiPercorsoLocalita dpl: this.dplColl)
        {
            switch (dpl.tipoPassaggio)
            {
                case PARTENZA:
                    retStrList.add(MessageFormat.format(
                            "{0} (Dep@{1})",
                            getFullTrainNumber(dpl.idTreno, io),
                            oraParser.format(dpl.oraPartenza)));
                    break;
                case ARRIVO:
                    retStrList.add(MessageFormat.format(
                            "{0} (Arr@{1})",
                            getFullTrainNumber(dpl.idTreno, io),
                            oraParser.format(dpl.oraArrivo)));
                    break;
                case TRANSITO:
                    retStrList.add(MessageFormat.format(
                            "{0} (Pass@{1})",
                            getFullTrainNumber(dpl.idTreno, io),
                            oraParser.format(dpl.oraArrivo)));
                    break;
                default:
                    retStrList.add(MessageFormat.format(
                            "{0} (Stop@{1}-{2})",
                            getFullTrainNumber(dpl.idTreno, io),
                            oraParser.format(dpl.oraArrivo),
                            oraParser.format(dpl.oraPartenza)));
                    break;
            }

        }
        return (retStrList.size() > 1) ? "Connection{" + String.join(" + ", retStrList) + "}" : retStrList.get(0);
    }

    /**
     * Returns one entry per passage, so a train with two passages in this occupation appears
     * twice.
     */
    public List<IDTreno> getTrains()
    {
        return dplColl.stream()
                .map(dpl -> dpl.idTreno)
                .collect(Collectors.toList());
    }

    private String getFullTrainNumber(IDTreno idTreno, InterfacciaOrario io)
    {
        return io.getTreni().getCambiNumero(idTreno).stream()
                .map(dcn -> dcn.numero)
                .distinct()
                .collect(Collectors.joining(", "));
    }
}
