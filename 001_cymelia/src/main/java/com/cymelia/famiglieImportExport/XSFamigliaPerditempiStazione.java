package com.cymelia.famiglieImportExport;

import com.cymelia.fondamentali.DatiPerditempiStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiTipoCodice;

/**
 * Dati di un perditempo di stazione di una famiglia per importazione/esportazione. Il binario è
 * scritto per nome nel tipo codice dell'esportazione.
 */
public class XSFamigliaPerditempiStazione {

    private int passaggio;
    private boolean fermata;
    private int perditempoArrivo;
    private int perditempoPartenza;
    private String nomeBinario;

    /**
     * idLocalita must be the location of passage dps.passaggio on the family route, because the
     * track name is looked up there. A null track is written as null.
     */
    public XSFamigliaPerditempiStazione(InterfacciaOrario io, int idLocalita, DatiPerditempiStazione dps, IDatiTipoCodice tipoCodice) {
        this.passaggio = dps.passaggio;
        this.fermata = dps.fermata;
        this.perditempoArrivo = dps.perditempoArrivo;
        this.perditempoPartenza = dps.perditempoPartenza;
        this.nomeBinario = dps.idBinarioStazione == null ? null
                : io.getInfrastruttura().getNomeBinarioStazione(idLocalita, dps.idBinarioStazione, tipoCodice.getID());
    }
}
