/*
 * Holds one record for a location: idLocalita, tipoPassaggio, the ids of the outgoing arc and of
 * its inverse, plus a composition id and two track ids, all in final fields. It can be built from
 * a DatiFamigliaPercorsoLocalita, from an existing instance while swapping composition and tracks,
 * or from explicit values. equals and hashCode cover all seven fields, so instances that match
 * field by field behave as one value in sets and maps.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

class AutoTTDatiFamigliaPercorsoLocalita {

    private final int idLocalita;
    private final Integer idArcoUscente;
    private final Integer idArcoUscenteInverso;
    private final TipoPassaggio tipoPassaggio;
    private final Integer idComposizione;
    private final Integer idBinario1;
    private final Integer idBinario2;

    /**
     * Copies idLocalita and tipoPassaggio from dfpl and takes both arc ids from
     * dfpl.datiFamigliaPercorsoArco; when that arc is null, idArcoUscente and idArcoUscenteInverso
     * both stay null.
     */
    public AutoTTDatiFamigliaPercorsoLocalita(DatiFamigliaPercorsoLocalita dfpl, Integer idComposizione,
            Integer idBinario1, Integer idBinario2) {
        this.idLocalita = dfpl.idLocalita;
        if (dfpl.datiFamigliaPercorsoArco != null) {
            this.idArcoUscente = dfpl.datiFamigliaPercorsoArco.idArco;
            this.idArcoUscenteInverso = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
        } else {
            this.idArcoUscente = null;
            this.idArcoUscenteInverso = null;
        }
        this.tipoPassaggio = dfpl.tipoPassaggio;
        this.idComposizione = idComposizione;
        this.idBinario1 = idBinario1;
        this.idBinario2 = idBinario2;
    }

    /**
     * Keeps the location, arc and passage data of an existing instance and replaces only the
     * composition and the two track ids, giving a variant of the same location entry.
     */
    public AutoTTDatiFamigliaPercorsoLocalita(AutoTTDatiFamigliaPercorsoLocalita dfpl, Integer idComposizione,
            Integer idBinario1, Integer idBinario2) {
        this.idLocalita = dfpl.idLocalita;
        this.idArcoUscente = dfpl.idArcoUscente;
        this.idArcoUscenteInverso = dfpl.idArcoUscenteInverso;
        this.tipoPassaggio = dfpl.tipoPassaggio;
        this.idComposizione = idComposizione;
        this.idBinario1 = idBinario1;
        this.idBinario2 = idBinario2;
    }

    /**
     * tipoPassaggio comes before the two arc ids here, unlike the field order, so positional
     * arguments must follow this signature.
     */
    public AutoTTDatiFamigliaPercorsoLocalita(int idLocalita, TipoPassaggio tipoPassaggio,
            Integer idArcoUscente, Integer idArcoUscenteInverso, Integer idComposizione,
            Integer idBinario1, Integer idBinario2) {
        this.idLocalita = idLocalita;
        this.tipoPassaggio = tipoPassaggio;
        this.idArcoUscente = idArcoUscente;
        this.idArcoUscenteInverso = idArcoUscenteInverso;
        this.idComposizione = idComposizione;
        this.idBinario1 = idBinario1;
        this.idBinario2 = idBinario2;
    }

    public int getIdLocalita() {
        return idLocalita;
    }

    public TipoPassaggio getTipoPassaggio() {
        return tipoPassaggio;
    }

    public Integer getIdArcoUscente() {
        return idArcoUscente;
    }

    public Integer getIdArcoUscenteInverso() {
        return idArcoUscenteInverso;
    }

    public Integer getIdComposizione() {
        return idComposizione;
    }

    public Integer getIdBinario1() {
        return idBinario1;
    }

    public Integer getIdBinario2() {
        return idBinario2;
    }

    /**
     * Seed 3 and multiplier 29 over all seven fields, with null Integers adding 0: idLocalita 10
     * gives 29*3+10 = 97, and if the other six fields are null the result is 97 times 29 to the
     * sixth power, wrapped to int.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + this.idLocalita;
        hash = 29 * hash + Objects.hashCode(this.idArcoUscente);
        hash = 29 * hash + Objects.hashCode(this.idArcoUscenteInverso);
        hash = 29 * hash + Objects.hashCode(this.tipoPassaggio);
        hash = 29 * hash + Objects.hashCode(this.idComposizione);
        hash = 29 * hash + Objects.hashCode(this.idBinario1);
        hash = 29 * hash + Objects.hashCode(this.idBinario2);
        return hash;
    }

    /**
     * Requires the exact same class and all seven fields to match; Integer fields go through
     * Objects.equals, so two nulls match, while tipoPassaggio is compared by reference.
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
        final AutoTTDatiFamigliaPercorsoLocalita other = (AutoTTDatiFamigliaPercorsoLocalita) obj;
        if (this.idLocalita != other.idLocalita) {
            return false;
        }
        if (!Objects.equals(this.idArcoUscente, other.idArcoUscente)) {
            return false;
        }
        if (!Objects.equals(this.idArcoUscenteInverso, other.idArcoUscenteInverso)) {
            return false;
        }
        if (this.tipoPassaggio != other.tipoPassaggio) {
            return false;
        }
        if (!Objects.equals(this.idComposizione, other.idComposizione)) {
            return false;
        }
        if (!Objects.equals(this.idBinario1, other.idBinario1)) {
            return false;
        }
        if (!Objects.equals(this.idBinario2, other.idBinario2)) {
            return false;
        }
        return true;
    }

}
