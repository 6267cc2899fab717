/*
 * Wraps a stop type with a resource bundle so a combo box shows its localised label through
 * toString.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import java.util.ResourceBundle;

public class BulkBulkRerouteStopType4Rendering {
	private final ResourceBundle testi;
	private BulkBulkRerouteStopType stopType;
	
	public BulkBulkRerouteStopType4Rendering(ResourceBundle testi, BulkBulkRerouteStopType stopType) {
		this.testi = testi;
		this.stopType = stopType;
	}

	public BulkBulkRerouteStopType getStopType() {
		return stopType;
	}
	
	/**
	 * ANY takes its text from the via stations table model key; a null stop type throws at the
	 * switch.
	 */
	public String toString() {
		switch(stopType) {
		case ANY:
			return testi.getString("BulkBulkRerouteViaStationsTableModel.any");
		case PASS:
			return testi.getString("BulkBulkRerouteStopType.pass");
		case STOP:
			return testi.getString("BulkBulkRerouteStopType.stop");
		}
		return "";
	}
}
