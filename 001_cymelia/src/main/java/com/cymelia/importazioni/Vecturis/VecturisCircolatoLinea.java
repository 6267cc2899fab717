/*
 * Provides a window that reads comma-separated Vecturis rows (line code, train number, date, time,
 * station, kilometre point) and stores each match, through DBConnector, as a DatiCircolatoLinea2
 * placed on an arc of the scenario network. The first tab imports one chosen file:
 * jButtonImportaActionPerformed resets the per-import caches and hands every line to processaRiga.
 * That method resolves the train, the line and the kilometre point, then writes one record per
 * matching entry of the train's path. The second tab starts or stops VecturisWatchDir on a
 * directory through static calls, so that state outlives the window. The constructor must create
 * the code-type models before initComponents, and closing the window saves both combo selections
 * into the shared saved values.
 */
package com.cymelia.importazioni.Vecturis;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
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

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Importa i dati di circolato in linea dai tabulati Vecturis.
 */
public class VecturisCircolatoLinea extends TrenoFrame implements TimetableRefreshable {
    
    /**
     * Supplies the scenario start date, the database connection, the scenario id and the saved
     * values; set only by the one-argument constructor.
     */
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    /**
     * Receives every record built by processaRiga; bound to the scenario id of trenoBase when
     * created.
     */
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Parses the date column as day/month/four-digit-year.
     */
    private SimpleDateFormat sdf;
    /**
     * Parses the time column as HH:mm:ss into the long that processaRiga narrows to int for
     * DatiCircolatoLinea2.ora.
     */
    private MyTimeFormat stf;
    /**
     * Code type of the single-file tab: picks which description of each line and which
     * location-name map processaRiga matches against.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel1;
    /**
     * Code type of the directory tab, handed to VecturisWatchDir when the watcher starts.
     */
    private TipoCodiceComboBoxModel tipoCodiceModel2;
    /**
     * Lines and arcs of the infrastructure, read again at the start of every import.
     */
    private Map<Integer, DatiLinea> mapLinee;
    /**
     * Kilometre ranges of each line's arcs, keyed by line id, built on a line's first row and kept
     * for the rest of the import.
     */
    private Map<Integer, LinkedList<LimitiProgressive>> mapLimitiProgressive;
    private Map<Integer, DatiArco> mapArchi;
    /**
     * Path of each train model, keyed by train id, fetched on the train's first row that gets past
     * the line and kilometre checks.
     */
    private Map<Integer, LinkedList<DatiPercorsoLocalita>> cachePercorsi;
    
    /**
     * Builds only the widgets; testi, trenoBase, con and both code-type models stay null, so the
     * labels keep their placeholder texts.
     */
    public VecturisCircolatoLinea() {
        initComponents();
    }
    
    public VecturisCircolatoLinea(TrenoBase tb) {
        this.trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.Vecturis.testi", TrenoMain.lingua);
            // A missing bundle or a VersioneProgramma entry that differs from
            // TrenoMain.versioneProgramma ends the whole process, not only this window.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        
        // Registers this window with the timetable interface; jButtonAnnullaActionPerformed
        // releases it on close.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Two separate models over the same code types, so each tab keeps its own selection; both
        // must exist before initComponents installs them in the combo boxes.
        tipoCodiceModel1 = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        tipoCodiceModel2 = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
       
        jButtonImporta.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        // Creates the shared entry when absent, because the file and directory choosers read it
        // straight from TrenoMain.defaultData and call get on it without a null check.
        if (TrenoMain.defaultData.salvataggi.get("ImportaCircolatoVecturis") == null)
            TrenoMain.defaultData.salvataggi.put("ImportaCircolatoVecturis", new HashMap<String, Object>());
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaCircolatoVecturis");
        // Restores the widget values stored by SalvataggiFrame.salva on the last close.
        SalvataggiFrame.carica(this, valoriSalvati);
        try {
            // A missing value unboxes null and throws, a value of another type fails the cast;
            // either way the exception is dropped and the combo keeps its default selection.
            int idTipoCodice1 = (int)valoriSalvati.get("TipoCodice1");
            tipoCodiceModel1.setSelectedItemId(idTipoCodice1);
        } catch (Exception e) {}
        try {
            int idTipoCodice2 = (int)valoriSalvati.get("TipoCodice2");
            tipoCodiceModel2.setSelectedItemId(idTipoCodice2);
        } catch (Exception e) {}
        
        setTitle(testi.getString("VecturisCircolatoLinea.titolo"));
        jLabelFile.setText(testi.getString("VecturisCircolatoLinea.file"));
        jLabelDirectory.setText(testi.getString("VecturisCircolatoLinea.directory"));
        jLabelTipiCodice1.setText(testi.getString("Generic.tipoCodice"));
        jLabelTipiCodice2.setText(testi.getString("Generic.tipoCodice"));
        jButtonImporta.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("VecturisCircolatoLinea.chiudi"));
        // Index 0 is the single-file panel and 1 the directory panel, in the order initComponents
        // adds them.
        jTabbedPane.setTitleAt(0, testi.getString("VecturisCircolatoLinea.fileSingolo"));
        jTabbedPane.setTitleAt(1,testi.getString("VecturisCircolatoLinea.monitorDirectory"));
        jButtonFile.setText(testi.getString("VecturisCircolatoLinea.scegli"));
        jButtonDirectory.setText(testi.getString("VecturisCircolatoLinea.scegli"));
        
