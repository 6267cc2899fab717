package com.cymelia.ot;

/**
 * Path OpenTrack tra due binari di stazione (tblPath), con l'arco di partenza.
 */
public class Path extends PathBase {
    public int idPath;
    /**
     * Ids of the two station tracks the path joins, from start to stop.
     */
    public int idBinarioStart;
    public int idBinarioStop;
    /**
     * 0 when the path has no arc (a NULL IDArco read with getInt).
     */
    public int idArcoStart;
}
