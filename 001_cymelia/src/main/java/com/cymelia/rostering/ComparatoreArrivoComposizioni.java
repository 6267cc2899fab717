package com.cymelia.rostering;

import java.util.Comparator;

/**
 * Comparatore di oggetti del tipo <code>ComposizioneTrenoOraria</code> secondo l'orario di fine
 * dell'oggetto stesso
 *
 * @param <E>
 */
public class ComparatoreArrivoComposizioni<E> implements Comparator<E> {

	@Override
	public int compare(E o1, E o2) {
		// Objects of any other type compare as equal, so only ComposizioneTrenoOraria instances
		// get a real order.
		if (o1 instanceof ComposizioneTrenoOraria && o2 instanceof ComposizioneTrenoOraria) {
			ComposizioneTrenoOraria cto1 = (ComposizioneTrenoOraria) o1;
			ComposizioneTrenoOraria cto2 = (ComposizioneTrenoOraria) o2;
			// When two blocks end at the same time, the train id decides, so different trains
			// ending together stay distinct in a sorted collection.
			if (cto1.getOrarioFine() != cto2.getOrarioFine())
				return cto1.getOrarioFine() - cto2.getOrarioFine();
			else
				return cto1.getIdTreno().compareTo(cto2.getIdTreno());
		} else {
			return 0;
		}
	}

}
