/*
 * Swing table model that shows one row per element of listaDatiCircolato, assigned from outside,
 * with the train number, the calendar date of the day and the arrival and departure deviations.
 * Train numbers come from a scan of the timetable's train list, and each result, null included, is
 * kept in mapNumeroTreno so that a later row with the same train ID skips the scan. With no list
 * assigned, the table has zero rows.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Classe TableModel per JTable
 */
class CircolatoViewerTableModel extends AbstractTableModel {
	private InterfacciaOrario interfacciaOrario;
	private ResourceBundle testi;
	private TrenoBase trenoBase;
	private SimpleDateFormat sdf;
	private DBConnector con;
	/**
	 * Non mi sembra giusto chiedere ogni volta il numero, visto che i treni
	 * saranno ripetuti un sacco di volte in questa tabella. Perche' quindi non
	 * mappo?
	 */
	private Map<Integer, String> mapNumeroTreno;
	/**
	 * Questa variabile va riassegnata dall'esterno: la tabella legge i dati
	 * solo dalla lista corrente.
	 */
	protected List<DatiCircolatoPassaggioGiornata> listaDatiCircolato;

	public CircolatoViewerTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi, TrenoBase tb, DBConnector con) {
		this.interfacciaOrario = interfacciaOrario;
		this.testi = testi;
		trenoBase = tb;
		this.con = con;
		sdf = new SimpleDateFormat("dd/MM/yyyy");
		mapNumeroTreno = new HashMap<Integer, String>();
	}

	@Override
	public int getRowCount() {
		if (listaDatiCircolato == null) return 0;
		return listaDatiCircolato.size();
	}

	@Override
	public int getColumnCount() {
		// Four columns, matching cases 0 to 3 of getColumnName and getValueAt.
		return 4;
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
			case 0:
				return testi.getString("CircolatoViewer.numeroTreno");
			case 1:
				return testi.getString("CircolatoViewer.giornata");
			case 2:
				return testi.getString("CircolatoViewer.deltaArrivo");
			case 3:
				return testi.getString("CircolatoViewer.deltaPartenza");
			default:
				return "error";
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The two deviation columns report Integer so JTable picks its numeric renderer for them;
		// every other column is text.
		if (columnIndex != 2 && columnIndex != 3) return String.class;
		return Integer.class;
	}

	/**
	 * Linear scan over all train IDs; returns null when no ID matches, and getValueAt then shows
	 * "error".
	 */
	String getNumeroTreno(int id) {
		for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
			if (id == idTreno.getIDTreno())
				return interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		}
		return null;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (listaDatiCircolato == null) return "";
		if (row < 0 || row >= listaDatiCircolato.size()) return "error";
		DatiCircolatoPassaggioGiornata dc = listaDatiCircolato.get(row);
		if (col == 0) {
			String numeroTreno = null;
			// controllo la mia piccola cache
			if (mapNumeroTreno.containsKey(dc.idTreno)) {
				numeroTreno = mapNumeroTreno.get(dc.idTreno);
			} else {
				numeroTreno = getNumeroTreno(dc.idTreno);
				mapNumeroTreno.put(dc.idTreno, numeroTreno);
			}
			if (numeroTreno == null) return "error";
			return numeroTreno;
		}
		if (col == 1) {
			// The date is the scenario start date moved by the day index, formatted as dd/MM/yyyy.
			Date data = CalcoliDate.dataDaGiornata(trenoBase.datiScenario.dataInizio, dc.giornata);
			return sdf.format(data);
		}
		if (col == 2) {
			// A missing deviation is passed on as null rather than a text placeholder, keeping the
			// column's values Integer or null.
			if (dc.scostamentoArrivo == null) return null;
			return dc.scostamentoArrivo;
		}
		if (col == 3) {
			if (dc.scostamentoPartenza == null) return null;
			return dc.scostamentoPartenza;
		}
		return "error";
	}

	public DatiCircolatoPassaggioGiornata getDatiCircolato(int row) {
		// Out-of-range rows give null instead of throwing.
		if (row < 0 || row >= listaDatiCircolato.size()) return null;
		return listaDatiCircolato.get(row);
	}
}
