package com.cymelia.automaticTimetabling;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCategoriaTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TimeInterval;

import java.util.ArrayList;
import java.util.List;

public class XSAutoTTFamigliaTreni {

	/**
	 * Valore di default per la percentuale massima del tempo di percorrenza,
	 * usato quando non è specificata un'aggregazione di 'train group'.
	 */
	public static final float DEFAULT_MAX_RUNNING_TIME_PERCENTAGE = 50;

	/**
	 * ID della famiglia.
	 */
	private int idFamiglia;

	/**
	 * Nome della famiglia.
	 */
	private String nomeFamiglia;

	/**
	 * Priorità della famiglia.
	 */
	private AutoTTTrainGroupPriority priority;

	/**
	 * Cadenza.
	 */
	private int cadenza;

	/**
	 * O.R. partenza primo treno.
	 */
	private int partenzaPrimoTreno;

	/**
	 * Numero corse.
	 */
	private int numeroCorse;

	/**
	 * Partenza primo treno simmetrico.
	 */
	private int partenzaPrimoTrenoSimmetrico;

	/**
	 * Numero corse simmetrico.
	 */
	private int numeroCorseSimmetrico;

	/**
	 * Tipo di scheduling.
	 */
	private AutoTTTipoScheduling tipoScheduling;

	/**
	 * Percentuale massima del tempo di percorrenza.
	 */
	private float maximumRunningTimePercentage;

	/**
	 * Colore.
	 */
	private String color;

	/**
	 * Categoria.
	 */
	private String categoria;

	/**
	 * Bitmask.
	 */
	private String bitmask;

	/**
	 * Lista composizioni famiglia.
	 */
	private List<XSAutoTTComposizioneFamiglia> listComposizioniFamiglia;

	/**
	 * Lista concernente il percorso famiglia.
	 */
	private List<XSAutoTTFamigliaPercorsoLocalita> listFamigliaPercorsoLocalita;

	/**
	 * Lista dei treni contenuti nella famiglia.
	 */
	private List<XSAutoTTTrenoFamiglia> listTrenoFamiglia;

	/**
	 * Costruttore privato.
	 */
	private XSAutoTTFamigliaTreni(
			int idFamiglia, String nomeFamiglia, AutoTTTrainGroupPriority priority, int cadenza,
			int partenzaPrimoTreno, int numeroCorse, int partenzaPrimoTrenoSimmetrico,
			int numeroCorseSimmetrico, AutoTTTipoScheduling tipoScheduling, float maximumRunningTimePercentage, String color, String categoria,
			String bitmask, List<XSAutoTTComposizioneFamiglia> listComposizioniFamiglia,
			List<XSAutoTTFamigliaPercorsoLocalita> listFamigliaPercorsoLocalita,
			List<XSAutoTTTrenoFamiglia> listTrenoFamiglia) {
		
		this.idFamiglia = idFamiglia;
		this.nomeFamiglia = nomeFamiglia;
		this.priority = priority;
		this.cadenza = cadenza;
		// Times are folded into one day of 86400 seconds, so 90000 becomes 3600. A negative input
		// stays negative because Java's % keeps the sign.
		this.partenzaPrimoTreno = partenzaPrimoTreno % 86400;
		this.numeroCorse = numeroCorse;
		this.partenzaPrimoTrenoSimmetrico = partenzaPrimoTrenoSimmetrico % 86400;
		this.numeroCorseSimmetrico = numeroCorseSimmetrico;
		this.tipoScheduling = tipoScheduling;
		this.maximumRunningTimePercentage = maximumRunningTimePercentage;
		this.color = color;
		this.categoria = categoria;
		this.bitmask = bitmask;
		this.listComposizioniFamiglia = listComposizioniFamiglia;
		this.listFamigliaPercorsoLocalita = listFamigliaPercorsoLocalita;
		this.listTrenoFamiglia = listTrenoFamiglia;
	}

