package com.cymelia.railml;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

/**
 * An xs:duration built from a length in milliseconds, as the writers put it in run and stop
 * times: toString gives its lexical form, for example "P0Y0M0DT0H1M30.000S" for 90000 ms, which
 * the readers parse back with DatatypeFactory.newDuration(String).
 */
class DurationImpl {

    private static final DatatypeFactory datatypeFactory;

    static {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Duration duration;

    DurationImpl(long durationInMilliSeconds) {
        duration = datatypeFactory.newDuration(durationInMilliSeconds);
    }

    @Override
    public String toString() {
        return duration.toString();
    }
}
