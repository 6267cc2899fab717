package com.cymelia.circolato;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

class MedieTableModel extends AbstractTableModel {
	private ResourceBundle testi;
	/**
	 * Ordered by threshold, so a row index is the position of the key in ascending order.
	 */
	TreeMap<Integer, Color> mapSoglie;

	// lista associata soglie <-> colori

	private Map<String, Object> valoriSalvati;

	@SuppressWarnings("unchecked")
	public MedieTableModel(ResourceBundle testi, Map<String, Object> valoriSalvati) {

		this.testi = testi;

		// carica la lista dai valori salvati

		// qui trovo qualcosa solo la prossima volta

		this.valoriSalvati = valoriSalvati;

		// Reads back what salva stored earlier under the same key; a wrong type leaves mapSoglie
		// null and the defaults are used.
		if(valoriSalvati.containsKey("MedieTableModel")) {
			try {
				mapSoglie = (TreeMap<Integer, Color>) valoriSalvati.get("MedieTableModel");
			}catch (Exception e) {
			}
		}

		if (mapSoglie == null) {
			// se dalla configurazione non è arrivato nulla

			mapSoglie = new TreeMap<Integer, Color>();
			mapSoglie.put(10, Color.black);
			mapSoglie.put(25, Color.black);
			mapSoglie.put(50, Color.black);
			mapSoglie.put(75, Color.black);
			mapSoglie.put(90, Color.black);
			mapSoglie.put(100, Color.black);

			// inizializza i colori per le soglie I o S e M o Sum

			impostaColoriDefault();
		}

	}
	
	TreeMap<Integer, Color> getSoglie() {
		return mapSoglie;
	}

	@Override
	public int getRowCount() {
		// The extra last row adds a new threshold.
		return mapSoglie.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row >= mapSoglie.size())
			return "";

		// The keys are copied into a list to reach them by row position.
		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglie.keySet());
		Integer soglia = listaSoglie.get(row);

		if (col == 0)
			return soglia;

		if (col == 1)
			return mapSoglie.get(soglia);
		return "error";
	}

	void setColor(int row, Color newColor) {
		// setta il colore alla riga row

		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglie.keySet());

		// Recolouring an existing row returns without firing a table change.
		if (row < mapSoglie.size()) {
			Integer soglia = listaSoglie.get(row);
			mapSoglie.put(soglia, newColor);
			return;
		} else {
			// Beyond the last row a new threshold one above the largest is added, only while the
			// largest is below 100.
			if (listaSoglie.getLast() < 100)
				mapSoglie.put(listaSoglie.getLast() + 1, newColor);
		}

		fireTableDataChanged();

	}

	void impostaColoriDefault() {
		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglie.keySet());
		int l = 0;
		for (Integer soglia : listaSoglie) {
			// Blue shade that darkens with rank; with 6 thresholds the green part goes 250, 217,
			// 184, 150, 117, 84.
			mapSoglie.put(soglia, new Color(0, 250 - (200*l) / listaSoglie.size(), 255));
			l++;
		}

		fireTableDataChanged();
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return testi.getString("StatisticheCorridoio.Ip");
		case 1:
			return testi.getString("StatisticheCorridoio.colore");

		}
		return "error";
	}

	/**
	 * The colour is not edited in the cell but through setColor.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col == 1)
			return false;
		else
			return true;
	}

	public void setValueAt(final Object o, int row, int col) {
		if (o == null)
			return;

		//riscrive la lista come se fosse un vettore con l'indice

		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglie.keySet());

		if (col == 0) {
			String s = o.toString();

			// vedo se si sta cancellando

			if (s.isEmpty()) {
				// Empty text deletes the threshold in that row, with its colour.
				Integer soglia = listaSoglie.get(row);
				mapSoglie.remove(soglia);
			} else {
				Integer nuovaSoglia;
				try {
					nuovaSoglia = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					return;
				}

				// le soglie non possono essere maggiori di 100

				if (nuovaSoglia > 100)
					return;

				// vedo se è una soglia vecchia o nuova

				if (row < listaSoglie.size()) {
					Integer soglia = listaSoglie.get(row);

					// Changing a value keeps the old colour; if the new value already exists it
					// overwrites that entry, so the row count drops.
					Color colore = mapSoglie.remove(soglia);

					mapSoglie.put(nuovaSoglia, colore);
				} else {

					mapSoglie.put(nuovaSoglia, Color.black);
				}

			}
		}

		if (col == 1)
			System.out.println("asd");

		fireTableDataChanged();
	}
	
	void salva() {
		try {
			// Stores the live map itself, so later edits also show up in valoriSalvati.
			valoriSalvati.put("MedieTableModel", mapSoglie);
		}catch (Exception e) {
		}
	}

}
