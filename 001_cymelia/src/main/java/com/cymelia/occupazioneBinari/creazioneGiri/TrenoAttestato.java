package com.cymelia.occupazioneBinari.creazioneGiri;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.IDatiComposizione;

/**
 * A train that ends (inArrivo) or starts at the station, waiting to be joined into a turnaround.
 */
public class TrenoAttestato {

    public IDTreno idTreno;
    public IDatiComposizione composizione;
    /** Arrival time of an ending train, departure time of a starting one (seconds) */
    public int orario;
    /**
     * True for a train that ends here, so orario is its arrival and toString prints "arr"; false
     * prints "dep".
     */
    public boolean inArrivo;

    @Override
    public String toString() {
        return idTreno + (inArrivo ? " arr " : " dep ") + orario;
    }
}
