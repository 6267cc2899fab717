/*
 * Plain record whose equals and hashCode use only idCircolatoTreno, so two objects with the same
 * id match in hash collections whatever their other fields; hashCode is the id itself.
 */
package com.cymelia.strutture;

public class DatiCircolatoTreno
{
    public int idCircolatoTreno;
    public String nome;
    public int giornataInizio;
    public int idScenario;
    public Integer idCategoria;
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if(!(obj instanceof DatiCircolatoTreno)) return false;
        DatiCircolatoTreno dct = (DatiCircolatoTreno)obj;        
        return idCircolatoTreno == dct.idCircolatoTreno;
    }

    @Override
    public int hashCode()
    {
        return idCircolatoTreno;
    }
}
