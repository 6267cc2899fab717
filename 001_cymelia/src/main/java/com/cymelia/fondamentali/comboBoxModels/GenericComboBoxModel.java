/*
 * Thin DefaultComboBoxModel subclass that copies the given collection into its own Vector. One
 * constructor sorts the copy with a comparator first. getSelectedItem returns the selection typed
 * as E.
 */
package com.cymelia.fondamentali.comboBoxModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Rappresenta una ComboBoxModel generica
 */
public class GenericComboBoxModel<E> extends DefaultComboBoxModel<E> {


	public GenericComboBoxModel(Collection<? extends E> v) {
		super(new Vector<E>(v));
	}

	public GenericComboBoxModel(Collection<? extends E> v, Comparator<? super E> comparator) {
		super(new Vector<E>(sort(v, comparator)));
	}

	/**
	 * Sorts a copy and leaves the caller's collection untouched; List.sort is stable, so equal
	 * elements keep their input order.
	 */
	private static <E> Collection<? extends E> sort(Collection<? extends E> v, Comparator<? super E> comparator) {
		List<E> list = new ArrayList<>(v);
		list.sort(comparator);
		return list;
	}

	@Override
	public E getSelectedItem() {
		return (E) super.getSelectedItem();
	}

}
