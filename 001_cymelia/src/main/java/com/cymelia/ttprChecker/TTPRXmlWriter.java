/*
 * Turns the timetable model behind the InterfacciaOrario into one XML scenario file. The file
 * holds the infrastructure (locations with their platforms, then lines with their direct and
 * inverse edges) and then the schedule of trains that run on the chosen day and belong to the
 * chosen collections. Every element gets a numeric id from one shared counter. The conversion maps
 * translate internal ids of locations, platforms, edges, lines and connections into those ids, so
 * later elements can point back through "reference" attributes. Locations are written before lines
 * and infrastructure before schedule, so each lookup finds an id already stored. Stations lacking
 * edge-position data are collected as warnings that outlive each serialize call until
 * clearWarnings.
 */
package com.cymelia.ttprChecker;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.XMLBuilder;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiArcoLocalita;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiItinerarioDrittaBivio;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiArco;
import com.cymelia.strutture.IDatiCambioComposizioneTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

class TTPRXmlWriter {
    /**
     * Chooses which description is read, both from the mappaDescrizioni maps (keyed by its
     * getID()) and from the getDescrizione calls on categories and compositions.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * Ids of the train collections to export; a train whose collection is not in this set is
     * skipped even if it runs that day.
     */
    private Set<Integer> collections;
    /**
     * Day index passed to circolaNellaGiornata to decide which trains run.
     */
    private int giornata;
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase tb;
    private ResourceBundle testi;
    /**
     * Line data keyed by internal line id, used only to look up line names; serialize reloads it
     * on each call.
     */
    private Map<Integer, DatiLinea> mapLinee;
    /**
     * Internal location id to the XML id given in writeLocation; edges and connections read it to
     * build their references.
     */
    private Map<Integer, Integer> conversioneIDLocalita;
    /**
     * Internal platform id to its XML id, filled while writing locations and read by the timing
     * points' platform references.
     */
    private Map<Integer, Integer> conversioneIDBinario;
    /**
     * Internal edge id to its XML id, filled in writeEdge and read for the arrivalEdge and
     * departureEdge references of timing points.
     */
    private Map<Integer, Integer> conversioneIDArco;
    private Map<Integer, Integer> conversioneIDLinea;
    /**
     * Correspondence id to the XML id of the first connection element written for it; later
     * sightings write only a reference to that id.
     */
    private Map<Integer, Integer> conversioneIDConnection;
    /**
     * Edge on which the previous timing point of the current path departed; it becomes the
     * arrivalEdge of the next timing point.
     */
    private Integer idArcoPrecedente;
    /**
     * Next XML id to hand out; it starts at 1 and only grows within one serialize call.
     */
    private int contatoreID;
    /**
     * Stations at which an edge starts without edge-position data. A station appears once per such
     * edge, and serialize never empties the list.
     */
    private List<Integer> idLocalitaLayoutStazioneMancante;

    /**
     * Only sets up state; nothing is read from the model here except the line map, and the counter
     * starts at 1 so ids begin at 1.
     */
    TTPRXmlWriter(InterfacciaOrario io, TrenoBase tb, ResourceBundle bundle, IDatiTipoCodice tipoCodice,
                  Set<Integer> collections, int giornata) {
        this.tipoCodice = tipoCodice;
        interfacciaOrario = io;
        this.tb = tb;
        testi = bundle;
        this.collections = collections;
        this.giornata = giornata;
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        conversioneIDLocalita = new HashMap<>();
        conversioneIDBinario = new HashMap<>();
        conversioneIDArco = new HashMap<>();
        conversioneIDLinea = new HashMap<>();
        conversioneIDConnection = new HashMap<>();
        idArcoPrecedente = null;
        contatoreID = 1;
        idLocalitaLayoutStazioneMancante = new ArrayList<>();
    }

