/*
 * Models one train's column of a timetable: an ordered list of locations carrying full data, and a
 * separate list of locations shown only as arrival or departure entries without data. Entries are
 * appended in call order, so the first and last data entries give where the column starts and
 * ends. Lookups walk the lists linearly and return the first match. The getters hand out the
 * internal lists themselves, so changes made by callers alter the column.
 */
package com.cymelia.workingTimeTable.gbtt;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.workingTimeTable.LocalitaTipo;

import java.util.LinkedList;
import java.util.List;

public class ColonnaGBTT {

    private IDTreno idTreno;
    
    //lista delle localita' con i dati completi (es. Arr 12:30)
    private List<LocalitaTipo> listLocalitaDati;
    
    //lista delle localita' senza i dati (es. Arr. )
    private List<ConnessioneGBTT> listLocalitaConnessioni;

    
    
    public ColonnaGBTT(IDTreno idTreno) {
        this.idTreno = idTreno;
        
        this.listLocalitaDati = new LinkedList<LocalitaTipo>();
        this.listLocalitaConnessioni = new LinkedList<ConnessioneGBTT>();
    }
    
    /**
     * Starts the column with one data location already present, so it is both the first and the
     * last location until more are added.
     */
    public ColonnaGBTT(IDTreno idTreno, LocalitaTipo ld) {
        this.idTreno = idTreno;
        
        this.listLocalitaDati = new LinkedList<LocalitaTipo>();
        this.listLocalitaConnessioni = new LinkedList<ConnessioneGBTT>();
        
        this.listLocalitaDati.add(ld);
    }
    

    public IDTreno getIdTreno() {
        return idTreno;
    }

 
    public List<LocalitaTipo> getListLocalitaDati() {
        return listLocalitaDati;
    }
    
    
    /**
     * Returns null instead of throwing when no data location has been added yet; getUltimaLocalita
     * does the same.
     */
    public LocalitaTipo getPrimaLocalita() {
        if (listLocalitaDati.isEmpty())
            return null;
        
        return listLocalitaDati.get(0);
    }
    
    public LocalitaTipo getUltimaLocalita() {
        if (listLocalitaDati.isEmpty())
            return null;
        
        return listLocalitaDati.get(listLocalitaDati.size() - 1);
    }

    


    
    public List<ConnessioneGBTT> getListConnessioni() {
        return listLocalitaConnessioni;
    }

    public void addConnessione(ConnessioneGBTT conn) {
         this.listLocalitaConnessioni.add(conn);
    }
    
    public boolean contieneConnessione(int idLocalita, boolean partenza) {
        for (ConnessioneGBTT conn : listLocalitaConnessioni) {
            if (conn.getIdLocalita() == idLocalita && conn.isPartenza() == partenza)
                return true;
        }
        
        return false;
    }
    
    

     public void addLocalitaDato(LocalitaTipo ld) {
        listLocalitaDati.add(ld);
    }


     /**
      * Returns the passage value of the first data entry with this location id, or null when none
      * matches; a later duplicate entry is never reached.
      */
     public Integer getPassaggioLocalita(int idLocalita) {
         for (LocalitaTipo lt : listLocalitaDati) {
             if (lt.getIdLocalita() == idLocalita)
                 return lt.getPassaggio();
         }

         return null;
     }

     public boolean contieneLocalita(int idLocalita) {
         for (LocalitaTipo lt : listLocalitaDati) {
             if (lt.getIdLocalita() == idLocalita)
                 return true;
         }

         return false;
     }
}
