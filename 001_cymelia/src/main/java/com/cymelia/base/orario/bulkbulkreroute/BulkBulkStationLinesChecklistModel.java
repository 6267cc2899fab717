/*
 * A list model of the lines at a rule's departure or destination station, each wrapped as a
 * check-box item that records whether the rule already uses it. setData rebuilds the list by
 * scanning every arc of the infrastructure for arcs touching the station. It keeps one item per
 * line id and sorts the items. setTipoCodice relabels the items and re-sorts them. Index-based
 * selection reads and writes go straight to the items.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;

public class BulkBulkStationLinesChecklistModel extends AbstractListModel<BulkBulkCheckBoxDatiLinea> {

    private final List<BulkBulkCheckBoxDatiLinea> availableLines;

    public BulkBulkStationLinesChecklistModel() {
        this.availableLines = new ArrayList<>();
    }

    public void setTipoCodice(IDatiTipoCodice tipoCodice) {
        for (BulkBulkCheckBoxDatiLinea dl : availableLines) {
            dl.setTipoCodice(tipoCodice);
        }
        // The items are re-sorted after relabelling, then the whole range is fired as changed.
        Collections.sort(availableLines);
        fireContentsChanged(this, 0, this.getSize());
    }

    //----------------------------------------------------------------------------------------------------------------------
    boolean isSelected(int index) {
        // An out-of-range index reads as unselected rather than throwing.
        if (index >= 0 && index < availableLines.size()) {
            return availableLines.get(index).isSelected();
        }
        return false;
    }

    void setSelected(int index, boolean b) {
        if (index >= 0 && index < availableLines.size()) {
            // No event is fired here, so views are not notified of this change.
            availableLines.get(index).setSelected(b);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public int getSize() {
        return availableLines.size();
    }

    @Override
    public BulkBulkCheckBoxDatiLinea getElementAt(int index) {
        return availableLines.get(index);
    }

    //----------------------------------------------------------------------------------------------------------------------
    void setData(InterfacciaOrario io, BulkBulkRule parentRule, boolean isDeparture, IDatiTipoCodice tipoCodice) {
        // reset fires no event, so the single event at the end covers both the clearing and the
        // refilling.
        this.reset();
        if (parentRule != null) {
            // isDeparture picks both the rule's line list and the station for the same side.
            List<Integer> idLinee = isDeparture ? parentRule.getIdLineeProvenienza() : parentRule.getIdLineeDestinazione();
            BulkBulkRerouteStation localita = isDeparture ? parentRule.getLocalitaProvenienza() : parentRule.getLocalitaDestinazione();
            // When the station is null or isNone() holds, the list stays empty.
            if (localita != null && !localita.isNone()) {
                Set<Integer> idLineeAggiunte = new HashSet<>();
                for (DatiArco da : io.getInfrastruttura().mapArchi().values()) {
                    if (da.idLinea != null && !idLineeAggiunte.contains(da.idLinea) && (da.idLocalitaProvenienza == localita.getIdLocalita() || da.idLocalitaDestinazione == localita.getIdLocalita())) {
                        final BulkBulkCheckBoxDatiLinea rendering = new BulkBulkCheckBoxDatiLinea(parentRule, isDeparture, io.getInfrastruttura().mapLinee().get(da.idLinea), tipoCodice, idLinee.contains(da.idLinea));
                        availableLines.add(rendering);
                        idLineeAggiunte.add(da.idLinea);
                    }
                }

                // The items are ordered by their natural ordering.
                Collections.sort(availableLines);
            }
        }
        fireContentsChanged(this, 0, this.getSize());
    }

    void reset() {
        // This clears without notifying listeners, so callers must fire an event afterwards, as
        // setData does.
        availableLines.clear();
    }

}
