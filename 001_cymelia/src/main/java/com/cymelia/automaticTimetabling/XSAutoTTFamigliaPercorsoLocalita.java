/*
 * Holds one location of a family route, whether a stop or a pass-through, in the form used for
 * automatic timetabling: scheduled times, allowed arrival and departure windows, dwell limits, the
 * margin on the outgoing arc, the resolved tracks and the alternative tracks. The second
 * constructor derives every value from the route location, the group aggregation settings and the
 * infrastructure reached through InterfacciaOrario, then delegates to the field-by-field
 * constructor. Static helpers compute signed time deltas, which integerSum adds to the scheduled
 * times, and resolve tracks from explicit placements or from the station matrix defaults. After
 * construction the object is a plain mutable holder.
 */
package com.cymelia.automaticTimetabling;

import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.List;

/**
 * Informazioni relative alla localita' (fermata o passaggio) di un percorso di
 * famiglia, per automatic timetabling.
 */
public class XSAutoTTFamigliaPercorsoLocalita {

	/** Valore di default per le variazioni. */
	private static final int VARIAZIONE_DEFAULT = 300;

    /** Indicazione se la localita' e' critica. */
    private boolean isCritical;

    // Flessibilita' sulla scelta del binario
    private boolean trackFlexibilityAllowed;

    // Flessibilita' sull'orario cadenzato
    private Integer periodicTimetableFlexibilityDelta;
	
	/** Passaggio in cui si trova la localita' in considerazione. */
	private int passaggio;
	
	/** Tipo di passaggio. */
	private AutoTTTipoPassaggio tipoPassaggio;
	
	/** Codice della localita'. */
	private String codiceLocalita;
	
	/** Ora di arrivo. */
	private Integer arrivo;
	
	/** Ora di partenza. */
	private Integer partenza;
	
	/** Ora di arrivo minimo. */
	private Integer arrivoMinimo;
	
	/** Ora di arrivo massimo. */
	private Integer arrivoMassimo;
	
	/** Ora di partenza minima. */
	private Integer partenzaMinima;
	
	/** Ora di partenza massima. */
	private Integer partenzaMassima;
	
	/** Durata minima. */
	private Integer tempoDiSostaMinimo;
	
	/** Durata massima. */
	private Integer tempoDiSostaMassimo;
	
	/** Margine minimo sull'arco uscente. */
	private Integer margineMinimoProssimoArco;
	
	/** Nome del binario di arrivo/passaggio. */
	private String binario1;
	
	/** Nome del binario di partenza/passaggio. */
	private String binario2;
	
	/** Identificativo del binario di arrivo/passaggio. */
	private Integer idBinario1;
	
	/** Identificativo del binario di partenza/passaggio. */
	private Integer idBinario2;
	
	/** Elenco dei binari alternativi di arrivo/passaggio. */
	private List<XSAutoTTBinarioAlternativo> binariAlternativi1;
	
	/** Elenco dei binari alternativi di partenza/passaggio. */
	private List<XSAutoTTBinarioAlternativo> binariAlternativi2;
	
	/** Indicazione se orario interpolato. */
	private boolean orarioInterpolato;
	
	/** Denominazione della linea dell'arco uscente. */
	private String nomeLineaArcoUscente;
	
	/** Identificativo dell'arco uscente. */
	private Integer idArcoUscente;
	
