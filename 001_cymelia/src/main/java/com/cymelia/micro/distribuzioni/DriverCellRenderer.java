/*
 * Colours the cells of a table whose model is an AssignValuesTableModel: a cell the model reports
 * as not valid gets a red background, or pink when its row is selected.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class DriverCellRenderer extends DefaultTableCellRenderer {
	
	private boolean isRowSelected(JTable table, int row) {
		for (int selRow : table.getSelectedRows())
			if (selRow == table.convertRowIndexToView(row))
				return true;
		return false;
	}
	
	public Component getTableCellRendererComponent(
	JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// The same component paints every cell, so colours are cleared first; otherwise a red set
		// for an earlier cell would stay on this one.
		super.setBackground(null);
		super.setForeground(null);
	
		AssignValuesTableModel model = (AssignValuesTableModel) table.getModel();
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		if(!model.isValoreValido(table.convertRowIndexToModel(row), column)){
			
			// isRowSelected takes a model row index and converts it back to a view index to
			// compare it with the table's selection.
			if (isRowSelected(table, table.convertRowIndexToModel(row)))
				super.setBackground(Color.PINK);
			else 
				super.setBackground(Color.RED);
			
		}
		
		return this;

	}

}
