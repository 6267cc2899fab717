/*
 * Immutable key that names a passenger level by level name, station and direction. It is built
 * either from a LivelloPasseggeri, copying only those three fields, or from the values directly.
 * equals and hashCode use only these fields, so two LivelloPasseggeri that differ in time window,
 * passenger count or standing flag give equal identifiers.
 */
package com.cymelia.compliancycheck;

import java.util.Objects;

public class IdentificatoreLivelloPasseggeri {

    final private String levelName;
    final private String stationName;
    /**
     * True for boarding passengers and false for alighting ones, as copied from
     * LivelloPasseggeri.inbound.
     */
    final private boolean inbound;

    /**
     * Crea il descrittore del livello passeggeri
     *
     * @param lp livello passeggeri
     */
    public IdentificatoreLivelloPasseggeri(LivelloPasseggeri lp) {
        // lp must be non-null, since its fields are read directly.
        this.levelName = lp.nomeLivello;
        this.stationName = lp.nomeStazione;
        this.inbound = lp.inbound;
    }

    /**
     * Crea il descrittore del livello passeggeri
     *
     * @param levelName nome del livello
     * @param stationName nome della stazione
     * @param inbound se a salire
     */
    public IdentificatoreLivelloPasseggeri(String levelName, String stationName, boolean inbound) {
        this.levelName = levelName;
        this.stationName = stationName;
        this.inbound = inbound;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getStationName() {
        return stationName;
    }

    public boolean isInbound() {
        return inbound;
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals; a null name hashes as 0 through
        // Objects.hashCode.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.levelName);
        hash = 41 * hash + Objects.hashCode(this.stationName);
        hash = 41 * hash + (this.inbound ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IdentificatoreLivelloPasseggeri other = (IdentificatoreLivelloPasseggeri) obj;
        if (this.inbound != other.inbound) {
            return false;
        }
        if (!Objects.equals(this.levelName, other.levelName)) {
            return false;
        }
        if (!Objects.equals(this.stationName, other.stationName)) {
            return false;
        }
        return true;
    }

}
