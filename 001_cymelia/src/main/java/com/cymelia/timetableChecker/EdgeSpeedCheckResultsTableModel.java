/*
 * Read-only table model that shows edge speed check results, one row per EdgeCheckResult. Cell
 * values are not stored. Each getValueAt call reads the train's path and the infrastructure
 * through the timetable interface, so rows follow the current timetable and the current station
 * naming type code. A row's edge runs from stop daPassaggio - 1 to stop daPassaggio of the train's
 * path.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class EdgeSpeedCheckResultsTableModel extends AbstractTableModel {

    private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");
    
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;

    /**
     * Starts empty so the table shows zero rows before the first check. setResults stores the
     * caller's list as passed, without copying it.
     */
    private List<EdgeCheckResult> results;
    
    public EdgeSpeedCheckResultsTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
        
        this.results = new ArrayList<>();
    }
    
    
    void setResults(List<EdgeCheckResult> results) {
        this.results = results;
        fireTableDataChanged();
    }
    
    /**
     * Returns a read-only view of the current list. setResults swaps the whole list, so a view
     * taken earlier keeps showing the old rows.
     */
    List<EdgeCheckResult> getResults() {
        return Collections.unmodifiableList(results);
    }
    
    public IDTreno getTrainAt(int rowIndex) {
        EdgeCheckResult res = results.get(rowIndex);
        return res.getIdTreno();
    }
    
    /**
     * The type code only changes how station names render in columns 1 and 3, so a data change
     * event is fired to redraw them.
     */
    void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        EdgeCheckResult res = results.get(rowIndex);
        switch (columnIndex) {
            case 0: // Train number
                return getFullTrainNumber(res.getIdTreno());
            case 1: // Departure station
                // The departure station is the stop at daPassaggio - 1, so daPassaggio must be at
                // least 1 or the path lookup throws.
                return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio() - 1).idLocalita).getDescrizione(tipoCodice);
            case 2: // Departure time
                // Both time columns put the same day prefix, such as "1d:" for day 1, ahead of the
                // formatted time.
                int departureTime = io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio() - 1).oraPartenza;
                return res.getDayPrefix() + TIME_FORMAT.format(departureTime);
            case 3: // Arrival station
                return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio()).idLocalita).getDescrizione(tipoCodice);
            case 4: // Arrival time
                int arrivalTime = io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio()).oraArrivo;
                return res.getDayPrefix() + TIME_FORMAT.format(arrivalTime);
            case 5: // Speed
                List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
                // The time runs from departure at the previous stop to arrival at this stop. The
                // length is that of the arc leaving the previous stop. For example, a length of
                // 6000 over a time of 300 gives 3.6 * 6000 / 300 = 72. A zero time gives Infinity
                // under float division rather than an exception.
                float time = percorso.get(res.getDaPassaggio()).oraArrivo - percorso.get(res.getDaPassaggio() - 1).oraPartenza;
                float space = io.getInfrastruttura().mapArchi().get(percorso.get(res.getDaPassaggio() - 1).datiPercorsoArco.idArco).lunghezza;
                return 3.6f * space / time;
            default:
                return "";
        }
    }
    
    private String getFullTrainNumber(IDTreno idTreno) {
        // Joins the distinct numbers a train carries across its number changes, giving for example
        // "1234, 1235"; a number that repeats appears only once.
        return io.getTreni().getCambiNumero(idTreno).stream().map(dcn -> dcn.numero).distinct().collect(Collectors.joining(", "));
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Declaring Float for the speed column lets a table sorter and renderer treat it as a
        // number rather than as text.
        if (columnIndex == 5) { // Speed
            return Float.class;
        } else {
            return String.class;
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0: // Train number
                return testi.getString("EdgeSpeedCheckResultsTableModel.trainNumber");
            case 1: // Departure station
                return testi.getString("EdgeSpeedCheckResultsTableModel.fromStation");
            case 2: // Departure time
                return testi.getString("EdgeSpeedCheckResultsTableModel.fromTime");
            case 3: // Arrival station
                return testi.getString("EdgeSpeedCheckResultsTableModel.toStation");
            case 4: // Arrival time
                return testi.getString("EdgeSpeedCheckResultsTableModel.toTime");
            case 5: // Speed
                return testi.getString("EdgeSpeedCheckResultsTableModel.speed");
            default:
                return "";
        }
    }

}
