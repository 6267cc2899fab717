/*
 * Imports a timetable in JSON form, plus the actual running times and platforms for it, into the
 * timetable model and the tblCircolato table of one scenario. The constructor builds lookup caches
 * once: location code to location id, "location/track" code to track id, and train uid to the
 * trains whose name lists that uid. A day parser from creaParserGiornaliero then reads the planned
 * tracks with parseOrario, either creating trains or adding the day to a matching one. It also
 * records, per uid, which route position each progressive stop number landed on. parseAndamenti
 * and parseBinari read that record from the same day-parser instance, so parseOrario must run on
 * it first, or every record is reported as a missing progressive stop. Messages go to eventSink;
 * publish sends only in verbose mode, while publishImportant always sends.
 */
package com.cymelia.importazioni.FNM;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Table;
import com.impossibl.postgres.utils.guava.Strings;
import com.cymelia.fondamentali.worker.ProgressUpdater;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.importazioni.FNM.json.AndamentoTreno;
import com.cymelia.importazioni.FNM.json.BinarioTreno;
import com.cymelia.importazioni.FNM.json.LocalitaTraccia;
import com.cymelia.importazioni.FNM.json.OrarioPianificato;
import com.cymelia.importazioni.FNM.json.Traccia;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

public class ParserOrarioFNM {

    protected final ResourceBundle testi;
    /**
     * JDBC connection for the tblCircolato writes; parse switches off auto-commit and fixTransiti
     * reads the mode, and both put the original mode back in a finally block.
     */
    protected final Connection con;
    protected final InterfacciaOrario interfacciaOrario;
    protected final ParserOrarioFNMParametri parametri;
    protected final DatiScenario datiScenario;
    /**
     * Used by creaPercorso to extend a route from its last location to the next location of a
     * track, adding whatever intermediate locations the infrastructure requires.
     */
    protected final UtilitaModificaPercorsoTreno umpt;
    /**
     * Read once from the parameters; it gates publish only, so publishImportant messages are sent
     * regardless.
     */
    private final boolean verbose;

    protected final ProgressUpdater progressUpdater;
    protected final Consumer<Object[]> eventSink;

    /**
     * Upsert keyed on (IDTreno, Passaggio, Giornata): on conflict only DifferenzaPartenza is
     * overwritten, so an arrival delay already stored for the same passage survives. Parameter 7
     * repeats the delay for the update branch.
     */
    private static final String INSERT_PARTENZA = "INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaPartenza\", \"IDScenario\", \"TipoPassaggio\") VALUES (?, ?, ?, ?, ?, ?)\n"
            + "ON CONFLICT (\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET \"DifferenzaPartenza\"=?;";
    /**
     * Same upsert shape as INSERT_PARTENZA, but it writes and overwrites only DifferenzaArrivo, so
     * arrival and departure records for one passage merge into a single row.
     */
    private static final String INSERT_ARRIVO = "INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"IDScenario\", \"TipoPassaggio\") VALUES (?, ?, ?, ?, ?, ?)\n"
            + "ON CONFLICT (\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET \"DifferenzaArrivo\"=?;";
    /**
     * Upsert for the platform of a passage; on conflict only IDBinarioStazione changes, so a NULL
     * bound to parameter 7 clears a platform stored earlier.
     */
    private static final String INSERT_BINARIO = "INSERT INTO \"tblCircolato\" (\"IDTreno\", \"Passaggio\", \"Giornata\", \"IDBinarioStazione\", \"IDScenario\", \"TipoPassaggio\") VALUES (?, ?, ?, ?, ?, ?)\n"
            + "ON CONFLICT (\"IDTreno\", \"Passaggio\", \"Giornata\") DO UPDATE SET \"IDBinarioStazione\"=?;";
    /**
     * For transit rows ('T') of the scenario whose two differences disagree or are partly missing,
     * both columns become their average, with a missing side replaced by the other. Example:
     * departure 120, arrival 60 gives 90 in both; departure NULL, arrival 60 gives (60+60)/2 = 60.
     * In PostgreSQL every SET expression reads the row's old values, so both columns get the same
     * result.
     */
    private static final String FIX_TRANSITI = "UPDATE \"tblCircolato\" \n"
            + "SET \"DifferenzaPartenza\" = (COALESCE(\"DifferenzaPartenza\", \"DifferenzaArrivo\") + COALESCE(\"DifferenzaArrivo\", \"DifferenzaPartenza\")) / 2, \"DifferenzaArrivo\" =  (COALESCE(\"DifferenzaPartenza\", \"DifferenzaArrivo\") + COALESCE(\"DifferenzaArrivo\", \"DifferenzaPartenza\")) / 2 \n"
            + "WHERE \"IDScenario\" = ? AND \"TipoPassaggio\" = 'T' AND (\"DifferenzaPartenza\" <> \"DifferenzaArrivo\" OR \"DifferenzaPartenza\" IS NULL OR \"DifferenzaArrivo\" IS NULL);";

    /**
     * Keyed by each location's description of the configured code type; if two locations share a
     * code, the one visited later in the constructor wins.
     */
    private final Map<String, Integer> codiceLocalitaToIdCache = new HashMap();
    /**
     * Keyed by "locationCode/trackCode", for example "ABC/3", with the track code taken from the
     * configured track code type.
     */
    private final Map<String, Integer> codiceLocalitaBinarioToIdCache = new HashMap();
    /**
     * One uid can map to several trains, one per merged variant, and one train can sit under
     * several uids when its name holds a comma-separated list. importaTreno adds each train it
     * creates, so later tracks in the same run can merge into it.
     */
    private final Multimap<String, IDTreno> uidToIdCache = MultimapBuilder.treeKeys().hashSetValues().build();

