package com.cymelia.circolato;

import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the delay-at-destination check: a comma-separated list of train numbers and the station
 * where their delay is measured. The extra last row adds a new entry.
 */
class RitardoADestinoTM extends AbstractTableModel {

	/**
	 * Parallel lists indexed by row.
	 */
	protected LinkedList<String> listeTreni;
	protected LinkedList<String> stazioni;
	private ResourceBundle testi;

	public RitardoADestinoTM(ResourceBundle testi) {
		listeTreni = new LinkedList<>();
		stazioni = new LinkedList<>();
		this.testi = testi;
	}

	@Override
	public int getRowCount() {
		// One more row than the entries, the blank row for a new entry.
		return listeTreni.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row >= listeTreni.size())
			return "";
		return col == 0 ? listeTreni.get(row) : stazioni.get(row);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public void setValueAt(final Object o, int row, int col) {
		// Rows past the blank row are ignored.
		if (row > listeTreni.size() || o == null)
			return;

		// Editing the blank row first appends an entry, so a station typed there makes an entry
		// with an empty train list.
		if (row == listeTreni.size()) {
			listeTreni.addLast("");
			stazioni.addLast("");
		}

		// Line breaks inside the text are dropped, e.g. from pasted cells.
		String s = o.toString().trim().replaceAll("[\n\r]", "");

		// Clearing the train list deletes the row.
		if (col == 0 && s.isEmpty()) {
			// On the blank row this removes the entry just appended.
			listeTreni.remove(row);
			stazioni.remove(row);
			fireTableDataChanged();
			return;
		}

		if (col == 0)
			listeTreni.set(row, s);
		else
			stazioni.set(row, s);
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return testi.getString("QualitaEsercizio.listaTreni");
		case 1:
			return testi.getString("QualitaEsercizio.stazione");
		}
		return "error";
	}
}
