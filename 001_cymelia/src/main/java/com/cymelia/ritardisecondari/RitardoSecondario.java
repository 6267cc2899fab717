/*
 * Holds one secondary delay of a train passage: the amount, where it starts, the secondary train
 * and day it refers to, its cause and whether it concerns arrival. Equality and hashing rely only
 * on cause, secondary train and amount, which is what lets RitardiSecondariPassaggio discard
 * repeated entries. Ordering is by position, then by amount.
 */
package com.cymelia.ritardisecondari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

/**
 * Classe che tiene i dati relativi al ritardo secondario di un treno, in termini
 * di treno che lo causa, ed altri riferimenti.
 * 
 */
public class RitardoSecondario implements Comparable<RitardoSecondario> {

    /**
     * Package-private fields, read directly by RitardiSecondariPassaggio.
     */
    IDTreno idTreno;
    int passaggio;
    Integer ritardoSecondario;
    int posizioneRitardo;
    IDTreno idTrenoSecondario;
    int giornataTrenoSecondario;
    TipoCausaRitardo causaRitardo;
    boolean isRitardoArrivo;

    public RitardoSecondario(IDTreno idTreno, int passaggio, Integer ritardoSecondario, 
            int posizioneRitardo, IDTreno idTrenoSecondario, 
            int giornataTrenoSecondario, TipoCausaRitardo causaRitardo,
            boolean isRitardoArrivo) {

        this.idTreno = idTreno;
        this.passaggio = passaggio;
        this.ritardoSecondario = ritardoSecondario;
        this.posizioneRitardo = posizioneRitardo;
        this.idTrenoSecondario = idTrenoSecondario;
        this.giornataTrenoSecondario = giornataTrenoSecondario;
        this.causaRitardo = causaRitardo;
        this.isRitardoArrivo = isRitardoArrivo;
    }

    public IDTreno getIdTreno() {
        return idTreno;
    }

    public int getPassaggio() {
        return passaggio;
    }

    public Integer getRitardoSecondario() {
        return ritardoSecondario;
    }

    public int getPosizioneRitardo() {
        return posizioneRitardo;
    }

    public IDTreno getIDTrenoSecondario() {
        return idTrenoSecondario;
    }
    
    public TipoCausaRitardo getCausaRitardo() {
        return causaRitardo;
    }

    public int getGiornataPartenzaTrenoCausaRitardo() {
        return giornataTrenoSecondario;
    }

    public boolean isRitardoArrivo() {
        return isRitardoArrivo;
    }
    

    /**
     * Train, passage, position, day and arrival flag are ignored, so two delays at different
     * positions can be equal. The fields of other are dereferenced, so its cause, secondary train
     * and amount must be non-null.
     */
    @Override
    public boolean equals(Object other) {
        
        if (other == null) {
            return false;
        }
        if (!(other instanceof RitardoSecondario)) {
            return false;
        }
        RitardoSecondario otherRs = (RitardoSecondario) other;
        if (otherRs.causaRitardo.equals(causaRitardo)
                && otherRs.idTrenoSecondario.equals(idTrenoSecondario)
                && otherRs.ritardoSecondario.equals(ritardoSecondario)) {
            return true;
        }
        return false;
    }
    
    /**
     * Built from the same three fields as equals, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        
        int hash = 5;
        hash = 97 * hash + Objects.hashCode(this.ritardoSecondario);
        hash = 97 * hash + Objects.hashCode(this.idTrenoSecondario);
        hash = 97 * hash + Objects.hashCode(this.causaRitardo);
        return hash;
    }

    /**
     * Orders by position, then by amount with null taken as 0; e.g. positions 100 and 250 give
     * -150, and at equal positions amounts 30 and null give 30.
     */
    @Override
    public int compareTo(RitardoSecondario o) {
        if(posizioneRitardo != o.posizioneRitardo)
            return posizioneRitardo - o.posizioneRitardo;
        else
            return (ritardoSecondario == null ? 0 : ritardoSecondario) - 
                    (o.ritardoSecondario == null ? 0 : o.ritardoSecondario);
    }

    @Override
    public String toString() {
        return "RitardoSecondario{" + "idTreno=" + idTreno + ", passaggio=" + passaggio + 
               ", ritardoSecondario=" + ritardoSecondario + ", posizioneRitardo=" + posizioneRitardo + 
               ", idTrenoSecondario=" + idTrenoSecondario + ", giornataTrenoSecondario=" + giornataTrenoSecondario + 
               ", causaRitardo=" + causaRitardo + ", isRitardoArrivo=" + isRitardoArrivo + '}';
    }
}
