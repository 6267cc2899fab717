/*
 * Backs a Swing table for a bulk edit of groups, with one row per locality showing its position,
 * its locality description and fourteen stop and speed values. The constructor builds one
 * BulkEditRowFamiglia per locality from the map entry keyed by its 1-based position. Row i,
 * locality i and map key i+1 therefore describe the same place. getValueAt and setValueAt route
 * each column to a getter or setter on the row object, which holds the edited state, and
 * updateEditingData later reloads the rows from a fresh map.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.fondamentali.tabelle.ToolTipTableModel;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class BulkEditorFamiglieTableModel extends AbstractTableModel implements ToolTipTableModel {

	/**
	 * Read by row index in getValueAt, so its order fixes both the row order and, through the
	 * constructor, the row count.
	 */
	private final List<IDatiLocalita> listLocalita;
	/**
	 * Row objects that own every edited value; built once in the constructor and not resized here,
	 * so the row count stays equal to the locality count.
	 */
	private final List<BulkEditRowFamiglia> righe;
	/**
	 * Handed to each locality's getDescrizione to produce the text of column 1.
	 */
	private final IDatiTipoCodice tipoCodice;
	private final ResourceBundle testi;

	public BulkEditorFamiglieTableModel(List<IDatiLocalita> listLocalita, IDatiTipoCodice tipoCodice, ResourceBundle testi,
			Map<Integer, Collection<BulkDatiFamigliaPercorsoLocalita>> bulkMap) {
		this.listLocalita = listLocalita;
		this.righe = new ArrayList<BulkEditRowFamiglia>();
		// Positions are 1-based: the locality at index 0 becomes position 1 and reads bulkMap key
		// 1, and a position with no map entry gets null data.
		for (int i = 0; i < listLocalita.size(); i++) {
			this.righe.add(
					new BulkEditRowFamiglia(testi, i + 1, bulkMap.containsKey(i + 1) ? bulkMap.get(i + 1) : null, i + 1 > listLocalita.size()));
		}
		this.tipoCodice = tipoCodice;
		this.testi = testi;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return this.righe.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		// Must stay equal to the cases 0 to 15 handled in getValueAt, getColumnName and
		// getColumnToolTip; a higher index would show null with an empty header.
		return 16;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		BulkEditRowFamiglia row = this.righe.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// an asterisk marks positions with interpolated groups
			return "" + row.getPosizione() + (row.getInterpolatedGroups().isEmpty() ? "" : "*");
		case 1:
			// The row index doubles as the locality index because the rows were built in locality
			// order.
			return this.listLocalita.get(rowIndex).getDescrizione(this.tipoCodice);
		case 2:
			return row.getStopType();
		case 3:
			return row.getStopTime();
		case 4:
			return row.getMinST();
		case 5:
			return row.getRecST();
		case 6:
			return row.getSuppST();
		case 7:
			return row.getRT();
		case 8:
			return row.getMRT();
		case 9:
			return row.getRM();
		case 10:
			return row.getSM();
		case 11:
			return row.getPM();
		case 12:
			return row.getVelocitaImpostazione();
		case 13:
			return row.getVelocitaImpostazioneInversa();
		case 14:
			return row.getVelocitaMassima();
		case 15:
			return row.getVelocitaMassimaInversa();
		}

		// Reached only for a column index outside 0 to 15.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		// A null value leaves str empty and stopTypeVal null, so clearing a cell hands an empty
		// string or a null stop type to the setter.
		String str = "";
		BulkEditStopTypeValue stopTypeVal = null;

		if (aValue != null) {
			// Checks match the exact class, so a subclass or any other type returns at once
			// without touching the row or firing an event; an Integer such as 45 becomes "45" and
			// goes through the same string setters.
			if (aValue.getClass().equals(String.class)) {
				str = (String) aValue;
			} else {
				if (aValue.getClass().equals(Integer.class)) {
					str = ((Integer) aValue).toString();
				} else {
					if (aValue.getClass().equals(BulkEditStopTypeValue.class))
						stopTypeVal = (BulkEditStopTypeValue) aValue;
					else
						return;
				}
			}
		}

		BulkEditRowFamiglia row = this.righe.get(rowIndex);

		try {

			// Columns 0 and 1 have no case, so a call for them changes nothing yet still fires an
			// update. Column 2 receives null for any value that is not a BulkEditStopTypeValue.
			switch (columnIndex) {
			case 2:
				row.setStopType(stopTypeVal);
				break;
			case 3:
				row.setStopTime(str);
				break;
			case 4:
				row.setMinST(str);
				break;
			case 5:
				row.setRecST(str);
				break;
			case 6:
				row.setSuppST(str);
				break;
			case 7:
				row.setRT(str);
				break;
			case 8:
				row.setMRT(str);
				break;
			case 9:
				row.setRM(str);
				break;
			case 10:
				row.setSM(str);
				break;
			case 11:
				row.setPM(str);
				break;
			case 12:
				row.setVelocitaImpostazione(str);
				break;
			case 13:
				row.setVelocitaImpostazioneInversa(str);
				break;
			case 14:
				row.setVelocitaMassima(str);
				break;
			case 15:
				row.setVelocitaMassimaInversa(str);
				break;

			}

		} catch (IllegalArgumentException iae) {
			// A setter rejecting the text ends the edit here, before fireTableCellUpdated, so the
			// table gets no change event.
			return;
		}

		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Columns 0 and 1 are read-only labels, and the last row is locked in every column; with 5
		// localities, rows 0 to 3 accept edits from column 2 onward.
		return (rowIndex != (this.righe.size() - 1)) && columnIndex > 1;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The stop type class lets JTable pick the renderer and editor registered for
		// BulkEditStopTypeValue, while every other column uses the String editor, whose text
		// reaches setValueAt.
		if (columnIndex == 2)
			return BulkEditStopTypeValue.class;
		return String.class;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return this.testi.getString("BulkEditorFamiglieTableModel.posizione"); //$NON-NLS-1$
		case 1:
			return this.testi.getString("BulkEditorFamiglieTableModel.localita"); //$NON-NLS-1$
		case 2:
			return this.testi.getString("BulkEditorFamiglieTableModel.stopType"); //$NON-NLS-1$
		case 3:
			return this.testi.getString("BulkEditorFamiglieTableModel.stopTime"); //$NON-NLS-1$
		case 4:
			return this.testi.getString("BulkEditorFamiglieTableModel.minST"); //$NON-NLS-1$
		case 5:
			return this.testi.getString("BulkEditorFamiglieTableModel.recST"); //$NON-NLS-1$
		case 6:
			return this.testi.getString("BulkEditorFamiglieTableModel.suppST"); //$NON-NLS-1$
		case 7:
			return this.testi.getString("BulkEditorFamiglieTableModel.rt"); //$NON-NLS-1$
		case 8:
			return this.testi.getString("BulkEditorFamiglieTableModel.mrt"); //$NON-NLS-1$
		case 9:
			return this.testi.getString("BulkEditorFamiglieTableModel.rm"); //$NON-NLS-1$
		case 10:
			return this.testi.getString("BulkEditorFamiglieTableModel.sm"); //$NON-NLS-1$
		case 11:
			return this.testi.getString("BulkEditorFamiglieTableModel.pm"); //$NON-NLS-1$
		case 12:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaImpostazione"); //$NON-NLS-1$
		case 13:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaImpostazioneInversa"); //$NON-NLS-1$
		case 14:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaMassima"); //$NON-NLS-1$
		case 15:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaMassimaInversa"); //$NON-NLS-1$
		}
		// Empty header for any index outside 0 to 15.
		return ""; //$NON-NLS-1$

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.cymelia.fondamentali.tabelle.ToolTipTableModel#getColumnToolTip(int)
	 */
	@Override
	public String getColumnToolTip(int column) {
		switch (column) {
		case 0:
			return this.testi.getString("BulkEditorFamiglieTableModel.posizioneTooltip"); //$NON-NLS-1$
		case 1:
			return this.testi.getString("BulkEditorFamiglieTableModel.localitaTooltip"); //$NON-NLS-1$
		case 2:
			return this.testi.getString("BulkEditorFamiglieTableModel.stopTypeTooltip"); //$NON-NLS-1$
		case 3:
			return this.testi.getString("BulkEditorFamiglieTableModel.stopTimeTooltip"); //$NON-NLS-1$
		case 4:
			return this.testi.getString("BulkEditorFamiglieTableModel.minSTTooltip"); //$NON-NLS-1$
		case 5:
			return this.testi.getString("BulkEditorFamiglieTableModel.recSTTooltip"); //$NON-NLS-1$
		case 6:
			return this.testi.getString("BulkEditorFamiglieTableModel.suppSTTooltip"); //$NON-NLS-1$
		case 7:
			return this.testi.getString("BulkEditorFamiglieTableModel.rtTooltip"); //$NON-NLS-1$
		case 8:
			return this.testi.getString("BulkEditorFamiglieTableModel.mrtTooltip"); //$NON-NLS-1$
		case 9:
			return this.testi.getString("BulkEditorFamiglieTableModel.rmTooltip"); //$NON-NLS-1$
		case 10:
			return this.testi.getString("BulkEditorFamiglieTableModel.smTooltip"); //$NON-NLS-1$
		case 11:
			return this.testi.getString("BulkEditorFamiglieTableModel.pmTooltip"); //$NON-NLS-1$
		case 12:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaImpostazioneTooltip"); //$NON-NLS-1$
		case 13:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaImpostazioneInversaTooltip"); //$NON-NLS-1$
		case 14:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaMassimaTooltip"); //$NON-NLS-1$
		case 15:
			return this.testi.getString("BulkEditorFamiglieTableModel.velocitaMassimaInversaTooltip"); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$

	}

	/**
	 * Returns the model's own list rather than a copy, so changes made through it reach the table
	 * without any change event.
	 */
	List<BulkEditRowFamiglia> getRows() {
		return this.righe;
	}

	void updateEditingData(Map<Integer, Collection<BulkDatiFamigliaPercorsoLocalita>> bulkPathReroutingTrains) {
		// Walks keys 1 to the map's size, pairing key i+1 with row i. A missing key passes null,
		// and a map with more entries than rows makes get throw IndexOutOfBoundsException.
		for (int i = 0; i < bulkPathReroutingTrains.size(); i++) {
			this.righe.get(i).updateExistingData(bulkPathReroutingTrains.get(i + 1));
		}
		// One data-changed event after all rows are updated repaints every cell at once.
		fireTableDataChanged();
	}
}
