/*
 * Root object of an export file, aliased datiFamiglie: the families plus the description of the
 * code type used, as ExportFamiglieThread fills it.
 */
package com.cymelia.famiglieImportExport;

import java.util.List;

/**
 * Dati delle famiglie per importazione/esportazione.
 *
 */
public class XSDatiFamiglie {

    /**
     * XStream writes the field name famiglieTreni, not the accessor name getFamiglie.
     */
    private List<XSFamigliaTreni> famiglieTreni;
    private String tipoCodice;

    public XSDatiFamiglie(List<XSFamigliaTreni> famiglie, String tipoCodice) {
        famiglieTreni = famiglie;
        this.tipoCodice = tipoCodice;
    }

    public List<XSFamigliaTreni> getFamiglie() {
        return famiglieTreni;
    }

    public void setFamiglie(List<XSFamigliaTreni> famiglie) {
        this.famiglieTreni = famiglie;
    }

    public String getTipoCodice() {
        return tipoCodice;
    }

    public void setTipoCodice(String tipoCodice) {
        this.tipoCodice = tipoCodice;
    }
}
