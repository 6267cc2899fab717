/*
 * Orders NomeUnivocoTipiCodice4Rendering entries by label, ignoring case, with null entries last
 * and a no-selection placeholder first.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

import java.util.Comparator;

class NomeUnivocoTipiCodice4RenderingComparator<E extends INomeUnivocoTipiCodice> implements
		Comparator<NomeUnivocoTipiCodice4Rendering<E>> {

	/**
	 * The raw parameter types match the erased signature, so this method still overrides compare.
	 */
	@Override
	public int compare(NomeUnivocoTipiCodice4Rendering o1, NomeUnivocoTipiCodice4Rendering o2) {

		if (o1 == null || o1.toString() == null)
			return 1;

		if (o2 == null || o2.toString() == null)
			return -1;

		if (o1.isNoSelection())
			return -1;
		if (o2.isNoSelection())
			return 1;
		
		return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
	}
}
