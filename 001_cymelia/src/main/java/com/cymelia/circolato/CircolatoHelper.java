package com.cymelia.circolato;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jfree.data.statistics.Statistics;

/**
 * Questa classe si occupa di tutti quei calcoli che riguardano vari circolati
 */
public class CircolatoHelper {
    // cumulato di tutti i ritardi
    protected double cumulatoRitardi = 0;
    // cumulato di tutti i ritardi senza considerare gli anticipi
    protected double cumulatoSenzaAnticipi = 0;
    // numero di treni che sono nel circolato in esame
    protected int numeroTreniVisualizzati = 0;
    protected double deviazioneStandard = 0;
    /**
     * questo valore non e' puntuale. Indica il primo valore con cui mi trovo alla
     * prima iterazione (quindi potrebbe avere una percentuale di treni cumulata
     * *superiore* alla mediana (anche se sono esattamente lo stesso valore)
     */
    protected double mediana = 0;

    /**
     * Raggruppa i delta del circolato arrotondandoli al multiplo di arrotondamento
     * piu' vicino, scartando quelli che non sono inferiori a taglioCode, e calcola
     * le statistiche (cumulati, numero treni, mediana, deviazione standard).
     *
     * @param circolato circolato da raggruppare (delta, numero treni)
     * @return circolato arrotondato con valori a cui puo' essere applicato
     * circolatoCumulato e circolatoPercentuale
     */
    protected Map<Integer, Number> arrotonda(Map<Integer, Integer> circolato, int arrotondamento, int taglioCode) {
        // Every statistic is reset here, so media, mediana and the statistiche methods only
        // reflect the last call to this method.
        cumulatoRitardi = 0;
        cumulatoSenzaAnticipi = 0;
        numeroTreniVisualizzati = 0;
        deviazioneStandard = 0;
        // Double.MIN_VALUE acts as a "not found yet" marker. A real median can never equal it
        // because keys are integers.
        mediana = Double.MIN_VALUE;
        // ho: delta, numero treni
        Map<Integer, Number> newCircolato = new HashMap<Integer, Number>();
        Iterator<Integer> iDelta = circolato.keySet().iterator();
        // qui cerco il cestino
        while (iDelta.hasNext()) {
            Integer dd = iDelta.next();
            // Rounds half up to the nearest multiple: with arrotondamento 60, a delta of 89 gives
            // round(1.48)*60 = 60 and 90 gives round(1.5)*60 = 120. Dividing by zero makes the
            // float infinite or NaN and the result meaningless.
            int delta = Math.round(((float) dd) / arrotondamento) * arrotondamento;
            // The cutoff applies to the rounded delta, while the statistics below apply it to the
            // raw delta, so a raw value just under taglioCode can be counted in the statistics yet
            // dropped from the buckets.
            if (delta < taglioCode) {
                Number i = newCircolato.get(delta);
                if (i == null) {
                    newCircolato.put(delta, circolato.get(dd));
                } else {
                    // Merges the counts of raw deltas that fall into the same bucket.
                    newCircolato.remove(delta);
                    int occorrenze = i.intValue() + circolato.get(dd);
                    newCircolato.put(delta, occorrenze);
                }
            }
        }
        // The statistics use the raw, unrounded deltas, sorted ascending so that the running count
        // below finds the median.
        List<Integer> listTimes = new ArrayList<Integer>(circolato.keySet());
        Collections.sort(listTimes);
        // valori e' usato per calcolare la deviazione standard
        List<Integer> valori = new ArrayList<Integer>(circolato.size());
        Iterator<Integer> id = listTimes.iterator();
        while (id.hasNext()) {
            Integer ritardo = id.next();
            if (ritardo < taglioCode) {
                int quanti = circolato.get(ritardo);
                cumulatoRitardi += ritardo.doubleValue() * quanti;
                cumulatoSenzaAnticipi += Math.max(ritardo.doubleValue(), 0.0) * quanti;
                numeroTreniVisualizzati += quanti;
                for (int mm = 0; mm < quanti; mm++) {
                    valori.add(ritardo);
                }
            }
        }
        id = listTimes.iterator();
        int numeroTreniMediana = 0;
        while (id.hasNext()) {
            Integer ritardo = id.next();
            if (ritardo < taglioCode) {
                int ii = circolato.get(ritardo).intValue();
                numeroTreniMediana += ii;
                // The median is the first delay whose cumulative count reaches half the total. For
                // counts {10:3, 20:3} the total is 6, the count reaches 3 at 10, so the median is
                // 10. If no train is under the cutoff, it stays at Double.MIN_VALUE.
                if (numeroTreniMediana >= numeroTreniVisualizzati / 2.0 && mediana == Double.MIN_VALUE) {
                    mediana = ritardo;
                }
            }
        }
        // The standard deviation is only recomputed with at least 4 values. Otherwise it stays at
        // 0.
        if (valori.size() > 3) {
            Integer[] integerArray = new Integer[valori.size()];
            deviazioneStandard = Statistics.getStdDev(valori.toArray(integerArray));
        }
        return newCircolato;
    }

