/*
 * Holds a location's data in public fields and accessors. Descriptions are kept in a map keyed by
 * the integer id of each code type, and every description method reaches them through getID().
 * Identity depends only on idLocalita. The copy constructor gives the copy its own description map
 * but shares the other references.
 */
package com.cymelia.strutture;

import com.impossibl.postgres.utils.guava.Preconditions;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DatiLocalita implements IDatiLocalita, Serializable {

	public int idLocalita;
	public String uuid;
	public int idGestore;
	private IDatiTipoDiLocalita tipo;
	private IDatiStationLoadFactor stationLoadFactor;
	private byte[] commento;
	@Deprecated
	public Map<Integer, String> mappaDescrizioni;
	public Double latitudine;
	public Double longitudine;
	public Integer distanzaPSSx;
	public Integer distanzaPSDx;
	public Integer coincidenzaStessoMarciapiede;
	public Integer coincidenzaAltroMarciapiede;
	public boolean stazioneDiConfine;
	private int gradoImportanza;
	public Date dataUltimaModifica;

	private boolean nuovo;

	/**
	 * The description map starts empty; tipo and stationLoadFactor stay null until their setters
	 * are called.
	 */
	public DatiLocalita (boolean nuovo) {

		mappaDescrizioni = new HashMap<>();
		this.nuovo = nuovo;
	}

	/**
	 * tipo, stationLoadFactor, commento and dataUltimaModifica are the same objects as in the
	 * source, so changing the Date or the array contents affects both.
	 */
	public DatiLocalita(DatiLocalita old) {
		this.idLocalita                = old.idLocalita;
		this.uuid                      = old.uuid;
		this.idGestore                 = old.idGestore;
		this.tipo                      = old.tipo;
		this.stationLoadFactor         = old.stationLoadFactor;
		this.latitudine                = old.latitudine;
		this.longitudine               = old.longitudine;
		this.distanzaPSSx              = old.distanzaPSSx;
		this.distanzaPSDx              = old.distanzaPSDx;
		this.coincidenzaStessoMarciapiede = old.coincidenzaStessoMarciapiede;
		this.coincidenzaAltroMarciapiede = old.coincidenzaAltroMarciapiede;
		this.stazioneDiConfine         = old.stazioneDiConfine;
		this.mappaDescrizioni          = new HashMap<>(old.mappaDescrizioni);
		this.gradoImportanza           = old.gradoImportanza;
		this.dataUltimaModifica        = old.dataUltimaModifica;
		this.nuovo                     = old.nuovo;
		this.commento                  = old.commento;
	}

	@Override
	public int getID() {
		return idLocalita;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	public int getIDLocalita() {
		return idLocalita;
	}

	@Override
	public IDatiTipoDiLocalita getTipo() {
		return tipo;
	}

	@Override
	public void setTipo(IDatiTipoDiLocalita tipo) {
		// checkNotNull throws NullPointerException on null, so once set the type cannot be cleared
		// through this setter.
		Preconditions.checkNotNull(tipo);
		this.tipo = tipo;
	}

	@Override
	public IDatiStationLoadFactor getStationLoadFactor() {
		return stationLoadFactor;
	}

	@Override
	public void setStationLoadFactor(IDatiStationLoadFactor stationLoadFactor) {
		Preconditions.checkNotNull(stationLoadFactor);
		this.stationLoadFactor = stationLoadFactor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DatiLocalita other = (DatiLocalita) obj;
		// Two locations with the same id are equal whatever their other data, matching hashCode,
		// which also uses only the id.
		if (this.idLocalita != other.idLocalita) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 61 * hash + this.idLocalita;
		return hash;
	}

	@Override
	public boolean isNuovo() {
		return nuovo;
	}

	public void setNonNuovo() {
		nuovo = false;
	}

	@Override
	public String toString () {
		// With no descriptions the id is shown; otherwise the first value in HashMap iteration
		// order, which is not tied to any particular code type.
		return mappaDescrizioni.isEmpty() ? Integer.toString(idLocalita) : mappaDescrizioni.values().iterator().next();
	}

	@Override
	public String getDescrizione (IDatiTipoCodice tipoCodice) {
		return mappaDescrizioni.get(tipoCodice.getID());
	}

	// i nomi autogenerati iniziano con '~'
	@Override
	public boolean isNomeAutogenerato (IDatiTipoCodice dtc) {
		// For example a description "~A" gives true, while a missing or empty description gives
		// false.
		return mappaDescrizioni.containsKey(dtc.getID())
			&& !mappaDescrizioni.get(dtc.getID()).isEmpty()
			&& mappaDescrizioni.get(dtc.getID()).startsWith("~")
		;
	}

	@Override
	public String getDescrizioneDefault() {
		// Unlike toString there is no fallback: an empty map makes next() throw
		// NoSuchElementException.
		return mappaDescrizioni.values().iterator().next();
	}

	@Override
	public boolean setDescrizione(IDatiTipoCodice dtc, String descrizione) {
		// Replaces any previous description for that code type and never reports failure.
		mappaDescrizioni.put(dtc.getID(), descrizione);
		return true;
	}

	@Override
	public int getGradoImportanza() {
		return gradoImportanza;
	}

	@Override
	public void setGradoImportanza(int gradoImportanza) {
		this.gradoImportanza = gradoImportanza;
	}

	@Override
	public void setCommento(byte[] commento) {
		// The array is stored and later returned as the same reference, without copying.
		this.commento = commento;
	}

	@Override
	public byte[] getCommento() {
		return commento;
	}

}
