package com.cymelia.graforete;

import java.util.Iterator;

/**
 * Risultato del taglio delle code di una statistica dei ritardi: l'iteratore sui valori di
 * ritardo da scorrere e il numero di treni da tenere.
 */
class Pair
{
	/**
	 * Iterator over the delays to scan, and the number of trains kept.
	 */
	private final Iterator<Double> stat;
	private final int numeroTreniDaTenere;

	Pair(Iterator<Double> stat, int numeroTreniDaTenere)
	{
		this.stat = stat;
		this.numeroTreniDaTenere = numeroTreniDaTenere;
	}

	Iterator<Double> getStat()
	{
		return stat;
	}

	int getNumeroTreniDaTenere()
	{
		return numeroTreniDaTenere;
	}
}
