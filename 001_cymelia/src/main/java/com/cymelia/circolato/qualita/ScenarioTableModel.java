/*
 * Swing table model that shows one scenario per row, with name, enabled flag, from date, to date,
 * details and an unlabelled sixth column. Only the enabled flag and the sixth column are editable,
 * and only enabled edits are stored, and only on BaseAnalisiRitardiScenario instances. The
 * one-argument constructor starts from its own empty list. The two-argument constructor uses the
 * caller's list directly, so rows follow that list, although the model fires no event when the
 * list changes.
 */
package com.cymelia.circolato.qualita;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Un table model per gli scenari del modulo Analisi Qualita'
 *
 */
public class ScenarioTableModel extends AbstractTableModel {

    private final ResourceBundle rb;
    private final List<AnalisiRitardiScenario> scenarios;

    public ScenarioTableModel(ResourceBundle rb) {
        this.rb = rb;
        this.scenarios = new ArrayList<>();
    }

    public ScenarioTableModel(ResourceBundle rb, List<AnalisiRitardiScenario> scenarios) {
        this.rb = rb;
        this.scenarios = scenarios;
    }

    @Override
    public int getRowCount() {
        return scenarios.size();
    }

    @Override
    public int getColumnCount() {
        // Fixed: five data columns plus the unlabelled sixth.
        return 6;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // These asserts only run with assertions enabled.
        assert rowIndex >= 0 && rowIndex < scenarios.size();
        final AnalisiRitardiScenario scenario = scenarios.get(rowIndex);
        assert scenario != null;
        switch (columnIndex) {
            case 0:
                return scenario.getName();
            case 1:
                return scenario.isEnabled();
            case 2:
                return scenario.getFromDate();
            case 3:
                return scenario.getToDate();
            case 4:
                return scenario.getDetails();
            case 5:
                // Holds no value; it is editable but setValueAt has no data to store for it.
                return null;
            default:
                throw new IllegalArgumentException();

        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return Boolean.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
            case 4:
                return String.class;
            case 5:
                // Object.class because this column holds no data.
                return Object.class;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Column 5 returns before the asserts, because it is editable but has nothing to store.
        if (columnIndex == 5) {
            return;
        }
        // isCellEditable allows only columns 1 and 5, so column 1 with a Boolean value is the only
        // case expected here.
        assert columnIndex == 1;
        assert rowIndex >= 0 && rowIndex < scenarios.size();
        assert aValue instanceof Boolean;

        AnalisiRitardiScenario scenario = scenarios.get(rowIndex);
        // Scenarios of any other type ignore the change.
        if (scenario instanceof BaseAnalisiRitardiScenario) {
            ((BaseAnalisiRitardiScenario) scenario).setEnabled((Boolean) aValue);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1 || columnIndex == 5;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return rb.getString("ScenarioTableModel.nameColumn");
            case 1:
                return rb.getString("ScenarioTableModel.enabledColumn");
            case 2:
                return rb.getString("ScenarioTableModel.fromColumn");
            case 3:
                return rb.getString("ScenarioTableModel.toColumn");
            case 4:
                return rb.getString("ScenarioTableModel.detailsColumn");
            case 5:
                // Empty header for the column that holds no value.
                return "";
            default:
                throw new IllegalArgumentException();
        }
    }
}
