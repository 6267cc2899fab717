/*
 * Reads the delay deviations of one train from a simulation file for the delay analysis, over the
 * days from "from" to "to" with both ends included. Each public query first gets the loaded file
 * through getInterfacciaFile, which opens and loads it on first use and keeps it in a field, so
 * later queries in the same export reuse it. After a failed load, a flag stops any retry and any
 * repeated error message. exportDone clears both the file and the flag, so the next export reads
 * the file again. Every failure path returns an empty sorted map, never null.
 */
package com.cymelia.circolato.qualita;

import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiScenario;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Scenario on the running data of a simulation file (.circolato, .stoch.gz, .det.gz, .bin.gz): the
 * simulated days from "from" to "to", both included. The file is loaded once per export.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalisiRitardiScenarioFile extends BaseAnalisiRitardiScenario {

    private String fileName;
    private int from;
    private int to;

    /**
     * Marked transient so that JAXB, which binds fields here, leaves the loaded file and the
     * failure flag out of the saved scenario; exportDone resets both.
     */
    private transient InterfacciaFile interfacciaFile;
    private transient boolean caricamentoFallito;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    @Override
    public String getFromDate() {
        return Integer.toString(from);
    }

    @Override
    public String getToDate() {
        return Integer.toString(to);
    }

    @Override
    public String getDetails() {
        return fileName;
    }

    @Override
    public int getDaysCount() {
        // Both ends count: from 3 and to 7 give 7 - 3 + 1 = 5 days.
        return to - from + 1;
    }

    @Override
    public void exportDone() {
        interfacciaFile = null;
        caricamentoFallito = false;
    }

    /**
     * Deviations of the train at the given occurrence of the station: arrival, departure or extra
     * dwell (departure minus arrival deviation).
     */
    @Override
    public SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db,
            String trainNumber, int idLocalita, int occorrenza, Event event, ErrorSink errorSink) {
        // A null here means loading failed; the error was published by the attempt that failed, so
        // nothing more is reported.
        final InterfacciaFile iFile = getInterfacciaFile(io, errorSink);
        if (iFile == null) {
            return new TreeMap<>();
        }
        final IDTreno idTreno = iFile.leggiIDTrenoDaNumero(trainNumber);
        if (idTreno == null) {
            errorSink.publishError("unknown train " + trainNumber);
            return new TreeMap<>();
        }
        final int passaggio = iFile.leggiPassaggio(idTreno, idLocalita, occorrenza);
        // A passage of zero or below is taken to mean the train has no such call at the station.
        if (passaggio <= 0) {
            errorSink.publishError("train " + trainNumber + " does not call");
            return new TreeMap<>();
        }
        final Map<Integer, Integer> occorrenze;
        // ARRIVAL and DEPARTURE differ only in the boolean passed to leggiCircolato, which is true
        // for arrival; every other event, here STOP_TIME, goes to leggiSoste with a one-entry map
        // of this train and passage.
        switch (event) {
            case ARRIVAL:
                occorrenze = iFile.leggiCircolato(idTreno, passaggio, true, from, to);
                break;
            case DEPARTURE:
                occorrenze = iFile.leggiCircolato(idTreno, passaggio, false, from, to);
                break;
            default:
                occorrenze = iFile.leggiSoste(Collections.singletonMap(idTreno, passaggio), from, to,
                        Integer.MAX_VALUE, Integer.MIN_VALUE);
                break;
        }
        // Copying into a TreeMap returns the entries sorted by key, whatever map type the file
        // returns.
        return new TreeMap<>(occorrenze);
    }

    /**
     * Deviations of the running time of the train from its departure at the first station to its
     * arrival at the second.
     */
    @Override
    public SortedMap<Integer, Integer> getOccorrenzeDeviazione(InterfacciaOrario io, DatiScenario ds, DBConnector db,
            String trainNumber, int idLocalitaDa, int occorrenzaDa, int idLocalitaA, int occorrenzaA, ErrorSink errorSink) {
        final InterfacciaFile iFile = getInterfacciaFile(io, errorSink);
        if (iFile == null) {
            return new TreeMap<>();
        }
        final IDTreno idTreno = iFile.leggiIDTrenoDaNumero(trainNumber);
        if (idTreno == null) {
            errorSink.publishError("unknown train " + trainNumber);
            return new TreeMap<>();
        }
        // Both passages are looked up before the check, so a missing call at either end gives the
        // same single error.
        final int passaggioDa = iFile.leggiPassaggio(idTreno, idLocalitaDa, occorrenzaDa);
        final int passaggioA = iFile.leggiPassaggio(idTreno, idLocalitaA, occorrenzaA);
        if (passaggioDa <= 0 || passaggioA <= 0) {
            errorSink.publishError("train " + trainNumber + " does not call");
            return new TreeMap<>();
        }
        // leggiPercorrenza takes maps of train to passage, so this train's start and end passages
        // are each wrapped in a one-entry map.
        return new TreeMap<>(iFile.leggiPercorrenza(Collections.singletonMap(idTreno, passaggioDa),
                Collections.singletonMap(idTreno, passaggioA), from, to, Integer.MIN_VALUE, Integer.MAX_VALUE));
    }

    /**
     * The file loaded for the running export; null, after one error message, if it cannot be read.
     */
    private InterfacciaFile getInterfacciaFile(InterfacciaOrario io, ErrorSink errorSink) {
        // Loads only when nothing is cached and no attempt has failed, so a broken file produces
        // at most one error message per export.
        if (interfacciaFile == null && !caricamentoFallito) {
            // No interface is given for a file that cannot be read.
            final InterfacciaFile iFile = InterfacciaFile.createNew(new File(fileName), io, true);
            if (iFile == null) {
                caricamentoFallito = true;
                errorSink.publishError("cannot read file " + fileName);
                return null;
            }
            try {
                iFile.caricaFile();
                // The field is set only after caricaFile returns normally, so a file that failed
                // to load is never cached.
                interfacciaFile = iFile;
            } catch (InterfacciaFileException | ScenarioMismatchException ex) {
                // The flag is set on both failure paths; without it, every later query would retry
                // the load and publish the error again.
                caricamentoFallito = true;
                errorSink.publishError("cannot read file " + fileName + ": " + ex.getMessage());
            }
        }
        return interfacciaFile;
    }
}
