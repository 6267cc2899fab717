/*
 * Holds one special-day rule: a type, a single date, and a from/until range.
 */
package com.cymelia.railml.struttureRailML10;

public class Special {
        public String type;
        public String date;
        public String from;
        public String until;
    }
