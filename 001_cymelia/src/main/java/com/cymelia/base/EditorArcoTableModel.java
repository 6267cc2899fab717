/*
 * Backs a two-column table with one row per code type from the shared data: column 0 shows the
 * code type's own description, and column 1 shows the arc's name for that code type, which the
 * user can edit. The names live in mappaDescrizioni, which is null until setMappaDescrizioni is
 * called, so that call must come before the table asks for any value. Edits go straight into that
 * map, and getMappaDescrizioni returns the same map so the caller can read the edited names back.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class EditorArcoTableModel
        extends AbstractTableModel {

    private final ResourceBundle testi;
    /**
     * Fixed at construction: the row count and row order follow this list, and row i always stands
     * for element i.
     */
    private final List<IDatiTipoCodice> listTipiCodice;
    /**
     * Keyed by code type; a value may be null when the arc has no name for that code type.
     */
    private Map<IDatiTipoCodice, String> mappaDescrizioni;

    public EditorArcoTableModel(InterfacciaOrario interfacciaOrario, ResourceBundle testi) {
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
            // A null or missing name is shown as an empty cell rather than the text "null".
            String s = mappaDescrizioni.get(tc);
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
        // A null value is ignored; any other value is stored as its toString text, untrimmed, so a
        // blank edit stays a blank string in the map.
        if (o == null) {
            return;
        }
        String s = o.toString();
        if (col == 1) {
            IDatiTipoCodice tc = listTipiCodice.get(row);
            mappaDescrizioni.put(tc, s);
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("Generic.tipoCodice");
            case 1:
                return testi.getString("EditorArco.nome");
            default:
                return "";
        }
    }

    /**
     * Builds a new map on each call, so edits made to the previous map are dropped. It puts one
     * entry per code type, copying the arc's current description for each one.
     */
    public void setMappaDescrizioni(IDatiArco da) {
        mappaDescrizioni = new HashMap<>();
        for (IDatiTipoCodice tc : listTipiCodice) {
            mappaDescrizioni.put(tc, da.getDescrizione(tc));
        }
    }

    public Map<IDatiTipoCodice, String> getMappaDescrizioni() {
        return mappaDescrizioni;
    }

}
