package com.cymelia.motoreOrario.permessi;

import com.cymelia.motoreOrario.strutture.IDTreno;

/**
 * Locks are per user on trains, families and locations; an entry with no user means unlocked and
 * open to everyone.
 */
public interface Permessi {
	
	public String getPermessoTreno(IDTreno idTreno);
	public boolean hasPermessoTreno(IDTreno idTreno);
	/**Setta il permesso al treno. FATE ATTENZIONE! funziona solo se non c'e' blocco di nessun altro utente!!*/
	public void setPermessoTreno(IDTreno idTreno);
	/**
	 * With forza false only the lock owner can remove it; with forza true any user's lock is
	 * removed.
	 */
	public void removePermessoTreno(IDTreno idTreno,boolean forza);
	
	public String getPermessoFamiglia(int idFamiglia);
	public boolean hasPermessoFamiglia(int idFamiglia);
	/**Setta il permesso alla famiglia. FATE ATTENZIONE! funziona solo se non c'e' blocco di nessun altro utente!!*/
	public void setPermessoFamiglia(int idFamiglia);
	public void removePermessoFamiglia(int idFamiglia,boolean forza);

	public String getPermessoLocalita(int idLocalita);
	public boolean hasPermessoLocalita(int idLocalita);
	/**Setta il permesso alla stazione. FATE ATTENZIONE! funziona solo se non c'e' blocco di nessun altro utente!!*/
	public void setPermessoLocalita(int idLocalita);
	public void removePermessoLocalita(int idLocalita,boolean forza);

}
