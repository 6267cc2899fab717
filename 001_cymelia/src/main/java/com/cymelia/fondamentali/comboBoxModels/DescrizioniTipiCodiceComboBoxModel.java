/*
 * Combo box model that shows a collection of E objects through DescrizioniTipiCodice4Rendering
 * wrappers, each labelled by its description for a shared code type. filtra builds one wrapper per
 * raw object with the current dtc and hands the list to the superclass. setTipoCodice instead
 * updates the existing wrappers, re-sorts them and reselects the same wrapper. Callers pick
 * entries by wrapped object, description or ID, and getSelectedObject returns the selection as E.
 */
package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class DescrizioniTipiCodiceComboBoxModel<E extends INomeUnivocoTipiCodice> extends
		TrenoComboBoxModel<DescrizioniTipiCodice4Rendering> {

	/**
	 * Null until setTipoCodice is called, so the wrappers built by the constructor render as empty
	 * strings.
	 */
	private IDatiTipoCodice dtc;
	private Collection<? extends INomeUnivocoTipiCodice> datiGrezzi;
	private ArrayList<DescrizioniTipiCodice4Rendering> datiOrdinati;

	private final static Comparator<DescrizioniTipiCodice4Rendering> comparator = new DescrizioniTipiCodice4RenderingComparator();

	public DescrizioniTipiCodiceComboBoxModel(Collection<E> v) {
		super(comparator);
		datiGrezzi = v;
		datiOrdinati = new ArrayList<DescrizioniTipiCodice4Rendering>();

		filtra();
	}

	public void setTipoCodice(IDatiTipoCodice dtc) {
		this.dtc = dtc;
		DescrizioniTipiCodice4Rendering dtc4rOld = super.getSelectedItem();

		// Updating the wrappers in place keeps their identity, so the old selection object can be
		// passed back after the sort.
		for (DescrizioniTipiCodice4Rendering dtc4r : datiOrdinati) {
			dtc4r.setTipoCodice(dtc);
		}
		sort();
		setSelectedItem(dtc4rOld);
	}

	public void setOggetti(Collection<E> v) {
		E oggetto = getSelectedObject();
		datiGrezzi = v;
		filtra();
		// Wrappers are rebuilt on every reload, so the selection is restored by matching the
		// wrapped object; if it is no longer present the selection is dropped.
		if (oggetto != null)
			setSelectedItem(oggetto);
	}

	private void filtra() {
		datiOrdinati.clear();

		for (INomeUnivocoTipiCodice nutc : datiGrezzi) {
			datiOrdinati.add(new DescrizioniTipiCodice4Rendering(nutc, dtc));
		}
		super.setCollection(datiOrdinati);
	}

	public void setSelectedItem(E item) {
		for (int index = 0; index < getSize(); index++) {
			DescrizioniTipiCodice4Rendering dl4r = getElementAt(index);
			// Compares the wrapped objects with equals; if none matches, the selection is left
			// unchanged.
			if (dl4r.getNomeUnivocoTipiCodice().equals(item)) {
				setSelectedItem(dl4r);
				return;
			}
		}
	}

	public void setSelectedItem(String nome) {
		for (int index = 0; index < getSize(); index++) {
			DescrizioniTipiCodice4Rendering dtc4r = getElementAt(index);
			// Matches against the description for the current dtc, which is the same text the
			// wrapper labels show.
			if (dtc4r.getNomeUnivocoTipiCodice().getDescrizione(dtc).equals(nome)) {
				setSelectedItem(dtc4r);
				return;
			}
		}
	}

	public void setSelectedItem(int id) {
		for (int index = 0; index < getSize(); index++) {
			DescrizioniTipiCodice4Rendering dtc4r = getElementAt(index);
			if (dtc4r.getNomeUnivocoTipiCodice().getID() == id) {
				setSelectedItem(dtc4r);
				return;
			}
		}
	}

	public void setDefaultItem() {
		if (getSize() > 0)
			setSelectedItem(getElementAt(0));
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	@Override
	public DescrizioniTipiCodice4Rendering getSelectedItem() {
		return super.getSelectedItem();
	}

	public E getSelectedObject() {
		@SuppressWarnings("unchecked")
		DescrizioniTipiCodice4Rendering dtc4r = super.getSelectedItem();
		if (dtc4r == null)
			return null;
		// The cast is unchecked, but every wrapper is built from datiGrezzi, and the constructor
		// and setOggetti fill that only from a Collection<E>.
		return (E) dtc4r.getNomeUnivocoTipiCodice();
	}
}
