/*
 * Serializes a Reticolare model to an indented UTF-8 XML file by feeding SAX events into an
 * identity TransformerHandler. scrivi builds the writer, which opens the file and configures the
 * serializer. It then starts the document and calls scriviContenuto, which writes a header comment
 * and a reticolare root holding, in fixed order, the scenario, the title lines, the localities
 * with their labels, code descriptions and internal arcs, the services, and the external arcs.
 * Every method emits through the shared handler th and reads from the reticolare field. scrivi
 * closes the PrintWriter out on both the success and the failure path, and reports success as a
 * boolean.
 */
package com.cymelia.reticolare2;

import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiTipoCodice;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReticolareWriter {
	
	/**
	 * Receives every SAX event from the scrivi* methods and passes it to the serializer behind it,
	 * which writes to out, so those methods are only meaningful between startDocument and
	 * endDocument.
	 */
	private TransformerHandler th;
	/**
	 * Owned by this writer: it is opened in the constructor and closed only by scrivi.
	 */
	private PrintWriter out;
	private final Reticolare reticolare;

	/**
	 * PrintWriter(File,String) creates or truncates the file, so the old content is gone as soon
	 * as the writer is built; an unopenable file or unsupported encoding makes the constructor
	 * throw, before any SAX event.
	 */
	private ReticolareWriter(File file,Reticolare reticolare) throws Exception{
		this.reticolare=reticolare;

		out = new PrintWriter(file,"UTF-8");
		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		th = tf.newTransformerHandler();
		Transformer serializer = th.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
		// "no" keeps the XML declaration at the top of the output.
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"no");
		serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
		// The result must be set before any SAX event reaches th, which is why this happens here
		// and not in scrivi.
		th.setResult(streamResult);

	}
	
	/**
	 * Returns true only after the whole content has been emitted and out closed; any exception is
	 * printed, out is closed if possible and false is returned, so the file may hold a partial
	 * document.
	 */
	static boolean scrivi(File f,Reticolare reticolare){
		ReticolareWriter rw=null;
		try{
			rw=new ReticolareWriter(f,reticolare);

			// startDocument must precede every other event; the matching endDocument is sent at
			// the end of scriviContenuto, so the output is complete before out is closed.
			rw.th.startDocument();
			rw.scriviContenuto();
			rw.out.close();
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			try {
				rw.out.close();
			}catch (Exception ex2){ex2.printStackTrace();}
			return false;
		}
	}
	
	/**
	 * Emits the root element and all its sections, then ends the document. A SAXException reaches
	 * scrivi, which returns false, so a partial file is not taken as saved.
	 */
	private void scriviContenuto() throws SAXException {
		AttributesImpl atts=new AttributesImpl();

		// Emitted before the root element, so it becomes a document-level comment right after the
		// declaration.
		String header=TrenoMain.trenoNaming.getExtendedXMLCopyrights();
		th.comment(header.toCharArray(),0,header.length());

		
		atts.clear();
		th.startElement("","","reticolare",atts);
			atts.clear();
			// The call order fixes the element order in the file: scenario, titolo, localita
			// elements, servizio elements, then the external arco elements.
			scriviMetadati();
			scriviTitolo();
			scriviLocalita();
			scriviServizi();
			scriviArchi();
		th.endElement("", "", "reticolare");
		th.endDocument();
	}

	/**
	 * Writes up to three children, titolo1 to titolo3, from the first three entries of voci; any
	 * further entries are not written, and with two entries only titolo1 and titolo2 appear.
	 */
	private void scriviTitolo() throws SAXException{
		AttributesImpl atts=new AttributesImpl();
		th.startElement("","","titolo",atts);

		LayerTitolo.TitoloReticolare.VoceTitolo primaVoce=reticolare.layerTitolo.titolo.voci.size()>=1?reticolare.layerTitolo.titolo.voci.get(0):null;
		LayerTitolo.TitoloReticolare.VoceTitolo secondaVoce=reticolare.layerTitolo.titolo.voci.size()>=2?reticolare.layerTitolo.titolo.voci.get(1):null;
		LayerTitolo.TitoloReticolare.VoceTitolo terzaVoce=reticolare.layerTitolo.titolo.voci.size()>=3?reticolare.layerTitolo.titolo.voci.get(2):null;

		if(primaVoce!=null){
			atts.clear();
			// Each title line stores its colour as four separate red, green, blue and alpha
			// components and its font as size, family, bold and italic flags and font name.
			atts.addAttribute("","","text","CDATA",primaVoce.s);
			atts.addAttribute("","","colorr","CDATA",String.valueOf(primaVoce.c.getRed()));
			atts.addAttribute("","","colorg","CDATA",String.valueOf(primaVoce.c.getGreen()));
			atts.addAttribute("","","colorb","CDATA",String.valueOf(primaVoce.c.getBlue()));
			atts.addAttribute("","","colora","CDATA",String.valueOf(primaVoce.c.getAlpha()));
			atts.addAttribute("","","fontSize","CDATA",String.valueOf(primaVoce.f.getSize()));
			atts.addAttribute("","","fontFamily","CDATA", String.valueOf(primaVoce.f.getFamily()));
			atts.addAttribute("","","fontBold","CDATA", String.valueOf(primaVoce.f.isBold()));
			atts.addAttribute("","","fontItalic","CDATA", String.valueOf(primaVoce.f.isItalic()));
			atts.addAttribute("","","fontName","CDATA", String.valueOf(primaVoce.f.getFontName()));

			th.startElement("","","titolo1",atts);
			th.endElement("","","titolo1");
		}
		if(secondaVoce!=null){
			atts.clear();
			atts.addAttribute("","","text","CDATA",secondaVoce.s);
			atts.addAttribute("","","colorr","CDATA",String.valueOf(secondaVoce.c.getRed()));
			atts.addAttribute("","","colorg","CDATA",String.valueOf(secondaVoce.c.getGreen()));
			atts.addAttribute("","","colorb","CDATA",String.valueOf(secondaVoce.c.getBlue()));
			atts.addAttribute("","","colora","CDATA",String.valueOf(secondaVoce.c.getAlpha()));
			atts.addAttribute("","","fontSize","CDATA",String.valueOf(secondaVoce.f.getSize()));
			atts.addAttribute("","","fontFamily","CDATA", String.valueOf(secondaVoce.f.getFamily()));
			atts.addAttribute("","","fontBold","CDATA", String.valueOf(secondaVoce.f.isBold()));
			atts.addAttribute("","","fontItalic","CDATA", String.valueOf(secondaVoce.f.isItalic()));
			atts.addAttribute("","","fontName","CDATA", String.valueOf(secondaVoce.f.getFontName()));

			th.startElement("","","titolo2",atts);
			th.endElement("","","titolo2");
		}
		if(terzaVoce!=null){
			atts.clear();
			atts.addAttribute("","","text","CDATA",terzaVoce.s);
			atts.addAttribute("","","colorr","CDATA",String.valueOf(terzaVoce.c.getRed()));
			atts.addAttribute("","","colorg","CDATA",String.valueOf(terzaVoce.c.getGreen()));
			atts.addAttribute("","","colorb","CDATA",String.valueOf(terzaVoce.c.getBlue()));
			atts.addAttribute("","","colora","CDATA",String.valueOf(terzaVoce.c.getAlpha()));
			atts.addAttribute("","","fontSize","CDATA",String.valueOf(terzaVoce.f.getSize()));
			atts.addAttribute("","","fontFamily","CDATA", String.valueOf(terzaVoce.f.getFamily()));
			atts.addAttribute("","","fontBold","CDATA", String.valueOf(terzaVoce.f.isBold()));
			atts.addAttribute("","","fontItalic","CDATA", String.valueOf(terzaVoce.f.isItalic()));
			atts.addAttribute("","","fontName","CDATA", String.valueOf(terzaVoce.f.getFontName()));

			th.startElement("","","titolo3",atts);
			th.endElement("","","titolo3");
		}

		th.endElement("","","titolo");
	}

	

	/**
	 * Iterates the external arcs by family: the family description is looked up once per family
	 * id, then one arco element is written for every arc in every map of that family's list.
	 */
	private void scriviArchi() throws SAXException{
		AttributesImpl atts=new AttributesImpl();

		for(Entry<Integer,List<Map<Integer,ArcoEsternoReticolare>>> e:reticolare.layerReticolare.mapFamigliaArchiEsterni.entrySet()){
			int idFamiglia=e.getKey();
			String descrFamiglia=reticolare.interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
			for(Map<Integer,ArcoEsternoReticolare> maer:e.getValue()){
				for(ArcoEsternoReticolare aer:maer.values()){
					// atts is not cleared before these additions; it starts empty and is cleared
					// after each arc, which keeps the vertex x and y attributes from leaking into
					// the next arco.
					atts.addAttribute("","","famiglia","CDATA",descrFamiglia);
					atts.addAttribute("","","corsa","CDATA",String.valueOf(aer.corsa));
					atts.addAttribute("","","passaggioSrc","CDATA",String.valueOf(aer.passaggioPrec));
					atts.addAttribute("","","passaggioDst","CDATA",String.valueOf(aer.passaggioSucc));
					atts.addAttribute("","","localitaSrc","CDATA",String.valueOf(aer.idLocalitaProvenienza));
					atts.addAttribute("","","localitaDst","CDATA",String.valueOf(aer.idLocalitaDestinazione));
					// The side is an enum value and is written by its constant name.
					atts.addAttribute("","","latoSrc","CDATA",aer.getVerticeSrc().lato.name());
					atts.addAttribute("","","posizioneSrc","CDATA",String.valueOf(aer.getVerticeSrc().getPosizioneSuLato()));
					atts.addAttribute("","","latoDst","CDATA",aer.getVerticeDst().lato.name());
					atts.addAttribute("","","posizioneDst","CDATA",String.valueOf(aer.getVerticeDst().getPosizioneSuLato()));
					th.startElement("","","arco",atts);

					// only the intermediate vertices are written, the first and the last are skipped
					Iterator<VerticeArcoReticolare> it=aer.vertici.iterator();
					// Consumes the first vertex without writing it; vertici must hold at least one
					// element, otherwise NoSuchElementException aborts the write and scrivi
					// returns false.
					it.next();
					while(it.hasNext()){
						VerticeArcoReticolare v=it.next();
						// Writes v only if another vertex follows, which skips the last one; with
						// vertices A, B, C, D the output holds B and C, and with only two vertices
						// the arco has no vertice children.
						if(it.hasNext()){
							atts.clear();
							atts.addAttribute("","","x","CDATA",String.valueOf(v.getCoordinate().x));
							atts.addAttribute("","","y","CDATA",String.valueOf(v.getCoordinate().y));
							th.startElement("","","vertice",atts);
							th.endElement("","","vertice");
						}
					}
					th.endElement("","","arco");

					atts.clear();
				}
			}

		}
	}

	/**
	 * For each inserted locality writes one localita element holding its label, one tipoCodice
	 * child per description entry, and its internal arcs grouped by family.
	 */
	private void scriviLocalita() throws SAXException{
		Map<Integer,DatiTipoCodice> mapTipiCodice=reticolare.interfacciaOrario.getDatiComuni().getTipiCodice();

		// Maps code type id to its description so each locality description can be labelled by
		// lookup; if two entries share an idTipoCodice, the later one wins.
		Map<Integer,String> mapDescrizioniTipiCodice=new HashMap<Integer,String>();

		for(DatiTipoCodice dtc:mapTipiCodice.values()){
			mapDescrizioniTipiCodice.put(dtc.idTipoCodice,dtc.descrizioneCodice);
		}

		AttributesImpl atts=new AttributesImpl();

		for(LocalitaReticolare lr:reticolare.layerReticolare.mapLocalitaInserite.values()){

			atts.clear();
			atts.addAttribute("","","id","CDATA",String.valueOf(lr.dl.idLocalita));
			atts.addAttribute("","","deltaSopra","CDATA",String.valueOf(lr.deltaSopra));
			atts.addAttribute("","","deltaSotto","CDATA",String.valueOf(lr.deltaSotto));
			atts.addAttribute("","","deltaDestra","CDATA",String.valueOf(lr.deltaDestra));
			atts.addAttribute("","","deltaSinistra","CDATA",String.valueOf(lr.deltaSinistra));
			atts.addAttribute("","","x","CDATA",String.valueOf(lr.getCoordinate().x));
			atts.addAttribute("","","y","CDATA",String.valueOf(lr.getCoordinate().y));
			atts.addAttribute("","","angolo","CDATA",String.valueOf(lr.getAngolo()));
			th.startElement("","","localita",atts);
			// Called after startElement of localita, so the label is nested as its first child.
			scriviEtichettaLocalita(lr);
			atts.clear();
			for(Entry<Integer,String> e:lr.dl.mappaDescrizioni.entrySet()){
				atts.clear();
				// The key of mappaDescrizioni is a code type id, replaced here by that type's
				// description from the lookup map.
				atts.addAttribute("","","tipoCodice","CDATA",mapDescrizioniTipiCodice.get(e.getKey()));
				atts.addAttribute("","","descrizione","CDATA",e.getValue());
				th.startElement("","","tipoCodice",atts);
				th.endElement("","","tipoCodice");
			}

			atts.clear();
			// Internal arcs are keyed by passaggio inside each map, and each one is written as an
			// arco element with family, passage and run number attributes.
			for(Entry<Integer,List<Map<Integer,ArcoInternoReticolare>>> e:lr.mapArchiInterniFamiglia.entrySet()){
				int idFamiglia=e.getKey();
				String descrFamiglia=reticolare.interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
				for(Map<Integer,ArcoInternoReticolare> map:e.getValue()){
					for(Entry<Integer,ArcoInternoReticolare> e2:map.entrySet()){
						int passaggio=e2.getKey();
						ArcoInternoReticolare air=e2.getValue();
						// As in scriviArchi, atts relies on the clear after each arc rather than a
						// clear here.
						atts.addAttribute("","","famiglia","CDATA",descrFamiglia);
						atts.addAttribute("","","passaggio","CDATA",String.valueOf(passaggio));
						atts.addAttribute("","","corsa","CDATA",String.valueOf(air.corsa));
						th.startElement("","","arco",atts);
						Iterator<VerticeArcoReticolare> it = air.vertici.iterator();
						// Same trimming as for external arcs: the first and last vertices are left
						// out, and an empty vertici list aborts the write.
						it.next();
						while (it.hasNext()) {
							VerticeArcoReticolare v = it.next();
							if (it.hasNext()) {
								atts.clear();
								atts.addAttribute("", "", "x", "CDATA", String.valueOf(v.getCoordinate().x));
								atts.addAttribute("", "", "y", "CDATA", String.valueOf(v.getCoordinate().y));
								th.startElement("", "", "vertice", atts);
								th.endElement("", "", "vertice");
							}
						}
						th.endElement("","","arco");
						atts.clear();
					}
				}
			}
			th.endElement("","","localita");
		}

	}

	/**
	 * Writes the label as a single empty etichetta element: offset, angle, the shadow and
	 * background flags, four colours each split into RGBA components, and the font.
	 */
	private void scriviEtichettaLocalita(LocalitaReticolare lr) throws SAXException{
		AttributesImpl atts=new AttributesImpl();
		atts.addAttribute("","","x","CDATA",String.valueOf(lr.etichetta.getOffsetX()));
		atts.addAttribute("","","y","CDATA",String.valueOf(lr.etichetta.getOffsetY()));
		atts.addAttribute("","","angolo","CDATA",String.valueOf(lr.etichetta.getAngolo()));
		atts.addAttribute("", "", "mostraOmbra", "CDATA", String.valueOf(lr.etichetta.mostraOmbra));
		atts.addAttribute("", "", "mostraSfondo", "CDATA", String.valueOf(lr.etichetta.mostraSfondo));
		atts.addAttribute("","","backgroundr","CDATA",String.valueOf(lr.etichetta.backgroundColor.getRed()));
		atts.addAttribute("","","backgroundg","CDATA",String.valueOf(lr.etichetta.backgroundColor.getGreen()));
		atts.addAttribute("","","backgroundb","CDATA",String.valueOf(lr.etichetta.backgroundColor.getBlue()));
		atts.addAttribute("","","backgrounda","CDATA",String.valueOf(lr.etichetta.backgroundColor.getAlpha()));
		atts.addAttribute("","","foregroundr","CDATA",String.valueOf(lr.etichetta.foregroundColor.getRed()));
		atts.addAttribute("","","foregroundg","CDATA",String.valueOf(lr.etichetta.foregroundColor.getGreen()));
		atts.addAttribute("","","foregroundb","CDATA",String.valueOf(lr.etichetta.foregroundColor.getBlue()));
		atts.addAttribute("","","foregrounda","CDATA",String.valueOf(lr.etichetta.foregroundColor.getAlpha()));
		atts.addAttribute("","","shadowr","CDATA",String.valueOf(lr.etichetta.shadowColor.getRed()));
		atts.addAttribute("","","shadowg","CDATA",String.valueOf(lr.etichetta.shadowColor.getGreen()));
		atts.addAttribute("","","shadowb","CDATA",String.valueOf(lr.etichetta.shadowColor.getBlue()));
		atts.addAttribute("","","shadowa","CDATA",String.valueOf(lr.etichetta.shadowColor.getAlpha()));
		atts.addAttribute("","","borderr","CDATA",String.valueOf(lr.etichetta.borderColor.getRed()));
		atts.addAttribute("","","borderg","CDATA",String.valueOf(lr.etichetta.borderColor.getGreen()));
		atts.addAttribute("","","borderb","CDATA",String.valueOf(lr.etichetta.borderColor.getBlue()));
		atts.addAttribute("","","bordera","CDATA",String.valueOf(lr.etichetta.borderColor.getAlpha()));
		atts.addAttribute("","","fontSize","CDATA",String.valueOf(lr.etichetta.getFont().getSize()));
		atts.addAttribute("","","fontFamily","CDATA", String.valueOf(lr.etichetta.getFont().getFamily()));
		atts.addAttribute("","","fontBold","CDATA", String.valueOf(lr.etichetta.getFont().isBold()));
		atts.addAttribute("","","fontItalic","CDATA", String.valueOf(lr.etichetta.getFont().isItalic()));
		atts.addAttribute("","","fontName","CDATA", String.valueOf(lr.etichetta.getFont().getFontName()));

		th.startElement("","","etichetta",atts);
		th.endElement("","","etichetta");
	}

	/**
	 * Writes one servizio element per id returned by getServiziAggiunti, in that order, with
	 * description and short name taken from the periodicity data for the service.
	 */
	private void scriviServizi() throws SAXException{
		AttributesImpl atts=new AttributesImpl();
		for(int idServizio:reticolare.getServiziAggiunti()){
			atts.clear();
			IDatiPeriodicitaServizio dps=reticolare.interfacciaOrario.getPeriodicita().getPeriodicitaServizio(idServizio);
			atts.addAttribute("","","descrizione","CDATA",dps.getDescrizione());
			atts.addAttribute("","","nomeBreve","CDATA",dps.getNomeBreve());
			th.startElement("","","servizio",atts);
			th.endElement("","","servizio");
		}
	}

	/**
	 * Writes an empty scenario element whose only attribute is the scenario description.
	 */
	private void scriviMetadati() throws SAXException{
		AttributesImpl atts=new AttributesImpl();
		atts.addAttribute("","","descrizione","CDATA",reticolare.trenoBase.datiScenario.descrizione);
		th.startElement("","","scenario",atts);
		th.endElement("", "", "scenario");
	}

}
