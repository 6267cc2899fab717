package com.cymelia.fondamentali.orari;

import com.cymelia.motoreOrario.strutture.IDTreno;

/**
 * Class that contains the train that crosses the location and it's time interval
 *
 */
public class OrarioTreno implements Comparable<OrarioTreno>
{
	/** Id of the train for the specific operation */
	private IDTreno idTreno;
	
	/** Departure day of the train */
	private Integer giornataPartenza;
	
	/** Number of train passage */
	private int passaggio;
	
	/** Start time */
	private Integer orarioInizio;
	
	/** End time */
	private Integer orarioFine;
	
	/**
	 * Build and initialize the orario treno object
	 * @param idTreno
	 * @param giornataPartenza
	 * @param passaggio
	 * @param orarioInizio
	 * @param orarioFine
	 */
	protected OrarioTreno(IDTreno idTreno, Integer giornataPartenza, int passaggio,
			Integer orarioInizio, Integer orarioFine)
	{
		this.idTreno = idTreno;
		this.giornataPartenza = giornataPartenza;
		this.passaggio = passaggio;
		this.orarioInizio = orarioInizio;
		this.orarioFine = orarioFine;
	}

	public IDTreno getIDTreno() {
		return idTreno;
	}

	public Integer getGiornataPartenza() {
		return giornataPartenza;
	}

	public int getPassaggio() {
		return passaggio;
	}

	public Integer getOrarioInizio() {
		return orarioInizio;
	}
	
	public Integer getOrarioFine() {
		return orarioFine;
	}

	@Override
	public int compareTo(OrarioTreno o)
	{
		// Any train sorts after null.
		if (o == null)
			return 1;
		// A null start time sorts first, and two null starts compare as equal.
		if (orarioInizio == null)
			return o.orarioInizio == null ? 0 : -1;
		if (o.orarioInizio == null)
			return 1;
		return orarioInizio.compareTo(o.orarioInizio);
	}	
}
