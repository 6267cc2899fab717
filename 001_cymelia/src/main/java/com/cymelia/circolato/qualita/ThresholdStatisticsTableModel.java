package com.cymelia.circolato.qualita;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Editable table of punctuality thresholds. One extra blank row at the bottom lets the user add a
 * new threshold by typing into it.
 */
public class ThresholdStatisticsTableModel extends AbstractTableModel {
    private final ResourceBundle rb;
    private final List<ThresholdStatistic> thresholdStatistics;

    public ThresholdStatisticsTableModel(ResourceBundle rb) {
        this.rb = rb;
        thresholdStatistics = new ArrayList<>();
    }

    /**
     * The given list is kept, not copied, so edits made here change the caller's list.
     */
    public ThresholdStatisticsTableModel(ResourceBundle rb, List<ThresholdStatistic> thresholdStatistics) {
        this.rb = rb;
        this.thresholdStatistics = thresholdStatistics;
    }

    /**
     * Returns the number of rows in the model. A
     * <code>JTable</code> uses this method to determine how many rows it
     * should display.  This method should be quick, as it
     * is called frequently during rendering.
     *
     * @return the number of rows in the model
     * @see #getColumnCount
     */
    @Override
    public int getRowCount() {
        // The extra row is the blank entry row; getValueAt returns null for every cell in it.
        return thresholdStatistics.size() + 1;
    }

    /**
     * Returns the number of columns in the model. A
     * <code>JTable</code> uses this method to determine how many columns it
     * should create and display by default.
     *
     * @return the number of columns in the model
     * @see #getRowCount
     */
    @Override
    public int getColumnCount() {
        // Columns 0 to 4 map to threshold and the four flags; column 5 is an always empty,
        // read-only trailing cell.
        return 6;
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Row index may equal the list size, which is the blank entry row.
        assert rowIndex >= 0 && rowIndex <= thresholdStatistics.size();
        if(rowIndex == thresholdStatistics.size()) {
            return null;
        }
        ThresholdStatistic thresholdStatistic = thresholdStatistics.get(rowIndex);
        assert thresholdStatistic != null;

        switch (columnIndex){
            case 0:
                // threshold
                return thresholdStatistic.getThreshold();
            case 1:
                // count
                return thresholdStatistic.isTrainsCountEnabled();
            case 2:
                // percentage
                return thresholdStatistic.isTrainsPercentageEnabled();
            case 3:
                // mean
                return  thresholdStatistic.isMeanEnabled();
            case 4:
                // non-negative mean
                return thresholdStatistic.isNonNegativeMeanEnabled();
            case 5:
                return null;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the value in the cell at <code>columnIndex</code> and
     * <code>rowIndex</code> to <code>aValue</code>.
     *
     * @param aValue      the new value
     * @param rowIndex    the row whose value is to be changed
     * @param columnIndex the column whose value is to be changed
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Editing the blank row, or any row past the end, first grows the list with default
        // statistics up to that index.
        while (rowIndex >= thresholdStatistics.size()) {
            // adding a new row to the model
            thresholdStatistics.add(new ThresholdStatistic());
        }
        // A null threshold removes the row instead of setting it, since casting null to Integer
        // and unboxing would fail in setThreshold.
        if (aValue == null && columnIndex == 0) {
            // erasing single row
            thresholdStatistics.remove(rowIndex);
        }
        else {
            ThresholdStatistic thresholdStatistic = thresholdStatistics.get(rowIndex);
            assert thresholdStatistic != null;

            switch (columnIndex) {
                case 0:
                    // threshold
                    thresholdStatistic.setThreshold((Integer) aValue);
                    break;
                case 1:
                    // count
                    thresholdStatistic.setTrainsCountEnabled((Boolean) aValue);
                    break;
                case 2:
                    // percentage
                    thresholdStatistic.setTrainsPercentageEnabled((Boolean) aValue);
                    break;
                case 3:
                    // mean
                    thresholdStatistic.setMeanEnabled((Boolean) aValue);
                    break;
                case 4:
                    // non-negative mean
                    thresholdStatistic.setNonNegativeMeanEnabled((Boolean) aValue);
                    break;
                // Column 5 and unknown columns are ignored, unlike getValueAt, which throws for
                // unknown columns.
                default:
                    break;
            }
        }
        fireTableDataChanged();
    }

    /**
     * Returns true if the cell at <code>rowIndex</code> and
     * <code>columnIndex</code>
     * is editable.  Otherwise, <code>setValueAt</code> on the cell will not
     * change the value of that cell.
     *
     * @param rowIndex    the row whose value to be queried
     * @param columnIndex the column whose value to be queried
     * @return true if the cell is editable
     * @see #setValueAt
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every row, including the blank entry row, is editable except the trailing column.
        return columnIndex != 5;
    }

    /**
     * Returns most specific superclass for all the cell values
     * in the column.  This is used by the <code>JTable</code> to set up a
     * default renderer and editor for the column.
     *
     * @param columnIndex the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // threshold
                return Integer.class;
            case 1:
                // count
                return Boolean.class;
            case 2:
                // percentage
                return Boolean.class;
            case 3:
                // mean
                return Boolean.class;
            case 4:
                // non-negative mean
                return Boolean.class;
            case 5:
                // trailing empty cell
                return Object.class;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column){
            case 0:
                return rb.getString("ThresholdStatisticsTableModel.thresholdColumn");
            case 1:
                return rb.getString("ThresholdStatisticsTableModel.countColumn");
            case 2:
                return rb.getString("ThresholdStatisticsTableModel.percentColumn");
            case 3:
                return rb.getString("ThresholdStatisticsTableModel.meanColumn");
            case 4:
                return rb.getString("ThresholdStatisticsTableModel.nonNegativeMeanColumn");
            case 5:
                return "";
            default:
                throw new IllegalArgumentException();
        }
    }
}
