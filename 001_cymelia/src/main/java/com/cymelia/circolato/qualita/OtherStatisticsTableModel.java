/*
 * Table model listing statistics in four columns: display name, an enabled checkbox, the details
 * text and a cell for a detail button. Only the checkbox and button columns are editable. Ticking
 * the checkbox sets the enabled flag directly on the statistic object held in the list.
 */
package com.cymelia.circolato.qualita;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class OtherStatisticsTableModel extends AbstractTableModel {

	private final ResourceBundle rb;
	private final List<AnalisiRitardiStatistic> otherStatistics;

	public OtherStatisticsTableModel(ResourceBundle rb) {
		this.rb = rb;
		this.otherStatistics = new ArrayList<>();
	}

	public OtherStatisticsTableModel(
			ResourceBundle rb,
			List<AnalisiRitardiStatistic> otherStatistics
	) {
		this.rb = rb;
		// The list is kept as given, so edits made through the table change the caller's statistic
		// objects.
		this.otherStatistics = otherStatistics;
	}

	@Override
	public int getRowCount() {
		return otherStatistics.size();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		assert rowIndex >= 0 && rowIndex < otherStatistics.size();
		AnalisiRitardiStatistic statistic = otherStatistics.get(rowIndex);

		assert statistic != null;

		switch (columnIndex) {
			case 0:
				return statistic.getDisplayName();
			case 1:
				return statistic.isEnabled();
			case 2:
				return statistic.getDetails();
			case 3:
				// Show detail button
				return true;
		}

		// Reached only for a column index outside 0 to 3.
		throw new IllegalArgumentException();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return String.class;
			case 1:
				return Boolean.class;
			case 2:
				return String.class;
			case 3:
				// Object.class makes the table use the renderer and editor registered for Object
				// in the button column.
				return Object.class;
		}

		throw new IllegalArgumentException();
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		assert columnIndex == 1;
		assert rowIndex >= 0 && rowIndex < otherStatistics.size();

		assert aValue instanceof Boolean;

		AnalisiRitardiStatistic statistic = otherStatistics.get(rowIndex);

		// Only statistics extending BaseAnalisiRitardiStatistic can be toggled, and an edit on any
		// other implementation is ignored.
		if(statistic instanceof BaseAnalisiRitardiStatistic) {
			((BaseAnalisiRitardiStatistic) statistic).setEnabled((Boolean) aValue);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1 || columnIndex == 3;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return rb.getString("OtherStatisticsTableModel.typeColumn");
			case 1:
				return rb.getString("OtherStatisticsTableModel.enabledColumn");
			case 2:
				return rb.getString("OtherStatisticsTableModel.detailsColumn");
			case 3:
				return "";
			default:
				throw new IllegalArgumentException();
		}
	}
}