    /**
     * Writes the whole scenario to outFile. Counter and conversion maps are reset first, so two
     * calls on the same writer number their elements the same way, but the warning list keeps
     * growing. An IOException becomes a TTPRException with the localized read-error text. Any
     * RuntimeException, including the missing-name errors raised while writing lines and trains,
     * becomes a TTPRException carrying its message, so one missing name aborts the whole file.
     */
    void serialize(File outFile) throws TTPRException {
        FileOutputStream out = null;
        XMLBuilder xml = null;
        try {
            //reset stati variabili
            contatoreID = 1;
            // Reloading the line map picks up any change to the infrastructure made since the
            // writer was built.
            mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
            conversioneIDLocalita.clear();
            conversioneIDBinario.clear();
            conversioneIDArco.clear();
            conversioneIDLinea.clear();
            conversioneIDConnection.clear();
            out = new FileOutputStream(outFile);
            xml = new XMLBuilder(out);
            xml.comment(TrenoMain.trenoNaming.getExtendedXMLCopyrights());
            // Because the counter was just reset, the scenario element always gets id 1,
            // infrastructure id 2 and the locations list id 3.
            xml.element("scenario", scenarioXML -> {
                scenarioXML.attribute("id", getContatore());
                // LocalDate.toString gives the ISO form year-month-day of the current system date,
                // so the file content depends on the day it is produced.
                scenarioXML.element("firstDay", firstDayXML -> firstDayXML.text(LocalDate.now().toString()));
                scenarioXML.element("timeOffset", timeOffsetXML -> timeOffsetXML.text("0"));
                // 86400 is the number of seconds in one day, 24 times 3600.
                scenarioXML.element("totalSeconds", totalSecondsXML -> totalSecondsXML.text("86400"));
                scenarioXML.element("infrastructure", infrastructureXML -> writeInfrastructure(infrastructureXML));
                scenarioXML.element("schedule", scheduleXML -> writeSchedule(scheduleXML));
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new TTPRException(testi.getString("ErrorReadingFile"));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            throw new TTPRException(ex.getMessage());
        } finally {
            // Close errors are swallowed, including the case where the builder or the stream was
            // never created because opening the file failed.
            try {
                xml.close();
            } catch (Exception ex) {
            }
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Post-increment hands out the current value and then advances, so after a reset the first
     * call returns 1 and the second returns 2.
     */
    private int getContatore() {
        return contatoreID++;
    }

    private void writeInfrastructure(XMLBuilder infrastructureXML) {
        infrastructureXML.attribute("id", getContatore());
        infrastructureXML.element("locations", locationsXML -> writeLocations(locationsXML));
        infrastructureXML.element("lines", linesXML -> writeLines(linesXML));
    }

    /**
     * Edges are copied into a TreeMap, so they are visited in ascending edge id. Each one goes
     * into the direct map when its usage is DN and into the inverse map for any other usage. Both
     * maps are keyed by line and then by progressivo, so edges come out in progressive order
     * within a line. A second edge with the same line and progressive replaces the first. Only
     * lines having at least one direct edge produce a line element.
     */
    private void writeLines(XMLBuilder linesXML) {
        //memorizzazione archi linea
        TreeMap<Integer, TreeMap<Integer, DatiArco>> mapArchiLineeDiretti = new TreeMap<>();
        TreeMap<Integer, TreeMap<Integer, DatiArco>> mapArchiLineeInversi = new TreeMap<>();
        TreeMap<Integer, DatiArco> mapArchi = new TreeMap(interfacciaOrario.getInfrastruttura().mapArchi());
        linesXML.attribute("id", getContatore());
        for (int idArco : mapArchi.keySet()) {
            DatiArco da = mapArchi.get(idArco);
            int idLinea = da.idLinea;
            int prog = da.progressivo;
            if (da.usoArco == IDatiArco.UsoArco.DN) {
                if (!mapArchiLineeDiretti.containsKey(idLinea)) {
                    mapArchiLineeDiretti.put(idLinea, new TreeMap<>());
                }
                mapArchiLineeDiretti.get(idLinea).put(prog, da);
            } else {
                if (!mapArchiLineeInversi.containsKey(idLinea)) {
                    mapArchiLineeInversi.put(idLinea, new TreeMap<>());
                }
                mapArchiLineeInversi.get(idLinea).put(prog, da);
            }
        }
        for (int idLinea : mapArchiLineeDiretti.keySet()) {
            // The id stored here is replaced in writeLine by the id it actually writes, so each
            // line uses two counter values; with the counter at 10, this stores 10 and writeLine
            // stores and writes 11.
            conversioneIDLinea.put(idLinea, getContatore());
            // A line with no inverse edges gets an empty map and so an inverseEdges element with
            // no edge children.
            linesXML.element("line", lineXML -> writeLine(idLinea, mapArchiLineeDiretti.get(idLinea),
                    mapArchiLineeInversi.getOrDefault(idLinea, new TreeMap<>()), lineXML));
        }
    }

    /**
     * Writes one line with its internal id and its name in the chosen description type. The line
     * must exist in mapLinee. A null name throws, and serialize turns that into a TTPRException.
     */
    private void writeLine(int idLinea, TreeMap<Integer, DatiArco> mapArchiLineaDiretti, TreeMap<Integer, DatiArco> mapArchiLineaInversi, XMLBuilder lineXML) {
        int cont = getContatore();
        conversioneIDLinea.put(idLinea, cont);
        lineXML.attribute("id", cont);
        lineXML.element("id", idLinea);
        String nomeLinea = mapLinee.get(idLinea).mappaDescrizioni.get(tipoCodice.getID());
        if (nomeLinea == null) {
            throw new RuntimeException(
                    MessageFormat.format(testi.getString("LineWithoutName"), idLinea));
        }
        lineXML.element("name", nomeLinea);
        // Direct edges are written before inverse ones, so direct edges of a line receive the
        // smaller XML ids.
        lineXML.element("directEdges", edgesXML -> writeLineEdges(mapArchiLineaDiretti, edgesXML));
        lineXML.element("inverseEdges", edgesXML -> writeLineEdges(mapArchiLineaInversi, edgesXML));
    }

    /**
     * Values of the TreeMap come in ascending progressive order, which fixes the order of edge
     * elements along the line.
     */
    private void writeLineEdges(TreeMap<Integer, DatiArco> mapArchiLinea, XMLBuilder edgesXML) {
        edgesXML.attribute("id", getContatore());
        for (DatiArco da : mapArchiLinea.values()) {
            edgesXML.element("edge", edgeXML -> writeEdge(da, edgeXML));
        }
    }

    /**
     * Every location in the infrastructure map is written, whatever its type, and each one fills
     * conversioneIDLocalita before any edge needs it.
     */
    private void writeLocations(XMLBuilder locationsXML) {
        Map<Integer, DatiLocalita> mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
        locationsXML.attribute("id", getContatore());
        for (DatiLocalita dl : mapLocalita.values()) {
            locationsXML.element("location", locationXML -> writeLocation(dl, locationXML));
        }
    }

    /**
     * The location takes its XML id before its platforms, so each platform's id is larger than its
     * location's and each platform's location child points back to that id. A missing description
     * becomes an empty name rather than an error.
     */
    private void writeLocation(DatiLocalita dl, XMLBuilder locationXML) {
        int idL = getContatore();
        conversioneIDLocalita.put(dl.idLocalita, idL);
        locationXML.attribute("id", idL);
        locationXML.element("id", idXML -> idXML.text(Integer.toString(dl.idLocalita)));
        String nomeLoc = dl.mappaDescrizioni.get(tipoCodice.getID()) != null ?
                dl.mappaDescrizioni.get(tipoCodice.getID()) : "";
        locationXML.element("name", idXML -> idXML.text(nomeLoc));
        locationXML.element("type", idXML -> idXML.text(getTypeLoc(dl.idLocalita)));
        locationXML.element("platforms", platformsXML -> {
            // A location with no platform map, as getBinariStazione returns null, gets an empty
            // platforms element.
            Map<Integer, DatiBinario> mapDB = interfacciaOrario.getInfrastruttura().getBinariStazione(dl.idLocalita);
            if (mapDB != null) {
                for (DatiBinario db : mapDB.values()) {
                    platformsXML.element("platform", platformXML -> {
                        int idBin = getContatore();
                        conversioneIDBinario.put(db.idBinario, idBin);
                        // Missing platform descriptions become empty names, as with location
                        // names.
                        String descBin = db.mappaDescrizioniBinario.get(tipoCodice.getID()) != null ?
                                db.mappaDescrizioniBinario.get(tipoCodice.getID()) : "";
                        platformXML.attribute("id", idBin);
                        platformXML.element("id", idXML -> idXML.text(Integer.toString(db.idBinario)));
                        platformXML.element("position", idXML -> idXML.text(Integer.toString(db.posizione)));
                        platformXML.element("name", idXML -> idXML.text(descBin));
                        platformXML.element("location", idXML -> idXML.attribute("reference", idL));
                    });
                }
            }
        });
    }

    /**
     * Tests run in a fixed order and the first match wins, so a location that is both a station
     * and a junction is reported as STATION; one matching none is OTHER.
     */
    private String getTypeLoc(int idLocalita) {
        if (interfacciaOrario.getInfrastruttura().isStazione(idLocalita)) {
            return "STATION";
        }
        if (interfacciaOrario.getInfrastruttura().isBivio(idLocalita)) {
            return "JUNCTION";
        }
        if (interfacciaOrario.getInfrastruttura().isFermata(idLocalita)) {
            return "HALT";
        }
        return "OTHER";
    }

    /**
     * Writes one edge with a start side and an end side. The edge id is allocated and stored
     * before either side, so both sides can refer back to it. Each side's location reference
     * relies on conversioneIDLocalita having been filled by writeLocations.
     */
    private void writeEdge(DatiArco da, XMLBuilder edgeXML) {
        int idA = getContatore();
        conversioneIDArco.put(da.idArco, idA);
        edgeXML.attribute("id", idA);
        edgeXML.element("id", idXML -> idXML.text(Integer.toString(da.idArco)));
        edgeXML.element("startLocationEdge", startLocationEdgeXML -> {
            int startLocationEdge = getContatore();
            startLocationEdgeXML.attribute("id", startLocationEdge);
            startLocationEdgeXML.element("location", idXML -> idXML.attribute("reference",
                    conversioneIDLocalita.get(da.idLocalitaProvenienza)));
            startLocationEdgeXML.element("edge", idXML -> idXML.attribute("reference", idA));
            // Position data for this edge is searched in the start location's table keyed by edge
            // id. When it is absent the side gets no locationEdgePosition, and a station is also
            // recorded for the warning list; other location types are not recorded.
            DatiArcoLocalita datiArcoLocalitaTrovato = null;
            Map<Integer, DatiArcoLocalita> mappaDatiArcoLocalita = interfacciaOrario.getInfrastruttura()
                    .getDatiArcoLocalitaNoIndet(da.idLocalitaProvenienza);
            if (mappaDatiArcoLocalita != null && mappaDatiArcoLocalita.get(da.idArco) != null) {
                datiArcoLocalitaTrovato = mappaDatiArcoLocalita.get(da.idArco);
            } else {
                if (interfacciaOrario.getInfrastruttura().isStazione(da.idLocalitaProvenienza)) {
                    idLocalitaLayoutStazioneMancante.add(da.idLocalitaProvenienza);
                }
            }
            DatiArcoLocalita dal = datiArcoLocalitaTrovato;
            if (dal != null) {
                // The nested position element takes its id after startLocationEdge, so it gets the
                // next counter value.
                startLocationEdgeXML.element("locationEdgePosition", locationEdgePositionXML -> {
                    locationEdgePositionXML.attribute("id", getContatore());
                    locationEdgePositionXML.element("leftSide", idXML ->
                            idXML.text(Boolean.toString(dal.lato == DatiArcoLocalita.LatoStazione.S)));
                    locationEdgePositionXML.element("position", idXML -> idXML.text(Integer.toString(dal.posizione)));
                    //cerco itinerario
                    Set<DatiItinerarioDrittaBivio> didbList =
                            interfacciaOrario.getInfrastruttura().getItinerariDrittaBivio(da.idLocalitaProvenienza);
                    DatiItinerarioDrittaBivio didb = null;
                    if (didbList != null) {
                        for (DatiItinerarioDrittaBivio didbCorrente : didbList) {
                            if (da.idArco == didbCorrente.idArcoIngresso || da.idArco == didbCorrente.idArcoUscita) {
                                didb = didbCorrente;
                                break;
                            }
                        }
                    }
                    if (didb != null) {
                        // The itinerary id joins entry and exit edge ids with an underscore, for
                        // example "12_34" for entry edge 12 and exit edge 34.
                        String didbStr = didb.idArcoIngresso + "_" + didb.idArcoUscita;
                        locationEdgePositionXML.element("itineraryId", idXML -> idXML.text(didbStr));
                    }
                    // Points back to the enclosing startLocationEdge, whose id was captured before
                    // this nested element took its own.
                    locationEdgePositionXML.element("locationEdge", idXML ->
                            idXML.attribute("reference", startLocationEdge));
                });
            }
        });
        // Mirrors the start side for the destination location, except that a missing position here
        // adds nothing to the warning list.
        edgeXML.element("endLocationEdge", endLocationEdgeXML -> {
            int endLocationEdge = getContatore();
            endLocationEdgeXML.attribute("id", endLocationEdge);
            endLocationEdgeXML.element("location", idXML -> idXML.attribute("reference",
                    conversioneIDLocalita.get(da.idLocalitaDestinazione)));
            endLocationEdgeXML.element("edge", idXML -> idXML.attribute("reference", idA));
            DatiArcoLocalita datiArcoLocalitaTrovato = null;
            Map<Integer, DatiArcoLocalita> mappaDatiArcoLocalita = interfacciaOrario.getInfrastruttura()
                    .getDatiArcoLocalitaNoIndet(da.idLocalitaDestinazione);
            if (mappaDatiArcoLocalita != null && mappaDatiArcoLocalita.get(da.idArco) != null) {
                datiArcoLocalitaTrovato = mappaDatiArcoLocalita.get(da.idArco);
            }
            DatiArcoLocalita dal = datiArcoLocalitaTrovato;
            if (dal != null) {
                endLocationEdgeXML.element("locationEdgePosition", locationEdgePositionXML -> {
                    locationEdgePositionXML.attribute("id", getContatore());
                    locationEdgePositionXML.element("leftSide", idXML ->
                            idXML.text(Boolean.toString(dal.lato == DatiArcoLocalita.LatoStazione.S)));
                    locationEdgePositionXML.element("position", idXML -> idXML.text(Integer.toString(dal.posizione)));
                    //cerco itinerario
                    Set<DatiItinerarioDrittaBivio> didbNList = interfacciaOrario.getInfrastruttura()
                            .getItinerariDrittaBivio(da.idLocalitaDestinazione);
                    DatiItinerarioDrittaBivio didb = null;
                    if (didbNList != null) {
                        for (DatiItinerarioDrittaBivio did : didbNList) {
                            if (da.idArco == did.idArcoIngresso || da.idArco == did.idArcoUscita) {
                                didb = did;
                                break;
                            }
                        }
                    }
                    if (didb != null) {
                        String didbStr = didb.idArcoIngresso + "_" + didb.idArcoUscita;
                        locationEdgePositionXML.element("itineraryId", idXML -> idXML.text(didbStr));
                    }
                    locationEdgePositionXML.element("locationEdge", idXML ->
                            idXML.attribute("reference", endLocationEdge));
                });
            }
        });
    }

    private void writeSchedule(XMLBuilder scheduleXML) {
        scheduleXML.attribute("id", getContatore());
        scheduleXML.element("trains", trainsXML -> writeTrains(trainsXML));
    }

    /**
     * A train is written only if it runs on giornata and its collection is among the selected
     * ones; failing either test skips it without any message.
     */
    private void writeTrains(XMLBuilder trainsXML) {
        trainsXML.attribute("id", getContatore());
        for (IDTreno idT : interfacciaOrario.getTreni().getListaIDTreni()) {
            if (!interfacciaOrario.getViste().circolaNellaGiornata(idT, giornata, 1) ||
                    !collections.contains(interfacciaOrario.getTreni().getCollezioneTreno(idT))) {
                continue;
            }
            trainsXML.element("train", trainXML -> writeTrain(trainXML, idT));
        }
    }

    /**
     * Writes one train: its identity and category, its composition parts, and its path of timing
     * points. Missing category name, missing composition at 1 or missing composition name each
     * throw, ending the whole serialization. trainReference is captured first so the composition
     * and path can point back to the train.
     */
    private void writeTrain(XMLBuilder trainXML, IDTreno idTreno) {
        int trainReference = getContatore();
        trainXML.attribute("id", trainReference);
        trainXML.element("id", idXML -> idXML.text(Integer.toString(idTreno.getIDTreno())));
        String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
        trainXML.element("number", idXML -> idXML.text(numeroTreno));
        int idCategoria = interfacciaOrario.getTreni().getCategoriaTreno(idTreno);
        String nomeCat = interfacciaOrario.getDatiComuni()
                .getCategorieTreni()
                .getCategoriaTrenoDaID(idCategoria)
                .getDescrizione(tipoCodice);
        if (nomeCat == null) {
            throw new RuntimeException(
                    MessageFormat.format(testi.getString("NoCategoryNameForTypeName"), idCategoria));
        }
        trainXML.element("category", idXML -> idXML.text(nomeCat));
        if (interfacciaOrario.getTreni().getComposizioneTreno(idTreno, 1) == null) {
            throw new RuntimeException(
                    MessageFormat.format(testi.getString("NoTrainsetForTrain"), interfacciaOrario.getTreni().getNumeroTreno(idTreno)));
        }
        IDatiComposizione composizione = interfacciaOrario.getTreni()
                .getComposizioneTreno(idTreno, 1)
                .getComposizioneModel();
        String nomeComp = composizione.getDescrizione(tipoCodice);
        if (nomeComp == null) {
            throw new RuntimeException(
                    MessageFormat.format(testi.getString("NoTrainsetNameForTypeName"), composizione.getID()));
        }
        int idCollezione = interfacciaOrario.getTreni().getCollezioneTreno(idTreno);
        // The collection id must exist in the rolling-stock collection map, since its description
        // is read directly.
        String collezione = interfacciaOrario.getRotabili().mapCollezioni().get(idCollezione).descrizione;
        trainXML.element("collection", idXML -> idXML.text(collezione));
        // Every train is written with departure day index 0.
        trainXML.element("departureDayIndex", idXML -> idXML.text(Integer.toString(0)));
        trainXML.element("composition", compositionXML -> {
            compositionXML.attribute("id", getContatore());
            compositionXML.element("train", trainReferenceXML -> trainReferenceXML.attribute("reference", trainReference));
            trainXML.element("trainParts", trainPartsXML -> {
                trainPartsXML.attribute("id", getContatore());
                // Each composition change becomes a part from its own getDaPassaggio to the next
                // change's getDaPassaggio. The last part ends at the path length. For example,
                // changes at passages 1 and 5 on a path of 9 locations give parts 1 to 5 and 5 to
                // 9, so consecutive parts share their boundary passage.
                List<IDatiCambioComposizioneTreno> dcctList = interfacciaOrario.getTreni().getComposizioneTreno(idTreno, true);
                for (int i = 0; i < dcctList.size() - 1; i++) {
                    int daPassaggio = dcctList.get(i).getDaPassaggio();
                    int aPassaggio = dcctList.get(i + 1).getDaPassaggio();
                    String trainset = dcctList.get(i).getComposizioneModel().getDescrizione(tipoCodice);
                    trainPartsXML.element("trainPart", trainPartXML -> {
                        trainPartXML.attribute("id", getContatore());
                        trainPartXML.element("passFrom", daPassaggio);
                        trainPartXML.element("passTo", aPassaggio);
                        trainPartXML.element("trainset", trainset);
                    });
                }
                int daPassaggio = dcctList.get(dcctList.size() - 1).getDaPassaggio();
                int aPassaggio = interfacciaOrario.getTreni().getPercorso(idTreno).size();
                String trainset = dcctList.get(dcctList.size() - 1).getComposizioneModel().getDescrizione(tipoCodice);
                trainPartsXML.element("trainPart", trainPartXML -> {
                    trainPartXML.attribute("id", getContatore());
                    trainPartXML.element("passFrom", daPassaggio);
                    trainPartXML.element("passTo", aPassaggio);
                    trainPartXML.element("trainset", trainset);
                });
            });
        });
        trainXML.element("path", pathXML -> {
            // pathRef is captured so every timing point can refer back to its path.
            int pathRef = getContatore();
            pathXML.attribute("id", pathRef);
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
            pathXML.element("train", trainReferenceXML -> trainReferenceXML.attribute("reference", trainReference));
            pathXML.element("timingPoints", timingPointsXML -> {
                timingPointsXML.attribute("id", getContatore());
                // The field is shared by all trains, so it is cleared before each path; otherwise
                // a train's first timing point could inherit an arrival edge from the previous
                // train.
                this.idArcoPrecedente = null;
                // One timing point per location of the path, in the order the LinkedList holds
                // them.
                for (DatiPercorsoLocalita dpl : percorso) {
                    pathXML.element("timingPoint", timingPointXML -> {
                        int idTimingPoint = getContatore();
                        timingPointXML.attribute("id", idTimingPoint);
                        // Passages are written zero-based: passage 1 becomes index 0.
                        timingPointXML.element("index", idXML -> idXML.text(Integer.toString(dpl.passaggio - 1)));
                        timingPointXML.element("path", idXML -> idXML.attribute("reference", pathRef));
                        // The first point of a path has no arrivalEdge. A point with no departure
                        // edge clears the field, so the point after it also has none.
                        if (this.idArcoPrecedente != null) {
                            timingPointXML.element("arrivalEdge", idXML -> idXML.attribute("reference",
                                    conversioneIDArco.get(this.idArcoPrecedente)));
                        }
                        if (dpl.datiPercorsoArco != null) {
                            timingPointXML.element("departureEdge", idXML -> idXML.attribute("reference",
                                    conversioneIDArco.get(dpl.datiPercorsoArco.idArco)));
                            this.idArcoPrecedente = dpl.datiPercorsoArco.idArco;
                        } else {
                            this.idArcoPrecedente = null;
                        }
                        // A platform reference is written only when the train has a placement
                        // platform at this location.
                        if (dpl.idBinarioPiazzamento != null) {
                            timingPointXML.element("platform", idXML -> idXML.attribute("reference",
                                    conversioneIDBinario.get(dpl.idBinarioPiazzamento)));
                        }
                        timingPointXML.element("movementType", idXML -> idXML.text(tipoPassaggioToMovementType(dpl.tipoPassaggio)));
                        // Arrival and departure times are written as the raw integers of the
                        // model, each only when present.
                        if (dpl.oraArrivo != null) {
                            timingPointXML.element("arrival", idXML -> idXML.text(Integer.toString(dpl.oraArrivo)));
                        }
                        if (dpl.oraPartenza != null) {
                            timingPointXML.element("departure", idXML -> idXML.text(Integer.toString(dpl.oraPartenza)));
                        }
                        // The correspondence list of this train is fetched again for every timing
                        // point and scanned for entries of this train at this passage. The two
                        // sets are new for each timing point. Once a passage has matched on one
                        // side, later correspondences for the same passage are ignored on that
                        // side, so a timing point has at most one arrival correspondence and one
                        // departure correspondence.
                        List<DatiTrenoCorrispondente> dtcList = interfacciaOrario.getManovre().getGiroTreni(idTreno);
                        //tengo traccia delle corrispondenze gi√† visitate
                        Set<Integer> passaggiCorrispondenzeArrivo  = new HashSet<>();
                        Set<Integer> passaggiCorrispondenzePartenza = new HashSet<>();
                        for (DatiTrenoCorrispondente dtc : dtcList) {
                            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInArrivo) {
                                if (tpc.getIDTreno().equals(idTreno) && !passaggiCorrispondenzeArrivo.contains(tpc.getPassaggio())
                                        && tpc.getPassaggio() == dpl.passaggio) {
                                    timingPointXML.element("arrivalCorrespondence", arrivalCorrespondenceXML -> {
                                        arrivalCorrespondenceXML.attribute("id", getContatore());
                                        arrivalCorrespondenceXML.element("timingPoint", idXML ->
                                                idXML.attribute("reference", idTimingPoint));
                                        // The first time a correspondence id appears anywhere in
                                        // the file, a full connection element with a new id is
                                        // written; any later appearance, from another train or the
                                        // other side, writes only a reference to it.
                                        if (conversioneIDConnection.containsKey(dtc.getIDCorrispondenza())) {
                                            arrivalCorrespondenceXML.element("connection", idXML -> idXML.attribute("reference",
                                                    conversioneIDConnection.get(dtc.getIDCorrispondenza())));
                                        } else {
                                            int idConn = getContatore();
                                            if (!conversioneIDConnection.containsKey(dtc.getIDCorrispondenza())) {
                                                conversioneIDConnection.put(dtc.getIDCorrispondenza(), idConn);
                                            }
                                            arrivalCorrespondenceXML.element("connection", connectionXML -> {
                                                connectionXML.attribute("id", idConn);
                                                connectionXML.element("id", dtc.getIDCorrispondenza());
                                                // The connection's location is written as the XML id
                                                // of the location, taken from conversioneIDLocalita.
                                                connectionXML.element("location",
                                                        conversioneIDLocalita.get(dtc.idLocalita));
                                            });
                                        }
                                    });
                                    passaggiCorrispondenzeArrivo.add(tpc.getPassaggio());
                                    // Only the first matching arriving entry of a correspondence
                                    // is used; the departing entries are then scanned on their
                                    // own.
                                    break;
                                }
                            }
                            for (TrenoPassaggioCorrispondenza tpc : dtc.idTreniInPartenza) {
                                if (tpc.getIDTreno().equals(idTreno) && !passaggiCorrispondenzePartenza.contains(tpc.getPassaggio())
                                        && tpc.getPassaggio() == dpl.passaggio) {
                                    timingPointXML.element("departureCorrespondence", departureCorrespondenceXML -> {
                                        departureCorrespondenceXML.attribute("id", getContatore());
                                        departureCorrespondenceXML.element("timingPoint", idXML ->
                                                idXML.attribute("reference", idTimingPoint));
                                        if (conversioneIDConnection.containsKey(dtc.getIDCorrispondenza())) {
                                            departureCorrespondenceXML.element("connection", idXML ->
                                                    idXML.attribute("reference", conversioneIDConnection.get(dtc.getIDCorrispondenza())));
                                        } else {
                                            int idConn = getContatore();
                                            if (!conversioneIDConnection.containsKey(dtc.getIDCorrispondenza())) {
                                                conversioneIDConnection.put(dtc.getIDCorrispondenza(), idConn);
                                            }
                                            departureCorrespondenceXML.element("connection", connectionXML -> {
                                                connectionXML.attribute("id", idConn);
                                                connectionXML.element("id", dtc.getIDCorrispondenza());
                                                connectionXML.element("location",
                                                        conversioneIDLocalita.get(dtc.idLocalita));
                                            });
                                        }
                                    });
                                    passaggiCorrispondenzePartenza.add(tpc.getPassaggio());
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * Predicates are tested in a fixed order, stop before pass, departure and arrival, so the
     * first true one decides the movement type; the last return is the fallback when none holds.
     */
    private String tipoPassaggioToMovementType(TipoPassaggio tp) {
        if (tp.isFermata()) {
            return "STOP";
        }
        if (tp.isTransito()) {
            return "PASS";
        }
        if (tp.isPartenza()) {
            return "DEPARTURE";
        }
        if (tp.isArrivo()) {
            return "ARRIVAL";
        }
        return "ERRROR";
    }

    /**
     * Returns at most one message: the localized missing-layout text with the station names joined
     * by ", ", for example "A, B". Names are read in the chosen description type. A station
     * recorded more than once is listed more than once, and an empty list results when nothing was
     * recorded.
     */
    List<String> getWarnings() {
        List<String> warnings = new ArrayList<>();
        if (!idLocalitaLayoutStazioneMancante.isEmpty()) {
            String listaStazioniConLayoutMancante = "";
            for (Integer idLoc : idLocalitaLayoutStazioneMancante) {
                listaStazioniConLayoutMancante+=
                        (listaStazioniConLayoutMancante.isEmpty() ? "" : ", ") +
                                interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc, tipoCodice.getID());
            }
            warnings.add(MessageFormat.format(testi.getString("MissingStationLayout"), listaStazioniConLayoutMancante));
        }
        return warnings;
    }

    /**
     * serialize never clears the warning list, so callers must call this between runs or stations
     * from earlier runs stay in later warnings.
     */
    void clearWarnings() {
        idLocalitaLayoutStazioneMancante.clear();
    }
}
