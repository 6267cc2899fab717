package com.cymelia.circolato;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

/**
 * Delay thresholds in seconds of the punctuality chart, each with the colour of its band for early
 * trains (column 1) and for late trains (column 2). After the thresholds comes the row of the open
 * bands beyond the largest threshold, then a blank row to add a threshold.
 */
class PuntualitaTableModel extends AbstractTableModel {
	private ResourceBundle testi;
	/**
	 * Colours of the bands of early trains, by threshold; both maps always hold the same keys.
	 */
	TreeMap<Integer, Color> mapSoglieNeg;
	/**
	 * Colours of the bands of late trains, by threshold.
	 */
	TreeMap<Integer, Color> mapSogliePos;
	/**
	 * Colours of the open bands: earlier than the largest threshold, later than the largest
	 * threshold.
	 */
	Color coloreNegInf;
	Color colorePosInf;

	/**
	 * Shared map that salva writes and the constructor reads back.
	 */
	private Map<String, Object> valoriSalvati;

	@SuppressWarnings("unchecked")
	public PuntualitaTableModel(ResourceBundle testi, Map<String, Object> valoriSalvati) {
		this.testi = testi;
		this.valoriSalvati = valoriSalvati;

		// Reads back what salva stored; anything missing or of a wrong type gives the defaults.
		try {
			// The unchecked cast checks only the map class, not the key and value types. A value
			// of another class throws, and the catch below turns that into the defaults.
			mapSoglieNeg = (TreeMap<Integer, Color>) valoriSalvati.get("PuntualitaTableModelNeg");
			mapSogliePos = (TreeMap<Integer, Color>) valoriSalvati.get("PuntualitaTableModelPos");
			coloreNegInf = (Color) valoriSalvati.get("PuntualitaTableModelNegInf");
			colorePosInf = (Color) valoriSalvati.get("PuntualitaTableModelPosInf");
		} catch (Exception e) {
			// Null here forces the defaults below.
			mapSoglieNeg = null;
		}

		// Rows index both maps by the key order of mapSoglieNeg, so they must hold the same keys.
		if (mapSoglieNeg == null || mapSogliePos == null || coloreNegInf == null || colorePosInf == null
				|| !mapSoglieNeg.keySet().equals(mapSogliePos.keySet())) {
			mapSoglieNeg = new TreeMap<Integer, Color>();
			mapSogliePos = new TreeMap<Integer, Color>();
			// Default thresholds of 1, 3, 5 and 10 minutes. The black colours are placeholders and
			// are replaced at once.
			for (int soglia : new int[] {60, 180, 300, 600}) {
				mapSoglieNeg.put(soglia, Color.black);
				mapSogliePos.put(soglia, Color.black);
			}
			impostaColoriVerdeRossoDefault();
		}
	}

