/*
 * Holds one occupation of a track: an optional track id, the arrival and departure descriptors,
 * and the level and conflict fields written by CercaConflitti. The natural order puts occupations
 * with no track first, then groups by track id, then sorts within a track by the earliest time in
 * either descriptor list.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.strutture.TipoPassaggio;

import java.util.LinkedList;

public class DatiOccupazioneBinario implements Comparable<DatiOccupazioneBinario> {
    /**
     * A null value means the occupation has no track; CercaConflitti gives it no interval and no
     * level.
     */
    protected Integer                        idBinarioPiazzamento;  //può essere nullo
    protected TipoPassaggio                  tipoPassaggio;
    /**
     * 0 is the base of the stack, positive and negative values are the two sides of it, and values
     * below -10000 exist only while CercaConflitti is running.
     */
    protected int                            livello=0;
    protected boolean                        conflitto=false;
    protected boolean                        composizioneErrata=false;
    protected int                            idCorrispondenza;
    private boolean                          pezziCorrispondenzaMancanti=false;
    private boolean                          pezziCorrispondenzaFuoriOrdine=false;
    protected LinkedList<DescrittoreTreno>   descrittoreArrivo = new LinkedList<>();     //lista per gestire treni multipli
    protected LinkedList<DescrittoreTreno>   descrittorePartenza = new LinkedList<>();

    protected DatiOccupazioneBinario() {
    }

    /**
     * Holds when there is exactly one arrival and one departure with the same trenoPassaggio,
     * because DescrittoreTreno equality compares only that field.
     */
    public boolean isPassaggio() {
        return descrittoreArrivo.size()==1 && descrittorePartenza.size()==1 && descrittoreArrivo.get(0).equals(descrittorePartenza.get(0)); 
    }

    public boolean isPartenzaSingola() {
        return descrittorePartenza.size()==1 && descrittoreArrivo.isEmpty(); 
    }

    public boolean isArrivoSingolo() {
        return descrittoreArrivo.size()==1 && descrittorePartenza.isEmpty(); 
    }
    
    public boolean isPezziCorrispondenzaMancanti() {
        return pezziCorrispondenzaMancanti;
    }

    public void setElementiCorrispondenzaMancanti(boolean pezziCorrispondenzaMancanti) {
        this.pezziCorrispondenzaMancanti = pezziCorrispondenzaMancanti;
    }

    public boolean isPezziCorrispondenzaFuoriOrdine() {
        return pezziCorrispondenzaFuoriOrdine;
    }

    public void setElementiCorrispondenzaFuoriOrdine(boolean pezziCorrispondenzaFuoriOrdine) {
        this.pezziCorrispondenzaFuoriOrdine = pezziCorrispondenzaFuoriOrdine;
    }
    
    @Override
    public int compareTo(DatiOccupazioneBinario o) {
        // Occupations without a track sort before all others; two without a track compare as
        // equal.
        if (o.idBinarioPiazzamento==null) return idBinarioPiazzamento==null ? 0 : 1;
        if (idBinarioPiazzamento==null) return -1;
        int i=idBinarioPiazzamento.compareTo(o.idBinarioPiazzamento);
        if (i==0) {
            // Example: an arrival at 600 and a departure at 590 give 590. An occupation with no
            // descriptors keeps MAX_VALUE, so it sorts last on its track.
            Integer oraMinima1=Integer.MAX_VALUE;
            for (DescrittoreTreno dt : descrittoreArrivo) {
                oraMinima1=Math.min(dt.ora, oraMinima1);
            }
            for (DescrittoreTreno dt : descrittorePartenza) {
                oraMinima1=Math.min(dt.ora, oraMinima1);
            }
            Integer oraMinima2=Integer.MAX_VALUE;
            for (DescrittoreTreno dt : o.descrittoreArrivo) {
                oraMinima2=Math.min(dt.ora, oraMinima2);
            }
            for (DescrittoreTreno dt : o.descrittorePartenza) {
                oraMinima2=Math.min(dt.ora, oraMinima2);
            }
            return oraMinima1.compareTo(oraMinima2);
        } else {
            return i;
        }

    }
}
