package com.cymelia.importazioni.NetworkRail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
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
 * Window of the Network Rail actual data import: gzipped CSV files of train movements, matched to
 * the trains imported from CIF by their schedule ids, are stored as actual data of the (locked)
 * scenario by a NetworkRailCircolatoParser.
 */
public class ImportaCircolatoNetworkRail extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "ImportaCircolatoNetworkRail";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private ParserLog log;
    private List<File> files = new ArrayList<>();

    public ImportaCircolatoNetworkRail(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // Actual data are stored against a locked timetable only.
        if (tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("ImportaCircolatoNetworkRail.scenarioNonBloccato"), "", 2);
            return;
        }
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        initComponents();
        setTitle(testi.getString("ImportaCircolatoNetworkRail.titolo"));
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        seleziona(jComboBoxTipoCodiceTiploc, valoriSalvati.get("TipoCodiceTiploc"), "TIPLOC");
        seleziona(jComboBoxTipoCodiceStanox, valoriSalvati.get("TipoCodiceStanox"), "STANOX");
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void seleziona(JComboBox<IDatiTipoCodice> combo, Object idTipoCodice, String nomeDefault) {
        IDatiTipoCodice dtc = idTipoCodice == null ? io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(nomeDefault)
                : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId((Integer) idTipoCodice);
        combo.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
    }

    /**
     * Stores the actual data of the files, then makes arrival and departure of passing points
     * equal. Runs on the worker thread.
     *
     * @param tiplocs the only locations to import, or null or empty for all
     */
    void importa(List<File> files, int idTipoCodiceTiploc, int idTipoCodiceStanox, boolean orarioPubblicato, boolean verbose,
            boolean tutteLeFonti, Set<String> tiplocs) throws IOException {
        NetworkRailCircolatoParser parser = new NetworkRailCircolatoParser(trenoBase.trenoMain.connection, io, idTipoCodiceTiploc,
                idTipoCodiceStanox, orarioPubblicato, trenoBase.datiScenario, new ProgressUpdaterFrame(this), this::addEvent, verbose,
                tutteLeFonti, tiplocs);
        for (File f : files) {
            parser.parse(f, f.getName());
        }
        parser.fixTransiti();
    }

    private void addEvent(Object[] evento) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(String.join(" ", Arrays.stream(evento).map(String::valueOf).toArray(String[]::new)));
    }

    private void initComponents() {
        jTextFieldFiles = new JTextField(30);
        jTextFieldFiles.setEditable(false);
        jButtonSfoglia = new JButton(testi.getString("ImportaCircolatoNetworkRail.sfoglia"));
        jComboBoxTipoCodiceTiploc = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jComboBoxTipoCodiceStanox = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jTextFieldTiplocs = new JTextField();
        jCheckBoxOrarioPubblicato = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.orarioPubblicato"));
        jCheckBoxTutteLeFonti = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.tutteLeFonti"));
        jCheckBoxVerbose = new JCheckBox(testi.getString("ImportaCircolatoNetworkRail.verboseLog"));
        jButtonImporta = new JButton(testi.getString("ImportaCircolatoNetworkRail.importa"));
        jButtonChiudi = new JButton(testi.getString("ImportaCircolatoNetworkRail.chiudi"));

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

        JPanel pannelloFile = new JPanel(new BorderLayout(5, 5));
        pannelloFile.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.file")), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFiles, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tipoCodiceTiploc")));
        pannelloOpzioni.add(jComboBoxTipoCodiceTiploc);
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tipoCodiceStanox")));
        pannelloOpzioni.add(jComboBoxTipoCodiceStanox);
        pannelloOpzioni.add(new JLabel(testi.getString("ImportaCircolatoNetworkRail.tiplocs")));
        pannelloOpzioni.add(jTextFieldTiplocs);
        pannelloOpzioni.add(jCheckBoxOrarioPubblicato);
        pannelloOpzioni.add(jCheckBoxTutteLeFonti);
        pannelloOpzioni.add(jCheckBoxVerbose);
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile, BorderLayout.NORTH);
        pannello.add(pannelloOpzioni, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(true);
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            files = new ArrayList<>(Arrays.asList(jfc.getSelectedFiles()));
            jTextFieldFiles.setText(String.join("; ", files.stream().map(File::getName).toArray(String[]::new)));
            valoriSalvati.put("Directory", jfc.getCurrentDirectory());
        }
    }

    private void jButtonImportaActionPerformed() {
        if (files.isEmpty()) {
            return;
        }
        List<File> daImportare = new ArrayList<>(files);
        int idTiploc = ((IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem()).getID();
        int idStanox = ((IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem()).getID();
        Set<String> tiplocs = new HashSet<>();
        for (String s : jTextFieldTiplocs.getText().split(",")) {
            if (!s.trim().isEmpty()) {
                tiplocs.add(s.trim());
            }
        }
        boolean orarioPubblicato = jCheckBoxOrarioPubblicato.isSelected();
        boolean verbose = jCheckBoxVerbose.isSelected();
        boolean tutte = jCheckBoxTutteLeFonti.isSelected();
        setInCaricamento(testi.getString("ImportaCircolatoNetworkRail.titolo"));
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(daImportare, idTiploc, idStanox, orarioPubblicato, verbose, tutte, tiplocs);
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
        valoriSalvati.put("TipoCodiceTiploc", ((IDatiTipoCodice) jComboBoxTipoCodiceTiploc.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceStanox", ((IDatiTipoCodice) jComboBoxTipoCodiceStanox.getSelectedItem()).getID());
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
    private JButton jButtonImporta;
    private JButton jButtonSfoglia;
    private JCheckBox jCheckBoxOrarioPubblicato;
    private JCheckBox jCheckBoxTutteLeFonti;
    private JCheckBox jCheckBoxVerbose;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceStanox;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceTiploc;
    private JTextField jTextFieldFiles;
    private JTextField jTextFieldTiplocs;
}
