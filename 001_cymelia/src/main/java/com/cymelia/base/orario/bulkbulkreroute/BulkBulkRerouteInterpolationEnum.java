/*
 * Maps the interpolation filter of a rule to and from its CSV text; reading is lenient and writing
 * uses fixed spellings.
 */
package com.cymelia.base.orario.bulkbulkreroute;

public enum BulkBulkRerouteInterpolationEnum {
    INTERPOLATO,
    NON_INTERPOLATO,
    ANY;

    public static BulkBulkRerouteInterpolationEnum readCsvValue(String str) {
    	
        // Lower-casing and trimming come first, so " Interpolated" gives INTERPOLATO; unknown text
        // falls back to ANY, and a null string throws.
        switch(str.toLowerCase().trim()) {
            case "interpolated":
                return INTERPOLATO;
            case "notinterpolated":
                return NON_INTERPOLATO;
            case "any":
            default:
                return ANY;
        }
    }

	String toCsv() {
        switch(this) {
            case INTERPOLATO:
                return "interpolated";
            case NON_INTERPOLATO:
                // Written in mixed case; readCsvValue lower-cases before matching, so this reads
                // back as NON_INTERPOLATO.
                return "notInterpolated";
            case ANY:
                return "any";
            default:
                return "invalid";
        }
	}
}
