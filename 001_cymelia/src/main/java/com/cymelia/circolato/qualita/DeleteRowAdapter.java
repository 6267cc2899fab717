package com.cymelia.circolato.qualita;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

/**
 * Deletes the selected rows of a table with the Delete key, through its model.
 */
public final class DeleteRowAdapter {

    private static final String ACTION_KEY = "DeleteRowAdapter.deleteRows";

    /**
     * Table model whose rows hold objects that can be removed.
     */
    public interface DeleteRowSupport<T> {
        /** The object of the row, null for a row that holds none (e.g. the blank entry row). */
        T getRowDataAt(int rowIndex);

        void removeRow(T rowData);
    }

    private DeleteRowAdapter() {
    }

    /**
     * Binds the Delete key of the table to the removal of its selected rows; the table's model at
     * the time of the key press must be a DeleteRowSupport.
     */
    public static void attachTo(final JTable table) {
        // WHEN_FOCUSED: the key acts only while the table itself has focus.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ACTION_KEY);
        table.getActionMap().put(ACTION_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedRows(table);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void deleteSelectedRows(JTable table) {
        // The model is checked at each key press, so it may be replaced after attachTo. Nothing is
        // removed while a cell is being edited.
        if (!(table.getModel() instanceof DeleteRowSupport) || table.isEditing()) {
            return;
        }
        final DeleteRowSupport model = (DeleteRowSupport) table.getModel();
        // The objects are collected first, as each removal shifts the row indexes.
        final List<Object> rows = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            // Selected rows are view indexes. Converting them makes sorted or filtered tables
            // remove the right objects.
            final Object rowData = model.getRowDataAt(table.convertRowIndexToModel(viewRow));
            // Rows that hold no object, such as the blank entry row, are skipped.
            if (rowData != null) {
                rows.add(rowData);
            }
        }
        for (Object rowData : rows) {
            model.removeRow(rowData);
        }
        // The table is refreshed only when something was removed. A model that is not an
        // AbstractTableModel must announce its own changes.
        if (!rows.isEmpty() && table.getModel() instanceof AbstractTableModel) {
            ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
    }
}
