package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 *
 * Modello per la tabella dei corridoi
 * 
 */
class CorridoiTableModel extends AbstractTableModel {

    private InterfacciaOrario io;
    private ResourceBundle testi;
    /**
     * These maps are only reloaded by ricaricaCorridoi. The filter and the departure and arrival
     * columns resolve arcs and stations through them.
     */
    private Map<Integer, DatiLocalita> mapDatiLocalita = new HashMap<Integer, DatiLocalita>();
    private Map<Integer, DatiArco> mapArchi = new HashMap<Integer, DatiArco>();
    private IDatiTipoCodice tipoCodice;
    private List<DatiCorridoioPannello> corridoi;
    /* Se true, le chiamate a ricaricaCorridoi() vengono ignorate. */
    public boolean bloccoRefresh;
    private String filtro;

    public CorridoiTableModel(InterfacciaOrario io, ResourceBundle testi) {
        this.io = io;
        this.testi = testi;
        this.corridoi = new ArrayList<DatiCorridoioPannello>();
        this.bloccoRefresh = false;
        this.filtro = "";
        ricaricaCorridoi();
    }

    public final void setFiltro(String filtro) {
        this.filtro = filtro;
        if (this.filtro == null) {
            this.filtro = "";
        }
        refreshTabella();
    }

    public final void ricaricaCorridoi() {
        if (bloccoRefresh) {
            return;
        }
        mapDatiLocalita = io.getInfrastruttura().mapLocalita();
        mapArchi = io.getInfrastruttura().mapArchi();
        refreshTabella();
    }

    /**
     * Corridors without arcs are never listed, even when the filter is empty. The departure
     * station is the origin of the first arc, and the arrival station is the destination of the
     * last arc.
     */
    private void refreshTabella() {
        corridoi.clear();
        for (IDatiCorridoio dc : io.getInfrastruttura().mapCorridoi().values()) {
            if (corridoioSoddisfaFiltroStazioni(dc)) {
                LinkedList<DatiCorridoioArco> archiCorridoio = dc.getDatiCorridoioArchi();
                if (!archiCorridoio.isEmpty()) {
                    DatiCorridoioArco first = archiCorridoio.getFirst();
                    DatiCorridoioArco last = archiCorridoio.getLast();
                    IDatiLocalita localitaPartenza = mapDatiLocalita.get(mapArchi.get(first.idArco).idLocalitaProvenienza);
                    IDatiLocalita localitaArrivo = mapDatiLocalita.get(mapArchi.get(last.idArco).idLocalitaDestinazione);
                    DatiCorridoioPannello datiCorridoio = new DatiCorridoioPannello(dc, localitaPartenza, localitaArrivo);
                    corridoi.add(datiCorridoio);
                }
            }
        }
        fireTableDataChanged();
    }

    /**
     * This is a case-insensitive substring match on station descriptions, using the current
     * tipoCodice. A corridor matches if its first arc's origin matches, or any arc's destination
     * matches, so every station on the route is tested once. An empty filter accepts everything.
     */
    private boolean corridoioSoddisfaFiltroStazioni(IDatiCorridoio dc) {
        if (filtro.isEmpty()) {
            return true;
        }
        if (dc == null) {
            return false;
        }
        List<DatiCorridoioArco> archiCorridoio = dc.getDatiCorridoioArchi();
        if (archiCorridoio.isEmpty()) {
            return false;
        }
        if (localitaSoddisfaFiltro(mapArchi.get(archiCorridoio.get(0).idArco).idLocalitaProvenienza, filtro)) {
            return true;
        }
        for (DatiCorridoioArco arcoCorridoio : archiCorridoio) {
            if (localitaSoddisfaFiltro(mapArchi.get(arcoCorridoio.idArco).idLocalitaDestinazione, filtro)) {
                return true;
            }
        }
        return false;
    }

    private boolean localitaSoddisfaFiltro(int idLocalita, String filtro) {
        String descrizione = mapDatiLocalita.get(idLocalita).getDescrizione(tipoCodice);
        if (descrizione == null) {
            return false;
        }
        return descrizione.toLowerCase().contains(filtro.toLowerCase());
    }

    /**
     * This only repaints. The rows are not filtered again, so a filter already applied keeps the
     * result it got under the previous code type.
     */
    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return corridoi.size();
    }

    @Override
    public int getColumnCount() {
        // This must stay in step with the cases in getValueAt and getColumnName.
        return 5;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        DatiCorridoioPannello datiCorridoio = getDatiCorridoio(rowIndex);

        switch (columnIndex) {
            case 0:
                return datiCorridoio.getCorridoio().getID();
            case 1:
                return datiCorridoio.getCorridoio().getUUID();
            case 2:
                return datiCorridoio.getName();
            case 3:
                return datiCorridoio.getLocalitaPartenza().getDescrizione(tipoCodice);
            case 4:
                return datiCorridoio.getLocalitaArrivo().getDescrizione(tipoCodice);
            default:
                return "";
        }
    }

    public DatiCorridoioPannello getDatiCorridoio(int rowIndex) {
        return corridoi.get(rowIndex);
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "#";
            case 1:
                return testi.getString("Generic.UUID");
            case 2:
                return testi.getString("Corridoi.nome");
            case 3:
                return testi.getString("Corridoi.primaStazione");
            case 4:
                return testi.getString("Corridoi.ultimaStazione");
            default:
                return "";
        }
    }
}
