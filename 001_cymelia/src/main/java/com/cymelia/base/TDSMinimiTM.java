/*
 * Table model for minimum dwell times, with one row per pair of visible train category and station
 * load factor. Each of the three setters replaces the code type or a filter and then calls
 * aggiornaRighe. That method rebuilds two parallel lists so that row i is the pair at index i of
 * both. Columns 2 to 5 are looked up on every read by scanning the timetable interface's
 * dwell-time records for the matching pair. An edit builds a new record from the old one and
 * passes it to aggiungiTDSMinimo.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiTDSMinimo;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Tempi di sosta minimi: una riga per ogni coppia categoria di treno / station load factor tra
 * quelle visualizzate dai filtri. Colonne: 0 categoria, 1 station load factor, 2 TDS minimo in ora
 * di punta, 3 TDS minimo fuori punta, 4 TDS pianificato, 5 delta TDS del giro; i tempi sono in
 * secondi. La colonna 2 e' obbligatoria: svuotarla elimina il dato della coppia, scriverla su una
 * coppia senza dato lo crea.
 */
class TDSMinimiTM extends AbstractTableModel {

    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Chooses which description names each category; while it is null the table has no rows.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Filters checked with contains against the full lists in aggiornaRighe.
     */
    private final Set<IDatiCategoriaTreno> categorieVisualizzate = new HashSet<>();
    private final Set<IDatiStationLoadFactor> stationLoadFactorVisualizzati = new HashSet<>();
    /**
     * Parallel lists with one entry per row; they are cleared and filled together, so their sizes
     * stay equal.
     */
    private final List<IDatiCategoriaTreno> righeCategoria = new ArrayList<>();
    private final List<IDatiStationLoadFactor> righeStationLoadFactor = new ArrayList<>();

