/*
 * Mutable pair of a location id and a departure flag, stored in a timetable column's list of
 * locations shown without data.
 */
package com.cymelia.workingTimeTable.gbtt;

public class ConnessioneGBTT {

    private int idLocalita;
    private boolean partenza;
    
    public ConnessioneGBTT(int idLocalita, boolean partenza) {
        this.idLocalita = idLocalita;
        this.partenza = partenza;
    }

    
    public int getIdLocalita() {
        return idLocalita;
    }

    public boolean isPartenza() {
        return partenza;
    }

    public void setIdLocalita(int idLocalita) {
        this.idLocalita = idLocalita;
    }

    public void setPartenza(boolean partenza) {
        this.partenza = partenza;
    }
    
    
    
}
