package com.cymelia.timetableChecker;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the floating-point columns of the check results right-aligned with two decimals, e.g.
 * 87.456 as "87.46"; NaN and null show as an empty cell.
 */
@SuppressWarnings("serial")
class DecimalFormatRenderer extends DefaultTableCellRenderer {

	/**
	 * Uses the default locale's decimal separator and DecimalFormat's HALF_EVEN rounding. A
	 * leading zero is always kept, e.g. 0.5 shows as "0.50".
	 */
	private final DecimalFormat format = new DecimalFormat("0.00");

	DecimalFormatRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Object testo = value;
		// Values that are not numbers, null included, reach the default renderer unchanged, and
		// null shows as an empty cell.
		if (value instanceof Number) {
			final double d = ((Number) value).doubleValue();
			testo = Double.isNaN(d) ? "" : format.format(d);
		}
		return super.getTableCellRendererComponent(table, testo, isSelected, hasFocus, row, column);
	}
}
