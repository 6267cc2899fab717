/*
 * Mutable value holding a train, a passage number, a day and a passenger-connection flag; equality
 * and hashing use train, passage and day. It converts to TrenoPassaggio, dropping day and flag, or
 * to TrenoPassaggioCorrispondenza, keeping the flag and choosing the arrival or departure state.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.Objects;

public class TrenoPassaggioGiorno
{
    public IDTreno idTreno;
    public int passaggio;
    public int giornata;
    public boolean corrispondenzaPasseggeri;
    
    public TrenoPassaggioGiorno(IDTreno idTreno,int passaggio,int giornata,boolean corrispondenzaPasseggeri)
    {
        this.idTreno=idTreno;
        this.passaggio=passaggio;
        this.giornata=giornata;
        this.corrispondenzaPasseggeri=corrispondenzaPasseggeri;
    }
    
    @Override
    public String toString()
    {
        // Prints id, passage and day separated by spaces; the flag is not shown.
        return idTreno.toString()+" "+passaggio+" "+giornata;
    }
    
    public TrenoPassaggio toTrenoPassaggio()
    {
        return new TrenoPassaggio(idTreno, passaggio);
    }
    
    public TrenoPassaggioCorrispondenza toTrenoPassaggioCorrispondenza(boolean inArrivo)
    {
        // inArrivo true gives IN_ARRIVO and false gives IN_PARTENZA.
        return new TrenoPassaggioCorrispondenza(idTreno,passaggio,inArrivo?TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO:TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA,corrispondenzaPasseggeri);
    }

    /**
     * Equality and hashCode check train, passage and day; corrispondenzaPasseggeri is left out.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        
        if (obj == null) return false;
        
        // Exact class check, so an instance of a subclass never equals a TrenoPassaggioGiorno.
        if (getClass() != obj.getClass()) return false;
        
        final TrenoPassaggioGiorno other = (TrenoPassaggioGiorno) obj;
        if (this.passaggio != other.passaggio) return false;
        
        if (this.giornata != other.giornata) return false;
        
        if (!Objects.equals(this.idTreno, other.idTreno)) return false;
        
        return true;
    }
    
    // compares train and passage only, ignoring the day
    public boolean equals(TrenoPassaggio obj)
    {
        // This is an overload, not an override. Collections and Objects.equals call
        // equals(Object), which returns false for a TrenoPassaggio; this version runs only when
        // the argument's static type is TrenoPassaggio.
        if (obj == null) return false;
        
        if (this.passaggio != obj.getPassaggio()) return false;
        
        if (!Objects.equals(this.idTreno, obj.getIDTreno())) return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes the same three fields as equals(Object), so equal objects hash alike. The fields
        // are public and mutable, so changing one while the object is a hash key makes it
        // unfindable.
        int hash = 7;
        hash = 83 * hash + Objects.hashCode(this.idTreno);
        hash = 83 * hash + this.passaggio;
        hash = 83 * hash + this.giornata;
        return hash;
    }
}
