/*
 * Manages per-user edit locks on localities, single trains and train families, all kept in the
 * shared InterfacciaOrarioImpl. Locality owners live in its station map, and train and family
 * owners in each object's utenteBlocco field. A null owner means unlocked. The has methods allow
 * access when a lock is free or held by the current author, ignoring case. Set claims only a free
 * lock, remove clears the author's lock or, with forza, anyone's, and each change marks the ID as
 * modified and calls orarioModificato.
 */
package com.cymelia.motoreOrario.permessi;

import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;

import java.util.Collections;

public class PermessiImpl implements Permessi {
	/**
	 * Shared timetable state: every map, modified-set, action manager and text bundle used below
	 * is reached through it.
	 */
	private InterfacciaOrarioImpl io;
	
	public PermessiImpl(InterfacciaOrarioImpl interfacciaOrario) {
		this.io = interfacciaOrario;
	}

	@Override
	public String getPermessoLocalita(int idLocalita) {
		return io.mapPermessiStazione.get(idLocalita);
	}

	@Override
	public boolean hasPermessoLocalita(int idLocalita) {
		String utente = io.mapPermessiStazione.get(idLocalita);
		// An absent key and a key mapped to null both mean the locality is free, so anyone may
		// edit it.
		if (utente==null) return true;
		return io.getAutore().equalsIgnoreCase(utente);
	}

	@Override
	public void setPermessoLocalita(int idLocalita) {
		String utente = io.mapPermessiStazione.get(idLocalita);
		if (utente==null) {
			// Claims the lock for the current author; if anyone, the author included, already
			// holds it, nothing changes and no notification is sent.
			io.mapPermessiStazione.put(idLocalita, io.getAutore());
			io.permessiStazioneModificati.add(idLocalita);
			io.orarioModificato(null, null, null, null, null, null);
		}
	}

	@Override
	public void removePermessoLocalita(int idLocalita, boolean forza) {
		String utente = io.mapPermessiStazione.get(idLocalita);
		if (utente==null) return;
		//se il blocco non e' mio e non voglio forzare...
		if (!utente.equals(io.getAutore()) && !forza) return;
		
		// Stores null instead of removing the key; the get, has and set methods treat that the
		// same as no entry.
		io.mapPermessiStazione.put(idLocalita, null);
		io.permessiStazioneModificati.add(idLocalita);
		io.orarioModificato(null, null, null, null, null, null);
	}

