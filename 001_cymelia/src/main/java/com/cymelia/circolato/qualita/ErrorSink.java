package com.cymelia.circolato.qualita;

/**
 * Receives the errors met while the analysis runs, one message at a time.
 */
@FunctionalInterface
public interface ErrorSink {

    void publishError(String error);

    default void publishError(String format, Object... args) {
        // The message is formatted with String.format before publishing. A format that does not
        // match its arguments throws, and nothing is published.
        publishError(String.format(format, args));
    }
}
