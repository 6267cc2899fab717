/*
 * Holds an occupation record with two times; sorting orders tuples by ascending oraP.
 */
package com.cymelia.occupazioneBinari;

class TuplaOccupazione implements Comparable<TuplaOccupazione>
{
    int oraA;
    int oraP;
    DatiOccupazioneBinario dob;
    
    @Override
    public int compareTo(TuplaOccupazione to)
    {
        return oraP-to.oraP;
    }
}
