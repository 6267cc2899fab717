/*
 * Holds one train of a train family and maps the train's own passages, numbered from 1, onto the
 * inclusive family range daPassaggioFamiglia..aPassaggioFamiglia. The mapping runs forward, or
 * reversed when progressivaTrenoFamigliaSimmetrico is set. Composition changes are kept as a
 * linked chain of DatiCambioComposizioneTreno entries. When the train has none of its own,
 * getComposizioneTreno can derive a chain from the family's changes, and the setters build, split,
 * relink or drop the train's own entries. Colour falls back to the family's, and calculation time,
 * folder and TDP data are read from the shared IDatiFamigliaTreni object.
 */
package com.cymelia.strutture;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Contiene le informazioni sul singolo treno contenute nella famiglia.
 * In questo oggetto i passaggi iniziano da 1 (come per il passaggioTreno)
 */
public class DatiTrenoFamiglia extends DatiTreno {
    public int idFamiglia;
    public String numeroTreno;
    /* progressiva del treno all'interno della famiglia (nel caso simmetrico visto come se scorresse in avanti) */
    public Integer progressivaTrenoFamiglia;
    /**
     * Any non-null value switches every passage mapping in this class to the reversed direction;
     * the number itself is not read here.
     */
    public Integer progressivaTrenoFamigliaSimmetrico;
    /**
     * Together with aPassaggioFamiglia, an inclusive range in family numbering: both ends map to
     * valid train passages.
     */
    public int daPassaggioFamiglia;
    public int aPassaggioFamiglia;
    /**
     * Shared rather than copied by the copy constructor, so copies still read colour, composition
     * changes and calculation data from the same family object.
     */
    private final IDatiFamigliaTreni datiFamigliaTreni;
    /**
     * The same list instance for the object's whole life; setPercorsoRigenerato refills it instead
     * of replacing it.
     */
    private final LinkedList<DatiPercorsoLocalita> datiPercorsoTreno = new LinkedList<>();

    public DatiTrenoFamiglia(IDatiFamigliaTreni datiFamigliaTreni) {
        this.datiFamigliaTreni = datiFamigliaTreni;
    }

    /**
     * A null list means the train starts with no composition changes of its own. The given entries
     * are added as they are, not copied.
     */
    public DatiTrenoFamiglia(IDatiFamigliaTreni datiFamigliaTreni,
            List<DatiCambioComposizioneTreno> cambiComposizioneTreno) {
        this.datiFamigliaTreni = datiFamigliaTreni;

        if (cambiComposizioneTreno != null) {
            this.cambiComposizioneTreno.addAll(cambiComposizioneTreno);
        }
    }

    /**
     * Copies the scalar fields and refills both lists with the same entry objects, so editing a
     * DatiCambioComposizioneTreno through the copy also affects dtf.
     */
    public DatiTrenoFamiglia(DatiTrenoFamiglia dtf) {
        this.idTreno = dtf.idTreno;
        this.idVersione = dtf.idVersione;
        this.idCollezione = dtf.idCollezione;
        this.nome = dtf.nome;
        this.attivo = dtf.attivo;
        this.idFamiglia = dtf.idFamiglia;
        this.numeroTreno = dtf.numeroTreno;
        this.progressivaTrenoFamiglia = dtf.progressivaTrenoFamiglia;
        this.progressivaTrenoFamigliaSimmetrico = dtf.progressivaTrenoFamigliaSimmetrico;
        this.daPassaggioFamiglia = dtf.daPassaggioFamiglia;
        this.aPassaggioFamiglia = dtf.aPassaggioFamiglia;
        this.datiFamigliaTreni = dtf.datiFamigliaTreni;
        this.cambiComposizioneTreno.addAll(dtf.cambiComposizioneTreno);
        this.datiPercorsoTreno.addAll(dtf.datiPercorsoTreno);
        this.color = dtf.color;
        setDatiCalcoloTDP(dtf.getDatiCalcoloTDP());
        // A null time is turned into 0 before the call, because the setter takes a primitive long
        // and unboxing null would throw NullPointerException.
        Long rtcCalcTime = dtf.getRTCCalculationTime();
        setRTCCalculationTimeAndFolder((rtcCalcTime != null ? rtcCalcTime : 0), dtf.getRTCCalculationFolder());
    }

    @Override
    public int getIDTreno() {
        return this.idTreno;
    }

