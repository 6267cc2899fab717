/*
 * Keeps the set of ranks, each wired to one shared enforcer, and records which ranks a save must
 * insert, update or delete. Creation and deletion call datiComuniModificati(false), and deletion
 * is refused for ranks still used by a composition. The save side reads the three list methods and
 * then calls salvataggioTerminato, which resets all flags and the deleted-ID record.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiRango;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Ranghi implements IRanghi {

    private final HashSet<DatiRango> setRanghi = new HashSet<>();
    private final NomeUnivocoTipiCodiceEnforcer enforcer;
    private final ISegnalazioneModifiche segnalazioneModifiche;
    private final IGeneratoreIDs generatoreIDs;
    private final InterfacciaOrario interfacciaOrario;
    
    private final HashSet<Integer> ranghiEliminati = new HashSet<>();

    public Ranghi(HashSet<DatiRango> datiIniziali, 
            TipiCodice datiTipiCodice, 
            ISegnalazioneModifiche segnalazioneModifiche, 
            InterfacciaOrario interfacciaOrario,
            IGeneratoreIDs generatoreIDs) {
        if(datiIniziali == null || datiTipiCodice == null || segnalazioneModifiche == null || interfacciaOrario == null) 
            throw new IllegalArgumentException("Argomenti null!");
        this.segnalazioneModifiche = segnalazioneModifiche;
        this.enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
        for(DatiRango dr : datiIniziali) {
            dr.setEnforcer(enforcer);
            setRanghi.add(dr);
        }
        this.interfacciaOrario = interfacciaOrario;
        this.generatoreIDs = generatoreIDs;
    }

    @Override
    public IDatiRango nuovoRango(IDatiTipoCodice tipoCodice, String descrizione) {
        // The ID is taken before creaNuovo, which can return null; in that case null is passed
        // back to the caller and the set is unchanged.
        int nuovoIDRango = generatoreIDs.getNuovoIDRango();
        DatiRango dr = DatiRango.creaNuovo(tipoCodice, descrizione, nuovoIDRango, enforcer, segnalazioneModifiche);
        if(dr == null) return null;
        // Flags the new rank as modified; salvataggioTerminato is where the flag is cleared again.
        dr.modificato = true;
        setRanghi.add(dr);
        segnalazioneModifiche.datiComuniModificati(false);
        return dr;
    }

    @Override
    public IDatiRango nuovoRango(String descrizione) {
        return nuovoRango(enforcer.getTipoCodiceDefault(), descrizione);
    }

    @Override
	public boolean eliminaRango(IDatiRango dr) {
    	// The cast throws ClassCastException for an IDatiRango that is not a DatiRango.
    	if (!setRanghi.contains((DatiRango)dr))
    		return false;
    	for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
    		// Deletion is refused while any composition's rank equals dr.
    		if (dc.getRango().equals(dr)) {
    			return false;
    		}
    	}
    	setRanghi.remove((DatiRango)dr);
    	// Also drops the rank from the enforcer so its names stop counting in uniqueness checks.
    	enforcer.removeDatoEnforcement(dr);
    	ranghiEliminati.add(dr.getID());
        segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	@Override
    public List<IDatiRango> getRanghiOrdinati() {
        List<IDatiRango> ret = new ArrayList<>(setRanghi);
        Collections.sort(ret);
        return ret;
    }
    
    @Override
    public IDatiRango getRangoDefault() {
        // Returns the rank with the smallest ID, or null when the set is empty. Example: IDs 7, 3
        // and 5 give the rank with ID 3.
        DatiRango dRango = null;
        for(DatiRango dr : setRanghi) {
            if(dRango == null || dRango.getID() > dr.getID()) dRango = dr;
        }
        return dRango;
    }

    @Override
    @Deprecated
    public Map<Integer, DatiRango> mapRanghi() {
        Map<Integer, DatiRango> ret = new HashMap<>();
        // The values are whatever copia(null, null) returns for each rank, keyed by ID, in a map
        // that callers cannot modify.
        for(DatiRango dr : setRanghi) ret.put(dr.getID(), dr.copia(null, null));
        return Collections.unmodifiableMap(ret);
    }

    public Iterable<DatiRango> getListaNuovi() {
        HashSet<DatiRango> ret = new HashSet<>();
        for (DatiRango dr : setRanghi)
            if (dr.isNuovo()) ret.add(dr);
        return ret;
    }

    public Iterable<DatiRango> getListaModificati() {
        HashSet<DatiRango> ret = new HashSet<>();
        // New ranks are left out here because getListaNuovi already returns them.
        for (DatiRango dr : setRanghi)
            if (!dr.isNuovo() && dr.isModificato())
                ret.add(dr);
        return ret;
    }

    public Iterable<Integer> getListaDaEliminare() {
        return Collections.unmodifiableSet(ranghiEliminati);
    }

    public boolean isDatiModificati() {
        for (DatiRango dr : setRanghi)
            if (dr.isModificato()) return true;
        // Pending deletions count as changes even when no remaining rank is flagged.
        return !ranghiEliminati.isEmpty();
    }

    /**
     * Run only after the save has read the lists, because this clears the flags and deleted IDs
     * that those lists come from.
     */
    public void salvataggioTerminato() {
        for(DatiRango dr : setRanghi) {
            dr.setNonNuovo();
            dr.modificato = false;
        }
        ranghiEliminati.clear();
    }

	public boolean verificaPreSalvataggio() {
		return enforcer.checkEnforcementSalvataggio();
	}

}
