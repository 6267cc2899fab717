package com.cymelia.strutture;

import java.io.Serializable;

/**
 * Questa classe gestisce la connessione tra arco e localita'<br>
 * per maggiori dettagli guardare l'enumeratore LatoStazione
 *
 * @see LatoStazione
 */
public class DatiArcoLocalita implements Comparable<DatiArcoLocalita>, Serializable {

    /**
     * Rappresenta il lato della localita' rispetto all'arco<br>
     * S - lato sinistro<br>
     * X - intermedio<br>
     * D - lato destro<br>
     */
    public enum LatoStazione {

        /**
         * lato sinistro
         */
        S,

        /**
         * intermedio
         */
        X,

        /**
         * lato destro
         */
        D
    }

    /**
     * id dell'arco dell'associazione
     */
    public int idArco;

    /**
     * id della localita'
     */
    public int idLocalita;

    /**
     * Posizione della localita' sull'arco, usata per ordinare le localita' dello stesso lato
     */
    public int posizione;

    /**
     * Appunto l'enumeratore LatoStazione, descrive per ogni localita come agisce rispetto all'arco
     *
     * @see LatoStazione
     */
    public LatoStazione lato;

    /**
     * Costruttore vuoto.
     */
    public DatiArcoLocalita() {
    }

    /**
     * costruttore per la copia
     *
     * @param oldDal da copiare
     */
    public DatiArcoLocalita(DatiArcoLocalita oldDal) {
        // Field-by-field copy; all fields are ints or the enum, so nothing is shared in a mutable
        // way.
        idArco = oldDal.idArco;
        idLocalita = oldDal.idLocalita;
        lato = oldDal.lato;
        posizione = oldDal.posizione;
    }

    /**
     * @see Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(DatiArcoLocalita o) {
        // Order is first by side, S before X before D, then by posizione within the same side.
        if (lato == o.lato) {
            if (posizione > o.posizione) {
                return 1;
            }
            if (posizione < o.posizione) {
                return -1;
            }
            return 0;
        }
        // S(sx) precede X che precede D(dx)

        if (lato == LatoStazione.S) {
            // This side is S and the other differs, so this one comes first.
            return -1;
        } else if (lato == LatoStazione.D) {
            return 1;
        } else {
            // This side is X: it follows S and precedes D.
            if (o.lato == LatoStazione.S) {
                return 1;
            }
            return -1;
        }
    }

    @Override
    public String toString() {
        // Throws NullPointerException when lato is null.
        return lato.toString() + " " + posizione;
    }

}
