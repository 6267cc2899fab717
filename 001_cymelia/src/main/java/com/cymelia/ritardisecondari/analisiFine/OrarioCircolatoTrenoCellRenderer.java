/*
 * Paints the rows of the train-run timetable table using flags from its table model. Rows with
 * defined, non-interpolated run data get normal foreground text. Interpolated or undefined rows
 * get grey italic text. Undefined rows get a dark red background, and the other rows alternate
 * black and dark grey. Selected rows keep the selection background and get white text.
 */
package com.cymelia.ritardisecondari.analisiFine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class OrarioCircolatoTrenoCellRenderer extends DefaultTableCellRenderer{
	private OrarioTrenoCircolatoTableModel tm;
	public OrarioCircolatoTrenoCellRenderer(OrarioTrenoCircolatoTableModel tm) {
		super();
		this.tm = tm;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// The view row is converted to the model index so that the flags and the stripe parity
		// still apply to the right row after sorting or filtering.
		int convertedRow = table.convertRowIndexToModel(row);
		Component c = super.getTableCellRendererComponent(table, 
				value, isSelected,
				hasFocus, row,
				column);
		
		if(tm.isRigaCircolatoDefinita(convertedRow) && !tm.isRigaInterpolata(convertedRow)){
			c.setFont(c.getFont().deriveFont(Font.PLAIN));
			c.setForeground(UIManager.getDefaults().getColor("Table.foreground"));
		} else {
			c.setFont(c.getFont().deriveFont(Font.ITALIC));
			c.setForeground(Color.GRAY);
		}
		if(!isSelected){
			Color background;
			if(!tm.isRigaCircolatoDefinita(convertedRow)){
				background = Color.RED.darker().darker();
			} else {
				background = (convertedRow%2==0)?Color.BLACK:Color.DARK_GRAY.darker();
			}
			c.setBackground(background);
		} else {
			// For a selected row the background set by the superclass is left as it is, and only
			// the text colour is changed.
			c.setForeground(Color.WHITE);
		}
		return c;
	}
}
