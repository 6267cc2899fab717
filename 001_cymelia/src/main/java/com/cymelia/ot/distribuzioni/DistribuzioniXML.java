/*
 * Reads and writes the XML file that holds delay distributions, group labels, the train tree and
 * dwell-time data, all under a "treno" root element. The constructor either parses an existing
 * file, keeping the document only when the root is "treno" with version 2 or 3, or builds an empty
 * version 3 document; every other method works on that one shared document. Saving takes two calls
 * in order: scriviListeTreni appends the sections to the document, then salva serialises it to
 * disk. Each apri method scans the root's direct children for its own section and rebuilds one
 * piece of data, so they can be called in any order.
 */
package com.cymelia.ot.distribuzioni;

import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiLocalita;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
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
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DistribuzioniXML {

    /**
     * Null when the file is missing, unreadable, not rooted at "treno" or of another version;
     * every method but apriGruppi dereferences it directly, so callers must not use the others in
     * that case.
     */
    private Document doc;
    /**
     * Taken from the root's version attribute; getFileVersion does not consult it.
     */
    private int versioneFile;
    private Integer fileVersion = null;

	public DistribuzioniXML(File file) {
        if(file != null) {
            // aprire file esistente
            try {
                // A missing file returns at once and leaves doc null.
                if(!file.exists()) return;

                FileInputStream fis = new FileInputStream(file);

		        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		        // niente entità esterne nei file letti
		        fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        fact.setExpandEntityReferences(false);
		        DocumentBuilder builder = fact.newDocumentBuilder();
		        doc = builder.parse(fis);

                Node node = doc.getDocumentElement();
                String root = node.getNodeName();
                // A well-formed file whose root is not "treno" is rejected by clearing doc, so the
                // object reports no data instead of reading another format.
                if(!root.equals("treno")) {
                    fis.close();
                    doc = null;
                    return;
                }

                // Only version 2 or 3 keeps the document; for example, version="1" closes the
                // stream and clears doc.
                versioneFile = Integer.parseInt(node.getAttributes().getNamedItem("version").getNodeValue());
                if(versioneFile == 2 || versioneFile == 3) {
                    // gestione corretta
                    fis.close();
                } else {
                    fis.close();
                    doc = null;
                }
            } catch (FileNotFoundException ex) {
                // Each caught failure is logged to mainLogger and leaves doc null; nothing
                // propagates to the caller.
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            } catch (DOMException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            } catch (IOException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            } catch (ParserConfigurationException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            } catch (SAXException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            }
        } else {
            // crea documento
            try {
		        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder = fact.newDocumentBuilder();
		        doc = builder.newDocument();
                
                Comment comment = doc.createComment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
                doc.appendChild(comment);

                Element root = doc.createElement("treno");
                // New documents are version 3, which the reading branch accepts.
                root.setAttribute("version", "3");
                doc.appendChild(root);

            } catch (ParserConfigurationException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                doc = null;
            }

        }
    }

    /**
     * Appends the setSim, sigle, datidistr, gruppi and soste sections to the root without removing
     * existing ones, so calling it twice on one document repeats every section.
     */
    protected void scriviListeTreni(InterfacciaOrario io, DistribuzioniTreeMutableTreeNode dmtn, LinkedList<DatiGruppo> listaDatiGruppo, String setSimulazione, Map<Integer, Map<Integer, DatiDistribuzione>> datiDistribuzioniOnPeak, Map<Integer, Map<Integer, DatiDistribuzione>> datiDistribuzioniOffPeak, int arrotondamento, HashMap<Integer, LinkedList<DatiRitardoSosta>> datiRitardiSosta) {
        Node root = doc.getDocumentElement();
        Element ele1;
        Element ele2;
        Element ele3;
        Element ele4;

        // setSim holds only the simulation set name, which apriSetSimulazione reads back.
        ele1 = doc.createElement("setSim");
        ele1.setAttribute("nome", setSimulazione);
        root.appendChild(ele1);

        ele1 = doc.createElement("sigle");
        Iterator<DatiGruppo> iDG = listaDatiGruppo.iterator();
        while(iDG.hasNext()) {
            DatiGruppo dg = iDG.next();
            // Groups without a colour or a name are not written, so they are gone after reloading.
            if(dg.colore != null && dg.nome != null) {
                ele2 = doc.createElement("sigla");
                ele1.appendChild(ele2);
                ele2.setAttribute("nome", dg.nome);
                ele2.setAttribute("idGruppo", Integer.toString(dg.idGruppo));
                // The colour is stored as "r, g, b", for example "255, 0, 128", the
                // comma-separated form that apriGruppi splits and trims.
                ele2.setAttribute("colore", dg.colore.getRed() + ", " + dg.colore.getGreen() + ", " + dg.colore.getBlue());
            }
        }

        root.appendChild(ele1);

        ele1 = doc.createElement("datidistr");
        // One arrotondamento value covers both the on-peak and off-peak data, and
        // apriArrotondamento reads it back.
        ele1.setAttribute("arrotondamento", Integer.toString(arrotondamento));

        ele2 = doc.createElement("onPeak");
        ele1.appendChild(ele2);

        // Only the inner maps' values are written and both map keys are dropped;
        // apriDatiDistribuzioni rebuilds them from each datodistr's idTipoLocalita and idGruppo
        // attributes.
        for(Map<Integer, DatiDistribuzione> midd : datiDistribuzioniOnPeak.values()) {
            for(DatiDistribuzione ddistr : midd.values()) {
                Map<Integer, Integer> dd = ddistr.percentualiDistribuzione;
        
                // A distribution is written only if it has at least one point and a positive
                // idGruppo; on reading, any with fewer than two points is emptied again.
                if(dd == null) {
                } else if(dd.isEmpty()) {
                } else if(ddistr.idGruppo <= 0) {
                } else {
                    ele3 = doc.createElement("datodistr");
                    ele2.appendChild(ele3);
                    ele3.setAttribute("idGruppo", Integer.toString(ddistr.idGruppo));
                    ele3.setAttribute("idTipoLocalita", Integer.toString(ddistr.idTipoLocalita));

                    Iterator<Map.Entry<Integer, Integer>> iEII = dd.entrySet().iterator();
                    while(iEII.hasNext()) {
                        Map.Entry<Integer, Integer> eii = iEII.next();
                        // Each point reuses the element name sigla, the same name as the group
                        // labels under sigle, and readers tell them apart only by parent; {0=60,
                        // 5=40} becomes ritardo="0" percentuale="60" and ritardo="5"
                        // percentuale="40".
                        ele4 = doc.createElement("sigla");
                        ele3.appendChild(ele4);
                        ele4.setAttribute("ritardo", eii.getKey().toString());
                        ele4.setAttribute("percentuale", eii.getValue().toString());
                    }
                }
            }
        }

        ele2 = doc.createElement("offPeak");
        ele1.appendChild(ele2);

        // Same filtering and layout as the onPeak block, applied to the off-peak data.
        for(Map<Integer, DatiDistribuzione> midd : datiDistribuzioniOffPeak.values()) {
            for(DatiDistribuzione ddistr : midd.values()) {
                Map<Integer, Integer> dd = ddistr.percentualiDistribuzione;
        
                if(dd == null) {
                } else if(dd.isEmpty()) {
                } else if(ddistr.idGruppo <= 0) {
                } else {
                    ele3 = doc.createElement("datodistr");
                    ele2.appendChild(ele3);
                    ele3.setAttribute("idGruppo", Integer.toString(ddistr.idGruppo));
                    ele3.setAttribute("idTipoLocalita", Integer.toString(ddistr.idTipoLocalita));

                    Iterator<Map.Entry<Integer, Integer>> iEII = dd.entrySet().iterator();
                    while(iEII.hasNext()) {
                        Map.Entry<Integer, Integer> eii = iEII.next();
                        ele4 = doc.createElement("sigla");
                        ele3.appendChild(ele4);
                        ele4.setAttribute("ritardo", eii.getKey().toString());
                        ele4.setAttribute("percentuale", eii.getValue().toString());
                    }
                }
            }
        }

        root.appendChild(ele1);

        ele1 = doc.createElement("gruppi");
        // Walks three levels below dmtn (categories, their groups, then trains), and each node's
        // user object text becomes its nome or numero attribute; every child is cast to
        // DistribuzioniTreeMutableTreeNode.
        Enumeration e1 = dmtn.children();
        while(e1.hasMoreElements()) {
            DistribuzioniTreeMutableTreeNode dmtn1 = (DistribuzioniTreeMutableTreeNode) e1.nextElement();

            ele2 = doc.createElement("categoria");
            ele1.appendChild(ele2);
            ele2.setAttribute("nome", dmtn1.getUserObject().toString());

            Enumeration e2 = dmtn1.children();
            while(e2.hasMoreElements()) {
                DistribuzioniTreeMutableTreeNode dmtn2 = (DistribuzioniTreeMutableTreeNode) e2.nextElement();

                ele3 = doc.createElement("gruppo");
                ele2.appendChild(ele3);
                ele3.setAttribute("nome", dmtn2.getUserObject().toString());

                Enumeration e3 = dmtn2.children();
                while(e3.hasMoreElements()) {
                    DistribuzioniTreeMutableTreeNode dmtn3 = (DistribuzioniTreeMutableTreeNode) e3.nextElement();

                    ele4 = doc.createElement("treno");
                    ele3.appendChild(ele4);
                    ele4.setAttribute("numero", dmtn3.getUserObject().toString());
                    // idTreno is written next to the number, but apriListeTreni resolves trains
                    // from numero alone and never reads this attribute.
                    ele4.setAttribute("idTreno", dmtn3.getTrainID(io).toString());
                    // Leaves with no delay group get no idGruppo attribute, which both
                    // apriListeTreni overloads read back as null.
                    if(dmtn3.getDelayGroupID() != null) {
                        ele4.setAttribute("idGruppo", dmtn3.getDelayGroupID().toString());
                    }
                }

            }

        }

        root.appendChild(ele1);

        // With no dwell data the soste section is left out, and apriRitardiSosta then returns an
        // empty map.
        if(datiRitardiSosta != null) {
            ele1 = doc.createElement("soste");
            for(Map.Entry<Integer, LinkedList<DatiRitardoSosta>> eRS : datiRitardiSosta.entrySet()) {
                ele2 = doc.createElement("gruppo");
                ele1.appendChild(ele2);
                ele2.setAttribute("idGruppo", String.valueOf(eRS.getKey()));
                // A null list still leaves an empty gruppo element for that id, which
                // apriRitardiSosta reads back as an empty list.
                if(eRS.getValue() == null) continue;
                for(DatiRitardoSosta drs : eRS.getValue()) {
                    ele3 = doc.createElement("drs");
                    ele2.appendChild(ele3);
                    ele3.setAttribute("idLocalita", String.valueOf(drs.idLocalita));
                    if(drs.tdsMinimo != null) ele3.setAttribute("tdsMinimo", String.valueOf(drs.tdsMinimo));
                    if(drs.tdsMedio != null) ele3.setAttribute("tdsMedio", String.valueOf(drs.tdsMedio));
                }
            }
            root.appendChild(ele1);
        }

    }

    /**
     * Serialises the whole document to the given path, using formatoOutput as the output encoding,
     * keeping the XML declaration and indenting by four spaces; failures are logged to mainLogger
     * and not reported to the caller.
     */
    protected void salva(String file, String formatoOutput) {
        try {
		    TransformerFactory transfac = TransformerFactory.newInstance();
	        Transformer trans = transfac.newTransformer();
	        trans.setOutputProperty(OutputKeys.ENCODING, formatoOutput);
	        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	        trans.setOutputProperty(OutputKeys.INDENT, "yes");
	        // The indent-amount key belongs to the Apache-derived transformer in the JDK; without
	        // it, indenting would use that transformer's default width.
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

    /**
     * Returns the nome of the last setSim child of the root, because the loop does not stop at the
     * first match, or null when there is none.
     */
    public String apriSetSimulazione() {
        Node root = doc.getDocumentElement();
        Node n1;
        String setSim = null;
        NodeList nl1;
        NamedNodeMap nnm2;

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(n1.getNodeName().equals("setSim")) {
                nnm2 = n1.getAttributes();
                setSim = nnm2.getNamedItem("nome").getNodeValue();
            }
        }

        return setSim;
    }

    /**
     * Unlike the other readers, it returns null instead of failing when no document was loaded;
     * otherwise the list holds the groups from every sigle section in document order.
     */
    public LinkedList<DatiGruppo> apriGruppi() {
        if(doc == null) return null;

        Node root = doc.getDocumentElement();
        Node n1;
        Node n2;
        NodeList nl1;
        NodeList nl2;
        LinkedList<DatiGruppo> listaDatiGruppo = new LinkedList<DatiGruppo>();
        
        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            // Distribution points under datidistr also use the name sigla, but only sigla children
            // of sigle are read here.
            if(n1.getNodeName().equals("sigle")) {
                NamedNodeMap nnm2;
                String nome;
                Integer idGruppo;
                String colore;
                DatiGruppo dg;

                nl2 = n1.getChildNodes();
                for(int y = 0; y < nl2.getLength(); y++) {
                    n2 = nl2.item(y);
                    if(n2.getNodeName().equals("sigla")) {
                        nnm2 = n2.getAttributes();
                        // nome, idGruppo and colore are read outside the try below, so a sigla
                        // missing any of them, or with a non-numeric idGruppo, throws out of the
                        // method; only colour problems are swallowed.
                        nome = nnm2.getNamedItem("nome").getNodeValue();
                        idGruppo = Integer.parseInt(nnm2.getNamedItem("idGruppo").getNodeValue());
                        colore = nnm2.getNamedItem("colore").getNodeValue();
                        dg = new DatiGruppo();
                        try {
                            dg.nome = nome;
                            dg.idGruppo = idGruppo;
                            // "255, 0, 128" splits into three parts that trim and parse to
                            // Color(255, 0, 128); fewer parts, non-numbers or values outside 0 to
                            // 255 make the parse or Color throw, and that group is silently left
                            // out.
                            String[] s = colore.split(",");
                            int r = Integer.parseInt(s[0].trim()); 
                            int g = Integer.parseInt(s[1].trim()); 
                            int b = Integer.parseInt(s[2].trim()); 
                            dg.colore = new Color(r, g, b);
                            listaDatiGruppo.addLast(dg);
                        } catch(Exception e) { }
                    }
                }
            }
        }

        return listaDatiGruppo;
    }

    /**
     * tag selects the subsection under datidistr, matching the onPeak or offPeak names that
     * scriviListeTreni writes; every datidistr section is scanned, so several of them merge into
     * one map.
     */
    public Map<Integer, Map<Integer, DatiDistribuzione>> apriDatiDistribuzioni(String tag) {
        Node root = doc.getDocumentElement();
        Node n1;
        Node n2;
        Node n3;
        Node n4;
        NodeList nl1;
        NodeList nl2;
        NodeList nl3;
        NodeList nl4;
        Map<Integer, Map<Integer, DatiDistribuzione>> dati = new HashMap<Integer, Map<Integer, DatiDistribuzione>>();

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(!n1.getNodeName().equals("datidistr")) {
                continue;
            }

            nl2 = n1.getChildNodes();
            for(int y = 0; y < nl2.getLength(); y++) {
                n2 = nl2.item(y);
                if(!n2.getNodeName().equals(tag)) {
                    continue;
                }

                nl3 = n2.getChildNodes();
                for(int z = 0; z < nl3.getLength(); z++) {
                    n3 = nl3.item(z);
                    if(!n3.getNodeName().equals("datodistr")) {
                        continue;
                    }

                    NamedNodeMap nnm2 = n3.getAttributes();
                    int idGruppo = Integer.parseInt(nnm2.getNamedItem("idGruppo").getNodeValue());
                    int idTipoLocalita = Integer.parseInt(nnm2.getNamedItem("idTipoLocalita").getNodeValue());
                    DatiDistribuzione datiDistribuzione = new DatiDistribuzione();
                    if(nnm2.getNamedItem("idTipoLocalita") != null) {
                        datiDistribuzione.idTipoLocalita = Integer.parseInt(nnm2.getNamedItem("idTipoLocalita").getNodeValue());
                    }
                    datiDistribuzione.idGruppo = idGruppo;
                    datiDistribuzione.idTipoLocalita = idTipoLocalita;
                    
                    // The result is keyed first by idTipoLocalita, then by idGruppo, so
                    // idTipoLocalita=2 and idGruppo=5 end up at dati.get(2).get(5); a later
                    // datodistr with the same pair replaces the earlier one.
                    Map<Integer, DatiDistribuzione> datiLoc = dati.get(idTipoLocalita);
                    if(datiLoc == null) {
                        datiLoc = new HashMap<Integer, DatiDistribuzione>();
                        dati.put(idTipoLocalita, datiLoc);
                    }
                    datiLoc.put(idGruppo, datiDistribuzione);

                    nl4 = n3.getChildNodes();
                    for(int w = 0; w < nl4.getLength(); w++) {
                        n4 = nl4.item(w);
                        if(!n4.getNodeName().equals("sigla")) {
                            continue;
                        }

                        NamedNodeMap nnm3 = n4.getAttributes();
                        // ritardo and percentuale must be integers; each pair becomes one point,
                        // and a repeated ritardo overwrites the earlier percentage.
                        int ritardo = Integer.parseInt(nnm3.getNamedItem("ritardo").getNodeValue());
                        int percentuale = Integer.parseInt(nnm3.getNamedItem("percentuale").getNodeValue());
                        datiDistribuzione.percentualiDistribuzione.put(ritardo, percentuale);
                    }

                    // The entry stays in the map with no points, and scriviListeTreni skips empty
                    // sets, so such a distribution disappears at the next save.
                    if(datiDistribuzione.percentualiDistribuzione.size() < 2) {
                        // con meno di due elementi la distribuzione viene scartata
                        datiDistribuzione.percentualiDistribuzione.clear();
                    }

                }

            }

        }
        
        return dati;
    }

    /**
     * Returns the arrotondamento of the first datidistr section; -1 signals that there is none.
     */
    public int apriArrotondamento() {
        Node root = doc.getDocumentElement();
        Node n1;
        NodeList nl1;
        NamedNodeMap nnm1;

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(!n1.getNodeName().equals("datidistr")) {
                continue;
            }

            nnm1 = n1.getAttributes();
            return Integer.parseInt(nnm1.getNamedItem("arrotondamento").getNodeValue());
        }
        
        return -1;
    }

    /**
     * Rebuilds the category, group and train tree under dmtn from the gruppi sections and returns
     * each resolved train's leaf node keyed by its IDTreno.
     */
    protected Map<IDTreno, DistribuzioniTreeMutableTreeNode> apriListeTreni(DistribuzioniTreeMutableTreeNode dmtn, InterfacciaOrario interfacciaOrario) {
        Map<IDTreno, DistribuzioniTreeMutableTreeNode> mapTreni = new HashMap<IDTreno, DistribuzioniTreeMutableTreeNode>();
        Node root = doc.getDocumentElement();
        Node n1;
        Node n2;
        Node n3;
        Node n4;
        NodeList nl1;
        NodeList nl2;
        NodeList nl3;
        NodeList nl4;

        // Existing children are removed first so the tree mirrors the file, and a repeated call
        // does not duplicate nodes.
        dmtn.removeAllChildren();

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(!n1.getNodeName().equals("gruppi")) {
                continue;
            }

            nl2 = n1.getChildNodes();
            for(int y = 0; y < nl2.getLength(); y++) {
                n2 = nl2.item(y);
                if(!n2.getNodeName().equals("categoria")) {
                    continue;
                }

                NamedNodeMap nnm2 = n2.getAttributes();
                DistribuzioniTreeMutableTreeNode dmtn2 = new DistribuzioniTreeMutableTreeNode(nnm2.getNamedItem("nome").getNodeValue());
                dmtn.add(dmtn2);

                nl3 = n2.getChildNodes();
                for(int z = 0; z < nl3.getLength(); z++) {
                    n3 = nl3.item(z);
                    if(!n3.getNodeName().equals("gruppo")) {
                        continue;
                    }

                    NamedNodeMap nnm3 = n3.getAttributes();
                    DistribuzioniTreeMutableTreeNode dmtn3 = new DistribuzioniTreeMutableTreeNode(nnm3.getNamedItem("nome").getNodeValue());
                    dmtn2.add(dmtn3);

                    nl4 = n3.getChildNodes();
                    for(int w = 0; w < nl4.getLength(); w++) {
                        n4 = nl4.item(w);
                        if(!n4.getNodeName().equals("treno")) {
                            continue;
                        }

                        NamedNodeMap nnm4 = n4.getAttributes();
                        String numero = nnm4.getNamedItem("numero").getNodeValue();
                        Integer idGruppo = null;
                        if(nnm4.getNamedItem("idGruppo") != null) {
                            idGruppo = Integer.parseInt(nnm4.getNamedItem("idGruppo").getNodeValue());
                        }
                        // The train is looked up by number in the current timetable; an unknown
                        // number shows a dialog and the train is left out of both the tree and the
                        // map, while its category and group nodes are still added.
                        IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numero);
                        if(idTreno != null) {
                            DistribuzioniTreeMutableTreeNode dmtn4 = new DistribuzioniTreeMutableTreeNode(numero);
                            dmtn4.setTreno(idGruppo, new RenderableIDTreno(idTreno));
                            dmtn3.add(dmtn4);
                            // If two treno elements resolve to the same IDTreno, both leaves join
                            // the tree but the map keeps only the later one.
                            mapTreni.put(idTreno, dmtn4);
                        } else {
                            TrenoOptionPane.showMessageDialog(null, "TODO: numero treno " + numero + " non riconosciuto", 4);
                        }
                    }

                }

            }

        }
        
        return mapTreni;
    }
    
    /**
     * Reads the same gruppi section without a timetable or a tree, mapping each train number to
     * its delay group id, or to null when idGruppo is absent; a repeated number keeps the last
     * value.
     */
    public Map<String, Integer> apriListeTreni() {
        Node root = doc.getDocumentElement();
        Node n1;
        Node n2;
        Node n3;
        Node n4;
        NodeList nl1;
        NodeList nl2;
        NodeList nl3;
        NodeList nl4;
        Map<String, Integer> mapTreni = new HashMap<String, Integer>();

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(!n1.getNodeName().equals("gruppi")) {
                continue;
            }

            nl2 = n1.getChildNodes();
            for(int y = 0; y < nl2.getLength(); y++) {
                n2 = nl2.item(y);
                if(!n2.getNodeName().equals("categoria")) {
                    continue;
                }

                nl3 = n2.getChildNodes();
                for(int z = 0; z < nl3.getLength(); z++) {
                    n3 = nl3.item(z);
                    if(!n3.getNodeName().equals("gruppo")) {
                        continue;
                    }

                    nl4 = n3.getChildNodes();
                    for(int w = 0; w < nl4.getLength(); w++) {
                        n4 = nl4.item(w);
                        if(!n4.getNodeName().equals("treno")) {
                            continue;
                        }

                        NamedNodeMap nnm4 = n4.getAttributes();
                        String numero = nnm4.getNamedItem("numero").getNodeValue();
                        Integer idGruppo = null;
                        if(nnm4.getNamedItem("idGruppo") != null) {
                            idGruppo = Integer.parseInt(nnm4.getNamedItem("idGruppo").getNodeValue());
                        }
                        mapTreni.put(numero, idGruppo);
                    }

                }

            }

        }
        
        return mapTreni;
    }
    
    /**
     * Returns dwell data keyed by idGruppo; when mapDatiLocalita is null, nomeLocalita is left
     * unset and idTipoCodice is not used.
     */
    public HashMap<Integer, LinkedList<DatiRitardoSosta>> apriRitardiSosta(Map<Integer, DatiLocalita> mapDatiLocalita, int idTipoCodice) {
        Node root = doc.getDocumentElement();
        Node n1;
        Node n2;
        Node n3;
        NodeList nl1;
        NodeList nl2;
        NodeList nl3;
        HashMap<Integer, LinkedList<DatiRitardoSosta>> ritardiSosta = new HashMap<Integer, LinkedList<DatiRitardoSosta>>();

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(!n1.getNodeName().equals("soste")) {
                continue;
            }

            nl2 = n1.getChildNodes();
            for(int y = 0; y < nl2.getLength(); y++) {
                n2 = nl2.item(y);
                if(!n2.getNodeName().equals("gruppo")) {
                    continue;
                }

                // The try covers one gruppo: any failure, such as a non-numeric idLocalita, is
                // logged as a warning and drops the rest of that group, while entries already
                // added and all other groups stay.
                try {
                    NamedNodeMap nnm2 = n2.getAttributes();
                    String gruppo = nnm2.getNamedItem("idGruppo").getNodeValue();
                    int idGruppo = Integer.parseInt(gruppo);
                    // Repeated gruppo elements with the same idGruppo append to one shared list.
                    LinkedList<DatiRitardoSosta> ldrs = ritardiSosta.get(idGruppo);
                    if(ldrs == null) {
                        ldrs = new LinkedList<DatiRitardoSosta>();
                        ritardiSosta.put(idGruppo, ldrs);
                    }

                    nl3 = n2.getChildNodes();
                    for(int z = 0;z < nl3.getLength(); z++) {
                        n3 = nl3.item(z);
                        if(!n3.getNodeName().equals("drs")) {
                            continue;
                        }

                        NamedNodeMap nnm3 = n3.getAttributes();
                        DatiRitardoSosta drs = new DatiRitardoSosta();
                        String loc = nnm3.getNamedItem("idLocalita").getNodeValue();
                        drs.idLocalita = Integer.parseInt(loc);
                        if(mapDatiLocalita != null) {
                            // The name is that locality's description under idTipoCodice; an
                            // idLocalita missing from the map throws here and ends the group
                            // through the catch below.
                            drs.nomeLocalita = mapDatiLocalita.get(drs.idLocalita).mappaDescrizioni.get(idTipoCodice);
                        }
                        if(nnm3.getNamedItem("tdsMinimo") != null) {
                            drs.tdsMinimo = Double.parseDouble(nnm3.getNamedItem("tdsMinimo").getNodeValue());
                        }
                        if(nnm3.getNamedItem("tdsMedio") != null) {
                            drs.tdsMedio = Double.parseDouble(nnm3.getNamedItem("tdsMedio").getNodeValue());
                        }
                        
                        ldrs.add(drs);
                    }

                } catch(Exception ex) {
                    Logger.getLogger("mainLogger").log(Level.WARNING, null, ex);
                }

            }

        }

        return ritardiSosta;
    }
    
    /**
     * Tells formats apart by content, not by the version attribute: any direct root child named
     * assignments gives 2, otherwise 1, so documents written by scriviListeTreni, which adds no
     * such section, report 1.
     */
    public int getFileVersion() {
        Node root = doc.getDocumentElement();
        Node n1;
        NodeList nl1;

        nl1 = root.getChildNodes();
        for(int x = 0; x < nl1.getLength(); x++) {
            n1 = nl1.item(x);
            if(n1.getNodeName().equals("assignments")) {
                return 2;
            }
        }
        
        return 1;
    }
    
}
