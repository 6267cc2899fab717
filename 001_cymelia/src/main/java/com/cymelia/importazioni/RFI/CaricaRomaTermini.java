/*
 * Imports, on its own thread, the station reports for Roma Termini that come as Cp1252 text files
 * of pipe-separated lines. Each line is turned into an arrival or departure delay for the planned
 * train that passes Termini at the scheduled time, and is stored through DBConnector. The
 * constructor fixes the scenario start date and the station's tracks. imposta must run before
 * start, because run iterates the file list set there. run feeds every line to processaRiga and
 * reports progress to the launcher after each file.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiScenario;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CaricaRomaTermini extends Thread {


    /**
     * Starts true, so hasFinished reports true before imposta; imposta clears it and run sets it
     * again after the last file.
     */
    private boolean finito = true;
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private int idScenario, idTipoCodiceRomaTermini, idRomaTermini;
    private SimpleDateFormat dateFormatter;
    private MyTimeFormat timeFormatter;
    private Date inizioValidita;
    private List<String> filesList;
    private ImportaRendicontazioneTermini loaderImpl;
    private LinkedList<DatiBinario> binariStazione;

    /**
     * Indica se la rendicontazione già presente (relativa al passaggio-treno
     * e alla giornata) va sovrascritta con quella proveniente dal file Termini.
     */
    private boolean sovrascrivi;

    public CaricaRomaTermini(DBConnector c, InterfacciaOrario io, DatiScenario datiScenario, int idRomaTermini, int idTipoCodiceRomaTermini) {
        this.con = c;
        this.interfacciaOrario = io;
        this.idScenario = datiScenario.idScenario;
        this.idTipoCodiceRomaTermini = idTipoCodiceRomaTermini;
        this.idRomaTermini = idRomaTermini;
        dateFormatter = new SimpleDateFormat("yy_MM_dd");
        timeFormatter = new MyTimeFormat("HH:mm:ss");
        inizioValidita = datiScenario.dataInizio;
        // The station's tracks are copied once, so that each line can find its track by the
        // Termini code.
        binariStazione = new LinkedList<DatiBinario>(io.getInfrastruttura().getBinariStazione(this.idRomaTermini).values());

    }

    public void imposta(List<String> files, ImportaRendicontazioneTermini launcher, boolean sovrascrivi) {
        finito = false;
        filesList = files;
        loaderImpl = launcher;
        this.sovrascrivi = sovrascrivi;
    }

    public synchronized boolean hasFinished() {
        return finito;
    }

    @Override
    public void run() {
        Iterator<String> is = filesList.iterator();
        int conta = 0;
        while (is.hasNext()) {
            try {
                Charset ANSI = Charset.forName("Cp1252");
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(is.next()), ANSI));
                String line = br.readLine();
                while (line != null) {
                    processaRiga(line);
                    line = br.readLine();

                }
                br.close();

            }
            catch (IOException ex) {
                // A file that cannot be read is printed and skipped, but it still counts toward
                // progress.
                ex.printStackTrace();
            }
            conta++;
            // After this increment conta is the number of files handled so far, so the last call
            // passes the list size.
            loaderImpl.aggiornaProgressBar(conta);
        }
        finito = true;
    }

    private void processaRiga(String line) {
        // Fields are 0 scheduled date-time, 1 reserved, 2 line type, 3 actual date-time and 4
        // track code; the pipe is escaped because split takes a regex.
        String[] s = line.split("\\|");
        try {
            // The first field holds date and time as "yy_MM_dd?HH:mm:ss": characters 0-7 are the
            // date and 9-16 the time, so a shorter field throws StringIndexOutOfBoundsException,
            // which is caught below and the line is skipped.
            Date data = dateFormatter.parse(s[0].substring(0, 8));
            int ora = timeFormatter.parse(s[0].substring(9, 17));
            String riservato = s[1].trim(); //riservato utilizzo futuro
            String tipoLinea = s[2].trim(); // tipo linea da decodificare
            Date dataMovimento = dateFormatter.parse(s[3].substring(0, 8));
            int oraMovimento = timeFormatter.parse(s[3].substring(9, 17));
            long ritardo = 0;
            // The delay in seconds is the actual time minus the scheduled time, shifted by one day
            // when the dates differ. For example, scheduled 23:58:00 on day 1 (86280) and actual
            // 00:03:00 on day 2 (180) give 86400 + 180 - 86280 = 300, that is five minutes late. A
            // gap of two days still shifts by only one day.
            if (data.after(dataMovimento)) {
                ritardo = -24l * 3600l;
            }
            if (data.before(dataMovimento)) {
                ritardo = 24l * 3600l;
            }
            ritardo += (oraMovimento - ora);
            String binario = s[4].trim();
            int idBinario = 0;
            Iterator<DatiBinario> iDB = binariStazione.iterator();
            // Stops at the first matching track; 0 means none matched, and it is then stored as
            // null.
            while (iDB.hasNext() && idBinario == 0) {
                DatiBinario db = iDB.next();
                if (db.mappaDescrizioniBinario.get(idTipoCodiceRomaTermini).equals(binario)) {
                    idBinario = db.idBinario;
                }
            }
            int differenza = CalcoliDate.differenzaDate(inizioValidita, data);
            // The report goes to the planned train that passes Termini at the scheduled time on
            // that day: as its arrival delay if it arrives then, otherwise as its departure delay.
            for (IDTreno idTreno : interfacciaOrario.getViste().elencaTreniGiorno(differenza)) {
                for (DatiPercorsoLocalita dpl : interfacciaOrario.getTreni().getPercorso(idTreno)) {
                    // When the scheduled time equals both the arrival and the departure, the stop
                    // counts as an arrival. A null planned time never matches.
                    boolean arrivo = Integer.valueOf(ora).equals(dpl.oraArrivo);
                    if (dpl.idLocalita == idRomaTermini && (arrivo || Integer.valueOf(ora).equals(dpl.oraPartenza))
                            && (sovrascrivi || !con.esisteScostamento(idTreno.getIDTreno(), dpl.passaggio, differenza))) {
                        DatiScostamento ds = new DatiScostamento();
                        ds.idTreno = idTreno.getIDTreno();
                        ds.passaggio = dpl.passaggio;
                        ds.giornata = differenza;
                        ds.partenza = !arrivo;
                        ds.differenza = (int) ritardo;
                        ds.idBinarioPiazzamento = idBinario == 0 ? null : idBinario;
                        con.inserisciScostamento(ds);
                    }
                }
            }
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

    }

}
