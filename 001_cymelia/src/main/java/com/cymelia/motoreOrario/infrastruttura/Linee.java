/*
 * Holds the in-memory set of lines and tracks what the next save must write: new lines, modified
 * lines and ids deleted since the last save. All lines share one unique-name enforcer built from
 * the code types; creation goes through DatiLinea.creaNuovo with that enforcer and then signals
 * segnalazioneModifiche. Deletion is refused while any arc listed for the line in
 * cacheMapLineaArchi is used by trains, families or corridors; otherwise the arcs are removed
 * through the infrastructure and the arc cache is invalidated. Lookups scan the set linearly, and
 * salvataggioTerminato resets flags and the deletion list once a save is done.
 */
package com.cymelia.motoreOrario.infrastruttura;

import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.motoreOrario.InterfacciaOrarioImpl;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceEnforcer;
import com.cymelia.motoreOrario.datiComuni.datamodel.NomeUnivocoTipiCodiceSerialComparator;
import com.cymelia.motoreOrario.datiComuni.datamodel.TipiCodice;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCorridoio;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Linee{
	/**
	 * A HashSet, so every lookup by id or description scans all lines.
	 */
	private final HashSet<DatiLinea> setLinee = new HashSet<>();
	/**
	 * Arcs per line id, read by eliminaLinea; a missing entry means there are no arcs to check or
	 * delete for that line.
	 */
	public final HashMap<Integer, HashSet<DatiArco>> cacheMapLineaArchi;
	/**
	 * Shared by every line: set on each at construction, removed from on deletion, and checked by
	 * verificaPreSalvataggio.
	 */
	private final NomeUnivocoTipiCodiceEnforcer enforcer;
	private final ISegnalazioneModifiche segnalazioneModifiche;
	private final IGeneratoreIDs generatoreIDs;
	private final InterfacciaOrarioImpl interfacciaOrario;
	/**
	 * Id delle linee eliminate dall'ultimo salvataggio.
	 */
	private final HashSet<Integer> lineeEliminate = new HashSet<>();


	public Linee(Collection<DatiLinea> datiIniziali,
		TipiCodice datiTipiCodice, ISegnalazioneModifiche segnalazioneModifiche, InterfacciaOrarioImpl interfacciaOrario
			, IGeneratoreIDs generatoreIDs) {
		if (datiIniziali==null ||
				datiTipiCodice==null ||
				segnalazioneModifiche==null ||
				interfacciaOrario==null)
				throw new IllegalArgumentException("Argomenti null!");
		this.segnalazioneModifiche = segnalazioneModifiche;
		enforcer = new NomeUnivocoTipiCodiceEnforcer(datiTipiCodice);
		// Loaded lines get the same enforcer before being added, so their names take part in
		// uniqueness checks too.
		for (DatiLinea dc : datiIniziali){
			dc.setEnforcer(enforcer);
			setLinee.add(dc);
		}
		this.interfacciaOrario = interfacciaOrario;
		this.generatoreIDs = generatoreIDs;
		cacheMapLineaArchi = new HashMap<>();
	}
	public IDatiLinea nuovaLinea(IDatiTipoCodice tipoCodice, String descrizione) {
		int nuovoIDLinea = generatoreIDs.getNuovoIDLinea();
		DatiLinea dl = DatiLinea.creaNuovo(tipoCodice, descrizione, nuovoIDLinea, enforcer, segnalazioneModifiche);
		// A null from creaNuovo means no line was created: nothing is added or signalled, though
		// the generated id has already been taken.
		if (dl==null)
			return null;
		// Marked modified explicitly, so isDatiModificati reports true until salvataggioTerminato.
		dl.modificato = true;
		setLinee.add(dl);
		segnalazioneModifiche.datiComuniModificati(false);
		return dl;
	}
	public IDatiLinea nuovaLinea(String descrizione){
		// The first mandatory code type found creates the line; every other type, including
		// further mandatory ones, then gets the same description. E.g. A (mandatory), B, C:
		// created with A, then B and C set. If none is mandatory, null is passed to creaNuovo.
		IDatiTipoCodice tcObbligatorio = null;
		HashSet<IDatiTipoCodice> tcAltri = new HashSet<>();
		for (IDatiTipoCodice tc : interfacciaOrario.getDatiComuni().
				getDatiTipiCodice().getTipiCodice()){
			if (tc.isObbligatorio() && tcObbligatorio==null)
				tcObbligatorio = tc;
			else tcAltri.add(tc);
		}
		int nuovoIDLinea = generatoreIDs.getNuovoIDLinea();
		DatiLinea dl = DatiLinea.creaNuovo(tcObbligatorio, descrizione, nuovoIDLinea, enforcer, segnalazioneModifiche);
		if (dl==null)
			return null;
		for (IDatiTipoCodice tc : tcAltri)
			dl.setDescrizione(tc, descrizione);
		setLinee.add(dl);
		segnalazioneModifiche.datiComuniModificati(false);
		return dl;
	}
	public boolean eliminaLinea(IDatiLinea dl) {
		// The argument must be a DatiLinea, otherwise the cast throws ClassCastException.
		if(!setLinee.contains((DatiLinea)dl))
			return false;
		HashSet<DatiArco> sdaOld = cacheMapLineaArchi.get(dl.getID());
		HashSet<DatiArco> sda;
		// Loops run over a copy, so they are unaffected if the cache entry changes while arcs are
		// deleted.
		if (sdaOld==null)
			sda = new HashSet<>();
		else sda = new HashSet<>(sdaOld);
		// la linea non si elimina se un suo arco è usato da treni, famiglie o corridoi
		for (DatiArco da : sda){
			HashSet<IDTreno> st = interfacciaOrario.cacheMapPercorsoArco.get(da.idArco);
			if (st!=null && !st.isEmpty())
				return false;
			HashSet<Integer> sf = interfacciaOrario.cacheMapPercorsoFamiglie.get(da.idArco);
			if (sf!=null && !sf.isEmpty())
				return false;
			for (DatiCorridoio dc : interfacciaOrario.mapCorridoi.values())
				for (DatiCorridoioArco dca : dc.datiCorridoioArchi)
					if (dca.idArco==da.idArco || dca.idArcoInverso==da.idArco)
						return false;
		}
		// Every check has passed before the first arc is deleted, so a refusal leaves the line and
		// its arcs untouched.
		for (DatiArco da : sda)
			interfacciaOrario.infrastruttura.eliminaArcoPriv(da.idArco);
		interfacciaOrario.cache.invalidaCacheArchi();
		setLinee.remove((DatiLinea)dl);
		// Dropped from the enforcer so its names stop counting, and the id is recorded for
		// getListaDaEliminare.
		enforcer.removeDatoEnforcement(dl);
		lineeEliminate.add(dl.getID());
		segnalazioneModifiche.datiComuniModificati(false);
		return true;
	}

	/**
	 *
	 * @param idLinea
	 * @return true se esiste la linea, false altrimenti
	 */
	public boolean esisteLinea(int idLinea) {
		for (IDatiLinea dl : setLinee){
			if (dl.getID()==idLinea)
				return true;
		}
		return false;
	}

	public List<IDatiLinea> getLineeOrdinatePerSeriale() {
		List<IDatiLinea> ret = new ArrayList<>(setLinee);
		// A fresh list, sorted by the serial comparator; the caller may change it without touching
		// the set.
		Collections.sort(ret, new NomeUnivocoTipiCodiceSerialComparator());
		return ret;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public Map<Integer, DatiLinea> mapLinee() {
		// Rebuilt on each call: changing the map has no effect on the set, but the values are the
		// same DatiLinea objects.
		Map<Integer, DatiLinea> mapLinee = new HashMap<>();
		for (DatiLinea dl : setLinee)
			mapLinee.put(dl.getID(), dl);
		return mapLinee;
	}

	/**
	 * An unknown id does nothing.
	 */
	public void progressiveLineaModificate(int idLinea) {
		for (DatiLinea dl : setLinee)
			if (dl.getID() == idLinea) {
				dl.modificato = true;
				return;
			}
	}

	public IDatiLinea getLineaDaNome(String descrizione, IDatiTipoCodice tipoCodice) {
		for (IDatiLinea dl : setLinee) {
			// Objects.equals lets a null description match a line with no description for that
			// code type; with several matches the first in HashSet order, which is unspecified,
			// wins.
			String s = dl.getDescrizione(tipoCodice);
			if (Objects.equals(s, descrizione))
				return dl;
		}
		return null;
	}

	public Iterable<DatiLinea> getListaNuovi(){
		HashSet<DatiLinea> ret = new HashSet<>();
		for (DatiLinea dl : setLinee)
			if (dl.isNuovo())
				ret.add(dl);
		return ret;
	}

	public Iterable<DatiLinea> getListaModificati(){
		HashSet<DatiLinea> ret = new HashSet<>();
		for (DatiLinea dl : setLinee)
			if (!dl.isNuovo() && dl.isModificato())
				ret.add(dl);
		return ret;
	}

	public Iterable<Integer> getListaDaEliminare(){
		//TODOOR controllare che un id non venga salvato e poi eliminato salvando una lista solamente con gli id di linee esistenti
		return Collections.unmodifiableSet(lineeEliminate);
	}

	/**
	 * True when any line is flagged modified or any deletion is pending.
	 */
	public boolean isDatiModificati(){
		for (DatiLinea dl : setLinee)
			if (dl.isModificato())
				return true;
		return !lineeEliminate.isEmpty();
	}

	/**
	 * Call only after the data has been written: every line becomes non-new and unmodified, and
	 * pending deletion ids are forgotten.
	 */
	public void salvataggioTerminato(){
		for (DatiLinea dc : setLinee){
			dc.setNonNuovo();
			dc.modificato = false;
		}
		lineeEliminate.clear();
	}

	public boolean verificaPreSalvataggio() {
		return enforcer.checkEnforcementSalvataggio();
	}

	public IDatiLinea getLineaDaID(int idLin) {
		for (IDatiLinea dl : setLinee)
			if (dl.getID()==idLin)
				return dl;
		// Null when no line has that id.
		return null;
	}

}
