package com.cyrilia.keygensh;

/**
 * Thrown when no machine ID can be determined: no usable network interface, or no dongle when the
 * dongle is used as hardware ID.
 */
public class NoMachineIdException extends Exception {

    public NoMachineIdException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a dongle or socket error, as the cause.
     */
    public NoMachineIdException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
