/*
 * Holds one single train as public fields: its data, route, composition changes and periodicities.
 * It has no behaviour.
 */
package com.cymelia.motoreOrario.versioni;

import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.util.LinkedList;

public class StoricoTreno {

    public DatiTrenoSingolo datiTreno;
    public LinkedList<DatiPercorsoLocalita> percorso;
    public LinkedList<DatiCambioComposizioneTreno> cambiComposizione;
    public LinkedList<DatiPeriodicitaTreno> periodicita;
}
