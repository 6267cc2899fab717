/*
 * Declares the operations on train families, each addressed by an integer id: creating,
 * duplicating and deleting them, reading their properties, and editing route passages, timings,
 * composition, numbering and comments. The queries take an id and declare no checked exceptions.
 * Nearly all mutators declare PermessiException, and those that change numbering or timing also
 * declare NumeroTrenoDuplicatoException or VincoloOrarioException. Per-passage setters address one
 * point of the route by idFamiglia plus a progressivo. Composition and train-size setters can also
 * be scoped to a single giornataOrario.
 */
package com.cymelia.motoreOrario.famiglie;

import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.NumeroTrenoDuplicatoException;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.RerouteException;
import com.cymelia.motoreOrario.strutture.VincoloOrarioException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Families are identified by the integer ids that creaNuovaFamiglia and duplicaFamiglia return and
 * that getListaIDFamiglie lists.
 */
public interface Famiglie {

	/****************
	 *
	 * COSTRUTTORI
	 *
	 ****************/

	Integer creaNuovaFamiglia();

	/****************
	 *
	 * METODI NORMALI
	 *
	 ****************/

	void eliminaFamiglie(Set<Integer> idFamiglie) throws PermessiException;

	/********************************
	 * Crea una nuova familia duplicata rispetto a quella data.
	 *
	 * @param idFamiglia l'id della famiglia da duplicare
	 * @param numSostit la nuova descrizione della famiglia risultato
	 * @return l'id della famiglia risultato
	 * @throws NumeroTrenoDuplicatoException eccezione
	 * @throws VincoloOrarioException eccezione
	 * @throws IllegalTrainNumberException  eccezione
	*********************************/
	int duplicaFamiglia(int idFamiglia, String numSostit) throws PermessiException, NumeroTrenoDuplicatoException, VincoloOrarioException, IllegalTrainNumberException;

	/****************
	 *
	 * QUERY
	 *
	 ****************/

	Integer getBufferPrima(int idFamiglia);

	/**
	 * Like most single-value queries here, this returns a boxed Integer, so an implementation may
	 * return null and callers should check before unboxing.
	 */
	Integer getCadenzaFamiglia(int idFamiglia);

	Integer getCategoriaFamiglia(int idFamiglia);

	/**
	 * Unlike the boxed queries beside it, this returns a primitive int, so it cannot report an
	 * absent collection with null.
	 */
	int getCollezioneFamiglia(int idFamiglia);

	/**
	 * The full list of composition changes for the family; the overload below takes a
	 * giornataOrario and yields a single entry of the same type.
	 */
	List<IDatiCambioComposizioneFamiglia> getComposizioneFamiglia(int idFamiglia);

	IDatiCambioComposizioneFamiglia getComposizioneFamiglia(int idFamiglia, int giornataOrario);

	boolean isComposizioneFamigliaUniforme(int idFamiglia);

	String getDatiCalcoloTDP(int idFamiglia);

	String getDescrizioneFamiglia(int idFamiglia);

	Color getColoreFamiglia(int idFamiglia);

	/**
	 * Reverse lookup by the same descrizione string that setDescrizioneFamiglia assigns.
	 */
	Integer getFamigliaDaDescrizione(String descrInit);

	Integer getGestoreFamiglia(int idFamiglia);

	Set<Integer> getListaIDFamiglie();

