package com.cymelia.fondamentali.orari;

import com.cymelia.fondamentali.DatiMatriceStazione;
import com.cymelia.fondamentali.MatriciStazione;

import java.util.LinkedList;
import java.util.List;

/**
 * Classe utilizzata per contenere i dati relativi ad una stazione inerenti i binari (matrice 
 * binari/archi).
 *
 */
class MatriceBinariStazione
{
	/**
	 * Valori accoppiati per ogni binario della matrice della stazione. I singoli archi vengono rappresentati da un
	 * oggetto
	 */
	private List<ArchiBinario> archiBinari;
	
	/**
	 * Builds and initializes the MatriceBinariStazione
	 */
	protected MatriceBinariStazione(MatriciStazione ms)
	{
		// initialize attributes
		archiBinari = new LinkedList<ArchiBinario>();
		// One ArchiBinario is copied per matrix entry, in the order the iterator returns them.
		for (DatiMatriceStazione dms : ms.iteratoreDati())
		{
			ArchiBinario ab = new ArchiBinario();
			ab.idArcoIngresso = dms.idArcoIngresso;
			ab.idArcoUscita = dms.idArcoUscita;
			ab.idBinarioStazione = dms.idBinarioStazione;
			archiBinari.add(ab);
		}
	}

	/* Aggiunge gli archi di un binario della matrice */
	protected void addArchiBinario(ArchiBinario ab)
	{
		archiBinari.add(ab);	
	}
	
	protected List<ArchiBinario> getArchiBinari()
	{
		return archiBinari;
	}
	
	/* Ritorna il binario relativo agli archi passati */
	protected Integer getBinarioArchi(Integer idArcoIngresso, Integer idArcoUscita)
	{
		// The first entry in list order wins when more than one track matches the same arcs.
		for (ArchiBinario ab : archiBinari)
		{
			boolean inValid = false;
			boolean outValid = false;
			// A null arc in an entry matches only a null argument, so an entry with no entry arc
			// can still be found by passing null.
			if (ab.idArcoIngresso == null)
				inValid = idArcoIngresso == null;
			else
				inValid = ab.idArcoIngresso.equals(idArcoIngresso);
			
			if (ab.idArcoUscita == null)
				outValid = idArcoUscita == null;
			else
				outValid = ab.idArcoUscita.equals(idArcoUscita);
			
			if (inValid && outValid)
				return ab.idBinarioStazione;
		}
		return null;
	}
	
	/* Ritorna i binari relativi all'arco di ingresso passato (se questo č null ritorna una lista vuota) */
	protected List<Integer> getBinariArcoIngresso(Integer idArcoIngresso)
	{
		List<Integer> lista = new LinkedList<Integer>();
		// Entries with a null arc are never returned here, unlike in getBinarioArchi.
		if (idArcoIngresso == null)
			return lista;
		for (ArchiBinario ab: archiBinari)
			if (ab.idArcoIngresso != null && ab.idArcoIngresso.equals(idArcoIngresso))
				lista.add(ab.idBinarioStazione);
		return lista;
	}
	
	/* Ritorna i binari relativi all'arco di uscita passato (se questo č null ritorna una lista vuota) */
	protected List<Integer> getBinariArcoUscita(Integer idArcoUscita)
	{
		List<Integer> lista = new LinkedList<Integer>();
		if (idArcoUscita == null)
			return lista;
		for (ArchiBinario ab: archiBinari)
			if (ab.idArcoUscita != null && ab.idArcoUscita.equals(idArcoUscita))
				lista.add(ab.idBinarioStazione);
		return lista;
	}
	
}
