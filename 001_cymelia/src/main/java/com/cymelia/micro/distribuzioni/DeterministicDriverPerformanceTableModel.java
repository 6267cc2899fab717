/*
 * A Swing table model that lists train bundles, one per row, with a selection checkbox, folder,
 * name and four editable performance values: acceleration, braking, cruising and max train speed.
 * Row order comes from a sorted list, while the selection set and the performance map are keyed by
 * the bundle objects, so every lookup goes row index → bundle → set or map entry. updateBundle
 * rebuilds all three collections with default performance values, and updateData swaps in a given
 * performance map while keeping the rows. Bulk operations (select, deselect, assign values to the
 * selected rows) act on the selection set and then fire a full table refresh.
 */
package com.cymelia.micro.distribuzioni;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

class DeterministicDriverPerformanceTableModel extends AbstractTableModel {

    private ResourceBundle testi;
    /**
     * Iterates in the order bundles were inserted, which is the caller's order, not the sorted row
     * order. Lookups rely on DatiTrainBundle's equals and hashCode.
     */
    private LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> performanceMap;
    /**
     * Sorted copy that defines row indexes for getValueAt, setValueAt, selectRows and the other
     * row-based methods.
     */
    private List<DatiTrainBundle> bundleTreniCorrenti;
    private Set<DatiTrainBundle> bundleSelezionati;

    DeterministicDriverPerformanceTableModel(ResourceBundle testi, List<DatiTrainBundle> dgtList) {
        this.testi = testi;
        performanceMap = new LinkedHashMap<>();
        bundleTreniCorrenti = new ArrayList<>();
        bundleSelezionati = new HashSet<>();
        updateBundle(dgtList);
    }

    void updateBundle(List<DatiTrainBundle> dgtList) {
        bundleTreniCorrenti.clear();
        bundleSelezionati.clear();
        performanceMap.clear();

        // A null list leaves the model empty and returns before the change event is fired.
        if (dgtList == null) {
            return;
        }
        // Sorting a copy leaves the caller's list untouched. Collections.sort needs
        // DatiTrainBundle to be Comparable.
        bundleTreniCorrenti = new ArrayList<>(dgtList);
        Collections.sort(bundleTreniCorrenti);

        for (DatiTrainBundle dtb : dgtList) {
            performanceMap.put(dtb, new DeterministicTrainGroupPerformance());
        }

        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return (bundleTreniCorrenti == null) ? 0 : bundleTreniCorrenti.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases 0 to 6 in getColumnName, getValueAt, getColumnClass and setValueAt.
        return 7;
    }