    @Override
    public IDatiFamigliaTreni getFamigliaTreni() {
        return this.datiFamigliaTreni;
    }

    @Override
    public Integer getProgressivaTrenoFamiglia() {
        return this.progressivaTrenoFamiglia;
    }

    @Override
    public Integer getProgressivaTrenoFamigliaSimmetrico() {
        return this.progressivaTrenoFamigliaSimmetrico;
    }

    @Override
    public Integer getDaPassaggioFamiglia() {
        return this.daPassaggioFamiglia;
    }

    @Override
    public Integer getAPassaggioFamiglia() {
        return this.aPassaggioFamiglia;
    }

    /**
     * Forward: train = family - da + 1. Reversed: train = a - family + 1. Anything outside [da, a]
     * returns -1. With da=3 and a=7: forward, family 5 gives 3 and family 8 gives -1 because 8 >
     * 7. Reversed, family 7 gives 1 and family 3 gives 5, while family 2 computes 6 but is
     * rejected as below da.
     */
    @Override
    public int getPassaggioTrenoDaPassaggioFamiglia(int passaggioFamiglia) {
        if (this.progressivaTrenoFamigliaSimmetrico == null) {
            int ret = passaggioFamiglia - this.daPassaggioFamiglia + 1;
            if (ret > 0 && passaggioFamiglia <= this.aPassaggioFamiglia) {
                return ret;
            } else {
                return -1;
            }
        } else {
            int ret = this.aPassaggioFamiglia - passaggioFamiglia + 1;
            if (ret > 0 && passaggioFamiglia >= this.daPassaggioFamiglia) {
                return ret;
            } else {
                return -1;
            }
        }
    }

    /**
     * Inverse of the mapping above, with no range check, so out-of-range train passages yield
     * family passages outside [da, a]. With da=3 and a=7: forward, train 1 gives 3; reversed,
     * train 1 gives 7.
     */
    public int getPassaggioFamigliaDaPassaggioTreno(int passaggioTreno) {
        if (this.progressivaTrenoFamigliaSimmetrico == null) {
            return passaggioTreno + this.daPassaggioFamiglia - 1;
        } else {
            return this.aPassaggioFamiglia - passaggioTreno + 1;
        }
    }

    @Override
    public List<IDatiCambioComposizioneTreno> getComposizioneTreno(boolean composizioneDellaFamiglia) {
        if (composizioneDellaFamiglia) {
            // With no own changes, a chain is derived from the family's changes. Its entries are
            // new objects on each call and are never stored on this train.
            if (this.cambiComposizioneTreno.isEmpty()) {
                LinkedList<IDatiCambioComposizioneTreno> ret = new LinkedList<>();

                for (IDatiCambioComposizioneFamiglia dccf: this.datiFamigliaTreni.getCambiComposizione()) {
                    // Skips family changes that do not overlap the train's range. A change ending
                    // exactly at daPassaggioFamiglia, or starting exactly at aPassaggioFamiglia,
                    // is skipped as well.
                    if (dccf.getDaPassaggio() >= this.aPassaggioFamiglia ||
                            dccf.getAPassaggio() <= this.daPassaggioFamiglia)
                        continue;

                    // Forward: the segment starts at the later of the two starts, converted to
                    // train numbering, and is appended after and linked from the previous entry.
                    // With da=3, a=7 and a family change from 1 to 5, max(1,3)=3 gives train
                    // passage 1.
                    if (this.progressivaTrenoFamigliaSimmetrico == null) {
                        int daPassaggioTreno = getPassaggioTrenoDaPassaggioFamiglia(
                                Math.max(dccf.getDaPassaggio(), this.daPassaggioFamiglia));
                        DatiCambioComposizioneTreno dcct = new DatiCambioComposizioneTreno(daPassaggioTreno, dccf);
                        /* Creo la catena */
                        if (!ret.isEmpty()) {
                            ((DatiCambioComposizioneTreno) ret.getLast()).setSuccessivo(dcct);
                        }
                        ret.addLast(dcct);
                    } else {
                        // Reversed: the train meets the segment at its family end, so the earlier
                        // of the two ends is converted. The entry goes to the front and links to
                        // the previous head, reversing the family order. With da=3, a=7 and a
                        // family change from 5 to 9, min(9,7)=7 gives train passage 1.
                        int daPassaggioTreno = getPassaggioTrenoDaPassaggioFamiglia(
                                Math.min(dccf.getAPassaggio(), this.aPassaggioFamiglia));
                        DatiCambioComposizioneTreno dcct = new DatiCambioComposizioneTreno(daPassaggioTreno, dccf);
                        /* Creo la catena */
                        if (!ret.isEmpty()) {
                            dcct.setSuccessivo((DatiCambioComposizioneTreno) ret.getFirst());
                        }
                        ret.addFirst(dcct);
                    }
                }
                return ret;
            } else {
                // Returns a fresh list holding the train's own entries, so callers can reorder it
                // without touching the stored chain; the entries themselves are shared.
                List<IDatiCambioComposizioneTreno> ret = new LinkedList<>();
                for (DatiCambioComposizioneTreno dcc : this.cambiComposizioneTreno) {
                    ret.add(dcc);
                }
                return ret;
            }
        }

        // A read-only view of the stored list, not a copy: it reflects later changes and may be
        // empty.
        return Collections.unmodifiableList(this.cambiComposizioneTreno);
    }

