package com.cymelia.micro;

import com.cymelia.base.TrenoBase;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiFamigliaPercorsoLocalita;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/**
 * Gestore del calcolatore micro dei tempi di percorrenza (RTC), un programma esterno che lavora
 * sulla cartella dell'infrastruttura micro e su quella del materiale rotabile indicate nei
 * parametri (ParametriCalcolatoreMicro).
 * <p>
 * run avvia il calcolatore come processo figlio:
 * {@code java -jar <baseDir>trilogy/trilogy.jar <cartella micro> <cartella rotabili> <cartella input>}.
 * Chi vuole un calcolo scrive nella cartella di input (getCurrentInputFolder) un file
 * {@code <nome>.train} (ExportUtils2) e attende, con waitForFiles, il file {@code <nome>.flag}
 * che il calcolatore scrive alla fine: contiene {@code <nome>.train: done} oppure
 * {@code <nome>.train: fail <messaggio>}; i risultati ({@code <nome>.times}, {@code .steps} ...)
 * sono letti da ImportUtils.
 * <p>
 * La cartella micro contiene micro.timestamp: la prima riga e' l'istante (millisecondi) dell'ultima
 * costruzione dell'infrastruttura, le altre righe {@code <UUID stazione>;<millisecondi>} danno le
 * stazioni coperte e l'istante dell'ultima modifica di ciascuna. TimestampWatcherThread rilegge il
 * file quando cambia; con restartOnInfraChange il calcolatore e' allora riavviato, per caricare la
 * nuova infrastruttura.
 */
public class TrilogyManager {

    public static final String TIMESTAMP_FILE_NAME = "micro.timestamp";

    /**
     * Cartella del calcolatore: vi stanno trilogy.jar, la cartella di input e i file con l'uscita
     * del processo.
     */
    public static final File TRILOGY_FOLDER = new File(TrenoMain.baseDir + "trilogy");
    private static final File TRILOGY_JAR_FILE = new File(TRILOGY_FOLDER, "trilogy.jar");
    private static final File INPUT_FOLDER = new File(TRILOGY_FOLDER, "input");
    private static final File SOUT_REDIRECT_FILE = new File(TRILOGY_FOLDER, "output.txt");
    private static final File SERR_REDIRECT_FILE = new File(TRILOGY_FOLDER, "error.txt");

    /** Attesa massima di un risultato, in secondi, da quando e' arrivato il precedente. */
    private static final int TIMEOUT_RISULTATO = 300;

    private static File microFolder;
    private static File rollingStockFolder;
    private static boolean restartOnInfraChange;

    private static Process process;
    private static File loadedMicroFolder;
    private static File loadedRollingStockFolder;
    private static TimestampWatcherThread timestampWatcher;

    private static long lastBuildTimestamp;
    /** UUID stazione -> istante dell'ultima modifica; vuota finche' micro.timestamp non e' letto. */
    private static Map<String, Long> stationTimestamps = new HashMap<>();

    /** Attese in corso: reset le interrompe. */
    private static final Set<WatchService> attese = Collections.synchronizedSet(new HashSet<>());

    private static ResourceBundle testi;

    private TrilogyManager() {
    }

    private static ResourceBundle getTesti() {
        if (testi == null)
            testi = ResourceBundle.getBundle("com.cymelia.micro.testi", TrenoMain.lingua);
        return testi;
    }

    private static String testo(String chiave, Object... argomenti) {
        return MessageFormat.format(getTesti().getString(chiave), argomenti);
    }

    /**
     * @throws TrilogyException when the folder is not an existing directory
     */
    public static synchronized void setMicroFolder(File folder) throws TrilogyException {
        if (folder == null || !folder.isDirectory())
            throw new TrilogyException(testo("TrilogyManager.cartellaMicroNonValida", folder == null ? "" : folder.getPath()));
        microFolder = folder;
    }

    /**
     * @throws TrilogyException when the folder is not an existing directory
     */
    public static synchronized void setRollingStockFolder(File folder) throws TrilogyException {
        if (folder == null || !folder.isDirectory())
            throw new TrilogyException(testo("TrilogyManager.cartellaRollingStockNonValida", folder == null ? "" : folder.getPath()));
        rollingStockFolder = folder;
    }

    public static synchronized void setRestartOnInfraChange(boolean restart) {
        restartOnInfraChange = restart;
    }

