/*
 * Counts how often each entry and exit offset occurs for one train, arc and passage, then reduces
 * those counts to an average, a median, a percentile or a set of percentile bands. append feeds
 * the offsets into two TreeMaps. The query methods build ElementoPercorsoArcoRelativo or
 * FasciaRitardo values from those maps, reporting null for a side with no samples.
 */
package com.cymelia.orarioGrafico;

import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

public class DatoStatisticaTraccia {
	private final IDTreno idTreno;
	private final int idArco;
	private final int passaggio;
	/**
	 * Keys are offset values and values are how many appended elements had them; the TreeMap keeps
	 * keys ascending, which getPercentile relies on.
	 */
	private final Map<Integer, Integer> mappaRitardiIngresso = new TreeMap<>();
	private final Map<Integer, Integer> mappaRitardiUscita = new TreeMap<>();

	public DatoStatisticaTraccia(IDTreno idTreno, int idArco, int passaggio) {
		this.idTreno = idTreno;
		this.idArco = idArco;
		this.passaggio = passaggio;
	}

	public void append(ElementoPercorsoArcoRelativo ec) {
		// The asserts run only with assertions enabled. Null offsets are skipped side by side, so
		// the two maps can hold different totals.
		assert ec.idTreno.equals(idTreno);
		assert ec.idArco == idArco;
		assert ec.passaggio == passaggio;
		if (ec.differenzaIngresso != null) {
			mappaRitardiIngresso.merge(ec.differenzaIngresso, 1, Integer::sum);
		}
		if (ec.differenzaUscita != null) {
			mappaRitardiUscita.merge(ec.differenzaUscita, 1, Integer::sum);
		}
	}


	/**
	 * Weighted mean, truncated toward zero by integer division: counts {-60:1, 30:2} give (-60 +
	 * 60) / 3 = 0.
	 */
	private static Integer getAverage(Map<Integer, Integer> distribution) {
		if (distribution.isEmpty()) {
			return null;
		}
		// Sum += value * weight
		int sum = distribution.entrySet().stream().mapToInt(e -> e.getKey() * e.getValue()).sum();
		// Count = Sum of all weights
		int count = distribution.values().stream().mapToInt(i -> i).sum();
		return sum / count;
	}

	private static Integer getMedian(Map<Integer, Integer> distribution) {
		if (distribution.isEmpty()) {
			return null;
		}
		return getPercentile(distribution, 50);
	}

	/**
	 * @param percentile e.g. 80 for the 80th percentile
	 */
	private static Integer getPercentile(Map<Integer, Integer> distribution, int percentile) {
		if (distribution.isEmpty()) {
			return null;
		}

		int count = distribution.values().stream().mapToInt(i -> i).sum();
		// Walks the keys in ascending order, subtracting each count from count * percentile / 100,
		// and returns the first key that drives the value below zero. With counts {-60:2, 0:5,
		// 120:3}, percentile 80 gives mid 8, then 6, 1 and -2, so the result is 120; percentile 50
		// gives 0.
		int mid = count * percentile / 100;
		for(Map.Entry<Integer, Integer> entry : distribution.entrySet()) {
			mid -= entry.getValue();
			if(mid < 0) {
				return entry.getKey();
			}
		}
		// Reached e.g. for the 100th percentile
		return ((SortedSet<Integer>) distribution.keySet()).last();
	}


	public ElementoPercorsoArcoRelativo getAverage() {
		ElementoPercorsoArcoRelativo average = new ElementoPercorsoArcoRelativo(null);
		average.idArco = idArco;
		average.idTreno = idTreno;
		average.passaggio = passaggio;
		average.differenzaIngresso = getAverage(mappaRitardiIngresso);
		average.differenzaUscita = getAverage(mappaRitardiUscita);
		return average;
	}

	public ElementoPercorsoArcoRelativo getMedian() {
		ElementoPercorsoArcoRelativo average = new ElementoPercorsoArcoRelativo(null);
		average.idArco = idArco;
		average.idTreno = idTreno;
		average.passaggio = passaggio;
		average.differenzaIngresso = getMedian(mappaRitardiIngresso);
		average.differenzaUscita = getMedian(mappaRitardiUscita);
		return average;
	}

	public ElementoPercorsoArcoRelativo getPercentile(int percentile) {
		ElementoPercorsoArcoRelativo average = new ElementoPercorsoArcoRelativo(null);
		average.idArco = idArco;
		average.idTreno = idTreno;
		average.passaggio = passaggio;
		average.differenzaIngresso = getPercentile(mappaRitardiIngresso, percentile);
		average.differenzaUscita = getPercentile(mappaRitardiUscita, percentile);
		return average;
	}

	/**
	 *  TODO Vedasi meglio come utilizzare percentili
	 */
	public Set<FasciaRitardo> getFasceRitardo(int[][] percentili, Color from, Color to) {
		// Each inner array holds percentile limits, and each adjacent pair becomes one band with
		// entry and exit bounds at those percentiles. x spreads the bands evenly from 0 to 1
		// across all arrays in order: {{10, 50, 90}} gives two bands with x 0 and 1, while a
		// single band gets x 1.
		if (percentili == null || percentili.length == 0) {
			throw new IllegalArgumentException("Missing percentili");
		}
		if (mappaRitardiIngresso.isEmpty() || mappaRitardiUscita.isEmpty()) {
			return Collections.emptySet();
		}
		int count = 0;
		for (int[] limiti : percentili) {
			count += limiti.length - 1;
		}

		int posizioneFascia = 0;
		Set<FasciaRitardo> fasceRitardo = new HashSet<>();
		for (int[] limiti : percentili) {
			for (int k = 1; k < limiti.length; ++k) {
				int prevPercentile = limiti[k - 1];
				int currentPercentile = limiti[k];
				float x = count == 1 ? 1f : (float) posizioneFascia++ / (count - 1);
				FasciaRitardo fasciaRitardo = new FasciaRitardo(idTreno, passaggio,
						idArco,
						getPercentile(mappaRitardiIngresso, prevPercentile),
						getPercentile(mappaRitardiIngresso, currentPercentile),
						getPercentile(mappaRitardiUscita, prevPercentile),
						getPercentile(mappaRitardiUscita, currentPercentile),
						x
				);
				fasceRitardo.add(fasciaRitardo);
			}
		}
		return fasceRitardo;
	}

	int interpola(int start, int end, float pos) {
		return start + (int)((end - start) * pos);
	}

	public IDTreno getIdTreno() {
		return idTreno;
	}

	public int getIdArco() {
		return idArco;
	}

	public int getPassaggio() {
		return passaggio;
	}
}
