/*
 * Collects, for one line and direction, the ordered stations and the requirement lists of each
 * kind, then packs them into a Requisiti for the compliance check. Callers add requirements
 * through the overloaded addRequisito methods, may drop stations with removeLocalita, and finally
 * call getRequisiti. The getters return the live internal lists, so a caller's changes affect this
 * object.
 */
package com.cymelia.compliancycheck.Toronto;

import com.cymelia.compliancycheck.CallingStation;
import com.cymelia.compliancycheck.DurataMassima;
import com.cymelia.compliancycheck.FermataObbligatoria;
import com.cymelia.compliancycheck.FrequenzaServizio;
import com.cymelia.compliancycheck.LivelloPasseggeri;
import com.cymelia.compliancycheck.NumeroFermate;
import com.cymelia.compliancycheck.Requisiti;
import com.cymelia.compliancycheck.Stazione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;

class TorontoLineRequirements {
	private String lineName;
	private boolean isInbound;
	private List<DatiLocalita> listLocalita;
	private List<NumeroFermate> listRequisitiNumeroFermate;
	/**
	 * Kept apart from listRequisitiNumeroFermate; getRequisiti does not pass it on, and only its
	 * getter exposes it.
	 */
	private List<NumeroFermate> listRequisitiNumeroFermateGrezze;
	private List<DurataMassima> listRequisitiDurata;
	private List<FrequenzaServizio> listRequisitiFrequenza;
	private List<FermataObbligatoria> listRequisitiFermataObbligatoria;
	private List<LivelloPasseggeri> listRequisitiLivelliPasseggeri;

	public TorontoLineRequirements(String lineName, boolean isInbound, List<DatiLocalita> listLocalita) {
		this.lineName = lineName;
		this.isInbound = isInbound;
		this.listLocalita = listLocalita;
		listRequisitiNumeroFermate = new ArrayList<>();
		listRequisitiNumeroFermateGrezze = new ArrayList<>();
		listRequisitiDurata = new ArrayList<>();
		listRequisitiFrequenza = new ArrayList<>();
		listRequisitiFermataObbligatoria = new ArrayList<>();
		listRequisitiLivelliPasseggeri = new ArrayList<>();
	}

	void addRequisito(NumeroFermate requisito) {
		listRequisitiNumeroFermate.add(requisito);
	}

	void addRequisitoGrezzo(NumeroFermate requisitoGrezzo) {
		listRequisitiNumeroFermateGrezze.add(requisitoGrezzo);
	}

	void addRequisito(DurataMassima requisito) {
		listRequisitiDurata.add(requisito);
	}

	void addRequisito(FermataObbligatoria requisito) {
		listRequisitiFermataObbligatoria.add(requisito);
	}

	/**
	 * Relies on FrequenzaServizio equality, so a requirement equal to one already held is dropped.
	 */
	void addRequisito(FrequenzaServizio requisito) {
		if (!listRequisitiFrequenza.contains(requisito)) {
			listRequisitiFrequenza.add(requisito);
		}
	}

	/**
	 * Same equality-based duplicate check as for frequencies, here for passenger levels.
	 */
	void addRequisito(LivelloPasseggeri requisito) {
		if (!listRequisitiLivelliPasseggeri.contains(requisito)) {
			listRequisitiLivelliPasseggeri.add(requisito);
		}
	}

	/**
	 * @return the lineName
	 */
	public String getLineName() {
		return lineName;
	}

	/**
	 * @return the isInbound
	 */
	public boolean isInbound() {
		return isInbound;
	}

	/**
	 * @return the listLocalita
	 */
	public List<DatiLocalita> getListLocalita() {
		return listLocalita;
	}

	/**
	 * @return the listRequisitiNumeroFermate
	 */
	public List<NumeroFermate> getListRequisitiNumeroFermate() {
		return listRequisitiNumeroFermate;
	}

	/**
	 * @return the listRequisitiNumeroFermateGrezze
	 */
	public List<NumeroFermate> getListRequisitiNumeroFermateGrezze() {
		return listRequisitiNumeroFermateGrezze;
	}

	/**
	 * @return the listRequisitiDurata
	 */
	public List<DurataMassima> getListRequisitiDurata() {
		return listRequisitiDurata;
	}

	/**
	 * @return the listRequisitiFermataObbligatoria
	 */
	public List<FermataObbligatoria> getListRequisitiFermataObbligatoria() {
		return listRequisitiFermataObbligatoria;
	}

	/**
	 * @return the listRequisitiFrequenza
	 */
	public List<FrequenzaServizio> getListRequisitiFrequenza() {
		return listRequisitiFrequenza;
	}

	/**
	 * @return the listRequisitiLivelliPasseggeri
	 */
	public List<LivelloPasseggeri> getListRequisitiLivelloPasseggeri() {
		return listRequisitiLivelliPasseggeri;
	}

	/**
	 * True only when at least one duration or stop-count requirement exists; e.g. a line with only
	 * frequency and passenger level requirements gives false.
	 */
	public boolean isRequisitiDefiniti() {
		return (listRequisitiDurata.size() + listRequisitiNumeroFermate.size() > 0);
	}

	/**
	 * Uses the isInbound argument rather than the field, so the caller picks the direction. Every
	 * calling station gets the opposite of that argument, and each requirement list is handed to
	 * its Requisiti setter.
	 */
	Requisiti getRequisiti(DatiLocalita unionStation, IDatiTipoCodice tipoCodice, boolean isInbound) {
		Requisiti req = new Requisiti();
		req.setStazioneChiave(new Stazione(unionStation.getDescrizione(tipoCodice), false, false, false, true));
		List<CallingStation> callingStations = new ArrayList<>();
		for (DatiLocalita dl : listLocalita) {
			callingStations.add(new CallingStation(dl.getDescrizione(tipoCodice), !isInbound));
		}
		req.setCallingStations(callingStations);
		req.setFermate(listRequisitiFermataObbligatoria);
		req.setNumeriFermate(listRequisitiNumeroFermate);
		req.setDurateMassime(listRequisitiDurata);
		req.setFasceOrarie(listRequisitiFrequenza);
		req.setLivelliPasseggeri(listRequisitiLivelliPasseggeri);
		return req;
	}

	/**
	 * List.remove takes out only the first equal element and does nothing if the station is
	 * absent.
	 */
	void removeLocalita(DatiLocalita dl) {
		listLocalita.remove(dl);
	}
}
