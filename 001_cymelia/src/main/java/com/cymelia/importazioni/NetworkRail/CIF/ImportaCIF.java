package com.cymelia.importazioni.NetworkRail.CIF;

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
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

/**
 * Window of the Network Rail CIF timetable import: it gathers the options of ImportaCIFParametri,
 * then runs an ImportaCIFTask on the chosen file (plain or gzipped) on a worker thread. The
 * messages of the task go to a log.
 */
public class ImportaCIF extends TrenoFrame implements TimetableRefreshable {

    private static final String NOME_MODULO = "ImportaCIF";
    private static final String[] TIPI_DESCRIZIONE_LOC = {"TIPLOC code", "National Location code", "TPS Description", "TOPS Location code", "CAPRI Description"};

    private TrenoBase trenoBase;
    private InterfacciaOrario io;
    private ResourceBundle testi;
    private ParserLog log;

    public ImportaCIF(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.CIF.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        if (!io.isEditabile()) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("ImportaCIF.scenarioBloccato"), "", 2);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        initComponents();
        setTitle(testi.getString("ImportaCIF.titolo"));
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        seleziona(jComboBoxTipoCodiceLocalita, valoriSalvati.get("TipoCodiceLocalita"));
        seleziona(jComboBoxTipoCodiceCategoria, valoriSalvati.get("TipoCodiceCategoria"));
        seleziona(jComboBoxTipoCodicePlatform, valoriSalvati.get("TipoCodicePlatform"));
        seleziona(jComboBoxTipoCodiceLinea, valoriSalvati.get("TipoCodiceLinea"));
        if (valoriSalvati.get("TipoDescrizioneLoc") != null) {
            jComboBoxTipoDescrizioneLoc.setSelectedItem(valoriSalvati.get("TipoDescrizioneLoc"));
        }
        SalvataggiFrame.carica(this, valoriSalvati);
    }

    private void seleziona(JComboBox<IDatiTipoCodice> combo, Object idTipoCodice) {
        IDatiTipoCodice dtc = idTipoCodice == null ? null : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaId((Integer) idTipoCodice);
        combo.setSelectedItem(dtc != null ? dtc : io.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
    }

    /**
     * The options as chosen in the window. STANOX, CRS and description code types are those with
     * the default names, when they exist.
     */
    ImportaCIFParametri getParametri() {
        ImportaCIFParametri p = new ImportaCIFParametri();
        p.setTipoCodiceLocalita((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem());
        p.setTipoCodiceCategoria((IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem());
        p.setTipoCodicePlatform((IDatiTipoCodice) jComboBoxTipoCodicePlatform.getSelectedItem());
        p.setTipoCodiceLinea((IDatiTipoCodice) jComboBoxTipoCodiceLinea.getSelectedItem());
        // Without a STANOX code type the location codes stand in for it when naming trains.
        IDatiTipoCodice stanox = io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceStanox());
        p.setTipoCodiceStanox(stanox != null ? stanox : p.getTipoCodiceLocalita());
        p.setTipoCodiceCRS(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceCrs()));
        p.setTipoCodiceDesc(io.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(p.getNomeTipoCodiceDesc()));
        p.setTipoDescrizioneLoc((String) jComboBoxTipoDescrizioneLoc.getSelectedItem());
        p.setImportaComposizioni(jCheckBoxImportaComposizioni.isSelected());
        p.setImportaPiazzamenti(jCheckBoxImportaPiazzamenti.isSelected());
        p.setUnisciTreniSimili(jCheckBoxUnisciTreniSimili.isSelected());
        // A code is written only when its code type exists.
        p.setScriviStanox(jCheckBoxScriviCodici.isSelected() && stanox != null);
        p.setScriviCRS(jCheckBoxScriviCodici.isSelected() && p.getTipoCodiceCRS() != null);
        p.setScriviDesc(jCheckBoxScriviCodici.isSelected() && p.getTipoCodiceDesc() != null);
        // Associations are read for one day only, so they need a chosen day.
        p.setGiornataSelezionata(jCheckBoxGiornata.isSelected() ? (Integer) jSpinnerGiornata.getValue() : null);
        p.setImportaConnections(jCheckBoxGiornata.isSelected() && jCheckBoxImportaConnections.isSelected());
        p.setImportaSoloPassengerConnections(jCheckBoxSoloPassengerConnections.isSelected());
        p.setImportaSoloPermanent(jCheckBoxSoloPermanent.isSelected());
        p.setVerboseLog(jCheckBoxVerboseLog.isSelected());
        p.setModoRigoroso(jCheckBoxModoRigoroso.isSelected());
        DatiCollezione collezione = (DatiCollezione) jComboBoxCollezione.getSelectedItem();
        if (collezione != null) {
            p.setRunsAsRequiredCollectionId(collezione.idCollezione);
        }
        return p;
    }

    /**
     * Imports the file with the given options and returns the task's summary. Runs on the worker
     * thread.
     */
    String importa(File file, ImportaCIFParametri parametri) throws Exception {
        ImportaCIFTask task = new ImportaCIFTask(parametri, trenoBase.datiScenario, io, new ProgressUpdaterFrame(this), this::addEvent);
        return task.doImport(file, file.getName());
    }

    private void addEvent(Object[] evento) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : evento) {
            sb.append(sb.length() == 0 ? "" : " ").append(o);
        }
        log.addEvent(sb.toString());
    }

    private void initComponents() {
        TipoCodiceComboBoxModel[] modelli = new TipoCodiceComboBoxModel[4];
        for (int i = 0; i < modelli.length; i++) {
            modelli[i] = new TipoCodiceComboBoxModel(io.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        }
        jTextFieldFile = new JTextField(30);
        jButtonSfoglia = new JButton(testi.getString("ImportaCIF.sfoglia"));
        jComboBoxTipoCodiceLocalita = new JComboBox<>(modelli[0]);
        jComboBoxTipoCodiceCategoria = new JComboBox<>(modelli[1]);
        jComboBoxTipoCodicePlatform = new JComboBox<>(modelli[2]);
        jComboBoxTipoCodiceLinea = new JComboBox<>(modelli[3]);
        jComboBoxTipoDescrizioneLoc = new JComboBox<>(TIPI_DESCRIZIONE_LOC);
        jComboBoxCollezione = new JComboBox<>();
        for (DatiCollezione dc : io.getRotabili().mapCollezioni().values()) {
            jComboBoxCollezione.addItem(dc);
        }
        jCheckBoxGiornata = new JCheckBox(testi.getString("ImportaCIF.giornata"));
        jSpinnerGiornata = new JSpinner(new SpinnerNumberModel(0, 0, Math.max(0, trenoBase.datiScenario.durata - 1), 1));
        jCheckBoxImportaComposizioni = new JCheckBox(testi.getString("ImportaCIF.importaComposizioni"));
        jCheckBoxImportaPiazzamenti = new JCheckBox(testi.getString("ImportaCIF.importaPiazzamenti"), true);
        jCheckBoxUnisciTreniSimili = new JCheckBox(testi.getString("ImportaCIF.unisciTreniSimili"), true);
        jCheckBoxScriviCodici = new JCheckBox(testi.getString("ImportaCIF.scriviCodici"));
        jCheckBoxImportaConnections = new JCheckBox(testi.getString("ImportaCIF.importaConnections"));
        jCheckBoxSoloPassengerConnections = new JCheckBox(testi.getString("ImportaCIF.soloPassengerConnections"));
        jCheckBoxSoloPermanent = new JCheckBox(testi.getString("ImportaCIF.soloPermanent"));
        jCheckBoxVerboseLog = new JCheckBox(testi.getString("ImportaCIF.verboseLog"));
        jCheckBoxModoRigoroso = new JCheckBox(testi.getString("ImportaCIF.modoRigoroso"));
        jButtonImporta = new JButton(testi.getString("ImportaCIF.importa"));
        jButtonChiudi = new JButton(testi.getString("ImportaCIF.chiudi"));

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
        pannelloFile.add(new JLabel(testi.getString("ImportaCIF.file")), BorderLayout.WEST);
        pannelloFile.add(jTextFieldFile, BorderLayout.CENTER);
        pannelloFile.add(jButtonSfoglia, BorderLayout.EAST);
        JPanel pannelloTipi = new JPanel(new GridLayout(0, 2, 5, 5));
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceLocalita")));
        pannelloTipi.add(jComboBoxTipoCodiceLocalita);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoDescrizioneLocalita")));
        pannelloTipi.add(jComboBoxTipoDescrizioneLoc);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceCategoria")));
        pannelloTipi.add(jComboBoxTipoCodiceCategoria);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodicePlatform")));
        pannelloTipi.add(jComboBoxTipoCodicePlatform);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.tipoCodiceLinea")));
        pannelloTipi.add(jComboBoxTipoCodiceLinea);
        pannelloTipi.add(new JLabel(testi.getString("ImportaCIF.collezioneRunsAsRequired")));
        pannelloTipi.add(jComboBoxCollezione);
        pannelloTipi.add(jCheckBoxGiornata);
        pannelloTipi.add(jSpinnerGiornata);
        JPanel pannelloOpzioni = new JPanel(new GridLayout(0, 2, 5, 0));
        pannelloOpzioni.setBorder(BorderFactory.createEtchedBorder());
        for (JCheckBox cb : new JCheckBox[]{jCheckBoxImportaComposizioni, jCheckBoxImportaPiazzamenti, jCheckBoxUnisciTreniSimili,
            jCheckBoxScriviCodici, jCheckBoxImportaConnections, jCheckBoxSoloPassengerConnections, jCheckBoxSoloPermanent,
            jCheckBoxVerboseLog, jCheckBoxModoRigoroso}) {
            pannelloOpzioni.add(cb);
        }
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonImporta);
        pannelloBottoni.add(jButtonChiudi);
        JPanel pannello = new JPanel();
        pannello.setLayout(new javax.swing.BoxLayout(pannello, javax.swing.BoxLayout.Y_AXIS));
        pannello.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pannello.add(pannelloFile);
        pannello.add(pannelloTipi);
        pannello.add(pannelloOpzioni);
        pannello.add(pannelloBottoni);
        getContentPane().add(pannello);
        pack();
    }

    private void jButtonSfogliaActionPerformed() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(NOME_MODULO);
        JFileChooser jfc = new JFileChooser();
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
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCIF.fileNonValido"), "", 2);
            return;
        }
        ImportaCIFParametri parametri = getParametri();
        setInCaricamento(testi.getString("ImportaCIF.titolo"));
        setAnnullabile(false);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return importa(file, parametri);
            }

            @Override
            protected void done() {
                sblocca();
                try {
                    addEvent(new Object[]{get()});
                } catch (Exception ex) {
                    addEvent(new Object[]{ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()});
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
        valoriSalvati.put("TipoCodiceLocalita", ((IDatiTipoCodice) jComboBoxTipoCodiceLocalita.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceCategoria", ((IDatiTipoCodice) jComboBoxTipoCodiceCategoria.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodicePlatform", ((IDatiTipoCodice) jComboBoxTipoCodicePlatform.getSelectedItem()).getID());
        valoriSalvati.put("TipoCodiceLinea", ((IDatiTipoCodice) jComboBoxTipoCodiceLinea.getSelectedItem()).getID());
        valoriSalvati.put("TipoDescrizioneLoc", jComboBoxTipoDescrizioneLoc.getSelectedItem());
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
    private JCheckBox jCheckBoxGiornata;
    private JCheckBox jCheckBoxImportaComposizioni;
    private JCheckBox jCheckBoxImportaConnections;
    private JCheckBox jCheckBoxImportaPiazzamenti;
    private JCheckBox jCheckBoxModoRigoroso;
    private JCheckBox jCheckBoxScriviCodici;
    private JCheckBox jCheckBoxSoloPassengerConnections;
    private JCheckBox jCheckBoxSoloPermanent;
    private JCheckBox jCheckBoxUnisciTreniSimili;
    private JCheckBox jCheckBoxVerboseLog;
    private JComboBox<DatiCollezione> jComboBoxCollezione;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceCategoria;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLinea;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodiceLocalita;
    private JComboBox<IDatiTipoCodice> jComboBoxTipoCodicePlatform;
    private JComboBox<String> jComboBoxTipoDescrizioneLoc;
    private JSpinner jSpinnerGiornata;
    private JTextField jTextFieldFile;
}