    @Override
    public void setComposizioneTreno(IDatiComposizione composizione) {
        // Resets the train to following the family. An own entry from passage 1 is kept only when
        // the given composition differs from the family's first one; null leaves the list empty.
        this.cambiComposizioneTreno.clear();

        // get(0) throws IndexOutOfBoundsException if the family has no composition changes.
        IDatiCambioComposizioneFamiglia dccf = this.datiFamigliaTreni
                .getCambiComposizione().get(0);
        if (composizione != null && !dccf.getComposizione().equals(composizione)) {
            DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(1, null, composizione, dccf);
            this.cambiComposizioneTreno.add(dcc);
        }
    }

    @Override
    public void setComposizioneTreno(IDatiComposizione composizione, int daPassaggio) {
        DatiCambioComposizioneTreno dcc = null;

        // An empty list with daPassaggio 1 starts a chain from the family's first change. With an
        // empty list and any other daPassaggio, the later steps find nothing and the method
        // returns without adding an entry.
        if (this.cambiComposizioneTreno.isEmpty()) {
            if (daPassaggio == 1) {
                IDatiCambioComposizioneFamiglia dccf = this.datiFamigliaTreni
                        .getCambiComposizione().get(0);
                dcc = new DatiCambioComposizioneTreno(1, null, composizione, dccf);
                this.cambiComposizioneTreno.add(dcc);
                return;
            }
        }

        Iterator<DatiCambioComposizioneTreno> i = this.cambiComposizioneTreno.iterator();
        DatiCambioComposizioneTreno dccPrec = null;
        DatiCambioComposizioneTreno dccDaCollegare = null;
        // An entry starting at daPassaggio is updated, or removed when composizione is null. On
        // removal, dccPrec stays on the entry before it and is linked to the next entry on the
        // following iteration.
        while (i.hasNext()) {
            DatiCambioComposizioneTreno dccC = i.next();
            if (dccDaCollegare != null) {
                dccDaCollegare.setSuccessivo(dccC);
                dccDaCollegare = null;
            }
            if (dccC.getDaPassaggio() == daPassaggio) {
                dcc = dccC;
                if (composizione == null) {
                    i.remove();
                    dccDaCollegare = dccPrec;
                    continue;
                } else {
                    dcc.setComposizione(composizione);
                }
            }
            dccPrec = dccC;
        }
        // The removed entry was the last one, so its predecessor becomes the end of the chain.
        if (dccDaCollegare != null) {
            dccDaCollegare.setSuccessivo(null);
        }

        // No entry starts at daPassaggio, so the entry that strictly covers it is split by
        // inserting a new entry after it, linked between it and its former successor. A
        // daPassaggio equal to an entry's start or end is not split here.
        if (dcc == null) {
            for (int x = 0; x < this.cambiComposizioneTreno.size(); x++) {
                DatiCambioComposizioneTreno dccC = this.cambiComposizioneTreno.get(x);
                if (dccC.getDaPassaggio() < daPassaggio &&
                            dccC.getAPassaggio() > daPassaggio) {
                    DatiCambioComposizioneTreno dccNext = null;
                    if (x < this.cambiComposizioneTreno.size() - 1) {
                        dccNext = this.cambiComposizioneTreno.get(x + 1);
                    }

                    IDatiCambioComposizioneFamiglia dccf = this.datiFamigliaTreni.getCambiComposizione(daPassaggio);
                    dcc = new DatiCambioComposizioneTreno(daPassaggio, dccNext, composizione, dccf);
                    dccC.setSuccessivo(dcc);
                    this.cambiComposizioneTreno.add(x + 1, dcc);

                    return;
                }
            }
        }

        // Keeps the chain covering the train from its first passage. With entries starting at 1
        // and 4, removing the one at 1 leaves the entry at 4 first, and it is moved to start at 1.
        if (!this.cambiComposizioneTreno.isEmpty()) {
            if (this.cambiComposizioneTreno.getFirst().getDaPassaggio() != 1) {
                this.cambiComposizioneTreno.getFirst().setDaPassaggio(1);
            }
        }
    }

