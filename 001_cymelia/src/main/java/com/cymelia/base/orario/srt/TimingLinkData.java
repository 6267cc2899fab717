/*
 * Stores one timing link: a minimum running time between an origin and a destination location
 * code, for a line code and a set of material attributes, plus whether the train halts at each
 * end. The compatibility checks match a link against a train's path read through the timetable
 * interface, and the natural order ranks links against each other. A speed or load of -1 is
 * treated as absent, both in the getters and so in getMaterial and in the ordering.
 */
package com.cymelia.base.orario.srt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class TimingLinkData implements Comparable<TimingLinkData> {

    private final String originTiploc;
    private final String destinationTiploc;
    private final String lineCode;
    private final String tractionType;
    private final Integer speed;
    private final Integer load;
    private final String gauge;
    private final Duration minTime;
    private final boolean haltOnOrigin;
    private final boolean haltOnDestination;

    TimingLinkData(String originTiploc, String destinationTiploc, String lineCode, String tractionType, Integer speed, Integer trailingLoad, String gauge, Duration minTime, boolean haltOnOrigin, boolean haltOnDestination) {

        this.originTiploc = originTiploc;
        this.destinationTiploc = destinationTiploc;
        this.lineCode = lineCode;
        this.tractionType = tractionType;
        this.speed = speed;
        this.load = trailingLoad;
        this.gauge = gauge;
        this.minTime = minTime;
        this.haltOnOrigin = haltOnOrigin;
        this.haltOnDestination = haltOnDestination;
    }

    SRTMaterial getMaterial() {

        return new SRTMaterial(getTractionType(), getGauge(), getLoad(), getSpeed());
    }

    /**
     * Scans the path in order: each location named like the origin records whether the train stops
     * there, and the destination is looked for only once an origin has been seen, ending at its
     * first match. The link fits only when both ends are found in that order and both halt flags
     * equal the link's own.
     */
    boolean isTrainMovementCompatible(InterfacciaOrario io, IDTreno idTreno, int idTipoCodiceTiploc) {

        Boolean isHaltOnOrigin = null;
        Boolean isHaltOnDestination = null;

        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            
            if (getOriginTiploc().equals(io.getInfrastruttura().getNomeLocalita(dpl.idLocalita, idTipoCodiceTiploc))) {
                isHaltOnOrigin = (dpl.tipoPassaggio != TipoPassaggio.TRANSITO);
            }

            if(isHaltOnOrigin != null && getDestinationTiploc().equals(io.getInfrastruttura().getNomeLocalita(dpl.idLocalita, idTipoCodiceTiploc))) {
                isHaltOnDestination = (dpl.tipoPassaggio != TipoPassaggio.TRANSITO);
                break;
            }
        }

        if(isHaltOnOrigin == null || isHaltOnDestination == null) {
            return false;
        }
        
        return isHaltOnOrigin == isHaltOnOrigin() && isHaltOnDestination == isHaltOnDestination();
    }

    /**
     * The sort reorders the caller's list in place. The first path location named like the origin
     * decides the result: its arc's line description for the code type must start with this link's
     * line code after the longest matching initial is removed, and a missing line gives false.
     */
    boolean isLineCodeCompatible(InterfacciaOrario io, IDTreno idTreno, int idTipoCodiceTiploc, Map<Integer, DatiLinea> mapLinee, List<String> lineInitialsToRemove) {
        
        // longest initials first, so the longest matching prefix is removed
        Collections.sort(lineInitialsToRemove, new StringLengthListSort());

        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (getOriginTiploc().equals(io.getInfrastruttura().getNomeLocalita(dpl.idLocalita, idTipoCodiceTiploc))) {
                Integer idLinea = io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).idLinea;
                String lineaTreno = idLinea == null ? null : mapLinee.get(idLinea).mappaDescrizioni.get(idTipoCodiceTiploc);
                return lineaTreno == null ? false : lineaTreno.startsWith(getTrimmedLineCode(lineCode, lineInitialsToRemove));
            }
        }

        return false;
    }
    
    /**
     * Example: with initials UF and U sorted longest first, code UFL becomes L rather than FL; a
     * code matching no initial is returned unchanged.
     */
    private String getTrimmedLineCode(String lineCode, List<String> lineInitialsToRemove) {
        
        for(String initial : lineInitialsToRemove) {
            if(lineCode.startsWith(initial)) {
                return lineCode.substring(initial.length(), lineCode.length());
            }
        }
        
        return lineCode;
    }

    class StringLengthListSort implements Comparator<String> {

        @Override
        public int compare(String s1, String s2) {
          return s2.length() - s1.length();
        }
    }
    
    String getOriginTiploc() {
        return originTiploc;
    }

    String getDestinationTiploc() {
        return destinationTiploc;
    }

    String getLineCode() {
        return lineCode;
    }

    String getTractionType() {
        return tractionType;
    }

    Integer getSpeed() {
        return speed != null && speed == -1 ? null : speed;
    }

    Integer getLoad() {
        return load != null && load == -1 ? null : load;
    }

    String getGauge() {
        return gauge;
    }

    Duration getMinTime() {
        return minTime;
    }

    boolean isHaltOnOrigin() {
        return haltOnOrigin;
    }

    boolean isHaltOnDestination() {
        return haltOnDestination;
    }

    @Override
    public int compareTo(TimingLinkData o) {
        return COMPARATOR.compare(this, o);
    }

    /**
     * Net order after the two reversals: shortest minimum time first, then higher speed first with
     * a null speed before any value, then lower load and then gauge, each with nulls first.
     */
    private static final Comparator COMPARATOR = Comparator
            .comparing(TimingLinkData::getMinTime)
            .reversed()
            .thenComparing(TimingLinkData::getSpeed, Comparator.nullsLast(Comparator.naturalOrder()))
            .reversed()
            .thenComparing(TimingLinkData::getLoad, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(TimingLinkData::getGauge, Comparator.nullsFirst(Comparator.naturalOrder()));

    @Override
    public String toString() {
        return "TimingLinkData{" + "tractionType=" + tractionType + ", speed=" + speed + ", trailingLoad=" + load + ", gauge=" + gauge + ", minTime=" + minTime + '}';
    }
}
