package com.cymelia.importazioni.queenslandrail;

/**
 * What a Queensland Rail import reads from the files: the planned timetable (trains are created)
 * or the actual running data (deviations are stored against the planned trains).
 */
public enum QRImportMode {
    /**
     * Creates trains, so it needs an unlocked scenario.
     */
    PIANIFICATO,
    /**
     * Stores actual data, so it needs a locked scenario.
     */
    CIRCOLATO
}
