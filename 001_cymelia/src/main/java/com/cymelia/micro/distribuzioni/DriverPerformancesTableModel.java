/*
 * Holds per-train driver-performance values in columns from 2 on, each column matching the
 * DriverPerformanceData constant at position column - 2; columns 0 and 1 cannot be set here.
 * setValueAt turns input into a Double, or null to clear the cell, rounds the two thresholds,
 * rejects negatives, and stores the result in assignedValuesMap keyed by train bundle and column
 * descriptor. isValoreValido checks a cell against the other cells of its group, and
 * DriverCellRenderer uses it to colour cells red.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.ResourceBundle;

public class DriverPerformancesTableModel extends AssignValuesTableModel {

	public DriverPerformancesTableModel(InterfacciaOrario io, List<DatiTrainBundle> bundleTreni,
			List<ColumnDescriptor> colonne, ResourceBundle testi, IDatiTipoCodice tipoCodice,
			boolean selectAllRow,
			boolean selectAllColumn) {
		
		super(io, bundleTreni, colonne, testi, tipoCodice, selectAllRow,
				selectAllColumn);
		
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
		// The paste listener calls the model directly, bypassing the table, so editability is
		// checked here.
		if (!isCellEditable(rowIndex, columnIndex))
			return;
		if (rowIndex < 0 || rowIndex >= listTrainBundles.size() || columnIndex <= 1 
				|| columnIndex >= getColumnCount())
			return;

		// A null input keeps val null and clears the cell. Text that does not parse returns early
		// and leaves the old value, while "12.5" becomes 12.5.
		Double val = null;
		if (aValue != null) {
			try {
				val = Double.parseDouble("" + aValue);
			}
			catch (Exception e) {
				return;
			}
		}
		// The threshold columns (positions 6 and 9, so columns 8 and 11) are rounded to whole
		// numbers: 2.5 becomes 3.0.
		if (val != null && (columnIndex - 2 == DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_THR)
				|| columnIndex - 2 == DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_THR)))
			val = Double.valueOf(Math.round(val));

		// Rounding happens before this test, so -0.4 typed into a threshold becomes 0.0 and is
		// accepted, while -0.4 in any other column is rejected and the old value stays.
		if (val != null && val < 0) 
			return;
		
		DatiTrainBundle dgt = listTrainBundles.get(rowIndex); 
		// The descriptor list is indexed like DriverPerformanceData positions, hence the same
		// offset of two.
		ColumnDescriptor cd = listDescrittoriColonne.get(columnIndex - 2);
		
		// This assumes every train bundle already has a value map in assignedValuesMap.
		assignedValuesMap.get(dgt).put(cd, val);
		
        // A full data-changed event makes the renderer recheck every cell, which matters because
        // one edit can change the validity of its partner cells in the same group.
        fireTableDataChanged();
	}
	
	/**
	 * Checks that the value at (row, column) does comply with the following rules:
	 * 1) the order MIN <= MAX holds for min and max values in each group
	 * 2) THRESHOLD >= 0
	 * 3) the other values are in [0, 100]
	 * Values of a group must be either all set or all empty.
	 * 
	 * @see com.cymelia.micro.distribuzioni.AssignValuesTableModel#isValoreValido(int, int)
	 */
	boolean isValoreValido(int row, int column) {
		
		// Columns 0, 1 and any past the twelve value columns have no constant here, so they are
		// always reported valid.
		DriverPerformanceData dpd = DriverPerformanceData.getFromIndex(column - 2);
		if (dpd == null) 
			return true;
		
		switch (dpd) {
		// Each min/max pair must be both set or both empty, with min <= max and the checked cell
		// within [0, 100]. Min 30 with max 20 marks both cells invalid.
		case ONTIME_MIN_ACC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MAX_ACC) + 2);
			return checkMinMax(myValue, otherValue) 
					&& checkValueInRange(myValue, 0., 100.);
		}
		case ONTIME_MAX_ACC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MIN_ACC) + 2);
			return checkMinMax(otherValue, myValue) && checkValueInRange(myValue, 0., 100.);
		}
		case ONTIME_MIN_BRA: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MAX_BRA) + 2);
			return checkMinMax(myValue, otherValue) && checkValueInRange(myValue, 0., 100.);
		}
		case ONTIME_MAX_BRA: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MIN_BRA) + 2);
			return checkMinMax(otherValue, myValue) && checkValueInRange(myValue, 0., 100.);
		}
		case ONTIME_MIN_CRU: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MAX_CRU) + 2);
			return checkMinMax(myValue, otherValue) && checkValueInRange(myValue, 0., 100.);
		}
		case ONTIME_MAX_CRU: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.ONTIME_MIN_CRU) + 2);
			return checkMinMax(otherValue, myValue) && checkValueInRange(myValue, 0., 100.);
		}
		// A threshold, its min delta and its max delta must be all set or all empty. The threshold
		// only needs to be >= 0, with no upper bound: threshold 5, min 10 and an empty max mark
		// all three cells invalid.
		case DELAY_THR: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_MIN_INC) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_MAX_INC) + 2);
			return checkThresholdMinMax(myValue, otherValue1, otherValue2) 
					&& checkValueInRange(myValue, 0., null);
		}
		case DELAY_MIN_INC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_THR) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_MAX_INC) + 2);
			return checkThresholdMinMax(otherValue1, myValue, otherValue2) 
					&& checkValueInRange(myValue, 0., 100.);
		}
		case DELAY_MAX_INC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_THR) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.DELAY_MIN_INC) + 2);
			return checkThresholdMinMax(otherValue1, otherValue2, myValue) 
					&& checkValueInRange(myValue, 0., 100.);
		}
		case EARLY_THR: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_MIN_INC) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_MAX_INC) + 2);
			return checkThresholdMinMax(myValue, otherValue1, otherValue2) 
					&& checkValueInRange(myValue, 0., null);
		}
		case EARLY_MIN_INC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_THR) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_MAX_INC) + 2);
			return checkThresholdMinMax(otherValue1, myValue, otherValue2) 
					&& checkValueInRange(myValue, 0., 100.);
		}
		case EARLY_MAX_INC: {
			Double myValue =  (Double) getValueAt(row, column);
			Double otherValue1 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_THR) + 2);
			Double otherValue2 = (Double) getValueAt(row, 
					DriverPerformanceData.getIndex(DriverPerformanceData.EARLY_MIN_INC) + 2);
			return checkThresholdMinMax(otherValue1, otherValue2, myValue) 
					&& checkValueInRange(myValue, 0., 100.);
		}
		}
		
		// By default, say that the cell contains a valid value
		return true;
	}
		
	
	/**
	 * Both empty is valid, exactly one empty is invalid, and otherwise the order is compared.
	 */
	private boolean checkMinMax(Double min, Double max) {
		if (min == null && max == null)
			return true;
		else if (min != null && max != null)
			return min <= max;
		return false;
	}
	
	/**
	 * The threshold >= 0 test repeats the lower bound that the caller also applies through
	 * checkValueInRange.
	 */
	private boolean checkThresholdMinMax(Double threshold, Double min, Double max) {
		if (threshold == null && min == null && max == null)
			return true;
		else if (threshold != null && min != null && max != null)
			return threshold >= 0 && min <= max;
		return false;
	}
	
	/**
	 * A null bound means no limit on that side. An empty value passes here, since the group checks
	 * already decide whether emptiness is allowed.
	 */
	private boolean checkValueInRange(Double value, Double min, Double max) {
		if (value == null)
			return true;
		if (min != null && value < min)
			return false;
		if (max != null && value > max)
			return false;
		return true;
	}
	
}
