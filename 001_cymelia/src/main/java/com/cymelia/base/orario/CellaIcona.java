/*
 * Carries a table cell's text, icon and tooltip in public fields; toString returns only the text.
 */
package com.cymelia.base.orario;

import java.util.List;

import javax.swing.Icon;

public class CellaIcona {
    public String testo;
    public Icon icona;
    public String tooltip;

    public CellaIcona(String testo, Icon icona, String tooltip) {
        this.testo = testo;
        this.icona = icona;
        this.tooltip = tooltip;
    }

    public CellaIcona(String testo, List<Icon> icone, String tooltip) {
        this.testo = testo;
        this.tooltip = tooltip;
        // A null or empty list leaves icona null; a single icon is used as is, while two or more
        // are combined into one CompoundIcon.
        if ((icone != null) && !icone.isEmpty()) {
            if (icone.size() == 1) {
                icona = icone.get(0);
            } else {
                icona = new CompoundIcon(icone);
            }
        }
    }

    @Override
    public String toString() {
        return testo;
    }
}
