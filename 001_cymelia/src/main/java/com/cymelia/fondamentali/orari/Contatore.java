package com.cymelia.fondamentali.orari;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects integer values to read their percentiles.
 */
class Contatore {

    private final List<Integer> valori = new ArrayList<>();
    private boolean ordinati = true;

    void add(int valore) {
        valori.add(valore);
        // Sorting waits for the next read, so many adds cost one sort.
        ordinati = false;
    }

    /**
     * The value at the given percentile by the nearest-rank rule: the smallest value that at least
     * that share of the values does not exceed. For example the 10th percentile of 1..20 is 2.
     *
     * @return null when no value was added
     */
    Integer getValoreDaPercentile(int percentile) {
        if (valori.isEmpty()) {
            return null;
        }
        if (!ordinati) {
            Collections.sort(valori);
            ordinati = true;
        }
        // Example: the 50th percentile of 5 values gives rank ceil(2.5) = 3, the third smallest.
        int rango = (int) Math.ceil(percentile / 100.0 * valori.size());
        // The rank is clamped to 1..size: percentile 0 gives the smallest value, and above 100
        // gives the largest.
        return valori.get(Math.min(Math.max(rango, 1), valori.size()) - 1);
    }
}
