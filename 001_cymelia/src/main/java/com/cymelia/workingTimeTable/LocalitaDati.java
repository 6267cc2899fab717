/*
 * Holds a locality id with an optional passaggio value and a list of archi ids. Equality and
 * hashing use idLocalita alone, so two instances with the same id match whatever their passaggio
 * or list.
 */
package com.cymelia.workingTimeTable;

import java.util.LinkedList;
import java.util.List;

public class LocalitaDati {
    private int idLocalita;
    private Integer passaggio;
    private List<Integer> listArchi;

    public LocalitaDati(int idLocalita, Integer passaggio, List<Integer> listArchi){
        this.idLocalita = idLocalita;
        this.passaggio = passaggio;
        this.listArchi = listArchi;
    }

    public int getIdLocalita() {
        return idLocalita;
    }
    public Integer getPassaggio() {
        return passaggio;
    }
    public void setIdLocalita(int idLocalita) {
        this.idLocalita = idLocalita;
    }
    /**
     * Takes a primitive int, so passaggio cannot be reset to null through this setter.
     */
    public void setPassaggio(int passaggio) {
        this.passaggio = passaggio;
    }
    public List<Integer> getListArchi() {
        return listArchi;
    }
    public void setListArchi(List<Integer> listArchi) {
        this.listArchi = listArchi;
    }
    
    /**
     * Creates a LinkedList only when the list is null; otherwise it appends to the list given at
     * construction, which the caller still shares.
     */
    void addArchi(List<Integer> archi) {
    	if (listArchi==null)listArchi=new LinkedList<>();
    	listArchi.addAll(archi);
    }
    
    @Override
    public int hashCode() {
        // Depends only on idLocalita, to match equals; for example, id 3 gives 31*5+3 = 158.
        int hash = 5;
        hash = 31 * hash + this.idLocalita;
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

        final LocalitaDati other = (LocalitaDati) obj;
        if (this.idLocalita!=other.idLocalita) {
        	return false;
        }

        return true;
    }
    
}
