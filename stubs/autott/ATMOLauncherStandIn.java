/*
 * STAND-IN, not the real program. The automatic timetabling program that
 * com.cymelia.automaticTimetabling.ACOAutoTTExecutionThread starts (<baseDir>autoTT/ATMOLauncher.jar)
 * cannot be had here. This is a small ant-colony search that speaks the same files, so the
 * automatic timetabling job runs end to end:
 *     java -jar ATMOLauncher.jar 1 <showGUI> true <input folder> <output folder> [<IRACE config>]
 * (build the jar from this class, with Main-Class autott.ATMOLauncherStandIn; the GUI flag and the
 * IRACE configuration are ignored).
 * It reads the train groups of tg4aco.xml (written by ExportFamiglieAutoTTThread) and the headways
 * of headways4aco.csv, and looks for one departure shift per movable or optional train group, in
 * steps of 60 s within the departure window of its first location, so that trains of different
 * groups leaving a station on the same line are at least the headway apart (180 s where the file
 * gives none); fixed groups keep their times. Each ant picks the shifts with probability
 * proportional to pheromone and to a preference for small shifts; the best solution (fewest
 * conflicts, then smallest shifts) reinforces its choices. The shifted trains of the movable and
 * optional groups are written to <output folder>/1_aco.csv in the format ACOAutoTTResultsImport
 * reads. The search is deterministic (fixed seed).
 */
