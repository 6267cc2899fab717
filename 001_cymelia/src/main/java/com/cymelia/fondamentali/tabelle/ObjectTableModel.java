package com.cymelia.fondamentali.tabelle;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model with one object per row; subclasses say how a row object gives the value
 * of each column.
 */
public abstract class ObjectTableModel<T> extends AbstractTableModel {

    private final List<T> objectRows;

    public ObjectTableModel(List<T> objectRows) {
        // The list is kept as given, not copied; getRowCount reads its size each time.
        this.objectRows = objectRows;
    }

    public abstract Object getValueAt(T t, int columnIndex);

    /** Name of the object's field shown in the column. */
    public abstract String getFieldName(int column);

    @Override
    public int getRowCount() {
        return objectRows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index is the list index. Subclasses still give getColumnCount.
        return getValueAt(objectRows.get(rowIndex), columnIndex);
    }
}
