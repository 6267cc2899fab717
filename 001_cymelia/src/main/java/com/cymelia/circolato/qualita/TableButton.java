/*
 * Shows a button in each cell of a table column and reports clicks on it to registered listeners,
 * together with the cell's row and column. The renderer button is only painted. The editor button
 * is the live one: the table asks for it when a cell starts editing, and that call records the row
 * and column that the click handler later passes on.
 */
package com.cymelia.circolato.qualita;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Button drawn in every cell of a table column; a click tells the listeners the row and column.
 */
@SuppressWarnings("serial")
public class TableButton extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    public interface TableButtonListener {
        void tableButtonClicked(int row, int col);
    }

    private final JButton rendererButton;
    private final JButton editorButton;
    private final List<TableButtonListener> listeners = new ArrayList<>();
    /**
     * Row and column of the cell being edited, as the table passes them to
     * getTableCellEditorComponent; they stay set until the next edit starts.
     */
    private int row;
    private int col;

    public TableButton(String text) {
        rendererButton = new JButton(text);
        editorButton = new JButton(text);
        editorButton.addActionListener(e -> {
            // Editing stops before the listeners run, as they may remove the row.
            fireEditingStopped();
            // Listeners are iterated over a copy, so one may add or remove listeners while it is
            // being notified.
            for (TableButtonListener listener : new ArrayList<>(listeners)) {
                listener.tableButtonClicked(row, col);
            }
        });
    }

    public void addTableButtonListener(TableButtonListener listener) {
        listeners.add(listener);
    }

    public void removeTableButtonListener(TableButtonListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        return rendererButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        this.row = row;
        this.col = column;
        return editorButton;
    }

    @Override
    public Object getCellEditorValue() {
        return null;
    }
}
