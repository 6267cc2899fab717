/*
 * Holds one tblArco row as read, with the arc id and its origin and destination localities. The
 * data is used to register the arc with the locality at each end.
 */
package com.cymelia.db.v9;

class DatiArcoMigration
{
    private final int idLocOrigine;
    private final int idLocDestinazione;
    private final int idArco;

    /**
     * Arguments come in the order arc, origin, destination, which matches the column order of the
     * SELECT that feeds this constructor.
     */
    DatiArcoMigration(int idArco, int idLocOrigine, int idLocDestinazione)
    {
        this.idArco = idArco;
        this.idLocOrigine = idLocOrigine;
        this.idLocDestinazione = idLocDestinazione;
    }

    public int getIDLocOrigine()
    {
        return idLocOrigine;
    }

    public int getIDLocDestinazione()
    {
        return idLocDestinazione;
    }

    public int getIDArco()
    {
        return idArco;
    }

    @Override
    public String toString()
    {
        return "" + idArco + " " + idLocOrigine + " " + idLocDestinazione;
    }
}
