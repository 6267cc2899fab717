package com.cymelia.importazioni.RFI;

import java.util.ArrayList;

/**
 * Raccoglie le righe di testo accodate e le restituisce in ordine.
 */
public class DatiTNaz {

    private ArrayList<String> dati = new ArrayList<>();
    private int posizione = 0;

    public void accoda(String s) {
        dati.add(s);
    }

    /**
     * Reading starts again from the first line; queued lines are kept.
     */
    public void resettaPosizione() {
        posizione = 0;
    }

    /**
     * Legge la riga successiva.
     *
     * @return la riga oppure
     * {@code null} nel caso in cui non vi siano più dati
     */
    public String leggiRiga() {
        // Returns each line once in the order it was queued, then null.
        if (posizione < dati.size()) {
            posizione++;
            return dati.get(posizione - 1);
        }
        return null;
    }

}
