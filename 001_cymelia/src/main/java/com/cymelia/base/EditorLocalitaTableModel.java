/*
 * Backs a two-column table with one row per code type from the shared data: column 0 shows the
 * code type's description, and column 1 shows the locality's name for that code type, which the
 * user can edit. The names live in mappaDescrizioni, which is null until setMappaDescrizioni is
 * called, so that call must come before the table is shown. getMappaDescrizioni returns that same
 * map, so the caller reads the edits directly from it.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class EditorLocalitaTableModel
        extends AbstractTableModel {

    private ResourceBundle testi;
    /**
     * Set once in the constructor; row i always stands for element i, so the row count follows its
     * size.
     */
    private List<IDatiTipoCodice> listTipiCodice;
    /**
     * One entry per code type; a null value means the locality has no name for that code type.
     */
    private Map<IDatiTipoCodice, String> mappaDescrizioni;

    public EditorLocalitaTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi) {
        this.testi = testi;
        listTipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
    }

    @Override
    public int getRowCount() {
        return listTipiCodice.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int col) {
        IDatiTipoCodice tc = listTipiCodice.get(row);
        if (col == 0) {
            return tc.getDescrizione();
        } else if (col == 1) {
            String s = mappaDescrizioni.get(tc);
            // Shows null and missing names as an empty cell.
            return s == null ? "" : s;
        } else {
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == 1;
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        // A null value leaves the map unchanged.
        if (o == null) {
            return;
        }
        String s = o.toString();
        if (col == 1) {
            IDatiTipoCodice tc = listTipiCodice.get(row);
            // The text is trimmed, and blank text is stored as null: "  Roma " is stored as
            // "Roma", while "   " is stored as null and then shown as an empty cell.
            mappaDescrizioni.put(tc, s.trim().isEmpty() ? null : s.trim());
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("Generic.tipoCodice");
            case 1:
                return testi.getString("EditorLocalita.nome");
            default:
                return "";
        }
    }

    /**
     * Replaces the map on each call, dropping any edits not yet read, and copies the locality's
     * current description for every code type.
     */
    public void setMappaDescrizioni(IDatiLocalita dl) {
        mappaDescrizioni = new HashMap<>();
        for (IDatiTipoCodice tc : listTipiCodice) {
            mappaDescrizioni.put(tc, dl.getDescrizione(tc));
        }
    }

    public Map<IDatiTipoCodice, String> getMappaDescrizioni() {
        return mappaDescrizioni;
    }

}
