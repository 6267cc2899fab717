package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Scrive cartella e nome del bundle nel colore del bundle della riga, se non selezionata.
 */
class DeterministicDriverPerformanceCellRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(
	JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// The renderer component is shared by all cells, so the colour of the previous cell is
		// reset first.
		super.setForeground(null);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Selected rows keep the selection colour.
		if (!isSelected && table.getModel() instanceof DeterministicDriverPerformanceTableModel) {
			// The model is indexed by model row, so the view row is converted first; with sorting
			// or filtering the two differ.
			Color c = ((DeterministicDriverPerformanceTableModel) table.getModel()).getRowColor(table.convertRowIndexToModel(row));
			if (c != null)
				super.setForeground(c);
		}

		return this;
	}

}
