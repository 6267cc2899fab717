/*
 * A check-box list of a station's lines that mirrors a BulkBulkStationLinesChecklistModel. It asks
 * the parent frame to refresh whenever the boxes change. setTrackListData builds one JCheckBox per
 * model row, labelled with its toString and ticked from the model's selection.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.fondamentali.CheckBoxList;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;

public class BulkBulkStationLinesChecklist extends CheckBoxList {

    private final BulkBulkRerouteFrame parent;

    BulkBulkStationLinesChecklist(BulkBulkRerouteFrame parent) {
        super(false);
        this.parent = parent;
    }

    void setTrackListData(BulkBulkStationLinesChecklistModel model) {
        List<JCheckBox> jcbVector = new LinkedList<>();
        for (int i = 0; i < model.getSize(); i++) {
            BulkBulkCheckBoxDatiLinea dbRender = model.getElementAt(i);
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
        // This runs after the base class has updated its boxes, so the frame refreshes from the
        // new state.
        parent.refreshData();
    }
}
