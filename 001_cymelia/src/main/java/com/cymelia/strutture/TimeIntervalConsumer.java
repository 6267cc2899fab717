package com.cymelia.strutture;

/**
 * Metodo da passare a {@link TimeInterval#forEachDay}
 */
@FunctionalInterface
public interface TimeIntervalConsumer {

    /**
     * Called once per day segment; the end seconds are inclusive and never above 86399.
     */
    void accept(int giornata, int secondiInizioGiorno, int secondiFineGiorno);
}
