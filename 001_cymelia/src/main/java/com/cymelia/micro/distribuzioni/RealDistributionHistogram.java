package com.cymelia.micro.distribuzioni;

import java.util.HashMap;
import java.util.Map;

public class RealDistributionHistogram {

	private Map<Integer, Integer> histogram;
	
	private int nMeasurements;
	
	public RealDistributionHistogram()
	{
		histogram = new HashMap<>();
		nMeasurements = 0;
	}
	
	/**
	 * The map is kept by reference, so later changes by the caller are visible here.
	 */
	public RealDistributionHistogram(Map<Integer, Integer> histogram, int nMeasurements)
	{
		this.histogram = histogram;
		this.nMeasurements = nMeasurements;
	}
	
	public Map<Integer, Integer> getHistogram()
	{
		return histogram;
	}
	
	public int getNumberOfMeasurements()
	{
		return nMeasurements;
	}
	
	/**
	 * Restituisce il numero di occorrenze del grafico di frequenza della distribuzione.
	 * @param datiCircolato mappa valore - numero di occorrenze
	 * @return somma delle occorrenze
	 */
	public static int getNOccorrenze(Map<Integer, Integer> datiCircolato) {
		int n = 0;
		for (int nOcc : datiCircolato.values())
			n += nOcc;
		return n;
	}
	
}
