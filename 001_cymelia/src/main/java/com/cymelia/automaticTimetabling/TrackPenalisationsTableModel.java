/*
 * Editable Swing grid of per-station penalisations. There is one row for each locality that has
 * station matrices, and column 0 holds the station name. Each later column is one train category,
 * taken in case-insensitive order of description. Edits parse to an integer, turn empty or zero
 * into "no penalisation" and raise the wasModified flag. Changing the code type re-sorts the rows
 * through the shared comparator and fires a structure change, because the column headers and the
 * column-to-category mapping both depend on descriptions.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel delle penalizzazioni dei binari di ogni stazione, distinte
 * per categoria di treno
 *
 */
public class TrackPenalisationsTableModel extends AbstractTableModel {

	private final InterfacciaOrario io;
	/**
	 * Holds its own copy of tipoCodice, which setTipoCodice keeps in step with this model's.
	 */
	private final StationTrackPenalisationsComparator comparator;
	private IDatiTipoCodice tipoCodice;
	private final ResourceBundle testi;
	private final List<StationTrackPenalisations> listPenalisations = new ArrayList<>();
	/**
	 * Raised only when a cell value actually changes and never cleared by this class.
	 */
	private boolean wasModified = false;

	public TrackPenalisationsTableModel(InterfacciaOrario io, List<StationTrackPenalisations> penalisations, IDatiTipoCodice tipoCodice, ResourceBundle testi) {
		this.io = io;
		this.tipoCodice = tipoCodice;
		this.testi = testi;
		// Must exist before setPenalisations runs, because that method sorts with it.
		comparator = new StationTrackPenalisationsComparator(tipoCodice);
		setPenalisations(penalisations);
	}

	void setTipoCodice(IDatiTipoCodice tipoCodice) {
		this.tipoCodice = tipoCodice;
		comparator.setTipoCodice(tipoCodice);
		Collections.sort(listPenalisations, comparator);
		fireTableStructureChanged();
	}

	@Override
	public int getRowCount() {
		return listPenalisations.size();
	}

	@Override
	public int getColumnCount() {
		// One column per train category, plus the station column.
		return io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().size() + 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		StationTrackPenalisations stp = listPenalisations.get(rowIndex);
		if (columnIndex == 0) {
			return stp.getDatiLocalita().getDescrizione(tipoCodice);
		}
		IDatiCategoriaTreno category = getCategoriaAtColumn(columnIndex);
		if (category == null) {
			return null;
		} else {
			return stp.getPenalisationByCategory(category.getID());
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		IDatiCategoriaTreno category = getCategoriaAtColumn(columnIndex);
		if (category == null) {
			return;
		}
		StationTrackPenalisations stp = listPenalisations.get(rowIndex);
		try {
			Integer penalisation = null;
			if (aValue instanceof Integer) {
				penalisation = (Integer) aValue;
			} else if (aValue instanceof String) {
				String val = (String) aValue;
				if (val != null && val.length() > 0) {
					penalisation = Integer.parseInt(val);
				}
			} else {
				return;
			}
			// Zero counts as no penalisation, so the map holds only non-zero values.
			if (penalisation != null && penalisation == 0) {
				penalisation = null;
			}

			// Writing an unchanged value neither raises the flag nor fires an event.
			if (!Objects.equals(stp.getPenalisationByCategory(category.getID()), penalisation)) {
				wasModified = true;
				stp.setCategoryPenalisation(category.getID(), penalisation);
				fireTableCellUpdated(rowIndex, columnIndex);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex != 0;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return String.class;
		} else {
			return Integer.class;
		}
	}

	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return testi.getString("TrackPenalisationsTableModel.station");
		} else {
			IDatiCategoriaTreno category = getCategoriaAtColumn(column);
			if (category == null) {
				return "";
			} else {
				return category.getDescrizione(tipoCodice);
			}
		}
	}

	/**
	 * Rebuilds the category order on every call: a TreeMap keyed by description, ignoring case,
	 * then takes the entry at position columnIndex-1. Column 1 gives the alphabetically first
	 * category. Descriptions that are equal ignoring case share one key, and put keeps the later
	 * category. Positions at or past the map size return null, which gives an empty header and
	 * null cells.
	 */
	private IDatiCategoriaTreno getCategoriaAtColumn(int columnIndex) {
		int c = columnIndex - 1;
		TreeMap<String, IDatiCategoriaTreno> sortedCategoriesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().stream().forEach(dct -> {
			sortedCategoriesMap.put(dct.getDescrizione(tipoCodice), dct);});
		if (c < 0 || c >= sortedCategoriesMap.size()) {
			return null;
		} else {
			return new ArrayList<>(sortedCategoriesMap.values()).get(c);
		}
	}

	boolean wasModified() {
		return wasModified;
	}

	/**
	 * Live list, so callers see edits made through setValueAt.
	 */
	List<StationTrackPenalisations> getPenalisations() {
		return listPenalisations;
	}

	/**
	 * Final because the constructor calls it. For each locality that has station matrices, it
	 * reuses the first passed entry whose locality is equal, or else creates an empty one. Passed
	 * entries for localities without matrices are dropped, and penalisations must not be null.
	 */
	final void setPenalisations(List<StationTrackPenalisations> penalisations) {
		listPenalisations.clear();
		io.getInfrastruttura().mapLocalita().values().stream().filter(dl -> io.getInfrastruttura().getMatriciStazione(dl.idLocalita) != null).forEach(dl -> {
			Optional<StationTrackPenalisations> stp = penalisations.stream().filter(p -> p.getDatiLocalita().equals(dl)).findFirst();
			if (stp.isPresent()) {
				listPenalisations.add(stp.get());
			} else {
				listPenalisations.add(new StationTrackPenalisations(dl));
			}
		});
		Collections.sort(listPenalisations, comparator);
		fireTableDataChanged();
	}
}
