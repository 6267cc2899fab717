package com.cymelia.circolato.creaListe;

/**
 * Tipo di punti da considerare per la selezione dei treni alla creazione di una lista
 */
public enum TipoPunti
{
    DEST, //Solo punti di destinazione
    ALLSTOPS, //Tutte le fermate
    ALLOCP; //Tutte le OCP
}
