/*
 * Holds the lists of passing times for trains and families, each keyed by id. elaborate stores a
 * list only when its length equals the item's route length, so each list has one integer per route
 * point. Trains have normal and max variants, while families have normal, max, inverse and
 * inverse-max variants. The two id lists are final and handed out by reference, so callers change
 * them in place. The six maps and the two result lists are null until their setters are called.
 */
package com.cymelia.micro;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * La struttura dati qui definita viene utilizzata per memorizzare i tempi di
 * passaggio calcolati dal modulo Micro.
 * 
 *
 */
public class MultipleRunningTimeData {
	/**
	 * elaborate clears and refills this list, so after it runs the list holds only trains with at
	 * least one accepted list, in input order.
	 */
	private final List<IDTreno> listTreni = new ArrayList<>();
	private final List<Integer> listFamiglie = new ArrayList<>();
	// --- Dati Treni
	private Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleTreni;
	/**
	 * A train may appear here without appearing in the normal map, and the reverse is also
	 * possible.
	 */
	private Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleMaxTreni;
	// --- Dati Famiglie
	private Map<Integer, List<Integer>> mapTempiPassaggiNormale;
	private Map<Integer, List<Integer>> mapTempiPassaggiNormaleMax;
	/**
	 * Only families with symmetric runs whose inverse read succeeded have entries here.
	 */
	private Map<Integer, List<Integer>> mapTempiPassaggiInverso;
	private Map<Integer, List<Integer>> mapTempiPassaggiInversoMax;
	// --- Dati Calcolati
	private List<RisultatiCalcoloTPMTreno> listRisultatiTreni;
	/**
	 * Null until setListRisultati is called. The getter returns the stored reference as is.
	 */
	private List<RisultatiCalcoloTPMFamiglia> listRisultati;

	public List<IDTreno> getListTreni() {
		return listTreni;
	}

	public List<Integer> getListFamiglie() {
		return listFamiglie;
	}

	public Map<IDTreno, List<Integer>> getMapTempiPassaggiNormaleTreni() {
		return mapTempiPassaggiNormaleTreni;
	}

	public void setMapTempiPassaggiNormaleTreni(Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleTreni) {
		this.mapTempiPassaggiNormaleTreni = mapTempiPassaggiNormaleTreni;
	}

	public Map<IDTreno, List<Integer>> getMapTempiPassaggiNormaleMaxTreni() {
		return mapTempiPassaggiNormaleMaxTreni;
	}

	public void setMapTempiPassaggiNormaleMaxTreni(Map<IDTreno, List<Integer>> mapTempiPassaggiNormaleMaxTreni) {
		this.mapTempiPassaggiNormaleMaxTreni = mapTempiPassaggiNormaleMaxTreni;
	}

	public Map<Integer, List<Integer>> getMapTempiPassaggiNormale() {
		return mapTempiPassaggiNormale;
	}

	public void setMapTempiPassaggiNormale(Map<Integer, List<Integer>> mapTempiPassaggiNormale) {
		this.mapTempiPassaggiNormale = mapTempiPassaggiNormale;
	}

	public Map<Integer, List<Integer>> getMapTempiPassaggiNormaleMax() {
		return mapTempiPassaggiNormaleMax;
	}

	public void setMapTempiPassaggiNormaleMax(Map<Integer, List<Integer>> mapTempiPassaggiNormaleMax) {
		this.mapTempiPassaggiNormaleMax = mapTempiPassaggiNormaleMax;
	}

	public Map<Integer, List<Integer>> getMapTempiPassaggiInverso() {
		return mapTempiPassaggiInverso;
	}

	public void setMapTempiPassaggiInverso(Map<Integer, List<Integer>> mapTempiPassaggiInverso) {
		this.mapTempiPassaggiInverso = mapTempiPassaggiInverso;
	}

	public Map<Integer, List<Integer>> getMapTempiPassaggiInversoMax() {
		return mapTempiPassaggiInversoMax;
	}

	public void setMapTempiPassaggiInversoMax(Map<Integer, List<Integer>> mapTempiPassaggiInversoMax) {
		this.mapTempiPassaggiInversoMax = mapTempiPassaggiInversoMax;
	}

	public List<RisultatiCalcoloTPMTreno> getListRisultatiTreni() {
		return listRisultatiTreni;
	}

	public void setListRisultatiTreni(List<RisultatiCalcoloTPMTreno> listRisultatiTreni) {
		this.listRisultatiTreni = listRisultatiTreni;
	}

	public List<RisultatiCalcoloTPMFamiglia> getListRisultati() {
		return listRisultati;
	}

	public void setListRisultati(List<RisultatiCalcoloTPMFamiglia> listRisultati) {
		this.listRisultati = listRisultati;
	}

}
