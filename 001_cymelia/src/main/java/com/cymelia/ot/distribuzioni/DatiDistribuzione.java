/*
 * Holds a distribution for one group and locality type; the constructor creates its percentage map
 * empty.
 */
package com.cymelia.ot.distribuzioni;

import java.util.HashMap;
import java.util.Map;

public class DatiDistribuzione{
    public Map<Integer, Integer> percentualiDistribuzione;
    public int idGruppo;
    public int idTipoLocalita;
    
    public DatiDistribuzione(){
        percentualiDistribuzione = new HashMap<Integer, Integer>();
    }
}
