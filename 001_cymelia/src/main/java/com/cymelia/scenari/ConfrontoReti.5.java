package com.cymelia.scenari;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.layoutStazione.Arco;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCommentoLinea;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiArco;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class ConfrontoReti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    public ResourceBundle testi = null;
    TreeMap<Integer, String> mapScenari = null;
    DBConnector con = null;
    Integer idScenario1 = null;
    Integer idScenario2 = null;

    Map<Integer, Integer> mapCorrispondenzeLocalita = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeArchi = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeLinee = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeBinari = new HashMap<>();
    Map<Integer, Integer> mapCorrispondenzeMarciapiedi = new HashMap<>();

    Map<Integer, HashMap<Integer, DatiCommentoLinea>> mapIdArcoCommentiLinea
            = new HashMap<>();

    Map<Integer, Map<Integer, DatiLocalita>> mapIdScenarioDatiLocalita
            = new HashMap<>();
    Map<Integer, Map<Integer, DatiArco>> mapIdScenarioDatiArco
            = new HashMap<>();
    Map<Integer, Map<Integer, DatiLinea>> mapIdScenarioDatiLinea
            = new HashMap<>();

    HashMap<Integer, TreeMap<Integer, DatiBinario>> mapIdLocalitaPosizioneBinari
            = new HashMap<>();
    HashMap<Integer, TreeMap<Integer, DatiMarciapiede>> mapIdLocalitaPosizioneMarciapiedi
            = new HashMap<>();

    // tutti i binari di entrambi gli scenari
    Map<Integer, Map<Integer, DatiBinario>> mapIdLocalitaDatiBinario
            = new HashMap<>();

    // tutti i marciapiedi di entrambi gli scenari
    Map<Integer, Map<Integer, DatiMarciapiede>> mapIdLocalitaDatiMarciapiede
            = new HashMap<>();

    // tutti i DatiArcoLocalita di entrambi gli scenari
    Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalita
            = new HashMap<>();

    // l'oggetto Arco
    Map<Integer, Map<Integer, Arco>> mapIdLocalitaIdArcoArco
            = new HashMap<>();

    Map<Integer, MatriciStazione> mapIdLocalitaMatriciStazione
            = new HashMap<>();

    // key: idLocalita - value: insieme dei depositi della localita
    Map<Integer, HashSet<Integer>> mapIdLocalitaDepositi = new HashMap<>();

    /**
     * Compares the chainages of two lines. A pair is checked only when progressivaArco and
     * puntoCambioProgressiva are equal; every lp2 element is tried against every lp1 element, so
     * the cost is size(lp1) * size(lp2) and one lp2 entry can give several messages.
     */
    List<String> confrontaProgressiveLinee(List<DatiLineaProgressive> lp1, List<DatiLineaProgressive> lp2) {
        List<String> result = new ArrayList<>();
        for (DatiLineaProgressive p2 : lp2) {
            for (DatiLineaProgressive p1 : lp1) {
                // i valori che servono a identificare una progressiva per una linea sono progressivaArco e puntoCambioProgressiva
                if (p1.progressivaArco != p2.progressivaArco || p1.puntoCambioProgressiva != p2.puntoCambioProgressiva)
                    continue;

                // The line descriptions in the message are looked up by p1.idLinea in scenario 1
                // and p2.idLinea in scenario 2; both lines must be loaded in
                // mapIdScenarioDatiLinea or the lookup throws NullPointerException.
                if (p1.kmCrescente != p2.kmCrescente) {
                    System.out.println("attributo km crescente non coincidente tra le progressive di due linee");
                    // The message takes four arguments in order: line 1 descriptions, scenario 1
                    // name, line 2 descriptions, scenario 2 name.
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.linee.kmCrescente.nonCoincidente"),
                            mapIdScenarioDatiLinea.get(idScenario1).get(p1.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1),
                            mapIdScenarioDatiLinea.get(idScenario2).get(p2.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario2));
                    result.add(messaggio);
                }

                // Checked apart from kmCrescente, so one matching pair can add two messages.
                if (p1.nuovaProgressiva != p2.nuovaProgressiva) {
                    System.out.println("attributo nuova progressiva non coincidente tra le progressive di due linee");
                    String messaggio = MessageFormat.format(testi.getString("ConfrontaScenari.errori.linee.nuovaProgressiva.nonCoincidente"),
                            mapIdScenarioDatiLinea.get(idScenario1).get(p1.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario1),
                            mapIdScenarioDatiLinea.get(idScenario2).get(p2.idLinea).mappaDescrizioni.values().toString(),
                            mapScenari.get(idScenario2));
                    result.add(messaggio);
                }
            }
        }
        return result;
    }

    /**
     * carica tutti i depositi
     */
    void caricaDepositi() {
        mapIdLocalitaDepositi.clear();
        // Scenario 2 deposits are put after scenario 1, so for an idLocalita present in both, the
        // scenario 2 set replaces the first.
        mapIdLocalitaDepositi.putAll(con.leggiDepositi(idScenario1));
        mapIdLocalitaDepositi.putAll(con.leggiDepositi(idScenario2));
    }

    /**
     * carica tutti i binari delle due reti
     */
    void caricaBinari() {
        // Only this map is cleared; mapIdLocalitaPosizioneBinari and mapCorrispondenzeBinari keep
        // entries from earlier calls.
        mapIdLocalitaDatiBinario.clear();
        // putAll replaces whole per-locality maps, so if both scenarios return the same
        // idLocalita, the scenario 2 tracks hide the scenario 1 ones.
        mapIdLocalitaDatiBinario.putAll(con.leggiBinariStazioneScenario(idScenario1));
        mapIdLocalitaDatiBinario.putAll(con.leggiBinariStazioneScenario(idScenario2));
        // idLocalita, posizione, DatiBinario
        // PRIMO LOOP
        for (Map<Integer, DatiBinario> m : mapIdLocalitaDatiBinario.values()) {
            for (DatiBinario db : m.values()) {
                // Tracks of both scenarios share this map keyed by idLocalita; two tracks of one
                // locality with the same posizione overwrite each other, and the last one read
                // wins.
                if (!mapIdLocalitaPosizioneBinari.containsKey(db.idLocalita)) {
                    mapIdLocalitaPosizioneBinari.put(db.idLocalita, new TreeMap<Integer, DatiBinario>());
                }
                mapIdLocalitaPosizioneBinari.get(db.idLocalita).put(db.posizione, db);
            }
        }

        // SECONDO LOOP
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            // creo le map che mancano usando la corrispondenzaLocalita
            if (!mapIdLocalitaDatiBinario.containsKey(e.getKey())) {
                mapIdLocalitaDatiBinario.put(e.getKey(), new HashMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaDatiBinario.containsKey(e.getValue())) {
                mapIdLocalitaDatiBinario.put(e.getValue(), new HashMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaPosizioneBinari.containsKey(e.getKey())) {
                mapIdLocalitaPosizioneBinari.put(e.getKey(), new TreeMap<Integer, DatiBinario>());
            }
            if (!mapIdLocalitaPosizioneBinari.containsKey(e.getValue())) {
                mapIdLocalitaPosizioneBinari.put(e.getValue(), new TreeMap<Integer, DatiBinario>());
            }
            // ldb1 comes from the map value (scenario 1 locality) and ldb2 from the key (scenario
            // 2 locality), matching the key/value direction of mapCorrispondenzeLocalita.
            LinkedList<DatiBinario> ldb1 = new LinkedList<>(mapIdLocalitaPosizioneBinari.get(e.getValue()).values());
            LinkedList<DatiBinario> ldb2 = new LinkedList<>(mapIdLocalitaPosizioneBinari.get(e.getKey()).values());
            // riempio la mapCorrispondenzeBinari
            for (int i = 0; i < Math.min(ldb1.size(), ldb2.size()); i++) {
                mapCorrispondenzeBinari.put(ldb2.get(i).idBinario, ldb1.get(i).idBinario);
            }
        }
    }

    /**
     * carica tutti i marciapiedi delle due reti
     */
    void caricaMarciapiedi() {
        // As with tracks, only the raw map is cleared; the position map and
        // mapCorrispondenzeMarciapiedi build up across calls.
        mapIdLocalitaDatiMarciapiede.clear();
        mapIdLocalitaDatiMarciapiede.putAll(con.leggiMarciapiediScenario(idScenario1));
        mapIdLocalitaDatiMarciapiede.putAll(con.leggiMarciapiediScenario(idScenario2));
        // PRIMO LOOP
        for (Map<Integer, DatiMarciapiede> m : mapIdLocalitaDatiMarciapiede.values()) {
            for (DatiMarciapiede dm : m.values()) {
                if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(dm.idLocalita)) {
                    mapIdLocalitaPosizioneMarciapiedi.put(dm.idLocalita, new TreeMap<Integer, DatiMarciapiede>());
                }
                mapIdLocalitaPosizioneMarciapiedi.get(dm.idLocalita).put(dm.posizione, dm);
            }
        }

        // SECONDO LOOP
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeLocalita.entrySet()) {
            // creo le map che mancano
            if (!mapIdLocalitaDatiMarciapiede.containsKey(e.getKey())) {
                mapIdLocalitaDatiMarciapiede.put(e.getKey(), new HashMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaDatiMarciapiede.containsKey(e.getValue())) {
                mapIdLocalitaDatiMarciapiede.put(e.getValue(), new HashMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(e.getKey())) {
                mapIdLocalitaPosizioneMarciapiedi.put(e.getKey(), new TreeMap<Integer, DatiMarciapiede>());
            }
            if (!mapIdLocalitaPosizioneMarciapiedi.containsKey(e.getValue())) {
                mapIdLocalitaPosizioneMarciapiedi.put(e.getValue(), new TreeMap<Integer, DatiMarciapiede>());
            }
            LinkedList<DatiMarciapiede> ldm1 = new LinkedList<>(mapIdLocalitaPosizioneMarciapiedi.get(e.getValue()).values());
            LinkedList<DatiMarciapiede> ldm2 = new LinkedList<>(mapIdLocalitaPosizioneMarciapiedi.get(e.getKey()).values());
            // riempio la mapCorrispondenzeMarciapiedi
            for (int i = 0; i < Math.min(ldm1.size(), ldm2.size()); i++) {
                mapCorrispondenzeMarciapiedi.put(ldm2.get(i).idMarciapiede, ldm1.get(i).idMarciapiede);
            }
        }
    }

    /**
     * carica i DatiArcoLocalita e gli Arco delle localita delle due reti
     */
    void caricaDatiArcoLocalita() {
        mapIdLocalitaDatiArcoLocalita.clear();

        Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalitaScenario1
                = con.leggiDatiArcoLocalitaScenario(idScenario1);
        Map<Integer, Map<Integer, DatiArcoLocalita>> mapIdLocalitaDatiArcoLocalitaScenario2
                = con.leggiDatiArcoLocalitaScenario(idScenario2);

        // creo i DatiArcoLocalita per tutte le località che non sono STA e JUN
        for (DatiLocalita dl : mapIdScenarioDatiLocalita.get(idScenario1).values()) {
            if (!isSTA(dl) && !isJUN(dl)) {
                Map<Integer, DatiArcoLocalita> dals = creaDatiArcoLocalitaHalOth(dl.idLocalita);
                mapIdLocalitaDatiArcoLocalitaScenario1.put(dl.idLocalita, dals);
            }
        }
        for (DatiLocalita dl : mapIdScenarioDatiLocalita.get(idScenario2).values()) {
            if (!isSTA(dl) && !isJUN(dl)) {
                Map<Integer, DatiArcoLocalita> dals = creaDatiArcoLocalitaHalOth(dl.idLocalita);
                mapIdLocalitaDatiArcoLocalitaScenario2.put(dl.idLocalita, dals);
            }
        }

        // a questo punto popoliamo mapIdLocalitaDatiArcoLocalita
        mapIdLocalitaDatiArcoLocalita.putAll(mapIdLocalitaDatiArcoLocalitaScenario1);
        mapIdLocalitaDatiArcoLocalita.putAll(mapIdLocalitaDatiArcoLocalitaScenario2);
        for (Map.Entry<Integer, Map<Integer, DatiArcoLocalita>> e : mapIdLocalitaDatiArcoLocalitaScenario1.entrySet()) {
            // creaSetArco returns null when an FSB arc cannot be paired; the loop over it would
            // then throw NullPointerException.
            Set<Arco> sa = creaSetArco(e.getValue(), idScenario1);
            Map<Integer, Arco> mapIdArcoArco = new HashMap<>();
            for (Arco a : sa) {
                for (DatiArcoLocalita dal : a.setDAL) {
                    // An Arco merging two FSB arcs is entered under both idArco values, so either
                    // arc id finds the same Arco.
                    mapIdArcoArco.put(dal.idArco, a);
                }
            }
            mapIdLocalitaIdArcoArco.put(e.getKey(), mapIdArcoArco);
        }
        for (Map.Entry<Integer, Map<Integer, DatiArcoLocalita>> e : mapIdLocalitaDatiArcoLocalitaScenario2.entrySet()) {
            Set<Arco> sa = creaSetArco(e.getValue(), idScenario2);
            Map<Integer, Arco> mapIdArcoArco = new HashMap<>();
            for (Arco a : sa) {
                for (DatiArcoLocalita dal : a.setDAL) {
                    mapIdArcoArco.put(dal.idArco, a);
                }
            }
            mapIdLocalitaIdArcoArco.put(e.getKey(), mapIdArcoArco);
        }
        // Every locality of both scenarios gets at least an empty map, so callers can do
        // get(idLocalita) without a null check.
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario1).keySet()) {
            if (!mapIdLocalitaIdArcoArco.containsKey(idLocalita)) {
                mapIdLocalitaIdArcoArco.put(idLocalita, new HashMap<Integer, Arco>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario2).keySet()) {
            if (!mapIdLocalitaIdArcoArco.containsKey(idLocalita)) {
                mapIdLocalitaIdArcoArco.put(idLocalita, new HashMap<Integer, Arco>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario1).keySet()) {
            if (!mapIdLocalitaDatiArcoLocalita.containsKey(idLocalita)) {
                mapIdLocalitaDatiArcoLocalita.put(idLocalita, new HashMap<Integer, DatiArcoLocalita>());
            }
        }
        for (int idLocalita : mapIdScenarioDatiLocalita.get(idScenario2).keySet()) {
            if (!mapIdLocalitaDatiArcoLocalita.containsKey(idLocalita)) {
                mapIdLocalitaDatiArcoLocalita.put(idLocalita, new HashMap<Integer, DatiArcoLocalita>());
            }
        }
    }

    /**
     * carica le matrici di stazione delle due reti
     */
    void caricaMatriciStazione() {
        mapIdLocalitaMatriciStazione.clear();
        mapIdLocalitaMatriciStazione.putAll(con.leggiMatriciStazioneScenario(idScenario1));
        mapIdLocalitaMatriciStazione.putAll(con.leggiMatriciStazioneScenario(idScenario2));
    }

    /**
     * carica le corrispondenze tra gli archi nelle due reti
     */
    void caricaArchi() {
        // per ogni arco di questa rete
        for (DatiArco da1 : mapIdScenarioDatiArco.get(idScenario1).values()) {
            // per ogni arco di quella rete
            for (DatiArco da2 : mapIdScenarioDatiArco.get(idScenario2).values()) {
                // se gli archi condividono la localita di partenza
                if (!new Integer(da1.idLocalitaProvenienza).equals(mapCorrispondenzeLocalita.get(da2.idLocalitaProvenienza)))
                    continue;
                // e la localita di arrivo
                if (!new Integer(da1.idLocalitaDestinazione).equals(mapCorrispondenzeLocalita.get(da2.idLocalitaDestinazione)))
                    continue;
                // e corrisponde l'id della linea
                if ((da1.idLinea != null || da2.idLinea != null) && (da1.idLinea == null || da2.idLinea == null || !da1.idLinea.equals(mapCorrispondenzeLinee.get(da2.idLinea))))
                    continue;
                // If several scenario 1 arcs fit one scenario 2 arc, the last one visited wins;
                // HashMap order decides which.
                mapCorrispondenzeArchi.put(da2.idArco, da1.idArco);
            }
        }
    }

    /**
     * popola la mapIdArcoCommentiLinea
     */
    void caricaCommentiLinea() {
        mapIdArcoCommentiLinea.clear();
        for (Map.Entry<Integer, Integer> e : mapCorrispondenzeArchi.entrySet()) {
            // The map key is the scenario 2 arc and the value the scenario 1 arc, as put by
            // caricaArchi.
            DatiArco da1 = mapIdScenarioDatiArco.get(idScenario1).get(e.getValue());
            DatiArco da2 = mapIdScenarioDatiArco.get(idScenario2).get(e.getKey());

            // Comments are read once per arc, and only for arcs that belong to a line; arcs
            // without a line get an empty map.
            if (!mapIdArcoCommentiLinea.containsKey(da1.idArco)) {
                if (da1.idLinea != null) {
                    mapIdArcoCommentiLinea.put(da1.idArco, con.leggiCommentiLinea(da1.idArco));
                } else {
                    mapIdArcoCommentiLinea.put(da1.idArco, new HashMap<Integer, DatiCommentoLinea>());
                }
            }
            if (!mapIdArcoCommentiLinea.containsKey(da2.idArco)) {
                if (da2.idLinea != null) {
                    mapIdArcoCommentiLinea.put(da2.idArco, con.leggiCommentiLinea(da2.idArco));
                } else {
                    mapIdArcoCommentiLinea.put(da2.idArco, new HashMap<Integer, DatiCommentoLinea>());
                }
            }
        }
    }

    /**
     * gli argomenti sono riferiti allo stesso scenario di appartenenza
     * definisco comprimibili i DAL i cui DatiArco sono antiparalleli
     * e appartengono alla stessa linea
     *
     * @param dal1       un datiArcoLocalita
     * @param dal2       un altro datiArcoLocalita
     * @param idScenario lo scenario cui appartengono
     * @return true se comprimibili
     */
    boolean comprimibili(DatiArcoLocalita dal1, DatiArcoLocalita dal2, int idScenario) {
        // Both arcs must exist in this scenario's map; a missing idArco gives null and
        // datiArcoAntiparalleli throws.
        DatiArco da1 = mapIdScenarioDatiArco.get(idScenario).get(dal1.idArco);
        DatiArco da2 = mapIdScenarioDatiArco.get(idScenario).get(dal2.idArco);

        return (datiArcoAntiparalleli(da1, da2) &&

                        stessaLinea(da1, da2, idScenario));
    }

    /**
     * @param da1 un oggetto Dati Arco
     * @param da2 un altro oggetto dati arco
     * @return true se i due archi collegano le stesse localita in versi opposti
     */
    boolean datiArcoAntiparalleli(DatiArco da1, DatiArco da2) {
        // The == compares the arc ids of the endpoints; this holds only because they are compared
        // as int, not as Integer objects.
        return (da1.idLocalitaProvenienza == da2.idLocalitaDestinazione) &&
                (da1.idLocalitaDestinazione == da2.idLocalitaProvenienza);
    }

    /**
     * @param daA        un dato arco
     * @param daB        un altro dato arco
     * @param idScenario lo scenario cui appartengono
     * @return true se appartengono alla stessa linea
     */
    boolean stessaLinea(DatiArco daA, DatiArco daB, int idScenario) {
        // trattiamo anche il caso della linea a null
        // trovando due tronchi senza linea come uguali

        if (daA == null && daB == null)
            return true;
        if (daA == null)
            return false;
        if (daB == null)
            return false;
        // Two arcs without a line count as the same line; one null and one set do not.
        return ((daA.idLinea == null && daB.idLinea == null) || (daA.idLinea != null && daA.idLinea.equals(daB.idLinea)));
    }

    /**
     * @param mapDatiArcoLocalita i DatiArcoLocalita di una localita
     * @param idScenario          lo scenario di riferimento
     * @return l'insieme degli Arco, un Arco per ogni DatiArcoLocalita
     * con gli archi FSB compressi a coppie, oppure null se gli FSB non si lasciano comprimere
     */
    Set<Arco> creaSetArco(Map<Integer, DatiArcoLocalita> mapDatiArcoLocalita, int idScenario) {
        Set<Arco> result = new HashSet<>();
        for (DatiArcoLocalita dal : mapDatiArcoLocalita.values()) {
            Set<DatiArcoLocalita> s = new HashSet<>();
            s.add(dal);
            // Every DatiArcoLocalita must reference an arc loaded for this scenario, or getTipo()
            // throws.
            IDatiTipoDiArco dtda = mapIdScenarioDatiArco.get(idScenario).get(dal.idArco).getTipo();
            Arco a = new Arco(s, dtda.getTipo());
            result.add(a);
        }
        // comprimo gli archi FSB
        result = comprimiMapArco(result, idScenario);
        return result;
    }

    /**
     * @param startSet   un insieme di Arco
     * @param idScenario un idScenario al quale appartengono
     * @return il medesimo insieme di arco in cui gli FSB comprimibili sono uniti a coppie,
     * oppure null se un FSB non ha esattamente un compagno;
     * gli archi che non sono fsb sono inseriti invariati.
     */
    Set<Arco> comprimiMapArco(Set<Arco> startSet, int idScenario) {
        Set<Arco> result = new HashSet<>();
        Iterator<Arco> it1 = startSet.iterator();
        // estraggo gli archi che sono fsb
        Set<Arco> fsb = new HashSet<>();
        while (it1.hasNext()) {
            Arco a = it1.next();
            if (a.tipo == DatiTipoDiArco.TipoDiArco.FSB) {
                fsb.add(a);
            }
        }
        // unisco ogni FSB con quelli comprimibili con esso
        while (!fsb.isEmpty()) {
            Iterator<Arco> i = fsb.iterator();
            Arco a = i.next();
            // The first arc is removed before scanning so it is never compared with itself.
            i.remove();
            while (i.hasNext()) {
                Arco a2 = i.next();
                if (comprimibili(a.getDatiArcoLocalita(), a2.getDatiArcoLocalita(), idScenario)) {
                    // The compressed arc keeps a's type and object; a2 is dropped and only its
                    // DatiArcoLocalita survives inside a.
                    a.setDAL.add(a2.getDatiArcoLocalita());
                    i.remove();
                }
            }
            // se il numero di estremi per l'arco cosi composto è diverso da 2
            // allora ritorno null vuol dire che c'e qualche fsb alterato.
            if (a.setDAL.size() != 2) {
                return null;
            }
            result.add(a);
        }
        // inseriamo gli altri archi a parte i fsb
        for (Arco a : startSet) {
            if (a.tipo != DatiTipoDiArco.TipoDiArco.FSB) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * ritorna quanti archi stanno sullo stesso lato piu a monte
     *
     * @param a   l'arco
     * @param sa  l'insieme degli archi da considerare
     * @return la posizione relativa dell'arco sul suo lato
     */
    int posizioneArco(Arco a, Set<Arco> sa) {
        // Counts the arcs on the same side with a strictly smaller minimum position; arcs that tie
        // give the same value. For example, minimums 1, 3, 3 give 0, 1, 1.
        int posizione = 0;
        int minimaPosizioneDatiArcoLocalita = a.getMinimaPosizioneDatiArcoLocalita();
        for (Arco a2 : sa) {
            if (a2 != a && a2.getLato() == a.getLato() &&
                    a2.getMinimaPosizioneDatiArcoLocalita() < minimaPosizioneDatiArcoLocalita)
                posizione++;
        }
        return posizione;
    }
}
