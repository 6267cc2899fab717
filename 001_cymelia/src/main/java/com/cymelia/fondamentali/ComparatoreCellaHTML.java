package com.cymelia.fondamentali;

import com.cymelia.base.orario.CellaIcona;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.util.Comparator;

/**
 * Comparatore per impostare l'ordinamento di oggetti, considerando i casi tipici di una tabella e rimuovendo eventuali tag HTML.
 * 
 */
public class ComparatoreCellaHTML<E> implements Comparator<E> {
	/**
	 * Order: nulls last, then strings, first train number, icon text, and finally toString.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		//Sempre il null in fondo
		if (o1 == null && o2 == null)
			return 0;
		if (o1 == null)
			return 1;
		if (o2 == null)
			return -1;
		
		//Stringhe
		if (o1 instanceof String && o2 instanceof String)
			return compare((String)o1, (String)o2);
		
		//Ordinamento per primo numero di treno
		if (o1 instanceof DatiTrenoSingolo && o2 instanceof DatiTrenoSingolo) {
			DatiTrenoSingolo d1 = (DatiTrenoSingolo)o1;
			DatiTrenoSingolo d2 = (DatiTrenoSingolo)o2;
			
			// Throws if cambiNumero is empty.
			return compare(d1.cambiNumero.getFirst().numero, d2.cambiNumero.getFirst().numero);
		}
		
		//Orario (con icone)
		if (o1 instanceof CellaIcona && o2 instanceof CellaIcona) {
			CellaIcona ci1 = (CellaIcona)o1;
			CellaIcona ci2 = (CellaIcona)o2;
			
			return compare(ci1.testo, ci2.testo);
		}
		
		return compare(o1.toString(), o2.toString());
	}
	
	/**
	 * Empty strings go last; HTML tags are stripped only when the whole text is wrapped in html
	 * tags, e.g. "<html><b>b</b></html>" compares as "b".
	 */
	public int compare(String s1, String s2) {
		//Se la stringa è vuota la mette in fondo
		if (s1.isEmpty() && s2.isEmpty())
			return 0;
		if (s1.isEmpty())
			return 1;
		if (s2.isEmpty())
			return -1;
		
		//Se possibile rimuove i tag HTML
		if (s1.toLowerCase().startsWith("<html>") && s1.toLowerCase().endsWith("</html>"))
			s1 = stripHTML(s1);
		if (s2.toLowerCase().startsWith("<html>") && s2.toLowerCase().endsWith("</html>"))
			s2 = stripHTML(s2);

		//Ordina
		return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
	}

	/**
	 * Rimuove i tag HTML da una stringa.
	 * 
	 * @param s Stringa da formattare.
	 * @return Stringa senza tag HTML.
	 */
	protected static String stripHTML(String s) {
		// Removes every "<...>" pair; an unmatched "<" and everything after it are kept, e.g.
		// "a<b" stays "a<b".
		String ret = s;
		
		while (true) {
			int beginIndex = ret.indexOf("<");
			//Cerca la chiusura del tag solo dopo la sua apertura
			int endIndex = beginIndex < 0 ? -1 : ret.indexOf(">", beginIndex);
			
			if (beginIndex >= 0 && endIndex >= 0) {
				if (beginIndex > 0)
					ret = ret.substring(0, beginIndex) + ret.substring(endIndex + 1);
				else
					ret = ret.substring(endIndex + 1);
			} else {
				break;
			}
		}
		
		return ret;
	}
}
