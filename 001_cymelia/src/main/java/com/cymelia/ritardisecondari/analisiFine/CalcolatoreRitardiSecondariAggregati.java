/*
 * Groups secondary delays into DatoAggregatoRitardiSecondari buckets according to six on/off
 * grouping criteria: delayed train, causing train, day, location, arrival or departure, and cause.
 * Setting the delays, or changing the criteria, triggers a full recomputation, so
 * getListDatiAggregati reflects the latest of both.
 */
package com.cymelia.ritardisecondari.analisiFine;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.ritardisecondari.RitardoSecondario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.ArrayList;
import java.util.List;

/**
 * Consente di inserire tutti i ritardi come oggetti DatoAggregatoRitardiSecondari e calcolare i Ritardi Secondari aggregati.
 */
class CalcolatoreRitardiSecondariAggregati
{
	private final InterfacciaOrario				 io;
	private final List<RitardoSecondario>			 listRitardi;
	/**
	 * All six criteria start off; setAggregazioni changes them together.
	 */
	private boolean									 isAggregaTrenoRitardato;
	private boolean									 isAggregaTrenoTrigger;
	private boolean									 isAggregaGiornata;
	private boolean									 isAggregaLocalita;
	private boolean									 isAggregaTipoRitardo;
	private boolean									 isAggregaRitardoArrivo;
	private final List<DatoAggregatoRitardiSecondari>	 listDatiAggregati;

	public CalcolatoreRitardiSecondariAggregati(InterfacciaOrario io)
	{
		this.io = io;
		listRitardi = new ArrayList<>();
		isAggregaTrenoRitardato = false;
		isAggregaTrenoTrigger = false;
		isAggregaGiornata = false;
		isAggregaLocalita = false;
		isAggregaTipoRitardo = false;
		isAggregaRitardoArrivo = false;
		listDatiAggregati = new ArrayList<>();
	}

	void setRitardi(List<RitardoSecondario> listRitardi)
	{
		// Copies the caller's elements into this object's own list, so later changes to the
		// caller's list do not affect the groups until setRitardi is called again.
		this.listRitardi.clear();
		this.listRitardi.addAll(listRitardi);
		calcolaDatiAggregati();
	}

	boolean setAggregazioni(boolean isAggregaTrenoRitardato, boolean isAggregaTrenoTrigger, boolean isAggregaGiornata, boolean isAggregaLocalita, boolean isAggregaTipoRitardo, boolean isAggregaRitardoArrivo)
	{
		// Returns false and skips recomputing when all six flags equal the current ones; returns
		// true after a recomputation.
		if (this.isAggregaTrenoRitardato == isAggregaTrenoRitardato && this.isAggregaTrenoTrigger == isAggregaTrenoTrigger && this.isAggregaGiornata == isAggregaGiornata && this.isAggregaLocalita == isAggregaLocalita && this.isAggregaTipoRitardo == isAggregaTipoRitardo && this.isAggregaRitardoArrivo == isAggregaRitardoArrivo)
			return false;

		this.isAggregaTrenoRitardato = isAggregaTrenoRitardato;
		this.isAggregaTrenoTrigger = isAggregaTrenoTrigger;
		this.isAggregaGiornata = isAggregaGiornata;
		this.isAggregaLocalita = isAggregaLocalita;
		this.isAggregaTipoRitardo = isAggregaTipoRitardo;
		this.isAggregaRitardoArrivo = isAggregaRitardoArrivo;
		calcolaDatiAggregati();
		return true;
	}

	private void calcolaDatiAggregati()
	{
		// Rebuilt from scratch; groups appear in the order their first delay occurs in
		// listRitardi.
		listDatiAggregati.clear();
		for (final RitardoSecondario rs : listRitardi)
		{
			boolean isAggregazioneTrovata = false;
			// inserire nella prima aggregazione compatibile con il ritardo
			for (final DatoAggregatoRitardiSecondari dars : listDatiAggregati)
				if (dars.isRitardoSecondarioMatchingFiltri(io, rs))
				{
					dars.addRitardoSecondario(io, rs);
					isAggregazioneTrovata = true;
					break;
				}
			if (!isAggregazioneTrovata)
			{
				// aggiungere una nuova aggregazione
				final DatoAggregatoRitardiSecondari nuovaAggregazione = new DatoAggregatoRitardiSecondari(
					isAggregaTrenoRitardato ? rs.getIdTreno() : null,
					isAggregaTrenoTrigger ? rs.getIDTrenoSecondario() : null,
					isAggregaGiornata ? rs.getGiornataPartenzaTrenoCausaRitardo() : null,
					isAggregaLocalita ? io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(rs.getIdTreno()).get(rs.getPassaggio() - 1).idLocalita) : null,
					isAggregaRitardoArrivo ? rs.isRitardoArrivo() : null,
					isAggregaTipoRitardo ? rs.getCausaRitardo() : null
				);
				nuovaAggregazione.addRitardoSecondario(io, rs);
				listDatiAggregati.add(nuovaAggregazione);
			}
		}

	}

	/*
	 * Getter
	 */
	public List<DatoAggregatoRitardiSecondari> getListDatiAggregati()
	{
		// Returns the internal list itself, which every recomputation clears and refills.
		return listDatiAggregati;
	}
}
