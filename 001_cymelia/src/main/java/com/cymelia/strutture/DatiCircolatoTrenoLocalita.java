/*
 * Record of one stop in a train's sequence, sorted by train id and then by progressivo; giornata
 * plays no part in the ordering.
 */
package com.cymelia.strutture;

public class DatiCircolatoTrenoLocalita implements Comparable<DatiCircolatoTrenoLocalita>
{
    public int idCircolatoTreno;
    public int giornata;
    public int progressivo;
    public int idLocalita;
    /**
     * Both times start at -1 and stay so unless a caller assigns them.
     */
    public int oraArrivo = -1;
    public int oraPartenza = -1;
    
    @Override
    public int compareTo(DatiCircolatoTrenoLocalita o)
    {
        // Subtraction gives the sign directly, e.g. train 4 against train 9 returns -5.
        if(idCircolatoTreno != o.idCircolatoTreno) return (idCircolatoTreno - o.idCircolatoTreno);
        
        return (progressivo - o.progressivo);
    }

    public int getIdCircolatoTreno()
    {
        return idCircolatoTreno;
    }

    public int getGiornata()
    {
        return giornata;
    }

    public int getProgressivo()
    {
        return progressivo;
    }

    public int getIdLocalita()
    {
        return idLocalita;
    }

    public int getOraArrivo()
    {
        return oraArrivo;
    }

    public int getOraPartenza()
    {
        return oraPartenza;
    }
}
