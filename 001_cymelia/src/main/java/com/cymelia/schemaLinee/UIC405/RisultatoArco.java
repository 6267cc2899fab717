/*
 * Holds, for a group of tratte treated as one segment, the train count, capacity and utilization
 * for each direction, and works out the segment's two end localities. setRaggruppamento must be
 * called first. It chains the tratte end to end, sorting them into an A→B set, a B→A set and a
 * per-tratta direction map. It sets localita1 and localita2 only when every tratta joins the
 * chain. Until then the end-locality getters and toString throw NullPointerException, and the A→B
 * and B→A queries throw because their sets are still null.
 */
package com.cymelia.schemaLinee.UIC405;

import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiLocalita;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class RisultatoArco {

    /**
     * Maps each tratta in the group to whether it keeps the localita1→localita2 orientation. As a
     * HashMap, the "first" tratta taken by the getters below follows hash order, not insertion
     * order.
     */
    private HashMap<Tratta, Boolean> raggruppamento;

    private Set<Tratta> raggruppamentoAB;

    private Set<Tratta> raggruppamentoBA;

    int numeroTreniAB = 0; // Da Localita1 a Localita2

    int numeroTreniBA = 0; // Da Localita2 a Localita1

    /**
     * Starts at Double.MAX_VALUE rather than zero until a capacity is assigned.
     */
    double capacitaAB = Double.MAX_VALUE;

    double capacitaBA = Double.MAX_VALUE;

    double utilizzoAB;

    double utilizzoBA;

    private IDatiLocalita localita1;

    private IDatiLocalita localita2;

    void setRaggruppamento(Set<Tratta> raggruppamento) throws UIC405Exception {
        this.raggruppamento = new HashMap<>();
        calcolaLocalita(raggruppamento);
    }

    IDatiLocalita getLocalita1() {
        if ((localita1 == null) || (localita2 == null)) {
            throw new NullPointerException("raggruppamento non calcolato");
        } else {
            return localita1;
        }
    }

    IDatiLocalita getLocalita2() {
        if ((localita1 == null) || (localita2 == null)) {
            throw new NullPointerException("raggruppamento non calcolato");
        } else {
            return localita2;
        }
    }

    public boolean isRaggruppamentoABEmpty() {
        return raggruppamentoAB.isEmpty();
    }

    public boolean doesRaggruppamentoABContainTratta(Tratta t) {
        return raggruppamentoAB.contains(t);
    }

    public boolean isRaggruppamentoBAEmpty() {
        return raggruppamentoBA.isEmpty();
    }

    public boolean doesRaggruppamentoBAContainTratta(Tratta t) {
        return raggruppamentoBA.contains(t);
    }

    private void calcolaLocalita(Set<Tratta> raggruppamentoSet) throws UIC405Exception {

        raggruppamentoAB = new LinkedHashSet<>();
        raggruppamentoBA = new LinkedHashSet<>();

        // An empty set leaves both sets empty, the direction map empty and the end localities
        // unset.
        if (raggruppamentoSet.isEmpty()) {
            return;
        }

        Tratta tratta = null;
        // The anchor is the first tratta, in iteration order, that has straight arcs; its
        // localities seed the chain ends loc1 and loc2.
        for (Tratta t : raggruppamentoSet) {
            if (t.getArchiDritti().isEmpty() || tratta != null) {
                continue;
            } else {
                tratta = t;
            }
        }
        if (tratta == null) {
            throw new UIC405Exception("Raggruppamento con solo archi inversi");
        }
        IDatiLocalita loc1 = tratta.getLocalita1();
        IDatiLocalita loc2 = tratta.getLocalita2();
        HashSet<Tratta> temp = new LinkedHashSet<>(raggruppamentoSet);
        temp.remove(tratta);
        raggruppamentoAB.add(tratta); // Da Localita1 a Localita2
        raggruppamento.put(tratta, true);

        // A one-way anchor is paired with every remaining tratta on the same line that joins the
        // same two localities the other way, with localities compared by reference. Those tratte
        // go to B→A and leave the pool. An anchor with inverse arcs goes to B→A itself only when
        // it is double track.
        if (tratta.getArchiInversi().isEmpty()) { // Se il primo arco ha solo verso da Localita1 a Localita2, cerca quello che ha verso da Localita2 e Localita1
            Iterator<Tratta> iT = temp.iterator();
            while (iT.hasNext()) {
                Tratta tratta2 = iT.next();
                if ((tratta2.getLocalita1() == tratta.getLocalita2()) && (tratta2.getLocalita2() == tratta.getLocalita1()) && Objects.equals(tratta.getIDLinea(), tratta2.getIDLinea()) ) {
                    iT.remove();
                    raggruppamentoBA.add(tratta2); // Da Localita2 a Localita1
                    raggruppamento.put(tratta2, true);
                }
            }
        } else // Se la tratta ha un verso opposto corrispondente a quello in considerazione
        if (tratta.isDoppioBinario()) {
            raggruppamentoBA.add(tratta); // Se ha un verso opposto corrispondente a quello in considerazione ed è a doppio binario va aggiunto a 2->1
        }

        boolean trovato = true;

        // Each pass takes the first remaining tratta that touches either chain end, pairs it like
        // the anchor and moves that end to the tratta's far locality. The loop stops when the pool
        // empties or no tratta touches an end.
        while (!temp.isEmpty() && trovato) {
            trovato = false;
            Iterator<Tratta> iT = temp.iterator();
            Tratta trattaCandidata = null;
            while (iT.hasNext() && trattaCandidata == null) {
                Tratta a2 = iT.next();
                if (a2.getLocalita1() == loc1 || a2.getLocalita1() == loc2 || a2.getLocalita2() == loc1 || a2.getLocalita2() == loc2) {
                    trovato = true;
                    trattaCandidata = a2;
                    iT.remove();
                } else {
                    continue;
                }
            }
            if (trattaCandidata != null) {
                raggruppamentoAB.add(trattaCandidata);
                if (trattaCandidata.getArchiInversi().isEmpty()) {
                    Iterator<Tratta> iT2 = temp.iterator();
                    while (iT2.hasNext()) {
                        Tratta t2 = iT2.next();
                        if ((t2.getLocalita1() == trattaCandidata.getLocalita2()) && (t2.getLocalita2() == trattaCandidata.getLocalita1()) && Objects.equals(t2.getIDLinea(), trattaCandidata.getIDLinea()) ) {
                            iT2.remove();
                            raggruppamentoBA.add(t2); // Da Localita2 a Localita1
                            raggruppamento.put(t2, true);
                        }
                    }
                } else if (trattaCandidata.isDoppioBinario()) {
                    raggruppamentoBA.add(trattaCandidata); // come per la prima tratta
                }
                // The direction is true when the tratta keeps the chain orientation. Example: with
                // ends X and Y from anchor X→Y, Y→Z moves loc2 to Z (true), W→X moves loc1 to W
                // (true), and X→V moves loc1 to V (false). The tests run in this order, so the
                // first matching end wins.
                if (trattaCandidata.getLocalita1() == loc1) {
                    loc1 = trattaCandidata.getLocalita2();
                    raggruppamento.put(trattaCandidata, false);
                    continue;
                }
                if (trattaCandidata.getLocalita1() == loc2) {
                    loc2 = trattaCandidata.getLocalita2();
                    raggruppamento.put(trattaCandidata, true);
                    continue;
                }
                if (trattaCandidata.getLocalita2() == loc1) {
                    loc1 = trattaCandidata.getLocalita1();
                    raggruppamento.put(trattaCandidata, true);
                    continue;
                }
                if (trattaCandidata.getLocalita2() == loc2) {
                    loc2 = trattaCandidata.getLocalita1();
                    raggruppamento.put(trattaCandidata, false);
                }
            } else {
                System.out.println("asd");
            }
        }
        // Tratte that never touched the chain leave localita1 and localita2 unset.
        if (temp.isEmpty()) {
            localita1 = loc1;
            localita2 = loc2;
        } else {
            System.out.println("asd");
        }
    }

    /**
     * Picks one tratta in hash order and returns its first straight arc, or its first inverse arc
     * when it has none. An empty group throws NoSuchElementException.
     */
    IDatiArco getArcoDelRaggruppamento() {
        Tratta t = raggruppamento.keySet().iterator().next();
        if( t.getArchiDritti().isEmpty() ) {
            return t.getArchiInversi().iterator().next();
        } else {
            return t.getArchiDritti().iterator().next();
        }
    }

    /**
     * Returns the first straight arc found while scanning tratte in hash order, or null when no
     * tratta has one; getArcoDSRaggruppamento does the same for inverse arcs.
     */
    IDatiArco getArcoSDRaggruppamento() {
        for( Tratta t : raggruppamento.keySet() ) {
            for( IDatiArco da : t.getArchiDritti() ) {
                return da;
            }
        }
        return null;
    }
    
    IDatiArco getArcoDSRaggruppamento() {
        for( Tratta t : raggruppamento.keySet() ) {
            for( IDatiArco da : t.getArchiInversi() ) {
                return da;
            }
        }
        return null;
    }

    Set<IDatiArco> getArchiRaggruppamento() {
        HashSet<IDatiArco> archi = new HashSet<>();
        for( Tratta t : raggruppamento.keySet() ) {
            archi.addAll(t.getArchiDritti());
            archi.addAll(t.getArchiInversi());
        }
        return archi;
    }
    
    /**
     * Decides from a single tratta picked in hash order.
     */
    boolean isDoubleTrack() {
        Tratta t = raggruppamento.keySet().iterator().next();
        return t.isDoppioBinario();
    }

    /**
     * Returns null for a tratta outside the group.
     */
    Boolean getDirezione(Tratta tratta) {
        return raggruppamento.get(tratta);
    }
    
    @Override
    public String toString() {
        return localita1.toString() + " " + localita2.toString();
    }

}
