package com.cymelia.fondamentali;

import java.io.Serializable;

/*
Contiene i dati di prestazione di trazione di un modello di locomotore.
*/
public class DatiPrestazione implements Serializable
{
    /**
     * Values default to 100, except aderenza, which defaults to 125.
     */
    public double accelerazioneSalita = 100;
    public double accelerazioneDiscesa = 100;
    public double regime = 100;
    public double vMaxConvoglio = 100;
    public double frenatura = 100;
    public double aderenza = 125;
}
