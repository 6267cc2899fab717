/*
 * Unchecked exception for the FNM timetable parser, with the four standard constructors of
 * RuntimeException.
 */
package com.cymelia.importazioni.FNM;

public class ParserOrarioFNMException extends RuntimeException {
    public ParserOrarioFNMException() {
    }

    public ParserOrarioFNMException(String message) {
        super(message);
    }

    public ParserOrarioFNMException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParserOrarioFNMException(Throwable cause) {
        super(cause);
    }
}