package autott;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ATMOLauncherStandIn {

	static final String INPUT_FILE_NAME = "tg4aco.xml";
	static final String HEADWAYS_FILE_NAME = "headways4aco.csv";
	static final String OUTPUT_FILE_NAME = "1_aco.csv";
	static final int DEFAULT_HEADWAY = 180;
	static final int STEP = 60;
	static final int ANTS = 20;
	static final int ITERATIONS = 60;
	static final double EVAPORATION = 0.1;

	/** One train group: its path and its trains. */
	static final class Famiglia {
		String nome;
		String scheduling;
		String categoria;
		String composizione;
		int cadenza;
		int partenzaPrimoTreno;
		int partenzaPrimoTrenoSimmetrico;
		final List<Map<String, String>> percorso = new ArrayList<>();
		final List<Map<String, String>> treni = new ArrayList<>();
		/** Candidate shifts in seconds; only 0 for fixed groups. */
		final List<Integer> spostamenti = new ArrayList<>();
	}

	/** One departure of a train from a station onto a line, for a given shift of its group. */
	static final class Partenza {
		int famiglia;
		String chiave;
		int ora;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("Usage: ATMOLauncher <mode> <showGUI> <flag> <input folder> <output folder> [<IRACE config>]");
			System.exit(1);
		}
		File input = new File(args[3]);
		File output = new File(args[4]);
		List<Famiglia> famiglie = leggiFamiglie(new File(input, INPUT_FILE_NAME));
		Map<String, Integer> headways = leggiHeadways(new File(input, HEADWAYS_FILE_NAME));
		int[] scelta = cerca(famiglie, headways, new Random(1));
		output.mkdirs();
		File temp = new File(input, OUTPUT_FILE_NAME + ".tmp");
		scrivi(famiglie, scelta, temp);
		// Moved in one step, so the waiting program never sees a half-written file.
		Files.move(temp.toPath(), new File(output, OUTPUT_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Conflicts left: " + conflitti(famiglie, headways, scelta));
	}

	static List<Famiglia> leggiFamiglie(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(file);
		List<Famiglia> famiglie = new ArrayList<>();
		NodeList nl = doc.getElementsByTagName("famigliaTreni");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			Famiglia fam = new Famiglia();
			fam.nome = testo(e, "nomeFamiglia");
			fam.scheduling = testo(e, "tipoScheduling");
			fam.categoria = testo(e, "categoria");
			fam.cadenza = intero(testo(e, "cadenza"), 0);
			fam.partenzaPrimoTreno = intero(testo(e, "partenzaPrimoTreno"), 0);
			fam.partenzaPrimoTrenoSimmetrico = intero(testo(e, "partenzaPrimoTrenoSimmetrico"), 0);
			for (Element c : figli(figlio(e, "listComposizioniFamiglia"), "composizioneFamiglia")) {
				if (fam.composizione == null)
					fam.composizione = testo(c, "nome");
			}
			for (Element p : figli(figlio(e, "listFamigliaPercorsoLocalita"), "famigliaPercorsoLocalita"))
				fam.percorso.add(campi(p));
			for (Element t : figli(figlio(e, "listTrenoFamiglia"), "trenoFamiglia"))
				fam.treni.add(campi(t));
			fam.spostamenti.add(0);
			if (!"FIXED".equals(fam.scheduling) && !fam.percorso.isEmpty()) {
				Map<String, String> primo = fam.percorso.get(0);
				int partenza = intero(primo.get("partenza"), 0);
				int min = intero(primo.get("partenzaMinima"), partenza) - partenza;
				int max = intero(primo.get("partenzaMassima"), partenza) - partenza;
				for (int s = (min / STEP) * STEP; s <= max; s += STEP) {
					if (s != 0 && s >= min)
						fam.spostamenti.add(s);
				}
			}
			famiglie.add(fam);
		}
		return famiglie;
	}

	/** Headway in seconds by "from;to;line", the largest where several rows match. */
	static Map<String, Integer> leggiHeadways(File file) throws IOException {
		Map<String, Integer> headways = new HashMap<>();
		if (!file.exists())
			return headways;
		List<String> righe = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int i = 1; i < righe.size(); i++) {
			String[] c = righe.get(i).split(";", -1);
			if (c.length < 15)
				continue;
			try {
				headways.merge(c[0] + ";" + c[1] + ";" + c[2], Integer.parseInt(c[14].trim()), Math::max);
			} catch (NumberFormatException ex) {
				// riga non valida
			}
		}
		return headways;
	}

	/** Ant colony search; returns the chosen shift index of each group. */
	static int[] cerca(List<Famiglia> famiglie, Map<String, Integer> headways, Random random) {
		double[][] feromone = new double[famiglie.size()][];
		for (int f = 0; f < famiglie.size(); f++) {
			feromone[f] = new double[famiglie.get(f).spostamenti.size()];
			java.util.Arrays.fill(feromone[f], 1.0);
		}
		int[] migliore = new int[famiglie.size()];
		double costoMigliore = costo(famiglie, headways, migliore);
		for (int it = 0; it < ITERATIONS && costoMigliore > 0; it++) {
			int[] miglioreIterazione = null;
			double costoIterazione = Double.MAX_VALUE;
			for (int a = 0; a < ANTS; a++) {
				int[] scelta = new int[famiglie.size()];
				for (int f = 0; f < famiglie.size(); f++) {
					List<Integer> sp = famiglie.get(f).spostamenti;
					double totale = 0;
					double[] peso = new double[sp.size()];
					for (int k = 0; k < sp.size(); k++) {
						double preferenza = 1.0 / (1 + Math.abs(sp.get(k)) / (double) STEP);
						peso[k] = feromone[f][k] * preferenza * preferenza;
						totale += peso[k];
					}
					double r = random.nextDouble() * totale;
					int k = 0;
					while (k < sp.size() - 1 && r > peso[k]) {
						r -= peso[k];
						k++;
					}
					scelta[f] = k;
				}
				double c = costo(famiglie, headways, scelta);
				if (c < costoIterazione) {
					costoIterazione = c;
					miglioreIterazione = scelta;
				}
			}
			if (costoIterazione < costoMigliore) {
				costoMigliore = costoIterazione;
				migliore = miglioreIterazione;
			}
			for (int f = 0; f < famiglie.size(); f++) {
				for (int k = 0; k < feromone[f].length; k++)
					feromone[f][k] *= 1 - EVAPORATION;
				feromone[f][migliore[f]] += 1.0 / (1 + costoMigliore);
			}
		}
		return migliore;
	}

	static double costo(List<Famiglia> famiglie, Map<String, Integer> headways, int[] scelta) {
		double spostamento = 0;
		for (int f = 0; f < famiglie.size(); f++)
			spostamento += Math.abs(famiglie.get(f).spostamenti.get(scelta[f])) / (double) STEP;
		return 1000.0 * conflitti(famiglie, headways, scelta) + spostamento;
	}

	static int conflitti(List<Famiglia> famiglie, Map<String, Integer> headways, int[] scelta) {
		List<Partenza> partenze = new ArrayList<>();
		for (int f = 0; f < famiglie.size(); f++) {
			Famiglia fam = famiglie.get(f);
			int s = fam.spostamenti.get(scelta[f]);
			for (Map<String, String> treno : fam.treni) {
				for (String[] riga : righeTreno(fam, treno, s)) {
					if (riga[9] != null && !riga[2].isEmpty() && riga[10] != null) {
						Partenza p = new Partenza();
						p.famiglia = f;
						p.chiave = riga[0] + ";" + riga[10] + ";" + riga[2];
						p.ora = Integer.parseInt(riga[9]);
						partenze.add(p);
					}
				}
			}
		}
		int n = 0;
		for (int i = 0; i < partenze.size(); i++) {
			for (int j = i + 1; j < partenze.size(); j++) {
				Partenza a = partenze.get(i);
				Partenza b = partenze.get(j);
				if (a.famiglia != b.famiglia && a.chiave.equals(b.chiave)
						&& Math.abs(a.ora - b.ora) < headways.getOrDefault(a.chiave, DEFAULT_HEADWAY))
					n++;
			}
		}
		return n;
	}

	/**
	 * Rows of one train with the group's shift: station, track, line, event, arrival, departure as
	 * HH:MM:SS, then (internal) arrival and departure in seconds at index 8 and 9 and the next
	 * station at index 10. Direct trains follow the group's path from its first departure plus
	 * their position times the cycle; symmetric trains run it backwards.
	 */
	static List<String[]> righeTreno(Famiglia fam, Map<String, String> treno, int spostamento) {
		List<String[]> righe = new ArrayList<>();
		boolean simmetrico = treno.get("progressivaTrenoFamiglia") == null;
		int progressiva = intero(simmetrico ? treno.get("progressivaTrenoFamigliaSimmetrico") : treno.get("progressivaTrenoFamiglia"), 0);
		int base = (simmetrico ? fam.partenzaPrimoTrenoSimmetrico : fam.partenzaPrimoTreno) + progressiva * fam.cadenza + spostamento;
		int n = fam.percorso.size();
		int fine = n == 0 ? 0 : oraPassaggio(fam.percorso.get(n - 1), true);
		for (int i = 0; i < n; i++) {
			Map<String, String> p = fam.percorso.get(simmetrico ? n - 1 - i : i);
			Integer arrivo = simmetrico ? oraOpzionale(p.get("partenza"), fine, true) : oraOpzionale(p.get("arrivo"), 0, false);
			Integer partenza = simmetrico ? oraOpzionale(p.get("arrivo"), fine, true) : oraOpzionale(p.get("partenza"), 0, false);
			if (i == 0)
				arrivo = null;
			if (i == n - 1)
				partenza = null;
			String linea;
			if (simmetrico)
				linea = i == n - 1 ? "" : nonNullo(fam.percorso.get(n - 2 - i).get("nomeLineaArcoUscente"));
			else
				linea = i == n - 1 ? "" : nonNullo(p.get("nomeLineaArcoUscente"));
			String evento = i == 0 ? "Begin" : i == n - 1 ? "End"
					: ("PASS".equals(p.get("tipoPassaggio")) || "DESIRED_PASS".equals(p.get("tipoPassaggio"))) ? "Pass" : "Stop";
			String binario = p.get("binario1") != null ? p.get("binario1") : nonNullo(p.get("binario2"));
			Integer arr = arrivo == null ? null : base + arrivo;
			Integer dep = partenza == null ? null : base + partenza;
			String prossima = i == n - 1 ? null : fam.percorso.get(simmetrico ? n - 2 - i : i + 1).get("codiceLocalita");
			righe.add(new String[] { p.get("codiceLocalita"), binario, linea, evento, ora(arr), ora(dep), null, null,
					arr == null ? null : arr.toString(), dep == null ? null : dep.toString(), prossima });
		}
		return righe;
	}

	private static int oraPassaggio(Map<String, String> p, boolean arrivo) {
		String s = arrivo ? p.get("arrivo") : p.get("partenza");
		if (s == null)
			s = arrivo ? p.get("partenza") : p.get("arrivo");
		return intero(s, 0);
	}

	private static Integer oraOpzionale(String s, int fine, boolean inverso) {
		if (s == null)
			return null;
		int v = Integer.parseInt(s.trim());
		return inverso ? fine - v : v;
	}

	static void scrivi(List<Famiglia> famiglie, int[] scelta, File file) throws IOException {
		try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
			pw.println("Train Number;Collection;Category;Trainset;Station;Line;Station track;Event;ARR;DEP");
			for (int f = 0; f < famiglie.size(); f++) {
				Famiglia fam = famiglie.get(f);
				if ("FIXED".equals(fam.scheduling))
					continue;
				for (Map<String, String> treno : fam.treni) {
					if ("false".equals(treno.get("isAttivo")))
						continue;
					for (String[] r : righeTreno(fam, treno, fam.spostamenti.get(scelta[f]))) {
						pw.println(treno.get("numeroTreno") + ";;" + nonNullo(fam.categoria) + ";" + nonNullo(fam.composizione) + ";"
								+ r[0] + ";" + r[2] + ";" + r[1] + ";" + r[3] + ";" + r[4] + ";" + r[5]);
					}
				}
			}
		}
	}

	private static String ora(Integer secondi) {
		if (secondi == null)
			return "";
		int s = ((secondi % 86400) + 86400) % 86400;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	private static String nonNullo(String s) {
		return s == null ? "" : s;
	}

	private static int intero(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** The text of every element child, by name. */
	private static Map<String, String> campi(Element e) {
		Map<String, String> m = new HashMap<>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getChildNodes().getLength() == 1
					&& nl.item(i).getFirstChild().getNodeType() == Node.TEXT_NODE)
				m.put(nl.item(i).getNodeName(), nl.item(i).getTextContent().trim());
		}
		return m;
	}

	private static Element figlio(Element e, String nome) {
		if (e == null)
			return null;
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(nome))
				return (Element) nl.item(i);
		}
		return null;
	}

	private static List<Element> figli(Element e, String nome) {
		List<Element> ret = new ArrayList<>();
		if (e == null)
			return ret;
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals(nome))
				ret.add((Element) nl.item(i));
		}
		return ret;
	}

	private static String testo(Element e, String nome) {
		Element c = figlio(e, nome);
		return c == null ? null : c.getTextContent().trim();
	}
}