	/**
	 * Costruttore. I parametri sono per la maggior parte i miei campi di esemplare.
	 */
	public XSAutoTTFamigliaPercorsoLocalita(int passaggio, boolean isCritical, boolean isTrackFlexibilityAllowed, Integer periodicTimetableFlexibilityDelta, 
			AutoTTTipoPassaggio tipoPassaggio, String codiceLocalita,
			Integer arrivo, Integer partenza, Integer arrivoMinimo,
			Integer arrivoMassimo, Integer partenzaMinima, Integer partenzaMassima,
			Integer tempoDiSostaMinimo, Integer tempoDiSostaMassimo, Integer margineMinimoProssimoArco,
			String binario1, String binario2,
			Integer idBinario1, Integer idBinario2, 
			List<XSAutoTTBinarioAlternativo> binariAlternativi1,
			List<XSAutoTTBinarioAlternativo> binariAlternativi2, 
			boolean orarioInterpolato, String nomeLineaArcoUscente, Integer idArcoUscente) {
		super();
		// Values are stored exactly as received; the two alternative-track lists are kept by
		// reference, so the caller's list and this object share the same instance.
		this.passaggio = passaggio;
		this.isCritical = isCritical;
		this.trackFlexibilityAllowed = isTrackFlexibilityAllowed;
		this.periodicTimetableFlexibilityDelta = periodicTimetableFlexibilityDelta;
		this.tipoPassaggio = tipoPassaggio;
		this.codiceLocalita = codiceLocalita;
		this.arrivo = arrivo;
		this.partenza = partenza;
		this.arrivoMinimo = arrivoMinimo;
		this.arrivoMassimo = arrivoMassimo;
		this.partenzaMinima = partenzaMinima;
		this.partenzaMassima = partenzaMassima;
		this.tempoDiSostaMinimo = tempoDiSostaMinimo;
		this.tempoDiSostaMassimo = tempoDiSostaMassimo;
		this.margineMinimoProssimoArco = margineMinimoProssimoArco;
		this.binario1 = binario1;
		this.binario2 = binario2;
		this.idBinario1 = idBinario1;
		this.idBinario2 = idBinario2;
		this.binariAlternativi1 = binariAlternativi1;
		this.binariAlternativi2 = binariAlternativi2;
		this.orarioInterpolato = orarioInterpolato;
		this.nomeLineaArcoUscente = nomeLineaArcoUscente;
		this.idArcoUscente = idArcoUscente;
	}

	/**
	 * Costruttore.
	 */
	public XSAutoTTFamigliaPercorsoLocalita(InterfacciaOrario io, boolean isTrackFlexibilityAllowed, Integer periodicTimetableFlexibilityDelta, DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga,
			Integer maxStopTime, IDatiTipoCodice tipoCodice, boolean isFamigliaFissa, boolean isStazioneFermataOpzionale) {
		// isCritical is always false on this path. A fixed family disables track flexibility,
		// drops the periodic delta, ignores the optional-stop flag and uses a delta of 0, so each
		// window collapses onto the scheduled time. Otherwise tga must be non-null, because the
		// delta helpers dereference it. Example with arrival 36000 and a 1% before-delta:
		// integerSum(36000, -360) gives arrivoMinimo 35640. The outgoing line name goes from the
		// arc id to the arc map, then to its line id, then to the line map, so both entries must
		// exist.
		this(
				dfpl.passaggio,
				false, 
				// If locked trains are yes then no variation is allowed.
				isTrackFlexibilityAllowed && !isFamigliaFissa,
				isFamigliaFissa ? null : periodicTimetableFlexibilityDelta,
				AutoTTTipoPassaggio.fromTipoPassaggio(dfpl.tipoPassaggio, isStazioneFermataOpzionale && !isFamigliaFissa),
				io.getInfrastruttura().getNomeLocalita(dfpl.idLocalita, tipoCodice.getID()),
				dfpl.oraArrivo, dfpl.oraPartenza,
				integerSum(dfpl.oraArrivo,isFamigliaFissa? 0 : getArrivalDeltaBefore(dfpl, tga)),
				integerSum(dfpl.oraArrivo,isFamigliaFissa? 0 : getArrivalDeltaAfter(dfpl, tga)),
				integerSum(dfpl.oraPartenza,isFamigliaFissa? 0 : getDepartureDeltaBefore(dfpl, tga)),
				integerSum(dfpl.oraPartenza,isFamigliaFissa? 0 : getDepartureDeltaAfter(dfpl, tga)),
				dfpl.tempoDiSostaMinimo, maxStopTime,
				getMargineMinimoProssimoArco(io, dfpl, tga),
				getNomePiazzamento(io, dfpl, tipoCodice, true),
				getNomePiazzamento(io, dfpl, tipoCodice, false),
				getIDPiazzamento(io, dfpl, true),
				getIDPiazzamento(io, dfpl, false),
				getBinariAlternativi(io, dfpl, tipoCodice, true),
				getBinariAlternativi(io, dfpl, tipoCodice, false),
				dfpl.orarioInterpolato,
				// Nome della linea dell'arco uscente
				dfpl.datiFamigliaPercorsoArco == null ? null : io.getInfrastruttura().mapLinee()
						.get(io.getInfrastruttura().mapArchi().get(dfpl.datiFamigliaPercorsoArco.idArco).idLinea).getDescrizione(tipoCodice),
				// Identificativo dell'arco uscente
				dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco
				);
	}

