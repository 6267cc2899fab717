/*
 * Wraps a table cell renderer so that each cell value is turned into text by the given function
 * before the wrapped renderer draws it.
 */
package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class FunctionalTableCellRenderer<T> implements TableCellRenderer {

    private final TableCellRenderer inner;
    private final Function<T, String> f;

    public FunctionalTableCellRenderer(TableCellRenderer inner, Function<T, String> f) {
        this.inner = inner;
        this.f = f;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A null cell skips the function and renders as an empty string. Any other value is cast
        // to T without a check, so a wrong type only fails inside the function.
        return inner.getTableCellRendererComponent(table, value == null ? "" : f.apply((T) value), isSelected, hasFocus, row, column);
    }
}
