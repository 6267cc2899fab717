/*
 * Lists the ways a train can pass a location and converts them to and from text codes. The
 * predicates classify a value, inverti swaps the beginning and end of service and pick-up-only
 * with set-down-only while leaving symmetric kinds unchanged, toCSV and fromCSV translate to and
 * from textual labels, and valueOfCircolato reads single-letter codes.
 */
package com.cymelia.strutture;

import java.io.Serializable;

/**
 * Possibili valori per il tipo di passaggio ad una localita' per un treno
 */
public enum TipoPassaggio implements Serializable {

    PARTENZA, //Inizio servizio commerciale del treno in questa localita'
    ARRIVO, //Fine servizio commerciale del treno in questa localita'
    FERMATA, //Fermata con orario
    TRANSITO, //Passaggio senza fermata
    FERMATA_SERVIZIO, //Fermata accessoria
    FERMATA_SALITA, //Fermata senza discesa dal treno
    FERMATA_DISCESA, //Fermata senza salita sul treno
    FERMATA_SENZA_ORARIO;//Fermata senza orario simulabile

    public boolean isPartenza() {
        return this.equals(PARTENZA);
    }

    public boolean isArrivo() {
        return this.equals(ARRIVO);
    }

    public boolean isFermataServizio() {
        return this.equals(FERMATA_SERVIZIO);
    }

    /**
     * Every stop variant counts as a stop here, including the service stop and the stop without a
     * time; PARTENZA, ARRIVO and TRANSITO do not.
     */
    public boolean isFermata() {
        return this.equals(FERMATA) || this.equals(FERMATA_SALITA) || this.equals(FERMATA_DISCESA) || this.equals(FERMATA_SERVIZIO) 
                || this.equals(FERMATA_SENZA_ORARIO);
    }

    public boolean isTransito() {
        return this.equals(TRANSITO);
    }

    //Per valori non gestiti restituisce null
    public static TipoPassaggio inverti(TipoPassaggio tp) {
        // A null argument throws NullPointerException at the switch. Every current constant has a
        // case, so the trailing null is reached only by a constant without one.
        switch (tp) {
            case PARTENZA:
                return ARRIVO;
            case TRANSITO:
                return TRANSITO;
            case FERMATA:
                return FERMATA;
            case FERMATA_SALITA:
                return FERMATA_DISCESA;
            case FERMATA_DISCESA:
                return FERMATA_SALITA;
            case FERMATA_SERVIZIO:
                return FERMATA_SERVIZIO;
            case FERMATA_SENZA_ORARIO:
                return FERMATA_SENZA_ORARIO;
            case ARRIVO:
                return PARTENZA;
        }
        return null;
    }

    public String toCSV() {
        switch (this) {
            case PARTENZA:
                return "begin";
            case TRANSITO:
                return "pass";
            case FERMATA:
                return "stop";
            case FERMATA_SALITA:
                return "pick_up_only";
            case FERMATA_DISCESA:
                return "set_down_only";
            case FERMATA_SERVIZIO:
                return "service_stop";
            case FERMATA_SENZA_ORARIO:
                return "unplanned_stop";
            case ARRIVO:
                return "end";
        }
        // All constants have a label, so this is reached only by a constant added without a case.
        throw new IllegalStateException("Unsupported: " + this.name());
    }

    public static TipoPassaggio fromCSV(String s) {
        // Input is lower-cased and stripped of spaces and underscores before matching, so "Pick
        // Up_Only" and "pickup" both give FERMATA_SALITA. Every toCSV label round-trips:
        // "set_down_only" becomes "setdownonly" and matches FERMATA_DISCESA. A null string throws
        // NullPointerException.
        switch (s.toLowerCase().replace(" ", "").replace("_", "")) {
            case "end":
            case "arrival":
            case "destination":
                return ARRIVO;
            case "stop":
                return FERMATA;
            case "setdown":
            case "setdownonly":
                return FERMATA_DISCESA;
            case "pickup":
            case "pickuponly":
                return FERMATA_SALITA;
            case "requeststop":
            case "unplannedstop":
                return FERMATA_SENZA_ORARIO;
            case "servicestop":
                return FERMATA_SERVIZIO;
            case "begin":
            case "departure":
            case "origin":
                return PARTENZA;
            case "pass":
                return TRANSITO;
        }
        throw new IllegalArgumentException("Unsupported: " + s);
    }

    public static TipoPassaggio valueOfCircolato(final String codiceTipoPassaggio) {
        if (codiceTipoPassaggio == null) {
            return null;
        }
        // Only F, P, A and T are recognised, in either case; any other code, like null above,
        // yields null rather than an exception.
        switch (codiceTipoPassaggio.toUpperCase()) {
            case "F":
                return FERMATA;

            case "P":
                return PARTENZA;

            case "A":
                return ARRIVO;

            case "T":
                return TRANSITO;

            default:
                return null;
        }

    }
}
