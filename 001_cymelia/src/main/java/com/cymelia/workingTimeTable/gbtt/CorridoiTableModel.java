/*
 * Swing table model listing a user-chosen sequence of corridors, one row each, with columns for
 * the corridor name and the names of its origin and destination locations. When a corridor is
 * added, its origin is taken from the source location of its first arc and its destination from
 * the target of its last arc. Both ids are cached by corridor id. Location names are resolved at
 * display time with the current code type, so setIdTipoCodice must be called before any cell shows
 * a value. Every change fires a full data-changed event so attached tables redraw.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCorridoio;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class CorridoiTableModel extends AbstractTableModel {

    /**
     * Row order; the same corridor id may appear several times, each as its own row.
     */
    private List<Integer> idCorridoi = new LinkedList<Integer>();
    private Map<Integer, IDatiCorridoio> mapCorridoi;

    /**
     * Caches of origin and destination location ids per corridor id, filled on first add and never
     * cleared, so they outlive the removal of rows.
     */
    private Map<Integer, Integer> originiCorridoi;
    private Map<Integer, Integer> destinazioniCorridoi;

    private Integer idTipoCodice;

    // per gestire i nomi delle localita' in base al tipo codice
    private InterfacciaOrario io;
    private ResourceBundle testi;

    /**
     * Keeps the reference returned by mapCorridoi(); aggiornaMapCorridoi fetches it again.
     */
    public CorridoiTableModel(InterfacciaOrario io, ResourceBundle testi) {
        mapCorridoi = io.getInfrastruttura().mapCorridoi();

        this.io = io;
        this.testi = testi;

        originiCorridoi = new HashMap<Integer, Integer>();
        destinazioniCorridoi = new HashMap<Integer, Integer>();
    }

    public void addCorridoio(Integer idCorridoio) {
        // assumo che i corridoi possono comparire anche piu' volte

        // ricerco le informazioni sul corridoio per salvare origine e
        // destinazione
        idCorridoi.add(idCorridoio);
        fireTableDataChanged();
        
        // A corridor already cached skips the arc lookup; the row itself was still appended above.
        if (originiCorridoi.containsKey(idCorridoio) && destinazioniCorridoi.containsKey(idCorridoio))
            return;

        // devo tenere conto della lista di idArco per ciascun corridoio
        List<DatiCorridoioArco> dcaList = mapCorridoi.get(idCorridoio)
                .getDatiCorridoioArchi();

        // Requires a corridor with at least one arc: for arcs A, B, C the origin is A's source
        // location and the destination is C's target location.
        Integer primoArco = dcaList.get(0).idArco;
        Integer ultimoArco = dcaList.get(dcaList.size() - 1).idArco;

        Integer idOrigine = io.getInfrastruttura().mapArchi().get(primoArco).idLocalitaProvenienza;
        Integer idDestinazione = io.getInfrastruttura().mapArchi().get(ultimoArco).idLocalitaDestinazione;
        
        originiCorridoi.put(idCorridoio, idOrigine);
        destinazioniCorridoi.put(idCorridoio, idDestinazione);

        fireTableDataChanged();
    }

    public void resettaListaCorridoi() {
        idCorridoi.clear();
        fireTableDataChanged();
    }

    public void deleteCorridoio(int index) {
        if (index < 0 || index >= idCorridoi.size())
            return;

        // remove(int) removes by row position, not by corridor id.
        idCorridoi.remove(index);
        fireTableDataChanged();
    }

    public void deleteUltimoCorridoio() {
        if (idCorridoi.size() > 0) {
            idCorridoi.remove(idCorridoi.size() - 1);
            fireTableDataChanged();
        }
    }

    public void spostaCorridoioSu(int index) {
        // Row 0 is already at the top, so it is ignored along with out-of-range indexes; for
        // example index 2 swaps rows 2 and 1.
        if (index <= 0 || index >= idCorridoi.size())
            return;

        Collections.swap(idCorridoi, index, index - 1);
        fireTableDataChanged();

    }

    public void spostaCorridoioGiu(int index) {
        // The last row cannot move down: with 4 rows, index 3 fails the size() - 1 check and is
        // ignored.
        if (index < 0 || index >= idCorridoi.size() - 1)
            return;

        Collections.swap(idCorridoi, index, index + 1);
        fireTableDataChanged();
    }

    public void setIdTipoCodice(Integer idTipoCodice) {
        this.idTipoCodice = idTipoCodice;

        // aggiorno i nomi delle localita'
        fireTableDataChanged();
    }

    // implementazione del TableModel
    @Override
    public int getRowCount() {
        return idCorridoi.size();
    }

    @Override
    public int getColumnCount() {
        return 3; // NOTA: se si aggiunge o si toglie colonna, va modificato
                  // anche getColumnName
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= idCorridoi.size())
            return null;

        if (columnIndex < 0 || columnIndex > 2)
            return null;

        // Until a code type is set every cell is empty, corridor names included.
        if (idTipoCodice == null)
            return null;

        Integer idCorridoio = idCorridoi.get(rowIndex);
        if (idCorridoio == null)
            return null;

        switch (columnIndex) {
        case 0:
            return mapCorridoi.containsKey(idCorridoio) ? mapCorridoi.get(
                    idCorridoio).getNomeCorridoio() : null;

        case 1:
            Integer idOrigine = originiCorridoi.containsKey(idCorridoio) ? 
                    originiCorridoi.get(idCorridoio) : null;
            if (idOrigine == null) 
                return null;
            return io.getInfrastruttura().getNomeLocalita(idOrigine,
                    idTipoCodice);
        case 2:
            Integer idDestinazione = destinazioniCorridoi.containsKey(idCorridoio) ? 
                   destinazioniCorridoi.get(idCorridoio) : null;
            
            if (idDestinazione == null)
                return null;
            
            return io.getInfrastruttura().getNomeLocalita(idDestinazione,
                    idTipoCodice);
            
            
        default:
            return null;
        }

    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
        case 0:
            return testi.getString("WorkingTimeTable.nomeCorridoio");

        case 1:
            return testi.getString("WorkingTimeTable.origineCorridoio");

        case 2:
            return testi.getString("WorkingTimeTable.destinazioneCorridoio");

        default:
            return null;
        }
    }

    /**
     * For example, with rows {1, 3} row 3 is removed first, so row 1 still points at the intended
     * corridor; this relies on the indexes being in ascending order.
     */
    void deleteCorridoi(int[] selectedRows) {
        // metodo ottimizzato solo per selectedRows != null
        // cancello per partire dalla fine
        for (int i = selectedRows.length - 1; i >= 0; i--)
            idCorridoi.remove(selectedRows[i]);

        fireTableDataChanged();
    }

    /**
     * Works front to back: with rows {1, 2} selected, row 1 moves to 0 and then row 2 moves to 1,
     * keeping the block together.
     */
    void spostaCorridoiSu(int[] daSpostare) {
        // metodo ottimizzato solo per daSpostare != null
        for (int i : daSpostare)
            spostaCorridoioSu(i);
    }

    /**
     * For example, with rows {1, 2} of 4 selected, row 2 moves to 3 first and then row 1 moves to
     * 2.
     */
    void spostaCorridoiGiu(int[] daSpostare) {
        // metodo ottimizzato solo per daSpostare != null
        // sposto giu' a partire dall'ultimo, cosi poi sono a posto
        for (int i = daSpostare.length - 1; i >= 0; i--)
            spostaCorridoioGiu(daSpostare[i]);
    }

    /**
     * Reloads only the corridor map; the cached origins and destinations are left as they are.
     */
    void aggiornaMapCorridoi() {
        mapCorridoi = io.getInfrastruttura().mapCorridoi();
    }
}
