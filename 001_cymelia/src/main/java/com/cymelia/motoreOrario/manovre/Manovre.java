package com.cymelia.motoreOrario.manovre;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiManovra;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.util.List;
import java.util.Set;

public interface Manovre {
	
	boolean isConnectionBilanciata(DatiTrenoCorrispondente dtc) throws ConflittoCorrispondenzeException;
	
	/**
	 * The int and IDTreno overloads of getGiroTreni look up by different keys: one connection id,
	 * or the connections of a train.
	 */
	DatiTrenoCorrispondente getGiroTreni(int idCorrispondenza);
	
	Set<DatiTrenoCorrispondente> getGiroTreniLoc(int idLocalita);
	
	List<DatiTrenoCorrispondente> getGiroTreni(IDTreno idTreno);
	
	/**
	 * Narrows the train lookup to a single connection chosen by meta.
	 */
	DatiTrenoCorrispondente getGiroTreni(IDTreno idTreno,int meta);
	
	int contaCorrispondenze();
	
	void eliminaGiroTreni(int idCorrispondenza) throws PermessiException;
	
	/**
	 * Elimina l'accoppiamento al treno specificato.
	 * Se la corrispondenza resta vuota viene eliminata.
	 * Se si elimina una connessione semplice, la connessione
	 * in cui sono presenti i treni che f_[calendarioNuovoAccoppiamento,inizioNuovoAccoppiamento,fineNuovoAccoppiamento]=true
	 * viene privata di questi dati, ereditando (sostituendoli) da quelli presenti sul gruppo di connessioni.
	 * Se si elimina una connessione gruppo, verrà eliminata la connessione i cui predecessori sono esattamente quelli indicati
	 * dal successore, altrimenti non cambia nulla.
	 * 
	 * ATTENZIONE: per un gruppo di connessioni non cercare di eliminare l'ultima connessione da un connection
	 * 
	 * @param idCorrispondenza
	 * @param treno
	 * @throws PermessiException 
	 */
	void eliminaGiroTreni(int idCorrispondenza,IDTreno treno) throws PermessiException;
	
	/**
	 * Creates a new connection object; setGiroTreni is the step that stores it.
	 */
	DatiTrenoCorrispondente creaGiroTreni();
	
	/**
	 * setta il giro treni
	 * @param dtc
	 * @throws PermessiException 
	 * @throws ConflittoCorrispondenzeException 
	 */
	void setGiroTreni(DatiTrenoCorrispondente dtc) throws PermessiException, ConflittoCorrispondenzeException;
	
	/**
	 * setta il giro treni
	 * @param dtc
	 * @param conferma Indica se per i conflitti di rosters si deve mostrare un dialogo di conferma. Se non impostato a true, non controlla e asdsocia ugualmente.
	 * Se impostato a false sarà necessario riuscire a risolvere deisolari infrastrutturali tra i giri.
	 * @throws PermessiException 
	 * @throws ConflittoCorrispondenzeException 
	 */
	void setGiroTreni(DatiTrenoCorrispondente dtc, boolean conferma) throws PermessiException, ConflittoCorrispondenzeException;
	
	/**
	 * Restituisce il set di dati relativi alle manovre alla località id
	 * @param id
	 */
	Set<DatiManovra> getManovre(int id);
	
	/**
	 * setta la manovra
	 * @param datiManovra
	 * @throws PermessiException 
	 */
	void setManovra(DatiManovra datiManovra) throws PermessiException;
	
	/**
	 * crea una manovra.
	 * Se le due connessioni treno si riferiscono ad un gruppo (string="000000"), allora la manovra
	 * verrà cancellata ed eventualmente riscritta su un gruppo appartenente al giugno connessioni.
	 * Questo significa che le connessioni successore e predecessore saranno quelle con
	 * predecessori successori presenti esattamente nel DatiTrenoCorrispondente
	 * 
	 * @param datiManovra
	 * @param treni
	 * @param oper
	 * @throws PermessiException 
	 */
	void creaManovra(DatiManovra datiManovra,TrenoPassaggioCorrispondenza treni,int oper,boolean conferma) throws PermessiException;
	
	/**
	 * With eliminaManovreLegate true, manoeuvres linked to this one are removed together with it.
	 */
	void eliminaManovra(int idManovra,boolean eliminaManovreLegate) throws PermessiException;

	/**
	 * Throws ConflittoCorrispondenzeException when the connections of the train conflict.
	 */
	void controllaGiriTreno(IDTreno treno) throws ConflittoCorrispondenzeException;
}
