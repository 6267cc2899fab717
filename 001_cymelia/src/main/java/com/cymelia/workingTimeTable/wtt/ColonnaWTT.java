/*
 * Holds one train's column of a timetable: a train identifier and an ordered list of per-location
 * entries. Entries are added through the constructors or addLocalitaDato, and lookups scan the
 * list by location id.
 */
package com.cymelia.workingTimeTable.wtt;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.LinkedList;
import java.util.List;

public class ColonnaWTT {
	private IDTreno idTreno;
	private List<LocalitaTipo> listLocalitaDati;
	
	public ColonnaWTT(IDTreno idTreno) {
		super();
		this.idTreno = idTreno;
		this.listLocalitaDati = new LinkedList<LocalitaTipo>();
	}

	public ColonnaWTT(IDTreno idTreno, LocalitaTipo ld) {
		super();
		this.idTreno = idTreno;
		this.listLocalitaDati = new LinkedList<LocalitaTipo>();
		this.listLocalitaDati.add(ld);
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public List<LocalitaTipo> getListLocalitaDati() {
		return listLocalitaDati;
	}
	
	public void addLocalitaDato(LocalitaTipo ld) {
		this.listLocalitaDati.add(ld);
	}
	
	/**
	 * Returns the passing value of the first entry whose location id matches, or null when no
	 * entry matches. Later duplicates are never reached.
	 */
	public Integer getPassaggioLocalita(int idLocalita) {
		for(LocalitaTipo lt : this.listLocalitaDati) {
			if(lt.getIdLocalita() == idLocalita)
				return lt.getPassaggio();
		}
		return null;
	}
	
	public boolean contieneLocalita(int idLocalita) {
		for(LocalitaTipo lt : this.listLocalitaDati) {
			if(lt.getIdLocalita() == idLocalita)
				return true;
		}
		return false;
	}
}
