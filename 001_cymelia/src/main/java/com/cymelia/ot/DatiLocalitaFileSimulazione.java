package com.cymelia.ot;

import com.cymelia.strutture.IDatiTipoDiLocalita;

/**
 * Questa classe serve per rendersi conto in quali localitÃ  e' presente un dato
 * percorso per indicare eventuali vuoti di dati nelle localita' intermedie
 *
 */
public class DatiLocalitaFileSimulazione {

    /**
     * Each instance links one locality to the simulation file that contains it.
     */
    public int idLocalita;
    public IDatiTipoDiLocalita tipoLocalita;
    public String descrizione;
    public int idFileSimulazione;
    public String descizioneZonaSim;
}
