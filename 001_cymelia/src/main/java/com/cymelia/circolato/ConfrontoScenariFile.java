/*
 * Saves and loads a scenario-comparison setup as an XML document. salva reads every tab of
 * cs.jTabbedScenari into DatiConfronto1 records and then streams them through a SAX
 * TransformerHandler under a "treno" root: first an "impostazioni" element built from an
 * ImpostazioniConfrontoScenari snapshot, then "scenari" with one "scenario" per tab and one
 * "numeroTreno" child per train. carica parses the file with ConfrontoScenariFileReader, replaces
 * all tabs with new PanelDatiScenario panels filled from the parsed records, and then applies the
 * parsed settings through cs.imposta. A scenario's own file path is stored relative to the saved
 * file's directory when it lies beneath it, and is resolved against the loaded file's directory on
 * the way back.
 */
package com.cymelia.circolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds only static helpers and no state; both entry points report problems to the user through
 * warning dialogs instead of throwing.
 */
public class ConfrontoScenariFile {
	
	/**
	 * Works in two passes: every tab is validated and copied into a record first, and the output
	 * file is opened only afterwards. A non-numeric field (for example taglioCode "12a") shows a
	 * dialog and returns before the FileOutputStream exists, so an existing file is left
	 * untouched. Errors during writing are logged and shown, but the file has already been
	 * truncated by then.
	 */
	protected static void salva(ConfrontoScenari cs, String file, DatiScenario datiScenario) {
		LinkedList<DatiConfronto1> listaDatiScenario = new LinkedList<DatiConfronto1>();	
		
		// The settings snapshot is taken from cs before the tabs are read and is written later by
		// scriviImpostazioni.
		ImpostazioniConfrontoScenari impostazioniConfrontoScenari = new ImpostazioniConfrontoScenari(cs);
		
		// A new supplier is created on each call, so colourless scenarios get the first, second,
		// third default paint in tab order every time the setup is saved.
		DrawingSupplier supplier = new DefaultDrawingSupplier();	// lo useremo per le assegnazioni di colore automatiche

		for (int x = 0; x < cs.jTabbedScenari.getComponentCount(); x++) {
			PanelDatiScenario pds = (PanelDatiScenario) cs.jTabbedScenari.getComponentAt(x);
			try {
				DatiConfronto1 datiConfronto = new DatiConfronto1();
				datiConfronto.nomeScenario = pds.jTextEtichetta.getText();
				// An empty label becomes the localized scenario word plus the 1-based tab index,
				// so an unnamed third tab is saved as "<word> 3".
				if (datiConfronto.nomeScenario.equals(""))
					datiConfronto.nomeScenario = cs.testi.getString("ConfrontoScenari.scenario")+" "+(x+1);
				datiConfronto.color = pds.coloreScenario.getColore();
				// The cast assumes the supplier's paints are Color instances, which holds for the
				// default supplier's sequence.
				if (datiConfronto.color == null)
					datiConfronto.color = (Color) supplier.getNextPaint();

				// ***** File *****
				if (pds.isUsaFile())
					datiConfronto.nomeFile = toRelative(pds.jTextNomeFile.getText(), new File(file).getParentFile().getAbsolutePath());
				else
					datiConfronto.nomeFile = null;
				
				// An empty field maps to Integer.MAX_VALUE, which serves as the "no cut" value:
				// the writer then omits the taglioCode attribute and carica turns it back into an
				// empty field.
				String tc = pds.jTextTaglioCode.getText();
				if (tc.isEmpty())
					datiConfronto.taglioCode = Integer.MAX_VALUE;
				else
					datiConfronto.taglioCode = Integer.parseInt(tc);

				// ***** Distribuzione oraria *****
				try {
					// If either field is not a number the exception is swallowed here, so the
					// scenario is still saved; oraInizio is written only when durata also parsed,
					// so an invalid duration leaves both unset.
					Integer oraInizio = Integer.parseInt(pds.jTextOraInizio.getText());
					datiConfronto.durata = Integer.parseInt(pds.jTextDurata.getText());
					datiConfronto.oraInizio = oraInizio;
				}
				catch (NumberFormatException nfe)
				{
				}
				
				// Without a file, the weekday selection is stored Monday first (index 0) to Sunday
				// last (index 6); carica reads the array back in the same order. With a file,
				// giornateOK is not assigned here.
				if (datiConfronto.nomeFile == null) {
					datiConfronto.listTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(false, null));				
					datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
					datiConfronto.giornoFine = pds.getGiornoCircolatoA();
					boolean[] selezioneGiornate = new boolean [7];
					selezioneGiornate[0] = pds.jCheckLunedi.isSelected();
					selezioneGiornate[1] = pds.jCheckMartedi.isSelected();
					selezioneGiornate[2] = pds.jCheckMercoledi.isSelected();
					selezioneGiornate[3] = pds.jCheckGiovedi.isSelected();
					selezioneGiornate[4] = pds.jCheckVenerdi.isSelected();
					selezioneGiornate[5] = pds.jCheckSabato.isSelected();
					selezioneGiornate[6] = pds.jCheckDomenica.isSelected();
					datiConfronto.giornateOK = selezioneGiornate;
				}
				else {
					// In file mode the panel is asked for its train numbers with true and the
					// record's interfacciaFile instead of false and null.
					datiConfronto.listTreni.addAll(pds.getNumeriTrenoSelezionatiAsList(true, datiConfronto.interfacciaFile));				
					datiConfronto.giornoInizio = pds.getGiornoCircolatoDa();
					datiConfronto.giornoFine = pds.getGiornoCircolatoA();
				}

				listaDatiScenario.add(datiConfronto);
			}
			catch (NumberFormatException nfe) {
				// Returning here aborts the whole save, including tabs that were already read
				// correctly.
				TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
			catch (NegativeArraySizeException nase) {
				TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		// The try-with-resources closes the stream on every exit, including the catch paths below.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			StreamResult streamResult = new StreamResult(fos);
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler th = tf.newTransformerHandler();
			Transformer serializer = th.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			serializer.setOutputProperty(OutputKeys.INDENT,"yes");
			// This extension key sets four-space indentation in transformers that recognize it;
			// the standard INDENT property alone does not fix the width.
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			th.setResult(streamResult);
			th.startDocument();
			
			AttributesImpl atts = new AttributesImpl();
			// Copyright in XML comment
			String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
			th.comment(header.toCharArray(), 0, header.length());
			
			// One AttributesImpl is reused for all elements, so it must be cleared before each
			// element or earlier attributes would accumulate.
			atts.clear();
			// root "treno"
			th.startElement("", "", "treno", atts);
			
			// Impostazioni
			scriviImpostazioni(th, impostazioniConfrontoScenari);
					
			// atts is still empty here because scriviImpostazioni builds its own attribute list.
			th.startElement("","","scenari", atts);
			
			Iterator<DatiConfronto1> iDC1 = listaDatiScenario.iterator();
			while (iDC1.hasNext()) {
				DatiConfronto1 dc1 = iDC1.next();
				atts.clear();			
				atts.addAttribute("","","nomeScenario","CDATA",dc1.nomeScenario);
				if (dc1.nomeFile != null)
					atts.addAttribute("","","nomeFile","CDATA",dc1.nomeFile);
				// The colour is stored as the signed int from getRGB, alpha included; opaque red
				// becomes "-65536".
				atts.addAttribute("","","color","CDATA",String.valueOf(dc1.color.getRGB()));
				atts.addAttribute("","","giornoInizio","CDATA", Integer.toString(dc1.giornoInizio));
				atts.addAttribute("","","giornoFine","CDATA", Integer.toString(dc1.giornoFine));
				if (dc1.taglioCode < Integer.MAX_VALUE)
					atts.addAttribute("","","taglioCode","CDATA", Integer.toString(dc1.taglioCode));
				// durata is written only together with oraInizio; salva assigns oraInizio only
				// after durata has parsed, so durata is set whenever oraInizio is.
				if (dc1.oraInizio != null) {
					atts.addAttribute("","","oraInizio","CDATA", dc1.oraInizio.toString());
					atts.addAttribute("","","durata","CDATA", dc1.durata.toString());
				}
				if (dc1.giornateOK != null) {
					// Each weekday becomes one character, so Monday to Friday selected gives
					// "1111100".
					String giornateOK = "";
					for (int i = 0; i < dc1.giornateOK.length; i++) {
						giornateOK += dc1.giornateOK[i] ? "1" : "0";
					}
					atts.addAttribute("","","selezioneGiornate","CDATA", giornateOK);				
				}
				
				th.startElement("","","scenario",atts);
				
				Iterator<String> iS = dc1.listTreni.iterator();
				while (iS.hasNext()) {
					// The scenario element has already been emitted, so clearing atts here does
					// not affect it.
					atts.clear();
					String treno = iS.next();
					atts.addAttribute("","","id","CDATA",treno);
					th.startElement("","","numeroTreno",atts);
					th.endElement("","","numeroTreno");
				}
				th.endElement("","","scenario");
			}
			th.endElement("","","scenari");
			
			th.endElement("","","treno");

			th.endDocument();
		} catch (IOException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);			
		} catch (TransformerConfigurationException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
		} catch (SAXException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	
	/**
	 * cs owns the tabs and the dialogs, while confrontoScenari, trenoBase and tipoCodice are only
	 * passed on to each new PanelDatiScenario. The file is parsed completely before any tab is
	 * touched.
	 */
	protected static void carica(ConfrontoScenari cs,
			String file,
			TrenoBase trenoBase,
			ConfrontoScenari confrontoScenari,
			IDatiTipoCodice tipoCodice) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		DrawingSupplier supplier = new DefaultDrawingSupplier();
		
		try {
			// Nessuna entità esterna nel file caricato
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			ConfrontoScenariFileReader csfr = new ConfrontoScenariFileReader();
			try {
				// Malformed XML and a missing file get their own messages and return; any other
				// SAXException or IOException reaches the outer catches with the generic
				// file-error message.
				saxParser.parse(new File(file), csfr);
			} catch (SAXParseException ex) {
				Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
				TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreCodificaFile"), "", JOptionPane.WARNING_MESSAGE);
				return;
			} catch (FileNotFoundException ex) {
				Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
				TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.fileNonTrovato"), "", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Parse errors above are reported and loading stops, so the current tabs are kept.
			Iterator<DatiConfronto1> iDC1 = csfr.datiConfronto.iterator();
			// Tabs are removed only after parsing succeeded; a file with no scenarios leaves the
			// tab pane empty.
			cs.jTabbedScenari.removeAll();
			
			while (iDC1.hasNext()) {
				PanelDatiScenario pds = new PanelDatiScenario(cs.testi, trenoBase, confrontoScenari, tipoCodice);
				// The tab title comes from the count before adding plus one, so tabs are numbered
				// 1, 2, 3 in file order; the stored label goes into jTextEtichetta, not into the
				// title.
				cs.jTabbedScenari.add(cs.testi.getString("ConfrontoScenari.scenario")+" "+(cs.jTabbedScenari.getComponentCount()+1), pds);
				
				DatiConfronto1 dc1 = iDC1.next();
				pds.jTextEtichetta.setText(dc1.nomeScenario);
				
				// ***** File *****
				boolean isNomeFileDefined = dc1.nomeFile != null;
				// File mode enables the file name field and disables all seven weekday boxes; the
				// opposite holds when no file is set.
				pds.setUsaFile(isNomeFileDefined);
				pds.jTextNomeFile.setEnabled(isNomeFileDefined);
				pds.jCheckDomenica.setEnabled(!isNomeFileDefined);
				pds.jCheckLunedi.setEnabled(!isNomeFileDefined);
				pds.jCheckMartedi.setEnabled(!isNomeFileDefined);
				pds.jCheckMercoledi.setEnabled(!isNomeFileDefined);
				pds.jCheckGiovedi.setEnabled(!isNomeFileDefined);
				pds.jCheckVenerdi.setEnabled(!isNomeFileDefined);
				pds.jCheckSabato.setEnabled(!isNomeFileDefined);
				
				if (dc1.nomeFile != null) {					
					// This mirrors toRelative in salva: a stored relative name such as
					// "orari/a.xml" is resolved against the directory of the file being loaded.
					pds.jTextNomeFile.setText(toAbsolute(dc1.nomeFile, new File(file).getParentFile().getAbsolutePath()));					
				}

				// Records without a colour take the next default paint, counted from the start for
				// each load.
				if (dc1.color == null)
					dc1.color = (Color) supplier.getNextPaint();
				pds.coloreScenario.setColore(dc1.color);

				// ***** Taglio code *****
				if (dc1.taglioCode == Integer.MAX_VALUE)
					pds.jTextTaglioCode.setText("");
				else
					pds.jTextTaglioCode.setText(Integer.toString(dc1.taglioCode));
				
				// ***** Distribuzione oraria *****
				if (dc1.oraInizio != null) {
					// durata is read together with oraInizio, matching salva, which writes the two
					// attributes only as a pair.
					pds.jTextOraInizio.setText(Integer.toString(dc1.oraInizio));
					pds.jTextDurata.setText(Integer.toString(dc1.durata));
				}

				// ***** Numeri treno *****
				String treni = "";
				Iterator<String> iS = dc1.listTreni.iterator();
				while (iS.hasNext()) {
					String s = iS.next();
					// Train numbers are joined with ", " and no trailing separator, so ["101",
					// "203"] becomes "101, 203".
					treni += s;
					if (iS.hasNext())
						treni += ", ";
				}
				pds.setNumeriTreno(treni);	// dopo aver settato jTextNomeFile
				
				// ***** Giornate per statistica *****
				if (dc1.nomeFile == null) {
					// For file-less scenarios a seven-entry giornateOK is needed, read Monday (0)
					// to Sunday (6) as salva wrote it.
					pds.setGiornateCircolato(dc1.giornoInizio, dc1.giornoFine, false);
					pds.jCheckLunedi.setSelected(dc1.giornateOK[0]);
					pds.jCheckMartedi.setSelected(dc1.giornateOK[1]);
					pds.jCheckMercoledi.setSelected(dc1.giornateOK[2]);
					pds.jCheckGiovedi.setSelected(dc1.giornateOK[3]);
					pds.jCheckVenerdi.setSelected(dc1.giornateOK[4]);
					pds.jCheckSabato.setSelected(dc1.giornateOK[5]);
					pds.jCheckDomenica.setSelected(dc1.giornateOK[6]);
				}
				else 
					pds.setGiornateCircolato(dc1.giornoInizio, dc1.giornoFine, true);
				
				// Runs last, once every field of the panel has been filled.
				pds.checkUsaFile();
			}
			
			// Impostazioni da caricare
			cs.imposta(csfr.impostazioni);
		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
		} catch (SAXException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
		} catch (IOException ex) {
			Logger.getLogger(ConfrontoScenariFile.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			TrenoOptionPane.showMessageDialog(cs.jTabbedScenari, cs.testi.getString("ConfrontoScenari.erroreFile"), "", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Returns null or empty input unchanged. An absolute path under parentDirectory is made
	 * relative: "/data/proj/orari/a.xml" with "/data/proj" gives "orari/a.xml". Absolute paths
	 * elsewhere and paths that are already relative are returned as they are. Path.startsWith
	 * compares whole name elements, so "/data/projX/a.xml" does not count as lying under
	 * "/data/proj".
	 */
	private static String toRelative(String path, String parentDirectory) {
		if (path == null || path.isEmpty()) {
			return path;
		}

		Path maybeAbsolute = Paths.get(path);
		if (maybeAbsolute.isAbsolute()) {
			Path parent = Paths.get(parentDirectory);
			if (maybeAbsolute.startsWith(parent)) {
				return parent.relativize(maybeAbsolute).toString();
			} else {
				return maybeAbsolute.toString();
			}
		} else {
			return maybeAbsolute.toString();
		}
	}

	/**
	 * Inverse of toRelative: null or empty input and absolute paths are returned unchanged, and
	 * relative ones are resolved against parentDirectory, so "orari/a.xml" with "/data/proj" gives
	 * "/data/proj/orari/a.xml".
	 */
	private static String toAbsolute(String path, String parentDirectory) {
		if (path == null || path.isEmpty()) {
			return path;
		}

		Path maybeRelative = Paths.get(path);
		if (maybeRelative.isAbsolute()) {
			return maybeRelative.toString();
		} else {
			return Paths.get(parentDirectory).resolve(path).toString();
		}
	}
	
	/**
	 * String settings are written as they are, and booleans and indices go through String.valueOf,
	 * giving "true"/"false" and decimal text. The five selection sets follow as child elements,
	 * all inside "impostazioni".
	 */
	private static void scriviImpostazioni(TransformerHandler th, ImpostazioniConfrontoScenari ics) throws SAXException {		
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("","","tipoCodice","CDATA", ics.tipoCodice);
		atts.addAttribute("","","indiceTipoAnalisi","CDATA", String.valueOf(ics.indiceTipoAnalisi));
		atts.addAttribute("","","indiceTipoStatistica","CDATA", String.valueOf(ics.indiceTipoStatistica));
		atts.addAttribute("","","isTitoloCorridoioNome","CDATA", String.valueOf(ics.isTitoloCorridoioNome));
		atts.addAttribute("","","isTitoloCorridoioStandard","CDATA", String.valueOf(ics.isTitoloCorridoioStandard));
		atts.addAttribute("","","isTitoloCorridoioCustom","CDATA", String.valueOf(ics.isTitoloCorridoioCustom));
		atts.addAttribute("","","titoloCorridoioCustom","CDATA", ics.titoloCorridoioCustom);
		atts.addAttribute("","","minArrDelay","CDATA", ics.minArrDelay);
		atts.addAttribute("","","maxArrDelay","CDATA", ics.maxArrDelay);
		atts.addAttribute("","","localitaSelezionata","CDATA", ics.localitaSelezionata);
		atts.addAttribute("","","timeDivision","CDATA", ics.timeDivision);
		atts.addAttribute("","","begin","CDATA", ics.begin);
		atts.addAttribute("","","timeSpan","CDATA", ics.timeSpan);
		atts.addAttribute("","","isArrival","CDATA", String.valueOf(ics.isArrival));
		atts.addAttribute("","","isDeparture","CDATA", String.valueOf(ics.isDeparture));
		atts.addAttribute("","","indicatoreI","CDATA", ics.indicatoreI);
		atts.addAttribute("","","indicatoriI","CDATA", ics.indicatoriI);
		atts.addAttribute("","","isMean","CDATA", String.valueOf(ics.isMean));
		atts.addAttribute("","","isNotNegativeMean","CDATA", String.valueOf(ics.isNotNegativeMean));

		th.startElement("","","impostazioni",atts);
		
		scriviSet(th, "corridoiSelezionati", ics.corridoiSelezionati);
		scriviSet(th, "arriviSelezionati", ics.arriviSelezionati);
		scriviSet(th, "partenzeSelezionate", ics.partenzeSelezionate);
		scriviSet(th, "fermateSelezionate", ics.fermateSelezionate);
		scriviSet(th, "localitaSelezionate", ics.localitaSelezionate);

		th.endElement("", "", "impostazioni");
	}
	
	/**
	 * Writes an element called name with one "entry" child per member, each carrying it in a
	 * "value" attribute; an empty set yields an empty element. The entries follow the set's own
	 * iteration order.
	 */
	private static void scriviSet(TransformerHandler th, String name, Set<String> set) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		th.startElement("","", name, atts);
		
		Iterator<String> is = set.iterator();
		while (is.hasNext()) {
			String s = is.next();
			atts.clear();
			atts.addAttribute("","","value","CDATA", s);
			th.startElement("","", "entry", atts);
			th.endElement("", "", "entry");
		}
		
		th.endElement("", "", name);
	}
}
