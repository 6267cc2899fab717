/*
 * Combo box model over a collection of gestori that wraps each one in a Gestore4Rendering with the
 * current code type and can add a no-selection placeholder. aggiornaDati rebuilds the wrappers and
 * passes them to the superclass, which holds a Gestore4RenderingComparator that orders by label
 * and puts the placeholder first. setTipoCodice relabels the existing wrappers, re-sorts them and
 * reselects. The ID and name setters walk the shown entries, and getSelectedObject and
 * getSelectedItemId return the underlying gestore.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rappresenta una Model di ComboBoxModel per la visualizzazione dei gestori.
 * 
 * La descrizione visualizzata dipende dal tipo di codice impostato.
 */
public class GestoreComboBoxModel extends TrenoComboBoxModel<Gestore4Rendering> {

	private IDatiTipoCodice dtc;
	private Collection<IDatiGestore> datiGrezzi;
	private List<Gestore4Rendering> datiOrdinati;

	private String noSelectionString;

	/**
	 * Private; the creaNuovo factories cover each combination of a null or given code type and
	 * placeholder text.
	 */
	private GestoreComboBoxModel(Collection<IDatiGestore> v, IDatiTipoCodice dtc, String noSelectionString) {
		super(new Gestore4RenderingComparator());
		this.dtc = dtc;
		datiGrezzi = v;
		this.noSelectionString = noSelectionString;
		datiOrdinati = new ArrayList<Gestore4Rendering>();
		aggiornaDati();
	}

	public static GestoreComboBoxModel creaNuovo(Collection<IDatiGestore> v) {
		return new GestoreComboBoxModel(v, null, null);
	}

	public static GestoreComboBoxModel creaNuovo(Collection<IDatiGestore> v, String noSelectionString) {
		return new GestoreComboBoxModel(v, null, noSelectionString);
	}

	public static GestoreComboBoxModel creaNuovo(Collection<IDatiGestore> v, IDatiTipoCodice dtc) {
		return new GestoreComboBoxModel(v, dtc, null);
	}

	public static GestoreComboBoxModel creaNuovo(Collection<IDatiGestore> v, IDatiTipoCodice dtc,
			String noSelectionString) {
		return new GestoreComboBoxModel(v, dtc, noSelectionString);
	}

	public void setTipoCodice(IDatiTipoCodice dtc) {
		this.dtc = dtc;
		// Captured before relabelling because the sort may move entries; the same wrapper objects
		// are kept, so this one can be reselected afterwards.
		Gestore4Rendering dl4rOld = super.getSelectedItem();

		for (Gestore4Rendering dl4r : datiOrdinati) {
			dl4r.setTipoCodice(dtc);
		}
		// Gestore4RenderingComparator orders by toString, which depends on dtc, so the order may
		// change here.
		sort();
		setSelectedItem(dl4rOld);
	}

	private void aggiornaDati() {
		datiOrdinati.clear();

		for (IDatiGestore aSim : datiGrezzi) {
			datiOrdinati.add(new Gestore4Rendering(aSim, dtc));
		}
		// Appended last, but the comparator ranks it ahead of every gestore entry.
		if (noSelectionString != null)
			datiOrdinati.add(new Gestore4Rendering(noSelectionString));
		super.setCollection(datiOrdinati);
	}

	public void setGestori(Collection<IDatiGestore> v) {
		// Read before aggiornaDati clears and refills the list.
		Gestore4Rendering as4r = super.getSelectedItem();
		datiGrezzi = v;
		aggiornaDati();

		if (datiOrdinati.contains(as4r))
			setSelectedItem(as4r);
	}

	public void setSelectedItemId(int idGestore) {
		for (int index = 0; index < getSize(); index++) {
			Gestore4Rendering as4r = getElementAt(index);
			// Skips the placeholder, whose gestore is null.
			if (as4r.getGestore() == null)
				continue;
			if (as4r.getGestore().getID() == idGestore) {
				setSelectedItem(as4r);
				return;
			}
		}
	}

	public void setSelectedItemByName(String name) {
		for (int index = 0; index < getSize(); index++) {
			Gestore4Rendering as4r = getElementAt(index);
			if (as4r.getGestore() == null)
				continue;
			if (as4r.getGestore().getDescrizione(dtc).equals(name)) {
				setSelectedItem(as4r);
				return;
			}
		}
	}

	public void setDefaultItem() {
		if (getSize() > 0)
			setSelectedItem(getElementAt(0));
	}

	/** Ritorna l'id del gestore selezionato. -1 se non selezionato */
	public int getSelectedItemId() {
		// Also -1 when the placeholder is selected, because its getGestore returns null.
		return getSelectedObject() == null ? -1 : getSelectedObject().getID();
	}

	@Deprecated
	@Override
	public Gestore4Rendering getSelectedItem() {
		return super.getSelectedItem();
	}

	public IDatiGestore getSelectedObject() {
		Gestore4Rendering as4r = super.getSelectedItem();
		if (as4r == null)
			return null;
		return as4r.getGestore();
	}

}
