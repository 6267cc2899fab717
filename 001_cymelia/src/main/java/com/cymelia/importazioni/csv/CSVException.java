/*
 * Checked exception for CSV handling that carries an integer error code and an optional
 * description, which is null when omitted.
 */
package com.cymelia.importazioni.csv;

/**
 * Errore nella gestione del CSV.
 *
 */
public class CSVException extends Exception {
    
    int error;
    String description = null;
    CSVException(int err) {
        error = err;
    }
    
    CSVException (int err, String description) {
        error = err;
        this.description = description;
    }
}
