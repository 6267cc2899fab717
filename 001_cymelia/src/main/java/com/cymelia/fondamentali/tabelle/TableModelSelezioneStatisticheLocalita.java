/*
 * Backs a four-column Swing table in which each place can be ticked for arrival, departure and
 * stop, with a fixed select-all row on top. Table row 0 is the select-all row, and table row r
 * maps to list element r - 1. setData rebuilds both the ordered row list and an id-to-row map that
 * share the same row objects, so edits made in the table show up in the id-based queries. Ticking
 * a box in row 0 copies that value to the same column of every place row. The query methods read
 * the list or the map to report which places and flags are ticked.
 */
package com.cymelia.fondamentali.tabelle;

import com.cymelia.main.TrenoMain;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class TableModelSelezioneStatisticheLocalita extends AbstractTableModel {

    /**
     * types and canEdit are indexed by column; only the description column is read-only.
     */
    Class[] types = new Class[]{java.lang.String.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class};
    boolean[] canEdit = new boolean[]{false, true, true, true};
    /**
     * The select-all row is kept outside lista, so no count or list method ever includes it.
     */
    RigaTabella rigaIniziale = new RigaTabella();
    LinkedList<RigaTabella> lista = new LinkedList<RigaTabella>();
    ResourceBundle testi;
    /**
     * Holds the same RigaTabella objects as lista; if setData gets a duplicate id, the map keeps
     * only the last row for it while lista keeps both.
     */
    Map<Integer, RigaTabella> mapLocalitaRighe = new HashMap<>();

    public TableModelSelezioneStatisticheLocalita() {
        super();

        //versione messaggi
        try {
            // If the bundle is missing or its VersioneProgramma entry differs from the program
            // version, the whole JVM exits, so testi is non-null from here on.
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        rigaIniziale.descrizione = testi.getString("TabellaSelezioneStatisticheLocalita.selezionaTutto");
    }

    /**
     * Restituisce il numero di righe della tabella
     *
     */
    @Override
    public int getRowCount() {
        // One extra row for select-all: 3 places give 4 table rows.
        return lista.size() + 1;
    }

    public int getNumeroLocalita() {
        // Counts only places, without the select-all row.
        return lista.size();
    }

    /**
     * Restituisce il numero di colonne della tabella
     *
     */
    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int r, int c) {
        if (r == 0) {//riga iniziale
            switch (c) {
                case 0:
                    return rigaIniziale.descrizione;
                case 1:
                    return rigaIniziale.arrivo;
                case 2:
                    return rigaIniziale.partenza;
                case 3:
                    return rigaIniziale.fermata;
            }
        } else {
            switch (c) {
                case 0:
                    return lista.get(r - 1).descrizione;
                case 1:
                    return lista.get(r - 1).arrivo;
                case 2:
                    return lista.get(r - 1).partenza;
                case 3:
                    return lista.get(r - 1).fermata;
                // Column 4 lies beyond getColumnCount, so the table never shows it; only a direct
                // call with c = 4 returns the id.
                case 4:
                    return lista.get(r - 1).idLocalita;
            }
        }
        // A column outside 0 to 4 gives null.
        return null;
    }

    public void setValueAt(Object v, int r, int c) {
        if (r == 0) {//riga iniziale
            switch (c) {
                case 0:
                    rigaIniziale.descrizione = (String) v;
                    break;
                case 1:
                    rigaIniziale.arrivo = (Boolean) v;
                    // Unticking arrival in row 0, for example, clears arrival on every place row.
                    for (RigaTabella rt : lista) {
                        rt.arrivo = rigaIniziale.arrivo;
                    }
                    break;
                case 2:
                    rigaIniziale.partenza = (Boolean) v;
                    for (RigaTabella rt : lista) {
                        rt.partenza = rigaIniziale.partenza;
                    }
                    break;
                case 3:
                    rigaIniziale.fermata = (Boolean) v;
                    for (RigaTabella rt : lista) {
                        rt.fermata = rigaIniziale.fermata;
                    }
                    break;
            }
            // Row 0 changes can rewrite every row, so the whole table is refreshed; an edit to a
            // place row fires no event.
            fireTableDataChanged();
        } else {
            switch (c) {
                case 0:
                    lista.get(r - 1).descrizione = (String) v;
                    break;
                case 1:
                    lista.get(r - 1).arrivo = (Boolean) v;
                    break;
                case 2:
                    lista.get(r - 1).partenza = (Boolean) v;
                    break;
                case 3:
                    lista.get(r - 1).fermata = (Boolean) v;
                    break;
            }
        }
    }

    public String getColumnName(int c) {
        try {
            switch (c) {
                case 0:
                    return testi.getString("TabellaSelezioneStatisticheLocalita.descrizione");
                case 1:
                    return testi.getString("TabellaSelezioneStatisticheLocalita.arrivo");
                case 2:
                    return testi.getString("TabellaSelezioneStatisticheLocalita.partenza");
                case 3:
                    return testi.getString("TabellaSelezioneStatisticheLocalita.fermata");
                default:
                    // An unknown column or a missing bundle key both give "?".
                    return "?";
            }
        } catch (Exception ex) {
            return "?";
        }
    }

    public Class getColumnClass(int c) {
        // A column of 4 or more throws ArrayIndexOutOfBoundsException.
        return types[c];
    }

    public boolean isCellEditable(int r, int c) {
        return canEdit[c];
    }

    public boolean isLocalitaSelezionata(int idLocalita) {
        if (mapLocalitaRighe.containsKey(idLocalita)) {
            RigaTabella r = mapLocalitaRighe.get(idLocalita);
            // A place counts as selected when at least one of its three boxes is ticked; an id
            // that setData did not load gives false.
            return r.arrivo || r.partenza || r.fermata;
        }
        return false;
    }

    public boolean almenoUnArrivoSelezionato() {
        for (RigaTabella r : lista) {
            if (r.arrivo) {
                return true;
            }
        }

        return false;
    }

    public boolean almenoUnaPartenzaSelezionata() {
        for (RigaTabella r : lista) {
            if (r.partenza) {
                return true;
            }
        }

        return false;
    }

    public boolean almenoUnaFermataSelezionata() {
        for (RigaTabella r : lista) {
            if (r.fermata) {
                return true;
            }
        }

        return false;
    }

    public void setData(LinkedList<LinkedList<Object>> data) {
        // The select-all boxes are reset to arrival and departure ticked and stop unticked,
        // whatever the flags of the incoming rows.
        rigaIniziale.arrivo = true;
        rigaIniziale.partenza = true;
        rigaIniziale.fermata = false;
        lista.clear();
        mapLocalitaRighe.clear();
        for (LinkedList<Object> riga : data) {
            RigaTabella rigaTabella = new RigaTabella();
            // Each inner list must hold a String, three Booleans and an Integer at positions 0 to
            // 4; any other type throws ClassCastException, and a null flag throws
            // NullPointerException on unboxing.
            rigaTabella.descrizione = (String) riga.get(0);
            rigaTabella.arrivo = (Boolean) riga.get(1);
            rigaTabella.partenza = (Boolean) riga.get(2);
            rigaTabella.fermata = (Boolean) riga.get(3);
            rigaTabella.idLocalita = (Integer) riga.get(4);
            lista.addLast(rigaTabella);
            mapLocalitaRighe.put(rigaTabella.idLocalita, rigaTabella);
        }
        this.fireTableDataChanged();
    }

    public boolean isArrivoSelezionato(int idLocalita) {
        if (mapLocalitaRighe.containsKey(idLocalita)) {
            RigaTabella r = mapLocalitaRighe.get(idLocalita);
            return r.arrivo;
        }
        return false;
    }

    public boolean isPartenzaSelezionata(int idLocalita) {
        if (mapLocalitaRighe.containsKey(idLocalita)) {
            RigaTabella r = mapLocalitaRighe.get(idLocalita);
            return r.partenza;
        }
        return false;
    }

    public boolean isFermataSelezionata(int idLocalita) {
        if (mapLocalitaRighe.containsKey(idLocalita)) {
            RigaTabella r = mapLocalitaRighe.get(idLocalita);
            return r.fermata;
        }
        return false;
    }

    public int getNumeroLocalitaSelezionate() {
        int n = 0;
        for (RigaTabella r : lista) {
            // The loop walks lista but checks each row through the map by id, so with duplicate
            // ids every entry uses the flags of the row the map kept.
            if (isLocalitaSelezionata(r.idLocalita)) {
                n++;
            }
        }
        return n;
    }

    public LinkedList<String> getLocalitaSelezionate() {
        LinkedList<String> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            if (isLocalitaSelezionata(r.idLocalita)) {
                l.add(r.descrizione);
            }
        }
        return l;
    }

    public int getNumeroCheckBoxSelezionate() {
        int n = 0;
        for (RigaTabella r : lista) {
            // Counts ticked boxes rather than places: a row with arrival and stop ticked adds 2.
            n += r.arrivo ? 1 : 0;
            n += r.partenza ? 1 : 0;
            n += r.fermata ? 1 : 0;
        }
        return n;
    }

    public LinkedList<String> getListaArrivi() {
        LinkedList<String> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            if (r.arrivo) {
                // Descriptions follow lista order, which is the order setData received.
                l.addLast(r.descrizione);
            }
        }
        return l;
    }

    public LinkedList<String> getListaPartenze() {
        LinkedList<String> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            if (r.partenza) {
                l.addLast(r.descrizione);
            }
        }
        return l;
    }

    public LinkedList<String> getListaFermate() {
        LinkedList<String> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            if (r.fermata) {
                l.addLast(r.descrizione);
            }
        }
        return l;
    }

    public LinkedList<Integer> getListaIdLocalita() {
        LinkedList<Integer> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            // Every loaded id, ticked or not, in list order.
            l.addLast(r.idLocalita);
        }

        return l;
    }

    public LinkedList<Integer> getListaIdLocalitaSelezionate() {
        LinkedList<Integer> l = new LinkedList<>();
        for (RigaTabella r : lista) {
            if (isLocalitaSelezionata(r.idLocalita)) {
                l.addLast(r.idLocalita);
            }
        }

        return l;
    }
}
