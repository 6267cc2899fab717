/*
 * Describes a delay-analysis scenario: its name, from and to dates and details as strings, an
 * enabled flag, a day count, and two lookups returning sorted integer maps of deviation
 * occurrences for a train event, one taking a starting Event and one taking two int bounds. The
 * four hooks default to doing nothing; AnalisiRitardiConfiguration.export calls exportStart and
 * exportDone on enabled scenarios.
 */
package com.cymelia.circolato.qualita;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiScenario;

import java.util.SortedMap;

public interface AnalisiRitardiScenario {

    String getName();

    String getFromDate();

    String getToDate();

    String getDetails();

    boolean isEnabled();
    
    SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db, String trainNumber, int eventLocation, int eventType, Event firstEvent, ErrorSink errorSink);
    
    SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db, String trainNumber, int eventLocation, int eventType, int firstEvent, int lastEvent, ErrorSink errorSink);
    
    int getDaysCount();
    
    default void trainListStart() {
        /* Do nothing */
    }

    default void trainListDone() {
        /* Do nothing */
    }

    default void exportStart() {
        /* Do nothing */
    }

    default void exportDone() {
        /* Do nothing */
    }
}
