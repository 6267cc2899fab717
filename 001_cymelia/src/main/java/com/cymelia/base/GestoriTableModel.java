/*
 * Table model for the managers in the shared timetable data: one row per manager in the order
 * leggiGestoriOrdinati returns, plus a blank last row used to add a new one. Columns 0 to 3 hold
 * the ID, colour, IM flag and TOC flag, and each further column shows the description for one code
 * type, mapped by position. refresh rereads both lists, because the sorted manager list is cached
 * between calls.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class GestoriTableModel extends AbstractTableModel {

	private final ResourceBundle testi;
	private final InterfacciaOrario interfacciaOrario;
	/**
	 * Maps the column offset (model column minus 4) to its code type; refresh compares it to
	 * choose between a data change and a structure change.
	 */
	private final Map<Integer, IDatiTipoCodice> mapColonnaTipoCodice = new HashMap<>();
	private List<IDatiGestore> gestoriOrdinati;
	private final boolean editabile;

	public GestoriTableModel(ResourceBundle testi, InterfacciaOrario io, boolean editabile) {
		this.editabile = editabile;
		this.testi = testi;
		this.interfacciaOrario = io;
		refresh();
	}

	public final void refresh() {
		gestoriOrdinati = interfacciaOrario.getDatiComuni().getGestori().leggiGestoriOrdinati();
		final Map<Integer, IDatiTipoCodice> mapColonnaTipoCodiceNew = new HashMap<>();
		int colonna = 0;
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			mapColonnaTipoCodiceNew.put(colonna, dtc);
			colonna++;
		}
		// An unchanged code-type list only fires a data change, so the JTable keeps its columns; a
		// changed list fires a structure change, which makes the table rebuild them.
		if (mapColonnaTipoCodiceNew.equals(mapColonnaTipoCodice)) {
			fireTableDataChanged();
		} else {
			mapColonnaTipoCodice.clear();
			mapColonnaTipoCodice.putAll(mapColonnaTipoCodiceNew);
			fireTableStructureChanged();
		}
	}

	@Override
	public Class getColumnClass(int col) {
		if (col == 1)
			return Color.class;
		if (col == 2 || col == 3)
			return Boolean.class;
		else
			return super.getColumnClass(col);
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The blank last row returns null for the colour and flag columns and an empty string
		// elsewhere.
		if (row >= gestoriOrdinati.size()) {
			if (col >= 1 && col <= 3)
				return null;
			else
				return "";
		}
		IDatiGestore dg = gestoriOrdinati.get(row);
		if (col == 0)
			return dg.getID();
		if (col == 1)
			return dg.getColore();
		if (col == 2)
			return dg.isIM();
		if (col == 3)
			return dg.isTOC();
		IDatiTipoCodice dtc = mapColonnaTipoCodice.get(col - 4);
		return dg.getDescrizione(dtc);
	}

	@Override
	public int getColumnCount() {
		return mapColonnaTipoCodice.size() + 4;
	}

	@Override
	public int getRowCount() {
		// Counted from the live manager list: one more than its size, for the blank row.
		return interfacciaOrario.getDatiComuni().getGestori().size() + 1;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		if (!editabile)
			return false;
		if (col > 0)
			return true;
		return false;
	}

	@Override
	public String getColumnName(int col) {
		if (col == 0)
			return "#";
		if (col == 1)
			return testi.getString("Gestori.colore");
		if (col == 2)
			return testi.getString("Gestori.im");
		if (col == 3)
			return testi.getString("Gestori.toc");

		IDatiTipoCodice dtc = mapColonnaTipoCodice.get(col - 4);
		if (dtc != null)
			return dtc.getDescrizione();
		else
			return "";
	}

	@Override
	public void setValueAt(Object o, int row, int col) {
		if (!editabile)
			return;
		IDatiGestori datiGestori = interfacciaOrario.getDatiComuni().getGestori();
		if (row > datiGestori.size()) {
			return;
		}
		// Editing the blank row creates a manager. A description column creates it with that text
		// for its code type and reports a duplicate when aggiungiGestore returns null. Any other
		// column creates one with default values and ignores the value entered.
		if (row == datiGestori.size()) {
			if (col > 3) {
				String s = o.toString();
				IDatiTipoCodice dtc = mapColonnaTipoCodice.get(col - 4);
				IDatiGestore dg = datiGestori.aggiungiGestore(dtc, s, true, true, null);
				if (dg == null) {
					TrenoOptionPane.showMessageDialog(null, testi.getString("Generic.descrizioneDuplicata"), "", 3);
				}	
			} else {
				datiGestori.aggiungiGestore(true, true, null);
			}
		} else {
			IDatiGestore dg = gestoriOrdinati.get(row);
			if (col == 1) {
				if (o instanceof Color) {
					dg.setColore((Color) o);
				}
			}
			if (col == 2 || col == 3) {
				if (o instanceof Boolean) {
					boolean b = (Boolean) o;
					if (col == 2) {
						dg.setIM(b);
					}
					if (col == 3) {
						dg.setTOC(b);
					}
				}
			}
			if (col > 3) {
				String s = o.toString();
				IDatiTipoCodice dtc = mapColonnaTipoCodice.get(col - 4);
				boolean modificaValida;
				// An empty string clears the description for that code type by passing null; a
				// false result means the text is already in use, and the dialog reports it.
				if (s.equals("")) {
					modificaValida = dg.setDescrizione(dtc, null);
				} else {
					modificaValida = dg.setDescrizione(dtc, s);
				}
				if (!modificaValida) {
					TrenoOptionPane.showMessageDialog(null, testi.getString("Generic.descrizioneDuplicata"), "", 3);
				}
			}
		}
	}

	/**
	 * Returns null for the blank row or any row beyond it.
	 */
	IDatiGestore getGestoreDaRiga(int row) {
		if (row >= gestoriOrdinati.size())
			return null;

		return gestoriOrdinati.get(row);
	}

}
