package com.cymelia.ot;

public class PathManovra extends PathBase {
    public int idDeposito;
    /**
     * Holds only when true: the path starts from the depot.
     */
    public boolean daDeposito; //se false è verso deposito
    public int idBinarioStazione;
}
