/*
 * Swing table model listing ranks. Each row is a rank from the shared common data; after an ID
 * column and a UUID column comes one column per code type, holding that rank's description in that
 * type. refresh reloads the rank list and notifies the table, while the code type list is fetched
 * once and kept. One extra empty row at the end lets a user type a description that creates a new
 * rank through the common data.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class RanghiTableModel extends AbstractTableModel {

    /**
     * Reassigned by every refresh; row indexes point straight into this list.
     */
    public List<IDatiRango> ranghiOrdinati;
    private List<IDatiTipoCodice> tipiCodiceOrdinati;
    private final InterfacciaOrario interfacciaOrario;
    private final ResourceBundle testi;

    public RanghiTableModel(InterfacciaOrario io, ResourceBundle testi) {
        interfacciaOrario = io;
        this.testi = testi;
        refresh();
    }

    final void refresh() {
        ranghiOrdinati = interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati();
        // Code types load only on the first refresh, so the set of columns stays the same for the
        // lifetime of this model.
        if (tipiCodiceOrdinati == null) {
            tipiCodiceOrdinati = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        }
        fireTableDataChanged();
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Only the extra trailing row reaches this branch, because getRowCount is one larger than
        // the list.
        if (row >= ranghiOrdinati.size()) {
            return "";
        }
        IDatiRango dr = ranghiOrdinati.get(row);
        if (col == 0) {
            return dr.getID();
        } else if (col == 1) {
            return dr.getUUID();
        } else {
            // Column 2 maps to the first code type, column 3 to the second, and so on.
            IDatiTipoCodice dtc = tipiCodiceOrdinati.get(col - 2);
            try {
                return dr.getDescrizione(dtc);
            } catch (NullPointerException ex) {
                return "";
            }
        }
    }

    /**
     * Indica il numero di colonne della tabella.
     *
     * @return numero di colonne
     */
    @Override
    public int getColumnCount() {
        return tipiCodiceOrdinati.size() + 2;
    }

    /**
     * Indica il numero di righe della tabella.
     *
     * @return numero di righe
     */
    @Override
    public int getRowCount() {
        return ranghiOrdinati.size() + 1;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col > 1;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return "#";
        } else if (column == 1) {
            return testi.getString("Generic.UUID");
        } else {
            IDatiTipoCodice dtc = tipiCodiceOrdinati.get(column - 2);
            if (dtc != null) {
                return dtc.getDescrizione();
            }
            return "";
        }
    }

    @Override
    public void setValueAt(Object o, int row, int column) {
        IDatiRango dr;
        // The trailing row, whose index equals the list size, passes this check and creates a new
        // rank; rows beyond it are ignored.
        if (row > ranghiOrdinati.size()) {
            return;
        }
        // isCellEditable allows only columns above 1, so column - 2 is a valid code type index for
        // edits that come from the table.
        IDatiTipoCodice tipoCodice = tipiCodiceOrdinati.get(column - 2);
        if (row == ranghiOrdinati.size()) {
            try {
                String s = o.toString().trim();
                // Blank or whitespace-only input in the trailing row creates nothing.
                if (!s.equals("")) {
                    interfacciaOrario.getDatiComuni().getRanghi().nuovoRango(tipoCodice, s);
                }
            } catch (NullPointerException ex) {
                System.err.println("Errore in aggiunta nuovo rango, non dovrebbe succedere mai");
            }
        } else {
            dr = ranghiOrdinati.get(row);
            try {
                String s = o.toString().trim();
                dr.setDescrizione(tipoCodice, s);
            } catch (NullPointerException ex) {
                System.err.println("Errore in modifica descrizione codice, non dovrebbe succedere mai");
            }
        }
    }
}
