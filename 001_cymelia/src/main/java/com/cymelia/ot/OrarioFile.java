/*
 * Streams a timetable as indented XML through a SAX TransformerHandler into a file. creaFileOrario
 * must run first: it opens the file, writes a header comment and opens the root timetable element.
 * Each aggiungiOrarioTreno call then appends one course element for a train, with its stop times,
 * dwell or delay data and connections. chiudi closes the root, ends the document and closes the
 * file. The stream and handler are fields shared by these three calls, and SAX and I/O errors are
 * logged to the mainLogger logger instead of being thrown.
 */
package com.cymelia.ot;

import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OrarioFile {
	private ParserLog log;
	private ResourceBundle testi;
	/**
	 * Opened in creaFileOrario and closed in chiudi.
	 */
	private FileOutputStream fos;
	/**
	 * Receives every element and text event, in document order, from the three public methods.
	 */
	private TransformerHandler th;
	/**
	 * Formats second counts as time text for arrivals, departures and connection limits.
	 */
	private StandardOraParser op;

	public OrarioFile(ParserLog log, ResourceBundle testi) {
		this.log = log;
		this.testi = testi;
		op = new StandardOraParser();
	}

	/**
	 * formatoOutput is a charset name; an unsupported name raises UnsupportedEncodingException,
	 * which is caught and logged like the other errors.
	 */
	public void creaFileOrario(String nomeFile, String formatoOutput) {
		try {
			fos = new FileOutputStream(nomeFile);
			// The bytes on disk and the XML declaration both use formatoOutput.
			// Both must match for the file to read back correctly.
			StreamResult streamResult = new StreamResult(new BufferedWriter(new OutputStreamWriter(fos, formatoOutput)));
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			// SAX2.0 ContentHandler.
			th = tf.newTransformerHandler();
			Transformer serializer = th.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, formatoOutput);
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Apache Xalan's output property for the number of spaces per indent level, which the
			// standard INDENT property does not set.
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			th.setResult(streamResult);
			th.startDocument();
			AttributesImpl atts = new AttributesImpl();
			String header = TrenoMain.trenoNaming.getExtendedXMLCopyrights();
			th.comment(header.toCharArray(), 0, header.length());
			atts.addAttribute("", "", "title", "CDATA", "Opentrack timetable");
			atts.addAttribute("", "", "application", "CDATA", TrenoMain.trenoNaming.getSoftwareName());
			// The root element stays open until chiudi, so courses added in between become its
			// children.
			th.startElement("", "", "timetable", atts);
		} catch (TransformerConfigurationException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		} catch (SAXException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	}

	public void aggiungiOrarioTreno(IDTreno idTreno, InterfacciaOrario interfacciaOrario, String numeroTreno, List<DatiPercorsoLocalitaOT> percorso, Map<Integer, DatiLocalitaFileSimulazione> mapLocalita, List<DatiConnection> connections) {
		// A null or empty route writes nothing at all, not even an empty course element.
		if (percorso == null) {
			return;
		}
		if (percorso.isEmpty()) {
			return;
		}
		char[] ch;
		AttributesImpl atts;
		try {
			// One attribute set is reused for many elements; each element gets whatever it holds
			// at startElement, which is why it is cleared or refilled before most of them.
			atts = new AttributesImpl();
			th.startElement("", "", "course", atts);
			th.startElement("", "", "courseID", atts);
			ch = numeroTreno.toCharArray();
			th.characters(ch, 0, ch.length);
			th.endElement("", "", "courseID");
			// A train that belongs to a family also names the family's member at progressive 0,
			// found in the direct or the symmetric list depending on which progressive this train
			// has.
			if (idTreno != null && !idTreno.isTrenoSingolo()) {
				th.startElement("", "", "referenceCourse", atts);
				th.startElement("", "", "courseID", atts);
				IDTreno idTrenoReference;
				if (idTreno.getProgressivaTrenoFamiglia() != null) {
					idTrenoReference = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamiglia(idTreno.getIDFamiglia(), 0);
				} else {
					idTrenoReference = interfacciaOrario.getFamiglie().getTrenoFamigliaDaProgressivaTrenoFamigliaSimmetrico(idTreno.getIDFamiglia(), 0);
				}
				ch = interfacciaOrario.getTreni().getNumeroTreno(idTrenoReference).toCharArray();
				th.characters(ch, 0, ch.length);
				th.endElement("", "", "courseID");
				// Added after the reference courseID is written, so only referenceTime carries
				// format="s".
				atts.addAttribute("", "", "format", "CDATA", "s");
				int cadenza = interfacciaOrario.getFamiglie().getCadenzaFamiglia(idTreno.getIDFamiglia());
				if (cadenza > 0) {
					th.startElement("", "", "referenceTime", atts);
					String s = "";
					// Reference time is progressive times cadence in seconds, e.g. 3 * 1800 gives
					// "5400"; if the symmetric progressive is set it wins, and with neither the
					// text is empty.
					if (idTreno.getProgressivaTrenoFamiglia() != null) {
						s = Integer.toString(idTreno.getProgressivaTrenoFamiglia() * cadenza);
					}
					if (idTreno.getProgressivaTrenoFamigliaSimmetrico() != null) {
						s = Integer.toString(idTreno.getProgressivaTrenoFamigliaSimmetrico() * cadenza);
					}
					ch = s.toCharArray();
					th.characters(ch, 0, ch.length);
					th.endElement("", "", "referenceTime");
				}
				th.endElement("", "", "referenceCourse");
			}
			for (DatiPercorsoLocalitaOT dp : percorso) {
				DatiLocalitaFileSimulazione dlzs = mapLocalita.get(dp.idLocalita);
				// A stop whose location is unknown or has no description is logged and ends the
				// loop, so later stops are left out while the course is still closed.
				if (dlzs == null) {
					log.addEvent(MessageFormat.format(testi.getString("Corse.erroreOrarioFile"), dp.idLocalita, numeroTreno));
					break;
				}
				if (dlzs.descrizione == null) {
					log.addEvent(MessageFormat.format(testi.getString("Corse.erroreOrarioFile"), dp.idLocalita, numeroTreno));
					break;
				}
				String nomeRailML = dlzs.descrizione;
				atts.clear();
				// Transits and stops with no time get stopInformation="no"; every other stop gets
				// "yes".
				if (dp.tipoPassaggio.isTransito() || dp.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO) {
					atts.addAttribute("", "", "stopInformation", "CDATA", "no");
				} else {
					atts.addAttribute("", "", "stopInformation", "CDATA", "yes");
				}
				th.startElement("", "", "timetableEntry", atts);
				atts.clear();
				th.startElement("", "", "stationID", atts);
				ch = nomeRailML.toCharArray();
				th.characters(ch, 0, ch.length);
				th.endElement("", "", "stationID");

				// adesso faccio partire e arrivo
				atts.clear();
				atts.addAttribute("", "", "format", "CDATA", "hh:mm:ss");
				atts.addAttribute("", "", "type", "CDATA", "planned");
				if (dp.oraArrivo != null) {
					// Whole days contained in the time: 93600 seconds gives dayOffset 1.
					atts.addAttribute("", "", "dayOffset", "CDATA", Integer.toString(dp.oraArrivo / 86400));
				}
				atts.addAttribute("", "", "valid", "CDATA", "yes");
				th.startElement("", "", "arrivalTime", atts);
				// With no time, the literal placeholder is written and no dayOffset is added.
				String time = "HH:MM:SS";
				if (dp.oraArrivo != null) {
					time = op.format(dp.oraArrivo);
				}
				ch = time.toCharArray();
				th.characters(ch, 0, ch.length);
				th.endElement("", "", "arrivalTime");

				atts.clear();
				atts.addAttribute("", "", "format", "CDATA", "hh:mm:ss");
				atts.addAttribute("", "", "type", "CDATA", "planned");
				if (dp.oraPartenza != null) {
					atts.addAttribute("", "", "dayOffset", "CDATA", Integer.toString(dp.oraPartenza / 86400));
				}
				atts.addAttribute("", "", "useDepartureTime", "CDATA", "yes");
				atts.addAttribute("", "", "valid", "CDATA", "yes");
				th.startElement("", "", "departureTime", atts);
				time = "HH:MM:SS";
				if (dp.oraPartenza != null) {
					time = op.format(dp.oraPartenza);
				}
				ch = time.toCharArray();
				th.characters(ch, 0, ch.length);
				th.endElement("", "", "departureTime");

	
				// The minimum dwell time and mean dwell delay are written only when no delay
				// distribution is named; a distribution name replaces both.
				if (dp.tempoDiSostaMinimo != null) {
					if (dp.distribuzionePartenza == null) {
						atts.clear();
						atts.addAttribute("", "", "format", "CDATA", "s");
						th.startElement("", "", "waitTime", atts);
						ch = Integer.toString(dp.tempoDiSostaMinimo).toCharArray();
						th.characters(ch, 0, ch.length);
						th.endElement("", "", "waitTime");
					}
				}
				if (dp.ritardoMedioDiSosta != null) {
					if (dp.distribuzionePartenza == null) {
						atts.clear();
						atts.addAttribute("", "", "format", "CDATA", "s");
						th.startElement("", "", "delayTime", atts);
						ch = Integer.toString(dp.ritardoMedioDiSosta).toCharArray();
						th.characters(ch, 0, ch.length);
						th.endElement("", "", "delayTime");
					}
				}
				if (dp.distribuzionePartenza != null) {
					atts.clear();
					atts.addAttribute("", "", "format", "CDATA", "s");
					th.startElement("", "", "delayDistributionName", atts);
					ch = dp.distribuzionePartenza.toCharArray();
					th.characters(ch, 0, ch.length);
					th.endElement("", "", "delayDistributionName");
				}
				//verifico se ci sono connessioni e se nel caso sono interessanti
				if (connections != null) {
					for (DatiConnection dc : connections) {
						if (Objects.equals(dc.idTreno, idTreno)) {
							if (dc.passaggio == dp.passaggio) {
								// connectionType and primoNumeroTrenoInteressato are read as
								// parallel lists: type i goes with train number i.
								for (int i = 0; i < dc.connectionType.size(); i++) {
									atts.clear();
									atts.addAttribute("", "", "connectionType", "CDATA", dc.connectionType.get(i));
									atts.addAttribute("", "", "connectionPlace", "CDATA", "exit");
									atts.addAttribute("", "", "connectionTimeType", "CDATA", "arrivalpass");
									th.startElement("", "", "connection", atts);

									// Cleared so stationID and courseID inside the connection
									// carry no attributes.
									atts.clear();
									th.startElement("", "", "stationID", atts);
									ch = nomeRailML.toCharArray();
									th.characters(ch, 0, ch.length);
									th.endElement("", "", "stationID");

									th.startElement("", "", "courseID", atts);
									ch = dc.primoNumeroTrenoInteressato.get(i).toCharArray();
									th.characters(ch, 0, ch.length);
									th.endElement("", "", "courseID");

									// minTime and maxTime both take format="hh:mm:ss" because the
									// attribute set is not cleared between them; a missing limit
									// is written as the placeholder.
									atts.clear();
									atts.addAttribute("", "", "format", "CDATA", "hh:mm:ss");
									th.startElement("", "", "minTime", atts);
									if (dc.minConnTime != null) {
										ch = op.format(dc.minConnTime).toCharArray();
									} else {
										ch = "HH:MM:SS".toCharArray();
									}
									th.characters(ch, 0, ch.length);
									th.endElement("", "", "minTime");

									th.startElement("", "", "maxTime", atts);
									if (dc.maxConnTime != null) {
										ch = op.format(dc.maxConnTime).toCharArray();
									} else {
										ch = "HH:MM:SS".toCharArray();
									}
									th.characters(ch, 0, ch.length);
									th.endElement("", "", "maxTime");

									th.endElement("", "", "connection");
								}
							}
						}
					}
				}

				th.endElement("", "", "timetableEntry");
			}

			// Reached after a break too, so the course element is always closed on this path.
			th.endElement("", "", "course");
		} catch (SAXException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Must be the last call: the root element and document are ended before the underlying file
	 * stream is closed.
	 */
	public void chiudi() {
		try {
			th.endElement("", "", "timetable");
			th.endDocument();
			fos.close();
			System.out.println("Done!");
		} catch (FileNotFoundException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		} catch (SAXException ex) {
			Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
		}

	}

}
