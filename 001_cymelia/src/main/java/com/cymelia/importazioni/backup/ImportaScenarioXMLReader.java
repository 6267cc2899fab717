/*
 * SAX handler that imports a scenario backup. The opening "treno" element picks an importer from
 * its version attributes, and each later start and end tag inside that element is forwarded, with
 * its attributes, to that importer. Closing "treno" saves the common data and timetable through
 * interfacciaOrario and turns a failed save into a RuntimeException with a localized message. Only
 * after a successful save does it call terminaSalvataggio on the importer. The ten boolean flags
 * are passed unchanged to the importer it builds.
 */
package com.cymelia.importazioni.backup;

import com.cymelia.base.TrenoBase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.strutture.DatiScenario;

import java.util.ResourceBundle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ImportaScenarioXMLReader extends DefaultHandler {

	private DBConnector con;
	private InterfacciaOrario interfacciaOrario;
	private ImportaScenario importaScenario;
	private TrenoBase trenoBase;
	private DatiScenario datiScenarioCorrente;

	/**
	 * True between the opening and closing "treno" tags; it gates forwarding of events to
	 * importaScenario.
	 */
	private boolean isTrenoBackup;
	private boolean infrastrutturaBase;
	private boolean layoutStazione;
	private boolean corridoi;
	private boolean rotabili;
	private boolean periodicita;
	private boolean tempiTreni;
	private boolean treni;
	private boolean manovre;
	private boolean areeSim;

	public ImportaScenarioXMLReader(InterfacciaOrario interfacciaOrario, TrenoBase tb, boolean infrastrutturaBase,
			boolean layoutStazione, boolean corridoi, boolean rotabili, boolean periodicita, boolean tempiTreni,
			boolean treni, boolean manovre, boolean areeSim) {
		// Delegates with a null connector, then replaces it with one built from the base object's
		// connection and the current scenario id.
		this(null, interfacciaOrario, tb, infrastrutturaBase, layoutStazione, corridoi, rotabili, periodicita,
				tempiTreni, treni, manovre, areeSim);
		con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
	}

	public ImportaScenarioXMLReader(DBConnector con, InterfacciaOrario interfacciaOrario, TrenoBase tb,
			boolean infrastrutturaBase, boolean layoutStazione, boolean corridoi, boolean rotabili, boolean periodicita, boolean tempiTreni,
			boolean treni, boolean manovre, boolean areeSim) {
		this.con = con;
		this.interfacciaOrario = interfacciaOrario;
		this.trenoBase = tb;
		this.datiScenarioCorrente = tb.datiScenario;
		this.infrastrutturaBase = infrastrutturaBase;
		this.layoutStazione = layoutStazione;
		this.corridoi = corridoi;
		this.rotabili = rotabili;
		this.periodicita = periodicita;
		this.tempiTreni = tempiTreni;
		this.treni = treni;
		this.manovre = manovre;
		this.areeSim = areeSim;

	}

	@Override
	public void startDocument() {
		// Reset so that a reused handler starts outside any "treno" element.
		isTrenoBackup = false;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attr) {

		// This runs before the "treno" check, so the opening "treno" tag itself is not forwarded,
		// because the flag is still false when that tag is first seen.
		if (isTrenoBackup && importaScenario != null) {
			importaScenario.startElement(name, attr);
		}

		// Costruisco l'oggetto con la versione giusta
		if (name.equals("treno")) {
			isTrenoBackup = true;
			String version = attr.getValue("version");
			// A missing subVersion counts as 0; a non-numeric one makes parseInt throw
			// NumberFormatException.
			int subVersion = attr.getValue("subVersion") == null ? 0 : Integer.parseInt(attr.getValue("subVersion"));
			if (version != null) {
				if (version.equals("2.2")) {
					throw new RuntimeException("Versione non supportata");
				} else if (version.equals("3.0")) {
					throw new RuntimeException("Versione non supportata");
				} else if (version.equals("3.1")) {
					throw new RuntimeException("Versione non supportata");
				} else if (version.compareTo("3.2")>=0 && subVersion<=0) {

					// Reached when the version compares as a string at or above "3.2" and
					// subVersion is 0 or less. For example, "3.2" with no subVersion is accepted,
					// while "3.2" with subVersion "1" falls to the final else.
					importaScenario = new ImportaScenario32(con, interfacciaOrario,
							trenoBase, infrastrutturaBase, layoutStazione, corridoi,
							rotabili, periodicita, tempiTreni, treni, manovre, areeSim);
				} else {
					throw new RuntimeException("Versione non supportata");

				}
			}
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (name.equals("treno")) {
			// Cleared before the forwarding check below, so the closing "treno" tag is not
			// forwarded either.
			isTrenoBackup = false;
			PersistenzaHelper.ErroreSalvataggioDatiComuniEnum erroriSalvataggio = interfacciaOrario.salvaDatiComuniEOrario();
			if (erroriSalvataggio != PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.OK) {
				ResourceBundle testiMotoreOrario = ResourceBundle.getBundle("com.cymelia.motoreOrario.testi",
						TrenoMain.lingua);
				// Only VALORI_VUOTI_NON_PERMESSI has its own message; every other non-OK result
				// gets the generic one, and throwing skips terminaSalvataggio.
				switch (erroriSalvataggio) {
					case VALORI_VUOTI_NON_PERMESSI:
					throw new RuntimeException(testiMotoreOrario
							.getString("InterfacciaOrario.valoriVuotiNonPermessi"));
					default:
					throw new RuntimeException(testiMotoreOrario
							.getString("InterfacciaOrario.erroreSalvataggioGenerico"));
				}
			}
			importaScenario.terminaSalvataggio();
		}
		if ((isTrenoBackup) && (importaScenario != null)) {
			importaScenario.endElement(name);
		}
	}

	/**
	 * Text content is dropped, so the importer receives only element names and attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void warning(SAXParseException spe) {
		// Warnings are printed and parsing continues.
		System.out.println("Warning at line " + spe.getLineNumber());
		System.out.println(spe.getMessage());
	}

	@Override
	public void fatalError(SAXParseException spe) throws SAXException {
		System.out.println("Fatal error at line " + spe.getLineNumber());
		System.out.println(spe.getMessage());
		// Rethrowing stops the parse and propagates the error to whoever started the parser.
		throw spe;
	}

}
