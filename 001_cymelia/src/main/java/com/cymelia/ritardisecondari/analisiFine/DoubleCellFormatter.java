/*
 * Converts numeric cells of a JTable to text before the standard Swing renderer paints them. A
 * Number is formatted with the configured decimals, while any other value reaches the superclass
 * unchanged.
 */
package com.cymelia.ritardisecondari.analisiFine;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws numbers right-aligned with a fixed number of decimals, e.g. 2 decimals show 1.5 as "1.50";
 * NaN and null show as an empty cell.
 */
@SuppressWarnings("serial")
class DoubleCellFormatter extends DefaultTableCellRenderer {

    private final NumberFormat format;

    DoubleCellFormatter(int decimali) {
        format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimali);
        format.setMaximumFractionDigits(decimali);
        // With grouping off and 2 decimals, 12345.678 shows as 12345.68, with no thousands
        // separator. The decimal sign still follows the default locale.
        format.setGroupingUsed(false);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Object testo = value;
        if (value instanceof Number) {
            final double d = ((Number) value).doubleValue();
            testo = Double.isNaN(d) ? "" : format.format(d);
        }
        return super.getTableCellRendererComponent(table, testo, isSelected, hasFocus, row, column);
    }
}
