/*
 * Gives the rest of the program one object for reading, querying and writing a train data file,
 * while the real work is done by an InterfacciaFileInterface implementation held in impl. In write
 * mode the constructor creates that implementation at once. In read mode impl stays null until
 * caricaFile picks a reader: from the file-name suffix, plus a leading version number for binary
 * files or the version attribute of the root data element for XML files. Nearly every public
 * method then just forwards to impl, so in read mode caricaFile must succeed before queries. The
 * timestamp taken at construction lets callers detect that the file changed on disk afterwards.
 */
package com.cymelia.fondamentali.interfacciaFile;

import com.google.common.base.Preconditions;
import com.cymelia.fondamentali.DaysCounter;
import com.cymelia.graforete.DatiCircolatoPassaggio;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.orarioGrafico.ElementoPercorsoArcoRelativo;
import com.cymelia.orarioGrafico.InterfacciaTreni;
import com.cymelia.strutture.DatiCambioComposizioneTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoSingolo;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InterfacciaFile implements InterfacciaTreni {
	/**
	 * Construction time in milliseconds since the epoch, the same unit File.lastModified returns,
	 * so isStale can compare the two directly.
	 */
	private final long timestamp = System.currentTimeMillis();
	private final File file;
	private final InterfacciaOrario interfacciaOrario;
	private final boolean readMode;
	/**
	 * Set by the constructor in write mode, or by caricaFile and the SAX dispatcher in read mode;
	 * once non-null, caricaFile does nothing more.
	 */
	private InterfacciaFileInterface impl;

	/**
	 * Obtains the instance through the InterfacciaOrario instead of calling the constructor, so
	 * whatever getInterfacciaFile does with the file and mode decides which object the caller
	 * gets.
	 */
	public static InterfacciaFile createNew(File file, InterfacciaOrario io, boolean readMode) {
		return  io.getInterfacciaFile(file, readMode);
	}

	public InterfacciaFile(File file, InterfacciaOrario io, boolean readMode) {
		this.file = file;
		interfacciaOrario = io;
		this.readMode = readMode;
		// Only write mode needs an implementation up front, so that aggiungiTreno,
		// aggiungiOccorrenzaCircolato and salvaFile have a target; read mode leaves impl null for
		// caricaFile to choose by format.
		if (!readMode) {
			impl = new InterfacciaFileOld(file, interfacciaOrario);
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True when the file was modified after this object was built: an object created at 1000 for a
	 * file later saved at 2500 gives 1000 < 2500, so true. File.lastModified returns 0 for a
	 * missing file, so a deleted file never counts as stale.
	 */
	public boolean isStale() {
		return timestamp < file.lastModified();
	}


	public String getFileName() {
		return file.getName();
	}

	/**
	 * Chooses the reader by suffix, in the order .circolato, then XML (.stoch or .det, optionally
	 * gzipped), then .bin.gz; any other name fails with "Wrong file format". I/O and parser errors
	 * are logged and rethrown as InterfacciaFileException, so callers handle that type besides
	 * ScenarioMismatchException.
	 */
	public void caricaFile() throws ScenarioMismatchException, InterfacciaFileException {
		// Write-mode objects already hold an implementation from the constructor, so loading is
		// refused with an unchecked exception rather than InterfacciaFileException.
		if (!readMode) throw new RuntimeException("Cannot load file: write mode is enabled!");
		// A second call after a successful load returns at once and keeps the data already read.
		if (impl != null) return;
		String fileName = file.getName();
		if (fileName.endsWith(".circolato")) {
			// impl is assigned only after caricaFile returns normally, so a failed load leaves
			// impl null and the method can be called again.
			InterfacciaFileOld impl2 = new InterfacciaFileOld(file, interfacciaOrario);
			impl2.caricaFile();
			impl = impl2;

		} else if (fileName.endsWith(".stoch.gz") || fileName.endsWith(".det.gz") ||
				fileName.endsWith(".stoch") || fileName.endsWith(".det")) {
			// try-with-resources closes the stream, gzipped or not, whether parsing succeeds or
			// throws; impl is set inside the SAX handler, not here.
			try (InputStream inputStream = createInputStream(file)) {
				parseTrenoMicroData(inputStream);
			} catch (FileNotFoundException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				throw new InterfacciaFileException("File not found");
			} catch (IOException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				throw new InterfacciaFileException("IOException");
			} catch (ParserConfigurationException | SAXException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				throw new InterfacciaFileException("Unexpected exception");
			}

		} else if (fileName.endsWith(".bin.gz")) {
			// The first long in the gzipped object stream is a format number that picks the
			// reader; the same stream, positioned just after it, is handed on so each reader
			// starts at its own data.
			try (ObjectInputStream in
							  = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)))) {
				long serialVersionUID = in.readLong();
				// Numbers 1 and 2 share InterfacciaFileOld with different parse methods, while 3
				// and 4 have their own classes; for example a header of 3 yields an
				// InterfacciaFileBV3. Any other number is rejected.
				if (serialVersionUID == 1L) {
					InterfacciaFileOld impl2 = new InterfacciaFileOld(file, interfacciaOrario);
					impl2.parseBinaryTrenoMicroDataV1(in);
					impl = impl2;
				} else if (serialVersionUID == 2L) {
					InterfacciaFileOld impl2 = new InterfacciaFileOld(file, interfacciaOrario);
					impl2.parseBinaryTrenoMicroDataV2(in);
					impl = impl2;
				} else if (serialVersionUID == 3L) {
					InterfacciaFileBV3 impl2 = new InterfacciaFileBV3(file, interfacciaOrario);
					impl2.parseBinaryTrenoMicroDataV3(in);
					impl = impl2;
				} else if (serialVersionUID == 4L) {
					InterfacciaFileBV4 impl2 = new InterfacciaFileBV4(file, interfacciaOrario);
					impl2.parseBinaryTrenoMicroDataV4(in);
					impl = impl2;
				} else {
					// Thrown inside the try, but InterfacciaFileException is not an IOException,
					// so it passes the catch clauses below unchanged.
					throw new InterfacciaFileException("Wrong file format");
				}
			} catch (FileNotFoundException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				throw new InterfacciaFileException("File not found");
			} catch (IOException ex) {
				Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
				throw new InterfacciaFileException("IOException");
			}
		} else {
			throw new InterfacciaFileException("Wrong file format");
		}
	}

	/**
	 * Parses an XML stream with SAXCircolatoParser, which sets impl as a side effect once it meets
	 * the root data element. If no stochasticData or deterministicData element appears, impl stays
	 * null and no error is raised.
	 */
	public void parseTrenoMicroData(InputStream inputStream) throws IOException , SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// External entities are not needed to read the data files
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The factory default is not namespace-aware, so the handler relies on qName for element
		// names.
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();

		SAXCircolatoParser saxCircolatoParser = new SAXCircolatoParser();
		xmlReader.setContentHandler(saxCircolatoParser);
		xmlReader.parse(new InputSource(inputStream));
	}

	/**
	 * Waits for the first stochasticData or deterministicData element, creates the matching
	 * implementation in the outer object's impl, and from then on forwards events to that
	 * implementation's own handler. Only start element, end element and end of document are
	 * forwarded; character data falls to DefaultHandler's empty method.
	 */
	private class SAXCircolatoParser extends DefaultHandler {
		/**
		 * Null until the root data element is found, so it also records whether forwarding has
		 * started.
		 */
		private DefaultHandler implHandler = null;

		@Override
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if (implHandler == null) {
				// Elements before the root data element are ignored. The selecting element's own
				// start event is not forwarded, though its matching end event is.
				if (qName.equals("stochasticData") || qName.equals("deterministicData")) {
					String version = attributes.getValue("version");
					// A missing attribute becomes an empty string because switching on a null
					// String throws NullPointerException; the empty string then falls to the
					// default reader.
					if (version == null) version = "";
					// Version "3" gives InterfacciaFileBV3 and "4" gives InterfacciaFileBV4;
					// anything else, for example "2" or no attribute at all, gives
					// InterfacciaFileOld.
					switch (version) {
						case "3":
							impl = new InterfacciaFileBV3(file, interfacciaOrario);
							break;
						case "4":
							impl = new InterfacciaFileBV4(file, interfacciaOrario);
							break;
						default:
							impl = new InterfacciaFileOld(file, interfacciaOrario);
							break;
					}
					implHandler = impl.getSAXCircolatoParser();
				}
			} else {
				implHandler.startElement(uri, localName, qName, attributes);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// End events before the root data element are dropped, matching the ignored start
			// events.
			if (implHandler != null) {
				implHandler.endElement(uri, localName, qName);
			}
		}

		@Override
		public void endDocument() throws SAXException {
			if (implHandler != null) {
				implHandler.endDocument();
			}
		}
	}

	/**
	 * Wraps gzip suffixes in a GZIPInputStream and opens plain suffixes directly. caricaFile calls
	 * it only after the same suffix checks, so from there the unknown-format branch cannot be
	 * reached.
	 */
	protected static InputStream createInputStream(File file) throws IOException {
		String fileName = file.getName();
		if (fileName.endsWith(".stoch.gz") || fileName.endsWith(".det.gz")) {
			return new GZIPInputStream(new FileInputStream(file));
		} else if (fileName.endsWith(".stoch") || fileName.endsWith(".det")) {
			return new FileInputStream(file);
		} else {
			throw new RuntimeException("Unknown file format!");
		}
	}

	/**
	 * In write mode the implementation is the InterfacciaFileOld made by the constructor.
	 */
	public boolean salvaFile() {
		return impl.salvaFile();
	}

	public Map<Integer, Integer> leggiCircolato(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
		return impl.leggiCircolato(idTreno, passaggio, arrivo, giornoInizio, giornoFine);
	}

	public Map<TrenoTeorico, TrenoSimulato> leggiCircolatoInTrenoSimulato() {
		return impl.leggiCircolatoInTrenoSimulato();
	}

	public Map<Integer, Integer> leggiRitardiCircolatoPerGiornata(IDTreno idTreno, int passaggio, boolean arrivo, int giornoInizio, int giornoFine) {
		return impl.leggiRitardiCircolatoPerGiornata(idTreno, passaggio, arrivo, giornoInizio, giornoFine);
	}

	public Map<Integer, Integer> leggiCircolatoGiornaliero(IDTreno idTreno, int passaggio, boolean arrivo) {
		return impl.leggiCircolatoGiornaliero(idTreno, passaggio, arrivo);
	}

	public Map<Integer, Integer> leggiSoste(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
		return impl.leggiSoste(mapTreni, giornoInizio, giornoFine, taglioSosteTop, taglioSosteBottom);
	}

	public Map<IDTreno, DaysCounter> leggiSostePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteTop, int taglioSosteBottom) {
		return impl.leggiSostePerGiornata(mapTreni, giornoInizio, giornoFine, taglioSosteTop, taglioSosteBottom);
	}

	public Map<Integer, Integer> leggiPercorrenza(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
								 int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
		return impl.leggiPercorrenza(mapTreni, mapUscitaTreni, giornoInizio, giornoFine, taglioMin, taglioMax);
	}

	public Map<IDTreno, DaysCounter> leggiPercorrenzaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
								 int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
		return impl.leggiPercorrenzaPerGiornata(mapTreni, mapUscitaTreni, giornoInizio, giornoFine, taglioMin, taglioMax);
	}

	public Map<Integer, Integer> leggiSosteAssolute(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
		return impl.leggiSosteAssolute(mapTreni, giornoInizio, giornoFine, taglioSosteMin, taglioSosteMax);
	}

	public Map<IDTreno, DaysCounter> leggiSosteAssolutePerGiornata(Map<IDTreno, Integer> mapTreni, int giornoInizio, int giornoFine, int taglioSosteMin, int taglioSosteMax) {
		return impl.leggiSosteAssolutePerGiornata(mapTreni, giornoInizio, giornoFine, taglioSosteMin,  taglioSosteMax);
	}

	public Map<Integer, Integer> leggiPercorrenzaAssoluta(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
								 int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
		return impl.leggiPercorrenzaAssoluta(mapTreni, mapUscitaTreni, giornoInizio, giornoFine, taglioMin, taglioMax);
	}

	public Map<IDTreno, DaysCounter> leggiPercorrenzaAssolutaPerGiornata(Map<IDTreno, Integer> mapTreni, Map<IDTreno, Integer> mapUscitaTreni,
								 int giornoInizio, int giornoFine, int taglioMin, int taglioMax) {
		return impl.leggiPercorrenzaAssolutaPerGiornata(mapTreni, mapUscitaTreni, giornoInizio, giornoFine, taglioMin, taglioMax);
	}

	public Map<Integer, Integer> leggiCircolato(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine) {
		return impl.leggiCircolato(mapTreni, arrivo, giornoInizio, giornoFine);
	}

	/**
	 * Forwards null for both cut values, which the Integer parameters of the interface allow; the
	 * overload below boxes its int cuts instead.
	 */
	public Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine) {
		return impl.leggiCircolatoPerGiornata(mapTreni, arrivo, giornoInizio, giornoFine, null, null);
	}

	public Map<IDTreno, DaysCounter> leggiCircolatoPerGiornata(Map<IDTreno, Integer> mapTreni, boolean arrivo, int giornoInizio, int giornoFine, int taglioTop, int taglioBottom) {
		return impl.leggiCircolatoPerGiornata(mapTreni, arrivo, giornoInizio, giornoFine, taglioTop, taglioBottom);
	}

	public boolean aggiungiOccorrenzaCircolato(IDTrenoFile idTreno, int giornata, int passaggio, boolean arrivo, int deviazione) {
		return impl.aggiungiOccorrenzaCircolato(idTreno, giornata, passaggio, arrivo, deviazione);
	}

	public boolean aggiungiTreno(DatiTrenoSingolo datiTreno, String composizione, LinkedList<TrenoTeoricoPercorso> percorso) {
		return impl.aggiungiTreno(datiTreno, composizione, percorso);
	}

	public TreeSet<DatiPercorso> leggiTreni(long istanteInizio, long istanteFine, Collection<Integer> archiCorridoio) {
		return impl.leggiTreni(istanteInizio, istanteFine, archiCorridoio);
	}

	public Set<DatiPercorso> leggiDatiPercorsoDaLocalita(int oraInizio, int oraFine, int idLocalita) {
		return impl.leggiDatiPercorsoDaLocalita(oraInizio, oraFine, idLocalita);
	}

	public List<String> leggiTreniCategorie(long oraInizio, long durata, Set<Integer> listaLocalita, Set<Integer> listaCategorie) {
		return impl.leggiTreniCategorie(oraInizio, durata, listaLocalita, listaCategorie);
	}

	public Integer leggiOrarioTrenoLordo(IDTreno idTreno, int passaggio, boolean ingresso) {
		return impl.leggiOrarioTrenoLordo(idTreno, passaggio, ingresso);
	}

	public List<ElementoPercorsoArcoRelativo> leggiCircolato(Collection<DatiPercorso> treni, int giornoInizio, int giornoFine, int taglioCode) {
		return impl.leggiCircolato(treni, giornoInizio, giornoFine, taglioCode);
	}

	
	public int leggiPassaggio(IDTreno idTreno, int idLocalita, int occorrenzaLocalita) {
		return impl.leggiPassaggio(idTreno, idLocalita, occorrenzaLocalita);
	}

	/**
	 * Unlike the other delegates, returns null instead of calling impl when nothing has been
	 * loaded yet.
	 */
	@Override
	public Integer getCategoriaTreno(IDTreno idTreno) {
		if (impl == null) return null;
		return impl.getCategoriaTreno(idTreno);
	}

	@Override
	public LinkedList<DatiPercorsoLocalita> getPercorso(IDTreno idTreno) {
		return impl.leggiPercorso(idTreno);
	}

	public Map<IDTreno, Map<Integer, DatiCircolatoPassaggio>> leggiPercorsoLimitato(Set<Integer> archi, List<IDTreno> listaTreni, int circolatoDa, int circolatoA) {
		return impl.leggiPercorsoLimitato(archi, listaTreni, circolatoDa, circolatoA);
	}

	public Map<OccorrenzaCircolato, Map<Integer, Integer>> getCircolatoGrezzo() {
		return impl.getCircolatoGrezzo();
	}

	public IDTrenoFile leggiIDTrenoDaNumero(String numeroTreno) {
		return impl.leggiIDTrenoDaNumero(numeroTreno);
	}

	@Override
	public Collection<IDTreno> getIDTrenoDaNumeroGlob(String glob) {
		return impl.getIDTrenoDaNumeroGlob(glob);
	}

	@Override
	public Collection<IDTreno> getIDTrenoDaNumeroGlobMultiplo(String globMultiplo, Consumer<? super String> errorSink) {
		return impl.getIDTrenoDaNumeroGlobMultiplo(globMultiplo, errorSink);
	}

	/**
	 * Preconditions.checkArgument throws IllegalArgumentException for any id that is not an
	 * IDTrenoFile, null included, so the cast below cannot fail.
	 */
	@Override
	public IDTreno getIDTrenoDB(IDTreno idTreno) {
		Preconditions.checkArgument(idTreno instanceof IDTrenoFile);
		return impl.getIDTrenoDBDaIDTrenoFile((IDTrenoFile) idTreno);
	}

	@Override
	public String getNumeroTreno(IDTreno idTreno) {
		return impl.getNumeroTreno(idTreno);
	}

	/**
	 * Returns 0 for every id without consulting the loaded data.
	 */
	@Override
	public int getCollezioneTreno(IDTreno idTreno) {
		return 0;
	}

	@Override
	public Color getColoreTreno(IDTreno idTreno) {
		return impl.getColoreTreno(idTreno);
	}

	@Override
	public Color getColoreTreno(IDTreno idTreno, Treni.SelezioneColoreTrenoEnum selezioneColoreTreno) {
		return impl.getColoreTreno(idTreno, selezioneColoreTreno);
	}

	public Set<DatiPercorsoLocalita> leggiTreniPerArco(int idArco, boolean ingresso) {
		return impl.leggiTreniPerArco(idArco, ingresso);
	}

	/**
	 * Resolves the implementation's composition name against the shared composition table, using
	 * the default mandatory code type; an unknown name yields null. The passaggio argument is not
	 * used, so every passage gets the same composition, wrapped in a new
	 * DatiCambioComposizioneTreno with 1 and null for its other arguments.
	 */
	@Override
	public IDatiCambioComposizioneTreno getComposizioneTreno(IDTreno idTreno, int passaggio) {
		String c = impl.getStringComposizione(idTreno);
		IDatiComposizione dc = interfacciaOrario.getDatiComuni().getComposizioni().
				getComposizioneDaNome(c, interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
		if (dc == null) return null;
		DatiCambioComposizioneTreno dcc = new DatiCambioComposizioneTreno(1, null, dc,  null);
		return dcc;
	}

	
}
