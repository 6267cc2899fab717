package com.cymelia.occupazioneBinari.creazioneGiri;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;

/**
 * A train that stops at or passes the station, holding a track from oraArrivo to oraPartenza.
 */
public class TrenoInTransito {

    public IDTreno idTreno;
    public IDatiComposizione composizione;
    public int oraArrivo;
    public int oraPartenza;
    /**
     * Integer rather than int, so a train can have no track (null).
     */
    public Integer idBinario;
}