	/**
	 * Costruttore pubblico.
	 *
	 * @param io Istanza dell'orario ferroviario.
	 * @param idFamiglia ID della famiglia.
	 * @param interval Intervallo d'interesse del grafico.
	 * @param tga Aggregazione di 'train group', può essere {@code null}.
	 * @param tipoCodice Il tipo di codice numerico dell'occorrenza.
	 * @param tipoScheduling Tipo di scheduling.
	 * @throws Exception
	 */
	public XSAutoTTFamigliaTreni (
			InterfacciaOrario io,
			int idFamiglia,
			TimeInterval interval,
			TrainGroupsAggregation tga,
			IDatiTipoCodice tipoCodice,
			AutoTTTipoScheduling tipoScheduling) throws Exception {
		
		// With no aggregation (tga null), priority defaults to VERY_HIGH and the running time
		// percentage to DEFAULT_MAX_RUNNING_TIME_PERCENTAGE. The three lists are passed as null
		// and built right after, once the scalar fields are set.
		this(
			//globale
			idFamiglia,
			io.getFamiglie().getDescrizioneFamiglia(idFamiglia),
			tga == null ? AutoTTTrainGroupPriority.VERY_HIGH : tga.getPriority(),
			io.getFamiglie().getCadenzaFamiglia(idFamiglia),
			io.getFamiglie().getPartenzaPrimoTreno(idFamiglia),
			io.getFamiglie().getNumeroCorse(idFamiglia),
			io.getFamiglie().getPartenzaPrimoTrenoSimmetrico(idFamiglia),
			io.getFamiglie().getNumeroCorseSimmetrico(idFamiglia),
			tipoScheduling,
			tga == null ? DEFAULT_MAX_RUNNING_TIME_PERCENTAGE : tga.getMaximumRunningTimePercentage(),
			// colore
			DatiCategoriaTreno.daColoreAStringaHex(io.getFamiglie().getColoreFamiglia(idFamiglia)),
			// categoria
			io.getFamiglie().getCategoriaFamiglia(idFamiglia) == null ? null :
			io.getDatiComuni().getCategorieTreni().
				getCategoriaTrenoDaID(io.getFamiglie().getCategoriaFamiglia(idFamiglia)).
					getDescrizione(tipoCodice),
			// bitmask
			calcolaBitmask(io, idFamiglia, interval),
			null,
			null,
			null);
		
		// composizioni famiglia
		
		this.listComposizioniFamiglia = new ArrayList<XSAutoTTComposizioneFamiglia>();
		// Compositions keep the order returned for the family, each tied to the family passage it
		// starts from.
		for (IDatiCambioComposizioneFamiglia dccf : io.getFamiglie().getComposizioneFamiglia(idFamiglia)) {
			
			this.listComposizioniFamiglia.add(new XSAutoTTComposizioneFamiglia(
				dccf.getDaPassaggio(),
				dccf.getComposizione().getDescrizione(tipoCodice)));
		}
		
		// Every route location gets an entry in route order, so indexes here line up with the
		// family route.
		this.listFamigliaPercorsoLocalita = new ArrayList<XSAutoTTFamigliaPercorsoLocalita>();
		for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
			
			Integer maxStopTime;
			// An aggregation's single maximum stop time replaces the per-location value at every
			// location. Without an aggregation, each location keeps its own, which may be null.
			if (tga == null) {
				
				maxStopTime = dfpl.tempoDiSostaMassimo;
				
			} else {
				
				maxStopTime = tga.getMaximumStopTime();
			}
			
			// getTipoScheduling() is usable here because this(...) has already stored
			// tipoScheduling. The last flag is true only when the aggregation has a non-blank
			// stations pattern whose resolved locations include this one.
			this.listFamigliaPercorsoLocalita.add(new XSAutoTTFamigliaPercorsoLocalita(
				io, 
				isFlexibleTrack(tga, dfpl.idLocalita),
				getPeriodicTimetableFlexibilityDelta(tga, dfpl.idLocalita),
				dfpl, 
				tga,
				maxStopTime,
				tipoCodice,
				getTipoScheduling () == AutoTTTipoScheduling.FIXED,
				tga != null && tga.getStationsString() != null && !tga.getStationsString().trim().isEmpty() && 
					io.getInfrastruttura().getIDLocalitaDaGlobMultiplo(tga.getStationsString(), tipoCodice).contains(dfpl.idLocalita)));
		}
		
