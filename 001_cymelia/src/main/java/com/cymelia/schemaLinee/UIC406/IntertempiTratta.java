package com.cymelia.schemaLinee.UIC406;

import com.google.common.base.Preconditions;
import com.cymelia.strutture.IDatiArco;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headways between pairs of family directions and run counts per family direction on one line
 * section.
 */
public class IntertempiTratta {

    private final Tratta tratta;
    private final Map<CoppiaFamigliaDirezione, Integer> headways;
    private final Map<FamigliaDirezione, Integer> numeroCorse;

    public IntertempiTratta(final Tratta tratta) {

        Preconditions.checkNotNull(tratta);
        this.tratta = tratta;
        this.headways = new HashMap<>();
        this.numeroCorse = new HashMap<>();
    }

    @Override
    public String toString() {
        return tratta.toString();
    }

    public Tratta getTratta() {
        return tratta;
    }

    public Map<CoppiaFamigliaDirezione, Integer> getHeadways() {
        return Collections.unmodifiableMap(headways);
    }

    /**
     * Rejects a pair unless every arc of both families belongs to this tratta in either direction;
     * a later pair of the same two family directions replaces the earlier headway.
     */
    public void addHeadway(final FamigliaDirezione famigliaDirezione1, final FamigliaDirezione famigliaDirezione2,
            final int headway) {
        
        Preconditions.checkNotNull(famigliaDirezione1);
        Preconditions.checkNotNull(famigliaDirezione2);
        Preconditions.checkArgument(headway > 0);
        
        // Every arc crossed by both families must belong to this line section

        final List<Integer> archiAttraversati1, archiAttraversati2;
        int archiAttraversati1Count;
        int archiAttraversati2Count;
        
        archiAttraversati1 = famigliaDirezione1.getArchiAttraversati();
        archiAttraversati1Count = 0;
        archiAttraversati2 = famigliaDirezione2.getArchiAttraversati();
        archiAttraversati2Count = 0;

        // The counts match the list sizes only if no arc id repeats in the family's list, since
        // each tratta arc is counted once.
        for (final IDatiArco da : tratta.getArchiDritti()) {
            if (archiAttraversati1.contains(da.getID()))
                archiAttraversati1Count++;
            if (archiAttraversati2.contains(da.getID()))
                archiAttraversati2Count++;
        }

        for (final IDatiArco da : tratta.getArchiInversi()) {
            if (archiAttraversati1.contains(da.getID()))
                archiAttraversati1Count++;
            if (archiAttraversati2.contains(da.getID()))
                archiAttraversati2Count++;
        }
        
        if (archiAttraversati1Count != archiAttraversati1.size()) System.out.println("asd");
        if (archiAttraversati2Count != archiAttraversati2.size()) System.out.println("asd");

        Preconditions.checkArgument(archiAttraversati1Count == archiAttraversati1.size());
        Preconditions.checkArgument(archiAttraversati2Count == archiAttraversati2.size());

        final CoppiaFamigliaDirezione c = new CoppiaFamigliaDirezione(famigliaDirezione1, famigliaDirezione2);
        headways.put(c, headway);
    }

    /**
     * A repeated family direction overwrites its earlier count; zero is accepted.
     */
    public void addNumeroCorse(final FamigliaDirezione famigliaDirezione, final int numeroCorse) {
        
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
     * Sums the runs over each arc crossed, for example 3 and 2 runs over the same arc give 5. Arc
     * ids missing from mapArchi all fall under a null key.
     */
    public Map<IDatiArco, Integer> calcolaTreniPerArco(Map<Integer, ? extends IDatiArco> mapArchi) {
        final Map<IDatiArco, Integer> ret = new HashMap<>();
        
        for (Map.Entry<FamigliaDirezione, Integer> efdi : numeroCorse.entrySet()) {
           
            for (int idArco : efdi.getKey().getArchiAttraversati()) {
                
                final IDatiArco da = mapArchi.get(idArco);
               
                if (ret.containsKey(da)) {
                    
                    int conta = ret.get(da);
                    ret.put(da, conta + efdi.getValue());
                } else ret.put(da, efdi.getValue());
            }
        }
                
        return ret;
    }
}
