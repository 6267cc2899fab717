/*
 * Combo box model over collection groups that wraps each DatiGruppoCollezioni in a
 * DatiGruppoCollezioni4Rendering and can add one custom-selection entry. aggiornaDati rebuilds the
 * wrappers from the raw collection and hands them to the superclass, which was given a
 * DatiGruppoCollezioni4RenderingComparator at construction. For setSelectedItemById the id -1
 * stands for the custom entry, and creaNuovo selects it right after building the model.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Rappresenta una Model di ComboBoxModel per la visualizzazione dei gruppi di collezioni.
 */
public class GruppoCollezioniComboBoxModel extends TrenoComboBoxModel<DatiGruppoCollezioni4Rendering> {

	private Collection<DatiGruppoCollezioni> datiGrezzi;
	private List<DatiGruppoCollezioni4Rendering> datiOrdinati;

	private String customSelectionString;
	private final Comparator<DatiGruppoCollezioni4Rendering> comparator;

	/**
	 * Private; creaNuovo is the only factory and supplies the comparator.
	 */
	private GruppoCollezioniComboBoxModel(Collection<DatiGruppoCollezioni> v,
			Comparator<DatiGruppoCollezioni4Rendering> comparator, String customSelectionString) {
		super(comparator);
		datiGrezzi = v;
		this.comparator = comparator;
		this.customSelectionString = customSelectionString;
		datiOrdinati = new ArrayList<DatiGruppoCollezioni4Rendering>();
		aggiornaDati();
	}

	public static GruppoCollezioniComboBoxModel creaNuovo(Collection<DatiGruppoCollezioni> v,
			String customSelectionString) {
		DatiGruppoCollezioni4RenderingComparator comparator = new DatiGruppoCollezioni4RenderingComparator();
		GruppoCollezioniComboBoxModel model = new GruppoCollezioniComboBoxModel(v, comparator, customSelectionString);
		// Selects the custom entry if one was added; with a null customSelectionString nothing
		// matches and this call changes nothing.
		model.setSelectedItemById(-1);
		return model;
	}

	private void aggiornaDati() {
		datiOrdinati.clear();

		for (DatiGruppoCollezioni dc : datiGrezzi) {
			datiOrdinati.add(new DatiGruppoCollezioni4Rendering(dc));
		}
		if (customSelectionString != null)
			datiOrdinati.add(new DatiGruppoCollezioni4Rendering(customSelectionString));
		super.setCollection(datiOrdinati);
	}

	public void setCollezioni(Collection<DatiGruppoCollezioni> v) {
		// Captured before aggiornaDati clears and refills the list; it is reselected only if the
		// rebuilt list contains an equal wrapper.
		DatiGruppoCollezioni4Rendering dc4r = super.getSelectedItem();
		datiGrezzi = v;
		aggiornaDati();

		if (datiOrdinati.contains(dc4r))
			setSelectedItem(dc4r);
	}

	public void setSelectedItemById(int idCollezione) {
		for (int index = 0; index < getSize(); index++) {
			DatiGruppoCollezioni4Rendering dc4r = getElementAt(index);
			// && binds tighter than ||, so this reads (not custom and ids match) or (id is -1 and
			// custom). isCustomSelection is tested first, so getDatiGruppoCollezioni is read only
			// for real groups. Example: id 7 selects the group with id 7, and id -1 selects the
			// custom entry.
			if (dc4r.isCustomSelection() == false
					&& dc4r.getDatiGruppoCollezioni().getIdGruppoCollezioni() == idCollezione
					|| (idCollezione == -1 && dc4r.isCustomSelection() == true)) {
				setSelectedItem(dc4r);
				return;
			}
		}
	}

	public void setSelectedItemByName(String nomeGruppoCollezioni) {
		for (int index = 0; index < getSize(); index++) {
			DatiGruppoCollezioni4Rendering dc4r = getElementAt(index);
			if (dc4r.getDatiGruppoCollezioni().getDescrizione().equals(nomeGruppoCollezioni)) {
				setSelectedItem(dc4r);
				return;
			}
		}
	}

	public void setDefaultItem() {
		if (getSize() > 0)
			setSelectedItem(getElementAt(0));
	}

	/** Ritorna l'id della collezione selezionata. -1 se non selezionato */
	public int getSelectedItemId() {
		// -1 when getSelectedObject returns null, for example when nothing is selected.
		return getSelectedObject() == null ? -1 : getSelectedObject().getIdGruppoCollezioni();
	}

	@Deprecated
	@Override
	public DatiGruppoCollezioni4Rendering getSelectedItem() {
		return super.getSelectedItem();
	}

	public DatiGruppoCollezioni getSelectedObject() {
		DatiGruppoCollezioni4Rendering dc4r = super.getSelectedItem();
		if (dc4r == null)
			return null;
		return dc4r.getDatiGruppoCollezioni();
	}

}
