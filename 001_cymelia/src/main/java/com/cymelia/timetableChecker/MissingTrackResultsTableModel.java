/*
 * Read-only Swing table model that shows one row per MissingTrackResult and looks up every cell on
 * demand through the timetable interface. Each row gives the train numbers, the station of the
 * passage, the previous and next stations on the route, and the arrival and departure times with
 * the day prefix. setResults replaces all rows. updateTypeName swaps the code type used for
 * station names. Both then fire a data change so that the view redraws.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class MissingTrackResultsTableModel extends AbstractTableModel
{
    private static final MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");

    private final InterfacciaOrario io;
    /**
     * Not final because updateTypeName replaces it, and every station cell reads the current
     * value.
     */
    private IDatiTipoCodice tipoCodice;
    private final ResourceBundle testi;
    private final List<MissingTrackResult> results = new ArrayList<>();

    public MissingTrackResultsTableModel(InterfacciaOrario io, IDatiTipoCodice tipoCodice, ResourceBundle testi)
    {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
    }

    void updateTypeName(IDatiTipoCodice tipoCodice)
    {
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();
    }

    /**
     * The incoming entries are copied into this model's own list, so later changes to the caller's
     * list don't alter the rows until the next call.
     */
    void setResults(List<MissingTrackResult> results)
    {
        this.results.clear();
        this.results.addAll(results);
        fireTableDataChanged();
    }

    public IDTreno getTrainAt(int rowIndex)
    {
        MissingTrackResult res = results.get(rowIndex);
        return res.getIdTreno();
    }

    @Override
    public int getRowCount()
    {
        return results.size();
    }

    @Override
    public int getColumnCount()
    {
        // Must stay in step with the six cases in getValueAt and getColumnName.
        return 6;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Passages are 1-based, so passage 1 reads route index 0. The route is fetched again on
        // every cell request rather than cached.
        MissingTrackResult res = results.get(rowIndex);
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
        DatiPercorsoLocalita dpl = percorso.get(res.getPassaggio() - 1);

        switch (columnIndex)
        {
            case 0:
                return getFullTrainNumber(res.getIdTreno());
            case 1:
                return io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice);
            case 2:
                DatiPercorsoLocalita dplPrec = null;
                // The previous stop is at index passage-2. For example, passage 3 shows the
                // station at index 1. Passage 1 has no predecessor and shows an empty cell.
                if (res.getPassaggio() > 1)
                {
                    dplPrec = percorso.get(res.getPassaggio() - 2);
                    return io.getInfrastruttura().mapLocalita().get(dplPrec.idLocalita).getDescrizione(tipoCodice);
                }
                else
                    return "";
            case 3:
                DatiPercorsoLocalita dplSucc = null;
                // The next stop is at index passage. It exists only while passage < route size, so
                // the last stop (passage == size) shows an empty cell.
                if (res.getPassaggio() < percorso.size())
                {
                    dplSucc = percorso.get(res.getPassaggio());
                    return io.getInfrastruttura().mapLocalita().get(dplSucc.idLocalita).getDescrizione(tipoCodice);
                }
                else
                    return "";
            case 4:
                // A missing arrival or departure time gives an empty cell. Otherwise the text is
                // the day prefix plus HH:mm:ss, for example "1d:" followed by the time.
                return (dpl.oraArrivo == null) ? "" : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraArrivo);
            case 5:
                return (dpl.oraPartenza == null) ? "" : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraPartenza);
            default:
                return "";
        }
    }

    /**
     * Joins the train's numbers across its number changes, dropping repeats. For example, numbers
     * 101, 101, 102 give "101, 102".
     */
    private String getFullTrainNumber(IDTreno idTreno)
    {
        return io.getTreni().getCambiNumero(idTreno).stream()
                .map(dcn -> dcn.numero)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public String getColumnName(int column)
    {
        switch (column)
        {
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
