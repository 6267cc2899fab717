/*
 * Shows collection groups as an editable Swing table backed by the rolling-stock data of the
 * timetable interface. Two cached lists are filled in the constructor: the sorted collection ids,
 * which fix the columns, and the sorted groups, which fix the rows. updateCollezioni and
 * updateGruppiDiCollezioni refresh them, and every value and edit is resolved through them by row
 * and column index. Edits are written straight to the rolling-stock data, and the group list is
 * then read again so the table shows what was stored.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Gruppi di collezioni: una riga per gruppo, ordinate per id. Colonne: 0 id, 1 descrizione, poi
 * una casella per ogni collezione (ordinate per id) che dice se la collezione fa parte del gruppo.
 * Le modifiche vanno direttamente nell'interfaccia orario.
 */
class GruppiDiCollezioniTableModel extends AbstractTableModel {

    private final InterfacciaOrario interfacciaOrario;
    private final ResourceBundle testi;
    private final List<DatiGruppoCollezioni> gruppi = new ArrayList<>();
    /**
     * Sorted ids of all collections. Column c (c >= 2) shows the collection at index c - 2, so
     * column order follows this list.
     */
    private final List<Integer> idCollezioni = new ArrayList<>();

    GruppiDiCollezioniTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi) {
        this.interfacciaOrario = interfacciaOrario;
        this.testi = testi;
        leggiCollezioni();
        leggiGruppi();
    }

    private void leggiCollezioni() {
        idCollezioni.clear();
        idCollezioni.addAll(interfacciaOrario.getRotabili().mapCollezioni().keySet());
        Collections.sort(idCollezioni);
    }

    private void leggiGruppi() {
        gruppi.clear();
        gruppi.addAll(interfacciaOrario.getRotabili().mapGruppiCollezioni().values());
        // Sorting uses the natural ordering of DatiGruppoCollezioni, and the row numbers taken by
        // getGruppoARiga, getValueAt and setValueAt refer to this sorted order.
        Collections.sort(gruppi);
    }

    /**
     * Rilegge le collezioni; le colonne cambiano, quindi la struttura della tabella e' ricreata.
     */
    void updateCollezioni() {
        leggiCollezioni();
        // A structure event is needed rather than a data event because the column count depends on
        // idCollezioni, and a data event alone would leave the view with the old columns.
        fireTableStructureChanged();
    }

    void updateGruppiDiCollezioni() {
        leggiGruppi();
        // Only rows change here, so a data event is enough and the columns stay as last read.
        fireTableDataChanged();
    }

    DatiGruppoCollezioni getGruppoARiga(int row) {
        // An out-of-range row, such as -1 when nothing is selected, gives null instead of an
        // exception.
        if (row < 0 || row >= gruppi.size()) {
            return null;
        }
        return gruppi.get(row);
    }

    @Override
    public int getRowCount() {
        return gruppi.size();
    }

    @Override
    public int getColumnCount() {
        // Two fixed columns plus one per collection, so 3 collections give 5 columns.
        return idCollezioni.size() + 2;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        if (col == 0) {
            return Integer.class;
        }
        if (col == 1) {
            return String.class;
        }
        return Boolean.class;
    }

    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return "#";
        }
        if (col == 1) {
            return testi.getString("GruppiDiCollezioni.descrizione");
        }
        // The collection is looked up again on each call, so a renamed collection shows its new
        // name. An id no longer in the map gives an empty header.
        DatiCollezione dc = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezioni.get(col - 2));
        return dc == null ? "" : dc.descrizione;
    }

    @Override
    public Object getValueAt(int row, int col) {
        DatiGruppoCollezioni dgc = gruppi.get(row);
        if (col == 0) {
            return dgc.getIdGruppoCollezioni();
        }
        if (col == 1) {
            return dgc.getDescrizione();
        }
        // For example, column 4 tests membership of the collection at idCollezioni index 2.
        return dgc.getCollezioniIncluse().contains(idCollezioni.get(col - 2));
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // The id column is never editable. Description and membership cells are editable only
        // while the interface reports isEditabile.
        return col > 0 && interfacciaOrario.isEditabile();
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        // The editability check is repeated because setValueAt can be called directly, not only
        // through the table editor.
        if (o == null || !isCellEditable(row, col)) {
            return;
        }
        DatiGruppoCollezioni dgc = gruppi.get(row);
        if (col == 1) {
            String s = o.toString();
            // Una descrizione vuota o gia' usata da un altro gruppo non e' accettata.
            if (s.trim().isEmpty()) {
                return;
            }
            // Checks every stored group, not just the cached rows, with both sides trimmed and
            // case ignored. If another group already has "Nord", then " nord " is dropped
            // silently. The group's own entry is skipped so its current text can be entered again.
            for (DatiGruppoCollezioni altro : interfacciaOrario.getRotabili().mapGruppiCollezioni().values()) {
                if (altro.getIdGruppoCollezioni() != dgc.getIdGruppoCollezioni()
                        && altro.getDescrizione().trim().equalsIgnoreCase(s.trim())) {
                    return;
                }
            }
            interfacciaOrario.getRotabili().setDescrizioneGruppoCollezioni(dgc.getIdGruppoCollezioni(), s);
        } else if (o instanceof Boolean) {
            int idCollezione = idCollezioni.get(col - 2);
            if ((Boolean) o) {
                interfacciaOrario.getRotabili().addCollezioneAGruppoCollezioni(dgc.getIdGruppoCollezioni(), idCollezione);
            } else {
                interfacciaOrario.getRotabili().removeCollezioneDaGruppoCollezioni(dgc.getIdGruppoCollezioni(), idCollezione);
            }
        }
        // The groups are read again so the row shows the stored state after the change.
        leggiGruppi();
        fireTableRowsUpdated(row, row);
    }
}
