/*
 * Backs a Swing table that lets the user assign distributions to pairs of train group and station
 * group. Rows are the train groups after a header row, and each station group gets two columns:
 * one shows the assigned distribution's name and one holds a selection checkbox. Checkbox edits
 * arrive through setValueAt and update the selection maps, spreading from the header cells to the
 * cells below or beside them. assignDistribution, removeSelectedAssignments and the other package
 * methods then act on the selected cells and notify listeners. The maps are keyed by the group
 * objects themselves and are filled by updateMaps whenever either list is replaced.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class AssignDistributionsTableModel extends AbstractTableModel {

	/**
	 * One table row per entry, shown after the header row, so list index i is row i+1.
	 */
	private List<DatiGruppoTreni> listGruppiTreni;
	/**
	 * One pair of columns per entry, starting at column 3.
	 */
	private List<DatiTipoDiLocalitaDistr> listGruppiStazioni;

	/**
	 * Assigned distribution per train group and station group; a null value and a missing key both
	 * display as an empty cell.
	 */
	private Map<DatiGruppoTreni, Map<DatiTipoDiLocalitaDistr, Distribution>> assignedDistributionsMap;
	/**
	 * Checkbox state of each body cell; assignDistribution, getSelectedDistributions and
	 * removeSelectedAssignments act on these.
	 */
	private Map<DatiGruppoTreni, Map<DatiTipoDiLocalitaDistr, Boolean>> selectedCellsMap;
	/**
	 * Column 0 checkbox of each train-group row.
	 */
	private Map<DatiGruppoTreni, Boolean> rowSelectionMap;
	/**
	 * Header-row checkbox of each station group.
	 */
	private Map<DatiTipoDiLocalitaDistr, Boolean> colSelectionMap;
 
	/**
	 * Header-row checkbox in column 0, which selects or clears every cell at once.
	 */
	private Boolean selectAll;
	private IDatiTipoCodice tipoCodice;
	private ResourceBundle testi;
	/**
	 * Null until setColumnModel is called; while null, fireTableDataChanged skips resizing the
	 * checkbox columns.
	 */
	private TableColumnModel columnModel;

	public AssignDistributionsTableModel(InterfacciaOrario io,
			List<DatiGruppoTreni> gruppiTreni, List<DatiTipoDiLocalitaDistr> gruppiStazioni,
			ResourceBundle testi,IDatiTipoCodice tipoCodice) {
		listGruppiTreni = gruppiTreni;
		this.testi = testi;
		listGruppiStazioni = gruppiStazioni;
		this.tipoCodice = tipoCodice;
		assignedDistributionsMap = new HashMap<>();
		selectedCellsMap = new HashMap<>();
		rowSelectionMap = new HashMap<>();
		colSelectionMap = new HashMap<>();
		selectAll = false;
		columnModel = null;
		// Fills every map so each listed pair of train group and station group has an entry before
		// the table first reads a cell.
		updateMaps();
	}
	
	/**
	 * Collects one Assignment for each cell holding a distribution equal to d; d must not be null
	 * because equals is called on it. The station-group id goes first, matching Assignment's
	 * parameter order, and every result gets the same peak flag.
	 */
	List<Assignment> getDistributionAssignments(Distribution d,boolean peak){
		List<Assignment> assignments = new LinkedList<>();
		for(DatiGruppoTreni dg : assignedDistributionsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld : assignedDistributionsMap.get(dg).keySet()){
				if(dtdld == null || !d.equals(assignedDistributionsMap.get(dg).get(dtdld)))
					continue;
				assignments.add(new Assignment(dtdld.getIdTipo(), dg.idGruppo,peak));
			}
		}
		
		return assignments;
	}
	
	
	
	/**
	 * Copies every checkbox column of tm into this model, matching cells by row and column index.
	 */
	public void copySelections(AssignDistributionsTableModel tm){
		// Column 0 is copied first, and its header cell at row 0 rewrites all selections. Each
		// header cell is written before the rows beneath it, so the finer per-row and per-cell
		// values override the blanket settings instead of being overwritten by them.
		for (int c = 0; c < tm.getColumnCount(); c++) {
			Class cl = tm.getColumnClass(c);
			if(cl == null || !cl.equals(Boolean.class))
				continue;
			for(int r = 0; r < tm.getRowCount();r++){
				setValueAt(tm.getValueAt(r, c), r, c);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Puts d into every selected cell whose train group has an assignment map, replacing any
	 * distribution already there.
	 */
	public void assignDistribution(Distribution d) {
		for (DatiGruppoTreni dg : selectedCellsMap.keySet()) {
			for (DatiTipoDiLocalitaDistr dtdld : selectedCellsMap.get(dg).keySet()) {
				if (!assignedDistributionsMap.containsKey(dg)
						|| !selectedCellsMap.get(dg).get(dtdld))
					continue;

				assignedDistributionsMap.get(dg).put(dtdld, d);
			}
		}
		// Writing false to the top-left header cell clears every selection, so the next assignment
		// starts with no cells selected.
		setValueAt(false, 0, 0);
		fireTableDataChanged();
	}

	/**
	 * Adds missing entries only, so assignments and selections survive a list change. Entries for
	 * groups no longer in the lists are kept, and methods that iterate the maps still see them.
	 * New cells start unassigned and unselected.
	 */
	private void updateMaps() {
		for (DatiGruppoTreni dg : listGruppiTreni) {
			if (!assignedDistributionsMap.containsKey(dg))
				assignedDistributionsMap.put(dg,
						new HashMap<DatiTipoDiLocalitaDistr, Distribution>());
			if (!selectedCellsMap.containsKey(dg))
				selectedCellsMap.put(dg,
						new HashMap<DatiTipoDiLocalitaDistr, Boolean>());
			for (DatiTipoDiLocalitaDistr dtdld : listGruppiStazioni) {
				if (!assignedDistributionsMap.get(dg).containsKey(dtdld))
					assignedDistributionsMap.get(dg).put(dtdld, null);
				if(!selectedCellsMap.get(dg).containsKey(dtdld))
					selectedCellsMap.get(dg).put(dtdld, false);
			}
		}

		for (DatiGruppoTreni dg : listGruppiTreni) {
			if (!rowSelectionMap.containsKey(dg))
				rowSelectionMap.put(dg, false);
		}

		for (DatiTipoDiLocalitaDistr dtdld : listGruppiStazioni) {
			if (!colSelectionMap.containsKey(dtdld))
				colSelectionMap.put(dtdld, false);
		}
		
	}

	public void updateTipoCodice(IDatiTipoCodice tipoCodice) {
		// Compares references, so an equal but distinct instance still triggers a redraw; the
		// structure event matters because column names depend on tipoCodice.
		if (!(this.tipoCodice == tipoCodice)) {
			this.tipoCodice = tipoCodice;
			fireTableStructureChanged();
			fireTableDataChanged();
		}
	}

	@Override
	public int getRowCount() {
		// One extra row for the header checkboxes at index 0.
		return listGruppiTreni.size() + 1;
	}

	@Override
	public int getColumnCount() {
		// Three fixed columns plus two per station group, which gives 2m+3 for m groups. For
		// example, 3 station groups give 9 columns: 0 to 2 fixed and 3 to 8 in pairs.
		return (listGruppiStazioni.size() + 1) * 2 + 1;
	}

	/**
	 * Columns 0 to 2 show the row checkbox, the group's folder and its name, both wrapped in HTML
	 * font tags in the group's colour; row 0 holds only the select-all checkbox. From column 3 on,
	 * c = (column - 3) / 2 picks the station group and the column's parity picks the cell kind.
	 * Column 5 gives c = 1 and, being odd, shows the distribution name, while column 6 also gives
	 * c = 1 and returns the checkbox.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex <= 2) {
			// Caso in cui visualizza l'header, caso in cui visualizza i
			// checkBox per la selezione dei treni
			// e caso in cui visualizza i nomi dei treni
			if (rowIndex == 0) {
				if (columnIndex == 0)
					return selectAll;
				else
					return null;
			}
			if (listGruppiTreni.size() <= rowIndex - 1)
				return null;

			DatiGruppoTreni dg = listGruppiTreni.get(rowIndex - 1);
			if (dg == null)
				return null;

			if (columnIndex == 0){
				if(!rowSelectionMap.containsKey(dg))
					return null;
				else 
					return rowSelectionMap.get(dg);
			}else if (columnIndex == 1) {
				return "<html><font color=#"
						+ getColorHexRGB(dg.colore) + ">" + dg.folder
						+ "</font></html>";
			} else {
				return "<html><font color=#"
						+ getColorHexRGB(dg.colore) + ">" + dg.nome
						+ "</font></html>";
			}
		}
		// Caso in cui visualizza i checkBox e gli assegnamenti
		int c = (columnIndex - 3) / 2;
		// Infine visualizzo l valori relativi alle distribuzioni
		if (listGruppiStazioni.size() <= c)
			return null;

		DatiTipoDiLocalitaDistr dtdld = listGruppiStazioni.get(c);
		if(dtdld == null) 
			return null;

		// Odd columns are read-only text; row 0 and unassigned cells show an empty string rather
		// than null.
		if (columnIndex % 2 == 1) {
			if (rowIndex == 0)
				return "";
			if (listGruppiTreni.size() <= rowIndex - 1)
				return "";

			DatiGruppoTreni dg = listGruppiTreni.get(rowIndex - 1);

			if (!assignedDistributionsMap.containsKey(dg))
				return "";

			if (!assignedDistributionsMap.get(dg).containsKey(dtdld))
				return "";

			Distribution d = assignedDistributionsMap.get(dg).get(dtdld);
			if (d == null)
				return "";

			return d.name;
		} else {
			if (rowIndex == 0) {
				if(!colSelectionMap.containsKey(dtdld))
					return null;
				else return colSelectionMap.get(dtdld);
			}
			int r = rowIndex - 1;
			if (r >= listGruppiTreni.size())
				return null;

			DatiGruppoTreni dg = listGruppiTreni.get(r);
			if (!selectedCellsMap.containsKey(dg))
				return null;
			if (!selectedCellsMap.get(dg).containsKey(dtdld))
				return null;

			return selectedCellsMap.get(dg).get(dtdld);
		}
	}


	/**
	 * Formats the colour as six lowercase hex digits, padding each channel to two; red 255, green
	 * 8, blue 0 gives "ff0800".
	 */
	private String getColorHexRGB(Color colore) {
		String rh = (Integer.toHexString(colore.getRed()));
		String gh = (Integer.toHexString(colore.getGreen()));
		String bh = (Integer.toHexString(colore.getBlue()));

		return (rh.length() == 1 ? "0" : "") + rh
				+ (gh.length() == 1 ? "0" : "") + gh
				+ (bh.length() == 1 ? "0" : "") + bh;
	}

	/**
	 * Replaces the row list, keeps existing map entries through updateMaps, then fires a structure
	 * change and a data change; the station-group variant below does the same for columns.
	 */
	void updateGruppiTreni(List<DatiGruppoTreni> listaDatiGruppo) {
		this.listGruppiTreni = listaDatiGruppo;
		updateMaps();
		fireTableStructureChanged();
		fireTableDataChanged();

	}

	void updateGruppiStazioni(List<DatiTipoDiLocalitaDistr> listaDatiStazioni) {
		this.listGruppiStazioni = listaDatiStazioni;
		updateMaps();
		fireTableStructureChanged();
		fireTableDataChanged();
		
	}

	
	/**
	 * Checkbox columns have blank headers. Odd columns from 3 show the station group's description
	 * for the current tipoCodice, or a fixed localized label when the group is a departure
	 * station.
	 */
	@Override
	public String getColumnName(int column) {
		if(column == 0 || (column>=4&&column %2 == 0))
			return "";
		if (column == 1)
			return testi
					.getString("ManagerDistribuzioni.CartellaTreni");
		if (column == 2)
			return testi
					.getString("ManagerDistribuzioni.GruppoTreni");
		
		int c = (column-3)/2;
		if (listGruppiStazioni.size() <= c)
			return "";
		
		DatiTipoDiLocalitaDistr dtdld = listGruppiStazioni.get(c);
		if (dtdld == null)
			return "";
		
		if (column % 2 == 1) {
			if(dtdld.isPartenza()){
				return testi.getString("Distribuzioni.stazionePartenza");
			}else
				return dtdld.getDescrizione(tipoCodice);

		}else
			return "";
	}

	/**
	 * Column 0 and every even column from 4 hold checkboxes, and all others are text;
	 * isCellEditable relies on this split.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if(columnIndex == 0 || (columnIndex>=4&&columnIndex %2 == 0))
			return Boolean.class;
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return getColumnClass(columnIndex).equals(Boolean.class);
	}

	/**
	 * Only checkbox cells are handled. In the header row, column 0 sets every cell, every row and
	 * column flag and selectAll, and any other header checkbox sets that station group for all
	 * train groups. In body rows, column 0 sets the whole row, and other checkbox cells set one
	 * cell.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		if (!isCellEditable(rowIndex, columnIndex))
			return;
		// Se è stata selezionata una check box sull'header
		if (rowIndex == 0) {
			// Se ha selezionato il check dell'header principale
			if (columnIndex == 0) {
				for (DatiGruppoTreni dg : selectedCellsMap.keySet())
					for (DatiTipoDiLocalitaDistr dtdld : selectedCellsMap.get(dg).keySet())
						selectedCellsMap.get(dg).put(dtdld, (Boolean) aValue);
				for(DatiGruppoTreni dg : rowSelectionMap.keySet()){
					rowSelectionMap.put(dg, (Boolean)aValue);
				}
				for(DatiTipoDiLocalitaDistr dtdld : colSelectionMap.keySet()){
					colSelectionMap.put(dtdld, (Boolean)aValue);
				}
				selectAll = (Boolean) aValue;
				fireTableDataChanged();
				return;
			}

			//Cerco per quale stazione è stato settato il valore true/false
			int c = (columnIndex - 4) / 2;
			// Header checkbox columns are 4, 6, 8 and so on, so (column - 4) / 2 gives station
			// index 0, 1, 2.
			if (listGruppiStazioni.size() <= c || c < 0) // non dovrebbe mai
															// succedere
				return;

			DatiTipoDiLocalitaDistr dtdld = listGruppiStazioni.get(c);
			if (dtdld == null)
				return;

			for (DatiGruppoTreni dg : selectedCellsMap.keySet()) {
				if (selectedCellsMap.get(dg).containsKey(dtdld))
					selectedCellsMap.get(dg).put(dtdld, (Boolean) aValue);
			}
			colSelectionMap.put(dtdld, (Boolean) aValue);
			fireTableDataChanged();
		}

		// Header edits fall through to here and stop, since r becomes -1.
		int r = rowIndex - 1;
		if (r < 0 || r >= listGruppiTreni.size()) // Se è stata selezionata la
													// riga degli header
			return;

		DatiGruppoTreni dg = listGruppiTreni.get(r);
		if (dg == null)
			return;
		
		// se è stato selezionato il bottone dell'header del gruppo treni
		if (columnIndex == 0) {
			// After this row update, execution continues with c = (0 - 3) / 2, which is -1 under
			// Java's truncating division, so the bounds check below returns.
			for (DatiTipoDiLocalitaDistr dtdld : selectedCellsMap.get(dg).keySet())
				selectedCellsMap.get(dg).put(dtdld, (Boolean) aValue);
			rowSelectionMap.put(dg, (Boolean)aValue);
			fireTableDataChanged();
		}
		// Trovo la stazione in base alla colonna
		int c = (columnIndex - 3) / 2;
		// For column 4, (4 - 3) / 2 gives 0, so each checkbox column maps to the station group
		// whose name column sits just before it.
		if (listGruppiStazioni.size() <= c || c < 0)
			return;
		
		DatiTipoDiLocalitaDistr dtdld = listGruppiStazioni.get(c);
		if(dtdld==null)
			return;
		if (!selectedCellsMap.containsKey(dg))
			return;
		if (!selectedCellsMap.get(dg).containsKey(dtdld))
			return;
		selectedCellsMap.get(dg).put(dtdld, (Boolean) aValue);
		// Aggiorno solo la cella modificata
		fireTableCellUpdated(rowIndex, columnIndex);
		

	}

	/**
	 * Besides notifying listeners, it resets the preferred width of every checkbox column to 30
	 * when a column model is set. Editability is tested on row 1 but depends only on the column,
	 * and with just the header row nothing is resized.
	 */
	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		if(getRowCount()<=1)
			return;
		if (columnModel != null) {
			for (int c = 0; c < getColumnCount(); c++) {
				if (isCellEditable(1, c)) 
					columnModel.getColumn(c).setPreferredWidth(30);
			}
		}
	}

	/**
	 * Clears every cell holding a distribution equal to d, comparing with Objects.equals.
	 */
	void removeDistribution(Distribution d) {
		for(DatiGruppoTreni dg : assignedDistributionsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld : assignedDistributionsMap.get(dg).keySet()){
				if(Objects.equals(assignedDistributionsMap.get(dg).get(dtdld),d))
					assignedDistributionsMap.get(dg).put(dtdld, null);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Finds the train group and station group by id, taking the first match of each, and drops the
	 * assignment if either is missing. It overwrites any existing distribution and fires no table
	 * event.
	 */
	void addAssignment(Assignment a, Distribution d) {
		DatiGruppoTreni dg = null;
		DatiTipoDiLocalitaDistr dtdld = null;
		for(DatiGruppoTreni g : listGruppiTreni){
			if(g.idGruppo != a.trainGroupId)
				continue;
			dg = g;
			break;
		}
		for(DatiTipoDiLocalitaDistr dt:listGruppiStazioni){
			if(dt.getIdTipo() != a.stationGroupId)
				continue;
			dtdld = dt;
			break;
		}
		if(dg==null || dtdld == null)
			return;
		
		if(!assignedDistributionsMap.containsKey(dg))
			assignedDistributionsMap.put(dg, new HashMap<>());
		assignedDistributionsMap.get(dg).put(dtdld, d);
	}

	/**
	 * True when no cell holds a distribution, including cells of groups no longer listed.
	 */
	boolean isEmpty() {
		for(DatiGruppoTreni dg : assignedDistributionsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld: assignedDistributionsMap.get(dg).keySet()){
				if(assignedDistributionsMap.get(dg).get(dtdld) != null)
					return false;
			}
		}
		return true;
	}

	/**
	 * Unassigns and deselects every cell; the row, column and select-all checkboxes keep their
	 * values.
	 */
	void clear() {
		for(DatiGruppoTreni dg : assignedDistributionsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld: assignedDistributionsMap.get(dg).keySet()){
				assignedDistributionsMap.get(dg).put(dtdld, null);
			}
		}
		
		for(DatiGruppoTreni dg : selectedCellsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld: selectedCellsMap.get(dg).keySet()){
				selectedCellsMap.get(dg).put(dtdld, false);
			}	
		}
		
		fireTableDataChanged();
	}

	/**
	 * Returns each distinct distribution found in a cell that is both selected and assigned.
	 */
	Set<Distribution> getSelectedDistributions() {
		Set<Distribution> dSet = new HashSet<>();
		for(DatiGruppoTreni dg : selectedCellsMap.keySet()){
			if(!assignedDistributionsMap.containsKey(dg))
				continue;
			for(DatiTipoDiLocalitaDistr dtdld : selectedCellsMap.get(dg).keySet()){
				if(!assignedDistributionsMap.get(dg).containsKey(dtdld)||
						!selectedCellsMap.get(dg).get(dtdld)||assignedDistributionsMap.get(dg).get(dtdld)==null)
					continue;
				dSet.add(assignedDistributionsMap.get(dg).get(dtdld));
			}
		}
		
		return dSet;
	}

	Set<Distribution> getUsedDistributions() {
		Set<Distribution> usedDistributions = new HashSet<>();
		for(DatiGruppoTreni dg : assignedDistributionsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld : assignedDistributionsMap.get(dg).keySet()){
				if(assignedDistributionsMap.get(dg).get(dtdld) != null)
					usedDistributions.add(assignedDistributionsMap.get(dg).get(dtdld));
			}
		}
		return usedDistributions;
	}

	void removeSelectedAssignments() {
		for(DatiGruppoTreni dg : selectedCellsMap.keySet()){
			for(DatiTipoDiLocalitaDistr dtdld : selectedCellsMap.get(dg).keySet()){
				if(!assignedDistributionsMap.containsKey(dg) || !selectedCellsMap.get(dg).get(dtdld))
					continue;
				// The key is removed rather than set to null; getValueAt shows both the same way,
				// and updateMaps would put a null entry back.
				assignedDistributionsMap.get(dg).remove(dtdld);
			}
			
			
		}
		// Clears all selections afterwards, as assignDistribution does.
		setValueAt(false, 0, 0);
		fireTableDataChanged();
	}

	/**
	 * Returns "folder/name" of the train group on a body row, or null for the header row or an
	 * index past the end.
	 */
	String getTrainGroupAtRow(int row) {
		if(row <= 0)
			return null;
		if(listGruppiTreni.size() <= row - 1)
			return null;
		return listGruppiTreni.get(row - 1).folder +"/"+listGruppiTreni.get(row - 1).nome;
	}

	void setColumnModel(TableColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	/**
	 * Replaces dOrig with dNew in every cell and returns how many cells changed; dOrig in two
	 * cells of one group and one of another returns 3. Each group's matching cells are collected
	 * first and rewritten after the scan.
	 */
	int replaceDistribution(Distribution dOrig, Distribution dNew) {
		int n = 0;
		for(DatiGruppoTreni dgt : assignedDistributionsMap.keySet()){
			Set<DatiTipoDiLocalitaDistr> dtdlToChange = new HashSet<>();
			for(DatiTipoDiLocalitaDistr dtdld : assignedDistributionsMap.get(dgt).keySet()){
				if(assignedDistributionsMap.get(dgt).get(dtdld)!=null && assignedDistributionsMap.get(dgt).get(dtdld).equals(dOrig))
					dtdlToChange.add(dtdld);
			}
			for(DatiTipoDiLocalitaDistr dtdld : dtdlToChange){
				assignedDistributionsMap.get(dgt).put(dtdld, dNew);
				n++;
			}
		}
		fireTableDataChanged();
		return n;
	}

}
