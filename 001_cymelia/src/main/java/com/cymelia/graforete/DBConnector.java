package com.cymelia.graforete;

import com.cymelia.fondamentali.DaysCounter;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Connector of the network diagnostics and of the punctuality graph on the recorded running data
 * of the scenario: it fills the daily deviations of one passage of a train.
 */
public class DBConnector extends com.cymelia.circolato.DBConnector
{
	public DBConnector(Connection c, int idScenario)
	{
		super(c, idScenario);
	}

	/**
	 * Fills differenzePartenza and differenzeArrivo of dc with the recorded departure and arrival
	 * deviations of its train at its passage, one per day from circolatoDa to circolatoA (both
	 * included); only the days whose giornateOK entry, indexed from circolatoDa, is true are read.
	 */
	void leggiCircolato(DatiCircolatoPassaggio dc, int circolatoDa, int circolatoA, boolean[] giornateOK)
	{
		dc.differenzePartenza.clear();
		dc.differenzeArrivo.clear();
		riempi(dc.differenzePartenza, leggiCircolatoPerGiornata(dc.idTreno, dc.passaggio, 1, circolatoDa, circolatoA, giornateOK));
		riempi(dc.differenzeArrivo, leggiCircolatoPerGiornata(dc.idTreno, dc.passaggio, 2, circolatoDa, circolatoA, giornateOK));
	}

	/** Turns the value -> days counter into a day -> value map. */
	private static void riempi(Map<Integer, Double> differenze, DaysCounter counter)
	{
		for (Map.Entry<Integer, List<Integer>> e : counter.getDaysMap().entrySet())
		{
			for (int giornata : e.getValue())
			{
				differenze.put(giornata, e.getKey().doubleValue());
			}
		}
	}
}
