package com.cymelia.fondamentali;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizzazione celle con attributi impostati da {@link TableModelCelleVerificate}.
 * 
 */
public class CelleVerificateCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Verifica se una riga della tabella è selezionata.
	 * 
	 * @param table Tabella.
	 * @param row Riga.
	 * @return Vero se la riga è selezionata.
	 */
	private boolean isRowSelected(JTable table, int row) {
		// Linear scan over the selected rows; used instead of the isSelected flag so the
		// background colour follows the whole row rather than just the cell.
		for (int selRow : table.getSelectedRows())
			if (selRow == row)
				return true;
		
		return false;
	}
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The table model must be a TableModelCelleVerificate, otherwise this cast throws
		// ClassCastException.
		TableModelCelleVerificate model = (TableModelCelleVerificate)table.getModel();
		
		// Clearing the colours first lets the superclass pick the default or selection colours, so
		// a cell coloured red earlier is not left red when reused.
		super.setForeground(null);
		super.setBackground(null);
				
		//Colora di rosso i dati non validi
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The validity colour goes on after the superclass call so it overrides the selection
		// foreground.
		if (!model.isCellaValida(row, column))
			c.setForeground(Color.RED);
		
		//Colora di rosso lo sfondo per i dati obbligatori mancanti e di rosso scuro per le incongruenze
		if (model.isValoreObbligatorioMancante(row, column))
			c.setBackground(isRowSelected(table, row) ? Color.PINK : Color.RED);
		else if (model.isCellaWarning(row, column))
			c.setBackground(isRowSelected(table, row) ? new Color(0xa30000) : new Color(0x7c0000));
		
		return c;
	}
}
