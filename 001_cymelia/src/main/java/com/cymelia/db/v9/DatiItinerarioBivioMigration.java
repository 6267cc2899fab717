/*
 * Holds one junction route: the locality where it runs, taken as the destination of the incoming
 * arc, and the ids of the incoming and outgoing arcs.
 */
package com.cymelia.db.v9;

class DatiItinerarioBivioMigration
{
    private final int idLocalita;
    private final int idArcoIn;
    private final int idArcoOut;

    public DatiItinerarioBivioMigration(int idLocalita, int idArcoIn, int idArcoOut)
    {
        this.idLocalita = idLocalita;
        this.idArcoIn = idArcoIn;
        this.idArcoOut = idArcoOut;
    }

    public int getIdLocalita()
    {
        return idLocalita;
    }

    public int getIdArcoIn()
    {
        return idArcoIn;
    }

    public int getIdArcoOut()
    {
        return idArcoOut;
    }
}
