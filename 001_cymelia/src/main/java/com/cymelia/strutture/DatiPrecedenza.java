/*
 * Public-field record pairing a train passage with another train and a time range.
 */
package com.cymelia.strutture;

public class DatiPrecedenza {
    public int idTreno;
    public int passaggio;
    public int idTrenoDaAspettare;
    public int tempoMinimo;
    public int tempoMassimo;
    public String tipoOperazione;
}
