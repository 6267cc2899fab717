package com.cyrilia.keygensh;

/**
 * Thrown when a request needs authentication and neither a license key nor an activation token is
 * set.
 */
public class NoAuthKeyException extends Exception {

    /**
     * The message is passed unchanged to Exception and returned by getMessage.
     */
    public NoAuthKeyException(final String message) {
        super(message);
    }
}
