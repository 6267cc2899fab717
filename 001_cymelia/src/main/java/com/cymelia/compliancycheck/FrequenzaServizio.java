/*
 * Holds one service-frequency requirement: a reference station and a destination, whether
 * departures or arrivals are meant, a time window, and flags that extend it to the start or end of
 * the day. It also holds a spacing with its tolerance and a nullable flag saying whether the
 * spacing is a maximum. Equality and hash cover all ten fields, so instances work as set or map
 * keys as long as their package-visible fields are not changed after insertion.
 */
package com.cymelia.compliancycheck;

import java.util.Objects;

public class FrequenzaServizio {
    String nomeStazione, nomeStazioneDestinazione;
    boolean partenza;
    int orarioInizio, orarioFine;
    boolean daInizioGiornata, aFineGiornata;
    float spaziamento, tolleranza;
    /**
     * Boxed, so null is a third state that equals only another null.
     */
    Boolean isSpaziamentoMassimo;

    public FrequenzaServizio(String nomeStazione, String nomeStazioneDestinazione, boolean partenza, int orarioInizio,
            int orarioFine, boolean daInizioGiornata, boolean aFineGiornata, float spaziamento, float tolleranza,
            Boolean isSpaziamentoMassimo) {
        this.nomeStazione = nomeStazione;
        this.nomeStazioneDestinazione = nomeStazioneDestinazione;
        this.partenza = partenza;
        this.orarioInizio = orarioInizio;
        this.orarioFine = orarioFine;
        this.daInizioGiornata = daInizioGiornata;
        this.aFineGiornata = aFineGiornata;
        this.spaziamento = spaziamento;
        this.tolleranza = tolleranza;
        this.isSpaziamentoMassimo = isSpaziamentoMassimo;
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal objects hash alike.
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.nomeStazione);
        hash = 89 * hash + Objects.hashCode(this.nomeStazioneDestinazione);
        hash = 89 * hash + (this.partenza ? 1 : 0);
        hash = 89 * hash + this.orarioInizio;
        hash = 89 * hash + this.orarioFine;
        hash = 89 * hash + (this.daInizioGiornata ? 1 : 0);
        hash = 89 * hash + (this.aFineGiornata ? 1 : 0);
        // floatToIntBits matches equals: NaN hashes and compares equal to NaN, while 0.0f and
        // -0.0f count as different.
        hash = 89 * hash + Float.floatToIntBits(this.spaziamento);
        hash = 89 * hash + Float.floatToIntBits(this.tolleranza);
        hash = 89 * hash + Objects.hashCode(this.isSpaziamentoMassimo);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FrequenzaServizio other = (FrequenzaServizio) obj;
        if (this.partenza != other.partenza) {
            return false;
        }
        if (this.orarioInizio != other.orarioInizio) {
            return false;
        }
        if (this.orarioFine != other.orarioFine) {
            return false;
        }
        if (this.daInizioGiornata != other.daInizioGiornata) {
            return false;
        }
        if (this.aFineGiornata != other.aFineGiornata) {
            return false;
        }
        // Compares bits rather than using ==, so two NaN spacings are equal and 0.0f differs from
        // -0.0f, which keeps this consistent with hashCode.
        if (Float.floatToIntBits(this.spaziamento) != Float.floatToIntBits(other.spaziamento)) {
            return false;
        }
        if (Float.floatToIntBits(this.tolleranza) != Float.floatToIntBits(other.tolleranza)) {
            return false;
        }
        if (!Objects.equals(this.nomeStazione, other.nomeStazione)) {
            return false;
        }
        if (!Objects.equals(this.nomeStazioneDestinazione, other.nomeStazioneDestinazione)) {
            return false;
        }
        if (!Objects.equals(this.isSpaziamentoMassimo, other.isSpaziamentoMassimo)) {
            return false;
        }
        return true;
    }

}
