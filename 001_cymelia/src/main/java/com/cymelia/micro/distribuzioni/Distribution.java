/*
 * Describes a delay distribution as either a parametric law (p1 to p3, optionally given as mean,
 * variance and shift) or a histogram of percentage mass keyed by integer delay. For parametric
 * types, calculateHistogram samples the density, integrates it into step-wide buckets, and then
 * applies the optional start cut, tail and end cut in that order. The cuts go through the shared
 * helpers taglia, creaCoda and scala, which all edit the histogram in place. Instances are
 * identified by an auto-incremented id, not by content, and they sort by name.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.fondamentali.UtilitaArrotondamento;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

public class Distribution implements Comparable<Distribution>{

	/**
	 * Shared counter for every constructor; static initializers run in textual order, so
	 * autoDistribution gets id 1 and emptyDistribution gets id 2.
	 */
	private static int nextID = 1;
	/**
	 * Both shared instances are built with the name-only constructor, so each starts with type
	 * AUTO and no histogram.
	 */
	private static Distribution autoDistribution = new Distribution("AUTO");
	private static Distribution emptyDistribution = new Distribution("EMPTY");
	
	private final int id;
	
	private String name;
	public boolean mvtParams;                     // Media, Varianza, TraslazioneEmpirica
	public double p1;
	public double p2;
	public double p3;
	public DistributionType type;
	public Integer startCut;                      // se sopra ma non sotto, l'evento value si verifica entro value secondi
	public Integer endCut;                        // se sotto ma non sopra, l'evento value si verifica dopo value secondi
	public Integer tailStart;
	/**
	 * When non-null, this is used in place of tailStart: the tail begins at the first key where
	 * the cumulative histogram reaches this percentage.
	 */
	public Double tailStartPct;
	public Integer tailEnd;                       // se sopra e sotto, l'evento value si verifica dopo tailStart secondi ma non dopo tailEnd
	public boolean startCutToTail;              // include tutto quello tolto in startCut nella coda
	/**
	 * Keys are the lower bound of each step-wide bucket; a total mass of 100% equals DEFINITION,
	 * e.g. 12.5% is stored as 125000000.
	 */
	public Map<Integer,Integer> histogram;        // in valori percentuali * 1e7
	public Integer nRealMeasurements;             // non impostato per distribuzioni parametriche (= non significativo), anche se può esistere un histogram
	
	
	public Distribution(Distribution d){
		// Each instance gets a fresh id even when copied, so a copy is never equals() to its
		// source; identity is by id, not by content (use hasSameParameters for content).
		this.id = nextID++;
		// Name and all settings are copied field by field; both instances then refer to the same
		// histogram map.
		this.name = d.name;
		this.mvtParams = d.mvtParams; 
		this.p1 = d.p1;
		this.p2 = d.p2;
		this.p3 = d.p3;
		this.type = d.type;
		this.startCut = d.startCut;
		this.endCut = d.endCut;
		this.tailStart = d.tailStart;
		this.tailStartPct = d.tailStartPct;
		this.tailEnd = d.tailEnd;
		this.startCutToTail = d.startCutToTail;
		this.histogram = d.histogram;
		this.nRealMeasurements = d.nRealMeasurements;
	}
	
	/**
	 * Creates an AUTO distribution with zero parameters, no cuts, no tail and no histogram.
	 */
	public Distribution(String name){
		this.id = nextID++;
		this.name = name;
		this.mvtParams = false;
		this.p1 = 0d;
		this.p2 = 0d;
		this.p3 = 0d;
		this.type = DistributionType.AUTO;
		this.startCut = null;
		this.endCut = null;
		this.tailStart = null;
		this.tailStartPct = null;
		this.tailEnd = null;
		this.startCutToTail = false;
		this.histogram = null;
		this.nRealMeasurements = null;
	}

	/**
	 * Sets no cut or tail values and no histogram; endCut keeps its default of null.
	 */
	public Distribution(String name, boolean mvtParams, double p1, double p2, double p3, DistributionType type){
		this.id = nextID++;
		this.name = name;
		this.mvtParams = mvtParams;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.type = type;
		this.startCut = null;
		this.tailStart = null;
		this.tailStartPct = null;
		this.tailEnd = null;
		this.startCutToTail = false;
		this.histogram = null;
		this.nRealMeasurements = null;
	}

	public Distribution(String name, boolean mvtParams, double p1, double p2, double p3, DistributionType type,
			Integer startCut, Integer endCut, Integer tailStart, Double tailStartPct, Integer tailEnd, boolean startCutToTail){
		this.id = nextID++;
		this.name = name;
		this.mvtParams = mvtParams;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.type = type;
		this.startCut = startCut;
		this.endCut = endCut;
		this.tailStart = tailStart;
		this.tailStartPct = tailStartPct;
		this.tailEnd = tailEnd;
		this.startCutToTail = startCutToTail;
		this.histogram = null;
		this.nRealMeasurements = null;
	}
	
	/**
	 * A null map becomes an empty HashMap, so getMin, getMax and getDefinition can iterate it; p1
	 * to p3 stay zero and the cut fields stay null.
	 */
	public Distribution(String name, Map<Integer, Integer> distribution, Integer nMeasurements){
		this.id = nextID++;
		this.name = name;
		this.histogram = distribution==null?new HashMap<>():distribution;
		this.type = DistributionType.CUSTOM;
		this.nRealMeasurements = nMeasurements;
	}
	
	public static Distribution getAutoDistribution() {
		return autoDistribution;
	}

	public static Distribution getEmptyDistribution() {
		return emptyDistribution;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Copies every setting except id and name, and shares the source's histogram map.
	 */
	public void update(Distribution d) {
		this.mvtParams = d.mvtParams;
		this.p1 = d.p1;
		this.p2 = d.p2;
		this.p3 = d.p3;
		this.type = d.type;
		this.startCut = d.startCut;
		this.endCut = d.endCut;
		this.tailStart = d.tailStart;
		this.tailStartPct = d.tailStartPct;
		this.tailEnd = d.tailEnd;
		this.startCutToTail = d.startCutToTail;
		this.histogram = d.histogram;
		this.nRealMeasurements = d.nRealMeasurements;
	}
	
	/**
	 * Leaves the current histogram as it is but clears nRealMeasurements, marking the distribution
	 * as no longer measured.
	 */
	public void update(boolean mvtParams, double p1, double p2, double p3, DistributionType type,
			Integer startCut, Integer endCut, Integer tailStart, Double tailStartPct, Integer tailEnd, boolean startCutToTail) {
		this.mvtParams = mvtParams;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.type = type;
		this.startCut = startCut;
		this.endCut = endCut;
		this.tailStart = tailStart;
		this.tailStartPct = tailStartPct;
		this.tailEnd = tailEnd;
		this.startCutToTail = startCutToTail;
		this.nRealMeasurements = null;
	}

	public void applyParametersOnly(boolean mvtParams, double p1, double p2, double p3, DistributionType type) {
		// Clears all cut and tail settings and sets startCutToTail to false.
		this.update(mvtParams, p1, p2, p3, type, null, null, null, null, null, false);
	}
	
	public void applyStartCut (int startCut) {
		this.startCut = startCut;
	}

	public void applyEndCut (int endCut) {
		this.endCut = endCut;
	}

	public void applyTailWithStartCut (Integer tailStart, Double tailStartPct, int tailEnd, int startCut, int endCut, boolean startCutToTail) {
		this.tailStart = tailStart;
		this.tailStartPct = tailStartPct;
		this.tailEnd = tailEnd;
		this.startCut = startCut;
		this.endCut = endCut;
		this.startCutToTail = startCutToTail;
	}

	/**
	 * Clears startCut but leaves endCut and startCutToTail unchanged.
	 */
	public void applyTailWithoutStartCut (Integer tailStart, Double tailStartPct, int tailEnd) {
		this.tailStart = tailStart;
		this.tailStartPct = tailStartPct;
		this.tailEnd = tailEnd;
		this.startCut = null;
	}
	
	/**
	 * Da utilizzare solo per distribuzioni custom o caricate da database
	 */
	public void setHistogram(Map<Integer, Integer> distribution, int nMeasurements) {
		// Stores the given map reference as is, with no null-to-empty replacement as in the map
		// constructor.
		this.histogram = distribution;
		this.nRealMeasurements = nMeasurements;
	}
	
	public Integer getNumberOfMeasurements() {
		return this.nRealMeasurements;
	}

	/**
	 * Maps the type to a resource key; UNIFORM falls to the default branch and yields "".
	 */
	public String getTypeDescriptor(ResourceBundle bundle) {
		switch (type) {
		case AUTO:
			return bundle.getString("CostruzioneDistribuzioni.Auto");
		case EMPTY:
			return bundle.getString("CostruzioneDistribuzioni.Vuota");
		case CUSTOM:
			return bundle.getString("CostruzioneDistribuzioni.Custom");
		case LOADEDAUTO:
			return bundle.getString("CostruzioneDistribuzioni.AutoCaricata");
		case NORMAL:
			return bundle.getString("CostruzioneDistribuzioni.Normale");
		case LOGNORMAL:
			return bundle.getString("CostruzioneDistribuzioni.Lognormale");
		case LOGLOGISTIC:
			return bundle.getString("CostruzioneDistribuzioni.Loglogistica");
		case EXPONENTIAL:
			return bundle.getString("CostruzioneDistribuzioni.Esponenziale");
		case WEIBULL:
			return bundle.getString("CostruzioneDistribuzioni.Weibull");
		case GAMMA:
			return bundle.getString("CostruzioneDistribuzioni.Gamma");
		default:
			return "";
		}
	}
	
	/**
	 * UNIFORM is not counted here, so getDefinition sums its histogram rather than returning
	 * DEFINITION.
	 */
	public boolean isParametric() {
		return type == DistributionType.NORMAL ||
				type == DistributionType.LOGNORMAL ||
				type == DistributionType.LOGLOGISTIC ||
				type == DistributionType.EXPONENTIAL ||
				type == DistributionType.WEIBULL ||
				type == DistributionType.GAMMA;
	}

	/**
	 * AUTO yields "". Histogram types list key -> value/1e7 %, e.g. 125000000 prints as 12.5%.
	 * Other types show their parameters, followed by cut and tail markers.
	 */
	public String getParametersDescriptor() {
		String desc = "";

		switch (type) {
		case AUTO:
			break;
		case CUSTOM:
		case LOADEDAUTO:
			if (histogram == null)
				return "null";
			for (Integer del : histogram.keySet()) {
				if (desc.length() > 0)
					desc += ", ";
				// Iteration order follows the map's key set and is not sorted.
				desc += del + " -> " + (histogram.get(del))/Math.pow(10,DIGITS) + "%";
			}
			break;
		default:
			// EMPTY reaches this branch; unless mvtParams is set, the inner default returns "".
			if (mvtParams) {
				desc = "m = " + p1 + ", v = " + p2 + ", t = " + p3;
			} else {
				InterfacciaDistribuzione distr = null;
				switch (type) {
				case NORMAL:
					distr = new Normale();
					break;
				case LOGNORMAL:
					distr = new Lognormale();
					break;
				case LOGLOGISTIC:
					distr = new Loglogistica();
					break;
				case EXPONENTIAL:
					distr = new Esponenziale();
					break;
				case WEIBULL:
					distr = new Weibull();
					break;
				case GAMMA:
					distr = new Gamma();
					break;
				case UNIFORM:
					distr = new UniformDistribution();
					break;
				default:
					return "";
				}
				if (distr == null)
					return "";
				// Only the first three parameter names get values, paired in order with p1, p2 and
				// p3.
				List<String> descriptors = distr.getListaParametri();
				
				for (int i = 0; i < descriptors.size(); i++) {
					if (desc.length() > 0)
						desc += ", ";
					desc += descriptors.get(i) + " = ";
					
					switch (i) {
					case 0:
						desc += p1;
						break;
					case 1:
						desc += p2;
						break;
					case 2:
						desc += p3;
						break;
					}
				}
			}
			
			if (startCut != null)
				desc += ", start cut";
			if (endCut != null)
				desc += ", end cut";
			if (tailStart != null)
				desc += ", tail";
			break;
		}
			
		return desc;
	}
	
	/**
	 * Needs a non-null histogram; returns null when it has no keys.
	 */
	public Integer getMin() {
		Integer min = null;
		for (int v : histogram.keySet()) {
			if (min == null) {
				min = v;
				continue;
			}
			if (min > v)
				min = v;
		}
		return min;
	}
	
	/**
	 * Needs a non-null histogram; returns null when it has no keys.
	 */
	public Integer getMax() {
		Integer max = null;
		for (int v : histogram.keySet()) {
			if (max == null) {
				max = v;
				continue;
			}
			if (max < v)
				max = v;
		}
		return max;
	}
	
	/**
	 * Rebuilds the histogram from the parametric law, with buckets of width step. Non-parametric
	 * types return at once, as do mvtParams with WEIBULL, GAMMA or UNIFORM, because only four laws
	 * accept mean, variance and shift here.
	 */
	protected void calculateHistogram(int step) {
		InterfacciaDistribuzione distr = null;
		switch (type) {
		case NORMAL:
			distr = new Normale();
			break;
		case LOGNORMAL:
			distr = new Lognormale();
			break;
		case LOGLOGISTIC:
			distr = new Loglogistica();
			break;
		case EXPONENTIAL:
			distr = new Esponenziale();
			break;
		case WEIBULL:
			distr = new Weibull();
			break;
		case GAMMA:
			distr = new Gamma();
			break;
		case UNIFORM:
			distr = new UniformDistribution();
			break;
		default:
			return;
		}
		
		if (mvtParams) {
			switch (type) {
			case NORMAL:
				((Normale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
				break;
			case LOGNORMAL:
				((Lognormale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
				break;
			case LOGLOGISTIC:
				((Loglogistica)distr).setMediaVarianzaTraslazione(p1, p2, p3);
				break;
			case EXPONENTIAL:
				((Esponenziale)distr).setMediaVarianzaTraslazione(p1, p2, p3);
				break;
			case WEIBULL:	
				return;
			case GAMMA:	
				return;
			case UNIFORM:
				return;
			default:
				return;
			}			
		} else
			distr.setParametri(p1, p2, p3);
		
		// Starting at 1 makes each scan loop run at least once.
		double fx = 1;
		
		// Ogni Traslazione lo aggiungo quì, in questo modo il metod getmedia mi restituisce il risultato corretto. Il check che la media è inferiore al traslazione infatti va fatto sulla differenza tra la media e la traslazione
		int refPoint = Math.max((int) distr.minimo() + (!distr.minimoIncluso()?step:0), (int) Math.ceil((distr.getMedia() + distr.getTraslazione()) / step) * step);
		// arrotonda un multiplo di step più vicino e lo usa come riferimento
		if (refPoint % step != 0)
			refPoint = Math.round(refPoint / step) * step;
		// refPoint is the larger of the support minimum (plus one step when the minimum is
		// excluded) and mean plus shift, rounded up to a multiple of step. For example, mean plus
		// shift 130 with step 60 gives 180.
		int startVal = refPoint; 
		// Walks down from refPoint while the density exceeds EPSILON; on NaN it moves back up one
		// step and stops.
		while (fx > EPSILON) {
			fx = distr.f(startVal);
			if (Double.isNaN(fx)) {
				startVal += step;
				break;
			}
			else if (fx > EPSILON || distr.f(startVal) > EPSILON)
				startVal -= step;
		}
		fx = 1;
		// Walks up from one step above refPoint in the same way, stepping back down on NaN.
		int stop = refPoint + step;
		while (fx > EPSILON) {
			fx = distr.f(stop);
			if (Double.isNaN(fx)) {
				stop -= step;
				break;
			}
			else if (fx > EPSILON)
				stop += step;
		}
		// se start >= stop significa che la distribuzione vale tutta zero
		if (startVal >= stop - step) {
			// Fewer than two step points lie in range, so the histogram keeps its previous value,
			// which may be null.
			return;
		}

		// con quest'approccio il risultato è analogo al calcolo dell'integrale da start a stop con step. = int((stop - startVal) / step)
		double somme = 0d;
		int divisore = 100;
		// -1 marks that no earlier sample exists yet, so the first pass only records a value and
		// adds no area.
		double valorePrecedente = -1d;
		double ultimaAggiunta = 0d;
		boolean primoMaggioreZeroTrovato = false;
		HashMap<Double,Double> percentualiRitardo = new HashMap<>();
		// x is in hundredths of a delay unit and advances by step, so each trapezoid is step/100
		// wide; with step 60 that is 0.6.
		for (int x = startVal * divisore; x <= stop * divisore; x += step) {
			double valore = distr.f(x*1d/divisore);
			if (valorePrecedente >= 0) {
				if (valore > 0 && !primoMaggioreZeroTrovato) {
					// At the first positive density, the left edge is taken 0.01 before x instead
					// of one sub-step before.
					valorePrecedente = distr.f((x - 1)*1d/divisore); // precedente al precedente! rispetto a x - step*1d/divisore
					primoMaggioreZeroTrovato = true;
				}
				// Trapezoid area between the previous and the current sample.
				ultimaAggiunta = (valorePrecedente + valore)/2*(step*1d/divisore);
				somme += ultimaAggiunta;
			}
			valorePrecedente = valore;
			// At each multiple of step, the bucket just finished is stored under its lower bound,
			// e.g. x/100 = 180 with step 60 gives key 120. The factor 1e2 turns probability into
			// percent, and the last trapezoid is moved into the next bucket.
			if (x % (step * divisore) == 0 && x != startVal * divisore) {
				somme -= ultimaAggiunta;
				percentualiRitardo.put(x*1d/divisore - step, somme*1e2);
				somme = ultimaAggiunta;
			}

		}
		// The percent map goes through arrotonda with DIGITS, and the result becomes the histogram
		// that the cut steps below edit.
		this.histogram = UtilitaArrotondamento.arrotonda(percentualiRitardo, DIGITS);
		
		// TODO DA VERIFICARE A MANO!
		if (this.startCut != null) {
			// Removes every key up to startCut - step; with startCut 120 and step 60, keys up to
			// 60 go and 120 stays. Without startCutToTail, keys from startCut on are later scaled
			// by DEFINITION/(DEFINITION - tagliato), e.g. cutting 1e8 gives 1e9/9e8 ≈ 1.111, which
			// restores 100%.
			double tagliato = this.tagliaFinoA((int) this.startCut - step, step);
			// non ho bisogno di assegnarmi nuovamente histogram alla fine perché, essendo HashMap, non cambia reference!
			if (this.startCutToTail) {
				// A percentage start is reduced by the mass just removed, converted from 1e7 units
				// to percent: a 5e7 cut turns tailStartPct 90 into 85.
				int inizioAssoluto;
				if (tailStartPct != null)
					inizioAssoluto = getInizioCodaDaPercentuale(this.tailStartPct - tagliato / 1e7);
				else
					inizioAssoluto = this.tailStart;
				// The tail's own mass joins the cut mass, and all of it is spread evenly over keys
				// from the tail start to tailEnd - step.
				tagliato += this.tagliaDa(inizioAssoluto, step);
				creaCoda(inizioAssoluto, this.tailEnd - step, tagliato, step);
			} else
				this.scala(this.startCut, null, DEFINITION/(DEFINITION - tagliato));
		}
		
		// TODO DA VERIFICARE A MANO!
		if (this.tailEnd != null && (this.startCut == null || !this.startCutToTail)) {
			// Runs only when the start-cut branch has not already built the tail.
			int inizioAssoluto;
			if (tailStartPct != null)
				inizioAssoluto = getInizioCodaDaPercentuale(tailStartPct);
			else
				inizioAssoluto = this.tailStart;
			double tagliato = tagliaDa(inizioAssoluto, step);
			this.creaCoda(inizioAssoluto, this.tailEnd - step, tagliato, step);
		}
		
		// TODO DA VERIFICARE A MANO!
		if (this.endCut != null) {
			// Removes keys at or above endCut and scales every remaining key so the total returns
			// to DEFINITION.
			double tagliato = this.tagliaDa(this.endCut, step);
			this.scala(null, null, DEFINITION/(DEFINITION - tagliato));
		}
		
		// Arrotondamento finale
		this.histogram = UtilitaArrotondamento.arrotonda(histogram, DIGITS);
	}

	private double tagliaFinoA(int taglio, int step) {
		return taglia(taglio, step, true);
	}
	
	private double tagliaDa(int taglio, int step) {
		return taglia(taglio, step, false);
	}
		
	/**
	 * Returns the removed mass in histogram units. Keys are gathered first and deleted afterwards,
	 * so the map is never changed while its key set is being iterated.
	 */
	private double taglia(int taglio, int step, boolean finoA) {
		double tagliato = 0d;
		
		Set<Integer> daTagliare = new HashSet<Integer>();
		for (Integer key : histogram.keySet()) {
			if (key <= taglio && finoA || key >= taglio && !finoA) {
				daTagliare.add(key);
				tagliato += histogram.get(key);
			}
		}
		
		for (Integer key : daTagliare) {
			histogram.remove(key);
		}
		
		return tagliato;
	}
	
	/**
	 * Writes each key from inizio to fine, moving in steps of step; put replaces any value,
	 * although callers have already removed every key from inizio upward.
	 */
	private void creaCoda(int inizio, int fine, double percentuale, int step) {
		// Integer division; nSteps counts the keys from inizio to fine, so it is at least 1
		// whenever the loop runs.
		int nSteps = (fine - inizio) / step + 1;
		double realAdded = 0d;
		int added = 0;
		// The loop covers nSteps keys and spreads by nSteps, and keeps a running remainder so
		// rounded pieces add up; e.g. 100 over 3 keys gives 33, 34, 33.
		for (int key = inizio; key <= fine; key += step) {
			// distribuisco la referenza totale
			realAdded += percentuale / nSteps;
			int toAdd = (int) Math.round(realAdded - added);
			// e vado a levare la parte che ho già messo nella coda
			added += toAdd;
			histogram.put(key, toAdd);
		}
	}
	
	/**
	 * A null bound means no limit on that side; the factor is applied to existing keys only and
	 * rounded to int.
	 */
	private void scala(Integer primoStep, Integer ultimoStep, double scala) {
		for (Integer key : histogram.keySet()) {
			if ((primoStep == null || key >= primoStep) && (ultimoStep == null || key <= ultimoStep))
				histogram.put(key, (int) Math.round(histogram.get(key) * scala));
		}
	}

	/**
	 * Walks keys in ascending order and returns the first whose cumulative value reaches pct
	 * percent of DEFINITION, e.g. 95 gives a threshold of 9.5e8. Returns Integer.MAX_VALUE when
	 * there is no histogram or the threshold is never reached.
	 */
	private int getInizioCodaDaPercentuale(double pct) {
		if (histogram == null)
			return Integer.MAX_VALUE;
		double tot = 0d;
		List<Integer> xList = new LinkedList<Integer>(histogram.keySet());
		Collections.sort(xList);
		for (int x : xList) {
			tot += histogram.get(x);
			if (tot >= pct*DEFINITION/100)
				return x;
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Total mass in histogram units: the fixed DEFINITION for parametric types, otherwise the sum
	 * of the histogram values.
	 */
	public double getDefinition() {
		if (this.isParametric())
			return DEFINITION;
		double nSteps = 0d;
		for (int v : histogram.values())
			nSteps += v;
		return nSteps;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Distribution other = (Distribution) obj;
		// Only the id is compared, so two instances with identical settings are still unequal.
		return this.id == other.id;
	}
	
	@Override
	public int hashCode() {
		// Matches equals by hashing the id alone.
		return this.id;
	}

	@Override
	public int compareTo(Distribution o) {
		// Orders by name, so distinct instances with equal names compare as 0.
		return this.name.compareTo(o.name);
	}

	/**
	 * Compares every setting and the histogram entry by entry, ignoring id and name; two null
	 * histograms count as equal.
	 */
	public boolean hasSameParameters(Distribution o) {
		if (type != o.type)
			return false;
		if (mvtParams != o.mvtParams)
			return false;
		if (p1 != o.p1)
			return false;
		if (p2 != o.p2)
			return false;
		if (p3 != o.p3)
			return false;
		if (!Objects.equals(startCut, o.startCut))
			return false;
		if (!Objects.equals(endCut, o.endCut))
			return false;
		if (!Objects.equals(tailStart, o.tailStart))
			return false;
		if (!Objects.equals(tailStartPct, o.tailStartPct))
			return false;
		if (!Objects.equals(tailEnd, o.tailEnd))
			return false;
		if (!Objects.equals(startCutToTail, o.startCutToTail))
			return false;
		if (!Objects.equals(nRealMeasurements, o.nRealMeasurements))
			return false;
		if (histogram == null ^ o.histogram == null)
			return false;
		if (histogram == null && o.histogram == null)
			return true;
		if (histogram.size() != o.histogram.size())
			return false;
		for (Integer k : histogram.keySet()) {
			if (!o.histogram.containsKey(k))
				return false;
			if (!Objects.equals(histogram.get(k), o.histogram.get(k)))
				return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Leaves out id and name, and gives only the size of the histogram.
		return "mvtParams=" + mvtParams + ", p1=" + p1 + ", p2=" + p2 + ", p3=" + p3 + ", type="
				+ type + ", startCut=" + startCut + ", endCut=" + endCut + ", tailStart=" + tailStart + ", tailStartPct=" + tailStartPct
				+ ", tailEnd=" + tailEnd + ", startCutToTail=" + startCutToTail + ", histogram "
				+ (histogram == null ? "null" : "with " + histogram.size() + " elements") + ", nRealMeasurements=" + nRealMeasurements;
	}

	/**
	 * Density threshold that ends the scans for the lower and upper limits in calculateHistogram.
	 */
	public static final double EPSILON = 1e-8;
	public static final int DIGITS = 7;
	/**
	 * 100% expressed in histogram units, that is 100 times 10 to the power DIGITS.
	 */
	public static final double DEFINITION = Math.pow(10, 9);

}
