/*
 * Maps each choice of events to analyse onto the Event values it covers: BOTH covers arrival and
 * departure, and STOP_TIME adds the stop time to them.
 */
package com.cymelia.circolato.qualita;

public enum SelectedEvents {
    ARRIVAL(Event.ARRIVAL),
    DEPARTURE(Event.DEPARTURE),
    BOTH(Event.ARRIVAL, Event.DEPARTURE),
    STOP_TIME(Event.ARRIVAL, Event.DEPARTURE, Event.STOP_TIME),
    ;
    private final Event[] eventi;

    SelectedEvents(Event... eventi) {
        this.eventi = eventi;
    }

    /**
     * Returns the constant's own array, not a copy.
     */
    public Event[] getEvents() {
        return eventi;
    }

}
