/*
 * Swing table model that shows one train list per row, plus a trailing blank row used to add new
 * lists. The columns are name, from station, to station, detailed, enabled, and then one column
 * per scenario holding that scenario's train numbers. Edits go straight into the trainLists and
 * scenarios lists passed to the constructor, so the owner of those lists sees every change.
 * Clearing the name cell deletes the row, asking for confirmation first when any scenario of that
 * list has trains.
 */
package com.cymelia.circolato.qualita;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Un table model per le train list del modulo Analisi Qualita'
 *
 */
public class RunningTimeTrainListsTableModel extends AbstractTableModel implements DeleteRowAdapter.DeleteRowSupport<RunningTimeTrainList> {

    private final ResourceBundle rb;
    private final List<RunningTimeTrainList> trainLists;
    private final List<AnalisiRitardiScenario> scenarios;

    public RunningTimeTrainListsTableModel(ResourceBundle rb, List<RunningTimeTrainList> trainLists, List<AnalisiRitardiScenario> scenarios) {
        this.rb = rb;
        this.trainLists = trainLists;
        this.scenarios = scenarios;
    }

    @Override
    public int getRowCount() {
        // The extra row is the blank insertion row; getValueAt returns null for it.
        return trainLists.size()+1;
    }

    @Override
    public int getColumnCount() {
        // Five fixed columns, then column 5+i shows scenario i.
        return 5 + scenarios.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        assert rowIndex >= 0 && rowIndex <= trainLists.size();
        if (rowIndex == trainLists.size()) {
            return null;
        }

        final RunningTimeTrainList trainList = trainLists.get(rowIndex);

        assert trainList != null;
        switch (columnIndex) {
            case 0:
                return trainList.getName();
            case 1:
                return trainList.getFromStation();
            case 2:
                return trainList.getToStation();
            case 3:
                return trainList.isDetailed();
            case 4:
                return trainList.isEnabled();
            default:
                // With two scenarios, column 6 maps to scenario index 1.
                columnIndex -= 5;
                if (columnIndex < scenarios.size()) {
                    return trainList.getTrainNumbers(columnIndex);
                }
        }
        // Reached for a column past the last scenario.
        return "";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Boolean columns let JTable render the detailed and enabled flags as check boxes.
        switch (columnIndex) {
            case 3:
            case 4:
                return Boolean.class;
            default:
                return String.class;

        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        assert rowIndex >= 0 && rowIndex <= trainLists.size();
        // Editing the blank row first appends a new empty train list, so the edit lands on a real
        // object.
        while (rowIndex >= trainLists.size()) {
            trainLists.add(new RunningTimeTrainList());
                        this.fireTableDataChanged();
        }
        
        // An empty or null name deletes the row. This includes a row just created from the blank
        // row when its name is left empty.
        if (((aValue == null || aValue.toString().isEmpty()) && (columnIndex==0))) {
            
            RunningTimeTrainList trainListToDelete = trainLists.get(rowIndex);
            //Se uno degli scenari collegato alla trainlist da cancellare ha almeno un treno definito chiedo conferma per cancellare
            for (int i = 0; i < scenarios.size(); i++) {
                String trains = trainListToDelete.getTrainNumbers(i);
                if (trains != null && !trains.isEmpty()) {
                    int result = TrenoOptionPane.showConfirmDialog(null,
                            rb.getString("TrainListsTableModel.deleteConfirmationMsg"),
                            rb.getString("TrainListsTableModel.deleteConfirmationTitle"),
                            10);
                    // Only a result of 11 deletes the list; any other answer keeps it unchanged.
                    if (result == 11) {
                        trainLists.remove(rowIndex);
                        this.fireTableDataChanged();
                        return;
                    } else {
                        return;
                    }
                }
            }
            // When no scenario has trains, the list is removed without asking.
            trainLists.remove(rowIndex);
            this.fireTableDataChanged();
            return;
        } 
        final RunningTimeTrainList trainList = trainLists.get(rowIndex);

        assert trainList != null;
        switch (columnIndex) {
            case 0:
                // Text columns cast directly to String.
                trainList.setName((String) aValue);
                break;
            case 1:
                trainList.setFromStation((String) aValue);
                break;
            case 2:
                trainList.setToStation((String) aValue);
                break;
            case 3:
                // Accepts a Boolean from the check box or a String such as "true"; values of any
                // other type leave the flag unchanged.
                if (aValue instanceof Boolean) {
                    trainList.setDetailed((Boolean) aValue);
                } else if (aValue instanceof String) {
                    trainList.setDetailed(Boolean.valueOf((String) aValue));
                }
                break;
            case 4:
                if (aValue instanceof Boolean) {
                    trainList.setEnabled((Boolean) aValue);
                } else if (aValue instanceof String) {
                    trainList.setEnabled(Boolean.parseBoolean((String) aValue));
                }
                break;
            default:
                columnIndex -= 5;
                if (columnIndex < scenarios.size()) {
                    // setTrainNumbers normalizes the text, so after the refresh the cell shows the
                    // comma-joined form rather than what was typed.
                    trainList.setTrainNumbers(columnIndex, (String) aValue);
                    break;
                }
                // Thrown for columns past the last scenario.
                throw new IllegalArgumentException();

        }
        this.fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is editable, including those of the blank row; editing one creates the list.
        return true;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return rb.getString("TrainListsTableModel.nameColumn");
            case 1:
                return rb.getString("TrainListsTableModel.fromStationColumn");
            case 2:
                return rb.getString("TrainListsTableModel.toStationColumn");
            case 3:
                return "Detailed";
            case 4:
                return rb.getString("TrainListsTableModel.enabledColumn");
            default:
                column -= 5;
                if (column < scenarios.size()) {
                    // The header is built from a localized pattern with the scenario name filled
                    // in.
                    return MessageFormat.format(rb.getString("TrainsListTableModel.colonnaNomeScenario"), scenarios.get(column).getName());
                }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public RunningTimeTrainList getRowDataAt(int rowIndex) {
        // Returns null for the blank row.
        if(trainLists.size()>rowIndex){
            return trainLists.get(rowIndex);
        } else {
            return null;
        }
    }

    @Override
    public void removeRow(RunningTimeTrainList trainList) {
        if(trainList != null){
            int index = trainLists.indexOf(trainList);
            trainLists.remove(index);
        }
    }
}
