/*
 * Orders route entries by where their locality sits in the corridor list. Entries for the same
 * locality compare equal, and a locality missing from the list gets index -1, so it sorts first.
 */
package com.cymelia.orarioTabellare;

import com.cymelia.motoreOrario.viste.DatiPercorso;

import java.util.Comparator;
import java.util.LinkedList;

public class OrdinatorePercorso implements Comparator<DatiPercorso> {
	private LinkedList<Integer> listaLoc;

	public OrdinatorePercorso(LinkedList<Integer> localitaCorridoio) {
		listaLoc = localitaCorridoio;
	}

	@Override
	public int compare(DatiPercorso o1, DatiPercorso o2) {
		if (o1.idLocalita == o2.idLocalita) {
			return 0;
		}
		int i1 = listaLoc.indexOf(o1.idLocalita);
		int i2 = listaLoc.indexOf(o2.idLocalita);
		return i1 - i2;
	}
}
