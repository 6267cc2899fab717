/*
 * Station dwell-time record whose identity is the family, the passage, the stop flag and the
 * station track. equals and hashCode leave out perditempoArrivo and perditempoPartenza, so two
 * records that differ only in their times count as the same key in sets and maps.
 */
package com.cymelia.fondamentali;

import java.util.Objects;

/*
Dati dei perditempi di stazione
*/
public class DatiPerditempiStazione
{
    public int idFamiglia;
    public int passaggio;
    public boolean fermata;
    public int perditempoArrivo;
    public int perditempoPartenza;
    public Integer idBinarioStazione;

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 17 * hash + this.idFamiglia;
        hash = 17 * hash + this.passaggio;
        hash = 17 * hash + (this.fermata ? 1 : 0);
        // Objects.hashCode gives 0 for a null track id, which matches the null-aware
        // Objects.equals used in equals.
        hash = 17 * hash + Objects.hashCode(this.idBinarioStazione);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes exactly means an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        final DatiPerditempiStazione other = (DatiPerditempiStazione) obj;
        if (this.idFamiglia != other.idFamiglia)
            return false;
        if (this.passaggio != other.passaggio)
            return false;
        if (this.fermata != other.fermata)
            return false;
        if (!Objects.equals(this.idBinarioStazione, other.idBinarioStazione))
            return false;
        return true;
    }
       
}
