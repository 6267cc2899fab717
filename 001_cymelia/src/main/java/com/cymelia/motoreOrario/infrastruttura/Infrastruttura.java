/*
 * Declares the operations over the infrastructure model: locations, depots, arcs, station tracks,
 * per-arc location data, platforms, straight itineraries in stations and junctions, lines with
 * their progressives, and corridors. Elements are addressed by integer ids. Locations and arcs are
 * added and modified with an ErroreCreazioneElementoInfra outcome, while their deletion answers
 * with a boolean. Name lookups are keyed by a code type, given either as an id or as an
 * IDatiTipoCodice.
 */
package com.cymelia.motoreOrario.infrastruttura;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiItinerarioDrittaStazione;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiMarciapiede;
import com.cymelia.strutture.DatiProgressivaLocalitaLinea;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

@SuppressWarnings({"Java8ReplaceMapGet", "deprecation"})
public interface Infrastruttura {
	// Outcome of aggiungi/modifica for locations and arcs: OK on success; the two
	// NOME_OBBLIGATORIO values cover an empty or duplicated mandatory name; ALTRO covers any other
	// failure.
	public enum ErroreCreazioneElementoInfra{OK, NOME_OBBLIGATORIO_VUOTO, NOME_OBBLIGATORIO_DUPLICATO, ALTRO}

	void resetDatiArcoLocalitaVerificati(); //TODO serve?
	Map<Integer, DatiLocalita> mapLocalita();
	String getNomeLocalita(final int idLocalita, final int indice);
	/**
	 * Restituisce una mappa dei nomi e id delle località con quel nome.
	 */
	Map<String, Integer> getMapNomiLocalita(
			final int idTipoCodice);
	/**
	 * Restituisce una mappa dei nomi e delle località con quel nome.
	 */
	Map<String, IDatiLocalita> getMapNomiLocalita(final IDatiTipoCodice tipoCodice);
	// Arc counterpart of getMapNomiLocalita(int): names mapped to arc ids for the given code type
	// id.
	Map<String, Integer> getMapNomiArchi(final int idTipoCodice);
	boolean isBivio(final int i);
	boolean isFermata(final int i);
	boolean isOther(final int i);
	boolean isStazione(final int i);
	boolean isLocalitaModificata(int idLocalita);
	@Deprecated
	IDatiTipoDiLocalita getTipoLocalita(int id);
	ErroreCreazioneElementoInfra aggiungiLocalita(final DatiLocalita dl);
	ErroreCreazioneElementoInfra modificaLocalita(final DatiLocalita dl);
	boolean eliminaLocalita(final int idLocalita);

	// Depots are exposed as an id mapped to a set of ids; aggiungiDeposito and eliminaDeposito
	// both take the station id first and the location id second.
	Map<Integer, Set<Integer>> mapDepositi();
	Set<Integer> getDepositiLocalita(int idLocalita);
	void aggiungiDeposito(final int idStazione, final int idLocalita);
	boolean eliminaDeposito(final int idStazione, final int idLocalita);

	Map<Integer, DatiArco> mapArchi();
	@Deprecated
	IDatiTipoDiArco getTipoArco(final int idArco);
	ErroreCreazioneElementoInfra aggiungiArco(DatiArco da);
	ErroreCreazioneElementoInfra modificaArco(DatiArco da);
	boolean eliminaArco(final int id);
	boolean isArcoInUso(int idArco);

	Map<Integer, DatiBinario> getBinariStazione(int stazione);
	int contaBinariStazione();
	String getNomeBinarioStazione(int idStazione, int idBinario, int idTipoCodice);
/**
 * Crea un nuovo binario con id e nome dati.
 */
	DatiBinario aggiungiBinario(int idStazione, int id, String nome);
	/**
	 * Crea un nuovo binario con id autogenerato.
	 */
	DatiBinario aggiungiBinario(int idStazione, String nome);
	// Overload taking a prebuilt DatiBinario; overwriteOK tells whether overwriting an existing
	// entry is acceptable, as in aggiungiMarciapiede.
	DatiBinario aggiungiBinario(final DatiBinario db, boolean overwriteOK);
	boolean modificaBinario(final DatiBinario db);
	Set<Object> eliminaBinario(final int idStazione, final int idBinario);

