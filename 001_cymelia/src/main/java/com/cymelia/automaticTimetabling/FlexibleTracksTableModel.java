/*
 * Backs a three-column Swing table of stations with a delta and a flexible-track flag, built over
 * a list of FlexibleTrack rows plus one blank trailing row used to add new entries. The
 * constructor builds a sorted list of station descriptions for the current code type, and every
 * read of column 0 passes that list to the combo-box cell editor. setValueAt turns a typed station
 * name into a locality id through the infrastructure, adds a row when the blank row gets a name
 * that resolves to one locality, and deletes a row when its name is cleared. setTipoCodice only
 * stores the code type, so the station list changes only when aggiornaListaStazioni runs again.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * Modello della tabella relativa alle stazioni in cui è possibile definire un binario flessibile
 */
public class FlexibleTracksTableModel extends AbstractTableModel {

    /**
     * Table rows. setFlexibleTracks stores the caller's list itself, so rows added or removed here
     * change that same list.
     */
    private List<FlexibleTrack> flexibleTracks = new ArrayList<>();

    private final InterfacciaOrario io;
    private final ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    private AutoComboBoxCellEditor acbce;

    /**
     * Choices for the column-0 editor. Index 0 holds an empty entry, and picking it on an existing
     * row deletes that row in setValueAt.
     */
    private final List<String> listaStazioni = new ArrayList<>();

    public FlexibleTracksTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, AutoComboBoxCellEditor acbce) {

        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
        this.acbce = acbce;

        aggiornaListaStazioni();

    }

    /**
     * Rebuilds the choices from every locality, described with the current tipoCodice. The list is
     * sorted and then "" is put in front, so the blank entry stays first: localities "Roma" and
     * "Milano" give ["", "Milano", "Roma"]. With no code type the list stays empty.
     */
    final void aggiornaListaStazioni() {
        listaStazioni.clear();
        if (tipoCodice == null) {
            return;
        }
        for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
            listaStazioni.add(dl.getDescrizione(tipoCodice));
        }
        Collections.sort(listaStazioni);
        listaStazioni.add(0, "");
    }

    public void setFlexibleTracks(List<FlexibleTrack> flexibleTracks) {
        this.flexibleTracks = flexibleTracks;
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    /* **************************************************************************************************************
    * Implementazione metodi TableModel
    *
    */
    @Override
    public int getRowCount() {
        // The extra row is the blank row at index size(), where the user picks a station to add a
        // new entry.
        return flexibleTracks.size() + 1;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Each read of a column-0 cell registers the station list with the editor for that row and
        // column, so the combo box offers the current list.
        if (columnIndex == 0) {
            acbce.setAutoComboBox(rowIndex, columnIndex, listaStazioni);
        }
        // The blank row shows an empty name, no delta and an unticked flag.
        if (rowIndex == flexibleTracks.size()) {
            switch (columnIndex) {
                case 0:
                    return "";
                case 1:
                    return null;
                case 2:
                    return false;
            }
        }
        FlexibleTrack ft = flexibleTracks.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // A stored row with no station id shows an empty name and nulls in the other
                // columns.
                return ft.getIdLocalita() == null ? "" : io.getInfrastruttura().mapLocalita().get(ft.getIdLocalita()).getDescrizione(tipoCodice);
            case 1:
                return ft.getIdLocalita() == null ? null : ft.getDelta();
            case 2:
                return ft.getIdLocalita() == null ? null : ft.isFlexibleTrack();
        }
        return "";
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            String selectedStationName = (String) aValue;
            // One name can match several localities. Here and below, a name is used only when it
            // resolves to exactly one id, so ambiguous or unknown names change nothing. Picking a
            // row's own station again also returns here, without firing an event.
            Collection<Integer> collLoc = io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(selectedStationName, tipoCodice);
            if (collLoc.size() == 1) {
                int idLoc = collLoc.iterator().next();
                for (FlexibleTrack ft : flexibleTracks) {
                    // Ignores the selection if the station is already in the table, which keeps
                    // stations unique across rows. The ids are compared with equals, so a row
                    // without a station (null id) never matches.
                    if (Integer.valueOf(idLoc).equals(ft.getIdLocalita())) {
                        return;
                    }
                }
            }
        }
        // On the blank row only column 0 has an effect: a non-blank, uniquely resolved name
        // appends a row with delta 0 and the flag off. Edits to columns 1 and 2 there are dropped.
        if (rowIndex == flexibleTracks.size()) {
            if (columnIndex == 0) {
                String selectedStationName = (String) aValue;
                if (!selectedStationName.trim().isEmpty()) {
                    Collection<Integer> collLoc = io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(selectedStationName, tipoCodice);
                    if (collLoc.size() == 1) {
                        FlexibleTrack newFt = new FlexibleTrack();
                        newFt.setIdLocalita(collLoc.iterator().next());
                        flexibleTracks.add(newFt);
                        fireTableDataChanged();
                    }
                }
            }
            return;
        }
        FlexibleTrack ft = flexibleTracks.get(rowIndex);
        switch (columnIndex) {
            case 0: {
                String selectedStationName = (String) aValue;
                if (selectedStationName.trim().isEmpty()) {
                    // remove(Object) uses the Lombok-generated equals, so it deletes the first row
                    // with the same station, delta and flag. The blank row then moves up one
                    // place.
                    flexibleTracks.remove(ft);
                } else {
                    Collection<Integer> collLoc = io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(selectedStationName, tipoCodice);
                    if (collLoc.size() == 1) {
                        ft.setIdLocalita(collLoc.iterator().next());
                    }
                }
                break;
            }
            case 1:
                // The number editor commits an emptied cell as null, which sets the delta to 0.
                ft.setDelta(aValue == null ? 0 : (Integer) aValue);
                break;
            case 2:
                ft.setFlexibleTrack((Boolean) aValue);
                break;
        }
        // A full data-changed event is fired instead of a cell event, because a row may have been
        // added or removed.
        fireTableDataChanged();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return Integer.class;
            case 2:
                return Boolean.class;
        }
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("FlexibleTracksTableModel.station");
            case 1:
                return testi.getString("FlexibleTracksTableModel.delta");
            case 2:
                return testi.getString("FlexibleTracksTableModel.flexibleTrack");
        }
        return "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is editable, including the delta and flag of the blank row, even though
        // setValueAt discards those edits.
        return true;
    }

}
