package com.cyrilia.microaggr.importUtils.fromTrenissimo;

/**
 * Thrown when imported train data is inconsistent.
 */
public class TrenissimoParserException extends Exception {

    public TrenissimoParserException() {
    }

    public TrenissimoParserException(String message) {
        super(message);
    }

    /**
     * @return the message, told with the item it is about where a subclass knows it
     */
    public String getDescriber() {
        return getMessage();
    }
}
