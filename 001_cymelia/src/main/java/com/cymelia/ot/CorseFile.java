/*
 * Builds an XML document of train courses and writes it to a file. creaFileCorse makes the
 * document, with a comment node and then a "treno" root. aggiungiCorsa finds or creates a
 * "courses" element under that root and appends one "course" element with its "itinerary"
 * children. salva serialises the whole tree, indented, in the requested encoding. Calls must
 * follow that order, and a null returned by creaFileCorse must not be passed on.
 */
package com.cymelia.ot;

import com.cymelia.main.TrenoMain;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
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

public class CorseFile {

    /**
     * Returns null, after logging the exception to "mainLogger", when no DocumentBuilder can be
     * configured. The comment node is appended before the root, so it comes ahead of "treno" in
     * the saved file.
     */
    public static Document creaFileCorse() {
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

    public static void aggiungiCorsa(Document doc, String nomeCorsa, String kind, String collezione, String composizione, String rango, boolean parteLanciato, LinkedList<String> itinerari, Integer perfOnTime, Integer perfDelayed) {
        Node courses = null;
        // Scans the document's top-level nodes for "treno" and keeps the last "courses" child
        // found, or creates one. The document needs a "treno" root: without one, courses stays
        // null and the final appendChild throws a NullPointerException.
        NodeList docChildren = doc.getChildNodes();
        for (int x = 0; x < docChildren.getLength(); x++) {
            Node root = docChildren.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList rootChildren = root.getChildNodes();
                for (int y = 0; y < rootChildren.getLength(); y++) {
                    Node child = rootChildren.item(y);
                    if (child.getNodeName().equals("courses")) {
                        courses = child;
                    }
                }
                if (courses == null) {
                    courses = doc.createElement("courses");
                    root.appendChild(courses);
                }
            }
        }

        Element course = doc.createElement("course");
        course.setAttribute("courseID", nomeCorsa);
        course.setAttribute("description", "");
        course.setAttribute("comment", "");
        course.setAttribute("kind", kind);
        // setAttribute replaces the earlier empty value, so "comment" ends up holding collezione.
        course.setAttribute("comment", collezione);
        course.setAttribute("train", composizione);
        course.setAttribute("speedType", rango);
        // entrySpeed is written as the fixed string "500.0" when parteLanciato is true, and "0.0"
        // otherwise.
        if (parteLanciato) {
            course.setAttribute("entrySpeed", "500.0");
        } else {
            course.setAttribute("entrySpeed", "0.0");
        }

        // A null value falls back to "100.0". Otherwise ".0" is appended to the integer, so 85
        // becomes "85.0". The same rule applies to delayedPerf below.
        if (perfOnTime == null) {
            course.setAttribute("onTimePerf", "100.0");
        } else {
            course.setAttribute("onTimePerf", perfOnTime.toString() + ".0");
        }
        if (perfDelayed == null) {
            course.setAttribute("delayedPerf", "100.0");
        } else {
            course.setAttribute("delayedPerf", perfDelayed.toString() + ".0");
        }


        course.setAttribute("routeReservation", "Discrete");

        // Priorities follow list order starting at 1, so ["A", "B"] gives A priority 1 and B
        // priority 2. An empty list leaves the course with no itinerary children, and a null list
        // throws at iterator().
        Iterator<String> iS = itinerari.iterator();
        int priorita = 0;
        while (iS.hasNext()) {
            String itinerario = iS.next();
            priorita++;
            Element itinerary = doc.createElement("itinerary");
            itinerary.setAttribute("name", itinerario);
            itinerary.setAttribute("priority", Integer.toString(priorita));
            course.appendChild(itinerary);
        }
        // Courses are appended, so their order in the file is the order of the calls.
        courses.appendChild(course);

    }

    /**
     * FileOutputStream truncates any existing file. Every failure is only logged, so the caller
     * cannot tell whether the write succeeded, and "Done!" is printed only when transform returns.
     * The indent-amount key is a processor-specific property that only the Apache-based
     * transformers honour.
     */
    public static void salva(String file, Document doc, String formatoOutput) {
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
