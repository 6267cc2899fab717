/*
 * Shows a list of EdgeCheckResult values as a read-only six-column Swing table: train number,
 * start station and time, end station and time, and running time of one route segment. Each cell
 * is computed when asked for, from the train's route in the timetable interface, reading the stop
 * before and at the result's passage index. setResults and setTipoCodice replace state and fire a
 * full data-changed event so attached tables redraw.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

/**
 * Table model showing the results of the running time check.
 *
 */
public class RunningTimeCheckResultsTableModel extends AbstractTableModel {

  /**
   * Formats the stop times shown in columns 2 and 4 as hours, minutes and seconds.
   */
  private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");

  private InterfacciaOrario io;

  private ResourceBundle testi;

  private IDatiTipoCodice tipoCodice;

  /**
   * The list given to setResults is kept as is, not copied.
   */
  private List<EdgeCheckResult> results;

  public RunningTimeCheckResultsTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice) {
    this.io = io;
    this.testi = testi;
    this.tipoCodice = tipoCodice;
    this.results = new ArrayList<>();
  }

  void setResults(List<EdgeCheckResult> results) {
    this.results = results;
    fireTableDataChanged();
  }

  public List<EdgeCheckResult> getResults() {
    return this.results;
  }

  void setTipoCodice(IDatiTipoCodice tipoCodice) {
    this.tipoCodice = tipoCodice;
    fireTableDataChanged();
  }

  /**
   * rowIndex is a model row; an index outside the results makes List.get throw.
   */
  public IDTreno getTrainAt(int rowIndex) {
    EdgeCheckResult res = results.get(rowIndex);
    return res.getIdTreno();
  }

  @Override
  public int getRowCount() {
    return results.size();
  }

  @Override
  public int getColumnCount() {
    // Must stay in step with the cases handled in getValueAt and getColumnName.
    return 6;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // A segment runs from route stop daPassaggio - 1 to stop daPassaggio, so daPassaggio must be
    // at least 1 and below the route size; for example daPassaggio 3 reads stops 2 and 3.
    EdgeCheckResult res = results.get(rowIndex);
    switch (columnIndex) {
      case 0:
        // Train number
        return getFullTrainNumber(res.getIdTreno());
      case 1:
        // From station
        return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio() - 1).idLocalita).getDescrizione(tipoCodice);
      case 2:
        // From time
        int departureTime = io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio() - 1).oraPartenza;
        return res.getDayPrefix() + TIME_FORMAT.format(departureTime);
      case 3:
        // To station
        return io.getInfrastruttura().mapLocalita().get(io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio()).idLocalita).getDescrizione(tipoCodice);
      case 4:
        // To time
        int arrivalTime = io.getTreni().getPercorso(res.getIdTreno()).get(res.getDaPassaggio()).oraArrivo;
        return res.getDayPrefix() + TIME_FORMAT.format(arrivalTime);
      case 5:
        // Running time
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
        // Arrival at the later stop minus departure from the earlier one, e.g. 36000 - 35400 =
        // 600, in the units of the stored times; no day prefix is added here.
        return percorso.get(res.getDaPassaggio()).oraArrivo - percorso.get(res.getDaPassaggio() - 1).oraPartenza;
      default:
        return "";
    }
  }

  /**
   * Joins the distinct numbers of the train's number changes in their order, so numbers 101, 101,
   * 102 give "101, 102".
   */
  private String getFullTrainNumber(IDTreno idTreno) {
    return this.io.getTreni().getCambiNumero(idTreno).stream()
      .map(dcn -> dcn.numero)
      .distinct()
      .collect(Collectors.joining(", "));
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Only the running time column is Integer, so the table can sort and render it as a number.
    if (columnIndex == 5) {
      return Integer.class;
    } else {
      return String.class;
    }
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
      case 0:
        return testi.getString("RunningTimeCheckResultsTableModel.trainNumber");
      case 1:
        return testi.getString("RunningTimeCheckResultsTableModel.fromStation");
      case 2:
        return testi.getString("RunningTimeCheckResultsTableModel.fromTime");
      case 3:
        return testi.getString("RunningTimeCheckResultsTableModel.toStation");
      case 4:
        return testi.getString("RunningTimeCheckResultsTableModel.toTime");
      case 5:
        return testi.getString("RunningTimeCheckResultsTableModel.runningTime");
      default:
        return "";
    }
  }
}
