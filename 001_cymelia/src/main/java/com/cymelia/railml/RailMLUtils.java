/*
 * Helpers for RailML service periodicities. They compare the codes and special periods of two
 * services, and estimate a train cadence from a collection of times. They turn a text of '1' and
 * other characters into a day mask, check whether a mask or a service's computed mask has any
 * running day, and rebuild a service's codes and specials from such a text.
 * impostaPeriodicitaServizioDaBitmask parses its text with getCadenzaDaRitardi's sibling
 * getCodicePeriodicita, getCadenzaDaRitardi relies on mcd, and the service check takes its mask
 * from CalcolatorePeriodicita; no method keeps state between calls.
 */
package com.cymelia.railml;

import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.base.periodicita.IDatiPeriodicitaSpeciale;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaSpeciale;
import com.cymelia.strutture.DatiScenario;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Utilities per RailML
 */
public class RailMLUtils {
    
    /**
     * Verifica se due IDatiPeriodicitaServizio sono coincidenti, cioè hanno le
     * stesse effettuazioni
     */
    protected static boolean isServiziCoincidenti(IDatiPeriodicitaServizio dp1, IDatiPeriodicitaServizio dp2) {
        // Sizes are checked first so that the index loop below can read dp2 at every index of dp1,
        // and so that the one-way search over specials compares lists of equal length.
        if (dp1.getPeriodicitaCodici().size() != dp2.getPeriodicitaCodici().size()) return false;
        if (dp1.getPeriodicitaSpeciale().size() != dp2.getPeriodicitaSpeciale().size()) return false;
        // Codes are matched position by position, so the same codes in another order make the
        // services differ; arrays are compared element by element, offsets with null-aware
        // equality and progressive numbers by value.
        for (int i = 0; i < dp1.getPeriodicitaCodici().size(); i++) {
            IDatiPeriodicitaCodice dpc1 = dp1.getPeriodicitaCodici().get(i);
            IDatiPeriodicitaCodice dpc2 = dp2.getPeriodicitaCodici().get(i);
            if (!Arrays.equals(dpc1.getCodice(), dpc2.getCodice())) return false;
            if (!Objects.equals(dpc1.getOffsetPeriodicita(), dpc2.getOffsetPeriodicita())) return false;
            if (dpc1.getProgressivo() != dpc2.getProgressivo()) return false;
        }

        // Specials are matched regardless of order: each special of dp1 needs some equal special
        // anywhere in dp2.
        for (IDatiPeriodicitaSpeciale dps1 : dp1.getPeriodicitaSpeciale()) {
            boolean trovatoUguale = false;
            for (IDatiPeriodicitaSpeciale dps2 : dp2.getPeriodicitaSpeciale()) {
                if (isDatiPeriodicitaSpecialeUguali(dps1, dps2)) trovatoUguale = true;
            }
            if (!trovatoUguale) return false;
        }
        return true;
    }

    /**
     * Verifica se due IDatiPeriodicitaSpeciale sono uguali, confrontando
     * daGiorno, aGiorno e includi
     */
    private static boolean isDatiPeriodicitaSpecialeUguali(IDatiPeriodicitaSpeciale dps1, IDatiPeriodicitaSpeciale dps2) {
        if (dps1.getDaGiorno() != dps2.getDaGiorno()) return false;
        if (dps1.getAGiorno() != dps2.getAGiorno()) return false;
        if (dps1.includi() != dps2.includi()) return false;
        return true;
    }

    /**
     * Estimates a cadence: each value minus partenzaPrimoTreno gives an offset, consecutive
     * offsets (the first against 0) give gaps, and gap counts in a sorted map decide the result. A
     * null start or no values gives 86400, a day in the same seconds as the 3600 one-hour fallback
     * below. Example: start 3600 and values 3600, 7200, 10800 give offsets 0, 3600, 7200 and gaps
     * 0, 3600, 3600; once 0 is dropped only 3600 is left and is returned.
     */
    public static Integer getCadenzaDaRitardi(Collection<Integer> setRitardi, Integer partenzaPrimoTreno) {
        if (partenzaPrimoTreno == null || setRitardi.isEmpty()) return 86400;
        Iterator<Integer> it = setRitardi.iterator();
        int ritardoPrecedente = 0;
        TreeMap<Integer, Integer> cadenze = new TreeMap<>();
        while (it.hasNext()) {
            // Values are taken in the collection's iteration order, which decides which pairs
            // become gaps; abs keeps a gap positive when a value is smaller than the one before
            // it.
            int ritardo = (it.next()) - partenzaPrimoTreno;
            int cadenza = Math.abs(ritardo - ritardoPrecedente);
            if (cadenze.containsKey(cadenza))
                cadenze.put(cadenza, (cadenze.get(cadenza) + 1));
            else
                cadenze.put(cadenza, 1);
            ritardoPrecedente = ritardo;
        }

        //Pulisce la cadenza 0
        cadenze.remove(0);
        if (cadenze.isEmpty()) {
            //nessuna cadenza diversa da zero: "cadenza" di un'ora
            return 3600;
        } else if (cadenze.size() == 1) {
            return cadenze.firstKey();
        } else {
            //cadenze contiene più cadenze. Prima di tutto bisogna calcolare il massimo comune divisore.
            int cadenza = cadenze.firstKey();

            // maggiore keeps the most frequent gap; because the test below is strict and keys come
            // in ascending order, a tie goes to the smaller gap.
            int maggiore = 0;
            int occorrenze = 0;

            for (Map.Entry<Integer, Integer> e : cadenze.entrySet()) {
                //1) viene calcolato il mcd
                cadenza = RailMLUtils.mcd(cadenza, e.getKey());
                //2) viene cercata cosa occorre di più
                if (occorrenze < e.getValue()) {
                    maggiore = e.getKey();
                    occorrenze = e.getValue();
                }
            }

            // A common divisor of at least 60 becomes the cadence, e.g. gaps 1800 and 3600 give
            // 1800; below that, e.g. gaps 100 and 130 with divisor 10, the most frequent gap is
            // returned instead.
            if (cadenza >= 60) {
                return cadenza;
            } else {
                return maggiore;
            }
        }
    }

