package com.cymelia.importazioni.FNM;

import com.cymelia.base.TrenoBase;
import com.cymelia.importazioni.ImportazioneAutomaticaCartella;
import com.cymelia.importazioni.ProgressUpdaterFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Automatic import of the FNM daily files of a folder. Each file name holds its date (yyyyMMdd or
 * yyyy-MM-dd) and its kind: "orario" for the planned timetable of the day, "andament" for the
 * actual running, "binari" for the tracks used. Day by day, in date order, the timetable is
 * imported first and then the actual running and the tracks of its trains. Files imported once
 * are not imported again; with the automatic import enabled, the new files of the folder are
 * imported whenever the scenario is opened.
 */
public class AutoImportFNM extends ImportazioneAutomaticaCartella {

    /**
     * Matches yyyyMMdd and yyyy-MM-dd, and also a single hyphen in either place. Only the first
     * match in the name is used.
     */
    private static final Pattern DATA = Pattern.compile("(\\d{4})-?(\\d{2})-?(\\d{2})");

    private ResourceBundle testi;

    public AutoImportFNM(TrenoBase tb) {
        this(tb, false);
    }

    /**
     * With avvioAutomatico, as when the scenario opens with the automatic import enabled, the
     * files of the saved folder not imported yet are imported at once; with none, the window
     * closes itself.
     */
    public AutoImportFNM(TrenoBase tb, boolean avvioAutomatico) {
        super(tb, "AutoImportFNM");
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.FNM.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        apri(null, null);
        jComboBoxTipoCodiceLocalita = comboTipoCodice("TipoCodiceLocalita", null);
        jComboBoxTipoCodiceBinario = comboTipoCodice("TipoCodiceBinario", null);
        jComboBoxTipoCodiceCategoria = comboTipoCodice("TipoCodiceCategoria", null);
        jCheckBoxVerbose = new JCheckBox(testi.getString("AutoImportFNM.verboseLog"));
        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceLocalita")));
        pannelloTipi.add(jComboBoxTipoCodiceLocalita);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceBinario")));
        pannelloTipi.add(jComboBoxTipoCodiceBinario);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
        pannelloTipi.add(jCheckBoxVerbose);
        componiCartella(testi, "AutoImportFNM", pannelloTipi, avvioAutomatico);
    }

    /**
     * Imports every dated file of the folder, day by day. Runs on the worker thread.
     */
    void importa(File cartella, ParserOrarioFNMParametri parametri) throws IOException {
        // Null means the folder could not be listed.
        File[] contenuto = nuoviFile(cartella);
        if (contenuto == null) {
            throw new IOException(cartella + " is not a folder");
        }
        // Per day: the files of each kind, timetable (0), actual running (1), tracks (2).
        TreeMap<LocalDate, File[]> fileGiornalieri = new TreeMap<>();
        for (File f : contenuto) {
            // Matching ignores case, independently of the default locale.
            String nome = f.getName().toLowerCase(Locale.ROOT);
            Matcher m = DATA.matcher(nome);
            // Kinds are tested in this order, so a name holding both "orario" and "binari" counts
            // as a timetable.
            int tipo = nome.contains("orario") ? 0 : nome.contains("andament") ? 1 : nome.contains("binari") ? 2 : -1;
            if (!m.find() || tipo < 0) {
                addEvent("Skipped file " + f.getName());
                continue;
            }
            // A month or day out of range throws DateTimeException here, which ends the import
            // before any day is parsed.
            LocalDate data = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            // A second file of the same day and kind replaces the first, so only the later one in
            // the listing is imported.
            fileGiornalieri.computeIfAbsent(data, d -> new File[3])[tipo] = f;
        }
        // One parser serves all days, each day through its own daily parser.
        ParserOrarioFNM parser = new ParserOrarioFNM(parametri, trenoBase.datiScenario, io, trenoBase.trenoMain.connection,
                new ProgressUpdaterFrame(this), this::addEvent);
        // The sorted map yields the days in ascending date order.
        for (Map.Entry<LocalDate, File[]> e : fileGiornalieri.entrySet()) {
            ParserOrarioFNM.ParserOrarioGiornalieroFNM parserGiornaliero = parser.creaParserGiornaliero(e.getKey());
            File[] f = e.getValue();
            try {
                // The timetable is parsed first, because the actual running and the tracks refer
                // to its trains.
                if (f[0] != null) {
                    addEvent(f[0].getName() + ": " + parserGiornaliero.parseOrario(f[0], f[0].getName()));
                }
                if (f[1] != null) {
                    parserGiornaliero.parseAndamenti(f[1], f[1].getName());
                }
                if (f[2] != null) {
                    parserGiornaliero.parseBinari(f[2], f[2].getName());
                }
                // The files are recorded as imported only after all of the day's files are parsed.
                // A day that throws leaves none of its files recorded.
                for (File importato : f) {
                    if (importato != null) {
                        fileImportati().add(importato.getAbsolutePath());
                    }
                }
            } catch (Exception ex) {
                // An error ends only that day; the following days are still imported.
                addEvent("Error importing day " + e.getKey() + ": " + ex.getMessage());
            }
        }
    }

    /** The options as chosen in the window; lines and descriptions use the location code type. */
    ParserOrarioFNMParametri getParametri() {
        ParserOrarioFNMParametri parametri = new ParserOrarioFNMParametri();
        parametri.setTipoCodiceLocalita((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem());
        parametri.setTipoCodiceBinario((IDatiTipoCodice) jComboBoxTipoCodiceBinario.getSelectedItem());
        parametri.setTipoCodiceCategoria((IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem());
        parametri.setTipoCodiceLinea((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem());
        parametri.setTipoCodiceDesc((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem());
        parametri.setVerboseLog(jCheckBoxVerbose.isSelected());
        return parametri;
    }

    @Override
    protected Callable<?> importazione(File cartella) {
        // The options are read here, before the callable runs, so the worker thread reads no Swing
        // component.
        ParserOrarioFNMParametri parametri = getParametri();
        return () -> {
            importa(cartella, parametri);
            return null;
        };
    }

    @Override
    protected void salvaValori(Map<String, Object> valoriSalvati) {
        super.salvaValori(valoriSalvati);
        salvaTipoCodice(valoriSalvati, "TipoCodiceLocalita", jComboBoxTipoCodiceLocalita);
        salvaTipoCodice(valoriSalvati, "TipoCodiceBinario", jComboBoxTipoCodiceBinario);
        salvaTipoCodice(valoriSalvati, "TipoCodiceCategoria", jComboBoxTipoCodiceCategoria);
    }

    private JCheckBox jCheckBoxVerbose;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceBinario;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLocalita;
}
