/*
 * Pairs an operating code with a day type, both kept as strings.
 */
package com.cymelia.railml.struttureRailML10;

public class OperatingDay {
        public String operatingCode;
        public String dayType;
    }
