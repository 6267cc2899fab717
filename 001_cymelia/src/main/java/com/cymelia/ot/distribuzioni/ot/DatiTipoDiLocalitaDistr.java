/*
 * Wraps either a locality type or a single placeholder entry with no type, marked by isPartenza,
 * for use in lists; getAll builds the list, and for the placeholder the accessors return 0 or an
 * empty description.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Classe segnaposto per il tipo di località da estrarre
 */
class DatiTipoDiLocalitaDistr {
    private final IDatiTipoDiLocalita dtdl;
    private final boolean isPartenza;

    private DatiTipoDiLocalitaDistr(IDatiTipoDiLocalita dtdl) {
        this.dtdl = dtdl;
        this.isPartenza = false;
    }

    /**
     * Placeholder constructor: no type and isPartenza true; only getAll creates instances.
     */
    private DatiTipoDiLocalitaDistr() {
        this.dtdl = null;
        this.isPartenza = true;
    }

    boolean isPartenza() {
        return isPartenza;
    }

    @Deprecated
    int getIdTipo() {
        if (isPartenza || dtdl == null) {
            return 0;
        }
        return dtdl.getID();
    }

    IDatiTipoDiLocalita getTipo() {
        return dtdl;
    }

    /**
     * Returns the placeholder first, then each type that has a description for tipoCodice, sorted
     * by that description. When two types share a description, the TreeMap keeps the one that
     * comes later in getTipiDiLocalitaOrdinati order.
     */
    static List<DatiTipoDiLocalitaDistr> getAll(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
        List<DatiTipoDiLocalitaDistr> dtdldList = new ArrayList<DatiTipoDiLocalitaDistr>();
        dtdldList.add(new DatiTipoDiLocalitaDistr());
        TreeMap<String, DatiTipoDiLocalitaDistr> dtdldMap = new TreeMap<String, DatiTipoDiLocalitaDistr>();
        for (IDatiTipoDiLocalita dtdl : io.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
            if (dtdl.getDescrizione(tipoCodice) != null) {
                dtdldMap.put(dtdl.getDescrizione(tipoCodice), new DatiTipoDiLocalitaDistr(dtdl));
            }
        }
        dtdldList.addAll(dtdldMap.values());
        return dtdldList;
    }

    String getDescrizione(IDatiTipoCodice tipoCodice) {
        if (isPartenza || dtdl == null) {
            return "";
        }
        return dtdl.getDescrizione(tipoCodice);
    }

}
