/*
 * Imports train-position CSV files dropped into a watched directory and stores them as per-arc
 * passage records. run blocks on a WatchService registered for file creation and passes each new
 * .csv file to processa. processa refreshes the timetable interface, the line and arc maps and the
 * caches, feeds every line to processaRiga, and fires one CircolatoLineaEvent at the end.
 * processaRiga resolves a row's line, train and day, then maps its kilometre point onto an arc
 * span of that line, or failing that its station onto the train's route. It inserts the result
 * through DBConnector. termina, called from another thread, closes the watcher to end run.
 */
package com.cymelia.importazioni.Vecturis;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.eventi.CircolatoLineaEvent;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiCircolatoLinea2;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLineaProgressive;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiArco;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Watches a directory for newly created CSV files and processes them.
 */

class VecturisWatchDirThread extends Thread implements TimetableRefreshable{
    private Path directory;
    private WatchService watcher;
    private TrenoBase trenoBase;
    private int idTipoCodice;

    //Oggetti per processare
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    private Map<Integer, DatiLinea> mapLinee; // Integer è l'ID della linea
    private Map<Integer, DatiArco> mapArchi; // Integer è l'ID dell'arco
    /**
     * Per line id, the kilometre spans of its DN arcs in progressivo order; built on the first row
     * of each line and emptied for every file.
     */
    private Map<Integer, LinkedList<LimitiProgressive>> mapLimitiProgressive;
    /**
     * Train routes keyed by model train id, fetched once per train and file.
     */
    private Map<Integer, LinkedList<DatiPercorsoLocalita>> cachePercorsi;
    private SimpleDateFormat sdf;
    private MyTimeFormat stf;

    /**
     * If the watch service cannot be created or the directory cannot be registered, watcher stays
     * null and run returns at once.
     */
    public VecturisWatchDirThread(TrenoBase tb, int idTipoCodice, Path dir) {
        try {
            this.trenoBase = tb;
            this.directory = dir;
            this.idTipoCodice = idTipoCodice;
            this.watcher = FileSystems.getDefault().newWatchService();
            dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
        } catch (IOException ex){
            ex.printStackTrace();
            watcher = null;
        }
    }

    @Override
    public void run() {

        if(watcher == null) {
            return;
        }

        try {

            while (watcher != null) {
                // wait for key to be signaled
                WatchKey key;
                try {
                    // Blocks until files appear or the service is closed; a closed service throws
                    // ClosedWatchServiceException, which is caught below as the normal exit.
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // This key is registered only
                    // for ENTRY_CREATE events,
                    // but an OVERFLOW event can
                    // occur regardless if events
                    // are lost or discarded.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    // The filename is the
                    // context of the event.
                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
                    Path filename = ev.context();

                    Path child = directory.resolve(filename);
                    System.out.println(child.toString());
                    // Only .csv names are read; a file that cannot be read is skipped silently and
                    // watching goes on.
                    if(child.toString().endsWith(".csv")){
                        try {
                            FileInputStream fis = new FileInputStream(child.toFile());
                            processa(fis);
                            fis.close();
                        } catch (IOException ex) {
                            //non fa nulla
                        }
                    }

                    // Re-arms the key so that later creations are signalled again; an invalid key
                    // ends handling of this batch of events.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
            }

            try {
                this.watcher.close();
            } catch (IOException ex) {
                //non fa nulla
            }

        } catch (ClosedWatchServiceException ex) {
            //uscita normale
        }
        // Gives back the interface obtained in processa with this thread as listener.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        watcher = null;



    }

    /**
     * Closing the service from the caller's thread wakes run out of take. Clearing watcher
     * afterwards stops the run loop from starting another pass.
     */
    public void termina(){
        try {
            this.watcher.close();
        } catch (IOException ex) {
            //non fa nulla
        }
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        watcher = null;
    }

    /**
     * Rebuilds all per-file state before reading, so each file sees the current infrastructure and
     * timetable and earlier caches are dropped. processaRiga relies on these fields, including sdf
     * and stf. Lines are decoded as ISO-8859-1.
     */
    private void processa(FileInputStream fis) throws IOException {
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        mapLimitiProgressive = new HashMap<>();
        cachePercorsi = new HashMap<>();
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        stf = new MyTimeFormat("HH:mm:ss");

        BufferedReader br = new BufferedReader(new InputStreamReader(fis, "ISO8859-1"));
        String line = br.readLine();
        while(line != null){
            processaRiga(line);
            line = br.readLine();
        }

        // One event for the whole file, fired after every row has been written.
        trenoBase.trenoMain.callEvent(CircolatoLineaEvent.class, null);

    }

    /**
     * Expects a comma-separated row with at least seven fields: 0 line code, 1 train number, 3
     * date dd/MM/yyyy, 4 time HH:mm:ss, 5 station, 6 kilometre point. Any row that fails a check
     * below is dropped without a message.
     */
    private void processaRiga(String line){
        String[] lineaSplit = line.split(",");
        if(lineaSplit.length < 7)
            return;
        String linea = lineaSplit[0];
        String numeroTreno = lineaSplit[1];
        String data = lineaSplit[3];
        String ora = lineaSplit[4];
        String stazione = lineaSplit[5];
        String puntoChilometrico = lineaSplit[6];

        //processa i dati
        int giornata = -1;
        try {
            Date dataDate = sdf.parse(data);
            // Day offset from the scenario start date; rows with a negative offset are dropped.
            giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dataDate);
        } catch (ParseException ex) {
            return;
        }

        if(giornata < 0)
            return;

        long orario = -1;
        try {
            orario  = stf.parse(ora);
        }catch (ParseException ex) {
            return;
        }

        // Builds the timetable number from characters 1–2 and from character 5 onward, so
        // "A12BC345" becomes "12345". The number needs at least five characters.
        String numeroTrenoRef = numeroTreno.substring(1, 3) + numeroTreno.substring(5);
        IDTreno idTrenoModello = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTrenoRef);
        Integer idTreno = idTrenoModello == null ? null : idTrenoModello.getIDTreno();

