/*
 * Imports observed train times from zipped GASTON files on a worker thread and stores each one as
 * a deviation from the timetable through DBConnector. A caller builds the object, calls imposta
 * with the file list and the ImportaGaston launcher, starts the thread and then polls hasFinished.
 * run must follow imposta because it reads the list, the launcher's texts and its progress bar.
 * For each zip entry, run takes the day from the entry's folder name and walks fixed-width records
 * byte by byte. It resolves the train and station against the timetable interface and computes
 * actual minus scheduled time; unknown trains, stations or unreadable times go to a ParserLog
 * window instead of stopping the import.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPercorsoLocalita;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Carica i dati di andamento reale dai file GASTON
 *
 */
public class CaricaGaston extends Thread
{
    /** Indica se l'elaborazione è stata conclusa */
    private boolean finito;
    /** Interfaccia al DB */
    private DBConnector con;
    /**
     * Scenario whose start date fixes day 0 and which backs the timetable interface built in run.
     */
    private TrenoBase trenoBase;
    /** Lista di files da aprire */
    private List<String> filesList;
    /** ImportaGaston che ha attivato il thread */
    private ImportaGaston loaderImpl;
    /**
     * Created and shown again by each run; it collects one message per loaded entry and per
     * rejected record, and is closed with finish at the end.
     */
    private ParserLog log;
    /** ID del tipo di codice considerato */
    private int idTipoCodice;

    /**
     * Costruttore
     *
     * @param con interfaccia al db
     * @param tb trenoBase in uso
     * @param idTipoCodice ID del tipo di codice considerato
     */
    public CaricaGaston(DBConnector con, TrenoBase tb, int idTipoCodice)
    {
        this.con = con;
        this.trenoBase = tb;
        this.idTipoCodice = idTipoCodice;
        // Starts as true, so hasFinished reports an idle loader until imposta is called.
        finito = true;
    }

    /**
     * Prepara a lanciare l'elaborazione
     *
     * @param files lista di file da importare
     * @param launcher modulo chiamante
     */
    public void imposta(List<String> files, ImportaGaston launcher)
    {
        // Cleared here rather than in run, so a caller polling right after start already sees the
        // work as pending.
        finito = false;
        filesList = files;
        loaderImpl = launcher;
    }

    /**
     * Indica se l'elaborazione si è conclusa
     *
     * @return <code>true</code> se l'elaborazione si è conclusa<br>
     * <code>false</code> altrimenti
     */
    public synchronized boolean hasFinished()
    {
        // Polled by the launcher; run sets it back to true only after the last file.
        return finito;
    }

