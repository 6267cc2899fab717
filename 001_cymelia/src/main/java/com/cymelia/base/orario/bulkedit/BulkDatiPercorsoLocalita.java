/*
 * Read-only view over one train route point and the next, for the bulk editor. It exposes the
 * point's stop, running-time, margin and speed figures as nullable integers, along with the train
 * id. It mirrors the family version but has no reverse-direction speeds.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

class BulkDatiPercorsoLocalita
{

    private final DatiPercorsoLocalita dpl;
    /**
     * The next route point, or null after the last one.
     */
    private final DatiPercorsoLocalita dplNext;

    BulkDatiPercorsoLocalita(DatiPercorsoLocalita dpl, DatiPercorsoLocalita dplNext)
    {
        this.dpl = dpl;
        this.dplNext = dplNext;
    }

    boolean isInterpolated()
    {
        return dpl.orarioInterpolato;
    }

    TipoPassaggio getTipoPassaggio()
    {
        return dpl.tipoPassaggio;
    }

    Integer getStopTime()
    {
        // Stop time is departure minus arrival when both exist, e.g. 480 and 540 give 60.
        return dpl.oraArrivo == null || dpl.oraPartenza == null ? null : dpl.oraPartenza - dpl.oraArrivo;
    }

    Integer getMinStopTime()
    {
        return dpl.tempoDiSostaMinimo;
    }

    Integer getRecStopTime()
    {
        return dpl.tempoDiSostaAddizionale;
    }

    Integer getSuppStopTime()
    {
        return dpl.tempoDiSostaSupplementare;
    }

    Integer getRunningTime()
    {
        // Null only when there is no next point, e.g. departing at 540 and reaching the next point
        // at 900 gives 360.
        return dplNext == null ? null : dplNext.oraArrivo - dpl.oraPartenza;
    }

    Integer getMinRunningTime()
    {
        // Points with no arc yield null for this and the other arc-derived values.
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.tempoPercorrenzaMinimo;
    }

    Integer getRunningMargin()
    {
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.tempoPercorrenzaAddizionale;
    }

    Integer getSupplementaryMargin()
    {
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.tempoPercorrenzaSupplementare;
    }

    Integer getPerformanceMargin()
    {
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.tempoPercorrenzaUlteriore;
    }

    Integer getVelocitaImpostazione()
    {
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.getVelocitaImpostazione();
    }

    Integer getVelocitaMassima()
    {
        return dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.getVelocitaMassima();
    }

    IDTreno getIDTreno()
    {
        return dpl.idTreno;
    }

}
