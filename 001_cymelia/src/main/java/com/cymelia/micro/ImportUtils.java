/*
 * Reads result files from one directory, one file per train or family and variant, and turns them
 * into timetable data: passage times, integration steps, edge lock and unlock intervals, elevation
 * profiles, chart points and reservation segments. Each reader builds the name
 * "<id><suffix>.<extension>", with suffix S or Smax for a single train and D, Dmax, U or Umax for
 * a family, and returns an empty result when the file is absent. The point and reservation readers
 * first load passage times and then map each row onto the route held by InterfacciaOrario, using a
 * passage number derived from those times to choose the edge. Location and edge lookups go through
 * the infrastructure of the InterfacciaOrario given to the constructor.
 */
package com.cymelia.micro;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.orarioGrafico.ElementoPunto;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Readers share no mutable state: the only data they read besides their files is the location map
 * filled once in the constructor, so they can be called in any order.
 */
public class ImportUtils {

    /**
     * Directory that every reader searches for its input files; files are matched by exact name
     * inside it.
     */
    private final File destinationDir;
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Location data keyed by location UUID, used to turn the location column of occupations files
     * into location ids; if two locations share a UUID, the last one iterated wins.
     */
    private Map<String, DatiLocalita> mapUUIDLoc;

    public ImportUtils(File destinationDir, InterfacciaOrario interfacciaOrario) {
        this.destinationDir = destinationDir;
        // mkdir creates only the last path element and its boolean result is ignored, so a
        // directory that already exists is simply reused.
        destinationDir.mkdir();
        this.interfacciaOrario = interfacciaOrario;
        mapUUIDLoc = new HashMap<>();
        // Filled eagerly so that each occupations row resolves its location with one hash lookup
        // instead of scanning the infrastructure.
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            mapUUIDLoc.put(dl.uuid, dl);
        }
    }

    /**
     * Single-train variant: reads "<train id>S.times".
     */
    public LinkedList<Integer> leggiPassaggiNormale(IDTreno idTreno) throws IOException {
        return leggiPercorso(idTreno.getIDTreno(),"S");
    }

    /**
     * Single-train variant of the Smax times file.
     */
    public LinkedList<Integer> leggiPassaggiNormaleMax(IDTreno idTreno) throws IOException {
        return leggiPercorso(idTreno.getIDTreno(),"Smax");
    }

    /**
     * Family variant with suffix D, the direction that leggiSteps reads when diretto is true.
     */
    public LinkedList<Integer> leggiPassaggiNormale(int idFamiglia) throws IOException {
        return leggiPercorso(idFamiglia,"D");
    }

    public LinkedList<Integer> leggiPassaggiNormaleMax(int idFamiglia) throws IOException {
        return leggiPercorso(idFamiglia,"Dmax");
    }

    /**
     * Family variant with suffix U, the direction that leggiSteps reads when diretto is false.
     */
    public LinkedList<Integer> leggiPassaggiInverso(int idFamiglia) throws IOException {
        return leggiPercorso(idFamiglia,"U");
    }

    public LinkedList<Integer> leggiPassaggiInversoMax(int idFamiglia) throws IOException {
        return leggiPercorso(idFamiglia,"Umax");
    }

    /**
     * Returns the first column of every data row, rounded to whole seconds, in file order; a
     * missing file yields an empty list after a console warning. The list is the passage-time
     * input for getPassaggioDaTempo and for the turnaround detection of the reservation readers.
     */
    LinkedList<Integer> leggiPercorso(int idFamiglia, String suffisso) throws IOException {
        LinkedList<Integer> ret = new LinkedList<>();
        String fileName = "" + idFamiglia + suffisso + ".times";
        File file = new File(destinationDir,fileName);
        if (!file.exists()) {
            System.out.println("Warning: times file " + fileName + " not found!");
            return ret;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            // The first line is a header and is discarded unread.
            br.readLine();
            String line = br.readLine();
            while (line != null) {
                String[] l = line.split(",");
                // Float rounding, e.g. "123.5" gives 124; a blank or non-numeric first column
                // throws NumberFormatException out of the method because nothing here catches it.
                int ora = Math.round(Float.parseFloat(l[0]));
                ret.add(ora);
                line = br.readLine();
            }
        }
        return ret;
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteNormale(IDTreno idTreno) throws IOException {
        return leggiCurvaRisultante(idTreno.getIDTreno(),"S");
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteNormaleMax(IDTreno idTreno) throws IOException {
        return leggiCurvaRisultante(idTreno.getIDTreno(),"Smax");
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteNormale(int idFamiglia) throws IOException {
        return leggiCurvaRisultante(idFamiglia,"D");
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteNormaleMax(int idFamiglia) throws IOException {
        return leggiCurvaRisultante(idFamiglia,"Dmax");
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteInverso(int idFamiglia) throws IOException {
        return leggiCurvaRisultante(idFamiglia,"U");
    }

    protected LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultanteInversoMax(int idFamiglia) throws IOException {
        return leggiCurvaRisultante(idFamiglia,"Umax");
    }
    
    /**
     * Parses the steps file into one DatiIntervalloIntegrazione per data row, locating columns by
     * header name so their order in the file does not matter.
     */
    private LinkedList<DatiIntervalloIntegrazione> leggiCurvaRisultante(int idFamiglia, String suffisso) throws IOException {
        LinkedList<DatiIntervalloIntegrazione> ret = new LinkedList<>();
        String fileName = "" + idFamiglia + suffisso + ".steps";
        File file = new File(destinationDir,fileName);
        if (!file.exists()) {
            System.out.println("Warning: steps file " + fileName + " not found!");
            return ret;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String header = br.readLine();
            // Header names are matched exactly, with no trimming, so a name with surrounding
            // spaces is not recognised.
            String[] fields = header.split(",");
            Map<String, Integer> fieldsMapping = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                fieldsMapping.put(fields[i], i);
            }
            // Mandatory columns: when one is missing, get returns null and unboxing it into an int
            // throws NullPointerException before any row is read.
            int timeField = fieldsMapping.get("time");
            int speedField = fieldsMapping.get("speed");
            int accelerationField = fieldsMapping.get("acceleration");
            // Optional columns default to -1, and each row then stores 0 for them instead of
            // reading a value.
            int tractiveEffortField = fieldsMapping.getOrDefault("tractiveEffort", -1);
            int brakingEffortField = fieldsMapping.getOrDefault("brakingEffort",-1);
            int totalResistanceField = fieldsMapping.getOrDefault("totalResistance", -1);
            int distanceField = fieldsMapping.get("totalDistance");
            int velocitaMaxField = fieldsMapping.get("maxSpeed");
            int altitudeField = fieldsMapping.getOrDefault("altitude", -1);
            String line = br.readLine();
            while (line != null) {
                String[] l = line.split(",");
                DatiIntervalloIntegrazione dii = new DatiIntervalloIntegrazione();
                dii.tempo = Double.parseDouble(l[timeField]);
                dii.velocita = Double.parseDouble(l[speedField]);
                dii.accelerazione = Double.parseDouble(l[accelerationField]);
                dii.sforzoTrazione = tractiveEffortField == -1 ? 0 : Double.parseDouble(l[tractiveEffortField]);
                dii.sforzoFrenatura = brakingEffortField == -1 ? 0 : Double.parseDouble(l[brakingEffortField]);
                dii.resistenza = totalResistanceField == -1 ? 0 : Double.parseDouble(l[totalResistanceField]);
                dii.distanza = Double.parseDouble(l[distanceField]);
                dii.quota = altitudeField == -1 ? 0 : Double.parseDouble(l[altitudeField]);
                dii.velocitaMax = Double.parseDouble(l[velocitaMaxField]);
                // Power is derived rather than read: tractive effort times speed divided by 3.6,
                // e.g. effort 1000 at speed 36 gives 10000; when the tractive effort column is
                // missing it is 0.
                dii.potenza = dii.sforzoTrazione*dii.velocita/3.6;
                ret.add(dii);
                line = br.readLine();
            }
        }
        return ret;
    }
    
    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniNormale(IDTreno idTreno, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idTreno.getIDTreno(),"S", oraArrivoTreno);
    }

    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniNormaleMax(IDTreno idTreno, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idTreno.getIDTreno(),"Smax", oraArrivoTreno);
    }

    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniNormale(int idFamiglia, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idFamiglia,"D", oraArrivoTreno);
    }

    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniNormaleMax(int idFamiglia, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idFamiglia,"Dmax", oraArrivoTreno);
    }

    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniInverso(int idFamiglia, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idFamiglia,"U", oraArrivoTreno);
    }

    public LinkedList<TempiOccupazioneEdge> leggiOccupazioniInversoMax(int idFamiglia, int oraArrivoTreno) throws IOException {
        return leggiOccupazioni(idFamiglia,"Umax", oraArrivoTreno);
    }

    /**
     * Pairs lock and unlock events per edge into TempiOccupazioneEdge intervals. Intervals appear
     * in the result in the order their unlock is read, followed by edges that were never unlocked,
     * closed at oraArrivoTreno.
     */
    private LinkedList<TempiOccupazioneEdge> leggiOccupazioni(int idFamiglia, String suffisso, int oraArrivoTreno) throws IOException {
        LinkedList<TempiOccupazioneEdge> ret = new LinkedList<>();
        String fileName = "" + idFamiglia + suffisso + ".occupations";
        File file = new File(destinationDir,fileName);
        if (!file.exists()) {
            System.out.println("Warning: occupations file " + fileName + " not found!");
            return ret;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // Open intervals keyed by edge UUID; an entry lives from its lock until the matching
            // unlock removes it.
            Map<String, TempiOccupazioneEdge> map = new HashMap<>();
            // The header record is consumed by the parser; columns are read by position: 0 time, 1
            // event, 2 location UUID, 4 edge UUID list. Column 3 is not read.
            Iterable<CSVRecord> records = CSVParser.parse(fis, Charset.forName("UTF-8"), CSVFormat.DEFAULT.withFirstRecordAsHeader());
            for (CSVRecord record : records) {
                // A time that fails to parse makes the whole record be skipped, including every
                // edge it lists.
                try {
                    double tempo = Double.parseDouble(record.get(0));
                    String evento = record.get(1);
                    String locUUID = record.get(2);
                    String edgesUUID = record.get(4);
                    // One record may list several edges in a single quoted field; each is trimmed
                    // and given the same event and time.
                    String[] edgesUUIDArray = edgesUUID.split(",");
                    for (String edgeUUID : edgesUUIDArray) {
                        edgeUUID = edgeUUID.trim();
                        if (evento.equals("lock")) {
                            Integer idLoc = null;
                            // The literal text "null" or an empty location both map to location id
                            // 0; an unknown UUID prints a marker and leaves idLoc null, so that
                            // edge is not locked.
                            if (!locUUID.equals("null") && !locUUID.equals("")) {
                                DatiLocalita localita = mapUUIDLoc.get(locUUID);
                                if (localita == null) {
                                    System.out.println("???");
                                } else {
                                    idLoc = localita.idLocalita;
                                }
                            } else {
                                idLoc = 0;
                            }
                            if (idLoc != null) {
                                TempiOccupazioneEdge doe = new TempiOccupazioneEdge(edgeUUID, idLoc, idFamiglia);
                                // A second lock of an edge that is still open replaces the pending
                                // interval, so the earlier lock time is lost.
                                map.put(edgeUUID, doe);
                                doe.setTempoLock(tempo);
                            }
                        }
                        if (evento.equals("unlock")) {
                            // Removing on unlock lets the same edge be locked again later in a new
                            // interval; an unlock without a pending lock is only reported.
                            TempiOccupazioneEdge doe = map.remove(edgeUUID);
                            if (doe == null) {
                                System.out.println("Unlocking unlocked edge " + edgeUUID);
                            } else {
                                doe.setTempoUnlock(tempo);
                                ret.add(doe);
                            }
                        }
                    }
                } catch (NumberFormatException numberFormatException) {
                }
            }
            // edges still locked at the end are released at the train's arrival time
            for (TempiOccupazioneEdge toe : map.values()) {
                toe.setTempoUnlock(oraArrivoTreno);
                // These are appended in HashMap iteration order, so their relative order is not
                // defined by the file.
                ret.add(toe);
            }
        }
        return ret;
    }

    Map<Double, Double> leggiCurvaElevazioniNormale(IDTreno idTreno) throws IOException {
        return leggiCurvaElevazioni(idTreno.getIDTreno(),"S");
    }

    Map<Double, Double> leggiCurvaElevazioniMax(IDTreno idTreno) throws IOException {
        return leggiCurvaElevazioni(idTreno.getIDTreno(),"Smax");
    }

    Map<Double, Double> leggiCurvaElevazioniNormale(int idFamiglia) throws IOException {
        return leggiCurvaElevazioni(idFamiglia,"D");
    }

    Map<Double, Double> leggiCurvaElevazioniMax(int idFamiglia) throws IOException {
        return leggiCurvaElevazioni(idFamiglia,"Dmax");
    }

    /**
     * Builds a time to altitude map from the steps file; requires both "time" and "altitude"
     * columns. The map is a HashMap, so it has no order, and a repeated time keeps the altitude of
     * its last row.
     */
    private Map<Double, Double> leggiCurvaElevazioni(int idFamiglia, String suffisso) throws IOException {
        Map<Double, Double> ret = new HashMap<>();
        String fileName = "" + idFamiglia + suffisso + ".steps";
        File file = new File(destinationDir,fileName);
        if (!file.exists()) {
            System.out.println("Warning: fake file " + fileName + " not found!");
            return ret;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String header = br.readLine();
            String[] fields = header.split(",");
            Map<String, Integer> fieldsMapping = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                fieldsMapping.put(fields[i], i);
            }
            String line = br.readLine();
            while (line != null) {
                String[] l = line.split(",");
                ret.put(Double.parseDouble(l[fieldsMapping.get("time")]), Double.parseDouble(l[fieldsMapping.get("altitude")]));
                line = br.readLine();
            }
        }
        return ret;
    }

    /**
     * Builds chart points for a family in the chosen direction. Each steps row gives a time, an
     * edge UUID and a distance along that edge; the time is turned into a passage number using the
     * same-direction times file, the UUID is matched against the route edges at that passage, and
     * rows whose edge cannot be matched are left out.
     */
    List<ElementoPunto> leggiSteps(int idFamiglia, boolean diretto) throws IOException {
        List<ElementoPunto> stepsList = new ArrayList<>();
        String suffisso = diretto ? "D" : "U";
        File file = null;
        // The file is located by listing the directory and comparing names exactly.
        for (File f : destinationDir.listFiles()) {
            if (f.getName().equals("" + idFamiglia + suffisso + ".steps")) {
                file = f;
                break;
            }
        }
        if (file == null || !file.exists()) {
            return stepsList;
        }
        // Passage times from "<id>D.times" or "<id>U.times", matching the steps file just found.
        List<Integer> times = leggiPercorso(idFamiglia,suffisso);
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String header = br.readLine();
            String[] fields = header.split(",");
            Map<String, Integer> fieldsMapping = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                fieldsMapping.put(fields[i], i);
            }
            String line = br.readLine();
            while (line != null) {
                String[] l = line.split(",");
                // Any failure in one row, whether parse, lookup or index, drops only that row and
                // reading goes on.
                try {
                    // The time is truncated, not rounded, e.g. 99.7 becomes 99, while the times
                    // list was rounded; a step just before a passage can therefore fall one second
                    // short of it.
                    int time = (int) Double.parseDouble(l[fieldsMapping.get("time")]);
                    String uuidArco = l[fieldsMapping.get("edgeUUID")];
                    double pctArco = Double.parseDouble(l[fieldsMapping.get("partialDistance")]);
                    ElementoPunto ep = new ElementoPunto();
                    // The passage number picks which route entry, and the one after it, are
                    // checked against the row's edge UUID.
                    ep.passaggio = getPassaggioDaTempo(time, times, diretto);
                    Integer idArco = getArcoFamigliaDaUUIDEPassaggio(idFamiglia, ep.passaggio, uuidArco, diretto);
                    if (idArco != null) {
                        ep.arcoOra = time;
                        ep.idArco = idArco;
                        // The distance along the edge becomes a fraction of its length, e.g. 250
                        // on an edge 1000 long gives 0.25.
                        ep.percentualeArco = getProgressivaPercentualeArco(idArco, pctArco);
                        // Every point of a family gets the colour of the family's train category.
                        ep.colore = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getFamiglie().getCategoriaFamiglia(idFamiglia)).getColore();
                        stepsList.add(ep);
                    }
                } catch (Exception e) {
                }
                line = br.readLine();
            }
        }
        return stepsList;
    }

    /**
     * Single-train counterpart of the family reader, always in the S direction and with the
     * train's own route and category.
     */
    List<ElementoPunto> leggiSteps(IDTreno idTreno) throws IOException {
        List<ElementoPunto> stepsList = new ArrayList<>();
        String suffisso = "S";
        File file = null;
        for (File f : destinationDir.listFiles()) {
            // The name here is built from the IDTreno object's string form, whereas the other
            // train readers use getIDTreno().
            if (f.getName().equals("" + idTreno + suffisso + ".steps")) {
                file = f;
                break;
            }
        }
        if (file == null || !file.exists()) {
            return stepsList;
        }
        List<Integer> times = leggiPassaggiNormale(idTreno);
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String header = br.readLine();
            String[] fields = header.split(",");
            Map<String, Integer> fieldsMapping = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                fieldsMapping.put(fields[i], i);
            }
            String line = br.readLine();
            while (line != null) {
                String[] l = line.split(",");
                try {
                    int time = (int) Double.parseDouble(l[fieldsMapping.get("time")]);
                    String uuidArco = l[fieldsMapping.get("edgeUUID")];
                    double pctArco = Double.parseDouble(l[fieldsMapping.get("partialDistance")]);
                    ElementoPunto ep = new ElementoPunto();
                    // A single train has one direction, so an exact time match counts as the
                    // current passage.
                    ep.passaggio = getPassaggioDaTempo(time, times, true);
                    // Matches only the train route's own edge ids, with no inverse edge check.
                    Integer idArco = getArcoTrenoDaUUIDEPassaggio(idTreno, ep.passaggio, uuidArco);
                    if (idArco != null) {
                        ep.arcoOra = time;
                        ep.idArco = idArco;
                        ep.percentualeArco = getProgressivaPercentualeArco(idArco, pctArco);
                        ep.colore = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(interfacciaOrario.getTreni().getCategoriaTreno(idTreno)).getColore();
                        stepsList.add(ep);
                    }
                } catch (Exception e) {
                }
                line = br.readLine();
            }
        }
        return stepsList;
    }

    /**
     * Counts how many positive passage times come before t, starting from 1. Times equal to or
     * below zero are skipped without counting, e.g. times [0, 100, 250]: t=150 gives 2, t=300
     * gives 3, and t=100 gives 2 when diretto is true and 3 when it is false, because in the
     * inverse direction an exact match already counts as the next passage.
     */
    Integer getPassaggioDaTempo(int t, List<Integer> timesList, boolean diretto) {
        int p = 1;
        for (int time : timesList) {
            if (time > t) {
                return p;
            }
            if (time == t) {
                return diretto ? p : p + 1;
            }
            if (time > 0) {
                p++;
            }
        }
        return p;
    }

    /**
     * Checks the route entry at the passage and, if that fails, the entry after it, accepting a
     * match with either the entry's edge or its inverse edge. For an inverse family the passage is
     * mirrored first, e.g. 5 entries and passage 2 give 3, so indexes 2 and then 3 are checked.
     */
    private Integer getArcoFamigliaDaUUIDEPassaggio(int idFamiglia, int passaggio, String uuid, boolean famigliaDiretta) {
        List<DatiFamigliaPercorsoLocalita> dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
        // A passage past the end of the route matches nothing.
        if (passaggio > dfplList.size()) {
            return null;
        }
        if (!famigliaDiretta) {
            // When passaggio equals the route size, the mirrored value is 0 and the lookup below
            // throws; leggiSteps catches that and drops the row.
            passaggio = dfplList.size()-passaggio;
        }
        int idArco = dfplList.get(passaggio-1).datiFamigliaPercorsoArco.idArco;
        int idArcoInv = dfplList.get(passaggio-1).datiFamigliaPercorsoArco.idArcoInverso;
        if (interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).getUUID().equals(uuid) ||
                interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoInv).getUUID().equals(uuid)) {
            // The forward edge id is returned even when only the inverse edge matched, so chart
            // points always refer to the forward id.
            return idArco;
        }
        // No entry follows the last one, so the second check is skipped.
        if (dfplList.size() <= passaggio) {
            return null;
        }
        idArco = dfplList.get(passaggio).datiFamigliaPercorsoArco.idArco;
        idArcoInv = dfplList.get(passaggio).datiFamigliaPercorsoArco.idArcoInverso;
        if (interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).getUUID().equals(uuid) ||
                interfacciaOrario.getInfrastruttura().mapArchi().get(idArcoInv).getUUID().equals(uuid)) {
            return idArco;
        }
        return null;
    }

    /**
     * Same two-step check on a train route, comparing only each entry's own edge UUID and without
     * mirroring.
     */
    private Integer getArcoTrenoDaUUIDEPassaggio(IDTreno idTreno, int passaggio, String uuid) {
        LinkedList<DatiPercorsoLocalita> dfplList = interfacciaOrario.getTreni().getPercorso(idTreno);
        if (passaggio > dfplList.size()) {
            return null;
        }
        int idArco = dfplList.get(passaggio-1).datiPercorsoArco.idArco;
        if (interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).getUUID().equals(uuid)) {
            return idArco;
        }
        if (dfplList.size() <= passaggio) {
            return null;
        }
        idArco = dfplList.get(passaggio).datiPercorsoArco.idArco;
        if (interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).getUUID().equals(uuid)) {
            return idArco;
        }
        return null;
    }

    /**
     * Fraction of the edge covered; the edge length is an int and division is done in double, so a
     * zero length gives infinity or NaN rather than an exception.
     */
    private double getProgressivaPercentualeArco(int idArco, double progressiva) {
        return progressiva/interfacciaOrario.getInfrastruttura().mapArchi().get(idArco).lunghezza;
    }

    // a turnaround is a location that the route visits again two steps later
    private List<Integer> getTempiRibattute(int idFamiglia, List<Integer> times) {
        // The recorded time is that of the middle entry, e.g. locations A, B, A with times [0,
        // 120, 300] give [120]. The times list must be at least one entry longer than the
        // turnaround index, otherwise get throws out of the calling reader.
        List<Integer> ribList = new ArrayList<>();
        List<DatiFamigliaPercorsoLocalita> dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
        for (int i = 0; i < dfplList.size()-2; i++) {
            if (dfplList.get(i).idLocalita == dfplList.get(i+2).idLocalita) {
                ribList.add(times.get(i+1));
            }
        }
        return ribList;
    }

    /**
     * Train-route version of the same turnaround time detection.
     */
    private List<Integer> getTempiRibattute(IDTreno idTreno, List<Integer> times) {
        List<Integer> ribList = new ArrayList<>();
        LinkedList<DatiPercorsoLocalita> dfplList = interfacciaOrario.getTreni().getPercorso(idTreno);
        for (int i = 0; i < dfplList.size()-2; i++) {
            if (dfplList.get(i).idLocalita == dfplList.get(i+2).idLocalita) {
                ribList.add(times.get(i+1));
            }
        }
        return ribList;
    }

    /**
     * Returns the 1-based position of each turnaround's middle entry, e.g. locations A, B, A give
     * [2], the same numbering getPassaggioDaTempo produces.
     */
    List<Integer> getPassaggiRibattute(int idFamiglia, List<Integer> times) {
        List<Integer> ribList = new ArrayList<>();
        List<DatiFamigliaPercorsoLocalita> dfplList = interfacciaOrario.getFamiglie().getPercorsoFamiglia(idFamiglia);
        for (int i = 0; i < dfplList.size()-2; i++) {
            if (dfplList.get(i).idLocalita == dfplList.get(i+2).idLocalita) {
                ribList.add(i+2);
            }
        }
        return ribList;
    }

    /**
     * Train-route version of the same turnaround position detection.
     */
    List<Integer> getPassaggiRibattute(IDTreno idTreno, List<Integer> times) {
        List<Integer> ribList = new ArrayList<>();
        LinkedList<DatiPercorsoLocalita> dfplList = interfacciaOrario.getTreni().getPercorso(idTreno);
        for (int i = 0; i < dfplList.size()-2; i++) {
            if (dfplList.get(i).idLocalita == dfplList.get(i+2).idLocalita) {
                ribList.add(i+2);
            }
        }
        return ribList;
    }

    /**
     * Splits a reservations file into segments that end at each turnaround time, each segment
     * holding its rows sorted by time. Rows are filtered, values that did not move are carried
     * forward, and distances are shifted by edge lengths around each turnaround so positions stay
     * continuous across the change of direction. A missing file gives an empty list.
     */
    List<List<MicroReservationRow>> leggiReservations(int idFamiglia, List<Integer> times, String suffisso) throws IOException {
        List<List<MicroReservationRow>> tratte = new ArrayList<>();
        Integer lastTempoRibattuta = null;
        String uuidPrimoArcoPostRibattuta = null;
        // Turnaround times come from the route and the given times, so the times must be those of
        // the same family and suffix for row times to match them.
        List<Integer> tempiRibattute = getTempiRibattute(idFamiglia, times);
        // TreeMap keeps the current segment sorted by time; a second row with the same rounded
        // time replaces the first.
        Map<Integer, MicroReservationRow> map = new TreeMap<>();
        File file = null;
        for (File f: destinationDir.listFiles()) {
            if (f.getName().equals(""+idFamiglia+suffisso+".reservations")) {
                file = f;
                break;
            }
        }
        if (file == null || !file.exists()) {
            return new ArrayList<>();
        }
        // Values of the most recent row that changed the absolute start or end, used to carry
        // partial distances and edge UUIDs forward while the absolute position stays the same.
        Integer lastAbsStart = null;
        Integer lastAbsEnd = null;
        Integer lastPartStart = null;
        Integer lastPartEnd = null;
        String lastStartEdgeUUID = null;
        String lastEndEdgeUUID = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            br.readLine();
            String line = br.readLine();
            Integer lastTime = null;
            while (line != null) {
                String[] l = line.split(",");
                // Data rows must split into exactly seven comma fields; any other line is skipped
                // silently.
                if (l.length!=7) {
                    line = br.readLine();
                    continue;
                }
                try {
                    MicroReservationRow row = new MicroReservationRow();
                    int time = (int) Math.round(Double.parseDouble(l[0]));
                    // Rows must come in non-decreasing time; a row earlier than the last accepted
                    // one is dropped. lastTime is updated before the other fields are parsed, so a
                    // row that fails later still advances it.
                    if (lastTime != null && lastTime > time) {
                        line = br.readLine();
                        continue;
                    }
                    lastTime = time;
                    row.time = time;
                    // Column layout: 0 time, 1 absolute start, 2 absolute end, 3 partial start, 4
                    // start edge UUID, 5 partial end, 6 end edge UUID; every number is rounded to
                    // an int.
                    row.absStart = (int) Math.round(Double.parseDouble(l[1]));
                    row.absEnd = (int) Math.round(Double.parseDouble(l[2]));
                    row.partStart = (int) Math.round(Double.parseDouble(l[3]));
                    row.partEnd = (int) Math.round(Double.parseDouble(l[5]));
                    row.startEdgeUUID = l[4];
                    row.endEdgeUUID = l[6];
                    // While the absolute start is unchanged, the row keeps the partial start and
                    // edge of the first row that reached it, e.g. absStart 800 on three rows gives
                    // all three the first row's partStart.
                    if (lastPartStart != null && row.absStart == lastAbsStart) {
                        row.partStart = lastPartStart;
                        row.startEdgeUUID = lastStartEdgeUUID;
                    } else {
                        lastPartStart = row.partStart;
                        lastStartEdgeUUID = row.startEdgeUUID;
                        lastAbsStart = row.absStart;
                    }
                    // Same carry-forward rule for the end position.
                    if (lastPartEnd != null && row.absEnd == lastAbsEnd) {
                        row.partEnd = lastPartEnd;
                        row.endEdgeUUID = lastEndEdgeUUID;
                    } else {
                        lastPartEnd = row.partEnd;
                        lastEndEdgeUUID = row.endEdgeUUID;
                        lastAbsEnd = row.absEnd;
                    }
                    // A row with the same time as the last turnaround opens the next segment and
                    // fixes which end edge is the first one after the turnaround.
                    if (Objects.equals(row.time, lastTempoRibattuta)) {
                        uuidPrimoArcoPostRibattuta = row.endEdgeUUID;
                    }
                    // On that first edge the lengths added at the turnaround are taken back off,
                    // e.g. partEnd 530 on an edge of length 500 becomes 30; values not above the
                    // length are left as they are.
                    if (lastTempoRibattuta != null && Objects.equals(row.endEdgeUUID, uuidPrimoArcoPostRibattuta)) {
                        if (row.partEnd > getLunghezzaArcoDaUUID(row.endEdgeUUID)) {
                            row.partEnd -= getLunghezzaArcoDaUUID(row.endEdgeUUID);
                        }
                        if (row.partStart > getLunghezzaArcoDaUUID(row.startEdgeUUID)) {
                            row.partStart -= getLunghezzaArcoDaUUID(row.startEdgeUUID);
                        }
                    }
                    map.put(row.time, row);
                    // The first row at a turnaround time closes the segment: partStart gains the
                    // start edge length, and a negative partEnd is mirrored and gains the end edge
                    // length, e.g. -30 on an edge of length 500 becomes 530. The row is already in
                    // the map, so the copied segment carries these changed values.
                    if (tempiRibattute.contains(row.time) && !Objects.equals(row.time, lastTempoRibattuta)) {
                        row.partStart = row.partStart + getLunghezzaArcoDaUUID(row.startEdgeUUID);
                        if (row.partEnd < 0) {
                            row.partEnd = row.partEnd * -1 + getLunghezzaArcoDaUUID(row.endEdgeUUID);
                        }
                        // The segment is copied before the map is cleared, so each list in the
                        // result is independent.
                        tratte.add(new ArrayList<>(map.values()));
                        lastTempoRibattuta = row.time;
                        uuidPrimoArcoPostRibattuta = null;
                        map.clear();
                    }
                } catch (Exception e) {
                }
                line = br.readLine();
            }
        }
        // Rows after the last turnaround, or the whole file when there is none, form the final
        // segment.
        if (!map.isEmpty()) {
            tratte.add(new ArrayList<>(map.values()));
        }
        return tratte;
    }

    /**
     * Single-train counterpart of the family reader: same filtering, carry-forward and turnaround
     * splitting, reading "<train id>S.reservations" and finding turnarounds on the train's route.
     */
    List<List<MicroReservationRow>> leggiReservations(IDTreno idTreno, List<Integer> times) throws IOException {
        List<List<MicroReservationRow>> tratte = new ArrayList<>();
        Integer lastTempoRibattuta = null;
        String uuidPrimoArcoPostRibattuta = null;
        List<Integer> tempiRibattute = getTempiRibattute(idTreno, times);
        String suffisso = "S";
        Map<Integer, MicroReservationRow> map = new TreeMap<>();
        File file = null;
        for (File f: destinationDir.listFiles()) {
            // Unlike leggiSteps(IDTreno), the name uses getIDTreno().
            if (f.getName().equals(""+ idTreno.getIDTreno() +suffisso+".reservations")) {
                file = f;
                break;
            }
        }
        if (file == null || !file.exists()) {
            return new ArrayList<>();
        }
        Integer lastAbsStart = null;
        Integer lastAbsEnd = null;
        Integer lastPartStart = null;
        Integer lastPartEnd = null;
        String lastStartEdgeUUID = null;
        String lastEndEdgeUUID = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            br.readLine();
            String line = br.readLine();
            Integer lastTime = null;
            while (line != null) {
                String[] l = line.split(",");
                if (l.length!=7) {
                    line = br.readLine();
                    continue;
                }
                try {
                    MicroReservationRow row = new MicroReservationRow();
                    int time = (int) Math.round(Double.parseDouble(l[0]));
                    if (lastTime != null && lastTime > time) {
                        line = br.readLine();
                        continue;
                    }
                    lastTime = time;
                    row.time = time;
                    row.absStart = (int) Math.round(Double.parseDouble(l[1]));
                    row.absEnd = (int) Math.round(Double.parseDouble(l[2]));
                    row.partStart = (int) Math.round(Double.parseDouble(l[3]));
                    row.partEnd = (int) Math.round(Double.parseDouble(l[5]));
                    row.startEdgeUUID = l[4];
                    row.endEdgeUUID = l[6];
                    if (lastPartStart != null && row.absStart == lastAbsStart) {
                        row.partStart = lastPartStart;
                        row.startEdgeUUID = lastStartEdgeUUID;
                    } else {
                        lastPartStart = row.partStart;
                        lastStartEdgeUUID = row.startEdgeUUID;
                        lastAbsStart = row.absStart;
                    }
                    if (lastPartEnd != null && row.absEnd == lastAbsEnd) {
                        row.partEnd = lastPartEnd;
                        row.endEdgeUUID = lastEndEdgeUUID;
                    } else {
                        lastPartEnd = row.partEnd;
                        lastEndEdgeUUID = row.endEdgeUUID;
                        lastAbsEnd = row.absEnd;
                    }
                    if (Objects.equals(row.time, lastTempoRibattuta)) {
                        uuidPrimoArcoPostRibattuta = row.endEdgeUUID;
                    }
                    if (lastTempoRibattuta != null && Objects.equals(row.endEdgeUUID, uuidPrimoArcoPostRibattuta)) {
                        if (row.partEnd > getLunghezzaArcoDaUUID(row.endEdgeUUID)) {
                            row.partEnd -= getLunghezzaArcoDaUUID(row.endEdgeUUID);
                        }
                        if (row.partStart > getLunghezzaArcoDaUUID(row.startEdgeUUID)) {
                            row.partStart -= getLunghezzaArcoDaUUID(row.startEdgeUUID);
                        }
                    }
                    map.put(row.time, row);
                    if (tempiRibattute.contains(row.time) && !Objects.equals(row.time, lastTempoRibattuta)) {
                        row.partStart = row.partStart + getLunghezzaArcoDaUUID(row.startEdgeUUID);
                        if (row.partEnd < 0) {
                            row.partEnd = row.partEnd * -1 + getLunghezzaArcoDaUUID(row.endEdgeUUID);
                        }
                        tratte.add(new ArrayList<>(map.values()));
                        lastTempoRibattuta = row.time;
                        uuidPrimoArcoPostRibattuta = null;
                        map.clear();
                    }
                } catch (Exception e) {
                }
                line = br.readLine();
            }
        }
        if (!map.isEmpty()) {
            tratte.add(new ArrayList<>(map.values()));
        }
        return tratte;
    }
    
    /**
     * Linear scan over all edges for the first UUID match; an unknown UUID gives length 0, which
     * leaves the turnaround offsets above unchanged.
     */
    private int getLunghezzaArcoDaUUID(String uuid) {
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (da.getUUID().equals(uuid)) {
                return da.lunghezza;
            }
        }        
        return 0;
    }

}
