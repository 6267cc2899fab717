package com.cymelia.base.orario.bulkbulkreroute;

import com.google.common.base.Preconditions;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container for BULK ReRouting Rules
 * 
 */
public class BulkBulkRule implements Comparable<BulkBulkRule> {
	

	private String ruleIdentifier;

	// Provenienza
	private BulkBulkRerouteStation localitaProvenienza;
	private final List<Integer> idBinariProvenienza;
	private final List<Integer> idLineeProvenienza;

	// Destinazione
	private BulkBulkRerouteStation localitaDestinazione;
	private List<Integer> idBinariDestinazione;
	private List<Integer> idLineeDestinazione;

	// Via
	private boolean isStrictMatch;
	private final List<BulkBulkRerouteViaStation> localitaVia;


	public BulkBulkRule(String ruleIdentifier) {
		super();
		this.ruleIdentifier = ruleIdentifier;

		this.localitaProvenienza = null;
		// For the origin, "any" is encoded only as an empty list. These lists are final and never
		// null.
		this.idBinariProvenienza = new ArrayList<>();
		this.idLineeProvenienza = new ArrayList<>();

		this.localitaDestinazione = null;
		// Destination track and line lists accept two encodings of "any": null, set by
		// setAny*Destinazione, and empty. The add methods recreate the list when it is null, and
		// every reader must check for null first.
		this.idBinariDestinazione = new ArrayList<>(); // null here means it
														// will match any
														// destination track
		this.idLineeDestinazione = new ArrayList<>(); // null here means it will
														// match any destination
														// line

		this.isStrictMatch = false;
		this.localitaVia = new ArrayList<>();
	}

	public String getRuleIdentifier() {
		return ruleIdentifier;
	}

	public BulkBulkRerouteStation getLocalitaProvenienza() {
		return localitaProvenienza;
	}

	public List<Integer> getIdBinariProvenienza() {
		return idBinariProvenienza;
	}

	public List<Integer> getIdLineeProvenienza() {
		return idLineeProvenienza;
	}

	public BulkBulkRerouteStation getLocalitaDestinazione() {
		return localitaDestinazione;
	}

	public List<Integer> getIdBinariDestinazione() {
		return idBinariDestinazione;
	}

	public List<Integer> getIdLineeDestinazione() {
		return idLineeDestinazione;
	}

	public boolean isStrictMatch() {
		return isStrictMatch;
	}

	public List<BulkBulkRerouteViaStation> getLocalitaVia() {
		return localitaVia;
	}

	public void setLocalitaProvenienza(BulkBulkRerouteStation localitaProvenienza) {
		this.localitaProvenienza = localitaProvenienza;
	}

	public void setLocalitaDestinazione(BulkBulkRerouteStation localitaDestinazione) {
		this.localitaDestinazione = localitaDestinazione;
	}

	/**
	 * Clearing, not nulling, is how origin lists express "any".
	 */
	public void setAnyBinarioProvenienza() {
		this.idBinariProvenienza.clear();
	}

	public void setAnyBinarioDestinazione() {
		this.idBinariDestinazione = null;
	}
	
	public void setAnyLineaProvenienza() {
		this.idLineeProvenienza.clear();
	}
	
	public void setAnyLineaDestinazione() {
		this.idLineeDestinazione = null;
	}

	public void addBinarioProvenienza(int idBinario) {
		if(!idBinariProvenienza.contains(idBinario))
			idBinariProvenienza.add(idBinario);
	}
	
	public void addLineaProvenienza(int idLinea) {
		if(!idLineeProvenienza.contains(idLinea))
			idLineeProvenienza.add(idLinea);
	}

	public void addBinarioDestinazione(int idBinario) {
		if (idBinariDestinazione == null)
			idBinariDestinazione = new ArrayList<>();
		if(!idBinariDestinazione.contains(idBinario))
			idBinariDestinazione.add(idBinario);
	}
	
	public void addLineaDestinazione(int idLinea) {
		if (idLineeDestinazione == null)
			idLineeDestinazione = new ArrayList<>();
		if(!idLineeDestinazione.contains(idLinea))
			idLineeDestinazione.add(idLinea);
	}

	public void setIsStrictMatch(boolean isStrictMatch) {
		this.isStrictMatch = isStrictMatch;
	}