	@Override
	public int getRowCount() {
		// Thresholds, the open bands row and the blank row for a new threshold.
		return mapSoglieNeg.size() + 2;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Past the open bands row is only the blank row for a new threshold.
		if (row > mapSoglieNeg.size())
			return "";

		if (row == mapSoglieNeg.size()) {
			switch (col) {
			case 0:
				return "\u221E";
			case 1:
				return coloreNegInf;
			default:
				return colorePosInf;
			}
		}

		// Row i is the i-th smallest threshold, since a TreeMap keeps its keys sorted.
		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglieNeg.keySet());
		Integer soglia = listaSoglie.get(row);
		switch (col) {
		case 0:
			return soglia;
		case 1:
			return mapSoglieNeg.get(soglia);
		default:
			return mapSogliePos.get(soglia);
		}
	}

	/**
	 * Sets the colour of a row for early trains (anticipo true) or late trains; rows past the open
	 * bands row are ignored.
	 */
	void setColor(int row, boolean anticipo, Color newColor) {
		if (row < mapSoglieNeg.size()) {
			Integer soglia = new LinkedList<>(mapSoglieNeg.keySet()).get(row);
			(anticipo ? mapSoglieNeg : mapSogliePos).put(soglia, newColor);
		} else if (row == mapSoglieNeg.size()) {
			if (anticipo)
				coloreNegInf = newColor;
			else
				colorePosInf = newColor;
		}
		fireTableDataChanged();
	}

	/**
	 * Blue shades on both sides, darker as the band moves away from the planned time.
	 */
	void impostaColoriBluDefault() {
		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglieNeg.keySet());
		int n = listaSoglie.size();
		for (int l = 0; l < n; l++) {
			// Green drops by 200*l/(n+1) with integer division. With 4 thresholds it is 250, 210,
			// 170 and 130, and 90 for the open bands.
			Color colore = new Color(0, 250 - (200 * l) / (n + 1), 255);
			mapSoglieNeg.put(listaSoglie.get(l), colore);
			mapSogliePos.put(listaSoglie.get(l), colore);
		}
		coloreNegInf = new Color(0, 250 - (200 * n) / (n + 1), 255);
		colorePosInf = coloreNegInf;
		fireTableDataChanged();
	}

	/**
	 * Greens for early trains, from green to red for late trains.
	 */
	void impostaColoriVerdeRossoDefault() {
		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglieNeg.keySet());
		int n = listaSoglie.size();
		for (int l = 0; l < n; l++) {
			// With 4 thresholds, the green of early trains is 230, 204, 178 and 152.
			mapSoglieNeg.put(listaSoglie.get(l), new Color(0, 230 - (130 * l) / (n + 1), 0));
			// With 4 thresholds, late trains go from (51,230,0) through (102,184,0) and
			// (153,138,0) to (204,92,0).
			mapSogliePos.put(listaSoglie.get(l), new Color((255 * (l + 1)) / (n + 1), 230 - (230 * l) / (n + 1), 0));
		}
		coloreNegInf = new Color(0, 100, 0);
		colorePosInf = new Color(160, 0, 0);
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return testi.getString("StatisticheCorridoio.I");
		case 1:
			return testi.getString("StatisticheCorridoio.coloreAnticipo");
		case 2:
			return testi.getString("StatisticheCorridoio.coloreRitardo");
		}
		return "error";
	}

	/**
	 * Colours are changed through setColor; the threshold of the open bands row is fixed.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		// The blank row is editable, since typing a number there adds a threshold.
		return col == 0 && row != mapSoglieNeg.size();
	}

	@Override
	public void setValueAt(final Object o, int row, int col) {
		if (o == null || col != 0)
			return;

		LinkedList<Integer> listaSoglie = new LinkedList<>(mapSoglieNeg.keySet());
		String s = o.toString().trim();

		if (s.isEmpty()) {
			// Empty text deletes the threshold of that row, with its colours.
			if (row < listaSoglie.size()) {
				mapSoglieNeg.remove(listaSoglie.get(row));
				mapSogliePos.remove(listaSoglie.get(row));
			}
		} else {
			int nuovaSoglia;
			try {
				nuovaSoglia = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return;
			}
			// Thresholds are positive distances from the planned time.
			if (nuovaSoglia <= 0)
				return;

			// A value equal to another threshold merges the two rows into one, with the colours of
			// the edited row.
			if (row < listaSoglie.size()) {
				// A changed threshold keeps its colours.
				Integer soglia = listaSoglie.get(row);
				Color coloreNeg = mapSoglieNeg.remove(soglia);
				Color colorePos = mapSogliePos.remove(soglia);
				mapSoglieNeg.put(nuovaSoglia, coloreNeg);
				mapSogliePos.put(nuovaSoglia, colorePos);
			} else {
				// New thresholds start black on both sides.
				mapSoglieNeg.put(nuovaSoglia, Color.black);
				mapSogliePos.put(nuovaSoglia, Color.black);
			}
		}

		fireTableDataChanged();
	}

	/**
	 * The maps are stored as they are, so later edits also show in valoriSalvati.
	 */
	void salva() {
		try {
			valoriSalvati.put("PuntualitaTableModelNeg", mapSoglieNeg);
			valoriSalvati.put("PuntualitaTableModelPos", mapSogliePos);
			valoriSalvati.put("PuntualitaTableModelNegInf", coloreNegInf);
			valoriSalvati.put("PuntualitaTableModelPosInf", colorePosInf);
		} catch (Exception e) {
		}
	}

}
