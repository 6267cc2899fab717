/*
 * Tracks, for one passage of a train, how much of its total delay is covered by recorded secondary
 * delays. Each recorded delay is filed under the position where it starts. Every new entry reruns
 * aggiornaRitardoSecondario, which grows ritardoSecondario by chaining delays that reach past the
 * covered stretch, capped at the total. The primary part is whatever remains of the total.
 * getRitardiSecondari returns only entries inside the covered stretch, keeping for each position
 * and secondary train the largest one.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RitardiSecondariPassaggio {


    /**
     * Start of the passage; a recorded delay counts only if it starts no later than posizione plus
     * ritardoSecondario.
     */
    private Integer posizione;
    private Integer ritardoSecondario;
    private TipoCausaRitardo causaRitardoSecondario;   // se null, nessun ritardo secondario
    private Integer ritardoTotale; //ritardo totale nel passaggio
    /**
     * Recorded delays keyed by the position where each starts; each list keeps insertion order and
     * never holds two entries that are equal by RitardoSecondario.equals.
     */
    private Map<Integer, List<RitardoSecondario>> ritardiSecondari;

    protected RitardiSecondariPassaggio(Integer posizione, Integer ritardo) {
        this.posizione = posizione;
        ritardoSecondario = 0;
        causaRitardoSecondario = null;
        ritardoTotale = ritardo;
        ritardiSecondari = new HashMap<>();
    }

    protected void aggiungiRitardoSecondario(IDTreno idTreno, int passaggio,
            Integer posizione, Integer ritardo, IDTreno idTrenoSecondario,
            int giornataTrenoSecondario, TipoCausaRitardo causaRitardo, boolean isRitardoArrivo) {

        RitardoSecondario newRs = new RitardoSecondario(idTreno, passaggio,
                ritardo, posizione, idTrenoSecondario, giornataTrenoSecondario,
                 causaRitardo, isRitardoArrivo);
        // A new position gets an empty list; for a known position, an entry equal in cause,
        // secondary train and amount is dropped, so a repeat does not trigger a recomputation.
        if (!ritardiSecondari.containsKey(posizione)) {
            ritardiSecondari.put(posizione, new LinkedList<>());
        } else {
            if (ritardiSecondari.get(posizione).contains(newRs)) {
                return;
            }
        }
        ritardiSecondari.get(posizione).add(newRs);
        aggiornaRitardoSecondario();
    }
    
    /**
     * Extends the covered stretch from posizione to posizione+ritardoSecondario: a delay qualifies
     * if it starts inside the stretch and ends beyond it, and the stretch is pushed to its end,
     * capped at ritardoTotale. After each extension the scan restarts, since delays skipped
     * earlier may now start inside. Example: posizione 100, total 300, delays at 100 for 50 and at
     * 140 for 60 give 50, then 100; one at 160 counts only once the end reaches 160. The value
     * never shrinks.
     */
    protected void aggiornaRitardoSecondario() {
        for (Integer p : ritardiSecondari.keySet()) {
            for (RitardoSecondario rs : ritardiSecondari.get(p)) {
                if (p <= (posizione + ritardoSecondario) && p + rs.ritardoSecondario > 
                        (posizione + ritardoSecondario) && ritardoSecondario < ritardoTotale) {
                    ritardoSecondario = Math.min(ritardoTotale, 
                            p + rs.ritardoSecondario - posizione);
                    // The cause is that of the last delay that extended the stretch.
                    causaRitardoSecondario = rs.causaRitardo;
                    aggiornaRitardoSecondario();
                    return;
                }
            }
        }
    }

    /**
     * The part of the total not covered by chained secondary delays, e.g. total 300 and secondary
     * 100 give 200.
     */
    public Integer getRitardoPrimario() {
        return ritardoTotale - getRitardoSecondario();
    }

    public Integer getRitardoSecondario() {
        return ritardoSecondario;
    }

    public TipoCausaRitardo getCausaRitardoSecondario() {
        return causaRitardoSecondario;
    }

    public Integer getPosizione() {
        return posizione;
    }

    /**
     * Keeps positions inside the covered stretch, then, per position, only each secondary train's
     * largest delay; a position can end up mapped to an empty list.
     */
    public Map<Integer, List<RitardoSecondario>> getRitardiSecondari() {

        Integer pEnd = posizione + ritardoSecondario;
        Map<Integer, List<RitardoSecondario>> validi = new HashMap<>();
        for (Integer p : ritardiSecondari.keySet()) {
            if (p <= pEnd) {
                validi.put(p, ritardiSecondari.get(p));
            }
        }
        // filtra i ritardi dominati:
        Map<Integer, List<RitardoSecondario>> filtrati = new HashMap<>();
        for (Integer p : validi.keySet()) {
            filtrati.put(p, new ArrayList<>());
            for (RitardoSecondario rs : validi.get(p)) {
                if (ritardoDominante(rs, validi.get(p))) {
                    filtrati.get(p).add(rs);
                }
            }
        }
        return filtrati;
    }

    /**
     * True only when rs is the entry of its secondary train with the largest positive delay in the
     * list; on ties the first such entry wins, and a zero or negative delay is never dominant
     * because rsDom stays null.
     */
    private boolean ritardoDominante(RitardoSecondario rs, List<RitardoSecondario> rsList) {

        int maxRit = 0;
        RitardoSecondario rsDom = null;
        for (RitardoSecondario rsDaLista : rsList) {
            if (rsDaLista.idTrenoSecondario.equals(rs.idTrenoSecondario)
                    && rsDaLista.ritardoSecondario > maxRit) {
                rsDom = rsDaLista;
                maxRit = rsDaLista.ritardoSecondario;
            }
        }
        return Objects.equals(rs, rsDom);

    }

    /**
     * Scans every recorded delay, covered or not, and returns the secondary train of the largest
     * one; null when nothing is recorded, and among equal largest ones the first met in HashMap
     * order.
     */
    public IDTreno getIDTrenoSecondario() {
        
        IDTreno idTSecondario = null;
        Integer ritSec = null;
        for(Integer p : ritardiSecondari.keySet()) {
            for(RitardoSecondario rs : ritardiSecondari.get(p)) {
                if(idTSecondario == null) {
                    idTSecondario = rs.getIDTrenoSecondario();
                    ritSec = rs.ritardoSecondario;
                } else {
                    if(rs.ritardoSecondario > ritSec) {
                        idTSecondario = rs.getIDTrenoSecondario();
                        ritSec = rs.ritardoSecondario;
                    }
                }
            }
        }
        return idTSecondario;
    }
}
