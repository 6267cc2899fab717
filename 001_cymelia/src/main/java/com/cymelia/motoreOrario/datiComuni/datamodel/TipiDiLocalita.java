/*
 * Keeps the live set of locality types and lets callers create, look up and delete them and track
 * them for saving. Each initial type is both given and registered with one
 * NomeUnivocoTipiCodiceEnforcer built over the code types. New types take IDs from generatoreIDs
 * and receive interfacciaOrario when they are created. A deletion is refused while any locality in
 * the infrastructure has that type. Every creation or deletion calls segnalazioneModifiche, and a
 * save reads the three lists before calling salvataggioTerminato.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TipiDiLocalita implements ITipiDiLocalita {

	/**
	 * Live locality type objects; lookups by ID and by name scan this set in full.
	 */
	private final HashSet<DatiTipoDiLocalita> setTipiDiLocalita = new HashSet<DatiTipoDiLocalita>();
	private final NomeUnivocoTipiCodiceEnforcer enforcer;
	private final ISegnalazioneModifiche segnalazioneModifiche;
	private final IGeneratoreIDs generatoreIDs;
	private final InterfacciaOrario interfacciaOrario;
	/**
	 * IDs deleted since the last completed save, exposed read-only by getListaDaEliminare.
	 */
	private final HashSet<Integer> tipiLocalitaEliminati = new HashSet<Integer>();

	public TipiDiLocalita(Collection<DatiTipoDiLocalita> datiIniziali,
			TipiCodice datiTipiCodice,
			ISegnalazioneModifiche segnalazioneModifiche,
			InterfacciaOrario interfacciaOrario, IGeneratoreIDs generatoreIDs) {
		// All five arguments are required; a null one throws before any state is built.
		if (datiIniziali == null || datiTipiCodice == null
				|| segnalazioneModifiche == null || interfacciaOrario == null
				|| generatoreIDs == null) {
			throw new IllegalArgumentException("Argomenti null!");
		}
		this.segnalazioneModifiche = segnalazioneModifiche;
		enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
		for (DatiTipoDiLocalita dtdl : datiIniziali) {
			dtdl.setEnforcer(enforcer);
			// Registering each initial type lets the enforcer check name uniqueness across loaded
			// and new types; removeDatoEnforcement undoes this on deletion.
			enforcer.addDatoEnforcement(dtdl);
			setTipiDiLocalita.add(dtdl);
		}

		this.interfacciaOrario = interfacciaOrario;
		this.generatoreIDs = generatoreIDs;
	}

	@Deprecated
	public Map<Integer, DatiTipoDiLocalita> mapTipiDiLocalita() {
		Map<Integer, DatiTipoDiLocalita> ret = new HashMap<Integer, DatiTipoDiLocalita>();
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			// The map is keyed by the idTipo field, and its values are the results of copia(null,
			// null); the map cannot be modified.
			ret.put(dtdl.idTipo, dtdl.copia(null, null));
		}
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public IDatiTipoDiLocalita nuovoTipoDiLocalita(IDatiTipoCodice tipoCodice,
			String descrizione) {
		// The ID is requested before creaNuovo runs; a null result returns null without adding the
		// type or signalling a change.
		int nuovoIDTipo = generatoreIDs.getNuovoIDTipoLocalita();
		DatiTipoDiLocalita dtdl = DatiTipoDiLocalita.creaNuovo(tipoCodice,
				descrizione, nuovoIDTipo, enforcer, interfacciaOrario,
				segnalazioneModifiche);
		if (dtdl == null) {
			return null;
		}
		// Flagged as modified so isDatiModificati becomes true; isNuovo keeps it in getListaNuovi
		// until the save ends.
		dtdl.modificato = true;
		setTipiDiLocalita.add(dtdl);
		segnalazioneModifiche.datiComuniModificati(false);
		return dtdl;
	}

	@Override
	public IDatiTipoDiLocalita nuovoTipoDiLocalita(String descrizione) {
		// Uses the enforcer's default code type for the description.
		return nuovoTipoDiLocalita(enforcer.getTipoCodiceDefault(), descrizione);
	}

	@Override
	public boolean eliminaTipoDiLocalita(IDatiTipoDiLocalita dtdl) {
		// A type that is not in the set is a caller error and throws; an in-use type is refused
		// with false instead.
		if (!setTipiDiLocalita.contains(dtdl)) {
			throw new IllegalArgumentException("Tipo di località inesistente");
		}
		for (DatiLocalita dl : interfacciaOrario.getInfrastruttura()
				.mapLocalita().values()) {
			// Types equal by ID, so a copy handed out by mapTipiDiLocalita matches too;
			// Objects.equals tolerates a null tipo.
			if (Objects.equals(dl.getTipo(), dtdl)) {
				return false;
			}
		}
		// The type leaves the set and the enforcer and its ID is queued for the next save, all in
		// one step.
		setTipiDiLocalita.remove(dtdl);
		enforcer.removeDatoEnforcement(dtdl);
		tipiLocalitaEliminati.add(dtdl.getID());
		segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	@Override
	public List<IDatiTipoDiLocalita> getTipiDiLocalitaOrdinati() {
		ArrayList<IDatiTipoDiLocalita> ret = new ArrayList<IDatiTipoDiLocalita>(
				setTipiDiLocalita);
		// Sorts a fresh list in the types' natural order, so the set itself is not reordered.
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiTipoDiLocalita getTipoDiLocalitaDaNome(IDatiTipoCodice dtc,
			String descrizione) {
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			// Descriptions are looked up per code type; a null description is skipped, so
			// searching for null returns null.
			String s = dtdl.getDescrizione(dtc);
			if (s != null && s.equals(descrizione)) {
				return dtdl;
			}
		}
		return null;
	}

	@Override
	public IDatiTipoDiLocalita getTipoDiLocalitaDaID(int id) {
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			// Returns the first type whose idTipo matches, or null if none does.
			if (dtdl.idTipo == id) {
				return dtdl;
			}
		}
		return null;
	}

	public Iterable<DatiTipoDiLocalita> getListaNuovi() {
		HashSet<DatiTipoDiLocalita> ret = new HashSet<DatiTipoDiLocalita>();
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			if (dtdl.isNuovo()) {
				ret.add(dtdl);
			}
		}
		return ret;
	}

	public Iterable<DatiTipoDiLocalita> getListaModificati() {
		HashSet<DatiTipoDiLocalita> ret = new HashSet<DatiTipoDiLocalita>();
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			// Excludes new types so that a type created and then edited is reported only by
			// getListaNuovi.
			if (!dtdl.isNuovo() && dtdl.isModificato()) {
				ret.add(dtdl);
			}
		}
		return ret;
	}

	public Iterable<Integer> getListaDaEliminare() {
		return Collections.unmodifiableSet(tipiLocalitaEliminati);
	}

	public boolean isDatiModificati() {
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			if (dtdl.isModificato()) {
				return true;
			}
		}
		// A session with only deletions still reports pending changes.
		return !tipiLocalitaEliminati.isEmpty();
	}

	public boolean verificaPreSalvataggio() {
		// The result comes from the enforcer's check over the code-type names.
		return enforcer.checkEnforcementSalvataggio();
	}

	public void salvataggioTerminato() {
		for (DatiTipoDiLocalita dtdl : setTipiDiLocalita) {
			// After a save every type counts as persisted and clean, and pending deletions are
			// cleared.
			dtdl.setNonNuovo();
			dtdl.modificato = false;
		}
		tipiLocalitaEliminati.clear();
	}
}
