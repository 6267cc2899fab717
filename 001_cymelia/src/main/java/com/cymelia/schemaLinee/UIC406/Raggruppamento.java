/*
 * Holds a non-empty group of line arcs and, when built, adds the opposite-direction arcs of the
 * same lines unless every line progressive already occurs an even number of times. The stored list
 * answers membership queries and is split by arc usage in mappaPerUso. Two analyses take arc and
 * locality maps keyed by ID: getStazioniEstremita finds the two end localities by counting arc
 * destinations, and getArchiPerLocalitaPartenza links each usage group through N nodes to find its
 * starting locality. Both throw UIC406Exception when the group lacks the expected shape.
 */
package com.cymelia.schemaLinee.UIC406;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiArco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gruppo di archi "connessi"
 *
 */
public class Raggruppamento {

    /**
     * Arcs in insertion order, first the given ones and then any inverse arcs found by the
     * constructor; equality and hashing depend on this order.
     */
    private List<IDatiArco> archi;

    public Raggruppamento(Iterable<? extends IDatiArco> archi, InterfacciaOrario interfacciaOrario) {
        Preconditions.checkNotNull(archi);
        Preconditions.checkArgument(!Iterables.isEmpty(archi));
        // Copied into a new LinkedList, so later additions leave the caller's iterable untouched;
        // empty input is rejected just above with IllegalArgumentException.
        this.archi = Lists.newLinkedList(archi);

        //verifica se ogni progressiva di linea compare in coppia
        if (verificaRaggruppamento()) {
            return;
        }

        //colleziona gli archi inversi
        LinkedList<DatiArco> daAggiungere = new LinkedList<>();
        for (IDatiArco ida : archi) {
            // Every input arc must be a DatiArco or this cast throws ClassCastException; an arc
            // with a null line ID matches nothing below.
            DatiArco da = (DatiArco) ida;

            for (DatiArco da2 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (da2.idLocalitaProvenienza == da.idLocalitaDestinazione
                        && da2.idLocalitaDestinazione == da.idLocalitaProvenienza
                        && da.getIDLinea() != null
                        && da.getIDLinea().equals(da2.idLinea)) {
                    daAggiungere.add(da2);
                }
            }

        }

        this.archi.addAll(daAggiungere);
    }

    /**
     * Returns true when every (line ID, progressive) pair occurs an even number of times, and
     * false as soon as an arc has a null line ID.
     */
    private boolean verificaRaggruppamento() {

        //se il primo valore non è ripetuto allora aggiungilo alla lista
        //se è ripetuto, cioè si trova sia in coda che in testa, allora toglilo per far dimenticare doppiazioni anche multiple.
        SetMultimap<Integer, Integer> multimap = MultimapBuilder.hashKeys().hashSetValues().build();

        for (IDatiArco ida : archi) {

            if (ida.getIDLinea() == null) {
                return false;
            }

            if (!multimap.containsKey(ida.getIDLinea())) {
                multimap.put(ida.getIDLinea(), ida.getProgressivaLinea());
            } else {
                // The set from get is a live view, so removing its last value also drops the key;
                // each progressive toggles in and out. E.g. (12, 3), (12, 3) leaves the map empty
                // and gives true, while (12, 3), (12, 5) leaves {3, 5} under key 12 and gives
                // false.
                Set<Integer> s = multimap.get(ida.getIDLinea());
                if (s.contains(ida.getProgressivaLinea())) {
                    s.remove(ida.getProgressivaLinea());
                } else {
                    s.add(ida.getProgressivaLinea());
                }
            }
        }

        return multimap.isEmpty();
    }

    public boolean contieneArco(IDatiArco a) {
        return archi.contains(a);
    }

    /**
     * Verifica la presenza dell'arco con l'ID dato
     */
    @Deprecated
    public boolean contieneArco(int idArco) {
        // Linear scan comparing each arc's getID with the given ID.
        return FluentIterable.from(archi)
                .transform(INomeUnivocoTipiCodice::getID)
                .contains(idArco);
    }

    public boolean containsAny(Collection<IDatiArco> c) {
        return !Collections.disjoint(archi, c);
    }

    public boolean containsAll(Collection<IDatiArco> c) {
        return archi.containsAll(c);
    }

    public Iterable<IDatiArco> readOnlyIterable() {
        return Iterables.unmodifiableIterable(archi);
    }

