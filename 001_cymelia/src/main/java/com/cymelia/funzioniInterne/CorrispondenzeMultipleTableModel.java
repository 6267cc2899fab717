/*
 * Shows the flagged connections as station, arrival time, arriving train number and departing
 * train number, reading every cell from the timetable interface at display time. setDati replaces
 * the whole list and sorts it; callers must fire the change event themselves.
 */
package com.cymelia.funzioniInterne;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class CorrispondenzeMultipleTableModel
        extends AbstractTableModel {

    private InterfacciaOrario io;

    private List<DatoCorrispondenzaMultipla> listDati;

    /**
     * Code type used for the station description in column 0 and for sorting; 0 until the first
     * setDati.
     */
    private int idTipoCodice;

    private MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");

    public CorrispondenzeMultipleTableModel(
            InterfacciaOrario io) {
        this.io = io;
        listDati = new ArrayList<>();
        idTipoCodice = 0;
    }

    void setDati(
            List<DatoCorrispondenzaMultipla> dcmList,
            int idTipoCodice) {
        // Keeps the caller's list itself and sorts it in place: by station description, then
        // arrival time, then arriving and departing train numbers.
        listDati = dcmList;
        this.idTipoCodice = idTipoCodice;
        Collections.sort(
                dcmList,
                new DatoCorrispondenzaMultiplaComparator(
                        io,
                        idTipoCodice));
    }

    @Override
    public int getRowCount() {
        return listDati.size();
    }

    @Override
    public int getColumnCount() {
        // Must agree with the four cases in getValueAt and getColumnName.
        return 4;
    }

    @Override
    public Object getValueAt(
            int rowIndex,
            int columnIndex) {
        DatoCorrispondenzaMultipla dcm = listDati.get(rowIndex);
        switch (columnIndex) {
            // May be null when the station has no description for the chosen code type.
            case 0:
                /*
                 * Ritorna l'eventuale descrizione associata alla stazione:
                 */
                return io.getInfrastruttura().mapLocalita().get(
                        (dcm.getIdLocalita())).mappaDescrizioni.get(idTipoCodice);
            // Arrival time at the last stop of the arriving train's route, formatted as HH:mm:ss.
            case 1:
                /*
                 * Ritorna l'ora di arrivo del treno.
                 */
                return timeFormatter.format(
                        io.getTreni().getPercorso(dcm.getIdTrenoArrivo()).getLast().oraArrivo);
            case 2:
                /*
                 * Ritorna il numero del treno in arrivo
                 */
                return io.getTreni().getNumeroTreno(dcm.getIdTrenoArrivo());
            case 3:
                /*
                 * Ritorna il numero del treno in partenza
                 */
                return io.getTreni().getNumeroTreno(dcm.getIdTrenoPartenza());
        }
        // Reached only for a column index outside 0 to 3.
        return null;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Stazione arrivo";
            case 1:
                return "Ora arrivo";
            case 2:
                return "Treno arrivo";
            case 3:
                return "Treno partenza";
        }
        return "";
    }

}
