package com.cymelia.ot;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Area di simulazione di uno scenario (tblAreaSimulazione): le localita' comprese
 * (tblLocalitaAreaSimulazione) e il poligono che la delimita (tblPoligonoAreaSimulazione), come
 * per i file di simulazione OpenTrack.
 */
public class AreaSimulazione implements Comparable<AreaSimulazione> {

    /**
     * localitaComprese holds the ids of the localities in this area; polilinea holds the polygon
     * vertices in the order of their Progressivo.
     */
    public int idArea;
    public String descrizione;
    public String uuid;
    public Set<Integer> localitaComprese = new HashSet<Integer>();
    public LinkedList<Posizione> polilinea = new LinkedList<Posizione>();

    public AreaSimulazione() {
    }

    /**
     * Natural order: by description ignoring case, areas without a description last.
     */
    @Override
    public int compareTo(AreaSimulazione o) {
        // Two areas without a description compare as 0, and so do descriptions that differ only in
        // case. A sorted set would therefore keep only one of them.
        if (descrizione == null)
            return o.descrizione == null ? 0 : 1;
        if (o.descrizione == null)
            return -1;
        return String.CASE_INSENSITIVE_ORDER.compare(descrizione, o.descrizione);
    }
}
