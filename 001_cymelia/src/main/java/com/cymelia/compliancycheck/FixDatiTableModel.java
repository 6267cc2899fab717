/*
 * Backs a three-column Swing table that pairs each station name with a locality name chosen from
 * the timetable infrastructure for one code type, and marks rows where the two differ. The
 * constructor copies the stations and calls aggiornaSelezioni, which fills selezioni with one
 * automatic match per station and refreshes the table. The user may then overwrite column 1, and
 * trySet may overwrite a row from code. stazioni and selezioni are parallel lists indexed by row,
 * and getNomiConfermati reads them back as a station-to-selection map.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class FixDatiTableModel extends AbstractTableModel {
    /**
     * Row order is the iteration order of the Set given to the constructor, and nothing reorders
     * it afterwards.
     */
    private List<String> stazioni;
    /**
     * Once aggiornaSelezioni has run, this has the same length and row index as stazioni.
     */
    private List<String> selezioni;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * Code type used by the last matching run; trySet checks selections against the locality names
     * of this type.
     */
    private int idTipoCodice;

    public FixDatiTableModel(ResourceBundle testi, InterfacciaOrario interfacciaOrario, Set<String> stazioni, int tipoCodice) {
        this.testi = testi;
        io = interfacciaOrario;
        this.stazioni = new LinkedList<>(stazioni);
        selezioni = new LinkedList<>();
        idTipoCodice = tipoCodice;
        aggiornaSelezioni(tipoCodice);
    }

    /**
     * Aggiorna il tipo di codice visualizzato
     * @param tipoCodice nuovo tipo di codice
     */
    public void aggiornaSelezioni(int tipoCodice) {
        idTipoCodice = tipoCodice;
        final Map<String, Integer> nomiLocalita = io.getInfrastruttura().getMapNomiLocalita(tipoCodice);
        selezioni.clear();
        for (String s : stazioni) {
            int selectedIndexCount = 0;
            String selVal = "";
            int i = 0;
            List<String> nomiLocalitaList = new LinkedList<>();
            nomiLocalitaList.addAll(nomiLocalita.keySet());
            nomiLocalitaList.sort(String.CASE_INSENSITIVE_ORDER);
            // Strict greater-than keeps the first best name in case-insensitive order. If "Ab" and
            // "ab" both score 3, whichever sorts first wins. If every score is 0, selVal stays "".
            for (String nomeLocalita : nomiLocalitaList) {
                int currentCount = FixDati.countSameStartString(nomeLocalita, s);
                if (currentCount > selectedIndexCount) {
                    selectedIndexCount = currentCount;
                    selVal = nomeLocalita;
                }
                i++;
            }
            selezioni.add(selVal);
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return stazioni.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int col) {
        switch(col) {
            case 0: {
                return row < stazioni.size()?stazioni.get(row):"";
            }
            case 1: {
                return row < stazioni.size()?selezioni.get(row):"";
            }
            case 2: {
                // Gives "X" when the names differ after trimming and ignoring case. "Nord "
                // against "nord" gives "". An empty selection gives "X" unless the station name is
                // blank.
                return row < stazioni.size()?(!stazioni.get(row).trim().equalsIgnoreCase(selezioni.get(row).trim())?"X":""):"";
            }
            default: {
                return "";
            }
        }
    }

    @Override
    public void setValueAt(Object val, int row, int col) {
        if (row < stazioni.size() && col == 1) {
            // val must be non-null, since toString is called on it.
            selezioni.set(row, val.toString());
            return;
        }
    }

    @Override
    public String getColumnName(int col) {
        switch(col) {
            case 0: {
                return testi.getString("CompliancyCheck.Stazione");
            }
            case 1: {
                return testi.getString("CompliancyCheck.Corrispondenza");
            }
            case 2: {
                return testi.getString("CompliancyCheck.Diversi");
            }
            default: {
                return"";
            }
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == 1) 
            return true;
        return false;
    }

    /**
     * Restituisce tutti i nomi confermati
     * @return nomi confermati
     */
    Map<String, String> getNomiConfermati() {
        Map<String, String> nomiConfermati = new HashMap<>();
        // Bounding by both sizes prevents an index error if the two lists ever differ in length.
        for (int i = 0; i < Math.min(stazioni.size(), selezioni.size()); i++) {
            nomiConfermati.put(stazioni.get(i), selezioni.get(i));
        }
        return nomiConfermati;
    }

    /**
     * Imposta nome autoidentificato non trovato nella descrizione
     * @param nomeStazione nome stazione originario
     * @param nomeSelezione nome selezionato
     */
    void trySet(String nomeStazione, String nomeSelezione) {
        Set<String> setStazioni = io.getInfrastruttura().getMapNomiLocalita(idTipoCodice).keySet();
        // An unknown station, or a name outside the current code type's localities, leaves the row
        // unchanged, but the table is still refreshed.
        if (stazioni.contains(nomeStazione) && setStazioni.contains(nomeSelezione)) {
            int i = stazioni.indexOf(nomeStazione);
            selezioni.set(i, nomeSelezione);
        }
        fireTableDataChanged();
    }
    
}
