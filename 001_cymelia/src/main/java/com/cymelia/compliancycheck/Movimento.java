/*
 * Pairs a time with a train; the natural order is ascending time.
 */
package com.cymelia.compliancycheck;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class Movimento implements Comparable<Movimento>{
    public int orario;
    public IDTreno idTreno;

    public Movimento(int orario, IDTreno idTreno) {
        this.orario = orario;
        this.idTreno = idTreno;
    }
    
    @Override
    public int compareTo(Movimento o) {
        // The sign of the difference gives the order: 540 against 600 yields -60.
        return orario - o.orario;
    }
}
