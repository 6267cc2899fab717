/*
 * Table model that shows and edits the arc types in the timetable interface's common data, with
 * one description column per code type. refresh copies both lists from the interface. Each edit
 * goes to an arc type object, or to the arc type collection for a new type, and then the table is
 * notified. The combo editor given to modelli receives the list of allowed kinds each time a kind
 * cell is read.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Tipi di arco: colonna 0 l'id, 1 il colore, 2 il tipo (FSB, FDD, FDS), poi una colonna di
 * descrizione per tipo codice. L'ultima riga, vuota, serve ad aggiungere un tipo scrivendone la
 * descrizione.
 */
class TipiDiArchiTableModel extends AbstractTableModel {

    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    private final boolean editabile;
    private List<IDatiTipoDiArco> tipiDiArco = new ArrayList<>();
    private List<IDatiTipoCodice> tipiCodice = new ArrayList<>();
    private AutoComboBoxCellEditor acbce;

    TipiDiArchiTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario, boolean editabile) {
        this.testi = testi;
        this.interfacciaOrario = interfacciaOrario;
        this.editabile = editabile;
        refresh();
    }

    /**
     * Columns depend on the code types. If they are unchanged, only a data change is fired;
     * otherwise a structure change makes the JTable rebuild its columns. On the first call from
     * the constructor the list is still empty, so any code type at all gives a structure change.
     */
    final void refresh() {
        List<IDatiTipoCodice> tipiCodiceNew = new ArrayList<>(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipiDiArco = new ArrayList<>(interfacciaOrario.getDatiComuni().getTipiDiArco().getTipiDiArcoOrdinati());
        if (tipiCodiceNew.equals(tipiCodice)) {
            fireTableDataChanged();
        } else {
            tipiCodice = tipiCodiceNew;
            fireTableStructureChanged();
        }
    }

    void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    IDatiTipoDiArco getTipoDiArcoDaRiga(int row) {
        if (row < 0 || row >= tipiDiArco.size()) {
            return null;
        }
        return tipiDiArco.get(row);
    }

    @Override
    public int getRowCount() {
        return tipiDiArco.size() + 1;
    }

    @Override
    public int getColumnCount() {
        // Three fixed columns plus one per code type. With two code types there are five columns,
        // and column 3 maps to tipiCodice index 0.
        return tipiCodice.size() + 3;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Declaring Color for column 1 lets the table use a renderer registered for Color there.
        return col == 1 ? Color.class : Object.class;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "#";
            case 1:
                return testi.getString("TipiDiArco.colore");
            case 2:
                return testi.getString("TipiDiArco.tipo");
            default:
                return tipiCodice.get(col - 3).getDescrizione();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Every read of a kind cell, including the empty row's, registers the kind names as combo
        // choices for that cell.
        if (col == 2 && acbce != null) {
            List<String> tipi = new LinkedList<>();
            for (DatiTipoDiArco.TipoDiArco t : DatiTipoDiArco.TipoDiArco.values()) {
                tipi.add(t.toString());
            }
            acbce.setAutoComboBox(row, col, tipi);
        }
        IDatiTipoDiArco dtda = getTipoDiArcoDaRiga(row);
        if (dtda == null) {
            // On the empty row the color is null and every other column shows blank text.
            return col == 1 ? null : "";
        }
        switch (col) {
            case 0:
                return dtda.getID();
            case 1:
                return dtda.getColore();
            case 2:
                return dtda.getTipo() == null ? "" : dtda.getTipo().toString();
            default:
                String s = dtda.getDescrizione(tipiCodice.get(col - 3));
                return s == null ? "" : s;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (!editabile || col == 0 || col == 1) {
            // Il colore si sceglie con il doppio clic.
            return false;
        }
        // On existing rows the kind and description columns are editable. On the empty row only
        // the description columns are, since a new type starts from a description.
        return row < tipiDiArco.size() || col > 2;
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        if (!editabile || o == null || col == 0 || row > tipiDiArco.size()) {
            return;
        }
        if (row == tipiDiArco.size()) {
            String s = o.toString().trim();
            if (col > 2 && !s.isEmpty()) {
                // Text in a description column of the empty row creates a new type for that code
                // type, and a null result is reported as a duplicate description. refresh runs
                // even on blank text, reloading the list.
                if (interfacciaOrario.getDatiComuni().getTipiDiArco().nuovoTipoDiArco(tipiCodice.get(col - 3), s) == null) {
                    TrenoOptionPane.showMessageDialog(null, testi.getString("Generic.descrizioneDuplicata"), "", 3);
                }
            }
            refresh();
            return;
        }
        IDatiTipoDiArco dtda = tipiDiArco.get(row);
        if (col == 1) {
            if (o instanceof Color) {
                dtda.setColore((Color) o);
            }
        } else if (col == 2) {
            // The kind is matched by its toString text; text that matches no kind leaves the old
            // kind in place.
            for (DatiTipoDiArco.TipoDiArco t : DatiTipoDiArco.TipoDiArco.values()) {
                if (t.toString().equals(o.toString())) {
                    dtda.setTipo(t);
                }
            }
        } else {
            String s = o.toString().trim();
            // Blank text is passed as null, and a false result is reported as a duplicate
            // description.
            if (!dtda.setDescrizione(tipiCodice.get(col - 3), s.isEmpty() ? null : s)) {
                TrenoOptionPane.showMessageDialog(null, testi.getString("Generic.descrizioneDuplicata"), "", 3);
            }
        }
        fireTableRowsUpdated(row, row);
    }
}
