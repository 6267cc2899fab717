package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.Serializable;

/**
 * la classe si prende cura della gestione dei dati del cambio di numero del treno
 */
public class DatiCambioNumero implements Comparable<DatiCambioNumero>, Serializable {

    /**
     * id del treno al quale applichiamo il numero
     */
    public IDTreno idTreno;

    /**
     * passaggio di applicazione
     */
    public int daPassaggio;

    /**
     * numero da applicare a partire dal passaggio "dapassaggio"
     */
    public String numero;

    /**
     * Costruttore vuoto.
     */
    public DatiCambioNumero() {
    }

    /**
     * costruttore per la copia
     *
     * @param dcn da copiare
     */
    public DatiCambioNumero(DatiCambioNumero dcn) {
        // Shallow copy: idTreno is shared.
        this.idTreno = dcn.idTreno;
        this.daPassaggio = dcn.daPassaggio;
        this.numero = dcn.numero;
    }

    @Override
    public int compareTo(DatiCambioNumero o) {
        // Numbers of different trains are ordered by train id, so a mixed list is sorted train by
        // train.
        if (!o.idTreno.equals(idTreno)) {
            return Integer.compare(idTreno.getIDTreno(), o.idTreno.getIDTreno());
        }

        // Within the same train, the earlier daPassaggio comes first.
        if (this.daPassaggio > o.daPassaggio) {
            return 1;
        }

        if (this.daPassaggio < o.daPassaggio) {
            return -1;
        }

        return 0;
    }
}
