/*
 * Reads a fixed-width ViziRail timetable text file and turns each block of records from STRT to
 * END into a train in the timetable model reached through InterfacciaOrario. The constructor
 * resolves default category, trainset, operator and collection, and builds lookup maps of
 * collections and stations keyed by description. importData reads the file twice: once to count
 * rows for the progress bar, then to parse. It collects node records into a path until END,
 * expands that path over the network, creates the train, merges it into an identical same-named
 * train by OR-ing their weekdays where allowed, and assigns a weekly service periodicity. Service
 * periodicities created during the run are tracked so that any left without trains are deleted
 * before everything is saved.
 */
package com.cymelia.importazioni.queenslandrail.vizirail;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.periodicita.IDatiPeriodicitaCodice;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaCodice;
import com.cymelia.strutture.DatiPeriodicitaServizio;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import javax.swing.JOptionPane;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds per-run import state; a fresh instance is expected per file, since
 * createdServiceAssignments accumulates across importData.
 */
public class ViziRailImport {

    /**
     * Frame that receives log lines, progress updates and the final unlock call.
     */
    private ViziRailImportFrame parent;
    /**
     * Description type used to key stations, to match platform names and to name locations in log
     * messages.
     */
    private IDatiTipoCodice typeName;
    private InterfacciaOrario io;
    private TrenoBase tb;
    private File importFile;
    /**
     * When true, an unknown station code marks the whole current train to be skipped; when false,
     * only that node record is dropped.
     */
    private boolean skipTrainsWithMissingStation;

    /**
     * Collections keyed by description, looked up with the four characters at columns 18 to 21 of
     * a STRT record.
     */
    private Map<String, DatiCollezione> mapCollection;
    /**
     * Collection whose idCollezione is 1, used when a STRT record names an unknown collection;
     * stays null if no such collection exists.
     */
    private DatiCollezione defaultCollection;
    private IDatiCategoriaTreno defaultCategory;
    private IDatiComposizione defaultTrainset;
    private IDatiGestore defaultTOC;

    /**
     * When true, each train number gets a weekday suffix and trains are never merged across days.
     */
    private boolean importOnePerWeekday;

    /**
     * Locations keyed by their description under typeName; if two share a description, the one
     * iterated last wins.
     */
    private Map<String, DatiLocalita> mapStations;

    /**
     * Only service periodicities created by getIdServizioPeriodicitaTreno during this run are
     * keys, each mapped to the trains currently using it; services that already existed are never
     * keys, so updates for them are skipped and they are never deleted.
     */
    private Map<Integer, Set<IDTreno>> createdServiceAssignments;

    /**
     * Tolerance in seconds used by isSameTime; zero means times must match exactly.
     */
    private final int TOLLERANZA_VARIANTI = 0;
    /**
     * Limit handed to the path-extension helper when it is built.
     */
    private final int LIMITE_PROLUNGAMENTO = 50;

    /**
     * Helper that extends a train path from its current last location to the next station.
     */
    UtilitaModificaPercorsoTreno umpt;

