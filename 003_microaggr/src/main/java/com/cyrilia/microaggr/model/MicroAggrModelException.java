/*
 * Checked exception for broken model rules, such as setting a stop time on a pass.
 */
package com.cyrilia.microaggr.model;

public class MicroAggrModelException extends Exception {

    public MicroAggrModelException() {
    }

    public MicroAggrModelException(String message) {
        super(message);
    }
}
