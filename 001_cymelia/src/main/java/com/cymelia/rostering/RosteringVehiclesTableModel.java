/*
 * Supplies a ten-column Swing table that lists each vehicle in use in a rostering result. For each
 * vehicle it shows the first departure, the last arrival, the km and time spent in trains and in
 * empty runs, and the turn time left after those. setDati installs the rostering data and vehicles
 * and fires a full refresh. Until then, or while the data's time is not initialized, the table has
 * no rows and cells read as null. Each cell is computed on demand from maps in DatiRostering,
 * keyed by the vehicle name shown in column 0.
 */
package com.cymelia.rostering;

import com.cymelia.base.oraParser.OraMinutiParser;
import com.cymelia.base.oraParser.OraParser;
import com.cymelia.motoreOrario.rotabili.Rotabili;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class RosteringVehiclesTableModel extends AbstractTableModel {

	private ResourceBundle testi;
	
	private DatiRostering dr;
	
	private Rotabili r;
	
	private IDatiTipoCodice tipoCodice;
	
	/**
	 * Formats the second counts shown in the time columns 2, 4, 6, 8 and 9.
	 */
	private OraParser oraParser = new OraMinutiParser();

	RosteringVehiclesTableModel(ResourceBundle testi, IDatiTipoCodice tipoCodice) {
		
		this.testi = testi;
		this.tipoCodice = tipoCodice;
		
	}
	
	void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		fireTableDataChanged();
	}
	
	public int getColumnCount() {
		return 10;
	}

	public int getRowCount() {
		if (dr == null || !dr.isTimeInitialized() || dr.rotabiliUtilizzati == null) return 0;
		return dr.rotabiliUtilizzati.size();
	}

	public Object getValueAt(int row, int col) {
		
		if (dr == null || !dr.isTimeInitialized() || r == null) return null;
		
		String rotabile = dr.rotabiliUtilizzati.get(row);
		
		if (col == 0) return rotabile;
		
		DatiRenderingRotabile drr = dr.mapDatiRenderingRotabile.get(rotabile);
		
		LinkedList <RiferimentoTreno> rt = dr.mapRiferimentiTreno.get(rotabile);
		
		// Sorts the shared list in place, in RiferimentoTreno's natural order, so getFirst and
		// getLast give the first and last train; the new order stays in dr.mapRiferimentiTreno.
		if (rt != null) Collections.sort(rt);
		
		// A vehicle with no train references shows "?" in every column except its name and the
		// km columns, which stay empty.
		if (rt == null || rt.isEmpty()) return (col == 5 || col == 7) ? null : "?";
		
		switch (col) {
		case (1):
			return rt.getFirst().stazionePartenza;
		case (2):
			// dr.ora is an hour offset turned into seconds and added to the stored time; for
			// example, ora 5 adds 18000 seconds.
			return oraParser.format(rt.getFirst().oraPartenza + dr.ora * 3600);
		case (3):
			return rt.getLast().stazioneArrivo;
		case (4):
			return oraParser.format(rt.getLast().oraArrivo + dr.ora * 3600);
		case(5):
			return drr.kmPercorsoTreno;
		case (6):
			return oraParser.format(drr.secondiViaggioTreno);
		case (7):
			return drr.kmPercorsoInvio;
		case (8):
			return oraParser.format(drr.secondiViaggioInvio);
		case (9):
			// Adding a day before the modulo keeps a span that crosses midnight positive:
			// departure 79200 (22:00) and arrival 7200 (02:00) give (7200 - 79200 + 86400) % 86400
			// = 14400, four hours, from which the train and empty-run seconds are then subtracted.
			return oraParser.format( (rt.getLast().oraArrivo - rt.getFirst().oraPartenza + 24 * 3600) % (24 * 3600) - drr.secondiViaggioTreno - drr.secondiViaggioInvio);
		default:
			return "ERROR";
			
		}
		
		
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Columns 5 and 7 return the km values from DatiRenderingRotabile unformatted, so they are
		// declared Double to get JTable's numeric rendering; every other column is text.
		if (columnIndex == 5 || columnIndex == 7) return Double.class;
		return String.class;

	}

	@Override
	public String getColumnName(int c) {

		switch (c) {

		case(0):
			return testi.getString("ControlloRostering.rotabile");
		case (1):
			return testi.getString("ControlloRostering.stazionePartenza");
		case (2):
			return testi.getString("ControlloRostering.oraPartenza");
		case (3):
			return testi.getString("ControlloRostering.stazioneArrivo");
		case (4):
			return testi.getString("ControlloRostering.oraArrivo");
		case (5):
			return testi.getString("PanelRostering.kmTreni");
		case (6):
			return testi.getString("PanelRostering.oreTreni");
		case (7):
			return testi.getString("PanelRostering.kmInvii");
		case (8):
			return testi.getString("PanelRostering.oreInvii");
		case (9):
			return testi.getString("PanelRostering.oreGiri");

		default:
			return "ERROR";
		}
	}
	
	void setDati(DatiRostering datiRostering, Rotabili rotabili) {
		
		this.dr = datiRostering;
		this.r = rotabili;
		fireTableDataChanged();

		
	}
	
	
}
