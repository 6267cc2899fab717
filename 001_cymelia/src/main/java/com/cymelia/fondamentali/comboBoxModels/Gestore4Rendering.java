/*
 * Display wrapper for a gestore in a combo box, or a placeholder entry that holds only a
 * no-selection text. The label changes with the code type set through setTipoCodice.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiTipoCodice;

public class Gestore4Rendering {
	private String noSelectionString;
	private IDatiGestore gestore;
	private IDatiTipoCodice dtc;

	public Gestore4Rendering(String noSelectionString) {
		this.noSelectionString = noSelectionString;
	}

	public Gestore4Rendering( IDatiGestore areaSimulazione, IDatiTipoCodice dtc) {
		this.gestore  = areaSimulazione;
		this.dtc=dtc;
	}

	public boolean isNoSelection() {
		return noSelectionString != null;
	}

	public IDatiGestore getGestore() {
		return gestore;
	}


	public void setTipoCodice(IDatiTipoCodice dtc) {
		this.dtc = dtc;
	}

	@Override
	public String toString() {
		// Order of precedence: the placeholder text, then "" when there is no gestore, then the
		// default description while no code type is set, and otherwise the description for dtc.
		if (noSelectionString != null)
			return noSelectionString;

		if (gestore == null)
			return "";

		if ( dtc == null)
			return gestore.getDescrizioneDefault();
		
		return gestore.getDescrizione(dtc);
	}
}