	// Outer key matches the idArco taken by the getters below, so each arc maps to its own inner
	// map of DatiArcoLocalita; the three getters return different selections of that inner map.
	Map<Integer, Map<Integer, DatiArcoLocalita>> mapDatiArcoLocalita();
	Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaIndet(int idArco);
	Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaNoIndet(int idArco);
	Map<Integer, DatiArcoLocalita> getDatiArcoLocalitaLegacy(int idArco);
	DatiArcoLocalita.LatoStazione getLatoArcoLocalita(int idArco, int idLoc);
	// Takes the arc's location data as a whole set, while resetDatiArcoLocalita works on one arc
	// and resetDatiArcoLocalitaVerificati takes no id.
	void modificaDatiArcoLocalita(int idArco,
			Set<DatiArcoLocalita> datiArcoLocalita);
	void resetDatiArcoLocalita(int idArco);

	MatriciStazione getMatriciStazione(int idStazione);
	/**
	 * Restituisce la mappa dei marciapiedi della stazione.
	 */
	Map<Integer, DatiMarciapiede> mapMarciapiedi(int idStazione);
	DatiMarciapiede aggiungiMarciapiede(final DatiMarciapiede dm,
			boolean overwriteOK);
	/**
	 * Modifica il marciapiede passato come argomento.
	 */
	@SuppressWarnings("UnusedReturnValue")
	boolean modificaMarciapiede(final DatiMarciapiede dm);
	boolean eliminaMarciapiede(int idStazione, int idMarciapiede);
	Set<DatiItinerarioDrittaStazione> getItinerariDrittaStazione(
			int idStazione);
	// A station itinerary is given by a set of arc ids plus a straight track id, but
	// rimuoviItinerarioDrittaStazione identifies it by the arc set alone.
	void aggiungiItinerarioDrittaStazione(int idStazione, Set<Integer> idArchi,
			int idBinarioDritta);
	void rimuoviItinerarioDrittaStazione(int idStazione, Set<Integer> idArchi);
	Set<DatiItinerarioDrittaBivio> getItinerariDrittaBivio(
			int idBivio);
	// Junction itineraries use separate entry and exit arc sets when added, but a single arc set
	// when removed.
	void aggiungiItinerarioDrittaBivio(int idBivio,
			Set<Integer> idArchiIngresso, Set<Integer> idArchiUscita);
	void rimuoviItinerarioDrittaBivio(int idBivio, Set<Integer> idArchi);

	@Deprecated
	Map<Integer, DatiLinea> mapLinee();

	IDatiLinea getLineaDaID(int idLinea);

	List<IDatiLinea> getLineeOrdinatePerSeriale();

	/**
	 * Crea una nuova linea con id autogenerato.
	 */
	IDatiLinea nuovaLinea(IDatiTipoCodice tipoCodice, String descrizione);

	/**
	 * CANCELLA anche tutti gli archi della linea, oltre alla linea stessa.
	 */
	boolean eliminaLinea(int idLinea);

	List<DatiLineaProgressive> getProgressiveLinea(int idLinea);

	List<DatiProgressivaLocalitaLinea> getProgressiveLocalitaLinea(int idLinea);

	// Progressives are read as a list and written back as a whole list for the line.
	void setProgressiveLinea(int idLinea,
			List<DatiLineaProgressive> listaDatiProgressive);

	Map<Integer, List<DatiArco>> mapArchiDirettiLinee();

	Map<Integer, IDatiCorridoio> mapCorridoi();
	IDatiCorridoio creaNuovoCorridoio(String nome);
	IDatiCorridoio creaNuovoCorridoio(String nome, String descrizione);
	boolean setNomeCorridoio(IDatiCorridoio corridoio, String nome);
	// The route is an ordered LinkedList of corridor arcs, so order matters.
	boolean setPercorsoCorridoio(IDatiCorridoio dc, LinkedList<DatiCorridoioArco> percorso);
	IDatiCorridoio getCorridoioDaNome(String nome);
	@Deprecated
	void eliminaCorridoio(int idCorridoio);
	// Object-based replacement for the deprecated id-based eliminaCorridoio.
	void eliminaCorridoio(IDatiCorridoio iDatiCorridoio);
	// Returns a boxed Boolean, so the type allows null as a third outcome besides true and false.
	Boolean archiDalloStessoLato(int idLoc, int idArcoPrimo,
			int idArcoSecondo);
	void resetRTCFamiglieETreniSingoliPerLocalita(int idLoc);
	void resetRTCFamiglieETreniSingoliPerArco(int idArco);

	/**
	 * Elenca gli id delle località corrispondenti al glob passato.
	 */
	Collection<Integer> getIDLocalitaDaGlobMultiplo(String query,
		IDatiTipoCodice idTipoCodice);

	/**
	 * Elenca gli id delle località corrispondenti al glob passato.
	 * @param errori riceve gli errori incontrati
	 */
	Collection<Integer> getIDLocalitaDaGlobMultiplo(String query,
		IDatiTipoCodice idTipoCodice, Consumer<? super String> errori);
}
