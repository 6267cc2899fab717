/*
 * Manages the code types shared by timetable data, each with a description, an obbligatorio flag
 * and an optional register. It keeps descriptions unique, keeps non-null registers unique, and
 * refuses to clear or delete the last obbligatorio type. Changes set the record's modificato flag
 * and notify ISegnalazioneModifiche; deletions are queued by ID, and the save path reads
 * getListaNuovi, getListaModificati and getListaDaEliminare, then calls salvataggioTerminato. The
 * default type is the obbligatorio one with the lowest ID, recomputed after flag changes and
 * deletions. Making a type obbligatorio asks registered listeners and checks that every location
 * and arc has a distinct description for it; on failure the flag is reverted.
 */
package com.cymelia.motoreOrario.datiComuni.datamodel;

import com.google.common.collect.Iterables;
import com.cymelia.motoreOrario.IGeneratoreIDs;
import com.cymelia.motoreOrario.ISegnalazioneModifiche;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiTipoCodice;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class TipiCodice implements IDatiModificati, ITipiCodice {
	private final HashSet<DatiTipoCodice> tipiCodice= new HashSet<DatiTipoCodice>();
	/**
	 * IDs of removed types awaiting deletion in storage; cleared by salvataggioTerminato.
	 */
	private final HashSet<Integer> tipiCodiceEliminati = new HashSet<Integer>();
	private final ISegnalazioneModifiche segnalazioneModifiche;
	private final IGeneratoreIDs generatoreIDs;
	/**
	 * Listeners that can veto a change of the obbligatorio flag; add and remove synchronize on
	 * this, and firing works on a copy.
	 */
	private final Set<TipoCodiceEventListener> listeners = new HashSet<TipoCodiceEventListener>();
	
	/**
	 * Location and arc maps are read, and also rewritten, by fireTipoCodiceObbligatorioChanged
	 * when a type becomes obbligatorio.
	 */
	private final Map<Integer,DatiLocalita> mapLocalita;
	private final Map<Integer,DatiArco> mapArchi;
	/**
	 * Lowest-ID obbligatorio type, or null when no type is obbligatorio.
	 */
	private DatiTipoCodice tipoCodiceDefault;
	
	public static final String TILDE = "~";
	
	public TipiCodice(Set<DatiTipoCodice> setDTC, 
			ISegnalazioneModifiche segnalazioneModifiche, 
			IGeneratoreIDs generatoreIDs,
			Map<Integer, DatiLocalita> mapLocalita, 
			Map<Integer, DatiArco> mapArchi) {
		super();
		for (DatiTipoCodice dtc : setDTC) {
			// Incoming records start unmodified so that loading alone does not make the data look
			// changed; the container is new but the record objects are shared.
			dtc.modificato = false;
			tipiCodice.add(dtc);
		}
		// Runs before the other fields are set, which works because it reads only tipiCodice.
		ricalcolaTipoCodiceDefault();
		this.segnalazioneModifiche = segnalazioneModifiche;
		this.generatoreIDs = generatoreIDs;
		this.mapLocalita = mapLocalita;
		this.mapArchi = mapArchi;
	}
	
	@Override
	public boolean isDatiModificati() {
		for(DatiTipoCodice dtc: tipiCodice) {
			if (dtc.modificato)
				return true;
		}
		if (!tipiCodiceEliminati.isEmpty())
			return true;
		return false;
	}
	
	@Override
	public IDatiTipoCodice nuovoTipoCodice(String descrizione, boolean obbligatorio) {
		if (descrizione==null||descrizione.isEmpty()) {
			throw new IllegalArgumentException("Descrizione non può essere null o vuota");
		}
		// With null as the exception no record is skipped, so any type with the same exact,
		// case-sensitive description blocks creation.
		if(controllaNomeDuplicato(null,descrizione)) {
			throw new IllegalArgumentException("Descrizione già in uso");
		}
		int nuovoIDTipoCodice = generatoreIDs.getNuovoIDTipoCodice();
		DatiTipoCodice dtc = new DatiTipoCodice(nuovoIDTipoCodice,descrizione,obbligatorio,true,null);
		// A new obbligatorio type becomes default only when there was none; otherwise the current
		// default is kept without a recompute.
		if (tipoCodiceDefault==null && obbligatorio)
			tipoCodiceDefault = dtc;
		dtc.modificato = true;
		tipiCodice.add(dtc);
		segnalazioneModifiche.datiComuniModificati(false);
		return dtc;
	}
	
	@Override
	public IDatiTipoCodice nuovoTipoCodice(String descrizione) {
		return nuovoTipoCodice(descrizione, true);
	}
	
	@Override
	public ErroreModificaTipiCodiceEnum setDescrizione(IDatiTipoCodice tipoCodice, String descrizione) {
		if (!(tipoCodice instanceof DatiTipoCodice)) {
			throw new IllegalArgumentException("Non è stata passata l'implementazione corretta di ITipoCodice (possibile?)");
		}
		DatiTipoCodice dtc = (DatiTipoCodice) tipoCodice;
		if (!tipiCodice.contains(dtc)) {
			throw new IllegalArgumentException("Non conosco il tipo codice");
		}
		if (descrizione==null||descrizione.isEmpty()) {
			throw new IllegalArgumentException("Descrizione non può essere null o vuota");
		}
		// Passing dtc as the exception lets a type keep its own description; a clash returns
		// NOME_DUPLICATO, while empty input throws.
		if(controllaNomeDuplicato(dtc, descrizione)) {
			return ErroreModificaTipiCodiceEnum.NOME_DUPLICATO;
		}
		// Setting the same description changes nothing: no modificato flag and no notification.
		if (!dtc.descrizioneCodice.equals(descrizione)) {
			dtc.modificato = true;
			dtc.descrizioneCodice = descrizione;
			segnalazioneModifiche.datiComuniModificati(false);
		}
		return ErroreModificaTipiCodiceEnum.OK;
	}
	
	@Override
	public ErroreModificaTipiCodiceEnum setObbligatorio(IDatiTipoCodice tipoCodice,boolean obbligatorio) {
		if (!(tipoCodice instanceof DatiTipoCodice)) {
			throw new IllegalArgumentException("Non è stata passata l'implementazione corretta di ITipoCodice (possibile?)");
		}
		DatiTipoCodice dtc = (DatiTipoCodice) tipoCodice;
		if (!tipiCodice.contains(dtc)) {
			throw new IllegalArgumentException("Non conosco il tipo codice");
		}
		// Counts the obbligatorio types other than this one: if A and B are obbligatorio and B is
		// cleared, the count is 1 and the change goes ahead; if only B is, the count is 0 and
		// OBBLIGATORIO_NECESSARIO is returned.
		if (!obbligatorio) {
			int numeroObbligatoriRimasti = 0;
			for(DatiTipoCodice dtc1: tipiCodice) {
				if (dtc!=dtc1&&dtc1.isObbligatorio()) {
					numeroObbligatoriRimasti += 1;
				}
			}
			if (numeroObbligatoriRimasti==0) {
				return ErroreModificaTipiCodiceEnum.OBBLIGATORIO_NECESSARIO;
			}
		}
		if (dtc.isObbligatorio()!=obbligatorio) {
			dtc.modificato=true;
			// The flag is changed before firing so that listeners and the description check see
			// the new state.
			dtc.setObbligatorio(obbligatorio);
			// A veto or a failed description check reverts the flag and returns NOME_DUPLICATO,
			// with no change notification.
			if(fireTipoCodiceObbligatorioChanged(dtc)){
				dtc.setObbligatorio(!obbligatorio);
				return ErroreModificaTipiCodiceEnum.NOME_DUPLICATO;
			};
			segnalazioneModifiche.datiComuniModificati(false);
		}
		// Recomputed even when nothing changed; clearing the flag on the current default moves the
		// default to the next lowest-ID obbligatorio type.
		ricalcolaTipoCodiceDefault();
		return ErroreModificaTipiCodiceEnum.OK;
	}
	
	@Override
	public ErroreModificaTipiCodiceEnum setRegister(IDatiTipoCodice tipoCodice, String newRegister) {
		// Runs before the type and membership checks, so an unchanged register returns OK at once;
		// Objects.equals counts two nulls as equal.
		if (Objects.equals(tipoCodice.getRegister(), newRegister) )
			return ErroreModificaTipiCodiceEnum.OK;
		if (!(tipoCodice instanceof DatiTipoCodice)) {
			throw new IllegalArgumentException("Non è stata passata l'implementazione corretta di ITipoCodice (possibile?)");
		}
		DatiTipoCodice dtc = (DatiTipoCodice) tipoCodice;
		if (!tipiCodice.contains(dtc)) {
			throw new IllegalArgumentException("Non conosco il tipo codice");
		}
		// Only non-null registers of other types are compared, so setting null never conflicts.
		for (DatiTipoCodice dtc2: tipiCodice) {
			if (dtc2!=dtc) {
				if (dtc2.getRegister()==null)
					continue;
				if (dtc2.getRegister().equals(newRegister)) {
					return ErroreModificaTipiCodiceEnum.REGISTER_DUPLICATO;
				}
			}
		}
		dtc.setRegister(newRegister);
		dtc.modificato = true;
		segnalazioneModifiche.datiComuniModificati(false);
		return ErroreModificaTipiCodiceEnum.OK;
	}
	
	@Override
	public ErroreModificaTipiCodiceEnum eliminaTipoCodice(IDatiTipoCodice tipoCodice) {
		if (!(tipoCodice instanceof DatiTipoCodice)) {
			throw new IllegalArgumentException("Non è stata passata l'implementazione corretta di ITipoCodice (possibile?)");
		}
		DatiTipoCodice dtc = (DatiTipoCodice) tipoCodice;
		if (!tipiCodice.contains(dtc)) {
			throw new IllegalArgumentException("Non conosco il tipo codice");
		}
		// Counts the obbligatorio types other than dtc, even when dtc is not obbligatorio, so if
		// no type at all is obbligatorio nothing can be deleted.
		int numeroObbligatoriRimasti = 0;
		for(DatiTipoCodice dtc1: tipiCodice) {
			if (dtc!=dtc1&&dtc1.isObbligatorio()) {
				numeroObbligatoriRimasti += 1;
			}
		}
		if (numeroObbligatoriRimasti==0) {
			return ErroreModificaTipiCodiceEnum.OBBLIGATORIO_NECESSARIO;
		}

	    // The ID is queued only when remove actually took the record out.
	    boolean eliminato = tipiCodice.remove(dtc);
	    if (eliminato) {
	        tipiCodiceEliminati.add(tipoCodice.getID());
	        segnalazioneModifiche.datiComuniModificati(false);
	    }
	    ricalcolaTipoCodiceDefault();
	    return ErroreModificaTipiCodiceEnum.OK;
	}
	
	/**
	 * For obbligatorio IDs 7, 3 and 5 the result is 3 whatever the set's iteration order; with
	 * none it stays null.
	 */
	private void ricalcolaTipoCodiceDefault() {
		tipoCodiceDefault=null;
		for (DatiTipoCodice dtc: tipiCodice) {
			if (!dtc.isObbligatorio())
				continue;
			if (tipoCodiceDefault==null) {
				tipoCodiceDefault=dtc;
				continue;
			}
			if (tipoCodiceDefault.getID()>dtc.getID())
				tipoCodiceDefault=dtc;
		}
	}
	
	/**
	 * eccezione is compared by identity, and null excludes nothing.
	 */
	private boolean controllaNomeDuplicato(DatiTipoCodice eccezione, String descrizione) {
		for(DatiTipoCodice dtc:tipiCodice) {
			if (dtc==eccezione)
				continue;
			if (dtc.getDescrizione().equals(descrizione))
				return true;
		}
		return false;
	}
	
	public TreeMap<String, IDatiTipoCodice> getNomiTipiCodice() {
		// Keys ignore case, so descriptions differing only by case share one entry, whose value is
		// the one met last in iteration.
		TreeMap<String, IDatiTipoCodice> ret = new TreeMap<String, IDatiTipoCodice>(String.CASE_INSENSITIVE_ORDER);
		for(DatiTipoCodice dtc:tipiCodice) {
			ret.put(dtc.getDescrizione(),dtc);			
		}
		return ret;
	}
	
	public TreeMap<String, IDatiTipoCodice> getNomiTipiCodiceSoloObbligatori() {
		TreeMap<String, IDatiTipoCodice> ret = new TreeMap<String, IDatiTipoCodice>(String.CASE_INSENSITIVE_ORDER);
		for(DatiTipoCodice dtc:tipiCodice) {
			if (dtc.isObbligatorio()) {
				ret.put(dtc.getDescrizione(),dtc);
			}
		}
		return ret;
	}

	@Override
	public List<IDatiTipoCodice> getTipiCodice() {
		// Sorted by the records' natural ordering.
		ArrayList<IDatiTipoCodice> ret = new ArrayList<IDatiTipoCodice>(tipiCodice.size());
		ret.addAll(tipiCodice);
		Collections.sort(ret);
		return ret;
	}

	@Override
	public IDatiTipoCodice getTipoCodiceDaNome(String nome) {
		if (nome==null)
			return null;
		for(IDatiTipoCodice tc : tipiCodice) {
			if (tc.getDescrizione().equals(nome))
				return tc;
		}
		return null;
	}

	@Override
	public IDatiTipoCodice getTipoCodiceDaId(int id) {
		for(IDatiTipoCodice tc : tipiCodice) {
			if (tc.getID()==id)
				return tc;
		}
		return null;
	}

	@Override
	public IDatiTipoCodice getTipoCodiceObbligatorioDefault() {
		return tipoCodiceDefault;
	}

	@Override
	public List<Integer> getIDOrdinatiLegacy() {
		List<Integer> ret = new ArrayList<Integer>(tipiCodice.size());
		for (DatiTipoCodice dtc : tipiCodice)
			ret.add(dtc.getID());
		Collections.sort(ret);
		return ret;
	}

	@Override
	public TreeMap<String, Integer> getNomiTipiCodiceSoloObbligatoriLegacy() {
		TreeMap<String, Integer> ret = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		for(DatiTipoCodice dtc:tipiCodice) {
			if (dtc.isObbligatorio()) {
				ret.put(dtc.getDescrizione(),dtc.getID());
			}
		}
		return ret;
	}

	@Override
	public TreeMap<String, Integer> getNomiTipiCodiceLegacy() {
		TreeMap<String, Integer> ret = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		for(DatiTipoCodice dtc:tipiCodice) {
			ret.put(dtc.getDescrizione(),dtc.getID());			
		}
		return ret;
	}

	public Map<Integer, DatiTipoCodice> getTipiCodiceLegacy() {
		HashMap<Integer,DatiTipoCodice> ret = new HashMap<Integer, DatiTipoCodice>();
		for(DatiTipoCodice dtc:tipiCodice) {
			// Values are new objects from the copy constructor, not the live records.
			ret.put(dtc.getID(),new DatiTipoCodice(dtc));			
		}
		return ret;
	}

	public Iterable<DatiTipoCodice> getListaNuovi() {
		HashSet<DatiTipoCodice> ret = new HashSet<DatiTipoCodice>();
		for (DatiTipoCodice dtc : tipiCodice) {
			if (dtc.isNuovo())
				ret.add(dtc);
		}
		return ret;
	}
	
	public Iterable<DatiTipoCodice> getListaModificati() {
		HashSet<DatiTipoCodice> ret = new HashSet<DatiTipoCodice>();
		for (DatiTipoCodice dtc : tipiCodice) {
			// New types are skipped so each is inserted once, not also updated.
			if (dtc.isNuovo())
				continue;
			if (dtc.modificato)
				ret.add(dtc);
		}
		return ret;
	}
	
	public Iterable<Integer> getListaDaEliminare() {
		// A read-only view that still reflects later deletions and the clear in
		// salvataggioTerminato.
		return Collections.unmodifiableSet(tipiCodiceEliminati);
	}
	
	/**
	 * Same linear lookup as getTipoCodiceDaId.
	 */
	public IDatiTipoCodice getTipoCodiceDaID(int idTipoCodice) {
		for (DatiTipoCodice dtc : tipiCodice) {
			if (dtc.getID()==idTipoCodice)
				return dtc;
		}
		return null;
	}

	public IDatiTipoCodice getTipoCodiceDefault() {
		return this.tipoCodiceDefault;
	}
	
	public void salvataggioTerminato() {
		for (DatiTipoCodice dtc : tipiCodice) {
			// After a save every type counts as stored and unmodified, and the deletion queue
			// empties.
			dtc.setNonNuovo();
			dtc.modificato = false;
		}
		this.tipiCodiceEliminati.clear();
	}
	
	/**
	 * Completa le descrizioni: il risultato contiene una voce per ciascun tipo codice;
	 * le descrizioni mancanti o vuote sono sostituite dalla descrizione del tipo codice
	 * obbligatorio di default preceduta da ~ (se manca anche questa, si usa "(id)").
	 * @param id
	 * @param mapDescrizioni
	 * @return
	 */
	public Map<Integer,String> completaLetturaDescrizioniOld(int id, Map<Integer,String> mapDescrizioni){
		Map<Integer,String> ret = new HashMap<Integer, String>();
		// Requires tipoCodiceDefault to be set. A missing default description is written back into
		// the caller's map: with id 42 it becomes "(42)", and every missing or blank description
		// then becomes "~(42)".
		String nomeObbligatorio = mapDescrizioni.get(tipoCodiceDefault.getID());
		if (nomeObbligatorio==null) {
			nomeObbligatorio = "("+id+")";
			mapDescrizioni.put(tipoCodiceDefault.getID(),nomeObbligatorio);
		}
		String def = TILDE + nomeObbligatorio;
		for (DatiTipoCodice dtc : tipiCodice) {
			
			String s = mapDescrizioni.get(dtc.getID());
			// Whitespace-only counts as missing, and kept values are stored trimmed; map entries
			// for IDs with no matching type are not copied.
			if (s==null||s.trim().isEmpty()) {
				ret.put(dtc.getID(),def);
			}
			else {
				ret.put(dtc.getID(),s.trim());
			}					
		}
		return ret;
	}
	
	public Iterable<Map.Entry<Integer,String>> filtraDescrizioniPerSalvataggioOld(Map<Integer,String> mapDescrizioni){
		// Drops null values and the tilde fallbacks made by completaLetturaDescrizioniOld, so only
		// explicit descriptions get saved; the result is a lazy view over the map's entries.
		return Iterables.filter(mapDescrizioni.entrySet(), entry -> entry.getValue()!=null&&!entry.getValue().startsWith(TILDE));
	}
	
	public synchronized void addTipoCodiceObbligatorioEventListener(TipoCodiceEventListener l) {
		this.listeners.add(l);
	}
	
	public synchronized void removeTipoCodiceObbligatorioEventListener(TipoCodiceEventListener l) {
		this.listeners.remove(l);
	}
	
	private boolean fireTipoCodiceObbligatorioChanged(DatiTipoCodice tipoCodice) {
		// Any listener returning false vetoes the change, yet every listener is still called
		// because of the |=.
		boolean error = false;
		if (!this.listeners.isEmpty()) {
			Set<TipoCodiceEventListener> targets;
			// The set is copied under the lock and iterated outside it, so a listener may add or
			// remove listeners during its callback.
			synchronized (this) {
				targets = new HashSet<TipoCodiceEventListener>(this.listeners);
			}
			for (TipoCodiceEventListener ev:targets) {
				error |= !ev.tipoCodiceObbligatorioChanged(tipoCodice);
			}
		}
		if (error) {
			return true;
		}
		// Only when the type becomes obbligatorio: every location, and separately every arc, needs
		// a description for it, and within each group the descriptions must be non-empty and
		// distinct.
		if (tipoCodice.isObbligatorio()) {
			HashSet<String> setNomiUsati = new HashSet<String>();
			// Seeding the empty string makes an empty description count as a duplicate, so it
			// fails the check.
			setNomiUsati.add("");
			for(DatiLocalita dl1: mapLocalita.values()) {
				String s = dl1.mappaDescrizioni.get(tipoCodice.getID());
				if (s==null) {
					return true;
				}
				// A fallback such as "~Roma" becomes "Roma" and is written back before the
				// duplicate test, so records already processed keep that change even if a later
				// record fails.
				if (s.startsWith(TILDE)) {
					s = s.substring(1);
					dl1.mappaDescrizioni.put(tipoCodice.getID(), s);
				}
				if (setNomiUsati.contains(s)) {
					return true;
				}
				setNomiUsati.add(s);
			}
			// Reset because location names and arc names are checked on their own, and one name
			// may appear once in each group.
			setNomiUsati.clear();
			setNomiUsati.add("");
			for(DatiArco da1: mapArchi.values()) {
				String s = da1.mappaDescrizioni.get(tipoCodice.getID());
				if (s==null) {
					return true;
				}
				if (s.startsWith(TILDE)) {
					s = s.substring(1);
					da1.mappaDescrizioni.put(tipoCodice.getID(), s);
				}
				if (setNomiUsati.contains(s)) {
					return true;
				}
				setNomiUsati.add(s);
			}
		}
		return false;
	}
}
