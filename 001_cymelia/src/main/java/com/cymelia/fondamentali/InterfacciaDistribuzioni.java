/*
 * Builds, loads, edits and writes an XML document whose root element "treno" holds a
 * "distributions" element made of named "distribution" elements, each a list of "step" elements.
 * The doc field is the shared state: creaFileDistribuzioni or apriFileDistribuzioni must fill it
 * before aggiungiDistribuzione, listaDistribuzioni or rimuoviDistribuzione can work on it, and
 * salva writes it to disk. aggiungiDistribuzione turns a map from delay to frequency in
 * thousandths into piecewise linear steps with percentages. Every lookup method finds
 * "distributions" under "treno" and creates it when it is missing.
 */
package com.cymelia.fondamentali;

import com.cymelia.base.TrenoBase;
import com.cymelia.main.TrenoMain;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Interfaccia ai file di definizione delle distribuzioni usate dalla
 * simulazione di Treno
 */
public class InterfacciaDistribuzioni {

    /**
     * DOM tree that every method reads or changes; it is null until a file is created or opened,
     * and it is also null after a file without a "treno" root has been opened.
     */
    protected Document doc;
    protected ResourceBundle testi;

    /**
     * The texts are loaded only so their version can be checked: if the bundle is missing or its
     * version differs, the application exits.
     */
    public InterfacciaDistribuzioni(TrenoBase tb) {
        try {
            testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
            // esce se la versione dei testi non coincide con quella del programma
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException ex) {
            System.exit(0);
        }
    }

    public void creaFileDistribuzioni() {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            doc = docBuilder.newDocument();
            Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
            doc.appendChild(comment);

            Element root = doc.createElement("treno");
            doc.appendChild(root);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Aggiunge il nodo di definizione di una distribuzione
     *
     * @param name Nome della distribuzione
     * @param datiCircolato i dati secondo cui viene costruita la distribuzione;
     * key = ritardo, value = frequenza in millesimi
     * @param delta risoluzione della distribuzione (ampiezza di ogni step)
     */
    public void aggiungiDistribuzione(String name, Map<Integer, Integer> datiCircolato, int delta) {
        // Scans the document's top-level nodes for "treno" and takes its "distributions" child; if
        // there are several, the last one is used, and if there is none, one is created.
        Node distributions = null;
        NodeList docChildren = doc.getChildNodes();
        for (int x = 0; x < docChildren.getLength(); x++) {
            Node root = docChildren.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList rootChildren = root.getChildNodes();
                for (int y = 0; y < rootChildren.getLength(); y++) {
                    Node rootChild = rootChildren.item(y);
                    if (rootChild.getNodeName().equals("distributions")) {
                        distributions = rootChild;
                    }
                }
                if (distributions == null) {
                    distributions = doc.createElement("distributions");
                    root.appendChild(distributions);
                }
            }
        }

        Element distribution = doc.createElement("distribution");
        distribution.setAttribute("name", name);
        distribution.setAttribute("type", "piecewise linear");

        // After the second loop this holds the largest key, which is where the extra step for the
        // remaining frequency starts.
        int ritardo = 0;

        // Total in thousandths; every value, including those outside the emitted range, is
        // subtracted from it.
        int percentualeRestante = 1000;
        // The keys are sorted so that the steps come out in ascending order of delay.
        List<Integer> tempList = new LinkedList<Integer>(datiCircolato.keySet());
        Collections.sort(tempList);
        // The first loop finds the smallest and largest delays with a positive frequency, so that
        // zero-frequency keys at either end produce no step, while zeros between them still do.
        int primoMaggioreZero = Integer.MIN_VALUE;
        int ultimoMaggioreZero = 0;
        for (Iterator<Integer> iInt = tempList.iterator(); iInt.hasNext();) {
            ritardo = iInt.next();
            if ((datiCircolato.get(ritardo) > 0) && (primoMaggioreZero == Integer.MIN_VALUE)) {
                primoMaggioreZero = ritardo;
            }
            if ((datiCircolato.get(ritardo) > 0)) {
                ultimoMaggioreZero = ritardo;
            }
        }
        for (Iterator<Integer> iInt = tempList.iterator(); iInt.hasNext();) {
            ritardo = iInt.next();
            int percentuale = datiCircolato.get(ritardo);
            // For example, with {0:0, 5:300, 10:0, 15:500, 20:0} and delta 5, the first positive
            // key is 5 and the last is 15, so the steps are 5–10 at 30.0, 10–15 at 0.0 and 15–20
            // at 50.0.
            if ((ritardo <= ultimoMaggioreZero) && (ritardo >= primoMaggioreZero)) {
                // Dividing by 10 turns thousandths into a percentage: 300 becomes 30.0.
                distribution.appendChild(creaStep(ritardo, ritardo + delta, ((double) percentuale) / 10.));
            }
            percentualeRestante -= percentuale;
        }

        // In the example above, 1000 − 800 = 200 remains, so one step from 25 to 30 at 20.0 is
        // added after the last key, 20. With an empty map, the whole 1000 becomes a single step
        // from delta to 2·delta at 100.0.
        if (percentualeRestante > 0) {
            distribution.appendChild(creaStep(ritardo + delta, ritardo + 2 * delta, ((double) percentualeRestante) / 10.));
        }
        distributions.appendChild(distribution);


    }

