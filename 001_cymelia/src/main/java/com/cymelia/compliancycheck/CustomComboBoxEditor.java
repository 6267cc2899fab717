/*
 * Table cell editor whose combo box is refilled from the given station list each time editing
 * starts. The list is kept by reference, so changes the owner makes to it show up at the next
 * edit.
 */
package com.cymelia.compliancycheck;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

class CustomComboBoxEditor extends DefaultCellEditor {

    private DefaultComboBoxModel model;
    private List<String> stazioni;

    public CustomComboBoxEditor(List<String> stazioni) {
        super(new JComboBox());
        // The cast holds because a JComboBox built without arguments uses a DefaultComboBoxModel.
        model = (DefaultComboBoxModel) ((JComboBox) getComponent()).getModel();
        this.stazioni = stazioni;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The model is cleared on each call and the whole station list is added again.
        model.removeAllElements();
        for (String s : stazioni) {
            model.addElement(s);
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
