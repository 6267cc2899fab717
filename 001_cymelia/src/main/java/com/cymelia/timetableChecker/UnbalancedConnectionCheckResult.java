/*
 * Holds one unbalanced connection found by the checker: the connection's train, passage and
 * station data, together with the day it was found on. The table model reads rows from it, and the
 * panel builds one for each mismatch it finds. Equality covers both the connection data and the
 * day.
 */
package com.cymelia.timetableChecker;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public final class UnbalancedConnectionCheckResult {
	private final DatiTrenoCorrispondente datiTrenoCorrispondente;
	private final int giorno;
	
	/**
	 * Stores a new DatiTrenoCorrispondente built from the argument rather than the caller's own
	 * instance.
	 */
	public UnbalancedConnectionCheckResult(DatiTrenoCorrispondente datiTrenoCorrispondente, int giorno) {
		this.datiTrenoCorrispondente = new DatiTrenoCorrispondente(datiTrenoCorrispondente);
		this.giorno = giorno;
	}
	
	public Collection<IDTreno> getIdTreni() {
		return datiTrenoCorrispondente.getTreni();
	}
	
	public Set<TrenoPassaggio> getTreniPassaggi() {
		return datiTrenoCorrispondente.getTreniPassaggi();
	}
	
	public Set<TrenoPassaggioCorrispondenza> getTreniPassaggiCorrispondenze() {
		return datiTrenoCorrispondente.getTreniPassaggiCorrispondenze();
	}
	
	public int getIdLocalita() {
		return datiTrenoCorrispondente.getIDLocalita();
	}
	
	public Integer getIdBinario() {
		return datiTrenoCorrispondente.getIDBinario();
	}
	
	/**
	 * Gives the day as a prefix for time cells in the table. For example, day 2 gives "2d:", while
	 * day 0 or a negative day gives an empty string so the time stands alone.
	 */
	public String getDayPrefix() {
		if (giorno > 0)
			return giorno + "d:";
		
		return "";
	}
	
	

	/**
	 * Hashes the same two fields that equals compares, so equal results can share a hash set.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 67 * hash + Objects.hashCode(this.datiTrenoCorrispondente);
		hash = 67 * hash + this.giorno;
		return hash;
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
		final UnbalancedConnectionCheckResult other = (UnbalancedConnectionCheckResult) obj;
		if (this.giorno != other.giorno) {
			return false;
		}
		if (!Objects.equals(this.datiTrenoCorrispondente, other.datiTrenoCorrispondente)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "UnbalancedConnectionCheckResult{" + "datiTrenoCorrispondente=" + datiTrenoCorrispondente + ", giorno=" + giorno + '}';
	}

}
