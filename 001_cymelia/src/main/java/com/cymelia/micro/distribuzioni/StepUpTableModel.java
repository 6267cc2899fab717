/*
 * Backs the step-up table with an insertion-ordered map from station and trainset pairs to their
 * time and optional threshold, plus a set of the keys ticked in the checkbox column. A row index
 * is a position in the map's iteration order and is resolved by a linear scan. Every edit,
 * selection or bulk update works on keys and then fires a full data-changed event. Station and
 * trainset texts are rendered with the current code type, and the column headers come from the
 * resource bundle. Callers add values or set time and threshold in bulk through lists of keys, and
 * can take copies of the data or replace it wholesale.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class StepUpTableModel extends AbstractTableModel {
    /**
     * Insertion order is row order: a new pair appears as the last row, and removing one shifts
     * the rows after it up.
     */
    private LinkedHashMap<StationTrainsetPair, StepUpValue> stepUpValues = new LinkedHashMap<>();
    /**
     * Selection is stored by key rather than by row index, so it stays with the same pair when
     * rows above it are removed.
     */
    private Set<StationTrainsetPair> selectedRows = new HashSet<>();
    
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    
    public StepUpTableModel(InterfacciaOrario io, ResourceBundle testi, 
            IDatiTipoCodice tipoCodice) {
        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
    }

    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Only the rendered station and trainset texts depend on the code type, so a repaint is
        // all that is needed.
        fireTableDataChanged();
    }
    
    
    /**
     * Each key gets its own copy of value, so later per-row edits through setTime or setThreshold
     * never leak into other rows added in the same call. With overwrite false a key already
     * present keeps its current value; e.g. pasting a pair already in the table changes nothing.
     */
    void addValues(List<StationTrainsetPair> stpList, StepUpValue value, 
            boolean overwrite) {
        for(StationTrainsetPair stp : stpList) {
            if(overwrite || !stepUpValues.containsKey(stp)) {
                stepUpValues.put(stp, new StepUpValue(value));
            }
        }
        fireTableDataChanged();
    }
    
    
    /**
     * Keys not in the table are ignored rather than added; the stored value object is changed in
     * place.
     */
    void setTimeForRows(Collection<StationTrainsetPair> stpList, int time) {
        for(StationTrainsetPair stp : stpList) {
            if(stepUpValues.containsKey(stp)) {
                stepUpValues.get(stp).setTime(time);
            }
        }
        fireTableDataChanged();
    }
    
    /**
     * Follows the same rule as setTimeForRows; passing null removes the threshold from every
     * listed row that exists.
     */
    void setThresholdForRows(Collection<StationTrainsetPair> stpList, 
            Integer threshold) {
        for(StationTrainsetPair stp : stpList) {
            if(stepUpValues.containsKey(stp)) {
                stepUpValues.get(stp).setThreshold(threshold);
            }
        }
        fireTableDataChanged();
    }
    
    
    /**
     * Walks the key set up to the row-th entry, so the cost grows with the index; an index outside
     * 0..size-1 yields null, which callers treat as no row.
     */
    private StationTrainsetPair getRowKey(int row) {
        int i = 0;
        for(StationTrainsetPair stp : stepUpValues.keySet()) {
            if(i == row) {
                return stp;
            }
            i++;
        }
        return null;
    }
    
    
    void selectRows(Collection<Integer> rows) {
        selectDeselectRows(rows, true);
    }
    
    void deselectRows(Collection<Integer> rows) {
        selectDeselectRows(rows, false);
    }
    
    /**
     * Matches rows by position in iteration order, and indices beyond the table are never reached;
     * e.g. rows {0, 2} over three entries act on the first and third pairs.
     */
    private void selectDeselectRows(Collection<Integer> rows, boolean select) {
        List<Integer> sortedRows = new ArrayList<>(rows);
        Collections.sort(sortedRows);
        int i = 0;
        for(StationTrainsetPair stp : stepUpValues.keySet()) {
            if(rows.contains(i)) {
                if(select) {
                    selectedRows.add(stp);
                } else {
                    selectedRows.remove(stp);
                }
            }
            i++;
        }
        fireTableDataChanged();
    }
    
    
    
    @Override
    public int getRowCount() {
        return stepUpValues.size();
    }

    @Override
    public int getColumnCount() {
        // Columns are 0 selection checkbox, 1 station, 2 trainset, 3 time, 4 threshold;
        // getColumnClass and getColumnName follow the same order.
        return 5;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        StationTrainsetPair stp = getRowKey(rowIndex);
        if(stp == null) {
            return null;
        }
        switch(columnIndex) {
            case 0:
                return selectedRows.contains(stp);
            case 1: 
                // Looks up the locality by the pair's id and describes it with the current code
                // type.
                return io.getInfrastruttura().mapLocalita().get(
                        stp.getIdLocalita()).getDescrizione(tipoCodice);
            case 2: 
                return stp.getComposizione().getDescrizione(tipoCodice);
            case 3:
                return stepUpValues.get(stp).getTime();
            case 4:
                return stepUpValues.get(stp).getThreshold();
            default: return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Station and trainset are fixed by the key; only the checkbox, time and threshold can be
        // edited.
        return (columnIndex != 1 && columnIndex != 2);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        StationTrainsetPair stp = getRowKey(rowIndex);
        if(stp == null) {
            return;
        }
        switch(columnIndex) {
            case 0:
                // The checkbox toggles membership and ignores aValue, so each edit flips the
                // current state.
                if(selectedRows.contains(stp)) {
                    selectedRows.remove(stp);
                } else {
                    selectedRows.add(stp);
                }
                break;
            case 1: 
                return;
            case 2: 
                return;
            case 3:
                try {
                    // A null value or one that is not an Integer throws inside the try, which
                    // leaves the time unchanged; the event still fires.
                    stepUpValues.get(stp).setTime((Integer)aValue);
                } catch(Exception e){}
                break;
            case 4:
                try {
                    // Null clears the threshold, and a value of another type leaves it unchanged.
                    stepUpValues.get(stp).setThreshold(
                            (aValue == null) ? null : (Integer)aValue);
                } catch(Exception e){}
        }
        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch(columnIndex) {
            case 0:
                return Boolean.class;
            case 1: 
                return String.class;
            case 2: 
                return String.class;
            case 3:
                return Integer.class;
            case 4:
                return Integer.class;
            default: return Object.class;
        }
    }
    
    @Override
    public String getColumnName(int column) {
        switch(column) {
            case 0:
                return testi.getString("StepUpDriver.select");
            case 1: 
                return testi.getString("StepUpDriver.station");
            case 2: 
                return testi.getString("StepUpDriver.trainset");
            case 3:
                return testi.getString("StepUpDriver.time");
            case 4:
                return testi.getString("StepUpDriver.threshold");
            default: return "";
        }
    }
    
    /**
     * True when at least one listed key is already present with a different time or threshold,
     * compared through StepUpValue.equals; absent keys never count. E.g. an existing pair at time
     * 60 checked against a value with time 90 returns true.
     */
    boolean containsKeysWithDifferentValues(List<StationTrainsetPair> stpList, 
            StepUpValue value) {
        for(StationTrainsetPair stp : stpList) {
            if(stepUpValues.containsKey(stp) && !stepUpValues.get(stp).equals(value)) {
                return true;
            }
        }
        return false;
    }
    
    void selectAll() {
        selectedRows.addAll(stepUpValues.keySet());
        fireTableDataChanged();
    }
    
    void clearRowsSelection() {
        selectedRows.clear();
        fireTableDataChanged();
    }
    
    void deleteSelectedRows() {
        // Removes every ticked pair from the data and then empties the selection, so no stale keys
        // remain.
        for(StationTrainsetPair stp : selectedRows) {
            stepUpValues.remove(stp);
        }
        selectedRows.clear();
        fireTableDataChanged();
    }
    
    Set<StationTrainsetPair> getSelectedKeys() {
        // Returns a copy, so callers cannot change the model's selection through it.
        return new HashSet<>(selectedRows);
    }

    /**
     * The map is new, but its StepUpValue entries are the same objects the model holds, so
     * changing one changes the table without firing an event.
     */
    LinkedHashMap<StationTrainsetPair, StepUpValue> getStepUpDriverValuesMapCopy() {
        LinkedHashMap<StationTrainsetPair, StepUpValue> mapCopy = new LinkedHashMap<>();
        mapCopy.putAll(stepUpValues);
        return mapCopy;
    }

    /**
     * Replaces all rows and drops the selection, whose keys may no longer exist; the value objects
     * are shared with the given map.
     */
    void updateData(LinkedHashMap<StationTrainsetPair, StepUpValue> mapStepUpDriver) {
        selectedRows.clear();
        stepUpValues.clear();
        stepUpValues.putAll(mapStepUpDriver);
         fireTableDataChanged();
    }
}
