/*
 * Describes a passenger-count check at one station and level. It holds a time window, a passenger
 * threshold, whether standing capacity counts, and whether boarding or alighting passengers are
 * checked. Equality and hash cover all seven fields, whereas IdentificatoreLivelloPasseggeri keeps
 * only level, station and direction as a key. The fields are package-visible and mutable, so
 * changing one after the object is in a hash-based collection breaks lookups.
 */
package com.cymelia.compliancycheck;

import java.util.Objects;

public class LivelloPasseggeri {
    String nomeStazione; //Stazione nella quale controllare
    String nomeLivello; //Livello nella quale controllare
    int orarioInizio, orarioFine; //Orario di inizio e di fine
    int passeggeri; //Numero di passeggeri da controllare
    boolean standing; //Se viene tenuto conto anche del livello in piedi 
    boolean inbound; //Se vengono verificati quelli in salita invece che quelli in discesa

    public LivelloPasseggeri(String nomeStazione, String nomeLivello, int orarioInizio, int orarioFine, int passeggeri, boolean standing, boolean inbound) {
        this.nomeStazione = nomeStazione;
        this.nomeLivello = nomeLivello;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.passeggeri = passeggeri;
        this.standing = standing;
        this.inbound = inbound;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects get equal hashes.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.nomeStazione);
        hash = 53 * hash + Objects.hashCode(this.nomeLivello);
        hash = 53 * hash + this.orarioInizio;
        hash = 53 * hash + this.orarioFine;
        hash = 53 * hash + this.passeggeri;
        hash = 53 * hash + (this.standing ? 1 : 0);
        hash = 53 * hash + (this.inbound ? 1 : 0);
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
        final LivelloPasseggeri other = (LivelloPasseggeri) obj;
        if (this.orarioInizio != other.orarioInizio) {
            return false;
        }
        if (this.orarioFine != other.orarioFine) {
            return false;
        }
        if (this.passeggeri != other.passeggeri) {
            return false;
        }
        if (this.standing != other.standing) {
            return false;
        }
        if (this.inbound != other.inbound) {
            return false;
        }
        if (!Objects.equals(this.nomeStazione, other.nomeStazione)) {
            return false;
        }
        if (!Objects.equals(this.nomeLivello, other.nomeLivello)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The direction tag and level name are joined with no separator: inbound, level "L1",
        // station "S", 40 passengers and standing false give "INL1@S: 40SI".
        return (inbound?"IN":"OUT") + nomeLivello + "@" + nomeStazione + ": " + passeggeri + (standing?"ST":"SI");
    }

    
}