        if(idTreno == null)
            return;

        int idLinea = 0;
        // Matches the line code case-insensitively against each line's description for
        // idTipoCodice. If several lines match, the last one scanned wins; if none matches,
        // idLinea stays 0.
        for(DatiLinea dl: mapLinee.values()) {
            String s = dl.mappaDescrizioni.get(idTipoCodice);
            if(s != null && s.equalsIgnoreCase(linea))
                idLinea = dl.getID();
        }
        if(idLinea <=0)
            return;

        // The kilometre point must be an integer. Rows with any other text are ignored, like rows
        // with an unreadable date or time.
        int km;
        try {
            km = Integer.parseInt(puntoChilometrico);
        } catch (NumberFormatException ex) {
            return;
        }
        LinkedList<LimitiProgressive> limitiProgressive = mapLimitiProgressive.get(idLinea);
        if (limitiProgressive == null) {
            limitiProgressive = new LinkedList<>();
            // The arcs of the line, by progressivo.
            int idLineaArchi = idLinea;
            // Keeps only the arcs of this line that carry a progressivo, ordered by it.
            LinkedList<DatiArco> ldal = mapArchi.values().stream().filter(a -> a.idLinea != null && a.idLinea == idLineaArchi && a.progressivo != null)
                    .sorted(Comparator.comparing(a -> a.progressivo)).collect(Collectors.toCollection(LinkedList::new));
            List<DatiLineaProgressive> ldlp = interfacciaOrario.getInfrastruttura().getProgressiveLinea(idLinea);

            int progressivaPrecedente = 0;
            int cambioProgressivaPrec = 0;
            for (DatiArco dal : ldal) {
                if (dal.usoArco.equals(IDatiArco.UsoArco.DN)) { //l'arco ha una direzione ben precisa
                    DatiLineaProgressive dlp = null;
                    // Takes the last record, in list order, whose progressivaArco is not beyond
                    // this arc.
                    for (DatiLineaProgressive dlpC : ldlp) {
                        if (dlpC.progressivaArco <= dal.progressivo) {
                            dlp = dlpC;
                        }
                    }
                    // When the record in force differs from the previous arc's, counting restarts
                    // at its nuovaProgressiva; otherwise the spans chain on. Example: a record
                    // with progressivaArco 1, nuovaProgressiva 1000 and kmCrescente, with arcs of
                    // length 300 and 200, gives spans 1000–1300 and 1300–1500. With kilometres
                    // decreasing, the same arcs give 1000–700 and 700–500.
                    if(cambioProgressivaPrec != dlp.progressivaArco)
                        progressivaPrecedente = dlp.nuovaProgressiva;
                    LimitiProgressive lp = new LimitiProgressive();
                    lp.kmInizio = progressivaPrecedente;
                    if(dlp.kmCrescente)
                        progressivaPrecedente += mapArchi.get(dal.idArco).lunghezza;
                    else
                        progressivaPrecedente -= mapArchi.get(dal.idArco).lunghezza;
                    lp.kmFine = progressivaPrecedente;
                    lp.arcoDiretto = dal.idArco;
                    cambioProgressivaPrec = dlp.progressivaArco;
                    limitiProgressive.add(lp);
                }
            }
            for (DatiArco dal : ldal) {
                if (dal.usoArco.equals(IDatiArco.UsoArco.IN)) { //l'arco ha direzione opposta
                    // Pairs the reverse arc with the span at index progressivo − 1, so the DN arcs
                    // are expected to carry progressivo 1, 2, 3 … in order.
                    LimitiProgressive lp = limitiProgressive.get(dal.progressivo - 1);
                    lp.arcoInverso = dal.idArco;
                }
            }
            mapLimitiProgressive.put(idLinea, limitiProgressive);
        }
        LimitiProgressive lpTrovato = null;
        // A span includes kmInizio and excludes kmFine in both directions, so a point on a
        // boundary belongs to the span that starts there. A span of zero length never matches, and
        // with overlapping spans the last one wins.
        for (LimitiProgressive lp:limitiProgressive) {
            if(lp.kmInizio < lp.kmFine) {
                if (km >= lp.kmInizio && km < lp.kmFine) {
                    lpTrovato = lp;
                }
            } else {
                if (km <= lp.kmInizio && km > lp.kmFine) {
                    lpTrovato = lp;
                }
            }
        }
        if(lpTrovato != null) {
            LinkedList<DatiPercorsoLocalita> ldpl = cachePercorsi.get(idTreno);
            if(ldpl == null) {
                ldpl = interfacciaOrario.getTreni().getPercorso(idTrenoModello);
                cachePercorsi.put(idTreno, ldpl);
            }
            for (DatiPercorsoLocalita dpl : ldpl) {
                if(dpl.datiPercorsoArco != null) {
                    if (dpl.datiPercorsoArco.idArco == lpTrovato.arcoDiretto) {
                        DatiCircolatoLinea2 dcl = new DatiCircolatoLinea2();
                        dcl.idModelloTreno = idTreno;
                        dcl.numeroTreno = numeroTreno;
                        dcl.giornata = giornata;
                        dcl.idArco = lpTrovato.arcoDiretto;
                        // Offset into the arc, measured from the span start; for span 1000–1300
                        // and km 1120 this is 120.
                        dcl.progressiva = Math.abs(km - lpTrovato.kmInizio);
                        dcl.ora = (int) orario;
                        con.aggiungiDatiCircolatoLinea2(dcl);
                    }
                    if (dpl.datiPercorsoArco.idArco == lpTrovato.arcoInverso) {
                        DatiCircolatoLinea2 dcl = new DatiCircolatoLinea2();
                        dcl.idModelloTreno = idTreno;
                        dcl.numeroTreno = numeroTreno;
                        dcl.giornata = giornata;
                        dcl.idArco = lpTrovato.arcoInverso;
                        // The reverse arc runs the other way, so the offset counts from kmFine:
                        // 1300 − 1120 gives 180.
                        dcl.progressiva = Math.abs(km - lpTrovato.kmFine);
                        dcl.ora = (int) orario;
                        con.aggiungiDatiCircolatoLinea2(dcl);
                    }
                }
            }
        } else if(stazione != null && !stazione.isEmpty()){
            Integer idLoc = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodice).get(stazione);
            if(idLoc != null) {
                LinkedList<DatiPercorsoLocalita> ldpl = cachePercorsi.get(idTreno);
                if(ldpl == null) {
                    ldpl = interfacciaOrario.getTreni().getPercorso(idTrenoModello);
                cachePercorsi.put(idTreno, ldpl);
                }
                int lastIDArco = -1;
                for(DatiPercorsoLocalita dpl:ldpl) {
                    if (dpl.datiPercorsoArco != null) {
                        // A route step with an arc at the station starts that arc, so its offset
                        // is 0.
                        if (dpl.idLocalita == idLoc) {
                            DatiCircolatoLinea2 dcl = new DatiCircolatoLinea2();
                            dcl.idModelloTreno = idTreno;
                            dcl.numeroTreno = numeroTreno;
                            dcl.giornata = giornata;
                            dcl.idArco = dpl.datiPercorsoArco.idArco;
                            dcl.progressiva = 0;
                            dcl.ora = (int) orario;
                            con.aggiungiDatiCircolatoLinea2(dcl);
                        }
                        lastIDArco = dpl.datiPercorsoArco.idArco;
                    }
                    // A step with no arc at the station is placed at the end of the last arc seen
                    // before it, at length − 1; if no arc came earlier, nothing is written.
                    if (dpl.datiPercorsoArco == null && dpl.idLocalita == idLoc && lastIDArco > 0) {
                        DatiCircolatoLinea2 dcl = new DatiCircolatoLinea2();
                        dcl.idModelloTreno = idTreno;
                        dcl.numeroTreno = numeroTreno;
                        dcl.giornata = giornata;
                        dcl.idArco = lastIDArco;
                        dcl.progressiva = mapArchi.get(lastIDArco).lunghezza - 1;
                        dcl.ora = (int) orario;
                        con.aggiungiDatiCircolatoLinea2(dcl);
                    }
                }
            }
        }
    }

    /**
     * Refresh notifications are ignored; processa fetches fresh maps for every file anyway.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    @Override
    public void aggiornaBottoneSalva() {

    }
}
