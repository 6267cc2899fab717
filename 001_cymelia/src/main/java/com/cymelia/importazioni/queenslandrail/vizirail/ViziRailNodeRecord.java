package com.cymelia.importazioni.queenslandrail.vizirail;

import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.TipoPassaggio;

/**
 * Immutable holder for one stop of a train: arrival, departure, passage type, station and
 * platform.
 */
class ViziRailNodeRecord {

    private final int arrivalTime;
    private final int departureTime;
    private final TipoPassaggio passType;
    private final DatiLocalita station;
    private final DatiBinario platform;

    /**
     * 
     * @param arrivalTime The time at which the train arrives at this station.
     * @param departureTime The time at which the train departs this station.
     * @param passType The type of passage at this station.
     * @param station The station object for this node.
     * @param platform The platform object for this node.
     */
    public ViziRailNodeRecord(int arrivalTime, int departureTime, TipoPassaggio passType, DatiLocalita station,
            DatiBinario platform) {
        this.arrivalTime = arrivalTime;
        this.departureTime = departureTime;
        this.passType = passType;
        this.station = station;
        this.platform = platform;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public int getDepartureTime() {
        return departureTime;
    }

    public TipoPassaggio getPassType() {
        return passType;
    }

    public DatiLocalita getStation() {
        return station;
    }

    public DatiBinario getPlatform() {
        return platform;
    }

}
