/*
 * Holds one tblArcoLocalita row: arc, locality, position and side. The class has no setters and
 * does not override equals or hashCode, so sets of it compare entries by identity.
 */
package com.cymelia.db.v9;

class DatiArcoLocalitaMigration
{
    private int idArco;
    private int idLocalita;
    private int pos;
    private String lato;

    DatiArcoLocalitaMigration(int idArco, int idLocalita, int pos, String lato)
    {
        this.idArco = idArco;
        this.idLocalita = idLocalita;
        this.pos = pos;
        this.lato = lato;
    }

    @Override
    public String toString()
    {
        return "" + getIdLocalita() + " " + getIdArco();
    }

    public int getIdArco()
    {
        return idArco;
    }

    public int getIdLocalita()
    {
        return idLocalita;
    }

    public int getPos()
    {
        return pos;
    }

    public String getLato()
    {
        return lato;
    }
}
