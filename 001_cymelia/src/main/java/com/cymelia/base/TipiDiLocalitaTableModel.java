/*
 * Table model that shows and edits the location types in the timetable interface's common data.
 * The description columns come first, so their count shifts the font and kind columns:
 * getColonnaFont gives the font column, and the kind column is the one after it. refresh copies
 * the lists from the interface. Edits are written to a location type object, or to the collection
 * for a new type, and then the table is notified. Editing depends on trenoBase.datiScenario being
 * editable, so that field must be set whenever the table is used.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tipi di localita': colonna 0 l'id, poi una colonna di descrizione per tipo codice, poi il
 * carattere con cui il tipo e' disegnato ("famiglia, STILE, dimensione", scelto con il doppio clic)
 * e il tipo (STA, JUN, HAL, OTH, scelto da una combo). L'ultima riga, vuota, serve ad aggiungere un
 * tipo scrivendone la descrizione. Si modifica solo negli scenari editabili.
 */
class TipiDiLocalitaTableModel extends AbstractTableModel {

    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    private List<IDatiTipoDiLocalita> tipiDiLocalita = new ArrayList<>();
    private List<IDatiTipoCodice> tipiCodice = new ArrayList<>();
    private AutoComboBoxCellEditor acbce;

    TipiDiLocalitaTableModel(TrenoBase trenoBase, InterfacciaOrario interfacciaOrario) {
        this.trenoBase = trenoBase;
        this.interfacciaOrario = interfacciaOrario;
        refresh();
    }

    /**
     * Rilegge tipi codice e tipi di localita'; se cambiano i tipi codice cambiano le colonne.
     */
    final void refresh() {
        // If the code types are unchanged, only a data change is fired. Otherwise the new list is
        // kept and a structure change rebuilds the columns, because their number depends on it.
        List<IDatiTipoCodice> tipiCodiceNew = new ArrayList<>(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipiDiLocalita = new ArrayList<>(interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati());
        if (tipiCodiceNew.equals(tipiCodice)) {
            fireTableDataChanged();
        } else {
            tipiCodice = tipiCodiceNew;
            fireTableStructureChanged();
        }
    }

    /**
     * Editor a combo della colonna del tipo.
     */
    void modelli(AutoComboBoxCellEditor acbce) {
        this.acbce = acbce;
    }

    IDatiTipoDiLocalita getTipoLocalitaDaRiga(int row) {
        if (row < 0 || row >= tipiDiLocalita.size()) {
            return null;
        }
        return tipiDiLocalita.get(row);
    }

    private int getColonnaFont() {
        // With two code types, the descriptions are columns 1 and 2, the font column is 3 and the
        // kind column is 4, for five columns in all.
        return tipiCodice.size() + 1;
    }

    @Override
    public int getRowCount() {
        return tipiDiLocalita.size() + 1;
    }

    @Override
    public int getColumnCount() {
        return tipiCodice.size() + 3;
    }

    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return "#";
        }
        if (col < getColonnaFont()) {
            return tipiCodice.get(col - 1).getDescrizione();
        }
        if (col == getColonnaFont()) {
            return trenoBase.testi.getString("TipiDiLocalita.font");
        }
        return trenoBase.testi.getString("TipiDiLocalita.tipo");
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Every read of a kind cell, empty row included, gives the combo editor the kind names for
        // that cell.
        if (col == getColonnaFont() + 1 && acbce != null) {
            List<String> tipi = new LinkedList<>();
            for (DatiTipoDiLocalita.TipoDiLocalita t : DatiTipoDiLocalita.TipoDiLocalita.values()) {
                tipi.add(t.toString());
            }
            acbce.setAutoComboBox(row, col, tipi);
        }
        IDatiTipoDiLocalita dtdl = getTipoLocalitaDaRiga(row);
        if (dtdl == null) {
            // The empty row shows blank text in every column.
            return "";
        }
        if (col == 0) {
            return dtdl.getID();
        }
        if (col < getColonnaFont()) {
            String s = dtdl.getDescrizione(tipiCodice.get(col - 1));
            return s == null ? "" : s;
        }
        if (col == getColonnaFont()) {
            return dtdl.getCarattere() == null ? "" : dtdl.getCarattere();
        }
        return dtdl.getTipo() == null ? "" : dtdl.getTipo().toString();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // The scenario's editable flag is read at each call, not stored in the model.
        if (col == 0 || !trenoBase.datiScenario.editabile) {
            return false;
        }
        // La riga vuota accetta solo la descrizione; il font si sceglie con il doppio clic.
        if (row >= tipiDiLocalita.size()) {
            return col < getColonnaFont();
        }
        return col != getColonnaFont();
    }

    @Override
    public void setValueAt(Object o, int row, int col) {
        // Null values, the id column and rows past the empty one are ignored.
        if (o == null || col == 0 || !trenoBase.datiScenario.editabile || row > tipiDiLocalita.size()) {
            return;
        }
        String s = o.toString().trim();
        if (row == tipiDiLocalita.size()) {
            if (col < getColonnaFont() && !s.isEmpty()) {
                // The new type gets its first description for this column's code type, and a null
                // result is reported as a duplicate. refresh follows even for blank text,
                // reloading the list.
                IDatiTipoDiLocalita nuovo = interfacciaOrario.getDatiComuni().getTipiDiLocalita().nuovoTipoDiLocalita(tipiCodice.get(col - 1), s);
                if (nuovo == null) {
                    TrenoOptionPane.showMessageDialog(null, trenoBase.testi.getString("Generic.descrizioneDuplicata"), "", 3);
                }
            }
            refresh();
            return;
        }
        IDatiTipoDiLocalita dtdl = tipiDiLocalita.get(row);
        if (col < getColonnaFont()) {
            // Una descrizione vuota la cancella per quel tipo codice.
            if (!dtdl.setDescrizione(tipiCodice.get(col - 1), s.isEmpty() ? null : s)) {
                TrenoOptionPane.showMessageDialog(null, trenoBase.testi.getString("Generic.descrizioneDuplicata"), "", 3);
            }
        } else if (col == getColonnaFont()) {
            // Blank text clears the font.
            dtdl.setCarattere(s.isEmpty() ? null : s);
        } else {
            // The kind is matched by its toString text; unknown text leaves the kind as it was.
            for (DatiTipoDiLocalita.TipoDiLocalita t : DatiTipoDiLocalita.TipoDiLocalita.values()) {
                if (t.toString().equals(s)) {
                    dtdl.setTipo(t);
                }
            }
        }
        // Only the edited row is redrawn, whereas a new type needs the full refresh above.
        fireTableRowsUpdated(row, row);
    }
}