    public static synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Starts the calculator on the folders set, or restarts it when it runs on other folders; does
     * nothing when it already runs on them. Reads micro.timestamp and starts watching it.
     */
    public static synchronized void run(TrenoBase tb) throws TrilogyException {
        if (microFolder == null)
            throw new TrilogyException(testo("TrilogyManager.cartellaMicroNonValida", ""));
        if (rollingStockFolder == null)
            throw new TrilogyException(testo("TrilogyManager.cartellaRollingStockNonValida", ""));
        // A calculator that has exited is started again, even on the same folders.
        if (isRunning() && microFolder.equals(loadedMicroFolder) && rollingStockFolder.equals(loadedRollingStockFolder))
            return;

        fermaProcesso();
        if (timestampWatcher != null) {
            timestampWatcher.cancel(true);
            timestampWatcher = null;
        }
        // These are set before leggiTimestamps, which reads from loadedMicroFolder.
        loadedMicroFolder = microFolder;
        loadedRollingStockFolder = rollingStockFolder;
        // The file is read before the start, so an unreadable micro.timestamp keeps the calculator
        // from starting.
        leggiTimestamps();
        avviaProcesso();
        timestampWatcher = new TimestampWatcherThread(tb, microFolder);
        timestampWatcher.execute();
    }

    private static void avviaProcesso() throws TrilogyException {
        if (!TRILOGY_JAR_FILE.isFile())
            throw new TrilogyException(testo("TrilogyManager.calcolatoreMancante", TRILOGY_JAR_FILE.getAbsolutePath()));
        INPUT_FOLDER.mkdirs();
        ProcessBuilder builder = new ProcessBuilder("java", "-jar", TRILOGY_JAR_FILE.getAbsolutePath(),
                loadedMicroFolder.getAbsolutePath(), loadedRollingStockFolder.getAbsolutePath(), INPUT_FOLDER.getAbsolutePath());
        // Output goes to files, so the child never blocks on a full pipe.
        builder.redirectOutput(SOUT_REDIRECT_FILE);
        builder.redirectError(SERR_REDIRECT_FILE);
        try {
            process = builder.start();
        } catch (IOException ex) {
            // Cleared so that isRunning reports false after a failed start.
            process = null;
            throw new TrilogyException(testo("TrilogyManager.avvioFallito", ex.getMessage()));
        }
    }

    private static void fermaProcesso() {
        if (process != null) {
            process.destroy();
            try {
                // The calculator gets 5 seconds to stop after the normal termination request and
                // is then killed. An interrupt kills it at once.
                if (!process.waitFor(5, TimeUnit.SECONDS))
                    process.destroyForcibly();
            } catch (InterruptedException ex) {
                process.destroyForcibly();
            }
            process = null;
        }
    }

    /**
     * Stops the calculator and the watcher, interrupts the waits in progress (their awaiters get a
     * cancelled TrilogyException) and forgets the loaded infrastructure. The folders set stay.
     */
    public static synchronized void reset() {
        fermaProcesso();
        if (timestampWatcher != null) {
            timestampWatcher.cancel(true);
            timestampWatcher = null;
        }
        // Iterating a synchronized set needs its lock held. Closing a watcher makes its pending
        // poll throw ClosedWatchServiceException, which waitForFiles turns into a cancelled
        // TrilogyException.
        synchronized (attese) {
            for (WatchService ws : attese) {
                try {
                    ws.close();
                } catch (IOException ex) {
                    // già chiuso
                }
            }
            attese.clear();
        }
        loadedMicroFolder = null;
        loadedRollingStockFolder = null;
        lastBuildTimestamp = 0;
        // The map is replaced, never cleared in place, the same as in leggiTimestamps.
        // updateTimestamps relies on an old map staying as it was.
        stationTimestamps = new HashMap<>();
    }

    /**
     * Reads micro.timestamp of the loaded micro folder again.
     *
     * @return true when the build time or a station time changed; with restartOnInfraChange the
     * running calculator is then restarted
     */
    public static synchronized boolean updateTimestamps() throws TrilogyException {
        if (loadedMicroFolder == null)
            return false;
        long buildPrec = lastBuildTimestamp;
        // leggiTimestamps installs a new map instead of filling this one, so this reference still
        // holds the previous stations for the comparison below.
        Map<String, Long> stazioniPrec = stationTimestamps;
        leggiTimestamps();
        boolean cambiato = buildPrec != lastBuildTimestamp || !stazioniPrec.equals(stationTimestamps);
        // A stopped calculator is not started here; only a running one is restarted.
        if (cambiato && restartOnInfraChange && isRunning()) {
            fermaProcesso();
            avviaProcesso();
        }
        return cambiato;
    }

