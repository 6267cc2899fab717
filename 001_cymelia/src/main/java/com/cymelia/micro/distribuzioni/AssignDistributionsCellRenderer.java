/*
 * Renders cells of the assignment table, graying the background of cells that the model marks as
 * unplanned operations unless their row is selected.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class AssignDistributionsCellRenderer extends DefaultTableCellRenderer {
	
	private boolean isRowSelected(JTable table, int row) {
		for (int selRow : table.getSelectedRows()) {
			if (selRow == row)
				return true;
		}
		return false;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		AssignDistributionsTableModel model = (AssignDistributionsTableModel)table.getModel();
	    // One renderer instance draws every cell, so the colours are reset first; otherwise a gray
	    // set for one cell would carry over to the next.
	    super.setBackground(null);
	    super.setForeground(null);
	    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    
	    // cells of unplanned operations are grayed out unless their row is selected
	    if(model.isCellCorrespondingToUnplannedOperation(row, column))
	    	if(!isRowSelected(table, row))
	    		setBackground(Color.LIGHT_GRAY);
	    
	    return this;
	  }
}
