package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Arrays;

/**
 * Dati periodicitÓ su un treno (lightweight)
 */
public class DatiPeriodicitaTreno implements Comparable<DatiPeriodicitaTreno>, IDatiPeriodicitaTreno {

    public IDTreno idTreno;
    public int daPassaggio;
    /**
     * One flag per occurrence, or null when built without occurrences.
     */
    public boolean[] occorrenze;
    public Integer idServizio;

    /**
     * Crea una periodicità vuota
     */
    public DatiPeriodicitaTreno() {

    }

    /**
     * Crea una periodicità da treno, giornata e servizio
     * @param idTreno id completo del treno indicato
     * @param daPassaggio giornata da cui inizia il treno indicato
     * @param idServizio id del servizio con cui identificare il passaggio.
     * null se si vuole ignorare il servizio
     */
    public DatiPeriodicitaTreno(IDTreno idTreno, int daPassaggio, Integer idServizio) {
        this.idTreno = idTreno;
        this.daPassaggio = daPassaggio;
        this.idServizio = idServizio;
    }

    /**
     * Crea una periodicitą da idTreno giornata e occorrenze
     *
     * @param idTreno
     * @param daPassaggio
     * @param occorrenze copiate se non null
     */
    public DatiPeriodicitaTreno(IDTreno idTreno, int daPassaggio, boolean[] occorrenze) {
        this.idTreno = idTreno;
        this.daPassaggio = daPassaggio;
        if (occorrenze != null) {
            this.occorrenze = Arrays.copyOf(occorrenze, occorrenze.length);
        }
    }

    /**
     * Copy constructor: the array is copied, but idTreno is shared with the source.
     */
    public DatiPeriodicitaTreno(DatiPeriodicitaTreno o) {
        this.idTreno = o.idTreno;
        this.daPassaggio = o.daPassaggio;
        if (o.occorrenze != null) {
            this.occorrenze = Arrays.copyOf(o.occorrenze, o.occorrenze.length);
        }
        this.idServizio = o.idServizio;
    }

    @Override
    public int compareTo(DatiPeriodicitaTreno o) {
        // Orders by daPassaggio only; the difference fits in an int for non-negative day numbers.
        // Elements with the same day compare as 0.
        return this.daPassaggio - o.daPassaggio;
    }

    @Override
    public int getDaPassaggio() {
        // The interface methods below always throw; only the public fields carry data.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatiPercorsoLocalita getPercorsoLocalitaInizio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatiPercorsoLocalita getPercorsoLocalitaFine() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISezionePercorsoTreno getSezionePrecedente() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISezionePercorsoTreno getSezioneSuccessiva() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
