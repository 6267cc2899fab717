package com.cymelia.workingTimeTable.gbtt;

/** Istanza definente un orario di una specifica localita' su un treno
 */
public class OrarioGBTT
{
	/** Orario in secondi dall'inizio della giornata */
	private Integer orario;
	/** Specifica se si sta parlando di una partenza (true) o di un arrivo (false) */
	private boolean partenza;
	
	/** Costruttore
	 * @param orario L'orario in secondi
	 * @param partenza Specfica se si sta parlando di una partenza (true) o di un arrivo (false)
	 */
	public OrarioGBTT(Integer orario, boolean partenza)
	{
		super();
		// The time may be null; it is kept as given.
		this.orario = orario;
		this.partenza = partenza;
	}

	// Metodi get & set
	public Integer getOrario()
	{
		return orario;
	}

	public boolean isPartenza()
	{
		return partenza;
	}

	public void setOrario(Integer orario)
	{
		this.orario = orario;
	}

	public void setPartenza(boolean partenza)
	{
		this.partenza = partenza;
	}
}
