package com.cymelia.strutture;

/**
 * Rotabile in una data posizione (indice, a partire da 1) della composizione di un
 * {@link DatiCambioComposizioneTreno}.
 */
public class DatiRotabiliTreno implements IDatiRotabiliTreno {

    private final int indice;
    private final IDatiRotabile rotabile;

    public DatiRotabiliTreno(int indice, IDatiRotabile rotabile) {
        this.indice = indice;
        this.rotabile = rotabile;
    }

    @Override
    public int getIndice() {
        return indice;
    }

    @Override
    public IDatiRotabile getRotabile() {
        return rotabile;
    }

    /**
     * Ordina i rotabili per posizione nella composizione.
     */
    @Override
    public int compareTo(IDatiRotabiliTreno o) {
        // Only the position is compared. Two rolling stock at the same index compare as 0, so a
        // sorted set would keep just one of them.
        return Integer.compare(this.indice, o.getIndice());
    }
}
