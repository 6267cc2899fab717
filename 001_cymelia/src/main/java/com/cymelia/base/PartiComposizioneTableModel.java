/*
 * Swing table model that lists the composition parts held by the timetable interface, with a
 * column for the ID, one column per code type showing the part's description under that type, and
 * a final column for the vehicle category. refresh reloads and sorts the parts and tells
 * listeners; it runs from the constructor and again after a new part is added. A trailing blank
 * row lets the user create a part by typing a description into a code-type column. The combo box
 * editor must be handed over through modelli before the category column is drawn, because
 * getValueAt passes it the category choices for each row.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Stora i dati per la tabella delle parti di composizione.
 *
 */
class PartiComposizioneTableModel extends AbstractTableModel {

    private InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * When false, isCellEditable and setValueAt both refuse every edit.
     */
    private boolean editabile;
    /**
     * Editor that receives the category choices from getValueAt; it stays null until modelli is
     * called.
     */
    private AutoComboBoxCellEditor acbce;
    /**
     * Lista dei tipo codice, su cui sono state basate le colonne
     *
     */
    private List<IDatiTipoCodice> listaDatiTipoCodice;
    /**
     * Lista delle parti composizione da visualizzare in tabella
     *
     */
    protected List<IDatiParteComposizione> listPartiComposizioneVisualizzate;
    /**
     * Set delle parti composizione rimosse
     *
     */
    protected HashSet<Integer> rimossi;

    public PartiComposizioneTableModel(InterfacciaOrario io, ResourceBundle testi, boolean editabile) {
        interfacciaOrario = io;
        this.testi = testi;
        this.editabile = editabile;
        // The code types are read once here, so the number and order of columns stay fixed for the
        // life of the model.
        listaDatiTipoCodice = io.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        rimossi = new HashSet<>();
        // Runs last because it reads interfacciaOrario, which must already be set.
        refresh();
    }

    /**
     * Aggiorna il set di parti composizione da visualizzare
     *
     */
    protected final void refresh() {
        // Estrai la lista delle parti ordinate
        listPartiComposizioneVisualizzate = interfacciaOrario.getDatiComuni().getPartiComposizione()
                .getPartiComposizioneOrdinate();
        // Sorts the returned list itself, by the parts' natural ordering, so row indexes follow
        // that order.
        Collections.sort(listPartiComposizioneVisualizzate);
        // Avvisa che la tabella e' cambiata
        fireTableDataChanged();
    }

    protected void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // A row index equal to the list size is the blank row for new parts, and it shows empty
        // text in every column.
        if (row == listPartiComposizioneVisualizzate.size()) {
            return "";
        }
        IDatiParteComposizione dpc = listPartiComposizioneVisualizzate.get(row);
        if (col == 0) {
            return dpc.getID();
        }
        // Columns 1 to n map to code type col-1; with 3 code types, column 2 shows the description
        // under the second type.
        if ((col > 0) && (col <= listaDatiTipoCodice.size())) {
            IDatiTipoCodice tc = listaDatiTipoCodice.get(col - 1);
            return dpc.getDescrizione(tc);
        }
        // The last column rebuilds the category choices on every call and registers them for this
        // cell, with the empty string first so the category can be cleared.
        if (col == 1 + listaDatiTipoCodice.size()) {
            // Genera una lista di stringhe che comprende le categorie veicoli supportate
            // La prima opzione e' la stringa vuota
            LinkedList<String> l = new LinkedList<>();
            l.add("");
            l.add(IDatiParteComposizione.VehicleCategory.coach.name());
            l.add(IDatiParteComposizione.VehicleCategory.motorCoach.name());
            l.add(IDatiParteComposizione.VehicleCategory.controlCabCoach.name());
            l.add(IDatiParteComposizione.VehicleCategory.motorVehicles.name());
            l.add(IDatiParteComposizione.VehicleCategory.freightWagon.name());
            acbce.setAutoComboBox(row, col, l);
            if (dpc.getVehicleCategory() == null) {
                return "";
            }
            // Returns the enum constant itself rather than its name.
            return dpc.getVehicleCategory();
        }
        // Any column past the category column reads as "error".
        return "error";
    }

    /**
     * One ID column, one column per code type and one category column: 3 code types give 5
     * columns.
     */
    @Override
    public int getColumnCount() {
        // Una colonna per l'ID, ulteriori colonne in base ai tipi di codice,
        // ed una per la categoria di veicolo
        return 2 + listaDatiTipoCodice.size();
    }

    @Override
    public int getRowCount() {
        // One row more than there are parts, for the blank row.
        return listPartiComposizioneVisualizzate.size() + 1;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (!editabile) {
            return false;
        }
        // Every column except the ID is editable, on every row including the blank one.
        if (col > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return "#";
        }
        if ((column > 0) && (column <= listaDatiTipoCodice.size())) {
            IDatiTipoCodice tc = listaDatiTipoCodice.get(column - 1);
            return tc.getDescrizione();
        }
        if (column == 1 + listaDatiTipoCodice.size()) {
            return testi.getString("PartiComposizione.categoriaVeicolo");
        }
        return "error";
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        if (!editabile) {
            return;
        }
        // Indexes past the blank row are ignored.
        if (row > listPartiComposizioneVisualizzate.size()) {
            return;
        }
        // On the blank row only non-empty text in a code-type column creates a part, so a category
        // chosen there is dropped. A NullPointerException, for example from a null value, is
        // printed on standard error and the row stays blank.
        if (row == listPartiComposizioneVisualizzate.size()) {
            // Aggiungi una nuova parte composizione
            try {
                String s = o.toString().trim();
                if (!s.equals("") && (col > 0) && (col <= listaDatiTipoCodice.size())) {
                    IDatiTipoCodice tc = listaDatiTipoCodice.get(col - 1);
                    interfacciaOrario.getDatiComuni().getPartiComposizione().nuovaParteComposizione(tc, s);
                    // Reloads so the new part takes its sorted place and the blank row moves down.
                    refresh();
                }
            } catch (NullPointerException ex) {
                System.err.println("Errore in aggiunta nuova parte composizione");
            }
        } else // Modifica una parte composizione esistente
        {
            IDatiParteComposizione dpc = listPartiComposizioneVisualizzate.get(row);
            if ((col > 0) && (col <= listaDatiTipoCodice.size())) {
                // Modifica della descrizione
                IDatiTipoCodice tc = listaDatiTipoCodice.get(col - 1);
                // Writes the description on the part object directly and does not refresh, so the
                // row keeps its position until the next refresh.
                dpc.setDescrizione(tc, o.toString().trim());
            }
            if (col == 1 + listaDatiTipoCodice.size()) {
                // Modifica della categoria
                if (o.toString().trim().isEmpty()) {
                    // Empty text clears the category by passing null.
                    interfacciaOrario.getDatiComuni().getPartiComposizione().setVehicleCategory(dpc, null);
                } else {
                    // Enum.valueOf needs the exact constant name and throws
                    // IllegalArgumentException for any other text.
                    IDatiParteComposizione.VehicleCategory vc = IDatiParteComposizione.VehicleCategory
                            .valueOf(o.toString().trim());
                    interfacciaOrario.getDatiComuni().getPartiComposizione().setVehicleCategory(dpc, vc);
                }
            }
        }
    }

}