	public void resetLocalitaVia() {
		this.localitaVia.clear();
	}

	/**
	 * Add a LocalitaVia to the REROUTE at the END of the collection
	 */
	public void addLocalitaVia(int idLocalita, BulkBulkRerouteStopType stopType,
			BulkBulkRerouteDatiBinarioStazione datiBinario, DatiLinea datiLineaUscente,
			BulkBulkRerouteInterpolationEnum interpolato) {
		Preconditions.checkNotNull(interpolato);
		
		// Search if the LocalitaVia is already in collection
		for (BulkBulkRerouteViaStation loc : localitaVia) {
			if (loc.getIdLocalita() == idLocalita)
				// DO nothing, duplicate detected
				return;
		}
		
		// Add locVia at the END
		localitaVia.add(new BulkBulkRerouteViaStation(idLocalita, stopType, datiBinario, datiLineaUscente, interpolato));
	}

	public boolean isRerouteValido(InterfacciaOrario io) {
		BulkBulkRerouteStation lastStation = getUltimaStazioneReroute();
		// Valid only when the edge chain built from the origin actually reaches the destination
		// station. A station id of -1 counts as undefined on either end.
		return localitaDestinazione != null && localitaDestinazione.getIdLocalita() != -1 && 
				lastStation != null && lastStation.getIdLocalita() != -1 && lastStation.getIdLocalita() == localitaDestinazione.getIdLocalita();
	}

	/**
	 * Check if specified binario is matching 'PROVENIENZA' specification. Note
	 * that both provenienza and destinazione may support ANY.
	 * 
	 * @param idBinario
	 * @return
	 */
	public boolean isBinarioProvenienzaMatching(Integer idBinario) {
		// An empty list matches every track, including a null track. A non-empty list never
		// matches null.
		return this.idBinariProvenienza.isEmpty() || (idBinario != null && this.idBinariProvenienza.contains(idBinario));
	}

	/**
	 * Check if specified binario is matching 'DESTINAZIONE' specification. Note
	 * that either provenienza and destinazione may support ANY.
	 * 
	 * @param idBinario
	 * @return
	 */
	public boolean isBinarioDestinazioneMatching(Integer idBinario) {
		// Null and empty both mean any destination track.
		return this.idBinariDestinazione == null || this.idBinariDestinazione.isEmpty() || (idBinario != null && this.idBinariDestinazione.contains(idBinario));
	}
	
	/**
	 * Check if specified linea is matching 'PROVENIENZA' specification. Note
	 * that both provenienza and destinazione may support ANY.
	 * @param idLinea
	 * @return
	 */
	public boolean isLineaProvenienzaMatching(Integer idLinea) {
		return this.idLineeProvenienza.isEmpty() || (idLinea != null && this.idLineeProvenienza.contains(idLinea));
	}
	
	/**
	 * Check if specified linea is matching 'DESTINAZIONE' specification. Note
	 * that either provenienza and destinazione may support ANY.
	 * @param idLinea
	 * @return
	 */
	public boolean isLineaDestinazioneMatching(Integer idLinea) {
		// Null and empty both mean any destination line.
		return this.idLineeDestinazione == null || this.idLineeDestinazione.isEmpty() || (idLinea != null && this.idLineeDestinazione.contains(idLinea));
	}
	
	public boolean isLocalitaProvenienzaDefinita() {
		return localitaProvenienza != null && localitaProvenienza.getIdLocalita() != -1;
	}
	
	public boolean isLocalitaDestinazioneDefinita() {
		return localitaDestinazione != null && localitaDestinazione.getIdLocalita() != -1;
	}

	/**
	 * Return a BulkBulkRerouteTrainGroup containing all the reroutes found
	 * 
	 * @param io
	 * @param idGruppoTreno
	 * @return
	 */
	public List<BulkBulkRerouteTrainGroup> getReroutings(InterfacciaOrario io, Integer idGruppoTreno) {
		List<BulkBulkRerouteTrainGroup> reroutings = new ArrayList<>();
		int passaggioInizio = 1;
		BulkBulkRerouteTrainGroup train;
		while( (train = this.getRerouting(io, idGruppoTreno, passaggioInizio)) != null) {
			reroutings.add(train);
			// Restarting at the end passage, not after it, lets a destination also act as the
			// origin of the next reroute. The loop always ends: a reroute's end passage is
			// strictly after its origin, which is never before passaggioInizio. Example: reroutes
			// 3→7 and 7→12 are both found, with searches starting at 1 and then 7.
			passaggioInizio = train.getPassaggioFine();
		}
		return reroutings;
	}

