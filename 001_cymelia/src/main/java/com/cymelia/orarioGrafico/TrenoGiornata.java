/*
 * Immutable key pairing a train with a day, so maps and sets can index data per train per day.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

class TrenoGiornata {

	private IDTreno idTreno;
	private Integer giornata;

	public TrenoGiornata(IDTreno idTreno, Integer giornata) {
		this.idTreno = idTreno;
		this.giornata = giornata;
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public Integer getGiornata() {
		return giornata;
	}

	@Override
	public int hashCode() {
		// Both fields feed the hash, and Objects.hashCode maps null to 0. A null train with a null
		// day therefore hashes to 7 * 61 * 61 = 26047.
		int hash = 7;
		hash = 61 * hash + Objects.hashCode(this.idTreno);
		hash = 61 * hash + Objects.hashCode(this.giornata);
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
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TrenoGiornata other = (TrenoGiornata) obj;
		if (!Objects.equals(this.idTreno, other.idTreno)) {
			return false;
		}
		if (!Objects.equals(this.giornata, other.giornata)) {
			return false;
		}
		return true;
	}

}
