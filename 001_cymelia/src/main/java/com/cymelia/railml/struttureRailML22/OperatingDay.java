/*
 * Holds an operating code with a list of deviances that starts empty.
 */
package com.cymelia.railml.struttureRailML22;

import java.util.LinkedList;

public class OperatingDay {
    public String operatingCode = null;

    public LinkedList<OperatingDayDeviance> operatingDayDeviances = new LinkedList<>();
}
