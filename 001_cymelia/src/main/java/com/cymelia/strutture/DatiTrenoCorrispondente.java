/*
 * Records how one train takes part in a connection at a location. It holds the train passages that
 * arrive into it and those that depart from it, each stored as a TrenoPassaggioCorrispondenza with
 * a train id, a passage index and a passenger-connection flag. Most queries scan both public sets
 * linearly, matching either by IDTreno or by exact TrenoPassaggio, and report whether a train
 * arrives only, departs only, or appears on both sides. Equality and hashing read only the two
 * sets, so a caller that edits them changes how the object behaves as a key in hash collections.
 */
package com.cymelia.strutture;

import com.google.common.base.Preconditions;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 *
 * Informazioni su un treno in una corrispondenza
 */
public class DatiTrenoCorrispondente {
    /**
     * Set only by the constructors and not used by equals or hashCode.
     */
    private int idCorrispondenza;
    /* ID dei treni che arrivano al treno (passaggio e IDTreno) */
    public Set<TrenoPassaggioCorrispondenza> idTreniInArrivo = new HashSet<>();
    /* ID dei treni che partono dal treno */
    public Set<TrenoPassaggioCorrispondenza> idTreniInPartenza = new HashSet<>();
    public int idLocalita;
    public Integer tempoMinimoInversione;
    public Integer tempoMinimoProseguimento;
    public boolean[] bitmask;
    /**
     * Null until setIDBinario is called; the copy constructor carries it over as-is.
     */
    private Integer idBinario;
    private boolean nuovo;

    /**
     * Leaves both sets empty, idLocalita at 0 and bitmask null, so such an object cannot be passed
     * to the copy constructor until a mask is assigned.
     */
    public DatiTrenoCorrispondente(int idCorrispondenza, boolean nuovo) {
        this.idCorrispondenza = idCorrispondenza;
        this.nuovo = nuovo;
    }

    /**
     * Seeds each set with one entry, so a freshly built object satisfies isRibattutaSemplice.
     */
    public DatiTrenoCorrispondente(int idCorrispondenza, TrenoPassaggioCorrispondenza idTrenoInArrivo,
            TrenoPassaggioCorrispondenza idTrenoInPartenza, int idLocalita, boolean nuovo) {
        this(idCorrispondenza, nuovo);
        this.idTreniInArrivo.add(idTrenoInArrivo);
        this.idTreniInPartenza.add(idTrenoInPartenza);
        this.idLocalita = idLocalita;
    }

