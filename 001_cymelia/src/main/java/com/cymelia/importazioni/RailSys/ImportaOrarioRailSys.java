package com.cymelia.importazioni.RailSys;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.parsers.SAXParserFactory;

/**
 * Window of the import of a RailSys timetable (XML): the trains of the file are created in the
 * scenario by a RailSysFileParser, station, category and trainset names being read in the chosen
 * code type; then the timetable is saved.
 */
public class ImportaOrarioRailSys extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "ImportaOrarioRailSys";

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ParserLog log;

    public ImportaOrarioRailSys(TrenoBase tb) {
        trenoBase = tb;
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        if (!io.isEditabile()) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, "Scenario must be unlocked!", "Error", 2);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        initComponents();
        setTitle("RailSys timetable import");
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        Integer idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId(idTipoCodice);
        jComboBoxTipoCodice.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    /**
     * Reads the file into the timetable; the caller saves it. Runs on the worker thread.
     */
    void importa(File file, IDatiTipoCodice tipoCodice) throws Exception {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        RailSysFileParser parser = new RailSysFileParser(new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario),
                io, tipoCodice, log, trenoBase.datiScenario);
        SAXParserFactory.newInstance().newSAXParser().parse(file, parser);
    }

    private void initComponents() {
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton("Select");
        jComboBoxTipoCodice = new JComboBox<>(new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice()));
        jButtonImporta = new JButton("Import");
        jButtonChiudi = new JButton("Close");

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
        pannelloFile.add(new JLabel("File"), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloTipo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pannelloTipo.add(new JLabel("Type name"));
        pannelloTipo.add(jComboBoxTipoCodice);
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel(new BorderLayout(5, 5));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile, BorderLayout.NORTH);
        pannello.add(pannelloTipo, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
        jfc.setFileFilter(new SimpleFilter("xml"));
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextFieldFile.setText(jfc.getSelectedFile().getAbsolutePath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    private void jButtonImportaActionPerformed() {
        File file = new File(jTextFieldFile.getText().trim());
        if (!file.isFile()) {
            TrenoOptionPane.showMessageDialog(this, "File not found", "Error", 2);
            return;
        }
        IDatiTipoCodice tipoCodice = (IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem();
        setInCaricamento("Importing...");
        setIndeterminate(true);
        setAnnullabile(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importa(file, tipoCodice);
                return null;
            }

            @Override
            protected void done() {
                sblocca();
                try {
                    get();
                    PersistenzaHelper.salvaDatiComuniEOrario(io, ImportaOrarioRailSys.this);
                } catch (Exception ex) {
                    log.addEvent("Error: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                }
                log.finish();
            }
        }.execute();
    }

    public void close() {
        if (getGlassPane().isVisible()) {
            return;
        }
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        valoriSalvati.put("TipoCodice", ((IDatiTipoCodice) jComboBoxTipoCodice.getSelectedItem()).getID());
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
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodice;
    private JTextField jTextFieldFile;
}
