package com.cymelia.fondamentali.interfacciaFile;

/**
 * The simulation file names stations, tracks or lines that the open scenario does not have, so it
 * was made from another scenario.
 */
public class ScenarioMismatchException extends Exception {

    /**
     * Checked, so every reader of a simulation file must handle it.
     */
    public ScenarioMismatchException(String msg) {
        super(msg);
    }
}
