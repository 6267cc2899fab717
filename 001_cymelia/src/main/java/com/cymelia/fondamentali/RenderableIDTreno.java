/*
 * Stores only the integer id of an IDTreno, so a train can be found again in an InterfacciaOrario
 * when needed. Equality and hashing use that id alone.
 */
package com.cymelia.fondamentali;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.io.Serializable;

public class RenderableIDTreno implements Serializable {
       private int id;
    
    public RenderableIDTreno(IDTreno idt) {
        this.id = idt.getIDTreno();
    }
    
    public int getID() {
        return id;
    }

    /**
     * Returns an empty string when no train in io has this id.
     */
    public String getNumeroTreno(InterfacciaOrario io) {
        IDTreno idt = getIDTreno(io);
        if(idt == null)
            return "";
        else
            return io.getTreni().getNumeroTreno(idt);
    }
    
    /**
     * Linear search over all train ids in io; returns null when none matches.
     */
    public IDTreno getIDTreno(InterfacciaOrario io) {
        for (IDTreno idt : io.getTreni().getListaIDTreni()) {
            if (idt.getIDTreno() == this.id) {
                return idt;
            }
        }
        return null;
    }

    public int hashCode() {
        int hash = 3;
        // For id 5: 97 * 3 + 5 = 296.
        hash = 97 * hash + this.id;
        return hash;
    }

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
        final RenderableIDTreno other = (RenderableIDTreno) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }
}
