package com.cymelia.fondamentali.comboBoxModels;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * {@link ComboBoxModel} contenente oggetti da rendere tramite l'interfaccia
 * {@link INomeUnivocoTipiCodice}
 */
public class NomeUnivocoTipiCodiceComboBoxModel<E extends INomeUnivocoTipiCodice> extends TrenoComboBoxModel<NomeUnivocoTipiCodice4Rendering<E>> {

	/**
	 * Tipo di codice da utilizzare per il rendering
	 */
	private IDatiTipoCodice tipoCodice;
	
	/**
	 * Tutti i dati presenti nel modello
	 */
	private Collection<E> datiGrezzi;
	
	/**
	 * Lista dei dati da rendere utilizzando il tipo di codice indicato
	 */
	private List<NomeUnivocoTipiCodice4Rendering<E>> datiOrdinati;
	
	/**
	 * Stringa da mostrare quando non è selezionato niente
	 */
	private String noSelectionString;
	
	/**
	 * Comparatore utilizzato per ordinare i dati nel modello
	 */
	private final Comparator<NomeUnivocoTipiCodice4Rendering<E>> comparator;

	/**
	 * Crea il modello a partire da una collezione che rappresenta i dati grezzi da utilizzare
	 * in combinazione con il tipo di codice.
	 * 
	 * @param dati Collezione di dati grezzi da utilizzare nel modello
	 * @param comparator Comparatore che serve per ordinare i dati nel modello
	 * @param noSelectionString La stringa da utilizzare per il rendering della NoSelection
	 */
	private NomeUnivocoTipiCodiceComboBoxModel(Collection<E> dati, Comparator<NomeUnivocoTipiCodice4Rendering<E>> comparator, String noSelectionString) {
		// The superclass gets the comparator too; it is assumed to be used by sort() to order the
		// elements.
		super(comparator);
		this.datiGrezzi = dati;
		this.comparator = comparator;
		this.noSelectionString = noSelectionString;
		// datiOrdinati must exist before aggiornaDati(), which clears it and refills it; it is
		// always the same list instance passed to setCollection.
		datiOrdinati = new ArrayList<NomeUnivocoTipiCodice4Rendering<E>>();
		aggiornaDati();
	}
	
	/**
	 * Crea un nuovo {@link NomeUnivocoTipiCodiceComboBoxModel} a partire dai dati
	 * indicati
	 * 
	 * @param dati la collezione di dati da utilizzare nel modello
	 * @return Il modello appena creato
	 */
	public static <E extends INomeUnivocoTipiCodice> NomeUnivocoTipiCodiceComboBoxModel<E> creaNuovo(Collection<E> dati) {
		
		NomeUnivocoTipiCodice4RenderingComparator<E> c = new NomeUnivocoTipiCodice4RenderingComparator<E>();
		
		// Passing null leaves the NoSelection element out of the model.
		return new NomeUnivocoTipiCodiceComboBoxModel<E>(dati, c, null);
	}
	
	/**
	 * Crea un nuovo {@link NomeUnivocoTipiCodiceComboBoxModel} a partire dai dati
	 * indicati. In questo caso, viene utilizzata una stringa per rappresentare
	 * la NoSelection
	 * 
	 * @param dati la collezione di dati da utilizzare nel modello
	 * @param noSelectionString La stringa da utilizzare per il rendering della NoSelection
	 * @return Il modello appena creato
	 */
	public static <E extends INomeUnivocoTipiCodice> NomeUnivocoTipiCodiceComboBoxModel<E> creaNuovo(Collection<E> dati, String noSelectionString) {
		
		NomeUnivocoTipiCodice4RenderingComparator<E> c = new NomeUnivocoTipiCodice4RenderingComparator<E>();
		
		return new NomeUnivocoTipiCodiceComboBoxModel<E>(dati, c, noSelectionString);
	}
	
	/**
	 * Aggiorna i dati presenti nel modello in modo da usare il tipo di codice
	 * corrente per il rendering.
	 */
	private void aggiornaDati() {
		datiOrdinati.clear();
		
		for (E dtda : datiGrezzi) {
			// Each raw item is wrapped with the current tipoCodice, which is still null when
			// called from the constructor, before any setTipoCodice.
			datiOrdinati.add(new NomeUnivocoTipiCodice4Rendering<E>(dtda, tipoCodice));
		}
		// The NoSelection element is added last, but where it ends up depends on the comparator
		// used when sorting.
		if (noSelectionString != null) {
			datiOrdinati.add(new NomeUnivocoTipiCodice4Rendering<E>(noSelectionString));
		}
		// setCollection receives datiOrdinati itself, not a copy, so later changes to the wrappers
		// in setTipoCodice act on the list the superclass holds.
		super.setCollection(datiOrdinati);
	}
	
	/**
	 * Imposta il tipo di codice da utilizzare per il rendering.
	 * 
	 * @param tipoCodice Tipo di codice da utilizzare per il rendering
	 */
	public void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		
		// The selection is read before the codes change, because re-sorting may move the selected
		// element to a different index.
		NomeUnivocoTipiCodice4Rendering<E> nutc4rOld = super.getSelectedItem();
		
