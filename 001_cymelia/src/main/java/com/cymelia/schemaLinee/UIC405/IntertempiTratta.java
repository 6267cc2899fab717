/*
 * Collects, for a single Tratta, the headway between pairs of family directions and the number of
 * runs of each family direction. From the runs it derives a train count per arc. A headway is
 * accepted only when every arc that both family directions traverse belongs to the tratta, among
 * either its straight or its inverse arcs. The getters return read-only views of the live maps, so
 * later additions show through them.
 */
package com.cymelia.schemaLinee.UIC405;

import com.google.common.base.Preconditions;
import com.cymelia.strutture.IDatiArco;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IntertempiTratta {

    private final Tratta tratta;

    /**
     * A headway added for a key equal to an earlier one replaces the stored value.
     */
    private final Map<CoppiaFamigliaDirezione, Integer> headways;

    /**
     * Keys compare by family id and direction only, so adding the same family direction again
     * overwrites its count.
     */
    private final Map<FamigliaDirezione, Integer> numeroCorse;

    public IntertempiTratta(Tratta tratta) {
        Preconditions.checkNotNull(tratta);
        this.tratta = tratta;
        this.headways = new HashMap<>();
        this.numeroCorse = new HashMap<>();
    }

    @Override
    public String toString()
    {
        return this.tratta.toString();
    }
    public Tratta getTratta() {
        return tratta;
    }

    public Map<CoppiaFamigliaDirezione, Integer> getHeadways() {
        return Collections.unmodifiableMap(headways);
    }

    public void addHeadway(FamigliaDirezione famigliaDirezione1, FamigliaDirezione famigliaDirezione2, int headway) {
        Preconditions.checkNotNull(famigliaDirezione1);
        Preconditions.checkNotNull(famigliaDirezione2);

        // Counts how many of the tratta's straight and inverse arcs appear in each traversed list;
        // a count equal to the list size means every traversed arc belongs to the tratta. Example:
        // traversed [5, 7] with straight arc 5 and inverse arc 7 gives 2 and passes; if 7 were not
        // in the tratta the count would be 1. Straight arcs missing from either list are gathered
        // only for the printed message.
        List<Integer> archiAttraversati1 = famigliaDirezione1.getArchiAttraversati();
        int archiAttraversati1Count = 0;
        List<Integer> archiAttraversati2 = famigliaDirezione2.getArchiAttraversati();
        int archiAttraversati2Count = 0;
        HashSet<IDatiArco> archiConErrori = new HashSet<>();
        for (IDatiArco da : tratta.getArchiDritti()) {
            if (archiAttraversati1.contains(da.getID())) {
                archiAttraversati1Count++;
            } else {
                archiConErrori.add(da);
            }
            if (archiAttraversati2.contains(da.getID())) {
                archiAttraversati2Count++;
            } else {
                archiConErrori.add(da);
            }
        }
        for (IDatiArco da : tratta.getArchiInversi()) {
            if (archiAttraversati1.contains(da.getID())) {
                archiAttraversati1Count++;
            }
            if (archiAttraversati2.contains(da.getID())) {
                archiAttraversati2Count++;
            }
        }
        if (archiAttraversati1Count != archiAttraversati1.size()) {
            System.out.println("Error on ocps near edges " + archiConErrori.stream().map(da -> "#" + da.getID()).collect(Collectors.joining(", ")));
        }
        if (archiAttraversati2Count != archiAttraversati2.size()) {
            System.out.println("Error on ocps near edges " + archiConErrori.stream().map(da -> "#" + da.getID()).collect(Collectors.joining(", ")));
        }
        // A mismatch throws IllegalArgumentException after the message, and nothing is stored.
        Preconditions.checkArgument(archiAttraversati1Count == archiAttraversati1.size());
        Preconditions.checkArgument(archiAttraversati2Count == archiAttraversati2.size());
        CoppiaFamigliaDirezione c = new CoppiaFamigliaDirezione(famigliaDirezione1, famigliaDirezione2);
        headways.put(c, headway);
    }

    public void addNumeroCorse(FamigliaDirezione famigliaDirezione, int numeroCorse) {
        Preconditions.checkNotNull(famigliaDirezione);
        Preconditions.checkArgument(numeroCorse >= 0);
        this.numeroCorse.put(famigliaDirezione, numeroCorse);
    }

    public Map<FamigliaDirezione, Integer> getNumeroCorse() {
        return Collections.unmodifiableMap(numeroCorse);
    }

    public boolean isDoppioBinario() {
        return tratta.isDoppioBinario();
    }

    /**
     * Adds each family direction's run count to every arc it traverses; ids absent from mapArchi
     * are summed under a null key. Example: 3 runs over arcs 1 and 2, plus 2 runs over arc 2, give
     * arc 1 → 3 and arc 2 → 5.
     */
    public Map<IDatiArco, Integer> calcolaTreniPerArco(Map<Integer, ? extends IDatiArco> mapArchi) {
        Map<IDatiArco, Integer> ret = new HashMap<>();
        for (Map.Entry<FamigliaDirezione, Integer> efdi : numeroCorse.entrySet()) {
            for (int idArco : efdi.getKey().getArchiAttraversati()) {
                IDatiArco da = mapArchi.get(idArco);
                if (ret.containsKey(da)) {
                    int conta = ret.get(da);
                    ret.put(da, conta + efdi.getValue());
                } else {
                    ret.put(da, efdi.getValue());
                }
            }
        }
        return ret;
    }
}
