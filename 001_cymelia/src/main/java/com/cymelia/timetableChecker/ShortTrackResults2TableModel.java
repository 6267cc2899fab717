/*
 * Swing table model that lists ShortTrackResult2 rows, each pointing at one passage of a train's
 * route, and computes every cell on demand from the timetable interface rather than storing
 * display text. setResults replaces the rows and updateTypeName switches the code type used for
 * location descriptions; each fires a full data change so the table redraws. The six columns show
 * the train's numbers, the passage's location, the previous and next locations, and the arrival
 * and departure times with the result's day prefix. getTrainAt maps a row back to its train.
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

public class ShortTrackResults2TableModel extends AbstractTableModel {

    private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");

    private final InterfacciaOrario io;
    /**
     * Not final because updateTypeName replaces it; cells read it at render time.
     */
    private       IDatiTipoCodice   tipoCodice;
    private final ResourceBundle    testi;

    private final List<ShortTrackResult2> results = new ArrayList<>();

    public ShortTrackResults2TableModel(final InterfacciaOrario io, final IDatiTipoCodice tipoCodice,
            final ResourceBundle testi) {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
    }

    void updateTypeName(final IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();
    }

    /**
     * Rows go into the model's own list, so later changes to the caller's list do not alter the
     * table.
     */
    void setResults(final List<ShortTrackResult2> results) {
        this.results.clear();
        this.results.addAll(results);
        fireTableDataChanged();
    }

    public IDTreno getTrainAt(final int rowIndex) {
        final ShortTrackResult2 res = results.get(rowIndex);
        return res.getIdTreno();
    }

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases handled in getValueAt and getColumnName, which cover indexes 0 to
        // 5.
        return 6;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final ShortTrackResult2 res = results.get(rowIndex);
        // The route is looked up again for every cell, so the model always reflects the current
        // timetable.
        final List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());

        // the passage number is 1-based
        final DatiPercorsoLocalita dpl = percorso.get(res.getPassaggio() - 1);
        switch (columnIndex) {
        case 0:
            return getFullTrainNumber(res.getIdTreno());
        case 1:
            return io.getInfrastruttura().mapLocalita().get(dpl.idLocalita)
                    .getDescrizione(tipoCodice);
        case 2: {
            DatiPercorsoLocalita dplPrec = null;
            // Passage 1 is the route's first location and has no predecessor; for passage 3 the
            // previous location is at list index 1.
            if (res.getPassaggio() > 1) {
                dplPrec = percorso.get(res.getPassaggio() - 2);
                return io.getInfrastruttura().mapLocalita().get(dplPrec.idLocalita)
                        .getDescrizione(tipoCodice);
            } else {
                return "";
            }
        }
        case 3: {
            DatiPercorsoLocalita dplSucc = null;
            // Because passages are 1-based, index passaggio is the next location; with 5 locations
            // and passage 5, the test fails and the cell is blank.
            if (res.getPassaggio() < percorso.size()) {
                dplSucc = percorso.get(res.getPassaggio());
                return io.getInfrastruttura().mapLocalita().get(dplSucc.idLocalita)
                        .getDescrizione(tipoCodice);
            } else {
                return "";
            }
        }
        case 4:
            // A missing time shows as blank; otherwise the int time is formatted as HH:mm:ss after
            // the day prefix.
            return dpl.oraArrivo == null ? ""
                    : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraArrivo.intValue());
        case 5:
            return dpl.oraPartenza == null ? ""
                    : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraPartenza.intValue());
        default:
            return "";
        }
    }

    /**
     * A train can carry several numbers along its route; repeats are dropped in first-seen order,
     * so 101, 102, 101 gives "101, 102".
     */
    private String getFullTrainNumber(final IDTreno idTreno) {
        return io.getTreni().getCambiNumero(idTreno).stream()
                .map(dcn -> dcn.numero)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        // Every cell is text, including times, so sorting by column compares strings.
        return String.class;
    }

    @Override
    public String getColumnName(final int column) {
        switch (column) {
        case 0:
            return testi.getString("MissingTrackResultsTableModel.trainNumber");
        case 1:
            return testi.getString("MissingTrackResultsTableModel.station");
        case 2:
            return testi.getString("MissingTrackResultsTableModel.fromStation");
        case 3:
            return testi.getString("MissingTrackResultsTableModel.toStation");
        case 4:
            return testi.getString("MissingTrackResultsTableModel.arrivalTime");
        case 5:
            return testi.getString("MissingTrackResultsTableModel.departureTime");
        default:
            return "";
        }
    }
}