    /**
     * Thread elaborazione file Gaston
     *
     */
    @Override
    public void run()
    {
        log = new ParserLog();
        log.setVisible(true);
        // Record times are six digits of hours, minutes and seconds; dates come from the folder
        // names of the zip entries.
        MyTimeFormat parser = new MyTimeFormat("HHmmss");
        SimpleDateFormat parserData = new SimpleDateFormat("ddMMyyyy");
        InterfacciaOrario interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, trenoBase);
        // Station codes of the records are names of the chosen code type.
        Map<String, Integer> mappaStazioni = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodice);
        // Milliseconds of the scenario start, the origin for each entry's day number.
        long inizioValiditaOrario = trenoBase.datiScenario.dataInizio.getTime();
        // Keyed by train ID; each train's route is read once from the timetable and shared by all
        // its records.
        Map<Integer, List<DatiPercorsoLocalita>> mappaTransiti = new HashMap<>();
        Iterator<String> fileIterator = filesList.iterator();
        int conta = 0;
        while (fileIterator.hasNext())
        {
            try
            {
                String file = fileIterator.next();
                ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
                ZipEntry zEntry = zis.getNextEntry();
                while (zEntry != null)
                {
                    System.out.println(zEntry.getName());
                    try
                    {
                        // The second-to-last path segment is the date folder; a name with no slash
                        // yields one segment, and that entry is skipped unread.
                        String parti[] = zEntry.getName().split("/");
                        Date data = null;
                        if (parti.length > 1)
                        {
                            data = parserData.parse(parti[parti.length - 2]);
                            // Reading from the ZipInputStream returns only the current entry's
                            // bytes and gives -1 at its end.
                            InputStream stream = zis;
                            // Whole days since the scenario start, truncated; the added 4,000,000
                            // ms lets a date up to that much short of a day boundary still count
                            // as the next day, e.g. 2 days minus 1 hour gives (172,800,000 -
                            // 3,600,000 + 4,000,000) / 86,400,000 = 2.
                            int giornata = (int) ((data.getTime() - inizioValiditaOrario + 4000000) / (24 * 60 * 60 * 1000));
                            log.addEvent(MessageFormat.format(loaderImpl.testi.getString("ImportaGaston.caricoFile"), file + "/" + zEntry.getName()));
                            // Each pass reads one type byte, and a 0 byte or the end of the entry
                            // stops the scan; a type byte that matches no branch below is consumed
                            // alone, so the next byte is read as a type.
                            for (int tipo = stream.read(); tipo > 0; tipo = stream.read())
                            {
                                if (tipo == 0x48)
                                {
                                    stream.skip(20);
                                }
                                if (tipo == 0x4F || tipo == 0x4c)
                                {
                                    // Fixed 43-byte body, the same length as a time record's.
                                    stream.skip(8 + 17 + 9 + 9);
                                }
                                // Time records, with 0x44 handled as a departure and 0x41 as an
                                // arrival; the body is 4 skipped bytes, 6 time digits, 1 skipped
                                // byte, 3 station characters, 3 characters read into piazzamento,
                                // 6 train-number characters and 20 skipped bytes, 43 in all.
                                if ((tipo == 0x41) || (tipo == 0x44))
                                {
                                    DatiScostamento datiScostamento = new DatiScostamento();
                                    stream.skip(4);
                                    String ora = "";
                                    for (int x = 0; x < 6; x++)
                                    {
                                        // Each byte is widened to a char, so the fields are read
                                        // as single-byte characters.
                                        ora += Character.toString((char) stream.read());
                                    }
                                    stream.skip(1);
                                    String stazione = "";
                                    for (int x = 0; x < 3; x++)
                                    {
                                        stazione += Character.toString((char) stream.read());
                                    }
                                    String piazzamento = "";
                                    for (int x = 0; x < 3; x++)
                                    {
                                        piazzamento += Character.toString((char) stream.read());
                                    }
                                    String treno = "";
                                    for (int x = 0; x < 6; x++)
                                    {
                                        treno += Character.toString((char) stream.read());
                                    }
                                    stream.skip(20);
                                    IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(treno.trim());
                                    // 0 marks a train number not found in the timetable; such a
                                    // record is only logged.
                                    datiScostamento.idTreno = (idTreno == null) ? 0 : idTreno.getIDTreno();
                                    try
                                    {
                                        // The time is parsed before the train check, so an
                                        // unreadable time is logged as a parse error even for an
                                        // unknown train.
                                        int orario = parser.parse(ora);
                                        if (datiScostamento.idTreno == 0)
                                        {
                                            log.addEvent(MessageFormat.format(loaderImpl.testi.getString("ImportaGaston.trenoNonPresente"), treno));
                                        }
                                        else
                                        {
                                            List<DatiPercorsoLocalita> listaTransiti = mappaTransiti.get(datiScostamento.idTreno);
                                            // A train's route is fetched once and reused for its
                                            // later records in every file of this run.
                                            if (listaTransiti == null)
                                            {
                                                listaTransiti = interfacciaOrario.getTreni().getPercorso(idTreno);
                                                mappaTransiti.put(datiScostamento.idTreno, listaTransiti);
                                            }
                                            Integer idLocalita = mappaStazioni.get(stazione);
                                            // A station code missing from the map for this code
                                            // type is logged and the record is dropped.
                                            if (idLocalita != null)
                                            {
                                                DatiPercorsoLocalita dpl = null;
                                                Iterator<DatiPercorsoLocalita> iDPL = listaTransiti.iterator();
                                                // The scan stops at the first route entry at this
                                                // station, so if a train passes the same station
                                                // twice, its record is matched to the earlier
                                                // passage.
                                                while (iDPL.hasNext() && (dpl == null))
                                                {
                                                    DatiPercorsoLocalita tt = iDPL.next();
                                                    if (tt.idLocalita == idLocalita)
                                                    {
                                                        dpl = tt;
                                                        datiScostamento.passaggio = dpl.passaggio;
                                                    }
                                                }
                                                if (tipo == 0x44)
                                                {
                                                    // A record with no matching stop, or no scheduled
                                                    // time of its kind there, is logged as an unknown
                                                    // station.
                                                    if ((dpl != null) && (dpl.oraPartenza != null))
                                                    {
                                                        // Actual minus scheduled, in the units shared by the
                                                        // parser and the timetable: positive means late and
                                                        // negative early, e.g. 10 units late gives 10.
                                                        datiScostamento.differenza = orario - dpl.oraPartenza;
                                                        datiScostamento.partenza = true;
                                                        datiScostamento.giornata = giornata;
                                                        con.inserisciScostamento(datiScostamento);
                                                    }
                                                    else
                                                    {
                                                        log.addEvent(MessageFormat.format(loaderImpl.testi.getString("ImportaGaston.stazioneSconosciuta"), stazione));
                                                    }

                                                }
                                                else
                                                {
                                                    if ((dpl != null) && (dpl.oraArrivo != null))
                                                    {
                                                        datiScostamento.differenza = orario - dpl.oraArrivo;
                                                        datiScostamento.partenza = false;
                                                        datiScostamento.giornata = giornata;
                                                        con.inserisciScostamento(datiScostamento);
                                                    }
                                                    else
                                                    {
                                                        log.addEvent(MessageFormat.format(loaderImpl.testi.getString("ImportaGaston.stazioneSconosciuta"), stazione));
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                log.addEvent(MessageFormat.format(loaderImpl.testi.getString("ImportaGaston.stazioneSconosciuta"), stazione));
                                            }
                                        }
                                    } catch (ParseException ex)
                                    {
                                        log.addEvent("Parse exception " + treno);
                                    }
                                }
                            }
                        }
                    } catch (ParseException ex)
                    {
                        // An entry whose date folder fails to parse is skipped, and the loop still
                        // moves on to the next entry.
                        System.out.println("errore data");
                    }
                    zEntry = zis.getNextEntry();
                }
                zis.close();
            } catch (IOException ex)
            {
                // An I/O error abandons the rest of this archive but not the remaining files.
                ex.printStackTrace();
            }
            // Counts every archive attempted, failed ones included, so the progress bar reaches
            // the size of the list.
            conta++;
            loaderImpl.aggiornaProgressBar(conta);
        }
        log.finish();
        // Set only after log.finish, so a caller that sees true also finds the log complete.
        finito = true;
    }
}
