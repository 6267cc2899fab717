/*
 * Wraps a non-null INomeUnivocoTipiCodice for display in a combo box and labels it with its
 * description for the current IDatiTipoCodice. DescrizioniTipiCodiceComboBoxModel creates these
 * wrappers and changes their code type in place through setTipoCodice.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.IDatiTipoCodice;

public class DescrizioniTipiCodice4Rendering {

	private final INomeUnivocoTipiCodice nutc;
	private IDatiTipoCodice dtc;

	public DescrizioniTipiCodice4Rendering(INomeUnivocoTipiCodice nutc, IDatiTipoCodice dtc) {
		Preconditions.checkNotNull(nutc);
		this.nutc = nutc;
		this.dtc = dtc;
	}

	public void setTipoCodice(IDatiTipoCodice dtc) {		
		this.dtc=dtc;
	}
	
	public INomeUnivocoTipiCodice getNomeUnivocoTipiCodice() {
		return nutc;
	}
	@Override
	public String toString() {
		// Without a code type the label is empty, so wrappers built before any setTipoCodice call
		// show "".
		if (dtc == null)
			return "";

		return nutc.getDescrizione(dtc);
	}

}
