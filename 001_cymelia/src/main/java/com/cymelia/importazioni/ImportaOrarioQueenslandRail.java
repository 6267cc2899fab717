package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiCategoriaTreno;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Window for the import of a Queensland Rail planned timetable from a semicolon-separated file
 * (one row per stop): the twin of ImportaCircolatoQueenslandRail for planned data. The reading
 * runs on an ImportaOrarioQueenslandRailThread.
 */
public class ImportaOrarioQueenslandRail extends TrenoFrame implements TimetableRefreshable {

    private static final String nomeModulo = "ImportaOrarioQueenslandRail";

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;

    public ImportaOrarioQueenslandRail(TrenoBase tb) {
        trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("Generic.importazioneTreniSuBloccato"), "", javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(trenoBase, this);
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        initComponents();
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        for (String descrTipoCodice : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipiCodice.addItem(descrTipoCodice);
        }
        aggiornaCategorie();
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        if (valoriSalvati.get("TipoCodice") != null) jComboBoxTipiCodice.setSelectedItem(valoriSalvati.get("TipoCodice"));
    }

    /** Lists the categories by their description in the chosen code type. */
    private void aggiornaCategorie() {
        jComboBoxCategoria.removeAllItems();
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String descr = dct.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem()));
            if (descr != null) jComboBoxCategoria.addItem(descr);
        }
    }

    /**
     * Starts the import of the file on its own thread and returns it; the trains get the chosen
     * category and station names are read in the chosen code type.
     */
    ImportaOrarioQueenslandRailThread importa(File f) {
        ImportaOrarioQueenslandRailThread thread = new ImportaOrarioQueenslandRailThread(interfacciaOrario);
        thread.f = f;
        thread.tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipiCodice.getSelectedItem());
        thread.categoria = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaDaNome(thread.tipoCodice, (String) jComboBoxCategoria.getSelectedItem());
        thread.log = new ParserLog();
        thread.log.setVisible(true);
        thread.sup = this;
        thread.con = con;
        thread.trenoBase = trenoBase;
        thread.start();
        return thread;
    }

    private void initComponents() {
        jLabel1 = new JLabel("Type name");
        jComboBoxTipiCodice = new JComboBox<>();
        jLabel2 = new JLabel("Category");
        jComboBoxCategoria = new JComboBox<>();
        jButtonApriFile = new JButton("Open file");
        jButtonAnnulla = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close();
            }
        });
        jComboBoxTipiCodice.addActionListener(evt -> aggiornaCategorie());
        jButtonApriFile.addActionListener(evt -> jButtonApriFileActionPerformed());
        jButtonAnnulla.addActionListener(evt -> close());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup().addComponent(jLabel1).addComponent(jLabel2))
                        .addGroup(layout.createParallelGroup()
                                .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBoxCategoria, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)))
                .addGroup(layout.createSequentialGroup().addComponent(jButtonApriFile).addComponent(jButtonAnnulla)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(jComboBoxTipiCodice))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel2).addComponent(jComboBoxCategoria))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonApriFile).addComponent(jButtonAnnulla)));
        pack();
    }

    private void jButtonApriFileActionPerformed() {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Open Queensland Rail timetable file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new SimpleFilter("csv"));
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        if (valoriSalvati.get("Directory") != null) jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
            importa(jfc.getSelectedFile());
        }
    }

    public void close() {
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    private JButton jButtonAnnulla;
    private JButton jButtonApriFile;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabel1;
    private JLabel jLabel2;
}
