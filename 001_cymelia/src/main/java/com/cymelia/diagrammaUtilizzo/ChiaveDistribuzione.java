/*
 * Key for a distribution cell made of passage type, classifica and interval index, with an
 * optional DatiPercorso attached. equals, hashCode and compareTo use only the three key values, so
 * keys differing only in DatiPercorso are equal and collapse into one entry in a hash map or
 * sorted set.
 */
package com.cymelia.diagrammaUtilizzo;

import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.TipoPassaggio;

import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

class ChiaveDistribuzione implements Comparable<ChiaveDistribuzione>
{
    private final TipoPassaggio tipoPassaggio;
    private final int indiceIntervallo;
    private final int classifica;
    /**
     * Not final and only set by the second constructor; with the first it stays null.
     */
    private DatiPercorso datiPercorso;

    public ChiaveDistribuzione(TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo)
    {
        this.tipoPassaggio = tipoPassaggio;
        this.indiceIntervallo = indiceIntervallo;
        this.classifica = classifica;
    }

    public ChiaveDistribuzione(DatiPercorso datiPercorso, TipoPassaggio tipoPassaggio, int classifica, int indiceIntervallo)
    {
        this.datiPercorso = datiPercorso;
        this.tipoPassaggio = tipoPassaggio;
        this.indiceIntervallo = indiceIntervallo;
        this.classifica = classifica;
    }

    public TipoPassaggio getTipoPassaggio()
    {
        return tipoPassaggio;
    }

    public int getIndiceIntervallo()
    {
        return indiceIntervallo;
    }

    public int getClassifica()
    {
        return classifica;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        // Combines the same three fields that equals compares, so equal keys always get equal
        // hashes.
        hash = 67 * hash + Objects.hashCode(this.tipoPassaggio);
        hash = 67 * hash + this.indiceIntervallo;
        hash = 67 * hash + this.classifica;
        return hash;
    }

    public DatiPercorso getDatiPercorso() {
        return datiPercorso;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final ChiaveDistribuzione other = (ChiaveDistribuzione) obj;
        if(this.indiceIntervallo != other.indiceIntervallo)
        {
            return false;
        }
        if(this.classifica != other.classifica)
        {
            return false;
        }
        // Passage types are compared by reference, not with equals.
        if(this.tipoPassaggio != other.tipoPassaggio)
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(ChiaveDistribuzione o)
    {
        // Orders by interval index first, then classifica, then passage type; for example interval
        // 2 with classifica 9 sorts before interval 3 with classifica 1.
        return new CompareToBuilder()
                .append(this.indiceIntervallo, o.indiceIntervallo)
                .append(this.classifica, o.classifica)
                .append(this.tipoPassaggio, o.tipoPassaggio)
                .toComparison();
    }

}
