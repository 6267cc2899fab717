/*
 * Keeps the in-memory set of train categories, tracks which ones are new, modified or deleted, and
 * maintains a default category. Construction binds every loaded category to one shared
 * NomeUnivocoTipiCodiceEnforcer, and creation passes the same enforcer to new ones. Deletion is
 * refused while any train or family of the shared InterfacciaOrario still uses the category. A
 * save cycle calls verificaPreSalvataggio, reads getListaNuovi, getListaModificati and
 * getListaDaEliminare, then calls salvataggioTerminato, which clears the flags and deleted IDs
 * those lists report.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CategorieTreni implements ICategorieTreni {

	private final HashSet<DatiCategoriaTreno>	setCategorieTreno;
	private final NomeUnivocoTipiCodiceEnforcer	enforcer;
	private final ISegnalazioneModifiche		segnalazioneModifiche;
	private final IGeneratoreIDs				generatoreIDs;
	private final InterfacciaOrario				interfacciaOrario;
	private final HashSet<Integer>				categorieTrenoEliminate;
	/**
	 * Null only while the set is empty: the first of getCategorieOrdinate at load, the first
	 * category created into an empty set, and re-chosen from the sorted list when the current
	 * default is deleted.
	 */
	private IDatiCategoriaTreno							categoriaDefault;

	public CategorieTreni(Collection<DatiCategoriaTreno> datiIniziali, TipiCodice datiTipiCodice,
			ISegnalazioneModifiche segnalazioneModifiche, InterfacciaOrario interfacciaOrario, IGeneratoreIDs generatoreIDs) {
		this.setCategorieTreno = new HashSet<>();
		this.categorieTrenoEliminate = new HashSet<>();
		this.categoriaDefault = null;
		// The sets are created before this check; generatoreIDs is not among the checked
		// arguments.
		if (datiIniziali == null || datiTipiCodice == null || segnalazioneModifiche == null || interfacciaOrario == null) {
			throw new IllegalArgumentException("Argomenti null!");
		}
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
		for (DatiCategoriaTreno dct : datiIniziali) {
			// Loaded and newly created categories share one enforcer instance, so both are checked
			// against the same data.
			dct.setEnforcer(this.enforcer);
			this.setCategorieTreno.add(dct);
		}
		if (!this.setCategorieTreno.isEmpty()) {
			this.categoriaDefault = this.getCategorieOrdinate().get(0);
		}
		this.interfacciaOrario = interfacciaOrario;
		this.generatoreIDs = generatoreIDs;
	}

	@Override
	public IDatiCategoriaTreno nuovaCategoriaTreno(IDatiTipoCodice tipoCodice, String descrizione) {
		// The generator is asked for an ID even when creaNuovo then returns null and nothing is
		// added.
		final int nuovoIDCategoria = this.generatoreIDs.getNuovoIDCategoria();
		final DatiCategoriaTreno dct = DatiCategoriaTreno.creaNuovo(tipoCodice, descrizione, nuovoIDCategoria, this.enforcer, this.segnalazioneModifiche);
		if (dct == null) {
			return null;
		}
		// Flagged so isDatiModificati reports a change until salvataggioTerminato resets it.
		dct.modificato = true;
		if (this.setCategorieTreno.isEmpty()) {
			this.categoriaDefault = dct;
		}
		this.setCategorieTreno.add(dct);
		this.segnalazioneModifiche.datiComuniModificati(false);
		return dct;
	}

	@Override
	public IDatiCategoriaTreno nuovaCategoriaTreno(String descrizione) {
		return this.nuovaCategoriaTreno(this.enforcer.getTipoCodiceDefault(), descrizione);
	}

	@Override
	public boolean eliminaCategoriaTreno(IDatiCategoriaTreno dct) {
		// Unlike eliminaComposizione, an unknown category raises an exception instead of returning
		// false.
		if (!this.setCategorieTreno.contains(dct)) {
			throw new IllegalArgumentException("Tipo di località inesistente");
		}
		// Any train or family still using the category stops the deletion with false, leaving the
		// set, the enforcer and the default unchanged.
		for (IDTreno idT : this.interfacciaOrario.getTreni().getListaIDTreni()) {
			if (this.interfacciaOrario.getTreni().getCategoriaTreno(idT).intValue() == dct.getID()) {
				return false;
			}
		}
		for (int idF : this.interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
			if (this.interfacciaOrario.getFamiglie().getCategoriaFamiglia(idF).intValue() == dct.getID()) {
				return false;
			}
		}
		this.setCategorieTreno.remove(dct);
		this.enforcer.removeDatoEnforcement(dct);
		if (this.categoriaDefault == dct) {
			if (this.setCategorieTreno.isEmpty()) {
				this.categoriaDefault = null;
			} else {
				this.categoriaDefault = this.getCategorieOrdinate().get(0);
			}
		}
		// Remembered so getListaDaEliminare reports the deletion until salvataggioTerminato.
		this.categorieTrenoEliminate.add(dct.getID());
		this.segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	public IDatiCategoriaTreno getCategoriaDefault() {
		return this.categoriaDefault;
	}

	@Override
	public List<IDatiCategoriaTreno> getCategorieOrdinate() {
		final List<IDatiCategoriaTreno> ret = new ArrayList<>(this.setCategorieTreno);
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiCategoriaTreno getCategoriaDaNome(IDatiTipoCodice tipoCodice, String nome) {
		if (nome == null) {
			return null;
		}
		for (IDatiCategoriaTreno dct : this.setCategorieTreno) {
			// Returns the first match in HashSet iteration order, which is unspecified when two
			// categories share a description for this code type.
			if (dct.getDescrizione(tipoCodice).equals(nome)) {
				return dct;
			}
		}
		return null;
	}

	@Deprecated
	public Map<Integer, DatiCategoriaTreno> mapCategoriaTreno() {
		final Map<Integer, DatiCategoriaTreno> ret = new HashMap<>();
		for (DatiCategoriaTreno dtc : this.setCategorieTreno) {
			// Each value is the result of copia(null, null) on the stored category, and the map is
			// wrapped as unmodifiable.
			ret.put(dtc.getID(), dtc.copia(null, null));
		}
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public IDatiCategoriaTreno getCategoriaTrenoDaID(int idCategoria) {
		for (DatiCategoriaTreno dct : this.setCategorieTreno) {
			if (dct.getID() == idCategoria) {
				return dct;
			}
		}
		return null;
	}

	public Iterable<DatiCategoriaTreno> getListaNuovi() {
		final HashSet<DatiCategoriaTreno> ret = new HashSet<DatiCategoriaTreno>();
		for (DatiCategoriaTreno dtc : this.setCategorieTreno) {
			if (dtc.isNuovo()) {
				ret.add(dtc);
			}
		}
		return ret;
	}

	public Iterable<DatiCategoriaTreno> getListaModificati() {
		final HashSet<DatiCategoriaTreno> ret = new HashSet<DatiCategoriaTreno>();
		for (DatiCategoriaTreno dtc : this.setCategorieTreno) {
			// New categories are left out because getListaNuovi already returns them, so the two
			// lists never overlap.
			if (!dtc.isNuovo() && dtc.isModificato()) {
				ret.add(dtc);
			}
		}
		return ret;
	}

	public Iterable<Integer> getListaDaEliminare() {
		return Collections.unmodifiableSet(this.categorieTrenoEliminate);
	}

	public boolean isDatiModificati() {
		for (DatiCategoriaTreno dct : this.setCategorieTreno) {
			if (dct.isModificato()) {
				return true;
			}
		}
		// A deletion counts as a change even when no remaining category is flagged.
		return !this.categorieTrenoEliminate.isEmpty();
	}

	/**
	 * Must come after the lists are read, since it marks every category non-new and unmodified and
	 * empties the deleted IDs.
	 */
	public void salvataggioTerminato() {
		for (DatiCategoriaTreno dtc : this.setCategorieTreno) {
			dtc.setNonNuovo();
			dtc.modificato = false;
		}
		this.categorieTrenoEliminate.clear();
	}

	public boolean verificaPreSalvataggio() {
		return this.enforcer.checkEnforcementSalvataggio();
	}

}
