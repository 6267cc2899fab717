/*
 * Imports trains into the timetable engine from fixed-column text files, running as its own
 * thread. run first checks its inputs without changing anything: every line of the client file
 * must name a known manager and every 02 record's category must exist, and only then may existing
 * trains be deleted. It then splits the train file into one block per 01 record and hands each
 * block to elabora, which rereads the block through resettaPosizione and leggiRiga once per record
 * type to build the path, create the train and set name, manager, compositions, calendar and
 * number changes. calcolaPeriodicitaTreno and its helpers turn 06 and 07 records into one flag per
 * scenario day. Editing stays locked until fineImport, and problems with a single train go through
 * aggiungiLog without stopping the import.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The whole import happens in run; the IImportaTreniDaTNaz host supplies file paths and options,
 * shows the step label and is told through fineImport when work ends.
 */
public class ImportaTreniTNazThread extends Thread {

    /**
     * Formats with English day abbreviations, so elaboraGiorno can compare against fixed strings
     * whatever the default locale is.
     */
    private final SimpleDateFormat dayInWeek;
    /**
     * Window used for messages when no log file is open; created in run or, for earlier errors, on
     * first use by aggiungiLog.
     */
    private ParserLog log;
    /**
     * Set only when the host gives a log file path that opens; while set, aggiungiLog writes here
     * instead of to the window.
     */
    private PrintWriter logFile;

    private final InterfacciaOrario interfacciaOrario;
    /**
     * Coding whose descriptions name categories, compositions and ranks as they appear in the
     * input files.
     */
    private final IDatiTipoCodice tipoCodiceRFI;
    /**
     * Coding used to find managers and localities by their codes in the files.
     */
    private final IDatiTipoCodice tipoCodiceTNaz;
    private final ResourceBundle testi;
    /**
     * Optional; when present, only localities in localitaComprese are kept in a path, and when
     * null every locality found in the locality map is kept.
     */
    private final AreaSimulazione simArea; 

    private final IImportaTreniDaTNaz iImportaTreniDaTNaz;
    
    /**
     * Key is the first five characters of a client file line exactly as written, leading zeros
     * kept; value is the manager ID. elabora looks it up with the raw five-character number of a
     * 04 record.
     */
    private Map<String, Integer> mapTrenoGestore;
    /**
     * Locality code in the tipoCodiceTNaz coding to locality ID, filled just before the blocks are
     * split.
     */
    private Map<String, Integer> mapNomiLocalitaTNaz;
    /**
     * Rank description in the tipoCodiceRFI coding to rank; the one-character rank of a 14 record
     * is looked up here.
     */
    private Map<String, IDatiRango> mapNomiRanghi;
    /**
     * Composition description to composition; a later composition with the same description
     * replaces the earlier one.
     */
    private Map<String, IDatiComposizione> mapComposizioni;
    /**
     * Traction unit name to a map from blocked-weight text to length; null when no settings
     * workbook is given, which skips the length step for compositions.
     */
    private Map<String, Map<String, Double>> mapUnitaTrazionePesoLunghezza;
    /**
     * Filled from the scenario's national holidays and tested against day indexes i, i - 1, i - 2
     * and i + 1 when day types are worked out.
     */
    private HashSet<Integer> listaFestivitaNazionali;     

    /**
     * Why a train's path was rejected; elabora turns each value into its own log message and skips
     * the train.
     */
    enum MotiviErroriPercorso {
        ERRORE_LINEA_INPUT,
        LOCALITA_MANCANTE,
        ARCO_MANCANTE;
    }
    
    /**
     * Only stores its arguments; nothing is read until the thread is started and run executes.
     */
    public ImportaTreniTNazThread(ResourceBundle testi, IImportaTreniDaTNaz iImportaTreniDaTNaz,
            InterfacciaOrario interfacciaOrario,
            IDatiTipoCodice tipoCodiceRFI, IDatiTipoCodice tipoCodiceTNaz, AreaSimulazione simArea) {
        this.testi = testi;
        this.interfacciaOrario = interfacciaOrario;
        this.tipoCodiceRFI = tipoCodiceRFI;
        this.tipoCodiceTNaz = tipoCodiceTNaz;
        this.simArea = simArea;        
        this.dayInWeek = new SimpleDateFormat("EEE", Locale.ENGLISH);
        this.iImportaTreniDaTNaz = iImportaTreniDaTNaz;
    }

