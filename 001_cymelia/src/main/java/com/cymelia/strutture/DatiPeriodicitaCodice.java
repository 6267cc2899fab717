/*
 * Holds one periodicity code of a service: a seven-entry flag array, a progressive number and an
 * optional offset. The service id is read from the DatiPeriodicitaServizio given at construction.
 */
package com.cymelia.strutture;

import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;

import java.util.Arrays;
import java.util.Objects;

public class DatiPeriodicitaCodice implements IDatiPeriodicitaCodice{

	private DatiPeriodicitaServizio dps; 
	public boolean[] codice;
	public int progressivo;
	public Integer offsetPeriodicita;

	public DatiPeriodicitaCodice(DatiPeriodicitaServizio dps){
		this.dps = dps;
		codice = new boolean[7];
	}

	/**
	 * Copies the first seven flags one by one into a new array, so the two codes never share it;
	 * dpc's array must hold at least seven entries.
	 */
	public DatiPeriodicitaCodice(DatiPeriodicitaServizio dps, IDatiPeriodicitaCodice dpc){
		this.dps = dps;
		codice = new boolean[7];
		for(int x = 0; x < 7; x++)
			codice[x] = dpc.getCodice()[x];
		progressivo = dpc.getProgressivo();
		offsetPeriodicita = dpc.getOffsetPeriodicita();
		
	}

	/**
	 * Equality and hash go through getIdServizio, so dps must be non-null. Two codes are equal
	 * when service id, progressivo, flag contents and offset all match.
	 */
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
		final DatiPeriodicitaCodice other = (DatiPeriodicitaCodice) obj;
		if (getIdServizio() != other.getIdServizio()) {
			return false;
		}
		if (getProgressivo() != other.getProgressivo()) {
			return false;
		}
		if (!Arrays.equals(codice, other.codice)) {
			return false;
		}
		if (!Objects.equals(offsetPeriodicita, other.offsetPeriodicita)) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 61 * hash + getIdServizio();
		hash = 61 * hash + Arrays.hashCode(getCodice());
		hash = 61 * hash + getProgressivo();
		hash = 61 * hash + Objects.hashCode(getOffsetPeriodicita());
		return hash;
	}

	@Override
	public boolean[] getCodice() {
		return codice;
	}

	@Override
	public int getIdServizio() {
		return dps.idServizio;
	}

	@Override
	public int getProgressivo() {
		return progressivo;
	}

	@Override
	public Integer getOffsetPeriodicita() {
		return offsetPeriodicita;
	}

}