    private static void leggiTimestamps() throws TrilogyException {
        File f = new File(loadedMicroFolder, TIMESTAMP_FILE_NAME);
        try {
            List<String> righe = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            long build = 0;
            Map<String, Long> stazioni = new HashMap<>();
            boolean prima = true;
            for (String riga : righe) {
                riga = riga.trim();
                if (riga.isEmpty())
                    continue;
                if (prima) {
                    build = Long.parseLong(riga);
                    prima = false;
                } else {
                    // A line without ";" or with a non-numeric time fails the whole read as a
                    // TrilogyException. A repeated UUID keeps its last time.
                    String[] campi = riga.split(";");
                    stazioni.put(campi[0].trim(), Long.parseLong(campi[1].trim()));
                }
            }
            // The fields change only after the whole file has parsed, so a failed read leaves the
            // previous values. Example: the lines "5000", "", "s1;4000" give build 5000 and
            // {s1=4000}. An empty file gives 0 and no stations.
            lastBuildTimestamp = build;
            stationTimestamps = stazioni;
        } catch (IOException | RuntimeException ex) {
            throw new TrilogyException(testo("TrilogyManager.timestampNonLeggibile", f.getAbsolutePath(), ex.toString()));
        }
    }

    /**
     * Build time of the loaded micro infrastructure, stored with each calculated running time.
     */
    public static synchronized long getLastBuildTimestamp() {
        return lastBuildTimestamp;
    }

    public static synchronized File getLoadedMicroFolder() {
        return loadedMicroFolder;
    }

    /**
     * The folder where train files are written and results are read.
     */
    public static File getCurrentInputFolder() {
        return INPUT_FOLDER;
    }

    /**
     * UUIDs of the stations that the loaded micro infrastructure covers; empty when none is loaded.
     */
    public static synchronized Collection<String> getMicroStationsUUIDs() {
        // This returns a copy, so callers cannot change the stored stations.
        return new HashSet<>(stationTimestamps.keySet());
    }

    /**
     * State of a running time calculated at rtcTime on the micro folder rtcFolder, for a path
     * through the given stations: UNKNOWN without a loaded infrastructure or when it was
     * calculated on another folder, UNCALCULABLE when a station is outside the micro
     * infrastructure, UNCALCULATED without a calculation, OUTDATED when a station changed after
     * it, UPDATED otherwise.
     */
    public static synchronized RTCState getRTCState(Collection<String> stationsUUIDs, Long rtcTime, String rtcFolder) {
        if (loadedMicroFolder == null)
            return RTCState.UNKNOWN;
        // This is checked before rtcTime, so a path leaving the micro infrastructure is
        // UNCALCULABLE even without a calculation. An empty path passes this check.
        if (!stationTimestamps.keySet().containsAll(stationsUUIDs))
            return RTCState.UNCALCULABLE;
        if (rtcTime == null)
            return RTCState.UNCALCULATED;
        // Folders are compared as absolute paths, without resolving links or "..".
        if (rtcFolder == null || !new File(rtcFolder).getAbsoluteFile().equals(loadedMicroFolder.getAbsoluteFile()))
            return RTCState.UNKNOWN;
        for (String uuid : stationsUUIDs) {
            // The lookup cannot return null because of the containsAll check above. A station
            // changed exactly at rtcTime still counts as updated.
            if (stationTimestamps.get(uuid) > rtcTime)
                return RTCState.OUTDATED;
        }
        return RTCState.UPDATED;
    }