    @Override
    public void run() {
        BufferedReader bf = null;
        // Editing stays blocked until fineImport. The early returns below call fineImport
        // themselves, and so do the error handlers.
        this.iImportaTreniDaTNaz.bloccaEditing();
        try {
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo1"));
            // Client and train files are both decoded as Cp1252, so the positions used below count
            // characters of that decoding.
            Charset ansi = Charset.forName("Cp1252");
            String line;
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(iImportaTreniDaTNaz.getFileClienti()), ansi));
            line = bf.readLine();
            IDatiGestori datiGestori = interfacciaOrario.getDatiComuni().getGestori();
            mapTrenoGestore = new HashMap<>();
            while (line != null) {
                // Characters 5 to 7 hold the manager number; parsing and reprinting strips leading
                // zeros, so "007" is looked up as "7". A line shorter than eight characters or
                // with a non-number there throws and lands in the last catch, which ends the
                // import.
                int nomeIdGestoreTNaz = Integer.parseInt(line.substring(5, 8));
                IDatiGestore gestore = datiGestori.cercaGestore(tipoCodiceTNaz, Integer.toString(nomeIdGestoreTNaz));
                // One unknown manager aborts the whole import before any train is touched.
                if (gestore == null) {
                    bf.close();
                    iImportaTreniDaTNaz.setLabelPasso(
                            java.text.MessageFormat.format(testi.getString("ImportaTreniDaTNaz.erroreGestori"), nomeIdGestoreTNaz));
                    iImportaTreniDaTNaz.fineImport();
                    return;
                } else {
                    // The key keeps the first five characters exactly as written, leading zeros
                    // included.
                    mapTrenoGestore.put(line.substring(0, 5), gestore.getID());
                }
                line = bf.readLine();
            }
            bf.close();
            String fileCodiciImpostazione = iImportaTreniDaTNaz.getFileCodiciImpostazione().trim(); 
            // A blank path means no settings workbook; the import then goes on without traction
            // lengths.
            if (fileCodiciImpostazione != null && ! fileCodiciImpostazione.isEmpty()) {
                mapUnitaTrazionePesoLunghezza = new HashMap<>();
                XSSFWorkbook wb = new XSSFWorkbook(fileCodiciImpostazione);
                XSSFSheet sheet = wb.getSheetAt(0);
                // Data starts at zero-based row 5, the sixth sheet row; reading stops at the first
                // missing row, so an empty row in the sheet ends the table there.
                int rowIndex = 5;
                XSSFRow row = sheet.getRow(rowIndex);
                while (row != null) {
                    String unitaTrazione = row.getCell(3).getStringCellValue();
                    // The raw cell text becomes the key, so it has to match the blocked weight of
                    // a 14 record as reprinted without leading zeros; an empty cell counts as "0".
                    String pesoBloccato = row.getCell(6).getRawValue();
                    if(pesoBloccato==null) pesoBloccato="0";
                    double lunghezza = row.getCell(9).getNumericCellValue();
                    Map<String, Double> mapPesoLunghezza = mapUnitaTrazionePesoLunghezza.get(unitaTrazione);
                    if(mapPesoLunghezza == null) {
                        mapPesoLunghezza = new HashMap<>();
                        mapUnitaTrazionePesoLunghezza.put(unitaTrazione, mapPesoLunghezza);
                    }
                    // Two rows with the same unit and weight keep the later length.
                    mapPesoLunghezza.put(pesoBloccato, lunghezza);
                    rowIndex++;
                    row = sheet.getRow(rowIndex);
                }
                wb.close();
            } else {
                mapUnitaTrazionePesoLunghezza = null;
            }
            // The train file is opened here for the category check and read once more later to
            // split it into blocks.
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(iImportaTreniDaTNaz.getFileTNaz()), ansi));
            line = bf.readLine();
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo2"));
            // Second check: each 02 record's category text, characters 11 to 34 trimmed, must
            // equal a category description in tipoCodiceRFI, and the first that doesn't aborts the
            // import. Lines of five characters or fewer are skipped here and in every later scan.
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("02")) {
                        String classificaTreno = line.substring(11, 35).trim();
                        boolean presente = false;
                        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                            if (classificaTreno.equals(dct.getDescrizione(tipoCodiceRFI))) {
                                presente = true;
                                break;
                            }
                        }
                        if (!presente) {
                            bf.close();
                            iImportaTreniDaTNaz.setLabelPasso(
                                    MessageFormat.format(
                                            testi.getString("ImportaTreniDaTNaz.erroreClassifica"), classificaTreno));
                            iImportaTreniDaTNaz.fineImport();
                            return;
                        }
                    }
                }
                line = bf.readLine();
            }
            bf.close();
            // Deletion comes only after both checks have passed, so a file rejected above never
            // leaves the timetable emptied.
            if (iImportaTreniDaTNaz.isCancellaTreni()) {
                iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo3"));
                try {
                    interfacciaOrario.getTreni().eliminaTreni(interfacciaOrario.getTreni().getListaIDTreni());
                } catch (PermessiException ex) {
                    // Without permission to delete, the import stops before anything is added;
                    // aggiungiLog opens the window because no log is set up yet.
                    System.out.println("Errore: non riesco a cancellare i treni");
                    aggiungiLog("Errore: non riesco a cancellare i treni");
                    iImportaTreniDaTNaz.fineImport();
                    return;
                }
            }
            // A log file that can't be opened falls back to the window, as does no path at all.
            if (iImportaTreniDaTNaz.getLogFile() != null) {
                try {
                    logFile = new PrintWriter(new FileOutputStream(iImportaTreniDaTNaz.getLogFile()));
                } catch (IOException ex) {
                    logFile = null;
                }
            }
            if (logFile == null) {
                log = new ParserLog();
                log.setVisible(true);
            }
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo4"));
            mapNomiLocalitaTNaz = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceTNaz.getID());
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo5"));
            LinkedList<DatiTNaz> codaLavoro = new LinkedList<>();
            bf = new BufferedReader(new InputStreamReader(new FileInputStream(iImportaTreniDaTNaz.getFileTNaz()), ansi));
            line = bf.readLine();
            DatiTNaz datiTNaz = null;
            // Third read of the train file: each 01 record starts a new DatiTNaz block, and that
            // record plus every following line up to the next 01 is queued on it; a longer line
            // before the first 01 has no block to go to.
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("01")) {
                        datiTNaz = new DatiTNaz();
                        codaLavoro.addLast(datiTNaz);
                    }
                    datiTNaz.accoda(line);
                }
                line = bf.readLine();
            }
            bf.close();
            mapComposizioni = new HashMap<>();
            // Lookup tables for elabora are built once, after splitting, and shared by every
            // block; entries without a description in tipoCodiceRFI are left out.
            for (IDatiComposizione dc : interfacciaOrario.getDatiComuni().getComposizioni().getComposizioniOrdinatePerSeriale()) {
                String nomeComposizione = dc.getDescrizione(tipoCodiceRFI);
                if (nomeComposizione != null) {
                    mapComposizioni.put(nomeComposizione, dc);
                }
            }
            mapNomiRanghi = new HashMap<>();
            for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
                String nomeRango = dr.getDescrizione(tipoCodiceRFI);
                if (nomeRango != null) {
                    mapNomiRanghi.put(nomeRango, dr);
                }
            }
            // Holiday values are gathered once and reused for every block's calendar.
            listaFestivitaNazionali = new HashSet<>();
            for(DatiFestivitaNazionali dfn : interfacciaOrario.getPeriodicita().getFestivitaNazionali()) {
                listaFestivitaNazionali.add(dfn.data);
            }            
            // Blocks are processed in file order; elabora catches any Exception itself, so a bad
            // train only logs and the loop goes on.
            while (!codaLavoro.isEmpty()) {
                datiTNaz = codaLavoro.removeFirst();
                elabora(datiTNaz, tipoCodiceRFI, tipoCodiceTNaz.getID());
            }
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo6"));
            // The early returns above skip this save, so only a run that reaches every block
            // persists its trains.
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, (Component) iImportaTreniDaTNaz);
            // fineImport runs before the log file is closed and the last step label is set.
            iImportaTreniDaTNaz.fineImport();
            if (logFile != null) {
                logFile.close();
            }
            iImportaTreniDaTNaz.setLabelPasso(testi.getString("ImportaTreniDaTNaz.passo7"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            aggiungiLog(ex.getLocalizedMessage());
            iImportaTreniDaTNaz.fineImport();
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            aggiungiLog(ex.getLocalizedMessage());
            iImportaTreniDaTNaz.fineImport();
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            aggiungiLog(ex.getLocalizedMessage());
            try {
                if (bf != null) bf.close();
            } catch (IOException e) {
            }
            iImportaTreniDaTNaz.fineImport();
        }
    }

    /**
     * Turns one train block into a train by reading it in separate passes, each restarted with
     * resettaPosizione: 02 for number and category, 05 for the path, 04 for name, manager and
     * activity, 14 for compositions, 06 and 07 through calcolaPeriodicitaTreno, 12 for number
     * changes. A rejected path, a path of fewer than two points or a number already in use logs a
     * message and returns before any train is created; any exception is logged and ends work on
     * this block only.
     */
    private void elabora(DatiTNaz datiTNaz, IDatiTipoCodice tipoCodiceRFI, int idCodiceTipoTNaz) {
        try {
            // Arc table fetched once per train and passed to every point conversion.
            Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
            String primoNumero = "";
            String controlloPrimoNumero = "";
            String line;
            Integer idClassificaTreno = null;
            // First pass over the 02 records: afterwards primoNumero holds the number of the last
            // 02 record, and a category text with no match keeps the category found earlier.
            datiTNaz.resettaPosizione();
            line = datiTNaz.leggiRiga();
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("02")) {
                        // Number reprinted without leading zeros, so "01234" becomes "1234", the
                        // form compared with 04 records and with existing trains.
                        controlloPrimoNumero = "" + Integer.parseInt(line.substring(2, 7));
                        String classificaTreno = line.substring(11, 35).trim();
                        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                            if (classificaTreno.equals(dct.getDescrizione(tipoCodiceRFI))) {
                                idClassificaTreno = dct.getID();
                                break;
                            }
                        }
                        // The same number repeated means only the category changes; that is just
                        // printed to the console.
                        if (primoNumero.equals(controlloPrimoNumero)) {
                            System.out.println("Cambio classifica:"+controlloPrimoNumero);
                        } else {
                            primoNumero = controlloPrimoNumero;
                        }
                    }
                }
                line = datiTNaz.leggiRiga();
            }
            // Second pass over the 05 records builds the path. Each point is converted only when
            // the next one is read, because toDatiPercorsoLocalita takes the following point;
            // until then the point waits in dplPrecedente.
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            MotiviErroriPercorso motiviErroriPercorso = null;
            String descrizioneErrore = null;
            datiTNaz.resettaPosizione();
            line = datiTNaz.leggiRiga();
            // Station code and three-character pass code both map to the 1-based path position the
            // record takes; 14 and 12 records and the calendar use them to say where a change
            // starts.
            Map<String, Integer> mapCorrispondenzeStazioni = new HashMap<>();
            Map<String, Integer> mapCorrispondenzePassaggi = new HashMap<>();
            // Pass code to the number of midnights crossed up to that pass, used to shift
            // calendars.
            Map<String, Integer> mapCorrispondenzePassaggiGiornate = new HashMap<>();
            // A time that fails to parse with this formatter becomes null for that point.
            MyTimeFormat dateFormatter = new MyTimeFormat("HH:mm:ss");
            DatiPercorsoLocalitaTNaz dplPrecedente = null;
            String idTrenoTNaz = "";
            // Count of kept points when the first point outside the area was met after kept ones;
            // -1 while none has been.
            int passaggioTaglio = -1;
            // Latest time seen at the previous point, or -1 when none parsed there.
            int tempoUltimoPassaggio = -1;
            int shiftGiornata = 0;
            Integer idLoc;
            while (line != null) {
                if ((line.length() > 5) & line.substring(0, 2).contentEquals("05")) {                    
                    // Once percorso is null the train is rejected and the remaining 05 records are
                    // ignored.
                    if(percorso != null) {
                        // A 05 record must reach 90 characters, since fields up to character 80
                        // are read from it.
                        if (line.length() < 90) {
                            percorso = null;
                            motiviErroriPercorso = MotiviErroriPercorso.ERRORE_LINEA_INPUT;
                        } else {
                            DatiPercorsoLocalitaTNaz dpl = new DatiPercorsoLocalitaTNaz();
                            // Train number without leading zeros from the latest 05 record, used
                            // in every message about this block.
                            idTrenoTNaz = "" + Integer.parseInt(line.substring(2, 7));
                            String nomeStazioneTNaz = line.substring(9, 14);
                            String nomeStazioneRFI = line.substring(14, 30).trim();
                            // Position is the points already in percorso, plus one for the waiting
                            // point, plus one for this record: the first record gets 1, the second
                            // 2 (percorso still empty, one waiting), the third 3 (one converted,
                            // one waiting).
                            mapCorrispondenzeStazioni.put(nomeStazioneTNaz, percorso.size()+1+(dplPrecedente==null?0:1));
                            String passaggio = line.substring(33, 36);
                            mapCorrispondenzePassaggi.put(passaggio, percorso.size()+1+(dplPrecedente==null?0:1));                            
                            String tipoPassaggio = line.substring(45, 47);
                            // Fixed columns become "HH:mm:ss" strings: arrival from characters 51
                            // to 58 and departure from 59 to 66, skipping the separator positions.
                            // Extra running time has only minutes and seconds, so "0230" in
                            // characters 67 to 70 gives "00:02:30".
                            String oraArrivo = line.substring(51, 53)
                                    .concat(":" + line.substring(54, 56) + ":" + line.substring(57, 59));
                            String oraPartenza = line.substring(59, 61)
                                    .concat(":" + line.substring(62, 64) + ":" + line.substring(65, 67));
                            String allungamentoPercorrenza = "00:"
                                    .concat(line.substring(67, 69) + ":" + line.substring(69, 71));
                            // Characters 76 to 80 are kept as text on the point for its
                            // conversion.
                            dpl.arco = line.substring(76, 81);
                            // A code not found as written is tried without leading zeros, "00123"
                            // as "123"; a code that isn't a number stays unfound.
                            idLoc = mapNomiLocalitaTNaz.get(nomeStazioneTNaz);
                            if (idLoc == null) {
                                try {
                                    idLoc = mapNomiLocalitaTNaz.get(Integer.toString(Integer.parseInt(nomeStazioneTNaz)));
                                } catch (Exception ex) {
                                }
                            }
                            // Unknown localities and those outside the simulation area may only be
                            // dropped at the start or end of the path. Leading ones are skipped
                            // silently; the first one after kept points fixes passaggioTaglio at
                            // the count of kept points, and further outside points pass only while
                            // that count hasn't grown. Example: out, A, B, out, out keeps A and B
                            // with a cut of 2; a further kept point after that fails as
                            // LOCALITA_MANCANTE.
                            if ((idLoc == null) || ((simArea != null) && !simArea.localitaComprese.contains(idLoc))) {
                                if(! (percorso.isEmpty() && dplPrecedente == null)) {
                                    if (passaggioTaglio < 0) {
                                        passaggioTaglio = percorso.size();
                                        if(dplPrecedente != null) passaggioTaglio++;
                                    } else {
                                        if (passaggioTaglio != percorso.size()) {
                                            percorso = null;
                                            motiviErroriPercorso = MotiviErroriPercorso.LOCALITA_MANCANTE;
                                            descrizioneErrore = nomeStazioneRFI + "(" + nomeStazioneTNaz + ")";
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A kept locality after the cut would leave a gap in the path, so
                                // the train is rejected.
                                if (passaggioTaglio > 0) {
                                    percorso = null;
                                    motiviErroriPercorso = MotiviErroriPercorso.LOCALITA_MANCANTE;
                                    descrizioneErrore = nomeStazioneRFI + "(" + nomeStazioneTNaz + ")";
                                    break;
                                }
                                dpl.idLocalita = idLoc;
                            }
                            // PN, FN and AN map to departure, stop and arrival; any other code,
                            // blank included, is a transit.
                            switch (tipoPassaggio) {
                                case "PN":
                                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                                    break;
                                case "FN":
                                    dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                                    break;
                                case "AN":
                                    dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                                    break;
                                default:
                                    dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                                    break;
                            }
                            // The bounds start at 86500 and -1 and are replaced by the first time
                            // parsed; when none parses, the next point can't count a midnight
                            // against this one.
                            int orarioMinimo = 60*60*24+100;
                            int orarioMassimo = -1;
                            try {
                                // A final arrival written with departure 00:00:00 has no
                                // departure; in every other case 00:00:00 is parsed as a real
                                // time.
                                if(tipoPassaggio.equals("AN") && oraPartenza.equals("00:00:00")) {
                                    dpl.oraPartenza = null;                                    
                                } else { 
                                    dpl.oraPartenza = dateFormatter.parse(oraPartenza);
                                    orarioMinimo = dpl.oraPartenza;
                                    orarioMassimo = dpl.oraPartenza;
                                }
                            } catch (ParseException e) {
                                dpl.oraPartenza = null;
                            }
                            try {
                                dpl.allungamento = dateFormatter.parse(allungamentoPercorrenza);
                            } catch (ParseException e) {
                                dpl.allungamento = null;
                            }
                            try {
                                // Arrival 00:00:00 means none: the first point of the path keeps
                                // null, later points take their departure time, as for a transit.
                                if (oraArrivo.equals("00:00:00")) {
                                    if (percorso.isEmpty() && dplPrecedente == null) {
                                        dpl.oraArrivo = null;
                                    } else {
                                        dpl.oraArrivo = dpl.oraPartenza;
                                    }
                                } else {
                                    dpl.oraArrivo = dateFormatter.parse(oraArrivo);
                                }
                                if(dpl.oraArrivo != null) {
                                    orarioMinimo = Math.min(orarioMinimo, dpl.oraArrivo);
                                    orarioMassimo = Math.max(orarioMassimo, dpl.oraArrivo);
                                }
                            } catch (ParseException e) {
                                dpl.oraArrivo = null;
                            }
                            // The waiting point is converted with this point as its successor when
                            // this one is kept, otherwise with none, and the wait is cleared
                            // either way; a null result is reported as ARCO_MANCANTE.
                            if (dplPrecedente != null) {
                                DatiPercorsoLocalita datiPL;
                                if (dpl.idLocalita > 0) {
                                    datiPL = dplPrecedente.toDatiPercorsoLocalita(dpl, mapArchi, idCodiceTipoTNaz);
                                } else {
                                    datiPL = dplPrecedente.toDatiPercorsoLocalita(null, mapArchi, idCodiceTipoTNaz);
                                }
                                if (datiPL == null) {
                                    percorso = null;
                                    motiviErroriPercorso = MotiviErroriPercorso.ARCO_MANCANTE;
                                    descrizioneErrore = nomeStazioneRFI + "(" + nomeStazioneTNaz + ")";
                                } else {
                                    percorso.addLast(datiPL);
                                }
                                dplPrecedente = null;
                            }
                            // The previous point's latest time being later than this point's
                            // earliest means midnight was crossed: 23:58:00 followed by 00:03:00
                            // raises shiftGiornata from 0 to 1.
                            if (tempoUltimoPassaggio > orarioMinimo) {
                                shiftGiornata++;
                            }
                            tempoUltimoPassaggio = orarioMassimo;
                            mapCorrispondenzePassaggiGiornate.put(passaggio, shiftGiornata);
                            // Only kept points wait for a successor; a dropped point leaves
                            // nothing waiting.
                            if(dpl.idLocalita > 0) dplPrecedente = dpl;                            
                        }
                    }
                }
                line = datiTNaz.leggiRiga();
            }
            // Each rejection reason has its own message with the train number and, for localities
            // and arcs, the station name and code.
            if (percorso == null) {
                if (motiviErroriPercorso != null) {
                    switch (motiviErroriPercorso) {
                        case ERRORE_LINEA_INPUT:
                            aggiungiLog(java.text.MessageFormat.format(
                                    testi.getString("ImportaTreniDaTNaz.erroreInfrastrutturaLinea"), idTrenoTNaz));
                            return;
                        case LOCALITA_MANCANTE: {
                            aggiungiLog(java.text.MessageFormat.format(
                                    testi.getString("ImportaTreniDaTNaz.erroreInfrastrutturaLocalita"), idTrenoTNaz, descrizioneErrore));
                            return;
                        }
                        case ARCO_MANCANTE: {
                            aggiungiLog(java.text.MessageFormat.format(
                                    testi.getString("ImportaTreniDaTNaz.erroreInfrastrutturaArco"), idTrenoTNaz, descrizioneErrore));
                            return;
                        }
                    }
                }
                aggiungiLog(java.text.MessageFormat.format(
                        testi.getString("ImportaTreniDaTNaz.erroreInfrastruttura"), idTrenoTNaz));
                return;
            }
            // The last kept point is converted with no successor.
            if(dplPrecedente != null)               
                percorso.addLast(dplPrecedente.toDatiPercorsoLocalita(null, mapArchi, idCodiceTipoTNaz));
            // Fewer than two kept points means the train lies outside the area; it is only logged.
            if (percorso.size() < 2) {
                aggiungiLog(java.text.MessageFormat.format(
                        testi.getString("ImportaTreniDaTNaz.attenzioneTrenoFuoriArea"), idTrenoTNaz));
                return;
            }
            // A train already holding the same first number is left alone and this block is
            // skipped.
            if(interfacciaOrario.getTreni().getIDTrenoDaNumero(primoNumero) != null) {
                aggiungiLog(java.text.MessageFormat.format(
                        testi.getString("ImportaTreniDaTNaz.erroreTrenoEsistente"), idTrenoTNaz));
                return;
            }
            // The train is created active with its path and category; the remaining passes only
            // add to it.
            IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idClassificaTreno);
            datiTNaz.resettaPosizione();
            line = datiTNaz.leggiRiga();
            // Third pass, 04 records: only those whose number without leading zeros equals
            // primoNumero apply. A blank name keeps the default, an S at character 99 makes the
            // train inactive, and the manager comes from mapTrenoGestore by the raw five
            // characters.
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("04")) {
                        String primoNumeroStringa = line.substring(2, 7);
                        String nome = line.substring(12, 39).trim();
                        // A 0 at character 96 is only reported on the console.
                        int effsopp = Integer.parseInt(line.substring(96, 97));
                        if(effsopp==0) {
                            System.out.println(primoNumeroStringa+" treno che circola sempre");
                        }
                        boolean straordinario = line.substring(99, 100).charAt(0) == 'S';
                        if (primoNumero.equals("" + Integer.parseInt(primoNumeroStringa))) {
                            if (!nome.equals("")) {
                                interfacciaOrario.getTreni().setNomeTreno(idTreno, nome);
                            }
                            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, ! straordinario);
                            // A number missing from the client file passes null as the manager.
                            interfacciaOrario.getTreni().setGestoreTreno(idTreno, mapTrenoGestore.get(primoNumeroStringa));
                        }
                    }
                }
                line = datiTNaz.leggiRiga();
            }
            datiTNaz.resettaPosizione();
            line = datiTNaz.leggiRiga();
            // Fourth pass, 14 records: each sets composition data from the path position of its
            // station code. A station code not met in the 05 records makes the unboxing throw, and
            // the catch at the end stops work on this block.
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("14")) {
                        int daPassaggio = mapCorrispondenzeStazioni.get(line.substring(9, 14));
                        String pesoBloccato = "" + Integer.parseInt(line.substring(71, 76));
                        String pesoFrenatoPercentuale = "" + Integer.parseInt(line.substring(76, 79));
                        String vMax = "" + Integer.parseInt(line.substring(79, 82));
                        String rango = line.substring(82, 83);
                        String locomotore = line.substring(31, 71).trim();
                        // Two names are tried. With locomotive L1, blocked weight 800 and
                        // percentage 150 the new form is "Tipo L1 150" and the legacy form "L1 800
                        // 150", extended with maximum speed and rank, as in "L1 800 150 160 A",
                        // when the host enables that option.
                        String nomeComposizioneNew = "Tipo "+locomotore+" "+pesoFrenatoPercentuale;                        
                        String nomeComposizioneLegacy = locomotore;
                        nomeComposizioneLegacy += " " + pesoBloccato;
                        nomeComposizioneLegacy += " " + pesoFrenatoPercentuale;
                        if (iImportaTreniDaTNaz.isVelocitaRangoInNomeComposizione()) {
                            nomeComposizioneLegacy += " " + vMax;
                            nomeComposizioneLegacy += " " + rango;
                        }
                        // A new-form match sets composition, rank when known, trailer weight,
                        // length and maximum speed; a legacy match sets only the composition; no
                        // match logs the legacy name.
                        IDatiComposizione composizione = mapComposizioni.get(nomeComposizioneNew);                        
                        if(composizione == null) {
                            composizione = mapComposizioni.get(nomeComposizioneLegacy);
                            if (composizione == null) {
                                aggiungiLog(java.text.MessageFormat.format(
                                    testi.getString("ImportaTreniDaTNaz.attenzioneComposizioneIgnota"), nomeComposizioneLegacy, idTrenoTNaz));
                            } else {
                                interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione, daPassaggio);
                            }
                        } else {                            
                            IDatiRango dr = mapNomiRanghi.get(rango);
                            interfacciaOrario.getTreni().setComposizioneTreno(idTreno, composizione, daPassaggio);
                            if (dr != null) {
                                interfacciaOrario.getTreni().setRangoTreno(idTreno, dr, daPassaggio);
                            }
                            // Trailer weight is the blocked weight read as a number.
                            interfacciaOrario.getTreni().setPesoTrailerTreno(idTreno, Double.parseDouble(pesoBloccato), daPassaggio);
                            if(mapUnitaTrazionePesoLunghezza != null) {
                                Double lunghezza = null;
                                Map<String, Double> mapPesoLunghezza = mapUnitaTrazionePesoLunghezza.get(locomotore);
                                if(mapPesoLunghezza != null) {
                                    lunghezza = mapPesoLunghezza.get(pesoBloccato);
                                }
                                if(lunghezza==null) {
                                    // Fallback when the table has no length for this unit and
                                    // weight: weight times 24 divided by 80, so 800 gives 240.0,
                                    // with a warning.
                                    lunghezza = (double) Integer.parseInt(pesoBloccato)*24/80;
                                    aggiungiLog(java.text.MessageFormat.format(
                                        testi.getString("ImportaTreniDaTNaz.attenzioneLunghezzaNonDeterminabile"), locomotore, pesoBloccato));
                                }
                                interfacciaOrario.getTreni().setLunghezzaTotaleTreno(idTreno, lunghezza, daPassaggio);
                            }
                            interfacciaOrario.getTreni().setVelocitaMassimaTreno(idTreno, Double.parseDouble(vMax), daPassaggio);
                        }
                    }
                }
                line = datiTNaz.leggiRiga();
            }
            // Calendar comes from the 06 and 07 records, keyed by path position and shifted by the
            // midnights counted in the path pass.
            LinkedList<DatiPeriodicitaTreno> ldpt = calcolaPeriodicitaTreno(
                    datiTNaz, interfacciaOrario.getDatiScenario(), mapCorrispondenzePassaggi,mapCorrispondenzePassaggiGiornate);
            interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, ldpt);
            datiTNaz.resettaPosizione();
            line = datiTNaz.leggiRiga();
            // Position 1 always carries primoNumero; 12 records add later changes.
            interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, primoNumero);
            while (line != null) {
                if (line.length() > 5) {
                    if (line.substring(0, 2).contentEquals("12")) {
                        // The pass code at characters 35 to 37 gives the position; changes past
                        // the end of the kept path are dropped, and the new number loses its
                        // leading zeros.
                        int daPassaggio = mapCorrispondenzePassaggi.get(line.substring(35, 38));
                        if(daPassaggio<=percorso.size()) {
                            String nuovoNumero = "" + Integer.parseInt(line.substring(9, 14));
                            interfacciaOrario.getTreni().setCambioNumero(idTreno, daPassaggio, nuovoNumero);
                        }
                    }
                }
                line = datiTNaz.leggiRiga();
            }
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            aggiungiLog(ex.getLocalizedMessage());
        }
    }

    /**
     * Sends a message to the log file when one is open, otherwise to the window, creating it on
     * first use.
     */
    private void aggiungiLog(String s) {
        if (logFile == null) {
            // errors raised before the log window was opened
            if (log == null) {
                log = new ParserLog();
                log.setVisible(true);
            }
            log.addEvent(s);
        } else {
            logFile.println(s);
        }
    }
    
    /**
     * Builds one day-flag array per starting pass code from the block's 06 and 07 records. Four
     * reads of the block: classify each pass code by the record types it has, apply 06 records as
     * days added, apply 07 records as days removed, then align and merge calendars across
     * midnights. A bad date throws ParseException, which elabora's catch logs.
     */
    private LinkedList<DatiPeriodicitaTreno> calcolaPeriodicitaTreno(
            DatiTNaz datiTNaz, DatiScenario datiScenario, Map<String, Integer> mapCorrispondenzePassaggi,
            Map<String, Integer> mapCorrispondenzePassaggiGiornate) throws ParseException {
        datiTNaz.resettaPosizione();
        String line = datiTNaz.leggiRiga();
        // Day instants depend only on the scenario start, so they are computed once per call.
        long[] istantiGiornate = new long[datiScenario.durata];
        for (int i = 0; i < datiScenario.durata; i++)
            istantiGiornate[i] = istanteGiornata(datiScenario.dataInizio, i);
        // Pass code at characters 31 to 33 to flags, one per scenario day; the TreeMap orders
        // codes as text.
        TreeMap<String, boolean[]> mapPeriodicita = new TreeMap<>();
        // 1 means the code has only 06 records, 2 only 07 records, 3 both.
        TreeMap<String, Integer> mapEffSopp = new TreeMap<>();
        while (line != null) {
            if (line.length() > 5) {
                if (line.substring(0, 2).contentEquals("06")) {
                    String passaggioInizio = line.substring(31, 34);
                    Integer effSopp = mapEffSopp.get(passaggioInizio);
                    if(effSopp==null) {
                        mapEffSopp.put(passaggioInizio, 1);
                    }
                }
            }
            line = datiTNaz.leggiRiga();
        }
        datiTNaz.resettaPosizione();
        line = datiTNaz.leggiRiga();
        while (line != null) {
            if (line.length() > 5) {
                if (line.substring(0, 2).contentEquals("07")) {
                    String passaggioInizio = line.substring(31, 34);
                    Integer effSopp = mapEffSopp.get(passaggioInizio);
                    // A 07 after a 06 raises 1 to 3; 2 and 3 stay as they are.
                    if(effSopp==null) {                        
                        mapEffSopp.put(passaggioInizio, 2);
                    } else {
                        if(effSopp==1) {                            
                            mapEffSopp.remove(passaggioInizio);
                            mapEffSopp.put(passaggioInizio, 3);
                        }
                    }
                }
            }
            line = datiTNaz.leggiRiga();
        }
        datiTNaz.resettaPosizione();
        line = datiTNaz.leggiRiga();
        SimpleDateFormat dateParser = new SimpleDateFormat("dd/MM/yyyy");
        while (line != null) {
            if (line.length() > 5) {
                if (line.substring(0, 2).contentEquals("06")) {
                    int tipoPeriodicita = Integer.parseInt(line.substring(9, 10));
                    String passaggioInizio = line.substring(31, 34);
                    // Dates are stored as year, month and day in characters 58 to 65 (start) and
                    // 66 to 73 (end) and rebuilt as dd/MM/yyyy; an all-zero date is treated as
                    // absent.
                    String dataInizio = "".concat(
                            line.substring(64, 66) + "/" + line.substring(62, 64) + "/" + line.substring(58, 62));
                    if(dataInizio.contentEquals("00/00/0000")) dataInizio = null;
                    String dataFine = "".concat(
                            line.substring(72, 74) + "/" + line.substring(70, 72) + "/" + line.substring(66, 70));
                    if(dataFine.contentEquals("00/00/0000")) dataFine = null;
                    int codiceGiorno = Integer.parseInt(line.substring(74, 75));
                    int codiceSpeciale = Integer.parseInt(line.substring(75, 77));
                    // The first record for a pass code creates its array: all days on when the
                    // code has only 07 records, all off when it has 06 records, so 06 days are
                    // added to nothing and 07 days are removed from everything.
                    boolean[] occorrenze = mapPeriodicita.get(passaggioInizio);
                    if (occorrenze == null) {
                        occorrenze = new boolean[datiScenario.durata];
                        int effsopp = mapEffSopp.get(passaggioInizio);
                        for(int i=0;i<datiScenario.durata;i++) {
                            if(effsopp==0 || effsopp==2) {
                                occorrenze[i] = true;
                            } else {
                                occorrenze[i] = false;
                            }
                        }
                        mapPeriodicita.put(passaggioInizio, occorrenze);
                    }
                    // No start date leaves Long.MAX_VALUE, which no day reaches, so the record
                    // changes nothing; no end date limits the range to the start day alone.
                    long istanteInizio = Long.MAX_VALUE;  
                    if(dataInizio != null) istanteInizio = dateParser.parse(dataInizio).getTime();
                    long istanteFine = istanteInizio;
                    if(dataFine!=null) istanteFine = dateParser.parse(dataFine).getTime();                    
                    // Type 1 sets every day in the range, type 2 only days whose weekday from
                    // elaboraGiorno, 1 Monday to 7 Sunday, equals the digit at character 74, type
                    // 3 only days whose day type equals the two digits at 75 and 76.
                    if (tipoPeriodicita == 1) {                        
                        for (int i = 0; i < datiScenario.durata; i++) {
                            // Day i is the scenario start plus i calendar days, compared
                            // against the same millisecond values from the parsed dates.
                            long giornata = istantiGiornate[i];
                            if (giornata >= istanteInizio && giornata <= istanteFine) {
                                occorrenze[i] = true;
                            }
                        }
                    }
                    if (tipoPeriodicita == 2) {
                        for (int i = 0; i < datiScenario.durata; i++) {
                            long giornata = istantiGiornate[i];
                            int giornoSettimana = elaboraGiorno(new Date(giornata));
                            if (giornata >= istanteInizio && giornata <= istanteFine
                                    && giornoSettimana == codiceGiorno) {
                                occorrenze[i] = true;
                            }
                        }
                    }
                    if (tipoPeriodicita == 3) {
                        for (int i = 0; i < datiScenario.durata; i++) {
                            long giornata = istantiGiornate[i];
                            int giornoSettimana = elaboraGiorno(new Date(giornata));
                            int tipoGiorno;                            
                            // Day type is 1 by default and later checks override earlier ones: 4
                            // when the holiday set holds i + 1 or on Saturday, 5 when it holds i -
                            // 1 or on Monday, 4 when it holds i - 2 or on Tuesday, 3 when it holds
                            // i or on Sunday. So a Wednesday with none of those is 1, a Monday 5,
                            // a Tuesday 4.
                            tipoGiorno=1;
                            if(listaFestivitaNazionali.contains(i + 1) |  giornoSettimana == 6) {
                                tipoGiorno=4;
                            }
                            if(listaFestivitaNazionali.contains(i - 1) | giornoSettimana == 1) {
                                tipoGiorno=5;
                            }
                            if(listaFestivitaNazionali.contains(i - 2) | giornoSettimana == 2) {
                                tipoGiorno=4;
                            }
                            if(listaFestivitaNazionali.contains(i)) {
                                tipoGiorno=3;
                            }
                            if(giornoSettimana == 7) {
                                tipoGiorno = 3;
                            }
                            if (giornata >= istanteInizio && giornata <= istanteFine
                                    && tipoGiorno == codiceSpeciale) {
                                occorrenze[i] = true;
                            }
                        }
                    }                     
                }
            }
            line = datiTNaz.leggiRiga();
        }
        datiTNaz.resettaPosizione();
        line = datiTNaz.leggiRiga();
        // Fourth read applies 07 records the same way, clearing days instead of setting them.
        while (line != null) {
            if (line.length() > 5) {
                if (line.substring(0, 2).contentEquals("07")) {
                    int tipoPeriodicita = Integer.parseInt(line.substring(9, 10));
                    String passaggioInizio = line.substring(31, 34);
                    String dataInizio = "".concat(
                            line.substring(64, 66) + "/" + line.substring(62, 64) + "/" + line.substring(58, 62));
                    if(dataInizio.contentEquals("00/00/0000")) dataInizio = null;
                    String dataFine = "".concat(
                            line.substring(72, 74) + "/" + line.substring(70, 72) + "/" + line.substring(66, 70));
                    if(dataFine.contentEquals("00/00/0000")) dataFine = null;
                    int codiceGiorno = Integer.parseInt(line.substring(74, 75));
                    int codiceSpeciale = Integer.parseInt(line.substring(75, 77));
                    boolean[] occorrenze = mapPeriodicita.get(passaggioInizio);
                    if (occorrenze == null) {
                        occorrenze = new boolean[datiScenario.durata];
                        int effsopp = mapEffSopp.get(passaggioInizio);
                        for(int i=0;i<datiScenario.durata;i++) {
                            if(effsopp==0 || effsopp==2) {
                                occorrenze[i] = true;
                            } else {
                                occorrenze[i] = false;
                            }
                        }
                        mapPeriodicita.put(passaggioInizio, occorrenze);
                    }
                    long istanteInizio = Long.MAX_VALUE;
                    if(dataInizio != null) istanteInizio = dateParser.parse(dataInizio).getTime();
                    long istanteFine = istanteInizio;
                    if(dataFine!=null) istanteFine = dateParser.parse(dataFine).getTime();                    
                    if (tipoPeriodicita == 1) {
                        for (int i = 0; i < datiScenario.durata; i++) {
                            long giornata = istantiGiornate[i];
                            if (giornata >= istanteInizio && giornata <= istanteFine) {
                                occorrenze[i] = false;
                            }
                        }
                    }
                    if (tipoPeriodicita == 2) {
                        for (int i = 0; i < datiScenario.durata; i++) {
                            long giornata = istantiGiornate[i];
                            int giornoSettimana = elaboraGiorno(new Date(giornata));
                            if (giornata >= istanteInizio && giornata <= istanteFine
                                    && giornoSettimana == codiceGiorno) {
                                occorrenze[i] = false;
                            }
                        }
                    }
                    if (tipoPeriodicita == 3) {
                        for (int i = 0; i < datiScenario.durata; i++) {
                            long giornata = istantiGiornate[i];
                            int giornoSettimana = elaboraGiorno(new Date(giornata));
                            int tipoGiorno;                            
                            tipoGiorno=1;
                            if(listaFestivitaNazionali.contains(i + 1) |  giornoSettimana == 6) {
                                tipoGiorno=4;
                            }
                            // Same day types, but here the i - 2 or Tuesday test runs before the i
                            // - 1 or Monday test, so when both hold the result is 5.
                            if(listaFestivitaNazionali.contains(i - 2) | giornoSettimana == 2) {
                                tipoGiorno=4;
                            }
                            if(listaFestivitaNazionali.contains(i - 1) | giornoSettimana == 1) {
                                tipoGiorno=5;
                            }                            
                            if(listaFestivitaNazionali.contains(i)) {
                                tipoGiorno=3;
                            }
                            if(giornoSettimana == 7) {
                                tipoGiorno = 3;
                            }                            
                            if (giornata >= istanteInizio && giornata <= istanteFine
                                    && tipoGiorno == codiceSpeciale) {
                                occorrenze[i] = false;
                            }
                        }
                    }
                }
            }
            line = datiTNaz.leggiRiga();
        }
        // Pass codes go in text order. A code whose position equals the first entry's replaces it,
        // the new entry going to the end; otherwise a code reached after midnight is shifted
        // against the last entry and left out when it then matches it.
        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();
        for(String daPassaggio : mapPeriodicita.keySet()) {
            DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
            dpt.daPassaggio = mapCorrispondenzePassaggi.get(daPassaggio);
            dpt.occorrenze = mapPeriodicita.get(daPassaggio);
            int shift = mapCorrispondenzePassaggiGiornate.get(daPassaggio);
            if(! ldpt.isEmpty()) {
                if(ldpt.getFirst().daPassaggio == dpt.daPassaggio) {
                    ldpt.removeFirst();
                    ldpt.add(dpt);
                } else {
                    if(shift>0) {
                        traslaOccorrenze(dpt, shift, ldpt.getLast());
                    }
                    if(dpt.occorrenze != null) ldpt.add(dpt);
                }
            } else {
                if(shift>0) {
                    traslaOccorrenze(dpt, shift, null);
                }
                if(dpt.occorrenze != null) ldpt.add(dpt);                
            }
        }
        return ldpt;
    }

    /**
     * Maps English abbreviations Mon to Sun to 1 to 7; 0 for anything else.
     */
    private int elaboraGiorno(Date d) {
        String s = dayInWeek.format(d);
        if(s.equals("Mon")) return 1;        
        if(s.equals("Tue")) return 2;        
        if(s.equals("Wed")) return 3;
        if(s.equals("Thu")) return 4;
        if(s.equals("Fri")) return 5;
        if(s.equals("Sat")) return 6;
        if(s.equals("Sun")) return 7;
        return 0;
    }

    /**
     * Adds calendar days in the default time zone, so across a daylight-saving change the result
     * keeps the wall-clock time instead of adding multiples of 24 hours.
     */
    private long istanteGiornata(Date inizio, int giorni) {
        Calendar c = Calendar.getInstance();
        c.setTime(inizio);
        c.add(Calendar.DAY_OF_MONTH, giorni);
        return c.getTimeInMillis();
    }

    /**
     * Shifts a calendar earlier by shift days: new day x takes old day x + shift, and the last
     * shift days repeat the old last day, so with shift 1 [T,F,T,T,F] becomes [F,T,T,F,F]. With a
     * previous calendar, occorrenze is set to null instead when every day from shift on equals the
     * previous calendar's day shift places earlier, which tells the caller to drop it.
     */
    private void traslaOccorrenze(DatiPeriodicitaTreno dpt, int shift, DatiPeriodicitaTreno dptPrec) {
        if(dptPrec==null) {
            // The first loop copies with the offset, the second pads the tail with the old last
            // day.
            boolean[] occorrenzeNew = new boolean[dpt.occorrenze.length];    
            for(int x=shift;x<occorrenzeNew.length;x++) {
                occorrenzeNew[x-shift] = dpt.occorrenze[x];
            }
            for(int x=occorrenzeNew.length-shift;x<occorrenzeNew.length;x++) {
                occorrenzeNew[x] = dpt.occorrenze[occorrenzeNew.length-1];
            }
            dpt.occorrenze = occorrenzeNew;
        } else {            
            boolean corrisponde = true;
            for(int x=shift;x<dpt.occorrenze.length;x++) {
                if(dpt.occorrenze[x] != dptPrec.occorrenze[x-shift]) corrisponde = false;
            }            
            if(corrisponde) {
                dpt.occorrenze = null;
            } else {                
                boolean[] occorrenzeNew = new boolean[dpt.occorrenze.length];       
                for(int x=shift;x<occorrenzeNew.length;x++) {
                    occorrenzeNew[x-shift] = dpt.occorrenze[x];
                }
                for(int x=occorrenzeNew.length-shift;x<occorrenzeNew.length;x++) {
                    occorrenzeNew[x] = dpt.occorrenze[occorrenzeNew.length-1];
                }
                dpt.occorrenze = occorrenzeNew;
            }
        }
    }
}
