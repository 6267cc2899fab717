/*
 * Read-only 16-column Swing table over a list of Headway rows. Each cell read resolves ids to
 * names through InterfacciaOrario and the current code type. The constructor copies the given
 * list. addHeadways merges new entries using Headway equality, which ignores the spacing value,
 * and clearHeadways empties the list. Those two methods and setTipoCodice fire a full data change
 * so the view redraws. getHeadways returns the internal list itself, so callers see the current
 * rows and can change them. isCellEditable is not overridden, so AbstractTableModel's default
 * makes every cell read-only.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class HeadwaysTableModel extends AbstractTableModel {

    private final InterfacciaOrario io;
    private final ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;

    /**
     * List owned by the model. The constructor copies its argument into it, and a null argument
     * leaves it empty.
     */
    private List<Headway> headways = new ArrayList<>();

    public HeadwaysTableModel(InterfacciaOrario io, ResourceBundle testi, IDatiTipoCodice tipoCodice, List<Headway> headways) {
        this.io = io;
        this.testi = testi;
        this.tipoCodice = tipoCodice;
        if (headways != null) {
            this.headways.addAll(headways);
        }
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
        this.fireTableDataChanged();
    }

    public void clearHeadways() {
        headways.clear();
        this.fireTableDataChanged();
    }

    /**
     * An entry equal to an existing row (same key, any spacing) is skipped unless sovrascrivi is
     * set. In that case the old row is removed and the new one appended, so the new spacing wins.
     * Example: a stored row with spacing 120 and a new one with the same key and 180 keeps 120
     * when false and becomes 180 when true. Equal entries within newHeadways collapse in the
     * HashSet, which keeps the first one. Added rows go to the end in the set's iteration order,
     * not the input order.
     */
    public void addHeadways(List<Headway> newHeadways, boolean sovrascrivi) {
        Set<Headway> overriddenHeadways = new HashSet<>();
        Set<Headway> headwaysToAdd = new HashSet<>();
        for (Headway hdwy : newHeadways) {
            if (headways.contains(hdwy)) {
                if (sovrascrivi) {
                    overriddenHeadways.add(hdwy);
                    headwaysToAdd.add(hdwy);
                }
            } else {
                headwaysToAdd.add(hdwy);
            }
        }
        headways.removeAll(overriddenHeadways);
        headways.addAll(headwaysToAdd);
        this.fireTableDataChanged();
    }

    public List<Headway> getHeadways() {
        return headways;
    }

    /* **************************************************************************************************************
     * Implementazione metodi TableModel
     *
     */
    @Override
    public int getRowCount() {
        return headways.size();
    }

    @Override
    public int getColumnCount() {
        return 16;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The arc is looked up again on every read, so the names follow the current infrastructure
        // and tipoCodice.
        Headway hdwy = headways.get(rowIndex);
        DatiArco da = io.getInfrastruttura().mapArchi().get(hdwy.getIdArco());
        switch (columnIndex) {
            case 0:
                return hdwy.getIdArco();
            case 1:
                return io.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza).getDescrizione(tipoCodice);
            case 2:
                return io.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione).getDescrizione(tipoCodice);
            case 3:
                return io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
            case 4:
                // The arc type's isFSB picks the single-track text; any other type shows as double
                // track.
                return da.getTipo().isFSB() ? testi.getString("TableModel.singleTrack") : testi.getString("TableModel.doubleTrack");
            case 5:
                // Finds the trainset by scanning for a matching id. Optional.get throws
                // NoSuchElementException if the id is not present.
                return io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream()
                        .filter(iComp -> iComp.getID() == hdwy.getIdComposizione1()).findFirst().get().getDescrizione(tipoCodice);
            case 6:
                return io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().stream()
                        .filter(iComp -> iComp.getID() == hdwy.getIdComposizione2()).findFirst().get().getDescrizione(tipoCodice);
            case 7:
                // Only FERMATA shows as a stop; every other passage type, including null, shows as
                // transit.
                return hdwy.getDaTipoPassaggio1() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
            case 8:
                return hdwy.getATipoPassaggio1() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
            case 9:
                return hdwy.getDaTipoPassaggio2() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
            case 10:
                return hdwy.getATipoPassaggio2() == TipoPassaggio.FERMATA ? testi.getString("TableModel.fermata") : testi.getString("TableModel.transito");
            case 11:
                // Columns 11 to 14 show tracks in train order (train 1 from and to, then train 2).
                // The from-tracks are looked up among the arc's origin station tracks and the
                // to-tracks among its destination station tracks. A null id gives an empty cell.
                return (hdwy.getIdBinarioProvenienza1() == null)
                        ? null
                        : io.getInfrastruttura().getBinariStazione(da.idLocalitaProvenienza).get(hdwy.getIdBinarioProvenienza1()).getDescrizione(tipoCodice);
            case 12:
                return (hdwy.getIdBinarioDestinazione1() == null)
                        ? null
                        : io.getInfrastruttura().getBinariStazione(da.idLocalitaDestinazione).get(hdwy.getIdBinarioDestinazione1()).getDescrizione(tipoCodice);
            case 13:
                return (hdwy.getIdBinarioProvenienza2() == null)
                        ? null
                        : io.getInfrastruttura().getBinariStazione(da.idLocalitaProvenienza).get(hdwy.getIdBinarioProvenienza2()).getDescrizione(tipoCodice);
            case 14:
                return (hdwy.getIdBinarioDestinazione2() == null)
                        ? null
                        : io.getInfrastruttura().getBinariStazione(da.idLocalitaDestinazione).get(hdwy.getIdBinarioDestinazione2()).getDescrizione(tipoCodice);
            case 15:
                return hdwy.getDistanziamento();
        }
        return "";
    }

    /**
     * Only the arc id and the spacing are Integer, so they sort and render as numbers; every other
     * column is String.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
            case 15:
                return Integer.class;
        }
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return testi.getString("TableModel.idArco");
            case 1:
                return testi.getString("TableModel.from");
            case 2:
                return testi.getString("TableModel.to");
            case 3:
                return testi.getString("TableModel.linea");
            case 4:
                return testi.getString("TableModel.binario");
            case 5:
                return testi.getString("TableModel.composizione1");
            case 6:
                return testi.getString("TableModel.composizione2");
            case 7:
                return testi.getString("TableModel.daTipoPassaggio1");
            case 8:
                return testi.getString("TableModel.aTipoPassaggio1");
            case 9:
                return testi.getString("TableModel.daTipoPassaggio2");
            case 10:
                return testi.getString("TableModel.aTipoPassaggio2");
            case 11:
                return testi.getString("TableModel.daBinario1");
            case 12:
                return testi.getString("TableModel.aBinario1");
            case 13:
                return testi.getString("TableModel.daBinario2");
            case 14:
                return testi.getString("TableModel.aBinario2");
            case 15:
                return testi.getString("TableModel.headway");
        }
        return "";
    }

}
