package com.cymelia.motoreOrario.rotabili;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiRotabile;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interfaccia per l'annesso modulo di gestione dei rotabili.
 *
 */
public interface Rotabili {

	/**
	 * Composition used when nothing more specific is set.
	 */
	public IDatiComposizione getComposizioneDefault();

	/**
	 * Compares two collections of compositions as a whole rather than element by element.
	 */
	public boolean composizioniEquivalenti(Collection<IDatiComposizione> c1,
			Collection<IDatiComposizione> c2);

	/**
	 * Restituisce la mappa dei rotabili con il relativo id a cui sono
	 * associati.
	 */
	@Deprecated
	public Map<Integer, DatiRotabile> mapRotabili();

	/**
	 * Restituisce i treni che sono associati al rotabile.
	 */
	public Set<IDTreno> getTreniRotabile(IDatiRotabile rotabile);

	/**
	 * Crea un nuovo rotabile con la descrizione indicata.
	 */
	public IDatiRotabile nuovoRotabile(String descrizione);

	/**
	 * Crea un nuovo rotabile.
	 *
	 * @return il rotabile creato
	 */
	public IDatiRotabile nuovoRotabile(String descrizione,
			IDatiParteComposizione parteComposizione);

	/**
	 * Changes only the description; the rotable keeps its identity and its train links.
	 */
	public void setDescrizioneRotabile(IDatiRotabile rotabile,
			String descrizione);

	/**
	 * Links the rotable to a composition part.
	 */
	public void setParteComposizioneRotabile(IDatiRotabile rotabile,
			IDatiParteComposizione parte);

	/**
	 * Elimina un rotabile.
	 *
	 */
	public boolean eliminaRotabile(IDatiRotabile rotabile);

	/**
	 * Returns the rotables as an ordered list, unlike the id keyed maps.
	 */
	public List<IDatiRotabile> getRotabiliOrdinati();

	/**
	 * Looks a rotable up by its description, so descriptions act as a lookup key.
	 */
	public IDatiRotabile getRotabileDaDescrizione(String descrizione);

	/**
	 * Imposta i rotabili di un treno su un determinato passaggio.
	 *
	 */
	public void setRotabiliPassaggioTreno(IDTreno idTreno, int pass,
			List<IDatiRotabiliTreno> lista);

	/**
	 * Resets the rotable data held by this module.
	 */
	public void resetRotabili();

	/**
	 * Restituice la mappa delle collezioni con il relativo id a cui sono
	 * associate.
	 */
	public Map<Integer, DatiCollezione> mapCollezioni();

	/**
	 * Restituisce l'id della collezione creata.
	 */

	public int creaNuovaCollezione(String descrizione);

	/**
	 * An inactive collection keeps its id and its data.
	 */
	public boolean isCollezioneAttiva(int idCollezione);

	public void setCollezioneAttiva(int idCollezione, boolean attiva);

	public void setDescrizioneCollezione(int idCollezione, String descrizione);

	/**
	 * The stroke is passed as a string.
	 */
	public void setStrokeCollezione(int idCollezione, String stroke);

	/**
	 * Elimina la collezione e rimuove da tutti i treni il riferimento a questa
	 * collezione.
	 */
	public void eliminaCollezione(int idCollezione);

	/**
	 * Map of collection groups keyed by group id.
	 */
	public Map<Integer, DatiGruppoCollezioni> mapGruppiCollezioni();

	/**
	 * Restituisce l'id del gruppo collezioni creato.
	 */
	public int creaNuovoGruppoCollezioni(String descrizione,
			Collection<Integer> idCollezioni);

	/**
	 * Changes only the group description.
	 */
	public void setDescrizioneGruppoCollezioni(int idGruppo,
			String descrizione);

	/**
	 * Replaces the whole set of collections in the group, unlike the add and remove calls that
	 * change one at a time.
	 */
	public void setCollezioniIncluseInGruppo(int idGruppo,
			Collection<Integer> idCollezioni);

	public void addCollezioneAGruppoCollezioni(int idGruppo, int idCollezione);

	public void removeCollezioneDaGruppoCollezioni(int idGruppo,
			int idCollezione);

	/**
	 * Removes the group by its id.
	 */
	public void eliminaGruppoCollezioni(int idGruppo);
}
