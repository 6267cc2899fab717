package com.cymelia.fondamentali;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Default renderer that puts numbers to the right and shows the whole text of a cell as its
 * tooltip when the column is too narrow for it.
 */
public class BetterTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // super sets text, colours and border for this cell, so the alignment and tooltip below
        // must be set after it.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEADING);
        String testo = getText();
        int larghezza = table.getColumnModel().getColumn(column).getWidth();
        // The text plus the left and right insets is compared with the column width. Text that
        // fits clears the tooltip, because the same renderer is reused for every cell.
        boolean tagliato = testo != null && getFontMetrics(getFont()).stringWidth(testo) + getInsets().left + getInsets().right > larghezza;
        setToolTipText(tagliato ? testo : null);
        return this;
    }
}
