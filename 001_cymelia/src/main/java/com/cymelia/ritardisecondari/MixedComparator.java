package com.cymelia.ritardisecondari;

import java.util.Comparator;

/**
 * Mixed comparator che gestisce confronti fra Stringhe e Interi per ordinamento treni/stazioni.
 * Mette gli Interi all'inizio della lista.
 * @param <E>
 */
public class MixedComparator<E> implements Comparator<E> {

	@Override
	public int compare(E o1, E o2) {
		// Nulls sort first; two nulls return -1, so null against null is not treated as equal.
		if (o1==null)
			return -1;
		if (o2==null)
			return 1;

		// Values whose text parses as an int sort before all others and compare numerically, so
		// "9" precedes "10"; other values compare as strings.
		try {
			Integer int1=Integer.parseInt((o1.toString()));
			Integer int2;

			try {
				int2=Integer.parseInt((o2.toString()));
			} catch (Exception e2) {
				// o2 è una stringa, quindi è maggiore
				return -1;
			}

			if (int1<int2)
				return -1;
			if (int1.equals(int2))
				return 0;
			else
				return 1;

		} catch (Exception e) {
			// o1 è una stringa
			try {
				Integer.parseInt((o2.toString()));
				return 1;
			} catch (Exception e2) {
				// o2 è una stringa, confronta normale
				return o1.toString().compareTo(o2.toString());
			}
		}

	}

}
