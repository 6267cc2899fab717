package com.cymelia.fondamentali.orari;

/**
 * Class that represents the data relatives to a train route that contain the delays
 */
public class DatiRitardiPassaggio
{
	/** Differenza di tempo rispetto all'arrivo previsto nell'orario */
	Integer differenzaArrivo;
	
	/** Differenza di tempo rispetto alla partenza prevista nell'orario */
	Integer differenzaPartenza;
	
	/** Arrival time of the train */
	Integer oraArrivoCircolato;
	
	/** Departure time of the train */
	Integer oraPartenzaCircolato;
	
	/** Id of the station track */
	Integer idBinarioStazione;
	
	/** Informa se questo passaggio č stato interpolato (vero) o meno (falso)
	 */
	boolean interpolato;
	
	/**
	 * Initialize the DatiRitardiPassaggio object
	 * @param differenzaArrivo
	 * @param differenzaPartenza
	 * @param oraArrivoCircolato
	 * @param oraPartenzaCircolato
	 * @param idBinarioStazione
	 * @param interpolato
	 */
	protected DatiRitardiPassaggio(Integer differenzaArrivo, Integer differenzaPartenza,
			Integer oraArrivoCircolato, Integer oraPartenzaCircolato,
			Integer idBinarioStazione, boolean interpolato)
	{
		// Every field is stored as given; any of the Integer values may be null and is returned
		// unchanged by the getters.
		super();
		this.differenzaArrivo = differenzaArrivo;
		this.differenzaPartenza = differenzaPartenza;
		this.oraArrivoCircolato = oraArrivoCircolato;
		this.oraPartenzaCircolato = oraPartenzaCircolato;
		this.idBinarioStazione = idBinarioStazione;
		// When true the passage was filled in rather than recorded, and getPassaggi(false) leaves
		// it out.
		this.interpolato = interpolato;
	}

	public Integer getDifferenzaArrivo() {
		return differenzaArrivo;
	}

	public Integer getDifferenzaPartenza() {
		return differenzaPartenza;
	}

	public Integer getIdBinarioStazione() {
		return idBinarioStazione;
	}
	
	public boolean isInterpolato() {
		return interpolato;
	}

	public Integer getOraArrivoCircolato() {
		return oraArrivoCircolato;
	}

	public Integer getOraPartenzaCircolato() {
		return oraPartenzaCircolato;
	}
	
	
}
