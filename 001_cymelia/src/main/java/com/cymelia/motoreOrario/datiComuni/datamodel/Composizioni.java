/*
 * Holds the set of train compositions with their default, new, modified and deleted state, in the
 * same pattern as the category store. New compositions get an ID from IGeneratoreIDs and the
 * default rango from the shared Ranghi data, and all compositions share one
 * NomeUnivocoTipiCodiceEnforcer. Deletion scans every train and family composition change list of
 * InterfacciaOrario and is refused while any change refers to the composition. A save reads the
 * new, modified and deleted lists, then salvataggioTerminato resets the flags and forgets the
 * deletions.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiComposizione;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Composizioni implements IComposizioni {

	private final HashSet<DatiComposizione>			setComposizioni;
	private final NomeUnivocoTipiCodiceEnforcer		enforcer;
	private final ISegnalazioneModifiche			segnalazioneModifiche;
	private final IGeneratoreIDs					generatoreIDs;
	private final InterfacciaOrario					interfacciaOrario;
	private final HashSet<Integer>					composizioniEliminate;
	/**
	 * Null only while the set is empty; otherwise the first of getComposizioniOrdinatePerSeriale
	 * at load, the first composition created into an empty set, or re-chosen on deleting the
	 * default.
	 */
	private IDatiComposizione							composizioneDefault;

	public Composizioni(Collection<DatiComposizione> datiIniziali, TipiCodice datiTipiCodice,
			ISegnalazioneModifiche segnalazioneModifiche, InterfacciaOrario interfacciaOrario, IGeneratoreIDs generatoreIDs) {
		this.setComposizioni = new HashSet<>();
		this.composizioniEliminate = new HashSet<>();
		this.composizioneDefault = null;
		if (datiIniziali == null || datiTipiCodice == null || segnalazioneModifiche == null || interfacciaOrario == null) {
			throw new IllegalArgumentException("Argomenti null!");
		}
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
		for (DatiComposizione dc : datiIniziali) {
			dc.setEnforcer(this.enforcer);
			this.setComposizioni.add(dc);
		}
		this.interfacciaOrario = interfacciaOrario;
		if (!this.setComposizioni.isEmpty()) {
			// The default is the first element after sorting by the compositions' own compareTo.
			this.composizioneDefault = this.getComposizioniOrdinatePerSeriale().get(0);
		}
		this.generatoreIDs = generatoreIDs;
	}

	@Override
	public IDatiComposizione nuovaComposizione(IDatiTipoCodice tipoCodice, String descrizione) {
		// The ID is taken before creaNuovo, so it is requested even when creation returns null.
		final int nuovoIDComposizione = this.generatoreIDs.getNuovoIDComposizione();
		// Every new composition starts with whatever rango the Ranghi data currently gives as
		// default.
		final IDatiRango rango = this.interfacciaOrario.getDatiComuni().getRanghi().getRangoDefault();
		final DatiComposizione dc = DatiComposizione.creaNuovo(tipoCodice, descrizione, rango, nuovoIDComposizione, this.enforcer, this.segnalazioneModifiche);
		if (dc == null) {
			return null;
		}
		// Flagged so isDatiModificati reports a change until salvataggioTerminato.
		dc.modificato = true;
		if (this.setComposizioni.isEmpty()) {
			this.composizioneDefault = dc;
		}
		this.setComposizioni.add(dc);
		this.segnalazioneModifiche.datiComuniModificati(false);
		return dc;
	}

	/**
	 * Creates the composition under the first mandatory code type and copies the same text to
	 * every other type; with types A and B mandatory and C not, A goes to creaNuovo and B and C
	 * into tcAltri.
	 */
	@Override
	public IDatiComposizione nuovaComposizione(String descrizione) {
		IDatiTipoCodice tcObbligatorio = null;
		final HashSet<IDatiTipoCodice> tcAltri = new HashSet<>();
		for (IDatiTipoCodice tc : this.interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
			// Once one mandatory type has been taken, later mandatory types fall through to
			// tcAltri.
			if (tc.isObbligatorio() && tcObbligatorio == null) {
				tcObbligatorio = tc;
			} else {
				tcAltri.add(tc);
			}
		}
		final int nuovoIDComposizione = this.generatoreIDs.getNuovoIDComposizione();
		final IDatiRango rango = this.interfacciaOrario.getDatiComuni().getRanghi().getRangoDefault();
		// If no code type is mandatory, tcObbligatorio is still null when passed here.
		final DatiComposizione dc = DatiComposizione.creaNuovo(tcObbligatorio, descrizione, rango, nuovoIDComposizione, this.enforcer, this.segnalazioneModifiche);
		if (dc == null) {
			return null;
		}
		// Set only after creaNuovo succeeds, so a null result leaves no partial entry.
		for (IDatiTipoCodice tc : tcAltri) {
			dc.setDescrizione(tc, descrizione);
		}
		if (this.setComposizioni.isEmpty()) {
			this.composizioneDefault = dc;
		}
		this.setComposizioni.add(dc);
		this.segnalazioneModifiche.datiComuniModificati(false);
		return dc;
	}

	@Override
	public boolean eliminaComposizione(IDatiComposizione dc) {
		// dc is cast to DatiComposizione, so another IDatiComposizione implementation throws
		// ClassCastException; a composition not in the set returns false.
		if (!this.setComposizioni.contains((DatiComposizione) dc)) {
			return false;
		}
		// controllo se è in uso
		for (IDTreno idT : this.interfacciaOrario.getTreni().getListaIDTreni()) {
			// Trains whose list is null are skipped; a change whose composition ID matches blocks
			// the deletion.
			final List<IDatiCambioComposizioneTreno> ldcct = this.interfacciaOrario.getTreni().getComposizioneTreno(idT, false);
			if (ldcct == null) {
				continue;
			}
			for (IDatiCambioComposizioneTreno dcct : ldcct) {
				if (dcct.getIdComposizione() == dc.getID()) {
					return false;
				}
			}
		}
		for (int idF : this.interfacciaOrario.getFamiglie().getListaIDFamiglie()) {
			// Family changes are compared through getComposizione().getID() rather than a stored
			// ID.
			final List<IDatiCambioComposizioneFamiglia> ldccf = this.interfacciaOrario.getFamiglie().getComposizioneFamiglia(idF);
			if (ldccf == null) {
				continue;
			}
			for (IDatiCambioComposizioneFamiglia dccf : ldccf) {
				if (dccf.getComposizione().getID() == dc.getID()) {
					return false;
				}
			}
		}
		this.setComposizioni.remove((DatiComposizione) dc);
		if (this.composizioneDefault == dc) {
			if (this.setComposizioni.isEmpty()) {
				this.composizioneDefault = null;
			} else {
				// The replacement default is the first of the sorted remaining compositions.
				this.composizioneDefault = this.getComposizioniOrdinatePerSeriale().get(0);
			}
		}
		this.enforcer.removeDatoEnforcement(dc);
		// Remembered so getListaDaEliminare reports it until salvataggioTerminato.
		this.composizioniEliminate.add(dc.getID());
		this.segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	public IDatiComposizione getComposizioneDefault() {
		return this.composizioneDefault;
	}

	@Override
	public List<IDatiComposizione> getComposizioniOrdinatePerSeriale() {
		final List<IDatiComposizione> ret = new ArrayList<>(this.setComposizioni);
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiComposizione getComposizioneDaNome(String descrizione, IDatiTipoCodice tipoCodice) {
		for (IDatiComposizione dc : this.setComposizioni) {
			final String s = dc.getDescrizione(tipoCodice);
			// Objects.equals also matches when both are null, so a null descrizione finds a
			// composition with no text for that code type.
			if (Objects.equals(s, descrizione)) {
				return dc;
			}
		}
		return null;
	}

	@Deprecated
	@Override
	public Map<Integer, DatiComposizione> mapComposizioni() {
		final Map<Integer, DatiComposizione> ret = new HashMap<>();
		for (DatiComposizione dc : this.setComposizioni) {
			// Each value is the result of copia(null, null), and the map is wrapped as
			// unmodifiable.
			ret.put(dc.getID(), dc.copia(null, null));
		}
		return Collections.unmodifiableMap(ret);
	}

	public Iterable<DatiComposizione> getListaNuovi() {
		final HashSet<DatiComposizione> ret = new HashSet<DatiComposizione>();
		for (DatiComposizione dc : this.setComposizioni) {
			if (dc.isNuovo()) {
				ret.add(dc);
			}
		}
		return ret;
	}

	public Iterable<DatiComposizione> getListaModificati() {
		final HashSet<DatiComposizione> ret = new HashSet<DatiComposizione>();
		for (DatiComposizione dc : this.setComposizioni) {
			// New compositions are excluded because getListaNuovi already returns them.
			if (!dc.isNuovo() && dc.isModificato()) {
				ret.add(dc);
			}
		}
		return ret;
	}

	public Iterable<Integer> getListaDaEliminare() {
		return Collections.unmodifiableSet(this.composizioniEliminate);
	}

	public boolean isDatiModificati() {
		for (DatiComposizione dc : this.setComposizioni) {
			if (dc.isModificato()) {
				return true;
			}
		}
		// A deletion alone makes this true even if no remaining composition is flagged.
		return !this.composizioniEliminate.isEmpty();
	}

	/**
	 * Must follow reading the lists, since it marks every composition non-new and unmodified and
	 * empties the deleted IDs.
	 */
	public void salvataggioTerminato() {
		for (DatiComposizione dc : this.setComposizioni) {
			dc.setNonNuovo();
			dc.modificato = false;
		}
		this.composizioniEliminate.clear();
	}

	public boolean verificaPreSalvataggio() {
		return this.enforcer.checkEnforcementSalvataggio();
	}

	/**
	 * Linear scan of the set; returns null when no composition has this ID.
	 */
	public IDatiComposizione getComposizioneDaID(int idComposizione) {
		for (IDatiComposizione dc : this.setComposizioni) {
			if (dc.getID() == idComposizione) {
				return dc;
			}
		}
		return null;
	}

}
