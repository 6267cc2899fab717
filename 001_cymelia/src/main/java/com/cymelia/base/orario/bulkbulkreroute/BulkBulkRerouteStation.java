/*
 * Holds one station of a reroute with the stop type it requires, its track data and the outgoing
 * edge that links it to the next station. Location id -1 marks "no station", which isNone tests.
 * Stop type and track data come in through the constructor; the outgoing edge is attached later by
 * setArcoUscente. isMatchingStopType tells whether a timetable passage fits the required stop
 * type.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.strutture.TipoPassaggio;

/**
 * Una localita 'stazione' di un reroute, con tipo di fermata,
 * dati del binario e arco uscente.
 * Un idLocalita pari a -1 indica nessuna stazione.
 */
public class BulkBulkRerouteStation implements IBulkBulkRerouteStation {
    private int idLocalita;
    private BulkBulkRerouteStopType stopType;
    private BulkBulkRerouteDatiBinarioStazione datiBinario;
    /**
     * Not set by the constructor, so it stays null until setArcoUscente is called.
     */
    private BulkBulkRerouteEdge arcoUscente;

    public BulkBulkRerouteStation(final int idLocalita, 
    		BulkBulkRerouteStopType stopType, 
    		BulkBulkRerouteDatiBinarioStazione datiBinario) {
        this.idLocalita = idLocalita;
        this.stopType = stopType;
        this.datiBinario = datiBinario;
    }
    
	/* (non-Javadoc)
     * @see com.cymelia.base.orario.bulkbulkreroute.IBulkBulkRerouteStation#getIdLocalita()
     */
    public int getIdLocalita() {
        return idLocalita;
    }

    public BulkBulkRerouteStopType getStopType() {
        return stopType;
    }

    public BulkBulkRerouteDatiBinarioStazione getDatiBinario() {
        return datiBinario;
    }
    
    public BulkBulkRerouteEdge getArcoUscente() {
    	return arcoUscente;
    }
    
	public void setStopType(BulkBulkRerouteStopType stopType) {
		this.stopType = stopType;
	}

	public void setDatiBinario(BulkBulkRerouteDatiBinarioStazione datiBinario) {
		this.datiBinario = datiBinario;
	}

	public void setArcoUscente(BulkBulkRerouteEdge arcoUscente) {
		this.arcoUscente = arcoUscente;
	}
	
	/**
	 * ANY accepts every passage, PASS only TRANSITO, and STOP every other value, including a null
	 * passage; a null stopType throws at the switch.
	 */
	boolean isMatchingStopType(TipoPassaggio tipoPassaggio) {
      switch(this.stopType) {
         case ANY:
            return true;
         case PASS:
            return tipoPassaggio == TipoPassaggio.TRANSITO;
         case STOP:
            return tipoPassaggio != TipoPassaggio.TRANSITO;
      }
      // Reached only by an enum constant that has no case above.
      return false;
	}

	void setIdLocalita(int idLocalita) {
		this.idLocalita = idLocalita;
	}
	
	boolean isNone() {
		return this.idLocalita == -1;
	}
}
