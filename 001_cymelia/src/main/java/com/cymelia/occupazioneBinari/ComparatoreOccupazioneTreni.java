/*
 * Orders list cell models by descending gruppoOrdinamento and, within one group, by value using
 * ComparatoreNumeroTreno.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.strutture.DatiColoredListCellModel;

import java.util.Comparator;

class ComparatoreOccupazioneTreni implements Comparator<DatiColoredListCellModel> {
    ComparatoreNumeroTreno cnt=new ComparatoreNumeroTreno();
    @Override
    public int compare(DatiColoredListCellModel o1, DatiColoredListCellModel o2) {
        if(o1.gruppoOrdinamento==o2.gruppoOrdinamento) {
            return cnt.compare(o1.getValore(), o2.getValore());
        } else {
            // Subtracting o1 from o2 reverses the order: groups 2 and 1 give -1, so group 2 sorts
            // first.
            return o2.gruppoOrdinamento-o1.gruppoOrdinamento;  //inverto
        }
    }
    
    
}
