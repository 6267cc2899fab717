/*
 * Colours line-editor table cells according to what the TableModelLinea reports for each cell. An
 * invalid cell gets a pink background with contrasting text, and a modified cell gets yellow or
 * dark orange text. A selected cell that also has focus is brightened.
 */
package com.cymelia.editorlinee;

import com.cymelia.base.Colori;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {

	ModelloLinea modello;
	private TableModelLinea tableModelLinea;


	CellRenderer(ModelloLinea m, TableModelLinea tm) {
		modello = m;
		this.tableModelLinea = tm;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int col) {
		// The renderer instance is reused for every cell, so the colours are cleared first to stop
		// one cell's colours leaking into the next.
		setBackground(null); 
		setForeground(null); 
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		boolean isCellaValida = tableModelLinea.isCellaValida(row, col);
		boolean isCellaModificata = tableModelLinea.isCellaValoreModificato(row, col);
		
		if ( ! isCellaValida ) {
			setBackground(new Color(252, 157, 159));
			setForeground(Colori.getContrastingColor(getBackground()));
		}
		
		
		if (isSelected && hasFocus) {
			setBackground(getBackground().brighter());
		}

		if (isCellaModificata) {
			// The modified-cell foreground is whichever of the two colours contrasts with the
			// background chosen so far.
			setForeground(Colori.getContrastingColor(getBackground(), Color.YELLOW, Color.ORANGE.darker()));
		}

		return this;
	}

}
