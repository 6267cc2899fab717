package com.cymelia.strutture;

import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;

import java.util.Comparator;

/**
 * utilizzato per comparare oggetti con nome univoco in base alla descrizione del tipo di codice indicato;
 * le descrizioni nulle o vuote vanno in fondo
 */
public class ComparatoreNomeUnivocoTipiCodice implements Comparator<INomeUnivocoTipiCodice> {

    private IDatiTipoCodice tipoCodice;

    public ComparatoreNomeUnivocoTipiCodice(IDatiTipoCodice tipoCodice) {
        this.tipoCodice = tipoCodice;
    }

    @Override
    public int compare(INomeUnivocoTipiCodice o1, INomeUnivocoTipiCodice o2) {
        // A null element is treated like one with a null description, so nulls sort last too.
        String n1 = o1 == null ? null : o1.getDescrizione(tipoCodice);
        String n2 = o2 == null ? null : o2.getDescrizione(tipoCodice);

        if (n1 == null || n1.isEmpty()) {
            if (n2 == null || n2.isEmpty()) {
                return 0;
            }

            return 1;
        }

        if (n2 == null || n2.isEmpty()) {
            return -1;
        }

        // Only two non-empty descriptions reach here; the order is case-sensitive String order, so
        // "Z" sorts before "a".
        return n1.compareTo(n2);
    }


}
