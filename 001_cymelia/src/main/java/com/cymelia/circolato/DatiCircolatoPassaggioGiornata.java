/*
 * Per-train, per-passage, per-day arrival and departure deviations, each possibly null.
 */
package com.cymelia.circolato;

public class DatiCircolatoPassaggioGiornata {
	public int idTreno;
	public int passaggio;
	public int giornata;
	public Integer scostamentoArrivo;
	public Integer scostamentoPartenza;
}
