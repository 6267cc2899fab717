/*
 * Table model for the ordered parts of one train: each row shows the part's position number and
 * its description under a fixed code type, and a trailing row is used for appending. setValues
 * loads a copy of the train's parts and the list of all parts, and builds the sorted list of names
 * that getValueAt gives the combo editor for column 1. Editing column 1 looks the typed name up
 * among all parts: a match replaces or appends the part, and no match removes the part in that
 * row. modelli must be called before rows are drawn, and setValues before any edit, because
 * setValueAt walks listaPartiComposizione.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Model per la tabella dei pezzi di un treno
 */
class PezziTrenoTableModel extends AbstractTableModel {

    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    /**
     * Parts of the train in order, edited in place by setValueAt.
     */
    List<IDatiParteComposizione> pezziTreno;
    private List<IDatiParteComposizione> listaPartiComposizione;
    /**
     * Combo box choices: the placeholder "-" plus each part's description under tipoCodice.
     */
    private LinkedList<String> listaNomiPezzi;
    private AutoComboBoxCellEditor acbce;

    PezziTrenoTableModel(ResourceBundle testi, IDatiTipoCodice dtc) {
        this.testi = testi;
        this.tipoCodice = dtc;
        pezziTreno = new LinkedList<>();
        listaNomiPezzi = new LinkedList<>();
    }

    void setValues(List<IDatiParteComposizione> pezziTreno, List<IDatiParteComposizione> listaPartiComposizione) {
        // Copies the list, so edits made in the table leave the caller's list unchanged.
        this.pezziTreno = new LinkedList<>(pezziTreno);
        this.listaPartiComposizione = listaPartiComposizione;
        listaNomiPezzi.clear();
        // "-" is the placeholder the blank row shows; after the sort it sits wherever string order
        // puts it among the names.
        listaNomiPezzi.add("-");
        for (IDatiParteComposizione dpc : listaPartiComposizione) {
            listaNomiPezzi.add(dpc.getDescrizione(tipoCodice));
        }
        Collections.sort(listaNomiPezzi);
        // Aggiorna tabella
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        // One extra row so a part can be appended.
        return pezziTreno.size() + 1;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The blank row shows "-" in the combo column and no position number.
        if (row >= pezziTreno.size()) {
            if (col == 1) // La colonna con le comboboxes
            {
                acbce.setAutoComboBox(row, col, listaNomiPezzi);
                return "-";
            }
            return "";
        }
        if (col == 0) {
            // Position numbers start at 1, so row 0 shows 1.
            return row + 1;
        }
        if (col == 1) { // La colonna con le comboboxes
            acbce.setAutoComboBox(row, col, listaNomiPezzi);
            return pezziTreno.get(row).getDescrizione(tipoCodice);
        }
        return "error";
    }

    void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return testi.getString("Composizioni.numeroParte");
            case 1:
                return testi.getString("Composizioni.parte");
            default:
                return "error";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the part column is editable, on every row, and no read-only flag is checked.
        return col == 1;
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        if (o == null) {
            return;
        }
        if (col == 1) {
            String s = o.toString().trim();
            // Ricerca il pezzo con il nome immesso nella combobox
            IDatiParteComposizione parteComposizione = null;
            // The loop does not stop at the first match, so if two parts share a description the
            // last one in the list is used.
            for (IDatiParteComposizione dpc : listaPartiComposizione) {
                if (s.equals(dpc.getDescrizione(tipoCodice))) {
                    parteComposizione = dpc;
                }
            }
            // Aggiorna la tabella
            if (parteComposizione == null) {
                // La descrizione non e' stata riconosciuta: la colonna viene resa vuota
                if (row < pezziTreno.size()) {
                    // A name that matches no part, such as "-" when no part is described that way,
                    // deletes the part in this row and moves the rows below it up; on the blank
                    // row nothing changes.
                    pezziTreno.remove(row);
                }
            } else // La descrizione e' stata trovata: aggiorna la cella
            if (row < pezziTreno.size()) {
                // A match on an existing row replaces that part.
                pezziTreno.set(row, parteComposizione);
            } else {
                // A match on the blank row appends the part, and a new blank row appears after it.
                pezziTreno.add(parteComposizione);
            }
            // Fired even when nothing changed, because row count and contents may both have moved.
            fireTableDataChanged();

        }
    }
}