    @Override
    public boolean setRotabiliTreno(List<IDatiRotabiliTreno> rotabili, int daPassaggio) {
        for (DatiCambioComposizioneTreno dcc: this.cambiComposizioneTreno) {
            if (dcc.getDaPassaggio() == daPassaggio) {
                for (IDatiRotabiliTreno r: rotabili) {
                    dcc.setRotabile(r);
                }
                return true;
            }
        }

        IDatiCambioComposizioneFamiglia dccf = this.datiFamigliaTreni.getCambiComposizione(daPassaggio);
        DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(daPassaggio, null, null, dccf);
        for (IDatiRotabiliTreno r: rotabili) {
            dcc.setRotabile(r);
        }
        this.cambiComposizioneTreno.add(dcc);
        Collections.sort(cambiComposizioneTreno);
        int x = this.cambiComposizioneTreno.indexOf(dcc);
        if (x > 0) {
            this.cambiComposizioneTreno.get(x - 1).setSuccessivo(dcc);
        }
        if (x < this.cambiComposizioneTreno.size() - 1) {
            dcc.setSuccessivo(this.cambiComposizioneTreno.get(x + 1));
        }

        return true;
    }

    @Override
    public void resetRotabili() {
        // If any entry lacks a composition model, all own entries are dropped, so
        // getComposizioneTreno(true) derives the chain from the family again. Otherwise the
        // entries are kept and only their rolling stock is reset.
        boolean cancellaComposizioni = false;
        for (DatiCambioComposizioneTreno dcc: this.cambiComposizioneTreno) {
            if (dcc.getComposizioneModel() == null) {
                cancellaComposizioni = true;
            }
        }

        if (cancellaComposizioni) {
            this.cambiComposizioneTreno.clear();
        } else {
            for (DatiCambioComposizioneTreno dcc: this.cambiComposizioneTreno) {
                dcc.resetRotabili();
            }
        }
    }

    @Override
    public LinkedList<DatiPercorsoLocalita> getPercorsoTreno() {
        return datiPercorsoTreno;
    }

    /**
     * Clearing and refilling the same instance keeps lists obtained earlier from getPercorsoTreno
     * valid, and they show the new path.
     */
    public void setPercorsoRigenerato(List<DatiPercorsoLocalita> percorso) {
        this.datiPercorsoTreno.clear();
        this.datiPercorsoTreno.addAll(percorso);
    }

    @Override
    public Color getColor(boolean coloreDellaFamiglia) {
        if (coloreDellaFamiglia && color == null) {
            return this.datiFamigliaTreni.getColor();
        }

        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Delegates to the family, so every train sharing that family object gets the same answer.
     */
    public boolean isAllungamentiCalcolati() {
        return this.datiFamigliaTreni.isAllungamentiCalcolati();
    }

    public void setAllungamentiCalcolati(boolean allungamentiCalcolati) {
    }

    @Override
    public Long getRTCCalculationTime() {
        return this.datiFamigliaTreni.getRTCCalculationTime();
    }

    @Override
    public String getRTCCalculationFolder() {
        return this.datiFamigliaTreni.getRTCCalculationFolder();
    }

    /**
     * Has no effect on this object; the time and folder returned by the getters come from the
     * family.
     */
    @Override
    public void setRTCCalculationTimeAndFolder(long time, String folder) {
    }

    @Override
    public void resetRTCCalculationTimeAndFolder() {
    }

    @Override
    public String getDatiCalcoloTDP() {
        return this.datiFamigliaTreni.getRTCCalculationFolder();
    }

    /**
     * Has no effect on this object; getDatiCalcoloTDP returns the family's RTC calculation folder
     * instead of a stored value.
     */
    @Override
    public void setDatiCalcoloTDP(String datiCalcoloTDP) {
    }
}