		for (NomeUnivocoTipiCodice4Rendering nutc4r: datiOrdinati) {
			// Wrappers are updated in place rather than rebuilt, so the saved selection is still
			// one of the list's elements and can be selected again.
			nutc4r.setTipoCodice(tipoCodice);
		}
		sort();
		setSelectedItem(nutc4rOld);
	}
	
	/**
	 * Imposta i dati presenti nel modello
	 * 
	 * @param dati Collezione di dati da utilizzare nel modello
	 */
	public void setDati(Collection<E> dati) {
		// New wrappers replace the old ones in aggiornaDati, so the old selection is read first.
		NomeUnivocoTipiCodice4Rendering<E> nutc4r = super.getSelectedItem();
		
		this.datiGrezzi = dati;
		
		aggiornaDati();
		
		// The new wrappers do not equal the old ones, so the old selection is restored on the new
		// wrapper holding the same data (the NoSelection element holds none); otherwise the
		// selection is whatever setCollection left.
		for (NomeUnivocoTipiCodice4Rendering<E> nuovo : datiOrdinati) {
			if (nutc4r != null && Objects.equals(nuovo.getDati(), nutc4r.getDati())) {
				setSelectedItem(nuovo);
				break;
			}
		}
	}
	
	/**
	 * Cerca nel modello l'elemento con l'ID indicato e, se presente, lo imposta come
	 * selezionato. Le particolarità di questo metodo:
	 * <ul>
	 * <li>non modifica il selezionato se l'ID indicato non è presente nel modello</li>
	 * <li>se il modello contiene anche la NoSelection, specificando -1 come parametro
	 * viene selezionata la NoSelection</li>
	 * </ul>
	 * 
	 * @param id Id del dato da selezionare nel modello
	 */
	public void setSelectedItemById(int id) {
		for (int index = 0; index < getSize(); index++) {
			NomeUnivocoTipiCodice4Rendering dtda4r = getElementAt(index);
			// The NoSelection element is checked first because it has no data to ask for an ID.
			// Example: with id -1 only the NoSelection element matches, unless some data item
			// really has ID -1 and comes earlier.
			if ((!dtda4r.isNoSelection() && dtda4r.getDati().getID() == id) || (id == -1 && dtda4r.isNoSelection())) {
				setSelectedItem(dtda4r);
				return;
			}
		}
	}
	
	/**
	 * Cerca nel modello l'elemento con la descrizione indicata e, se presente, lo imposta come
	 * selezionato. Non modifica il selezionato se la descrizione indicata non è presente
	 * nel modello.
	 * 
	 * @param nome Descrizione del dato da selezionare nel modello
	 */
	public void setSelectedItemByName(String nome) {
		for (int index = 0; index < getSize(); index++) {
			NomeUnivocoTipiCodice4Rendering dtda4r = getElementAt(index);
			// Names are compared using the current tipoCodice, so the same name can match
			// different items after setTipoCodice. The NoSelection element, which has no data, is
			// skipped.
			if (!dtda4r.isNoSelection() && dtda4r.getDati().getDescrizione(tipoCodice).equals(nome)) {
				setSelectedItem(dtda4r);
				return;
			}
		}
	}
	
	/**
	 * Imposto come valore selezionato il valore con indice 0 nel modello. Se il
	 * modello è vuoto non fa nulla.
	 */
	public void setDefaultItem() {
		if (getSize() > 0) {
			// Index 0 follows the sort order, so after sorting it may be the NoSelection element.
			setSelectedItem(getElementAt(0));
		}
	}
	
	/**
	 * Ottiene l'id dell'oggetto selezionato nel modello
	 * 
	 * @return L'id dell'oggetto selezionato nel modello, -1 se nessun
	 * oggetto è selezionato.
	 */
	public int getSelectedItemId() {
		// -1 stands for both no selection and the NoSelection element, since getDati() on that
		// element is assumed to give null.
		return getSelectedObject() == null ? -1 : getSelectedObject().getID();
	}
	
	/**
	 * Ottiene l'oggetto selezionato nel modello
	 * 
	 * @return L'oggetto selezionato, null se nessun oggetto è selezionato
	 */
	@Override
	@Deprecated
	public NomeUnivocoTipiCodice4Rendering getSelectedItem() {
		return (NomeUnivocoTipiCodice4Rendering) super.getSelectedItem();
	}
	
	/**
	 * Ritorna l'oggetto selezionato nel modello, convertito al tipo
	 * corretto per il modello.
	 * 
	 * @return L'oggetto dati selezionato
	 */
	public E getSelectedObject() {
		NomeUnivocoTipiCodice4Rendering dct4r = (NomeUnivocoTipiCodice4Rendering) super.getSelectedItem();
		
		if (dct4r == null) {
			return null;
		}
		
		// Unchecked cast: it holds because aggiornaDati only wraps elements of datiGrezzi, which
		// are of type E.
		return (E) dct4r.getDati();
	}
}