	/**
	 * Return the FIRST found BulkBulkRerouteTrainGroup that starts (passaggioInizio included) after the specified passaggio (passaggioInizio >= passaggio).
	 * Note that  it does not contain successive reroutes.
	 * 
	 * @param io
	 * @param idGruppoTreno
	 * @param passaggioIniziale (>=1)
	 * @return
	 */
	private BulkBulkRerouteTrainGroup getRerouting(InterfacciaOrario io, Integer idGruppoTreno, int passaggioIniziale) {
		BulkBulkRerouteTrainGroup reroute = null;		
		Integer passaggioPartenza = null;
		// Via stations matched since the current origin. This is reset whenever a new origin is
		// accepted.
		Set<BulkBulkRerouteViaStation> intermediateStationsPassed = new HashSet<BulkBulkRerouteViaStation>();
		
		// The loop returns at the first complete match. Otherwise it runs to the end and returns
		// null, which stops getReroutings.
		for(DatiFamigliaPercorsoLocalita dpfl : io.getFamiglie().getPercorsoFamiglia(idGruppoTreno)) {
			// Do not consider this passage (is before the min passaggio index requested)
			if(dpfl.passaggio < passaggioIniziale)
				continue;
			
			// Line of the outgoing edge, if any
			Integer idLineaUscente = dpfl.datiFamigliaPercorsoArco == null ? null
					: io.getInfrastruttura().mapArchi()
							.get(dpfl.datiFamigliaPercorsoArco.idArco).idLinea;
			// Check if it is after origin station
			if(passaggioPartenza != null) {
				// check destination
				if(dpfl.idLocalita == localitaDestinazione.getIdLocalita() && localitaDestinazione.isMatchingStopType(dpfl.tipoPassaggio)) {

					Integer idBinario = getIdBinarioPassaggioTrenoPrioritario(io, idGruppoTreno, dpfl.passaggio);
					
					if(isBinarioDestinazioneMatching(idBinario)) {
						// Destination matches !!! if no intermediate stations are specified work directly here!
						if( isLineaDestinazioneMatching(idLineaUscente) && (intermediateStationsPassed.size() == localitaVia.size()) && (!isStrictMatch || (localitaVia.size() == dpfl.passaggio - passaggioPartenza-1))) {
							// Destination binario and line are matching too! Build the reroute
							reroute = new BulkBulkRerouteTrainGroup(idGruppoTreno, passaggioPartenza, dpfl.passaggio);
							return reroute;
						}
					}
				} else {
					// it is not a destination (ignores destination piazzamento & piazzamento rule, is already checked)
					for(BulkBulkRerouteViaStation intermediateStation : localitaVia) {
						if(intermediateStation.getIdLocalita() == dpfl.idLocalita && intermediateStation.isMatchingStopType(dpfl.tipoPassaggio) && intermediateStation.isMatchingTrack(io, dpfl) && intermediateStation.isMatchingLineaUscente(dpfl.datiFamigliaPercorsoArco == null ? null : io.getInfrastruttura().mapArchi().get(dpfl.datiFamigliaPercorsoArco.idArco).idLinea) && 
								intermediateStation.isMatchingInterpolato(dpfl.orarioInterpolato)) {
							// A Set is used so a via station passed more than once counts once,
							// keeping the size comparison with localitaVia meaningful.
							intermediateStationsPassed.add(intermediateStation);
						}
					}
				}
			}
			// Check if local station is the origin of reroute
			if(dpfl.idLocalita == localitaProvenienza.getIdLocalita() && localitaProvenienza.isMatchingStopType(dpfl.tipoPassaggio)) {

				Integer idBinario = getIdBinarioPassaggioTrenoPrioritario(io, idGruppoTreno, dpfl.passaggio);
				
				if(isBinarioProvenienzaMatching(idBinario)) {
					if(isLineaProvenienzaMatching(idLineaUscente)) {
						passaggioPartenza = dpfl.passaggio;
						intermediateStationsPassed.clear();
					}
				}
			}
		}

		return reroute;
	}

