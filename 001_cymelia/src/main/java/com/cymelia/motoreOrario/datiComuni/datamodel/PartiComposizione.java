/*
 * Holds the in-memory set of composition parts and tracks what a later save must insert, update or
 * delete. Creation and deletion change the set, record deleted IDs and call
 * datiComuniModificati(false). The save side reads the three list methods, and
 * salvataggioTerminato then resets the flags and the deletion record. The constructor gives every
 * initial part one shared enforcer, which registers itself as a listener on TipiCodice.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiParteComposizione;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PartiComposizione implements IPartiComposizione {

    private final HashSet<DatiParteComposizione> setPartiComposizione = new HashSet<>();
    private final NomeUnivocoTipiCodiceEnforcer enforcer;
    private final ISegnalazioneModifiche segnalazioneModifiche;
    private final IGeneratoreIDs generatoreIDs;
    private final InterfacciaOrario interfacciaOrario;
    
    /**
     * IDs of parts deleted since the last save, kept here because the removed objects are no
     * longer in setPartiComposizione.
     */
    private final HashSet<Integer> partiComposizioneEliminate = new HashSet<>();

    public PartiComposizione(Collection<DatiParteComposizione> datiIniziali, 
            TipiCodice datiTipiCodice, 
            ISegnalazioneModifiche segnalazioneModifiche, 
            InterfacciaOrario interfacciaOrario,
            IGeneratoreIDs generatoreIDs) {
        if(datiIniziali == null || segnalazioneModifiche == null || interfacciaOrario == null) 
            throw new IllegalArgumentException("Argomenti null!");
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
        for(DatiParteComposizione dpc : datiIniziali) {
            dpc.setEnforcer(enforcer);
            setPartiComposizione.add(dpc);
        }
        this.interfacciaOrario = interfacciaOrario;
        this.generatoreIDs = generatoreIDs;
    }

    @Override
    public IDatiParteComposizione nuovaParteComposizione(IDatiTipoCodice dtc, String descrizione) {
    	// Refuses the name when any stored part already has exactly this description for dtc; a
    	// new ID is drawn only after this check passes.
    	for (DatiParteComposizione dpc : setPartiComposizione)
    		if (dpc.getDescrizione(dtc).equals(descrizione))
    			return null;
        int nuovoIDParte = generatoreIDs.getNuovoIDParteComposizione();
        DatiParteComposizione dpc = DatiParteComposizione.creaNuovo(dtc, descrizione, nuovoIDParte, enforcer, segnalazioneModifiche);
        setPartiComposizione.add(dpc);
		segnalazioneModifiche.datiComuniModificati(false);
		return dpc;
    }

    @Override
    public IDatiParteComposizione nuovaParteComposizione(Map<IDatiTipoCodice, String> mapDescrizioni) {
    	// For each stored part and each mandatory code type, returns null if the map has no entry
    	// for that type or the stored part already uses the same value. Example: with mandatory
    	// type A and a stored part with A=X, the map {A=X} gives null. With no stored parts the
    	// loop never runs, so the map is accepted as is.
    	for (DatiParteComposizione dpc : setPartiComposizione)
    		for (IDatiTipoCodice dtc: interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice())
    			if (dtc.isObbligatorio() && (dpc.getDescrizione(dtc).equals(mapDescrizioni.get(dtc)) || mapDescrizioni.get(dtc) == null))
    				return null;
        int nuovoIDParte = generatoreIDs.getNuovoIDParteComposizione();
        DatiParteComposizione dpc = DatiParteComposizione.creaNuovo(mapDescrizioni, nuovoIDParte, enforcer, segnalazioneModifiche);
        setPartiComposizione.add(dpc);
		segnalazioneModifiche.datiComuniModificati(false);
		return dpc;
    }

    @Override
	public boolean eliminaParteComposizione(IDatiParteComposizione dpc) {
    	if (!setPartiComposizione.contains(dpc))
    		return false;
    	// A part referenced by any composition or by any rolling-stock item is kept and false is
    	// returned; only an unused part is removed.
    	for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
    		if (dc.usaParteComposizione(dpc)) {
    			return false;
    		}
    	}
    	for (IDatiRotabile dr : interfacciaOrario.getRotabili().getRotabiliOrdinati()) {
    		// Equality comparison: an equal copy of a part in use also counts as in use.
    		if (dpc.equals(dr.getParteComposizione())) {
    			return false;
    		}
    	}
    	setPartiComposizione.remove(dpc);
    	// The ID is recorded so the next save deletes it; getListaDaEliminare exposes this set.
    	partiComposizioneEliminate.add(dpc.getID());
        segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	@Override
    public List<IDatiParteComposizione> getPartiComposizioneOrdinate() {
        // Works on a fresh list, so sorting or editing the result leaves the stored set unchanged;
        // the order is the elements' natural ordering.
        List<IDatiParteComposizione> ret = new ArrayList<>(setPartiComposizione);
        Collections.sort(ret);
        return ret;
    }
    
	@Override
	public void setVehicleCategory(IDatiParteComposizione dpc, IDatiParteComposizione.VehicleCategory cv) {
		// Looks up the stored instance equal to dpc so the change lands on the object held here.
		// If none matches, nothing changes and no modification is signalled.
		DatiParteComposizione dpcRef = null;
		for(DatiParteComposizione dpc2 : setPartiComposizione) {
			if(dpc2.equals(dpc)) dpcRef = dpc2;
		}
		if(dpcRef == null) return;
		dpcRef.setVehicleCategory(cv);
        segnalazioneModifiche.datiComuniModificati(false);
	}

	@Override
	public IDatiParteComposizione getParteComposizioneDaNome(IDatiTipoCodice dtc, String descrizione) {
		for (DatiParteComposizione dpc : setPartiComposizione)
    		if (dpc.getDescrizione(dtc).equals(descrizione))
    			return dpc;
		return null;
	}
	
	/**
	 * Snapshot of parts flagged as new; getListaModificati excludes them, so each changed part
	 * appears in only one of the two lists.
	 */
	public Iterable<DatiParteComposizione> getListaNuovi() {
        HashSet<DatiParteComposizione> ret = new HashSet<>();
        for (DatiParteComposizione dpc : setPartiComposizione)
            if (dpc.isNuovo()) ret.add(dpc);
        return ret;
    }

    public Iterable<DatiParteComposizione> getListaModificati() {
        HashSet<DatiParteComposizione> ret = new HashSet<>();
        for (DatiParteComposizione dpc : setPartiComposizione)
            if (!dpc.isNuovo() && dpc.isModificato())
                ret.add(dpc);
        return ret;
    }

    public Iterable<Integer> getListaDaEliminare() {
        return Collections.unmodifiableSet(partiComposizioneEliminate);
    }

    public boolean isDatiModificati() {
        for (DatiParteComposizione dpc : setPartiComposizione)
            if (dpc.isModificato()) return true;
        return !partiComposizioneEliminate.isEmpty();
    }

    /**
     * Call only after the save has consumed the three lists, because this clears the new and
     * modified flags and the deletion record they are built from.
     */
    public void salvataggioTerminato() {
        for(DatiParteComposizione dpc : setPartiComposizione) {
            dpc.setNonNuovo();
            dpc.modificato = false;
        }
        partiComposizioneEliminate.clear();
    }

	/**
	 * False when, for any mandatory code type, an element registered with the enforcer has a null
	 * or empty description or repeats another's.
	 */
	public boolean verificaPreSalvataggio() {
		return enforcer.checkEnforcementSalvataggio();
	}

}
