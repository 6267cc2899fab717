package com.cymelia.importazioni.NetworkRail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.importazioni.NetworkRail.CIF.ImportaCIFParametri;
import com.cymelia.importazioni.NetworkRail.CIF.ImportaCIFTask;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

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
 * Automatic import of the Network Rail data of a folder: every CIF timetable file in it (plain
 * or gzipped, recognised by its HD header record) is imported first, in name order, then every
 * file of train movements (gzipped CSV) is stored as actual data. Timetable files are skipped
 * when the scenario is locked. Files imported once are not imported again; with the automatic
 * import enabled, the new files of the folder are imported whenever the scenario is opened.
 */
public class AutoImportUK extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "AutoImportUK";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private ParserLog log;

    public AutoImportUK(TrenoBase tb) {
        this(tb, false);
    }

    /**
     * With avvioAutomatico, as when the scenario opens with the automatic import enabled, the
     * files of the saved folder not imported yet are imported at once; with none, the window
     * closes itself.
     */
    public AutoImportUK(TrenoBase tb, boolean avvioAutomatico) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle(testi.getString("AutoImportUK.titolo"));
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        if (valoriSalvati.get("Directory") != null) {
            jTextFieldCartella.setText(((File) valoriSalvati.get("Directory")).getAbsolutePath());
        }
        seleziona(jComboBoxTipoCodiceTiploc, valoriSalvati.get("TipoCodiceTiploc"), "TIPLOC");
        seleziona(jComboBoxTipoCodiceStanox, valoriSalvati.get("TipoCodiceStanox"), "STANOX");
        seleziona(jComboBoxTipoCodiceCategoria, valoriSalvati.get("TipoCodiceCategoria"), null);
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

    private void seleziona(JComboBox<IDatiTipoCodice> combo, Object idTipoCodice, String nomeDefault) {
        IDatiTipoCodice dtc = idTipoCodice != null ? io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId((Integer) idTipoCodice)
                : nomeDefault != null ? io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(nomeDefault) : null;
        combo.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
    }

    /**
     * Imports the files of the folder: timetables first, then actual data. Runs on the worker
     * thread.
     */
    void importa(File cartella, IDatiTipoCodice tipoCodiceTiploc, IDatiTipoCodice tipoCodiceStanox, IDatiTipoCodice tipoCodiceCategoria) throws Exception {
        List<File> fileCIF = new ArrayList<>();
        List<File> fileCircolato = new ArrayList<>();
        File[] contenuto = cartella.listFiles(f -> f.isFile() && !fileImportati().contains(f.getAbsolutePath()));
        if (contenuto == null) {
            throw new IOException(cartella + " is not a folder");
        }
        Arrays.sort(contenuto);
        for (File f : contenuto) {
            String prima = leggiPrimaRiga(f);
            if (prima == null) {
                continue;
            }
            if (prima.startsWith("HD")) {
                fileCIF.add(f);
            } else if (prima.contains("EVENT")) {
                fileCircolato.add(f);
            } else {
                addEvent(new Object[]{"Skipped file " + f.getName()});
            }
        }
        ProgressUpdaterFrame progressUpdater = new ProgressUpdaterFrame(this);
        if (!fileCIF.isEmpty() && !io.isEditabile()) {
            addEvent(new Object[]{"Scenario locked: timetable files skipped"});
        } else if (!fileCIF.isEmpty()) {
            ImportaCIFParametri parametri = new ImportaCIFParametri();
            parametri.setTipoCodiceLocalita(tipoCodiceTiploc);
            parametri.setTipoCodiceCategoria(tipoCodiceCategoria);
            parametri.setTipoCodiceStanox(tipoCodiceStanox);
            parametri.setTipoCodicePlatform(tipoCodiceTiploc);
            parametri.setTipoCodiceLinea(tipoCodiceTiploc);
            parametri.setImportaPiazzamenti(true);
            parametri.setUnisciTreniSimili(true);
            for (File f : fileCIF) {
                ImportaCIFTask task = new ImportaCIFTask(parametri, trenoBase.datiScenario, io, progressUpdater, this::addEvent);
                addEvent(new Object[]{f.getName() + ":", task.doImport(f, f.getName())});
                fileImportati().add(f.getAbsolutePath());
            }
        }
        if (!fileCircolato.isEmpty()) {
            NetworkRailCircolatoParser parser = new NetworkRailCircolatoParser(trenoBase.trenoMain.connection, io, tipoCodiceTiploc.getID(),
                    tipoCodiceStanox.getID(), false, trenoBase.datiScenario, progressUpdater, this::addEvent, false, false, null);
            for (File f : fileCircolato) {
                parser.parse(f, f.getName());
                fileImportati().add(f.getAbsolutePath());
            }
            parser.fixTransiti();
        }
    }

    /** The first line of a plain or gzipped file, or null if it cannot be read. */
    private static String leggiPrimaRiga(File f) {
        try (BufferedReader br = ImportaCIFTask.openReader(f)) {
            return br.readLine();
        } catch (IOException ex) {
            return null;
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
        jButtonSfoglia = new JButton(testi.getString("AutoImportUK.sfoglia"));
        jComboBoxTipoCodiceTiploc = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxTipoCodiceStanox = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxTipoCodiceCategoria = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jCheckBoxAbilitato = new JCheckBox(testi.getString("AutoImportUK.abilitato"));
        jButtonImporta = new JButton(testi.getString("AutoImportUK.importa"));
        jButtonChiudi = new JButton(testi.getString("AutoImportUK.chiudi"));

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
        pannelloCartella.add(new JLabel(testi.getString("AutoImportUK.cartella")), BorderLayout.WEST);
        pannelloCartella.add(jTextFieldCartella, BorderLayout.CENTER);
        pannelloCartella.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceTiploc")));
        pannelloTipi.add(jComboBoxTipoCodiceTiploc);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceStanox")));
        pannelloTipi.add(jComboBoxTipoCodiceStanox);
        pannelloTipi.add(new JLabel(testi.getString("AutoImportUK.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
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

    private void jButtonImportaActionPerformed() {
        File cartella = new File(jTextFieldCartella.getText().trim());
        IDatiTipoCodice tiploc = (IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem();
        IDatiTipoCodice stanox = (IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem();
        IDatiTipoCodice categoria = (IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem();
        setInCaricamento(testi.getString("AutoImportUK.titolo"));
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(cartella, tiploc, stanox, categoria);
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
        valoriSalvati.put("TipoCodiceTiploc", ((IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceStanox", ((IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem()).getID());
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
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceStanox;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceTiploc;
    private JTextField jTextFieldCartella;
}
