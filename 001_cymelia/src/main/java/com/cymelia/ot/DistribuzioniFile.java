/*
 * Builds an XML document of piecewise-linear delay distributions and writes it to a file.
 * creaFileDistribuzioni makes the document with a "treno" root. aggiungiDistribuzione finds or
 * creates a "distributions" element and appends one "distribution" whose "step" children come from
 * a map of delay to share. salva serialises the tree, and being protected it is reachable only
 * from this package and subclasses.
 */
package com.cymelia.ot;

import com.cymelia.main.TrenoMain;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DistribuzioniFile {

    /**
     * Returns null, after logging to "mainLogger", when no DocumentBuilder can be configured. The
     * comment node is appended ahead of the "treno" root.
     */
    public static Document creaFileDistribuzioni() {
        DocumentBuilderFactory dbfac;
        dbfac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
            doc.appendChild(comment);

            Element root = doc.createElement("treno");
            doc.appendChild(root);
            return doc;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * The code treats the map's values as parts of a total of 1000 and writes each one divided by
     * 10. The document must already contain a "treno" root; otherwise distributions stays null and
     * the final appendChild throws.
     */
    public static void aggiungiDistribuzione(Document doc, String name, Map<Integer, Integer> datiCircolato, int arrotondamento) {
        Node distributions = null;
        NodeList docChildren = doc.getChildNodes();
        for (int x = 0; x < docChildren.getLength(); x++) {
            Node root = docChildren.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList rootChildren = root.getChildNodes();
                for (int y = 0; y < rootChildren.getLength(); y++) {
                    Node child = rootChildren.item(y);
                    if (child.getNodeName().equals("distributions")) {
                        distributions = child;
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

        // After the loop, ritardo holds the largest key, which places the remainder step. With an
        // empty map it stays 0, so one step from arrotondamento to 2*arrotondamento is written
        // carrying the whole 100.0.
        int ritardo = 0;
        int percentualeRestante = 1000;

        LinkedList<Integer> tempList = new LinkedList<Integer>(datiCircolato.keySet());
        // The keys are sorted ascending so the steps come out in delay order.
        Collections.sort(tempList);
        Iterator<Integer> iInt = tempList.iterator();
        while (iInt.hasNext()) {
            ritardo = iInt.next();
            double percentuale = datiCircolato.get(ritardo);
            percentuale = Math.round(percentuale);
            // Example with arrotondamento 5 and the map {0:600, 5:300}: the steps are 0.0–5.0 at
            // 60.0 and 5.0–10.0 at 30.0, and the remaining 100 is written as a step from 10.0 to
            // 15.0 at 10.0.
            distribution.appendChild(creaStep(doc, ritardo, ritardo + arrotondamento, percentuale / 10));
            percentualeRestante -= percentuale;
        }
        // The step is skipped only when the values add up to exactly 1000. A total above 1000
        // leaves a negative remainder, which is still written as a step.
        if (percentualeRestante != 0) {
            distribution.appendChild(creaStep(doc, ritardo + arrotondamento, ritardo + 2 * arrotondamento, ((double) percentualeRestante) / 10));
        }
        distributions.appendChild(distribution);
    }

    /**
     * Double.toString formats every number, so an int delay of 5 is written as "5.0".
     */
    private static Element creaStep(Document doc, double from, double to, double percentage) {
        Element step = doc.createElement("step");
        step.setAttribute("from", Double.toString(from));
        step.setAttribute("to", Double.toString(to));
        step.setAttribute("percentage", Double.toString(percentage));
        return step;
    }

    /**
     * Same serialisation as CorseFile.salva: it truncates the target, logs failures without
     * rethrowing, and prints "Done!" only after transform returns.
     */
    protected static void salva(String file, Document doc, String formatoOutput) {

        try {
            // Use a Transformer for output
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, formatoOutput);
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            FileOutputStream fos = new FileOutputStream(file);
            StreamResult result = new StreamResult(fos);
            DOMSource source = new DOMSource(doc);

            trans.transform(source, result);
            fos.close();

            System.out.println("Done!");

        } catch (FileNotFoundException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }

    }
}
