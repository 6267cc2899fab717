package com.cymelia.strutture;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Dati comuni a un treno singolo ({@link DatiTrenoSingolo}) e a un treno di famiglia
 * ({@link DatiTrenoFamiglia}): identificativi, nome, stato attivo, colore e cambi di composizione
 * propri del treno.
 */
public abstract class DatiTreno implements IDatiTreno {

    public int idTreno;
    public int idVersione;
    /**
     * Collezione del treno; 0 se nessuna.
     */
    public int idCollezione;
    public String nome;
    public boolean attivo;
    /**
     * Colore proprio del treno; null se non impostato.
     */
    protected Color color;

    /**
     * Cambi di composizione propri del treno, ordinati per passaggio di inizio e concatenati
     * tramite il successivo.
     */
    protected final LinkedList<DatiCambioComposizioneTreno> cambiComposizioneTreno = new LinkedList<>();

    @Override
    public boolean isAttivo() {
        return attivo;
    }

    /**
     * Imposta un'unica composizione per tutto il treno.
     */
    public abstract void setComposizioneTreno(IDatiComposizione composizione);

    /**
     * Imposta la composizione a partire dal passaggio indicato.
     */
    public abstract void setComposizioneTreno(IDatiComposizione composizione, int daPassaggio);

    public void setRangoTreno(IDatiRango rango, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setRango(rango);
        }
    }

    public void setPesoTrailerTreno(Double pesoTrailer, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setPesoTrailer(pesoTrailer);
        }
    }

    public void setLunghezzaTrailerTreno(Double lunghezzaTrailer, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setLunghezzaTrailer(lunghezzaTrailer);
        }
    }

    public void setPesoTotaleTreno(Double pesoTotale, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setPesoTotale(pesoTotale);
        }
    }

    public void setLunghezzaTotaleTreno(Double lunghezzaTotale, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setLunghezzaTotale(lunghezzaTotale);
        }
    }

    public void setVelocitaMassimaTreno(Double velocitaMassima, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = getCambioComposizioneDaPassaggio(daPassaggio);
        if (dcc != null) {
            dcc.setVelocitaMassima(velocitaMassima);
        }
    }

    /**
     * Toglie il cambio di composizione che inizia al passaggio indicato; quello di partenza
     * (passaggio 1) resta. Il cambio precedente si allunga fino al successivo.
     */
    public void rimuoviComposizioneTreno(int daPassaggio) {
        // Starts at 1, so the first change (passage 1) is never removed. Only the first match is
        // taken.
        for (int x = 1; x < cambiComposizioneTreno.size(); x++) {
            DatiCambioComposizioneTreno dcc = cambiComposizioneTreno.get(x);
            if (dcc.getDaPassaggio() == daPassaggio) {
                cambiComposizioneTreno.remove(x);
                // After the removal, index x holds the removed change's successor, or nothing if
                // it was the last. The previous change is relinked to that successor, or to null.
                cambiComposizioneTreno.get(x - 1).setSuccessivo(
                        x < cambiComposizioneTreno.size() ? cambiComposizioneTreno.get(x) : null);
                return;
            }
        }
    }

    /**
     * Il cambio di composizione proprio del treno che inizia al passaggio indicato. Se il passaggio
     * cade dentro un cambio, questo viene diviso; un treno di famiglia senza cambi propri prende
     * prima quelli della famiglia.
     *
     * @return null se il passaggio è fuori dai cambi del treno
     */
    private DatiCambioComposizioneTreno getCambioComposizioneDaPassaggio(int daPassaggio) {
        // With no changes of its own, the train first copies the ones getComposizioneTreno
        // returns. The cast throws ClassCastException if any of them is not a
        // DatiCambioComposizioneTreno.
        if (cambiComposizioneTreno.isEmpty()) {
            for (IDatiCambioComposizioneTreno dcct : getComposizioneTreno(true)) {
                cambiComposizioneTreno.add((DatiCambioComposizioneTreno) dcct);
            }
        }
        for (int x = 0; x < cambiComposizioneTreno.size(); x++) {
            DatiCambioComposizioneTreno dcc = cambiComposizioneTreno.get(x);
            // An exact start returns the existing change and splits nothing.
            if (dcc.getDaPassaggio() == daPassaggio) {
                return dcc;
            }
            // Both bounds are strict. For example, a change from 2 to 8 split at 5 gets a copy
            // starting at 5 inserted right after it, and the original then points to the copy.
            if (dcc.getDaPassaggio() < daPassaggio && dcc.getAPassaggio() > daPassaggio) {
                // The copy keeps the values and the successor of the change it splits.
                DatiCambioComposizioneTreno nuovo = new DatiCambioComposizioneTreno(dcc);
                nuovo.setDaPassaggio(daPassaggio);
                dcc.setSuccessivo(nuovo);
                cambiComposizioneTreno.add(x + 1, nuovo);
                return nuovo;
            }
        }
        // The passage is before the first change or not inside any change, so the setters above
        // change nothing.
        return null;
    }

    /**
     * Unisce i cambi di composizione consecutivi che non cambiano nulla (stessa composizione,
     * rango, pesi, lunghezze, velocità e rotabili) e ricostruisce la catena dei successivi, così
     * che si salvino solo i cambi effettivi.
     */
    public void compattaComposizioneTreno() {
        // Sorted first so that only neighbours in passage order are compared and merged.
        Collections.sort(cambiComposizioneTreno);
        DatiCambioComposizioneTreno precedente = null;
        Iterator<DatiCambioComposizioneTreno> i = cambiComposizioneTreno.iterator();
        while (i.hasNext()) {
            DatiCambioComposizioneTreno dcc = i.next();
            // Each change is compared with the last one kept, not with one already dropped, so a
            // run of identical changes collapses into its first.
            if (precedente != null && isStessaComposizione(precedente, dcc)) {
                i.remove();
            } else {
                precedente = dcc;
            }
        }
        // Successors are rebuilt from scratch, because changes kept after a removal may still
        // point to a removed one.
        for (int x = 0; x < cambiComposizioneTreno.size(); x++) {
            cambiComposizioneTreno.get(x).setSuccessivo(
                    x + 1 < cambiComposizioneTreno.size() ? cambiComposizioneTreno.get(x + 1) : null);
        }
    }

    private static boolean isStessaComposizione(DatiCambioComposizioneTreno a, DatiCambioComposizioneTreno b) {
        if (!Objects.equals(a.getComposizioneModel(), b.getComposizioneModel())
                || !Objects.equals(a.getRango(), b.getRango())
                || !Objects.equals(a.getPesoTrailer(), b.getPesoTrailer())
                || !Objects.equals(a.getLunghezzaTrailer(), b.getLunghezzaTrailer())
                || !Objects.equals(a.getPesoTotale(), b.getPesoTotale())
                || !Objects.equals(a.getLunghezzaTotale(), b.getLunghezzaTotale())
                || !Objects.equals(a.getVelocitaMassima(), b.getVelocitaMassima())) {
            return false;
        }
        // Without an own composition both inherit from the family change, which may differ.
        if (a.getComposizioneModel() == null && !Objects.equals(a.getComposizione(), b.getComposizione())) {
            return false;
        }
        List<IDatiRotabiliTreno> ra = a.getRotabili();
        List<IDatiRotabiliTreno> rb = b.getRotabili();
        // Rolling stock is compared position by position. The same units in a different order
        // count as a different composition.
        if (ra.size() != rb.size()) {
            return false;
        }
        for (int x = 0; x < ra.size(); x++) {
            if (ra.get(x).getIndice() != rb.get(x).getIndice()
                    || !Objects.equals(ra.get(x).getRotabile(), rb.get(x).getRotabile())) {
                return false;
            }
        }
        return true;
    }
}
