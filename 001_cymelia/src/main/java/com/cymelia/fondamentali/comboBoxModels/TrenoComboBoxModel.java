package com.cymelia.fondamentali.comboBoxModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Base model of the program's combo boxes: a list of items kept in the order of a comparator,
 * with the selected item typed.
 */
public class TrenoComboBoxModel<E> extends AbstractListModel<E> implements ComboBoxModel<E> {

    private final Comparator<? super E> comparator;
    private final List<E> dati = new ArrayList<>();
    /**
     * Typed Object because ComboBoxModel accepts any item; the selection need not be one of the
     * items.
     */
    private Object selezionato;

    /**
     * @param comparator the items' order; null keeps the order of the collection given
     */
    public TrenoComboBoxModel(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    public TrenoComboBoxModel(Collection<? extends E> dati, Comparator<? super E> comparator) {
        this(comparator);
        setCollection(dati);
    }

    /**
     * Replaces the items with those of the collection, sorted. The selection is left as it was.
     */
    protected void setCollection(Collection<? extends E> nuoviDati) {
        dati.clear();
        if (nuoviDati != null) {
            // A null collection leaves the model empty.
            dati.addAll(nuoviDati);
        }
        sort();
    }

    /** Sorts the items again, for example after the text they show has changed. */
    protected void sort() {
        if (comparator != null) {
            // List.sort is stable, so items equal under the comparator keep the collection's
            // order.
            dati.sort(comparator);
        }
        // Reports the whole list; an empty list is reported as the range 0 to 0.
        fireContentsChanged(this, 0, Math.max(0, dati.size() - 1));
    }

    @Override
    public int getSize() {
        return dati.size();
    }

    @Override
    public E getElementAt(int index) {
        return dati.get(index);
    }

    @Override
    public void setSelectedItem(Object item) {
        if (!Objects.equals(selezionato, item)) {
            selezionato = item;
            // Swing combo boxes read the range -1 to -1 as a change of selection.
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public E getSelectedItem() {
        // Unchecked: an item that is not an E fails with ClassCastException only where the caller
        // uses it.
        return (E) selezionato;
    }
}
