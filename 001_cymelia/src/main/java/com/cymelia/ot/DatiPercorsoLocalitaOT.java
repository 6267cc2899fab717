package com.cymelia.ot;

import com.cymelia.strutture.DatiPercorsoLocalita;

public class DatiPercorsoLocalitaOT extends DatiPercorsoLocalita {

    /**
     * Indica la latenza media nel partire in quella localita'
     */
    public Integer ritardoMedioDiSosta;
    /**
     * Stays null when no departure distribution is assigned.
     */
    public String distribuzionePartenza;
}
