/*
 * Describes a train passage taking part in a connection: the wrapped TrenoPassaggio, whether it is
 * on the arriving side, the departing side or both, whether passengers use it, and a day offset.
 * Equality and hashing cover only the passage and the Stato. Two instances that differ only in the
 * public passenger flag or offset are therefore equal, and changing those fields does not move an
 * instance within a hash set.
 */
package com.cymelia.strutture;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.Objects;

/**
 * Classe di utilita' per identificare il passaggio di un treno su una stazione
 * Aggiunte caratteristiche della corrispondenza ( se e' in arrivo, partenza, 
 * se si considerano i passeggeri e riporto di giornata )
 * 
 */
public class TrenoPassaggioCorrispondenza {
    private final TrenoPassaggio trenoPassaggio;
    /**
     * Holds a Stato; ENTRAMBI answers true to both isInArrivo and isInPartenza.
     */
    private final Stato inArrivo;
    //Per indicare se la corrispondenza viene usata dai passaggeri
    public boolean corrispondenzaPasseggeri;
    //Per considerare il riporto di giornata nella valutazione
    public int offsetGiornata;

    public enum Stato {IN_ARRIVO, IN_PARTENZA, ENTRAMBI;
        public boolean isInArrivo() {
            return this.equals(IN_ARRIVO) || this.equals(ENTRAMBI);
        }
        public boolean isInPartenza() {
            return this.equals(IN_PARTENZA) || this.equals(ENTRAMBI);
        }
    };
    


    /**
     * This constructor leaves offsetGiornata at its default of zero.
     */
    public TrenoPassaggioCorrispondenza(IDTreno idTreno, int passaggio, 
            Stato inArrivo, boolean corrispondenzaPasseggeri) {
        this.trenoPassaggio = new TrenoPassaggio(idTreno, passaggio);        
        this.inArrivo = inArrivo;
        this.corrispondenzaPasseggeri = corrispondenzaPasseggeri;
    }
    
    public TrenoPassaggioCorrispondenza(IDTreno idTreno, int passaggio, 
            Stato inArrivo, boolean corrispondenzaPasseggeri, int offsetGiornata) {
        this.trenoPassaggio = new TrenoPassaggio(idTreno, passaggio);        
        this.inArrivo = inArrivo;
        this.corrispondenzaPasseggeri = corrispondenzaPasseggeri;
        this.offsetGiornata = offsetGiornata;
    }

    /**
     * Costruttore per copia
     */
    public TrenoPassaggioCorrispondenza(TrenoPassaggioCorrispondenza tp) {
        // The wrapped passage is copied as a new TrenoPassaggio, but the IDTreno inside it is
        // still shared.
        this.trenoPassaggio = new TrenoPassaggio(tp.trenoPassaggio);
        this.inArrivo = tp.inArrivo;
        this.corrispondenzaPasseggeri = tp.corrispondenzaPasseggeri;
        this.offsetGiornata = tp.offsetGiornata;        
    }
    
    public TrenoPassaggio getTrenoPassaggio() {
        return trenoPassaggio;
    }

    public Stato getInArrivo() {
        return inArrivo;
    }
    
    public IDTreno getIDTreno() {
        return trenoPassaggio.getIDTreno();
    }

    public int getPassaggio() {
        return trenoPassaggio.getPassaggio();
    }

    @Override
    public String toString() {
        return trenoPassaggio.toString();
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.trenoPassaggio);
        // corrispondenzaPasseggeri and offsetGiornata are left out, matching equals.
        hash = 79 * hash + Objects.hashCode(this.inArrivo);     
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TrenoPassaggioCorrispondenza other = (TrenoPassaggioCorrispondenza) obj;
        if (this.inArrivo != other.inArrivo) {
            return false;
        }
        if (!Objects.equals(this.trenoPassaggio, other.trenoPassaggio)) {
            return false;
        }
        return true;
    }
    
    /**
     * Matches on train and passage only, ignoring Stato, so the arrival and the departure record
     * of the same passage both match.
     */
    public boolean equals(IDTreno idTreno, int passaggio) {
        if (!Objects.equals(this.getIDTreno(), idTreno)) {
            return false;
        }
        if(this.getPassaggio() != passaggio) {
            return false;
        }
        return true;
    }

    
}
