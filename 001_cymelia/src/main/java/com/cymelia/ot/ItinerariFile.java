package com.cymelia.ot;

import com.cymelia.main.TrenoMain;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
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

public class ItinerariFile {

    /**
     * Returns null when no DOM builder can be made; the error is only logged, so callers must
     * check the result.
     */
    public static Document creaFileItinerari(AreaSimulazione setSimulazione) {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            // Commenti
            Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
            doc.appendChild(comment);
            if (setSimulazione != null) {
                comment = doc.createComment(setSimulazione.descrizione);
                doc.appendChild(comment);
            }

            Element root = doc.createElement("treno");
            doc.appendChild(root);

            return doc;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * A null or empty list adds nothing, not even the itineraries element. The document must have
     * a top-level treno element, as creaFileItinerari makes, otherwise itineraries stays null.
     */
    public static void aggiungiItinerario(Document doc, String itineraryName, List<? extends PathBase> listaPath) {
        if (listaPath == null) {
            return;
        }
        if (listaPath.isEmpty()) {
            return;
        }

        Node itineraries = null;
        NodeList nl1 = doc.getChildNodes();
        // Scans the top-level nodes, the comments included, for treno. Inside it the last
        // itineraries child is used, and one is created only when none exists, so repeated calls
        // share it.
        for (int x = 0; x < nl1.getLength(); x++) {
            Node root = nl1.item(x);
            if (root.getNodeName().equals("treno")) {
                NodeList nl2 = root.getChildNodes();
                for (int y = 0; y < nl2.getLength(); y++) {
                    Node n2 = nl2.item(y);
                    if (n2.getNodeName().equals("itineraries")) {
                        itineraries = n2;
                    }
                }

                if (itineraries == null) {
                    itineraries = doc.createElement("itineraries");
                    root.appendChild(itineraries);
                }
            }
        }

        Element itinerary = doc.createElement("itinerary");
        itinerary.setAttribute("name", itineraryName);

        Iterator<? extends PathBase> iPath = listaPath.iterator();
        while (iPath.hasNext()) {
            PathBase path = iPath.next();
            Element pathNode = doc.createElement("path");
            pathNode.setAttribute("name", path.name);
            String zs = path.fileSimulazione;
            // Cuts from the last '#', e.g. "net.xml#p7" becomes "net.xml"; with no '#', or one
            // only at index 0, the name is kept whole.
            int i = zs.lastIndexOf("#");
            if (i > 0) {
                zs = zs.substring(0, i);
            }
            pathNode.setAttribute("documentname", zs);
            pathNode.setAttribute("id", path.idOT);
            itinerary.appendChild(pathNode);
        }

        itineraries.appendChild(itinerary);
    }

    /**
     * Writes in the given encoding name, e.g. "UTF-8", keeps the XML declaration and indents by
     * four via the Apache indent-amount key. Every failure is logged and swallowed, and "Done!" is
     * printed only after a full transform, so callers get no result to check.
     */
    public static void salva(String file, Document doc, String formatoOutput) {
        try {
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
