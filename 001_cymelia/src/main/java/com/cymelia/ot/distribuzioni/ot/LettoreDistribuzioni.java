/*
 * Loads distribution definitions from three sources: an XML document held by the superclass, a
 * semicolon-separated R fit export, and a key;value Treno text file. The XML path finds a named
 * distribution under treno/distributions and turns its step elements into a map from rounded start
 * value to tenths of a percent. The two text readers build Distribution objects, computing
 * histograms at the caller's step, and collect them in insertion-ordered sets. I/O failures end
 * reading quietly, so callers get whatever was collected, possibly an empty set.
 */
package com.cymelia.ot.distribuzioni.ot;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.InterfacciaDistribuzioni;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads distributions in a Treno base file and fills the
 * <i>percentualiDistribuzione</i> attribute.
 *
 */
public class LettoreDistribuzioni extends InterfacciaDistribuzioni {

	/**
	 * The tb argument is handed to the superclass; the doc searched by the XML reader is not set
	 * in this class.
	 */
	public LettoreDistribuzioni(TrenoBase tb) {
		super(tb);
	}

	/**
	 * This method reads the given distribution.
	 *
	 * @param distribuzioneScelta the name of the distribution to read
	 * @return the percentage distribution to fill or null if the given one is not present
	 */
	public DatiDistribuzione leggiDistribuzioneLineareATratti(String distribuzioneScelta) {
		// Without a loaded document there is nothing to search, so the lookup reports the
		// distribution as absent.
		if (doc == null) {
			return null;
		}
		Node distribuzioneSel = null;
		Node distributions = null;
		NodeList rootNodes = doc.getChildNodes();
		for (int x = 0; x < rootNodes.getLength(); x++) {
			Node root = rootNodes.item(x);
			if (root.getNodeName().equals("treno")) {
				NodeList childNodes = root.getChildNodes();
				for (int y = 0; y < childNodes.getLength(); y++) {
					Node child = childNodes.item(y);
					// If several distributions children exist, the last one wins because the loop
					// keeps overwriting.
					if (child.getNodeName().equals("distributions")) {
						distributions = child;
					}
				}	
				// A treno root without a distributions child gets an empty one created and
				// appended, so even a failed lookup can modify doc.
				if (distributions == null) {
					distributions = doc.createElement("distributions");
					root.appendChild(distributions);
				}
			}
		}	
		NodeList childNodes = distributions.getChildNodes();
		for (int x = 0; x < childNodes.getLength(); x++) {
			Node distribution = childNodes.item(x);
			if (distribution.getNodeName().equals("distribution")) {
				NamedNodeMap attrib = distribution.getAttributes();
				try {
					// A distribution without a name attribute throws NullPointerException here,
					// which is caught so that element is simply skipped; with duplicate names the
					// last match is kept.
					if (attrib.getNamedItem("name").getNodeValue().equals(distribuzioneScelta)) {
						distribuzioneSel = distribution;
					}
				}
				catch (NullPointerException e) { }
			}
		}
		if (distribuzioneSel != null) {

			int arrotondamento = Integer.MAX_VALUE;

			DatiDistribuzione distr = new DatiDistribuzione();

			NodeList stepNodes = distribuzioneSel.getChildNodes();
			for (int x = 0; x < stepNodes.getLength(); x++) {
				Node step = stepNodes.item(x);
				if (step.getNodeName().equals("step")) {
					NamedNodeMap attrib = step.getAttributes();
					try {
						// Bounds are parsed as floats and rounded to the nearest int, so
						// from="7.5" becomes key 8.
						int from = Math.round(Float.parseFloat(attrib.getNamedItem("from").getNodeValue()));
						int to = Math.round(Float.parseFloat(attrib.getNamedItem("to").getNodeValue()));

						arrotondamento = Math.min(arrotondamento, to - from);

						double percentuale = Double.parseDouble(attrib.getNamedItem("percentage").getNodeValue());
						// The percentage is stored in tenths, rounded: 12.34 becomes 123.4 and
						// then 123. Two steps rounding to the same from overwrite each other, and
						// a step with a missing or unparsable attribute is dropped without
						// stopping the rest.
						distr.percentualiDistribuzione.put(from, (int) Math.round(percentuale * 10));
					}
					catch (NullPointerException | NumberFormatException e) { }
				}
			}
			return distr;
		}
		return null;
	}

