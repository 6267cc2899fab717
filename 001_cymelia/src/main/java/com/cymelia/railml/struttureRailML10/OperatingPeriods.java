/*
 * Groups services in a string-keyed hash map together with a list of holidays; both are created
 * empty, so neither is null on a new object.
 */
package com.cymelia.railml.struttureRailML10;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class OperatingPeriods {
        public Map<String, Service> services = new HashMap<>();
        public LinkedList<Holiday> holidays = new LinkedList<>();
    }
