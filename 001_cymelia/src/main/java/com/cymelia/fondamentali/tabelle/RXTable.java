package com.cymelia.fondamentali.tabelle;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * Table that edits like a spreadsheet: when the user starts editing a cell by typing, the cell's
 * text is selected, so the keys typed replace it instead of being added to it. An edit started
 * with the mouse or F2 keeps the text and puts the caret at its end, as in JTable.
 */
public class RXTable extends JTable {

    public RXTable() {
        super();
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        boolean result = super.editCellAt(row, column, e);
        // If no editor was started, or it was not started by a key, the text is left as it is.
        if (result && e instanceof KeyEvent) {
            Component editor = getEditorComponent();
            if (editor instanceof JTextComponent) {
                ((JTextComponent) editor).selectAll();
            }
        }
        return result;
    }
}
