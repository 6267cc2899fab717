/*
 * Wraps a single collection, a group of collections or a bare description, so that all three can
 * sit together in one sorted list. Each constructor sets exactly one field and leaves the other
 * two null. Two wrappers are equal when they hold the same non-null group, the same non-null
 * collection or the same non-null description. Ordering puts groups first, and toString marks a
 * group by wrapping its description in parentheses.
 */
package com.cymelia.timetableChecker;

import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;

import java.util.Objects;

public class CollectionWrapper implements Comparable<CollectionWrapper> {

    public final DatiCollezione datiCollezione;
    public final DatiGruppoCollezioni datiGruppoCollezione;
    public final String descrizione;

    public CollectionWrapper(DatiCollezione datiCollezione) {
        this.datiCollezione = datiCollezione;
        this.datiGruppoCollezione = null;
        this.descrizione = null;
    }

    public CollectionWrapper(DatiGruppoCollezioni datiGruppoCollezione) {
        this.datiGruppoCollezione = datiGruppoCollezione;
        this.datiCollezione = null;
        this.descrizione = null;
    }

    public CollectionWrapper(String descrizione) {
        this.descrizione = descrizione;
        this.datiCollezione = null;
        this.datiGruppoCollezione = null;
    }

    /**
     * Only the plain description is compared. Wrappers built from a collection or a group have a
     * null descrizione, so this returns false for any non-null argument.
     */
    public boolean equals(String description) {
        return description.equals(descrizione);
    }

    /**
     * Returns false when this wrapper holds no collection, so a group or description wrapper never
     * matches. The argument must be non-null.
     */
    public boolean equals(DatiCollezione dc) {
        return datiCollezione != null && dc.equals(datiCollezione);
    }

    public boolean equals(DatiGruppoCollezioni dgc) {
        return datiGruppoCollezione != null && dgc.equals(datiGruppoCollezione);
    }

    /**
     * Only the collection and group fields feed the hash. Every description-only wrapper therefore
     * gets the same value: 3, then 89 * 3 + 0 = 267, then 89 * 267 + 0 = 23763.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + Objects.hashCode(this.datiCollezione);
        hash = 89 * hash + Objects.hashCode(this.datiGruppoCollezione);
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
        final CollectionWrapper other = (CollectionWrapper) obj;
        // Each clause also requires the field to be non-null. Two description-only wrappers, whose
        // group and collection are both null, can therefore match only through an equal non-null
        // description.
        return Objects.equals(this.datiGruppoCollezione, other.datiGruppoCollezione) && datiGruppoCollezione != null
                 || Objects.equals(this.datiCollezione, other.datiCollezione) && datiCollezione != null
                 || Objects.equals(this.descrizione, other.descrizione) && descrizione != null;
    }
    
    public String getDescrizione() {
        if (datiCollezione != null) {
            return datiCollezione.descrizione;
        } else if (datiGruppoCollezione != null) {
            return datiGruppoCollezione.getDescrizione();
        } else {
            return descrizione;
        }
    }

    @Override
    public int compareTo(CollectionWrapper o) {
        // Groups sort ahead of collections and descriptions. Ties within each side fall back to a
        // case-insensitive description order, so "abc" and "ABC" compare as equal.
        if (datiGruppoCollezione != null && o.datiGruppoCollezione == null) {
            return -1;
        } else if (datiGruppoCollezione == null && o.datiGruppoCollezione != null) {
            return 1;
        }
        return getDescrizione().compareToIgnoreCase(o.getDescrizione());
    }

    @Override
    public String toString() {
        if (datiCollezione != null) {
            return datiCollezione.descrizione;
        } else if (datiGruppoCollezione != null) {
            return "(" + datiGruppoCollezione.getDescrizione() + ")";
        } else {
            return descrizione;
        }
    }

}
