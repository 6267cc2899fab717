/*
 * Record of a train id, day, arc, progressive and time that sorts by giornata and then by ora; a
 * null argument sorts before any instance.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

public class DatiCircolatoLinea implements Comparable<DatiCircolatoLinea>
{
    public IDTreno idTreno;
    public int giornata;
    public int idArco;
    public int progressiva;
    public int ora;
    
    @Override
    public int compareTo(DatiCircolatoLinea dcl)
    {
        if(dcl == null) return 1;
        
        int r = this.giornata - dcl.giornata;
        if(r != 0) return r;
        
        return this.ora - dcl.ora;
    }
}
