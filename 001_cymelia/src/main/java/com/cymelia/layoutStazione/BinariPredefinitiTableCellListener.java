package com.cymelia.layoutStazione;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A class which performs a custom action when a cell value changes in a
 * JTable.
 */
public class BinariPredefinitiTableCellListener implements PropertyChangeListener, Runnable {

    JTable table;
    Action action;
    int row, col;
    Object oldValue, newValue;

    /**
     * Creates a TableCellListener.
     *
     * @param table the table to be monitored for changes
     * @param action the action performed when a cell value changes
     */
    public BinariPredefinitiTableCellListener(JTable table, Action action) {

        this.table = table;
        this.action = action;
    }

    /**
     * Builds the snapshot used as the ActionEvent source. It has no action and is never
     * registered.
     */
    private BinariPredefinitiTableCellListener(JTable table,
            int row, int col,
            Object oldValue, Object newValue) {
        this.table = table;
        this.row = row;
        this.col = col;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Invoked when a table property changes; reacts to the cell editor
     * starting or stopping.
     *
     * @param e the event that characterizes the change.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // When editing starts, the old value is read later through invokeLater, once the editing
        // row and column are set. When editing stops, the comparison runs at once.
        if ("tableCellEditor".equalsIgnoreCase(e.getPropertyName())) {
            if (table.isEditing()) {
                SwingUtilities.invokeLater(this);
            } else {
                editingConcluso();
            }
        }
    }

    /**
     * The invokeLater() method invokes this to get the value of the cell
     * before the editor becomes visible. This value is compared with the new
     * one when editing stops.
     */
    @Override
    public void run() {
        // Indices are converted to the model so the lookup stays correct when columns are moved or
        // rows sorted.
        row = table.convertRowIndexToModel(table.getEditingRow());
        col = table.convertColumnIndexToModel(table.getEditingColumn());
        oldValue = table.getModel().getValueAt(row, col);
        newValue = null;
    }

    /**
     * The editor has finished editing: if the value changed, the action is
     * performed with an ActionEvent whose source carries the old and new
     * values.
     */
    void editingConcluso() {
        newValue = table.getModel().getValueAt(row, col);
        // The model value must not be null here. An equal value fires no action, so retyping the
        // same text does nothing.
        if (!newValue.equals(oldValue)) {
            BinariPredefinitiTableCellListener dmtcl
                    = new BinariPredefinitiTableCellListener(table, row, col,
                            oldValue, newValue);
            // The action reads row, column, old and new values by casting getSource to this class.
            ActionEvent e = new ActionEvent(dmtcl, ActionEvent.ACTION_PERFORMED, "");
            action.actionPerformed(e);
        }
    }
}
