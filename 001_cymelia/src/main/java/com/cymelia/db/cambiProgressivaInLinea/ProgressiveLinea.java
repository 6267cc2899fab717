package com.cymelia.db.cambiProgressivaInLinea;

import java.util.ArrayList;
import java.util.List;

/**
 * Points for one line, kept in the order they were added. maxProgressiva is stored but not read by
 * this class.
 */
class ProgressiveLinea {

    private final int idLinea;
    private final List<PuntoCambioProgressiva> listPunti;
    private final int maxProgressiva;

    ProgressiveLinea(int idLinea, int maxProgressiva) {
        this.idLinea = idLinea;
        this.maxProgressiva = maxProgressiva;
        this.listPunti = new ArrayList<>();
    }

    void addPuntoCambioProgressiva(PuntoCambioProgressiva pcp) {
        this.listPunti.add(pcp);
    }

    public int getIdLinea() {
        return idLinea;
    }

    public List<PuntoCambioProgressiva> getListPunti() {
        return listPunti;
    }

    /**
     * Keeps every zero-offset point and adds one for each arc that ends with a non-zero point. The
     * added point goes on the next arc (progressiva + 1) at offset 0, with new progressiva =
     * length + nuova - punto. Example: arc 1, length 40, last point 30 to 785, gives arc 2, offset
     * 0, 40 + 785 - 30 = 795. Non-zero points are dropped from the result.
     */
    public List<PuntoCambioProgressiva> getListPuntiPulita() {
        List<PuntoCambioProgressiva> pcpList = new ArrayList<>();

        PuntoCambioProgressiva lastPcp = null;

        for (PuntoCambioProgressiva pcp : listPunti) {
            if (pcp.getPuntoCambioProgressiva() == 0) {
                pcpList.add(pcp);
            } else if (lastPcp != null && lastPcp.getProgressiva() != pcp.getProgressiva()) {
                if (lastPcp.getPuntoCambioProgressiva() == 0) {
                    // in questo caso non serve
                } else {
                    // E' il caso speciale che in una linea sono presenti punti intermedi e non tutti sono sullo stesso arco ma solo i primi di un arco
                    // ES. Se dal primo arco vengono imputati due cambi di progressiva degli archi finali,es
                    // progressiva | puntocambio |nuova progressiva
                    // -> 1 - 25 - 780
                    // -> 1 - 30 - 785
                    // -> 2 - 0 - 790
                    // l'arco 2 non avrà punti di reset delle progressive, il punto di cambio è quello precedente. In questo caso lo devo aggiungere.

                    pcpList.add(new PuntoCambioProgressiva(lastPcp.getProgressiva() + 1, 0, lastPcp.getLunghezzaArco() + lastPcp.getNuovaProgressiva() - lastPcp.getPuntoCambioProgressiva(), -1, lastPcp.isDirezioneNormale()));
                }
            }
            lastPcp = pcp;
        }

        // The last arc of the line gets the same closing point, because no later arc triggers the
        // check in the loop.
        if (lastPcp != null && lastPcp.getPuntoCambioProgressiva() != 0) {
            pcpList.add(new PuntoCambioProgressiva(lastPcp.getProgressiva() + 1, 0, lastPcp.getLunghezzaArco() + lastPcp.getNuovaProgressiva() - lastPcp.getPuntoCambioProgressiva(), -1, lastPcp.isDirezioneNormale()));
        }

        return pcpList;
    }

}
