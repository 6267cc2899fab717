/*
 * A Swing table model that lists the via stations of one selected rule and edits their filters in
 * five columns: name (read only), stop type, track, exit line and interpolation. setRule and
 * setTipoCodice reload a row cache through update(), which copies the rule's via list and fires a
 * full data change. Each cell shows a localized label, and getValueAt also loads that cell's combo
 * editor with the allowed labels. setValueAt maps the chosen label back through the same label
 * maps, writes the value into the station, reloads the rows and has the parent frame refresh.
 * Labels therefore act as keys and must be unique within a column.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

public class BulkBulkRerouteViaStationsTableModel extends AbstractTableModel {

    private final BulkBulkRerouteFrame parent;
    private final BulkBulkRerouteStationsComparator comparator;
    private final InterfacciaOrario io;
    private final ResourceBundle testi;
    /**
     * This is the rule being shown; when it is null, the table is empty.
     */
    private BulkBulkRule rule;
    /**
     * A snapshot of the rule's via list taken by update(). getValueAt and getStationAtRow read
     * this snapshot, while getRowCount and setValueAt read the rule's list directly, so update()
     * must run whenever that list changes.
     */
    private final List<BulkBulkRerouteViaStation> stations;
    private IDatiTipoCodice tipoCodice;
    private final AutoComboBoxCellEditor autoComboBoxStopTypeEditor, autoComboBoxTrackEditor, autoComboBoxExitLineEditor, autoComboBoxInterpolatoEditor;
    /**
     * Maps each label to its value. Insertion order makes the combo show any, stop, pass, and a
     * repeated label would overwrite the earlier entry.
     */
    private final LinkedHashMap<String, BulkBulkRerouteStopType> stopTypes;
    private final LinkedHashMap<String, BulkBulkRerouteInterpolationEnum> interpolatoTypes;

    public BulkBulkRerouteViaStationsTableModel(BulkBulkRerouteFrame parent, InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, AutoComboBoxCellEditor autoComboBoxStopTypeEditor, AutoComboBoxCellEditor autoComboBoxTrackEditor, AutoComboBoxCellEditor autoComboBoxExitLineEditor, AutoComboBoxCellEditor autoComboBoxInterpolatoEditor) {
        this.parent = parent;
        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
        this.stations = new ArrayList<>();
        // Every later tipoCodice change reaches the comparator through setTipoCodice.
        this.comparator = new BulkBulkRerouteStationsComparator(io, tipoCodice);
        this.stopTypes = new LinkedHashMap<>();
        stopTypes.put(testi.getString("BulkBulkRerouteViaStationsTableModel.any"), BulkBulkRerouteStopType.ANY);
        stopTypes.put(testi.getString("BulkBulkRerouteStopType.stop"), BulkBulkRerouteStopType.STOP);
        stopTypes.put(testi.getString("BulkBulkRerouteStopType.pass"), BulkBulkRerouteStopType.PASS);
        this.interpolatoTypes = new LinkedHashMap<>();
        interpolatoTypes.put(testi.getString("BulkBulkRerouteViaStationsTableModel.any"), BulkBulkRerouteInterpolationEnum.ANY);
        interpolatoTypes.put(testi.getString("BulkBulkRerouteViaStationsTableModel.interpolato"), BulkBulkRerouteInterpolationEnum.INTERPOLATO);
        interpolatoTypes.put(testi.getString("BulkBulkRerouteViaStationsTableModel.nonInterpolato"), BulkBulkRerouteInterpolationEnum.NON_INTERPOLATO);

        this.autoComboBoxStopTypeEditor = autoComboBoxStopTypeEditor;
        this.autoComboBoxTrackEditor = autoComboBoxTrackEditor;
        this.autoComboBoxExitLineEditor = autoComboBoxExitLineEditor;
        this.autoComboBoxInterpolatoEditor = autoComboBoxInterpolatoEditor;
    }

    public void update() {
        // The cache is rebuilt from scratch, so stations removed from the rule also disappear from
        // the table.
        stations.clear();
        if (rule != null) {
            for (BulkBulkRerouteViaStation st : rule.getLocalitaVia()) {
                stations.add(st);
            }
        }
        fireTableDataChanged();
    }

    public void setRule(BulkBulkRule rule) {
        this.rule = rule;
        update();
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        // Descriptions depend on the code type, so the rows are reloaded to redraw every name.
        comparator.setTipoCodice(tipoCodice);
        update();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        //name is always not editable
        return (columnIndex == 0) ? false : true;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("BulkBulkRerouteViaStationsTableModel.stationName");
            case 1:
                return testi.getString("BulkBulkRerouteViaStationsTableModel.stopType");
            case 2:
                return testi.getString("BulkBulkRerouteViaStationsTableModel.viaTrack");
            case 3:
                return testi.getString("BulkBulkRerouteViaStationsTableModel.viaExitLine");
            case 4:
                return testi.getString("BulkBulkRerouteViaStationsTableModel.interpolato");
            default:
                return "";
        }
    }

    @Override
    public int getRowCount() {
        // This reads the rule's list rather than the cached stations, so the two counts agree only
        // after update().
        return rule == null ? 0 : rule.getLocalitaVia().size();
    }

    @Override
    public int getColumnCount() {
        //station name, stop type, track, exit line, interpolato
        return 5;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rule == null) {
            return null;
        }
        // rowIndex indexes the cached snapshot, not the rule's live list.
        BulkBulkRerouteViaStation station = stations.get(rowIndex);

        switch (columnIndex) {
            case 0:
                //nome stazione
                return io.getInfrastruttura().mapLocalita().get(station.getIdLocalita()).getDescrizione(tipoCodice);
            case 1:
                //stop type
                autoComboBoxStopTypeEditor.setAutoComboBox(rowIndex, columnIndex, new ArrayList<>(this.stopTypes.keySet()));
                switch (station.getStopType()) {
                    case ANY:
                        return testi.getString("BulkBulkRerouteViaStationsTableModel.any");
                    case STOP:
                        return testi.getString("BulkBulkRerouteStopType.stop");
                    case PASS:
                        return testi.getString("BulkBulkRerouteStopType.pass");
                    default:
                        break;
                }
            case 2:
                //via track
                autoComboBoxTrackEditor.setAutoComboBox(rowIndex, columnIndex, new ArrayList<>(this.getStationTrackNamesMap(io, station.getIdLocalita()).keySet()));
                if (station.getDatiBinario().isAny()) {
                    return testi.getString("BulkBulkRerouteViaStationsTableModel.any");
                }
                // Otherwise the filter holds a concrete track, and that track's description is
                // shown.
                return station.getDatiBinario().getDatiBinario().getDescrizione(tipoCodice);
            case 3:
                //exit line
                autoComboBoxExitLineEditor.setAutoComboBox(rowIndex, columnIndex, new ArrayList<>(this.getStationLineNamesMap(io, station.getIdLocalita()).keySet()));
                // A null exit line is the "any" filter, matching the first label of the choice
                // map.
                if (station.getLineaUscente() == null) {
                    return testi.getString("BulkBulkRerouteViaStationsTableModel.any");
                }
                return station.getLineaUscente().getDescrizione(tipoCodice);
            case 4:
                //interpolato
                autoComboBoxInterpolatoEditor.setAutoComboBox(rowIndex, columnIndex, new ArrayList<>(this.interpolatoTypes.keySet()));
                switch (station.getInterpolato()) {
                    case ANY:
                        return testi.getString("BulkBulkRerouteViaStationsTableModel.any");
                    case INTERPOLATO:
                        return testi.getString("BulkBulkRerouteViaStationsTableModel.interpolato");
                    case NON_INTERPOLATO:
                        return testi.getString("BulkBulkRerouteViaStationsTableModel.nonInterpolato");
                    default:
                        return "";
                }
            default:
                return "";

        }
    }

    private Map<String, BulkBulkRerouteDatiBinarioStazione> getStationTrackNamesMap(InterfacciaOrario io, int idLocalita) {
        // Insertion order keeps the "any" entry first, ahead of the sorted tracks.
        Map<String, BulkBulkRerouteDatiBinarioStazione> mapNomi = new LinkedHashMap<>();

        mapNomi.put(testi.getString("BulkBulkRerouteViaStationsTableModel.any"), BulkBulkRerouteDatiBinarioStazione.createAny());

        // Tracks are sorted case-insensitively by description. Tracks whose descriptions differ
        // only in case collapse into one entry holding the last one read.
        TreeMap<String, BulkBulkRerouteDatiBinarioStazione> mapOrdinata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (io.getInfrastruttura().getBinariStazione(idLocalita) != null) {
            for (DatiBinario db : io.getInfrastruttura().getBinariStazione(idLocalita).values()) {
                mapOrdinata.put(db.getDescrizione(tipoCodice), BulkBulkRerouteDatiBinarioStazione.createDatiBinario(db));
            }
        }
        mapNomi.putAll(mapOrdinata);

        return mapNomi;
    }

    private Map<String, DatiLinea> getStationLineNamesMap(InterfacciaOrario io, int idLocalita) {
        Map<String, DatiLinea> mapNomi = new LinkedHashMap<>();

        // The "any" label maps to null, which BulkBulkRerouteViaStation treats as accepting every
        // exit line.
        mapNomi.put(testi.getString("BulkBulkRerouteViaStationsTableModel.any"), null);

        //include lines passing through station
        Set<Integer> idLineeAggiunti = new HashSet<>();
        // An arc counts when either endpoint is this station. idLineeAggiunti keeps a line from
        // being added twice when several of its arcs qualify.
        TreeMap<String, DatiLinea> mapOrdinata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
            if (da.idLinea != null && !idLineeAggiunti.contains(da.idLinea) && (da.idLocalitaProvenienza == idLocalita || da.idLocalitaDestinazione == idLocalita)) {
                final DatiLinea dl = io.getInfrastruttura().mapLinee().get(da.idLinea);
                mapOrdinata.put(dl.getDescrizione(tipoCodice), dl);
                idLineeAggiunti.add(dl.getID());
            }
        }
        mapNomi.putAll(mapOrdinata);

        return mapNomi;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Rows beyond the rule's current list are ignored.
        if (rule.getLocalitaVia().size() <= rowIndex) {
            return;
        }
        BulkBulkRerouteViaStation station = rule.getLocalitaVia().get(rowIndex);

        switch (columnIndex) {
            case 0:
                //not editable
                return;
            case 1:
                //stop type
                station.setStopType(this.stopTypes.get((String) aValue));
                // The rows are reloaded first, then the parent frame refreshes its data from the
                // changed rule.
                update();
                parent.refreshData();
                break;
            case 2:
                // This rebuilds the same label map the editor was filled from, so the chosen label
                // resolves to the matching track filter, the "any" filter included.
                station.setDatiBinario(this.getStationTrackNamesMap(io, station.getIdLocalita()).get((String) aValue));
                update();
                parent.refreshData();
                break;
            case 3:
                // Resolving the "any" label gives null, which clears the exit-line filter.
                station.setLineaUscente(this.getStationLineNamesMap(io, station.getIdLocalita()).get((String) aValue));
                update();
                parent.refreshData();
                break;
            case 4:
                //interpolato
                station.setInterpolato(interpolatoTypes.get((String) aValue));
                update();
                parent.refreshData();
                break;
            default:

        }
    }

    BulkBulkRerouteViaStation getStationAtRow(int row) {
        // The bounds come from the rule's list through getRowCount; an out-of-range row returns
        // null rather than throwing.
        if (row < 0 || row >= this.getRowCount()) {
            return null;
        }
        return stations.get(row);
    }
}
