/*
 * Table model that shows and stages edits to a scenario's national holidays in two columns: name,
 * and date as dd/MM/yyyy worked out from a day number counted from the scenario start. Changes are
 * not applied at once. The base entries are copied and sorted into listaFestivitaNazionali, added
 * rows go to nuovi, and removals and changes are recorded as index sets rather than by removing
 * elements. A visible row is found by walking the base entries and then the new ones, skipping
 * removed indices. The getDati methods expose the staged changes, and setEditsSaved folds the
 * visible rows back into the base list.
 */
package com.cymelia.base.periodicita;

import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiScenario;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class FesteTableModel extends AbstractTableModel {
    
    private final FestivitaNazionali parent;
    private final SimpleDateFormat sdf;
    private final ResourceBundle testi;
    /**
     * Filled with entries built by DatiFestivitaNazionali's copy constructor, then sorted by their
     * natural ordering.
     */
    private final LinkedList<DatiFestivitaNazionali> listaFestivitaNazionali;
    private final List<DatiFestivitaNazionali> nuovi;
    /**
     * Positions into listaFestivitaNazionali (removed, changed) and into nuovi (removed). No
     * element is removed before setEditsSaved, so these positions stay stable.
     */
    private final Set<Integer> indiciEliminati, indiciNuoviEliminati, indiciModificati;
    
    private final Date dataInizioScenario;
    private final DatiScenario ds;
    
    public FesteTableModel(FestivitaNazionali parent, ResourceBundle testi,
            Collection<DatiFestivitaNazionali> ldfn, DatiScenario ds) {
        this.parent = parent;
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        this.testi = testi;
        dataInizioScenario = ds.dataInizio;
        this.ds = ds;
        nuovi = new ArrayList<>();
        indiciEliminati = new HashSet<>();
        indiciNuoviEliminati = new HashSet<>();
        indiciModificati = new HashSet<>();
        
        listaFestivitaNazionali = new LinkedList<>();
        for (DatiFestivitaNazionali dfn:ldfn) {
            listaFestivitaNazionali.add(new DatiFestivitaNazionali(dfn));
        }
        Collections.sort(listaFestivitaNazionali);
    }
    
    @Override
    public Object getValueAt(int row, int col) {
        // Rows outside the visible range show as empty strings instead of failing.
        if (row>=getNDisplayed() || row < 0) return "";
        
        DatiFestivitaNazionali dfn = getDatoDaRiga(row);
        if (dfn==null) return "";
        
        switch (col) {
            case 0: return dfn.descrizione;
            // Column 1 turns the stored day number into a calendar date relative to the scenario
            // start before formatting it.
            case 1: return sdf.format(CalcoliDate.dataDaGiornata(dataInizioScenario, dfn.data));
        }
        return "";
    }

    /**
     * nRiga counts visible entries, and a match can only happen just after a non-removed entry.
     * For example, with three base entries where index 1 is removed and one new entry: row 0 is
     * base 0, row 1 is base 2, and row 2 is new 0.
     */
    private DatiFestivitaNazionali getDatoDaRiga(int row) {
        DatiFestivitaNazionali dfn = null;
        int nRiga = -1;
        for (int i=0;i<listaFestivitaNazionali.size();i++) {
            if (!indiciEliminati.contains(i)) nRiga++;
            if (row==nRiga) return listaFestivitaNazionali.get(i);
        }
        if (dfn==null) {
            for (int i=0;i<nuovi.size();i++) {
                if (!indiciNuoviEliminati.contains(i)) nRiga++;
                if (row==nRiga) return nuovi.get(i);
            }
        }
        return null;
    }
    
    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return getNDisplayed();
    }
    
    /**
     * Total entries minus removed ones, which is the number of visible rows.
     */
    private int getNDisplayed() {
        return listaFestivitaNazionali.size() + nuovi.size()
                - indiciEliminati.size() - indiciNuoviEliminati.size();
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        // Every cell is editable exactly when the scenario is editable.
        if (!ds.editabile) return false;
        return true;
    }
    
    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0: return testi.getString("FestivitaNazionali.nome");
            case 1: return testi.getString("FestivitaNazionali.data");
        }
        return "";
    }

    /**
     * The new entry is added after all base entries and is not sorted by date.
     */
    void addNew(String desc, int giornata) {
        DatiFestivitaNazionali dfn = new DatiFestivitaNazionali();
        dfn.data = CalcoliDate.differenzaDate(dataInizioScenario, ds.dataInizio);
        dfn.descrizione = desc;
        dfn.data=giornata;
        nuovi.add(dfn);
        parent.aggiornaBottoneSalva();
        fireTableDataChanged();
    }
    
    @Override
    public void setValueAt(Object o, int row, int column) {
        if (!ds.editabile) return;
        if (row > getNDisplayed()) return;
        
        DatiFestivitaNazionali dfn = getDatoDaRiga(row);
        if (column==1) {
            try {
                // The text is parsed as dd/MM/yyyy and turned into a day number, and anything
                // outside [0, durata) is rejected. With durata 365, the day before the start gives
                // -1 and is ignored. Text that fails to parse changes nothing.
                int data = CalcoliDate.differenzaDate(dataInizioScenario, sdf.parse(o.toString()));
                if (data<0||data>=ds.durata) return;
                // This is called before the assignment so that the search inside matches the
                // entry's old descrizione and data.
                setModificaDato(row, dfn);
                dfn.data = data;
            } catch (ParseException e) {}
        } else { // descrizione
            // Clearing the name removes the row. It uses the same visible-row walk as
            // getDatoDaRiga, over base entries and then new entries.
            if (o.toString().trim().isEmpty()) {
                // descrizione vuota: la riga viene eliminata
                boolean eliminato = false;
                int nRiga = -1;
                for (int i=0;i<listaFestivitaNazionali.size();i++) {
                    if (!indiciEliminati.contains(i)) nRiga++;
                    if (row==nRiga) {
                        indiciEliminati.add(i);
                        eliminato = true;
                        break;
                    }
                }
                if (!eliminato) {
                    for (int i=0;i<nuovi.size();i++) {
                        if (!indiciNuoviEliminati.contains(i)) nRiga++;
                        if (row==nRiga) {
                            indiciNuoviEliminati.add(i);
                            break;
                        }
                    }
                }
            } else {
                setModificaDato(row, dfn);
                dfn.descrizione = o.toString();
            }
        }
        // This runs on every path that gets past the early returns, including rejected or
        // unparseable dates.
        fireTableStructureChanged();
        parent.aggiornaBottoneSalva();
    }
    
    private void setModificaDato(int row, DatiFestivitaNazionali dfn) {
        // Visible rows below the number of visible base entries belong to the base list. The entry
        // is marked by the first base index with equal descrizione and data, and rows of new
        // entries are not marked.
        if (row<listaFestivitaNazionali.size()-indiciEliminati.size()) {
            for (int i=0;i<listaFestivitaNazionali.size();i++) {
                if (dfn.descrizione.equals(listaFestivitaNazionali.get(i).descrizione)
                        && dfn.data==listaFestivitaNazionali.get(i).data) {
                    indiciModificati.add(i);
                    break;
                }
            }
        } else {
            // nessuna azione in quanto è un dato nuovo (non solo modificato)
        }
    }
    
    /**
     * Only base entries are searched, so a row that falls among new entries is not marked as
     * removed.
     */
    void eliminaRiga(int row) {
        int nRiga = -1;
        for (int i=0;i<listaFestivitaNazionali.size();i++) {
            if (!indiciEliminati.contains(i)) nRiga++;
            if (row==nRiga) {
                indiciEliminati.add(i);
                break;
            }
        }
        parent.aggiornaBottoneSalva();
        fireTableDataChanged();
    }
    
    List<DatiFestivitaNazionali> getDatiEliminati() {
        List<DatiFestivitaNazionali> dfnList = new ArrayList<>();
        // Entries come out in HashSet iteration order, not in display order.
        for (int i : indiciEliminati) dfnList.add(listaFestivitaNazionali.get(i));
        return dfnList;
    }
    
    List<DatiFestivitaNazionali> getDatiInseriti() {
        List<DatiFestivitaNazionali> dfnList = new ArrayList<>();
        for (int i=0;i<nuovi.size();i++)
            if (!indiciNuoviEliminati.contains(i)) dfnList.add(nuovi.get(i));
        return dfnList;
    }
    
    /**
     * Compares the day numbers of the visible rows. Two entries both on day 10 give true, even if
     * their names differ.
     */
    boolean hasDuplicateDates() {
        Set<Integer> setGiornate = new HashSet<>();
        for (int i=0;i<getNDisplayed();i++) {
            DatiFestivitaNazionali dfn = getDatoDaRiga(i);
            if (setGiornate.contains(dfn.data)) return true;
            setGiornate.add(dfn.data);
        }
        return false;
    }
    
    Iterable<DatiFestivitaNazionali> getDatiModificati() {
        List<DatiFestivitaNazionali> dfnList = new ArrayList<>();
        for (int i : indiciModificati) dfnList.add(listaFestivitaNazionali.get(i));
        return dfnList;
    }
    
    boolean hasEdits() {
        // An entry added and then removed still counts, because nuovi keeps it.
        return !indiciEliminati.isEmpty() || !indiciModificati.isEmpty()
                || !nuovi.isEmpty();
    }
    
    /**
     * To be run when saving changes
     */
    void setEditsSaved() {
        List<DatiFestivitaNazionali> dfnList = new ArrayList<>();
        // The visible rows are collected in display order before the sets are cleared, since
        // getDatoDaRiga depends on them. Afterwards the base list holds those rows with the new
        // ones at the end, not re-sorted.
        for (int r=0;r<getRowCount();r++) dfnList.add(getDatoDaRiga(r));
        listaFestivitaNazionali.clear();
        indiciEliminati.clear();
        indiciNuoviEliminati.clear();
        indiciModificati.clear();
        nuovi.clear();
        listaFestivitaNazionali.addAll(dfnList);
    }
}