	/**
	 * Reads the file twice: the first pass counts how often each name in column 0 appears, and the
	 * second builds the distributions. Only rows with at least 12 fields are considered in both
	 * passes, so the counts match the rows actually converted.
	 */
	protected Set<Distribution> leggiDistribuzioniDaR(File rFile, int step) {
		Set<Distribution> distributions = new LinkedHashSet<>();
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(rFile)));
		}
		catch (FileNotFoundException fnfex) {
			// A missing file yields an empty set rather than an error.
			return distributions;
		}
		Map<String, Integer> namesCount = new HashMap<>();
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] elements = line.split(";");
				if (elements.length < 12) {
					continue;
				}
				String origName = elements[0];
				if (!namesCount.containsKey(origName)) {
					namesCount.put(origName, 1);
				}
				else {
					namesCount.put(origName, namesCount.get(origName) + 1);
				}
			}
		}
		catch (Exception ex) {
			return distributions;
		}
		try {
			br.close();
			// The reader is closed and reopened so the second pass starts again from the first
			// line.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(rFile)));
		}
		catch (Exception ex) {
			return distributions;
		}
		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] elements = line.split(";");
				if (elements.length < 12) {
					continue;
				}
				String origName = elements[0];
				String dType = elements[1];
				// The count decides the label: a name seen once gives "X - fit", while a repeated
				// name gives "X - normal fit", "X - gamma fit" and so on, keeping labels distinct
				// in the set.
				int count = namesCount.containsKey(origName) ? namesCount.get(origName) : 0;
				try {
					// Each type reads its parameters from fixed column positions; the boolean
					// passed to Distribution is the same flag the Treno reader takes from ptype
					// "mvt". Unknown type strings match no case and are skipped, and any parse or
					// construction failure inside a row is caught so only that row is lost.
					switch (dType) {
					case "NORMAL":
					{
						double avg = Double.parseDouble(elements[3]);
						double var = Double.parseDouble(elements[5]);
						Distribution d = new Distribution(origName + " - " + (count > 1 ? "normal " : "")
								+ "fit", true, avg, var, 0.0, DistributionType.NORMAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
					case "LOGNORMAL":
					{
						double avg = Double.parseDouble(elements[9]);
						double var = Double.parseDouble(elements[11]);
						double psi = Double.parseDouble(elements[7]);
						if (origName.startsWith("Real R69 R69 <Dep")) {
							System.out.println("HERE");
						}
						Distribution d = new Distribution(origName + " - " + (count > 1 ? "lognormal " : "")
								+ "fit", true, avg, var, psi, DistributionType.LOGNORMAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
					case "WEIBULL":
					{
						double shape = Double.parseDouble(elements[3]);
						double scale = Double.parseDouble(elements[5]);
						double psi = Double.parseDouble(elements[7]);
						Distribution d = new Distribution(origName + " - " + (count > 1 ? "weibull " : "")
								+ "fit", false, shape, scale, psi, DistributionType.WEIBULL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
					case "EXPONENTIAL":
					{
						double avg = Double.parseDouble(elements[7]);
						double var = Double.parseDouble(elements[9]);
						Double.parseDouble(elements[5]);
						Distribution d = new Distribution(origName + " - " + (count > 1 ? "exponential " : "")
								+ "fit", true, avg, var, 0.0, DistributionType.EXPONENTIAL);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
					case "GAMMA":
					{
						double shape = Double.parseDouble(elements[3]);
						double rate = Double.parseDouble(elements[5]);
						double psi = Double.parseDouble(elements[7]);
						Distribution d = new Distribution(origName + " - " + (count > 1 ? "gamma " : "")
								+ "fit", false, shape, rate, psi, DistributionType.GAMMA);
						d.calculateHistogram(step);
						distributions.add(d);
						break;
					}
					}
				}
				catch (Exception e) { }
			}
		}
		catch (IOException e) { }
		finally {
			try {
				br.close();
			}
			catch (IOException e) { }
		}
		
		return distributions;
		
	}

	/**
	 * This method reads all distributions in the given file.
	 *
	 * @param tFile the file to read
	 * @return a set of distributions read (can be empty if no distribution has been read)
	 */
	Set<Distribution> leggiDistribuzioniDaTreno(File tFile, int step) {
		Set<Distribution> distributions = new LinkedHashSet<>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tFile)))) {
			String name = null;
			Boolean parametricDistr = null;
			DistributionType dType = null;
			Boolean mvt = null;
			Double p1 = null;
			Double p2 = null;
			Double p3 = null;
			Integer startCut = null;
			Integer endCut = null;
			Integer tailStart = null;
			Double tailStartPct = null;
			Integer tailEnd = null;
			boolean startCutToTail = false;
			Map<Integer, Integer> mapEntries = null;
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// The limit of 2 keeps everything after the first semicolon as the value, so
					// "entry;10;5" yields value "10;5", which is split again below.
					String[] elements = line.split(";", 2);
					if (elements.length != 2) {
						continue;
					}
					String type = elements[0];
					String value = elements[1];

					switch (type) {
					case "distr":
					{
						// A new "distr" line closes the previous record: it is saved and every
						// field is reset so no value leaks into the next record.
						if (name != null) {
							// Save previous distribution
							if (parametricDistr) {
								Distribution d = new Distribution(name, mvt, p1, p2, p3, dType,
										startCut, endCut, tailStart, tailStartPct, tailEnd, startCutToTail);
								d.calculateHistogram(step);
								distributions.add(d);
							}
							else {
								Distribution d = new Distribution(name, mapEntries);
								int calcStep = calculateStepFromHistogram(mapEntries);
								if (calcStep == step) {
									distributions.add(d);
								}
							}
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
						}
						// Any value other than "parametric" marks the record as a plain histogram
						// built from entry lines.
						parametricDistr = value.equals("parametric");
						break;
					}
					case "name":
					{
						name = value;
						break;
					}
					case "dtype":
					{
						dType = DistributionType.valueOf(value);
						break;
					}
					case "ptype":
					{
						mvt = value.equals("mvt");
						break;
					}
					case "p1":
					{
						p1 = Double.parseDouble(value);
						break;
					}
					case "p2":
					{
						p2 = Double.parseDouble(value);
						break;
					}
					case "p3":
					{
						p3 = Double.parseDouble(value);
						break;
					}
					case "startCut":
					{
						startCut = Integer.parseInt(value);
						break;
					}
					case "endCut":
					{
						endCut = Integer.parseInt(value);
						break;
					}
					case "tailStart":
					{
						tailStart = Integer.parseInt(value);
						break;
					}
					case "tailStartPct":
					{
						tailStartPct = Double.parseDouble(value);
						break;
					}
					case "tailEnd":
					{
						tailEnd = Integer.parseInt(value);
						break;
					}
					case "startCutToTail":
					{
						startCutToTail = Boolean.parseBoolean(value);
						break;
					}
					case "entry":
					{
						// The map is created lazily on the first entry, so a non-parametric record
						// with no entries keeps a null map.
						if (mapEntries == null) {
							mapEntries = new HashMap<>();
						}
						String[] entry = value.split(";");
						if (entry.length == 2) {
							mapEntries.put(Integer.parseInt(entry[0]), Integer.parseInt(entry[1]));
						}
						break;
					}
					}
				}
			}
			catch (IOException e) { }
			// The last distribution has no following "distr" line, so it is saved here, with the
			// same histogram step check as above.
			if (name != null) {
				if (parametricDistr) {
					Distribution d = new Distribution(name, mvt, p1, p2, p3, dType,
							startCut, endCut, tailStart, tailStartPct, tailEnd, startCutToTail);
					d.calculateHistogram(step);
					distributions.add(d);
				}
				else if (calculateStepFromHistogram(mapEntries) == step) {
					distributions.add(new Distribution(name, mapEntries));
				}
			}
		}
		catch (IOException fnfex) { }

		return distributions;
	}

	/**
	 * Returns the smallest difference between consecutive sorted keys, for example keys {0, 10,
	 * 20, 25} give 5. A null, empty or single-key map yields Integer.MAX_VALUE, which matches a
	 * requested step only if that step is also Integer.MAX_VALUE.
	 */
	private int calculateStepFromHistogram(Map<Integer, Integer> histogram) {
		if (histogram == null || histogram.isEmpty()) {
			return Integer.MAX_VALUE;
		}
		List<Integer> keys = new ArrayList<>(histogram.keySet());
		Collections.sort(keys);
		int step = Integer.MAX_VALUE;
		Integer lastKey = null;
		for (int key : keys) {
			if (lastKey != null && key - lastKey < step) {
				step = key - lastKey;
			}
			lastKey = key;
		}
		return step;
	}
}
