/*
 * Writes timetable data from the InterfacciaOrario model as XML files into one destination folder:
 * an index, one file per train (schedule, stochastic schedule, template, or stopping-pattern
 * variants for single trains and train groups), a connections file and a distributions file. The
 * constructor fixes the folder, model, code set and message sink. The setters fill shared state
 * (timeFixesMap rows, simulation-area stations, step-up values, flags), and the write methods read
 * that state, so the setters must be called before writing. Each per-train writer emits header
 * elements and then walks the path, passing each stop with its incoming and outgoing edge ids to a
 * path-entry writer. That writer derives the entry type, times, control-point tracks, outbound
 * track and trainset. Problems are reported to the logger and the export goes on; a
 * RuntimeException instead deletes the partly written file and is rethrown.
 */
package com.cymelia.micro;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.base.periodicita.IDatiPeriodicitaServizio;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.XMLBuilder;
import com.cymelia.main.TrenoMain;
import com.cymelia.micro.distribuzioni.DatiPercorsoLocalitaStochMicro;
import com.cymelia.micro.distribuzioni.DatiTrainBundle;
import com.cymelia.micro.distribuzioni.Distribution;
import com.cymelia.micro.distribuzioni.StationTrainsetPair;
import com.cymelia.micro.distribuzioni.StepUpValue;
import com.cymelia.micro.distribuzioni.TrenissimoExportMessage;
import com.cymelia.micro.distribuzioni.TrenissimoTimeFixRow;
import com.cymelia.micro.distribuzioni.UniformDistribution;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.INomeUnivocoTipiCodice;
import com.cymelia.motoreOrario.helper.CalcolatorePeriodicita;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.DatiTipoDiArco;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneFamiglia;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiRotabile;
import com.cymelia.strutture.IDatiRotabiliTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;
import com.cyrilia.trainnumberregisters.TrainNumberRegisterProvider;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

/**
 * Instances carry mutable configuration. timeFixesMap only grows, because setTimeFixes adds rows
 * without clearing earlier ones, so one exporter applies every row list it has been given.
 */
public class ExportUtils2 {

	/**
	 * Suffixes appended to the numeric id in stopping-pattern file names and to their trainNumber
	 * attribute. S marks single trains, D a train group in normal direction and U one in reverse
	 * direction; the max variants are chosen only by the ...Max writer methods.
	 */
	public static final String SINGLE_TRAIN_SUFFIX = "S";
	public static final String SINGLE_TRAIN_SUFFIX_MAX = "Smax";
	public static final String TRAIN_GROUP_SUFFIX_UP = "U";
	public static final String TRAIN_GROUP_SUFFIX_DOWN = "D";
	public static final String TRAIN_GROUP_SUFFIX_UP_MAX = "Umax";
	public static final String TRAIN_GROUP_SUFFIX_DOWN_MAX = "Dmax";
	
	/**
	 * Every file is written here. The constructor calls mkdir, which creates only the last path
	 * element and reports failure only through its return value, which is ignored.
	 */
	private final File destinationDir;
	private final InterfacciaOrario interfacciaOrario;
	/**
	 * Selects the code set used for every rendered name: it is passed to getDescrizione, and by
	 * its id to getNomeLocalita and getNomeBinarioStazione.
	 */
	private final IDatiTipoCodice tipoCodice;
	/**
	 * Receives every warning, error and notice built during export; after reporting, the writers
	 * go on rather than stopping.
	 */
	private final Consumer<TrenissimoExportMessage> logger;
	/** Time fixes raggruppati per DatiPercorsoLocalita; sostituiscono gli orari di arrivo e partenza del passaggio. */
	private final Map<DatiPercorsoLocalita, Set<TrenissimoTimeFixRow>> timeFixesMap;

	/**
	 * Null means no area is set; inSimulationArea then treats every station as inside, so all
	 * area-dependent warnings apply everywhere.
	 */
	private Set<Integer> idStazioniInAreaSimulazione;
	/**
	 * Keyed by station and trainset. getStepUpTime returns null while this is unset, and the map
	 * is also passed as is to calcolaTempoMinimoConnection.
	 */
	private Map<StationTrainsetPair, StepUpValue> stepUpValues;

	/** Se false, gli orari originali sono presi dagli orari pubblicati, se presenti. */
	private boolean isDelaysFromWTT = true;
	/** Tempo di inversione di default usato nel calcolo del tempo minimo di connessione. */
	private int defaultTurnbackTime = 360;
	/** Se true, per le fermate viaggiatori esclude dai binari alternativi quelli senza marciapiede. */
	private boolean requirePlatforms = false;
	/** Se true, esporta le classi con seed. */
	private boolean seeding = false;

    /**
     * Chosen once in the constructor from all train numbers and names. These providers drive the
     * trainNumberRegisters section of the index and the designator elements of schedule files.
     */
    private final List<TrainNumberRegisterProvider> trainNumberRegisterProviders;

	public ExportUtils2(File destinationDir, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice,
						Consumer<TrenissimoExportMessage> logger) {
		this.destinationDir = destinationDir;
		// Constructing the exporter therefore touches the file system even if no write method is
		// ever called.
		destinationDir.mkdir();
		this.interfacciaOrario = interfacciaOrario;
		this.tipoCodice = tipoCodice;
		this.logger = logger;
		this.timeFixesMap = new HashMap<>();

		// Builds a number-to-name map over every id from getListaIDTreni, with null names turned
		// into empty strings, so that provider selection sees that whole list.
		Treni treni = interfacciaOrario.getTreni();
		// When two trains share a number, the comment of the first one found is kept.
		Map<String, String> trainNumbersAndComments = treni.getListaIDTreni().stream().collect(Collectors.toMap(
		    idTreno -> treni.getNumeroTreno(idTreno),
            idTreno -> Strings.nullToEmpty(treni.getNomeTreno(idTreno)),
            (primo, secondo) -> primo
        ));
		this.trainNumberRegisterProviders = TrainNumberRegisterProvider.getSupportedProviders(trainNumbersAndComments);
	}

	/**
	 * Raggruppa i time fixes per DatiPercorsoLocalita.
	 *
	 * @param timeFixes La lista di {@link TrenissimoTimeFixRow time fixes}
	 */
	public void setTimeFixes(List<TrenissimoTimeFixRow> timeFixes) {
		// A null list is ignored. Rows are added to any set already present for their stop, so
		// repeated calls merge; rows equal under TrenissimoTimeFixRow.equals collapse into one.
		if (timeFixes != null) {
			for (TrenissimoTimeFixRow row : timeFixes) {
				// Keys are grouped by DatiPercorsoLocalita's own equality here, but the time
				// getters match keys through areSameDpl, so any key with the same train and
				// passage as the queried stop applies.
				if (!timeFixesMap.containsKey(row.getDatiPercorsoLocalita()))
					timeFixesMap.put(row.getDatiPercorsoLocalita(), new HashSet<>());
				timeFixesMap.get(row.getDatiPercorsoLocalita()).add(row);
			}
		}
	}

	/**
	 * @param idStazioniInAreaSimulazione La lista degli id delle stazioni in area di simulazione.
	 */
	public void setIdStazioniInAreaSimulazione(Set<Integer> idStazioniInAreaSimulazione) {
		// Stored by reference; later changes to the set by the caller affect the area checks of
		// following exports.
		this.idStazioniInAreaSimulazione = idStazioniInAreaSimulazione;
	}

	/**
	 * @param stepUpValues Step up values for drivers
	 */
	public void setStepUpValues(Map<StationTrainsetPair, StepUpValue> stepUpValues) {
		// Stored by reference. Each entry supplies a dwell threshold and a replacement time for
		// one station and trainset.
		this.stepUpValues = stepUpValues;
	}

	/**
	 * @param isDelaysFromWTT Se false, gli orari originali sono presi dagli orari pubblicati invece che
	 *                        dall'ora di arrivo-partenza.
	 */
	public void setDelaysFromWTT(boolean isDelaysFromWTT) {
		this.isDelaysFromWTT = isDelaysFromWTT;
	}

	/**
	 * Passed unchanged to calcolaTempoMinimoConnection for every connection written by
	 * scriviFileConnections; it defaults to 360.
	 */
	public void setDefaultTurnbackTime(int defaultTurnbackTime) {
		this.defaultTurnbackTime = defaultTurnbackTime;
	}

	/** Se vero, per le fermate viaggiatori esclude i binari senza marciapiede.
	 * @param requirePlatforms
	 */
	public void setRequirePlatforms(boolean requirePlatforms) {
		this.requirePlatforms = requirePlatforms;
	}

	/**
	 * Se vero, esporta le classi con seed.
	 *
	 * @param seeding
	 */
	public void setSeeding(boolean seeding) {
		this.seeding = seeding;
	}

	/**
	 * Writes timetable.index, replacing any existing file. It holds the scenario period, optional
	 * export settings, then categories, operators and collections each sorted by description, and
	 * the register list only when providers exist.
	 */
	public void scriviFileIndex(DatiScenario datiScenario, DatiExportTimetable datiExportTimetable) throws IOException {
		try (FileOutputStream out = new FileOutputStream(
				new File(destinationDir, "timetable.index")); XMLBuilder xml = new XMLBuilder(out)) {

			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("index", indexXML -> {
				indexXML.element("timetablePeriod", timetablePeriodXML -> {
					timetablePeriodXML.attribute("name", datiScenario.descrizione);
					timetablePeriodXML.attribute("description", datiScenario.commento);
					timetablePeriodXML.attribute("startDate", datiScenario.dataInizio.toLocalDate().toString());
					timetablePeriodXML.attribute("endDate", datiScenario.dataFine.toLocalDate().toString());
				});
				// Without export settings the index holds only the scenario period and the
				// reference lists, with no start, duration or simulation area.
				if (datiExportTimetable != null) {
					indexXML.element("exportSettings", exportSettingsXML -> {
						// Formats the selected date as a four-digit year followed by a two-digit
						// month and day, separated by hyphens.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						exportSettingsXML.attribute("startDate", sdf.format(datiExportTimetable.getSelectedDate()));
						// The start always has zero minutes and seconds, so hour 7 becomes
						// 07:00:00. The duration is an ISO 8601 period in whole hours, so 3
						// becomes PT03H.
						exportSettingsXML.attribute("startTime", String.format("%02d:00:00", datiExportTimetable.getStartHour()));
						exportSettingsXML.attribute("duration", String.format("PT%02dH", datiExportTimetable.getDuration()));
						AreaSimulazione simArea = datiExportTimetable.getSimArea();
						if (simArea != null) {
							exportSettingsXML.element("simulationArea", simulationAreaXML -> {
								simulationAreaXML.attribute("uuid", simArea.uuid);									
								simulationAreaXML.attribute("name", simArea.descrizione);
							});
						}
					});
				}
                xml.element("categories", categoriesXml -> {
					List<IDatiCategoriaTreno> categorie =
                        interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate();
					// Categories are sorted by default description before writing, so their order
					// in the file does not follow the model's own ordering.
					Collections.sort(categorie, Comparator.comparing(INomeUnivocoTipiCodice::getDescrizioneDefault));

					categorie.forEach(datiCategoriaTreno -> {
                        scriviElementoCategoria(datiCategoriaTreno, categoriesXml);
                    });
                });
                xml.element("operators", operatorsXml -> {
					List<IDatiGestore> gestori = interfacciaOrario.getDatiComuni().getGestori().elencaGestoriTOC();
					Collections.sort(gestori, Comparator.comparing(INomeUnivocoTipiCodice::getDescrizioneDefault));

					gestori.forEach(datiGestore -> {
						scriviElementoGestore(datiGestore, operatorsXml);
					});
                });
                xml.element("collections", collectionsXml -> {
                    // The map values are copied into a list so that they can be sorted by
                    // description.
                    List<DatiCollezione> collezioni = new ArrayList<>(interfacciaOrario.getRotabili().mapCollezioni().values());
					Collections.sort(collezioni, Comparator.comparing(DatiCollezione::getDescrizione));

					collezioni.forEach(datiCollezione -> {
						scriviElementoCollezione(datiCollezione, collectionsXml);
                    });
                });
				// The element is left out entirely when no provider matched the train numbers.
				if(!this.trainNumberRegisterProviders.isEmpty()){
                    xml.element("trainNumberRegisters", trainNumberRegistersXml -> {
                        for (TrainNumberRegisterProvider trainNumberRegisterProvider : this.trainNumberRegisterProviders) {
                            trainNumberRegistersXml.element("trainNumberRegister", trainNumberRegisterXml -> {
                                trainNumberRegisterXml.attribute("code", trainNumberRegisterProvider.getCode());
                                trainNumberRegisterXml.attribute("name", trainNumberRegisterProvider.getName());
                                trainNumberRegisterXml.element("description", trainNumberRegisterProvider.getDescription());
                            });
                        }
                    });
                }
			});
		}
	}

	/**
	 * Writes a category element with its name in the configured code set, its colour, and its
	 * freight and empty flags.
	 */
	private void scriviElementoCategoria(IDatiCategoriaTreno datiCategoriaTreno, XMLBuilder xml) {
        xml.element("category", categoryXML -> {
            categoryXML.attribute("name", datiCategoriaTreno.getDescrizione(tipoCodice));
            // Masking with 0xffffff drops the alpha byte of getRGB, so an opaque red 0xffff0000
            // becomes #ff0000. The %06x pattern pads small values, so pure blue becomes #0000ff.
            categoryXML.attribute("color", String.format("#%06x", datiCategoriaTreno.getColore().getRGB() & 0xffffff));
            categoryXML.attribute("freight", datiCategoriaTreno.isMerci());
            categoryXML.attribute("empty", datiCategoriaTreno.isVuoto());
        });
    }

	private void scriviElementoGestore(IDatiGestore datiGestore, XMLBuilder xml) {
		xml.element("operator", operatorXML -> {
			operatorXML.attribute("name", datiGestore.getDescrizione(tipoCodice));
			operatorXML.attribute("infrastructureManager", datiGestore.isIM());
			operatorXML.attribute("trainOperatingCompany", datiGestore.isTOC());
			operatorXML.attribute("color", String.format("#%06x", datiGestore.getColore().getRGB() & 0xffffff));
		});
	}

	private void scriviElementoCollezione(DatiCollezione datiCollezione, XMLBuilder xml) {
		xml.element("collection", collectionXML -> {
			collectionXML.attribute("name", datiCollezione.descrizione);
			collectionXML.attribute("stroke", datiCollezione.stroke);
			collectionXML.attribute("active", datiCollezione.attivo);
		});
	}

    /**
     * Writes a group element for a train group with its description, its colour when present, and
     * its stored comment converted by toHTML when present.
     */
    private void scriviElementoFamiglia(int idFamiglia, XMLBuilder trainXML) {
        String nomeFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
        trainXML.element("group", groupXML -> {
            groupXML.attribute("name", nomeFamiglia);
            Color coloreFamiglia = interfacciaOrario.getFamiglie().getColoreFamiglia(idFamiglia);
            if (coloreFamiglia != null)
                groupXML.attribute("color", String.format("#%06x", coloreFamiglia.getRGB() & 0xffffff));
            byte[] commentoFamiglia = interfacciaOrario.getFamiglie().getCommentoFamiglia(idFamiglia);
            if (commentoFamiglia != null)
                groupXML.attribute("comment", toHTML(commentoFamiglia));
        });
    }

