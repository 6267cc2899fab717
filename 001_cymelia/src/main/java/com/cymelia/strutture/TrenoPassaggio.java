/*
 * Pairs a train identifier with a passage index into an immutable key with value-based equality
 * and hashing, so instances can serve in hash sets and maps. The two-argument equals compares
 * against the parts without building an instance.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

/**
 * Classe di utilita' per identificare il passaggio di un treno su una stazione
 * 
 */
public class TrenoPassaggio {
    private final IDTreno idTreno;
    private final int passaggio;

    public TrenoPassaggio(IDTreno idTreno, int passaggio) {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
    }
    
    /**
     * Costruttore per copia
     */
    public TrenoPassaggio(TrenoPassaggio tp) {
        // The IDTreno reference is shared with the source; only the wrapper is new.
        this.idTreno = tp.idTreno;
        this.passaggio = tp.passaggio;
    }

    public IDTreno getIDTreno() {
        return idTreno;
    }

    public int getPassaggio() {
        return passaggio;
    }   

    @Override
    public String toString() {
        // A null idTreno makes this throw NullPointerException, although equals and hashCode
        // accept null through Objects.
        return idTreno.toString() +" "+ passaggio;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds both fields with multiplier 13 from seed 5; equals compares exactly these fields,
        // so equal instances hash alike.
        hash = 13 * hash + Objects.hashCode(this.idTreno);
        hash = 13 * hash + this.passaggio;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TrenoPassaggio other = (TrenoPassaggio) obj;
        if (!Objects.equals(this.idTreno, other.idTreno)) {
            return false;
        }
        if(this.passaggio != other.passaggio) {
            return false;
        }
        return true;
    }
    
    public boolean equals(final IDTreno idTreno, int passaggio) {
        if (!Objects.equals(this.idTreno, idTreno)) {
            return false;
        }
        if(this.passaggio != passaggio) {
            return false;
        }
        return true;
    }
}
