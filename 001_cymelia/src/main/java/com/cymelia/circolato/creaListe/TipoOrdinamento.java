package com.cymelia.circolato.creaListe;

/**
 * Sort order for trains in a list; the REF_ variants measure against the reference route rather
 * than each train's own route.
 */
public enum TipoOrdinamento
{
    ORIGIN, //Ordine di origine dei treni
    DESTINATION, //Ordine di destinazione dei treni
    REF_ORIGIN, //Ordine di origine rispetto al percorso di riferimento
    REF_DESTINATION; //Ordine di destinazione rispetto al percorso di riferimento
}