    /**
     * Resolves defaults from the given IDs; where an ID matches nothing, it falls back to the
     * first entry of the sorted category and trainset lists, which therefore must not be empty.
     */
    ViziRailImport(ViziRailImportFrame parent, IDatiTipoCodice typeName,
                   InterfacciaOrario io,
                   TrenoBase tb,
                   File importFile,
                   boolean skipTrainsWithMissingStation,
                   int defaultCategoryId,
                   int defaultTrainsetId,
                   Integer defaultTOCId,
                   boolean importOnePerWeekday) {
        this.parent = parent;
        this.typeName = typeName;
        this.io = io;
        this.tb = tb;
        this.importFile = importFile;
        this.skipTrainsWithMissingStation = skipTrainsWithMissingStation;

        // set defaults
        defaultCategory = io.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(
                defaultCategoryId
        );
        // Scans every trainset because they are looked up by ID, not by position.
        for (IDatiComposizione dc : io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
            if (dc.getID() == defaultTrainsetId) {
                defaultTrainset = dc;
            }
        }
        // The operator ID is optional; a null ID leaves the operator to the fallback below.
        if (defaultTOCId != null) {
            defaultTOC = io.getDatiComuni().getGestori().getGestoreDaID(defaultTOCId);
        }

        if (defaultCategory == null) {
            defaultCategory = io.getDatiComuni().getCategorieTreni().getCategorieOrdinate().get(0);
        }
        if (defaultTrainset == null) {
            defaultTrainset = io.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale().get(0);
        }
        // The operator may stay null if no TOC operator exists, in which case imported trains get
        // no operator set.
        if (defaultTOC == null && !io.getDatiComuni().getGestori().elencaGestoriTOC().isEmpty()) {
            defaultTOC = io.getDatiComuni().getGestori().elencaGestoriTOC().get(0);
        }

        // create mapping for services
        createdServiceAssignments = new HashMap<>();

        // create map for collections
        mapCollection = new HashMap<>();
        // Every collection is indexed by description, and the one with ID 1 is kept as the
        // fallback.
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
            if (dc.idCollezione == 1) {
                defaultCollection = dc;
            }
            mapCollection.put(dc.descrizione, dc);
        }

        // create map for stations
        mapStations = new HashMap<>();
        for (DatiLocalita dl : io.getInfrastruttura().mapLocalita().values()) {
            mapStations.put(dl.getDescrizione(typeName), dl);
        }

        // Built last because it needs io and the extension limit.
        umpt = new UtilitaModificaPercorsoTreno(io, LIMITE_PROLUNGAMENTO);

