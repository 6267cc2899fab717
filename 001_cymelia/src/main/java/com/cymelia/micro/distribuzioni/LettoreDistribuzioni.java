/*
 * Reads distribution definitions from three sources and turns them into in-memory objects. One
 * method looks up a named piecewise-linear distribution in the XML document held by the inherited
 * state. If the treno node has no distributions element, that method first adds an empty one. A
 * second method parses a semicolon-separated table of fitted models, reading the file twice so
 * that a name found on several rows gets the model type in its label. A third parses key;value
 * records, where each distr line closes the previous record, and keeps histogram records only when
 * their bar spacing is a multiple of the requested step.
 */
package com.cymelia.micro.distribuzioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.InterfacciaDistribuzioni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Estensione dell'interfaccia per la lettura delle distribuzioni dell'XML.
 */
public class LettoreDistribuzioni extends InterfacciaDistribuzioni {

	public LettoreDistribuzioni(TrenoBase tb) {
		super(tb);
	}

	/**
	 * Returns null when no document is loaded or no distribution carries the requested name. As a
	 * side effect it may add an empty distributions element to the document.
	 */
	public DatiDistribuzione leggiDistribuzioneLineareATratti(String distribuzioneScelta) {
		// controllo se il documento è stato inizializzato
		if (doc == null) {
			return null;
		}
		
		// la distribuzione caricata inizialmente è null: non esistono distribuzioni
		Node distribuzioneSel = null;
		Node distributions = null;
		
		// cerca il nodo "treno" e seleziona o crea il nodo "distributions"
		NodeList rootNodes = doc.getChildNodes();
		for (int x = 0; x < rootNodes.getLength(); x++) {
			Node root = rootNodes.item(x);
			if (root.getNodeName().equals("treno")) {
				NodeList children = root.getChildNodes();
				for (int y = 0; y < children.getLength(); y++) {
					Node child = children.item(y);
					if (child.getNodeName().equals("distributions"))
						distributions = child;
				}
				// The added element is empty, so the name search that follows finds nothing for
				// this document. The document itself is still changed.
				if (distributions == null) {
					distributions = doc.createElement("distributions");
					root.appendChild(distributions);
				}
			}
		}
		
		// cerca la distribuzione scelta tra tutte, basandosi sul suo nome
		NodeList distributionNodes = distributions.getChildNodes();
		for (int x = 0; x < distributionNodes.getLength(); x++) {
			Node distribution = distributionNodes.item(x);
			if (distribution.getNodeName().equals("distribution")) {
				NamedNodeMap attrib = distribution.getAttributes();
				try {
					// A distribution without a name attribute makes getNamedItem return null, and
					// the resulting exception skips it. The loop does not stop at a match, so with
					// duplicate names the last one wins.
					if (attrib.getNamedItem("name")
							.getNodeValue().equals(distribuzioneScelta))
						distribuzioneSel = distribution;
				} catch (NullPointerException e) {}
			}
		}
		
		// se la distribuzione è stata trovata, procedi alla lettura dei dati
		if (distribuzioneSel != null) {
			// ampiezza minima dei tratti
			int arrotondamento = Integer.MAX_VALUE;
			DatiDistribuzione distr = new DatiDistribuzione();
			NodeList stepNodes = distribuzioneSel.getChildNodes();
			for (int x = 0; x < stepNodes.getLength(); x++) {
				Node step = stepNodes.item(x);
				if (step.getNodeName().equals("step")) {
					NamedNodeMap attrib = step.getAttributes();
					try {
						// arrotondo gli estremi del tratto all'intero più vicino
						int from = Math.round(Float.parseFloat(attrib.getNamedItem("from").getNodeValue()));
						int to = Math.round(Float.parseFloat(attrib.getNamedItem("to").getNodeValue()));
						arrotondamento = Math.min(arrotondamento, (to - from));
						double percentuale = Double.parseDouble(attrib.getNamedItem("percentage").getNodeValue());
						// Each percentage is stored in tenths, keyed by the rounded start of the
						// step. For example 12.34 becomes 123.4 and then 123.
						distr.percentualiDistribuzione.put(from, (int) Math.round(percentuale * 10));
					} catch (NullPointerException | NumberFormatException e) {}
				}
			}
			// A step with a missing or non-numeric attribute is skipped while the others are kept,
			// so a matched distribution whose steps all fail still yields an empty result rather
			// than null.
			return distr;
		} else {
			return null;
		}
	}
	
