/*
 * Combo box model offering the three stop types as localised wrappers, in the order ANY, STOP,
 * PASS. A selection can be made by a plain stop type, by a wrapper, or reset to ANY with null. In
 * every case the model's own wrapper instance becomes selected, so getSelectedObject can read back
 * the plain stop type.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.fondamentali.comboBoxModels.TrenoComboBoxModel;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class BulkBulkRerouteStopTypeComboBoxModel extends TrenoComboBoxModel<BulkBulkRerouteStopType4Rendering> {
	private final ResourceBundle testi;
	private final List<BulkBulkRerouteStopType4Rendering> dati;

	private BulkBulkRerouteStopTypeComboBoxModel(ResourceBundle testi) {
		// The collection is passed later through setCollection, and only then is the default
		// selected, because setDefaultItem reads the first entry of dati.
		super(null);
		this.testi = testi;
		dati = new ArrayList<>();
		dati.add(new BulkBulkRerouteStopType4Rendering(testi, BulkBulkRerouteStopType.ANY));
		dati.add(new BulkBulkRerouteStopType4Rendering(testi, BulkBulkRerouteStopType.STOP));
		dati.add(new BulkBulkRerouteStopType4Rendering(testi, BulkBulkRerouteStopType.PASS));
		super.setCollection(dati);
		setDefaultItem();
	}
	
	public static BulkBulkRerouteStopTypeComboBoxModel creaNuovo(ResourceBundle bundle) {
		return new BulkBulkRerouteStopTypeComboBoxModel(bundle);
	}

	@Override
	public void setSelectedItem(Object stopType) {
		if(stopType == null) {
			setDefaultItem();
		} else if(stopType instanceof BulkBulkRerouteStopType) {
			setSelectedStopType((BulkBulkRerouteStopType)stopType);
		} else if(stopType instanceof BulkBulkRerouteStopType4Rendering) {
			// Matches by stop type, not identity, so a wrapper from another model selects this
			// model's equal entry; any other object type leaves the selection unchanged.
			for(BulkBulkRerouteStopType4Rendering st : dati) {
				if(st.getStopType() == ((BulkBulkRerouteStopType4Rendering)stopType).getStopType()) {
					super.setSelectedItem(st);
					return;
				}
			}
		}
	}
	
	public void setSelectedStopType(BulkBulkRerouteStopType stopType) {
		if(stopType == null) {
			setDefaultItem();
		} else {
			for(BulkBulkRerouteStopType4Rendering st : dati) {
				if(st.getStopType() == stopType) {
					super.setSelectedItem(st);
					return;
				}
			}
		}
	}

	public void setDefaultItem() {
		// Index 0 is ANY, the first entry added in the constructor.
		setSelectedItem(dati.get(0));
	}
	
	public BulkBulkRerouteStopType getSelectedObject() {
		return getSelectedItem().getStopType();
	}
}
