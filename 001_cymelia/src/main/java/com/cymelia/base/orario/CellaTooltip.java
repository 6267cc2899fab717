/*
 * Immutable pair of cell text and tooltip, where toString returns only the text.
 */
package com.cymelia.base.orario;

public class CellaTooltip {
    private final String testo;
    private final String tooltip;

    /**
     * With a single argument the tooltip repeats the text.
     */
    public CellaTooltip(String testo) {
        this(testo, testo);
    }

    public CellaTooltip(String testo, String tooltip) {
        this.testo = testo;
        this.tooltip = tooltip;
    }

    public String getTesto() {
        return testo;
    }

    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        return testo;
    }
}
