package com.cymelia.fondamentali.orari;

/**
 * Failure of the actual-running calculations; the message names the step that failed.
 */
public class CircolatoException extends Exception {

    public CircolatoException(CircolatoExceptionCode codice) {
        // The message is the code's enum constant name, not a sentence.
        super(codice.name());
    }
}
