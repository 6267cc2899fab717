/*
 * Collects timed train passages at localities and computes an average headway, the mean gap
 * between consecutive passages of one type at one locality. Entries come in through addData, which
 * clears processedData. getStationHeadway then runs processData once: it sorts all entries by
 * time, splits them into one child helper per interval index, and splits those again by locality
 * and interval into stationHeadway. The average covers the requested interval's entries plus the
 * nearest matching entry from each neighbouring interval.
 */
package com.cymelia.diagrammaUtilizzo;

import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HeadwayHelper {

    private final ArrayList<HeadwayData> data;
    /**
     * Keyed by the value passed as classifica, which HeadwayData stores as idLocalita; a later
     * entry with the same key replaces the earlier one.
     */
    private final Map<Integer, HeadwayData> stationDataMap;
    private final Map<Integer, HeadwayHelper> intervalHeadway;
    /**
     * Maps the locality id from the DatiPercorso, then the interval index, to a helper holding
     * those entries.
     */
    private final Map<Integer, Map<Integer, HeadwayHelper>> stationHeadway;
    private boolean processedData = false;
    /**
     * Null for helpers built with the no-argument constructor. HeadwayData.toString reads it from
     * the helper that constructed the entry, and entries keep that outer helper when added to
     * child helpers.
     */
    private TrainInterval ti;

    public class HeadwayData implements Comparable {

        public final DatiPercorso datiPercorso;
        public final TipoPassaggio tipoPassaggio;
        public final int idLocalita;
        public final int indiceIntervallo;
        public final TipoPassaggio sortBy;
        public final Integer time;

        public HeadwayData(DatiPercorso datiPercorso, TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo) {
            this.datiPercorso = datiPercorso;
            this.tipoPassaggio = tipoPassaggio;
            // The classifica argument is what gets stored as idLocalita.
            this.idLocalita = classifica;
            this.indiceIntervallo = indiceIntervallo;
            this.sortBy = TipoPassaggio.PARTENZA;
            this.time = datiPercorso.oraPartenza;
        }

        public HeadwayData(DatiPercorso datiPercorso, TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo, TipoPassaggio sortBy) {
            this.datiPercorso = datiPercorso;
            this.tipoPassaggio = tipoPassaggio;
            this.idLocalita = classifica;
            this.indiceIntervallo = indiceIntervallo;
            this.sortBy = sortBy;
            // Any sortBy other than PARTENZA takes the arrival time.
            if (sortBy.equals(TipoPassaggio.PARTENZA)) {
                this.time = datiPercorso.oraPartenza;
            } else {
                this.time = datiPercorso.oraArrivo;
            }
        }

        @Override
        public int compareTo(Object o) {
            HeadwayData hd = (HeadwayData) o;
            if (this.time == null) {
                return -1;
            } else if (hd.time == null) {
                return 1;
            } else if (this.time > hd.time) {
                return 1;
            } else if (Objects.equals(this.time, hd.time)) {
                return 0;
            }
            return -1;
        }

        @Override
        public String toString() {
            if (this.datiPercorso == null || this.time == null) {
                return HeadwayHelper.this.ti.getDescrizioneLocalita(this.datiPercorso.idLocalita) + " - " + this.tipoPassaggio;
            }
            return this.time.toString() + " - " + HeadwayHelper.this.ti.getDescrizioneLocalita(this.datiPercorso.idLocalita) + " - " + this.tipoPassaggio + " - " + HeadwayHelper.this.ti.getNumeroTreno(this.datiPercorso);
        }
    }

    public HeadwayHelper() {
        this.data = new ArrayList<>();
        this.intervalHeadway = new HashMap<>();
        this.stationHeadway = new HashMap<>();
        this.stationDataMap = new HashMap<>();
    }

    public HeadwayHelper(TrainInterval ti) {
        this.data = new ArrayList<>();
        this.intervalHeadway = new HashMap<>();
        this.stationHeadway = new HashMap<>();
        this.stationDataMap = new HashMap<>();
        this.ti = ti;
    }

    public void addData(DatiPercorso datiPercorso, TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo, TipoPassaggio sortBy) {
        HeadwayData hd = new HeadwayData(datiPercorso, tipoPassaggio, classifica, indiceIntervallo, sortBy);
        addData(hd);
    }

    public void addData(DatiPercorso datiPercorso, TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo) {
        addData(datiPercorso, tipoPassaggio, classifica, indiceIntervallo, TipoPassaggio.PARTENZA);
    }

    /**
     * A null entry is ignored, which getStationHeadway relies on when no neighbouring passage
     * matches.
     */
    public void addData(HeadwayData hd) {
        if (hd != null) {
            this.data.add(hd);
            this.stationDataMap.put(hd.idLocalita, hd);
            this.processedData = false;
        }
    }

    public void sortData() {
        Collections.sort(this.data);
    }

    /**
     * The third figure is the total, which also counts entries of any other passage type.
     */
    public String getSizeInfo() {
        int count1 = 0;
        int count2 = 0;
        for (HeadwayData d : this.data) {
            if (TipoPassaggio.PARTENZA.equals(d.tipoPassaggio)) {
                count1++;
            }
        }
        for (HeadwayData d : this.data) {
            if (TipoPassaggio.ARRIVO.equals(d.tipoPassaggio)) {
                count2++;
            }
        }
        return "PARTENZA:" + count1 + " ARRIVO:" + count2 + " s:" + this.data.size();
    }

    /**
     * Child helpers share ti and receive the same HeadwayData objects, not copies; each child list
     * is then sorted by time.
     */
    public void splitIntoIntervals() {
        this.intervalHeadway.clear();
        this.data.forEach(headwayData -> {
            HeadwayHelper helper = this.intervalHeadway.get(headwayData.indiceIntervallo);
            if (helper == null) {
                helper = new HeadwayHelper(ti);
            }
            helper.addData(headwayData);
            this.intervalHeadway.put(headwayData.indiceIntervallo, helper);
        });
        this.intervalHeadway.keySet().forEach(k -> {
            intervalHeadway.get(k).sortData();
        });
    }

    /**
     * Reads intervalHeadway, so splitIntoIntervals must run first; grouping uses
     * datiPercorso.idLocalita, not HeadwayData.idLocalita. Entries are appended in their sorted
     * order, so each locality helper stays sorted.
     */
    public void splitIntoStations() {
        Set<Integer> localita = new HashSet<>();
        this.data.forEach(d -> {
            localita.add(d.datiPercorso.idLocalita);
        });
        this.stationHeadway.clear();
        localita.forEach(idLocalita -> {
            this.intervalHeadway.keySet().forEach(k -> {
                this.intervalHeadway.get(k).data.stream().filter(d -> (d.datiPercorso.idLocalita == idLocalita)).forEach(headwayData -> {
                    Map<Integer, HeadwayHelper> list = this.stationHeadway.get(idLocalita);
                    if (list == null) {
                        list = new HashMap<>();
                    }

                    HeadwayHelper hp = list.get(k);
                    if (hp == null) {
                        hp = new HeadwayHelper();
                    }
                    hp.addData(headwayData);
                    list.put(k, hp);

                    this.stationHeadway.put(idLocalita, list);
                });
            });
        });
    }

    /**
     * The order matters: intervals are built from the sorted list, and stations from the
     * intervals.
     */
    public void processData() {
        sortData();
        splitIntoIntervals();
        splitIntoStations();
    }

    public Integer getStationHeadway(int idLocalita, int indiceIntervallo, TipoPassaggio tipoPassaggio) {
        if (!processedData) {
            processData();
            this.processedData = true;
        }

        // Stored interval keys are one above the caller's index: index 0 reads key 1, with
        // neighbours 0 and 2.
        int normalizedInterval = indiceIntervallo + 1;

        // No data for the locality yields null here, and 0 is returned.
        Map<Integer, HeadwayHelper> stationData = this.stationHeadway.get(idLocalita);
        if (stationData == null) {
            return 0;
        }

        HeadwayHelper stationHeadwayData = new HeadwayHelper();

        // The loop keeps the last match, which in the time-sorted list is the latest passage of
        // that type in the previous interval.
        HeadwayHelper prevIntervalData = stationData.get(normalizedInterval - 1);
        if (prevIntervalData != null && !prevIntervalData.data.isEmpty()) {
            HeadwayHelper.HeadwayData firstTrainData = null;
            for (HeadwayData hd : prevIntervalData.data) {
                if (hd.tipoPassaggio.equals(tipoPassaggio)) {
                    firstTrainData = hd;
                }
            }

            stationHeadwayData.addData(firstTrainData);
        }

        if (stationData.get(normalizedInterval) != null) {
            // Entries of the current interval with the requested passage type are added.
            stationData.get(normalizedInterval).data.forEach(hd -> {
                if (hd.tipoPassaggio.equals(tipoPassaggio)) {
                    stationHeadwayData.addData(hd);
                }
            });
        }

        // The break keeps the first match here, the earliest passage of that type in the next
        // interval.
        HeadwayHelper nextIntervalData = stationData.get(normalizedInterval + 1);
        if (nextIntervalData != null && !nextIntervalData.data.isEmpty()) {
            HeadwayHelper.HeadwayData firstTrainData = null;
            for (HeadwayData hd : nextIntervalData.data) {
                if (hd.tipoPassaggio.equals(tipoPassaggio)) {
                    firstTrainData = hd;
                    break;
                }
            }

            stationHeadwayData.addData(firstTrainData);
        }
        // Sorting merges the neighbour entries into time order with the interval's own entries.
        stationHeadwayData.sortData();

        ArrayList<Integer> headways = new ArrayList<>();
        int avgHeadway = 0;
        // Fewer than two entries returns 0; if fewer than two have a time, headways stays empty,
        // 0f/0f is NaN, and Math.round turns it into 0.
        if (stationHeadwayData.data.size() >= 2) {
            boolean first = true;
            HeadwayData lastData = null;
            for (HeadwayData hd : stationHeadwayData.data) {
                if (hd.time == null) {
                    continue;
                }
                if (first) {
                    first = false;
                    lastData = hd;
                    continue;
                }

                // Gaps of consecutive sorted times; e.g. 100, 160, 250 gives 60 and 90, average
                // 75. Passages with a null time are skipped.
                headways.add(hd.time - lastData.time);
                lastData = hd;
            }

            int sum = headways.stream().reduce(0, Integer::sum);
            // Rounded to the nearest integer: gaps of 60 and 91 average 75.5 and give 76.
            avgHeadway = Math.round((float) sum / (float) headways.size());
        }
        return avgHeadway;
    }

    /**
     * Returns the last entry added under that key, or null; processData does not touch this map.
     */
    public HeadwayHelper.HeadwayData getStationHeadwayData(int idLocalita) {
        return this.stationDataMap.get(idLocalita);
    }
}
