/*
 * STAND-IN, not the real program. The timetable planning rules checker that
 * com.cymelia.ttprChecker.TTPRCheckerThread starts (<baseDir>TTPRChecker.jar) cannot be had here,
 * and without it the TTPR checker job stops at "external module not found". This is a plain checker
 * that takes the same arguments and writes the same output lines and files, so the job runs end to
 * end:
 *     java -jar TTPRChecker.jar <scenario xml> <checks csv> <results txt> <results table csv> <collections>
 * (build the jar from this class, with Main-Class ttpr.TTPRCheckerStandIn).
 * It reads the trains of the scenario written by TTPRXmlWriter (number, collection, and the timing
 * points of the path with their index, movement type, arrival and departure in seconds) and the
 * checks file, one check a line, "name;rule;seconds" (other lines are skipped), with these rules:
 *   MinDwell        every STOP lasts at least that long from arrival to departure;
 *   MinRunningTime  every run from a departure to the arrival at the next timing point lasts at
 *                   least that long.
 * Only the trains of the collections named in the last argument (separated by ';', empty names
 * skipped) are checked. Each check gives one line in the results file, "pass;<name>" or
 * "fail;<name>: <n> violations", and rows in the table file (';' separated, first row the column
 * names, first field "pass" or "fail"): one row per violation, or one "pass" row. Progress goes to
 * standard output as "progress;<0-1000>"; unreadable input ends with "exception;<message>" and exit
 * code 1.
 */
package ttpr;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TTPRCheckerStandIn {

    /** One timing point of a train's path. */
    static final class Punto {
        int indice;
        String movimento;
        Integer arrivo;
        Integer partenza;
    }

    /** One train of the scenario. */
    static final class Treno {
        String numero;
        String collezione;
        final List<Punto> punti = new ArrayList<>();
    }

    public static void main(String[] args) {
        if (args.length < 5) {
            System.out.println("exception;usage: TTPRChecker <scenario xml> <checks csv> <results txt> <results table csv> <collections>");
            System.exit(1);
        }
        try {
            Set<String> collezioni = new HashSet<>(Arrays.asList(args[4].split(";")));
            collezioni.remove("");
            List<Treno> treni = new ArrayList<>();
            for (Treno t : leggiTreni(new File(args[0]))) {
                if (collezioni.contains(t.collezione)) {
                    treni.add(t);
                }
            }
            List<String> controlli = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
            try (PrintWriter risultati = new PrintWriter(new File(args[2]), "UTF-8");
                    PrintWriter tabella = new PrintWriter(new File(args[3]), "UTF-8")) {
                tabella.println("Result;Check;Train;Timing point;Value [s];Limit [s]");
                for (int c = 0; c < controlli.size(); c++) {
                    System.out.println("progress;" + (1000 * c / controlli.size()));
                    String[] campi = controlli.get(c).replace("\ufeff", "").split(";");
                    if (campi.length < 3 || !campi[2].trim().matches("\\d+")) {
                        continue;
                    }
                    String nome = campi[0].trim();
                    String regola = campi[1].trim();
                    int limite = Integer.parseInt(campi[2].trim());
                    List<String> violazioni = new ArrayList<>();
                    for (Treno t : treni) {
                        for (int i = 0; i < t.punti.size(); i++) {
                            Punto p = t.punti.get(i);
                            Integer valore = null;
                            if (regola.equalsIgnoreCase("MinDwell") && "STOP".equals(p.movimento) && p.arrivo != null && p.partenza != null) {
                                valore = p.partenza - p.arrivo;
                            } else if (regola.equalsIgnoreCase("MinRunningTime") && i + 1 < t.punti.size()
                                    && p.partenza != null && t.punti.get(i + 1).arrivo != null) {
                                valore = t.punti.get(i + 1).arrivo - p.partenza;
                            }
                            if (valore != null && valore < limite) {
                                violazioni.add("fail;" + nome + ";" + t.numero + ";" + (p.indice + 1) + ";" + valore + ";" + limite);
                            }
                        }
                    }
                    if (violazioni.isEmpty()) {
                        risultati.println("pass;" + nome);
                        tabella.println("pass;" + nome + ";;;;" + limite);
                    } else {
                        risultati.println("fail;" + nome + ": " + violazioni.size() + " violations");
                        violazioni.forEach(tabella::println);
                    }
                }
            }
            System.out.println("progress;1000");
        } catch (Exception ex) {
            System.out.println("exception;" + String.valueOf(ex.getMessage()).replace(';', ','));
            System.exit(1);
        }
    }

    static List<Treno> leggiTreni(File xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        List<Treno> treni = new ArrayList<>();
        NodeList liste = doc.getElementsByTagName("trains");
        for (int l = 0; l < liste.getLength(); l++) {
            for (Node n = liste.item(l).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !n.getNodeName().equals("train")) {
                    continue;
                }
                Element e = (Element) n;
                Treno t = new Treno();
                t.numero = figlio(e, "number");
                t.collezione = figlio(e, "collection");
                NodeList punti = e.getElementsByTagName("timingPoint");
                for (int i = 0; i < punti.getLength(); i++) {
                    Element tp = (Element) punti.item(i);
                    // References to a timing point (in correspondences) have no index.
                    if (figlio(tp, "index") == null) {
                        continue;
                    }
                    Punto p = new Punto();
                    p.indice = Integer.parseInt(figlio(tp, "index"));
                    p.movimento = figlio(tp, "movementType");
                    p.arrivo = figlio(tp, "arrival") == null ? null : Integer.valueOf(figlio(tp, "arrival"));
                    p.partenza = figlio(tp, "departure") == null ? null : Integer.valueOf(figlio(tp, "departure"));
                    t.punti.add(p);
                }
                treni.add(t);
            }
        }
        return treni;
    }

    /** The text of the first child element of that name, null if none. */
    static String figlio(Element e, String nome) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(nome)) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
