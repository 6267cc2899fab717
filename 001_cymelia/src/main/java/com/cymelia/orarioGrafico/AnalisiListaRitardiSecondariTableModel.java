/*
 * Presents a map from delayed train passages to their secondary delays as a flat nine-column table
 * with one row per delay. Rows follow the key order of a TreeMap, and within each key they follow
 * that key's sorted delay list. getValueAt and getRitardoSecondarioAtRow both turn a flat row
 * index into an entry and a list position by walking the entries and adding up list sizes, and
 * getRowCount adds up the same sizes.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.Pair;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.ritardisecondari.RitardoSecondario;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class AnalisiListaRitardiSecondariTableModel extends AbstractTableModel {
    
    private ResourceBundle testi;
    private InterfacciaOrario io;
    private TrenoBase tb;
    /**
     * Copy of the caller's map ordered by key; the lists held as values are the caller's own list
     * objects.
     */
    private TreeMap<TrenoPassaggioGiornata, List<RitardoSecondario>> mapRitardiSecondari;
    /**
     * Formats the start and end positions of a delay in columns 6 and 7.
     */
    private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    
    public AnalisiListaRitardiSecondariTableModel(InterfacciaOrario io, TrenoBase tb, ResourceBundle testi, Map<TrenoPassaggioGiornata, List<RitardoSecondario>> mapRitardiSecondari) {
        this.io = io;
        this.tb = tb;
        this.testi = testi;
        this.mapRitardiSecondari = new TreeMap<>();
        // A null map leaves the table empty; the lists are sorted in place, so the caller's lists
        // are reordered too.
        if (mapRitardiSecondari != null) {
            this.mapRitardiSecondari.putAll(mapRitardiSecondari);
            for (List<RitardoSecondario> rsList : mapRitardiSecondari.values()) {
                Collections.sort(rsList);
            }
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0: return testi.getString("AnalisiListaRitardiSecondariTableModel.numeroTrenoConRitardo");
            case 1: return testi.getString("AnalisiListaRitardiSecondariTableModel.dataPartenzaTrenoConRitardo");
            case 2: return testi.getString("AnalisiListaRitardiSecondariTableModel.numeroTrenoCausaRitardo");
            case 3: return testi.getString("AnalisiListaRitardiSecondariTableModel.dataPartenzaTrenoCausaRitardo");
            case 4: return testi.getString("AnalisiListaRitardiSecondariTableModel.arrivoPartenza");
            case 5: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoSecondario");
            case 6: return testi.getString("AnalisiListaRitardiSecondariTableModel.oraInizio");
            case 7: return testi.getString("AnalisiListaRitardiSecondariTableModel.oraFine");
            case 8: return testi.getString("AnalisiListaRitardiSecondariTableModel.causaRitardoSecondario");
        }
        // A column outside 0 to 8 gets an empty header.
        return "";
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Only column 1 is reported as Date; every other column is reported as String.
        if (columnIndex == 1)
            return Date.class;
        else
            return String.class;
    }

    @Override
    public int getRowCount() {
        int rowCount = 0;
        for (Map.Entry<TrenoPassaggioGiornata, List<RitardoSecondario>> entry : mapRitardiSecondari.entrySet()) {
            rowCount += entry.getValue().size();
        }
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return 9;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Finds the entry that holds the row: with lists of sizes 2 and 3, row 3 fails on the
        // first entry because 0+2 > 3 is false, rowCount becomes 2, and the second entry matches,
        // giving its element 3-2 = 1.
        int rowCount = 0;
        TrenoPassaggioGiornata tpg = null;
        RitardoSecondario rs = null;
        for (Map.Entry<TrenoPassaggioGiornata, List<RitardoSecondario>> entry : mapRitardiSecondari.entrySet()) {
            if (rowCount <= rowIndex && rowCount + entry.getValue().size() > rowIndex) {
                tpg = entry.getKey();
                rs = entry.getValue().get(rowIndex-rowCount);
                break;
            }
            rowCount += entry.getValue().size();
        }
        // A row index past the total gives null in every column.
        if (tpg == null || rs == null)
            return null;
        switch (columnIndex) {
            case 0: return io.getTreni().getNumeroTreno(tpg.getIdTreno());
            case 1: return tb.datiScenario.dataDaGiornata(tpg.getGiornata());
            case 2: return io.getTreni().getNumeroTreno(rs.getIDTrenoSecondario());
            case 3: return tb.datiScenario.dataDaGiornata(rs.getGiornataPartenzaTrenoCausaRitardo());
            case 4: return rs.isRitardoArrivo() ? testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoArrivo") : testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoPartenza");
            // A null delay is shown as 0.
            case 5: return rs.getRitardoSecondario() == null ? 0 : rs.getRitardoSecondario();
            case 6: return timeFormatter.format(rs.getPosizioneRitardo());
            // The end time is the start position plus the delay, with a null delay counted as 0.
            case 7: return timeFormatter.format(rs.getPosizioneRitardo()+(rs.getRitardoSecondario() == null ? 0 : rs.getRitardoSecondario()));
            // A cause not listed here leaves both switches, and the method returns null.
            case 8: switch (rs.getCausaRitardo()) {
                    case RITARDO_ARCO_INUTILIZZO: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoInutilizzoArco");
                    case RITARDO_ARCO_SEPARAZIONE: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoSeparazioneArco");
                    case RITARDO_BINARIO: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoUsoBinario");
                    case RITARDO_CORRISPONDENTE: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoCorrispondenza");
                    case RITARDO_INCOMPATIBILITA: return testi.getString("AnalisiListaRitardiSecondariTableModel.ritardoPercorsoIncompatibile");
                }
        }
        return null;
    }

    /**
     * Uses the same index walk as getValueAt on a model index, so a caller with a sorted view has
     * to convert first; returns null when the row is past the total.
     */
    Pair<TrenoPassaggioGiornata, RitardoSecondario> getRitardoSecondarioAtRow(int rowIndex) {
        int rowCount = 0;
        TrenoPassaggioGiornata tpg = null;
        RitardoSecondario rs = null;
        for (Map.Entry<TrenoPassaggioGiornata, List<RitardoSecondario>> entry : mapRitardiSecondari.entrySet()) {
            if (rowCount <= rowIndex && rowCount + entry.getValue().size() > rowIndex) {
                tpg = entry.getKey();
                rs = entry.getValue().get(rowIndex-rowCount);
                break;
            }
            rowCount += entry.getValue().size();
        }
        if (tpg == null)
            return null;
        return new Pair<>(tpg, rs);
    }
}
