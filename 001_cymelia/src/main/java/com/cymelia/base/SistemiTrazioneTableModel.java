/*
 * Presents the traction systems from InterfacciaOrario as a Swing table. Columns 0 to 2 show ID,
 * UUID and colour, and each further column shows the description for one code type. One blank row
 * after the last system accepts text that creates a new system. reload fills the row list and
 * column map that every other method reads, so the constructor calls it before any lookup.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class SistemiTrazioneTableModel extends AbstractTableModel {

	private InterfacciaOrario interfacciaOrario;
	private List<IDatiSistemaTrazione> listaDatiSistemiTrazione;
	/**
	 * Maps a zero-based description index to its code type, in the order getTipiCodice returns
	 * them; table column n uses key n-3.
	 */
	private Map<Integer, IDatiTipoCodice> mapColonnaTipoCodice;
	private ResourceBundle testi;
	private boolean editabile;

	/**
	 * @param io        interfaccia da cui leggere i sistemi di trazione e i tipi codice
	 * @param testi     testi localizzati per le intestazioni delle colonne
	 * @param editabile se false le descrizioni non sono modificabili
	 */
	public SistemiTrazioneTableModel(InterfacciaOrario io, ResourceBundle testi, boolean editabile) {
		interfacciaOrario = io;
		this.testi = testi;
		this.editabile = editabile;
		reload();
	}

	/**
	 * Rebuilds both cached views from the common data and then notifies listeners that the data
	 * changed.
	 */
	public final void reload() {
		listaDatiSistemiTrazione = interfacciaOrario.getDatiComuni().getSistemiTrazione().getSistemiTrazioneOrdinati();
		mapColonnaTipoCodice = new HashMap<Integer, IDatiTipoCodice>();
		int colonna = 0;
		for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			mapColonnaTipoCodice.put(colonna, dtc);
			colonna++;
		}
		fireTableDataChanged();
	}

	public IDatiSistemaTrazione getSistemaTrazione(int row) {
		return listaDatiSistemiTrazione.get(row);
	}

	public Object getValueAt(int row, int col) {
		// The trailing placeholder row, at index size(), always shows empty.
		if (row == listaDatiSistemiTrazione.size()) {
			return "";
		}
		if (col == 0) {
			return listaDatiSistemiTrazione.get(row).getID();
		} else if (col == 1) {
			return listaDatiSistemiTrazione.get(row).getUUID();
		} else if (col == 2) {
			return listaDatiSistemiTrazione.get(row).getColore();
		}
		// With two code types there are five columns, and column 4 reads key 1, the second code
		// type.
		IDatiTipoCodice dtc = mapColonnaTipoCodice.get(col-3);
		try {
			return listaDatiSistemiTrazione.get(row).getDescrizione(dtc);
		} catch (NullPointerException ex) {
			return "";
		}
	}

	public int getColumnCount() {
		return mapColonnaTipoCodice.size() + 3;
	}

	public int getRowCount() {
		return listaDatiSistemiTrazione.size() + 1;
	}

	public boolean isCellEditable(int row, int col) {
		if (!editabile) {
			return false;
		}
		if (col > 2) {
			return true;
		}
		return false;
	}

	public String getColumnName(int column) {
		if (column == 0) {
			return "#";
		} else if (column == 1) {
			return testi.getString("Generic.UUID");
		} else if (column == 2) {
			return testi.getString("ClassificaTreni.colore");
		}
		IDatiTipoCodice dtc = mapColonnaTipoCodice.get(column-3);
		if (dtc != null) {
			return dtc.getDescrizione();
		} else {
			return "";
		}
	}

	public void setValueAt(Object o, int row, int column) {
		if (!editabile) {
			return;
		}
		// Rows past the placeholder are ignored. The placeholder row creates a system only when a
		// description column gets non-blank text, and the fixed columns never change here.
		if (row > listaDatiSistemiTrazione.size()) {
			return;
		}
		if (row == listaDatiSistemiTrazione.size()) {
			if (column > 2) {
				String s = o.toString().trim();
				if (!s.equals("")) {
					interfacciaOrario.getDatiComuni().getSistemiTrazione().nuovoSistemaTrazione(
							mapColonnaTipoCodice.get(column - 3), s);
				}
			}
		} else {
			if (column > 2) {
				IDatiTipoCodice tipoCodice = mapColonnaTipoCodice.get(column - 3);
				String s = o.toString().trim();
				// Blank input clears the description by storing null, not an empty string.
				if (s.equals("")) {
					listaDatiSistemiTrazione.get(row).setDescrizione(tipoCodice, null);
				} else {
					listaDatiSistemiTrazione.get(row).setDescrizione(tipoCodice, s);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public Class getColumnClass(int col) {
		// Declaring Color lets JTable pick a renderer registered for Color in this column; the
		// colour itself changes only through setColor.
		if (col == 2) {
			return Color.class;
		}
		return super.getColumnClass(col);
	}

	public void setColor(int row, Color color) {
		if (row > listaDatiSistemiTrazione.size()) {
			return;
		}
		// The placeholder row has no system, and a null colour is ignored, so both leave the data
		// untouched.
		if (row < listaDatiSistemiTrazione.size() && color != null) {
			listaDatiSistemiTrazione.get(row).setColore(color);
		}
	}
}
