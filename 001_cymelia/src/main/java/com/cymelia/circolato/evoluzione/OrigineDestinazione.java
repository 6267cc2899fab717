/*
 * Holds an origin and a destination location ID as an immutable pair for use as a hash key. Both
 * IDs count for equality and hashing, in order, so (1, 2) and (2, 1) differ.
 */
package com.cymelia.circolato.evoluzione;

import com.cymelia.strutture.DatiArco;

/**
 * Stazioni di origine e destinazione in una tratta
 */
class OrigineDestinazione
{
    private final int idOrigine;
    private final int idDestinazione;

    OrigineDestinazione(int idOrigine, int idDestinazione)
    {
        this.idOrigine = idOrigine;
        this.idDestinazione = idDestinazione;
    }

    OrigineDestinazione(DatiArco da)
    {
        // Taken from the arc's origin and destination locations.
        this(da.idLocalitaProvenienza, da.idLocalitaDestinazione);
    }
    
    @Override
    public String toString()
    {
        return idOrigine + " " + idDestinazione;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Exact class match, so a subclass instance is never equal.
        if (getClass() != obj.getClass())
            return false;

        final OrigineDestinazione other = (OrigineDestinazione) obj;

        if (this.idOrigine != other.idOrigine)
            return false;

        if(this.idDestinazione != other.idDestinazione)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 5;

        // Example: (1, 2) gives 17 * (17 * 5 + 1) + 2 = 1464, while (2, 1) gives 1480.
        hash = 17 * hash + this.idOrigine;
        hash = 17 * hash + this.idDestinazione;

        return hash;
    }   
}
