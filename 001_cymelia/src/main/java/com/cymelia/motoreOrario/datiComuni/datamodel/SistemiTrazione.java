/*
 * Manages the traction systems in memory: one shared enforcer is set on each system, deleted IDs
 * are collected, and flags feed the save lists. Removal here scans no other data for uses.
 * getSistemaTrazioneDefault picks the system with the lowest ID.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiSistemaTrazione;
import com.cymelia.strutture.IDatiSistemaTrazione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SistemiTrazione implements ISistemiTrazione {

    private final HashSet<DatiSistemaTrazione> setSistemiTrazione = new HashSet<>();
    private final NomeUnivocoTipiCodiceEnforcer enforcer;
    private final ISegnalazioneModifiche segnalazioneModifiche;
    private final IGeneratoreIDs generatoreIDs;
    private final InterfacciaOrario interfacciaOrario;
    
    /**
     * IDs removed since the last save, kept because the objects themselves are gone from
     * setSistemiTrazione.
     */
    private final HashSet<Integer> sistemiTrazioneEliminati = new HashSet<>();

    public SistemiTrazione(HashSet<DatiSistemaTrazione> datiIniziali, 
            TipiCodice datiTipiCodice, 
            ISegnalazioneModifiche segnalazioneModifiche, 
            InterfacciaOrario interfacciaOrario,
            IGeneratoreIDs generatoreIDs) {
        if(datiIniziali == null || datiTipiCodice == null || segnalazioneModifiche == null || interfacciaOrario == null) 
            throw new IllegalArgumentException("Argomenti null!");
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
        for(DatiSistemaTrazione dst : datiIniziali) {
            dst.setEnforcer(enforcer);
            setSistemiTrazione.add(dst);
        }
        this.interfacciaOrario = interfacciaOrario;
        this.generatoreIDs = generatoreIDs;
    }

    @Override
    public IDatiSistemaTrazione nuovoSistemaTrazione(IDatiTipoCodice tipoCodice, String descrizione) {
        // A fresh ID is requested first; if creaNuovo returns null, nothing is added and no
        // modification is signalled.
        int nuovoIDSistemaTrazione = generatoreIDs.getNuovoIDSistemaTrazione();
        DatiSistemaTrazione dst = DatiSistemaTrazione.creaNuovo(tipoCodice, descrizione, nuovoIDSistemaTrazione, enforcer, segnalazioneModifiche);
        if(dst == null) return null;
        // Flags the new system as modified before storing it; salvataggioTerminato clears the flag
        // again.
        dst.modificato = true;
        setSistemiTrazione.add(dst);
        segnalazioneModifiche.datiComuniModificati(false);
        return dst;
    }

    @Override
    public IDatiSistemaTrazione nuovoSistemaTrazione(String descrizione) {
        // Shortcut that uses the default code type held by TipiCodice.
        return nuovoSistemaTrazione(enforcer.getTipoCodiceDefault(), descrizione);
    }

    @Override
	public boolean eliminaSistemaTrazione(IDatiSistemaTrazione dst) {
    	// Any contained system is removed at once; the cast fails with ClassCastException for
    	// other IDatiSistemaTrazione implementations.
    	if (!setSistemiTrazione.contains((DatiSistemaTrazione)dst))
    		return false;
    	setSistemiTrazione.remove((DatiSistemaTrazione)dst);
    	// Removing it from the enforcer keeps its descriptions out of later uniqueness checks.
    	enforcer.removeDatoEnforcement(dst);
    	sistemiTrazioneEliminati.add(dst.getID());
        segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	@Override
    public List<IDatiSistemaTrazione> getSistemiTrazioneOrdinati() {
        // Builds a new list on each call, sorted by natural ordering; the stored set is untouched.
        List<IDatiSistemaTrazione> ret = new ArrayList<>(setSistemiTrazione);
        Collections.sort(ret);
        return ret;
    }
    
    @Override
    public IDatiSistemaTrazione getSistemaTrazioneDefault() {
    	DatiSistemaTrazione dSistemaTrazione = null;
        for(DatiSistemaTrazione dst : setSistemiTrazione) {
            // Keeps the smallest ID seen: with IDs 4 and 2 the result is the system with ID 2, and
            // an empty set gives null.
            if(dSistemaTrazione == null || dSistemaTrazione.getID() > dst.getID()) dSistemaTrazione = dst;
        }
        return dSistemaTrazione;
    }

    public Iterable<DatiSistemaTrazione> getListaNuovi() {
        HashSet<DatiSistemaTrazione> ret = new HashSet<>();
        for (DatiSistemaTrazione dst : setSistemiTrazione)
            if (dst.isNuovo()) ret.add(dst);
        return ret;
    }

    public Iterable<DatiSistemaTrazione> getListaModificati() {
        // Only systems already saved once and changed since then; new ones are in getListaNuovi.
        HashSet<DatiSistemaTrazione> ret = new HashSet<>();
        for (DatiSistemaTrazione dst : setSistemiTrazione)
            if (!dst.isNuovo() && dst.isModificato())
                ret.add(dst);
        return ret;
    }

    public Iterable<Integer> getListaDaEliminare() {
        // Live read-only view, so it becomes empty after salvataggioTerminato.
        return Collections.unmodifiableSet(sistemiTrazioneEliminati);
    }

    public boolean isDatiModificati() {
        for (DatiSistemaTrazione dst : setSistemiTrazione)
            if (dst.isModificato()) return true;
        return !sistemiTrazioneEliminati.isEmpty();
    }

    /**
     * Resets every system to saved and unmodified and forgets deletions, so calling it before the
     * save reads the lists would lose those changes.
     */
    public void salvataggioTerminato() {
        for(DatiSistemaTrazione dst : setSistemiTrazione) {
            dst.setNonNuovo();
            dst.modificato = false;
        }
        sistemiTrazioneEliminati.clear();
    }

	/**
	 * Fails when, for a mandatory code type, an element registered with the enforcer has a missing
	 * or empty description or shares one with another.
	 */
	public boolean verificaPreSalvataggio() {
		return enforcer.checkEnforcementSalvataggio();
	}

}
