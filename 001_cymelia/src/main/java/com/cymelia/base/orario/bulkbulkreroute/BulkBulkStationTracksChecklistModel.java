/*
 * Backs a Swing list with one checkbox entry per track of a reroute rule's departure or
 * destination station. setData clears the entries and reads the station and chosen track ids from
 * the side isDeparture picks. It then builds an entry for each track the infrastructure lists for
 * that station, ticks those the rule holds, sorts them and notifies listeners. setTipoCodice later
 * pushes a new code type into every entry and re-sorts.
 */
package com.cymelia.base.orario.bulkbulkreroute;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

public class BulkBulkStationTracksChecklistModel extends AbstractListModel<BulkBulkCheckBoxDatiBinario>
{
    /**
     * Display order is the index order of this list, rebuilt by setData.
     */
    private final List<BulkBulkCheckBoxDatiBinario> availableTracks = new ArrayList<>();

    public void setTipoCodice(IDatiTipoCodice tipoCodice)
    {
        for (BulkBulkCheckBoxDatiBinario db : availableTracks)
            db.setTipoCodice(tipoCodice);
        // Re-sorted with the entries' own ordering after the change, then one event covers the
        // whole list.
        Collections.sort(availableTracks);
        fireContentsChanged(this, 0, getSize());
    }

    boolean isSelected(int index)
    {
        // Indexes outside the list read as unselected instead of throwing.
        if (index >= 0 && index < availableTracks.size())
            return availableTracks.get(index).isSelected();
        return false;
    }

    void setSelected(int index, boolean b)
    {
        if (index < 0 || index >= availableTracks.size())
            return;
        else
            availableTracks.get(index).setSelected(b);
    }

    @Override
    public int getSize()
    {
        return availableTracks.size();
    }

    @Override
    public BulkBulkCheckBoxDatiBinario getElementAt(int index)
    {
        return availableTracks.get(index);
    }

    void setData(InterfacciaOrario io, BulkBulkRule parentRule, boolean isDeparture, IDatiTipoCodice tipoCodice)
    {
        // Clearing first means repeated calls replace the entries rather than adding to them.
        reset();
        if (parentRule != null)
        {
            List<Integer> idBinari = isDeparture ? parentRule.getIdBinariProvenienza() : parentRule.getIdBinariDestinazione();
            BulkBulkRerouteStation localita = isDeparture ? parentRule.getLocalitaProvenienza() : parentRule.getLocalitaDestinazione();
            // A missing or none station leaves the list empty.
            if (localita != null && !localita.isNone())
            {
                Map<Integer, DatiBinario> mapBinariLocalita = io.getInfrastruttura().getBinariStazione(localita.getIdLocalita());
                if (mapBinariLocalita != null)
                {
                    for (int idBinario : mapBinariLocalita.keySet())
                    {
                        DatiBinario db = mapBinariLocalita.get(idBinario);
                        // A rule with no track list selects nothing; otherwise a track is ticked
                        // only if its id is in the list.
                        boolean isSelected = idBinari == null ? false : idBinari.contains(idBinario);

                        BulkBulkCheckBoxDatiBinario rendering = new BulkBulkCheckBoxDatiBinario(parentRule, isDeparture, db, tipoCodice, isSelected);
                        availableTracks.add(rendering);
                    }
                    Collections.sort(availableTracks);
                }
            }
        }
        // Fired on every path, so a view also refreshes when the list ends up empty.
        fireContentsChanged(this, 0, getSize());
    }

    void reset()
    {
        availableTracks.clear();
    }

}
