/*
 * One tblTimetable row as filled by leggiTimetable; a null idBinario means no track.
 */
package com.cymelia.importazioni;

public class DatiTimetable
{

    public int idTreno;
    public int idFamiglia;
    public int passaggio;
    public int oraArrivo;
    public int oraPartenza;
    public Integer idBinario;
    public int costo;
}