        // The watcher's state is read through static calls, so a window opened while a watcher
        // runs shows it as running.
        if (VecturisWatchDir.inizializzato()) {
            jButtonStartStop.setText(testi.getString("VecturisCircolatoLinea.stop"));
            jLabelStatoServizio.setText(testi.getString("VecturisCircolatoLinea.running"));
        } else {
            jButtonStartStop.setText(testi.getString("VecturisCircolatoLinea.start"));
            jLabelStatoServizio.setText(testi.getString("VecturisCircolatoLinea.fermo"));
        }
        
        // Created once, so every import from this window writes through the same connector for the
        // current scenario id.
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        stf = new MyTimeFormat("HH:mm:ss");
    }
    
    /**
     * Lays out both tabs and the close button below them with GroupLayout and wires each button to
     * its handler; the texts set here are placeholders, and the combo models are whatever the two
     * fields hold when this runs.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
                        
        jButtonAnnulla = new JButton();
        jTabbedPane = new JTabbedPane();
        jPanel1 = new JPanel();
        jLabelFile = new JLabel();
        jButtonImporta = new JButton();
        jComboBoxTipiCodice1 = new JComboBox();
        jLabelTipiCodice1 = new JLabel();
        jTextFile = new JTextField();
        jButtonFile = new JButton();
        jPanel2 = new JPanel();
        jLabelDirectory = new JLabel();
        jTextDirectory = new JTextField();
        jButtonDirectory = new JButton();
        jButtonStartStop = new JButton();
        jLabelTipiCodice2 = new JLabel();
        jComboBoxTipiCodice2 = new JComboBox();
        jLabelStatoServizio = new JLabel();

        // Closing does nothing by itself; the listener routes it to formWindowClosing so the
        // window box saves and releases exactly like the close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelFile.setText("jLabel1");

        jButtonImporta.setText("jButton2");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jComboBoxTipiCodice1.setModel(tipoCodiceModel1);

        jLabelTipiCodice1.setText("jLabel1");

        jButtonFile.setText("jButton1");
        jButtonFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonFileActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFile, javax.swing.GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFile))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabelTipiCodice1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxTipiCodice1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jButtonImporta))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFile)
                    .addComponent(jTextFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipiCodice1)
                    .addComponent(jComboBoxTipiCodice1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonImporta)
                .addContainerGap())
        );

        jTabbedPane.addTab("tab1", jPanel1);

        jLabelDirectory.setText("jLabel2");

        jButtonDirectory.setText("jButton1");
        jButtonDirectory.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDirectoryActionPerformed(evt);
            }
        });

        jButtonStartStop.setText("jButton2");
        jButtonStartStop.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonStartStopActionPerformed(evt);
            }
        });

        jLabelTipiCodice2.setText("jLabel1");

        jComboBoxTipiCodice2.setModel(tipoCodiceModel2);

        jLabelStatoServizio.setText("jLabel1");

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabelDirectory)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextDirectory, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDirectory))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(jLabelTipiCodice2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jComboBoxTipiCodice2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabelStatoServizio)
                            .addComponent(jButtonStartStop))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextDirectory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelDirectory)
                    .addComponent(jButtonDirectory))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipiCodice2)
                    .addComponent(jComboBoxTipiCodice2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelStatoServizio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonStartStop)
                .addContainerGap(75, Short.MAX_VALUE))
        );

        jTabbedPane.addTab("tab2", jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addComponent(jTabbedPane))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jTabbedPane)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonAnnulla)
                .addContainerGap())
        );

        // Sizes the window to the preferred sizes of the layout.
        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        jButtonAnnullaActionPerformed(null);
    }

    /**
     * Stores both code-type selections and the widget values, then releases the timetable
     * interface registered in the constructor before disposing; evt is not read, so the close box
     * can pass null.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("ImportaCircolatoVecturis");
        valoriSalvati.put("TipoCodice1", tipoCodiceModel1.getSelectedItemId());
        valoriSalvati.put("TipoCodice2", tipoCodiceModel2.getSelectedItemId());
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Resets the caches so each import sees the current lines and arcs and rebuilds kilometre
     * ranges and paths; changes to the infrastructure between imports are picked up only here.
     */
    private void jButtonImportaActionPerformed(ActionEvent evt) {
        mapLinee = interfacciaOrario.getInfrastruttura().mapLinee();
        mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();
        mapLimitiProgressive = new HashMap<>();
        cachePercorsi = new HashMap<>();
        try {
            // Reads the file as ISO-8859-1 text, one row per line, in file order.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(jTextFile.getText()), "ISO8859-1"));
            String line = br.readLine();
            while (line != null) {
                processaRiga(line);
                line = br.readLine();
            }
            br.close();
            // Shown after the whole file; rows that processaRiga skips produce no message.
            TrenoOptionPane.showMessageDialog(this, "Finished!", 3);
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.toString(), 3);
        }
    }

    /**
     * Offers csv files first but keeps the all-files choice.
     */
    private void jButtonFileActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Select Vecturis file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoVecturis");
        if (valoriSalvati.get("Directory") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        int response = jfc.showOpenDialog(this);
        // 0 is JFileChooser.APPROVE_OPTION; the chosen file's folder is remembered under Directory
        // so the next chooser opens there.
        if (response == 0) {
            jTextFile.setText(jfc.getSelectedFile().getPath());
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }

    /**
     * Toggles the watcher, then sets the button and label from the state read back, so a start
     * that leaves the watcher uninitialised still shows it as stopped.
     */
    private void jButtonStartStopActionPerformed(ActionEvent evt) {
        if (VecturisWatchDir.inizializzato()) {
            VecturisWatchDir.endWatcher();
        } else {
            // The directory field is used as typed; the code type comes from the second tab's
            // combo.
            Path directory = FileSystems.getDefault().getPath(jTextDirectory.getText());
            VecturisWatchDir.startWatcher(trenoBase, tipoCodiceModel2.getSelectedItemId(), directory);
        }
        if (VecturisWatchDir.inizializzato()) {
            jButtonStartStop.setText(testi.getString("VecturisCircolatoLinea.stop"));
            jLabelStatoServizio.setText(testi.getString("VecturisCircolatoLinea.running"));
        } else {
            jButtonStartStop.setText(testi.getString("VecturisCircolatoLinea.start"));
            jLabelStatoServizio.setText(testi.getString("VecturisCircolatoLinea.fermo"));
        }
    }

    private void jButtonDirectoryActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Select Vecturis directory");
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("ImportaCircolatoVecturis");
        if (valoriSalvati.get("Directory2") != null)
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory2"));
        int response = jfc.showOpenDialog(this);
        if (response == 0) {
            jTextDirectory.setText(jfc.getSelectedFile().getPath());
            // Stores the parent of the chosen directory under Directory2, so the next chooser
            // opens one level above it.
            valoriSalvati.put("Directory2", jfc.getSelectedFile().getParentFile());
        }
    }
    
    /**
     * Turns one CSV row into zero or more records; every failed check ends the row silently.
     * Columns: 0 line code, 1 train number, 3 date, 4 time, 5 station, 6 kilometre point; column 2
     * is not read.
     */
    private void processaRiga(String line) {
        String[] lineaSplit = line.split(",");
        // String.split drops trailing empty fields, so a row with an empty kilometre column yields
        // fewer than seven items and is skipped as well.
        if (lineaSplit.length < 7)
            return;
        String linea = lineaSplit[0];
        String numeroTreno = lineaSplit[1];
        String data = lineaSplit[3];
        String ora = lineaSplit[4];
        String stazione = lineaSplit[5];
        String puntoChilometrico = lineaSplit[6];
        
        int giornata = -1;
        try {
            Date dataDate = sdf.parse(data);
            // Offset of the row's date from the scenario start date, as computed by
            // CalcoliDate.differenzaDate; a negative offset ends the row.
            giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dataDate);
        } catch (ParseException ex) {
            return;
        }
        if (giornata < 0)
            return;
        
        long orario = -1;
        try {
            orario = stf.parse(ora);
        } catch (ParseException ex) {
            return;
        }
        
        // Keeps characters 1 and 2 plus everything from index 5: A12BC3456 becomes 123456. A
        // number shorter than five characters throws StringIndexOutOfBoundsException, which
        // nothing in this class catches.
        String numeroTrenoRef = numeroTreno.substring(1, 3) + numeroTreno.substring(5);
        
        // The train model must exist under the rebuilt number; otherwise the row is dropped.
        IDTreno idTrenoModello = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTrenoRef);
        Integer idTreno = idTrenoModello == null ? null : idTrenoModello.getIDTreno();
        if (idTreno == null)
            return;
        
        int idLinea = 0;
        // Compares each line's description for the chosen code type, ignoring case; if several
        // lines match, the last one visited wins, and no match leaves 0.
        for (DatiLinea dl : mapLinee.values()) {
            String s = dl.mappaDescrizioni.get(tipoCodiceModel1.getSelectedItemId());
            if (s != null && s.equalsIgnoreCase(linea))
                idLinea = dl.getID();
        }
        if (idLinea <= 0)
            return;
        
        // The kilometre point must be a plain integer. Rows with any other text are ignored, like
        // rows with an unreadable date or time.
        int km;
        try {
            km = Integer.parseInt(puntoChilometrico);
        } catch (NumberFormatException ex) {
            return;
        }
        // Ranges are built from the line's DN arcs only: each takes the last entry of ldlp, in
        // list order, whose progressivaArco is at most the arc's progressivo, restarts the running
        // kilometre at that entry's nuovaProgressiva when the entry changes, and adds or subtracts
        // the arc length according to kmCrescente.
        LinkedList<LimitiProgressive> limitiProgressive = mapLimitiProgressive.get(idLinea);
        if (limitiProgressive == null) {
            // costruisce i limiti chilometrici di ogni arco della linea
            limitiProgressive = new LinkedList<>();
            // The arcs of the line, by progressivo.
            int idLineaArchi = idLinea;
            LinkedList<DatiArco> ldal = mapArchi.values().stream().filter(a -> a.idLinea != null && a.idLinea == idLineaArchi && a.progressivo != null)
                    .sorted(Comparator.comparing(a -> a.progressivo)).collect(Collectors.toCollection(LinkedList::new));
            List<DatiLineaProgressive> ldlp = interfacciaOrario.getInfrastruttura().getProgressiveLinea(idLinea);
            int progressivaPrecedente = 0;
            int cambioProgressivaPrec = 0;
            // Example: one entry with progressivaArco 1, nuovaProgressiva 1000 and kmCrescente
            // true, with DN arcs 1 and 2 of lengths 500 and 300, gives ranges 1000 to 1500 and
            // 1500 to 1800.
            for (DatiArco dal : ldal)
                if (dal.usoArco.equals(IDatiArco.UsoArco.DN)) {
                    DatiLineaProgressive dlp = null;
                    // At least one entry must lie at or below each DN arc's progressivo; otherwise
                    // dlp stays null and the next line throws NullPointerException.
                    for (DatiLineaProgressive dlp_c : ldlp)
                        if (dlp_c.progressivaArco <= dal.progressivo)
                            dlp = dlp_c;
                    // cambioProgressivaPrec starts at 0, so the first arc restarts at
                    // nuovaProgressiva unless its entry has progressivaArco 0.
                    if (cambioProgressivaPrec != dlp.progressivaArco)
                        progressivaPrecedente = dlp.nuovaProgressiva;
                    LimitiProgressive lp = new LimitiProgressive();
                    lp.kmInizio = progressivaPrecedente;
                    if (dlp.kmCrescente)
                        progressivaPrecedente += mapArchi.get(dal.idArco).lunghezza;
                    else
                        progressivaPrecedente -= mapArchi.get(dal.idArco).lunghezza;
                    lp.kmFine = progressivaPrecedente;
                    lp.arcoDiretto = dal.idArco;
                    cambioProgressivaPrec = dlp.progressivaArco;
                    limitiProgressive.add(lp);
                }
            // Each IN arc joins the range at index progressivo - 1, so the DN ranges must run 1,
            // 2, 3 and so on in list order; otherwise it lands on another arc's range or throws
            // IndexOutOfBoundsException.
            for (DatiArco dal : ldal)
                if (dal.usoArco.equals(IDatiArco.UsoArco.IN)) {
                    LimitiProgressive lp = limitiProgressive.get(dal.progressivo - 1);
                    lp.arcoInverso = dal.idArco;
                }
            mapLimitiProgressive.put(idLinea, limitiProgressive);
        }
        // Increasing ranges include the start and exclude the end; decreasing ones do the same
        // from the other side: for 2000 down to 1500, km 2000 matches and 1500 does not. Equal
        // ends match nothing, and the last matching range wins.
        LimitiProgressive lpTrovato = null;
        for (LimitiProgressive lp : limitiProgressive) {
            if (lp.kmInizio < lp.kmFine) {
                if (km >= lp.kmInizio && km < lp.kmFine)
                    lpTrovato = lp;
            } else {
                if (km <= lp.kmInizio && km > lp.kmFine)
                    lpTrovato = lp;
            }
        }
        if (lpTrovato != null) {
            // The path is fetched once per train per import and shared with the station fallback
            // below.
            LinkedList<DatiPercorsoLocalita> ldpl = cachePercorsi.get(idTreno);
            if (ldpl == null) {
                ldpl = interfacciaOrario.getTreni().getPercorso(idTrenoModello);
                cachePercorsi.put(idTreno, ldpl);
            }
            // Every path entry on the direct or inverse arc gets its own record, so a train
            // passing an arc twice is recorded twice.
            for (DatiPercorsoLocalita dpl : ldpl)
                if (dpl.datiPercorsoArco != null) {
                    if (dpl.datiPercorsoArco.idArco == lpTrovato.arcoDiretto) {
                        DatiCircolatoLinea2 dcl = new DatiCircolatoLinea2();
                        dcl.idModelloTreno = idTreno;
                        dcl.numeroTreno = numeroTreno;
                        dcl.giornata = giornata;
                        dcl.idArco = lpTrovato.arcoDiretto;
                        // Direct arcs measure from kmInizio, inverse arcs from kmFine: with range
                        // 1000 to 1500 and km 1200, the direct record gets 200 and the inverse one
                        // 300.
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
                        dcl.progressiva = Math.abs(km - lpTrovato.kmFine);
                        dcl.ora = (int) orario;
                        con.aggiungiDatiCircolatoLinea2(dcl);
                    }
                }
        } else {
            // Reached when no arc range holds the kilometre point; the row is then placed by its
            // station name, looked up among the chosen code type's location names.
            if (stazione == null || stazione.isEmpty())
                return;
            Integer idLoc = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceModel1.getSelectedItemId()).get(stazione);
            if (idLoc == null)
                return;
            LinkedList<DatiPercorsoLocalita> ldpl = cachePercorsi.get(idTreno);
            if (ldpl == null) {
                ldpl = interfacciaOrario.getTreni().getPercorso(idTrenoModello);
                cachePercorsi.put(idTreno, ldpl);
            }
            // -1 means no arc seen yet, so a matching entry before the path's first arc adds
            // nothing.
            int lastIDArco = -1;
            for (DatiPercorsoLocalita dpl : ldpl) {
                if (dpl.datiPercorsoArco != null) {
                    // A path entry with an arc at the station records the start of that arc,
                    // progressiva 0.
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
                // An entry without an arc at the station is recorded at the end of the arc seen
                // just before it: an arc of length 800 gives progressiva 799.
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

    /**
     * Refresh notifications are ignored; lines and arcs are re-read at the start of each import
     * instead.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    /**
     * There is no save button to update, so the method is empty.
     */
    @Override
    public void aggiornaBottoneSalva() {

    }
    
    /**
     * Widgets created by initComponents and relabelled by the one-argument constructor.
     */
    private JButton jButtonAnnulla;
    private JButton jButtonDirectory;
    private JButton jButtonFile;
    private JButton jButtonImporta;
    private JButton jButtonStartStop;
    private JComboBox jComboBoxTipiCodice1;
    private JComboBox jComboBoxTipiCodice2;
    private JLabel jLabelDirectory;
    private JLabel jLabelFile;
    private JLabel jLabelStatoServizio;
    private JLabel jLabelTipiCodice1;
    private JLabel jLabelTipiCodice2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JTabbedPane jTabbedPane;
    private JTextField jTextDirectory;
    private JTextField jTextFile;
    
}
