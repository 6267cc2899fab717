/*
 * Enumerates five error codes: four named after specific calculations and one generic.
 */
package com.cymelia.ritardisecondari;

public enum RitardiSecondariExceptionCode {
    CALCOLO_RITARDO_CORRISPONDENZA,
    CALCOLO_RITARDO_BINARIO_STAZIONE,
    CALCOLO_CANCELLAZIONI,
    ERRORE_GENERICO,
    CALCOLO_RITARDO_TRENO_ARCO
}
