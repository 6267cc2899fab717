package com.cymelia.fondamentali.interfacciaFile;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the simulated data of a simulation file: the arrival or the departure of a train at one
 * pass of its path. Two keys with the same train, pass and side are equal.
 */
public class OccorrenzaCircolato implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDTrenoFile idTreno;
    private final int passaggio;
    private final boolean arrivo;

    public OccorrenzaCircolato(IDTrenoFile idTreno, int passaggio, boolean arrivo) {
        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.arrivo = arrivo;
    }

    public IDTrenoFile getIdTreno() {
        return idTreno;
    }

    public int getPassaggio() {
        return passaggio;
    }

    public boolean isArrivo() {
        return arrivo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OccorrenzaCircolato)) {
            return false;
        }
        OccorrenzaCircolato oc = (OccorrenzaCircolato) o;
        // Equality rests on IDTrenoFile's equals; a null idTreno equals only another null one.
        return passaggio == oc.passaggio && arrivo == oc.arrivo && Objects.equals(idTreno, oc.idTreno);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal keys land in the same bucket of a hash
        // map.
        return Objects.hash(idTreno, passaggio, arrivo);
    }

    @Override
    public String toString() {
        // The pass, then A for arrival or P for departure: for example, the arrival at pass 3 ends
        // in /3A.
        return idTreno + "/" + passaggio + (arrivo ? "A" : "P");
    }
}
