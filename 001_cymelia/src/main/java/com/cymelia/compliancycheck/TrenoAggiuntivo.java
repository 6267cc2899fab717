/*
 * Holds the parameters of an additional-trains requirement. They are the number of trains, the
 * station checked for calls, the station and direction checked for departure or arrival, an
 * optional time window with tolerance, and the station and direction used for reporting times. The
 * Integer fields may be null; everything is read through package-private fields.
 */
package com.cymelia.compliancycheck;

public class TrenoAggiuntivo {
    
    int nTreniAggiuntivi;
    String nomeStazioneVerificaCall;
    boolean verificaDaAltra;
    String nomeStazioneVerificaPartenzaArrivo;
    boolean verificaPartenza;
    Integer orarioInizio;
    Integer orarioFine;
    Integer tolleranza;
    String nomeStazioneReportingOrario;
    boolean reportingOrarioPartenza;
    
    public TrenoAggiuntivo(int nTreniAggiuntivi, String nomeStazioneVerificaCall, boolean verificaDa,
                           String nomeStazioneVerificaPartenzaArrivo, boolean verificaPartenza,
                           Integer orarioInizio, Integer orarioFine, Integer tolleranza, 
                           String nomeStazioneReportingOrario, boolean reportingOrarioPartenza) {
        this.nTreniAggiuntivi = nTreniAggiuntivi;
        this.nomeStazioneVerificaCall = nomeStazioneVerificaCall;
        // The constructor argument verificaDa is stored under the name verificaDaAltra.
        this.verificaDaAltra = verificaDa;
        this.nomeStazioneVerificaPartenzaArrivo = nomeStazioneVerificaPartenzaArrivo;
        this.verificaPartenza = verificaPartenza;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.tolleranza = tolleranza;
        this.nomeStazioneReportingOrario = nomeStazioneReportingOrario;
        this.reportingOrarioPartenza = reportingOrarioPartenza;
    }
}
