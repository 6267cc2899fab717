/*
 * Code type with id, description, mandatory flag and register, comparable with others.
 */
package com.cymelia.strutture;

public interface IDatiTipoCodice extends Comparable<IDatiTipoCodice> {
	
    public String getDescrizione();
    public int getID();
    public boolean isObbligatorio();
    public String getRegister();
}
