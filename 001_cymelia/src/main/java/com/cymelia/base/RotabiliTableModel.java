/*
 * Swing table model for rolling stock. It shows one row per item from the timetable engine, plus
 * an empty trailing row for creating a new one, with columns for ID, composition part and name.
 * refresh rebuilds a case-insensitive alphabetical list of composition parts keyed on their
 * description in the current code type. That list feeds both the drop-down editor attached through
 * modelli and the name-to-part lookups. Edits call the engine's rolling stock methods instead of
 * being stored in the model.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

class RotabiliTableModel extends AbstractTableModel {

    private List<IDatiParteComposizione> listaPartiComposizioni;
    private List<IDatiRotabile> listaRotabili;
    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    private IDatiTipoCodice tipoCodice;

    RotabiliTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
        this.testi = testi;
        interfacciaOrario = io;
        this.tipoCodice = tipoCodice;
        refresh();
    }

    public final void refresh() {
        HashMap<String, IDatiParteComposizione> mapParti = new HashMap<>();
        // Ordina le parti di composizione per descrizione.
        for (IDatiParteComposizione dpc : interfacciaOrario.getDatiComuni().getPartiComposizione().getPartiComposizioneOrdinate()) {
            // Descriptions are the keys, so parts that share a description collapse into whichever
            // one is put last.
            mapParti.put(dpc.getDescrizione(tipoCodice), dpc);
        }
        List<String> sortedStrings = new ArrayList<>(mapParti.keySet());
        // Example: "beta", "Alfa", "gamma" sort as Alfa, beta, gamma.
        Collections.sort(sortedStrings, String.CASE_INSENSITIVE_ORDER);
        listaPartiComposizioni = new ArrayList<>();
        for (String name : sortedStrings) {
            listaPartiComposizioni.add(mapParti.get(name));
        }
        listaRotabili = interfacciaOrario.getRotabili().getRotabiliOrdinati();
    }

    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        // Does not call refresh, so the part order stays keyed on the previous code type until the
        // next refresh, while lookups and displayed names use the new one.
        this.tipoCodice = tipoCodice;
    }

    /**
     * Indica il numero di righe della tabella.
     *
     * @return numero di righe
     */
    @Override
    public int getRowCount() {
        return listaRotabili.size() + 1;
    }

    /**
     * Indica il numero di colonne della tabella.
     *
     * @return numero di colonne
     */
    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (row > listaRotabili.size()) {
            return "";
        }
        // The row equal to the list size is the creation row; it has no item and shows null for ID
        // and name.
        IDatiRotabile dr = row == listaRotabili.size() ? null : listaRotabili.get(row);
        if (col == 0) {
            return dr == null ? null : dr.getID();
        }
        if (col == 1) {
            // The option list is rebuilt and handed to the editor for this cell on each read, so
            // acbce must be set through modelli before column 1 is rendered.
            LinkedList<String> l = new LinkedList<>();
            for (IDatiParteComposizione dpc : listaPartiComposizioni) {
                l.add(dpc.getDescrizione(tipoCodice));
            }
            acbce.setAutoComboBox(row, col, l);
            if (dr == null || dr.getParteComposizione() == null) {
                return "";
            }
            return dr.getParteComposizione().getDescrizione(tipoCodice);
        } else if (col == 2) {
            return dr == null ? null : dr.getDescrizione();
        } else {
            return "error";
        }
    }

    private AutoComboBoxCellEditor acbce;

    /**
     * Imposta l'editor a tendina con i nomi delle parti di composizione.
     *
     * @param acbce editor della colonna delle parti di composizione
     */
    void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Together these checks make column 0 read-only and columns 1 and 2 editable on every row,
        // the creation row included.
        if (row >= listaRotabili.size() && col < 1) {
            return false;
        }
        if (col > 0) {
            return true;
        }
        return false;
    }

    /**
     * Setta il valore di una cella.
     *
     * @param o valore da rendere effettivo
     * @param row numero di riga
     * @param col numero di colonna
     */
    @Override
    public void setValueAt(Object o, int row, int col) {
        // Null or empty input is dropped before trimming, so a value made only of spaces gets
        // through.
        if (col < 1 || col > 2 || o == null || o.toString().isEmpty()) {
            return;
        }
        if (row >= listaRotabili.size()) {
            switch (col) {
                case 1:
                    // Text that matches no part description exactly is ignored.
                    IDatiParteComposizione idpc = getComposizioneDaNome(o.toString().trim());
                    if (idpc != null) {
                        // A new item created from the part column takes the part's description as
                        // its name.
                        interfacciaOrario.getRotabili().nuovoRotabile(idpc.getDescrizione(tipoCodice), idpc);
                    }
                    break;
                case 2:
                    interfacciaOrario.getRotabili().nuovoRotabile(o.toString().trim());
                    break;
            }
            return;
        }
        IDatiRotabile dr = listaRotabili.get(row);
        String s = o.toString().trim();
        if (col == 1) {
            IDatiParteComposizione idpc = getComposizioneDaNome(o.toString().trim());
            if (idpc != null) {
                interfacciaOrario.getRotabili().setParteComposizioneRotabile(dr, idpc);
            }
            return;
        }
        if (col == 2) {
            // Example: typing "  " passes the first check, trims to "" here and deletes the item.
            if (s.isEmpty()) {
                interfacciaOrario.getRotabili().eliminaRotabile(dr);
            } else {
                interfacciaOrario.getRotabili().setDescrizioneRotabile(dr, s);
            }
        }
    }

    private IDatiParteComposizione getComposizioneDaNome(String s) {
        for (IDatiParteComposizione dpc : listaPartiComposizioni) {
            if (s.equals(dpc.getDescrizione(tipoCodice))) {
                return dpc;
            }
        }
        return null;
    }

    /**
     * Restituisce il nome di una data colonna della tabella.
     *
     * @param col numero di colonna
     * @return nome da dare alla colonna
     */
    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "#";
            case 1:
                return testi.getString("Rotabili.parteComposizione");
            case 2:
                return testi.getString("Rotabili.nomeRotabile");
            default:
                return "error";
        }

    }

    IDatiRotabile getRotabile(int row) {
        // Also returns null for the trailing creation row.
        if ((row >= 0) && (row < listaRotabili.size())) {
            return listaRotabili.get(row);
        } else {
            return null;
        }
    }

    /**
     * Controlla la validità dei dati della tabella.
     *
     * @return "true" se almeno un rotabile è senza descrizione o parte di composizione, "false" altrimenti
     */
    public boolean checkDati() {
        // Stops at the first item that lacks a name or a part.
        for (IDatiRotabile dr : listaRotabili) {
            if ((dr.getDescrizione() == null) || (dr.getParteComposizione() == null)) {
                return true;
            }
        }
        return false;
    }
}