	/**
	 * Osservatore del margine minimo sull'arco successivo.
	 */
	private static Integer getMargineMinimoProssimoArco(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga) {
		// Returns null when there is no outgoing arc, or when a percentage rule applies but the
		// arc has no minimum running time. Example with aggregation percentage 5 and a minimum
		// running time of 600: round(600 * 0.05) gives 30.
		Integer margineMinimo = null;
		if (dfpl.datiFamigliaPercorsoArco != null) {
			// A null tga is allowed here and falls through to the family rules below.
			if (tga != null && tga.isMinimumMarginGivenAsPercentage()) {
				if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null) {
					margineMinimo = (int)
						Math.round(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo*(tga.getMinimumMarginPercentage()/100.));
				}
			} else {
				// Here the family's additional time is itself a percentage of the minimum running
				// time. A missing value gives 0, and a value of 20 on 600 gives round(120.0),
				// which is 120.
				if (io.getFamiglie().isAllungamentiPercentualiAdd(dfpl.idFamiglia)) {
					if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null) {
						margineMinimo = 0;
					} else if (dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo != null) {
						margineMinimo = (int)
							Math.round(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaMinimo*(dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale/100.));
					}
				} else {
					// Otherwise the additional time is used as an absolute margin, defaulting to
					// 0.
					margineMinimo = dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale == null ? 0 : dfpl.datiFamigliaPercorsoArco.tempoPercorrenzaAddizionale;
				}
			}
		}
		return margineMinimo;
	}

	/**
	 * Osservatore della variazione ammessa prima dell'arrivo.
	 */
	private static int getArrivalDeltaBefore(DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga) {
		// The before-delta is returned negated, so that adding it to the scheduled arrival yields
		// the lower bound of the window.
		int arrivalDeltaBefore;
		if (tga.isArrivalDeltaInSeconds()) {
			arrivalDeltaBefore = -tga.getArrivalDeltaBeforeSeconds();
		} else {
			if (dfpl.oraArrivo != null) {
				// In percentage mode the percentage is applied to the scheduled arrival value
				// itself, in float arithmetic. With 1% and 36000, round(360.0F) gives 360, which
				// becomes -360. A null arrival gives 0, although integerSum would return null for
				// it anyway.
				arrivalDeltaBefore = -Math.round(tga.getArrivalDeltaBeforePercentage()*dfpl.oraArrivo/100.F);
			} else {
				arrivalDeltaBefore = 0;
			}
		}
		return arrivalDeltaBefore;
	}

	/**
	 * Osservatore della variazione ammessa dopo l'arrivo.
	 */
	private static int getArrivalDeltaAfter(DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga) {
		// Positive counterpart of getArrivalDeltaBefore, giving the upper bound of the arrival
		// window in seconds or as a percentage of the arrival value.
		int arrivalDeltaAfter;
		if (tga.isArrivalDeltaInSeconds()) {
			arrivalDeltaAfter = tga.getArrivalDeltaAfterSeconds();
		} else {
			if (dfpl.oraArrivo != null) {
				arrivalDeltaAfter = Math.round(tga.getArrivalDeltaAfterPercentage()*dfpl.oraArrivo/100.F);
			} else {
				arrivalDeltaAfter = 0;
			}
		}
		return arrivalDeltaAfter;
	}

	/**
	 * Osservatore della variazione ammessa prima della partenza.
	 */
	private static int getDepartureDeltaBefore(DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga) {
		// Same scheme as the arrival deltas, but driven by the departure settings and the
		// scheduled departure. The result is negated to give the lower bound.
		int departureDeltaBefore;
		if (tga.isDepartureDeltaInSeconds()) {
			departureDeltaBefore = -tga.getDepartureDeltaBeforeSeconds();
		} else {
			if (dfpl.oraPartenza != null) {
				departureDeltaBefore = -Math.round(tga.getDepartureDeltaBeforePercentage()*dfpl.oraPartenza/100.F);
			} else {
				departureDeltaBefore = 0;
			}
		}
		return departureDeltaBefore;
	}

	/**
	 * Osservatore della variazione ammessa dopo la partenza.
	 */
	private static int getDepartureDeltaAfter(DatiFamigliaPercorsoLocalita dfpl, TrainGroupsAggregation tga) {
		// Upper-bound departure delta, not negated.
		int departureDeltaAfter;
		if (tga.isDepartureDeltaInSeconds()) {
			departureDeltaAfter = tga.getDepartureDeltaAfterSeconds();
		} else {
			if (dfpl.oraPartenza != null) {
				departureDeltaAfter = Math.round(tga.getDepartureDeltaAfterPercentage()*dfpl.oraPartenza/100.F);
			} else {
				departureDeltaAfter = 0;
			}
		}
		return departureDeltaAfter;
	}

	/**
	 * Osservatore dell'id del binario piazzato.
	 */
	private static Integer getIDPiazzamento(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, boolean isDirezioneNormale) {
		// Null when no track can be resolved, either explicitly or from the station defaults.
		DatiBinario db = getPiazzamento(io, dfpl, isDirezioneNormale);
		if (db == null) {
			return null;
		}
		return db.idBinario;
	}

	/**
	 * Osservatore del nome del binario piazzato.
	 */
	private static String getNomePiazzamento(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, IDatiTipoCodice tipoCodice, boolean isDirezioneNormale) {
		// The name is taken from the same DatiBinario that getIDPiazzamento resolves, rendered
		// with the requested code type.
		DatiBinario db = getPiazzamento(io, dfpl, isDirezioneNormale);
		if (db == null) {
			return null;
		}
		return db.getDescrizione(tipoCodice);
	}

	/**
	 * Osservatore del binario scelto.
	 */
	private static DatiBinario getPiazzamento(InterfacciaOrario io, DatiFamigliaPercorsoLocalita dfpl, boolean isDirezioneNormale) {
		// An explicit placement wins: piazzamento1 for the normal direction and piazzamento2 for
		// the reverse one. It is looked up directly in the station's track map.
		if (isDirezioneNormale) {
			if (dfpl.getPiazzamento1() != null) {
				return io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).get(dfpl.getPiazzamento1());
			}
		} else {
			if (dfpl.getPiazzamento2() != null) {
				return io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).get(dfpl.getPiazzamento2());
			}
		}
		MatriciStazione matriceStazione = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
		// passaggio is 1-based, so the previous location sits at index passaggio-2; for passaggio
		// 3 that is index 1. The first location has no predecessor.
		DatiFamigliaPercorsoLocalita dfplPrec = dfpl.passaggio > 1 ? io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio-2) : null;
		Integer idArco = null;
		Integer idArcoPrec = null;
		// In the normal direction the incoming arc is the previous location's outgoing arc and the
		// outgoing arc is this location's. In the reverse direction the roles swap and the inverse
		// arc ids are used. Either id may stay null at the ends of the route.
		if (isDirezioneNormale) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				idArco = dfpl.datiFamigliaPercorsoArco.idArco;
			}
			if (dfplPrec != null && dfplPrec.datiFamigliaPercorsoArco != null) {
				idArcoPrec = dfplPrec.datiFamigliaPercorsoArco.idArco;
			}
		} else {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				idArcoPrec = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
			}
			if (dfplPrec != null && dfplPrec.datiFamigliaPercorsoArco != null) {
				idArco = dfplPrec.datiFamigliaPercorsoArco.idArcoInverso;
			}
		}
		List<Integer> binariFermata = new ArrayList<Integer>();
		if (matriceStazione != null) {
			// The station matrix supplies the default track choice for the pair of incoming and
			// outgoing arcs and this location's passage type.
			List<Integer> linkedBinari = matriceStazione.leggiSceltaDefaultBinari(idArcoPrec, idArco, dfpl.tipoPassaggio, false);
			if (linkedBinari != null) {
				binariFermata.addAll(linkedBinari);
			}
		}
		// No matrix, or no default tracks, means no track is assigned.
		if (binariFermata.isEmpty()) {
			return null;
		}
		// The first default track is taken as the chosen one, matching the fallback in
		// getBinariAlternativi.
		return io.getInfrastruttura().getBinariStazione(dfpl.idLocalita).get(binariFermata.get(0));
	}
	
	/**
	 * Osservatore dei binari alternativi.
	 */
	private static List<XSAutoTTBinarioAlternativo> getBinariAlternativi(InterfacciaOrario io, 
			DatiFamigliaPercorsoLocalita dfpl, IDatiTipoCodice tipoCodice, boolean isDirezioneNormale) {
		// The arc resolution below repeats getPiazzamento step by step. The two must stay in sync,
		// or the track removed as chosen would differ from the track reported.
		MatriciStazione matriceStazione = io.getInfrastruttura().getMatriciStazione(dfpl.idLocalita);
		DatiFamigliaPercorsoLocalita dfplPrec = dfpl.passaggio > 1 ? io.getFamiglie().getPercorsoFamiglia(dfpl.idFamiglia).get(dfpl.passaggio-2) : null;
		Integer idArco = null;
		Integer idArcoPrec = null;
		if (isDirezioneNormale) {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				idArco = dfpl.datiFamigliaPercorsoArco.idArco;
			}
			if (dfplPrec != null && dfplPrec.datiFamigliaPercorsoArco != null) {
				idArcoPrec = dfplPrec.datiFamigliaPercorsoArco.idArco;
			}
		} else {
			if (dfpl.datiFamigliaPercorsoArco != null) {
				idArcoPrec = dfpl.datiFamigliaPercorsoArco.idArcoInverso;
			}
			if (dfplPrec != null && dfplPrec.datiFamigliaPercorsoArco != null) {
				idArco = dfplPrec.datiFamigliaPercorsoArco.idArcoInverso;
			}
		}
		List<Integer> binariFermata = new ArrayList<Integer>();
		if (matriceStazione != null) {
			List<Integer> linkedBinari = matriceStazione.leggiSceltaDefaultBinari(idArcoPrec, idArco, dfpl.tipoPassaggio, false);
			if (linkedBinari != null) {
				binariFermata.addAll(linkedBinari);
			}
		}
		// The chosen track is the explicit placement or, failing that, the first default. It is
		// removed so that only the other tracks remain.
		if (!binariFermata.isEmpty()) {
			Integer idBinarioScelto = null;
			if (isDirezioneNormale) {
				if (dfpl.getPiazzamento1() != null) {
					idBinarioScelto = dfpl.getPiazzamento1();
				} else {
					idBinarioScelto = binariFermata.get(0);
				}
			} else {
				if (dfpl.getPiazzamento2() != null) {
					idBinarioScelto = dfpl.getPiazzamento2();
				} else {
					idBinarioScelto = binariFermata.get(0);
				}
			}
			if (idBinarioScelto != null) {
				// idBinarioScelto is an Integer, so List.remove(Object) runs rather than remove by
				// index. Only the first equal entry is removed, and nothing happens if an explicit
				// placement is not among the defaults.
				binariFermata.remove(idBinarioScelto);
			}
		}
		List<XSAutoTTBinarioAlternativo> binariAlternativi = new ArrayList<XSAutoTTBinarioAlternativo>();
		// Each remaining track id is turned into its display name for the requested code type, in
		// the order the station matrix returned them.
		for (int idBinario : binariFermata) {
			binariAlternativi.add(new XSAutoTTBinarioAlternativo(io.getInfrastruttura().getNomeBinarioStazione(dfpl.idLocalita, idBinario, tipoCodice.getID())));
		}
		// An empty result is returned as null, so consumers see null instead of an empty list.
		return binariAlternativi.isEmpty() ? null : binariAlternativi;
	}

	/**
	 * Restituisce la somma dei due numeri.
	 * Se n1 e' null, ritorna null, se n2 e' null ritorna n1.
	 */
	private static Integer integerSum(Integer n1, Integer n2) {
		// A missing base time stays missing, whatever the delta. A missing delta leaves the time
		// unchanged. Example: 36000 and -360 give 35640.
		if (n1 == null) {
			return null;
		} else if (n2 == null) {
			return n1;
		}
		return n1.intValue() + n2.intValue();
	}

	/* GETTERS AND SETTERS */
	public boolean isTrackFlexibilityAllowed() {
		return this.trackFlexibilityAllowed;
	}

	/**
	 * Setters only overwrite the stored value. None of them recomputes the windows, names or ids
	 * derived in the constructor.
	 */
	public void setTrackFlexibilityAllowed(boolean isTrackFlexibilityAllowed) {
		this.trackFlexibilityAllowed = isTrackFlexibilityAllowed;
	}

	/**
	 * Null when none was given or when the family is fixed.
	 */
	public Integer getPeriodicTimetableFlexibilityDelta() {
		return this.periodicTimetableFlexibilityDelta;
	}

	public void setPeriodicTimetableFlexibilityDelta(Integer periodicTimetableFlexibilityDelta) {
		this.periodicTimetableFlexibilityDelta = periodicTimetableFlexibilityDelta;
	}

	/**
	 * 1-based position of this location along the family route.
	 */
	public int getPassaggio() {
		return passaggio;
	}

	public void setPassaggio(int passaggio) {
		this.passaggio = passaggio;
	}

	public AutoTTTipoPassaggio getTipoPassaggio() {
		return tipoPassaggio;
	}

	public void setTipoPassaggio(AutoTTTipoPassaggio tipoPassaggio) {
		this.tipoPassaggio = tipoPassaggio;
	}

	public String getCodiceLocalita() {
		return codiceLocalita;
	}

	public void setCodiceLocalita(String codiceLocalita) {
		this.codiceLocalita = codiceLocalita;
	}

	/**
	 * Null when the location has no scheduled arrival; arrivoMinimo and arrivoMassimo are then
	 * null too.
	 */
	public Integer getArrivo() {
		return arrivo;
	}

	public void setArrivo(Integer arrivo) {
		this.arrivo = arrivo;
	}

	public Integer getPartenza() {
		return partenza;
	}

	public void setPartenza(Integer partenza) {
		this.partenza = partenza;
	}

	/**
	 * Lower bound of the arrival window: the scheduled arrival plus the negated before-delta, or
	 * the arrival itself for a fixed family.
	 */
	public Integer getArrivoMinimo() {
		return arrivoMinimo;
	}

	public void setArrivoMinimo(Integer arrivoMinimo) {
		this.arrivoMinimo = arrivoMinimo;
	}

	public Integer getArrivoMassimo() {
		return arrivoMassimo;
	}

	public void setArrivoMassimo(Integer arrivoMassimo) {
		this.arrivoMassimo = arrivoMassimo;
	}

	/**
	 * Lower bound of the departure window, derived from the scheduled departure in the same way as
	 * the arrival bounds.
	 */
	public Integer getPartenzaMinima() {
		return partenzaMinima;
	}

	public void setPartenzaMinima(Integer partenzaMinima) {
		this.partenzaMinima = partenzaMinima;
	}

	public Integer getPartenzaMassima() {
		return partenzaMassima;
	}

	public void setPartenzaMassima(Integer partenzaMassima) {
		this.partenzaMassima = partenzaMassima;
	}

	public Integer getTempoDiSostaMinimo() {
		return tempoDiSostaMinimo;
	}

	public void setTempoDiSostaMinimo(Integer tempoDiSostaMinimo) {
		this.tempoDiSostaMinimo = tempoDiSostaMinimo;
	}

	/**
	 * Null when there is no outgoing arc, otherwise the margin computed by the static rule above.
	 */
	public Integer getMargineMinimoProssimoArco() {
		return margineMinimoProssimoArco;
	}

	public void setMargineMinimoProssimoArco(Integer margineMinimoProssimoArco) {
		this.margineMinimoProssimoArco = margineMinimoProssimoArco;
	}

	/**
	 * Track for the normal direction, from piazzamento1 or the first station default. binario2 is
	 * the reverse-direction counterpart.
	 */
	public String getBinario1() {
		return binario1;
	}

	public void setBinario1(String binario1) {
		this.binario1 = binario1;
	}

	public String getBinario2() {
		return binario2;
	}

	public void setBinario2(String binario2) {
		this.binario2 = binario2;
	}

	/**
	 * Null, not empty, when the station offers no other track besides the chosen one.
	 */
	public List<XSAutoTTBinarioAlternativo> getBinariAlternativi1() {
		return binariAlternativi1;
	}

	public void setBinariAlternativi1(
			List<XSAutoTTBinarioAlternativo> binariAlternativi1) {
		this.binariAlternativi1 = binariAlternativi1;
	}

	public List<XSAutoTTBinarioAlternativo> getBinariAlternativi2() {
		return binariAlternativi2;
	}

	public void setBinariAlternativi2(
			List<XSAutoTTBinarioAlternativo> binariAlternativi2) {
		this.binariAlternativi2 = binariAlternativi2;
	}

	/**
	 * Taken from the maxStopTime argument rather than from the route location.
	 */
	public Integer getTempoDiSostaMassimo() {
		return tempoDiSostaMassimo;
	}

	public void setTempoDiSostaMassimo(Integer tempoDiSostaMassimo) {
		this.tempoDiSostaMassimo = tempoDiSostaMassimo;
	}

	public boolean isOrarioInterpolato() {
		return orarioInterpolato;
	}

	public void setOrarioInterpolato(boolean orarioInterpolato) {
		this.orarioInterpolato = orarioInterpolato;
	}

	public String getNomeLineaArcoUscente() {
		return nomeLineaArcoUscente;
	}

	public void setNomeLineaArcoUscente(String nomeLineaArcoUscente) {
		this.nomeLineaArcoUscente = nomeLineaArcoUscente;
	}

	/**
	 * There are no setters for the ids, so setBinario1 or setBinario2 can make a name disagree
	 * with the id resolved at construction.
	 */
	public Integer getIdBinario1() {
		return idBinario1;
	}

	public Integer getIdBinario2() {
		return idBinario2;
	}

	/**
	 * Null when the location has no outgoing arc, as at the end of the route.
	 */
	public Integer getIdArcoUscente() {
		return idArcoUscente;
	}

}
