/*
 * Adapts a list cell renderer to items of type T: each value is turned into a String by the given
 * function, and the wrapped renderer draws that string with the selection and focus flags
 * unchanged.
 */
package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FunctionalListCellRenderer<T> implements ListCellRenderer<T> {

    private final ListCellRenderer inner;
    private final Function<T, String> f;

    public FunctionalListCellRenderer(ListCellRenderer inner, Function<T, String> f) {
        this.inner = inner;
        this.f = f;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        return inner.getListCellRendererComponent(list, f.apply(value), index, isSelected, cellHasFocus);
    }
}
