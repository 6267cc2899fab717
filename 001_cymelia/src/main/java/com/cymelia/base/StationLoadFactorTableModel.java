/*
 * Shows each station load factor as a two-column table of ID and description. The list is read
 * from IStationLoadFactor on every call, so rows follow its current contents. Only the description
 * column is editable. An edit is stored only when isDescriptionAvailable accepts the new text, and
 * the changed cell is then announced.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.datiComuni.datamodel.IStationLoadFactor;
import com.cymelia.strutture.IDatiStationLoadFactor;

import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class StationLoadFactorTableModel extends AbstractTableModel {

	private IStationLoadFactor stationLoadFactor;
	private ResourceBundle testi;

	public StationLoadFactorTableModel(IStationLoadFactor stationLoadFactor, ResourceBundle testi) {
		this.stationLoadFactor = stationLoadFactor;
		this.testi = testi;
	}

	@Override
	public int getRowCount() {
		return stationLoadFactor.getListaStationLoadFactor().size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return testi.getString("StationLoadFactor.id");
		case 1:
			return testi.getString("StationLoadFactor.descrizione");
		}
		return "";
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return stationLoadFactor.getListaStationLoadFactor().get(rowIndex).getID();
		case 1:
			return stationLoadFactor.getListaStationLoadFactor().get(rowIndex).getDescrizione();
		}
		return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == 1) {
			// Rejected text, including the row's own unchanged description, leaves the model
			// untouched and fires no event.
			if (!isDescriptionAvailable((String) aValue)) {
				return;
			}
			stationLoadFactor.setDescrizione(stationLoadFactor.getListaStationLoadFactor().get(rowIndex), (String) aValue);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	/**
	 * Returns false for null or blank text and for text equal to any existing description after
	 * trimming and lower-casing; for example " Alta " is refused when "alta" already exists.
	 */
	boolean isDescriptionAvailable(String desc) {
		if (desc != null && !desc.trim().isEmpty()) {
			for (IDatiStationLoadFactor dslf : stationLoadFactor.getListaStationLoadFactor()) {
				if (dslf.getDescrizione().trim().toLowerCase().equals(desc.trim().toLowerCase())) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;
	}

}
