/*
 * Holds one variant of a train: its route as a list of location data and the matching rute-plan
 * rows, with the train number and ID read from the first entry of each list. Identity and hashing
 * use only the rute-plan rows, so two variants with equal row lists count as the same even when
 * their routes differ.
 */
package com.cymelia.importazioni.JBV;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.List;
import java.util.Objects;

public class TrainVariant {

    public List<DatiPercorsoLocalita> percorso;
    public List<RigaRutePlanForVariant> righeRuteplanForVariant;
    public final String numeroTreno;
    public final IDTreno idTreno;

    /**
     * Both lists must be non-empty, because element 0 of each is read; an empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public TrainVariant(List<DatiPercorsoLocalita> percorso, List<RigaRutePlanForVariant> righeRuteplan) {
        this.percorso = percorso;
        this.righeRuteplanForVariant = righeRuteplan;
        this.numeroTreno = righeRuteplan.get(0).numeroTreno;
        this.idTreno = percorso.get(0).idTreno;
    }

    /**
     * Hashes only righeRuteplanForVariant, matching equals; since that field is public and
     * mutable, changing it after the object is put in a hash-based set or map keeps it from being
     * found there.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.righeRuteplanForVariant);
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
        final TrainVariant other = (TrainVariant) obj;
        return Objects.equals(this.righeRuteplanForVariant, other.righeRuteplanForVariant);
    }

}
