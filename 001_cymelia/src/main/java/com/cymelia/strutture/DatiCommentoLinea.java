package com.cymelia.strutture;

/**
 * Dati di un commento collegato alla linea
 * 
 */
public class DatiCommentoLinea
{
    /**
     * Position of the comment: the arc and the metric progressive distance along it.
     */
    public int idArco;
    public int progressivaMetrica;
    public String commento;
}
