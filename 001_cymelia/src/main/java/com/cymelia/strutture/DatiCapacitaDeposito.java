package com.cymelia.strutture;

/**
 * Classe di conti sulla capacità del deposito per ogni tipo treno
 */
public class DatiCapacitaDeposito {

    /**
     * Deposito per la quale cambiamo le caratteristiche
     */
    public int idDeposito;

    /**
     * Id composizione.
     */
    public int idComposizione;

    /**
     * capacita' massima
     */
    public int capacitaMassima;

    /**
     * numero iniziale di treni.
     */
    public Integer numeroTreniIniziali;
}
