/*
 * Holds a special service type with either a single date or a start and end date.
 */
package com.cymelia.railml.struttureRailML22;

public class SpecialService {
    public String type = null;
    public String singleDate = null;
    public String startDate = null;
    public String endDate = null;
}
