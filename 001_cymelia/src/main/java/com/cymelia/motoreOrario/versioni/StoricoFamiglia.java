/*
 * Holds a family of trains as a plain set of public fields. These are its member trains, family
 * data, composition changes, route, periodicities, and the placements that differ per train. It
 * has no behaviour of its own.
 */
package com.cymelia.motoreOrario.versioni;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiFamigliaTreni;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiTrenoFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StoricoFamiglia {

    public List<DatiTrenoFamiglia> listaTreniFamiglia;
    public DatiFamigliaTreni df;
    public LinkedList<IDatiCambioComposizioneFamiglia> cambiComposizione;
    public LinkedList<DatiFamigliaPercorsoLocalita> percorso;
    /**
     * For each family train, a map from Integer keys to the placement data that differs for that
     * train.
     */
    public HashMap<DatiTrenoFamiglia, Map<Integer, DatiPercorsoPiazzamento>> piazzamentiDiversi;
    public LinkedList<DatiPeriodicitaFamiglia> periodicita;
}