    /**
     * DOTALL lets .* span newlines so a whole HTML document can match. The named group starts
     * after any whitespace that follows the opening body tag; because .* is greedy, whitespace
     * before the closing tag stays in the group.
     */
    private static final Pattern BODY_PATTERN = Pattern.compile("^.*<body>\\s*(?<body>.*)\\s*</body>.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Reads the stored bytes into an HTMLDocument through HTMLEditorKit and writes them back as
     * HTML text, keeping only the body content. If reading or writing fails, the raw bytes are
     * returned as a String decoded with the platform default charset.
     */
    private static final String toHTML(byte[] rtf) {
        try (InputStream inputStream = new ByteArrayInputStream(rtf)) {
            HTMLEditorKit kit = new HTMLEditorKit();
            HTMLDocument document = new HTMLDocument();
            kit.read(inputStream, document, 0);
            StringWriter writer = new StringWriter();
            kit.write(writer, document, 0, document.getLength());
            String comment = writer.toString();
            Matcher bodyMatcher = BODY_PATTERN.matcher(comment);
            // When the written text has no body tags to match, the whole text is returned.
            if (bodyMatcher.matches())
                comment = bodyMatcher.group("body");
            return comment;
        } catch (IOException | BadLocationException ex) {
            return new String(rtf);
        }
    }

    /**
     * Writes a group element named by the single train's number, with its colour when the model
     * has one.
     */
    private void scriviElementoTreno(IDTreno idTreno, XMLBuilder trainXML) {
        String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
        trainXML.element("group", groupXML -> {
            groupXML.attribute("name", numeroTreno);
            Color coloreTreno = interfacciaOrario.getTreni().getColoreTreno(idTreno);
            if (coloreTreno != null)
                groupXML.attribute("color", String.format("#%06x", coloreTreno.getRGB() & 0xffffff));
        });
    }

    /**
     * Resolves the category id through the model and delegates to the element writer; the id
     * overloads that follow work the same way for operators and collections.
     */
    private void scriviElementoCategoria(Integer idCategoria, XMLBuilder xml) {
        scriviElementoCategoria(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idCategoria), xml);
    }

	private void scriviElementoGestore(Integer idGestoreTreno, XMLBuilder xml) {
        scriviElementoGestore(interfacciaOrario.getDatiComuni().getGestori().getGestoreDaID(idGestoreTreno), xml);
	}

    private void scriviElementoCollezione(int idCollezione, XMLBuilder xml) {
        scriviElementoCollezione(interfacciaOrario.getRotabili().mapCollezioni().get(idCollezione), xml);
    }

