/*
 * Read-only table model listing, for each train, every day on which each value of its DaysCounter
 * occurred, one row per value and day pair. It is built with either an InterfacciaOrario or an
 * InterfacciaFile. Whichever is non-null decides how the train number is looked up, whether column
 * 1 shows a date or the raw day number, and what the sorting comparator receives. Callers reset,
 * add data for each train, then call refresh to sort and notify the view.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class HistogramDataTableModel extends AbstractTableModel {
	private TrenoBase tb;
	private InterfacciaOrario io;
	private InterfacciaFile iFile;
	private ResourceBundle testi;
	private List<HistogramDataElement> dataList;
	
	public HistogramDataTableModel(final TrenoBase tb, final InterfacciaOrario io, final ResourceBundle testi) {
		this.tb = tb;
		this.io = io;
		this.iFile=null;
		this.testi = testi;
		dataList = new ArrayList<>();
	}
	public HistogramDataTableModel(final TrenoBase tb, final InterfacciaFile iFile, final ResourceBundle testi) {
		this.tb = tb;
		this.io = null;
		this.iFile=iFile;
		this.testi = testi;
		dataList = new ArrayList<>();
	}
	
	void resetData() {
		dataList.clear();
	}
	
	void addData(final IDTreno idTreno, final DaysCounter dc) {
		// Each day listed under a key becomes its own row: key 7 with days [3, 5] adds two rows,
		// both with value 7.
		for (final Map.Entry<Integer, List<Integer>> entry : dc.getDaysMap().entrySet()) {
			for (final Integer day : entry.getValue()) {
				dataList.add(new HistogramDataElement(idTreno, entry.getKey(), day.intValue()));
			}
		}
	}
	
	/**
	 * addData fires no table event, so sorting and the view update happen only here.
	 */
	void refresh() {
		if(io!=null)
			Collections.sort(dataList, new ComparatoreHistogramDataElement(io));
		else
			Collections.sort(dataList, new ComparatoreHistogramDataElement(iFile));
		fireTableDataChanged();
	}
	
	@Override
	public int getRowCount() {
		return dataList.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		final HistogramDataElement e = dataList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			if(io!=null)
				return io.getTreni().getNumeroTreno(e.getIdTreno());
			else
				return iFile.getNumeroTreno(e.getIdTreno());
		case 1:
			if(io!=null)
				return tb.datiScenario.dataDaGiornata(e.getGiornata());
			else
				return e.getGiornata();
		case 2:
			return e.getValue();
		default:
			return null;
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return testi.getString("HistogramDataTableModel.numeroTreno");
		case 1:
			if(io!=null)
				return testi.getString("HistogramDataTableModel.data");
			else
				return testi.getString("HistogramDataTableModel.giornata");
		case 2:
			return testi.getString("HistogramDataTableModel.valore");
		default:
			return "";
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			// Keyed on iFile, while getValueAt keys on io; they agree because each constructor
			// sets the other field to null.
			return iFile==null ? Date.class : Integer.class;
		case 2:
			return Integer.class;
		default:
			return null;
		}
	}
}
