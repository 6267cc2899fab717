/*
 * Converts between the general TipoPassaggio and AutoTT's own passage kinds in both directions.
 * PARTENZA and ARRIVO map one to one, TRANSITO splits into PASS or DESIRED_PASS by the
 * optional-stop flag, and every other TipoPassaggio becomes STOP. The way back merges PASS and
 * DESIRED_PASS into TRANSITO.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.TipoPassaggio;

/**
 *
 * Definisce i tipi di passaggio utilizzati in AutoTT.
 *
 */
public enum AutoTTTipoPassaggio {
    DEPARTURE,
    ARRIVAL,
    STOP,
    PASS,
    DESIRED_PASS;

    /**
     * A null tipoPassaggio throws NullPointerException at the switch.
     */
    public static AutoTTTipoPassaggio fromTipoPassaggio(TipoPassaggio tipoPassaggio, boolean isStazioneFermataOpzionale) {
        switch (tipoPassaggio) {
            case PARTENZA: {
                return DEPARTURE;
            }
            case ARRIVO: {
                return ARRIVAL;
            }
            case TRANSITO: {
                return isStazioneFermataOpzionale ? DESIRED_PASS : PASS;
            }
            default: {
                return STOP;
            }
        }
    }

    /**
     * With no original type given, STOP converts to FERMATA.
     */
    public TipoPassaggio toTipoPassaggio() {
        return toTipoPassaggio(null);
    }

    public TipoPassaggio toTipoPassaggio(TipoPassaggio tipoOriginale) {
        // a stop keeps the original type when one is given, otherwise it becomes FERMATA
        switch (this) {
            case DEPARTURE: {
                return TipoPassaggio.PARTENZA;
            }
            case ARRIVAL: {
                return TipoPassaggio.ARRIVO;
            }
            case PASS: {
                return TipoPassaggio.TRANSITO;
            }
            case DESIRED_PASS: {
                return TipoPassaggio.TRANSITO;
            }
            default: {
                if (tipoOriginale == null) {
                    return TipoPassaggio.FERMATA;
                } else {
                    return tipoOriginale;
                }
            }
        }
    }

}
