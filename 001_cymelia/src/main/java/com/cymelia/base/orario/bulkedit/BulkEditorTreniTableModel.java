/*
 * Drives the Swing table for a bulk edit of individual trains, with one row per locality carrying
 * its position, its locality description and twelve stop and speed values. Each BulkEditRowTreno
 * is created from the map entry whose key is the row's 1-based position, and it keeps the edited
 * values. Reads and writes go column by column to that row's getters and setters, and labels and
 * tooltips come from the shared resource bundle. updateEditingData reloads every row from a new
 * map and redraws the table.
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

class BulkEditorTreniTableModel extends AbstractTableModel implements ToolTipTableModel {

	/**
	 * Supplies the locality shown in column 1, looked up by the same index as the row.
	 */
	private final List<IDatiLocalita> listLocalita;
	/**
	 * Built once per locality in the constructor, so its size and order follow listLocalita.
	 */
	private final List<BulkEditRowTreno> righe;
	private final IDatiTipoCodice tipoCodice;
	private final ResourceBundle testi;

	BulkEditorTreniTableModel(List<IDatiLocalita> listLocalita, IDatiTipoCodice tipoCodice, ResourceBundle testi, Map<Integer, Collection<BulkDatiPercorsoLocalita>> bulkMap) {
		this.listLocalita = listLocalita;
		this.righe = new ArrayList<BulkEditRowTreno>();
		// Row i gets position i+1 and the map's entry for key i+1, or null when that position has
		// none.
		for (int i = 0; i < listLocalita.size(); i++) {
			this.righe.add(new BulkEditRowTreno(testi, i + 1, bulkMap.containsKey(i + 1) ? bulkMap.get(i + 1) : null, i + 1 > listLocalita.size()));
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
		// Tied to the cases 0 to 13 in getValueAt, setValueAt, getColumnName and getColumnToolTip;
		// adding a column means extending all of them together.
		return 14;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		BulkEditRowTreno row = this.righe.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// an asterisk marks positions with interpolated trains
			return "" + row.getPosizione() + (row.getInterpolatedTrains().isEmpty() ? "" : "*"); //$NON-NLS-1$ //$NON-NLS-2$
		case 1:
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
			return row.getVelocitaMassima();
		}

		// Only a column index above 13 or below 0 gets here.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		// Stays empty when the value is null, so clearing a numeric cell passes "" to its setter.
		String str = ""; //$NON-NLS-1$
		BulkEditStopTypeValue stopTypeVal = null;

		if (aValue != null) {
			// Only an exact String, Integer or BulkEditStopTypeValue is accepted; anything else
			// returns silently with no event. Integers are turned into text so every numeric
			// column shares the string setters.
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

		BulkEditRowTreno row = this.righe.get(rowIndex);

		try {

			// Read-only columns 0 and 1 fall through the switch unchanged but still fire a cell
			// update below. Column 2 is given null unless the value was a stop type.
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
				row.setVelocitaMassima(str);
				break;

			}

		} catch (IllegalArgumentException iae) {
			// Leaving before the event means a value refused by the row's setter produces no
			// repaint.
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
		// Besides the position and locality columns, the final row is never editable; in a 3-row
		// table only rows 0 and 1 can be edited.
		return (rowIndex != (this.righe.size() - 1)) && columnIndex > 1;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring BulkEditStopTypeValue for column 2 makes JTable use the editor and renderer
		// registered for that class instead of plain text.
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
			return this.testi.getString("BulkEditorTreniTableModel.posizione"); //$NON-NLS-1$ 
		case 1:
			return this.testi.getString("BulkEditorTreniTableModel.localita"); //$NON-NLS-1$
		case 2:
			return this.testi.getString("BulkEditorTreniTableModel.stopType"); //$NON-NLS-1$
		case 3:
			return this.testi.getString("BulkEditorTreniTableModel.stopTime"); //$NON-NLS-1$
		case 4:
			return this.testi.getString("BulkEditorTreniTableModel.minST"); //$NON-NLS-1$
		case 5:
			return this.testi.getString("BulkEditorTreniTableModel.recST"); //$NON-NLS-1$
		case 6:
			return this.testi.getString("BulkEditorTreniTableModel.suppST"); //$NON-NLS-1$
		case 7:
			return this.testi.getString("BulkEditorTreniTableModel.rt"); //$NON-NLS-1$
		case 8:
			return this.testi.getString("BulkEditorTreniTableModel.mrt"); //$NON-NLS-1$
		case 9:
			return this.testi.getString("BulkEditorTreniTableModel.rm"); //$NON-NLS-1$
		case 10:
			return this.testi.getString("BulkEditorTreniTableModel.sm"); //$NON-NLS-1$
		case 11:
			return this.testi.getString("BulkEditorTreniTableModel.pm"); //$NON-NLS-1$
		case 12:
			return this.testi.getString("BulkEditorTreniTableModel.velocitaImpostazione"); //$NON-NLS-1$
		case 13:
			return this.testi.getString("BulkEditorTreniTableModel.velocitaMassima"); //$NON-NLS-1$
		}
		// Returned for any index outside 0 to 13.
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
			return this.testi.getString("BulkEditorTreniTableModel.posizioneTooltip"); //$NON-NLS-1$
		case 1:
			return this.testi.getString("BulkEditorTreniTableModel.localitaTooltip"); //$NON-NLS-1$
		case 2:
			return this.testi.getString("BulkEditorTreniTableModel.stopTypeTooltip"); //$NON-NLS-1$
		case 3:
			return this.testi.getString("BulkEditorTreniTableModel.stopTimeTooltip"); //$NON-NLS-1$
		case 4:
			return this.testi.getString("BulkEditorTreniTableModel.minSTTooltip"); //$NON-NLS-1$
		case 5:
			return this.testi.getString("BulkEditorTreniTableModel.recSTTooltip"); //$NON-NLS-1$
		case 6:
			return this.testi.getString("BulkEditorTreniTableModel.suppSTTooltip"); //$NON-NLS-1$
		case 7:
			return this.testi.getString("BulkEditorTreniTableModel.rtTooltip"); //$NON-NLS-1$
		case 8:
			return this.testi.getString("BulkEditorTreniTableModel.mrtTooltip"); //$NON-NLS-1$
		case 9:
			return this.testi.getString("BulkEditorTreniTableModel.rmTooltip"); //$NON-NLS-1$
		case 10:
			return this.testi.getString("BulkEditorTreniTableModel.smTooltip"); //$NON-NLS-1$
		case 11:
			return this.testi.getString("BulkEditorTreniTableModel.pmTooltip"); //$NON-NLS-1$
		case 12:
			return this.testi.getString("BulkEditorTreniTableModel.velocitaImpostazioneTooltip"); //$NON-NLS-1$
		case 13:
			return this.testi.getString("BulkEditorTreniTableModel.velocitaMassimaTooltip"); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$

	}

	/**
	 * Exposes the live row list; edits made through it do not notify the table.
	 */
	List<BulkEditRowTreno> getRows() {
		return this.righe;
	}

	void updateEditingData(Map<Integer, Collection<BulkDatiPercorsoLocalita>> bulkPathReroutingTrains) {
		// Row i is refreshed from map key i+1, counting up to the map's size. A gap in the keys
		// passes null, and more map entries than rows throws IndexOutOfBoundsException.
		for (int i = 0; i < bulkPathReroutingTrains.size(); i++) {
			this.righe.get(i).updateExistingData(bulkPathReroutingTrains.get(i + 1));
		}
		// Fired once after the loop so the whole table redraws together.
		fireTableDataChanged();
	}
}
