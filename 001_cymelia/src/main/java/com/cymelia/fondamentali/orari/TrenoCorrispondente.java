package com.cymelia.fondamentali.orari;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

/**
 * Classe che salva l'indicazione di un treno corrispondente, mantenendo
 * l'indicazione del tempo di inversione (sosta tecnica necessaria
 * all'inversione o al passaggio tra treno semplice e composizione): se quel
 * tempo non e' indicato viene usato un valore comune.
 */
public class TrenoCorrispondente {

    IDTreno idTreno;
    /**
     * Null means no time was given, so getTempoInversione returns the caller's common value.
     */
    Integer tempoInversione;

    /* COSTRUTTORI */
    protected TrenoCorrispondente() {
        this.idTreno = null;
        this.tempoInversione = null;
    }

    protected TrenoCorrispondente(IDTreno idTreno, Integer tempoInversione) {
        this.idTreno = idTreno;
        this.tempoInversione = tempoInversione;
    }

    /**
     * Restituisce l'ID del treno di questo treno corrispondente.
     */
    public IDTreno getIDTreno() {
        return idTreno;
    }

    /**
     * Serve a restituire il tempo di inversione se salvato nell'orario, oppure
     * un valore comune definito altrove.
     */
    public int getTempoInversione(int valoreComune) {
        // A stored 3 with common value 5 gives 3. Null with common value 5 gives 5.
        if (tempoInversione != null)
            return tempoInversione;
        else
            return valoreComune;
    }

    @Override
    public int hashCode() {
        // Only idTreno counts for hash and equality. Two entries for the same train with different
        // times are equal, so a set keeps just one.
        int hash = 7;
        hash = 43 * hash + Objects.hashCode(this.idTreno);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // With getClass, a subclass instance never equals a plain one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TrenoCorrispondente other = (TrenoCorrispondente) obj;
        if (!Objects.equals(this.idTreno, other.idTreno)) {
            return false;
        }
        return true;
    }

}
