/*
 * Read-only Swing table model that lists train stops with no assigned track, one row per
 * MissingPlatformResult. Each result holds a train id and a 1-based passage index into that
 * train's route. Every cell is computed on demand from the timetable interface: the train numbers,
 * the stop, its track (explicit or the station default), the neighbouring stops, and the times
 * with the result's day prefix. setResults and updateTypeName change the state and fire a full
 * data change, so the view re-reads every cell.
 */
package com.cymelia.timetableChecker;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

public class MissingPlatformResultsTableModel extends AbstractTableModel {

    private final static MyTimeFormat TIME_FORMAT = new MyTimeFormat("HH:mm:ss");

    private final InterfacciaOrario io;
    private IDatiTipoCodice tipoCodice;
    private final ResourceBundle testi;
    /**
     * Rows are copied in by setResults, so later changes to the caller's list do not reach the
     * table.
     */
    private final List<MissingPlatformResult> results = new ArrayList<>();

    public MissingPlatformResultsTableModel(InterfacciaOrario io, IDatiTipoCodice tipoCodice, ResourceBundle testi) {
        this.io = io;
        this.tipoCodice = tipoCodice;
        this.testi = testi;
    }

    /**
     * Descriptions are resolved in getValueAt, so changing the code type only needs a full
     * refresh.
     */
    void updateTypeName(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();
    }

    void setResults(List<MissingPlatformResult> results) {
        this.results.clear();
        this.results.addAll(results);
        fireTableDataChanged();
    }

    /**
     * The index points into the results list in insertion order.
     */
    public IDTreno getTrainAt(int rowIndex) {
        MissingPlatformResult res = results.get(rowIndex);
        return res.getIdTreno();
    }

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public int getColumnCount() {
        // This must match the seven cases in getValueAt and getColumnName.
        return 7;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        MissingPlatformResult res = results.get(rowIndex);
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(res.getIdTreno());
        // The passage index is 1-based, so passage 1 reads route index 0.
        DatiPercorsoLocalita dpl = percorso.get(res.getPassaggio() - 1);

        switch (columnIndex) {
            case 0:
                return getFullTrainNumber(res.getIdTreno());
            case 1:
                return io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice);
            case 2:
                // If the stop has no explicit track, the first default track of the station is
                // used. It is chosen from the incoming arc (the previous route entry's arc) and
                // the outgoing arc (this entry's arc). Without station matrices or defaults the
                // cell is null.
                Integer idBinarioPiazzamento = dpl.idBinarioPiazzamento;
                if (idBinarioPiazzamento == null) {
                    MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
                    if (ms != null) {
                        // The first passage has no earlier entry, so the incoming arc stays null.
                        DatiPercorsoLocalita dplPRec = res.getPassaggio() == 1 ? null : percorso.get(res.getPassaggio() - 2);
                        Integer idArcoEntrante = dplPRec == null || dplPRec.datiPercorsoArco == null ? null : dplPRec.datiPercorsoArco.idArco;
                        Integer idArcoUscente = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;

                        LinkedList<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoEntrante, idArcoUscente, dpl.tipoPassaggio, false);
                        if (binariDefault != null && !binariDefault.isEmpty()) {
                            idBinarioPiazzamento = binariDefault.getFirst();
                        }
                    }
                }
                if (idBinarioPiazzamento == null) {
                    return null;
                }

                // The track id is resolved in this station's own track map.
                DatiBinario datiBinario = io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(idBinarioPiazzamento);
                return datiBinario.getDescrizione(tipoCodice);
            case 3:
                DatiPercorsoLocalita dplPrec = null;
                // A previous stop exists only from passage 2. For example, passage 3 reads route
                // index 1.
                if (res.getPassaggio() > 1) {
                    dplPrec = percorso.get(res.getPassaggio() - 2);
                    return io.getInfrastruttura().mapLocalita().get(dplPrec.idLocalita).getDescrizione(tipoCodice);
                }

                return "";
            case 4:
                DatiPercorsoLocalita dplSucc = null;
                // The next stop sits at index passaggio, so it exists only while passaggio is
                // below the route size. With 5 entries, passage 5 gives a blank cell.
                if (res.getPassaggio() < percorso.size()) {
                    dplSucc = percorso.get(res.getPassaggio());
                    return io.getInfrastruttura().mapLocalita().get(dplSucc.idLocalita).getDescrizione(tipoCodice);
                }

                return "";
            case 5:
                // A missing time gives a blank cell. Otherwise the day prefix is put before the
                // HH:mm:ss time.
                return dpl.oraArrivo == null ? "" : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraArrivo);
            case 6:
                return dpl.oraPartenza == null ? "" : res.getDayPrefix() + TIME_FORMAT.format(dpl.oraPartenza);
        }

        return "";
    }

    /**
     * This joins the numbers from the train's number changes, keeping the first occurrence of
     * each. For example, 100, 100, 101 becomes "100, 101".
     */
    private String getFullTrainNumber(IDTreno idTreno) {
        return io.getTreni().getCambiNumero(idTreno).stream()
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
        // Every column is declared as String, although the track column may hold null.
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        // The header order must follow the column order of getValueAt.
        switch (column) {
            case 0:
                return testi.getString("MissingPlatformResultsTableModel.trainNumber");
            case 1:
                return testi.getString("MissingPlatformResultsTableModel.station");
            case 2:
                return testi.getString("MissingPlatformResultsTableModel.track");
            case 3:
                return testi.getString("MissingPlatformResultsTableModel.fromStation");
            case 4:
                return testi.getString("MissingPlatformResultsTableModel.toStation");
            case 5:
                return testi.getString("MissingPlatformResultsTableModel.arrivalTime");
            case 6:
                return testi.getString("MissingPlatformResultsTableModel.departureTime");
        }

        return "";
    }
}
