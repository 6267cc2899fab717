/*
 * Writes a tab-separated report with one row per train pass, running as a SwingWorker off the
 * Swing event thread. The constructor re-keys the caller's assignment map by train number and
 * turns the actual-data dates into scenario day indices. doInBackground writes the header and then
 * emits "Actual" rows from recorded circulation, loaded for those days and filtered by weekday.
 * After that it emits one block of rows per simulation file, for days in the simulated range. Both
 * phases share helpers that pick default platforms, format times, classify passes against the
 * simulation area and add Roman-numeral suffixes; progress objects and error codes published
 * during the run reach the parent through process, and done hands it the row count or -1.
 */
package com.cymelia.circolato.creaListe;

import com.google.common.base.Strings;
import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.MatriciStazione;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.interfacciaFile.DatiPercorsoLocalitaSimulato;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFileException;
import com.cymelia.fondamentali.interfacciaFile.OccorrenzaTrenoSimulato;
import com.cymelia.fondamentali.interfacciaFile.ScenarioMismatchException;
import com.cymelia.fondamentali.interfacciaFile.TrenoSimulato;
import com.cymelia.fondamentali.interfacciaFile.TrenoTeorico;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.fondamentali.orari.DatiRitardiPassaggio;
import com.cymelia.fondamentali.orari.DatiRitardiPercorso;
import com.cymelia.fondamentali.orari.DatiRitardiTreno;
import com.cymelia.fondamentali.orari.PianificatoTreni;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiTipoCodice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

public class ExportDatiCreaListeCircolatoThread extends SwingWorker {
    /**
     * Formats the Day column of Actual rows from the scenario date of each day index; simulated
     * rows print the raw day index instead.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private static final MyTimeFormat timeFormatter = new MyTimeFormat("HH:mm:ss");
    /**
     * Receives progress updates and error codes through process, and the final row count through
     * done.
     */
    private final ExportDatiCreaListeCircolato parent;
    private final InterfacciaOrario io;
    private final TrenoBase tb;
    private final List<File> files;
    private final boolean exportActual;
    private final boolean exportSim;
    /**
     * Scenario day indices, both inclusive, derived in the constructor from the chosen dates.
     */
    private final Integer circolatoDa;
    private final Integer circolatoA;
    /**
     * Indexed by getDayOfWeekIndex, so element 0 is Sunday and element 6 is Saturday.
     */
    private final List<Boolean> selectedDaysOfWeek;
    /**
     * Inclusive bounds on the simulated day index; simulated occurrences outside them are skipped.
     */
    private final Integer simulatoDa;
    private final Integer simulatoA;
    private final File outputFile;
    private final IDatiTipoCodice tipoCodice;
    /**
     * Key set of the caller's map, used only to restrict which trains have raw actual data loaded.
     */
    private final Set<IDTreno> idTreniCircolato;
    /**
     * Keyed by train number because simulation files identify trains by number; only the first
     * list of each entry supplies the folder and bundle columns.
     */
    private final Map<String, List<ListaTreni>> mapAssegnazioni;
    /**
     * May be null, in which case no pass is filtered out by area and the area column reads "none".
     */
    private final AreaSimulazione simArea;

