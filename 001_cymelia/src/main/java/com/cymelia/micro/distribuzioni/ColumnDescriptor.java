package com.cymelia.micro.distribuzioni;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Descrittore di una colonna delle tabelle di assegnazione: un gruppo di stazioni (station load
 * factor, valore = suo id, 0 = stazione di partenza), una fascia oraria (valore 0 = on-peak, 1 =
 * off-peak) o un parametro delle prestazioni del macchinista (valore = indice del
 * DriverPerformanceData). Due descrittori sono uguali se sono dello stesso tipo e hanno lo stesso
 * valore, cosi' quelli creati di nuovo dai metodi statici ritrovano le stesse celle.
 */
public class ColumnDescriptor {

	private enum Tipo {
		STATION_LOAD_FACTOR, FASCIA_ORARIA, PRESTAZIONE_DRIVER
	}

	/**
	 * Values of the two time-band descriptors. equals compares tipo and value, so the two must
	 * stay distinct.
	 */
	private static final int ON_PEAK = 0;
	private static final int OFF_PEAK = 1;
	/**
	 * Value of the departure-station column. It has the same tipo as real station load factors, so
	 * a factor with id 0 would be equal to it.
	 */
	private static final int STAZIONE_PARTENZA = 0;

	private final Tipo tipo;
	private final Integer value;
	/**
	 * Fixed description, used when the column is not a station load factor.
	 */
	private final String description;
	/**
	 * Set only for real station load factors; null for the departure column and every other tipo.
	 */
	private final IDatiStationLoadFactor stationLoadFactor;

	private ColumnDescriptor(Tipo tipo, Integer value, String description, IDatiStationLoadFactor stationLoadFactor) {
		this.tipo = tipo;
		this.value = value;
		this.description = description;
		this.stationLoadFactor = stationLoadFactor;
	}

	public Integer getValue() {
		return value;
	}

	public boolean isStationLoadFactor() {
		return tipo == Tipo.STATION_LOAD_FACTOR;
	}

	/**
	 * The station load factor's own description for its columns; the departure station has an
	 * empty description.
	 */
	public String getDescription(IDatiTipoCodice tipoCodice) {
		if (stationLoadFactor != null) {
			return stationLoadFactor.getDescrizione();
		}
		return description;
	}

	/**
	 * The departure station first, then every station load factor of the scenario in its natural
	 * order.
	 */
	public static List<ColumnDescriptor> getListDescrittoriStationLoadFactor(InterfacciaOrario io) {
		// Each call builds new descriptors, equal by tipo and value to those of earlier calls.
		List<ColumnDescriptor> list = new LinkedList<>();
		list.add(new ColumnDescriptor(Tipo.STATION_LOAD_FACTOR, STAZIONE_PARTENZA, "", null));
		// The copy is sorted, so the scenario's own list keeps its order.
		List<IDatiStationLoadFactor> slfList = new ArrayList<>(io.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
		Collections.sort(slfList);
		for (IDatiStationLoadFactor slf : slfList) {
			list.add(new ColumnDescriptor(Tipo.STATION_LOAD_FACTOR, slf.getID(), null, slf));
		}
		return list;
	}

	/**
	 * On-peak column first, then off-peak. A key missing from testi throws
	 * MissingResourceException.
	 */
	public static List<ColumnDescriptor> getListDescrittoriPeakOffPeak(ResourceBundle testi) {
		List<ColumnDescriptor> list = new LinkedList<>();
		list.addAll(getDescrittoreOnPeakAsList(testi));
		list.addAll(getDescrittoreOffPeakAsList(testi));
		return list;
	}

	/**
	 * A modifiable one-element list holding only the on-peak column.
	 */
	public static List<ColumnDescriptor> getDescrittoreOnPeakAsList(ResourceBundle testi) {
		List<ColumnDescriptor> list = new LinkedList<>();
		list.add(new ColumnDescriptor(Tipo.FASCIA_ORARIA, ON_PEAK, testi.getString("ManagerDistribuzioni.OnPeak"), null));
		return list;
	}

	public static List<ColumnDescriptor> getDescrittoreOffPeakAsList(ResourceBundle testi) {
		List<ColumnDescriptor> list = new LinkedList<>();
		list.add(new ColumnDescriptor(Tipo.FASCIA_ORARIA, OFF_PEAK, testi.getString("ManagerDistribuzioni.OffPeak"), null));
		return list;
	}

	/**
	 * One column per DriverPerformanceData, in index order.
	 */
	public static List<ColumnDescriptor> getListDescrittoriPrestazioniDriver(ResourceBundle testi) {
		List<ColumnDescriptor> list = new LinkedList<>();
		// Walks indices from 0 and stops at the first null from getFromIndex, so a parameter after
		// a gap in the indices is never listed.
		for (int i = 0; DriverPerformanceData.getFromIndex(i) != null; i++) {
			list.add(getDescrittorePrestazioneDriver(DriverPerformanceData.getFromIndex(i)));
		}
		return list;
	}

	private static ColumnDescriptor getDescrittorePrestazioneDriver(DriverPerformanceData dpd) {
		// The value is the parameter's index, so a descriptor built here equals the list entry for
		// the same parameter.
		return new ColumnDescriptor(Tipo.PRESTAZIONE_DRIVER, DriverPerformanceData.getIndex(dpd), dpd.getDescription(), null);
	}

	/**
	 * Each accessor below returns a new descriptor for one fixed parameter, equal to its entry in
	 * getListDescrittoriPrestazioniDriver.
	 */
	public static ColumnDescriptor getMinAccelerationDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MIN_ACC);
	}

	public static ColumnDescriptor getMaxAccelerationDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MAX_ACC);
	}

	public static ColumnDescriptor getMinBrakingDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MIN_BRA);
	}

	public static ColumnDescriptor getMaxBrakingDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MAX_BRA);
	}

	public static ColumnDescriptor getMinCruisingDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MIN_CRU);
	}

	public static ColumnDescriptor getMaxCruisingDescriptor(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.ONTIME_MAX_CRU);
	}

	public static ColumnDescriptor getDelayThreshold(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.DELAY_THR);
	}

	public static ColumnDescriptor getMinDelayDelta(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.DELAY_MIN_INC);
	}

	public static ColumnDescriptor getMaxDelayDelta(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.DELAY_MAX_INC);
	}

	public static ColumnDescriptor getEarlyThreshold(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.EARLY_THR);
	}

	public static ColumnDescriptor getMinEarlyDelta(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.EARLY_MIN_INC);
	}

	public static ColumnDescriptor getMaxEarlyDelta(ResourceBundle testi) {
		return getDescrittorePrestazioneDriver(DriverPerformanceData.EARLY_MAX_INC);
	}

	@Override
	public int hashCode() {
		// Uses only the fields compared by equals; description and stationLoadFactor play no part.
		return Objects.hash(tipo, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so an instance of a subclass is never equal to this
		// one.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ColumnDescriptor other = (ColumnDescriptor) obj;
		return tipo == other.tipo && Objects.equals(value, other.value);
	}
}