    /**
     * All caches are filled here once, from the infrastructure and the trains present at
     * construction; apart from the trains importaTreno adds, later changes to the model are not
     * seen.
     */
    public ParserOrarioFNM(
            ParserOrarioFNMParametri parametri,
            DatiScenario datiScenario,
            InterfacciaOrario interfacciaOrario,
            Connection con,
            ProgressUpdater progressUpdater,
            Consumer<Object[]> eventSink) {
        this.parametri = parametri;
        testi = ResourceBundle.getBundle("com.cymelia.importazioni.FNM.testi", TrenoMain.lingua);
        this.interfacciaOrario = interfacciaOrario;
        this.con = con;
        umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
        this.datiScenario = datiScenario;
        this.progressUpdater = progressUpdater;
        this.eventSink = eventSink;
        verbose = parametri.isVerboseLog();

        // Each location's tracks are cached under the location's code, so a track lookup needs
        // both codes, matching the way the JSON records give an impianto and a binario.
        for (DatiLocalita datiLocalita : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            String codiceLocalita = datiLocalita.getDescrizione(parametri.getTipoCodiceLocalita());
            codiceLocalitaToIdCache.put(codiceLocalita, datiLocalita.idLocalita);
            Map<Integer, DatiBinario> binariStazione = interfacciaOrario.getInfrastruttura().getBinariStazione(datiLocalita.idLocalita);
            for (DatiBinario datiBinario : binariStazione.values()) {
                String codiceBinario = datiBinario.getDescrizione(parametri.getTipoCodiceBinario());
                codiceLocalitaBinarioToIdCache.put(codiceLocalita + "/" + codiceBinario, datiBinario.idBinario);
            }
        }
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
            String nomeTreno = interfacciaOrario.getTreni().getNomeTreno(idTreno);
            // Trains without a name cannot be matched by uid and are left out of the cache.
            if (nomeTreno == null) {
                continue;
            }
            // The pattern splits on a comma followed by an optional space, so "A, B,C" yields the
            // uids A, B and C.
            for (String uid : nomeTreno.split(", ?")) {
                uidToIdCache.put(uid, idTreno);
            }
        }
    }

    /**
     * Sends the message parts as a single array to eventSink, but only in verbose mode.
     */
    private void publish(String... data) {
        if (verbose) {
            eventSink.accept(data);
        }
    }

    /**
     * Sends the message regardless of the verbose setting; used for every per-record warning and
     * error.
     */
    private void publishImportant(String... data) {
        eventSink.accept(data);
    }

    /**
     * The GZIPInputStream constructor reads the gzip header and throws ZipException when the file
     * is not gzip, in which case the file is opened again and read as plain text; both paths
     * decode the bytes as US-ASCII.
     */
    public static BufferedReader openReader(File file) throws IOException {
        try {
            return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.US_ASCII));
        } catch (ZipException ex) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Outcome of importaTreno, tallied by parseOrario: CREATO for a new train, UNITO when the day
     * is added to a matching existing train, SALTATO when no location of the track is of interest,
     * ERRORE when the route fails or an exception is caught.
     */
    public static enum EsitoImportaTreno {
        CREATO,
        UNITO,
        SALTATO,
        ERRORE;
    }

    /**
     * Each day parser owns its own progressive-stop table, so the same instance must handle a
     * day's schedule and then its running data and platforms.
     */
    public ParserOrarioGiornalieroFNM creaParserGiornaliero(LocalDate data) {
        return new ParserOrarioGiornalieroFNM(data);
    }

    /**
     * A non-static inner class, so every day parser shares the outer caches; trains created for
     * one day can therefore be merged with tracks of another day.
     */
    public class ParserOrarioGiornalieroFNM {

        private final LocalDate data;

        /**
         * Row is the train uid, column the progressive stop number (progFerm), and the value is
         * the 1-based route position the stop got in creaPercorso. It counts any nodes appended by
         * the route extension before it, so for stops 10, 20, 30 with one inserted location
         * between 10 and 20, the values are 1, 3 and 4.
         */
        private final Table<String, Integer, Integer> uidTrenoProgressivoFermataPassaggio = HashBasedTable.create();

        public ParserOrarioGiornalieroFNM(LocalDate data) {
            this.data = data;
        }

        /**
         * Deserializes the whole file at once with case-insensitive property names and imports
         * each track. It saves the model a single time at the end and returns a summary such as
         * "I: 3, M: 1, S: 0, E: 2" (created, merged, skipped, errors). It returns null when the
         * file cannot be read or the import or save fails.
         */
        public String parseOrario(File file, String originalFileName) throws Exception {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            try {
                OrarioPianificato orarioPianificato = objectMapper.readValue(file, OrarioPianificato.class);
                // The stage total is the number of tracks, and the loop advances it by one per
                // track, whatever that track's outcome.
                progressUpdater.beginStage("Import " + originalFileName, orarioPianificato.getTracce().size());
                try {
                    int imported = 0, skipped = 0, merged = 0, errors = 0;
                    for (Traccia traccia : orarioPianificato.getTracce()) {
                        EsitoImportaTreno esitoImportaTreno = importaTreno(traccia);
                        switch (esitoImportaTreno) {
                            case CREATO:
                                imported++;
                                break;
                            case ERRORE:
                                errors++;
                                break;
                            case SALTATO:
                                skipped++;
                                break;
                            case UNITO:
                                merged++;
                                break;
                        }
                        progressUpdater.incrementStageProgress();
                    }
                    // The model is saved once after all tracks; NESSUNA_MODIFICA counts as
                    // success, and any other non-OK result throws. The throw is caught just below,
                    // so the method reports it and returns null.
                    PersistenzaHelper.ErroreSalvataggioDatiComuniEnum erroriSalvataggio = interfacciaOrario.salvaDatiComuniEOrario();
                    if (erroriSalvataggio != PersistenzaHelper.ErroreSalvataggioDatiComuniEnum.OK) {
                        ResourceBundle testiMotoreOrario = ResourceBundle.getBundle("com.cymelia.motoreOrario.testi", TrenoMain.lingua);
                        switch (erroriSalvataggio) {
                            case VALORI_VUOTI_NON_PERMESSI:
                                throw new RuntimeException(testiMotoreOrario.getString("InterfacciaOrario.valoriVuotiNonPermessi"));
                            case NESSUNA_MODIFICA:
                                break;
                            default:
                                throw new RuntimeException(testiMotoreOrario.getString("InterfacciaOrario.erroreSalvataggioGenerico"));
                        }
                    }
                    return String.format("I: %d, M: %d, S: %d, E: %d", imported, merged, skipped, errors);
                } catch (Exception ex) {
                    Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, "Fatal error reading " + originalFileName + ": " + ex.getMessage(), ex);
                    publishImportant("Fatal error importing trains from " + originalFileName + ": " + ex.getMessage());
                    return null;
                }
            } catch (Exception ex) {
                progressUpdater.beginStage("Import " + originalFileName);
                Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, "Fatal error reading " + originalFileName + ": " + ex.getMessage(), ex);
                publishImportant("Fatal error reading " + originalFileName + ": " + ex.getMessage());
                return null;
            }
        }

        /**
         * Always appends a suffix, starting at "#1" and counting up until no train has that
         * number. Example: with "1234#1" taken and "1234#2" free, it returns "1234#2".
         */
        private String getNumeroTrenoUnivoco(String numero) {
            int i = 1;
            String numeroUnivoco = numero + "#" + i++;

            while (interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroUnivoco) != null) {
                numeroUnivoco = numero + "#" + i++;
            }
            return numeroUnivoco;
        }

        /**
         * Returns true at the first known location accepted by parametri.isLocalitaInteressante;
         * an empty location list gives false. Unknown codes are reported only up to that first
         * match, and creaPercorso reports them again while building the route.
         */
        private boolean isTracciaInteressante(Traccia traccia) {
            for (LocalitaTraccia localitaTraccia : traccia.getLocalitaTraccia()) {
                String codiceLocalita = localitaTraccia.getImpianto();
                if (!codiceLocalitaToIdCache.containsKey(codiceLocalita)) {
                    publishImportant("Orario " + data + ", località sconosciuta: " + codiceLocalita);
                }
                Integer idLocalita = codiceLocalitaToIdCache.get(codiceLocalita);
                if (idLocalita != null && parametri.isLocalitaInteressante(idLocalita)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds the route first, because both the merge check and a new train need it. Then, for
         * the first existing train with the same uid whose route is similar, it marks this day.
         * Otherwise it creates a new train, names it with the uid and gives it a periodicity with
         * only this day. Any exception leads to ERRORE, and a train already created in this call
         * is deleted.
         */
        private EsitoImportaTreno importaTreno(Traccia traccia) {
            if (!isTracciaInteressante(traccia)) {
                return EsitoImportaTreno.SALTATO;
            }
            IDTreno idTreno = null;
            try {
                // Day index within the scenario, taken from midnight of the parser's date in the
                // system time zone; it indexes the occorrenze arrays below.
                int giornata = interfacciaOrario.getDatiScenario().giornoDaData(Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                String uid = traccia.getTreno().getUid();
                String numero = traccia.getTreno().getNt().toString();
                String codiceCategoria = traccia.getCategoria();

                LinkedList<DatiPercorsoLocalita> percorso = creaPercorso(uid, codiceCategoria, traccia.getLocalitaTraccia());
                if (percorso == null) {
                    return EsitoImportaTreno.ERRORE;
                }

                // Candidates come from the uid cache, so only trains whose name lists this uid can
                // receive the merge.
                for (Iterator<IDTreno> iterator = uidToIdCache.get(uid).iterator(); iterator.hasNext();) {
                    IDTreno idTrenoEsistente = iterator.next();
                    LinkedList<DatiPercorsoLocalita> percorsoEsistente = interfacciaOrario.getTreni().getPercorso(idTrenoEsistente);
                    if (percorsoSimile(percorsoEsistente, percorso)) {
                        LinkedList<DatiPeriodicitaTreno> periodicitaTreno = interfacciaOrario.getTreni().getPeriodicitaTreno(idTrenoEsistente);
                        for (Iterator<DatiPeriodicitaTreno> iterator2 = periodicitaTreno.iterator(); iterator2.hasNext();) {
                            DatiPeriodicitaTreno datiPeriodicitaTreno = iterator2.next();
                            // The day is set on every periodicity entry of the matched train, and
                            // the list is written back so the model stores the change.
                            datiPeriodicitaTreno.occorrenze[giornata] = true;
                        }
                        interfacciaOrario.getTreni().setPeriodicitaTreno(idTrenoEsistente, periodicitaTreno);
                        return EsitoImportaTreno.UNITO;
                    }
                }

                numero = traccia.getTreno().getNt().toString();
                String numeroTrenoUnivoco = getNumeroTrenoUnivoco(numero);
                // The train id is assigned here; from this point a failure makes the catch block
                // delete the half-built train.
                idTreno = interfacciaOrario.getTreni().creaNuovoTreno(numeroTrenoUnivoco, percorso);
                interfacciaOrario.getTreni().setNomeTreno(idTreno, uid);

                // The category is looked up by the track's category code in the configured code
                // type; if none matches, the train keeps whatever category creaNuovoTreno gave it.
                IDatiCategoriaTreno categoriaDaNome = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaDaNome(parametri.getTipoCodiceCategoria(), codiceCategoria);
                if (categoriaDaNome != null) {
                    interfacciaOrario.getTreni().setCategoriaTreno(idTreno, categoriaDaNome.getID());
                }

                // Cached right away so a later track with the same uid in this file can be merged
                // into this train.
                uidToIdCache.put(uid, idTreno);

                LinkedList<DatiPeriodicitaTreno> periodicitaTreno = new LinkedList<>();
                // One flag per scenario day; a giornata outside 0..durata-1 throws, and the catch
                // turns that into ERRORE after deleting the train.
                boolean[] occorrenze = new boolean[datiScenario.durata];
                Arrays.fill(occorrenze, false);
                occorrenze[giornata] = true;
                periodicitaTreno.add(new DatiPeriodicitaTreno(idTreno, 1, occorrenze));
                interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, periodicitaTreno);

                return EsitoImportaTreno.CREATO;

            } catch (Exception ex) {
                Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, null, ex);
                // idTreno is non-null only after creaNuovoTreno, so failures during the merge path
                // delete nothing.
                if (idTreno != null) {
                    try {
                        interfacciaOrario.getTreni().eliminaTreno(idTreno);
                    } catch (PermessiException ex1) {
                        Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                }
                publishImportant("Orario " + data + ", impossibile salvare " + traccia.getTreno().getUid() + ": " + ex.getMessage());
                return EsitoImportaTreno.ERRORE;
            }
        }

        /**
         * Turns the track's locations into a route: the first usable location starts it, and each
         * later one is reached by extending the route. Unknown locations and locations with
         * neither time are skipped with a message. It returns null when an extension fails or
         * fewer than two nodes remain. Along the way it fills the progressive-stop table and
         * assigns the arcs.
         */
        private LinkedList<DatiPercorsoLocalita> creaPercorso(String uid, String codiceCategoria, List<LocalitaTraccia> localitaTraccias) {
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            for (LocalitaTraccia localitaTraccia : localitaTraccias) {
                String codiceLocalita = localitaTraccia.getImpianto();
                if (!codiceLocalitaToIdCache.containsKey(codiceLocalita)) {
                    publishImportant("Orario " + data + ", località sconosciuta: " + codiceLocalita);
                    continue;
                }
                // A location with neither arrival nor departure is left out of the route, and its
                // progFerm gets no table entry, so running data for it is later reported as not
                // found.
                if (localitaTraccia.getArrivoSecondi() == null && localitaTraccia.getPartenzaSecondi() == null) {
                    publishImportant("Orario " + data + ", treno " + uid + ", orari mancanti a " + codiceLocalita);
                    continue;
                }
                Integer idLocalita = codiceLocalitaToIdCache.get(codiceLocalita);
                if (percorso.isEmpty()) {
                    DatiPercorsoLocalita datiPercorsoLocalita = new DatiPercorsoLocalita();
                    datiPercorsoLocalita.idLocalita = idLocalita;
                    percorso.add(datiPercorsoLocalita);
                } else {
                    // Extends by shortest distance travelled, in strict mode when the parameters
                    // ask for it. Any non-OK result aborts the route, but only the two "not
                    // connected" results name the pair of locations in the message.
                    UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.DISTANZA_PERCORSA, null, parametri.isModoRigoroso());
                    if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                        if (risultato == UtilitaModificaPercorsoTreno.Risultato.LOCALITA_NON_RAGGIUNGIBILE || risultato == UtilitaModificaPercorsoTreno.Risultato.PERCORSO_NON_TROVATO) {
                            int idLoc1 = percorso.getLast().idLocalita;
                            String loc1 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLoc1, parametri.getIdTipoCodiceLocalita());
                            String loc2 = interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, parametri.getIdTipoCodiceLocalita());
                            publishImportant(String.format("Orario %s, errore percorso treno %s, località non collegate: %s - %s", data, uid, loc1, loc2));
                        }
                        return null;
                    }
                }
                // The node just reached is the track's own location, so its times are marked as
                // not interpolated; percorsoSimile relies on that flag to compare only these
                // nodes.
                percorso.getLast().orarioInterpolato = false;
                percorso.getLast().oraArrivo = localitaTraccia.getArrivoSecondi();
                percorso.getLast().oraPartenza = localitaTraccia.getPartenzaSecondi();
                percorso.getLast().tipoPassaggio = localitaTraccia.isFermata() ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO;
                // A one-sided time is copied to the other side. Example: departure 36000 with no
                // arrival makes both 36000, so every route node from the track has both times set.
                if (percorso.getLast().oraArrivo == null) {
                    percorso.getLast().oraArrivo = percorso.getLast().oraPartenza;
                }
                if (percorso.getLast().oraPartenza == null) {
                    percorso.getLast().oraPartenza = percorso.getLast().oraArrivo;
                }
                // Recorded before the route is known to be valid, so entries stay even if the
                // method later returns null; a later track with the same uid and progFerm
                // overwrites the value.
                uidTrenoProgressivoFermataPassaggio.put(uid, localitaTraccia.getProgFerm(), percorso.size());
                String codicebinario = localitaTraccia.getBinario();
                // Empty and "X" mean no platform; an unknown code is reported and stored as null,
                // because the cache lookup returns null.
                if (!Strings.isNullOrEmpty(codicebinario) && !"X".equals(codicebinario)) {
                    if (!codiceLocalitaBinarioToIdCache.containsKey(codiceLocalita + "/" + codicebinario)) {
                        publishImportant("Orario " + data + ", binario sconosciuto: " + codiceLocalita + "/" + codicebinario);
                    }
                    percorso.getLast().idBinarioPiazzamento = codiceLocalitaBinarioToIdCache.get(codiceLocalita + "/" + codicebinario);
                }
            }
            // Fills in times for the intermediate nodes added by the extensions, after all the
            // track's own times are set.
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, true, false);
            // Problems found by the route check are only reported with the uid; they do not stop
            // the import.
            interfacciaOrario.getTreni().controllaPercorsoTreno(null, percorso, error -> publishImportant(uid + ": " + error));
            if (percorso.size() < 1) {
                publishImportant("Orario " + data + ", treno " + uid + ", nessuna località");
                return null;
            } else if (percorso.size() < 2) {
                publishImportant("Orario " + data + ", treno " + uid + ", solo una località: "
                        + interfacciaOrario.getInfrastruttura().getNomeLocalita(percorso.getFirst().idLocalita, parametri.getIdTipoCodiceLocalita()));
                return null;
            }

            // For each pair yielded by PairIterable.from(percorso), the arc on the first node is
            // chosen from the two nodes' locations and the track's category code.
            for (Pair<DatiPercorsoLocalita> pair : PairIterable.from(percorso)) {
                DatiPercorsoLocalita provenienza = pair.getFirst();
                DatiPercorsoLocalita destinazione = pair.getSecond();
                
                provenienza.datiPercorsoArco.idArco = getIdArco(provenienza, destinazione, codiceCategoria);
            }
            return percorso;
        }
        
        /**
         * Picks an arc from origin to destination in two full scans of all arcs. The first scan
         * looks at the code of the arc's line, the second at the arc's own description, both in
         * the configured line code type and split on '#'. An arc matches when a fragment equals
         * the category code. Example: code "R#S5" matches category "S5". If nothing matches, the
         * origin node keeps the arc it already has.
         */
        private int getIdArco(DatiPercorsoLocalita provenienza, DatiPercorsoLocalita destinazione, String codiceCategoria) {
            int idLocalitaProvenienza = provenienza.idLocalita;
            int idLocalitaDestinazione = destinazione.idLocalita;
            for (DatiArco datiArco : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                // Only arcs assigned to a line take part in this first pass, since the line's code
                // is what is compared.
                if (datiArco.idLocalitaProvenienza == idLocalitaProvenienza && datiArco.idLocalitaDestinazione == idLocalitaDestinazione && datiArco.idLinea != null) {
                    IDatiLinea datiLinea = interfacciaOrario.getInfrastruttura().getLineaDaID(datiArco.idLinea);
                    String codiceLinea = datiLinea.getDescrizione(parametri.getTipoCodiceLinea());
                    for (String fragmentCodiceLinea : codiceLinea.split("#")) {
                        if (fragmentCodiceLinea.equals(codiceCategoria)) {
                            return datiArco.idArco;
                        }
                    }
                }
            }
            for (DatiArco datiArco : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (datiArco.idLocalitaProvenienza == idLocalitaProvenienza && datiArco.idLocalitaDestinazione == idLocalitaDestinazione) {
                    String codiceArco = datiArco.getDescrizione(parametri.getTipoCodiceLinea());
                    for (String fragmentCodiceArco : codiceArco.split("#")) {
                        if (fragmentCodiceArco.equals(codiceCategoria)) {
                            return datiArco.idArco;
                        }
                    }
                }
            }
            return provenienza.datiPercorsoArco.idArco;
        }

        /**
         * Walks both routes in step, skipping nodes with interpolated times. Each remaining pair
         * must agree on location, stop-or-transit kind, and arrival and departure within
         * oreSimili. Nodes left over on either side make the routes different. A null route throws
         * IllegalStateException, which importaTreno turns into ERRORE.
         */
        private boolean percorsoSimile(LinkedList<DatiPercorsoLocalita> percorsoEsistente, LinkedList<DatiPercorsoLocalita> percorsoNuovo) {
            if (percorsoEsistente == null || percorsoNuovo == null) {
                throw new IllegalStateException();
            }
            Iterator<DatiPercorsoLocalita> iteratorPercorsoEsistente = percorsoEsistente.iterator();
            Iterator<DatiPercorsoLocalita> iteratorPercorsoNuovo = percorsoNuovo.iterator();
            while (iteratorPercorsoEsistente.hasNext() && iteratorPercorsoNuovo.hasNext()) {
                DatiPercorsoLocalita percorsoLocalitaEsistente = iteratorPercorsoEsistente.next();
                DatiPercorsoLocalita percorsoLocalitaNuovo = iteratorPercorsoNuovo.next();
                while (percorsoLocalitaEsistente.orarioInterpolato) {
                    percorsoLocalitaEsistente = iteratorPercorsoEsistente.next();
                }
                while (percorsoLocalitaNuovo.orarioInterpolato) {
                    percorsoLocalitaNuovo = iteratorPercorsoNuovo.next();
                }
                if (percorsoLocalitaEsistente.idLocalita != percorsoLocalitaNuovo.idLocalita) {
                    return false;
                }
                if (percorsoLocalitaEsistente.tipoPassaggio.isTransito() != percorsoLocalitaNuovo.tipoPassaggio.isTransito()) {
                    return false;
                }
                if (!oreSimili(percorsoLocalitaEsistente.oraArrivo, percorsoLocalitaNuovo.oraArrivo)) {
                    return false;
                }
                if (!oreSimili(percorsoLocalitaEsistente.oraPartenza, percorsoLocalitaNuovo.oraPartenza)) {
                    return false;
                }
            }
            // Checks for leftover nodes, so a route that is a prefix of the other never counts as
            // similar.
            if (iteratorPercorsoEsistente.hasNext() || iteratorPercorsoNuovo.hasNext()) {
                return false;
            }
            return true;
        }

        /**
         * Two nulls match, one null does not, and otherwise the values must differ by less than
         * 60. Example: 36000 and 36059 match, while 36000 and 36060 do not.
         */
        boolean oreSimili(Integer a, Integer b) {
            if (a == null && b == null) {
                return true;
            } else if (a == null || b == null) {
                return false;
            } else if (a.equals(b)) {
                return true;
            } else {
                if (Math.abs(a - b) < 60) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Both upsert statements stay open for the whole file; the batch executor flushes them
         * together, and after parse ends fixTransiti reconciles the transit rows. A failure to
         * prepare the statements is only printed.
         */
        protected void parseAndamenti(File inputFile, String originalFileName) throws IOException {
            try (PreparedStatement insertPartenza = con.prepareStatement(INSERT_PARTENZA);
                    PreparedStatement insertArrivo = con.prepareStatement(INSERT_ARRIVO)) {
                parse(inputFile, originalFileName, AndamentoTreno.class,
                        andamentoTreno -> processaAndamentoTreno(andamentoTreno, insertPartenza, insertArrivo),
                        () -> {
                            insertPartenza.executeBatch();
                            insertArrivo.executeBatch();
                        });
                fixTransiti();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns true only when one row was added to a batch, since parse counts true results
         * toward its flush threshold. For the first train with this uid that runs on this day, it
         * maps progFerm to a route position, checks the location, and stores the actual time minus
         * the planned one. Any failing check ends the method at once, without trying other trains.
         */
        private boolean processaAndamentoTreno(AndamentoTreno andamentoTreno, PreparedStatement insertPartenza, PreparedStatement insertArrivo) {
            int giornata = interfacciaOrario.getDatiScenario().giornoDaData(Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            String uid = andamentoTreno.getTreno().getUid();
            String impianto = andamentoTreno.getImpianto();
            if (!codiceLocalitaToIdCache.containsKey(impianto)) {
                publishImportant("Andamento " + data + ", località sconosciuta: " + impianto);
                return false;
            }

            int idLocalita = codiceLocalitaToIdCache.get(impianto);
            // An unknown uid gives an empty collection from the multimap, so the method falls
            // through and returns false.
            for (IDTreno idTreno : uidToIdCache.get(uid)) {
                for (DatiPeriodicitaTreno datiPeriodicitaTreno : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
                    if (datiPeriodicitaTreno.occorrenze[giornata]) {
                        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

                        // A missing entry means no track with this uid and progFerm was routed by
                        // parseOrario on this day parser.
                        if (!uidTrenoProgressivoFermataPassaggio.contains(uid, andamentoTreno.getProgFerm())) {
                            publishImportant(String.format("Andamento %s, treno %s, Progressivo Fermata non trovato: %s", data, uid, andamentoTreno.getProgFerm()));
                            return false;
                        }

                        int passaggio = uidTrenoProgressivoFermataPassaggio.get(uid, andamentoTreno.getProgFerm());
                        if (passaggio == -1) {
                            continue;
                        }
                        if (passaggio > percorso.size()) {
                            System.out.println("xxx;");
                        }

                        // Table values are 1-based positions, hence the minus one.
                        DatiPercorsoLocalita datiPercorsoLocalita = percorso.get(passaggio - 1);
                        // Guards against a progFerm that points at a different location in the
                        // stored route, for example when the merged train's route positions differ
                        // from the new track's.
                        if (idLocalita != datiPercorsoLocalita.idLocalita) {
                            publishImportant(String.format("Andamento %s, treno %s, localita non concorde, atteso %s, trovato %s",
                                    data, uid,
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, parametri.getIdTipoCodiceLocalita()),
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(datiPercorsoLocalita.idLocalita, parametri.getIdTipoCodiceLocalita())));
                            return false;
                        }

                        // The planned side follows the record: departure records compare with the
                        // departure time, arrival records with the arrival time; a missing planned
                        // time drops the record.
                        Integer pianificato = andamentoTreno.isPartenza() ? datiPercorsoLocalita.oraPartenza : datiPercorsoLocalita.oraArrivo;
                        if (pianificato == null) {
                            return false;
                        }

                        DatiScostamento ds = new DatiScostamento();
                        ds.idTreno = idTreno.getIDTreno();
                        ds.passaggio = passaggio;
                        ds.partenza = andamentoTreno.isPartenza();
                        ds.giornata = giornata;
                        // Positive means late. Example: planned 36000, actual 36180 gives 180.
                        ds.differenza = andamentoTreno.getOrario() - pianificato;
                        ds.tipoPassaggio = datiPercorsoLocalita.tipoPassaggio;

                        try {
                            // Departure and arrival rows go to different statements, so each
                            // updates only its own column on conflict.
                            batchStatementScostamenti(ds, andamentoTreno.isPartenza() ? insertPartenza : insertArrivo);
                            return true;
                        } catch (SQLException ex) {
                            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
                            publishImportant(String.format("Andamento %s, treno %s, errore salvataggio andamenti: %s",
                                    data, uid, ex.getLocalizedMessage()));
                            return false;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Same flow as parseAndamenti, with one upsert statement for platforms and no transit
         * reconciliation afterwards.
         */
        protected void parseBinari(File inputFile, String originalFileName) throws IOException {
            try (PreparedStatement insertBinario = con.prepareStatement(INSERT_BINARIO)) {
                parse(inputFile, originalFileName, BinarioTreno.class,
                        binarioTreno -> processaBinarioTreno(binarioTreno, insertBinario),
                        () -> insertBinario.executeBatch());
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Resolves the record to a passage exactly as processaAndamentoTreno does, then stores the
         * platform id. A blank, "X" or unknown platform code is written as NULL, which the upsert
         * uses to clear any platform already stored for that passage.
         */
        private boolean processaBinarioTreno(BinarioTreno andamentoTreno, PreparedStatement insertBinario) {
            int giornata = interfacciaOrario.getDatiScenario().giornoDaData(Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            String uid = andamentoTreno.getTreno().getUid();
            String impianto = andamentoTreno.getImpianto();
            if (!codiceLocalitaToIdCache.containsKey(impianto)) {
                publishImportant("Binari " + data + ", località sconosciuta: " + impianto);
                return false;
            }

            int idLocalita = codiceLocalitaToIdCache.get(impianto);
            for (IDTreno idTreno : uidToIdCache.get(uid)) {
                for (DatiPeriodicitaTreno datiPeriodicitaTreno : interfacciaOrario.getTreni().getPeriodicitaTreno(idTreno)) {
                    if (datiPeriodicitaTreno.occorrenze[giornata]) {
                        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

                        if (!uidTrenoProgressivoFermataPassaggio.contains(uid, andamentoTreno.getProgFerm())) {
                            publishImportant(String.format("Binari %s, treno %s, Progressivo Fermata non trovato: %s", data, uid, andamentoTreno.getProgFerm()));
                            return false;
                        }

                        int passaggio = uidTrenoProgressivoFermataPassaggio.get(uid, andamentoTreno.getProgFerm());
                        if (passaggio == -1) {
                            continue;
                        }

                        DatiPercorsoLocalita datiPercorsoLocalita = percorso.get(passaggio - 1);
                        if (idLocalita != datiPercorsoLocalita.idLocalita) {
                            publishImportant(String.format("Binari %s, treno %s, localita non concorde, atteso %s, trovato %s",
                                    data, uid,
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(idLocalita, parametri.getIdTipoCodiceLocalita()),
                                    interfacciaOrario.getInfrastruttura().getNomeLocalita(datiPercorsoLocalita.idLocalita, parametri.getIdTipoCodiceLocalita())));
                            return false;
                        }

                        DatiScostamento ds = new DatiScostamento();
                        ds.idTreno = idTreno.getIDTreno();
                        ds.passaggio = passaggio;
                        ds.giornata = giornata;
                        ds.tipoPassaggio = datiPercorsoLocalita.tipoPassaggio;

                        String binario = andamentoTreno.getBinario();
                        if (!Strings.isNullOrEmpty(binario) && !"X".equals(binario)) {
                            if (!codiceLocalitaBinarioToIdCache.containsKey(impianto + "/" + binario)) {
                                publishImportant("Binari " + data + ", treno " + uid + ", binario sconosciuto: " + impianto + "/" + binario);
                            }
                            ds.idBinarioPiazzamento = codiceLocalitaBinarioToIdCache.get(impianto + "/" + binario);
                        }

                        try {
                            batchStatementBinari(ds, insertBinario);
                            return true;
                        } catch (SQLException ex) {
                            Logger.getLogger("mainLogger").log(Level.SEVERE, "Passaggio: " + ds.passaggio + " treno coinvolto: " + ds.idTreno + " giornata " + ds.giornata, ex);
                            publishImportant(String.format("Binari %s, treno %s, errore salvataggio andamenti: %s",
                                    data, uid, ex.getLocalizedMessage()));
                            return false;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Binds parameters 1 to 6 for the insert and repeats the delay as parameter 7 for the ON
         * CONFLICT update; clearParameters first so nothing carries over from the previous record.
         */
        void batchStatementScostamenti(DatiScostamento ds, PreparedStatement statement) throws SQLException {
            statement.clearParameters();
            statement.setInt(1, ds.idTreno);
            statement.setInt(2, ds.passaggio);
            statement.setInt(3, ds.giornata);
            statement.setInt(4, ds.differenza);
            statement.setInt(5, datiScenario.idScenario);
            statement.setString(6, ds.tipoPassaggio.name().substring(0, 1)); // F - Fermata, T - Transito
            statement.setInt(7, ds.differenza);
            statement.addBatch();
        }

        /**
         * Parameters 4 and 7 always get the same value, so the inserted and the updated platform
         * agree; a null id is bound as SQL NULL to both.
         */
        void batchStatementBinari(DatiScostamento ds, PreparedStatement statement) throws SQLException {
            statement.clearParameters();
            statement.setInt(1, ds.idTreno);
            statement.setInt(2, ds.passaggio);
            statement.setInt(3, ds.giornata);
            if (ds.idBinarioPiazzamento != null) {
                statement.setInt(4, ds.idBinarioPiazzamento);
                statement.setInt(7, ds.idBinarioPiazzamento);
            } else {
                statement.setNull(4, Types.INTEGER);
                statement.setNull(7, Types.INTEGER);
            }
            statement.setInt(5, datiScenario.idScenario);
            statement.setString(6, ds.tipoPassaggio.name().substring(0, 1)); // F - Fermata, T - Transito
            statement.addBatch();
        }

        /**
         * Reads the whole file as a JSON array of itemClass, then runs itemProcessor on each item
         * inside one transaction. Items that return true are counted, and every 10000 of them the
         * batch executor runs. It ends with a final executor run and a commit, and restores the
         * connection's auto-commit mode either way. A throwing item is reported and skipped.
         */
        protected <T> void parse(File inputFile, String originalFileName, Class<T> itemClass, Predicate<T> itemProcessor, BatchExecutor batchExecutor) throws IOException {
            long startMillis = System.currentTimeMillis();
            int read = 0;
            int write = 0;

            try {
                final boolean originalAutoCommit = con.getAutoCommit();
                try {
                    // Auto-commit is off so that all batches of one file are committed together by
                    // the single commit below.
                    con.setAutoCommit(false);

                    int counter = 0;
                    final int batchSize = 10000;

                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                    List<T> items = objectMapper.readValue(inputFile, objectMapper.getTypeFactory().constructCollectionType(List.class, itemClass));
                    progressUpdater.beginStage("Import " + originalFileName, items.size());
                    try {
                        for (T item : items) {
                            // The progress value is the count before this item, so the stage
                            // reaches the full total only in the update after the loop.
                            progressUpdater.setStageProgress(read++);
                            try {
                                boolean imported = itemProcessor.test(item);
                                if (imported) {
                                    write++;
                                    // The counter counts accepted items, and each accepted item
                                    // adds one batch entry to one statement. For running data this
                                    // is a combined count across both statements.
                                    if (++counter >= batchSize) {
                                        batchExecutor.run();
                                        counter = 0;
                                    }
                                }
                            } catch (Exception ex) {
                                publishImportant("Error reading item " + item);
                            }
                        }
                        // Flushes whatever is left below the threshold, which is needed because
                        // the loop only flushes on multiples of batchSize.
                        batchExecutor.run();
                        con.commit();
                        progressUpdater.setStageProgress(read);
                    } catch (Exception ex) {
                        Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, "Fatal error reading " + originalFileName + ": " + ex.getMessage(), ex);
                        publishImportant("Fatal error importing actual data from " + originalFileName + ": " + ex.getMessage());
                        // On a failed final flush or commit, the method returns after the finally
                        // block restores auto-commit, without logging the speed line.
                        return;
                    }
                } finally {
                    con.setAutoCommit(originalAutoCommit);
                }
                long elapsed = System.currentTimeMillis() - startMillis;
                // Records written per second. Example: 5000 written in 2000 ms gives 2500, and an
                // elapsed time of 0 gives 0 instead of dividing by zero.
                long importSpeed = elapsed == 0 ? 0 : (write * 1000 / elapsed);
                publish("Import completed in " + elapsed + " millis, " + read + " records in, " + write + " records out. " + importSpeed + " records per second");
            } catch (Exception ex) {
                // Reached when the auto-commit mode cannot be read or set, or the file does not
                // parse as a list of itemClass.
                progressUpdater.beginStage("Import " + originalFileName);
                Logger.getLogger(ParserOrarioFNM.class.getName()).log(Level.SEVERE, "Fatal error reading " + originalFileName + ": " + ex.getMessage(), ex);
                publishImportant("Fatal error reading " + originalFileName + ": " + ex.getMessage());
            }
        }

        /**
         * Runs FIX_TRANSITI for this scenario in whatever auto-commit mode the connection is in,
         * and restores the mode it read beforehand; SQL errors are published only in verbose mode.
         */
        protected void fixTransiti() {
            progressUpdater.beginStage("Check actual timetable", true);
            try {
                final boolean originalAutoCommit = con.getAutoCommit();
                try {
                    try (PreparedStatement fixTransiti = con.prepareStatement(FIX_TRANSITI)) {
                        fixTransiti.setInt(1, datiScenario.idScenario);
                        fixTransiti.executeUpdate();
                    }
                } finally {
                    con.setAutoCommit(originalAutoCommit);
                }
            } catch (SQLException ex) {
                publish("FATAL: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Like Runnable but allowed to throw SQLException, so the lambdas in parseAndamenti and
     * parseBinari can call executeBatch directly.
     */
    @FunctionalInterface
    public interface BatchExecutor {

        void run() throws SQLException;
    }
}
