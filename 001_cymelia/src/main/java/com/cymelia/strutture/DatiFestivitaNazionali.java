package com.cymelia.strutture;

/**
 * Una festività nazionale dello scenario: una giornata (scostamento in giorni dall'inizio dello
 * scenario) con la sua descrizione. Nello scenario le festività sono identificate dalla giornata.
 */
public class DatiFestivitaNazionali implements Comparable<DatiFestivitaNazionali> {

    /**
     * Giornata della festività, contata dall'inizio dello scenario (0 = primo giorno).
     */
    public int data;

    /**
     * Nome della festività.
     */
    public String descrizione;

    public DatiFestivitaNazionali() {
    }

    /**
     * Costruttore per la copia.
     *
     * @param dfn la festività da copiare
     */
    public DatiFestivitaNazionali(DatiFestivitaNazionali dfn) {
        // The copy shares the description String, which is immutable; the day is copied by value.
        this.data = dfn.data;
        this.descrizione = dfn.descrizione;
    }

    /**
     * Ordina le festività per giornata.
     */
    @Override
    public int compareTo(DatiFestivitaNazionali o) {
        // Two holidays on the same day compare as 0, in line with holidays being identified by
        // their day. Integer.compare avoids the overflow that subtraction could give.
        return Integer.compare(this.data, o.data);
    }
}