	/**
	 * Extract the idBinario associated with specified train and node (passaggio).
	 * May be null if no look-up info is available
	 * @param io
	 * @param idGruppoTreno
	 * @param nodePassaggio
	 * @return
	 */
	static Integer getIdBinarioPassaggioTrenoPrioritario(InterfacciaOrario io, Integer idGruppoTreno, int nodePassaggio) {
		// Passages are 1-based: passage n is list element n-1. A missing group, or a passage
		// beyond the path, gives null, which the matching methods treat as "no track".
		if (idGruppoTreno == null || io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).size() < (nodePassaggio))
			return null;

		DatiFamigliaPercorsoLocalita dpl = io.getFamiglie().getPercorsoFamiglia(idGruppoTreno).get(nodePassaggio - 1);

		// Get the track associated with the node
		if(dpl.getPiazzamento1() != null)
			return dpl.getPiazzamento1();
		
		if(dpl.getPiazzamento2() != null)
			return dpl.getPiazzamento2();
		
		// Compute associated node path
		DatiFamigliaPercorsoLocalita dplPrec = nodePassaggio == 1 ? null : io.getFamiglie().getPercorsoFamiglia(idGruppoTreno.intValue()).get(nodePassaggio - 2);
		Integer idArcoIngresso = dplPrec == null || dplPrec.datiFamigliaPercorsoArco == null ? null : dplPrec.datiFamigliaPercorsoArco.idArco;
		Integer idArcoUscita = dpl.datiFamigliaPercorsoArco == null ? null : dpl.datiFamigliaPercorsoArco.idArco;


		MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
		if (ms == null)
			return null;
		// Only the first default track is used. A station without matrices, or with no default,
		// yields null.
		List<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
		return binariDefault != null && !binariDefault.isEmpty() ? binariDefault.get(0) : null;
	}

	/**
	 * Return a BulkBulkRerouteTrain containing all the reroutes found
	 * 
	 * @param io
	 * @param idTreno
	 * @return
	 */
	public List<BulkBulkRerouteTrain> getReroutings(InterfacciaOrario io, IDTreno idTreno) {
		List<BulkBulkRerouteTrain> reroutings = new ArrayList<>();
		int passaggioInizio = 1;
		BulkBulkRerouteTrain train;
		while( (train = this.getRerouting(io, idTreno, passaggioInizio)) != null) {
			reroutings.add(train);
			passaggioInizio = train.getPassaggioFine();
		}
		return reroutings;
	}

	/**
	 * Return the FIRST found BulkBulkRerouteTrain that starts (passaggioInizio included) after the specified passaggio (passaggioInizio >= passaggio).
	 * Note that  it does not contain successive reroutes.
	 * 
	 * @param io
	 * @param idTrain
	 * @param passaggioIniziale
	 * @return
	 */
	private BulkBulkRerouteTrain getRerouting(InterfacciaOrario io, IDTreno idTrain, int passaggioIniziale) {
		BulkBulkRerouteTrain reroute = null;
		Integer passaggioPartenza = null;
		Set<BulkBulkRerouteViaStation> intermediateStationsPassed = new HashSet<BulkBulkRerouteViaStation>();

		for(DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTrain)) {
			// Do not consider this passage (is before the min passaggio index requested)
			if(dpl.passaggio < passaggioIniziale)
				continue;
			
			// Line of the outgoing edge, if any
			Integer idLineaUscente = dpl.datiPercorsoArco==null?null:io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).idLinea;

			// Check if it is after origin station
			if(passaggioPartenza != null) {
				// check destination
				if(dpl.idLocalita == localitaDestinazione.getIdLocalita() && localitaDestinazione.isMatchingStopType(dpl.tipoPassaggio)) {
					Integer idBinario = getIdBinarioPassaggioTrenoPrioritario(io, idTrain, dpl.passaggio);
					if(isBinarioDestinazioneMatching(idBinario)) {
						// Destination matches !!! if no intermediate stations are specified work directly here!
						if( isLineaDestinazioneMatching(idLineaUscente) && (intermediateStationsPassed.size() == localitaVia.size()) && (!isStrictMatch || (localitaVia.size() == dpl.passaggio - passaggioPartenza-1))) {
							// Destination binario and line are matching too!. Build the reroute
							reroute = new BulkBulkRerouteTrain(idTrain, passaggioPartenza, dpl.passaggio);
							return reroute;
						}
					}
				} else {
					// it is not a destination (ignores destination piazzamento & piazzamento rule, is already checked)
					for(BulkBulkRerouteViaStation intermediateStation : localitaVia) {
						if(intermediateStation.getIdLocalita() == dpl.idLocalita && intermediateStation.isMatchingStopType(dpl.tipoPassaggio) && intermediateStation.isMatchingTrack(io, dpl) && intermediateStation.isMatchingLineaUscente(dpl.datiPercorsoArco==null?null:io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).idLinea) && 
								intermediateStation.isMatchingInterpolato(dpl.orarioInterpolato)) {
							intermediateStationsPassed.add(intermediateStation);
						}
					}
				}
			}
			// Check if local station is the origin of reroute
			if(dpl.idLocalita == localitaProvenienza.getIdLocalita() && localitaProvenienza.isMatchingStopType(dpl.tipoPassaggio)) {
				Integer idBinario = getIdBinarioPassaggioTrenoPrioritario(io, idTrain, dpl.passaggio);
				if(isBinarioProvenienzaMatching(idBinario)) {
					if(isLineaProvenienzaMatching(idLineaUscente)) {
						passaggioPartenza = dpl.passaggio;
						intermediateStationsPassed.clear();
					}
				}
			}
		}

		return reroute;
	}

	/**
	 * Extract the idBinario associated with specified train and node (passaggio).
	 * May be null if no look-up info is available
	 * @param io
	 * @param idTreno
	 * @param nodePassaggio
	 * @return
	 */
	static Integer getIdBinarioPassaggioTrenoPrioritario(InterfacciaOrario io, IDTreno idTreno, int nodePassaggio) {
		// Passages are 1-based: passage n is list element n-1. Out of range or null train gives
		// null.
		if (idTreno == null || io.getTreni().getPercorso(idTreno).size() < (nodePassaggio))
			return null;
		
		DatiPercorsoLocalita dpl = io.getTreni().getPercorso(idTreno).get(nodePassaggio - 1);
		
		// 1) Check piazzamento - it has the highest priority!
		if(dpl.idBinarioPiazzamento != null) {
			return dpl.idBinarioPiazzamento;
		}
		
		// Compute associated node path
		DatiPercorsoLocalita dplPrec = nodePassaggio == 1 ? null : io.getTreni().getPercorso(idTreno).get(nodePassaggio - 2);
		Integer idArcoIngresso = dplPrec == null || dplPrec.datiPercorsoArco == null ? null : dplPrec.datiPercorsoArco.idArco;
		Integer idArcoUscita = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
		
		// 2) Checks passed, get the track associated with the node
		MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
		if (ms == null)
			return null;
		List<Integer> binariDefault = ms.leggiSceltaDefaultBinari(idArcoIngresso, idArcoUscita, dpl.tipoPassaggio, false);
		return binariDefault != null && !binariDefault.isEmpty() ? binariDefault.get(0) : null;
	}

	/**
	 * Compute, starting from PROVENIENZA, the last consecutive station available in reroute
	 * (takes into account that some intermediate station may be missing)
	 * 
	 * @return the last REROUTE station in rule definition or null if localita provenienza is not defined
	 */
	BulkBulkRerouteStation getUltimaStazioneReroute() {
		// Follows outgoing edges from the origin until a station has no edge or no next station.
		// With no edges, the origin itself is returned.
		if(this.localitaProvenienza == null)
			return null;
		BulkBulkRerouteStation ultimaStazione = localitaProvenienza;
		while(ultimaStazione.getArcoUscente() != null && ultimaStazione.getArcoUscente().getProssimaStazioneReroute() != null) {
			ultimaStazione = ultimaStazione.getArcoUscente().getProssimaStazioneReroute();
		}
		return ultimaStazione;
	}

	public String getFullDescription(InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
		String str = "Rule: "+this.ruleIdentifier+"\n";
		str += "From: ";
		if(localitaProvenienza != null && !localitaProvenienza.isNone()) {
			str += io.getInfrastruttura().mapLocalita().get(localitaProvenienza.getIdLocalita()).getDescrizione(tipoCodice);
			if(!idBinariProvenienza.isEmpty()) {
				str += " tracks=[";
				for(int i=0;i<idBinariProvenienza.size();i++) {
					if(i>0)
						str += ", ";
					str += io.getInfrastruttura().getNomeBinarioStazione(localitaProvenienza.getIdLocalita(), idBinariProvenienza.get(i), tipoCodice.getID());
				}
				str += "]";
			}
			if(!idLineeProvenienza.isEmpty()) {
				str += " lines=[";
				for(int i=0;i<idLineeProvenienza.size();i++) {
					if(i>0)
						str += ", ";
					str += io.getInfrastruttura().mapLinee().get(idLineeProvenienza.get(i)).getDescrizione(tipoCodice);
				}
				str += "]";
			}
		} else
			str += "NOT DEFINED";
		str += "\n";
		str += "To: ";
		if(localitaDestinazione != null && !localitaDestinazione.isNone()) {
			str += io.getInfrastruttura().mapLocalita().get(localitaDestinazione.getIdLocalita()).getDescrizione(tipoCodice);
			if(idBinariDestinazione != null && !idBinariDestinazione.isEmpty()) {
				str += " tracks=[";
				for(int i=0;i<idBinariDestinazione.size();i++) {
					if(i>0)
						str += ", ";
					str += io.getInfrastruttura().getNomeBinarioStazione(localitaDestinazione.getIdLocalita(), idBinariDestinazione.get(i), tipoCodice.getID());
				}
				str += "]";
			}
			if(idLineeDestinazione != null && !idLineeDestinazione.isEmpty()) {
				str += " lines=[";
				for(int i=0;i<idLineeDestinazione.size();i++) {
					if(i>0)
						str += ", ";
					str += io.getInfrastruttura().mapLinee().get(idLineeDestinazione.get(i)).getDescrizione(tipoCodice);
				}
				str += "]";
			}
		} else 
			str += "NOT DEFINED";
		str += "\n";
		str += "Via "+(this.isStrictMatch?"(strictly matching) ":"");
		for(BulkBulkRerouteViaStation loc : localitaVia) {
			str += loc.getStopType() + " @ "+io.getInfrastruttura().mapLocalita().get(loc.getIdLocalita()).getDescrizione(tipoCodice) + ", ";
		}
		str += "\n";
		str += "Along path: ";
		if(localitaProvenienza != null && !localitaProvenienza.isNone() &&
		   localitaDestinazione != null && !localitaDestinazione.isNone()) {
			BulkBulkRerouteStation currentStation = localitaProvenienza;
			boolean isFirst = true;
			while(currentStation != null) {
				if(!isFirst)
					str += "-> ";
				else
					isFirst = false;
				str += io.getInfrastruttura().mapLocalita().get(currentStation.getIdLocalita()).getDescrizione(tipoCodice); // Nome stazione A
				if(currentStation.getArcoUscente() != null) {
					DatiArco da = io.getInfrastruttura().mapArchi().get(currentStation.getArcoUscente().getIdArco()); 
					str += " -> ("+io.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice) + ") ";

					currentStation = currentStation.getArcoUscente().getProssimaStazioneReroute();
				} else {
					currentStation = null;
				}
			}
			// A path that stops short of the destination is shown with a MISSING STATIONS marker
			// instead of being hidden.
			if(getUltimaStazioneReroute().getIdLocalita() != localitaDestinazione.getIdLocalita()) {
				str += "-> ... (MISSING STATIONS) ... -> " + io.getInfrastruttura().mapLocalita().get(localitaDestinazione.getIdLocalita()).getDescrizione(tipoCodice);
			}
		} else
			str += "UNDEFINED";
		return str;
	}

	@Override
	public String toString() {
		return ruleIdentifier;
	}

	void rename(String newName) {
		this.ruleIdentifier = newName;
	}
	
	void updateLocalitaProvenienza(int idLocalita) {
		if(localitaProvenienza == null)
			localitaProvenienza = new BulkBulkRerouteStation(idLocalita, BulkBulkRerouteStopType.ANY, BulkBulkRerouteDatiBinarioStazione.createKeep());
		else
			localitaProvenienza.setIdLocalita(idLocalita);
		
		idBinariProvenienza.clear();
		idLineeProvenienza.clear();
	}

	void updateStopTypeProvenienza(BulkBulkRerouteStopType stopType) {
		if(localitaProvenienza != null) {
			localitaProvenienza.setStopType(stopType);
		}
	}

	void updateLocalitaDestinazione(int idLocalita) {
		// A new station starts as ANY stop type with track data from createKeep.
		if(localitaDestinazione == null)
			localitaDestinazione = new BulkBulkRerouteStation(idLocalita, BulkBulkRerouteStopType.ANY, BulkBulkRerouteDatiBinarioStazione.createKeep());
		else
			localitaDestinazione.setIdLocalita(idLocalita);
		
		// A null list stays null, so an "any" destination setting survives the station change.
		if(idBinariDestinazione != null)
			idBinariDestinazione.clear();
		if(idLineeDestinazione != null)
			idLineeDestinazione.clear();
	}

	void updateStopTypeDestinazione(BulkBulkRerouteStopType stopType) {
		if(localitaDestinazione != null) {
			localitaDestinazione.setStopType(stopType);
		}
	}
	
	void removeBinarioProvenienza(int idBinario) {
		this.idBinariProvenienza.remove((Integer)idBinario);
	}

	void removeBinarioDestinazione(int idBinario) {
		if(idBinariDestinazione != null)
			idBinariDestinazione.remove((Integer)idBinario);
	}
	
	void removeLineaProvenienza(int idLinea) {
		this.idLineeProvenienza.remove((Integer)idLinea);
	}

	void removeLineaDestinazione(int idLinea) {
		if(idLineeDestinazione != null)
			idLineeDestinazione.remove((Integer)idLinea);
	}

	void removeLocalitaVia(BulkBulkRerouteViaStation station) {
		if(localitaVia != null)
			localitaVia.remove(station);
	}


	void addReroutingEdge(InterfacciaOrario io, BulkBulkRerouteEdge selectedEdge) throws IllegalArgumentException {
		// Check that arco is continuous with rest of the path
		BulkBulkRerouteStation ultima = getUltimaStazioneReroute();
		DatiArco datiNuovoArco = io.getInfrastruttura().mapArchi().get(selectedEdge.getIdArco());
		
		// The new edge must leave from the current last station of the chain, otherwise an
		// IllegalArgumentException is thrown. Any outgoing edge that station already has is
		// replaced, and the new end station defaults to ANY with createKeep.
		if(ultima != null && ultima.getIdLocalita() == datiNuovoArco.idLocalitaProvenienza) {
			// Ok. DatiArco continuous, build an edge & station tree
			ultima.setArcoUscente(new BulkBulkRerouteEdge(selectedEdge));
			ultima.getArcoUscente().setProssimaStazioneReroute(new BulkBulkRerouteStation(datiNuovoArco.idLocalitaDestinazione, BulkBulkRerouteStopType.ANY, BulkBulkRerouteDatiBinarioStazione.createKeep()));
		} else
			throw new IllegalArgumentException("Not continuous edge");
	}

	/**
	 * Remove the outgoing edge of the station at the specified position along the path,
	 * cutting the path there
	 * @param selectedIndex
	 */
	void removeReroutingEdgeAtIndex(int selectedIndex) {
		if(this.localitaProvenienza == null)
			return;
		
		BulkBulkRerouteStation station = this.localitaProvenienza;
		// Index 0 cuts at the origin, dropping the whole path. An index past the end of the chain
		// leaves the path unchanged.
		for(int i=0;i<selectedIndex;i++) {
			if(station != null && station.getArcoUscente() != null)
				station = station.getArcoUscente().getProssimaStazioneReroute();
			else 
				return;
		}
		if(station == null)
			return;
		// Everything after this station is detached together with the edge.
		station.setArcoUscente(null);
	}

	void resetReroutingEdges() {
		if(this.localitaProvenienza != null)
			this.localitaProvenienza.setArcoUscente(null);
	}

	@Override
	public int compareTo(BulkBulkRule o) {
		// A null identifier sorts first. When both identifiers are null, the result is -1 in
		// either direction, so the order is not symmetric.
		if(ruleIdentifier == null)
			return -1;
		if(o == null || o.getRuleIdentifier() == null)
			return 1;
		return this.ruleIdentifier.compareTo(o.getRuleIdentifier());
	}

}