    TDSMinimiTM(ResourceBundle testi, InterfacciaOrario interfacciaOrario) {
        this.testi = testi;
        this.interfacciaOrario = interfacciaOrario;
    }

    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        aggiornaRighe();
    }

    void setCategorieVisualizzate(Collection<IDatiCategoriaTreno> categorie) {
        categorieVisualizzate.clear();
        // The previous filter is replaced, not merged.
        categorieVisualizzate.addAll(categorie);
        aggiornaRighe();
    }

    void setStationLoadFactorVisualizzati(Collection<IDatiStationLoadFactor> slf) {
        stationLoadFactorVisualizzati.clear();
        stationLoadFactorVisualizzati.addAll(slf);
        aggiornaRighe();
    }

    HashSet<Integer> getIDCategorieVisualizzate() {
        // Returns a fresh set of ids, so the caller can keep or change it without touching the
        // filter.
        HashSet<Integer> ret = new HashSet<>();
        for (IDatiCategoriaTreno dct : categorieVisualizzate) {
            ret.add(dct.getID());
        }
        return ret;
    }

    HashSet<Integer> getIDStationLoadFactorVisualizzati() {
        HashSet<Integer> ret = new HashSet<>();
        for (IDatiStationLoadFactor dslf : stationLoadFactorVisualizzati) {
            ret.add(dslf.getID());
        }
        return ret;
    }

    /**
     * Ricostruisce le righe: categorie ordinate per descrizione nel tipo codice, poi station load
     * factor ordinati per descrizione. Le categorie senza descrizione nel tipo codice non compaiono.
     */
    private void aggiornaRighe() {
        righeCategoria.clear();
        righeStationLoadFactor.clear();
        if (tipoCodice != null) {
            List<IDatiCategoriaTreno> categorie = new ArrayList<>();
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                // Only categories that are in the filter and have a description for the current
                // code type become rows.
                if (categorieVisualizzate.contains(dct) && dct.getDescrizione(tipoCodice) != null) {
                    categorie.add(dct);
                }
            }
            // Re-sorted by that description, ignoring case, whatever order getCategorieOrdinate
            // used.
            categorie.sort(Comparator.comparing(dct -> dct.getDescrizione(tipoCodice), String.CASE_INSENSITIVE_ORDER));
            List<IDatiStationLoadFactor> slfs = new ArrayList<>();
            for (IDatiStationLoadFactor dslf : interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor()) {
                // Station load factors without a description are skipped as well.
                if (stationLoadFactorVisualizzati.contains(dslf) && dslf.getDescrizione() != null) {
                    slfs.add(dslf);
                }
            }
            slfs.sort(Comparator.comparing(IDatiStationLoadFactor::getDescrizione, String.CASE_INSENSITIVE_ORDER));
            // Rows run category by category. With categories A and B and load factors x, y and z
            // there are 6 rows, and row 4 is (B, y).
            for (IDatiCategoriaTreno dct : categorie) {
                for (IDatiStationLoadFactor dslf : slfs) {
                    righeCategoria.add(dct);
                    righeStationLoadFactor.add(dslf);
                }
            }
        }
        // Fired even when no code type is set, so the table empties.
        fireTableDataChanged();
    }

    private DatiTDSMinimo getDato(int row) {
        // Linear scan over all records on each call. It returns null when the pair has no record
        // yet, and that row then shows empty time cells.
        for (DatiTDSMinimo dtds : interfacciaOrario.getPerditempi().getDatiTDSMinimi()) {
            if (Objects.equals(dtds.getCategoriaTreno(), righeCategoria.get(row))
                    && Objects.equals(dtds.getStationLoadFactor(), righeStationLoadFactor.get(row))) {
                return dtds;
            }
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return righeCategoria.size();
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Integer for the four time columns gives the table a numeric editor and renderer.
        return col < 2 ? String.class : Integer.class;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return testi.getString("TDSMinimi.classificaTreno");
            case 1:
                return testi.getString("TDSMinimi.stationLoadFactor");
            case 2:
                return testi.getString("TDSMinimi.tdsMinimoPunta");
            case 3:
                return testi.getString("TDSMinimi.tdsMinimoMorbida");
            case 4:
                return testi.getString("TDSMinimi.tdsPianificato");
            default:
                return testi.getString("TDSMinimi.deltaTDSGiro");
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (col == 0) {
            return righeCategoria.get(row).getDescrizione(tipoCodice);
        }
        if (col == 1) {
            return righeStationLoadFactor.get(row).getDescrizione();
        }
        DatiTDSMinimo dtds = getDato(row);
        if (dtds == null) {
            return null;
        }
        switch (col) {
            case 2:
                return dtds.tdsMinimoPunta;
            case 3:
                return dtds.tdsMinimoMorbida;
            case 4:
                return dtds.tdsPianificato;
            default:
                return dtds.deltaTDSGiro;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // The name columns, and every column of a read-only timetable, cannot be edited.
        if (col < 2 || !interfacciaOrario.isEditabile()) {
            return false;
        }
        // Gli altri tempi si possono scrivere solo dopo il TDS minimo in ora di punta.
        return col == 2 || getDato(row) != null;
    }

    /**
     * Accetta un Integer o un testo con un numero intero di secondi; un testo vuoto cancella il
     * valore. Testi non numerici sono ignorati.
     */
    @Override
    public void setValueAt(Object o, int row, int col) {
        // Editability is checked again, so a direct call cannot write to a blocked cell; a null
        // value is ignored.
        if (!isCellEditable(row, col) || o == null) {
            return;
        }
        Integer valore;
        // Example: " 45 " becomes 45 seconds and "" clears the value, while "4.5" or "abc" leave
        // the record unchanged.
        String s = o.toString().trim();
        if (s.isEmpty()) {
            valore = null;
        } else {
            try {
                valore = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                return;
            }
        }
        DatiTDSMinimo vecchio = getDato(row);
        // Clearing the peak time deletes the whole record, including the other three times.
        if (col == 2 && valore == null) {
            if (vecchio != null) {
                interfacciaOrario.getPerditempi().eliminaTDSminimo(vecchio);
            }
            fireTableRowsUpdated(row, row);
            return;
        }
        // A new record is built instead of changing the stored one. The existing values are copied
        // first, so only the edited column changes.
        DatiTDSMinimo nuovo = new DatiTDSMinimo();
        nuovo.setCategoriaTreno(righeCategoria.get(row));
        nuovo.setStationLoadFactor(righeStationLoadFactor.get(row));
        if (vecchio != null) {
            nuovo.tdsMinimoPunta = vecchio.tdsMinimoPunta;
            nuovo.tdsMinimoMorbida = vecchio.tdsMinimoMorbida;
            nuovo.tdsPianificato = vecchio.tdsPianificato;
            nuovo.deltaTDSGiro = vecchio.deltaTDSGiro;
        }
        switch (col) {
            case 2:
                nuovo.tdsMinimoPunta = valore;
                break;
            case 3:
                nuovo.tdsMinimoMorbida = valore;
                break;
            case 4:
                nuovo.tdsPianificato = valore;
                break;
            default:
                // An empty delta is written as 0 instead of being cleared.
                nuovo.deltaTDSGiro = valore == null ? 0 : valore;
                break;
        }
        // The record is handed to the timetable interface, and only this row repaints.
        interfacciaOrario.getPerditempi().aggiungiTDSMinimo(nuovo);
        fireTableRowsUpdated(row, row);
    }
}
