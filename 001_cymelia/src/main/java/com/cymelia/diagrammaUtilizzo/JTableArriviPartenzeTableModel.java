/*
 * Presents a JFreeChart category dataset as a Swing table. Column 0 shows each dataset row key,
 * and dataset columns follow shifted right by one. When mostraTotali is set, an extra last row and
 * an extra last column hold integer sums.
 */
package com.cymelia.diagrammaUtilizzo;

import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import org.jfree.data.category.DefaultCategoryDataset;

public class JTableArriviPartenzeTableModel extends AbstractTableModel {
	
	private final DefaultCategoryDataset dataset;
	private final ResourceBundle testi;
	/**
	 * Starts true. getRowCount, getColumnCount, getValueAt and getColumnName all read this flag on
	 * every call, so a change takes effect on the next query.
	 */
	private boolean mostraTotali = true;
	
	JTableArriviPartenzeTableModel(ResourceBundle testi, DefaultCategoryDataset dataset) {
		this.testi = testi;
		this.dataset = dataset;
	}
	
	@Override
	public int getRowCount() {
		// Example: a dataset with 3 rows and 4 columns gives 4 rows with totals on, or 3 with
		// totals off.
		return dataset.getRowCount() + (mostraTotali ? 1 : 0);
	}

	@Override
	public int getColumnCount() {
		return dataset.getColumnCount() + 1 + (mostraTotali ? 1 : 0);
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The corner cells are tested before the general totals-row and totals-column branches,
		// which would otherwise catch them first.
		if (col == 0 && mostraTotali && row == dataset.getRowCount()) {
			return "Tot.";
		} else if (col == 0) {
					Comparable idLocalita = dataset.getRowKey(row);
					return idLocalita;
			    
		} else if (mostraTotali && row == dataset.getRowCount() && col == dataset.getColumnCount() + 1) {
			return "-";
		} else if (mostraTotali && row == dataset.getRowCount()) { 
			// riga del totale
			int total = 0;
			// Sums the dataset column col - 1 across all rows. Null cells count as zero, and
			// intValue truncates any fractional values.
			for (int r = 0; r < dataset.getRowCount(); r++) {
				Number value = dataset.getValue(r, col - 1);
				if (value != null) {
					total += value.intValue();					}
			}
			return total;
		} else if (mostraTotali && col == dataset.getColumnCount() + 1) { 
			// ultima colonna, relativa al totale
			int total = 0;
			// Sums every dataset column of this row, treating null as zero.
			for (int c = 0; c < dataset.getColumnCount(); c++) {
				Number value = dataset.getValue(row, c);
				if (value != null) {
					total += value.intValue();					}
			}
			return total;
		} else {
			Number value = dataset.getValue(row, col - 1);
			// An empty cell returns "" instead of null, so one column can hold both String and
			// Integer values.
			return value == null ? "" : value.intValue();
		}
	}
	
	
	@Override
	public String getColumnName(int col) {
		if (col == 0) {
			return "-";
		} else if (mostraTotali && col == dataset.getColumnCount() + 1) {
			return "Tot.";
		} else {
			// Value headers are just their 1-based table position, not the dataset's column keys.
			return String.valueOf(col);
		}
	}
	
	
	public boolean isMostraTotali() {
		return mostraTotali;
	}
	
	
	public void setMostraTotali(boolean mostraTotali) {
		this.mostraTotali = mostraTotali;
	}
	

}
