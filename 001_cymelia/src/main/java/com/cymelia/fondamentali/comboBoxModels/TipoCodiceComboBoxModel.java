package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collection;

/**
 * ComboBoxModel per gli oggetti di tipo {@link IDatiTipoCodice}. 
 */
public class TipoCodiceComboBoxModel extends GenericComboBoxModel<IDatiTipoCodice> {
	
	/**
	 * Crea un nuovo TipoCodiceComboBoxModel
	 * 
	 * @param dati I dati tipo codice per il combo box.
	 */
	public TipoCodiceComboBoxModel(Collection<? extends IDatiTipoCodice> dati) {
		// With an empty collection nothing is selected; only an element marked obbligatorio gets
		// selected here.
		super(dati);
		
		//Selezione di default, SOLO SE ne esiste uno obbligatorio
		for (IDatiTipoCodice dtc : dati) {
			// If several elements are obbligatorio, the first in the collection's iteration order
			// wins.
			if (dtc.isObbligatorio()) {
				setSelectedItem(dtc);
				break;
			}
		}
	}
	
	/**
	 * Cerca nel modello l'elemento con l'ID indicato e, se presente, lo imposta come
	 * selezionato. 
	 * 
	 * @param idTipoCodice Id del dato da selezionare nel modello
	 */
	public void setSelectedItemId(int idTipoCodice) {
		for (int index = 0; index < getSize(); index++) {
			IDatiTipoCodice datiTipoCodice = getElementAt(index);
			if (datiTipoCodice.getID() == idTipoCodice) {
				setSelectedItem(datiTipoCodice);
				return;
			}
		}
	}

	/**
	 * Cerca nel modello l'elemento con la descrizione indicata e, se presente, lo imposta come
	 * selezionato. 
	 * 
	 * @param nomeTipoCodice Descrizione del dato da selezionare nel modello
	 */
	public void setSelectedItem(String nomeTipoCodice) {
		for (int index = 0; index < getSize(); index++) {

			IDatiTipoCodice datiTipoCodice = getElementAt(index);
			// Matching ignores case, so "utm" and "UTM" both select the same element; a null name
			// never matches.
			if (datiTipoCodice.getDescrizione().equalsIgnoreCase(nomeTipoCodice)) {
				setSelectedItem(datiTipoCodice);
				return;
			}
		}

	}

	
	/**
	 * Imposto come tipo codice selezionato il primo dei tipi codice
	 * obbligatori nel modello, se esiste. Se non esiste alcun tipo codice
	 * obbligatorio seleziona il primo elemento del modello.
	 * Se il modello è vuoto non fa nulla.
	 */
	public void setDefaultItem() {
		if (getSize() > 0) {
			for (int index = 0; index < getSize(); index++) {
				IDatiTipoCodice datiTipoCodice = getElementAt(index);
				if (datiTipoCodice.isObbligatorio()) {
					// Here the scan follows the model order, which may differ from the collection
					// order used by the constructor.
					setSelectedItem(getElementAt(index));
					return;
				}
			}
			//Nessun tipo codice obbligatorio -> seleziono il primo valore
			setSelectedItem(getElementAt(0));
		}
	}
	
	/**
	 * Ottiene l'id del tipo codice selezionato nel modello
	 * 
	 * @return l'id del tipo codice selezionato nel modello
	 */
	public int getSelectedItemId() {
		// Throws NullPointerException when nothing is selected, unlike the -1 returned by the
		// other model.
		return getSelectedItem().getID();
	}
}
