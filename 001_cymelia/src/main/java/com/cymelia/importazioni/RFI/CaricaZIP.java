/*
 * Imports actual running data from ZIP archives on its own thread. Each .txt entry holds
 * semicolon-separated rows, from which it reads the train number (0), date (1), category (3),
 * arrival and departure delays in minutes (4, 5) and station name (8). imposta must run first: it
 * sets the file list and builds the maps from station and category names in the chosen code type
 * to their IDs. Within an entry, run remembers the current train, category, date and last matched
 * passage, so consecutive rows of one train advance along its planned route. Each match writes
 * delays in seconds through DBConnector. When every archive is done, run re-enables the launcher's
 * buttons and sets finito.
 */
package com.cymelia.importazioni.RFI;

import com.cymelia.base.BOMBufferedReader;
import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCambioNumero;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CaricaZIP extends Thread {

    /**
     * Starts true; imposta clears it and run sets it after all archives.
     */
    private boolean finito = true;
    private List<String> filesList;
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private ImportaCircolatoZIP loaderImpl;
    private SimpleDateFormat sdf;
    private Map<String, Integer> mapNomiLocalita;
    private Date dataInizio;
    private Map<String, Integer> mapCategorie;
    private boolean sovrascrivi;

    public CaricaZIP(DBConnector c, InterfacciaOrario io, TrenoBase datiScenario) {
        this.con = c;
        this.interfacciaOrario = io;
        this.dataInizio = datiScenario.datiScenario.dataInizio;
        // Dates in field 1 are day/month/four-digit year.
        sdf = new SimpleDateFormat("dd/MM/yyyy");

    }

    public void imposta(List<String> files, ImportaCircolatoZIP launcher, int idTipoCodice, boolean sovrascrivi) {
        finito = false;
        filesList = files;
        loaderImpl = launcher;
        this.sovrascrivi = sovrascrivi;
        mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodice);
        mapCategorie = new HashMap<String, Integer>();
        IDatiTipoCodice tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        // If two categories share a description in this code type, the later one in order wins,
        // because put overwrites.
        for (IDatiCategoriaTreno datiCategoriaTreno : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            mapCategorie.put(datiCategoriaTreno.getDescrizione(tipoCodice), datiCategoriaTreno.getID());
        }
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
                ZipInputStream zin = new ZipInputStream(new FileInputStream(is.next()));
                ZipEntry zEntry = zin.getNextEntry();
                while (zEntry != null) {
                    String filename = zEntry.getName();

                    if (filename.endsWith(".txt")) {
                        // The reader draws on zin, and ZipInputStream ends each entry's data at
                        // its end, so readLine returns null when the entry is over.
                        BufferedReader br = BOMBufferedReader.create(zin);
                        String line;
                        // All per-train state starts empty again in every entry.
                        String numeroTrenoCorrente = null, dataCorrente = null, categoriaCorrente = null;
                        Integer passaggioCorrente = null;
                        IDTreno idTreno = null;
                        int giornata = -1;
                        LinkedList<DatiPercorsoLocalita> percorso = null;
                        while ((line = br.readLine()) != null) {
                            try {
                                // Short lines, rows with fewer than 9 fields and rows with NULL in
                                // field 2 are ignored.
                                if (line.length() < 20) {
                                    continue;
                                }
                                String[] s = line.split(";");
                                if ((s.length < 9) || (s[2].equals("NULL"))) {
                                    continue;
                                }
                                String numeroTreno = s[0].trim();
                                // A row with an unknown train number is skipped without recording
                                // that number, so the next row repeats the lookup.
                                if (numeroTrenoCorrente == null || !numeroTrenoCorrente.equals(numeroTreno)) {
                                    idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
                                    if (idTreno == null) {
                                        continue;
                                    }
                                    percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
                                    numeroTrenoCorrente = numeroTreno;
                                    // A new train forces the category, date and passage state to
                                    // be worked out again.
                                    dataCorrente = null;
                                    categoriaCorrente = null;
                                    passaggioCorrente = null;
                                }
                                String categoria = s[3];
                                if (categoriaCorrente == null || !categoriaCorrente.equals(categoria)) {
                                    categoriaCorrente = categoria;
                                    dataCorrente = null;
                                    passaggioCorrente = null;
                                    Integer idCategoria = mapCategorie.get(categoria);
                                    // Rows whose category is unknown or differs from the train's
                                    // own category are skipped; the category is forgotten, so the
                                    // next row of that category is checked again.
                                    if (idCategoria == null || (idCategoria.intValue() != interfacciaOrario.getTreni().getCategoriaTreno(idTreno).intValue())) {
                                        categoriaCorrente = null;
                                        continue;
                                    }
                                }

                                String data = s[1];
                                // A new date recomputes the day index from the scenario start and
                                // restarts the route search. If the row's number is one the train
                                // takes from a later passage, the search starts just before it.
                                // For example, daPassaggio 5 gives passaggioCorrente 4, so only
                                // passages from 5 onward can match. If several changes carry the
                                // number, the last one wins.
                                if (dataCorrente == null || !dataCorrente.equals(data)) {
                                    giornata = CalcoliDate.differenzaDate(dataInizio, sdf.parse(s[1]));
                                    passaggioCorrente = null;
                                    //controllo cambio numero
                                    for (DatiCambioNumero cambioNumero : interfacciaOrario.getTreni().getCambiNumero(idTreno)) {
                                        if (cambioNumero.numero.equals(numeroTreno)) {
                                            passaggioCorrente = cambioNumero.daPassaggio - 1;
                                        }
                                    }
                                    dataCorrente = data;
                                }
                                String ritardoArrivo = s[4];
                                // The decimal comma becomes a dot and the first character is
                                // dropped; an empty result means no value, and nothing is written
                                // for that side.
                                ritardoArrivo = ritardoArrivo.replace(',', '.').substring(1);
                                String ritardoPartenza = s[5];
                                ritardoPartenza = ritardoPartenza.replace(',', '.').substring(1);
                                String stazione = s[8];
                                // Rows whose station name is unknown are ignored and leave
                                // passaggioCorrente where it was.
                                Integer idLocalita = mapNomiLocalita.get(stazione);
                                if (idLocalita != null) {
                                    Integer passaggio = null;
                                    // Takes the first passage at that station, in route order,
                                    // after the last one matched, so a station visited twice
                                    // matches its next visit.
                                    for (DatiPercorsoLocalita dpl : percorso) {
                                        if (dpl.idLocalita == idLocalita.intValue()) {
                                            if (passaggioCorrente == null || dpl.passaggio > passaggioCorrente.intValue()) {
                                                passaggio = dpl.passaggio;
                                                break;
                                            }
                                        }
                                    }
                                    if (passaggio != null) {
                                        // Advancing here makes the next row of this train search
                                        // further along the route.
                                        passaggioCorrente = passaggio;
                                        DatiScostamento ds = new DatiScostamento();
                                        ds.idTreno = idTreno.getIDTreno();
                                        ds.passaggio = passaggio;
                                        ds.giornata = giornata;
                                        // A passage and day that already hold a report keep it
                                        // unless overwriting was asked.
                                        boolean scrivi = sovrascrivi || !con.esisteScostamento(ds.idTreno, passaggio, giornata);
                                        // The same record is written twice, departure then
                                        // arrival, changing only partenza and differenza;
                                        // DBConnector merges both into the one row for the key.
                                        // idBinarioPiazzamento is not set here.
                                        if (scrivi && !ritardoPartenza.equals("")) {
                                            // Minutes become whole seconds: "2.5" gives
                                            // Math.round(150.0) = 150.
                                            int differenzaPartenza = Math.round(Float.parseFloat(ritardoPartenza) * 60.f);
                                            ds.partenza = true;
                                            ds.differenza = differenzaPartenza;
                                            con.inserisciScostamento(ds);
                                        }
                                        if (scrivi && !ritardoArrivo.equals("")) {
                                            int differenzaArrivo = Math.round(Float.parseFloat(ritardoArrivo) * 60.f);
                                            ds.partenza = false;
                                            ds.differenza = differenzaArrivo;
                                            con.inserisciScostamento(ds);
                                        }
                                    }
                                }
                            }
                            catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                continue;
                            }
                            catch (ParseException ex) {
                                ex.printStackTrace();
                                continue;
                            }

                        }

                    }
                    zEntry = zin.getNextEntry();
                }
                zin.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();

            }
            conta++;
            loaderImpl.aggiornaProgressBar(conta);

        }

        loaderImpl.jButtonAnnulla.setEnabled(true);
        loaderImpl.jButtonGo.setEnabled(true);
        loaderImpl.jButtonOpen.setEnabled(true);
        finito = true;
    }

}
