/*
 * Presents a category dataset as an editable Swing table of stations. The table has one checkbox
 * column, then the name of each station, then one column per dataset column, and finally a
 * row-total column; a last row holds column totals. Ticking a checkbox forwards the station's
 * visibility to the TrainInterval and then resizes its first two columns. The select-all state is
 * a static field, so every instance of this model shares it.
 */
package com.cymelia.diagrammaUtilizzo;

import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import org.jfree.data.category.DefaultCategoryDataset;

public class JTableTrainIntervalModel extends AbstractTableModel {
	
	private final DefaultCategoryDataset dataset;
	private final ResourceBundle testi;
	/**
	 * Maps the string form of each dataset row key to the name shown in column 1. A key that has
	 * no entry displays as null.
	 */
	private final Map<String, String> nomiLocalita;
	private final TrainInterval ti;

	// state of the select-all checkbox in the totals row
	private static boolean isSelectAllEnabled = true;
	
	JTableTrainIntervalModel(ResourceBundle testi, DefaultCategoryDataset dataset, Map<String, String> nomiLocalita, TrainInterval ti) 
	{
		this.testi = testi;
		this.dataset = dataset;
		this.nomiLocalita = nomiLocalita;
		this.ti = ti;
	}

	@Override
	public int getRowCount() 
	{
		// The extra row is the totals row, and it is always present whatever the dataset size.
		return dataset.getRowCount() + 1;
	}

	/**
	 * Example: a dataset with 4 columns gives 7 table columns, made up of the checkbox, the name,
	 * 4 values and the total.
	 */
	@Override
	public int getColumnCount() 
	{
		// the first column will contain the checkbox
		return dataset.getColumnCount() + 2 + 1;
	}
	
	@Override
	public Class<?> getColumnClass(int column) 
	{
		switch (column) 
		{
		// station names in the second column, the other classes come from the values
			case 1:
							return String.class;
		} 
		
		// For every column except 1, the class comes from the row 0 value. Column 0 yields
		// Boolean, so it renders as a checkbox. A value column whose row 0 cell is empty yields
		// String.
		return getValueAt(0, column).getClass();
	}

	
	@Override
	public Object getValueAt(int row, int col) 
	{
		//second column

		if (col == 1 && row == dataset.getRowCount()) 
		{
			return  "Tot."; // totali
			
		} else 
		{
			if (col == 1) 
			{
				Comparable idLocalita = dataset.getRowKey(row);
				return nomiLocalita.get(idLocalita.toString());
			}
			
			
		}
		
		// first column
		
		if (col == 0) 
		{
			// With an empty dataset, every checkbox reads false.
			if (dataset.getRowKeys().isEmpty() || row > dataset.getRowKeys().size() + 1) 
				return false;
			
			// Row index equal to the station count is the totals row, and its checkbox mirrors the
			// shared select-all flag.
			if (dataset.getRowKeys().size() == row)
					return isSelectAllEnabled;
			
			// show in graph the station at current row index in dataset
			
			Comparable idLocalita = dataset.getRowKey(row);
			// A station's box is ticked exactly when the TrainInterval does not report it hidden.
			return !ti.isStationHidden(idLocalita.toString()); 
		} 


		if (row == dataset.getRowCount() && col == dataset.getColumnCount() + 2) 
			// ultima colonna della riga del totale
		{
			return  "-";

		} 
		
		if (row == dataset.getRowCount()) 
			// riga del totale
		{
			int total = 0;
			for (int r = 0; r < dataset.getRowCount(); r++) 
			{
				// Dataset column index is the table column minus 2, skipping the checkbox and name
				// columns.
				Number value = dataset.getValue(r, col - 2);
				
				if (value != null) 
				{
					total += value.intValue();
				}
			}
			
			return total;
			
		} 
		
		if ( col == dataset.getColumnCount() + 2) 
			// ultima colonna, relativa al totale
		{
			int total = 0;
			
			for (int c = 0; c < dataset.getColumnCount(); c++) 
			{
				Number value = dataset.getValue(row, c);
				
				if (value != null) 
				{
					total += value.intValue();					
						}
			}
			
			return total;
		} 
		else 
		{
			Number value = dataset.getValue(row, col - 2);
			
			// A missing value shows as "" rather than null.
			return value == null ? "" : value.intValue();
		}
	}
	
	@Override
	public void setValueAt(Object o, int row, int col) 
	{
		// The value is unboxed to a primitive boolean. isCellEditable allows edits only in column
		// 0, so the values that arrive here are checkbox states.
		boolean showInGraph = (boolean) o;
		
		if (col == 0 && dataset.getRowKeys().size() > row) 
		{
			Comparable idLocalita = dataset.getRowKey(row);
			ti.showStationOnGraph(idLocalita.toString(), showInGraph);
			
			// The select-all flag is re-derived from the hidden-station count, so it is on only
			// when no station is hidden.
			isSelectAllEnabled = ti.getHiddenStationsSize() == 0;
		
			ti.autoWidthColumns(0, 1);
		
		} else if (col == 0 && dataset.getRowKeys().size() == row)
		{
			if (!dataset.getRowKeys().isEmpty())
			{
				// The flag is flipped, while the stations themselves take the checkbox value that
				// was passed in.
				isSelectAllEnabled = !isSelectAllEnabled; 
				
				// Every station is updated with a third argument of false. The first station is
				// then set again with true, so exactly one call per toggle passes true.
				for (Object rowKey : dataset.getRowKeys()) 
				{
					// get stationID on row key
					ti.showStationOnGraph(rowKey.toString(), showInGraph, false);
				}
				
				ti.showStationOnGraph(dataset.getRowKeys().get(0).toString(), showInGraph, true);
			}
			
			ti.autoWidthColumns(0, 1);
		} 
	}
	
	@Override
	public String getColumnName(int col) 
	{
		if (col == 0) {
			// The header comes from the resource bundle. A missing key makes
			// ResourceBundle.getString throw MissingResourceException.
			return (testi.getString("TrainInterval.disegna"));
		} else if (col == 1 ) 
		{
			return  "-"; 
		} else if (col == dataset.getColumnCount() + 1 + 1) 
		{
			return  "Tot."; // totale
		} else 
		{
			// Unlike the arrivals and departures model, value headers here are the dataset's own
			// column keys.
			return dataset.getColumnKey(col - 2).toString();
			
		}
	}
	
	@Override
	public boolean isCellEditable(int row,int col) 
	{
		// Only the checkbox column is editable, and this includes the select-all box in the totals
		// row.
		return row >= 0 && col == 0 ? true : false;
	}
	
}
