/*
 * Pairs a holiday date with its description, both as plain strings.
 */
package com.cymelia.railml.struttureRailML10;

public class Holiday {
        public String holidayDate;
        public String description;
    }
