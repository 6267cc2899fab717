package com.cymelia.motoreOrario.treni;

import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.orarioGrafico.InterfacciaTreni;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPercorsoPiazzamento;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Train operations of the timetable engine. Most setters check permissions, and their Javadoc says
 * whether the change goes into undo.
 */
public interface Treni extends InterfacciaTreni {

	/**
	 * Source used to pick a train's colour.
	 */
	public enum SelezioneColoreTrenoEnum {
		DA_TRENO,
		DA_CATEGORIA,
		DA_TOC
	}

	/**
	 * Creation fails when no train set is defined.
	 */
	public IDTreno creaNuovoTreno() throws NoTrainSetDefinedException;

	public IDTreno creaNuovoTreno(String numeroTreno,
			LinkedList<DatiPercorsoLocalita> percorso)
					throws NoTrainSetDefinedException;

	/**
	 * Elimina cambio numero.
	 * La modifica viene attuata direttamente e non viene salvata in undo.
	 *
	 */
	public void eliminaCambioNumero(IDTreno idTreno, int idPassaggio)
			throws PermessiException;

	/**
	 * Deletes a whole set of trains in one call; eliminaTreno does one.
	 */
	public void eliminaTreni(Set<IDTreno> idTreniDaEliminare)
			throws PermessiException;

	public void eliminaTreno(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Duplica un treno.
	 *
	 * La modifica viene attuata direttamente e non viene salvata in undo.
	 *
	 * @param idTreno
	 *            Treno da duplicare
	 * @param numero
	 *            Numero del nuovo treno
	 * @param traslazione
	 *            traslazione oraria del nuovo treno
	 *
	 * @return l'id del nuovo treno
	 */

	public IDTreno duplicaTreno(IDTreno idTreno, String numero,
			int traslazione)
					throws PermessiException, VincoloOrarioException,
					IllegalTrainNumberException, NoTrainSetDefinedException;

	/**
	 * The family range bounds can be null, as the Integer return allows.
	 */
	public Integer getAPassaggioFamiglia(IDTreno idTreno);

	/**
	 * Buffer before the train; null means none is set.
	 */
	public Integer getBufferPrima(IDTreno idTreno);

	/**
	 * Restituisce i cambi numero del treno.
	 *
	 * @param idTreno
	 *            Treno
	 */
	public LinkedList<DatiCambioNumero> getCambiNumero(IDTreno idTreno);

	@Override
	public Integer getCategoriaTreno(IDTreno idTreno);

	/**
	 * Restituisce l'id del gruppo collezioni a cui e' assegnato il treno.
	 */
	@Override
	public int getCollezioneTreno(IDTreno idTreno);

	/**
	 * With solo_stanziala set, only the compositions stored on the train are returned.
	 */
	public List<IDatiCambioComposizioneTreno> getComposizioneTreno(
			IDTreno idTreno, boolean solo_stanziala);

	/**
	 * Composition in force at the given pass.
	 */
	@Override
	public IDatiCambioComposizioneTreno getComposizioneTreno(IDTreno idTreno,
			int idPassaggio);

	/**
	 * Start of the family range; null if none is set.
	 */
	public Integer getDaPassaggioFamiglia(IDTreno idTreno);

	/**
	 * Description of the family the train belongs to.
	 */
	public String getDescrizioneFamiglia(IDTreno idTreno);

	/**
	 * Null when no operator is set.
	 */
	public Integer getGestoreTreno(IDTreno idTreno);

	/**
	 * Resolves a single number to one id; the glob forms return several.
	 */
	public IDTreno getIDTrenoDaNumero(String numeroTreno);

	/**
	 * Looks trains up by a number pattern and can match more than one.
	 */
	@Override
	public Collection<IDTreno> getIDTrenoDaNumeroGlob(String deviceName);
	
	/**
	 * Like the single form but takes more than one pattern.
	 */
	@Override
	public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String deviceName);

