/*
 * Value key made of a delayed train, a delaying train and the delayed passage. With no day part,
 * it identifies one aggregated row of secondary delays across all days. Equality and hashing cover
 * exactly these three fields, so the key works in hash collections and in list removal by value.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

public class ChiaveTernaRitardoSecondario {
   /**
    * The delayed train, whose passage location gives the station shown in the aggregated table.
    */
   IDTreno idTrenoRitardato;
    IDTreno idTrenoRitardante;
    /**
     * Passage number of the delayed train at which the delay is counted.
     */
    Integer passaggioRitardato;

    ChiaveTernaRitardoSecondario(IDTreno idTrenoRitardato, IDTreno idTrenoRitardante, Integer passaggioRitardato) {
        this.idTrenoRitardato = idTrenoRitardato;
        this.idTrenoRitardante = idTrenoRitardante;
        this.passaggioRitardato = passaggioRitardato;
    }

    @Override
    public int hashCode() {
        // Each field goes through Objects.hashCode, so a null field contributes 0 instead of
        // throwing.
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.idTrenoRitardato);
        hash = 53 * hash + Objects.hashCode(this.idTrenoRitardante);
        hash = 53 * hash + Objects.hashCode(this.passaggioRitardato);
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
        // Exact class equality means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ChiaveTernaRitardoSecondario other = (ChiaveTernaRitardoSecondario) obj;
        if (!Objects.equals(this.idTrenoRitardato, other.idTrenoRitardato)) {
            return false;
        }
        if (!Objects.equals(this.idTrenoRitardante, other.idTrenoRitardante)) {
            return false;
        }
        // Objects.equals treats two null passages as equal.
        return Objects.equals(this.passaggioRitardato, other.passaggioRitardato);
    }

}
