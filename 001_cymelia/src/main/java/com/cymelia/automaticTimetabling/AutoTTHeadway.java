/*
 * Collects the headway values for one key made of an arc id, two compositions, four passage types
 * and four track ids, and exposes the largest. addHeadway appends a value and keeps the list
 * sorted ascending, and getMaximumHeadway reads the maximum, so at least one add must come first.
 * equals, hashCode and compareTo look only at the key fields and never at headwaysList, so two
 * instances with the same key are equal whatever values they hold. compareTo orders by arc,
 * compositions, passage types, then tracks.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.TipoPassaggio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AutoTTHeadway implements Comparable<AutoTTHeadway> {

    private final int idArco;
    /**
     * Compositions are matched with their own equals in equals and hashCode but ordered by getID
     * in compareTo.
     */
    private final IDatiComposizione composizione1;
    private final IDatiComposizione composizione2;
    private final TipoPassaggio tipoPassaggioFrom1;
    private final TipoPassaggio tipoPassaggioTo1;
    private final TipoPassaggio tipoPassaggioFrom2;
    private final TipoPassaggio tipoPassaggioTo2;
    private final Integer idBinarioProvenienza1;
    private final Integer idBinarioProvenienza2;
    private final Integer idBinarioDestinazione1;
    private final Integer idBinarioDestinazione2;

    //Ci possono essere più headway per ogni tipo di combinazione di arco, composizioni, tipi di passaggio e binari.
    //Come valore si usa il più alto.
    private final List<Integer> headwaysList = new ArrayList<>();

    /**
     * Stores the key only; headwaysList starts empty until addHeadway is called.
     */
    public AutoTTHeadway(int idArco, IDatiComposizione composizione1, IDatiComposizione composizione2, TipoPassaggio tipoPassaggioFrom1,
            TipoPassaggio tipoPassaggioTo1, TipoPassaggio tipoPassaggioFrom2, TipoPassaggio tipoPassaggioTo2, Integer idBinarioProvenienza1,
            Integer idBinarioProvenienza2, Integer idBinarioDestinazione1, Integer idBinarioDestinazione2) {
        this.idArco = idArco;
        this.composizione1 = composizione1;
        this.composizione2 = composizione2;
        this.tipoPassaggioFrom1 = tipoPassaggioFrom1;
        this.tipoPassaggioTo1 = tipoPassaggioTo1;
        this.tipoPassaggioFrom2 = tipoPassaggioFrom2;
        this.tipoPassaggioTo2 = tipoPassaggioTo2;
        this.idBinarioProvenienza1 = idBinarioProvenienza1;
        this.idBinarioProvenienza2 = idBinarioProvenienza2;
        this.idBinarioDestinazione1 = idBinarioDestinazione1;
        this.idBinarioDestinazione2 = idBinarioDestinazione2;
    }

    /**
     * Appends and re-sorts the whole list ascending, keeping duplicates, so after adding 90, 60,
     * 90 the list reads 60, 90, 90.
     */
    public void addHeadway(int headway) {
        headwaysList.add(headway);
        Collections.sort(headwaysList);
    }

    /**
     * Collections.max scans the whole list; because the list is kept ascending this equals its
     * last element, e.g. 90 for 60, 90, 90. On an empty list it throws NoSuchElementException.
     */
    public int getMaximumHeadway() {
        return Collections.max(headwaysList);
    }

    /**
     * Returns the internal list itself, ascending because every addHeadway re-sorts it; values
     * added directly through this reference skip that sort.
     */
    public List<Integer> getHeadways() {
        return headwaysList;
    }

    public int getIdArco() {
        return idArco;
    }

    public IDatiComposizione getComposizione1() {
        return composizione1;
    }

    public IDatiComposizione getComposizione2() {
        return composizione2;
    }

    public TipoPassaggio getTipoPassaggioFrom1() {
        return tipoPassaggioFrom1;
    }

    public TipoPassaggio getTipoPassaggioTo1() {
        return tipoPassaggioTo1;
    }

    public TipoPassaggio getTipoPassaggioFrom2() {
        return tipoPassaggioFrom2;
    }

    public TipoPassaggio getTipoPassaggioTo2() {
        return tipoPassaggioTo2;
    }

    public Integer getIdBinarioProvenienza1() {
        return idBinarioProvenienza1;
    }

    public Integer getIdBinarioProvenienza2() {
        return idBinarioProvenienza2;
    }

    public Integer getIdBinarioDestinazione1() {
        return idBinarioDestinazione1;
    }

    public Integer getIdBinarioDestinazione2() {
        return idBinarioDestinazione2;
    }

    /**
     * Seed 7 and multiplier 11 over the eleven key fields, nulls adding 0; headwaysList is left
     * out, so adding values never changes an instance's hash. Example: idArco 4 gives 11*7+4 = 81
     * before the compositions are mixed in.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + this.idArco;
        hash = 11 * hash + Objects.hashCode(this.composizione1);
        hash = 11 * hash + Objects.hashCode(this.composizione2);
        hash = 11 * hash + Objects.hashCode(this.tipoPassaggioFrom1);
        hash = 11 * hash + Objects.hashCode(this.tipoPassaggioTo1);
        hash = 11 * hash + Objects.hashCode(this.tipoPassaggioFrom2);
        hash = 11 * hash + Objects.hashCode(this.tipoPassaggioTo2);
        hash = 11 * hash + Objects.hashCode(this.idBinarioProvenienza1);
        hash = 11 * hash + Objects.hashCode(this.idBinarioProvenienza2);
        hash = 11 * hash + Objects.hashCode(this.idBinarioDestinazione1);
        hash = 11 * hash + Objects.hashCode(this.idBinarioDestinazione2);
        return hash;
    }

    /**
     * Requires the exact same class and all eleven key fields to match: compositions and track ids
     * via Objects.equals, so two nulls match, and passage types by reference. Collected headways
     * are not compared.
     */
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
        final AutoTTHeadway other = (AutoTTHeadway) obj;
        if (this.idArco != other.idArco) {
            return false;
        }
        if (!Objects.equals(this.composizione1, other.composizione1)) {
            return false;
        }
        if (!Objects.equals(this.composizione2, other.composizione2)) {
            return false;
        }
        if (this.tipoPassaggioFrom1 != other.tipoPassaggioFrom1) {
            return false;
        }
        if (this.tipoPassaggioTo1 != other.tipoPassaggioTo1) {
            return false;
        }
        if (this.tipoPassaggioFrom2 != other.tipoPassaggioFrom2) {
            return false;
        }
        if (this.tipoPassaggioTo2 != other.tipoPassaggioTo2) {
            return false;
        }
        if (!Objects.equals(this.idBinarioProvenienza1, other.idBinarioProvenienza1)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioProvenienza2, other.idBinarioProvenienza2)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioDestinazione1, other.idBinarioDestinazione1)) {
            return false;
        }
        if (!Objects.equals(this.idBinarioDestinazione2, other.idBinarioDestinazione2)) {
            return false;
        }
        return true;
    }

    /**
     * Returns at the first field that differs, in declaration order: arc ids and composition getID
     * values by subtraction, passage types by their compareTo, track ids null-first. Example:
     * idArco 5 against 8 returns 5 - 8 = -3 without looking further.
     */
    @Override
    public int compareTo(AutoTTHeadway o) {
        if (idArco != o.idArco) {
            return idArco - o.idArco;
        } else if (!Objects.equals(composizione1, o.composizione1)) {
            return composizione1.getID() - o.composizione1.getID();
        } else if (!Objects.equals(composizione2, o.composizione2)) {
            return composizione2.getID() - o.composizione2.getID();
        } else if (tipoPassaggioFrom1 != o.tipoPassaggioFrom1) {
            return tipoPassaggioFrom1.compareTo(o.tipoPassaggioFrom1);
        } else if (tipoPassaggioTo1 != o.tipoPassaggioTo1) {
            return tipoPassaggioTo1.compareTo(o.tipoPassaggioTo1);
        } else if (tipoPassaggioFrom2 != o.tipoPassaggioFrom2) {
            return tipoPassaggioFrom2.compareTo(o.tipoPassaggioFrom2);
        } else if (tipoPassaggioTo2 != o.tipoPassaggioTo2) {
            return tipoPassaggioTo2.compareTo(o.tipoPassaggioTo2);
        } else if (!Objects.equals(idBinarioProvenienza1, o.idBinarioProvenienza1)) {
            // nullsFirst makes a missing track id sort before any present one: null against 4 is
            // negative, 4 against null positive; two nulls never reach here because Objects.equals
            // has already matched them.
            return Objects.compare(idBinarioProvenienza1, o.idBinarioProvenienza1, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (!Objects.equals(idBinarioProvenienza2, o.idBinarioProvenienza2)) {
            return Objects.compare(idBinarioProvenienza2, o.idBinarioProvenienza2, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (!Objects.equals(idBinarioDestinazione1, o.idBinarioDestinazione1)) {
            return Objects.compare(idBinarioDestinazione1, o.idBinarioDestinazione1, Comparator.nullsFirst(Comparator.naturalOrder()));
        } else if (!Objects.equals(idBinarioDestinazione2, o.idBinarioDestinazione2)) {
            return Objects.compare(idBinarioDestinazione2, o.idBinarioDestinazione2, Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        return 0;
    }
}
