/*
 * Holds the data of one manoeuvre, whose start is either a fixed time of day or an offset from a
 * given train passage, at its arrival or its departure. setOrariFissi and setDeltaInizio each
 * clear the other mode's fields, so at most one mode is set at a time. The start and end getters
 * work only in the fixed-time mode and throw otherwise.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.LinkedList;

public class DatiManovra{

	public int idCorrispondenza;

	public int idLocalitaDeposito;
	public boolean arrivoDaDeposito;

	private Integer oraPartenza;
	private Integer deltaInizioRispettoTreno;
	private IDTreno idTreno;
	private Integer passaggio;
	private Boolean arrivo;

	public Integer tdsMinimo;
	public Integer durataManovra;
	
	public int idComposizione;
	public LinkedList<Integer> idRotabili;

	public DatiManovra() {
	}

	/**
	 * Copies every field. The idRotabili list is rebuilt as a new list with the same elements,
	 * while the IDTreno reference is shared with the source.
	 */
	public DatiManovra(DatiManovra dm) {
		idCorrispondenza = dm.idCorrispondenza;
		idLocalitaDeposito = dm.idLocalitaDeposito;
		arrivoDaDeposito = dm.arrivoDaDeposito;

		oraPartenza = dm.oraPartenza;
		deltaInizioRispettoTreno = dm.deltaInizioRispettoTreno;
		idTreno = dm.idTreno;
		passaggio = dm.passaggio;
		arrivo = dm.arrivo;
		tdsMinimo = dm.tdsMinimo;
		durataManovra = dm.durataManovra;
		idComposizione = dm.idComposizione;
		if (dm.idRotabili != null) {
			idRotabili = new LinkedList<>();
			for (Integer r : dm.idRotabili)
				idRotabili.add(r);
		}
	}

	public void setOrariFissi(int oraPartenza) {
		// Reduces the time to one day of seconds, so 90000 becomes 3600. Java's % keeps the sign,
		// so a negative input stays negative.
		this.oraPartenza = oraPartenza % 86400;
		deltaInizioRispettoTreno = null;
		idTreno = null;
		passaggio = null;
		arrivo = null;
	}

	public void setDeltaInizio(int deltaInizioRispettoTreno, IDTreno idTreno, int passaggio, boolean arrivo) {
		oraPartenza = null;
		this.deltaInizioRispettoTreno = deltaInizioRispettoTreno;
		this.idTreno = idTreno;
		this.passaggio = passaggio;
		this.arrivo = arrivo;
	}

	public int getOraInizioManovra() {
		// Ammesso solo il caso di orari fissi
		if (oraPartenza == null)
			throw new UnsupportedOperationException("getOraManovra() not implemented for null departure time!");
		else
			return oraPartenza;
	}

	/**
	 * Adds tdsMinimo and durataManovra to the start, counting a null one as 0. The sum is not
	 * reduced modulo 86400: a start of 86000 with 300 and 200 gives 86500.
	 */
	public int getOraFineManovra() {
		// Ammesso solo il caso di orari fissi
		if (oraPartenza == null)
			throw new UnsupportedOperationException("getOraManovra() not implemented for null departure time!");
		else
			return oraPartenza
					+ (tdsMinimo != null ? tdsMinimo : 0)
					+ (durataManovra != null ? durataManovra : 0);
	}

	public Integer getOraPartenza() {
		return oraPartenza;
	}

	public Integer getDeltaInizioRispettoTreno() {
		return deltaInizioRispettoTreno;
	}

	/**
	 * Builds a new TrenoPassaggio only when both train and passage are set. setDeltaInizio sets
	 * them and setOrariFissi clears them.
	 */
	public TrenoPassaggio getTrenoPassaggio() {
		if((idTreno != null) && (passaggio != null))
			return new TrenoPassaggio(idTreno, passaggio);
		else
			return null;
	}

	public Boolean isTrenoPassaggioArrivo() {
		return arrivo;
	}

	/**
	 * Equality and hash use only idCorrispondenza and arrivoDaDeposito, so two manoeuvres with
	 * different times or stock still compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DatiManovra other = (DatiManovra) obj;
		if (this.idCorrispondenza != other.idCorrispondenza)
			return false;

		if (this.arrivoDaDeposito != other.arrivoDaDeposito)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 37 * hash + this.idCorrispondenza;
		hash = 37 * hash + (this.arrivoDaDeposito ? 1 : 0);
		return hash;
	}

}