    /**
     * Calcola la media dei ritardi e la riporta come intero in secondi
     */
    protected int media() {
        // With no trains this divides by zero in doubles and gives NaN; Math.round then returns 0.
        return (int) Math.round(cumulatoRitardi / numeroTreniVisualizzati);
    }

    protected int mediana() {
        return (int) Math.round(mediana);
    }

    protected String statistiche(Map<Integer, Integer> circolato, ResourceBundle testi) {
        String statistiche = "";
        // Returning early avoids dividing by zero when the cutoff removed every train.
        if (numeroTreniVisualizzati == 0) {
            return "";
        }
        statistiche = MessageFormat.format(testi.getString("CircolatoHelper.statistica1"), numeroTreniVisualizzati);
        // The cumulative total is shown in minutes, while the mean stays in seconds.
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statistica2"), Math
                .round(cumulatoRitardi / 60), media());
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statistica3"), Math
                .round(cumulatoSenzaAnticipi / 60), Math.round(cumulatoSenzaAnticipi / numeroTreniVisualizzati));
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statistica4"), mediana());
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statistica5"), deviazioneStandard);
        return statistiche;
    }

    protected String statisticheMinuti(Map<Integer, Integer> circolato, ResourceBundle testi) {
        String statistiche = "";
        if (numeroTreniVisualizzati == 0) {
            return "";
        }
        statistiche = MessageFormat.format(testi.getString("CircolatoHelper.statistica1"), numeroTreniVisualizzati);
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statisticaMinuti2"), Math
                .round(cumulatoRitardi / 60), (double) media() / 60);
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statisticaMinuti3"), Math
                .round(cumulatoSenzaAnticipi / 60), Math.round(cumulatoSenzaAnticipi / numeroTreniVisualizzati) / 60.0);
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statisticaMinuti4"), (double) mediana() / 60);
        statistiche += MessageFormat.format(testi.getString("CircolatoHelper.statisticaMinuti5"), deviazioneStandard / 60);
        return statistiche;
    }

    /**
     * Noto un certo numero di ritardi (in secondi), mi calcolo quale e' la percentuale di treni effettiva
     * che rientra nel ritardo.
     *
     * @param elencoSoglie soglie separate da virgola
     * @return percentuali separate da virgola, "!" per le soglie non valide
     */
    protected String calcolaSoglia(Map<Integer, Integer> circolato, String elencoSoglie) {
        String risultato = "";
        List<Integer> listTimes = new ArrayList<Integer>(circolato.keySet());
        Collections.sort(listTimes);
        String[] soglie = elencoSoglie.split(",");
        for (int i = 0; i < soglie.length; i++) {
            try {
                double ritardoSoglia = Double.parseDouble(soglie[i].trim());
                Iterator<Integer> id = listTimes.iterator();
                int numeroTreniInSoglia = 0;
                boolean finito = true;
                while (id.hasNext() && finito) {
                    Integer dd = id.next();
                    // The keys are sorted, so the scan stops at the first delay above the
                    // threshold.
                    if (dd <= ritardoSoglia) {
                        numeroTreniInSoglia += circolato.get(dd);
                    } else {
                        finito = false;
                    }
                }
                // numeroTreniVisualizzati comes from the last call to arrotonda, not from this
                // map. When it is zero, float division gives infinity or NaN and no
                // ArithmeticException is thrown.
                risultato += Math.round((float) (numeroTreniInSoglia * 100) / numeroTreniVisualizzati);
            } catch (NumberFormatException ex) {
                risultato += "!";
            } catch (ArithmeticException ex) {
                risultato += "!";
            }
            if (i < soglie.length - 1) risultato += ",";
        }
        return risultato;
    }

    /**
     * Noto un certo numero di ritardi (in minuti), mi calcolo quale e' la percentuale di treni effettiva
     * che rientra nel ritardo.
     * I ritardi del circolato sono in secondi e vengono convertiti in minuti per il confronto.
     *
     * @param elencoSoglieMinuti soglie in minuti separate da virgola
     * @return percentuali separate da virgola, "!" per le soglie non valide
     */
    protected String calcolaSogliaMinuti(Map<Integer, Integer> circolato, String elencoSoglieMinuti) {
        String risultato = "";
        List<Integer> listTimes = new ArrayList<Integer>(circolato.keySet());
        Collections.sort(listTimes);
        String[] soglie = elencoSoglieMinuti.split(",");
        for (int i = 0; i < soglie.length; i++) {
            try {
                double ritardoSoglia = Double.parseDouble(soglie[i].trim());
                Iterator<Integer> id = listTimes.iterator();
                int numeroTreniInSoglia = 0;
                boolean finito = true;
                while (id.hasNext() && finito) {
                    Integer dd = id.next();
                    // The key is in seconds and the threshold is in minutes: 90 s becomes 1.5 and
                    // falls within a threshold of 2.
                    if (dd / 60.0 <= ritardoSoglia) {
                        numeroTreniInSoglia += circolato.get(dd);
                    } else {
                        finito = false;
                    }
                }
                risultato += Math.round((float) (numeroTreniInSoglia * 100) / numeroTreniVisualizzati);
            } catch (NumberFormatException ex) {
                risultato += "!";
            } catch (ArithmeticException ex) {
                risultato += "!";
            }
            if (i < soglie.length - 1) risultato += ",";
        }
        return risultato;
    }

    /**
     * Noto una certa percentuale, mi calcolo con quanti (in secondi) di ritardo corrisponde,
     * tenendo conto dell'arrotondamento.
     * In poche parole: tot% di treni ha al massimo x di ritardo, dove x e' "calcolato"
     *
     * @param elencoPercentuali percentuali intere separate da virgola
     * @return ritardi separati da virgola, "!" per le percentuali non valide
     */
    protected String calcolaPercentualiRitardo(Map<Integer, Integer> circolato, String elencoPercentuali) {
        String risultato = "";
        List<Integer> listTimes = new ArrayList<Integer>(circolato.keySet());
        Collections.sort(listTimes);
        String[] percentuali = elencoPercentuali.split(",");
        for (int i = 0; i < percentuali.length; i++) {
            try {
                int percentuale = Integer.parseInt(percentuali[i].trim());
                // Integer division truncates: 7 trains at 50% gives 3.
                int numeroPercentuale = numeroTreniVisualizzati * percentuale / 100;
                double ritardoPercentuale = 0;
                int n = 0;
                Iterator<Integer> id = listTimes.iterator();
                // Returns the first delay at which the cumulative count reaches the target. For a
                // target of 0 it returns 0 without scanning.
                while (id.hasNext() && numeroPercentuale > n) {
                    Integer dd = id.next();
                    n = n + circolato.get(dd);
                    ritardoPercentuale = dd;
                }
                risultato += (int) ritardoPercentuale + "";
            } catch (NumberFormatException ex) {
                risultato += "!";
            }
            if (i < percentuali.length - 1) risultato += ",";
        }
        return risultato;
    }

    /**
     * Converto i treni in un circolato cumulato (prendo i treni che hanno un τ pari a quello indicato o minore
     * e gli assegno il totale in percentuale di quello.
     * Esempio: numero treni a τ=10: 5 | τ=20: 10 | totale: 15
     * treni con τ<=10 = 5
     * treni con τ<=20 = 15 (10+5!)
     * NOTA: non e' una vera percentuale! e' in % ma non sommando al 100 =)
     *
     * @param circolato
     */
    protected Map<Integer, Number> cumulativo(Map<Integer, Number> circolato, int arrotondamento) {
        // Throws NoSuchElementException on an empty map.
        LinkedList<Integer> ritardi = new LinkedList<Integer>(circolato.keySet());
        Collections.sort(ritardi);
        Map<Integer, Number> newCircolato = new HashMap<Integer, Number>();
        // riempio il cumulato
        int ritardoMin = ritardi.getFirst();
        int ritardoMax = ritardi.getLast();
        int cumulato = 0;
        // Steps by arrotondamento from the minimum key, so keys that are not min +
        // k*arrotondamento are skipped. A step of zero or less never ends the loop.
        for (int tempo = ritardoMin; tempo <= ritardoMax; ) {
            Number i = circolato.get(tempo);
            if (i != null) {
                cumulato = cumulato + i.intValue();
            }
            newCircolato.put(tempo, cumulato);
            tempo += arrotondamento;
        }
        // analizzo e calcolo la percentuale vera
        for (int tempo = ritardoMin; tempo <= ritardoMax; ) {
            int i = newCircolato.get(tempo).intValue();
            // Integer percentage, truncated. The last step is forced to 100 even if truncation
            // would give less.
            i = i * 100 / cumulato;
            if (tempo == ritardoMax) {
                newCircolato.put(tempo, Integer.valueOf(100));
            } else {
                newCircolato.put(tempo, i);
            }
            tempo += arrotondamento;
        }
        return newCircolato;
    }

    protected Map<Integer, Number> percentuale(Map<Integer, Number> circolato) {
        LinkedList<Integer> ritardi = new LinkedList<Integer>(circolato.keySet());
        Collections.sort(ritardi);
        Map<Integer, Number> newCircolato = new HashMap<Integer, Number>();
        int numeroTreni = 0;
        for (Number nTreni : circolato.values()) {
            numeroTreni += nTreni.intValue();
        }
        for (Integer delta : circolato.keySet()) {
            int occ = circolato.get(delta).intValue();
            // The total is computed over every value, so the percentages sum to about 100. An
            // empty total gives NaN or infinity.
            double perc = occ * 100.0 / numeroTreni;
            newCircolato.put(delta, Double.valueOf(perc));
        }
        return newCircolato;
    }
}
