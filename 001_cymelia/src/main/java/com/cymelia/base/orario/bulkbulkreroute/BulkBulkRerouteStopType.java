/*
 * Stop requirement of a reroute station, read from and written to CSV text and derived from a
 * timetable passage type.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.strutture.TipoPassaggio;

public enum BulkBulkRerouteStopType {
	STOP,
	PASS,
    ANY;

    public static BulkBulkRerouteStopType readCsvValue(String str) {
    	// Unknown text gives null here, not ANY as the interpolation parser does; matching ignores
    	// case and surrounding spaces.
    	BulkBulkRerouteStopType result = null;
        switch(str.toLowerCase().trim()) {
            case "stop":
               return STOP;
            case "pass":
				return PASS;
            case "any":
				return ANY;
        }
        return result;
    }

    /**
     * TRANSITO becomes PASS; every other passage type, null included, becomes STOP.
     */
    static BulkBulkRerouteStopType fromTipoPassaggio(TipoPassaggio tipoPassaggio) {
    	if(tipoPassaggio == TipoPassaggio.TRANSITO) {
    		return PASS;
    	} else {
    		return STOP;
    	}
    }

	String toCsv() {
        switch(this) {
            case STOP:
                return "stop";
            case PASS:
                return "pass";
            case ANY:
                return "any";
            default:
                return "invalid";
        }
	}
}
