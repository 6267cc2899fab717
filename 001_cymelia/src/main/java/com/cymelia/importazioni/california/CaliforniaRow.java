/*
 * Immutable record of one train pass on one day, with optional arrival and departure differences.
 * DBConnector reads these rows and uses isSameTrainDay to tell whether a neighbouring row belongs
 * to the same train and day.
 */
package com.cymelia.importazioni.california;

class CaliforniaRow {

	private int idTreno;
	private int passaggio;
	private int giornata;
	private Integer differenzaArrivo;
	private Integer differenzaPartenza;

	public CaliforniaRow(int idTreno, int passaggio, int giornata, Integer differenzaArrivo, Integer differenzaPartenza) {
		this.idTreno = idTreno;
		this.passaggio = passaggio;
		this.giornata = giornata;
		this.differenzaArrivo = differenzaArrivo;
		this.differenzaPartenza = differenzaPartenza;
	}

	public int getIdTreno() {
		return idTreno;
	}

	public int getPassaggio() {
		return passaggio;
	}

	public int getGiornata() {
		return giornata;
	}

	public Integer getDifferenzaArrivo() {
		return differenzaArrivo;
	}

	public Integer getDifferenzaPartenza() {
		return differenzaPartenza;
	}

	/**
	 * Only rows of the same train and day are ordered, and their passaggio must rise strictly. For
	 * example, a (train 5, pass 2, day 1) row cannot follow (5, 3, 1), while a null or any other
	 * train or day always can.
	 */
	public boolean canFollow(CaliforniaRow prevRow) {
		if (prevRow == null) return true;
		if (prevRow.idTreno == idTreno && prevRow.giornata == giornata) return prevRow.passaggio < passaggio;
		return true;
	}

	@Override
	public String toString() {
		return "CaliforniaRow{" +
				"idTreno=" + idTreno +
				", passaggio=" + passaggio +
				", giornata=" + giornata +
				", differenzaArrivo=" + differenzaArrivo +
				", differenzaPartenza=" + differenzaPartenza +
				'}';
	}

	/**
	 * Returns false on null, so callers can pass a missing neighbour directly.
	 */
	boolean isSameTrainDay(CaliforniaRow otherRow) {
		return otherRow != null && otherRow.getIdTreno() == idTreno && otherRow.getGiornata() == giornata;
	}
}
