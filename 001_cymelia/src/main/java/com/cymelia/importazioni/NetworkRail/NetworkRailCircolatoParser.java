/*
 * Imports gzip-compressed CSV records of observed train movements into "tblCircolato" for the
 * current scenario. The constructor indexes single trains by the schedule ids stored in their
 * names. parse streams the file and hands each record to processaRecord, which filters it, matches
 * it to a train and a stop on that train's route, derives the observed time of day and the delay,
 * and queues an upsert on either the departure or the arrival statement. Batches are flushed every
 * 10000 accepted records and committed once at the end, or rolled back on any exception.
 * fixTransiti rewrites rows already written, so it belongs after parse.
 */
package com.cymelia.importazioni.NetworkRail;

import com.cymelia.fondamentali.worker.ProgressInputStream;
import com.cymelia.fondamentali.worker.ProgressUpdater;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.treni.Treni;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class NetworkRailCircolatoParser {

    private final Connection con;
    private final InterfacciaOrario interfacciaOrario;
    private final DatiScenario datiScenario;
    private final boolean verbose;
    /**
     * When false, only records whose SOURCE is "CORR" are kept; "TD" records are dropped either
     * way.
     */
    private final boolean all;
    /**
     * A null or empty set disables the filter; otherwise only records whose TIPLOC is in the set
     * are imported.
     */
    private final Set<String> tiplocs;
    protected final ProgressUpdater progressUpdater;
    protected final Consumer<Object[]> eventSink;
    /**
     * Route of each train, loaded lazily by processaRecord and never cleared, so later changes to
     * the timetable during an import are not seen.
     */
    private final java.util.Map<IDTreno, List<DatiPercorsoLocalita>> mapPercorsiTreni;

    private final SimpleDateFormat stf;
    private final SimpleDateFormat sdf;
    private final Treni treni;
    /**
     * When true, processaRecord adds the gap between working and published time to each delay.
     */
    private final boolean orarioPubblicato;
    private final int idTipoCodiceTiploc;
    private final int idTipoCodiceStanox;

    /**
     * Keys have the form UID_SCHEDTYPE_yymmdd; when two trains list the same id, the one visited
     * later overwrites the earlier.
     */
    private final java.util.Map<String, IDTreno> scheduleIdtoIdTreno = new HashMap<>();

    /**
     * Upsert keyed on train, stop and day: a conflict rewrites only departure columns and
     * platform, so an arrival row and a departure row for the same stop merge into one record, and
     * scenario and stop type keep their first-inserted values.
     */
    private final static String INSERT_PARTENZA = """
    INSERT INTO "tblCircolato" ("IDTreno", "Passaggio", "Giornata", "OraPartenza", "DifferenzaPartenza", "IDBinarioStazione", "IDScenario", "TipoPassaggio") \
    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    ON CONFLICT ("IDTreno", "Passaggio", "Giornata") DO UPDATE \
    SET "OraPartenza" = excluded."OraPartenza", \
    "DifferenzaPartenza"= EXCLUDED."DifferenzaPartenza", \
    "IDBinarioStazione" = EXCLUDED."IDBinarioStazione"\
    ;""";

    /**
     * Arrival counterpart of INSERT_PARTENZA; it leaves departure columns untouched on conflict.
     */
    private final static String INSERT_ARRIVO = """
    INSERT INTO "tblCircolato" ("IDTreno", "Passaggio", "Giornata", "OraArrivo", "DifferenzaArrivo", "IDBinarioStazione", "IDScenario", "TipoPassaggio") \
    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    ON CONFLICT ("IDTreno", "Passaggio", "Giornata") DO UPDATE \
    SET "OraArrivo" = excluded."OraArrivo", \
    "DifferenzaArrivo" = excluded."DifferenzaArrivo", \
    "IDBinarioStazione" = excluded."IDBinarioStazione" \
    ;""";

    /**
     * In an UPDATE every right-hand side reads the old row, so both times and both delays become
     * the arrival value when present, else the departure value; e.g. arrival delay 60 and
     * departure delay 90 both end as 60.
     */
    private final static String FIX_TRANSITI = """
    UPDATE "tblCircolato"\s
    SET "OraArrivo" = COALESCE("OraArrivo", "OraPartenza"), "OraPartenza" = COALESCE("OraArrivo", "OraPartenza"), "DifferenzaArrivo" = COALESCE("DifferenzaArrivo", "DifferenzaPartenza"), "DifferenzaPartenza" =  COALESCE("DifferenzaArrivo", "DifferenzaPartenza")\s
    WHERE "IDScenario" = ? AND "TipoPassaggio" = 'T' AND ("DifferenzaPartenza" <> "DifferenzaArrivo" OR "DifferenzaPartenza" IS NULL OR "DifferenzaArrivo" IS NULL);""";

    /**
     * The scenario is taken from interfacciaOrario rather than from the ds argument.
     */
    protected NetworkRailCircolatoParser(Connection con, InterfacciaOrario interfacciaOrario, int idTipoCodiceTiploc, int idTipoCodiceStanox, boolean orarioPubblicato, DatiScenario ds, ProgressUpdater progressUpdater, Consumer<Object[]> eventSink, boolean verbose, boolean all, Set<String> tiplocs) {
        this.con = con;
        this.interfacciaOrario = interfacciaOrario;
        this.treni = interfacciaOrario.getTreni();
        this.progressUpdater = progressUpdater;
        this.eventSink = eventSink;
        this.verbose = verbose;
        this.all = all;
        this.tiplocs = tiplocs;
        this.orarioPubblicato = orarioPubblicato;
        this.datiScenario = interfacciaOrario.getDatiScenario();
        this.idTipoCodiceTiploc = idTipoCodiceTiploc;
        this.idTipoCodiceStanox = idTipoCodiceStanox;
        mapPercorsiTreni = new HashMap<>();
        stf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only single trains with a non-empty name are indexed; the name is split on ", " and each
        // part becomes a schedule id pointing to that train.
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
            if (!idTreno.isTrenoSingolo()) continue;
            String comment = interfacciaOrario.getTreni().getNomeTreno(idTreno);
            if (comment == null || comment.isEmpty()) continue;

            for (String scheduleId : comment.split(", ")) {
                if (scheduleId.isEmpty()) continue;
                scheduleIdtoIdTreno.put(scheduleId, idTreno);
            }
        }
    }

    protected void parse(File inputFile, String originalFileName) throws IOException {
        long startMillis = System.currentTimeMillis();
        int read = 0;
        int write = 0;
        // Progress is counted in kilobytes of the compressed file, because ProgressInputStream
        // sits below the gzip decoder.
        progressUpdater.beginStage("Read " + originalFileName, (int) (inputFile.length() / 1024l));

        try {
            // Saved so the finally block can restore the caller's mode whether the import succeeds
            // or fails.
            boolean originalAutoCommit = con.getAutoCommit();
            try (ProgressInputStream progressInputStream = new ProgressInputStream(new FileInputStream(inputFile));
                 BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(progressInputStream)));
                 PreparedStatement insertPartenza = con.prepareStatement(INSERT_PARTENZA);
                 PreparedStatement insertArrivo = con.prepareStatement(INSERT_ARRIVO)) {
                // With auto-commit off, every batch becomes part of one transaction that is
                // committed only after the last flush.
                con.setAutoCommit(false);
                int counter = 0;
                // The first row is the header, so processaRecord can read columns by name.
                CSVParser csvParser = new CSVParser(br, CSVFormat.RFC4180.withFirstRecordAsHeader());
                final int batchSize = 10000;
                for (CSVRecord csvRecord : csvParser) {
                    // read counts every data record, accepted or not, and its value before
                    // increment is the zero-based index used in messages.
                    boolean imported = processaRecord(csvRecord, read++, insertPartenza, insertArrivo);
                    if (!imported) continue;
                    write++;
                    counter += 1;
                    // Only accepted records count toward the batch size; skipped ones never
                    // trigger a flush.
                    if (counter >= batchSize) {
                        insertArrivo.executeBatch();
                        insertPartenza.executeBatch();
                        progressUpdater.setStageProgress((int) (progressInputStream.getTotalNumBytesRead() / 1024l));
                        counter = 0;
                    }
                }

                // Flushes the remainder below 10000 before the single commit.
                insertArrivo.executeBatch();
                insertPartenza.executeBatch();
                progressUpdater.setStageProgress((int) (progressInputStream.getTotalNumBytesRead() / 1024l));
                con.commit();
            } catch (Exception ex) {
                publishImportant("FATAL: " + ex.getMessage());
                con.rollback();
                throw new IOException(ex);
            } finally {
                con.setAutoCommit(originalAutoCommit);
            }
            long elapsed = System.currentTimeMillis() - startMillis;
            // Guards the division for imports that finish within the same millisecond.
            long importSpeed = elapsed == 0 ? 0 : (write * 1000 / elapsed);
            publish("Import completed in " + elapsed + " millis, " + read + " records in, " + write + " records out. " + importSpeed + " records per second");
        } catch (SQLException ex) {
            publish("FATAL: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Runs FIX_TRANSITI once for the scenario; SQL errors are published only in verbose mode and
     * are not rethrown.
     */
    protected void fixTransiti() {
        progressUpdater.beginStage("Check actual timetable", true);
        try {
            boolean originalAutoCommit = con.getAutoCommit();
            try (PreparedStatement fixTransiti = con.prepareStatement(FIX_TRANSITI)) {
                fixTransiti.setInt(1, datiScenario.idScenario);
                fixTransiti.executeUpdate();
            } finally {
                con.setAutoCommit(originalAutoCommit);
            }
        } catch (SQLException ex) {
            publish("FATAL: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Last message sent by either publish method, used to drop an immediate repeat of the same
     * message.
     */
    private String[] lastEvent = null;

    /**
     * Routine messages go out only in verbose mode.
     */
    private void publish(String... data) {
        if (!verbose || lastEvent != null && Arrays.equals(lastEvent, data)) return;
        eventSink.accept(data);
        lastEvent = data;
    }

    /**
     * Sent regardless of verbose; only an exact repeat of the previous message is suppressed.
     */
    private void publishImportant(String... data) {
        if (lastEvent != null && Arrays.equals(lastEvent, data)) return;
        eventSink.accept(data);
        lastEvent = data;
    }

    /**
     * Returns true only when a row was added to one of the two batches; every rejection path
     * returns false.
     */
    private boolean processaRecord(CSVRecord record, int index, PreparedStatement insertPartenza, PreparedStatement insertArrivo) {
        // These column lookups sit outside the try below, so one that throws reaches parse's catch
        // and rolls back the whole import.
        String evento = record.get("EVENT");
        // DESTINATION is handled as an arrival, since only DEPARTURE sets partenza.
        if (!evento.equals("ARRIVAL") && !evento.equals("DESTINATION") && !evento.equals("DEPARTURE")) return false;
        String source = record.get("SOURCE");
        if (source.equals("TD")) return false;
        if (!source.equals("CORR") && !all) return false; // scarta le fonti diverse da CORR se non all
        String pianificato = record.get("PLN_TIME");
        if (pianificato.isEmpty()) {
            publish("Line " + index + " malformed. Missing planned time.");
            return false;
        }
        String scheduleStartDate = record.get("SCHED_START");
        if (scheduleStartDate == null || scheduleStartDate.isEmpty()) return false;
        String uid = record.get("UID");
        String scheduleType = record.get("SCHED_TYPE");
        // The start date loses its dashes and its first two characters, so yyyy-MM-dd becomes
        // yyMMdd, matching the keys built in the constructor.
        String scheduleId = String.format("%s_%s_%s", uid, scheduleType, scheduleStartDate.replaceAll("-", "").substring(2));
        IDTreno idTreno = scheduleIdtoIdTreno.get(scheduleId);
        if (idTreno == null) {
            publish("Unknown train ID: " + scheduleId);
            return false;
        }
        String tiploc = record.get("TIPLOC");
        // STANOX codes are compared as five digits, so "1234" becomes "01234".
        String stanox = StringUtils.leftPad(record.get("STANOX"), 5, "0");
        if (tiplocs != null && !tiplocs.isEmpty() && !tiplocs.contains(tiploc))
            return false;
        // The route is fetched once per train and reused for all of its records.
        List<DatiPercorsoLocalita> ldpl = mapPercorsiTreni.computeIfAbsent(idTreno, treni::getPercorsoTrenoSingolo);
        try {
            String tempoOrigine = record.get("DEP_TIME");
            String osservato = record.get("ACT_TIME");
            // A missing or malformed timestamp throws a DateTimeParseException, a RuntimeException
            // that is caught at the end and reported as an internal error.
            Instant instantOrigine = Instant.parse(tempoOrigine);
            Instant instantPianificato = Instant.parse(pianificato);
            Instant instantOsservato = Instant.parse(osservato);
            // The day comes from the origin departure in London time, so a stop reached after
            // midnight still belongs to the day the train started.
            LocalDate dataOrigine = LocalDateTime.ofInstant(instantOrigine, ZoneId.of("Europe/London")).toLocalDate();
            LocalTime timePianificato = LocalDateTime.ofInstant(instantPianificato, ZoneId.of("Europe/London")).toLocalTime();
            boolean partenza = evento.equals("DEPARTURE");
            // Planned London time as seconds since midnight, e.g. 23:50 gives 85800.
            long pianificatoSecondi = Duration.between(LocalTime.MIDNIGHT, timePianificato).getSeconds();
            // STANOX is tried first and TIPLOC only as a fallback.
            int passaggio = findPassaggio(ldpl, partenza, pianificatoSecondi, stanox, idTipoCodiceStanox);
            if (passaggio == -1)
                passaggio = findPassaggio(ldpl, partenza, pianificatoSecondi, tiploc, idTipoCodiceTiploc);
            if (passaggio == -1) {
                publishImportant(String.format("Train %s (%s) does not pass station %s", scheduleId, interfacciaOrario.getTreni().getNumeroTreno(idTreno), tiploc));
                return false;
            }
            // Relies on passaggio being the one-based position of the stop in the route list.
            DatiPercorsoLocalita dpl = ldpl.get(passaggio - 1);

            // Day offset from the scenario start; records outside zero to durata minus one are
            // dropped without a message.
            int giornata = (int) ChronoUnit.DAYS.between(datiScenario.dataInizio.toLocalDate(), dataOrigine);
            if (giornata < 0 || giornata >= datiScenario.durata) return false;
            // A day on which the train does not run is only reported; the record is still
            // imported.
            if (!circolaNellaGiornata(idTreno, giornata, passaggio)) {
                publish(String.format("Train %s (%s) does not run on day %s", scheduleId, interfacciaOrario.getTreni().getNumeroTreno(idTreno), dataOrigine));
            }

            // A planned time more than 120 seconds from the timetable is reported but does not
            // reject the record.
            long errorePianificatoFeeds = distance((partenza ? dpl.oraPartenza : dpl.oraArrivo).intValue(), pianificatoSecondi);
            if (errorePianificatoFeeds > 120) // Accetta 2 minuti di slittamento
                publish(String.format("Train %s (%s) has wrong planned time at %s: %s", scheduleId, interfacciaOrario.getTreni().getNumeroTreno(idTreno), tiploc, pianificato));

            int ora = instantOsservato.atZone(ZoneId.of("Europe/London")).toLocalTime().toSecondOfDay();

            // Observed time is a London time of day; it is shifted by whole days until it lies within
            // 12 hours of the timetable time, so a train running just after midnight against a
            // 23:50 schedule gets 86400 + seconds instead of a small value. Only done when the
            // timetable has the matching time.
            if (partenza && dpl.oraPartenza != null) {
                while (ora < dpl.oraPartenza - 43200) ora += 86400;
                while (ora > dpl.oraPartenza + 43200) ora -= 86400;
            } else if (!partenza && dpl.oraArrivo != null) {
                while (ora < dpl.oraArrivo - 43200) ora += 86400;
                while (ora > dpl.oraArrivo + 43200) ora -= 86400;
            }

            // Positive means late: observed minus planned in seconds, computed on instants so it
            // stays correct across midnight.
            long diff = ChronoUnit.SECONDS.between(instantPianificato, instantOsservato);
            // The working minus published gap is added to the delay; e.g. working departure 36060,
            // published 36000 and a raw delay of 120 give 180.
            if (orarioPubblicato) {
                if (partenza) {
                    if (dpl.oraPartenza != null && dpl.partenzaPubblicata != null)
                        diff += (dpl.oraPartenza - dpl.partenzaPubblicata);
                } else {
                    if (dpl.oraArrivo != null && dpl.arrivoPubblicato != null)
                        diff += (dpl.oraArrivo - dpl.arrivoPubblicato);
                }
            }

            while (diff < -43200) diff += 86400;
            while (diff > 43200) diff -= 86400;

            DatiScostamento ds = new DatiScostamento();

            ds.idTreno = idTreno.getIDTreno();
            ds.passaggio = passaggio;
            ds.partenza = partenza;
            ds.ora = ora;
            ds.giornata = giornata;
            ds.differenza = (int) diff;
            ds.tipoPassaggio = dpl.tipoPassaggio;
            // An empty PLATFORM leaves the platform id null, which batchStatement writes as SQL
            // NULL.
            String piazzamento = record.get("PLATFORM").trim();
            if (piazzamento != null && !piazzamento.isEmpty())
                ds.idBinarioPiazzamento = getIDBinario(dpl.idLocalita, piazzamento);

            try {
                batchStatement(ds, partenza ? insertPartenza : insertArrivo);
                return true;
            } catch (SQLException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
                publishImportant(String.format("Train %s (%s), error writing actual data: %s", scheduleId, interfacciaOrario.getTreni().getNumeroTreno(idTreno), ex.getLocalizedMessage()));
            }
        } catch (RuntimeException ex) {
            publishImportant("Internal error: " + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Among non-interpolated stops whose code of the given type equals codice and which carry the
     * needed time, picks the one whose time is closest on the 24-hour clock to the planned time,
     * so a route that visits a place twice maps to the right visit; returns -1 when nothing
     * matches.
     */
    private int findPassaggio(List<DatiPercorsoLocalita> ldpl, boolean partenza, long pianificatoSecondi, String codice, int idTipoCodice) {
        return ldpl.stream()
                .filter(dpl -> !dpl.orarioInterpolato)
                .filter(dpl -> Objects.equals(interfacciaOrario.getInfrastruttura().getNomeLocalita(dpl.idLocalita, idTipoCodice), codice))
                .filter(dpl -> partenza ? dpl.oraPartenza != null : dpl.oraArrivo != null)
                .sorted((o1, o2) -> {
                    // On equal distances the stable sort keeps route order, so the earlier stop
                    // wins.
                    if (partenza) {
                        long diff1 = distance(o1.oraPartenza, pianificatoSecondi);
                        long diff2 = distance(o2.oraPartenza, pianificatoSecondi);
                        return Long.compare(diff1, diff2);
                    }
                    long diff1 = distance(o1.oraArrivo, pianificatoSecondi);
                    long diff2 = distance(o2.oraArrivo, pianificatoSecondi);
                    return Long.compare(diff1, diff2);
                })
                .findFirst().map(dpl -> dpl.passaggio).orElse(-1);
    }

    /**
     * Circular distance on a 24-hour clock, from 0 to 43200; e.g. 86000 and 400 are 85600 apart
     * directly, so the result is 86400 - 85600 = 800.
     */
    static long distance(long time1, long time2) {
        // Adding a day first keeps values down to -86400 non-negative before the modulo.
        time1 += 86400;
        time2 += 86400;
        time1 %= 86400; // Forza a stare in un giorno
        time2 %= 86400;
        long diff = Math.abs(time1 - time2);
        if (diff < 43200) return diff;
        return 86400 - diff;
    }

    /**
     * Periodicity entries that start after this stop are skipped; an entry with an idServizio
     * counts as running on every day, while one without is checked against its occorrenze flag for
     * the day.
     */
    private boolean circolaNellaGiornata(IDTreno idTreno, int giornata, int passaggio) {
        for (DatiPeriodicitaTreno datiPeriodicitaTreno : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
            if (datiPeriodicitaTreno.daPassaggio > passaggio) continue; // Circola da dopo, salta
            if (datiPeriodicitaTreno.idServizio == null) {
                if (datiPeriodicitaTreno.occorrenze[giornata])
                    return true;
            } else
                return true;
        }
        return false;
    }

    /**
     * Returns the key of a track at the station with a description that, trimmed, equals the
     * platform name, or null when the station has no tracks or none matches.
     */
    private Integer getIDBinario(int idLocalita, String nomeBinario) {
        Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);
        if (binariStazione != null) {
            // Ciclo sui binari
            for (Map.Entry<Integer, DatiBinario> entry : binariStazione.entrySet()) {
                for (String value : entry.getValue().mappaDescrizioniBinario.values()) {
                    if (value != null && value.trim().equals(nomeBinario))
                        return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Binds the eight placeholders in the column order shared by both INSERT statements, so fourth
     * and fifth land in the departure or arrival columns depending on the statement given.
     */
    void batchStatement(DatiScostamento ds, PreparedStatement statement) throws SQLException {
        statement.clearParameters();
        statement.setInt(1, ds.idTreno);
        statement.setInt(2, ds.passaggio);
        statement.setInt(3, ds.giornata);
        statement.setInt(4, ds.ora);
        statement.setInt(5, ds.differenza);
        if (ds.idBinarioPiazzamento != null)
            statement.setInt(6, ds.idBinarioPiazzamento);
        else
            statement.setNull(6, Types.INTEGER);

        statement.setInt(7, datiScenario.idScenario);
        // The first letter of the enum constant name is stored; FIX_TRANSITI selects rows whose
        // letter is 'T'.
        statement.setString(8, ds.tipoPassaggio.name().substring(0, 1));
        statement.addBatch();
    }

}
