package com.cymelia.layoutStazione;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * This class is used to listen for changes in a table cell editor
 * and then generates an ActionEvent to an associated Action
 */
public class DatiBinarioTableCellListener implements PropertyChangeListener, Runnable {

    JTable table;
    Action action;
    int row;

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }
    int col;
    Object oldValue;
    Object newValue;

    /**
     * Create a TableCellListener.
     *
     * @param table the table to be monitored for changes
     * @param action the Action to invoke when a change occurs
     */
    public DatiBinarioTableCellListener(JTable table, Action action) {
        this.table = table;
        this.action = action;
    }

    /**
     * Create a TableCellListener with a copy of all the data relevant to the
     * change of data for a given cell.
     *
     * @param table
     * @param row
     * @param col
     * @param oldValue
     * @param newValue
     */
    private DatiBinarioTableCellListener(JTable table, int row, int col, Object oldValue, Object newValue) {
        this.table = table;
        this.row = row;
        this.col = col;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Get the old value of the cell
     *
     * @return the old value of the cell
     */

    public Object getOldValue() {
        return oldValue;
    }

    /**
     * Get the new value in the cell
     *
     * @return the new value in the cell
     */

    public Object getNewValue() {
        return newValue;
    }

    /**
     * Reacts to the table starting or stopping the editing of a cell.
     *
     * @param propertyChangeEvent
     */

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if ("tableCellEditor".equalsIgnoreCase(propertyChangeEvent.getPropertyName())) {
            if (table.isEditing()) {
                // The editor property changes as editing starts. Reading the edited cell is
                // deferred to run() on the event thread, after the current event is processed.
                SwingUtilities.invokeLater(this);
            } else {
                // Reached when editing stops or is cancelled. A cancelled edit leaves the model
                // value unchanged, so no action fires.
                editingConcluso();
            }
        }
    }

    /*
     *	Save information of the cell about to be edited
     */
    @Override
    public void run() {
        // View indices are converted to model indices, so sorting or moving columns does not
        // change which cell is compared.
        row = table.convertRowIndexToModel(table.getEditingRow());
        col = table.convertColumnIndexToModel(table.getEditingColumn());
        oldValue = table.getModel().getValueAt(row, col);
        newValue = null;
    }

    /*
     *	See if the value of the TableCellEditor has changed by checking the
     *	old value with the new value. If the value has changed then invoke
     *	an Action.
     */
    void editingConcluso() {
        newValue = table.getModel().getValueAt(row, col);

        // Objects.equals also handles null old or new values. The action fires only when the value
        // actually changed.
        if (!Objects.equals(oldValue, newValue)) {
            //  Pass a copy of the edit data as the event source

            DatiBinarioTableCellListener dmtcl = new DatiBinarioTableCellListener(table, row, col, oldValue, newValue);

            // The event source is a separate instance holding this edit's values, so the next edit
            // can overwrite this listener's fields. That copy has no action set.
            ActionEvent e = new ActionEvent(dmtcl, ActionEvent.ACTION_PERFORMED, "");
            action.actionPerformed(e);
        }

    }

}
