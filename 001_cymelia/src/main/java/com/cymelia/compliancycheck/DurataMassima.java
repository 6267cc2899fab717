/*
 * Holds durataMassima between nomeStazioneProvenienza and nomeStazioneDestinazione, together with
 * percentuale and valore. Three constructors cover three cases: with an exception count and
 * exception limit, with neither (both set to 0), or with a start and end time. startTime and
 * endTime stay null unless the third constructor is used.
 */
package com.cymelia.compliancycheck;

public class DurataMassima {

    String nomeStazioneProvenienza;
    String nomeStazioneDestinazione;
    float durataMassima;
    boolean percentuale;
    float valore;
    int numeroEccezioni;
    float durataMassimaEccezioni;
    /**
     * Boxed so that null can mark that no start or end time was given.
     */
    Integer startTime;
    Integer endTime;

    public DurataMassima(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore, int numeroEccezioni,
            float durataMassimaEccezioni) {
        this.nomeStazioneProvenienza = nomeStazioneProvenienza;
        this.nomeStazioneDestinazione = nomeStazioneDestinazione;
        this.durataMassima = durataMassima;
        this.percentuale = percentuale;
        this.valore = valore;
        this.numeroEccezioni = numeroEccezioni;
        this.durataMassimaEccezioni = durataMassimaEccezioni;
        startTime = null;
        endTime = null;
    }

    /**
     * The exception fields default to 0 and the time bounds to null.
     */
    public DurataMassima(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore) {
        this.nomeStazioneProvenienza = nomeStazioneProvenienza;
        this.nomeStazioneDestinazione = nomeStazioneDestinazione;
        this.durataMassima = durataMassima;
        this.percentuale = percentuale;
        this.valore = valore;
        this.numeroEccezioni = 0;
        this.durataMassimaEccezioni = 0;
        startTime = null;
        endTime = null;
    }

    /**
     * The int arguments are autoboxed into startTime and endTime, and both exception fields are
     * set to 0.
     */
    public DurataMassima(String nomeStazioneProvenienza, String nomeStazioneDestinazione, float durataMassima, boolean percentuale, float valore, int startTime, int endTime) {
        this.nomeStazioneProvenienza = nomeStazioneProvenienza;
        this.nomeStazioneDestinazione = nomeStazioneDestinazione;
        this.durataMassima = durataMassima;
        this.percentuale = percentuale;
        this.valore = valore;
        this.numeroEccezioni = 0;
        this.durataMassimaEccezioni = 0;
        this.startTime = startTime;
        this.endTime = endTime;
    }

}
