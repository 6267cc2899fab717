/*
 * Plain holder for one rush-hour definition: the train categories, a line id, start and end
 * station ids, and start and end time limits. It has package-private getters, public setters and
 * no checks, so every field keeps whatever was last set.
 */
package com.cymelia.ot.oreDiPunta;

import com.cymelia.strutture.IDatiCategoriaTreno;

import java.util.List;

class DatiRushHour {
	private List<IDatiCategoriaTreno> listCategorie;
	/**
	 * Boxed Integer ids, so each one stays null until its setter is called.
	 */
	private Integer idLinea;
	private Integer idStazioneDa;
	private Integer idStazioneA;
	private LimiteTemporaleRushHour inizio;
	private LimiteTemporaleRushHour fine;
	
	List<IDatiCategoriaTreno> getCategorie() {return listCategorie;}
	Integer getLinea() {return idLinea;}
	Integer getDaStazione() {return idStazioneDa;}
	Integer getAStazione() {return idStazioneA;}
	LimiteTemporaleRushHour getInizio() {return inizio;}
	LimiteTemporaleRushHour getFine() {return fine;}
	
	public void setCategorie(List<IDatiCategoriaTreno> listCategorie) {this.listCategorie = listCategorie;}
	public void setLinea(Integer idLinea) {this.idLinea = idLinea;}
	public void setDaStazione(Integer idStazioneDa) {this.idStazioneDa = idStazioneDa;}
	public void setAStazione(Integer idStazioneA) {this.idStazioneA = idStazioneA;}
	public void setInizio(LimiteTemporaleRushHour inizio) {this.inizio = inizio;}
	public void setFine(LimiteTemporaleRushHour fine) {this.fine = fine;}
	
}
