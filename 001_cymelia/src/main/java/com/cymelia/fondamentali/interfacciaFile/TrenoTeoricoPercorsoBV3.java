package com.cymelia.fondamentali.interfacciaFile;

/**
 * Pass of a train's path in the binary formats from version 3 on, which also give the station
 * track and the arc on which the train leaves.
 */
public class TrenoTeoricoPercorsoBV3 extends TrenoTeoricoPercorso {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so either can be left null.
     */
    public Integer idBinario;
    public Integer idArcoUscita;
}
