/*
 * Orders items by ascending ID, returning o1's getID() minus o2's, so a smaller first ID sorts
 * first.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import java.util.Comparator;

public class NomeUnivocoTipiCodiceSerialComparator implements Comparator<INomeUnivocoTipiCodice> {

    @Override
    public int compare(INomeUnivocoTipiCodice o1, INomeUnivocoTipiCodice o2) {
        return o1.getID() - o2.getID();
    }
    
}