	/**
	 * Finds the slice of a train group's path that runs through micro stations, as 0-based begin
	 * and end indexes over the walk order. The normal direction walks forward, and the run starts
	 * at the first station that is both valid and in localitaDaCalcolare. The reverse direction
	 * walks backwards, and the run starts at the first valid station. A station after the end of
	 * the run that would reopen it, or a selected station outside the run, throws
	 * RuntimeException.
	 */
	public DatiTaglioPercorso calcolaTaglioPercorso(int idFamiglia, boolean direzioneNormale,
            Set<DatiLocalita> localitaDaCalcolare) {
		Map<Integer, DatiLocalita> mapDL = interfacciaOrario.getInfrastruttura().mapLocalita();
		// Only stations whose UUID appears in this collection count as valid for the cut.
		Collection<String> validUUIDs = TrilogyManager.getMicroStationsUUIDs();

		/* 0 based */
		int index = 0;
		// Both indexes stay at -1 until set; in reverse direction a path of one stop or fewer
		// skips the walk and returns (-1, -1).
		int beginIndex = -1, endIndex = -1;
		if (direzioneNormale) {
			// thisStationIndex changes only at valid stations, and lastStationIndex trails it, so
			// an end found at an invalid station points back to the last valid index rather than
			// to index-1.
			int lastStationIndex = -1, thisStationIndex = -1;
			for (DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
				DatiLocalita dl = mapDL.get(dfpl.idLocalita);
				if (validUUIDs.contains(dl.uuid)) {
					thisStationIndex = index;
					if (localitaDaCalcolare.contains(dl)) {
						if (beginIndex < 0)
							beginIndex = thisStationIndex;
						
						// A valid, selected station found after the run has already ended means a
						// second run, which is rejected.
						if (endIndex >= 0)
							throw new RuntimeException("Problem in cutting down train path of train group #"+idFamiglia+" in station " + dl.getDescrizioneDefault());
					} else
						if (beginIndex >= 0 && endIndex < 0)
							endIndex = lastStationIndex;
				} else
					if (beginIndex >= 0 && endIndex < 0)
						endIndex = lastStationIndex;
				// Updated at every stop, but it only ever holds the index of the latest valid
				// station.
				lastStationIndex = thisStationIndex;
				
				// A selected station is accepted only once a run has begun and, if the run has
				// ended, only at the end index itself; every other case throws.
				if (localitaDaCalcolare.contains(dl) && (beginIndex < 0 || endIndex >= 0 && endIndex != index))
					throw new RuntimeException("Problem in cutting down train path of train group #"+idFamiglia+" in station " + dl.getDescrizioneDefault());
				
				++index;
			}
			/* If it wasn't valid up to the last station */
			if (endIndex < 0)
				endIndex = index-1;
		} else
			if (interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size() > 1) {
				// Walks from the last stop back to the first. Here the end is index-1, the
				// position just before the first invalid stop, and a valid stop after that end
				// throws.
				Iterator<DatiFamigliaPercorsoLocalita> iDFPL = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).descendingIterator();
				while (iDFPL.hasNext()) {
					DatiFamigliaPercorsoLocalita dfpl = iDFPL.next();
					DatiLocalita dl = mapDL.get(dfpl.idLocalita);
					
					if (validUUIDs.contains(dl.uuid)) {
						if (beginIndex < 0)
							beginIndex = index;
						
						if (endIndex >= 0)
							throw new RuntimeException("Problem in cutting down train path of train group #"+idFamiglia+" in station " + dl.getDescrizioneDefault());
					} else
						if (beginIndex >= 0 && endIndex < 0)
							endIndex = index-1;
					++index;
					// The index has already been advanced when this test runs, so the end index is
					// compared with the next position.
					if (localitaDaCalcolare.contains(dl) && (beginIndex < 0 || endIndex >= 0 && endIndex != index))
						throw new RuntimeException("Problem in cutting down train path of train group #"+idFamiglia+" in station " + dl.getDescrizioneDefault());
				}
				/* If it wasn't valid up to the last station */
				if (endIndex < 0)
					endIndex = index-1;
			}
		// Example, normal direction: stops A, B, C, D, with B, C and D valid and
		// localitaDaCalcolare {B, C}. B opens the run at 1, D is valid but unselected and closes
		// it at 2, so the result is (1, 2).
		return new DatiTaglioPercorso(beginIndex, endIndex);
	}

	/**
	 * Metodo che determina se una determinata localita e avvenuta ribattuta
	 *
	 * @param idArcoEntrante id del identificativo dell'arco entrante
	 * @param idArcoUscente  id del identificativo dell'arco uscente
	 *
	 * @return true se e avvenuta ribatta, false se non e avvenuta una ribattuta,
	 * 		   false se non esiste una relazione tra i nodi nella matrice, oppure
	 * 		   se idArcoEntrante o idArcoUscente sono uguali a null.
	 */
	private boolean isRibattuta(IDTreno idTreno, String descrizioneTreno,
                                IDatiLocalita dl, Integer idArcoEntrante, Integer idArcoUscente, int passaggio) {
		// Detection works in two stages. First geometry: the train leaves toward the place it came
		// from. Then the infrastructure's side test; when that test cannot decide, only stations
		// in the area with a side layout report the undetermined edges, and the result is false.
		Preconditions.checkNotNull(descrizioneTreno);
		Preconditions.checkNotNull(dl);
		// An origin has no incoming edge and a destination has no outgoing edge, so neither can be
		// a turnback.
		if (idArcoEntrante == null || idArcoUscente == null) {
			return false;
		}

		// Example: an incoming edge from X into this station followed by an outgoing edge whose
		// destination is X is a turnback, whatever the side data says.
		if (interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoEntrante).idLocalitaProvenienza ==
				interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoUscente).idLocalitaDestinazione) {
			return true;
		}

		// A non-null answer is returned directly; null means the station's side data cannot place
		// both edges.
		Boolean archiStessoLato = interfacciaOrario.getInfrastruttura().archiDalloStessoLato(idArcoEntrante, idArcoUscente, dl.getID());
		if (archiStessoLato == null) {
			if (inSimulationArea(dl.getID())) {
                Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();

                /* If the station layout defines edge sides, report the edges whose side is undefined */
				boolean layoutStazioneInserito = false;
				// LatoStazione.X marks an edge with no side. The layout counts as entered once any
				// edge of the station has a different side, and only then are the undefined edges
				// worth a warning.
				Map<Integer, DatiArcoLocalita> mapDAL = interfacciaOrario.getInfrastruttura().getDatiArcoLocalitaIndet(dl.getID());
				for (DatiArcoLocalita dal : mapDAL.values()) {
					if (dal.lato != DatiArcoLocalita.LatoStazione.X) {
						layoutStazioneInserito = true;
						break;
					}
				}

				if (layoutStazioneInserito) {
                    if (mapDAL.get(idArcoEntrante).lato == DatiArcoLocalita.LatoStazione.X) {
                        logger.accept(TrenissimoExportMessage.warningStationEdgeSideUndefined(idTreno, descrizioneTreno,
                                dl.getDescrizione(tipoCodice), mapArchi.get(idArcoEntrante).getDescrizione(tipoCodice),
                                passaggio));
                    }
                    if (mapDAL.get(idArcoUscente).lato == DatiArcoLocalita.LatoStazione.X) {
                        logger.accept(TrenissimoExportMessage.warningStationEdgeSideUndefined(idTreno, descrizioneTreno,
                                dl.getDescrizione(tipoCodice), mapArchi.get(idArcoUscente).getDescrizione(tipoCodice),
                                passaggio));
                    }
                }

				return false;
			} else
				return false;
		} else
			return archiStessoLato;
	}

	/** Check if the specified station is included in the simulation area or not.
	 *
	 * @param idLocalita The id of the station to check
	 * @return True if the station belongs to the simulation area or no area is set, false otherwise
	 */
	private boolean inSimulationArea(int idLocalita) {
		return idStazioniInAreaSimulazione == null || idStazioniInAreaSimulazione.contains(idLocalita);
	}

	/**
	 * Maps each flag to '1' or '0' in order, so {true, false, true} gives "101". Absolute put
	 * leaves the buffer position at 0, so toString returns the whole content.
	 */
	private String bitmaskToString(boolean[] bitmask) {
		CharBuffer charBuffer = CharBuffer.allocate(bitmask.length);
		for (int i = 0; i < bitmask.length; i++)
			charBuffer.put(i, bitmask[i] ? '1' : '0');
		return charBuffer.toString();
	}

	/**
	 * Only the periodicity record that starts at the first passage is used. For a single train
	 * that record names either a service, written with name and description, or a raw bitmask. A
	 * train group always goes through its service. The method returns after that record, and logs
	 * an error when no record starts at passage 1.
	 */
	private void writeOperatingPeriod(IDTreno idTreno, XMLBuilder operatingPeriodXML) {
		if(idTreno.isTrenoSingolo()) {
			for(DatiPeriodicitaTreno datiPeriodicitaTreno : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
				// Records that start at later passages describe changes partway along the path and
				// do not define the train's operating days.
				if(datiPeriodicitaTreno.daPassaggio > 1) continue;
				if(datiPeriodicitaTreno.idServizio != null) {
					IDatiPeriodicitaServizio datiPeriodicitaServizio = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(datiPeriodicitaTreno.idServizio);
					writeOperatingPeriod(datiPeriodicitaServizio, operatingPeriodXML);
				} else {
					operatingPeriodXML.attribute("bitMask", bitmaskToString(datiPeriodicitaTreno.occorrenze));
				}
				return;
			}
		} else {
			for(DatiPeriodicitaFamiglia datiPeriodicitaFamiglia : interfacciaOrario.getFamiglie().getPeriodicitaFamiglia(idTreno.getIDFamiglia())) {
				if(datiPeriodicitaFamiglia.daPassaggio > 1) continue;
				IDatiPeriodicitaServizio datiPeriodicitaServizio = interfacciaOrario.getPeriodicita().getPeriodicitaServizio(datiPeriodicitaFamiglia.idServizio);
				writeOperatingPeriod(datiPeriodicitaServizio, operatingPeriodXML);
				return;
			}
		}
		// Reached only when no record starts at or before passage 1; the operatingPeriod element
		// is then left without attributes.
		logger.accept(TrenissimoExportMessage.errorMissingOperatingPeriod(idTreno, interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
	}

	private void writeOperatingPeriod(IDatiPeriodicitaServizio datiPeriodicitaServizio, XMLBuilder operatingPeriodXML) {
		// Expands the service over the whole scenario period, taking national holidays into
		// account, into one flag per day.
		boolean[] bitmask = CalcolatorePeriodicita.calcolaBitmaskDaServizioInteroPeriodo(datiPeriodicitaServizio, interfacciaOrario.getDatiScenario(), interfacciaOrario.getPeriodicita().getFestivitaNazionali());
		operatingPeriodXML.attribute("bitMask", bitmaskToString(bitmask));
		operatingPeriodXML.attribute("name", datiPeriodicitaServizio.getNomeBreve());
		operatingPeriodXML.attribute("description", datiPeriodicitaServizio.getDescrizione());
	}

	/**
	 * Controlla se 2 istanze di DatiPercorsoLocalita si riferiscono allo stesso treno e passaggio.
	 *
	 * @param dpl1, dpl2 Le due istanze da controllare.
	 *
	 * @return Il risultato del confronto.
	 */
	private boolean areSameDpl(DatiPercorsoLocalita dpl1, DatiPercorsoLocalita dpl2) {
		// Two nulls count as the same stop; one null and one non-null do not.
		if (dpl1 == null && dpl2 == null) return true;
		if (dpl1 == null || dpl2 == null) return false;

		// Matching uses only train and passage, so distinct objects that describe the same stop
		// are treated as equal.
		return dpl1.idTreno == dpl2.idTreno &&
				dpl1.passaggio == dpl2.passaggio;
	}

	/**
	 * @param dpl
	 * @return l'orario di arrivo pubblicato se i ritardi non sono calcolati dall'orario di servizio, altrimenti
	 *         l'orario di arrivo di servizio
	 */
	private Integer getOrarioArrivoOriginale(DatiPercorsoLocalita dpl) {
		// With isDelaysFromWTT true, the default, or with no published arrival, the service
		// arrival is returned unchanged, possibly null.
		if (isDelaysFromWTT || dpl.arrivoPubblicato == null) return dpl.oraArrivo;
		if (dpl.oraArrivo == null) return null;

		// Shifts the published time by whole days until it lies within 43200 s of the service
		// time. Example: service 86700 and published 600; 600 is below 43500, so it becomes 87000.
		int arrivoPubblicato = dpl.arrivoPubblicato;
		while (arrivoPubblicato > dpl.oraArrivo + 86400 / 2) arrivoPubblicato -= 86400;
		while (arrivoPubblicato < dpl.oraArrivo - 86400 / 2) arrivoPubblicato += 86400;

		return arrivoPubblicato;
	}

	/**
	 * @param dpl
	 * @return l'orario di partenza pubblicato se i ritardi non sono calcolati dall'orario di servizio, altrimenti
	 *         l'orario di partenza di servizio
	 */
	private Integer getOrarioPartenzaOriginale(DatiPercorsoLocalita dpl) {
		// Same rule as the arrival variant, applied to departures: the published time is used only
		// when delays are not taken from the working timetable.
		if (isDelaysFromWTT || dpl.partenzaPubblicata == null) return dpl.oraPartenza;
		if (dpl.oraPartenza == null) return null;

		int partenzaPubblicata = dpl.partenzaPubblicata;
		while (partenzaPubblicata > dpl.oraPartenza + 86400 / 2) partenzaPubblicata -= 86400;
		while (partenzaPubblicata < dpl.oraPartenza - 86400 / 2) partenzaPubblicata += 86400;

		return partenzaPubblicata;
	}

	/**
	 * @param dpl
	 * @return l'orario di arrivo pubblicato, riportato entro mezza giornata dall'orario di arrivo; null se manca uno dei due
	 */
	private Integer getOrarioArrivoPubblicato(DatiPercorsoLocalita dpl) {
		// Unlike the original-time getter, this ignores isDelaysFromWTT and returns null unless
		// both the published and the service arrival are present.
		if (dpl.arrivoPubblicato == null) return null;
		if (dpl.oraArrivo == null) return null;

		int arrivoPubblicato = dpl.arrivoPubblicato;
		while (arrivoPubblicato > dpl.oraArrivo + 86400 / 2) arrivoPubblicato -= 86400;
		while (arrivoPubblicato < dpl.oraArrivo - 86400 / 2) arrivoPubblicato += 86400;

		return arrivoPubblicato;
	}

	/**
	 * @param dpl
	 * @return l'orario di partenza pubblicato, riportato entro mezza giornata dall'orario di partenza; null se manca uno dei due
	 */
	private Integer getOrarioPartenzaPubblicata(DatiPercorsoLocalita dpl) {
		// Departure counterpart of getOrarioArrivoPubblicato: null unless both values exist,
		// otherwise the published time brought within half a day of the service departure.
		if (dpl.partenzaPubblicata == null) return null;
		if (dpl.oraPartenza == null) return null;

		int partenzaPubblicata = dpl.partenzaPubblicata;
		while (partenzaPubblicata > dpl.oraPartenza + 86400 / 2) partenzaPubblicata -= 86400;
		while (partenzaPubblicata < dpl.oraPartenza - 86400 / 2) partenzaPubblicata += 86400;

		return partenzaPubblicata;
	}

	/**
	 * @param dpl
	 * @return l'orario di arrivo, preso dai time fixes se presenti
	 */
	private Integer getOrarioArrivo(DatiPercorsoLocalita dpl) {
		// Every key is scanned, because matching goes through areSameDpl by train and passage, not
		// through hashing.
		if (dpl == null) return null;

		for (DatiPercorsoLocalita dpl1 : timeFixesMap.keySet()) {
			if (!areSameDpl(dpl1, dpl)) continue;

			// Need to scan the list, order is not deterministic
			for (TrenissimoTimeFixRow row : timeFixesMap.get(dpl1)) {
				// ARRIVAL and PASS rows both replace the arrival, while DEPARTURE rows are
				// ignored; without a matching row the timetable arrival is used.
				switch (row.getTipoFix()) {
					case ARRIVAL:
						return row.getOrario();
					case PASS:
						return row.getOrario();
					default:
						continue;
				}
			}
		}
		//orario ordinario
		return dpl.oraArrivo;
	}

	/**
	 * @param dpl
	 * @return l'orario di partenza, preso dai time fixes se presenti
	 */
	private Integer getOrarioPartenza(DatiPercorsoLocalita dpl) {
		// A null stop gives null; otherwise the rows of timeFixesMap for the same train and
		// passage are searched as in getOrarioArrivo.
		if (dpl == null) return null;

		for (DatiPercorsoLocalita dpl1 : timeFixesMap.keySet()) {
			if (!areSameDpl(dpl1, dpl)) continue;

			// Need to scan the list, order is not deterministic
			for (TrenissimoTimeFixRow row : timeFixesMap.get(dpl1)) {
				// PASS and DEPARTURE rows replace the departure, while ARRIVAL rows are ignored,
				// so a PASS row sets both times of the stop.
				switch (row.getTipoFix()) {
					case PASS:
						return row.getOrario();
					case DEPARTURE:
						return row.getOrario();
					default:
						continue;
				}
			}
		}
		//orario ordinario
		return dpl.oraPartenza;
	}

	/**
	 * Writes <number>.traintemplate with class template: header elements, performances, and one
	 * path entry per stop. Unlike the schedule writer it has no operating period, designators or
	 * bundle, does not check the simulation area, and overwrites an existing file.
	 */
	public void scriviOrarioTemplateTreno(IDTreno idTreno, List<? extends DatiPercorsoLocalita> percorso,
			DatiPrestazioneMicro dPre)
			throws IOException {
		String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		Color coloreTreno = interfacciaOrario.getTreni().getColoreTreno(idTreno, true); // FIXME: lascio rgba oppure no?
		// A usable path needs at least an origin and a destination; a shorter one is reported and
		// no file is created.
		if (percorso.size() < 2) {
			logger.accept(TrenissimoExportMessage.errorEmptyPath(idTreno, numeroTreno));
			return;
		}

		// The file name is the train number, so trains that share a number write to the same
		// template file.
		File f = new File(destinationDir, numeroTreno + ".traintemplate");
		try (FileOutputStream out = new FileOutputStream(f); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("train", trainXML -> {
				trainXML.attribute("trainNumber", numeroTreno);
				trainXML.attribute("class", "template");
				if (coloreTreno != null)
					trainXML.attribute("color", String.format("#%06x", coloreTreno.getRGB() & 0xffffff));

				String trainComment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
				if (trainComment != null && !trainComment.isEmpty())
					trainXML.element("comment", trainComment);

				Integer idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
				scriviElementoCategoria(idCategoria, trainXML);

				int idCollezioneTreno = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
				scriviElementoCollezione(idCollezioneTreno, trainXML);

				Integer idGestoreTreno = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
				if (idGestoreTreno != null)
					scriviElementoGestore(idGestoreTreno, trainXML);

				if (!idTreno.isTrenoSingolo())
					scriviElementoFamiglia(idTreno.getIDFamiglia(), trainXML);

				if (dPre != null)
					trainXML.element("performances", performancesXML -> {
						performancesXML.attribute("acceleration", dPre.getAccelerazione());
						performancesXML.attribute("adhesion", dPre.getAderenza());
						performancesXML.attribute("braking", dPre.getFrenatura());
						performancesXML.attribute("cruising", dPre.getRegime());
						performancesXML.attribute("maximumSpeed", dPre.getVMaxConvoglio());
					});
				else {
					// Without performances, a default-constructed DatiPrestazioneMicro supplies
					// the values, so the element is always present.
					DatiPrestazioneMicro dPre2 = new DatiPrestazioneMicro();
					trainXML.element("performances", performancesXML -> {
						performancesXML.attribute("acceleration", dPre2.getAccelerazione());
						performancesXML.attribute("adhesion", dPre2.getAderenza());
						performancesXML.attribute("braking", dPre2.getFrenatura());
						performancesXML.attribute("cruising", dPre2.getRegime());
						performancesXML.attribute("maximumSpeed", dPre2.getVMaxConvoglio());
					});
				}
				// Each stop is written with its own outgoing edge and with the previous stop's
				// outgoing edge as its incoming edge. The first stop thus has no incoming edge,
				// and a stop without datiPercorsoArco has no outgoing edge.
				trainXML.element("path", pathXML -> {
					Integer idArcoPrec = null;
					for (DatiPercorsoLocalita dpl : percorso) {
						Integer idArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
						scriviPathEntry(pathXML, idTreno, dpl, idArco, idArcoPrec);
						idArcoPrec = idArco;
					}
				});
			});
		} catch (final RuntimeException ex) {
			// Only runtime failures remove the partly written file before rethrowing; an
			// IOException propagates and leaves the file in place.
			f.delete();
			throw ex;
		}
	}

	/**
	 * One contiguous stretch of a path inside the simulation area, held as the names and passages
	 * of its first and last stop inside.
	 */
	private static class PercorsoInSimArea {

		private final String localitaIngresso;
		private final int passaggioIngresso;
		private final String localitaUscita;
		private final int passaggioUscita;

		public PercorsoInSimArea(String enterStation, int enterPosition, String exitStation, int exitPosition) {
			this.localitaIngresso = enterStation;
			this.passaggioIngresso = enterPosition;
			this.localitaUscita = exitStation;
			this.passaggioUscita = exitPosition;
		}

		public String getLocalitaIngresso() {
			return localitaIngresso;
		}

		public int getPassaggioIngresso() {
			return passaggioIngresso;
		}

		public String getLocalitaUscita() {
			return localitaUscita;
		}

		public int getPassaggioUscita() {
			return passaggioUscita;
		}

	}

	/**
	 * Writes <number>.train with class schedule. It checks the path against the simulation area,
	 * refuses to overwrite a file of the same name, then writes the header, operating period,
	 * comment, category, collection, operator, group, designators, optional bundle, performances
	 * and path.
	 */
	public void scriviOrarioTreno(IDTreno idTreno, DatiTrainBundle bundle, List<? extends DatiPercorsoLocalita> percorso,
			DatiPrestazioneMicro dPre) throws IOException {
		String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		Color coloreTreno = interfacciaOrario.getTreni().getColoreTreno(idTreno, true); // FIXME: lascio rgba oppure no?
		if (percorso.size() < 2) {
			logger.accept(TrenissimoExportMessage.errorEmptyPath(idTreno, numeroTreno));
			return;
		}

		// The area check only logs; the file is written whatever it finds.
		checkPercorsiInArea(percorso, idTreno, numeroTreno);

		File f = new File(destinationDir, numeroTreno + ".train");
		// Two trains with the same number would map to one file, so the second is rejected. The
		// exception is thrown before the try block, so the existing file is kept.
		if(f.exists()) {
			throw new IllegalArgumentException("Duplicate train file. Existing train file is "+f.getCanonicalFile().getName()+".");
		}
		try (FileOutputStream out = new FileOutputStream(f); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("train", trainXML -> {
				trainXML.attribute("trainNumber", numeroTreno);
				trainXML.attribute("class", "schedule");
				if (coloreTreno != null)
					trainXML.attribute("color", String.format("#%06x", coloreTreno.getRGB() & 0xffffff));

				trainXML.element("operatingPeriod", operatingPeriodXML -> {
					writeOperatingPeriod(idTreno, operatingPeriodXML);
				});

				String trainComment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
				if (trainComment != null && !trainComment.isEmpty())
					trainXML.element("comment", trainComment);

				Integer idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
				scriviElementoCategoria(idCategoria, trainXML);

				int idCollezioneTreno = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
				scriviElementoCollezione(idCollezioneTreno, trainXML);

				Integer idGestoreTreno = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
				if (idGestoreTreno != null)
					scriviElementoGestore(idGestoreTreno, trainXML);

				if (!idTreno.isTrenoSingolo())
					scriviElementoFamiglia(idTreno.getIDFamiglia(), trainXML);

				// Each provider may derive zero or more designators from the number and name, and
				// each one becomes its own designator element tagged with the provider code.
				for(TrainNumberRegisterProvider trainNumberRegisterProvider : trainNumberRegisterProviders) {
					for(String designator : trainNumberRegisterProvider.extract(numeroTreno, trainComment)) {
						trainXML.element("designator", designatorXml -> {
							designatorXml.attribute("register", trainNumberRegisterProvider.getCode());
							designatorXml.attribute("value", designator);
						});
					}
				}

				// The bundle is optional here, unlike in the stochastic writer.
				if (bundle != null)
					trainXML.element("bundle", bundleXML -> {
						bundleXML.attribute("folder", bundle.folder);
						bundleXML.attribute("name", bundle.nome);
						bundleXML.attribute("color", String.format("#%06x", bundle.colore.getRGB() & 0xffffff));
					});

				if (dPre != null)
					trainXML.element("performances", performancesXML -> {
						performancesXML.attribute("acceleration", dPre.getAccelerazione());
						performancesXML.attribute("adhesion", dPre.getAderenza());
						performancesXML.attribute("braking", dPre.getFrenatura());
						performancesXML.attribute("cruising", dPre.getRegime());
						performancesXML.attribute("maximumSpeed", dPre.getVMaxConvoglio());
					});
				else {
					DatiPrestazioneMicro dPre2 = new DatiPrestazioneMicro();
					trainXML.element("performances", performancesXML -> {
						performancesXML.attribute("acceleration", dPre2.getAccelerazione());
						performancesXML.attribute("adhesion", dPre2.getAderenza());
						performancesXML.attribute("braking", dPre2.getFrenatura());
						performancesXML.attribute("cruising", dPre2.getRegime());
						performancesXML.attribute("maximumSpeed", dPre2.getVMaxConvoglio());
					});
				}
				trainXML.element("path", pathXML -> {
					Integer idArcoPrec = null;
					for (DatiPercorsoLocalita dpl : percorso) {
						Integer idArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
						scriviPathEntry(pathXML, idTreno, dpl, idArco, idArcoPrec);
						idArcoPrec = idArco;
					}
				});
			});
		} catch (final RuntimeException ex) {
			f.delete();
			throw ex;
		}
	}

	/**
	 * Splits the path into stretches of consecutive stops inside the simulation area and warns
	 * when there is more than one, naming only the first two. It logs an error when no stretch has
	 * at least two stops with a usable track.
	 */
	private void checkPercorsiInArea(final List<? extends DatiPercorsoLocalita> percorso, IDTreno idTreno, String numeroTreno) {
		List<PercorsoInSimArea> percorsiInArea = new ArrayList<>();
		int passaggioIngresso = 0;
		String localitaIngresso = null;
		int passaggioPrecedente = 0;
		String localitaPrecedente = null;
		for (DatiPercorsoLocalita dpl : percorso) {
			final String localita = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
			int passaggio = dpl.passaggio;
			// A stretch opens at the first in-area stop after an outside stop or at the start of
			// the path.
			if (inSimulationArea(dpl.idLocalita) && localitaIngresso == null) {
				localitaIngresso = localita;
				passaggioIngresso = passaggio;
			} else if (!inSimulationArea(dpl.idLocalita) && localitaIngresso != null) {
				percorsiInArea.add(new PercorsoInSimArea(localitaIngresso,
															passaggioIngresso, localitaPrecedente, passaggioPrecedente));
				localitaIngresso = null;
			}
			localitaPrecedente = localita;
			passaggioPrecedente = passaggio;
		}
		// A stretch still open when the path ends closes at the final stop.
		if (localitaIngresso != null) {
			DatiPercorsoLocalita dpl = percorso.get(percorso.size()-1);
			final String localita = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
			int passaggio = dpl.passaggio;
			percorsiInArea.add(new PercorsoInSimArea(localitaIngresso, passaggioIngresso, localita, passaggio));
		}

		// Example: stops 1 to 3 inside, 4 outside and 5 to 6 inside give stretches (1, 3) and (5,
		// 6) and one warning.
		if (percorsiInArea.size() > 1) {
			PercorsoInSimArea primoPercorso = percorsiInArea.get(0);
			PercorsoInSimArea secondoPercorso = percorsiInArea.get(1);
			logger.accept(TrenissimoExportMessage.warningMultiplePathsInSimArea(idTreno, numeroTreno,
					primoPercorso.getLocalitaIngresso(), primoPercorso.getPassaggioIngresso(),
					primoPercorso.getLocalitaUscita(), primoPercorso.getPassaggioUscita(),
					secondoPercorso.getLocalitaIngresso(), secondoPercorso.getPassaggioIngresso(),
					secondoPercorso.getLocalitaUscita(), secondoPercorso.getPassaggioUscita()));
		}

		/* It is an error if no path in area has at least 2 tracks */
		int percorsiInAreaConBinariPiazzamento = 0;
		// Passages are 1-based and map to list index passaggio-1.
		for (PercorsoInSimArea percorsoInArea : percorsiInArea) {
			int binariPiazzamentoInArea = 0;
			Integer idArco = null;
			/* Get idArco to begin with */
			int passaggio;
			// This loop only recovers the edge that leaves the stop before the stretch, so that
			// the first counted stop is evaluated with its real incoming edge.
			for (passaggio = 1; passaggio < percorsoInArea.passaggioIngresso; ++passaggio) {
				DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
				idArco = dpl.datiPercorsoArco.idArco;
			}
			/* Count the tracks along the path in area */
			for(; passaggio<=percorsoInArea.passaggioUscita; ++passaggio) {
				DatiPercorsoLocalita dpl = percorso.get(passaggio-1);
				// A timetable track counts at once; otherwise a stop counts when
				// calculateStationPathEntryData returns a result with a non-null main track.
				if(dpl.idBinarioPiazzamento != null) {
					++binariPiazzamentoInArea;
				} else {
					StationPathEntryData stationPathEntryData = calculateStationPathEntryData(
							idTreno, dpl, dpl.datiPercorsoArco == null? null : dpl.datiPercorsoArco.idArco, idArco);
					if(stationPathEntryData != null && stationPathEntryData.getMainTrackId() != null) {
						++binariPiazzamentoInArea;
					}
				}
				idArco = dpl.datiPercorsoArco == null? null : dpl.datiPercorsoArco.idArco;
			}
			// A stretch qualifies only with two or more stops on tracks, for example an entry
			// track and an exit track.
			if(binariPiazzamentoInArea >= 2) {
				++percorsiInAreaConBinariPiazzamento;
			}
		}
		// This is reported as an error, but the file is still written by the caller.
		if(percorsiInAreaConBinariPiazzamento == 0) {
			logger.accept(TrenissimoExportMessage.errorNoValidPaths(idTreno, numeroTreno));
		}
	}

	/**
	 * Stochastic variant of the schedule writer. It makes no duplicate-file check, and it reads
	 * bundle and dPre without null tests, so both must be given. Its performances carry named
	 * distributions per train status, and path entries from DatiPercorsoLocalitaStochMicro also
	 * receive their delay distributions.
	 */
	public void scriviOrarioTrenoStocastico(IDTreno idTreno, DatiTrainBundle bundle, List<DatiPercorsoLocalitaStochMicro> percorso,
			DatiPrestazioneMicro dPre, Distribution accDistr, Distribution braDistr, Distribution cruDistr,
			Double delayThreshold, UniformDistribution delayDistr, Double earlyThreshold, UniformDistribution earlyDistr,
			UniformDistribution driverPersonalityDistr, String seedPerformance)
			throws IOException {
		String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		Color coloreTreno = interfacciaOrario.getTreni().getColoreTreno(idTreno, true); // FIXME: lascio rgba oppure no?
		if (percorso.size() < 2) {
			logger.accept(TrenissimoExportMessage.errorEmptyPath(idTreno, numeroTreno));
			return;
		}

		// Runs the same area checks as the plain schedule writer before any file is created.
		checkPercorsiInArea(percorso, idTreno, numeroTreno);

		// There is no existence test, so a file with the same train number is overwritten.
		File f = new File(destinationDir, numeroTreno + ".train");
		try (FileOutputStream out = new FileOutputStream(f); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("train", trainXML -> {
				trainXML.attribute("trainNumber", numeroTreno);
				trainXML.attribute("class", "schedule");
				if (coloreTreno != null)
					trainXML.attribute("color", String.format("#%06x", coloreTreno.getRGB() & 0xffffff));

				trainXML.element("operatingPeriod", operatingPeriodXML -> {
					writeOperatingPeriod(idTreno, operatingPeriodXML);
				});

				String trainComment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
				if (trainComment != null && !trainComment.isEmpty())
					trainXML.element("comment", trainComment);

				Integer idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
                scriviElementoCategoria(idCategoria, trainXML);

				int idCollezioneTreno = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
                scriviElementoCollezione(idCollezioneTreno, trainXML);

				Integer idGestoreTreno = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
				if (idGestoreTreno != null)
					scriviElementoGestore(idGestoreTreno, trainXML);

				if (!idTreno.isTrenoSingolo())
					scriviElementoFamiglia(idTreno.getIDFamiglia(), trainXML);

				trainXML.element("bundle", bundleXML -> {
					bundleXML.attribute("folder", bundle.folder);
					bundleXML.attribute("name", bundle.nome);
					bundleXML.attribute("color", String.format("#%06x", bundle.colore.getRGB() & 0xffffff));
				});
				trainXML.element("performances", distributionsAwarePerformancesXML -> {
					// With seeding on, the class selects the seeded variant and a seed is written
					// only when one was supplied; with seeding off, no seed is written.
					if (seeding) {
						distributionsAwarePerformancesXML.attribute("class", "distributionsAwarePerformancesWithSeed");
						if (seedPerformance != null)
							distributionsAwarePerformancesXML.attribute("seed", seedPerformance);
					} else {
						distributionsAwarePerformancesXML.attribute("class", "distributionsAwarePerformances");
					}

					distributionsAwarePerformancesXML.attribute("acceleration", dPre.getAccelerazione());
					distributionsAwarePerformancesXML.attribute("adhesion", dPre.getAderenza());
					distributionsAwarePerformancesXML.attribute("braking", dPre.getFrenatura());
					distributionsAwarePerformancesXML.attribute("cruising", dPre.getRegime());
					distributionsAwarePerformancesXML.attribute("maximumSpeed", dPre.getVMaxConvoglio());

					// Thresholds are truncated to whole numbers, so 90.7 becomes 90. They are
					// written only when the matching distribution exists, so a threshold never
					// appears without its DELAYED or EARLY entries.
					if (delayThreshold != null && delayDistr != null)
						distributionsAwarePerformancesXML.attribute("delayedThreshold", (int) delayThreshold.doubleValue());
					if (earlyThreshold != null && earlyDistr != null)
						distributionsAwarePerformancesXML.attribute("earlyThreshold", (int) earlyThreshold.doubleValue());

					// ON_TIME entries are written one per non-null kind. The single delay
					// distribution is reused for acceleration, braking and cruising under DELAYED,
					// and the early one likewise under EARLY.
					distributionsAwarePerformancesXML.element("performancesDistributions", performancesDistributions -> {
						if (accDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "ACCELERATION");
								perfDistrXML.attribute("trainStatus", "ON_TIME");
								perfDistrXML.attribute("name", accDistr.getName());
							});
						}
						if (braDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "BRAKING");
								perfDistrXML.attribute("trainStatus", "ON_TIME");
								perfDistrXML.attribute("name", braDistr.getName());
							});
						}
						if (cruDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "CRUISING");
								perfDistrXML.attribute("trainStatus", "ON_TIME");
								perfDistrXML.attribute("name", cruDistr.getName());
							});
						}
						if (delayThreshold != null && delayDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "ACCELERATION");
								perfDistrXML.attribute("trainStatus", "DELAYED");
								perfDistrXML.attribute("name", delayDistr.getName());
							});
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "BRAKING");
								perfDistrXML.attribute("trainStatus", "DELAYED");
								perfDistrXML.attribute("name", delayDistr.getName());
							});
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "CRUISING");
								perfDistrXML.attribute("trainStatus", "DELAYED");
								perfDistrXML.attribute("name", delayDistr.getName());
							});
						}
						if (earlyThreshold != null && earlyDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "ACCELERATION");
								perfDistrXML.attribute("trainStatus", "EARLY");
								perfDistrXML.attribute("name", earlyDistr.getName());
							});
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "BRAKING");
								perfDistrXML.attribute("trainStatus", "EARLY");
								perfDistrXML.attribute("name", earlyDistr.getName());
							});
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "CRUISING");
								perfDistrXML.attribute("trainStatus", "EARLY");
								perfDistrXML.attribute("name", earlyDistr.getName());
							});
						}
						// Driver personality is not tied to a train status and is written with
						// status ANY.
						if (driverPersonalityDistr != null) {
							performancesDistributions.element("namedDistribution", perfDistrXML -> {
								perfDistrXML.attribute("type", "PERSONALITY");
								perfDistrXML.attribute("trainStatus", "ANY");
								perfDistrXML.attribute("name", driverPersonalityDistr.getName());
							});
						}
					});
				});
				// Entries are written as in the plain writer. The DatiPercorsoLocalitaStochMicro
				// type of each stop is what makes scriviPathEntry add the distribution class and
				// delay distributions.
				trainXML.element("path", pathXML -> {
					Integer idArcoPrec = null;
					for (DatiPercorsoLocalitaStochMicro dpl : percorso) {
						Integer idArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
						scriviPathEntry(pathXML, idTreno, dpl, idArco, idArcoPrec);
						idArcoPrec = idArco;
					}
				});
			});
		} catch (final RuntimeException ex) {
			f.delete();
			throw ex;
		}
	}

	/**
	 * Shared by all entry writers to render second counts as hour-minute-second text for the
	 * TimeDesc attributes.
	 */
	private static final MyTimeFormat formatOra = new MyTimeFormat("HH:mm:ss");

	/**
	 * Writes one path entry of a train-group stopping-pattern file. The type comes from turnback
	 * detection and then the passage kind, speeds are divided by 3.6 (km/h to m/s), and the
	 * control point is the group's preset track for this direction or else the station-matrix
	 * default. The outbound track and trainset are written only when an outgoing edge exists; no
	 * times are written.
	 */
	private void scriviPathEntryFamigliaRTC(XMLBuilder pathXML, int idFamiglia, DatiFamigliaPercorsoLocalita dpl, Integer idArco, Integer idArcoPrec, boolean direzioneNormale) {
		String numeroTreno = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
		final String localita = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
		int passaggio = dpl.passaggio;
		pathXML.element("entry", entryXML -> {
			DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
			// No train id exists for a group, so any edge-side warnings raised inside isRibattuta
			// carry a null id and the group description.
			boolean ribattua = isRibattuta(null, interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia), dl, idArcoPrec, idArco, dpl.passaggio);
			if(ribattua) {
				entryXML.attribute("type", "turnback");
			} else if(dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
				entryXML.attribute("type", "pass");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA) {
				entryXML.attribute("type", "setDownOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA) {
				entryXML.attribute("type", "pickUpOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {
				entryXML.attribute("type", "serviceStop");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO) {
				entryXML.attribute("type", "requestStop");
			} else {
				entryXML.attribute("type", "stop");
			}
			// Both speeds are optional and come from the group's edge data, not from a single
			// train's path.
			if(dpl.datiFamigliaPercorsoArco != null && dpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() != null)
				entryXML.attribute("plannedSpeed", dpl.datiFamigliaPercorsoArco.getVelocitaImpostazione() / 3.6);
			if(dpl.datiFamigliaPercorsoArco != null && dpl.datiFamigliaPercorsoArco.getVelocitaMassima() != null)
				entryXML.attribute("maximumSpeed", dpl.datiFamigliaPercorsoArco.getVelocitaMassima() / 3.6);

			IDatiCambioComposizioneFamiglia cambioComposizioneFamiglia = interfacciaOrario.getFamiglie().getComposizioneFamiglia(idFamiglia, dpl.passaggio);
			boolean origine = idArcoPrec == null;
			boolean destinazione = idArco == null;
			// A trainset change is a composition whose start passage equals this stop. The origin
			// is excluded, since the first composition starts there without any change.
			boolean cambioComposizione = !origine && (cambioComposizioneFamiglia.getDaPassaggio() == dpl.passaggio);

			if(ribattua && dpl.tipoPassaggio.isTransito()) {
				logger.accept(TrenissimoExportMessage.errorTurnbackAtPass(idFamiglia, numeroTreno,
						localita, passaggio));
			}
			if(cambioComposizione && dpl.tipoPassaggio.isTransito()) {
				logger.accept(TrenissimoExportMessage.errorTrainsetChangeAtPass(idFamiglia, numeroTreno,
						localita, passaggio));
			}

			entryXML.element("controlPoint", controlPointXML -> {
				Map<Integer, DatiBinario> mapDB = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
				// A station without tracks uses the station itself as control point, and none of
				// the track warnings apply.
				if(mapDB != null && !mapDB.isEmpty()) {
					/* Cerco un binario fermata predefinito per i treni del percorso */
					Integer idBinario = direzioneNormale ? dpl.getPiazzamento1() : dpl.getPiazzamento2();
					// Piazzamento1 holds the track for the normal direction and Piazzamento2 the
					// one for the reverse; an id that is not a track of this station is discarded.
					if(idBinario != null && !mapDB.containsKey(idBinario)) {
						idBinario = null;
					}
					if (idBinario == null) {
					    MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
						if(direzioneNormale) {
							idBinario = ms.leggiSceltaDefaultBinario(idArcoPrec, idArco, dpl.tipoPassaggio, false);
						} else {
							// In reverse, the matrix is queried with TipoPassaggio.inverti of the
							// passage kind, with the edges already given in reverse order.
							idBinario = ms.leggiSceltaDefaultBinario(idArcoPrec, idArco, TipoPassaggio.inverti(dpl.tipoPassaggio), false);
						}
					}

					// With a missing or virtual track, the station becomes the control point and
					// each applicable condition is reported: origin, destination, trainset change
					// and turnback.
					if(idBinario == null || mapDB.get(idBinario).isVirtuale()) {
						/* Didn't find a rail track, use its station as control point */
						if(origine) {
							logger.accept(TrenissimoExportMessage.warningMissingTrackAtOrigin(idFamiglia, numeroTreno,
									localita, passaggio));
						}
						if(destinazione) {
							logger.accept(TrenissimoExportMessage.warningMissingTrackAtDestination(idFamiglia, numeroTreno,
									localita, passaggio));
						}
						if(cambioComposizione) {
							logger.accept(TrenissimoExportMessage.errorTrainsetChangeNotOnTrack(idFamiglia, numeroTreno,
									localita, passaggio));
						}
						if(ribattua) {
							logger.accept(TrenissimoExportMessage.errorTurnbackNotOnTrack(idFamiglia, numeroTreno,
									localita, passaggio));
						}
						controlPointXML.attribute("class", "station");
						controlPointXML.attribute("uuid", dl.getUUID());
					} else {
						controlPointXML.attribute("class", "stationTrack");
						controlPointXML.attribute("uuid", mapDB.get(idBinario).uuid);
						controlPointXML.attribute("track", interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(dpl.idLocalita, idBinario, tipoCodice.getID()));
					}
				} else {
					controlPointXML.attribute("class", "station");
					controlPointXML.attribute("uuid", dl.getUUID());
				}
				controlPointXML.attribute("station", dl.getDescrizione(tipoCodice));
			});
			// The last stop has no outgoing edge, so it gets neither an outbound track nor a
			// trainset.
			if (idArco != null) {
				scriviPathEntryOutboundTrack(entryXML, idArco);
				scriviPathEntryTrainset(entryXML, cambioComposizioneFamiglia);
			}
		});
	}

	/**
	 * Single-train counterpart of the group entry writer, with the same type and speed rules, the
	 * track taken from idBinarioPiazzamento or the matrix default, and no times.
	 */
	private void scriviPathEntryTrenoRTC(XMLBuilder pathXML, IDTreno idTreno, DatiPercorsoLocalita dpl, Integer idArco, Integer idArcoPrec) {
		// Messages from this method carry the train name from getNomeTreno, while the turnback
		// check is given the train number.
		String numeroTreno = interfacciaOrario.getTreni().getNomeTreno(idTreno);
		final String localita = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
		int passaggio = dpl.passaggio;
		pathXML.element("entry", entryXML -> {
			DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
			boolean ribattua = isRibattuta(null, interfacciaOrario.getTreni().getNumeroTreno(idTreno), dl, idArcoPrec, idArco, dpl.passaggio);
			if(ribattua) {
				entryXML.attribute("type", "turnback");
			} else if(dpl.tipoPassaggio == TipoPassaggio.TRANSITO) {
				entryXML.attribute("type", "pass");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA) {
				entryXML.attribute("type", "setDownOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA) {
				entryXML.attribute("type", "pickUpOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {
				entryXML.attribute("type", "serviceStop");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO) {
				entryXML.attribute("type", "requestStop");
			} else {
				entryXML.attribute("type", "stop");
			}
			if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getVelocitaImpostazione() != null)
				entryXML.attribute("plannedSpeed", dpl.datiPercorsoArco.getVelocitaImpostazione() / 3.6);
			if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getVelocitaMassima() != null)
				entryXML.attribute("maximumSpeed", dpl.datiPercorsoArco.getVelocitaMassima() / 3.6);

			IDatiCambioComposizioneTreno cambioComposizioneTreno = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio);
			boolean origine = idArcoPrec == null;
			boolean destinazione = idArco == null;
			boolean cambioComposizione = !origine && (cambioComposizioneTreno.getDaPassaggio() == dpl.passaggio);

			if(ribattua && dpl.tipoPassaggio.isTransito()) {
				logger.accept(TrenissimoExportMessage.errorTurnbackAtPass(idTreno, numeroTreno,
						localita, passaggio));
			}
			if(cambioComposizione && dpl.tipoPassaggio.isTransito()) {
				logger.accept(TrenissimoExportMessage.errorTrainsetChangeAtPass(idTreno, numeroTreno,
						localita, passaggio));
			}

			entryXML.element("controlPoint", controlPointXML -> {
				Map<Integer, DatiBinario> mapDB = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);

				/* Trying to elect a default rail track for train routing */
				Integer idBinario = dpl.idBinarioPiazzamento;
				// A timetable track that is not among this station's tracks is dropped in favour
				// of the matrix default.
				if(idBinario != null && !mapDB.containsKey(idBinario)) {
					idBinario = null;
				}
				if (idBinario == null) {
				    MatriciStazione ms = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
					idBinario = ms.leggiSceltaDefaultBinario(idArcoPrec, idArco, dpl.tipoPassaggio, false);
				}

				// The same fallback as the group writer: a missing or virtual track makes the
				// station the control point, after the applicable conditions are reported.
				if(idBinario == null || mapDB.get(idBinario).isVirtuale()) {
					/* Didn't find a rail track, use its station as control point */
					if(origine) {
						logger.accept(TrenissimoExportMessage.warningMissingTrackAtOrigin(idTreno, numeroTreno,
								localita, passaggio));
					}
					if(destinazione) {
						logger.accept(TrenissimoExportMessage.warningMissingTrackAtDestination(idTreno, numeroTreno,
								localita, passaggio));
					}
					if(cambioComposizione) {
						logger.accept(TrenissimoExportMessage.errorTrainsetChangeNotOnTrack(idTreno, numeroTreno,
								localita, passaggio));
					}
					if(ribattua) {
						logger.accept(TrenissimoExportMessage.errorTurnbackNotOnTrack(idTreno, numeroTreno,
								localita, passaggio));
					}
					controlPointXML.attribute("class", "station");
					controlPointXML.attribute("uuid", dl.getUUID());
				} else {
					controlPointXML.attribute("class", "stationTrack");
                    DatiBinario db = mapDB.get(idBinario);
                    controlPointXML.attribute("uuid", db.uuid);
					controlPointXML.attribute("track", db.getDescrizione(tipoCodice));
				}
				controlPointXML.attribute("station", dl.getDescrizione(tipoCodice));
			});
			if (idArco != null) {
				scriviPathEntryOutboundTrack(entryXML, idArco);
				scriviPathEntryTrainset(entryXML, cambioComposizioneTreno);
			}
		});
	}

	/**
	 * Writes the trainset of a single train's composition: uuid and name always; speed type,
	 * maximum speed divided by 3.6, and trailing and total length and weight only when set.
	 */
	protected void scriviPathEntryTrainset(XMLBuilder entryXML, IDatiCambioComposizioneTreno dcc) {
        entryXML.element("trainset", trainsetXML -> {
            trainsetXML.attribute("uuid", dcc.getComposizione().getUUID());
            trainsetXML.attribute("name", dcc.getComposizione().getDescrizione(tipoCodice));
            if (dcc.getRango() != null) {
				trainsetXML.attribute("speedType", dcc.getRango().getUUID());
			}
            if (dcc.getVelocitaMassima() != null) {
				trainsetXML.attribute("maximumSpeed", dcc.getVelocitaMassima() / 3.6);
			}
            if (dcc.getLunghezzaTrailer() != null) {
				trainsetXML.attribute("trailingLength", dcc.getLunghezzaTrailer());
			}
            if (dcc.getPesoTrailer() != null) {
				trainsetXML.attribute("trailingWeight", dcc.getPesoTrailer());
			}
			if (dcc.getLunghezzaTotale() != null) {
				trainsetXML.attribute("totalLength", dcc.getLunghezzaTotale());
			}
			if (dcc.getPesoTotale() != null) {
				trainsetXML.attribute("totalWeight", dcc.getPesoTotale());
			}
        });
	}

	/**
	 * Same element for a train group's composition. The two overloads differ only in the
	 * composition type they accept.
	 */
	protected void scriviPathEntryTrainset(XMLBuilder entryXML, IDatiCambioComposizioneFamiglia dcc) {
        entryXML.element("trainset", trainsetXML -> {
            trainsetXML.attribute("uuid", dcc.getComposizione().getUUID());
            trainsetXML.attribute("name", dcc.getComposizione().getDescrizione(tipoCodice));
            if (dcc.getRango() != null) {
				trainsetXML.attribute("speedType", dcc.getRango().getUUID());
			}
            if (dcc.getVelocitaMassima() != null) {
				trainsetXML.attribute("maximumSpeed", dcc.getVelocitaMassima() / 3.6);
			}
            if (dcc.getLunghezzaTrailer() != null) {
				trainsetXML.attribute("trailingLength", dcc.getLunghezzaTrailer());
			}
            if (dcc.getPesoTrailer() != null) {
				trainsetXML.attribute("trailingWeight", dcc.getPesoTrailer());
			}
			if (dcc.getLunghezzaTotale() != null) {
				trainsetXML.attribute("totalLength", dcc.getLunghezzaTotale());
			}
			if (dcc.getPesoTotale() != null) {
				trainsetXML.attribute("totalWeight", dcc.getPesoTotale());
			}
        });
	}

	/**
	 * Writes the outbound track for an edge: its line, a label (Bidirectional, Down or Up), the
	 * UUID of the edge track, and an edge name of the form origin-destination. For an edge that is
	 * not the DN one, the DN edge of the same line and progressivo is looked up to supply the UUID
	 * or the name.
	 */
	protected void scriviPathEntryOutboundTrack(XMLBuilder entryXML, int idArco) {
		DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
		DatiLinea dl = interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea);
		// Every edge written here must belong to a known line; otherwise the exception makes the
		// calling file writer delete its file.
		if(dl == null)
			throw new RuntimeException("Line not defined for edge " + da.getDescrizione(tipoCodice));

		entryXML.element("outboundTrack", outboundTrackXML -> {
            String uuid = null, track = null, edge = null;
            /* Check if the Edge is FSB for all the line */
            boolean fsb = true;
            // Scans every edge in the infrastructure for each entry; the line counts as all-FSB
            // only if no edge of the line has another type.
            for (DatiArco da1 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if ((da1.idLinea != null) && da1.idLinea.equals(da.idLinea) && (da1.getTipo().getTipo() != DatiTipoDiArco.TipoDiArco.FSB)) {
                    fsb = false;
                    break;
                }
            }
            if (fsb) {
                track = "Bidirectional";
                // On an all-FSB line the label is Bidirectional, and the identity is always that
                // of the DN edge at the same progressivo, or of this edge when it is the DN one.
                if (da.usoArco != IDatiArco.UsoArco.DN) {
                    for (DatiArco da1 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                        if ((da1.idLinea != null) && da1.idLinea.equals(da.idLinea) && da1.progressivo.equals(da.progressivo) && (da1.usoArco == IDatiArco.UsoArco.DN)) {
                            uuid = da1.getUUID();
                            edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaDestinazione, tipoCodice.getID());
                            break;
                        }
                    }
                } else {
                    uuid = da.getUUID();
                    edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                            interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, tipoCodice.getID());
                }
            } else if (da.getTipo().getTipo() == DatiTipoDiArco.TipoDiArco.FSB) {
                // An FSB edge on a line that also has other edge types is labelled Down, and its
                // identity is resolved as in the all-FSB case.
                track = "Down";
                if (da.usoArco != IDatiArco.UsoArco.DN) {
                    for (DatiArco da1 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                        if ((da1.idLinea != null) && da1.idLinea.equals(da.idLinea) && da1.progressivo.equals(da.progressivo) && (da1.usoArco == IDatiArco.UsoArco.DN)) {
                            uuid = da1.getUUID();
                            edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaDestinazione, tipoCodice.getID());
                            break;
                        }
                    }
                } else {
                    uuid = da.getUUID();
                    edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                            interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, tipoCodice.getID());
                }
            } else {
                // A non-FSB edge keeps its own UUID. A non-DN edge is labelled Up and named after
                // its DN counterpart, while a DN edge is labelled Down and named after itself.
                uuid = da.getUUID();
                if (da.usoArco != IDatiArco.UsoArco.DN) {
                    track = "Up";
                    for (DatiArco da1 : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                        if ((da1.idLinea != null) && da1.idLinea.equals(da.idLinea) && da1.progressivo.equals(da.progressivo) && (da1.usoArco == IDatiArco.UsoArco.DN)) {
                            edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(da1.idLocalitaDestinazione, tipoCodice.getID());
                            break;
                        }
                    }
                } else {
                    track = "Down";
                    edge = interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaProvenienza, tipoCodice.getID()) + "-" +
                            interfacciaOrario.getInfrastruttura().getNomeLocalita(da.idLocalitaDestinazione, tipoCodice.getID());
                }
            }
            // Only the DN lookups can leave the UUID unset, when no DN edge shares the line and
            // progressivo.
            if (uuid == null) {
                throw new RuntimeException("Edge Track not found for Edge " + da.getDescrizione(tipoCodice));
			}

            outboundTrackXML.attribute("uuid", uuid);
            outboundTrackXML.attribute("track", track);
			outboundTrackXML.attribute("line", dl.getDescrizione(tipoCodice));
			outboundTrackXML.attribute("edge", edge);
        });
	}

	/**
	 * Writes one schedule path entry. It sets the distribution class, area position, entry type,
	 * actual, original and published times, speeds, running and stop times, peak hour and
	 * interpolation flags, and the control points. When there is an outgoing edge it adds the
	 * outbound track, trainset, rolling-stock diagrams and, for stochastic stops, delay
	 * distributions. Warnings and errors depend on simulation-area membership.
	 */
	private void scriviPathEntry(XMLBuilder pathXML, IDTreno idTreno, DatiPercorsoLocalita dpl, Integer idArco,
            Integer idArcoPrec) {
		// The composition in force at this passage feeds both the trainset-change test and the
		// trainset element.
		IDatiCambioComposizioneTreno dcc = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio);
		int idLocalita = dpl.idLocalita;
		String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
		// The per-passage number is written as trainNumber on the entry only when it differs from
		// the train's main number.
		String numeroTrenoEntry = interfacciaOrario.getTreni().getNumeroTreno(idTreno, dpl.passaggio);
		IDatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLocalita);
		final String localita = dl.getDescrizione(tipoCodice);
		int passaggio = dpl.passaggio;
		pathXML.element("entry", entryXML -> {
            // Stochastic stops get a distributions-aware class, with a seed only in seeding mode
            // and only when the stop has one.
            if (dpl instanceof DatiPercorsoLocalitaStochMicro) {
                DatiPercorsoLocalitaStochMicro dplMicro = (DatiPercorsoLocalitaStochMicro) dpl;
				if (seeding) {
					entryXML.attribute("class", "distributionsAwareEntryWithSeed");
					if (dplMicro.getSeed() != null)
						entryXML.attribute("seed", dplMicro.getSeed());
				} else {
					entryXML.attribute("class", "distributionsAwareEntry");
				}
            }

			// The outgoing and incoming edges give the next and previous stations used by the area
			// test below.
			DatiArco daOut = (idArco == null) ? null : interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
			DatiArco daIn = (idArcoPrec == null) ? null : interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoPrec);
			/* The entry is the first (last) in simulation if there is no previous (next) station,
			 * or if this station is in the simulation area and the previous (next) one is not.
			 */
			Integer idLocalitaProvenienza = daIn == null ? null : daIn.idLocalitaProvenienza;
			Integer idLocalitaDestinazione = daOut == null ? null : daOut.idLocalitaDestinazione;
			// Example: area {B, C} on path A, B, C, D. B is first in simulation because A is
			// outside, and C is last because D is outside. A stop with no incoming edge is always
			// first and one with no outgoing edge is always last.
			boolean firstEntryInSimulation = idLocalitaProvenienza == null || (inSimulationArea(idLocalita) && !inSimulationArea(idLocalitaProvenienza));
			boolean lastEntryInSimulation = idLocalitaDestinazione == null || (inSimulationArea(idLocalita) && !inSimulationArea(idLocalitaDestinazione));

			// A stop that is both first and last is alone inside the area, which is warned about.
			if (firstEntryInSimulation && lastEntryInSimulation) {
				logger.accept(TrenissimoExportMessage.warningSingleEntryInSimArea(
						idTreno, numeroTreno, localita, passaggio));
			}

			boolean origine = idArcoPrec == null;
			boolean destinazione = idArco == null;

			// A line change inside the area at a point that is neither a station nor a junction is
			// warned about.
			if(daOut != null && daIn != null && !Objects.equals(daOut.idLinea, daIn.idLinea) && inSimulationArea(idLocalita)) {
				IDatiTipoDiLocalita dtdl = dl.getTipo();
				if(!(dtdl.isStazione() || dtdl.isBivio())) {
					logger.accept(TrenissimoExportMessage.warningLineChange(idTreno, numeroTreno, localita,
							passaggio));
				}
			}

			// Turnback detection uses the incoming edge first and the outgoing edge second,
			// matching isRibattuta's parameter order.
			boolean ribattuta = isRibattuta(idTreno, numeroTreno, dl, idArcoPrec, idArco, passaggio);
			if(ribattuta && dpl.tipoPassaggio.isTransito() && inSimulationArea(idLocalita)) {
				logger.accept(TrenissimoExportMessage.errorTurnbackAtPass(idTreno, numeroTreno,
						localita, passaggio));
			}
			// A turnback takes precedence over the passage kind, and here every transit kind
			// reported by isTransito becomes pass.
			if(ribattuta) {
				entryXML.attribute("type", "turnback");
			} else if(dpl.tipoPassaggio.isTransito()) {
				entryXML.attribute("type", "pass");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_DISCESA) {
				entryXML.attribute("type", "setDownOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SALITA) {
				entryXML.attribute("type", "pickUpOnly");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SERVIZIO) {
				entryXML.attribute("type", "serviceStop");
			} else if(dpl.tipoPassaggio == TipoPassaggio.FERMATA_SENZA_ORARIO) {
				entryXML.attribute("type", "requestStop");
			} else {
				entryXML.attribute("type", "stop");
			}

			// Rows in timeFixesMap override the timetable for arrivalTime, while the original and
			// published values are derived from the timetable fields.
			Integer orarioArrivo = getOrarioArrivo(dpl);
			if (orarioArrivo != null) {
				entryXML.attribute("arrivalTime", orarioArrivo);
				entryXML.attribute("arrivalTimeDesc", formatOra.format(orarioArrivo));
				entryXML.attribute("originalArrivalTime", getOrarioArrivoOriginale(dpl));
				entryXML.attribute("publishedArrivalTime", getOrarioArrivoPubblicato(dpl));
			} else {
				// Without an arrival, the entry borrows the earliest arrival of the trains turning
				// back into this one, if there are any.
				addOraArrivoTrenoPrecedente(idTreno, entryXML);
			}
			Integer orarioPartenza = getOrarioPartenza(dpl);
			if (orarioPartenza != null) {
				entryXML.attribute("departureTime", orarioPartenza);
				entryXML.attribute("departureTimeDesc", formatOra.format(orarioPartenza));
				entryXML.attribute("originalDepartureTime", getOrarioPartenzaOriginale(dpl));
				entryXML.attribute("publishedDepartureTime", getOrarioPartenzaPubblicata(dpl));
			} else {
				// Without a departure, the entry borrows the latest departure of the trains that
				// continue from this one through a simple turnback.
				addOraPartenzaTrenoSuccessivo(idTreno, entryXML);
			}

			if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getVelocitaImpostazione() != null)
				entryXML.attribute("plannedSpeed", dpl.datiPercorsoArco.getVelocitaImpostazione() / 3.6);
			if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getVelocitaMassima() != null)
				entryXML.attribute("maximumSpeed", dpl.datiPercorsoArco.getVelocitaMassima() / 3.6);

			// The minimum running time is the base plus the additional time, and it is written
			// only when the base is positive.
			if (dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getTempoPercorrenzaMinimo() > 0)
				entryXML.attribute("minimumRunningTime", dpl.datiPercorsoArco.getTempoPercorrenzaMinimo() +
						dpl.datiPercorsoArco.getTempoPercorrenzaAddizionale());
			if(dpl.datiPercorsoArco != null && dpl.datiPercorsoArco.getServiceCode() != null) {
				entryXML.attribute("serviceCode", dpl.datiPercorsoArco.getServiceCode());
			}

			// Comparing with equals keeps the attribute off entries whose number matches the
			// train's own.
			if (numeroTrenoEntry != null && !numeroTrenoEntry.equals(numeroTreno))
				entryXML.attribute("trainNumber", numeroTrenoEntry);

			// A minimum stop applies to turnbacks and to stops that are neither TRANSITO nor
			// service stops. Example: arrival 3600, departure 3630 and minimum 60 give a 30 s stop
			// and a warning when the stop is in the area.
			if(ribattuta || (dpl.tipoPassaggio != TipoPassaggio.TRANSITO && dpl.tipoPassaggio != TipoPassaggio.FERMATA_SERVIZIO)) {
				int minStopTime = getMinStopTimeTreno(dpl, ribattuta);
				entryXML.attribute("minimumStopTime", minStopTime);
				if(orarioArrivo != null && orarioPartenza != null && (orarioPartenza - orarioArrivo < minStopTime) && inSimulationArea(idLocalita)) {
					logger.accept(TrenissimoExportMessage.warningShortStop(idTreno, numeroTreno, localita,
							passaggio, orarioPartenza - orarioArrivo, minStopTime));
				}
			}

			// Peak hour depends on the train category, the outgoing edge and the departure,
			// including any override row.
			if (dpl.datiPercorsoArco != null)
				entryXML.attribute("peakHour", interfacciaOrario.getPerditempi().isInOraDiPunta(interfacciaOrario.getTreni().getCategoriaTreno(idTreno), dpl.datiPercorsoArco.idArco, getOrarioPartenza(dpl)) ? "true" : "false");

			entryXML.attribute("interpolation", dpl.orarioInterpolato ? "true" : "false");

			// Marks a track taken from the timetable rather than chosen from station defaults.
			if(dpl.idBinarioPiazzamento != null) {
				entryXML.attribute("userDefinedTrack", true);
			}

			// A trainset change at a transit is an error, because no stop exists there to make the
			// change.
			boolean cambioComposizione = !origine && (passaggio == dcc.getDaPassaggio());
			if(cambioComposizione && dpl.tipoPassaggio.isTransito()) {
				logger.accept(TrenissimoExportMessage.errorTrainsetChangeAtPass(idTreno, numeroTreno,
						localita, passaggio));
			}

			// The same track selection is used by checkPercorsiInArea, so counted stops and
			// written control points agree.
			StationPathEntryData stationPathEntryData = calculateStationPathEntryData(idTreno, dpl, idArco, idArcoPrec);

			// A non-virtual result gives the main track as control point, then the pass track and
			// every alternate track.
			if (stationPathEntryData != null && !stationPathEntryData.isVirtual()) {
				/* We have at least a rail track, we use it as control point */
				entryXML.element("controlPoint", controlPointXML -> {
					controlPointXML.attribute("class", "stationTrack");
					controlPointXML.attribute("uuid", interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).get(stationPathEntryData.getMainTrackId()).uuid);
					controlPointXML.attribute("track", interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, stationPathEntryData.getMainTrackId(), tipoCodice.getID()));
					controlPointXML.attribute("station", localita);
				});
				entryXML.element("passStationTrack", controlPointXML -> {
					controlPointXML.attribute("uuid", interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).get(stationPathEntryData.getPassTrackId()).uuid);
					controlPointXML.attribute("track", interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, stationPathEntryData.getPassTrackId(), tipoCodice.getID()));
					controlPointXML.attribute("station", localita);
				});
				// Writes one alternateControlPoint element per alternate track id, in list order.
				entryXML.element("alternateControlPoint", stationPathEntryData.getAlternateTracks().stream(), (idBinario, alternateControlPointXML) -> {
					alternateControlPointXML.attribute("uuid", interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita).get(idBinario).uuid);
					alternateControlPointXML.attribute("track", interfacciaOrario.getInfrastruttura().getNomeBinarioStazione(idLocalita, idBinario, tipoCodice.getID()));
					alternateControlPointXML.attribute("station", localita);
				});
			} else if((ribattuta || cambioComposizione || firstEntryInSimulation || lastEntryInSimulation) && inSimulationArea(idLocalita)) {
				if(cambioComposizione) {
					logger.accept(TrenissimoExportMessage.errorTrainsetChangeNotOnTrack(idTreno, numeroTreno, localita,
							passaggio));
				} else if(ribattuta) {
					logger.accept(TrenissimoExportMessage.errorTurnbackNotOnTrack(idTreno, numeroTreno,
							localita, passaggio));
				} else if(firstEntryInSimulation) {
					if(origine) {
						logger.accept(TrenissimoExportMessage.warningMissingTrackAtOrigin(idTreno, numeroTreno,
								localita, passaggio));
					} else {
						logger.accept(TrenissimoExportMessage.warningMissingTrackEnteringSimArea(idTreno, numeroTreno,
								localita, passaggio));
					}
				} else if(lastEntryInSimulation) {
					if(destinazione) {
						logger.accept(TrenissimoExportMessage.warningMissingTrackAtDestination(idTreno, numeroTreno,
								localita, passaggio));
					} else {
						logger.accept(TrenissimoExportMessage.warningMissingTrackLeavingSimArea(idTreno, numeroTreno,
								localita, passaggio));
					}
				}
				entryXML.element("controlPoint", controlPointXML -> {
					controlPointXML.attribute("class", "station");
					controlPointXML.attribute("uuid", dl.getUUID());
					controlPointXML.attribute("station", localita);
				});
			} else {
				entryXML.element("controlPoint", controlPointXML -> {
					controlPointXML.attribute("class", "station");
					controlPointXML.attribute("uuid", dl.getUUID());
					controlPointXML.attribute("station", localita);
				});
			}
			// The last stop has no outgoing edge, so it carries no outbound track, trainset,
			// diagrams or delay distributions.
			if (idArco != null) {
				scriviPathEntryOutboundTrack(entryXML, idArco);
				scriviPathEntryTrainset(entryXML, dcc);

				// Each rolling-stock unit of the composition becomes a diagram element with its
				// name, trainset part and index.
				List<IDatiRotabiliTreno> rotabili = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, passaggio).getRotabili();
				for (IDatiRotabiliTreno rotabile : rotabili) {
					entryXML.element("diagram", diagramXML -> {
                        IDatiRotabile datiRotabile = rotabile.getRotabile();
                        String name = datiRotabile.getDescrizione();
						String trainsetPart = datiRotabile.getParteComposizione().getDescrizione(tipoCodice);
						int index = rotabile.getIndice();
                        diagramXML.attribute("name", name);
                        diagramXML.attribute("type", trainsetPart);
                        diagramXML.attribute("index", index);
                    });
				}

				// Only the delay kinds set on the stochastic stop are written; an empty
				// delayDistributions element is still emitted when none are set.
				if(dpl instanceof DatiPercorsoLocalitaStochMicro) {
					DatiPercorsoLocalitaStochMicro dplsm = (DatiPercorsoLocalitaStochMicro) dpl;
					entryXML.element("delayDistributions", delayDistributionsXML -> {
						if (dplsm.getDepartureInaccuracy() != null)
						    delayDistributionsXML
                                    .element("namedDistribution")
                                    .attribute("type", "DEPARTURE_INACCURACY")
                                    .attribute("name", dplsm.getDepartureInaccuracy().getName())
                                    .up();
						if (dplsm.getInitialDelay() != null)
						    delayDistributionsXML
                                    .element("namedDistribution")
                                    .attribute("type", "INITIAL_DELAY")
                                    .attribute("name", dplsm.getInitialDelay().getName())
                                    .up();
						if (dplsm.getDwellTime() != null)
						    delayDistributionsXML
                                    .element("namedDistribution")
                                    .attribute("type", "DWELL_TIME_DELAY")
                                    .attribute("name", dplsm.getDwellTime().getName())
                                    .up();
						if (dplsm.getConnectionDelay() != null)
						    delayDistributionsXML
                                    .element("namedDistribution")
                                    .attribute("type", "CONNECTION_DELAY")
                                    .attribute("name", dplsm.getConnectionDelay().getName())
                                    .up();
                    });
				}
			}
		});
	}

	/** Imposta l'orario di arrivo dal primo treno in arrivo nelle ribattute semplici del treno in partenza.
	 * @param idTrenoInPartenza
	 */
	private void addOraArrivoTrenoPrecedente(IDTreno idTrenoInPartenza, XMLBuilder entryXML) {
		// The first loop finds this train's day offset among its simple-turnback connections where
		// it departs; with several such connections, the last one seen wins.
		List<DatiTrenoCorrispondente> connections = interfacciaOrario.getManovre().getGiroTreni(idTrenoInPartenza);
		int offsetGiornataTrenoInPartenza = 0;
		for(DatiTrenoCorrispondente connection : connections) {
			if(connection.isInPartenza(idTrenoInPartenza) && connection.isRibattutaSemplice()) {
				offsetGiornataTrenoInPartenza = connection.findTrenoPassaggioCorrispondenza(idTrenoInPartenza).offsetGiornata;
			}
		}
		// Sorted ascending, so that the first element is the earliest arrival; equal arrivals
		// collapse into one.
		Set<Integer> oreArrivoTreniPrecedenti = new TreeSet<>(); // uso il TreeSet per ottenere una lista ordinata
		for(DatiTrenoCorrispondente connection : connections) {
			if(connection.isInPartenza(idTrenoInPartenza) && connection.isRibattutaSemplice()) {
				for(TrenoPassaggioCorrispondenza trenoPassaggioCorrispondenza : connection.getTreniPassaggiCorrispondenze()) {
					if(!trenoPassaggioCorrispondenza.getIDTreno().equals(idTrenoInPartenza)) {
						int offsetGiornataTrenoInArrivo = trenoPassaggioCorrispondenza.offsetGiornata;
						DatiPercorsoLocalita dplAltroTreno = interfacciaOrario.getTreni().getPercorso(
								trenoPassaggioCorrispondenza.getIDTreno()).get(trenoPassaggioCorrispondenza.getPassaggio()-1);
						// Arrivals are shifted by whole days onto the departing train's day.
						// Example: an arrival of 85000 at offset 0, with the departing train at
						// offset 1, gives 85000 - 86400 = -1400.
						oreArrivoTreniPrecedenti.add(getOrarioArrivo(dplAltroTreno) + 
								86400*(offsetGiornataTrenoInArrivo-offsetGiornataTrenoInPartenza));
					}
				}
			}
		}
		if(!oreArrivoTreniPrecedenti.isEmpty()) {
			int oraArrivoPrimoTreno = oreArrivoTreniPrecedenti.iterator().next();
			entryXML.attribute("arrivalTime", oraArrivoPrimoTreno);
			entryXML.attribute("arrivalTimeDesc", formatOra.format(oraArrivoPrimoTreno));
		}
	}

	/** Imposta l'orario di partenza dall'ultimo treno in partenza nelle ribattute semplici del treno in arrivo.
	 * @param idTrenoInArrivo
	 */
	private void addOraPartenzaTrenoSuccessivo(IDTreno idTrenoInArrivo, XMLBuilder entryXML) {
		// Mirror of addOraArrivoTrenoPrecedente for a train without a departure. It collects the
		// departures of the trains that start from this train in simple turnbacks and writes the
		// latest one.
		List<DatiTrenoCorrispondente> connections = interfacciaOrario.getManovre().getGiroTreni(idTrenoInArrivo);
		int offsetGiornataTrenoInArrivo = 0;
		for(DatiTrenoCorrispondente connection : connections) {
			if(connection.isInArrivo(idTrenoInArrivo) && connection.isRibattutaSemplice()) {
				offsetGiornataTrenoInArrivo = connection.findTrenoPassaggioCorrispondenza(idTrenoInArrivo).offsetGiornata;
			}
		}
		// Reverse order makes the first element the latest departure.
		Set<Integer> orePartenzaTreniSuccessivi = new TreeSet<>(Comparator.reverseOrder());
		for(DatiTrenoCorrispondente connection : connections) {
			if(connection.isInArrivo(idTrenoInArrivo) && connection.isRibattutaSemplice()) {
				for(TrenoPassaggioCorrispondenza trenoPassaggioCorrispondenza : connection.getTreniPassaggiCorrispondenze()) {
					if(!trenoPassaggioCorrispondenza.getIDTreno().equals(idTrenoInArrivo)) {
						int offsetGiornataTrenoInPartenza = trenoPassaggioCorrispondenza.offsetGiornata;
						DatiPercorsoLocalita dplAltroTreno = interfacciaOrario.getTreni().getPercorso(
								trenoPassaggioCorrispondenza.getIDTreno()).get(0);
						orePartenzaTreniSuccessivi.add(getOrarioPartenza(dplAltroTreno) + 
								86400*(offsetGiornataTrenoInPartenza-offsetGiornataTrenoInArrivo));
					}
				}
			}
		}
		if(!orePartenzaTreniSuccessivi.isEmpty()) {
			int oraPartenzaUltimoTreno = orePartenzaTreniSuccessivi.iterator().next();
			entryXML.attribute("departureTime", oraPartenzaUltimoTreno);
			entryXML.attribute("departureTimeDesc", formatOra.format(oraPartenzaUltimoTreno));
		}
	}

	/**
	 * Cerca l'eccezione sui tempi di sosta a causa del cambio di conduttore
	 *
	 * @param dpl Datipercorsolocalita
	 * @param dc Composizione
	 * @return StepUp time
	 */
	private Integer getStepUpTime(DatiPercorsoLocalita dpl, IDatiComposizione dc) {
		// Returns the time of the first matching station and trainset pair, but only when the
		// planned dwell does not exceed that pair's threshold. Example: threshold 300 with a 240 s
		// dwell gives the pair's time, while a 360 s dwell gives null.
		if (stepUpValues == null || dc == null) return null;

		for (StationTrainsetPair stp : stepUpValues.keySet()) {
			// Pairs are matched by scanning every key, with the trainset compared by equals.
			if (stp.getIdLocalita() == dpl.idLocalita && stp.getComposizione().equals(dc)) {
				if (getOrarioPartenza(dpl) == null || getOrarioArrivo(dpl) == null) return null;

				if (getOrarioPartenza(dpl) - getOrarioArrivo(dpl) > stepUpValues.get(stp).getThreshold()) return null;

				return stepUpValues.get(stp).getTime();
			}
		}
		return null;
	}

	/**
	 * Restituisce il tempo minimo di sosta del treno, tenendo conto della ribattuta.
	 *
	 * @param dpl DatiPercorsoLocalita del treno in questione
	 * @param ribattuta Controlla se il treno si trova in ribattuta o no.
	 *
	 * @return Il tempo minimo di sosta.
	 */
	private int getMinStopTimeTreno(DatiPercorsoLocalita dpl, boolean ribattuta) {
		// Order of resolution: the lost-time model's minimum, lowered to the step-up time at a
		// turnback when that is shorter; else the stop's own tempoDiSostaMinimo; else the planned
		// dwell; else 0.
		DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(dpl.idLocalita);
		String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(dpl.idTreno);
		final String localita = dl.getDescrizione(tipoCodice);

		Integer stepUpDriverTime = null;

		LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(dpl.idTreno);
		// The turnback checks run only for intermediate stops with an incoming edge; the
		// composition used is the one at the previous passage, the one arriving here.
		if(dpl.passaggio > 1 && dpl.passaggio < percorso.size()) {
			DatiPercorsoArco percorsoArcoEntrante = percorso.get(dpl.passaggio-2).datiPercorsoArco;

			if(percorsoArcoEntrante != null && ribattuta) {
				IDatiCambioComposizioneTreno composizione = interfacciaOrario.getTreni().getComposizioneTreno(dpl.idTreno,
						dpl.passaggio-1);
				if(composizione == null) {
					logger.accept(TrenissimoExportMessage.errorUnknownStopTimeAtTurnback(dpl.idTreno, numeroTreno,
							localita, dpl.passaggio-1));
					// An unknown arriving composition ends the calculation with 0 once the error
					// is logged.
					return 0;
				}
				// A step-up time found here bypasses the minimum-reversal-time requirement below.
				stepUpDriverTime = getStepUpTime(dpl, composizione.getComposizione());
				if(stepUpDriverTime == null) {
					IDatiComposizione dc = composizione.getComposizione();
					if(dc == null) {
						logger.accept(TrenissimoExportMessage.errorUnknownStopTimeAtTurnback(dpl.idTreno, numeroTreno, localita,
								dpl.passaggio-1));
						return 0;
					}
					// Without a step-up time, the trainset must define a minimum reversal time;
					// otherwise an error naming the trainset is logged and 0 is returned.
					if(dc.getTempoMinimoDiInversione() == null) {
						logger.accept(TrenissimoExportMessage.errorUnknownStopTimeAtTurnback(dpl.idTreno,
								numeroTreno, localita, dpl.passaggio, dc.getDescrizione(tipoCodice)));
						return 0;
					}
				}
			}
		}

		// A value from the lost-time model takes precedence over the stop's stored minimum and
		// over the planned dwell.
		Integer tempoMinSosta = interfacciaOrario.getPerditempi().calcolaTempoMinimoSosta(dpl.idTreno, dpl.passaggio);
		if (tempoMinSosta != null) {
			// Example: a model minimum of 300 and a step-up time of 120 at a turnback give 120.
			if(ribattuta && stepUpDriverTime != null)
				return Math.min(tempoMinSosta, stepUpDriverTime);
			else
				return tempoMinSosta;
		}
		// The stop's stored minimum is the first fallback.
		if (dpl.tempoDiSostaMinimo != null)
			return dpl.tempoDiSostaMinimo;
		// The planned dwell, overrides included, is the last fallback; 0 is returned when a time
		// is missing.
		if (getOrarioArrivo(dpl) != null && getOrarioPartenza(dpl) != null)
			return getOrarioPartenza(dpl) - getOrarioArrivo(dpl);
		return 0;
	}

	/**
	 * Writes timetable.connections. It gathers every connection of the exported trains and keeps
	 * those with at least two of them. Each kept connection gets its minimum time, station,
	 * exported trains, step-up notices and short-transfer warnings.
	 */
	public void scriviFileConnections(Collection<IDTreno> treni)
			throws IOException {
		try (FileOutputStream out = new FileOutputStream(
				new File(destinationDir, "timetable.connections")); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("connections", connectionsXML -> {
				// The set drops connections reached from more than one train, relying on
				// DatiTrenoCorrispondente equality.
				Set<DatiTrenoCorrispondente> connections = new HashSet<>();
                for (IDTreno idTreno : treni) {
                    connections.addAll(interfacciaOrario.getManovre().getGiroTreni(idTreno));
                }
                for (DatiTrenoCorrispondente connection : connections) {
                    // Connections with only one exported train are left out, since the other side
                    // is not in the export.
                    if (contaTreni(connection, treni) >= 2) {
                        connectionsXML.element("connection", connectionXML -> {
                            int idLocalita = connection.idLocalita;
                            // The minimum is computed with and without step-up values; a
                            // difference means it relies on a step-up driver, which is flagged in
                            // the XML and noticed for each departing train.
                            Integer minConnectionTimeWithoutStepUpDriver = interfacciaOrario.getPerditempi()
                                    .calcolaTempoMinimoConnection(connection, defaultTurnbackTime, Collections.emptyMap());
                            Integer minConnectionTime = interfacciaOrario.getPerditempi()
                                    .calcolaTempoMinimoConnection(connection, defaultTurnbackTime, stepUpValues);
                            if (minConnectionTime != null) {
                                connectionXML.attribute("minConnectionTime", minConnectionTime);
                                if (!Objects.equals(minConnectionTimeWithoutStepUpDriver, minConnectionTime)) {
                                    connectionXML.attribute("requiresStepUpDriver", "true");
                                }
                            } else {
                                IDTreno primoTreno = null;
                                StringJoiner sj = new StringJoiner(", ");
                                for (TrenoPassaggioCorrispondenza treno : connection.getTreniPassaggiCorrispondenze()) {
                                    if (primoTreno == null)
                                        primoTreno = treno.getIDTreno();
                                    sj.add(interfacciaOrario.getTreni().getNumeroTreno(treno.getIDTreno(), treno.getPassaggio()));
                                }
                                logger.accept(TrenissimoExportMessage.warningMinConnectionTimeUndefined(sj.toString(),
                                        interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodice.getID())));
                                // When the model gives no minimum, 15 is written after warning
                                // with the numbers of all the trains involved.
                                connectionXML.attribute("minConnectionTime", 15);
                            }
                            connectionXML.element("controlPoint", controlPointXML -> {
                                controlPointXML.attribute("class", "station");
                                controlPointXML.attribute("uuid", interfacciaOrario.getInfrastruttura().mapLocalita().get((Integer) idLocalita).uuid);
                                controlPointXML.attribute("station", interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodice.getID()));
                            });
                            for (TrenoPassaggio tp : connection.getTreniPassaggi()) {
                                // Trains outside the export are left out of the train elements but
                                // still count in the minimum-time calculation.
                                if (treni.contains(tp.getIDTreno())) { // just the trains that are being exported
                                    connectionXML.element("train", trainXML -> {
                                        String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(tp.getIDTreno());
                                        trainXML.attribute("trainNumber", numeroTreno);
                                        // entryIndex is the 0-based position in the path, the
                                        // passage minus one.
                                        trainXML.attribute("entryIndex", tp.getPassaggio() - 1);
                                    });
                                }
                            }
                            if (minConnectionTime != null && !Objects.equals(minConnectionTimeWithoutStepUpDriver, minConnectionTime)) {
                                for (TrenoPassaggioCorrispondenza trenoInPartenza : connection.idTreniInPartenza) {
                                    String numeroTrenoInPartenza = interfacciaOrario.getTreni().getNumeroTreno(trenoInPartenza.getIDTreno());
                                    logger.accept(TrenissimoExportMessage.noticeStepUpDriver(trenoInPartenza.getIDTreno(),
                                            numeroTrenoInPartenza,
                                            interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, tipoCodice.getID()),
                                            trenoInPartenza.getPassaggio()));
                                }
                            }

                            if (minConnectionTime != null) {
                                // Every arriving and departing pair is checked against the
                                // minimum.
                                for (TrenoPassaggioCorrispondenza tpcIn : connection.idTreniInArrivo) {
                                    for (TrenoPassaggioCorrispondenza tpcOut : connection.idTreniInPartenza) {
                                        DatiPercorsoLocalita dplIn = interfacciaOrario.getTreni().getPercorso(tpcIn.getIDTreno()).get(tpcIn.getPassaggio() - 1);
                                        DatiPercorsoLocalita dplOut = interfacciaOrario.getTreni().getPercorso(tpcOut.getIDTreno()).get(tpcOut.getPassaggio() - 1);

                                        if (getOrarioPartenza(dplOut) == null || getOrarioArrivo(dplIn) == null) {
                                            continue;
                                        }

                                        // The planned gap is the outgoing departure minus the
                                        // incoming arrival; gaps below -43200 move forward by
                                        // whole days, so a departure of 600 and an arrival of
                                        // 86000 give -85400 and then 1000.
                                        int diffPianificata = getOrarioPartenza(dplOut) - getOrarioArrivo(dplIn);
                                        while (diffPianificata < -43200) {
                                            diffPianificata += 86400;
                                        }

                                        // The pair is skipped when the gap meets the minimum, or
                                        // when it is negative in a connection with more than one
                                        // arriving or departing train. A negative gap in a
                                        // one-to-one connection is warned.
                                        if (diffPianificata < 0 && (connection.idTreniInArrivo.size() != 1 || connection.idTreniInPartenza.size() != 1) || diffPianificata >= minConnectionTime) {
                                            continue;
                                        }

                                        logger.accept(TrenissimoExportMessage.warningShortConnection(interfacciaOrario.getTreni().getNumeroTreno(tpcIn.getIDTreno()),
                                                interfacciaOrario.getTreni().getNumeroTreno(tpcOut.getIDTreno()), interfacciaOrario.getInfrastruttura().mapLocalita()
                                                        .get(dplOut.idLocalita).getDescrizione(tipoCodice),
                                                diffPianificata, minConnectionTime));
                                    }
                                }
                            }
                        });
                    }
                }
			});
		}
	}

	/**
	 * Counts the exported trains taking part in the connection; a train listed twice in the
	 * collection counts twice.
	 */
	private int contaTreni(DatiTrenoCorrispondente connection,
                           Collection<IDTreno> treni) {
		int count = 0;
		for(IDTreno treno : treni) {
			if (connection.hasTreno(treno)) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Stopping-pattern file for a single train over its full path, with suffix S; the returned
	 * name is the matching flag file.
	 */
	public String scriviFilePatternFermataNormale(IDTreno idTreno, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataTreno(idTreno, SINGLE_TRAIN_SUFFIX, dPre, null);
	}
	
	public String scriviFilePatternFermataNormaleMax(IDTreno idTreno, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataTreno(idTreno, SINGLE_TRAIN_SUFFIX_MAX, dPre, null);
	}

	/**
	 * Same as above but with the path marked limited to the cut in dtp.
	 */
	public String scriviFilePatternFermataNormaleTagliato(IDTreno idTreno, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataTreno(idTreno, SINGLE_TRAIN_SUFFIX, dPre, dtp);
	}

	public String scriviFilePatternFermataNormaleMaxTagliato(IDTreno idTreno, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataTreno(idTreno, SINGLE_TRAIN_SUFFIX_MAX, dPre, dtp);
	}

	/**
	 * Stopping-pattern file for a train group in normal direction, with suffix D; the other group
	 * variants differ only in direction, max suffix and optional cut.
	 */
	public String scriviFilePatternFermataNormale(int idFamiglia, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, true, TRAIN_GROUP_SUFFIX_DOWN, dPre, null);
	}

	/**
	 * Train group in reverse direction, with suffix U.
	 */
	public String scriviFilePatternFermataInverso(int idFamiglia, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, false, TRAIN_GROUP_SUFFIX_UP, dPre, null);
	}

	public String scriviFilePatternFermataNormaleMax(int idFamiglia, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, true, TRAIN_GROUP_SUFFIX_DOWN_MAX, dPre, null);
	}
	
	public String scriviFilePatternFermataNormaleTagliato(int idFamiglia, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, true, TRAIN_GROUP_SUFFIX_DOWN, dPre, dtp);
	}

	public String scriviFilePatternFermataInversoMax(int idFamiglia, DatiPrestazioneMicro dPre)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, false, TRAIN_GROUP_SUFFIX_UP_MAX, dPre, null);
	}
	
	public String scriviFilePatternFermataInversoTagliato(int idFamiglia, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, false, TRAIN_GROUP_SUFFIX_UP, dPre, dtp);
	}

	public String scriviFilePatternFermataNormaleMaxTagliato(int idFamiglia, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, true, TRAIN_GROUP_SUFFIX_DOWN_MAX, dPre, dtp);
	}

	public String scriviFilePatternFermataInversoMaxTagliato(int idFamiglia, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp)
			throws IOException, SAXException, TransformerConfigurationException {
		return scriviFilePatternFermataVerso(idFamiglia, false, TRAIN_GROUP_SUFFIX_UP_MAX, dPre, dtp);
	}
	
	/**
	 * Writes <idFamiglia><suffix>.train for a train group and returns the flag name; group 12 with
	 * suffix D gives 12D.train and 12D.flag. The trainNumber shows the group description with the
	 * suffix in parentheses, and dPre must be non-null.
	 */
	private String scriviFilePatternFermataVerso(int idFamiglia, boolean direzioneNormale, String suffisso, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp) throws IOException, SAXException, TransformerConfigurationException{
		File f = new File(destinationDir, idFamiglia + suffisso + ".train");
		String watchName = idFamiglia + suffisso + ".flag";
		try (FileOutputStream out = new FileOutputStream(f); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("train", trainXML -> {
				String descrizioneFamiglia = interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia);
				trainXML.attribute("trainNumber", descrizioneFamiglia + " (" + suffisso + ")");

				byte[] commentoFamiglia = interfacciaOrario.getFamiglie().getCommentoFamiglia(idFamiglia);
				if (commentoFamiglia != null)
					trainXML.attribute("comment", toHTML(commentoFamiglia));

                Integer idCategoria = interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia);
                scriviElementoCategoria(idCategoria, trainXML);

                int idCollezioneFamiglia = interfacciaOrario.getFamiglie().getCollezioneFamiglia(idFamiglia);
                scriviElementoCollezione(idCollezioneFamiglia, trainXML);

                Integer idGestoreFamiglia = interfacciaOrario.getFamiglie().getGestoreFamiglia(idFamiglia);
				if (idGestoreFamiglia != null)
					scriviElementoGestore(idGestoreFamiglia, trainXML);

				scriviElementoFamiglia(idFamiglia, trainXML);
				trainXML.element("performances", performancesXML -> {
					performancesXML.attribute("acceleration", dPre.getAccelerazione());
					performancesXML.attribute("adhesion", dPre.getAderenza());
					performancesXML.attribute("braking", dPre.getFrenatura());
					performancesXML.attribute("cruising", dPre.getRegime());
					performancesXML.attribute("maximumSpeed", dPre.getVMaxConvoglio());
				});
				trainXML.element("path", pathXML -> {
					// A cut path is marked limited, with from and to taken from dtp as given.
					if (dtp != null) {
						pathXML.attribute("class", "limited");
						pathXML.attribute("from", dtp.getFrom());
						pathXML.attribute("to", dtp.getTo());
					}
					Integer idArcoPrec = null;
					// Normal direction: each stop is written with its own outgoing edge and the
					// previous stop's edge, as in the train writers.
					if(direzioneNormale) {
						for(DatiFamigliaPercorsoLocalita dfpl : interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia)) {
							Integer idArco = dfpl.datiFamigliaPercorsoArco == null ? null : dfpl.datiFamigliaPercorsoArco.idArco;
                            scriviPathEntryFamigliaRTC(pathXML, idFamiglia, dfpl, idArco, idArcoPrec, direzioneNormale);
                            idArcoPrec = idArco;
						}
					} else {
						// Reverse direction needs at least two stops; a one-stop group writes an
						// empty path.
						if(interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).size() > 1){
							Iterator<DatiFamigliaPercorsoLocalita> iDFPL = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia).descendingIterator();
							DatiFamigliaPercorsoLocalita dfpl = iDFPL.next();
							while (iDFPL.hasNext()) {
								DatiFamigliaPercorsoLocalita dfplSucc = iDFPL.next();
								// In reverse order the outgoing edge of this stop is the inverse
								// of the normal edge that leaves the next stop of the descending
								// walk and arrives here.
								int idArco = dfplSucc.datiFamigliaPercorsoArco.idArcoInverso;
								scriviPathEntryFamigliaRTC(pathXML, idFamiglia, dfpl, idArco, idArcoPrec, direzioneNormale);
								idArcoPrec = idArco;
								dfpl = dfplSucc;
							}
							/* L'ultima localita non ha arco uscente */
							scriviPathEntryFamigliaRTC(pathXML, idFamiglia, dfpl, null, idArcoPrec, direzioneNormale);
						}
					}
				});
			});
			// The resources close before the method returns, so the file is complete when the flag
			// name reaches the caller.
			return watchName;
		} catch (final RuntimeException ex) {
			f.delete();
			throw ex;
		}
	}

	/**
	 * Single-train counterpart of the group writer. The file is named by idTreno.getIDTreno() plus
	 * the suffix, and the entries come from scriviPathEntryTrenoRTC.
	 */
	private String scriviFilePatternFermataTreno(IDTreno idTreno, String suffisso, DatiPrestazioneMicro dPre, DatiTaglioPercorso dtp) throws IOException, SAXException, TransformerConfigurationException{
		File f = new File(destinationDir, idTreno.getIDTreno() + suffisso + ".train");
		String watchName = idTreno.getIDTreno() + suffisso + ".flag";
		try (FileOutputStream out = new FileOutputStream(f); XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("train", trainXML -> {
				String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
				trainXML.attribute("trainNumber", numeroTreno + " (" + suffisso + ")");

				String trainComment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
				if (trainComment != null && !trainComment.isEmpty())
					trainXML.element("comment", trainComment);

				Integer idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
                scriviElementoCategoria(idCategoria, trainXML);

				int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
                scriviElementoCollezione(idCollezione, trainXML);

                Integer idGestore = interfacciaOrario.getTreni().getGestoreTreno(idTreno);
				if (idGestore != null)
					scriviElementoGestore(idGestore, trainXML);

				// A single train is written as its own group element, named by its number.
				scriviElementoTreno(idTreno, trainXML);

				trainXML.element("performances", performancesXML -> {
					performancesXML.attribute("acceleration", dPre.getAccelerazione());
					performancesXML.attribute("adhesion", dPre.getAderenza());
					performancesXML.attribute("braking", dPre.getFrenatura());
					performancesXML.attribute("cruising", dPre.getRegime());
					performancesXML.attribute("maximumSpeed", dPre.getVMaxConvoglio());
				});
				trainXML.element("path", pathXML -> {
					if (dtp != null) {
						pathXML.attribute("class", "limited");
						pathXML.attribute("from", dtp.getFrom());
						pathXML.attribute("to", dtp.getTo());
					}
					Integer idArcoPrec = null;
					// Uses the model's stored path for the train, not a path supplied by the
					// caller.
					for(DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
						Integer idArco = dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco;
                        scriviPathEntryTrenoRTC(pathXML, idTreno, dpl, idArco, idArcoPrec);
                        idArcoPrec = idArco;
					}
				});
			});
			return watchName;
		} catch (final RuntimeException ex) {
			f.delete();
			throw ex;
		}
	}

	/**
	 * Writes distributions.xml with uniform samplers (min and max), histogram samplers for
	 * distributions with a non-empty histogram, and fixed default samplers for delays and
	 * performances.
	 */
	public void scriviFileDistribuzioni(Collection<Distribution> distributionsCollection,
			Set<UniformDistribution> uniformDistributionsCollection)
			throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(destinationDir, "distributions.xml"));
				XMLBuilder xml = new XMLBuilder(out)) {
			xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
			xml.element("distributions", rootXML -> {
				rootXML.element("samplers", samplersXML -> {
					// Uniform samplers come first, then histogram samplers, all under the same
					// samplers element.
					for(UniformDistribution distr : uniformDistributionsCollection) {
						samplersXML.element("entry", entryXML -> {
							entryXML.attribute("name", distr.getName());
							entryXML.element("sampler", samplerXML -> {
								samplerXML.attribute("class", "uniform");
								samplerXML.attribute("min", distr.getMin());
								samplerXML.attribute("max", distr.getMax());
							});
						});
					}
					for(Distribution d : distributionsCollection) {
						Integer lowerBound = null;
						Integer upperBound = null;
						List<Integer> histogramAsList = new ArrayList<>();
						// Histogram keys may be sparse; the range from the lowest to the highest
						// key is filled densely, with 0 for missing keys, so {2:5, 4:1} gives
						// lowerBound 2 and values 5,0,1.
						if (d.histogram != null) {
                            for (Integer x : d.histogram.keySet()) {
                                int x1 = x;
                                double prob = d.histogram.get(x1);
                                if (lowerBound == null || lowerBound > x1) {
                                    lowerBound = x1;
                                }
                                if (upperBound == null || upperBound < x1) {
                                    upperBound = x1;
                                }
                            }
                            // A null or empty histogram produces no entry for that distribution.
                            if (lowerBound != null && upperBound != null) {
								for(int x=lowerBound; x<=upperBound; ++x) {
									if(d.histogram.containsKey(x)) {
										histogramAsList.add(d.histogram.get(x));
									} else {
										histogramAsList.add(0);
									}
								}
								final String lbStr = lowerBound.toString();
								final StringBuilder sb = new StringBuilder();
								for(int val : histogramAsList) {
									if(sb.length() > 0) {
										sb.append(",");
									}
									sb.append(val);
								}
								samplersXML.element("entry", entryXML -> {
									entryXML.attribute("name", d.getName());
									entryXML.element("sampler", samplerXML -> {
										samplerXML.attribute("class", "histogram");
										samplerXML.attribute("lowerBound", lbStr);
										samplerXML.attribute("values", sb.toString());
									});
                                });
                            }
                        }
					}
				});
				// Defaults used for any delay or performance that names no distribution.
				rootXML.element("defaultDelayDistributionSampler", defaultDelayDistributionSampler -> {
					defaultDelayDistributionSampler.attribute("class", "zeroDelay");
				});
				rootXML.element("defaultPerformancesDistributionSampler", defaultPerformancesDistributionSampler -> {
					defaultPerformancesDistributionSampler.attribute("class", "unitPerformances");
				});
			});
		}
	}

	/**
	 * Recursively deletes .train, .connections and .index files under the folder, leaving folders
	 * and other files such as .traintemplate in place. A failed delete throws IOException after
	 * any earlier deletions.
	 */
	public static void deleteTimetable(File dir) throws IOException {
		if(dir.exists() && dir.isDirectory()) {
			// listFiles returns null when the folder cannot be read, in which case nothing is
			// deleted.
			if(dir.listFiles() == null) return;
			for(File file : dir.listFiles()) {
				if(file.isDirectory()) {
					deleteTimetable(file);
				} else if(file.getName().endsWith(".train")
						|| file.getName().endsWith(".connections")
						|| file.getName().endsWith(".index")) {
					if(!file.delete()) {
						throw new IOException("File cannot be deleted: " + file);
					}
				}
			}
		}
	}

	/**
	 * Recursively deletes only .traintemplate files, which deleteTimetable does not match.
	 */
	public static void deleteTrainTemplates(File dir) throws IOException {
		if (dir.exists() && dir.isDirectory()) {
			if (dir.listFiles() == null)
				return;
			for (File file : dir.listFiles()) {
				if (file.isDirectory())
					deleteTrainTemplates(file);
				else if (file.getName().endsWith(".traintemplate"))
					if (!file.delete())
						throw new IOException("File cannot be deleted: " + file);
			}
		}
	}

	/**
	 * Elimina tutti i file di rotabili da un folder.
	 *
	 * @param dir Folder delle timetable.
	 * @throws IOException Se dei file non possono essere eliminati.
	 */
	public static void deleteRollingStock(File dir) throws IOException {
		// Matches the four rolling-stock extensions and recurses into subfolders, throwing on the
		// first file that cannot be deleted.
		if (dir.exists() && dir.isDirectory()) {
			if (dir.listFiles() == null) return;

			for (File file : dir.listFiles()) {
				final String fileName = file.getName();
				if (file.isDirectory()) {
					deleteRollingStock(file);
				} else if (fileName.endsWith(".trainset")
						|| fileName.endsWith(".engine")
						|| fileName.endsWith(".pwagon")
						|| fileName.endsWith(".fwagon")) {
					if (!file.delete()) {
						throw new IOException("File cannot be deleted: " + file);
					}
				}
			}
		}
	}

	/**
	 * Elimina il file delle distribuzioni.
	 *
	 * @param dir Directory da cui i file devono essere rimossi.
	 * @throws IOException Se i file non possono essere eliminati.
	 */
	public static void deleteDistributions(File dir) throws IOException {
		// Deletes every file named exactly distributions.xml in the folder tree, not only the
		// top-level one.
		if (dir.exists() && dir.isDirectory()) {
			if (dir.listFiles() == null) return;
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					deleteDistributions(file);
				} else if (file.getName().equals("distributions.xml")) {
					if (!file.delete()) {
						throw new IOException("File cannot be deleted: " + file);
					}
				}
			}
		}
	}

	/**
	 * Chooses the tracks for a stop. It returns an empty result for a straight/branch itinerary or
	 * a virtual track, null when no track can be found, and otherwise the main track, the pass
	 * track and the alternates.
	 */
	public StationPathEntryData calculateStationPathEntryData(IDTreno idTreno, DatiPercorsoLocalita dpl, Integer idArco, Integer idArcoPrec) {
		/* Itinerari dritta/bivio: entry senza binario */
		if (idArco != null && idArcoPrec != null) {
			// An itinerary from the incoming to the outgoing edge means the stop is modelled
			// without a track.
			for (DatiItinerarioDrittaBivio didb : interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(dpl.idLocalita)) {
				if (didb.idArcoIngresso == idArcoPrec && didb.idArcoUscita == idArco) {
					return new StationPathEntryData();
				}
			}
		}
		MatriciStazione matriceStazione = interfacciaOrario.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
		// Without a station matrix only the timetable track can be used, and a virtual one gives
		// an empty result.
		if(matriceStazione == null || matriceStazione.size() == 0) {
			/* Senza matrice di stazione si usa solo il binario di piazzamento dell'orario */
			if(dpl.idBinarioPiazzamento != null) {
				if(interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(dpl.idBinarioPiazzamento).isVirtuale())
					return new StationPathEntryData();
				else
					return new StationPathEntryData(dpl.idBinarioPiazzamento, dpl.idBinarioPiazzamento, Collections.emptyList());
			} else {
				return null;
			}
		}
		// The composition length at this passage filters out alternates too short for the train.
		IDatiCambioComposizioneTreno composizioneTreno = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, dpl.passaggio);
		Double lunghezzaComposizione = composizioneTreno.getComposizione().getLunghezza();

		final Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita);
		/* binario di piazzamento dall'orario */
		Integer idBinarioPiazzamentoDaOrario = dpl.idBinarioPiazzamento;
		/* in mancanza, binario della corrispondenza/manovra del treno in questo passaggio */
		if (idBinarioPiazzamentoDaOrario == null
				&& interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno, dpl.passaggio) != null) {
			// Falls back to the track of the connection record for this train and passage, which
			// may itself be null.
			final DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().getGiroTreni(dpl.idTreno,
					dpl.passaggio);
			idBinarioPiazzamentoDaOrario = dtc.getIDBinario();
		}
		/* binari di default per gli archi di ingresso e uscita e il tipo di passaggio */
		LinkedList<Integer> binariFermata = matriceStazione.leggiSceltaDefaultBinari(idArcoPrec, idArco, dpl.tipoPassaggio, false);
		/* alternative validi per trenissimo */
		List<Integer> binariAlternativi = getBinariAlternativi(matriceStazione, idArcoPrec, idArco, dpl, binariStazione, lunghezzaComposizione);
		/* Se l'idBinarioPiazzamento è null, ma la lista dei binari di fermata non è vuota, prendiamo il primo binario
		 * della lista. Se è vuota ritorniamo null. */
		if(idBinarioPiazzamentoDaOrario == null) {
			// With neither a timetable nor a connection track, the first matrix default becomes
			// the main track; no default means null.
			if(binariFermata == null || binariFermata.isEmpty()) {
				return null;
			}
			idBinarioPiazzamentoDaOrario = binariFermata.get(0);
		}
		
		// The Integer overload removes by value, so the alternates list only tracks other than the
		// main one.
		binariAlternativi.remove(idBinarioPiazzamentoDaOrario);

		// Platform filtering applies only to passenger stops: known category, neither freight nor
		// empty, and neither a transit nor a service stop.
		if (requirePlatforms) { // Logica di discriminazione tra le categorie
			IDatiCategoriaTreno categoriaTreno = interfacciaOrario.getDatiComuni().getCategorieTreni().
					getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(idTreno));

			// Se la categoria è nulla, se il treno è vuoto, se è merci, se transita o se è fermata di servizio non rimuovo nessun binario.
			if (categoriaTreno != null && !categoriaTreno.isMerci() && !categoriaTreno.isVuoto()
					&& !dpl.tipoPassaggio.isTransito() && !dpl.tipoPassaggio.isFermataServizio()) {

				// Only stations with at least one platform lose their platform-less tracks; a
				// station with none keeps all its alternates.
				boolean stazioneConMarciapiedi = !interfacciaOrario.getInfrastruttura().mapMarciapiedi(dpl.idLocalita).isEmpty();
                // La stazione ha almeno un marciapiede
				if (stazioneConMarciapiedi) {
					for (DatiBinario binario : interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).values())
						if (binario.idMarciapiede == null) {
							// Integer.valueOf forces removal by value; remove(int) would remove by
							// position.
							binariAlternativi.remove(Integer.valueOf(binario.idBinario));
						}
				}
			}
		}

		// The pass track is the matrix default for TRANSITO between the same edges, or the main
		// track when there is none.
		LinkedList<Integer> binariTransito = matriceStazione.leggiSceltaDefaultBinari(idArcoPrec, idArco, TipoPassaggio.TRANSITO, false);
		Integer binarioTransito = null;
		if (binariTransito != null && !binariTransito.isEmpty()) {
			binarioTransito = binariTransito.get(0);
		} else {
			binarioTransito = idBinarioPiazzamentoDaOrario;
		}

		// A virtual pass track makes the whole entry trackless, even when the main track is real.
		if(interfacciaOrario.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(binarioTransito).isVirtuale()) {
			/* Binario di transito virtuale: entry senza binario */
			return new StationPathEntryData();
		} else {
			return new StationPathEntryData(
					idBinarioPiazzamentoDaOrario,
					binarioTransito,
					binariAlternativi
			);
		}
	}

	/**
	 * Filters the matrix defaults by length. A single default is returned unchanged. Otherwise
	 * tracks shorter than the composition are dropped, a missing length on either side keeps the
	 * track, and if every track is dropped the first default is kept.
	 */
	private List<Integer> getBinariAlternativi(MatriciStazione matriceStazione, Integer idArcoPrec, Integer idArco,
			DatiPercorsoLocalita dpl, Map<Integer, DatiBinario> binariStazione, Double lunghezzaComposizione) {
		boolean erroreEsisteBinarioSostaTroppoCorto = false;
		List<Integer> binariAlternativi = matriceStazione.leggiSceltaDefaultBinari(idArcoPrec, idArco, dpl.tipoPassaggio, false);
		if(binariAlternativi != null && !binariAlternativi.isEmpty()) {
			// A lone default is returned without checking its length.
			if(binariAlternativi.size() == 1) {
				return new ArrayList<>(binariAlternativi);
			}
			List<Integer> binariAlternativiAmmessi = new ArrayList<>();
            for (Integer idBinario : binariAlternativi) {
                Integer lunghezzaBinario = binariStazione.get(idBinario).lunghezza;
                // Example: a 400-long composition with tracks of 350, 500 and unknown length keeps
                // the last two.
                if (lunghezzaBinario != null && lunghezzaComposizione != null && !(lunghezzaBinario >= lunghezzaComposizione)) {
                    // Short tracks are dropped for transits as well, but only stops raise a
                    // warning.
                    if (!dpl.tipoPassaggio.isTransito()) {
                        erroreEsisteBinarioSostaTroppoCorto = true;
                    }
                } else {
                    binariAlternativiAmmessi.add(idBinario);
                }
            }
			if(erroreEsisteBinarioSostaTroppoCorto) {
				String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(dpl.idTreno);
				final String localita = interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, tipoCodice.getID());
				int passaggio = dpl.passaggio;
				// The warning chosen is: all tracks too short; only the first default survives; or
				// some tracks were dropped.
				if(binariAlternativiAmmessi.isEmpty()) {
					logger.accept(TrenissimoExportMessage.warningAllStationTracksTooShort(dpl.idTreno, numeroTreno,
							localita, passaggio, lunghezzaComposizione));
				} else if((binariAlternativiAmmessi.size() == 1) && binariAlternativiAmmessi.get(0).equals(binariAlternativi.get(0))) {
					logger.accept(TrenissimoExportMessage.warningAlternativeStationTracksTooShort(dpl.idTreno, numeroTreno,
							localita, passaggio, lunghezzaComposizione));
				} else {
					logger.accept(TrenissimoExportMessage.warningSomeStationTracksTooShort(dpl.idTreno, numeroTreno,
							localita, passaggio, lunghezzaComposizione));
				}
			}
			// Keeps the first default so that the caller always has a candidate, even if it is too
			// short.
			if(binariAlternativiAmmessi.isEmpty()) {
				binariAlternativiAmmessi.add(binariAlternativi.get(0));
			}
			return binariAlternativiAmmessi;
		}
		return Collections.emptyList();
	}

}
