package com.cymelia.importazioni.JBV;

import java.util.Objects;

/**
 * The part of a Ruteplan row that tells one path variant from another: station, times and track,
 * not the date. Lists of these compare equal when a train runs the same path on two days.
 */
class RigaRutePlanForVariant {

    /** When set, rows that differ only in the track count as the same. */
    static boolean ignoreTrackVariation = false;

    /**
     * The flag is static and read on every hashCode and equals call, so changing it while
     * instances sit in a hash set or map leaves them in the wrong buckets.
     */
    final String numeroTreno;
    final Integer idLocalita;
    final Integer oraArrivo;
    final Integer oraPartenza;
    final Integer idBinario;

    RigaRutePlanForVariant(RigaRuteplan riga) {
        this.numeroTreno = riga.numeroTreno;
        this.idLocalita = riga.idLocalita;
        this.oraArrivo = riga.oraArrivo;
        this.oraPartenza = riga.oraPartenza;
        this.idBinario = riga.idBinario;
    }

    @Override
    public int hashCode() {
        // The track is dropped from the hash exactly when equals ignores it, so rows that are
        // equal also hash the same.
        return Objects.hash(numeroTreno, idLocalita, oraArrivo, oraPartenza, ignoreTrackVariation ? null : idBinario);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RigaRutePlanForVariant other = (RigaRutePlanForVariant) obj;
        return Objects.equals(numeroTreno, other.numeroTreno)
                && Objects.equals(idLocalita, other.idLocalita)
                && Objects.equals(oraArrivo, other.oraArrivo)
                && Objects.equals(oraPartenza, other.oraPartenza)
                && (ignoreTrackVariation || Objects.equals(idBinario, other.idBinario));
    }
}
