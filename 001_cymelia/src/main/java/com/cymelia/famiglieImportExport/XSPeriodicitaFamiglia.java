package com.cymelia.famiglieImportExport;

/**
 * Dati di una periodicità di una famiglia per importazione/esportazione: il servizio è scritto
 * per descrizione, e vale dal passaggio indicato.
 */
public class XSPeriodicitaFamiglia {

    private int daPassaggio;
    private String codiceServizio;

    /**
     * codiceServizio receives the service's description, which is the text the import matches.
     */
    public XSPeriodicitaFamiglia(int daPassaggio, String codiceServizio) {
        this.daPassaggio = daPassaggio;
        this.codiceServizio = codiceServizio;
    }

    public int getDaPassaggio() {
        return daPassaggio;
    }

    public String getCodiceServizio() {
        return codiceServizio;
    }
}