        this.importOnePerWeekday = importOnePerWeekday;
    }

    /**
     * Parses the whole file and creates trains, returning false on a missing file or a read error,
     * in which case nothing is saved and the frame is not unlocked. Records are recognised by
     * prefix: TTBL header, STRT train start, END train end, and four spaces for a timing node. The
     * train-level variables below carry state from a STRT line through its node lines to its END
     * line.
     */
    boolean importData() {
        parent.inizializzaLog();
        parent.setProgressoMassimo(100);
        int nTrainsOk = 0;
        int nTrainsSkipped = 0;
        int rowsRead = 0;
        try {
            // First pass only counts lines so progress can be a percentage; with an empty file the
            // parsing loop never runs, so nRows of zero is never divided by.
            BufferedReader br = new BufferedReader(new FileReader(importFile));
            int nRows = 0;
            while (br.readLine() != null) {
                nRows++;
            }
            br.close();
            br = new BufferedReader(new FileReader(importFile));
            String line;

            // vars per train
            String trainNumber = null;
            // Seven flags, Monday first, matching the order used by getPeriodDescription.
            boolean[] period = new boolean[7];
            DatiCollezione collection = null;
            IDTreno previousConnectedTrain = null;
            List<ViziRailNodeRecord> path = new ArrayList<>();

            // boolean to tell if train should be skipped (might happen due to unable to parse everything)
            boolean isTrainToSkipImporting = false;

            while ((line = br.readLine()) != null) {
                ++rowsRead;
                // Percentage read so far, for example row 50 of 200 gives 25.
                parent.setProgresso( rowsRead * 100 / nRows );
                // Any line under four characters is logged and skipped before its record type is
                // examined.
                if (line.length() < 4) {
                    // skip!
                    parent.writeLog("Row " + rowsRead + " - Skipping row due to missing information");
                    continue;
                }
                // The TTBL header carries nothing the import uses.
                if (line.startsWith("TTBL")) {
                    // ignore header
                } else if (line.startsWith("STRT")) {
                    // new train
                    isTrainToSkipImporting = false; // reset flag
                    // gather useful information: code, name, which collection, previous trip
                    if (line.length() < 23) {
                        parent.writeLog("Row " + rowsRead + " - Start record is too short");
                        // A short start record is not read further; its nodes and END are ignored.
                        isTrainToSkipImporting = true;
                        continue;
                    }
                    // Train number in columns 8 to 13, trimmed of padding.
                    trainNumber = line.substring(8, 14).trim();
                    try {
                        // Three-digit weekday code in columns 15 to 17, converted by
                        // getPeriodFromCode.
                        period = getPeriodFromCode(
                                line.substring(15, 18)
                        );
                    } catch (NumberFormatException nfe) {
                        parent.writeLog("Row " + rowsRead + " - Unable to parse code number");
                        isTrainToSkipImporting = true;
                        // Skipping here leaves the previous train's path untouched, but the skip
                        // flag makes node records and END ignore it.
                        continue;
                    }
                    // Collection name in columns 18 to 21, matched exactly, untrimmed, against
                    // collection descriptions.
                    String collName = line.substring(18, 22);
                    collection = mapCollection.get(collName);
                    if (collection == null) {
                        // fall back to default
                        collection = defaultCollection;
                        parent.writeLog("Row " + rowsRead + " - Unable to find collection " + collName + ", using default");
                    }
                    previousConnectedTrain = null;
                    // The previous trip number sits in columns 27 to 32 and is read only when the
                    // record reaches at least 34 characters.
                    if (line.length() >= 34) {
                        String prevTripName = line.substring(27, 33).trim();
                        if (!prevTripName.isEmpty()) {
                            // Trains created earlier from this same file already exist in the
                            // model, so a previous trip listed earlier in the file can be found.
                            previousConnectedTrain = io.getTreni().getIDTrenoDaNumero( prevTripName );
                            if (previousConnectedTrain == null) {
                                parent.writeLog("Row " + rowsRead + " - Unable to find previous trip from its name " + prevTripName + ", not defining connection");
                            }
                        }
                    }
                    // A fresh list for each train, so nodes never leak from one train to the next.
                    path = new ArrayList<>();
                } else if (line.startsWith("END")) {
                    // end of trip: create train
                    // check if train should be skipped
                    if (isTrainToSkipImporting) {
                        parent.writeLog("Row " + rowsRead + " - Skipping train " + trainNumber + " due to previous error");
                        ++nTrainsSkipped;
                        continue;
                    }
                    // check if train exists
                    int n = 1;
                    String baseTrainNumber = trainNumber;
                    while (io.getTreni().getIDTrenoDaNumero(trainNumber) != null) {
                        trainNumber = baseTrainNumber + "#" + (++n);
                    }
                    // get path from vizirail path
                    LinkedList<DatiPercorsoLocalita> trenoPath = getTrenoPathFromViziRailPath(rowsRead, path);
                    // A path of zero or one location cannot form a train, so it is counted as
                    // skipped.
                    if (trenoPath.size() <= 1) {
                        parent.writeLog("Row " + rowsRead + " - Error defining path for train " + trainNumber + ", not enough stations: it will not be imported");
                        ++nTrainsSkipped;
                        continue;
                    }
                    IDTreno idt = null;
                    try {
                        // With importOnePerWeekday the number also gets a weekday suffix, for
                        // example 1A23_MoTuWeThFr.
                        idt = io.getTreni().creaNuovoTreno(trainNumber + (importOnePerWeekday ? "_" + getPeriodDescription(period) : ""), trenoPath);

                        // An empty set disables merging; otherwise every train already named with
                        // the base number is a merge candidate.
                        Set<IDTreno> trainsWithSameName = importOnePerWeekday ? new HashSet<>() : getTrainsWithName(baseTrainNumber);
                        boolean isSameFoundOnOtherDay = false;

                        for (IDTreno idtSameName : trainsWithSameName) {
                            // An identical path means the same run on another day, so the existing
                            // train takes this day's weekdays and the new train is dropped.
                            if (isTrainsWithSamePaths(idtSameName, idt)) {
                                // same found! we need to expand its periodicitaServizi now
                                boolean[] periodSame  = io.getPeriodicita().getPeriodicitaServizio(
                                        io.getTreni().getPeriodicitaTreno(idtSameName).getFirst().idServizio
                                ).getPeriodicitaCodici().get(0).getCodice();

                                int idOldServ = io.getTreni().getPeriodicitaTreno(idtSameName).getFirst().idServizio;

                                List<DatiPeriodicitaTreno> dptList = new ArrayList<>();
                                // ORs both weekday sets, for example Mo to Fr merged with Sa gives
                                // Mo to Sa, and finds or creates the matching service.
                                int idServ = getMergedServiceId(period, periodSame);
                                dptList.add(new DatiPeriodicitaTreno(idtSameName, 1, idServ));
                                // Replaces the existing train's periodicity list with one entry
                                // for the merged service.
                                io.getTreni().setPeriodicitaTreno( idtSameName, dptList );

                                // change mapping
                                if (createdServiceAssignments.containsKey( idOldServ )) {
                                    createdServiceAssignments.get( idOldServ ).remove( idtSameName );
                                }
                                if (createdServiceAssignments.containsKey( idServ )) {
                                    createdServiceAssignments.get( idServ ).add( idtSameName );
                                }

                                // The just-created duplicate is removed, yet the merge still
                                // counts as one imported train.
                                io.getTreni().eliminaTreno( idt );
                                isSameFoundOnOtherDay = true;
                                break;
                            }
                        }

                        if (isSameFoundOnOtherDay)  {
                            ++nTrainsOk;
                            continue;
                        }

                        // train properly created
                        if (trenoPath.size() <= 1) {
                            parent.writeLog("Row " + rowsRead + " - Error defining path for train " + trainNumber + ", not enough stations: it will not be imported");
                            ++nTrainsSkipped;
                            io.getTreni().eliminaTreno(idt);
                            continue;
                        }
                        // The name is the base number without the #n or weekday suffix, which is
                        // what getTrainsWithName groups on.
                        io.getTreni().setNomeTreno(idt, baseTrainNumber);
                        io.getTreni().setCollezioneTreno(idt, collection.idCollezione);
                        io.getTreni().setCategoriaTreno(idt, defaultCategory.getID());
                        if (defaultTOC != null) {
                            io.getTreni().setGestoreTreno(idt, defaultTOC.getID());
                        }
                        io.getTreni().setComposizioneTreno(idt, defaultTrainset);

                        // connect with previous
                        if (previousConnectedTrain != null) {
                            DatiTrenoCorrispondente dtc = io.getManovre().creaGiroTreni();
                            // already gathered at the beginning of STRT
                            dtc.idTreniInArrivo.add(new TrenoPassaggioCorrispondenza(previousConnectedTrain,
                                    io.getTreni().getPercorso(previousConnectedTrain).size(),
                                    TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO,
                                    true));
                            dtc.idTreniInPartenza.add(new TrenoPassaggioCorrispondenza(idt, 1, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true));
                        }

                        // define periodicitaServizi
                        List<DatiPeriodicitaTreno> dptList = new ArrayList<>();
                        // Reuses a service whose single code equals this weekday set, or creates
                        // one that is tracked in the map.
                        int idServ = getIdServizioPeriodicitaTreno(period);
                        dptList.add(new DatiPeriodicitaTreno(idt, 1, idServ));

                        // add to mapping
                        if (createdServiceAssignments.containsKey( idServ )) {
                            createdServiceAssignments.get( idServ ).add( idt );
                        }

                        io.getTreni().setPeriodicitaTreno(idt, dptList);

                        ++nTrainsOk;

                    } catch (NoTrainSetDefinedException ex) {
                        TrenoOptionPane.showMessageDialog( null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE );
                    } catch (PermessiException pe) {
                        // we just "undo"
                        if (idt != null) {
                            try {
                                io.getTreni().eliminaTreno(idt);
                            } catch (PermessiException e) {
                                // ignore
                            }
                        }
                    }
                } else if (line.startsWith("    ")) {
                    // new timing line
                    if (isTrainToSkipImporting) {
                        // do nothing
                        continue;
                    }
                    // gather useful information: platform, code, arrival time, departure time, station, platform
                    // min size first
                    if (line.length() < 48) {
                        // A short node record is logged and skipped.
                        parent.writeLog("Row " + rowsRead + " - Node record too short");
                        continue;
                    }
                    int arrivalTime;
                    String platformName = null;
                    DatiBinario platform = null;

                    try {
                        // Arrival in columns 4 to 8 and departure in columns 9 to 13, each five
                        // characters decoded by getTime.
                        arrivalTime = getTime( line.substring(4,9) );
                    } catch (ParseException pe) {
                        parent.writeLog("Row " + rowsRead + " - Skipping node record: unable to parse arrival time");
                        continue;
                    }

                    int departureTime;

                    try {
                        departureTime = getTime( line.substring(9,14) );
                    } catch (ParseException pe) {
                        parent.writeLog("Row " + rowsRead + " - Skipping node record: unable to parse departure time");
                        continue;
                    }

                    // determine passage type (stop or pass)
                    TipoPassaggio passType;
                    // The activity code in column 14 selects stop, service stop or pass; P and #
                    // are both treated as passes.
                    switch (line.substring(14, 15).toUpperCase()) {
                        case "D":
                            passType = TipoPassaggio.FERMATA;
                            break;
                        case "E":
                            passType = TipoPassaggio.FERMATA_SERVIZIO;
                            break;
                        case "P": // we do not know if it is passage or service stop!
                        case "#": // assume transit
                            passType = TipoPassaggio.TRANSITO;
                            break;
                        default:
                            parent.writeLog("Row " + rowsRead + " - Skipping node record: unable to determine timing points node code (stop or pass)");
                            continue;
                    }

                    // A # in column 27 means a platform name follows in columns 28 to 30.
                    if (line.substring(27, 28).equals("#")) {
                        // platform exists! retrieve it
                        platformName = line.substring( 28, 31).trim();
                        if (platformName.isEmpty()) {
                            platformName = null;
                            parent.writeLog("Row " + rowsRead + " - Unable to determine platform");
                        }
                    }

                    // The location code ends earlier when a platform was read: with platform 12 it
                    // is columns 44 and 45, without a platform columns 44 to 47.
                    String locationCode = line.substring(44, 48 - (platformName != null ? platformName.length() : 0) );
                    DatiLocalita station = mapStations.get( locationCode );
                    if (station == null) {
                        // Assigning the option value makes the whole train skipped when it is
                        // true, or just this node dropped when it is false.
                        isTrainToSkipImporting = skipTrainsWithMissingStation;
                        parent.writeLog("Row " + rowsRead + " - Skipping node record: unknown station name " + locationCode );
                        continue;
                    }
                    // check platform if it is a stazione
                    if (platformName != null && io.getInfrastruttura().mapLocalita().get( station.getID() ).getTipo().isStazione()) {
                        // find platform by name
                        Map<Integer, DatiBinario> mapBinariStazione = io.getInfrastruttura().getBinariStazione(station.getID());
                        if (mapBinariStazione != null) {
                            for (DatiBinario db : mapBinariStazione.values()) {
                                String candidateName = db.getDescrizione(typeName);
                                try {
                                    // Numeric descriptions are normalised, so a platform described
                                    // as 02 compares as 2 against the name read from the file.
                                    int platformParse = Integer.parseInt(candidateName);
                                    candidateName = "" + platformParse;
                                } catch (NumberFormatException nfe) {
                                    // do nothing
                                }
                                if (platformName.equals(candidateName)) {
                                    // found!
                                    platform = db;
                                    break;
                                }
                            }
                        }
                        // An unmatched platform is logged, and the node is still added without
                        // one.
                        if (platform == null) {
                            parent.writeLog("Row " + rowsRead + " - Unable to find platform " + platformName + " at station " + station.getDescrizione(typeName));
                        }
                    }
                    // create a new node
                    path.add(
                            new ViziRailNodeRecord(
                                    arrivalTime,
                                    departureTime,
                                    passType,
                                    station,
                                    platform
                            )
                    );
                } else {
                    // Any line with another prefix is logged and ignored.
                    parent.writeLog("Row " + rowsRead + " - Skipping record: invalid format, please check!");
                }
            }
            br.close();
        } catch (FileNotFoundException fnfe) {
            parent.writeLog("File " + importFile.getAbsolutePath() + " not found");
            return false;
        } catch (IOException ioe) {
            // rowsRead counts lines already read, so the failing row is the next one.
            parent.writeLog("Row " + (rowsRead + 1) + " - Unable to read row");
            return false;
        }

        // clean up periodicitaServizi that has not been assigned
        for (Map.Entry<Integer, Set<IDTreno>> entry : createdServiceAssignments.entrySet()) {
            if (entry.getValue().isEmpty()) {
                // not assigned! delete
                io.getPeriodicita().eliminaPeriodicitaServizio(entry.getKey());
            }
        }

        parent.setProgresso( 100 );
        parent.writeLog("" + nTrainsSkipped + " trains were skipped in total");

        // save everything
        parent.writeLog("Saving " + nTrainsOk + " trains...");
        // Trains, services and connections are persisted only here, after the whole file is
        // processed.
        io.salvaDatiComuniEOrario();

        // Unlocking happens only on the success path.
        parent.sblocca();
        return true;
    }

    /**
     * Two trains match only if their paths have equal length and, position by position, the same
     * location, arrival and departure within tolerance, the same platform and the same pass type.
     */
    private boolean isTrainsWithSamePaths(IDTreno idt1, IDTreno idt2) {
        LinkedList<DatiPercorsoLocalita> path1 = io.getTreni().getPercorso(idt1);
        LinkedList<DatiPercorsoLocalita> path2 = io.getTreni().getPercorso(idt2);

        if (path1.size() != path2.size()) {
            return false;
        }

        for (int i = 0; i < path1.size(); ++i) {
            DatiPercorsoLocalita dpl1 = path1.get(i);
            DatiPercorsoLocalita dpl2 = path2.get(i);

            if (
                    dpl1.idLocalita != dpl2.idLocalita
                    || !isSameTime(dpl1.oraArrivo, dpl2.oraArrivo)
                    || !isSameTime(dpl1.oraPartenza, dpl2.oraPartenza)
                    || !Objects.equals( dpl1.idBinarioPiazzamento, dpl2.idBinarioPiazzamento )
                    || (!Objects.equals(dpl1.tipoPassaggio, dpl2.tipoPassaggio))
            ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Two null times match; exactly one null never matches; otherwise the difference must be
     * within TOLLERANZA_VARIANTI, so with zero tolerance 100 and 101 differ.
     */
    private boolean isSameTime(Integer t1, Integer t2) {
        if (t1 == null && t2 == null) {
            return true;
        }
        if (t1 == null ^ t2 == null) {
            return false;
        }
        return Math.abs(t1 - t2) <= TOLLERANZA_VARIANTI;
    }

    /**
     * Linear scan over every train in the timetable, comparing stored names exactly.
     */
    private Set<IDTreno> getTrainsWithName(String name) {
        Set<IDTreno> idtSet = new HashSet<>();

        for (IDTreno idt : io.getTreni().getListaIDTreni()) {
            if (name.equals(io.getTreni().getNomeTreno(idt))) {
                idtSet.add(idt);
            }
        }

        return idtSet;
    }

    /**
     * Returns the first service, in iteration order, that has exactly one weekday code equal to
     * period; only if none matches is a new service created and tracked.
     */
    private Integer getIdServizioPeriodicitaTreno(boolean[] period) {
        for (Integer idPer : io.getPeriodicita().getNomiBreviServizi().values()) {
            List<IDatiPeriodicitaCodice> codici = io.getPeriodicita().getPeriodicitaServizio(idPer).getPeriodicitaCodici();
            if (codici != null && codici.size() == 1) {
                boolean areSamePeriod = true;
                for (int i = 0; i < 7; ++i) {
                    if (period[i] != codici.get(0).getCodice()[i]) {
                        areSamePeriod = false;
                        break;
                    }
                }
                if (areSamePeriod) {
                    return idPer;
                }
            }
        }

        // add new with description and short name based on period
        String periodDesc = getPeriodDescription( period );
        String baseDesc = periodDesc;
        int n = 1;

        // Picks a name unused as both description and short name: if MoTu is taken it tries MoTu2,
        // then MoTu3.
        while (io.getPeriodicita().getDescrizioniServizi().keySet().contains( periodDesc ) || io.getPeriodicita().getNomiBreviServizi().keySet().contains( periodDesc )) {
            periodDesc = ( baseDesc + ( ++n ) );
        }

        DatiPeriodicitaServizio dps = (DatiPeriodicitaServizio) io.getPeriodicita().creaPeriodicitaServizio(
                periodDesc,
                periodDesc
        );

        // The new service gets a single code holding this weekday set, which is what the lookup
        // loop above matches on later.
        DatiPeriodicitaCodice periodicitaCodice = new DatiPeriodicitaCodice( dps );
        periodicitaCodice.codice = period;

        dps.addPeriodicitaCodici(
                periodicitaCodice
        );
        dps.descrizione = periodDesc;
        dps.nomeBreve = periodDesc;

        // add empty entry
        createdServiceAssignments.put( dps.getId(), new HashSet<>() );

        return dps.getId();
    }

    /**
     * Day-wise OR of two weekday sets, for example Mo and We with We and Fr gives Mo, We and Fr.
     */
    private Integer getMergedServiceId(boolean[] period1, boolean[] period2) {
        boolean[] mergedPeriod = new boolean[7];
        for (int i = 0; i < 7; ++i) {
            mergedPeriod[i] = period1[i] || period2[i];
        }
        return getIdServizioPeriodicitaTreno(mergedPeriod);
    }

    /**
     * The first node becomes a departure at its station; each later node extends the path through
     * the network along the fewest arcs and overwrites the new last entry with the node's data.
     * Intermediate locations added by an extension get times interpolated by arc length, and the
     * final entry is turned into an arrival.
     */
    private LinkedList<DatiPercorsoLocalita> getTrenoPathFromViziRailPath(int rowNumber, List<ViziRailNodeRecord> path) {
        LinkedList<DatiPercorsoLocalita> trenoPath = new LinkedList<>();

        for (ViziRailNodeRecord node : path) {
            // Path length before extending, used to locate the previous timed entry and the
            // inserted ones.
            int lengthBefore = trenoPath.size();
            // The first node has no arrival; only its departure, platform and a PARTENZA pass type
            // are kept.
            if (lengthBefore == 0) {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = node.getStation().getID();
                dpl.oraPartenza = node.getDepartureTime();
                dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                dpl.passaggio = 1;
                if (node.getPlatform() != null) {
                    dpl.idBinarioPiazzamento = node.getPlatform().idBinario;
                }
                trenoPath.add(
                        dpl
                );
            } else {
                // prolunga percorso!
                if (umpt.prolungaPercorsoFinoALocalita(
                        trenoPath, node.getStation().getID(),
                        UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI,
                        null
                ) != UtilitaModificaPercorsoTreno.Risultato.OK) {
                    parent.writeLog("Row " + rowNumber + " - Infeasible path from " + io.getInfrastruttura().getNomeLocalita( trenoPath.getLast().idLocalita, typeName.getID() ) + " to " + io.getInfrastruttura().getNomeLocalita( node.getStation().getID(), typeName.getID() ) );
                } else {
                    // ok!
                    trenoPath.getLast().tipoPassaggio = node.getPassType();
                    trenoPath.getLast().oraArrivo = node.getArrivalTime();
                    trenoPath.getLast().oraPartenza = node.getDepartureTime();
                    trenoPath.getLast().orarioInterpolato = false;
                    if (node.getPlatform() != null) {
                        trenoPath.getLast().idBinarioPiazzamento = node.getPlatform().idBinario;
                    }

                    // also if new distances have been created: interpolate
                    if (lengthBefore < trenoPath.size() - 1) {
                        // Interpolation runs from the previous timed entry's departure to this
                        // node's arrival.
                        int lastDepTime = trenoPath.get(lengthBefore - 1).oraPartenza;
                        int currArrTime = trenoPath.getLast().oraArrivo;
                        // get total distance
                        int totDistance = 0;
                        // Sums the lengths of the arcs recorded on each entry from the previous
                        // timed entry up to the one before the last.
                        for (int p = lengthBefore; p < trenoPath.size(); ++p) {
                            totDistance += io.getInfrastruttura().mapArchi().get(trenoPath.get(p - 1).datiPercorsoArco.idArco).lunghezza;
                        }
                        int partialDist = 0;
                        for (int p = lengthBefore; p < trenoPath.size() - 1; ++p) {
                            partialDist += io.getInfrastruttura().mapArchi().get(trenoPath.get(p - 1).datiPercorsoArco.idArco).lunghezza;
                            // Time is proportional to distance covered, for example departure
                            // 36000, arrival 36600 and arcs of 200 and 300 give 36000 + 600 × 0.4
                            // = 36240 at the inserted location.
                            int correctTime = (int) (lastDepTime + (currArrTime - lastDepTime) * ((float) partialDist / totDistance));
                            // Inserted locations get equal arrival and departure, a pass with no
                            // dwell.
                            trenoPath.get(p).oraArrivo = trenoPath.get(p).oraPartenza = correctTime;
                        }
                    }
                }
            }
        }

        // Whatever the last node said, the final entry becomes an arrival with no departure time.
        if (!trenoPath.isEmpty()) {
            trenoPath.getLast().oraPartenza = null;
            trenoPath.getLast().orarioInterpolato = false;
            trenoPath.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
        }

        return trenoPath;
    }

    /**
     * Converts HHMM plus one digit counting six-second steps into seconds, for example 08155 gives
     * 8 × 3600 + 15 × 60 + 5 × 6 = 29730; any non-numeric part raises ParseException carrying the
     * raw value.
     */
    private int getTime(String value) throws ParseException {
        try {
            int hh = Integer.parseInt( value.substring(0, 2) );
            int mm = Integer.parseInt( value.substring(2, 4) );
            int sHalfDoz = Integer.parseInt( value.substring(4, 5) );

            return hh * 3600 + mm * 60 + sHalfDoz * 6;
        } catch (NumberFormatException nfe) {
            throw new ParseException(value, 0);
        }
    }

    /**
     * Parses the code as a decimal number and halves it, dropping its lowest bit; after halving,
     * bit 0 is Sunday and bits 1 to 6 are Monday to Saturday, and higher bits are ignored. For
     * example 124 halves to 62, binary 111110, which gives Monday to Friday.
     */
    private boolean[] getPeriodFromCode(String code) throws NumberFormatException {
        Integer val = Integer.parseInt(code);
        val /= 2;
        boolean[] period = new boolean[7];
        // convert back
        String binary = Integer.toBinaryString( val );
        for (int i = 0; i < 7; ++i) {
            if (binary.length() >= i + 1) {
                // read binary starting from the rightmost digit
                period[((i+6)%7)] = binary.substring(binary.length() - i - 1, binary.length() - i).equals("1");
            } else {
                // Bits missing because the binary string is short stay false.
                period[((i+6)%7)] = false;
            }
        }
        return period;
    }

    /**
     * Joins two-letter day names in Monday-first order, for example Monday to Friday gives
     * MoTuWeThFr; used for service names and weekday suffixes.
     */
    private String getPeriodDescription(boolean[] period) {
        String description = "";
        for (int i = 0; i < 7; ++i) {
            if (period[i]) {
                switch (i) {
                    case 0: {
                        description += "Mo";
                        break;
                    }
                    case 1: {
                        description += "Tu";
                        break;
                    }
                    case 2: {
                        description += "We";
                        break;
                    }
                    case 3: {
                        description += "Th";
                        break;
                    }
                    case 4: {
                        description += "Fr";
                        break;
                    }
                    case 5: {
                        description += "Sa";
                        break;
                    }
                    case 6: {
                        description += "Su";
                        break;
                    }
                }
            }
        }
        return description;
    }


}
