/*
 * Editable Swing table model of time bands, where each row holds a start time, an end time and
 * four integer intervals, kept in five parallel lists indexed by row. An extra blank row at the
 * bottom lets the user append: writing any cell there first creates a band filled with zeros.
 * Clearing the planned-interval column deletes the row. Times are parsed and formatted by a
 * StandardOraParser, and column headers come from the resource bundle.
 */
package com.cymelia.circolato;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.strutture.IntervalloTemporale;

import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

// gestisce la tabella delle fasce orarie

class FascieOrarieTableModel extends AbstractTableModel {

	/**
	 * listaIntervalli and the four integer lists must keep equal length; setValueAt appends to and
	 * removes from all five together.
	 */
	protected LinkedList<IntervalloTemporale> listaIntervalli;
	protected LinkedList<Integer> listaIntertempiPianificati;
	protected LinkedList<Integer> listaIntertempiSoglia;
	protected LinkedList<Integer> listaIntertempiPianificatiTransitori;
	protected LinkedList<Integer> listaIntertempiSogliaTransitori;
	private OraParser oraParser;
	private ResourceBundle testi;
	
	public FascieOrarieTableModel(ResourceBundle testi) {
		super();
		listaIntervalli = new LinkedList<>();
		listaIntertempiPianificati = new LinkedList<>();
		listaIntertempiSoglia = new LinkedList<>();
		listaIntertempiPianificatiTransitori = new LinkedList<>();
		listaIntertempiSogliaTransitori = new LinkedList<>();
		oraParser = new StandardOraParser();
		this.testi = testi;
	}

	@Override
	public int getRowCount() {
		// One more than the bands, for the blank entry row.
		return listaIntervalli.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The blank entry row shows an empty string in every column.
		if(row >= listaIntervalli.size())
			return "";
		
		IntervalloTemporale it = listaIntervalli.get(row);
		
		switch (col) {
		case 0:
			return oraParser.format(it.inizio);
		case 1:
			return oraParser.format(it.fine);
		case 2:
			return listaIntertempiPianificati.get(row);
		case 3:
			return listaIntertempiSoglia.get(row);
		case 4:
			return listaIntertempiPianificatiTransitori.get(row);
		case 5:
			return listaIntertempiSogliaTransitori.get(row);
		}
		
		return "error";
	}
	
	public boolean isCellEditable(int row, int col) {
		return true;
	}
	
	public void setValueAt(final Object o, int row, int col) {
		// Rows past the blank entry row are ignored.
		if(row > listaIntervalli.size())
			return;
		
		if(row == listaIntervalli.size()) {
			listaIntervalli.addLast(new IntervalloTemporale());
			listaIntertempiPianificati.addLast(0);
			listaIntertempiSoglia.addLast(0);
			listaIntertempiPianificatiTransitori.addLast(0);
			listaIntertempiSogliaTransitori.addLast(0);
		}
		
		String s = o.toString().trim().replaceAll("[\n\r]", "");
		
		// An empty value in column 2 removes the row, even one just appended, so clearing column 2
		// of the blank row leaves the table as it was.
		if(col == 2 && s.isEmpty()) {
			listaIntervalli.remove(row);
			listaIntertempiPianificati.remove(row);
			listaIntertempiSoglia.remove(row);
			listaIntertempiPianificatiTransitori.remove(row);
			listaIntertempiSogliaTransitori.remove(row);
			fireTableDataChanged();
			return;
		}
		
		IntervalloTemporale it = listaIntervalli.get(row);
		if(col == 0)
			it.inizio = oraParser.parsaOra(s);
		if(col == 1)
			it.fine = oraParser.parsaOra(s);
		// Non-numeric text makes Integer.parseInt throw NumberFormatException, after the blank row
		// may already have been turned into a zero-filled band.
		if(col == 2)
			listaIntertempiPianificati.set(row, Integer.parseInt(s));
		if(col == 3)
			listaIntertempiSoglia.set(row, Integer.parseInt(s));
		if(col == 4)
			listaIntertempiPianificatiTransitori.set(row, Integer.parseInt(s));
		if(col == 5)
			listaIntertempiSogliaTransitori.set(row, Integer.parseInt(s));
		fireTableDataChanged();
	}
	
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return testi.getString("QualitaEsercizio.daOra");
		case 1:
			return testi.getString("QualitaEsercizio.aOra");
		case 2:
			return testi.getString("QualitaEsercizio.intertempoPianificato");
		case 3:
			return testi.getString("QualitaEsercizio.intertempoSoglia");
		case 4:
			return testi.getString("QualitaEsercizio.intertempoPianificatoTransitorio");
		case 5:
			return testi.getString("QualitaEsercizio.intertempoSogliaTransitorio");
		}
		return "error";
	}

}
