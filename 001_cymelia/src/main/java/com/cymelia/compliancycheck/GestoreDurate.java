/*
 * Groups trains by departure station, destination station and trip duration, with one Durate entry
 * per group listing its trains; reset empties every group.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestoreDurate {
    private List<Durate> durate;

    public GestoreDurate() {
        durate = new ArrayList<>();
    }

    public void addDurata(String stazionePartenza, String stazioneDestinazione, int durata, IDTreno idTreno) {
        Durate d = new Durate(stazionePartenza, stazioneDestinazione, durata, idTreno);
        // Lookup relies on Durate.equals; on a match the train is appended to that entry instead
        // of adding a second entry.
        if (durate.contains(d)) {
           durate.get(durate.indexOf(d)).treni.add(idTreno);
        } else {
            durate.add(d);
        }
    }

    public Map<Integer, Integer> getDurate(String stazionePartenza,String stazioneDestinazione) {
        HashMap<Integer, Integer> mapDurate = new HashMap<>();
        for (Durate d: durate) {
            if (d.stazionePartenza.equals(stazionePartenza) && d.stazioneDestinazione.equals(stazioneDestinazione)) {
                // Maps each duration to its number of trains; a later entry with the same duration
                // overwrites an earlier one.
                mapDurate.put(d.durata, d.treni.size());
            }
        }
        return mapDurate;
    }

    public List<IDTreno> getTreniDurata(String stazionePartenza,String stazioneDestinazione, int durata) {
        for (Durate d: durate) {
            if (d.stazionePartenza.equals(stazionePartenza) && d.stazioneDestinazione.equals(stazioneDestinazione) && d.durata == durata) {
                // Returns the entry's own list, so changes made by the caller alter the stored
                // group.
                return d.treni;
            }
        }
        return new ArrayList<>();
    }

    void reset() {
        durate.clear();
    }
}
