/*
 * Declares read access to a route segment: its start and end localities and passages, the family
 * path localities it spans, and integer times at its start and end stations.
 */
package com.cymelia.schemaLinee.UIC405;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;

import java.util.List;

public interface SpezzoneConsiderato {

    public DatiLocalita getLocalitaInizio();

    public DatiLocalita getLocalitaFine();

    public Integer getPassaggioInizio();

    public Integer getPassaggioFine();

    public List<DatiFamigliaPercorsoLocalita> getSpezzonePercorso();

    public int getTempoCalcolatoStazioneInizio();

    public int getTempoPianificatoStazioneInizio();

    public int getTempoCalcolatoStazioneFine();

}