    @Override
    public String getColumnName(int column) {
        // Without a resource bundle, every header is blank.
        if (testi == null) {
            return "";
        }

        switch (column) {
            case 0:
                return testi.getString("DeterministicDriverPerformance.select");

            case 1:
                return testi.getString("DeterministicDriverPerformance.folder");

            case 2:
                return testi.getString("DeterministicDriverPerformance.trainBundle");

            case 3:
                return testi.getString("DeterministicDriverPerformance.acceleration");

            case 4:
                return testi.getString("DeterministicDriverPerformance.braking");

            case 5:
                return testi.getString("DeterministicDriverPerformance.cruising");

            case 6:
                return testi.getString("DeterministicDriverPerformance.maxTrainSpeed");

            default:
                return "";
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // List.get throws IndexOutOfBoundsException for a row outside the list, so the null check
        // below only catches a null element.
        DatiTrainBundle dgt = getBundleDaRiga(rowIndex);

        if (dgt == null) {
            return null;
        }

        switch (columnIndex) {
            case 0:
                return bundleSelezionati.contains(dgt);
            case 1:
                return dgt.folder;
            case 2:
                return dgt.nome;
            case 3:
                // The primitive double is boxed to Double, matching getColumnClass for columns 3
                // to 6.
                return performanceMap.get(dgt).getAcceleration();
            case 4:
                return performanceMap.get(dgt).getBraking();
            case 5:
                return performanceMap.get(dgt).getCruising();
            case 6:
                return performanceMap.get(dgt).getMaxTrainSpeed();
            default:
                return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case 3:
                return Double.class;
            case 4:
                return Double.class;
            case 5:
                return Double.class;
            case 6:
                return Double.class;
            default:
                return Object.class;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        DatiTrainBundle dgt = getBundleDaRiga(rowIndex);

        // The checkbox toggles set membership and ignores aValue, so two calls in a row restore
        // the original state.
        if (columnIndex == 0) {
            if (bundleSelezionati.contains(dgt)) {
                bundleSelezionati.remove(dgt);
            } else {
                bundleSelezionati.add(dgt);
            }
        } else if (columnIndex >= 3 && columnIndex <= 6) {
            try {
                // Concatenating with "" accepts both Double and String input. Text that isn't
                // numeric throws NumberFormatException, which the catch below swallows, leaving
                // the old value in place.
                Double d = Double.parseDouble("" + aValue);
                // Only 0 to 100 inclusive is stored. For example, 100 is accepted, while 120 or -1
                // is dropped silently.
                if (d == null || d < 0 || d > 100) {
                    return;
                }

                switch (columnIndex) {
                    case 3:
                        performanceMap.get(dgt).setAcceleration(d);
                        break;
                    case 4:
                        performanceMap.get(dgt).setBraking(d);
                        break;
                    case 5:
                        performanceMap.get(dgt).setCruising(d);
                        break;
                    case 6:
                        performanceMap.get(dgt).setMaxTrainSpeed(d);
                        break;
                }
            } catch (Exception e) {
            }
        }
        // Fires even when the edit was rejected, so the view redraws the unchanged value.
        fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Folder and name are read-only; the checkbox and the four performance columns are
        // editable.
        return (columnIndex != 1 && columnIndex != 2);
    }

    private DatiTrainBundle getBundleDaRiga(int row) {
        return bundleTreniCorrenti.get(row);
    }

    /**
     * Each selected bundle's performance gets the given values; a null argument leaves that field
     * as it was (see applyPerformance).
     */
    void assignHeadingToSelectedRows(Double topRowAcceleration, Double topRowBraking, Double topRowCruising, Double topRowMaxTrainSpeed) {
        for (DatiTrainBundle dgt : bundleSelezionati) {
            performanceMap.get(dgt).applyPerformance(topRowAcceleration, topRowBraking, topRowCruising, topRowMaxTrainSpeed);
        }
        fireTableDataChanged();
    }

    /**
     * Indexes are positions in the sorted row list.
     */
    void selectRows(List<Integer> rows) {
        for (int row : rows) {
            DatiTrainBundle dgt = getBundleDaRiga(row);
            if (dgt != null) {
                bundleSelezionati.add(dgt);
            }
        }
        fireTableDataChanged();
    }

    void deselectRows(List<Integer> rows) {
        for (int row : rows) {
            DatiTrainBundle dgt = getBundleDaRiga(row);
            if (dgt != null) {
                bundleSelezionati.remove(dgt);
            }
        }
        fireTableDataChanged();
    }

    void selectAll() {
        // Takes keys from the map, which after updateData can include bundles that are not shown
        // as rows.
        bundleSelezionati.addAll(performanceMap.keySet());
        fireTableDataChanged();
    }

    void deselectAll() {
        bundleSelezionati.clear();
        fireTableDataChanged();
    }

    Color getRowColor(int row) {
        DatiTrainBundle dgt = getBundleDaRiga(row);

        if (dgt != null) {
            return dgt.colore;
        }

        return null;
    }

    /**
     * The map is new, but the values are the same performance objects, so changing them through
     * the copy changes the table's data.
     */
    LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> getDriverPerformancesMapCopy() {
        LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> mapCopy = new LinkedHashMap<>();
        mapCopy.putAll(performanceMap);
        return mapCopy;
    }

    /**
     * Given rows A and B and the map {A, C}, the result is {A, C, B with defaults}. B's fill-in
     * keeps getValueAt from hitting a null entry, and C stays in the map.
     */
    void updateData(LinkedHashMap<DatiTrainBundle, DeterministicTrainGroupPerformance> mapDriverPerformanceDet) {
        bundleSelezionati.clear();
        performanceMap.clear();
        performanceMap.putAll(mapDriverPerformanceDet);

        for (DatiTrainBundle dtb : bundleTreniCorrenti) {
            if (!performanceMap.containsKey(dtb)) {
                performanceMap.put(dtb, new DeterministicTrainGroupPerformance());
            }
        }

        fireTableDataChanged();
    }
}
