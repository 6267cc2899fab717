/*
 * Value key for one secondary-delay record: the train, the secondary train, the day number, the
 * passage and a partenza flag. Equality and hashing use all five fields, so the key can be used in
 * hash collections and removed from lists by value.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

class ChiaveRitardoSecondario {

    IDTreno idTreno;
    IDTreno idTrenoSecondario;
    Integer giornata;
    Integer passaggio;
    boolean partenza;

    /**
     * Values are stored as given. Any of the object fields may be null, because equals and
     * hashCode compare them through Objects.
     */
    ChiaveRitardoSecondario(IDTreno idTreno, IDTreno idTrenoSecondario, Integer giornata, Integer passaggio, boolean partenza) {
        this.idTreno = idTreno;
        this.idTrenoSecondario = idTrenoSecondario;
        this.giornata = giornata;
        this.passaggio = passaggio;
        this.partenza = partenza;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode gives 0 for a null field, so a key with null parts still hashes.
        hash = 59 * hash + Objects.hashCode(this.idTreno);
        hash = 59 * hash + Objects.hashCode(this.idTrenoSecondario);
        hash = 59 * hash + Objects.hashCode(this.giornata);
        hash = 59 * hash + Objects.hashCode(this.passaggio);
        // The flag adds 1 or 0, so two keys differing only in partenza get different hashes and
        // compare unequal.
        hash = 59 * hash + (this.partenza ? 1 : 0);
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
        final ChiaveRitardoSecondario other = (ChiaveRitardoSecondario) obj;
        // The boolean is compared first because it is the cheapest test. The object fields follow
        // with null-tolerant Objects.equals.
        if (this.partenza != other.partenza) {
            return false;
        }
        if (!Objects.equals(this.idTreno, other.idTreno)) {
            return false;
        }
        if (!Objects.equals(this.idTrenoSecondario, other.idTrenoSecondario)) {
            return false;
        }
        if (!Objects.equals(this.giornata, other.giornata)) {
            return false;
        }
        return Objects.equals(this.passaggio, other.passaggio);
    }
    
    
}