    /**
     * Copies field by field. The bitmask gets its own array, so flipping bits on the copy leaves
     * dtc untouched, and each passage entry is rebuilt through TrenoPassaggioCorrispondenza's copy
     * constructor instead of being shared. The Integer fields share references to immutable
     * values.
     */
    public DatiTrenoCorrispondente(DatiTrenoCorrispondente dtc) {
        this(dtc.idCorrispondenza, dtc.nuovo);
        // Checked before anything else is read from dtc, so a null mask aborts the copy with
        // NullPointerException.
        Preconditions.checkNotNull(dtc.bitmask);
        this.idCorrispondenza = dtc.idCorrispondenza;
        this.idLocalita = dtc.idLocalita;
        this.tempoMinimoInversione = dtc.tempoMinimoInversione;
        this.tempoMinimoProseguimento = dtc.tempoMinimoProseguimento;
        this.bitmask = new boolean[dtc.bitmask.length];
        System.arraycopy(dtc.bitmask, 0, this.bitmask, 0, dtc.bitmask.length);
        this.idBinario = dtc.idBinario;
        for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInArrivo) {
            TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp);
            this.idTreniInArrivo.add(tpNew);
        }
        for (TrenoPassaggioCorrispondenza tp: dtc.idTreniInPartenza) {
            TrenoPassaggioCorrispondenza tpNew = new TrenoPassaggioCorrispondenza(tp);
            this.idTreniInPartenza.add(tpNew);
        }
    }

    public int getIDCorrispondenza() {
        return idCorrispondenza;
    }

    /**
     * Equality looks only at the arrival and departure sets, and hashCode uses the same sets, so
     * two equal objects with different ids hash alike in a HashSet or HashMap key.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        final DatiTrenoCorrispondente other = (DatiTrenoCorrispondente) obj;
        if (!Objects.equals(this.idTreniInArrivo, other.idTreniInArrivo))
            return false;
        if (!Objects.equals(this.idTreniInPartenza, other.idTreniInPartenza))
            return false;
        return true;
    }

    /**
     * Depends only on the arrival and departure sets, matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.idTreniInArrivo);
        hash = 67 * hash + Objects.hashCode(this.idTreniInPartenza);
        return hash;
    }

    public void setIDBinario(Integer idBinario) {
        this.idBinario = idBinario;
    }

    public Integer getIDBinario() {
        return this.idBinario;
    }

    public int getIDLocalita() {
        return this.idLocalita;
    }

    public boolean isRibattutaSemplice() {
        // True only when each set holds exactly one entry; an empty side, or two trains on either
        // side, gives false.
        return (this.idTreniInArrivo.size() == 1 && this.idTreniInPartenza.size() == 1);
    }

    /**
     * Looks for any entry of the train, departures first and then arrivals, whose
     * corrispondenzaPasseggeri flag is set. A train present on both sides qualifies if either of
     * its entries has the flag.
     */
    public boolean isCorrispondenzaPasseggeri(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                if (trenoPassaggio.corrispondenzaPasseggeri)
                    return true;
            }
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                if (trenoPassaggio.corrispondenzaPasseggeri)
                    return true;
            }
        }
        return false;
    }

    /**
     * Departures are checked first, so a train present on both sides returns false here; only
     * isInMezzo reports such a train.
     */
    public boolean isInArrivo(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                return false;
            }
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of isInArrivo(IDTreno): a train that also arrives returns false.
     */
    public boolean isInPartenza(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                return false;
            }
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the train has at least one arrival entry and at least one departure entry.
     */
    public boolean isInMezzo(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno)) {
                for (TrenoPassaggioCorrispondenza trenoPassaggio2: this.idTreniInPartenza) {
                    if (trenoPassaggio2.getIDTreno().equals(treno)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike the IDTreno overload, this matches the exact TrenoPassaggio and ignores the departure
     * set, so a passage found on both sides still returns true.
     */
    public boolean isInArrivo(TrenoPassaggio trenoPassaggio) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio2: this.idTreniInArrivo) {
            if (trenoPassaggio2.getTrenoPassaggio().equals(trenoPassaggio)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInPartenza(TrenoPassaggio trenoPassaggio) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio2: this.idTreniInPartenza) {
            if (trenoPassaggio2.getTrenoPassaggio().equals(trenoPassaggio)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most one arrival matching the passage and returns at once. If several entries
     * share that passage, HashSet iteration order decides which one goes; with no match the set is
     * unchanged.
     */
    public void removeArrivo(TrenoPassaggio trenoPassaggio) {
        Iterator<TrenoPassaggioCorrispondenza> iTP = this.idTreniInArrivo.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza trenoPassaggio2 = iTP.next();
            if (trenoPassaggio2.getTrenoPassaggio().equals(trenoPassaggio)) {
                iTP.remove();
                return;
            }
        }
    }

    /**
     * Same rule as removeArrivo, applied to the departure set.
     */
    public void removePartenza(TrenoPassaggio trenoPassaggio) {
        Iterator<TrenoPassaggioCorrispondenza> iTP = this.idTreniInPartenza.iterator();
        while (iTP.hasNext()) {
            TrenoPassaggioCorrispondenza trenoPassaggio2 = iTP.next();
            if (trenoPassaggio2.getTrenoPassaggio().equals(trenoPassaggio)) {
                iTP.remove();
                return;
            }
        }
    }

    /**
     * Returns the passage of the first matching entry, checking arrivals before departures, or -1
     * when the train is absent. When one train has several arrival entries, the set's iteration
     * order picks the result.
     */
    public int getIndicePassaggio(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio.getPassaggio();
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio.getPassaggio();
        }
        return -1;
    }

    public boolean hasTreno(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return true;
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return true;
        }
        return false;
    }

    /**
     * Same search order as getIndicePassaggio. Returns the stored entry itself rather than a copy,
     * or null when the train is absent.
     */
    public TrenoPassaggioCorrispondenza findTrenoPassaggioCorrispondenza(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio;
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio;
        }
        return null;
    }

    /**
     * Same search order again; returns null when the train is absent.
     */
    public TrenoPassaggio findTrenoPassaggio(IDTreno treno) {
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio.getTrenoPassaggio();
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            if (trenoPassaggio.getIDTreno().equals(treno))
                return trenoPassaggio.getTrenoPassaggio();
        }
        return null;
    }

    /**
     * A train present on both sides appears once, because the result is a set of IDTreno.
     */
    public Set<IDTreno> getTreni() {
        Set<IDTreno> treni = new HashSet<>();
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            treni.add(trenoPassaggio.getIDTreno());
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            treni.add(trenoPassaggio.getIDTreno());
        }
        return treni;
    }

    public Set<TrenoPassaggio> getTreniPassaggi() {
        Set<TrenoPassaggio> treni = new HashSet<>();
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            treni.add(trenoPassaggio.getTrenoPassaggio());
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            treni.add(trenoPassaggio.getTrenoPassaggio());
        }
        return treni;
    }

    /**
     * Returns a new set that callers may edit without touching the two fields; the entries inside
     * are the same objects held here. An entry that is equal in both sets appears once.
     */
    public Set<TrenoPassaggioCorrispondenza> getTreniPassaggiCorrispondenze() {
        Set<TrenoPassaggioCorrispondenza> treni = new HashSet<>();
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInArrivo) {
            treni.add(trenoPassaggio);
        }
        for (TrenoPassaggioCorrispondenza trenoPassaggio: this.idTreniInPartenza) {
            treni.add(trenoPassaggio);
        }
        return treni;
    }

    public boolean isNuovo() {
        return nuovo;
    }

    /**
     * Within this class, nothing sets nuovo back to true after this call.
     */
    public void setNonNuovo() {
        this.nuovo = false;
    }
}
