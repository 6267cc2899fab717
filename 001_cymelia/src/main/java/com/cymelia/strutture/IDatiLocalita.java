/*
 * Location carrying a UUID, a location type, a station load factor, an integer importance grade
 * and a comment held as raw bytes. Descriptions are set per code type, and the boolean result of
 * setDescrizione reports whether that change succeeded.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

public interface IDatiLocalita extends INomeUnivocoTipiCodice {
	
	public String getUUID();

	public IDatiTipoDiLocalita getTipo();
	public void setTipo(IDatiTipoDiLocalita tipo);
	
	public IDatiStationLoadFactor getStationLoadFactor();
	public void setStationLoadFactor(IDatiStationLoadFactor stationLoadFactor);
	
	public boolean isNuovo();
	
	public boolean setDescrizione(IDatiTipoCodice tipoCodice, String descrizione);
	
	/**
	 * Grado di importanza della localita'.
	 */
	public int getGradoImportanza();
	
	public void setGradoImportanza(int gradoImportanza);

	public void setCommento(byte[] commento);

	public byte[] getCommento();
	
}
