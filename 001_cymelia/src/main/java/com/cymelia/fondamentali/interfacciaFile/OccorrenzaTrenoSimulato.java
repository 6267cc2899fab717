package com.cymelia.fondamentali.interfacciaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * One simulated run (one day) of a train: for each pass that the run has, the deviations from the
 * schedule, in pass order.
 */
public class OccorrenzaTrenoSimulato {

    private final List<DatiPercorsoLocalitaSimulato> listPercorso = new ArrayList<>();

    /**
     * This is the live list. It must stay sorted by pass for getPassaggio to find entries.
     */
    public List<DatiPercorsoLocalitaSimulato> getListPercorso() {
        return listPercorso;
    }

    /** The data of a pass, added in its place the first time. */
    DatiPercorsoLocalitaSimulato getPassaggio(int passaggio) {
        int i = 0;
        while (i < listPercorso.size() && listPercorso.get(i).getPassaggio() < passaggio) {
            i++;
        }
        if (i < listPercorso.size() && listPercorso.get(i).getPassaggio() == passaggio) {
            return listPercorso.get(i);
        }
        DatiPercorsoLocalitaSimulato dpls = new DatiPercorsoLocalitaSimulato(passaggio);
        // Inserted before the first larger pass: with passes 1, 2, 5, pass 3 goes to index 2.
        listPercorso.add(i, dpls);
        return dpls;
    }
}