		//treni
		this.listTrenoFamiglia = new ArrayList<XSAutoTTTrenoFamiglia>();
		// Trains are added in the order given by getTreniFamigliaOrdinati.
		for (IDTreno idTreno : io.getFamiglie().getTreniFamigliaOrdinati(idFamiglia)) {
			
			this.listTrenoFamiglia.add(new XSAutoTTTrenoFamiglia(io, idTreno, tipoCodice));
		}
	}

	/**
	 * Only the first flexible track entry for the location counts. A missing aggregation or a
	 * missing entry means the track is not flexible.
	 */
	private boolean isFlexibleTrack (TrainGroupsAggregation tga, int idLocalita) {
		
		
		if (tga == null) return false;
		
		for (FlexibleTrack ft : tga.getFlexibleTracks()) {
			
			if (Integer.valueOf(idLocalita).equals(ft.getIdLocalita())) return ft.isFlexibleTrack();
		}
		
		return false;
	}
	
	/**
	 * Null means no flexibility delta. It is returned when there is no aggregation or no entry for
	 * the location, and the first matching entry wins.
	 */
	private Integer getPeriodicTimetableFlexibilityDelta (TrainGroupsAggregation tga, int idLocalita) {
		
		
		if (tga == null) return null;
		
		for (FlexibleTrack ft : tga.getFlexibleTracks()) {
			
			if (Integer.valueOf(idLocalita).equals(ft.getIdLocalita())) return ft.getDelta();
		}
		
		return null;
	}
	
	/**
	 * Calcola la bitmask dalla triade orario ferroviario, id famiglia, intervallo.
	 * Ritorna una stringa del tipo "1101010101..." dove gli uno e zeri dicono se quella giornata
	 * nell'array bitmask è viva o no.
	 * @param io l'istanza dell'orario ferroviario
	 * @param idFamiglia l'id della famiglia in questione
	 * @param interval l'intervallo temporale considerato
	 * @return la stringa bitmask.
	 */
	private static String calcolaBitmask (
			InterfacciaOrario io, int idFamiglia, TimeInterval interval) {
		
		// Only the first periodicity of the family is used. Any other periodicity entries are ignored.
		DatiPeriodicitaFamiglia dpf = io.getFamiglie().getPeriodicitaFamiglia(idFamiglia).getFirst();
		
		IDatiPeriodicitaServizio dps = io.getPeriodicita().getPeriodicitaServizio(dpf.idServizio);
		
		boolean[] bitmask = dps.getBitmask();
		
		String ret = "";
		// The end day is exclusive and days index the service bitmask directly. For example, days
		// 3 to 7 give four characters for days 3, 4, 5 and 6. If start is not below end, the
		// result is an empty string.
		for (int giornata = interval.getGiornataInizio(); giornata < interval.getGiornataFine(); giornata++) {
			
			ret += bitmask[giornata] ? "1" : "0"; 
		}
		
		return ret;
	}
	
	public int getIdFamiglia() {
		return this.idFamiglia;
	}
	
	public String getNomeFamiglia() {
		return this.nomeFamiglia;
	}
	
	public AutoTTTipoScheduling getTipoScheduling() {
		
		return this.tipoScheduling;
	}
	
	public float getMaximumRunningTimePercentage() {
		return this.maximumRunningTimePercentage;
	}
	
	public List<XSAutoTTFamigliaPercorsoLocalita> getListFamigliaPercorsoLocalita () {
		
		return this.listFamigliaPercorsoLocalita;
	}
}
