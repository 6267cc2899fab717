package com.cymelia.fondamentali;

/*
Dati di una voce della matrice di stazione
*/
public class DatiMatriceStazione
{
    public Integer idArcoIngresso; 
    public int idBinarioStazione;
    public Integer idArcoUscita;
    public String tipoPassaggio;
    /**
     * Defaults to 1 unless it is set.
     */
    public int priorita = 1;
}
