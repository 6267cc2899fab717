/*
 * A model exception subtype with an optional message, catchable on its own or as its parent.
 */
package com.cyrilia.microaggr.UIC406;

import com.cyrilia.microaggr.model.MicroAggrModelException;

public class UIC406CompressionException extends MicroAggrModelException {
    public UIC406CompressionException() {
    }

    public UIC406CompressionException(String message) {
        super(message);
    }
}
