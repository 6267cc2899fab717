package com.cymelia.fondamentali;

import com.cymelia.base.orario.CellaIcona;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Comparatore per impostare l'ordinamento di oggetti, ignorando lettere e altri caratteri nel formato dei numeri.
 * 
 * Per esempio:
 * 8830
 * 8830/8831
 * 9130/8631
 * 8932
 * 
 * Se i numeri non vengono trovati si comporta come String.compareTo.
 */
public class ComparatoreNumeroTreno<E> implements Comparator<E> {
	/**
	 * Vero se si vogliono le stringhe vuote in fondo.
	 */
	private boolean vuotoUltimo;
	
	/**
	 * Costruttore.
	 * 
	 * vuotoUltimo = false.
	 */
	public ComparatoreNumeroTreno() {
		vuotoUltimo = false;
	}
	
	/**
	 * Costruttore.
	 * 
	 * @param vuotoUltimo Vero se si vogliono le stringhe vuote in fondo.
	 */
	public ComparatoreNumeroTreno(boolean vuotoUltimo) {
		this.vuotoUltimo = vuotoUltimo;
	}
	
	/**
	 * Nulls always go last, whatever vuotoUltimo says.
	 */
	@Override
	public int compare(Object o1, Object o2) {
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
			
			return compare(d1.cambiNumero.getFirst().numero, d2.cambiNumero.getFirst().numero);
		}
		
		//Percorso
		if (o1 instanceof OrarioTableModelDatiCambioNumero && o2 instanceof OrarioTableModelDatiCambioNumero) {
			OrarioTableModelDatiCambioNumero d1 = (OrarioTableModelDatiCambioNumero)o1;
			OrarioTableModelDatiCambioNumero d2 = (OrarioTableModelDatiCambioNumero)o2;
			
			return compare(d1.getFirst().numero, d2.getFirst().numero);
		}
		
		//Orario (con icone)
		if (o1 instanceof CellaIcona && o2 instanceof CellaIcona) {
			CellaIcona ci1 = (CellaIcona)o1;
			CellaIcona ci2 = (CellaIcona)o2;
			
			return compare(ci1.testo, ci2.testo);
		}

		return compare(o1.toString(), o2.toString());
	}
	
	public int compare(String s1, String s2) {
		//Se la stringa è vuota (se indicato) la mette in fondo
		if (vuotoUltimo) {
			if (s1.isEmpty() && s2.isEmpty())
				return 0;
			if (s1.isEmpty())
				return 1;
			if (s2.isEmpty())
				return -1;
		}
		
		//Estrai numeri dalla stringa
		String ns1 = s1.replaceAll("\\D+", "");	//s1 = "1234_56" -> ns1 = "123456"
		String ns2 = s2.replaceAll("\\D+", "");

		// Strings with no digits sort after strings with digits, and among themselves by plain
		// compareTo.
		if (ns1.isEmpty() || ns2.isEmpty()) {	//Stringhe senza numeri
			if (ns1.isEmpty() && ns2.isEmpty()) 
				return s1.compareTo(s2);	//Se necessario ordinare stringhe

			if (ns1.isEmpty())	//Le stringhe senza numeri vanno ordinate in fondo
				return 1;
			else
				return -1;
		}
		
		/*
		 * Due casi:
		 * 	1: Numeri fino a 18 cifre, Long
		 * 	2: Numeri lunghi, BigInteger
		 */
		if (ns1.length() <= 18 && ns2.length() <= 18) {
			Long i1 = null;
			Long i2 = null;

			try {
				i1 = Long.parseLong(ns1);
			} catch (NumberFormatException e) {
				// Non fare nulla verrà restituito valore corretto
			}

			try {
				i2 = Long.parseLong(ns2);
			} catch (NumberFormatException e) {
				// Non fare nulla verrà restituito valore corretto
			}

			int c = i1.compareTo(i2);
			// Equal numbers fall back to the full string so the order is total, e.g. "8830" vs
			// "08830".
			if (c == 0)
				return s1.compareTo(s2);	//Evita numeri uguali scritti male: "1234" II e "01234" I
			else
				return c;
		} else {
			BigInteger i1 = null;
			BigInteger i2 = null;

			try {
				i1 = new BigInteger(ns1);
			} catch (NumberFormatException e) {
				// Non fare nulla verrà restituito valore corretto
			}

			try {
				i2 = new BigInteger(ns2);
			} catch (NumberFormatException e) {
				// Non fare nulla verrà restituito valore corretto
			}

			int c = i1.compareTo(i2);
			if (c == 0)
				return s1.compareTo(s2);	//Evita numeri uguali scritti male: "1234" II e "01234" I
			else
				return c;
		}
	}
}
