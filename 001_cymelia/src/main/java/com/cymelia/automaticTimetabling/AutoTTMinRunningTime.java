/*
 * Collects minimum running time values for one key made of a from and to location, a possibly null
 * line id, a trackType string, a composition, two passage types and two track ids. addMrt appends
 * values in arrival order without sorting, and getMinRunningTime returns the largest of them, so
 * it needs at least one prior add. equals, hashCode and compareTo use only the key fields and
 * ignore mrtList, so instances with the same key are equal regardless of collected values.
 * compareTo orders by locations, line, trackType, composition id, passage types, then tracks.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AutoTTMinRunningTime implements Comparable<AutoTTMinRunningTime> {

    private final int idLocalitaFrom;
    private final int idLocalitaTo;
    /**
     * idLinea may be null; compareTo places a null line before any numbered one.
     */
    private final Integer idLinea;
    private final String trackType;
    private final IDatiComposizione composizione;
    private final TipoPassaggio tipoPassaggioFrom;
    private final TipoPassaggio tipoPassaggioTo;
    private final Integer idBinarioProvenienza;
    private final Integer idBinarioDestinazione;

    //Ci possono essere più Minimum Running Times per ogni combinazione di località, linea, tipo di binario,
    //composizione, tipi di passaggio e binari. Come valore si usa il più alto.
    private final List<Integer> mrtList = new ArrayList<>();

    public AutoTTMinRunningTime(int idLocalitaFrom, int idLocalitaTo, Integer idLinea, String trackType, IDatiComposizione composizione,
            TipoPassaggio tipoPassaggioFrom, TipoPassaggio tipoPassaggioTo, Integer idBinarioProvenienza, Integer idBinarioDestinazione) {
        this.idLocalitaFrom = idLocalitaFrom;
        this.idLocalitaTo = idLocalitaTo;
        this.idLinea = idLinea;
        this.trackType = trackType;
        this.composizione = composizione;
        this.tipoPassaggioFrom = tipoPassaggioFrom;
        this.tipoPassaggioTo = tipoPassaggioTo;
        this.idBinarioProvenienza = idBinarioProvenienza;
        this.idBinarioDestinazione = idBinarioDestinazione;
    }

    public int getIdLocalitaFrom() {
        return idLocalitaFrom;
    }

    public int getIdLocalitaTo() {
        return idLocalitaTo;
    }

    public Integer getIdLinea() {
        return idLinea;
    }

    public String getTrackType() {
        return trackType;
    }

    public IDatiComposizione getComposizione() {
        return composizione;
    }

    public TipoPassaggio getTipoPassaggioFrom() {
        return tipoPassaggioFrom;
    }

    public TipoPassaggio getTipoPassaggioTo() {
        return tipoPassaggioTo;
    }

    /**
     * Returns the internal list itself in insertion order, because addMrt does not sort, unlike
     * AutoTTHeadway.getHeadways.
     */
    public List<Integer> getMinRunningTimes() {
        return mrtList;
    }

    public Integer getIdBinarioProvenienza() {
        return idBinarioProvenienza;
    }

    public Integer getIdBinarioDestinazione() {
        return idBinarioDestinazione;
    }

    /**
     * Returns the largest collected value, not the smallest: 120, 95, 130 gives 130.
     * Collections.max throws NoSuchElementException on an empty list, so addMrt must run first.
     */
    public int getMinRunningTime() {
        return Collections.max(mrtList);
    }

    /**
     * Appends without sorting or removing duplicates; a null mrt is stored, and getMinRunningTime
     * then throws NullPointerException when it compares or unboxes it.
     */
    public void addMrt(Integer mrt) {
        mrtList.add(mrt);
    }

    /**
     * Seed 5 and multiplier 53 over the nine key fields, nulls adding 0: from 2 and to 4 give
     * 53*5+2 = 267, then 53*267+4 = 14155 before the remaining fields are mixed in.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + this.idLocalitaFrom;
        hash = 53 * hash + this.idLocalitaTo;
        hash = 53 * hash + Objects.hashCode(this.idLinea);
        hash = 53 * hash + Objects.hashCode(this.trackType);
        hash = 53 * hash + Objects.hashCode(this.composizione);
        hash = 53 * hash + Objects.hashCode(this.tipoPassaggioFrom);
        hash = 53 * hash + Objects.hashCode(this.tipoPassaggioTo);
        hash = 53 * hash + Objects.hashCode(this.idBinarioProvenienza);
        hash = 53 * hash + Objects.hashCode(this.idBinarioDestinazione);
        return hash;
    }

    /**
     * Checks the same nine key fields as hashCode: trackType by String content, Integer ids and
     * the composition via Objects.equals, and passage types by reference.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AutoTTMinRunningTime other = (AutoTTMinRunningTime) obj;
        if (this.idLocalitaFrom != other.idLocalitaFrom) {
            return false;
        }
        if (this.idLocalitaTo != other.idLocalitaTo) {
            return false;
        }
        if (!Objects.equals(this.trackType, other.trackType)) {
            return false;
        }
        if (!Objects.equals(this.idLinea, other.idLinea)) {
            return false;
        }
        if (!Objects.equals(this.composizione, other.composizione)) {
            return false;
        }
        if (this.tipoPassaggioFrom != other.tipoPassaggioFrom) {
            return false;
        }
        if (this.tipoPassaggioTo != other.tipoPassaggioTo) {
            return false;
        }
        if (!Objects.equals(this.idBinarioProvenienza, other.idBinarioProvenienza)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioDestinazione, other.idBinarioDestinazione)) {
            return false;
        }
        return true;
    }

    /**
     * Returns at the first differing field: from and to locations by subtraction, then idLinea,
     * trackType, composition getID, passage types and tracks. Example: from 3 to 7 against from 3
     * to 9 gives 7 - 9 = -2.
     */
    @Override
    public int compareTo(AutoTTMinRunningTime o) {
        if (idLocalitaFrom != o.idLocalitaFrom) {
            return idLocalitaFrom - o.idLocalitaFrom;
        } else if (idLocalitaTo != o.idLocalitaTo) {
            return idLocalitaTo - o.idLocalitaTo;
        } else if (!Objects.equals(idLinea, o.idLinea)) {
            // Unlike idLinea and the track ids, trackType is compared without a null-safe
            // comparator, so a null on only one side throws NullPointerException.
            return Objects.compare(idLinea, o.idLinea, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (!Objects.equals(trackType, o.trackType)) {
            return Objects.compare(trackType, o.trackType, Comparator.naturalOrder());
        } else if (!Objects.equals(composizione, o.composizione)) {
            return composizione.getID() - o.composizione.getID();
        } else if (tipoPassaggioFrom != o.tipoPassaggioFrom) {
            return Objects.compare(tipoPassaggioFrom, o.tipoPassaggioFrom, Comparator.naturalOrder());
        } else if (tipoPassaggioTo != o.tipoPassaggioTo) {
            return Objects.compare(tipoPassaggioTo, o.tipoPassaggioTo, Comparator.naturalOrder());
        } else if (!Objects.equals(idBinarioProvenienza, o.idBinarioProvenienza)) {
            return Objects.compare(idBinarioProvenienza, o.idBinarioProvenienza, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (!Objects.equals(idBinarioDestinazione, o.idBinarioDestinazione)) {
            return Objects.compare(idBinarioDestinazione, o.idBinarioDestinazione, Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        return 0;
    }
}
