package com.cymelia.circolato.creaListe;

/**
 * Requisito sulle fermate per la selezione dei treni alla creazione di una lista
 */
public enum TipoRequisitoFermate
{
    PASS, //Dovrà passare da tutte le fermate
    NONE, //Non dovrà fermarsi a nessuna fermata
    BOTH, //La fermata deve essere selezionata come fermata o non fermata
    DIRECT, //Dovrà avere punti di fermata solo ed esclusivamente nelle fermate specificate
    START, //Dovrà partire da una fra le fermate indicate
    END; //Dovrà arrivare a una fra le fermate indicate
}
