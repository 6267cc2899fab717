/*
 * Plain mutable holder of per-famiglia optimisation parameters. It has a desired departure time
 * with lower and upper bounds, a symmetric desired departure, a priority, five integer penalties,
 * a schedulazione flag and a maximum travel time.
 */
package com.cymelia.strutture;

public class DatiFamigliaParametriOttimizzazione {

    public int             idFamiglia;
    public int             oraDesiderataPartenza;
    public int              lowerBoundPartenza;
    public int              upperBoundPartenza;
    public int              priorita;
    public int              penalitaRitardo;
    public int              penalitaAnticipo;
    public int              penalitaCancellazione;
    public int              penalitaBuffer;
    public int              penalitaSostaSupplementare;
    public int              oraDesiderataPartenzaSimmetrico;
    public boolean          schedulazione;
    public int             tempoMassimoPercorrenza;

}
