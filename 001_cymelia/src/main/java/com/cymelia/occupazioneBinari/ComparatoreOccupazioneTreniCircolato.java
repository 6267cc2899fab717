/*
 * Orders list cell models only by their values through ComparatoreNumeroTreno, ignoring
 * gruppoOrdinamento, unlike the grouped comparator in this package.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.strutture.DatiColoredListCellModel;

import java.util.Comparator;

class ComparatoreOccupazioneTreniCircolato implements Comparator<DatiColoredListCellModel> {
    ComparatoreNumeroTreno cnt=new ComparatoreNumeroTreno();
    @Override
    public int compare(DatiColoredListCellModel o1, DatiColoredListCellModel o2) {
        return cnt.compare(o1.getValore(), o2.getValore());
    }
    
    
}
