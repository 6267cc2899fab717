package com.cymelia.occupazioneBinari.creazioneGiri;

import com.cymelia.motoreOrario.strutture.IDTreno;

/**
 * A turnaround found by the solver: train idTreno1 arrives at oraInizio, train idTreno2 leaves
 * with the same trainset at oraFine, both on track idBinario.
 */
public class CoppieTreni {

    public IDTreno idTreno1;
    public IDTreno idTreno2;
    /**
     * Times in seconds. When built by Risolutore, oraFine - oraInizio is at least the trainset's
     * minimum turnaround time.
     */
    public int oraInizio;
    public int oraFine;
    public Integer idBinario;

    public CoppieTreni(IDTreno idTreno1, IDTreno idTreno2, int oraInizio, int oraFine, Integer idBinario) {
        this.idTreno1 = idTreno1;
        this.idTreno2 = idTreno2;
        this.oraInizio = oraInizio;
        this.oraFine = oraFine;
        this.idBinario = idBinario;
    }

    @Override
    public String toString() {
        // Reads as "T1 -> T2 [oraInizio, oraFine] #idBinario", with the times in raw seconds.
        return idTreno1 + " -> " + idTreno2 + " [" + oraInizio + ", " + oraFine + "] #" + idBinario;
    }
}
