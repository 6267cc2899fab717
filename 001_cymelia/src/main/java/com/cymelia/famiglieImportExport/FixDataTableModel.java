/*
 * Backs a two-column table in which each found label is paired with an editable replacement value.
 * updateData keeps edits for labels still present, gives new labels a default value and rebuilds
 * the sorted row order. getMapFixes hands the label-to-value map to the caller.
 */
package com.cymelia.famiglieImportExport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class FixDataTableModel extends AbstractTableModel {

    private ResourceBundle testi;
    /**
     * The same map object is returned by getMapFixes, so edits made later remain visible to
     * whoever holds it.
     */
    private Map<String, String> mapFixes = new HashMap<>();
    /**
     * Must hold exactly the map's keys, since getRowCount counts the map while rows are read from
     * this list.
     */
    private List<String> orderedKeys = new ArrayList<>();

    FixDataTableModel(ResourceBundle testi) {
        this.testi = testi;
    }

    void updateData(Set<String> labelsToFix, String defaultValue) {
        // Example: map {A=x, B=y}, labels {B, C}, default d gives {B=y, C=d}, with rows B then C.
        mapFixes.keySet().retainAll(labelsToFix);
        for (String label : labelsToFix) {
            if (!mapFixes.containsKey(label)) {
                mapFixes.put(label, defaultValue);
            }
        }
        orderedKeys.clear();
        orderedKeys.addAll(labelsToFix);
        Collections.sort(orderedKeys);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return mapFixes.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return orderedKeys.get(rowIndex);
            case 1:
                return mapFixes.get(orderedKeys.get(rowIndex));
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Writes by the row's label, so an edit stays with its label across later re-sorts; the
        // value must be a String.
        mapFixes.put(orderedKeys.get(rowIndex), (String) aValue);
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("FixDataTableModel.valueFound");
            case 1:
                return testi.getString("FixDataTableModel.fixValue");
            default:
                return "";
        }
    }

    Map<String, String> getMapFixes() {
        return mapFixes;
    }
}
