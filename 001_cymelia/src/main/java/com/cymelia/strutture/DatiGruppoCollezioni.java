/*
 * Holds a group's id, description and new-record flag, plus the ids of the collections it
 * includes. The ids are kept in a HashSet, so duplicates collapse and order is not kept. Equality
 * and hashing use the id, description and flag, ordering uses the id alone, and none of them look
 * at the included ids.
 */
package com.cymelia.strutture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class DatiGruppoCollezioni implements Comparable<DatiGruppoCollezioni> {
	private int idGruppoCollezioni;
	private String descrizione;
	private Collection<Integer> collezioniIncluse;
	
	private boolean isNuovo;

	public DatiGruppoCollezioni(boolean isNuovo) {
		descrizione = "";
		this.isNuovo = isNuovo;
		collezioniIncluse = new HashSet<>();
	}

	/**
	 * Copia solo i dati propri (id, descrizione, flag isNuovo); collezioniIncluse non viene copiato.
	 * @param dgc
	 */
	public DatiGruppoCollezioni(DatiGruppoCollezioni dgc){
		idGruppoCollezioni = dgc.idGruppoCollezioni;
		descrizione = dgc.descrizione;
		isNuovo = dgc.isNuovo;
		collezioniIncluse = new HashSet<>();
	}

	public int getIdGruppoCollezioni() {
		return idGruppoCollezioni;
	}

	public void setIdGruppoCollezioni(int idGruppoCollezioni) {
		this.idGruppoCollezioni = idGruppoCollezioni;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	/**
	 * Returns the live set, so changes made through it alter this group.
	 */
	public Collection<Integer> getCollezioniIncluse() {
		return collezioniIncluse;
	}

	public void setCollezioniIncluse(Collection<Integer> collezioniIncluse) {
		// Copies into a new set, so the caller's collection stays independent; passing null throws
		// NullPointerException.
		this.collezioniIncluse = new HashSet<>(collezioniIncluse);
	}

	public void addCollezione(int idCollezione) {
		collezioniIncluse.add(idCollezione);
	}

	public void removeCollezione(int idCollezione) {
		// The int is boxed and removed as a value, since Collection has no index-based remove.
		collezioniIncluse.remove(idCollezione);
	}

	public boolean isNuovo() {
		return isNuovo;
	}

	public void setNonNuovo() {
		isNuovo = false;
	}

	@Override
	public int hashCode() {
		// The flag is part of both the hash and equals, so calling setNonNuovo changes both
		// results for the same instance.
		int hash = 5;
		hash = 67 * hash + this.idGruppoCollezioni;
		hash = 67 * hash + Objects.hashCode(this.descrizione);
		hash = 67 * hash + (this.isNuovo ? 1 : 0);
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
		final DatiGruppoCollezioni other = (DatiGruppoCollezioni) obj;
		if (this.idGruppoCollezioni != other.idGruppoCollezioni) {
			return false;
		}
		if (this.isNuovo != other.isNuovo) {
			return false;
		}
		if (!Objects.equals(this.descrizione, other.descrizione)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		String retStr = "Gruppo collezioni: id=" + idGruppoCollezioni + ", descrizione=" + descrizione + ", collezioniIncluse=";
		boolean isCollezioneInclusaScritta = false;
		// Ids are joined with '&' in set iteration order; for example, ids 3 and 7 give
		// collezioniIncluse=3&7.
		for (int idColl : collezioniIncluse) {
			if(isCollezioneInclusaScritta) {
				retStr += "&";
			}
			else {
				isCollezioneInclusaScritta = true;
			}
			
			retStr += "" + idColl;
		}
		retStr += ", isNuovo=" + isNuovo;
		
		return retStr;
	}

	@Override
	public int compareTo(DatiGruppoCollezioni o) {
		// Orders by id alone: id 2 against id 5 gives -3.
		return this.idGruppoCollezioni - o.idGruppoCollezioni;
	}
	
}
