/*
 * Same record shape as DatiCircolatoLinea but naming the train by model id and number text; it
 * sorts by giornata then ora, and null sorts first.
 */
package com.cymelia.strutture;

public class DatiCircolatoLinea2 implements Comparable<DatiCircolatoLinea2>
{
    public int idModelloTreno;
    public String numeroTreno;
    public int giornata;
    public int idArco;
    public int progressiva;
    public int ora;
    
    @Override
    public int compareTo(DatiCircolatoLinea2 dcl)
    {
        if(dcl == null) return 1;
        
        int r = this.giornata - dcl.giornata;
        if(r != 0) return r;
        
        return this.ora - dcl.ora;
    }
}
