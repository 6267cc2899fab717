package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

/**
 * Orders coded names by their label ignoring case; a null label goes last.
 */
class DescrizioniTipiCodice4RenderingComparator implements Comparator<DescrizioniTipiCodice4Rendering> {

	@Override
	public int compare(DescrizioniTipiCodice4Rendering o1, DescrizioniTipiCodice4Rendering o2) {
		// Null labels sort after all others and equal each other; o1 and o2 themselves must not be
		// null.
		if (o1.toString() == null)
			return o2.toString() == null ? 0 : 1;
		if (o2.toString() == null)
			return -1;
		return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
	}
}
