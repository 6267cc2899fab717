/*
 * Holds the timetable variants of one train number, together with its category and collection, and
 * reduces them to as few distinct variants as it can. Callers add variants with addVariante and
 * then call compattaVarianti. That call compacts each variant's stops, drops variants with invalid
 * paths, greedily merges path-compatible variants so their running days are pooled, and drops
 * invalid ones again. getGlobMultiploTreniCompatibili looks up timetable trains whose number
 * matches this one, letting the first character vary within a fixed group.
 */
package com.cymelia.importazioni.queenslandrail;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

class QRTreno {

    private String trainNumber;
    private IDatiCategoriaTreno categoria;
    private DatiCollezione collezione;
    /**
     * getVarianti hands out this list itself, so merges and removals show through to any caller
     * holding it.
     */
    private List<QRVarianteTreno> varianti;

    public QRTreno(String trainNumber, IDatiCategoriaTreno categoria, DatiCollezione collezione) {
        this.trainNumber = trainNumber;
        this.categoria = categoria;
        this.collezione = collezione;
        this.varianti = new ArrayList<>();
    }

    public String getTrainNumber() {
        return trainNumber;
    }

    public List<QRVarianteTreno> getVarianti() {
        return varianti;
    }

    public void addVariante(QRVarianteTreno variante) {
        // Variants whose path has fewer than two entries are dropped without notice.
        if (variante.getPercorso().getPercorso().size() >= 2) {
            this.varianti.add(variante);
        }
    }

    public IDatiCategoriaTreno getCategoria() {
        return categoria;
    }

    public DatiCollezione getCollezione() {
        return collezione;
    }

    public void compattaVarianti() {
        for (QRVarianteTreno v : this.varianti) {
            v.compattaOrariVariante();
        }

        // This check runs before merging so invalid variants are not merged into others, and it
        // runs again afterwards on the merged results.
        this.pulisciVarianti();
        this.compattaVarianti(null);
        this.pulisciVarianti();
    }

    private void pulisciVarianti() {
        Set<QRVarianteTreno> variantiDaRimuovere = new HashSet<>();
        for (QRVarianteTreno v : this.varianti) {
            if (!v.getPercorso().isPercorsoValido()) {
                variantiDaRimuovere.add(v);
            }
        }
        this.varianti.removeAll(variantiDaRimuovere);
    }

    /**
     * Each call does at most one merge and then recurses, so the depth is bounded by the number of
     * variants. Example: A (5 days, 8 stops), B (5 days, 10 stops) and C (2 days, 10 stops) are
     * ordered B, A, C. If B matches C but not A, C's days join B and C is removed. The next round
     * compares B (now 7 days) with A again.
     */
    private void compattaVarianti(Set<QRVarianteTreno> variantiNonMergiabili) {

        //--- Dispongo le varianti in una mappa ordinata in base alla frequenza crescente e alla lunghezza del percorso della variante
        TreeMap<Integer, List<QRVarianteTreno>> mapVarianti = new TreeMap<>();
        for (QRVarianteTreno v : this.varianti) {
            if (variantiNonMergiabili != null && variantiNonMergiabili.contains(v)) {
                continue;
            }
            int frequenza = v.getGiornate().size();
            int lunghezzaPercorso = v.getPercorso().getPercorso().size();

            if (!mapVarianti.containsKey(frequenza)) {
                mapVarianti.put(frequenza, new ArrayList<>());
            }
            int i = 0;
            // Within one frequency the list stays sorted by path length, descending. A new variant
            // goes before the first entry whose path is no longer than its own, so the newest of
            // equal lengths comes first.
            while (mapVarianti.get(frequenza).size() > i && mapVarianti.get(frequenza).get(i).getPercorso().getPercorso().size() > lunghezzaPercorso) {
                i++;
            }
            mapVarianti.get(frequenza).add(i, v);
        }

        //--- Ottengo la lista delle varianti ordinate in base alla frequenza discendente e alla lunghezza del percorso discendende
        List<QRVarianteTreno> listVarianti = new ArrayList<>();
        for (List<QRVarianteTreno> varList : mapVarianti.descendingMap().values()) {
            listVarianti.addAll(varList);
        }

        //--- Cerco una variante da unire alle altre
        QRVarianteTreno varianteMergiata = null;
        if (variantiNonMergiabili == null) {
            variantiNonMergiabili = new HashSet<>();
        }
        // Each v1 tries to absorb a later, smaller variant. A v1 that matches none is recorded as
        // unmergeable and is skipped in later rounds. The scan stops at the first merge, because
        // v1's day count has changed and the ordering must be rebuilt.
        for (int i = 0; i < listVarianti.size(); i++) {
            QRVarianteTreno v1 = listVarianti.get(i);
            for (int j = i + 1; j < listVarianti.size(); j++) {
                QRVarianteTreno v2 = listVarianti.get(j);
                if (v1.getPercorso().isPercorsoCompatibile(v2.getPercorso())) {
                    v1.mergeWith(v2);
                    varianteMergiata = v2;
                    break;
                }
            }
            if (varianteMergiata == null) {
                variantiNonMergiabili.add(v1);
            } else {
                break;
            }
        }
        if (varianteMergiata != null) {
            this.varianti.remove(varianteMergiata);
            if (this.varianti.size() > 1) {
                this.compattaVarianti(variantiNonMergiabili);
            }
        }
    }

    List<IDTreno> getGlobMultiploTreniCompatibili(InterfacciaOrario io) {
        // For "T123" this builds "T123*,1123*,D123*,X123*"; each alternate keeps every character
        // after the first.
        String glob = this.trainNumber + "*";
        for (String s : this.getLettereCompatibiliInizioNumero(this.trainNumber)) {
            glob += "," + s + this.trainNumber.substring(1, this.trainNumber.length()) + "*";
        }
        List<IDTreno> idtList = new ArrayList<>(io.getTreni().getIDTrenoDaNumeroGlobMultiplo(glob));

        //--- (solo se la stringa utilizzata è effettivamente un treno esistente) Metto in prima posizione nella lista il treno con lo stesso numero ma eventualmente senza prefisso
        IDTreno trenoEsatto = io.getTreni().getIDTrenoDaNumero(this.trainNumber);
        if (trenoEsatto != null && idtList.contains(trenoEsatto)) {
            idtList.remove(trenoEsatto);
            idtList.add(0, trenoEsatto);
        }

        return idtList;
    }

    /**
     * Returns the other members of the first character's group, {1,T,D,X} or {2,E,A,W}. Any other
     * character, or a null or empty number, gives an empty list, so the caller's substring(1)
     * never runs on an empty number.
     */
    private List<String> getLettereCompatibiliInizioNumero(String numero) {
        List<String> listCompatibili = new ArrayList<>();
        if (numero == null || numero.isEmpty()) {
            return listCompatibili;
        }
        String firstLetter = numero.substring(0, 1);
        switch (firstLetter) {
            case "1":
            case "T":
            case "D":
            case "X":
                listCompatibili.add("1");
                listCompatibili.add("T");
                listCompatibili.add("D");
                listCompatibili.add("X");
                listCompatibili.remove("" + firstLetter);
                break;

            case "2":
            case "E":
            case "A":
            case "W":
                listCompatibili.add("2");
                listCompatibili.add("E");
                listCompatibili.add("A");
                listCompatibili.add("W");
                listCompatibili.remove("" + firstLetter);
                break;

            default:
                break;
        }

        return listCompatibili;
    }
}