	@Override
	public String getPermessoTreno(IDTreno idTreno) {
		// Only single trains carry their own lock; for a null or family ID this returns null, not
		// the family's owner.
		if (idTreno!=null && idTreno.isTrenoSingolo()) return ((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco;
		return null;
	}

	@Override
	public boolean hasPermessoTreno(IDTreno idTreno) {
		if (idTreno.isTrenoSingolo()) {
			String utente = ((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco;
			if (utente==null) return true;
			return io.getAutore().equalsIgnoreCase(utente);
		} else {
			// A family train has no lock field of its own, so its permission is that of its
			// family.
			return hasPermessoFamiglia(idTreno.getIDFamiglia());
		}
	}

	@Override
	public void setPermessoTreno(IDTreno idTreno) {
		// Casts to DatiTrenoSingolo, so the ID must belong to a single train present in mapTreni.
		String utente = ((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco;
		if (utente==null) {
			((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco = io.getAutore();
			io.treniModificati.add(idTreno);
			// Only the fourth argument, the changed train, is filled; the family methods use the
			// fifth and locality changes pass all nulls.
			io.orarioModificato(null, null,null,Collections.singleton(idTreno), null, null);
		}
	}

	@Override
	public void removePermessoTreno(IDTreno idTreno, boolean forza) {
		String utente = ((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco;
		if (utente==null) return;
		//se il blocco non e' mio e non voglio forzare...
		if (!utente.equals(io.getAutore()) && !forza) return;
		
		((DatiTrenoSingolo) io.mapTreni.get(idTreno)).utenteBlocco = null;
		io.treniModificati.add(idTreno);
		io.orarioModificato(null, null,null,Collections.singleton(idTreno), null, null);
	}

	@Override
	public String getPermessoFamiglia(int idFamiglia) {
		// The family must exist in mapFamiglie; its lock is stored on the family object itself.
		return io.mapFamiglie.get(idFamiglia).utenteBlocco;
	}

	@Override
	public boolean hasPermessoFamiglia(int idFamiglia) {
		String utente = io.mapFamiglie.get(idFamiglia).utenteBlocco;
		if (utente==null) return true;
		return io.getAutore().equalsIgnoreCase(utente);
	}

	@Override
	public void setPermessoFamiglia(int idFamiglia) {
		String utente = io.mapFamiglie.get(idFamiglia).utenteBlocco;
		if (utente==null) {
			io.mapFamiglie.get(idFamiglia).utenteBlocco = io.getAutore();
			io.famiglieModificate.add(idFamiglia);
			io.orarioModificato(null, null, null, null,Collections.singleton(idFamiglia), null);
		}
	}

	@Override
	public void removePermessoFamiglia(int idFamiglia, boolean forza) {
		String utente = io.mapFamiglie.get(idFamiglia).utenteBlocco;
		if (utente==null) return;
		//se il blocco non e' mio e non voglio forzare...
		if (!utente.equals(io.getAutore()) && !forza) return;
		
		io.mapFamiglie.get(idFamiglia).utenteBlocco = null;
		io.famiglieModificate.add(idFamiglia);
		io.orarioModificato(null, null, null, null,Collections.singleton(idFamiglia), null);
	}
	
	public void checkPermessoTreno(IDTreno idTreno) throws PermessiException {
		if (!hasPermessoTreno(idTreno)) {
			// Rolls back the open action group before throwing; the message is read from io.testi
			// under key Permessi.bloccato.
			io.azioniManager.rollbackGruppoAzioni();
			throw new PermessiException(io.testi.getString("Permessi.bloccato"));
		}
	}
	
	public void checkPermessoFamiglia(int idFamiglia) throws PermessiException {
		if (!hasPermessoFamiglia(idFamiglia)) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new PermessiException(io.testi.getString("Permessi.bloccato"));
		}
	}
	
	public void checkPermessoLocalita(int idLocalita) throws PermessiException {
		if (!hasPermessoLocalita(idLocalita)) {
			io.azioniManager.rollbackGruppoAzioni();
			throw new PermessiException(io.testi.getString("Permessi.bloccato"));
		}
	}
	
	public void checkPermessoTrenoLocalita(IDTreno idTreno) throws PermessiException {
		// Checks the train's lock first, or the family's for a family train. For a single train
		// each locality on its route must then be free or the author's. For example, a three-stop
		// route whose middle stop another user holds fails at that stop.
		checkPermessoTreno(idTreno);
		if (idTreno.isTrenoSingolo()) {
			for (DatiPercorsoLocalita dpl: io.treni.getPercorsoTrenoSingolo(idTreno)) {
				if (!hasPermessoLocalita(dpl.idLocalita)) {
					io.azioniManager.rollbackGruppoAzioni();
					throw new PermessiException(io.testi.getString("Permessi.bloccato"));
				}
			}
		} else {
			// For a family train only the family lock is checked here; its route localities are
			// covered by checkPermessoFamigliaLocalita.
			checkPermessoFamiglia(idTreno.getIDFamiglia());
		}
	}
	
	public void checkPermessoFamigliaLocalita(int idFamiglia) throws PermessiException {
		checkPermessoFamiglia(idFamiglia);
		// Each locality on the family route must be free or the author's; the first one denied
		// rolls back and throws.
		for (DatiFamigliaPercorsoLocalita dfpl: io.famiglie.getPercorsoFamiglia(idFamiglia)) {
			if (!hasPermessoLocalita(dfpl.idLocalita)) {
				io.azioniManager.rollbackGruppoAzioni();
				throw new PermessiException(io.testi.getString("Permessi.bloccato"));
			}
		}
	}

}
