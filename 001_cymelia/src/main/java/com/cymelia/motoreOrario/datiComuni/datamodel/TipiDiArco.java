/*
 * Keeps the live set of arc types for the shared timetable data, and lets callers create, look up
 * and delete them and track them for saving. Every type in the set is given the one
 * NomeUnivocoTipiCodiceEnforcer built over the code types. New IDs come from generatoreIDs, and
 * each creation or deletion calls segnalazioneModifiche. A type cannot be deleted while any arc in
 * the infrastructure still uses it. A save reads getListaNuovi, getListaModificati and
 * getListaDaEliminare, may check verificaPreSalvataggio, and then calls salvataggioTerminato to
 * clear the flags.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TipiDiArco implements ITipiDiArco {
	/**
	 * The live type objects; every lookup below is a linear scan over this set.
	 */
	private final HashSet<DatiTipoDiArco> setTipiDiArco = new HashSet<DatiTipoDiArco>();
	private final NomeUnivocoTipiCodiceEnforcer enforcer;
	private final ISegnalazioneModifiche segnalazioneModifiche;
	private final IGeneratoreIDs generatoreIDs;
	private final InterfacciaOrario interfacciaOrario;
	/**
	 * IDs of types deleted since the last completed save; salvataggioTerminato empties it.
	 */
	private final HashSet<Integer> tipiArcoEliminati = new HashSet<Integer>();

	public TipiDiArco(Collection<DatiTipoDiArco> datiIniziali,
			TipiCodice datiTipiCodice,
			ISegnalazioneModifiche segnalazioneModifiche,
			InterfacciaOrario interfacciaOrario, IGeneratoreIDs generatoreIDs) {
		// Any one null argument aborts construction before any field is assigned.
		if (datiIniziali == null || datiTipiCodice == null
				|| segnalazioneModifiche == null || interfacciaOrario == null
				|| generatoreIDs == null) {
			throw new IllegalArgumentException("Argomenti null!");
		}
		this.segnalazioneModifiche = segnalazioneModifiche;
		enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
		// Initial types get the same enforcer instance that nuovoTipoDiArco hands to new types.
		for (DatiTipoDiArco dtda : datiIniziali) {
			dtda.setEnforcer(enforcer);
			setTipiDiArco.add(dtda);
		}

		this.interfacciaOrario = interfacciaOrario;
		this.generatoreIDs = generatoreIDs;
	}

	@Deprecated
	public Map<Integer, DatiTipoDiArco> mapTipiDiArco() {
		Map<Integer, DatiTipoDiArco> ret = new HashMap<Integer, DatiTipoDiArco>();
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			// Values come from copia(null, null) rather than the live set entries, and the
			// returned map is unmodifiable.
			ret.put(dtda.getID(), dtda.copia(null, null));
		}
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public IDatiTipoDiArco nuovoTipoDiArco(IDatiTipoCodice tipoCodice,
			String descrizione) {
		// The ID is requested before creation; if creaNuovo returns null, nothing is added or
		// signalled and null is returned.
		int nuovoIDTipo = generatoreIDs.getNuovoIDTipoArco();
		DatiTipoDiArco dtda = DatiTipoDiArco.creaNuovo(tipoCodice, descrizione,
				nuovoIDTipo, enforcer, segnalazioneModifiche);
		if (dtda == null) {
			return null;
		}
		// The modified flag makes isDatiModificati report the type, while isNuovo routes it into
		// getListaNuovi.
		dtda.modificato = true;
		setTipiDiArco.add(dtda);
		segnalazioneModifiche.datiComuniModificati(false);
		return dtda;
	}

	@Override
	public IDatiTipoDiArco nuovoTipoDiArco(String descrizione) {
		return nuovoTipoDiArco(enforcer.getTipoCodiceDefault(), descrizione);
	}

	public boolean esisteTipoDiArco(IDatiTipoDiArco dtda) {
		if (dtda == null) {
			return false;
		} else {
			// The cast lets the typed contains call compile; an argument of another
			// IDatiTipoDiArco implementation throws ClassCastException.
			return setTipiDiArco.contains((DatiTipoDiArco) dtda);
		}
	}

	@Override
	public boolean eliminaTipoDiArco(IDatiTipoDiArco dtda) {
		// An unknown type throws, while a type that is still in use returns false; callers must
		// handle both.
		if (!setTipiDiArco.contains(dtda)) {
			throw new IllegalArgumentException("Tipo di località inesistente");
		}
		// The first arc whose type equals dtda vetoes the deletion and leaves the set, the
		// enforcer and the pending IDs untouched.
		for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi()
				.values()) {
			if (da.getTipo().equals(dtda)) {
				return false;
			}
		}
		// Removing the type from the set and enforcer and recording its ID together is what lets
		// the next save emit the deletion.
		setTipiDiArco.remove(dtda);
		enforcer.removeDatoEnforcement(dtda);
		tipiArcoEliminati.add(dtda.getID());
		segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	@Override
	public IDatiTipoDiArco getTipoDiArcoDaID(int idTipoDiArco) {
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			// The idTipo field is compared directly; the first match is returned, or null if none
			// matches.
			if (dtda.idTipo == idTipoDiArco) {
				return dtda;
			}
		}
		return null;
	}

	@Override
	public List<IDatiTipoDiArco> getTipiDiArcoOrdinati() {
		List<IDatiTipoDiArco> ret = new ArrayList<IDatiTipoDiArco>(
				setTipiDiArco);
		// The copy is sorted by the types' natural order, so callers get a fresh list and the set
		// is left as it is.
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiTipoDiArco getTipoDiArcoDaNome(IDatiTipoCodice dtc,
			String descrizione) {
		for (IDatiTipoDiArco dtda : setTipiDiArco) {
			// A type with no description for dtc yields null and is skipped, so a null descrizione
			// never matches.
			String s = dtda.getDescrizione(dtc);
			if (s != null && s.equals(descrizione)) {
				return dtda;
			}
		}
		return null;
	}

	public Iterable<DatiTipoDiArco> getListaNuovi() {
		HashSet<DatiTipoDiArco> ret = new HashSet<DatiTipoDiArco>();
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			if (dtda.isNuovo()) {
				ret.add(dtda);
			}
		}
		return ret;
	}

	public Iterable<DatiTipoDiArco> getListaModificati() {
		HashSet<DatiTipoDiArco> ret = new HashSet<DatiTipoDiArco>();
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			// New types are left out because getListaNuovi already returns them, so each changed
			// type appears in only one save list.
			if (!dtda.isNuovo() && dtda.isModificato()) {
				ret.add(dtda);
			}
		}
		return ret;
	}

	public Iterable<Integer> getListaDaEliminare() {
		return Collections.unmodifiableSet(tipiArcoEliminati);
	}

	public boolean isDatiModificati() {
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			if (dtda.isModificato()) {
				return true;
			}
		}
		// Pending deletions alone also count as unsaved changes.
		return !tipiArcoEliminati.isEmpty();
	}

	public void salvataggioTerminato() {
		for (DatiTipoDiArco dtda : setTipiDiArco) {
			// Every type becomes persisted and clean and the deleted IDs are dropped; calling this
			// before the save lists are read would lose them.
			dtda.setNonNuovo();
			dtda.modificato = false;
		}
		tipiArcoEliminati.clear();
	}

	public boolean verificaPreSalvataggio() {
		return enforcer.checkEnforcementSalvataggio();
	}

}
