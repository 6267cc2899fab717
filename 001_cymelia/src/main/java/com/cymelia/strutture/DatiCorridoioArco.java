/*
 * Plain mutable record of an arc id, its inverse arc id and a progressivo value.
 */
package com.cymelia.strutture;

public class DatiCorridoioArco {

    public int             idArco;
    public int             idArcoInverso;
    public int             progressivo;

}
