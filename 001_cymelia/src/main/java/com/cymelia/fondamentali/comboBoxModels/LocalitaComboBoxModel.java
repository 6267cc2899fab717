/*
 * Combo box model for localities that shows them all or only those of one TipoDiLocalita. Each
 * locality is wrapped in a DatiLocalita4Rendering labelled for the current code type, and a
 * no-selection entry can be added. filtra is the single rebuild path: the constructor, setLocalita
 * and setFiltroPerTipo each call it to apply the current filter and dtc before handing the list to
 * the superclass. setTipoCodice relabels the existing wrappers instead, then re-sorts and
 * reselects.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class LocalitaComboBoxModel extends TrenoComboBoxModel<DatiLocalita4Rendering> {

	/**
	 * Stored so that wrappers created later by filtra use the code type last set; starts as null.
	 */
	private IDatiTipoCodice dtc;
	private Collection<DatiLocalita> datiGrezzi;
	private ArrayList<DatiLocalita4Rendering> datiFiltratiOrdinati;

	/**
	 * Null means no filter, so every locality is listed.
	 */
	private DatiTipoDiLocalita.TipoDiLocalita filtroTipoDiLocalita;

	private String noSelectionString;

	private final Comparator<DatiLocalita4Rendering> comparator;

	private LocalitaComboBoxModel(Collection<DatiLocalita> datiLocalita,
			Comparator<DatiLocalita4Rendering> comparator, String noSelectionString) {
		super(comparator);
		this.datiGrezzi = datiLocalita;
		this.comparator = comparator;
		this.noSelectionString = noSelectionString;
		datiFiltratiOrdinati = new ArrayList<DatiLocalita4Rendering>();
		filtra();
	}

	public static LocalitaComboBoxModel creaNuovo(Collection<DatiLocalita> datiLocalita) {
		DatiLocalita4RenderingComparator comparator = new DatiLocalita4RenderingComparator();
		return new LocalitaComboBoxModel(datiLocalita, comparator, null);
	}

	public static LocalitaComboBoxModel creaNuovo(Collection<DatiLocalita> datiLocalita,
			String noSelectionString) {
		DatiLocalita4RenderingComparator comparator = new DatiLocalita4RenderingComparator();
		return new LocalitaComboBoxModel(datiLocalita, comparator, noSelectionString);
	}

	public void setTipoCodice(IDatiTipoCodice dtc) {
		this.dtc = dtc;
		DatiLocalita4Rendering dl4rOld = super.getSelectedItem();

		// Only the wrappers in the current filtered list are relabelled; filtra builds new ones
		// from dtc when the filter or the data changes.
		for (DatiLocalita4Rendering dl4r : datiFiltratiOrdinati) {
			dl4r.setTipoCodice(dtc);
		}
		sort();
		setSelectedItem(dl4rOld);
	}

	public void setLocalita(Collection<DatiLocalita> v) {
		DatiLocalita4Rendering dl4r = super.getSelectedItem();
		datiGrezzi = v;
		filtra();

		// Reselects the equal wrapper taken from the new list rather than the old object, so the
		// selection refers to an element the model now holds.
		if (datiFiltratiOrdinati.contains(dl4r))
			setSelectedItem(datiFiltratiOrdinati.get(datiFiltratiOrdinati.indexOf(dl4r)));
	}

	public void setFiltroPerTipo(DatiTipoDiLocalita.TipoDiLocalita tipoDiLocalita) {

		filtroTipoDiLocalita = tipoDiLocalita;
		filtra();

	}

	private void filtra() {
		datiFiltratiOrdinati.clear();

		if (filtroTipoDiLocalita == null) {
			for (DatiLocalita dl : datiGrezzi) {
				datiFiltratiOrdinati.add(new DatiLocalita4Rendering(dl, dtc));
			}
		} else {
			for (DatiLocalita dl : datiGrezzi) {
				// Keeps a locality only when its type's enum value is the same constant as the
				// filter.
				if (dl.getTipo().getTipo() == filtroTipoDiLocalita) {
					datiFiltratiOrdinati.add(new DatiLocalita4Rendering(dl, dtc));
				}
			}
		}
		// Added after filtering, so the placeholder stays available under any filter.
		if (noSelectionString != null)
			datiFiltratiOrdinati.add(new DatiLocalita4Rendering(noSelectionString));
		super.setCollection(datiFiltratiOrdinati);
	}

	/**
	 * Example: -1 selects the no-selection entry if there is one, and 12 selects the locality
	 * whose idLocalita is 12; with no match the selection is unchanged.
	 */
	public void setSelectedItem(int idLocalita) {
		for (int index = 0; index < getSize(); index++) {
			DatiLocalita4Rendering dl4r = getElementAt(index);
			if ((dl4r.isNoSelection() == false && dl4r.getDatiLocalita().idLocalita == idLocalita)
					|| (dl4r.isNoSelection() == true && idLocalita == -1)) {
				setSelectedItem(dl4r);
				return;
			}
		}
	}

	public void setSelectedItem(String nomeLocalita) {
		for (int index = 0; index < getSize(); index++) {
			DatiLocalita4Rendering dl4r = getElementAt(index);
			if (dl4r.getDatiLocalita().getDescrizione(dtc).equals(nomeLocalita)) {
				setSelectedItem(dl4r);
				return;
			}
		}
	}

	public void setDefaultItem() {
			if (getSize() > 0)
				setSelectedItem(getElementAt(0));
	}

	/** Ritorna l'id della località selezionata. -1 se non selezionato */
	public int getSelectedItemId() {
		return getSelectedObject() == null ? -1 : getSelectedObject().idLocalita;
	}

	@Deprecated
	@Override
	public DatiLocalita4Rendering getSelectedItem() {
		return super.getSelectedItem();
	}

	public DatiLocalita getSelectedObject() {
		DatiLocalita4Rendering dl4r = super.getSelectedItem();
		if (dl4r == null)
			return null;
		return dl4r.getDatiLocalita();
	}
}
