package com.cymelia.schemaLinee.UIC406;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One family of routes travelled in one direction over a contiguous part of its route, from the
 * first to the last passage in the list.
 */
public class FamigliaDirezione {
    
    private final int idFamiglia;
    private final List<DatiFamigliaPercorsoLocalita> partePercorso;
    private final boolean direzioneNormale;

    public FamigliaDirezione(final int idFamiglia, final List<DatiFamigliaPercorsoLocalita> partePercorso,
            final boolean direzioneNormale) {
        
        // At least two localities are needed, so that at least one arc lies between the first and
        // last passage.
        Preconditions.checkArgument(partePercorso.size() > 1);
        this.idFamiglia = idFamiglia;
        this.partePercorso = partePercorso;
        this.direzioneNormale = direzioneNormale;
    }
    
    public int getIDFamiglia() {
        return idFamiglia;
    }
    
    public int getDaPassaggio() {
        return partePercorso.get(0).passaggio;
    }
    
    public int getAPassaggio() {
        return partePercorso.get(partePercorso.size() - 1).passaggio;
    }
    
    public boolean isDirezioneNormale() {
        return direzioneNormale;
    }
    
    /**
     * Arcs are listed in travel order. In the normal direction the last locality's arc is skipped,
     * and in reverse the first one met is skipped and idArcoInverso is used, so the arc leaving
     * the part's end is never counted. Example: four localities give at most three arcs.
     */
    public List<Integer> getArchiAttraversati() {

        List<Integer> listaArchi = new ArrayList<>();

        if (direzioneNormale) {

            for (Iterator<DatiFamigliaPercorsoLocalita> idfpl = partePercorso.iterator(); idfpl.hasNext();) {
                DatiFamigliaPercorsoLocalita dfpl = idfpl.next();

                if (dfpl.datiFamigliaPercorsoArco != null && idfpl.hasNext()) {
                    listaArchi.add(dfpl.datiFamigliaPercorsoArco.idArco);
                }
            }
        } else {
            boolean primo = true;
            
            for (Iterator<DatiFamigliaPercorsoLocalita> idfpl = Lists.reverse(partePercorso).iterator(); idfpl.hasNext();) {
                DatiFamigliaPercorsoLocalita dfpl = idfpl.next();

                if (dfpl.datiFamigliaPercorsoArco != null && !primo) {
                    listaArchi.add(dfpl.datiFamigliaPercorsoArco.idArcoInverso);
                }
                
                primo = false;
            }
        }

        return listaArchi;
    }
    
    /**
     * Equality and hash use only the family id and the direction, not the route part, so two parts
     * of the same family and direction are the same map key.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + idFamiglia;
        hash = 37 * hash + (isDirezioneNormale() ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FamigliaDirezione other = (FamigliaDirezione) obj;
        if (this.idFamiglia != other.idFamiglia) {
            return false;
        }
        if (this.isDirezioneNormale() != other.isDirezioneNormale()) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return String.valueOf(idFamiglia) + " " + isDirezioneNormale();
    }
}
