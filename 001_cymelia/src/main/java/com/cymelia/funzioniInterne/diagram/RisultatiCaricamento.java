package com.cymelia.funzioniInterne.diagram;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors and warnings collected while a diagram CSV is loaded, in the order they were found.
 */
class RisultatiCaricamento {
    private final List<String> errori = new ArrayList<>();
    private final List<String> warning = new ArrayList<>();

    void addErrore(String errore) {
        errori.add(errore);
    }

    void addWarning(String messaggio) {
        warning.add(messaggio);
    }

    /**
     * These return the lists themselves, not copies, so callers see later messages and their own
     * changes.
     */
    List<String> getErrori() {
        return errori;
    }

    List<String> getWarning() {
        return warning;
    }
}
