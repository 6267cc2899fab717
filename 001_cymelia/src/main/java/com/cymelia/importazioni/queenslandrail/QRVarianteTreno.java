/*
 * Models one variant of a train: the day indices it runs on and the stop-by-stop path it follows.
 * compattaOrariVariante cleans the path in place. It collapses the records that share a sequence
 * number, fuses consecutive stops at the same location, and clears the path when fewer than two
 * stops remain. mergeWith folds another variant's path and days into this one. The other methods
 * render the days as a boolean array or as dated text, or list the stops with planned or actual
 * times.
 */
package com.cymelia.importazioni.queenslandrail;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiLocalita;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class QRVarianteTreno {

    private final QRTreno treno;
    /**
     * Null until set by a caller; while it is null, getTrainNumber adds no suffix.
     */
    private Integer numeroVariante;
    private List<Integer> giornate;
    private QRPercorsoVarianteTreno percorso;

    public QRVarianteTreno(QRTreno treno, int giornata, QRPercorsoVarianteTreno percorso) {
        this.treno = treno;
        this.numeroVariante = null;
        this.giornate = new ArrayList<>();
        this.giornate.add(giornata);
        this.percorso = percorso;
    }

    public Integer getNumeroVariante() {
        return numeroVariante;
    }

    public void setNumeroVariante(Integer numeroVariante) {
        this.numeroVariante = numeroVariante;
    }

    public List<Integer> getGiornate() {
        return giornate;
    }

    public void setGiornate(List<Integer> giornate) {
        this.giornate = giornate;
    }

    public QRPercorsoVarianteTreno getPercorso() {
        return percorso;
    }

    /**
     * First pass: records are grouped by ascending sequence number, and each sequence yields at
     * most one stop. Its times must be strictly later than the last kept departure, lastDep, so
     * out-of-order times are discarded. Second pass: adjacent kept stops at the same location are
     * fused.
     */
    public void compattaOrariVariante() {
        TreeMap<Integer, Set<QRDatiPercorsoLocalita>> mapped = new TreeMap<>();
        for (QRDatiPercorsoLocalita qdpl : this.percorso.getPercorso()) {
            if (!mapped.containsKey(qdpl.getSequenceNumber())) {
                mapped.put(qdpl.getSequenceNumber(), new HashSet<>());
            }
            mapped.get(qdpl.getSequenceNumber()).add(qdpl);
        }

        // The records are already held in mapped, so the old list can be emptied before
        // rebuilding.
        this.percorso.getPercorso().clear();
        List<QRDatiPercorsoLocalita> newPercorso = new ArrayList<>();
        Integer lastDep = null;
        Integer lastActDep = null;
        for (Integer seq : mapped.keySet()) {
            if (mapped.get(seq).size() == 1) {
                QRDatiPercorsoLocalita qdpl = mapped.get(seq).iterator().next();
                // A lone record is kept when lastDep is unset, or when its arrival (its departure
                // if it has no arrival) is after lastDep. Otherwise it is dropped and lastDep
                // stays as it was.
                if (lastDep == null
                        || ((qdpl.getOraArrivo() != null && qdpl.getOraArrivo() > lastDep)
                        || (qdpl.getOraArrivo() == null && qdpl.getOraPartenza() != null && qdpl.getOraPartenza() > lastDep))) {
                    newPercorso.add(qdpl);
                    lastDep = qdpl.getOraPartenza() != null ? qdpl.getOraPartenza() : qdpl.getOraArrivo();
                }
            } else {
                Integer arrTime = null;
                Integer depTime = null;
                Integer actArrTime = null;
                Integer actDepTime = null;
                IDatiLocalita dLoc = null;
                Integer idBinario = null;
                DatiLinea dLinea = null;
                // Takes the earliest arrival and the latest departure that fall after lastDep, and
                // does the same for the actual times. Location, platform and line come from
                // whichever record the HashSet yields first. Example: with lastDep 90, records
                // (arr 100, dep 105) and (arr 102, dep 107) give arr 100 and dep 107.
                for (QRDatiPercorsoLocalita qdpl : mapped.get(seq)) {
                    if (qdpl.getOraArrivo() != null
                            && (lastDep == null || qdpl.getOraArrivo() > lastDep)
                            && (arrTime == null || arrTime > qdpl.getOraArrivo())) {
                        arrTime = qdpl.getOraArrivo();
                    }
                    if (qdpl.getOraPartenza() != null
                            && (lastDep == null || qdpl.getOraPartenza() > lastDep)
                            && (depTime == null || depTime < qdpl.getOraPartenza())) {
                        depTime = qdpl.getOraPartenza();
                    }
                    if (qdpl.getOraArrivoCircolato() != null
                            && (lastActDep == null || qdpl.getOraArrivoCircolato() > lastActDep)
                            && (actArrTime == null || actArrTime > qdpl.getOraArrivoCircolato())) {
                        actArrTime = qdpl.getOraArrivoCircolato();
                    }
                    if (qdpl.getOraPartenzaCircolato() != null
                            && (lastActDep == null || qdpl.getOraPartenzaCircolato() > lastActDep)
                            && (actDepTime == null || actDepTime < qdpl.getOraPartenzaCircolato())) {
                        actDepTime = qdpl.getOraPartenzaCircolato();
                    }
                    if (dLoc == null) {
                        dLoc = qdpl.getLocalita();
                    }
                    if (idBinario == null) {
                        idBinario = qdpl.getIdBinario();
                    }
                    if (dLinea == null) {
                        dLinea = qdpl.getLinea();
                    }
                }
                // Without both a planned arrival and a planned departure, the whole sequence is
                // dropped.
                if (arrTime != null && depTime != null) {
                    newPercorso.add(new QRDatiPercorsoLocalita(seq, dLoc, idBinario, arrTime, depTime, actArrTime, actDepTime, dLinea));
                    lastDep = depTime;
                }
            }
        }
        List<QRDatiPercorsoLocalita> newPercorso2 = new ArrayList<>();
        Integer idLocPrec = null;
        Integer seqPrec = null;
        // A new location is appended. The same location with the next sequence number extends the
        // kept stop's departure and becomes the new comparison point, so seq 4, 5 and 6 at one
        // station collapse into one stop. The same location after a sequence gap is skipped, and
        // the comparison point does not move.
        for (QRDatiPercorsoLocalita qdpl : newPercorso) {
            if (!Objects.equals(idLocPrec, qdpl.getLocalita().getID())) {
                newPercorso2.add(qdpl);
            } else if (seqPrec + 1 == qdpl.getSequenceNumber()) {
                newPercorso2.get(newPercorso2.size() - 1).setOraPartenza(qdpl.getOraPartenza());
            } else {
                continue;
            }
            idLocPrec = qdpl.getLocalita().getID();
            seqPrec = qdpl.getSequenceNumber();
        }
        // With fewer than two stops, null is stored in place of a list.
        this.percorso.setPercorso(newPercorso2.size() >= 2 ? newPercorso2 : null);
    }

    /**
     * getActualPathDescription prints the same listing, but with the actual times instead of the
     * planned ones.
     */
    @Override
    public String toString() {
        MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm");
        String str = "Days: ";
        for (int gg : this.giornate) {
            str += gg + ",";
        }
        str += "\nPath:";
        for (QRDatiPercorsoLocalita qdpl : this.percorso.getPercorso()) {
            str += "\nseq = " + qdpl.getSequenceNumber()
                    + ", stat = " + qdpl.getLocalita().getDescrizioneDefault()
                    + ", arr = " + (qdpl.getOraArrivo() == null ? "null" : timeFormatter.format(qdpl.getOraArrivo()))
                    + ", dep = " + (qdpl.getOraPartenza() == null ? "null" : timeFormatter.format(qdpl.getOraPartenza()))
                    + ", line = " + (qdpl.getLinea() == null ? "null" : qdpl.getLinea().getDescrizioneDefault());
        }
        return str;
    }

    /**
     * v2's days are appended as they are, without removing duplicates.
     */
    void mergeWith(QRVarianteTreno v2) {
        this.getPercorso().mergeWith(v2.getPercorso());
        this.giornate.addAll(v2.giornate);
    }

    String getTrainNumber() {
        // For "T123" with several variants and number 2 this gives "T123#2". A single-variant
        // train, or an unnumbered variant, gives "T123".
        return this.treno.getTrainNumber() + (this.treno.getVarianti().size() > 1 ? this.numeroVariante == null ? "" : ("#" + this.numeroVariante) : "");
    }

    /**
     * Element gg is true when the variant runs on day gg; days outside 0 to durata-1 are left out.
     */
    boolean[] getMatriceOccorrenzePeriodicita(int durata) {
        boolean[] occorrenze = new boolean[durata];
        for (int gg = 0; gg < occorrenze.length; gg++) {
            occorrenze[gg] = this.giornate.contains(gg);
        }
        return occorrenze;
    }

    public String getActualPathDescription() {
        MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm");
        String str = "Days: ";
        for (int gg : this.giornate) {
            str += gg + ",";
        }
        str += "\nPath:";
        for (QRDatiPercorsoLocalita qdpl : this.percorso.getPercorso()) {
            str += "\nseq = " + qdpl.getSequenceNumber()
                    + ", stat = " + qdpl.getLocalita().getDescrizioneDefault()
                    + ", arr = " + (qdpl.getOraArrivoCircolato() == null ? "null" : timeFormatter.format(qdpl.getOraArrivoCircolato()))
                    + ", dep = " + (qdpl.getOraPartenzaCircolato() == null ? "null" : timeFormatter.format(qdpl.getOraPartenzaCircolato()))
                    + ", line = " + (qdpl.getLinea() == null ? "null" : qdpl.getLinea().getDescrizioneDefault());
        }
        return str;
    }

    /**
     * Each day is turned into a date through the scenario data, and the dates are joined as
     * dd/MM/yy with ", " between them. With no days the result is "-".
     */
    String getDescrizioneGiornate(TrenoBase tb) {
        String desc = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        for (int gg : this.giornate) {
            if (desc == null) {
                desc = "";
            } else {
                desc += ", ";
            }
            desc += sdf.format(tb.datiScenario.dataDaGiornata(gg));
        }

        return desc == null ? "-" : desc;
    }
}