	/**
	 * Errors go to the given consumer instead of being raised.
	 */
	@Override
	public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String deviceName,
			Consumer<? super String> emettitoreErrori);

	/**
	 * Ids of all known trains.
	 */
	public Set<IDTreno> getListaIDTreni();

	/**
	 * Name of the train, kept apart from its number.
	 */
	public String getNomeTreno(IDTreno idTreno);

	/**
	 * The number without a pass, unlike the overload that takes one.
	 */
	@Override
	public String getNumeroTreno(IDTreno idTreno);

	/**
	 * Restituisce il numero del treno altante alla fermata specificata.
	 */
	public String getNumeroTreno(IDTreno idTreno, int passaggio);

	/**
	 * Number before any number change takes effect.
	 */
	public String getNumeroTrenoDefault(IDTreno idTreno);

	/**
	 * Restituisce il colore del treno con il colore da treno o il colore da
	 * categoria.
	 */
	public Color getColoreTreno(IDTreno idTreno, boolean interrompi);

	/**
	 * The enum picks the source: the train's own colour, its category's or the TOC's.
	 */
	@Override
	public Color getColoreTreno(IDTreno idTreno,
			SelezioneColoreTrenoEnum dovePrendereColore);

	/**
	 * Nel caso che il treno faccia parte di una famiglia, restituisce il
	 * numero del treno usato per lo standard di famiglia.
	 *
	 * @param idTreno
	 *            Treno di cui ricercare il numero
	 */
	public String getNumeroTrenoFamiglia(IDTreno idTreno);

	/**
	 * Suffix added to the number for a train in a family.
	 */
	public String getSuffissoTrenoFamiglia(IDTreno t);

	/**
	 * True when the train uses its default number.
	 */
	public boolean isNumeroTrenoDefault(IDTreno t);

	/**
	 * Restituisce il passaggio della famiglia corrispondente al passaggio
	 * specificato del treno.
	 */
	public int getPassaggioFamigliaDaPassaggioTreno(IDTreno idTreno,
			int passaggio);

	/**
	 * Restituisce il passaggio del treno corrispondente al passaggio
	 * specificato della famiglia.
	 */
	public int getPassaggioTrenoDaPassaggioFamiglia(IDTreno idTreno,
			int passaggio);

	/**
	 * For a family train this may be the family route; getPercorsoTrenoSingolo always gives the
	 * train's own.
	 */
	@Override
	public LinkedList<DatiPercorsoLocalita> getPercorso(IDTreno idTreno);

	/**
	 * Restituisce il percorso del treno singolo, anche se il treno fa parte di
	 * famiglia.
	 */
	public LinkedList<DatiPercorsoLocalita> getPercorsoTrenoSingolo(
			IDTreno idTreno);

	/**
	 * Periods in which the train runs.
	 */
	public LinkedList<DatiPeriodicitaTreno> getPeriodicitaTreno(IDTreno idTreno);

	/**
	 * Restituisce il tempo di riferimento RTC per il treno.
	 */
	public Long getRTCTime(IDTreno idTreno);

	/**
	 * Folder paired with the RTC time; both are set and reset together.
	 */
	public String getRTCFolder(IDTreno idTreno);

	/**
	 * Sets the RTC time and folder together.
	 */
	public void setRTCTimeAndFolder(IDTreno idTreno, long rtc, String rtcFolder)
			throws PermessiException;

	/**
	 * Clears the RTC time and folder together.
	 */
	public void resetRTCTimeAndFolder(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Stored input for running time calculation, kept as a string.
	 */
	public String getDatiCalcoloTDP(IDTreno idTreno);

	/**
	 * Stores the running time calculation input.
	 */
	public void setDatiCalcoloTDP(IDTreno idTreno, String dati)
			throws PermessiException;

	/**
	 * Flag saying whether the extensions have already been calculated.
	 */
	public boolean isAllungamentiCalcolati(IDTreno idTreno);

	/**
	 * Sets the calculated extensions flag.
	 */
	public void setAllungamentiCalcolati(IDTreno idTreno, boolean calcolati)
			throws PermessiException;

	/**
	 * Only the placements set on the train itself, keyed by pass id.
	 */
	public Map<Integer, DatiPercorsoPiazzamento> getPiazzamentiSpecificiTreno(
			IDTreno idTreno);

	/**
	 * Restituisce l'id del binario calcolato per la fermata, senza tenere
	 * conto di eventuale piazzamento specifico.
	 */
	public Integer getIdBinarioPiazzamentoCalcolato(IDTreno idTreno,
			int idPassaggio);

	/**
	 * Restituisce valore corrispondente all'impostazione "da calcolare".
	 */
	public boolean isPiazzamentoCalcolato(IDTreno idTreno, int idPassaggio);

	/**
	 * Null when the train has no stored version.
	 */
	public Integer getVersioneTreno(IDTreno idTreno);

	/**
	 * True when the train has unsaved changes.
	 */
	public boolean isModificato(IDTreno idTreno);

	/**
	 * Inactive trains are not drawn and not counted.
	 */
	public boolean isTrenoAttivo(IDTreno idTreno);

	/**
	 * Modifica arco di percorso di un determinato passaggio.
	 *
	 * La modifica viene attuata solo nella copia cache e la modifica viene
	 * salvata nella lista di modifiche per l'undo contestualmente.
	 *
	 */
	public boolean modificaArcoPassaggio(IDTreno idTreno, int idPassaggio,
			int idDatiArcoSuccessivo)
					throws PermessiException;

	/**
	 * Modifica la localita' a cui e' riferito un passaggio.
	 *
	 * La modifica viene attuata direttamente e non viene salvata in undo.
	 */
	public boolean modificaLocalitaPassaggio(IDTreno idTreno, int idPassaggio,
			int idDatiArcoSuccessivo)
					throws PermessiException;

	/**
	 * Modifica l'orario di arrivo.
	 *
	 * La modifica viene attuata solo nella copia cache e la modifica viene
	 * salvata nella lista di modifiche per l'undo contestualmente.
	 *
	 */
	public boolean setOraArrivo(IDTreno idTreno, int idPassaggio,
			boolean salva_undo, int oraArrivo)
					throws PermessiException;

	/**
	 * Modifica l'orario di partenza.
	 *
	 * La modifica viene attuata solo nella copia cache e la modifica viene
	 * salvata nella lista di modifiche per l'undo contestualmente.
	 *
	 */
	public boolean setOraPartenza(IDTreno idTreno, int idPassaggio,
			boolean salva_undo, int oraPartenza)
					throws PermessiException;

	/**
	 * Modifica il flag per l'operazione passata.
	 *
	 * La modifica viene attuata direttamente e non viene salvata in undo.
	 *
	 */
	public boolean setTipoPassaggio(IDTreno idTreno, int idPassaggio,
			TipoPassaggio tipo, boolean attivo)
					throws PermessiException;

	/**
	 * Inserisce nuovi passaggi per la linea.
	 *
	 */
	public void nuoviPassaggiLinea(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Aggiunge nuovo passaggio alla fine del percorso.
	 * Il potenziale vincolo di non modificabilita' viene ignorato.
	 *
	 */
	public void nuovoPassaggioFine(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Aggiunge nuovo passaggio all'inizio del percorso.
	 * Il potenziale vincolo di non modificabilita' viene ignorato.
	 *
	 */
	public void nuovoPassaggioInizio(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Modifica il percorso tra due passaggi con i nuovi archi indicati.
	 *
	 * La modifica viene attuata direttamente e non viene salvata in undo.
	 *
	 */
	public void reroute(IDTreno idTreno, int idPassaggioInizio,
			int idPassaggioFine, List<DatiArco> nuoviArchi)
					throws PermessiException, RerouteException,
					ConflittoCorrispondenzeException;

	/**
	 * Rimuove passaggio alla fine del percorso.
	 * Il potenziale vincolo di non modificabilita' viene ignorato.
	 *
	 */
	public void rimuoviPassaggioFine(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Rimuove passaggio all'inizio del percorso.
	 * Il potenziale vincolo di non modificabilita' viene ignorato.
	 *
	 */
	public void rimuoviPassaggioInizio(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Imposta l'A passaggio della famiglia.
	 * Le modifiche vengono attuate sulla copia cache e non viene salvato nulla
	 * in UNDO.
	 *
	 */
	public void setAPassaggioFamiglia(IDTreno idTreno, int idPassaggio)
			throws VincoloOrarioException, PermessiException;

	/**
	 * Null clears the published arrival.
	 */
	public void setArrivoPubblicato(IDTreno idTreno, int idPassaggio,
			Integer tempo)
					throws PermessiException;

	/**
	 * Null clears the buffer.
	 */
	public void setBufferPrima(IDTreno idTreno, Integer bufferPrima)
			throws PermessiException;

	/**
	 * Imposta un cambio numero per il passaggio indicato del treno.
	 * L'operazione e' eseguita direttamente e non prevede undo.
	 *
	 * @param idTreno
	 *            Treno
	 * @param idPassaggio
	 *            Passaggio
	 * @param numero
	 *            nuovo numero a partire dal passaggio
	 *
	 * @return true se il cambio numero è andato a buon fine
	 */
	public boolean setCambioNumero(IDTreno idTreno, int idPassaggio,
			String numero)
					throws PermessiException, IllegalTrainNumberException;

	/**
	 * Sets the train's category by id.
	 */
	public void setCategoriaTreno(IDTreno idTreno, int idCategoria)
			throws PermessiException;

	/**
	 * Imposta la collezione per il treno.
	 */
	public void setCollezioneTreno(IDTreno idTreno, int idCollezione)
			throws PermessiException;

	/**
	 * Imposta la composizione del treno.
	 *
	 */
	public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione comp)
			throws PermessiException;

	/**
	 * Imposta la composizione del treno per un determinato passaggio.
	 *
	 */
	public void setComposizioneTreno(IDTreno idTreno, IDatiComposizione comp,
			int passaggio)
					throws PermessiException;

	/**
	 * Imposta la composizione del treno per un determinato passaggio con i
	 * parametri aggiuntivi.
	 *
	 * @param composizione
	 *            Composizione
	 * @param passaggio
	 *            Passaggio
	 * @param rango
	 *            Rango. Può essere <code>null</code>
	 * @param lunghezzaTrailer
	 *            Lunghezza dei trailer. Può essere <code>null</code>
	 * @param pesoTrailer
	 *            Peso dei trailer. Può essere <code>null</code>
	 * @param lunghezzaTotale
	 *            Lunghezza totale. Può essere <code>null</code>
	 * @param pesoTotale
	 *            Peso totale. Può essere <code>null</code>
	 * @param velocitaMassima
	 *            Velocità massima. Può essere <code>null</code>
	 *
	 */
	public void setComposizioneTreno(IDTreno idTreno,
			IDatiComposizione composizione, int passaggio,
			IDatiRango rango, Double lunghezzaTrailer,
			Double pesoTrailer, Double lunghezzaTotale, Double pesoTotale,
			Double velocitaMassima)
					throws PermessiException;

	/**
	 * Rimuove la composizione del treno, se impostata, per il passaggio
	 * specificato.
	 *
	 */
	public void rimuoviComposizioneTreno(IDTreno idTreno, int passaggio)
			throws PermessiException;

	/**
	 * Imposta il rango del treno per un determinato passaggio.
	 *
	 */
	public void setRangoTreno(IDTreno idTreno, IDatiRango rango, int passaggio)
			throws PermessiException;

	/**
	 * Imposta la lunghezza trailer del treno per un determinato
	 * passaggio.
	 *
	 */
	public void setLunghezzaTrailerTreno(IDTreno idTreno, Double trailer,
			int passaggio)
					throws PermessiException;

	/**
	 * Imposta il peso dei trailer del treno per un determinato passaggio.
	 *
	 */
	public void setPesoTrailerTreno(IDTreno idTreno, Double pesoTrailer,
			int passaggio)
					throws PermessiException;

	/**
	 * Imposta la lunghezza totale del treno per un determinato passaggio.
	 *
	 */
	public void setLunghezzaTotaleTreno(IDTreno idTreno, Double lunghezzaTotale,
			int passaggio)
					throws PermessiException;

	/**
	 * Imposta il peso totale del treno per un determinato passaggio.
	 *
	 */
	public void setPesoTotaleTreno(IDTreno idTreno, Double pesoTotale,
			int passaggio)
					throws PermessiException;

	/**
	 * Imposta la velocità massima del treno per un determinato passaggio.
	 *
	 */
	public void setVelocitaMassimaTreno(IDTreno idTreno,
			Double velocitaMassima,
			int passaggio)
					throws PermessiException;

	/**
	 * Compatta la composizione del treno.
	 *
	 */
	public void compattaComposizioneTreno(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Imposta il Da passaggio della famiglia.
	 *
	 * Le modifiche sono applicate sulla copia cache e non viene salvata
	 * nessuna informazione in UNDO.
	 *
	 */
	public void setDaPassaggioFamiglia(IDTreno idTreno, int idPassaggio)
			throws VincoloOrarioException, PermessiException;

	/**
	 * Null clears the operator.
	 */
	public void setGestoreTreno(IDTreno idTreno, Integer idGestore)
			throws PermessiException;

	/**
	 * Sets the train's name.
	 */
	public void setNomeTreno(IDTreno idTreno, String nome)
			throws PermessiException;

	/**
	 * Imposta il numero del treno e applica il suffisso (se presente) alle
	 * fermate successive a quella in cui sono stati cambiati il numero e il
	 * suffisso.
	 *
	 * Le modifiche sono applicate direttamente e non e' prevista nessuna
	 * procedura di undo.
	 *
	 */
	public boolean setNumeroTreno(IDTreno idTreno, String numero)
			throws PermessiException, IllegalTrainNumberException;

	/**
	 * Imposta il colore del treno solo se esso rappresenta un treno singolo. In
	 * caso contrario nessuna modifica viene applicata.
	 */
	public boolean setColoreTreno(IDTreno idTreno, Color c)
			throws PermessiException;

	/**
	 * Imposta il flag per indicare che gli orari sono interpolati.
	 *
	 * La modifica viene attuata solo nella copia cache e la modifica viene
	 * salvata nella lista di modifiche per l'undo contestualmente.
	 *
	 */
	public boolean setOrarioInterpolato(IDTreno idTreno, int idPassaggio,
			boolean interpolato)
					throws PermessiException;

	/**
	 * Cancella i dati di pubblicazione nei campi arrivo-partenza della maschera
	 * treno-matrice di un determinato insieme di treni.
	 */
	public void eliminaPubblicatoTreni(Set<IDTreno> idTreni)
			throws PermessiException;

	/**
	 * Null clears the published departure.
	 */
	public void setPartenzaPubblicata(IDTreno idTreno, int idPassaggio,
			Integer tempo)
					throws PermessiException;

	/**
	 * Null clears the set speed.
	 */
	public void setVelocitaImpostazione(IDTreno idTreno, int idPassaggio,
			Integer velocita)
					throws PermessiException;

	/**
	 * Null clears the maximum speed for that pass.
	 */
	public void setVelocitaMassima(IDTreno idTreno, int idPassaggio,
			Integer velocita)
					throws PermessiException;

	/**
	 * Imposta un Service Code per il passaggio indicato del treno.
	 * <b>NB: questa modifica non viene scritta nel DB.</b>
	 *
	 */
	public void setServiceCode(IDTreno idTreno, int idPassaggio,
			String serviceCode);

	/**
	 * Replaces the whole route.
	 */
	public void setPercorsoTreno(IDTreno idTreno,
			LinkedList<DatiPercorsoLocalita> nuovoPercorso)
					throws PermessiException;

	/**
	 * Checks a proposed route without saving it; errors are reported, not thrown.
	 */
	public void controllaPercorsoTreno(IDTreno idTreno,
			LinkedList<DatiPercorsoLocalita> nuovoPercorso);

	/**
	 * Errors are sent to the given consumer as messages.
	 */
	public void controllaPercorsoTreno(IDTreno idTreno,
			LinkedList<DatiPercorsoLocalita> nuovoPercorso,
			Consumer<? super String> emettitoreErrori);

	/**
	 * Each error also carries an integer.
	 */
	public void controllaPercorsoTreno(IDTreno idTreno,
			LinkedList<DatiPercorsoLocalita> nuovoPercorso,
			BiConsumer<? super String, Integer> emettitoreErrori);

	/**
	 * Replaces all the train's periodicities.
	 */
	public void setPeriodicitaTreno(IDTreno idTreno,
			List<DatiPeriodicitaTreno> nuovePeriodicita)
					throws PermessiException;

	/**
	 * Restores the default periodicity.
	 */
	public void setPeriodicitaTrenoDefault(IDTreno idTreno)
			throws PermessiException;

	/**
	 * Null clears the specific placement and falls back to the calculated one.
	 */
	public void setPiazzamento(IDTreno idTreno, int idPassaggio, Integer idBinario)
			throws PermessiException, PiazzamentoException;

	/**
	 * Imposta il tempo di percorrenza addizionale per la famiglia.
	 *
	 */
	public void setTDPAdd(IDTreno idTreno, int idPassaggio,
			Integer tdpAdd, boolean salva_undo)
					throws PermessiException, VincoloOrarioException;

	/**
	 * Imposta il tempo di percorrenza minimo per la famiglia.
	 *
	 */
	public void setTDPMinimo(IDTreno idTreno, int idPassaggio,
			Integer tdpMinimo, boolean salva_undo)
					throws PermessiException, VincoloOrarioException;

	/**
	 * Imposta il tempo di percorrenza suppletivo per la famiglia.
	 *
	 */
	public void setTDPSupp(IDTreno idTreno, int idPassaggio,
			Integer tdpSupp, boolean salva_undo)
					throws PermessiException, VincoloOrarioException;

	/**
	 * Imposta il tempo di percorrenza ultimo per la famiglia.
	 *
	 */
	public void setTDPUlt(IDTreno idTreno, int idPassaggio,
			Integer tdpUlt, boolean salva_undo)
					throws PermessiException, VincoloOrarioException;

	/**
	 * Imposta il tempo di sosta addizionale per la famiglia.
	 *
	 */
	public void setTDSAdd(IDTreno idTreno, int idPassaggio,
			Integer tdsAdd, boolean salva_undo)
					throws PermessiException;

	/**
	 * Imposta il tempo di sosta totale minimo per la famiglia.
	 *
	 */
	public void setTDSMinimo(IDTreno idTreno, int idPassaggio,
			Integer tdsMinimo, boolean salva_undo)
					throws PermessiException;

	/**
	 * Imposta il tempo di sosta suppletivo per la famiglia.
	 *
	 */
	public void setTDSSupp(IDTreno idTreno, int idPassaggio,
			Integer tdsSupp, boolean salva_undo)
					throws PermessiException;

	/**
	 * Imposta il tempo di sosta per un determinato passaggio.
	 *
	 */
	public void setTempoDiSosta(IDTreno idTreno, int idPassaggio, int tempoDiSosta,
			boolean salva_undo)
					throws PermessiException;

	/**
	 * Imposta il tempo di percorrenza per un determinato passaggio.
	 *
	 * <b>N.B.: Il tempo deve essere in minuti interi. Non sono gestiti decimi
	 * di minuto.</b>
	 *
	 * Le modifiche vengono applicate sulla copia cache e nel caso non viene
	 * salvato nulla in UNDO.
	 *
	 */
	public void setTempoPercorrenza(IDTreno idTreno, int idPassaggio,
			int minuti, boolean salva_undo)
					throws PermessiException;

	/**
	 * Imposta il treno come attivo o non attivo.
	 *
	 * N.B.: Il termine "attivo"/"non attivo" indica che il treno e' attivo e
	 * verra' visualizzato nei grafici e sara' conteggiato nei totali.
	 *
	 * La modifica viene applicata solo nella copia cache.
	 *
	 */
	public void setTrenoAttivo(IDTreno idTreno, boolean attivo)
			throws VincoloOrarioException, PermessiException;

	/**
	 * Trasla di un valore temporale tutti gli orari dei passaggi di una lista
	 * di treni.
	 *
	 * @param traslazione
	 *            traslazione in minuti
	 *
	 * @return <code>true</code> se tutto e' andato bene.
	 */
	public boolean traslaOrari(Set<IDTreno> idTreni, int traslazione)
			throws VincoloOrarioException, PermessiException;

	/**
	 * Trasla di un valore temporale tutti gli orari dei passaggi di un treno.
	 *
	 * @param traslazione
	 *            traslazione in minuti
	 *
	 * @return <code>true</code> se tutto e' andato bene.
	 */
	public boolean traslaOrario(IDTreno idTreno, int traslazione)
			throws VincoloOrarioException, PermessiException;

}
