/*
 * Generic display wrapper for any INomeUnivocoTipiCodice, or a placeholder that holds only a
 * no-selection text. The label is the data's description for the code type given at construction
 * or through setTipoCodice.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.IDatiTipoCodice;

public class NomeUnivocoTipiCodice4Rendering<E extends INomeUnivocoTipiCodice> {
	private String noSelectionString;
	private E dati;
	private IDatiTipoCodice tipoCodice;

	public NomeUnivocoTipiCodice4Rendering(E dati, IDatiTipoCodice tipoCodice) {
		this.dati = dati;
		this.tipoCodice = tipoCodice;
	}

	public NomeUnivocoTipiCodice4Rendering(String noSelectionString) {
		this.noSelectionString = noSelectionString;
	}

	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice=tipoCodice;
	}

	public E getDati() {
		return dati;
	}

	public boolean isNoSelection() {
		return noSelectionString != null;
	}

	@Override
	public String toString() {
		if (noSelectionString != null)
			return noSelectionString;

		// There is no default description here: without data or a code type the label is empty.
		if (dati == null || tipoCodice == null)
			return "";

		return dati.getDescrizione(tipoCodice);
	}
}
