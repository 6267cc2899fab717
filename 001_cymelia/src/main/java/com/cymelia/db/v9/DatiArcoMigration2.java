package com.cymelia.db.v9;

/**
 * Mantiene i dati di un arco, con un metodo per riconoscere l'arco inverso sulla stessa linea.
 */
class DatiArcoMigration2
{
    int idArco;
    int idLocalitaProvenienza;
    int idLocalitaDestinazione;
    int idTipo;

    Integer idLinea;
    Integer progressiva;

    /**
     * True when o runs in the opposite direction between the same two locations and both arcs
     * carry the same non-null idLinea.
     */
    public boolean isArcoInversoStessaLinea(DatiArcoMigration2 o)
    {
        if (o.idLocalitaDestinazione != idLocalitaProvenienza)
        {
            return false;
        }
        if (o.idLocalitaProvenienza != idLocalitaDestinazione)
        {
            return false;
        }
        return idLinea != null && o.idLinea != null && idLinea.equals(o.idLinea);
    }
}