	/**
	 * Makes two passes over the file. The first counts the rows for each name and the second
	 * builds the distributions. A missing file or an error during counting or reopening returns an
	 * empty list.
	 */
	protected List<Distribution> leggiDistribuzioniDaR(File rFile, int step) {
		List<Distribution> distributions = new ArrayList<>();
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(rFile)));
		} catch (FileNotFoundException fnfex) {
			return distributions;
		}

		Map<String, Integer> namesCount = new HashMap<>();

		// controlla quante volte ho la distribuzione di un certo nome
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] elements = line.split(";");
				// Both passes use the same test, so rows with fewer than 12 fields are neither
				// counted nor parsed.
				if (elements.length < 12)
					continue;
				String origName = elements[0];
				if (!namesCount.containsKey(origName))
					namesCount.put(origName, 1);
				else
					namesCount.put(origName, namesCount.get(origName) + 1);
			}
		} catch (Exception ex) {
			return distributions;
		}

		// rewind
		try {
			br.close();
			// The reader is closed and reopened so that the second pass starts again from the
			// first line.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(rFile)));
		} catch (Exception ex) {
			return distributions;
		}

		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] elements = line.split(";");
				if (elements.length < 12)
					continue;
				String origName = elements[0];
				String dType = elements[1];
				int count = namesCount.containsKey(origName) ? namesCount.get(origName) : 0;
				try {
					// Each model reads its parameters from fixed columns: NORMAL uses 3 and 5;
					// LOGNORMAL uses 9, 11 and 7; WEIBULL and GAMMA use 3, 5 and 7; EXPONENTIAL
					// uses 7 and 9. A row with any other type string matches no case and is
					// ignored.
					switch (dType) {
					case "NORMAL":
						double avg = Double.parseDouble(elements[3]);
						double var = Double.parseDouble(elements[5]);
						
						// The type word appears only for repeated names. If "A" has NORMAL and
						// GAMMA rows, they become "A - normal fit" and "A - gamma fit"; a single
						// row becomes "A - fit". The boolean is the same flag that the record
						// reader sets from a ptype value of mvt.
						Distribution d = new Distribution(
								origName + " - " + (count > 1 ? "normal " : "") + "fit",
								true, avg, var, 0,
								DistributionType.NORMAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					case "LOGNORMAL":
						avg = Double.parseDouble(elements[9]);
						var = Double.parseDouble(elements[11]);
						double psi = Double.parseDouble(elements[7]);
						
						d = new Distribution(
								origName + " - " + (count > 1 ? "lognormal " : "") + "fit",
								true, avg, var, psi,
								DistributionType.LOGNORMAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					case "WEIBULL":
						double shape = Double.parseDouble(elements[3]);
						double scale = Double.parseDouble(elements[5]);
						psi = Double.parseDouble(elements[7]);
						
						d = new Distribution(
								origName + " - " + (count > 1 ? "weibull " : "") + "fit",
								false, shape, scale, psi,
								DistributionType.WEIBULL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					case "EXPONENTIAL":
						avg = Double.parseDouble(elements[7]);
						var = Double.parseDouble(elements[9]);
						Double.parseDouble(elements[5]);
						
						d = new Distribution(
								origName + " - " + (count > 1 ? "exponential " : "") + "fit",
								true, avg, var, 0,
								DistributionType.EXPONENTIAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					case "GAMMA":
						shape = Double.parseDouble(elements[3]);
						double rate = Double.parseDouble(elements[5]);
						psi = Double.parseDouble(elements[7]);
						
						d = new Distribution(
								origName + " - " + (count > 1 ? "gamma " : "") + "fit",
								false, shape, rate, psi,
								DistributionType.GAMMA);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
				} catch (Exception e) {}
			}
		} catch (IOException e) {
		} finally {
			try {
				// The reader is closed on every path through the second pass. An IOException keeps
				// the distributions built before it.
				br.close();
			} catch (IOException e) {}
		}
		return distributions;
	}

	/**
	 * Field values build up across lines until the next distr line or the end of the file, which
	 * emits the pending record.
	 */
	List<Distribution> leggiDistribuzioniDaTreno(File tFile, int step) {
		List<Distribution> distributions = new ArrayList<>();
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tFile)))) {
			String name = null;
			Boolean parametricDistr = null;
			DistributionType dType = null;
			Boolean mvt = null;
			Double p1 = null, p2 = null, p3 = null;
			Integer startCut = null, endCut = null, tailStart = null;
			Double tailStartPct = null;
			Integer tailEnd = null;
			boolean startCutToTail = false;
			Map<Integer, Integer> mapEntries = null;
			Integer nOccorrenze = null;

			String line;
			try {
				while ((line = br.readLine()) != null) {
					// The limit of 2 keeps any further semicolons in the value. For example
					// "entry;10;5" gives type entry and value "10;5".
					String[] elements = line.split(";", 2);
					if (elements.length != 2)
						continue;
					String type = elements[0];
					String value = elements[1];

					switch (type) {
					case "distr":
						if (name != null) {
							if (parametricDistr) {
								Distribution d = new Distribution(
										name, mvt, p1, p2, p3, dType,
										startCut, endCut, tailStart,
										tailStartPct, tailEnd, startCutToTail
								);
								d.calculateHistogram(step);
								distributions.add(d);
							} else {
								Distribution d = new Distribution(
										name, mapEntries, nOccorrenze);
								// Histogram records are kept only if the step divides their
								// smallest bar gap. Gaps of 10 pass with step 5 and fail with step
								// 3.
								int calcStep = calculateStepFromHistogram(mapEntries);
								if (calcStep % step == 0)
									distributions.add(d);
							}
							// Every field is cleared so the next record cannot inherit values it
							// does not set. parametricDistr is excluded because the line after
							// this block assigns it.
							name = null;
							dType = null;
							mvt = null;
							p1 = null;
							p2 = null;
							p3 = null;
							startCut = null;
							endCut = null;
							tailStart = null;
							tailStartPct = null;
							tailEnd = null;
							startCutToTail = false;
							mapEntries = null;
							nOccorrenze = null;
						}
						// Any value other than "parametric" marks a histogram record built from
						// entry lines.
						parametricDistr = value.equals("parametric");
						break;
					case "name":
						name = value;
						break;
					case "dtype":
						// An unknown type name throws IllegalArgumentException, which the
						// IOException handlers here do not catch. Bad numbers below behave the
						// same way with NumberFormatException.
						dType = DistributionType.valueOf(value);
						break;
					case "ptype":
						mvt = value.equals("mvt");
						break;
					case "p1":
						p1 = Double.parseDouble(value);
						break;
					case "p2":
						p2 = Double.parseDouble(value);
						break;
					case "p3":
						p3 = Double.parseDouble(value);
						break;
					case "startCut":
						startCut = Integer.parseInt(value);
						break;
					case "endCut":
						endCut = Integer.parseInt(value);
						break;
					case "tailStart":
						tailStart = Integer.parseInt(value);
						break;
					case "tailStartPct":
						tailStartPct = Double.parseDouble(value);
						break;
					case "tailEnd":
						tailEnd = Integer.parseInt(value);
						break;
					case "startCutToTail":
						startCutToTail = Boolean.parseBoolean(value);
						break;
					case "entry":
						// The map is created on the first entry. An entry value without exactly
						// two fields is ignored.
						if (mapEntries == null)
							mapEntries = new HashMap<>();
						String[] entry = value.split(";");
						if (entry.length == 2)
							mapEntries.put(Integer.parseInt(entry[0]), Integer.parseInt(entry[1]));
						break;
					case "nMeasurements":
						nOccorrenze = Integer.parseInt(value);
						break;
					}
				}
			} catch (IOException ioe) {}

			// there is a last distribution to insert
			if (name != null) {
				if (parametricDistr)
				{
					// The final record is emitted in the same way as the records emitted earlier.
					Distribution d = new Distribution(
							name, mvt, p1, p2, p3, dType,
							startCut, endCut, tailStart,
							tailStartPct, tailEnd, startCutToTail
					);
					d.calculateHistogram(step);
					distributions.add(d);
				}
				else if (calculateStepFromHistogram(mapEntries) % step == 0)
					distributions.add(new Distribution(name, mapEntries, nOccorrenze));
			}
		} catch (IOException fnfex) {
			return distributions;
		}

		return distributions;
	}

	/**
	 * Calculates the minimum distance between the bars of the histogram, and returns it
	 * @param histogram hashmap with the height of each bar in the histogram
	 * @return minimum width of the bars
	 */
	private int calculateStepFromHistogram(Map<Integer, Integer> histogram) {
		if (histogram == null || histogram.isEmpty())
			return Integer.MAX_VALUE;
		// The keys are sorted and the gap between each pair of neighbours is checked. For {15, 0,
		// 5} this gives 0, 5, 15 and a step of 5.
		List<Integer> keys = new ArrayList<>(histogram.keySet());
		Collections.sort(keys);
		int step = Integer.MAX_VALUE;
		Integer lastKey = null;
		for (int key : keys) {
			if (lastKey != null && key - lastKey < step)
				step = key - lastKey;
			lastKey = key;
		}
		return step;
	}

}