    public ExportDatiCreaListeCircolatoThread(ExportDatiCreaListeCircolato parent, InterfacciaOrario io, TrenoBase tb,
                                              List<File> files, Map<IDTreno, List<ListaTreni>> mapAssegnazioni,
                                              boolean exportActual, boolean exportSim,
                                              Date circolatoDa, Date circolatoA, List<Boolean> selectedDaysOfWeek,
                                              Integer simulatoDa, Integer simulatoA, File outputFile,
                                              IDatiTipoCodice tipoCodice, AreaSimulazione simArea) {
        this.parent = parent;
        this.io = io;
        this.tb = tb;
        this.files = files;
        this.exportActual = exportActual;
        this.exportSim = exportSim;
        // Re-keyed by number: if two IDs share a number, the one visited last overwrites the
        // other.
        this.mapAssegnazioni = new HashMap<>();
        this.idTreniCircolato = mapAssegnazioni.keySet();
        for (IDTreno idt : mapAssegnazioni.keySet()) {
            this.mapAssegnazioni.put(io.getTreni().getNumeroTreno(idt), mapAssegnazioni.get(idt));
        }
        this.circolatoDa = tb.datiScenario.giornoDaData(circolatoDa);
        this.circolatoA = tb.datiScenario.giornoDaData(circolatoA);
        this.selectedDaysOfWeek = selectedDaysOfWeek;
        this.simulatoDa = simulatoDa;
        this.simulatoA = simulatoA;
        this.outputFile = outputFile;
        this.tipoCodice = tipoCodice;
        this.simArea = simArea;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, onto 0..6; a
     * scenario day falling on a Monday gives 2 - 1 = 1.
     */
    private int getDayOfWeekIndex(int giornata) {
        Calendar c = Calendar.getInstance();
        c.setTime(tb.datiScenario.dataDaGiornata(giornata));
        return c.get(Calendar.DAY_OF_WEEK) -1;
    }

    @Override
    protected Object doInBackground() throws Exception {
        int nTreni = 1;
        int nRighe = 0;
        CircolatoTreni ct = null;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
            // The header has 20 tab-separated columns; both row builders below must write their
            // values in this same order.
            bw.write(
                "Source" +
                "\tDay" +
                "\tTrain folder" +
                "\tTrain bundle" +
                "\tTrain number" +
                "\tPass" +
                "\tMovement" +
                "\tStation" +
                "\tOutgoing line" +
                "\tPlanned track" +
                "\tActual track" +
                "\tPlanned arrival time" +
                "\tPlanned departure time" +
                "\tActual arrival time" +
                "\tActual departure time" +
                "\tArrival delay" +
                "\tDeparture delay" +
                "\tInterpolated" +
                "\tSim area entry/exit" +
                "\tService code" +
                "\n");
            // ct stays null when actual export is off and is read only inside the matching branch
            // below. Raw data is loaded once, for every day in the inclusive range (days 10 to 12
            // load {10, 11, 12}), and only for the assigned trains.
            if (exportActual) {
                ct = new CircolatoTreni(io, tb, new PianificatoTreni(io, tb));
                Set<Integer> giornateCircolato = new HashSet<>();
                for (int gg=circolatoDa; gg<=circolatoA; gg++) {
                    giornateCircolato.add(gg);
                }
                ct.caricaDatiGrezzi(giornateCircolato, idTreniCircolato, null);
            }

            for (String numeroTreno : mapAssegnazioni.keySet()) {
                nTreni++;
                IDTreno idt = io.getTreni().getIDTrenoDaNumero(numeroTreno);
                // Passes outside the simulation area get no suffix and are skipped below; when the
                // route crosses the area in several separate stretches, the suffix tells them
                // apart in the train number column.
                Map<Integer, String> suffissiNumeriTreno = getSuffissiNumeriTrenoPerAreaSimulazione(simArea, idt);
                List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idt);
                Map<Integer, DatiBinario> mapDefaultPlatformTreno = getDefaultPlatformsMap(percorso);
                ListaTreni lista = mapAssegnazioni.get(numeroTreno).get(0);
                if (exportActual) {
                    // A train with no recorded data produces no rows but still publishes progress.
                    DatiRitardiTreno drt = ct.getCircolatoTreno(idt);
                    if (drt == null) {
                        continue;
                    }
                    for (int gg : drt.getRitardiGiornate().keySet()) {
                        // Days whose weekday is unchecked are skipped, even though they were
                        // loaded.
                        if (!selectedDaysOfWeek.get(getDayOfWeekIndex(gg))) {
                            continue;
                        }
                        DatiRitardiPercorso drp = drt.getRitardiGiornate().get(gg);
                        for (int pass : drp.getRitardiPassaggi().keySet()) {
                            // Pass numbers from the recorded data are used as 1-based positions in
                            // the planned route.
                            DatiPercorsoLocalita dpl = percorso.get(pass -1);
                            if (simArea != null && !simArea.localitaComprese.contains(dpl.idLocalita)) {
                                continue;
                            }
                            String suffisso = suffissiNumeriTreno.get(pass);
                            if (suffisso == null) {
                                continue;
                            }
                            // The outgoing line comes from the arc leaving this pass; a pass with
                            // no arc leaves the column empty.
                            Integer idLinea = dpl.datiPercorsoArco == null ? null : io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).idLinea;
                            DatiRitardiPassaggio drPass = drp.getRitardiPassaggio(pass);
                            DatiBinario binario;
                            boolean isDefaultPlatform;
                            // An explicitly planned platform wins; otherwise the station's default
                            // choice is used and its description is prefixed with "#" in the
                            // Planned track column.
                            if (dpl.idBinarioPiazzamento != null) {
                                binario = io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(dpl.idBinarioPiazzamento);
                                isDefaultPlatform = false;
                            } else {
                                binario = mapDefaultPlatformTreno.get(pass);
                                isDefaultPlatform = true;
                            }
                            // A failure while building or writing one row is printed and that row
                            // is not counted, and the export goes on with the next pass.
                            try {
                                bw.write(
                                    "Actual" +
                                    "\t" + sdf.format(tb.datiScenario.dataDaGiornata(gg)) +
                                    "\t" + lista.getCartella() +
                                    "\t" + lista.getBundle() +
                                    "\t" + io.getTreni().getNumeroTreno(idt) + suffisso +
                                    "\t" + pass +
                                    "\t" + dpl.tipoPassaggio.toCSV() +
                                    "\t" + io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice)+
                                    "\t" + (idLinea == null ? "" : io.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice)) +
                                    "\t" + (binario == null ? "" : (isDefaultPlatform ? "#" : "") + binario.getDescrizione(tipoCodice)) +
                                    "\t" + (drPass.getIdBinarioStazione() == null ? "" : io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(drPass.getIdBinarioStazione()).getDescrizione(tipoCodice)) +
                                    "\t" + getOraFormattata(dpl.oraArrivo) +
                                    "\t" + getOraFormattata(dpl.oraPartenza) +
                                    "\t" + getOraFormattata(drPass.getOraArrivoCircolato()) +
                                    "\t" + getOraFormattata(drPass.getOraPartenzaCircolato()) +
                                    "\t" + (drPass.getDifferenzaArrivo() == null ? "" : drPass.getDifferenzaArrivo()) +
                                    "\t" + (drPass.getDifferenzaPartenza() == null ? "" : drPass.getDifferenzaPartenza()) +
                                    "\t" + (dpl.orarioInterpolato) +
                                    "\t" + getSimAreaPassDescriptor(idt, pass, drp.getRitardiPassaggi().keySet()) +
                                    "\t" + (dpl.datiPercorsoArco == null || dpl.datiPercorsoArco.getServiceCode() == null ? "" : dpl.datiPercorsoArco.getServiceCode()) +
                                    "\n");
                                nRighe += 1;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Published after each assigned train, whether or not actual export ran.
                publish(new ExportDatiCreaListeCircolatoProgress(true, nTreni, mapAssegnazioni.size()));
            }
            // The train count restarts for the simulation phase.
            nTreni = 0;
            if (exportSim) {
                int nFile = 0;
                for (File f : files) {
                    nFile++;
                    // Published before loading, so the parent can show which file out of how many
                    // is being read.
                    publish(new ExportDatiCreaListeCircolatoProgress(false, 0, 1, nFile, files.size()));
                    InterfacciaFile iFile = InterfacciaFile.createNew(f, io, true);
                    try {
                        iFile.caricaFile();
                    } catch (InterfacciaFileException | ScenarioMismatchException ex) {
                        publish(1);
                        return -1;
                    }
                    Map<TrenoTeorico, TrenoSimulato> mapCircolato = iFile.leggiCircolatoInTrenoSimulato();
                    for (TrenoTeorico tt : mapCircolato.keySet()) {
                        nTreni++;
                        String numeroTreno = tt.numero;
                        if (!mapAssegnazioni.containsKey(numeroTreno)) {
                            // controlla se ha il suffisso del giorno
                            numeroTreno = tt.numero.replaceAll("@(yesterday|day[0-9]+)$", "");
                            if (!mapAssegnazioni.containsKey(numeroTreno)) {
                                continue;
                            }
                        }
                        IDTreno idTrenoDaNumero = io.getTreni().getIDTrenoDaNumero(numeroTreno);
                        // Trains whose number has no ID in the timetable are skipped.
                        if (idTrenoDaNumero == null) continue;
                        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTrenoDaNumero);
                        Map<Integer, DatiBinario> mapDefaultPlatformTreno = getDefaultPlatformsMap(percorso);
                        ListaTreni lista = mapAssegnazioni.get(numeroTreno).get(0);
                        TrenoSimulato tSim = mapCircolato.get(tt);
                        for (int gg : tSim.getSimulazioniTreno().keySet()) {
                            if (gg < simulatoDa || gg > simulatoA) {
                                continue;
                            }
                            OccorrenzaTrenoSimulato occorrenzaSim = tSim.getSimulazioniTreno().get(gg);
                            // The set of pass numbers present in this simulated occurrence, used
                            // to tell entry, exit and inside passes apart.
                            Collection<Integer> passaggiSimulato = occorrenzaSim.getListPercorso().stream().map(t -> t.getPassaggio()).collect(Collectors.toSet());
                            for (DatiPercorsoLocalitaSimulato dplSim : occorrenzaSim.getListPercorso()) {
                                // Simulated pass numbers become route positions by subtracting the
                                // first route pass number; a first pass of 1 and a simulated pass
                                // of 4 give index 3.
                                DatiPercorsoLocalita dpl = percorso.get(dplSim.getPassaggio() - percorso.get(0).passaggio);
                                if (simArea != null && !simArea.localitaComprese.contains(dpl.idLocalita)) {
                                    continue;
                                }
                                Integer idLinea = dpl.datiPercorsoArco == null ? null : io.getInfrastruttura().mapArchi().get(dpl.datiPercorsoArco.idArco).idLinea;
                                DatiBinario binario;
                                boolean isDefaultPlatform;
                                if (dpl.idBinarioPiazzamento != null) {
                                    binario = io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(dpl.idBinarioPiazzamento);
                                    isDefaultPlatform = false;
                                } else {
                                    binario = mapDefaultPlatformTreno.get(dplSim.getPassaggio());
                                    isDefaultPlatform = true;
                                }
                                // Unlike Actual rows, this write is not wrapped, so an exception
                                // here ends the worker and done reports -1. The Source column is
                                // the file name, Day is the raw simulated index, the actual-track
                                // column is a fixed "-", and actual times are the planned time
                                // plus the simulated delta.
                                bw.write(
                                    f.getName() +
                                    "\t" + gg +
                                    "\t" + lista.getCartella() +
                                    "\t" + lista.getBundle() +
                                    "\t" + tt.numero +
                                    "\t" + dplSim.getPassaggio() +
                                    "\t" + dpl.tipoPassaggio.toCSV() +
                                    "\t" + io.getInfrastruttura().mapLocalita().get(dpl.idLocalita).getDescrizione(tipoCodice)+
                                    "\t" + (idLinea == null ? "" : io.getInfrastruttura().mapLinee().get(idLinea).getDescrizione(tipoCodice)) +
                                    "\t" + (binario == null ? "" : (isDefaultPlatform ? "#" : "") + binario.getDescrizione(tipoCodice)) +
                                    "\t-" +
                                    "\t" + getOraFormattata(dpl.oraArrivo) +
                                    "\t" + getOraFormattata(dpl.oraPartenza) +
                                    "\t" + getOraFormattata(dpl.oraArrivo, dplSim.getDeltaArrivo()) +
                                    "\t" + getOraFormattata(dpl.oraPartenza, dplSim.getDeltaPartenza()) +
                                    "\t" + (dplSim.getDeltaArrivo() == null ? "" : dplSim.getDeltaArrivo()) +
                                    "\t" + (dplSim.getDeltaPartenza() == null ? "" : dplSim.getDeltaPartenza()) +
                                    "\t" + (dpl.orarioInterpolato) +
                                    "\t" + getSimAreaPassDescriptor(idTrenoDaNumero, dpl.passaggio, passaggiSimulato) +
                                    "\t" + (dpl.datiPercorsoArco == null || dpl.datiPercorsoArco.getServiceCode() == null ? "" : dpl.datiPercorsoArco.getServiceCode()) +
                                    "\n");
                                nRighe += 1;
                            }
                        }
                    }
                    // Published once per file, after all its trains.
                    publish(new ExportDatiCreaListeCircolatoProgress(false, nTreni, mapCircolato.size(), nFile, files.size()));
                }
            }
        }
        // Read back in done through get().
        return nRighe;
    }

    /**
     * Classifies an in-area pass by scanning the contiguous run of in-area passes on each side and
     * checking whether any of them appears in passaggiCircolato. If the area covers passes 3 to 6
     * and only 4 and 5 are present, pass 4 scans back to 3 (in area, absent) and stops at 2
     * (outside), then finds 5 ahead, giving "entry"; pass 5 gives "exit".
     */
    private String getSimAreaPassDescriptor(IDTreno idTreno, int pass, Collection<Integer> passaggiCircolato) {
        if (simArea == null) return "none";
        List<DatiPercorsoLocalita> percorso = io.getTreni().getPercorso(idTreno);
        DatiPercorsoLocalita dpl = percorso.get(pass - 1);
        if (simArea.localitaComprese.contains(dpl.idLocalita)) {
            boolean hasLocalitaPrima = false;
            // The backward scan stops at pass 1 or at the first location outside the area; an
            // in-area pass that is absent does not stop it.
            for (int p=pass-1; (p>=1 && simArea.localitaComprese.contains(percorso.get(p-1).idLocalita)); p--) {
                if (passaggiCircolato.contains(p)) {
                    hasLocalitaPrima = true;
                    break;
                }
            }
            boolean hasLocalitaDopo = false;
            // The forward scan stops past the last pass or at the first location outside the area.
            for (int p=pass+1; (p<=io.getTreni().getPercorso(idTreno).size() && simArea.localitaComprese.contains(percorso.get(p-1).idLocalita)); p++) {
                if (passaggiCircolato.contains(p)) {
                    hasLocalitaDopo = true;
                    break;
                }
            }
            if (hasLocalitaPrima) {
                if (hasLocalitaDopo) {
                    // "Inside"
                    return "inside";
                } else {
                    // "Exit"
                    return "exit";
                }
            } else {
                if (hasLocalitaDopo) {
                    // "Entry"
                    return "entry";
                } else {
                    // "Unique"
                    return "unique";
                }
            }
        } else {
            // "Outside"
            return "outside";
        }

    }

    /**
     * Splits the route into maximal runs of consecutive passes whose location lies in the area and
     * gives each pass in a run a suffix. With no area every pass gets "", and with a single run
     * its passes get "". With several runs, run k gets "-" plus k in Roman numerals, so runs 2-3
     * and 6-7 give "-I" and "-II". Passes outside every run get no entry, which makes the caller
     * skip them.
     */
    private Map<Integer, String> getSuffissiNumeriTrenoPerAreaSimulazione(AreaSimulazione simArea, IDTreno idTreno) {
        Map<Integer, String> mapSuffissi = new HashMap<>();
        List<Pair<Integer, Integer>> fasceInSimArea = new ArrayList<>();
        Pair<Integer, Integer> fasciaCorrente = null;
        for (DatiPercorsoLocalita dpl : io.getTreni().getPercorso(idTreno)) {
            if (simArea == null) {
                mapSuffissi.put(dpl.passaggio, "");
                continue;
            }
            if (simArea.localitaComprese.contains(dpl.idLocalita)) {
                if (fasciaCorrente == null) {
                    fasciaCorrente = new Pair<>(dpl.passaggio, dpl.passaggio);
                } else {
                    // Each further in-area pass extends the current run's end and keeps its start.
                    fasciaCorrente = new Pair<>(fasciaCorrente.getKey(), dpl.passaggio);
                }
            } else {
                // Leaving the area closes the current run.
                if (fasciaCorrente != null) {
                    fasceInSimArea.add(fasciaCorrente);
                    fasciaCorrente = null;
                }
            }
        }
        // Closes a run that reaches the last pass, since no outside pass follows it.
        if (fasciaCorrente != null) {
            fasceInSimArea.add(fasciaCorrente);
            fasciaCorrente = null;
        }
        if (!fasceInSimArea.isEmpty()) {
            if (fasceInSimArea.size() == 1) {
                for (int p=fasceInSimArea.get(0).getKey(); p<=fasceInSimArea.get(0).getValue(); p++) {
                    mapSuffissi.put(p, "");
                }
            } else {
                int nFascia = 1;
                for (Pair<Integer, Integer> fascia : fasceInSimArea) {
                    for (int p = fascia.getKey(); p <= fascia.getValue(); p++) {
                        mapSuffissi.put(p, "-" + getRomanNumeral(nFascia));
                    }
                    nFascia++;
                }
            }
        }
        return mapSuffissi;
    }

    /**
     * Values must be iterated largest first; the LinkedHashMap keeps insertion order, and
     * subtractive pairs such as CM and IV sit between their neighbours so the greedy conversion
     * emits them.
     */
    private static final LinkedHashMap<String, Integer> ROMAN_NUMERALS = new LinkedHashMap<>();

    static {
        ROMAN_NUMERALS.put("M", 1000);
        ROMAN_NUMERALS.put("CM", 900);
        ROMAN_NUMERALS.put("D", 500);
        ROMAN_NUMERALS.put("CD", 400);
        ROMAN_NUMERALS.put("C", 100);
        ROMAN_NUMERALS.put("XC", 90);
        ROMAN_NUMERALS.put("L", 50);
        ROMAN_NUMERALS.put("XL", 40);
        ROMAN_NUMERALS.put("X", 10);
        ROMAN_NUMERALS.put("IX", 9);
        ROMAN_NUMERALS.put("V", 5);
        ROMAN_NUMERALS.put("IV", 4);
        ROMAN_NUMERALS.put("I", 1);
    }

    /**
     * Greedy conversion: for each symbol it takes as many copies as fit and keeps the remainder.
     * For 14, X fits once leaving 4, IX and V do not fit, and IV fits once, giving "XIV". Zero
     * gives the empty string.
     */
    protected static String getRomanNumeral(int decimalNumber) {
        String res = "";
        for (Map.Entry<String, Integer> entry : ROMAN_NUMERALS.entrySet()) {
            int matches = decimalNumber / entry.getValue();
            res += Strings.repeat(entry.getKey(), matches);
            decimalNumber = decimalNumber % entry.getValue();
        }
        return res;
    }

    /**
     * Returns null for a null string and "" when n is zero or negative.
     */
    private static String repeatStringNTimes(String s, int n) {
        if (s == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < n; i++) {
            sb.append(s);
        }

        return sb.toString();
    }

	/**
	 * Keys are 1-based route positions. For each pass the station matrices are asked for a default
	 * platform, given the arc the train arrived on, the arc it leaves on and the movement type.
	 * Stations without matrices or without a default get no entry, which leaves the platform
	 * column empty.
	 */
	private Map<Integer, DatiBinario> getDefaultPlatformsMap(List<DatiPercorsoLocalita> percorso) {
        Map<Integer, DatiBinario> dbMap = new HashMap<>();
        Integer idArcoPrec = null;
        for (int pass=1; pass<=percorso.size(); pass++) {
        	DatiPercorsoLocalita dpl = percorso.get(pass-1);
        	MatriciStazione ms = io.getInfrastruttura().getMatriciStazione(dpl.idLocalita);
        	Integer defaultPlatform = null;
        	if (ms != null) {
        		defaultPlatform = ms.leggiSceltaDefaultBinario(idArcoPrec, (dpl.datiPercorsoArco == null ? null : dpl.datiPercorsoArco.idArco), dpl.tipoPassaggio, false);
        	}
        	if (defaultPlatform != null) {
        		dbMap.put(pass, io.getInfrastruttura().getBinariStazione(dpl.idLocalita).get(defaultPlatform));
        	}
        	// The incoming arc for the next pass is the latest arc seen, so a pass with no
        	// outgoing arc carries the previous one forward.
        	if (dpl.datiPercorsoArco != null) idArcoPrec = dpl.datiPercorsoArco.idArco;
        }
		return dbMap;
	}

	/**
	 * Null gives an empty column.
	 */
	String getOraFormattata(Integer orario) {
        if (orario == null) {
            return "";
        }
        return timeFormatter.format(orario);
    }

    String getOraFormattata(Integer orarioPianificato, Integer delta) {
        if (orarioPianificato == null || delta == null) {
            return "";
        }
        // Widening to long before adding keeps a large planned time plus delta from overflowing
        // int; a missing value on either side gives an empty column.
        return timeFormatter.format((long)orarioPianificato + delta);
    }

    /**
     * Runs on the event dispatch thread. Chunks are progress objects or Integer error codes, and
     * anything else fails the cast; an exception is caught and discarded, and the remaining chunks
     * of that batch are then not delivered.
     */
    @Override
    protected void process(List chunks) {
        try {
            for (Object chunk : chunks) {
                if (chunk instanceof ExportDatiCreaListeCircolatoProgress) {
                    parent.updateProgress((ExportDatiCreaListeCircolatoProgress) chunk);
                } else {
                    parent.updateProgressWithErrorCode((Integer)chunk);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * get() rethrows any exception from doInBackground, including cancellation, and that becomes
     * -1, so the parent always receives either a row count or -1.
     */
    @Override
    protected void done() {
        Integer nRighe = null;
        try {
            nRighe = (Integer) get();
        } catch (Exception e) {
            nRighe = -1;
            e.printStackTrace();
        }
        parent.exportCompleted(nRighe);
    }
}
