package com.cymelia.importazioni.FNM;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.importazioni.ProgressUpdaterFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Automatic import of the FNM daily files of a folder. Each file name holds its date (yyyyMMdd or
 * yyyy-MM-dd) and its kind: "orario" for the planned timetable of the day, "andament" for the
 * actual running, "binari" for the tracks used. Day by day, in date order, the timetable is
 * imported first and then the actual running and the tracks of its trains. Files imported once
 * are not imported again; with the automatic import enabled, the new files of the folder are
 * imported whenever the scenario is opened.
 */
public class AutoImportFNM extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "AutoImportFNM";
    private static final Pattern DATA = Pattern.compile("(\\d{4})-?(\\d{2})-?(\\d{2})");

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private ParserLog log;

    public AutoImportFNM(TrenoBase tb) {
        this(tb, false);
    }

    /**
     * With avvioAutomatico, as when the scenario opens with the automatic import enabled, the
     * files of the saved folder not imported yet are imported at once; with none, the window
     * closes itself.
     */
    public AutoImportFNM(TrenoBase tb, boolean avvioAutomatico) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.FNM.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle(testi.getString("AutoImportFNM.titolo"));
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        if (valoriSalvati.get("Directory") != null) {
            jTextFieldCartella.setText(((File) valoriSalvati.get("Directory")).getAbsolutePath());
        }
        seleziona(jComboBoxTipoCodiceLocalita, valoriSalvati.get("TipoCodiceLocalita"));
        seleziona(jComboBoxTipoCodiceBinario, valoriSalvati.get("TipoCodiceBinario"));
        seleziona(jComboBoxTipoCodiceCategoria, valoriSalvati.get("TipoCodiceCategoria"));
        jCheckBoxAbilitato.setSelected(Boolean.TRUE.equals(valoriSalvati.get("enabled")));
        SalvataggiFrame.carica(this, valoriSalvati);
        if (avvioAutomatico) {
            File cartella = new File(jTextFieldCartella.getText().trim());
            File[] nuovi = cartella.listFiles(f -> f.isFile() && !fileImportati().contains(f.getAbsolutePath()));
            if (nuovi == null || nuovi.length == 0) {
                InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
                dispose();
                return;
            }
            jButtonImportaActionPerformed();
        }
    }

    /** The files already imported, by path, kept with the window's saved values. */
    @SuppressWarnings("unchecked")
    private Set<String> fileImportati() {
        return (Set<String>) trenoBase.getValoriSalvati(NOME_MODULO).computeIfAbsent("FileImportati", k -> new HashSet<String>());
    }

    private void seleziona(JComboBox<IDatiTipoCodice> combo, Object idTipoCodice) {
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId((Integer) idTipoCodice);
        combo.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
    }

    /**
     * Imports every dated file of the folder, day by day. Runs on the worker thread.
     */
    void importa(File cartella, ParserOrarioFNMParametri parametri) throws IOException {
        File[] contenuto = cartella.listFiles(f -> f.isFile() && !fileImportati().contains(f.getAbsolutePath()));
        if (contenuto == null) {
            throw new IOException(cartella + " is not a folder");
        }
        // Per day: the files of each kind, timetable (0), actual running (1), tracks (2).
        TreeMap<LocalDate, File[]> fileGiornalieri = new TreeMap<>();
        for (File f : contenuto) {
            String nome = f.getName().toLowerCase(Locale.ROOT);
            Matcher m = DATA.matcher(nome);
            int tipo = nome.contains("orario") ? 0 : nome.contains("andament") ? 1 : nome.contains("binari") ? 2 : -1;
            if (!m.find() || tipo < 0) {
                addEvent(new Object[]{"Skipped file " + f.getName()});
                continue;
            }
            LocalDate data = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            fileGiornalieri.computeIfAbsent(data, d -> new File[3])[tipo] = f;
        }
        ParserOrarioFNM parser = new ParserOrarioFNM(parametri, trenoBase.datiScenario, io, trenoBase.trenoMain.connection,
                new ProgressUpdaterFrame(this), this::addEvent);
        for (Map.Entry<LocalDate, File[]> e : fileGiornalieri.entrySet()) {
            ParserOrarioFNM.ParserOrarioGiornalieroFNM parserGiornaliero = parser.creaParserGiornaliero(e.getKey());
            File[] f = e.getValue();
            try {
                if (f[0] != null) {
                    addEvent(new Object[]{f[0].getName() + ":", parserGiornaliero.parseOrario(f[0], f[0].getName())});
                }
                if (f[1] != null) {
                    parserGiornaliero.parseAndamenti(f[1], f[1].getName());
                }
                if (f[2] != null) {
                    parserGiornaliero.parseBinari(f[2], f[2].getName());
                }
                for (File importato : f) {
                    if (importato != null) {
                        fileImportati().add(importato.getAbsolutePath());
                    }
                }
            } catch (Exception ex) {
                addEvent(new Object[]{"Error importing day " + e.getKey() + ": " + ex.getMessage()});
            }
        }
    }

    private void addEvent(Object[] evento) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(String.join(" ", Arrays.stream(evento).map(String::valueOf).toArray(String[]::new)));
    }

    private void initComponents() {
        jTextFieldCartella = new JTextField(30);
        jButtonSfoglia = new JButton(testi.getString("AutoImportFNM.sfoglia"));
        jComboBoxTipoCodiceLocalita = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxTipoCodiceBinario = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxTipoCodiceCategoria = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jCheckBoxVerbose = new JCheckBox(testi.getString("AutoImportFNM.verboseLog"));
        jCheckBoxAbilitato = new JCheckBox(testi.getString("AutoImportFNM.abilitato"));
        jButtonImporta = new JButton(testi.getString("AutoImportFNM.importa"));
        jButtonChiudi = new JButton(testi.getString("AutoImportFNM.chiudi"));

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jButtonSfoglia.addActionListener(evt -> jButtonSfogliaActionPerformed());
        jButtonImporta.addActionListener(evt -> jButtonImportaActionPerformed());
        jButtonChiudi.addActionListener(evt -> close());

        JPanel pannelloCartella = new JPanel(new BorderLayout(5, 5));
        pannelloCartella.add(new JLabel(testi.getString("AutoImportFNM.cartella")), BorderLayout.WEST);
        pannelloCartella.add(jTextFieldCartella, BorderLayout.CENTER);
        pannelloCartella.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceLocalita")));
        pannelloTipi.add(jComboBoxTipoCodiceLocalita);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceBinario")));
        pannelloTipi.add(jComboBoxTipoCodiceBinario);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportFNM.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
        pannelloTipi.add(jCheckBoxVerbose);
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jCheckBoxAbilitato);
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloCartella, BorderLayout.NORTH);
        pannello.add(pannelloTipi, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        JFileChooser jfc = new JFileChooser();
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (!jTextFieldCartella.getText().isEmpty()) {
            jfc.setCurrentDirectory(new File(jTextFieldCartella.getText()));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldCartella.setText(jfc.getSelectedFile().getAbsolutePath());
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

    private void jButtonImportaActionPerformed() {
        File cartella = new File(jTextFieldCartella.getText().trim());
        ParserOrarioFNMParametri parametri = getParametri();
        setInCaricamento(testi.getString("AutoImportFNM.titolo"));
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(cartella, parametri);
                return null;
            }

            @Override
            protected void done() {
                sblocca();
                try {
                    get();
                } catch (Exception ex) {
                    addEvent(new Object[]{"FATAL:", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()});
                }
                if (log != null) {
                    log.finish();
                }
            }
        }.execute();
    }

    public void close() {
        if (getGlassPane().isVisible()) {
            return;
        }
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        if (!jTextFieldCartella.getText().isEmpty()) {
            valoriSalvati.put("Directory", new File(jTextFieldCartella.getText()));
        }
        valoriSalvati.put("TipoCodiceLocalita", ((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceBinario", ((IDatiTipoCodice) jComboBoxTipoCodiceBinario.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceCategoria", ((IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem()).getID());
        valoriSalvati.put("enabled", jCheckBoxAbilitato.isSelected());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private JButton jButtonChiudi;
    private JCheckBox jCheckBoxAbilitato;
    private JButton jButtonImporta;
    private JButton jButtonSfoglia;
    private JCheckBox jCheckBoxVerbose;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceBinario;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLocalita;
    private JTextField jTextFieldCartella;
}
