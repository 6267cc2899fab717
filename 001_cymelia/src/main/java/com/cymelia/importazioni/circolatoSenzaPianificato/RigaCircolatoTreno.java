package com.cymelia.importazioni.circolatoSenzaPianificato;

/**
 * Classe che contiene le righe del circolato da importare.
 * 
 */
public class RigaCircolatoTreno {

    /**
     * Wrapper fields, so a missing value is null rather than 0.
     */
    String numeroTreno;
    Integer idLocalita;
    Integer oraArrivo;
    Integer oraPartenza;
    Integer giornataRiferimento;
    String descrizioneLocalita;
    Integer idCategoria;

}