    /**
     * Calcola il massimo comune divisore dei valori assoluti per sottrazioni
     * successive
     */
    private static int mcd(int x, int y) {
        // Callers pass the non-zero gap keys, so both values are positive and the loop stops when
        // they meet, e.g. 1800 and 3600 end as 1800 and 1800.
        x = Math.abs(x);
        y = Math.abs(y);
        while (x != y) {
            if (x > y) {
                x -= y;
            } else {
                y -= x;
            }
        }
        return x;
    }

    /**
     * Ricava il boolean dal codice
     */
    public static boolean[] getCodicePeriodicita(String operatingCode) {
        // Trimming first makes index 0 the first code character; each '1' becomes true and any
        // other character false, e.g. " 1101 " gives true, true, false, true.
        operatingCode = operatingCode.trim();
        char[] arr = operatingCode.toCharArray();
        boolean[] res = new boolean[operatingCode.length()];
        for (int i = 0; i < operatingCode.length(); i++)
            res[i] = (arr[i] == '1');
        return res;
    }
    
    /**
     * Ritorna se il servizio circola almeno un giorno nel periodo dello scenario
     */
    public static boolean circolaAlmenoUnGiorno(IDatiPeriodicitaServizio dps,DatiScenario datiScenario,Collection<DatiFestivitaNazionali> festivitaNazionali){
        boolean[] b = CalcolatorePeriodicita.calcolaBitmaskDaServizio(dps,datiScenario,festivitaNazionali);
        return circolaAlmenoUnGiorno(b);
    }
    
    public static boolean circolaAlmenoUnGiorno(boolean[] bitmask){
        // An empty mask yields false.
        for(boolean b:bitmask) if(b) return true;
        return false;
    }
    
    
    
    /**
     * Rewrites a day bitmask as one base code plus special periods. The base is the all-false
     * seven-day code when zeros outnumber ones, otherwise all-true, so ties go to all-true. Each
     * run of consecutive days that disagree with the base becomes one special, including those
     * days when the base is off and excluding them when it is on. Example: "0011100" has four
     * zeros, so the base is all false and days 2 to 4 form one special with includi true. Entries
     * are added to dps next to whatever it already holds.
     */
    public static void impostaPeriodicitaServizioDaBitmask(IDatiPeriodicitaServizio dps,String bitmask){
        boolean[] bmask = RailMLUtils.getCodicePeriodicita(bitmask);
        int zeri = 0;
        int uni = 0;
        for (boolean b : bmask) {
            if (b) {
                uni++;
            } else {
                zeri++;
            }
        }

        DatiPeriodicitaCodice dpc = new DatiPeriodicitaCodice(null);
        if (zeri > uni) {
            dpc.codice = new boolean[]{false,false,false,false,false,false,false};
        } else {
            dpc.codice = new boolean[]{true,true,true,true,true,true,true};
        }
        dps.addPeriodicitaCodici(dpc);
        DatiPeriodicitaSpeciale dpSpec = null;
        for (int i = 0; i < bmask.length; i++) {
            // giorno che differisce dal codice di base: va in una periodicità speciale
            if (!(zeri > uni ^ bmask[i])) {
                if (dpSpec == null) {
                    dpSpec = new DatiPeriodicitaSpeciale(null);
                    dpSpec.daGiorno = i;
                    dpSpec.aGiorno = i;
                    dpSpec.includi = zeri > uni;
                    // The sequence number is the count of specials already on the service when the
                    // run starts.
                    dpSpec.sequenza = dps.getPeriodicitaSpeciale().size();
                } else {
                    // A continuing run only moves its last day forward.
                    dpSpec.aGiorno = i;
                }
            } else {
                // The first day matching the base closes the open run and adds it to the service.
                if (dpSpec != null) {
                    dps.addPeriodicitaSpeciale(dpSpec);
                    dpSpec = null;
                }
            }
        }
        // A run reaching the last day is still open after the loop and is added here.
        if (dpSpec != null) {
            dps.addPeriodicitaSpeciale(dpSpec);
        }         
        
    }
}
