/*
 * Holds one special-format interval of a service periodicity: a day range from daGiorno to
 * aGiorno, whether the service is included or excluded there, and its sequence position. Values
 * are copied from any IDatiPeriodicitaSpeciale, either keeping the source's sequence or taking a
 * new one. The owning DatiPeriodicitaServizio passes list positions, so sequences run 0, 1, 2
 * after each add or set.
 */
package com.cymelia.strutture;

import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;

/**
 * Periodicitą in formato speciale
 */
public class DatiPeriodicitaSpeciale implements IDatiPeriodicitaSpeciale {
    private DatiPeriodicitaServizio dps;
    public int sequenza;
    public boolean includi;
    public int daGiorno;
    public int aGiorno;

    public DatiPeriodicitaSpeciale(DatiPeriodicitaServizio dps) {
        this.dps = dps;
    }

    public DatiPeriodicitaSpeciale(DatiPeriodicitaServizio dps, IDatiPeriodicitaSpeciale dpsp) {
        this(dps, dpsp, dpsp.getSequenza());
    }

    /**
     * The sequenza argument replaces the source's. For example, the third element added to the
     * owner's list gets sequenza 2, whatever the source had.
     */
    public DatiPeriodicitaSpeciale(DatiPeriodicitaServizio dps, IDatiPeriodicitaSpeciale dpsp, int sequenza) {
        this.dps = dps;
        this.sequenza = sequenza;
        this.includi = dpsp.includi();
        this.daGiorno = dpsp.getDaGiorno();
        this.aGiorno = dpsp.getAGiorno();
    }

    /**
     * @return the sequenza
     */
    @Override
    public int getSequenza() {
        return sequenza;
    }

    /**
     * @return the true in caso il servizio sia attivo in quell'intervallo
     * false in caso sia escluso
     */
    @Override
    public boolean includi() {
        return includi;
    }

    /**
     * @return il giorno iniziale
     */
    @Override
    public int getDaGiorno() {
        return daGiorno;
    }

    /**
     * @return il giorno finale
     */
    @Override
    public int getAGiorno() {
        return aGiorno;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final DatiPeriodicitaSpeciale other = (DatiPeriodicitaSpeciale) obj;
        // Owners are compared by idServizio, not by identity. A copy attached to another
        // periodicity object with the same id still matches.
        if (this.dps.idServizio != other.dps.idServizio)
            return false;
        if (this.sequenza != other.sequenza)
            return false;
        if (this.includi != other.includi)
            return false;
        if (this.daGiorno != other.daGiorno)
            return false;
        if (this.aGiorno != other.aGiorno)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Mixes the same five fields that equals checks, so equal objects always get equal hashes.
        hash = 79 * hash + this.dps.idServizio;
        hash = 79 * hash + this.sequenza;
        hash = 79 * hash + (this.includi ? 1 : 0);
        hash = 79 * hash + this.daGiorno;
        hash = 79 * hash + this.aGiorno;
        return hash;
    }
}
