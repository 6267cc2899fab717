package com.cymelia.importazioni.queenslandrail;

import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiLocalita;

/**
 * One row of a Queensland Rail file: a station of a run with its sequence number, track, line and
 * planned and actual times (seconds from the start of the service day, null when missing).
 */
class QRDatiPercorsoLocalita {

    private final int sequenceNumber;
    private final IDatiLocalita localita;
    private final Integer idBinario;
    private final Integer oraArrivo;
    /**
     * The only field that can change after construction; a change of track or line builds a new
     * row instead, as mergeWith does.
     */
    private Integer oraPartenza;
    private final Integer oraArrivoCircolato;
    private final Integer oraPartenzaCircolato;
    /**
     * May be null; mergeWith fills it, and the track, from a compatible path of the same variant.
     */
    private final DatiLinea linea;

    QRDatiPercorsoLocalita(int sequenceNumber, IDatiLocalita localita, Integer idBinario, Integer oraArrivo, Integer oraPartenza,
            Integer oraArrivoCircolato, Integer oraPartenzaCircolato, DatiLinea linea) {
        this.sequenceNumber = sequenceNumber;
        this.localita = localita;
        this.idBinario = idBinario;
        this.oraArrivo = oraArrivo;
        this.oraPartenza = oraPartenza;
        this.oraArrivoCircolato = oraArrivoCircolato;
        this.oraPartenzaCircolato = oraPartenzaCircolato;
        this.linea = linea;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    IDatiLocalita getLocalita() {
        return localita;
    }

    Integer getIdBinario() {
        return idBinario;
    }

    Integer getOraArrivo() {
        return oraArrivo;
    }

    Integer getOraPartenza() {
        return oraPartenza;
    }

    void setOraPartenza(Integer oraPartenza) {
        this.oraPartenza = oraPartenza;
    }

    Integer getOraArrivoCircolato() {
        return oraArrivoCircolato;
    }

    Integer getOraPartenzaCircolato() {
        return oraPartenzaCircolato;
    }

    DatiLinea getLinea() {
        return linea;
    }
}
