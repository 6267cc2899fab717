package com.cymelia.ot;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with five columns: first train, second train, location, delta, description.
 */
public class LocalizzazioneConnectionsTM extends AbstractTableModel {

    private Vector<LocalizzazioneConnectionsReport> vectorConnections = new Vector<LocalizzazioneConnectionsReport>();
    private Map<IDTreno, String> mapPrimiNumeri = new HashMap<IDTreno, String>();
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private Map<Integer, DatiLocalitaFileSimulazione> mapDTDL = new HashMap<Integer, DatiLocalitaFileSimulazione>();

    public LocalizzazioneConnectionsTM(DBConnector con, InterfacciaOrario io) {
        super();
        this.con = con;
        interfacciaOrario = io;

    }

    @Override
    public int getRowCount() {
        return vectorConnections.size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public Object getValueAt(int row, int col) {
        LocalizzazioneConnectionsReport lcr = vectorConnections.get(row);
        if (lcr == null) {
            return "null";
        }


        if (col == 0) {
            // The number is read from the timetable the first time and then cached.
            String numero = mapPrimiNumeri.get(lcr.idTreno1);
            if (numero == null) {
                numero = interfacciaOrario.getTreni().getNumeroTreno(lcr.idTreno1);
                mapPrimiNumeri.put(lcr.idTreno1, numero);
            }
            return numero;
        }
        if (col == 1) {
            String numero = mapPrimiNumeri.get(lcr.idTreno2);
            if (numero == null) {
                numero = interfacciaOrario.getTreni().getNumeroTreno(lcr.idTreno2);
                mapPrimiNumeri.put(lcr.idTreno2, numero);
            }
            return numero;
        }
        if (col == 2) {
            // mapDTDL holds the localities searched, and every report is at one of them.
            return mapDTDL.get(lcr.idLocalita).descrizione;
        }

        if (col == 3) {
            return lcr.delta;
        }
        if (col == 4) {
            return lcr.descrizione;
        }
        return "err";
    }

    /**
     * Replaces the list by reference, not by copy, and then repaints the table; idTipoCodice is
     * not used. mapDTDL gives the descriptions of the localities.
     */
    protected void setReport(Vector<LocalizzazioneConnectionsReport> vectorConnections, int idTipoCodice, Map<Integer, DatiLocalitaFileSimulazione> mapDTDL) {
        this.vectorConnections = vectorConnections;
        this.mapDTDL = mapDTDL;
        fireTableDataChanged();
    }
}
