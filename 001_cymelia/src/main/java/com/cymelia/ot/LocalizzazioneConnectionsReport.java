/*
 * Holds one connection between two trains at a locality: their ids and rankings, the delta and a
 * description.
 */
package com.cymelia.ot;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class LocalizzazioneConnectionsReport {

    public String descrizione;
    public IDTreno idTreno1;
    public int idClassifica1;
    public IDTreno idTreno2;
    public int idClassifica2;
    public int idLocalita;
    public int delta;
}
