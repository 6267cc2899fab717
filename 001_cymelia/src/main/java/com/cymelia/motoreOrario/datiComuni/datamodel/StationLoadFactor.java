/*
 * Keeps the live set of station load factor records, creating, renaming and removing them and
 * tracking what has to be persisted. Every create, rename and delete reports to the
 * change-notification object, and deleted IDs are queued apart because the removed record leaves
 * the live set. A save step is expected to read getListaNuovi, getListaModificati and
 * getListaDaEliminare, write them, then call salvataggioTerminato to reset the flags and the
 * queue; isDatiModificati is true exactly when one of those three would be non-empty. The set
 * given to the constructor is stored as is, so whoever else holds it sees the same changes.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.strutture.DatiStationLoadFactor;
import com.cymelia.strutture.IDatiStationLoadFactor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StationLoadFactor implements IStationLoadFactor  {

	private final Set<DatiStationLoadFactor> setDatiStationLoadFactor;
	private final ISegnalazioneModifiche segnalazioneModifiche;
	private final IGeneratoreIDs generatoreId;
	/**
	 * IDs of records removed since the last save, needed because the removed objects are no longer
	 * in setDatiStationLoadFactor; only salvataggioTerminato empties it.
	 */
	private final Set<Integer> setIdDatiStationLoadFactorDaEliminare;
	
	public StationLoadFactor(Set<DatiStationLoadFactor> setDatiStationLoadFactor,
			ISegnalazioneModifiche segnalazioneModifiche, IGeneratoreIDs generatoreId) {
		super();
		this.setDatiStationLoadFactor = setDatiStationLoadFactor;
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.generatoreId = generatoreId;
		this.setIdDatiStationLoadFactorDaEliminare = new HashSet<Integer>();
	}

	@Override
	public IDatiStationLoadFactor nuovoStationLoadFactor(String descrizione)
			throws IllegalArgumentException {
		// An ID is requested from the generator before creation, even if creaNuovo then returns
		// null.
		int newId = generatoreId.getNuovoIDStationLoadFactor();
		DatiStationLoadFactor dslf = DatiStationLoadFactor.creaNuovo(newId, descrizione, this);
		// On a null from creaNuovo the set is unchanged and no change notice is sent, so callers
		// must test the result for null.
		if (dslf==null) {
			return null;
		}
		setDatiStationLoadFactor.add(dslf);
		segnalazioneModifiche.datiComuniModificati(false);
		return dslf;
	}

	@Override
	public void eliminaStationLoadFactor(IDatiStationLoadFactor datiStationLoadFactor) throws IllegalArgumentException {
		if (!setDatiStationLoadFactor.contains(datiStationLoadFactor)) {
			throw new IllegalArgumentException("Station load factor not found");
		}
		// With one record left the size is 1 and the call throws, so this method never leaves the
		// set empty.
		if (setDatiStationLoadFactor.size()<=1) {
			throw new IllegalArgumentException("At least one station load factor must be defined");
		}
		setDatiStationLoadFactor.remove(datiStationLoadFactor);
		// The ID is queued so the save step can delete the record from storage even though the
		// object itself is gone.
		setIdDatiStationLoadFactorDaEliminare.add(datiStationLoadFactor.getID());
		segnalazioneModifiche.datiComuniModificati(false);
	}
	
	@Override
	public List<IDatiStationLoadFactor> getListaStationLoadFactor() {
		// Copied into a list before sorting, so the set is untouched; order comes from the
		// records' natural ordering.
		List<IDatiStationLoadFactor> list = new ArrayList<IDatiStationLoadFactor>(setDatiStationLoadFactor);
		Collections.sort(list);
		return list;
	}

	@Override
	public void setDescrizione(IDatiStationLoadFactor dslf, String nuovaDescrizione)  throws IllegalArgumentException {
		// No uniqueness test happens here (callers can use isDescrizioneDisponibile first), and
		// the change notice is sent even if the text is unchanged.
		dslf.setDescrizione(this, nuovaDescrizione);
		segnalazioneModifiche.datiComuniModificati(false);
	}

	@Override
	public IDatiStationLoadFactor getStationLoadFactorDaNome(String nome) {
		// Exact, case-sensitive match; if two records share a description, whichever the set
		// iterates to first is returned.
		for (IDatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			if (dslf.getDescrizione().equals(nome))
				return dslf;
		}
		return null;
	}

	@Override
	public IDatiStationLoadFactor getStationLoadFactorDaId(int id) {
		for (IDatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			if (dslf.getID()==id)
				return dslf;
		}
		return null;
	}

	@Override
	public boolean isDescrizioneDisponibile(String descrizione) {
		for (IDatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			if (dslf.getDescrizione().equals(descrizione))
				return false;
		}
		return true;
	}
	
	
	public Iterable<DatiStationLoadFactor> getListaNuovi() {
		Set<DatiStationLoadFactor> ret = new HashSet<DatiStationLoadFactor>();
		for (DatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			if (dslf.isNuovo())
				ret.add(dslf);
		}
		return ret;
	}
	
	public Iterable<DatiStationLoadFactor> getListaModificati() {
		Set<DatiStationLoadFactor> ret = new HashSet<DatiStationLoadFactor>();
		for (DatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			// New records are skipped so a record that is both new and modified is inserted once,
			// not also updated.
			if (dslf.isNuovo())
				continue;
			if (dslf.isModificato())
				ret.add(dslf);
		}
		return ret;
	}
	
	public Iterable<Integer> getListaDaEliminare() {
		return setIdDatiStationLoadFactorDaEliminare;
	}
	
	public void salvataggioTerminato() {
		// Removed records are already out of the set, so for them only the queued IDs are dropped.
		for (DatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			dslf.setSalvato();
		}
		this.setIdDatiStationLoadFactorDaEliminare.clear();
	}

	public boolean isDatiModificati() {
		for (DatiStationLoadFactor dslf : setDatiStationLoadFactor) {
			if (dslf.isModificato()||dslf.isNuovo())
				return true;
		}
		if (!setIdDatiStationLoadFactorDaEliminare.isEmpty())
			return true;
		return false;
	}

}
