/*
 * Orders Gestore4Rendering entries so that a no-selection placeholder comes first and the rest
 * follow their labels alphabetically, ignoring case.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.Comparator;

class Gestore4RenderingComparator implements Comparator<Gestore4Rendering> {

	@Override
	public int compare(Gestore4Rendering o1, Gestore4Rendering o2) {

		if (o1.isNoSelection())
			return -1;
		if (o2.isNoSelection())
			return 1;
		
		if (o1 == null || o1.toString() == null)
			return 1;

		if (o2 == null || o2.toString() == null)
			return -1;

		// Example: "abc" sorts before "ABD" because case is ignored.
		return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
	}
}
