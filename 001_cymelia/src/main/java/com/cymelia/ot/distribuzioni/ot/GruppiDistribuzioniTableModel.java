/*
 * Provides a one-column table that shows each train group's name as HTML in its own colour, taken
 * from the public listaDatiGruppo list that the caller fills. Its aggiorna refreshes the table
 * models in the set given at construction, not this model.
 */
package com.cymelia.ot.distribuzioni.ot;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class GruppiDistribuzioniTableModel extends javax.swing.table.AbstractTableModel {
	private Set<? extends AbstractTableModel> gruppiTableModelSet;
	public LinkedList<DatiGruppoTreni> listaDatiGruppo;
	private ResourceBundle testi;
	public GruppiDistribuzioniTableModel(ResourceBundle testi, HashSet<? extends AbstractTableModel> gruppiTableModelSet) {
		this.testi = testi;
		this.gruppiTableModelSet = gruppiTableModelSet;
	}
	
	public int getRowCount() {
		// The list is never assigned here, so the caller must set it before the table asks for
		// rows.
		return listaDatiGruppo.size();
	}
	
	public int getColumnCount() {
		return 1;
	}
	
	public Object getValueAt(int row, int col) {
		// Rows past the end of the list show an empty cell.
		if (row >= listaDatiGruppo.size()) {
			return "";
		}
		final DatiGruppoTreni dg = listaDatiGruppo.get(row);
		
		return "<html><font color=#"+getColorHexRGB(dg.colore)+">" + dg.nome + "</font></html>";
	}
	
	private String getColorHexRGB(Color colore) {
		String rh = Integer.toHexString(colore.getRed());
		String gh = Integer.toHexString(colore.getGreen());
		String bh = Integer.toHexString(colore.getBlue());
		
		// Each channel is padded to two hex digits, so (5, 200, 255) becomes "05c8ff".
		return (rh.length() == 1?"0":"") + rh + (gh.length() == 1?"0":"") + gh + (bh.length() == 1?"0":"") + bh;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Class getColumnClass(int col) {
		return String.class;
	}
	
	public void aggiorna() {
		final Iterator<? extends AbstractTableModel> iATM = gruppiTableModelSet.iterator();
		while (iATM.hasNext()) {
			iATM.next().fireTableDataChanged();
		}
	}
	
	public String getColumnName(int col) {
		return testi.getString("Distribuzioni.nome");
	}
}
