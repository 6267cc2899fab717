package com.cymelia.base.orario.srt;

import com.cymelia.base.oraParser.OraParser;
import com.cymelia.base.oraParser.StandardOraParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.RowSorter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
* Table model managing links to be displayed in the table browser (representing
* timing links from a certain location with certain material).
*/
public class SRTGraphBrowserTableModel extends AbstractTableModel {

	private ResourceBundle testi;
	private LinkedHashMap<SRTGraphBrowserColumn, Boolean> activeColumnsMap;
	private List<TimingLinkData> timingLinksList;
	private OraParser oraParser = new StandardOraParser();

	/**
	 * Creates a new SRTGraphBrowserTableModel.
	 *
	 * @param testi
	 *            the ResourceBundle with localized texts.
	 */
	public SRTGraphBrowserTableModel(ResourceBundle testi) {
		this.testi = testi;

		timingLinksList = new ArrayList<>();

		activeColumnsMap = new LinkedHashMap<>();
		for (SRTGraphBrowserColumn col : SRTGraphBrowserColumn.values()) {
			activeColumnsMap.put(col, true);
		}
	}

	/**
	 * Returns a RowSorter suitable for the table model.
	 *
	 * @return a RowSorter suitable for the table model.
	 */
	RowSorter<? extends TableModel> getTableRowSorter() {
		// All column values are compared by natural order, so each column must hold values of one
		// comparable type.
		TableRowSorter<SRTGraphBrowserTableModel> trs = new TableRowSorter<>(this);
		for (int c = 0; c < getColumnCount(); c++) {
			trs.setComparator(c, Comparator.naturalOrder());
		}
		return trs;
	}

	@Override
	public int getRowCount() {
		return timingLinksList.size();
	}

	@Override
	public int getColumnCount() {
		int n = 0;
		for (SRTGraphBrowserColumn col : activeColumnsMap.keySet()) {
			if (activeColumnsMap.get(col)) {
				n++;
			}
		}

		return n;
	}

	@Override
	public String getColumnName(int column) {
		SRTGraphBrowserColumn colType = getColumnTypeFromIndex(column);

		switch (colType) {
			case DESTINATION:
				return testi.getString("Srt.Destination");
			case GAUGE:
				return testi.getString("Srt.Gauge");
			case LOAD:
				return testi.getString("Srt.Load");
			case MRT:
				return testi.getString("Srt.MRT");
			case SPEED:
				return testi.getString("Srt.Speed");
			case SRT_LINE_CODE:
				return testi.getString("Srt.Line");
			case TRACTION_TYPE:
				return testi.getString("Srt.TractionType");
			default:
				/*
				 * Unreachable code.
				 */
				return "";
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		TimingLinkData tlData = timingLinksList.get(rowIndex);

		SRTGraphBrowserColumn colType = getColumnTypeFromIndex(columnIndex);

		switch (colType) {
			case DESTINATION:
				return tlData.getDestinationTiploc();
			case GAUGE:
				return tlData.getGauge();
			case LOAD:
				return tlData.getLoad();
			case MRT:
				// A missing minimum time is null, shown as an empty cell, so the natural-order
				// sorter meets numbers only.
				return tlData.getMinTime() == null ? null : tlData.getMinTime().getSeconds();
			case SPEED:
				return tlData.getSpeed();
			case SRT_LINE_CODE:
				return tlData.getLineCode();
			case TRACTION_TYPE:
				return tlData.getTractionType();
			default:
				/*
				 * Unreachable code.
				 */
				return null;
		}
	}

	/**
	 * Maps a visible column index to its type by counting only active columns in order; returns
	 * null when the index is out of range.
	 */
	private SRTGraphBrowserColumn getColumnTypeFromIndex(int columnIndex) {
		int i = -1;
		for (SRTGraphBrowserColumn col : activeColumnsMap.keySet()) {
			if (activeColumnsMap.get(col)) {
				i++;
			}
			// This check runs even for inactive columns, so an inactive column straight after a
			// match would be returned; with all columns active, as set in the constructor, this
			// does not happen.
			if (i == columnIndex) {
				return col;
			}
		}

		return null;
	}

	/**
	 * Sets the links to be displayed in the table (representing timing links
	 * from a certain location with certain material).
	 *
	 * @param tlDataList
	 *            the List of TimingLinkData objects.
	 */
	void setTimingLinks(List<TimingLinkData> tlDataList) {
		// The list is kept as given, not copied; clear() later empties the caller's list too.
		timingLinksList = tlDataList;
	}

	/**
	 * Returns the TimingLinkData corresponding with the chosen row.
	 *
	 * @param selectedRow
	 *            the chosen row.
	 * @return the selected timing link.
	 */
	TimingLinkData getTimingLinkAtRow(int selectedRow) {
		if (timingLinksList == null || selectedRow < 0 || selectedRow >= timingLinksList.size()) {
			return null;
		}

		return timingLinksList.get(selectedRow);
	}

	void clear() {
		if (timingLinksList != null) {
			timingLinksList.clear();
		}
	}

}
