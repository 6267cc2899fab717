/*
 * Imports a semicolon-separated timetable file into the timetable model on a background thread.
 * run feeds every row to processaRigaPasso1, which groups consecutive rows with the same train
 * number and date text into numbered runs, stores each run's stops in mapPercorsiTreni and its day
 * in mapTrenoGiornate, and lists closed runs per train number in treniChiusi. Each time a run
 * closes, cancellaDuplicati drops one of any two identical runs of that number and merges their
 * days into the other. scriviOrario then routes each surviving run over the network and creates
 * one train per run with its periodicity, after which the data is saved. The fields f, log,
 * trenoBase and categoria are dereferenced and must be set before start.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.treni.IllegalTrainNumberException;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;

class ImportaOrarioQueenslandRailThread extends Thread {

    public File f;
    /**
     * Stops of each run, keyed by run number and then by the row's position within the run (1 for
     * the first row); rows at unknown stations leave gaps in the inner keys.
     */
    public Map<Integer, Map<Integer, DatiPercorsoLocalita>> mapPercorsiTreni;
    /**
     * Day offsets from the scenario start on which each run operates; a run starts with one day
     * and gains more when duplicate runs are merged into it.
     */
    public Map<Integer, HashSet<Integer>> mapTrenoGiornate;
    /**
     * Run numbers per train number, in closing order; scriviOrario creates one train for each
     * entry still listed here.
     */
    private HashMap<String, LinkedList<Integer>> treniChiusi;
    /**
     * Number of the run being read; it is incremented before the first row is stored, so the first
     * run is numbered 2.
     */
    private int numeroCorsaCaricata;
    public IDatiCategoriaTreno categoria;
    public IDatiTipoCodice tipoCodice;
    /**
     * Position, train number and date text of the last accepted row, used to decide whether the
     * next row continues the same run.
     */
    private int progressivaPrecedente;
    private String nomeCorsaPrecedente;
    private String giornoPrecedente;
    private SimpleDateFormat sdf;
    private MyTimeFormat stf;
    /**
     * Locality description for tipoCodice mapped to locality id; if two localities share a
     * description, the one put last wins.
     */
    private Map<String, Integer> mapNomiFermate;
    public ParserLog log;
    public ImportaOrarioQueenslandRail sup;
    public DBConnector con;
    public TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    private UtilitaModificaPercorsoTreno umpt;

    public ImportaOrarioQueenslandRailThread(InterfacciaOrario interfacciaOrario) {
        this.interfacciaOrario = interfacciaOrario;
    }

    @Override
    public void run() {
        progressivaPrecedente = -10;
        numeroCorsaCaricata = 1;
        // Day, English month abbreviation and two-digit year separated by hyphens.
        sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
        stf = new MyTimeFormat("HH:mm");
        mapPercorsiTreni = new HashMap<>();
        mapTrenoGiornate = new HashMap<>();
        treniChiusi = new HashMap<>();
        mapNomiFermate = new HashMap<>();

        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            mapNomiFermate.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
        }
        try {
            // No charset is given, so the file is read with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line = br.readLine();
            while (line != null) {
                processaRigaPasso1(line);
                line = br.readLine();
            }
            br.close();
            // The last run has no following row to close it, so it is closed here.
            if (nomeCorsaPrecedente != null) {
                treniChiusi.computeIfAbsent(nomeCorsaPrecedente, k -> new LinkedList<>()).add(numeroCorsaCaricata);
                cancellaDuplicati(nomeCorsaPrecedente);
            }
            // umpt is created only after all rows are read; scriviOrario needs it to route runs.
            umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
            scriviOrario();
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, sup);
        } catch (IOException ex) {
            log.addEvent("IOException");
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
        // Reached after an IOException as well as after a normal import.
        log.finish();
    }

    /**
     * Turns one row into a stop of the current run. Fields are split on ';' keeping empty trailing
     * ones: 0 date, 1 train number, 2 station name, 3 arrival, 5 departure, 7 platform; other
     * fields are ignored and a data row needs at least eight fields.
     */
    private void processaRigaPasso1(String line) {
        String[] ln = line.split(";", -1);
        try {
            String giorn = ln[0];
            // The header row is recognised by its first field and skipped.
            if (giorn.equalsIgnoreCase("pkdDate")) {
                return;
            }
            Date giorno = sdf.parse(giorn);
            // Day offset from dataInizio; scriviOrario later uses it as an index into an array of
            // durata days, so only offsets 0 to durata-1 reach the train.
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, giorno);
            String numeroTreno = ln[1];
            int progressiva = progressivaPrecedente;
            // A run continues only while both train number and date text match the previous
            // accepted row, so the same train on another day starts a new run. Example: rows
            // A/day1, A/day1, B/day1 give run 2 with positions 1 and 2, then close run 2 under A
            // and start run 3.
            if (numeroTreno.equals(nomeCorsaPrecedente)
                    && giorn.equals(giornoPrecedente)) {
                progressiva++;
            } else {
                progressiva = 1;
                if (nomeCorsaPrecedente != null) {
                    LinkedList<Integer> listaTreniPossibili = treniChiusi.get(nomeCorsaPrecedente);
                    if (listaTreniPossibili == null) {
                        listaTreniPossibili = new LinkedList<>();
                        treniChiusi.put(nomeCorsaPrecedente, listaTreniPossibili);
                    }
                    listaTreniPossibili.add(numeroCorsaCaricata);
                }
                // The counter moves to the new run before the closed run is compared with earlier
                // runs of its number; on the first row nomeCorsaPrecedente is null and
                // cancellaDuplicati returns at once.
                numeroCorsaCaricata++;
                cancellaDuplicati(nomeCorsaPrecedente);
            }

            HashSet<Integer> giornate = mapTrenoGiornate.get(numeroCorsaCaricata);
            if (giornate == null) {
                giornate = new HashSet<>();
                mapTrenoGiornate.put(numeroCorsaCaricata, giornate);
            }
            giornate.add(giornata);

            String nomeFermata = ln[2];
            String oraArrivo = ln[3];
            String oraPartenza = ln[5];
            String piazzamento = ln[7].trim();
            
            Integer idLocalita = mapNomiFermate.get(nomeFermata);
            // Unknown stations are logged and skipped, but the position is still recorded below,
            // leaving a gap in the run's keys.
            if (idLocalita == null) {
                log.addEvent("Unknown station " + nomeFermata);
            } else {
                Map<Integer, DatiPercorsoLocalita> mdpl = mapPercorsiTreni.get(numeroCorsaCaricata);
                if (mdpl == null) {
                    mdpl = new HashMap<>();
                    mapPercorsiTreni.put(numeroCorsaCaricata, mdpl);
                }
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = idLocalita;

                dpl.passaggio = progressiva;
                // Times are read only when both are present; otherwise neither is set here and the
                // stop is timed later by fallback or interpolation.
                if (!oraArrivo.isEmpty() && !oraPartenza.isEmpty()) {
                    dpl.oraArrivo = stf.parse(oraArrivo);
                    dpl.oraPartenza = stf.parse(oraPartenza);

                }
                // Equal times mean the train passes without stopping; the first row of a run is
                // marked as departure regardless.
                if (dpl.oraArrivo != null && dpl.oraPartenza != null
                        && dpl.oraArrivo.intValue() == dpl.oraPartenza.intValue()) {
                    dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                } else {
                    dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                }
                if (progressiva == 1) {
                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;

                }
                String bin;

                // The platform is matched exactly against trimmed field 7; the first matching
                // track wins and no match leaves idBinarioPiazzamento unset.
                Map<Integer, DatiBinario> mapBinariLocalita = interfacciaOrario.getInfrastruttura().getBinariStazione(idLocalita);

                if (mapBinariLocalita != null) {
                    Iterator<DatiBinario> iDB = mapBinariLocalita.values().iterator();
                    while (iDB.hasNext() && dpl.idBinarioPiazzamento == null) {
                        DatiBinario db = iDB.next();
                        bin = db.getDescrizione(tipoCodice);
                        if (bin != null && piazzamento != null && bin.equals(piazzamento)) {
                            dpl.idBinarioPiazzamento = db.idBinario;
                        }
                    }
                }

                mdpl.put(progressiva, dpl);

            }

            // A row whose date fails to parse throws before this point, so it is skipped without
            // changing run grouping.
            progressivaPrecedente = progressiva;
            nomeCorsaPrecedente = numeroTreno;
            giornoPrecedente = giorn;
        } catch (ParseException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates one train per surviving run. Stops are taken in position order; the first becomes
     * the departure and each later one is reached by extending the path to its locality over the
     * fewest arcs, which may insert intermediate localities. Runs whose path cannot be extended
     * are logged, removed from treniChiusi and get no train.
     */
    private void scriviOrario() {
        Iterator<String> iNumeroTreno = treniChiusi.keySet().iterator();
        while (iNumeroTreno.hasNext()) {
            String numeroTreno = iNumeroTreno.next();
            Iterator<Integer> iNumeroCorsa = treniChiusi.get(numeroTreno).iterator();
            int corsa;
            // conta numbers runs within a train number, counting runs without stops too, and forms
            // the train name: the third listed run of train X becomes X-3.
            int conta = 0;
            while (iNumeroCorsa.hasNext()) {
                corsa = iNumeroCorsa.next();
                conta++;

                Map<Integer, DatiPercorsoLocalita> mdpl = mapPercorsiTreni.get(corsa);
                // A run whose rows were all at unknown stations has no stops and is skipped.
                if (mdpl == null) {
                    continue;
                }

                DatiPercorsoLocalita dpl, dplPrecedente=null;
                int passaggioPrecedente = -10;

                LinkedList<Integer> passaggi = new LinkedList<>(mdpl.keySet());
                Collections.sort(passaggi);
                Iterator<Integer> iPassaggi = passaggi.iterator();
                int passaggio;
                LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
                boolean trenoErrato = false;
                DatiPercorsoLocalita dplOrig;
                while (iPassaggi != null && iPassaggi.hasNext()) {
                    passaggio = iPassaggi.next();
                    dplOrig = mdpl.get(passaggio);
                    // The first stop is copied as the departure and needs no path extension.
                    if (percorso.isEmpty()) {
                        dpl = new DatiPercorsoLocalita();
                        dpl.idLocalita = dplOrig.idLocalita;
                        dpl.idBinarioPiazzamento = dplOrig.idBinarioPiazzamento;
                        dpl.oraArrivo = dplOrig.oraArrivo;
                        dpl.oraPartenza = dplOrig.oraPartenza;
                        dpl.orarioInterpolato = false;
                        dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                        percorso.add(dpl);
                        continue;
                    } else {

                        UtilitaModificaPercorsoTreno.Risultato risultato;
                        risultato = umpt.prolungaPercorsoFinoALocalita(percorso, dplOrig.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);
                        if (UtilitaModificaPercorsoTreno.Risultato.OK != risultato) {
                            log.addEvent("Problem in planned timetable for train " + numeroTreno + "-" + conta);
                            // The current run is removed from treniChiusi only once even if
                            // several later stops fail; remaining stops are still processed but no
                            // train is created.
                            if (!trenoErrato) {
                                iNumeroCorsa.remove();
                            }
                            trenoErrato = true;
                        }
                    }
                    // The last element is taken as this stop and overwritten with its source
                    // platform and times.
                    dpl = percorso.getLast();
                    dpl.idLocalita = dplOrig.idLocalita;
                    dpl.idBinarioPiazzamento = dplOrig.idBinarioPiazzamento;
                    dpl.oraArrivo = dplOrig.oraArrivo;
                    dpl.oraPartenza = dplOrig.oraPartenza;
                    // A stop with only one time uses it for both, which then classifies it as a
                    // pass-through.
                    if (dpl.oraArrivo == null) {
                        dpl.oraArrivo = dpl.oraPartenza;
                    }
                    if (dpl.oraPartenza == null) {
                        dpl.oraPartenza = dpl.oraArrivo;
                    }
                    // If neither time is known, tipoPassaggio keeps the value the element already
                    // had.
                    if (dpl.oraArrivo != null && dpl.oraArrivo.equals(dpl.oraPartenza)) {
                        dpl.tipoPassaggio = TipoPassaggio.TRANSITO;
                    } else if (dpl.oraArrivo != null) {
                            dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                    }
                    // After the two fallbacks oraArrivo is null only when neither time was given,
                    // so only those stops are flagged.
                    dpl.orarioInterpolato = dpl.oraArrivo == null;

                }

                if (!trenoErrato) {

                    try {
                        // Train creation and all its settings form one action group, committed
                        // after periodicity is set.
                        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

                        IDTreno idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
                        if (!percorso.isEmpty()) {
                            // The final stop is marked as arrival before interpolation and before
                            // the path is stored.
                            percorso.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
                        }
                        UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
                        interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
                        interfacciaOrario.getTreni().setCategoriaTreno(idTreno, categoria.getID());
                        interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroTreno + "-" + conta);
                        Set<Integer> giornateCircolante = mapTrenoGiornate.get(corsa);
                        // One flag per scenario day: days {0,2} with durata 4 give
                        // true,false,true,false; offsets outside that range are dropped.
                        boolean[] occorrenze = new boolean[trenoBase.datiScenario.durata];
                        for (int x = 0; x < trenoBase.datiScenario.durata; x++) {
                            if (giornateCircolante.contains(x)) {
                                occorrenze[x] = true;
                            } else {
                                occorrenze[x] = false;
                            }
                        }
                        DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno(idTreno, 1, occorrenze);
                        interfacciaOrario.getTreni().setPeriodicitaTreno(idTreno, new LinkedList<>(Arrays.asList(dpt)));
                        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
                    } catch (PermessiException ex) {

                    } catch (IllegalTrainNumberException ex) {
                        log.addEvent("Invalid train number for train " + numeroTreno + "-" + conta);
                    } catch (NoTrainSetDefinedException ex) {
                        // A missing train set is shown to the user as a warning as well as logged.
                        TrenoOptionPane.showMessageDialog(null, ex.getMessage(),"", JOptionPane.WARNING_MESSAGE);
                        log.addEvent(ex.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Finds and removes duplicate runs among those listed under numeroTreno. Two runs match when
     * they have the same number of stops and, at every position of the first, both have a stop at
     * the same locality with equal arrival and equal departure, both absent counting as equal;
     * platforms and stop types are not compared. Of a matching pair the first in list order is
     * deleted and its days are added to the second. Example: runs [2, 7], run 2 on day 0 and run 7
     * on day 1, identical, leave run 7 on days {0,1}.
     */
    private void cancellaDuplicati(String numeroTreno) {

        LinkedList<Integer> treni = treniChiusi.get(numeroTreno);
        // A null number, no list or a single run leaves nothing to compare.
        if (treni == null) {
            return;
        }
        if (treni.size() < 2) {
            return;
        }

        HashMap<Integer, Integer> treniDaEliminare = new HashMap<>();
        int treno1, treno2;
        Iterator<Integer> iTreno1 = treni.iterator();
        while (iTreno1.hasNext()) {
            treno1 = iTreno1.next();

            Iterator<Integer> iTreno2 = treni.iterator();
            while (iTreno2.hasNext()) {
                treno2 = iTreno2.next();

                if (treno1 == treno2) {
                    continue;
                }
                // A run already marked for deletion is neither marked again nor kept as the
                // survivor of another pair.
                if (treniDaEliminare.containsKey(treno1)) {
                    continue;
                }
                if (treniDaEliminare.containsKey(treno2)) {
                    continue;
                }

                Map<Integer, DatiPercorsoLocalita> percorso1 = mapPercorsiTreni.get(treno1);
                Map<Integer, DatiPercorsoLocalita> percorso2 = mapPercorsiTreni.get(treno2);
                // Runs without stored stops are never merged.
                if (percorso1 == null || percorso2 == null) {
                    continue;
                }
                if (percorso1.size() != percorso2.size()) {
                    continue;
                }
                LinkedList<Integer> progressive = new LinkedList<>(percorso1.keySet());
                Collections.sort(progressive);
                Iterator<Integer> iProgr = progressive.iterator();
                int progressiva;
                DatiPercorsoLocalita dpl1;
                DatiPercorsoLocalita dpl2;
                // iProgr set to null marks the two runs as different
                while (iProgr != null && iProgr.hasNext()) {
                    progressiva = iProgr.next();
                    dpl1 = percorso1.get(progressiva);
                    dpl2 = percorso2.get(progressiva);
                    if (dpl1 == null || dpl2 == null) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.idLocalita != dpl2.idLocalita) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraArrivo == null && dpl2.oraArrivo != null) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraArrivo != null && dpl2.oraArrivo == null) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraArrivo != null && dpl2.oraArrivo != null && dpl1.oraArrivo.intValue() != dpl2.oraArrivo.intValue()) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraPartenza == null && dpl2.oraPartenza != null) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraPartenza != null && dpl2.oraPartenza == null) {
                        iProgr = null;
                        continue;
                    }
                    if (dpl1.oraPartenza != null && dpl2.oraPartenza != null && dpl1.oraPartenza.intValue() != dpl2.oraPartenza.intValue()) {
                        iProgr = null;
                        continue;
                    }

                }
                // The loop ended without a mismatch.
                if (iProgr != null) {
                    //c'è duplicazione
                    treniDaEliminare.put(treno1, treno2);
                }

            }

        }
        // Deletion happens after the scan so that treni is not changed while it is being iterated.
        Iterator<Integer> iInt = treniDaEliminare.keySet().iterator();
        while (iInt.hasNext()) {
            Integer idTreno = iInt.next();
            treni.remove(idTreno);
            mapPercorsiTreni.remove(idTreno);
            HashSet<Integer> giornate = mapTrenoGiornate.remove(idTreno);
            Integer idTreno2 = treniDaEliminare.get(idTreno);
            HashSet<Integer> giornate2 = mapTrenoGiornate.get(idTreno2);
            giornate2.addAll(giornate);

        }

    }

}