    /**
     * Creates a step element that is not yet attached to the tree; the caller must append it.
     * Double.toString writes the value 5 as "5.0".
     */
    protected Element creaStep(double from, double to, double percentage) {
        Element step = doc.createElement("step");
        step.setAttribute("from", Double.toString(from));
        step.setAttribute("to", Double.toString(to));
        step.setAttribute("percentage", Double.toString(percentage));
        return step;
    }

    /**
     * Serializes doc to the given path as indented UTF-8 XML, keeping the XML declaration and
     * indenting by 4 spaces through the Apache indent-amount property; it returns true on success
     * and false after logging any failure.
     */
    public boolean salva(String file) {
        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty("encoding", "utf-8");
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

// SCRITTURA SU FILE
            FileOutputStream fos = new FileOutputStream(file);
            StreamResult result = new StreamResult(fos);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            fos.close();

            System.out.println("Done!");
        } catch (FileNotFoundException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (TransformerException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Leaves doc unchanged if the file does not exist. If the root is not "treno", doc becomes
     * null. Returns false when the file is missing, unreadable or not a distributions file.
     */
    public boolean apriFileDistribuzioni(String file) {
        try {
            File f = new File(file);
            if (!f.exists()) {
                return false;
            }
            // rimuove da XML le righe DOCTYPE e riscrive il resto in memoria
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));
            String line = br.readLine();
            while (line != null) {
                if (!line.startsWith("<!DOCTYPE")) {
                    pw.println(line);
                }
                line = br.readLine();
            }
            br.close();
            pw.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // nessuna entità o DTD esterna viene caricata
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            fact.setExpandEntityReferences(false);
            DocumentBuilder builder = fact.newDocumentBuilder();

            // If parsing fails, the exception skips this assignment, so doc keeps its previous
            // value.
            doc = builder.parse(bais);
            Node node = doc.getDocumentElement();
            String root = node.getNodeName();
            if (root.equals("treno")) {
                // OK il file caricato ha radice "treno"
            } else {
                // il file caricato NON ha radice "treno"
                doc = null;
                return false;
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (DOMException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        } catch (SAXException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Returns null when there is no document; otherwise it returns the names of the "distribution"
     * elements in document order. Elements without a name attribute are skipped through the caught
     * NullPointerException, and a missing "distributions" element is added to doc.
     */
    public List<String> listaDistribuzioni() {
        if (doc == null) {
            return null;
        }
        List<String> lista = new LinkedList<String>();
        Node distributions = null;
        NodeList docChildren = doc.getChildNodes();
        for (int x = 0; x < docChildren.getLength(); x++) {
            Node root = docChildren.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList rootChildren = root.getChildNodes();
                for (int y = 0; y < rootChildren.getLength(); y++) {
                    Node rootChild = rootChildren.item(y);
                    if (rootChild.getNodeName().equals("distributions")) {
                        distributions = rootChild;
                    }
                }
                if (distributions == null) {
                    distributions = doc.createElement("distributions");
                    root.appendChild(distributions);
                }
            }
        }
        NodeList distributionNodes = distributions.getChildNodes();
        for (int x = 0; x < distributionNodes.getLength(); x++) {
            Node distribution = distributionNodes.item(x);
            if (distribution.getNodeName().equals("distribution")) {
                NamedNodeMap attrib = distribution.getAttributes();
                try {
                    lista.add(attrib.getNamedItem("name").getNodeValue());
                } catch (NullPointerException e) {
                }
            }
        }
        return lista;
    }

    /**
     * Removes every "distribution" element whose name equals the argument, does nothing when there
     * is no document, and may add an empty "distributions" element as a side effect.
     */
    public void rimuoviDistribuzione(String nomeDistribuzione) {
        if (doc == null) {
            return;
        }
        Node distributions = null;
        NodeList docChildren = doc.getChildNodes();
        for (int x = 0; x < docChildren.getLength(); x++) {
            Node root = docChildren.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList rootChildren = root.getChildNodes();
                for (int y = 0; y < rootChildren.getLength(); y++) {
                    Node rootChild = rootChildren.item(y);
                    if (rootChild.getNodeName().equals("distributions")) {
                        distributions = rootChild;
                    }
                }
                if (distributions == null) {
                    distributions = doc.createElement("distributions");
                    root.appendChild(distributions);
                }
            }
        }
        // getChildNodes returns a live list, so removing a node moves the later siblings down by
        // one index.
        NodeList distributionNodes = distributions.getChildNodes();
        for (int x = 0; x < distributionNodes.getLength(); x++) {
            Node distribution = distributionNodes.item(x);
            if (distribution.getNodeName().equals("distribution")) {
                NamedNodeMap attrib = distribution.getAttributes();
                try {
                    if (attrib.getNamedItem("name").getNodeValue().equals(nomeDistribuzione)) {
                        distributions.removeChild(distribution);
                        // Stepping back makes the loop look at the same index again. For example,
                        // with two matching siblings A and B, removing A at index 0 moves B to
                        // index 0, and without the step back B would be skipped.
                        x--;
                    }
                } catch (NullPointerException e) {
                }
            }
        }
    }
}