    /**
     * Groups arcs by getUsoArco, keeping list order inside each group; key order is unspecified
     * and a null usage becomes its own key.
     */
    public Map<IDatiArco.UsoArco, List<IDatiArco>> mappaPerUso() {

        Map<IDatiArco.UsoArco, List<IDatiArco>> m = new HashMap<>();

        for (IDatiArco arco : archi) {

            IDatiArco.UsoArco ua = arco.getUsoArco();
            m.putIfAbsent(ua, new ArrayList<>());
            m.get(ua).add(arco);
        }

        return m;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Raggruppamento other = (Raggruppamento) obj;
        // List equality is order-sensitive, so two groups holding the same arcs in a different
        // order are not equal.
        if (!Objects.equals(this.archi, other.archi)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.archi);
        return hash;
    }

    /**
     * Resolves each arc by ID through mapArchi, which must hold every arc, and counts how often
     * each locality is a destination; those reached exactly once are the ends. E.g. A→B, B→C, C→B,
     * B→A gives B=2, A=1, C=1 and returns {A, C}. Any count of ends other than two throws.
     */
    Set<DatiLocalita> getStazioniEstremita(Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita) throws UIC406Exception {
        Map<DatiLocalita, Integer> contatori = new HashMap<>();

        for (IDatiArco iDatiArco : archi) {
            DatiArco datiArco = mapArchi.get(iDatiArco.getID());
            DatiLocalita locDest = mapLocalita.get(datiArco.idLocalitaDestinazione);

            contatori.merge(locDest, 1, Integer::sum);
        }

        Set<DatiLocalita> estr = contatori.entrySet()
                .stream()
                .filter(e -> e.getValue() == 1)
                .map(e -> e.getKey())
                .collect(Collectors.toSet());

        //servono esattamente due stazioni d'estremità
        if (estr.size() != 2) {
            throw new UIC406Exception("Trovate " + estr.size() + " stazioni d'estremità!");
        }

        return estr;
    }

    /**
     * Chain node for one locality ID with at most one predecessor and one successor; equality and
     * hashing use the ID only.
     */
    private static class N {

        final int id;
        N prev = null;
        N next = null;

        public N(int id) {
            this.id = id;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 41 * hash + this.id;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final N other = (N) obj;
            if (this.id != other.id) {
                return false;
            }
            return true;
        }

        boolean isRoot() {
            return Objects.isNull(prev);
        }

        boolean isLeaf() {
            return Objects.isNull(next);
        }

    }

    /**
     * For each usage group, links source and destination nodes arc by arc, and a later arc leaving
     * or entering the same locality overwrites the earlier link. Each group needs exactly one node
     * without predecessor and one without successor. E.g. A→B, B→C gives root A and leaf C and
     * maps A's locality to the group's arcs, while the loop A→B, B→A has no root and throws.
     */
    Map<DatiLocalita, List<IDatiArco>> getArchiPerLocalitaPartenza(Map<Integer, DatiArco> mapArchi, Map<Integer, DatiLocalita> mapLocalita) throws UIC406Exception {

        //ogni area con un root
        Map<DatiLocalita, List<IDatiArco>> mappa = new HashMap<>();

        //splitta per uso e fai il grafo ad ogni uso
        for (List<IDatiArco> l : mappaPerUso().values()) {

            Map<Integer, N> nodes = new HashMap<>();
            for (IDatiArco iDatiArco : l) {
                DatiArco datiArco = mapArchi.get(iDatiArco.getID());

                for (int idLoc : Arrays.asList(datiArco.idLocalitaProvenienza, datiArco.idLocalitaDestinazione)) {
                    nodes.putIfAbsent(idLoc, new N(idLoc));
                }

                nodes.get(datiArco.idLocalitaProvenienza).next = nodes.get(datiArco.idLocalitaDestinazione);
                nodes.get(datiArco.idLocalitaDestinazione).prev = nodes.get(datiArco.idLocalitaProvenienza);
            }

            List<N> roots = nodes.values().stream().filter(N::isRoot).collect(Collectors.toList());
            if (roots.size() != 1) {
                //il grafo non è una catena semplice
                throw new UIC406Exception("Error in roots computation");
            }

            List<N> leaves = nodes.values().stream().filter(N::isLeaf).collect(Collectors.toList());
            if (leaves.size() != 1) {
                //il grafo non è una catena semplice
                throw new UIC406Exception("Error in leaves computation");
            }

            DatiLocalita datiLocalitaRoot = mapLocalita.get(roots.get(0).id);

            mappa.put(datiLocalitaRoot, l);
        }

        return mappa;
    }

}
