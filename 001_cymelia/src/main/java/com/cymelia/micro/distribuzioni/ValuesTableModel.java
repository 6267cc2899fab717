/*
 * Swing table model with one editable row of four Double values: acceleration, braking, cruising
 * and maximum train speed. The values live in package-visible fields that code in the same package
 * can read and write directly. Column headers come from the ResourceBundle passed to the
 * constructor. Each edit and each clear fires a full data-changed event, so attached tables
 * repaint.
 */
package com.cymelia.micro.distribuzioni;

import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

//tabella con valori delle grandezze posseduti dal macchinista
class ValuesTableModel extends AbstractTableModel {

    /**
     * Any of these may be null, which is the cleared state and shows as an empty cell; columns
     * 0..3 map to them in declaration order.
     */
    Double acceleration, braking, cruising, maxTrainSpeed;
    private ResourceBundle testi;

    public ValuesTableModel(ResourceBundle testi) {
        this.testi = testi;
    }
    
    @Override
    public int getRowCount() {
        // There is always exactly one row, so getValueAt and setValueAt ignore rowIndex.
        return 1;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return acceleration;
            case 1:
                return braking;
            case 2:
                return cruising;
            case 3:
                return maxTrainSpeed;
            default:
                // Any column index outside 0..3 yields null.
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        try {
            // A value that is not a Double throws ClassCastException, which the catch swallows, so
            // the field keeps its old value; a null value is stored and clears the cell.
            Double d = (Double) aValue;
            switch (columnIndex) {
                case 0:
                    acceleration = d;
                    break;
                case 1:
                    braking = d;
                    break;
                case 2:
                    cruising = d;
                    break;
                case 3:
                    maxTrainSpeed = d;
                    break;
            }
        } catch (Exception e) {
        }
        // Fires even when the cast failed, so the table redraws the unchanged value.
        fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) { //sovrascrittura metodo
        // Declaring Double for every column lets JTable choose its number editor and renderer, and
        // that editor hands setValueAt a Double.
        return Double.class;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                // Each key must exist in the bundle, because getString throws
                // MissingResourceException when it does not.
                return testi.getString("DeterministicDriverPerformance.acceleration");
            case 1:
                return testi.getString("DeterministicDriverPerformance.braking");
            case 2:
                return testi.getString("DeterministicDriverPerformance.cruising");
            case 3:
                return testi.getString("DeterministicDriverPerformance.maxTrainSpeed");
            default:
                return "";
        }
    }

    /**
     * Resets all four values to null and notifies listeners once.
     */
    void clear() {
        acceleration = null;
        braking = null;
        cruising = null;
        maxTrainSpeed = null;
        fireTableDataChanged();
    }
}
