package com.cymelia.importazioni.JBV;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * One row of a Ruteplan file: a station of a train on one day. Times are seconds from the start
 * of the row's date; the actual times may be null. Rows sort by date, then by time.
 */
class RigaRuteplan implements Comparable<RigaRuteplan> {

    String numeroTreno;
    Date data;
    Integer idLocalita;
    Integer oraArrivo;
    Integer oraPartenza;
    Integer oraArrivoActual;
    Integer oraPartenzaActual;
    Integer idBinario;

    /**
     * A pure passing point: the train does not dwell, arrival and departure are the same.
     */
    boolean isPass() {
        // Two null times also count as a pass.
        return Objects.equals(oraArrivo, oraPartenza);
    }

    /** Whether this row is at the origin that the Toginfo row of the train on that day gives. */
    boolean isRuteplanTogfileOrigin(Map<Date, Map<String, RigaToginfo>> mapDataNumeroTrenoToginfo) {
        // A date with no Toginfo rows yields an empty map, so the lookup gives null and the row is
        // neither origin nor destination.
        RigaToginfo rt = mapDataNumeroTrenoToginfo.getOrDefault(data, Collections.emptyMap()).get(numeroTreno);
        return rt != null && rt.idLocalitaOrigine != null && rt.idLocalitaOrigine.equals(idLocalita);
    }

    /** Whether this row is at the destination that the Toginfo row of the train on that day gives. */
    boolean isRuteplanTogfileDestination(Map<Date, Map<String, RigaToginfo>> mapDataNumeroTrenoToginfo) {
        RigaToginfo rt = mapDataNumeroTrenoToginfo.getOrDefault(data, Collections.emptyMap()).get(numeroTreno);
        return rt != null && rt.idLocalitaDestinazione != null && rt.idLocalitaDestinazione.equals(idLocalita);
    }

    @Override
    public int compareTo(RigaRuteplan o) {
        // Station, train and track take no part here: two rows at different stations with the same
        // date and times compare as 0.
        int c = compara(data, o.data);
        if (c != 0) {
            return c;
        }
        c = compara(oraArrivo, o.oraArrivo);
        if (c != 0) {
            return c;
        }
        return compara(oraPartenza, o.oraPartenza);
    }

    /**
     * Null sorts before any value, so a row with no arrival time comes first among the rows of its
     * date.
     */
    private static <T extends Comparable<T>> int compara(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
