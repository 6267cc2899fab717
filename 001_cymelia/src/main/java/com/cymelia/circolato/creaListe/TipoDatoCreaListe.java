/*
 * Enumerates the kinds of data the list-building code distinguishes, one constant per kind.
 */
package com.cymelia.circolato.creaListe;

enum TipoDatoCreaListe {
    SELEZIONE, CARTELLA, BUNDLE, NUMERO_RIGA, DATA, CATEGORIE, SERVICECODE, GESTORI, LINEE, RIF_ORIGINE, RIF_DESTINAZIONE, VIA_STAZIONE, REQ_FERMATE, RIF_INIZIO, RIF_FINE, ORIGINI, DESTINAZIONI, TIPO_PUNTI, ORDINE
}
