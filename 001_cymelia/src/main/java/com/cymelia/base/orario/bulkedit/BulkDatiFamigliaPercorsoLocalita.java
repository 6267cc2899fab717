/*
 * Read-only view over one family route point and the point after it. It turns raw arrival,
 * departure, stop allowance and arc fields into the per-point integers that the bulk editor
 * aggregates. Arc-based values come from this point's arc. The derived and arc-based getters
 * return null when the data they need is missing.
 */
package com.cymelia.base.orario.bulkedit;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

public class BulkDatiFamigliaPercorsoLocalita {

    private final DatiFamigliaPercorsoLocalita dfpl;
    /**
     * The next point along the route, or null at the last one; only the running time uses it.
     */
    private final DatiFamigliaPercorsoLocalita dfplNext;

    BulkDatiFamigliaPercorsoLocalita(DatiFamigliaPercorsoLocalita dfpl, DatiFamigliaPercorsoLocalita dfplNext) {
        this.dfpl = dfpl;
        this.dfplNext = dfplNext;
    }

    boolean isInterpolated() {
        return dfpl.orarioInterpolato;
    }

    TipoPassaggio getTipoPassaggio() {
        return dfpl.tipoPassaggio;
    }

    Integer getStopTime() {
        // Dwell is departure minus arrival, e.g. arrival 600 and departure 720 give 120; it is
        // null if either time is missing.
        return dfpl.oraArrivo == null || dfpl.oraPartenza == null ? null : dfpl.oraPartenza - dfpl.oraArrivo;
    }

    Integer getMinStopTime() {
        return dfpl.tempoDiSostaMinimo;
    }

    Integer getRecStopTime() {
        return dfpl.tempoDiSostaAddizionale;
    }

    Integer getSuppStopTime() {
        return dfpl.tempoDiSostaSupplementare;
    }

    Integer getRunningTime() {
        // Running time to the next point is that point's arrival minus this departure, e.g. 720 to
        // 1020 gives 300; it is null at the last point.
        return dfplNext == null ? null : dfplNext.oraArrivo - dfpl.oraPartenza;
    }

    Integer getMinRunningTime() {
        // With no arc from this point, every running-time, margin and speed getter returns null.
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo;
    }

    Integer getRunningMargin() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
    }

    Integer getSupplementaryMargin() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaSupplementare;
    }

    Integer getPerformanceMargin() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaUlteriore;
    }

    Integer getVelocitaImpostazione() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazione();
    }

    Integer getVelocitaImpostazioneInversa() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaImpostazioneInversa();
    }

    Integer getVelocitaMassima() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassima();
    }

    Integer getVelocitaMassimaInversa() {
        return dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.getVelocitaMassimaInversa();
    }

    int getIDFamiglia() {
        return dfpl.idFamiglia;
    }

}
