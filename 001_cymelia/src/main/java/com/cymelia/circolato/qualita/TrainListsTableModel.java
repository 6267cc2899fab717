package com.cymelia.circolato.qualita;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Table of train lists: five fixed columns, then one train-number column per scenario, plus a
 * blank entry row at the bottom.
 */
public class TrainListsTableModel extends AbstractTableModel implements DeleteRowAdapter.DeleteRowSupport<TrainList> {
    private final ResourceBundle rb;
    private final List<TrainList> trainLists;
    private final List<AnalisiRitardiScenario> scenarios;

    public TrainListsTableModel(ResourceBundle rb, List<TrainList> trainLists, List<AnalisiRitardiScenario> scenarios) {
        this.rb = rb;
        this.trainLists = trainLists;
        this.scenarios = scenarios;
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
        return this.trainLists.size() + 1;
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
        return 5 + scenarios.size();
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
        assert rowIndex >= 0 && rowIndex <= trainLists.size();
        if (rowIndex == trainLists.size()) {
            return null;
        }
        TrainList trainList = trainLists.get(rowIndex);
        assert trainList != null;
        switch (columnIndex) {
            case 0:
                return trainList.getName();
            case 1:
                return trainList.getStationInfo();
            case 2:
                return trainList.getSelectedEvents();
            case 3:
                return trainList.isDetailed();
            case 4:
                return trainList.isEnabled();
            default:
                // Columns from 5 on are scenario columns; index 5 is scenario 0.
                columnIndex = columnIndex - 5;
                if (columnIndex < scenarios.size()) {
                    return trainList.getTrainNumbers(columnIndex);
                }
                else {
                    return "";
                }
        }
    }


    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 2:
                return SelectedEvents.class;
            case 3:
            case 4:
                return Boolean.class;
        }
        return String.class;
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
        assert rowIndex >= 0 && rowIndex <= this.trainLists.size();
        // Editing the blank row appends a new train list first.
        while (rowIndex >= this.trainLists.size()) {
            // adding a new row to the model
            this.trainLists.add(new TrainList());
        }
        // Clearing the name deletes the row; if any scenario still has train numbers, the user
        // must confirm first.
        if ((aValue == null || aValue.toString().isEmpty()) && columnIndex == 0) {
            // attempting to erase the train list name
            TrainList trainListToDelete = this.trainLists.get(rowIndex);
            // search for train numbers in this train list
            for(int i = 0; i < scenarios.size(); i++) {
                String trains = trainListToDelete.getTrainNumbers(i);
                if(trains != null && !trains.isEmpty()) {
                    // we found at least one non-empty list of trains
                    // the user should be asked for confirmation
                    int result = TrenoOptionPane.showConfirmDialog(null,
                            rb.getString("TrainListsTableModel.deleteConfirmationMsg"),
                            rb.getString("TrainListsTableModel.deleteConfirmationTitle"),
                            10);
                    // The row is removed only when the dialog returns this result; any other
                    // answer keeps the row, and the method returns without the final refresh.
                    if (result == 11) {
                        this.trainLists.remove(rowIndex);
                        fireTableDataChanged();
                    }
                    return;
                }
            }
            // no train numbers found, we can delete this row
            this.trainLists.remove(rowIndex);
        }
        else {
            TrainList trainList = this.trainLists.get(rowIndex);
            assert trainList != null;

            switch (columnIndex) {
                case 0:
                    trainList.setName((String) aValue);
                    break;
                case 1:
                    // text can be lines or comma separated stations
                    trainList.setStationNames((String) aValue);
                    break;
                case 2:
                    if (aValue instanceof SelectedEvents) {
                        trainList.setSelectedEvents((SelectedEvents) aValue);
                    }
                    else if (aValue instanceof String) {
                        // Text values must match a SelectedEvents constant name exactly, otherwise
                        // valueOf throws.
                        trainList.setSelectedEvents(SelectedEvents.valueOf((String) aValue));
                    }
                    break;
                case 3:
                    // detailed
                    if (aValue instanceof Boolean) {
                        trainList.setDetailed((Boolean)aValue);
                    }
                    else if(aValue instanceof String) {
                        // Any text other than "true", ignoring case, reads as false.
                        trainList.setDetailed(Boolean.valueOf((String)aValue));
                    }
                    break;
                case 4:
                    // enabled
                    if (aValue instanceof Boolean) {
                        trainList.setEnabled((Boolean) aValue);
                    }
                    else if (aValue instanceof String) {
                        trainList.setEnabled(Boolean.valueOf((String)aValue));
                    }
                    break;
                default:
                    columnIndex = columnIndex-5;
                    if (columnIndex < scenarios.size()) {
                        // trains numbers
                        trainList.setTrainNumbers(columnIndex, (String) aValue);
                    }
                    else {
                        throw new IllegalArgumentException();
                    }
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
        return true;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return rb.getString("TrainListsTableModel.nameColumn");
            case 1:
                return rb.getString("TrainListsTableModel.stationColumn");
            case 2:
                return "Events";
            case 3:
                return "Detailed";
            case 4:
                return rb.getString("TrainListsTableModel.enabledColumn");
            default:
                column = column - 5;
                if(column < scenarios.size()) {
                    return MessageFormat.format(rb.getString("TrainsListTableModel.colonnaNomeScenario"),
                            scenarios.get(column).getName());
                }
                else {
                    throw new IllegalArgumentException();
                }
        }
    }

    @Override
    public TrainList getRowDataAt(int rowIndex) {
        if(trainLists.size() > rowIndex) {
            return trainLists.get(rowIndex);
        }
        else {
            return null;
        }
    }

    @Override
    public void removeRow(TrainList trainList) {
        if(trainList != null) {
            // The list is searched by equals; a list not in the table gives index -1, and remove
            // then throws.
            int index = trainLists.indexOf(trainList);
            trainLists.remove(index);
        }
    }
}