	/**
	 * A number string can resolve to several family ids, hence the Collection result.
	 */
	Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numInit);
	/**
	 * This overload also accepts a consumer that receives error messages as plain strings.
	 */
	Collection<Integer> getIDFamigliaDaNumeroGlobMultiplo(String numInit, Consumer<? super String> errors);

	Integer getNumeroCorse(int idFamiglia);

	/**
	 * Counts, first departures and progressive lookups each have a Simmetrico twin, configured
	 * through getShiftSimmetrico and getProgressiveSimmetria.
	 */
	Integer getNumeroCorseSimmetrico(int idFamiglia);

	Integer getNumeroPrimoTreno(int idFamiglia);

	Integer getPartenzaPrimoTreno(int idFamiglia);

	Integer getPartenzaPrimoTrenoSimmetrico(int idFamiglia);

	/**
	 * Returns a concrete LinkedList, the same type that setPercorsoFamiglia accepts.
	 */
	LinkedList<DatiFamigliaPercorsoLocalita> getPercorsoFamiglia(int idFamiglia);

	LinkedList<DatiPeriodicitaFamiglia> getPeriodicitaFamiglia(int idFamiglia);

	Set<Integer> getProgressiveSimmetria(int idFamiglia);

	Long getRTCTime(int idFamiglia);

	String getRTCFolder(int idFamiglia);

	Integer getShiftSimmetrico(int idFamiglia);

	Integer getStepSomma(int idFamiglia);

	Integer getTDP(int idFamiglia);

	/**
	 * An unordered set; use getTreniFamigliaOrdinati when the sequence matters.
	 */
	Set<IDTreno> getTreniFamiglia(int idFamiglia);

	List<IDTreno> getTreniFamigliaOrdinati(int idFamiglia);
	/**
	 * Maps the progressiva of a train within the family to its IDTreno; the Simmetrico variant
	 * does the same for the symmetric run.
	 */
	IDTreno getTrenoFamigliaDaProgressivaTrenoFamiglia(int idFamiglia, int progressiva);
	IDTreno getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(int idFamiglia, int progressiva);

	Integer getVersioneFamiglia(int idFamiglia);

	boolean isAllungamentiCalcolati(int idFamiglia);

	boolean isAllungamentiObbligatori(int idFamiglia);

	boolean isAllungamentiPercentualiAdd(int idFamiglia);

	boolean isAllungamentiPercentualiSupp(int idFamiglia);

	/**
	 * Returns a boxed Boolean, unlike the primitive boolean of the neighbouring is-queries, so
	 * null is possible.
	 */
	Boolean isFamigliaAttiva(int idFamiglia);

	boolean isNuova(int idFamiglia);

	boolean isModificata(int idFamiglia);

	/****************
	 *
	 * METODI SET
	 *
	 ****************/

	void setArcoInversoPassaggio(int idFamiglia, int progressivo, int idArco) throws PermessiException;

	/**
	 * Forward and inverse arcs of a passage are set separately, through setArcoPassaggio and
	 * setArcoInversoPassaggio.
	 */
	void setArcoPassaggio(int idFamiglia, int progressivo, int idArco) throws PermessiException;

	/**
	 * The argument order differs from the other passage setters: idLocalita comes first and
	 * progressivo last. It returns a boolean instead of void.
	 */
	boolean setLocalitaPassaggio(Integer idLocalita, int idFamiglia, int progressivo) throws PermessiException;

	/**
	 * Adding or removing passages at either end declares VincoloOrarioException, since the route
	 * change can affect timings.
	 */
	void nuoviPassaggiLinea(int idFamiglia) throws VincoloOrarioException, PermessiException;

	void nuovoPassaggioFine(int idFamiglia) throws VincoloOrarioException, PermessiException;

	void nuovoPassaggioInizio(int idFamiglia) throws VincoloOrarioException, PermessiException;

	void removeProgressiveSimmetria(int idFamiglia, int progressivo) throws PermessiException;

	/**
	 * Replaces the route between two progressives with the given arc data; RerouteException is
	 * separate from the timing and permission failures.
	 */
	void reroute(int idFamiglia, int progressiva1, int progressiva2, List<DatiArco> datiArcoList) throws PermessiException, RerouteException;

	void rimuoviPrimoPassaggio(int idFamiglia) throws VincoloOrarioException, PermessiException;

	void rimuoviUltimoPassaggio(int idFamiglia) throws VincoloOrarioException, PermessiException;

	void setAllungamentiCalcolati(int idFamiglia, boolean allungamentiCalcolati) throws PermessiException;

	void setAllungamentiObbligatori(int idFamiglia, boolean allungamentiObbligatori) throws PermessiException;

	/**
	 * Unlike the two void setters above, both percentage setters return a boolean.
	 */
	boolean setAllungamentiPercentualiAdd(int idFamiglia, boolean allungamentiPercentuali) throws PermessiException;

	boolean setAllungamentiPercentualiSupp(int idFamiglia, boolean allungamentiPercentuali) throws PermessiException;

	/**
	 * The Integer parameter lets a caller pass null for the published arrival time.
	 */
	void setArrivoPubblicato(int idFamiglia, int progressivo, Integer arrivoPubblicato) throws PermessiException;

	void setAssimmetriaArrivo(int idFamiglia, int progressivo, int assimmetriaArrivo) throws PermessiException;

	void setAssimmetriaPartenza(int idFamiglia, int progressivo, int assimmetriaPartenza) throws PermessiException;

	void setVelocitaImpostazione(int idFamiglia, int progressivo, Integer velocita) throws PermessiException;

	void setVelocitaImpostazioneInversa(int idFamiglia, int progressivo, Integer velocita) throws PermessiException;

	void setVelocitaMassima(int idFamiglia, int progressivo, Integer velocita) throws PermessiException;

	void setVelocitaMassimaInversa(int idFamiglia, int progressivo, Integer velocita) throws PermessiException;

	/**
	 * The two service-code setters declare no PermessiException, unlike every other per-passage
	 * setter.
	 */
	void setServiceCode(int idFamiglia, int progressiva, String value);

	void setServiceCodeInverso(int idFamiglia, int progressiva, String value);

	void setBufferPrima(int idFamiglia, int bufferPrima) throws PermessiException;

	/**
	 * Changing the cadence declares VincoloOrarioException as well as PermessiException.
	 */
	void setCadenzaFamiglia(int idFamiglia, int cadenza) throws PermessiException, VincoloOrarioException;

	void setCategoriaFamiglia(int idFamiglia, int idCategoria) throws PermessiException;

	void setCollezioneFamiglia(int idFamiglia, int collezioneID) throws PermessiException;

	/**
	 * There are three overloads: one without a day, one for a single giornataOrario, and one that
	 * replaces the whole change list.
	 */
	void setComposizioneFamiglia(int idFamiglia, IDatiComposizione datiComposizione) throws PermessiException;

	void setComposizioneFamiglia(int idFamiglia, IDatiComposizione datiComposizione, int giornataOrario) throws PermessiException;

	void setComposizioneFamiglia(int idFamiglia, List<IDatiCambioComposizioneFamiglia> lista) throws PermessiException;

	/**
	 * These per-day setters take boxed Double values, so a caller may pass null for a quantity.
	 */
	void setRangoFamiglia(int idFamiglia, IDatiRango dati, int giornataOrario) throws PermessiException;

	void setLunghezzaTrailerFamiglia(int idFamiglia, Double value, int giornataOrario) throws PermessiException;

	void setPesoTrailerFamiglia(int idFamiglia, Double value, int giornataOrario) throws PermessiException;

	void setLunghezzaTotaleFamiglia(int idFamiglia, Double value, int giornataOrario) throws PermessiException;

	void setPesoTotaleFamiglia(int idFamiglia, Double value, int giornataOrario) throws PermessiException;

	void setVelocitaMassimaFamiglia(int idFamiglia, Double value, int giornataOrario) throws PermessiException;

	/**
	 * Compaction and per-day removal both act on the same list of composition changes that
	 * getComposizioneFamiglia returns.
	 */
	void compattaComposizioneFamiglia(int idFamiglia) throws PermessiException;

	void rimuoviComposizioneFamiglia(int idFamiglia, int giornataOrario) throws PermessiException;

	void setDatiCalcoloTDP(int idFamiglia, String valore) throws PermessiException;

	/**
	 * Setting the description can fail on a duplicate or an invalid number, not only on
	 * permissions.
	 */
	void setDescrizioneFamiglia(int idFamiglia, String descrizione) throws PermessiException, NumeroTrenoDuplicatoException, IllegalTrainNumberException;

	void setColoreFamiglia(int idFamiglia, Color coloreNouvo) throws PermessiException;

	void setGestoreFamiglia(int idFamiglia, Integer idGestore) throws PermessiException;

	/**
	 * Every numbering setter from here to shiftProprietaCorse declares
	 * NumeroTrenoDuplicatoException.
	 */
	void setNumeroCorse(int idFamiglia, int numeroDiCorse) throws PermessiException, NumeroTrenoDuplicatoException;

	void setNumeroCorseSimmetrico(int idFamiglia, int numeroDiCorse) throws PermessiException, NumeroTrenoDuplicatoException;

	void setNumeroPrimoTreno(int idFamiglia, Integer numeroPrimo) throws PermessiException, NumeroTrenoDuplicatoException;

	/**
	 * The time and folder are set together and cleared together by resetRTCTimeAndFolder.
	 */
	void setRTCTimeAndFolder(int idFamiglia, long RTCTime, String RTCFolder) throws PermessiException;

	void resetRTCTimeAndFolder(int idFamiglia) throws PermessiException;

	void setShiftSimmetrico(int idFamiglia, Integer shiftSimmetrico) throws PermessiException, NumeroTrenoDuplicatoException;

	void setStepSomma(int idFamiglia, Integer stepSomma) throws PermessiException, NumeroTrenoDuplicatoException;

	void shiftProprietaCorse(int idFamiglia) throws PermessiException, NumeroTrenoDuplicatoException;

	void setOraArrivo(int idFamiglia, int progressivo, int oraArrivo, boolean destro) throws PermessiException;

	/**
	 * Only the departure setter declares VincoloOrarioException; setOraArrivo above does not.
	 */
	void setOraPartenza(int idFamiglia, int progressivo, int oraPartenza, boolean fromSposta) throws PermessiException, VincoloOrarioException;

	void setPartenzaPrimoTreno(int idFamiglia, int orarioPartenza) throws VincoloOrarioException, PermessiException;

	void setPartenzaPrimoTrenoSimmetrico(int idFamiglia, int orarioPartenza) throws VincoloOrarioException, PermessiException;

	void eliminaPubblicatoFamiglie(Set<Integer> idFamiglie) throws PermessiException;

	void setPartenzaPubblicata(int idFamiglia, int progressivo, Integer partenzaPubblicata) throws PermessiException;

	void setPercorsoFamiglia(int idFamiglia, LinkedList<DatiFamigliaPercorsoLocalita> percorso) throws VincoloOrarioException, PermessiException;

	/**
	 * Unlike the other setters it takes no idFamiglia, only the periodicity list.
	 */
	void setPeriodicitaFamiglia(LinkedList<DatiPeriodicitaFamiglia> periodicita) throws PermessiException;

	/**
	 * The arrivo flag is also present on setTipologiaPiazzamentoFamiglia, so the same passage
	 * carries placement data under both flag values.
	 */
	void setPiazzamentoFamiglia(int idFamiglia, int progressivo, int piazzamento, boolean arrivo) throws PermessiException, VincoloOrarioException;

	void setProgressiveSimmetria(int idFamiglia, int progressivoInizio) throws PermessiException;

	/**
	 * These TDP and TDS setters take boxed Integer values, so a caller may pass null.
	 */
	void setTDPAdd(int idFamiglia, int progressivo, Integer TDPAdd) throws PermessiException;

	void setTDPMinimo(int idFamiglia, int progressivo, Integer TDPMinimo) throws PermessiException;

	void setTDSAdd(int idFamiglia, int progressivo, Integer TDSAdd) throws PermessiException;

	void setTDPSupp(int idFamiglia, int progressivo, Integer TDPSupp) throws PermessiException;

	void setTDPUlt(int idFamiglia, int progressivo, Integer TDPUlt) throws PermessiException;

	void setTDSMinimo(int idFamiglia, int progressivo, Integer TDSMinimo) throws PermessiException;

	void setTDSSupp(int idFamiglia, int progressivo, Integer TDSSupp) throws PermessiException;

	void setTempoPercorrenza(int idFamiglia, int progressivo, int tempoPercorrenza) throws PermessiException;

	void setTempoSosta(int idFamiglia, int progressivo, int tempoSosta) throws PermessiException;

	void setTipoPassaggio(int idFamiglia, int progressivo, TipoPassaggio tipoPassaggio) throws PermessiException;

	void setTipologiaPiazzamentoFamiglia(int idFamiglia, int progressivo, DatiFamigliaPercorsoLocalita.TipologiaPiazzamento tipologiaPiazzamento, boolean arrivo) throws PermessiException;

	/**
	 * Shifts the times of a whole set of families by the given minutes in one call, and can fail
	 * on a timing constraint.
	 */
	void traslaOrari(Set<Integer> idFamiglie, int minuti) throws VincoloOrarioException, PermessiException;

	/****************
	 *
	 * commento
	 *
	 ****************/

	byte[] getCommentoFamiglia(int idFamiglia);

	/**
	 * The comment is stored and returned as an encoded byte array, not as a String.
	 */
	void setCommentoFamiglia(int idFamiglia, byte[] commentoEncoded) throws PermessiException;

	/****************
	 *
	 * Orario Interpolato
	 *
	 ****************/

	boolean isOrarioInterpolato(int idFamiglia, int progressivo);

	/**
	 * Returns a boolean result rather than void, unlike most setters in this interface.
	 */
	boolean setOrarioInterpolato(int idFamiglia, int progressivo, boolean stato) throws PermessiException;

}
