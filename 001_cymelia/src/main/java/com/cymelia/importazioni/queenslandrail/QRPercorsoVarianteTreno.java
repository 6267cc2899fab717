package com.cymelia.importazioni.queenslandrail;

import com.cymelia.strutture.DatiPercorsoLocalita;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The path of one variant of a Queensland Rail train, as read from the file. After
 * compattaOrariVariante a path with fewer than two stations becomes null and the variant is
 * invalid.
 */
class QRPercorsoVarianteTreno {

    /**
     * Null, or fewer than two stations, marks an invalid variant.
     */
    private List<QRDatiPercorsoLocalita> percorso;

    QRPercorsoVarianteTreno(List<QRDatiPercorsoLocalita> percorso) {
        this.percorso = percorso;
    }

    List<QRDatiPercorsoLocalita> getPercorso() {
        return percorso;
    }

    void setPercorso(List<QRDatiPercorsoLocalita> percorso) {
        this.percorso = percorso;
    }

    boolean isPercorsoValido() {
        return percorso != null && percorso.size() >= 2;
    }

    /**
     * Two paths are compatible when they pass the same stations in the same order with the same
     * planned arrival and departure times: they are then the same variant on different days.
     */
    boolean isPercorsoCompatibile(QRPercorsoVarianteTreno altro) {
        // Equal sizes are checked first so that both lists can be walked with the same index.
        if (!isPercorsoValido() || !altro.isPercorsoValido() || percorso.size() != altro.percorso.size()) {
            return false;
        }
        for (int i = 0; i < percorso.size(); i++) {
            QRDatiPercorsoLocalita p1 = percorso.get(i);
            QRDatiPercorsoLocalita p2 = altro.percorso.get(i);
            if (p1.getLocalita().getID() != p2.getLocalita().getID()
                    || !Objects.equals(p1.getOraArrivo(), p2.getOraArrivo())
                    || !Objects.equals(p1.getOraPartenza(), p2.getOraPartenza())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges a compatible path into this one: a station without track or line takes the one of
     * the other path.
     */
    void mergeWith(QRPercorsoVarianteTreno altro) {
        for (int i = 0; i < percorso.size() && i < altro.percorso.size(); i++) {
            QRDatiPercorsoLocalita p1 = percorso.get(i);
            QRDatiPercorsoLocalita p2 = altro.percorso.get(i);
            // A row is rebuilt only when it gains a track or a line; a value already present is
            // never overwritten, and the other times are copied unchanged.
            if ((p1.getIdBinario() == null && p2.getIdBinario() != null) || (p1.getLinea() == null && p2.getLinea() != null)) {
                percorso.set(i, new QRDatiPercorsoLocalita(p1.getSequenceNumber(), p1.getLocalita(),
                        p1.getIdBinario() != null ? p1.getIdBinario() : p2.getIdBinario(),
                        p1.getOraArrivo(), p1.getOraPartenza(), p1.getOraArrivoCircolato(), p1.getOraPartenzaCircolato(),
                        p1.getLinea() != null ? p1.getLinea() : p2.getLinea()));
            }
        }
    }

    /**
     * How far a planned path is from this one: the number of stations that are in only one of
     * the two. 0 means the same stations.
     */
    int getSimilitudinePercorso(List<DatiPercorsoLocalita> percorsoPianificato) {
        // Sets ignore order, times and repeats: a station passed twice counts once. Example: this
        // path A, B, C against planned A, C, D gives 2, for B and D.
        Set<Integer> stazioni = new HashSet<>();
        for (QRDatiPercorsoLocalita qdpl : percorso) {
            stazioni.add(qdpl.getLocalita().getID());
        }
        Set<Integer> stazioniPianificate = new HashSet<>();
        for (DatiPercorsoLocalita dpl : percorsoPianificato) {
            stazioniPianificate.add(dpl.idLocalita);
        }
        int diverse = 0;
        for (Integer id : stazioni) {
            if (!stazioniPianificate.contains(id)) {
                diverse++;
            }
        }
        for (Integer id : stazioniPianificate) {
            if (!stazioni.contains(id)) {
                diverse++;
            }
        }
        return diverse;
    }
}
