/*
 * Carries the outcome of a deletion-permission check: a PermessoCancellazione value plus a train
 * id, a family id, or neither, depending on which static factory built it. The constructor is
 * private, so instances come only from those three factories, and each leaves its unused
 * identifiers null. equals and hashCode both cover all three fields and accept nulls, so two
 * results built from the same values are equal and can be used as map keys or set members.
 */
package com.cymelia.editorlinee;

import com.cymelia.motoreOrario.strutture.IDTreno;

class RisultatoPermessoCancellazione {
	private PermessoCancellazione permessoCancellazione;
	private IDTreno idTreno;
	private Integer idFamiglia;
	
	private RisultatoPermessoCancellazione(PermessoCancellazione permessoCancellazione, IDTreno idTreno, Integer idFamiglia) {
		this.permessoCancellazione = permessoCancellazione;
		this.idTreno = idTreno;
		this.idFamiglia = idFamiglia;
	}
	
	static RisultatoPermessoCancellazione newPermessoTreno(PermessoCancellazione permessoCancellazione, IDTreno idTreno) {
		return new RisultatoPermessoCancellazione(permessoCancellazione, idTreno, null);
	}

	/**
	 * The int family id is boxed, so a result from this factory always has a non-null family id
	 * and a null train id.
	 */
	static RisultatoPermessoCancellazione newPermessoFamiglia(PermessoCancellazione permessoCancellazione, int idFamiglia) {
		return new RisultatoPermessoCancellazione(permessoCancellazione, null, idFamiglia);
	}

	static RisultatoPermessoCancellazione newPermesso(PermessoCancellazione permessoCancellazione) {
		return new RisultatoPermessoCancellazione(permessoCancellazione, null, null);
	}

	public PermessoCancellazione getPermessoCancellazione() {
		return permessoCancellazione;
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public Integer getIdFamiglia() {
		return idFamiglia;
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof RisultatoPermessoCancellazione)) return false;
		RisultatoPermessoCancellazione other = (RisultatoPermessoCancellazione) o;
		Object thisIdFamiglia = getIdFamiglia();
		Object otherIdFamiglia = other.getIdFamiglia();
		// Each of the three comparisons treats two nulls as equal and a null against a non-null
		// value as different.
		if(thisIdFamiglia == null ? otherIdFamiglia != null : !thisIdFamiglia.equals(otherIdFamiglia)) return false;
		Object thisPermesso = getPermessoCancellazione();
		Object otherPermesso = other.getPermessoCancellazione();
		if(thisPermesso == null ? otherPermesso != null : !thisPermesso.equals(otherPermesso)) return false;
		Object thisIdTreno = getIdTreno();
		Object otherIdTreno = other.getIdTreno();
		if(thisIdTreno == null ? otherIdTreno != null : !thisIdTreno.equals(otherIdTreno)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Fields are combined in the order family, permission, train, starting from 1 with
		// multiplier 59, and a null field adds 43. For example, all three null gives
		// ((1*59+43)*59+43)*59+43 = 357642.
		final int prime = 59;
		int result = 1;
		Object idFamigliaObj = getIdFamiglia();
		result = result * prime + (idFamigliaObj == null ? 43 : idFamigliaObj.hashCode());
		Object permessoObj = getPermessoCancellazione();
		result = result * prime + (permessoObj == null ? 43 : permessoObj.hashCode());
		Object idTrenoObj = getIdTreno();
		result = result * prime + (idTrenoObj == null ? 43 : idTrenoObj.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "RisultatoPermessoCancellazione(permessoCancellazione=" + getPermessoCancellazione() + ", idTreno="
				+ getIdTreno() + ", idFamiglia=" + getIdFamiglia() + ")";
	}
}
