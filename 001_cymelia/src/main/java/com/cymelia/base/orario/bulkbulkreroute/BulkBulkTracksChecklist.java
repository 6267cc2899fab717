/*
 * Shows a track model as a list of plain JCheckBoxes and tells the owning reroute frame about each
 * checkbox update.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.fondamentali.CheckBoxList;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;

class BulkBulkTracksChecklist extends CheckBoxList {

    private final BulkBulkRerouteFrame parent;

    BulkBulkTracksChecklist(BulkBulkRerouteFrame parent) {
        super(false);
        this.parent = parent;
    }

    /**
     * Each checkbox copies its entry's text and selection once and has no link back to the model
     * entry.
     */
    void setTrackListData(BulkBulkStationTracksChecklistModel model) {
        List<JCheckBox> jcbVector = new LinkedList<>();
        for (int i = 0; i < model.getSize(); i++) {
            BulkBulkCheckBoxDatiBinario dbRender = model.getElementAt(i);
            JCheckBox jcb = new JCheckBox();
            jcb.setText(dbRender.toString());
            jcb.setSelected(model.isSelected(i));

            jcbVector.add(jcb);
        }
        setListData(jcbVector);
    }

    @Override
    protected void aggiornaJCheckBox() {
        super.aggiornaJCheckBox();
        // The frame refreshes only after the base class has handled the update.
        parent.refreshData();
    }
}
