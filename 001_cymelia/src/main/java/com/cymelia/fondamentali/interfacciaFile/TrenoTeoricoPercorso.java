package com.cymelia.fondamentali.interfacciaFile;

import com.cymelia.strutture.TipoPassaggio;

import java.io.Serializable;

/**
 * One pass of a train's scheduled path in a simulation file. Times are seconds of the day, with
 * the day apart; a missing time is null.
 */
public class TrenoTeoricoPercorso implements Serializable {

    private static final long serialVersionUID = 1L;

    public IDTrenoFile idTreno;
    /** Position in the path, from 1. */
    public int passaggio;
    public Integer idLocalita;
    public TipoPassaggio tipoPassaggio;
    public Integer giornataArrivo;
    /**
     * Seconds of the day, for example 08:30 is 30600; the day is in giornataArrivo.
     */
    public Integer oraArrivo;
    public Integer giornataPartenza;
    public Integer oraPartenza;
}