    /**
     * Every locality of the path must be in mapLocalita. The set drops repeated stations.
     */
    public static RTCState getRTCState(InterfacciaOrario io, IDTreno idTreno) {
        Set<String> uuids = new HashSet<>();
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno))
            uuids.add(io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).uuid);
        return getRTCState(uuids, io.getTreni().getRTCTime(idTreno), io.getTreni().getRTCFolder(idTreno));
    }

    /**
     * This works as for a train, on the family path, and has the same precondition on mapLocalita.
     */
    public static RTCState getRTCState(InterfacciaOrario io, int idFamiglia) {
        Set<String> uuids = new HashSet<>();
        for (DatiFamigliaPercorsoLocalita dfpl : io.getFamiglie().getPercorsoFamiglia(idFamiglia))
            uuids.add(io.getInfrastruttura().mapLocalita().get(dfpl.idLocalita).uuid);
        return getRTCState(uuids, io.getFamiglie().getRTCTime(idFamiglia), io.getFamiglie().getRTCFolder(idFamiglia));
    }

    /**
     * Starts watching the input folder. Call it before writing the train files, so that no result
     * can arrive unseen.
     */
    public static WatchService createWatchKey() throws TrilogyException {
        try {
            // mkdirs comes first because only an existing directory can be registered.
            INPUT_FOLDER.mkdirs();
            WatchService watcher = FileSystems.getDefault().newWatchService();
            INPUT_FOLDER.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            // Only creations and modifications are watched. The watcher is added to attese so that
            // reset can close it.
            attese.add(watcher);
            return watcher;
        } catch (IOException ex) {
            throw new TrilogyException(ex.getMessage());
        }
    }

    /**
     * Waits for the flag files (names as returned by ExportUtils2) and returns one result per
     * file, in the order of fileNames. The watcher is closed at the end.
     *
     * @throws TrilogyException when the calculator stops, when no result arrives within the
     * timeout, or (cancelled) when reset interrupts the wait
     */
    public static List<WatcherResult> waitForFiles(WatchService watcher, Collection<String> fileNames) throws TrilogyException {
        // This keeps the order of fileNames. A repeated name gives one entry, so the result list
        // then has fewer items than fileNames.
        Map<String, String> contenuti = new LinkedHashMap<>();
        for (String nome : fileNames)
            contenuti.put(nome, null);
        Set<String> mancanti = new HashSet<>(fileNames);
        try {
            // The timeout runs from the last arrival, not from the start, so three results may
            // take up to 300 s each.
            long ultimoArrivo = System.currentTimeMillis();
            while (!mancanti.isEmpty()) {
                WatchKey key;
                try {
                    // A one-second poll lets the liveness and timeout checks below run at least
                    // once a second, even without events.
                    key = watcher.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // An interrupt, such as from a cancelled worker, is reported as cancelled,
                    // like a watcher that reset has closed.
                    throw new TrilogyException(testo("TrilogyManager.attesaAnnullata"), true);
                }
                if (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // OVERFLOW events carry no Path and are skipped.
                        if (!(event.context() instanceof Path))
                            continue;
                        String nome = event.context().toString();
                        // Only files changed after the watch began count, so a flag left by an
                        // earlier run is not taken for a result; a flag still being written is
                        // read again at its next event.
                        if (mancanti.contains(nome)) {
                            String contenuto = leggiFlag(new File(INPUT_FOLDER, nome));
                            if (contenuto != null) {
                                contenuti.put(nome, contenuto);
                                mancanti.remove(nome);
                                ultimoArrivo = System.currentTimeMillis();
                            }
                        }
                    }
                    // Without reset the key is not signalled again, and later flags would go
                    // unseen.
                    key.reset();
                }
                // This is checked before the liveness test, so results that arrived just as the
                // calculator exited still count.
                if (mancanti.isEmpty())
                    break;
                if (!isRunning())
                    throw new TrilogyException(testo("TrilogyManager.calcolatoreTerminato"));
                // The 1000L keeps the product in long arithmetic.
                if (System.currentTimeMillis() - ultimoArrivo > TIMEOUT_RISULTATO * 1000L)
                    throw new TrilogyException(testo("TrilogyManager.attesaScaduta", TIMEOUT_RISULTATO));
            }
        } catch (ClosedWatchServiceException ex) {
            throw new TrilogyException(testo("TrilogyManager.attesaAnnullata"), true);
        } finally {
            attese.remove(watcher);
            try {
                watcher.close();
            } catch (IOException ex) {
                // ignorato
            }
        }
        List<WatcherResult> risultati = new ArrayList<>();
        for (Map.Entry<String, String> e : contenuti.entrySet()) {
            String nome = e.getKey();
            // For example, "a.flag" gives the key "a". A name without ".flag" is kept as it is.
            String chiave = nome.endsWith(".flag") ? nome.substring(0, nome.length() - ".flag".length()) : nome;
            // The value is never null here, because the loop ends normally only when every name
            // has its content.
            risultati.add(WatcherResult.getWatcherResult(chiave, e.getValue()));
        }
        return risultati;
    }

    /**
     * Content of a complete flag file (one holding the ".train:" status), or null.
     */
    private static String leggiFlag(File f) {
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // A flag still being written, without its ".train:" status, gives null, and the file
            // is read again at its next event.
            return s.contains(".train:") ? s : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Same wait in the background: the awaiter is called on the event thread with the results or
     * with the exception.
     */
    public static void waitForFiles(WatchService watcher, Collection<String> fileNames, TrilogyAwaiter awaiter) {
        new SwingWorker<List<WatcherResult>, Object>() {
            private TrilogyException errore;

            @Override
            protected List<WatcherResult> doInBackground() {
                try {
                    return waitForFiles(watcher, fileNames);
                } catch (TrilogyException ex) {
                    // The exception is kept for done, which runs on the event thread. The null
                    // result then never reaches the awaiter.
                    errore = ex;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (errore != null) {
                    awaiter.trilogyFailed(errore);
                } else {
                    try {
                        awaiter.trilogyDone(get());
                    } catch (Exception ex) {
                        // Other failures of get, such as cancellation of the worker, also reach
                        // the awaiter as a TrilogyException.
                        awaiter.trilogyFailed(new TrilogyException(ex.toString()));
                    }
                }
            }
        }.execute();
    }
}
