/*
 * Rounding helpers that turn weights into whole-number shares whose total comes out exact.
 * arrotonda scales a map of values to percentages summing to 100 at a chosen decimal precision,
 * then steps the entries with the largest rounding error until the rounded sum matches.
 * distribuisciValoreSuListaPesata splits an integer across a list of weights and repairs rounding
 * drift one unit at a time. For each unit, trovaIndiceProssimaAlterazione picks the entry that
 * changes least in relative terms.
 */
package com.cymelia.fondamentali;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UtilitaArrotondamento {
    
    /**
     * Returns keys rounded to integers, mapped to percentages scaled by 10^cifreDecimali; with 1
     * digit, 12.5% is stored as 125. Zero shares at the low and high ends of the key order are
     * dropped, and an empty map gives an empty result.
     */
    public static Map<Integer, Integer> arrotonda(Map<? extends Number, ? extends Number> percentualeRitardo, int cifreDecimali) {
        double coefficiente = Math.pow(10, cifreDecimali);
        double percentualeAttuale = 0.0;
        for (Map.Entry<? extends Number, ? extends Number> ritardoAttuale : percentualeRitardo.entrySet()) {
            double percentuale = ritardoAttuale.getValue().doubleValue();
            percentualeAttuale += percentuale;
        }
        // Scales the inputs so they sum to 100, so raw counts are accepted as well as percentages.
        double correzionePercentuali = (100.0 / percentualeAttuale);
        HashMap<Integer, Integer> percentualeRitardoArrotondato = new HashMap<>();
        HashMap<Double, HashSet<Double>> arrotondamentoPerRitardo = new HashMap<>();
        
        /* Maps the rounding error of each interarrival time value to a set of 
         * interarrival time values that have such rounding error, so that
         * when correction is needed they can be sorted by rounding error and
         * corrected in order
         */
        int sommatoriaArrotondata = 0;
        for (Map.Entry<? extends Number, ? extends Number> en : percentualeRitardo.entrySet()) {
            double percentuale = en.getValue().doubleValue()*correzionePercentuali;
            int p = (int)Math.round(percentuale*coefficiente);
            // Rounding error of this entry, positive when it was rounded up. Entries are grouped
            // by this error so the fix-up below can visit them in error order.
            double appr = ((double)(p))/coefficiente-percentuale;
            HashSet<Double> ritSet = arrotondamentoPerRitardo.get(appr);
            if (ritSet == null) {
                ritSet = new HashSet<>();
                arrotondamentoPerRitardo.put(appr, ritSet);
            }
            ritSet.add(en.getKey().doubleValue());
            percentualeRitardoArrotondato.put((int)Math.round(en.getKey().doubleValue()), p);
            sommatoriaArrotondata += p;
        }
        
        LinkedList<Double> temp = new LinkedList<>(arrotondamentoPerRitardo.keySet());
        
        // When short, the most negative errors are visited first and gain a unit; when over, the
        // largest positive errors lose one. Example: three equal inputs with 0 digits give 33.33
        // each, p 33 and a sum of 99, so one of them, in HashSet order, becomes 34.
        if (sommatoriaArrotondata < 100.0*coefficiente) {
            Collections.sort(temp);
        } else {
            Collections.<Double>sort(temp, Collections.<Double>reverseOrder());
        }
        
        int increment = sommatoriaArrotondata > 100.0*coefficiente ? -1 : 1;

        if (!temp.isEmpty()) {
            while (sommatoriaArrotondata != 100.0*coefficiente) {
                for (Iterator<Double> iARR = temp.iterator(); iARR.hasNext() && sommatoriaArrotondata != 100.0*coefficiente;) {
                    Double arr = iARR.next();
                    HashSet<Double> ritSet = arrotondamentoPerRitardo.get(arr);
                    for (Iterator<Double> iRS = ritSet.iterator(); iRS.hasNext() && sommatoriaArrotondata != 100.0*coefficiente; sommatoriaArrotondata += increment) {
                        Double rit = iRS.next();
                        Integer perc = percentualeRitardoArrotondato.get((int) Math.round(rit.doubleValue()));
                        percentualeRitardoArrotondato.put((int)Math.round(rit.doubleValue()), perc + increment);
                    }
                }
            }
        }

        List<Integer> keys = new LinkedList<>();
        keys.addAll(percentualeRitardoArrotondato.keySet());
        Collections.sort(keys); // rimuove le chiavi con percentuale pari a 0 in modo da avere l'elenco dei ritardi partendo da 0

        // Stops at the first non-zero share, so zeros between non-zero keys are kept.
        for (Integer i : keys) {
            if (!percentualeRitardoArrotondato.containsKey(i)) {
                continue;
            }
            if (percentualeRitardoArrotondato.get(i) != 0.0) {
                break;
            } else {
                percentualeRitardoArrotondato.remove(i);
            }
        }

        Collections.<Integer>reverse(keys);
        for (Integer i : keys) {
            if (!percentualeRitardoArrotondato.containsKey(i)) {
                continue;
            }
            if (percentualeRitardoArrotondato.get(i) != 0.0) {
                break;
            } else {
                percentualeRitardoArrotondato.remove(i);
            }
        }
        return percentualeRitardoArrotondato;
    }

    /**
     * Splits valore into integer parts proportional to pesi that sum exactly to valore, or returns
     * their running totals when cumulativo is set. Example: 10 over weights [1,1,1,1] rounds to 3
     * each for a sum of 12. Two units are then removed, from index 0 and then index 1, giving
     * [2,2,3,3].
     */
    public static List<Integer> distribuisciValoreSuListaPesata(int valore, List<? extends Number> pesi, boolean cumulativo) {
        if (pesi.isEmpty()) {
            // No weights gives the shared immutable empty list.
            return Collections.EMPTY_LIST;
        }
        List<Integer> valoriPesati = new ArrayList<>();
        List<Integer> valoriPesatiInalterati = new ArrayList<>();
        // Relative change applied so far to each entry; each unit step adds 1 divided by that
        // entry's first rounded value.
        List<Double> percentualeValoreAlterata = new ArrayList<>();
        double pesoTotale = 0;
        for (Number p : pesi) {
            pesoTotale += p.doubleValue();
            percentualeValoreAlterata.add(0.0);
        }
        int valoreAggiunto = 0;
        for (Number p : pesi) {
            int valoreCorrente = (int) Math.round(valore*(p.doubleValue()/pesoTotale));
            valoreAggiunto += valoreCorrente;
            valoriPesati.add(valoreCorrente);
            valoriPesatiInalterati.add(valoreCorrente);
        }
        
        while (valoreAggiunto > valore) {
            int indiceDaAlterare = trovaIndiceProssimaAlterazione(percentualeValoreAlterata, valoriPesati);
            
            percentualeValoreAlterata.set(indiceDaAlterare, percentualeValoreAlterata.get(indiceDaAlterare)+1.0/valoriPesatiInalterati.get(indiceDaAlterare));
            valoriPesati.set(indiceDaAlterare, valoriPesati.get(indiceDaAlterare)-1);
            valoreAggiunto--;
        }

        while (valoreAggiunto < valore) {
            int indiceDaAlterare = trovaIndiceProssimaAlterazione(percentualeValoreAlterata, valoriPesati);
            
            percentualeValoreAlterata.set(indiceDaAlterare, percentualeValoreAlterata.get(indiceDaAlterare)+1.0/valoriPesatiInalterati.get(indiceDaAlterare));
            valoriPesati.set(indiceDaAlterare, valoriPesati.get(indiceDaAlterare)+1);
            valoreAggiunto++;
        }
        
        // Example: [4,3,3] becomes [4,7,10].
        if (cumulativo) {
            int valoriCumulati = 0;
            for (int i = 0; i < valoriPesati.size(); i++) {
                valoriCumulati += valoriPesati.get(i);
                valoriPesati.set(i, valoriCumulati);
            }
        }
        
        return valoriPesati;
    }
    
    /**
     * Picks the index whose accumulated change plus one more step, 1/current value, is smallest.
     * Ties keep the lowest index because the comparison is strict. An entry at zero scores
     * infinity, so it is chosen only if every entry does. Example: [3,3,3] with no changes yet
     * scores 1/3 each and gives index 0.
     */
    private static Integer trovaIndiceProssimaAlterazione(List<Double> percentualeValoreAlterata, List<Integer> valoriPesati) {
        Integer indiceCandidato = null;
        Double percentualeCandidata = null;
        for (int i = 0; i < valoriPesati.size(); i++) {
            double variazionePercentualeElementoCorrente = percentualeValoreAlterata.get(i)+1.0/valoriPesati.get(i);
            if (indiceCandidato == null || percentualeCandidata > variazionePercentualeElementoCorrente) {
                indiceCandidato = i;
                percentualeCandidata = variazionePercentualeElementoCorrente;
            }
        }
        return indiceCandidato;
    }
}
