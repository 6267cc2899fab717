/*
 * Imports a tab-separated text file of recorded train arrival and departure times and stores, for
 * each usable line, how far the real times differ from the planned ones. The TrenoBase constructor
 * loads the texts and the code types, and the OK button starts a background thread that calls
 * carica. That thread reads the file line by line and hands each line to processaRiga.
 * processaRiga matches the line to a train variant running that day and to a stop on that
 * variant's route, then builds one departure record and one arrival record. Lines that are
 * rejected are reported through addEvent, either to a chosen log file or to a log window, and the
 * records are sent to the database in batches.
 */
package com.cymelia.importazioni.JBV;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

public class ImportaCircolatoJernbanedirektoratet extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    
    /**
     * Key under which this window's settings are read from and written to the TrenoBase
     * saved-values store.
     */
    private static final String nomeModulo = "ImportaCircolatoJernbanedirektoratet";
    
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    /**
     * Database helper built on the main connection; carica uses it to write the deviation records.
     */
    private DBConnector con;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Parses the date part of each field in the format dd.MM.yyyy, for example 01.03.2024.
     */
    private SimpleDateFormat sdf;
    /**
     * Parses the time part, HH:mm:ss, into an int; the rest of the code adds 86400 per day to it,
     * so it is treated as seconds.
     */
    private MyTimeFormat stf;
    /**
     * Code-type names shown in the combo box, mapped to their ids; the selected id chooses which
     * description of stops, arcs and platforms is matched against the file.
     */
    private Map<String,Integer> mapNomiTipoCodice;
    private int idTipoCodice;
    /**
     * Set only when a writable log file was opened; addEvent checks this field, not logWriter, to
     * decide where messages go.
     */
    private File logFile = null;
    private BufferedWriter logWriter = null;
    
    /**
     * Log window, used when no log file is set or the chosen one cannot be used.
     */
    private ParserLog log;
    
    /**
     * Stop names for the chosen code type, mapped to stop ids; rebuilt at the start of each
     * import.
     */
    private Map<String,Integer> mapNomiFermate;
    private Map<String,Integer> mapNomiArchi;
    /**
     * Cache filled as lines are read: stop id to (platform description to platform id), built the
     * first time each stop is seen.
     */
    private Map<Integer,HashMap<String,Integer>> mapNomiBinari;
    /**
     * Main train id to the list of its numbered variants, including the main train itself; see
     * updateVariantsMap.
     */
    private Map<IDTreno, List<IDTreno>> mapTrainVariants;

    
    /**
     * Non-null while an import is running; the OK button does nothing until carica clears it in
     * its finally block.
     */
    private ThreadImportazione threadImportazione = null;
    
    /**
     * Set by annullaTask; carica stops reading lines once it is true, and the finally block then
     * reports the cancellation.
     */
    private boolean taskAnnullato;
    
    
    /**
     * Builds only the widgets: no texts, connection, timetable or saved settings are loaded here.
     */
    public ImportaCircolatoJernbanedirektoratet() {
        initComponents();
        setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    public ImportaCircolatoJernbanedirektoratet(TrenoBase tb) {
        trenoBase = tb;
        try {
            // The program exits if the text bundle is missing or if its VersioneProgramma entry
            // differs from the running program's version.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.JBV.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma))
                System.exit(0);
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        initComponents();
        caricaTesti();
        con = new DBConnector(tb.trenoMain.connection);
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        sdf = new SimpleDateFormat("dd.MM.yyyy");
        stf = new MyTimeFormat("HH:mm:ss");
        // The combo box is cleared and then filled with the code-type names in the map's iteration
        // order.
        jComboBoxTipoCodice.removeAllItems();
        mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();
        for (Map.Entry<String,Integer> eis: mapNomiTipoCodice.entrySet())
            jComboBoxTipoCodice.addItem(eis.getKey());
        caricaDati();
    }
    
    private void caricaDati() {
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        // Restores the saved code type, or else the first name in the map's iteration order, or
        // null when there are no code types.
        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
    }
    
    private void salvaDati() {
        Map<String,Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        // A null selection is not stored, so the last saved code type is kept.
        if (null != jComboBoxTipoCodice.getSelectedItem())
            valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButtonCarica = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelFile = new JLabel();
        jButtonApri = new JButton();
        jButtonAnnulla = new JButton();
        placeHolderFile = new PlaceHolderTextField();
        jLabelLogOnFile = new JLabel();
        placeHolderLogFile = new PlaceHolderTextField();
        jButtonSelectLogFile = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonCarica.setText("OK");
        jButtonCarica.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCaricaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("Type name");

        jLabelFile.setText("File Ruteplan");

        jButtonApri.setText("Open");
        jButtonApri.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelLogOnFile.setText("Log on file");

        jButtonSelectLogFile.setText("Open");
        jButtonSelectLogFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectLogFileActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonCarica)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelFile)
                            .addComponent(jLabelTipoCodice)
                            .addComponent(jLabelLogOnFile))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(placeHolderLogFile, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(placeHolderFile, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jButtonApri)
                                    .addComponent(jButtonSelectLogFile, GroupLayout.Alignment.TRAILING))))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFile)
                    .addComponent(jButtonApri)
                    .addComponent(placeHolderFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLogOnFile)
                    .addComponent(placeHolderLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelectLogFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonCarica))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Returns false after showing a warning when the name is empty, or when the file does not
     * exist or cannot be read.
     */
    private boolean controllaFile(String fileName) {
        if (fileName.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoJernbanedirektoratet.fileVuoto"),
                    testi.getString("ImportaCircolatoJernbanedirektoratet.fileVuotoTitolo"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        File f = new File(fileName);
        if (!f.exists() || !f.canRead()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoJernbanedirektoratet.fileNonValido"),
                    testi.getString("ImportaCircolatoJernbanedirektoratet.fileNonValidoTitolo"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
    
    @Override
    public void annullaTask() {
        taskAnnullato = true;
    }
    
    /**
     * Runs on the import thread. It resolves the code type, prepares the lookup maps and the log,
     * then streams the file. Records collect in a list that is flushed to the database whenever it
     * reaches 500 entries. Each good line adds two records, so a flush happens every 250 good
     * lines, and whatever is left is written after the loop.
     */
    private void carica() {
        idTipoCodice = mapNomiTipoCodice.get(jComboBoxTipoCodice.getSelectedItem().toString());
        // riga counts lines and successi counts lines that produced records; both appear in the
        // completion and cancellation messages.
        int riga = 1, successi = 0;
        try {
            // Cleared here so that a cancel from an earlier run does not stop this one at once.
            taskAnnullato = false;
            String nomeFile = placeHolderFile.getText().trim();
            if (!controllaFile(nomeFile))
                return;
            inizializzaLog();
            setInCaricamento(testi.getString("ImportaCircolatoJernbanedirektoratet.caricamento"));
            setIndeterminate(true);

            // The file is decoded as ISO-8859-1.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(nomeFile), Charset.forName("ISO8859-1")));
            mapNomiFermate = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(idTipoCodice);
            mapNomiArchi = new HashMap<>();
            // Arcs are indexed by their description for the chosen code type; if two arcs share a
            // description, the later one wins.
            for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values())
                mapNomiArchi.put(da.mappaDescrizioni.get(idTipoCodice), da.idArco);
            // The platform cache starts empty on each run, so a change in the infrastructure is
            // seen on the next import.
            mapNomiBinari = new HashMap<>();
            // The variant map must be built before any line is processed, because getVariantForDay
            // reads it.
            updateVariantsMap();

            String line;
            line = br.readLine();
            LinkedList<DatiScostamento> listaScostamenti, listaTotaleScostamenti = new LinkedList<>();
            while (line != null && !taskAnnullato) {
                riga++;
                if ((listaScostamenti = processaRiga(line)) != null) {
                    successi++;
                    listaTotaleScostamenti.addAll(listaScostamenti);
                    // Two records per good line, so the list reaches 500 after 250 good lines, for
                    // example.
                    if (listaTotaleScostamenti.size() >= 500) {
                        con.inserisciScostamenti(listaTotaleScostamenti);
                        listaTotaleScostamenti = new LinkedList<>();
                    }
                }
                setMessaggio(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.progresso"), riga));
                line = br.readLine();
            }
            // Writes the last, partial batch, which may be empty.
            con.inserisciScostamenti(listaTotaleScostamenti);
            br.close();
            
            if (!taskAnnullato) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.completato"), successi, riga),
                        testi.getString("ImportaCircolatoJernbanedirektoratet.completatoTitolo"), JOptionPane.QUESTION_MESSAGE);
                // The log window is finished only after a completed run; a cancelled run leaves it
                // as it is.
                if (log != null)
                    log.finish();
            }
        } catch (IOException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        } finally {
            // Runs on success, on cancellation and after an IOException: it unblocks the window,
            // allows a new import and closes the log file.
            sblocca();
            threadImportazione = null;
            // svuota e chiude il log su file
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException ex) {
                    Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
                }
            }
            if (taskAnnullato)
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.annullato"), successi, riga),
                        testi.getString("ImportaCircolatoJernbanedirektoratet.annullatoTitolo"), JOptionPane.QUESTION_MESSAGE);
        }
    }
    
    private void inizializzaLog() {
        // With a path given, the log goes to that file if it can be created or opened; otherwise,
        // as with no path, a new ParserLog window is opened.
        if (!placeHolderLogFile.getText().trim().isEmpty()) { // controllo che il file log sia corretto
            File f = new File(placeHolderLogFile.getText().trim());
            if (!f.exists()) {
                try {
                    // Only a file created here is checked with canWrite; an existing file goes
                    // straight to FileWriter, which replaces its contents.
                    f.createNewFile();
                    if (!f.canWrite()) {
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                        // If the file cannot be written, messages go to a new log window instead.
                        f = null;
                    }
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                    f = null;
                }
            }
            if (f != null) {
                try {
                    logFile = f;
                    // The log file is opened for overwriting, not appending.
                    FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
                    logWriter = new BufferedWriter(fw);
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoCSV2.fileLogNonCorretto"), testi.getString("ImportaPianificatoCSV2.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                    f = null;
                }
            }
            if (f == null) {
                logFile = null;
                log = new ParserLog();
                log.setVisible(true);
            }
        } else {
            logFile = null;
            log = new ParserLog();
            log.setVisible(true);
        }
    }
    
    private void jButtonCaricaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCaricaActionPerformed
        // Ignores the click while an import thread is still running.
        if (threadImportazione != null)
            return;
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonCaricaActionPerformed

    private void jButtonApriActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Select Ruteplan file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("txt");
        jfc.setFileFilter(filter);
        // Starts in the folder stored under "Directory", if there is one, and stores the folder of
        // the newly chosen file for next time.
        if (trenoBase.getValoriSalvati(nomeModulo).get("Directory") != null)
            jfc.setCurrentDirectory((File)trenoBase.getValoriSalvati(nomeModulo).get("Directory"));
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderFile.setText(jfc.getSelectedFile().getPath());
            trenoBase.getValoriSalvati(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonApriActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void jButtonSelectLogFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectLogFileActionPerformed
        JFileChooser chooser = new JFileChooser();
        // Defaults to the current directory. The full path of the chosen file is stored under
        // "logDir" and reused as the starting directory next time.
        String logDir = trenoBase.getValoriSalvati(nomeModulo).getOrDefault("logDir", ".").toString();
        chooser.setCurrentDirectory(new File(logDir));
        chooser.setDialogTitle(testi.getString("ImportaOrarioJVBOTFormat.logFile"));
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            placeHolderLogFile.setText(chooser.getSelectedFile().toString());
            trenoBase.getValoriSalvati(nomeModulo).put("logDir", chooser.getSelectedFile().toString());
        }
    }//GEN-LAST:event_jButtonSelectLogFileActionPerformed

    /**
     * Groups trains by main number. A trailing '#' and digits are stripped from each train number,
     * so "123#2" and "123" both map to train "123", which appears in its own list. A train is
     * skipped when no train has the stripped number.
     */
    private void updateVariantsMap() {
        mapTrainVariants = new HashMap<>();
        for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
            String variantNumber = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
            String mainTrainNumber = variantNumber.replaceAll("#\\d+$", "");
            IDTreno mainTrain = interfacciaOrario.getTreni().getIDTrenoDaNumero(mainTrainNumber);
            if (mainTrain == null)
                continue;
            mapTrainVariants.putIfAbsent(mainTrain, new ArrayList<>());
            mapTrainVariants.get(mainTrain).add(idTreno);
        }
    }
    
    /**
     * Returns the first variant, in list order, whose periodicity includes the day. It returns
     * null for a null id, for an id that is not a main train key in mapTrainVariants, or when no
     * variant runs that day.
     */
    private IDTreno getVariantForDay(IDTreno idTreno, int day) {
        if (idTreno == null)
            return null;
        List<IDTreno> treni = mapTrainVariants.get(idTreno);
        if (treni == null)
            return null;
        for (IDTreno treno : treni) {
            LinkedList<DatiPeriodicitaTreno> periodicita = interfacciaOrario.getTreni().getPeriodicitaTreno(treno);
            if (periodicitaContains(periodicita, day))
                return treno;
        }
        return null;
    }
    
    /**
     * True when any periodicity entry has its occorrenze flag set at index day.
     */
    private boolean periodicitaContains(LinkedList<DatiPeriodicitaTreno> periodicita, int day) {
        for (DatiPeriodicitaTreno datiPeriodicitaTreno : periodicita) {
            if (datiPeriodicitaTreno.occorrenze[day])
                return true;
        }
        return false;
    }
    
    /**
     * Parses one tab-separated line. The columns are: 0 the day, 1 the train number, 2 the stop
     * name, 3 and 4 the planned arrival and departure, 5 and 6 the real arrival and departure, and
     * 9 the platform. It returns a departure record and an arrival record, or null after logging
     * the reason. A line needs at least 6 columns.
     */
    private LinkedList<DatiScostamento> processaRiga(String line) {
        String[] ln = line.split("\t");
        
        if (ln.length < 6) {
            addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.lunghezzaCorta"), line));
            return null;
        }
        try {
            Date giorno = sdf.parse(ln[0].trim());
            // The day index from the scenario start must lie between 0 and durata minus 1; if not,
            // the line is logged and rejected.
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, giorno);
            if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.dataFuoriScenario"), line));
                return null;
            }
            
            String numero = ln[1].trim();
            String localita = ln[2].trim();

            Integer idLoc = mapNomiFermate.get(localita);
            if (idLoc == null) {
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.localitaNonTrovata"), line));
                return null;
            }
            
            // get treno
            IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numero);
            IDTreno variant = getVariantForDay(idTreno, giornata);
            if (variant == null) {
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.trenoNonTrovatoPerIlGiorno"), line));
                return null;
            }
            LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(variant);
            // Takes the first stop on the variant's route with this stop id, so a later pass
            // through the same stop is never matched.
            Iterator<DatiPercorsoLocalita> iDPLE = percorso.iterator();
            DatiPercorsoLocalita dple = null;
            while (iDPLE.hasNext() && dple == null) {
                DatiPercorsoLocalita dple1 = iDPLE.next();
                if (dple1.idLocalita == idLoc.intValue()) {
                    dple = dple1;
                }
            }
            if (dple == null) {
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.datiPercorsoLocalitaNotFound"), line));
                return null;
            }
            
            DatiScostamento ds = new DatiScostamento();
            ds.idTreno = dple.idTreno.getIDTreno();
            // Stays null unless column 9 names a known platform.
            ds.idBinarioPiazzamento = null;
            ds.passaggio = dple.passaggio;
            ds.giornata = giornata;

            // calcolo gli scostamenti
            Integer diffPartenza = null;
            Integer diffArrivo = null;
            try {
                // Each real or planned field holds a date, optionally followed by a space and a
                // time; a missing time counts as 0. Any exception in this block leaves diffArrivo
                // null, and the line can still succeed on its departure.
                String[] arrivoReale = ln[5].split(" ");
                Date dataReale = sdf.parse(arrivoReale[0].trim());
                int oa = 0;
                if (arrivoReale.length >= 2)
                    oa = stf.parse(arrivoReale[1].trim());
                int oat = 0;
                Date dataPianificata;
                // With no planned field, the planned date is taken as the real date and the time
                // comes from the train's own schedule, reduced to a time of day.
                if (ln[3].trim().isEmpty()) { // uso l'orario messo nel treno
                    dataPianificata = dataReale;
                    oat = dple.oraArrivo % 86400;
                } else {
                    String[] arrivoPianificato = ln[3].split(" ");
                    dataPianificata = sdf.parse(arrivoPianificato[0].trim());
                    // The train's scheduled time has priority over the file's planned time; the
                    // file's planned date is still used for the day difference.
                    if (dple.oraArrivo != null)
                        oat = dple.oraArrivo % 86400;
                    else if (arrivoPianificato.length >= 2)
                        oat = stf.parse(arrivoPianificato[1].trim());
                }
                int dg = CalcoliDate.differenzaDate(dataPianificata, dataReale);
                // Example: planned 23:50:00 on 01.03 and real 00:05:00 on 02.03 give 300 - 85800 +
                // 1 * 86400 = 900 seconds late.
                diffArrivo = oa - oat + dg * 86400;
                // correggo se lo posso fare naturalmente
                while (diffArrivo < -43200)
                    diffArrivo += 86400;
            } catch (Exception ex) {/* ignoro */}
            // The real departure column is optional; without it, only the arrival difference can
            // be used.
            if (ln.length >= 7) {
                try {
                    String[] partenzaReale = ln[6].split(" ");
                    Date dataReale = sdf.parse(partenzaReale[0].trim());
                    int op = 0;
                    if (partenzaReale.length >= 2)
                        op = stf.parse(partenzaReale[1].trim());
                    int opt = 0;
                    Date dataPianificata;
                    // Same rules as the arrival: the schedule's time of day comes first, then the
                    // file's planned time, and the real date stands in for a missing planned date.
                    if (ln[4].trim().isEmpty()) { // uso l'orario messo nel treno
                        dataPianificata = dataReale;
                        opt = dple.oraPartenza % 86400;
                    } else {
                        String[] partenzaPianificata = ln[4].split(" ");
                        dataPianificata = sdf.parse(partenzaPianificata[0].trim());
                        if (dple.oraPartenza != null)
                            opt = dple.oraPartenza % 86400;
                        else if (partenzaPianificata.length >= 2)
                            opt = stf.parse(partenzaPianificata[1].trim());
                    }
                    int dg = CalcoliDate.differenzaDate(dataPianificata, dataReale);
                    diffPartenza = op - opt + dg * 86400;
                    // correggo se lo posso fare naturalmente
                    while (diffPartenza < -43200)
                        diffPartenza += 86400;
                } catch (Exception ex) {/* ignoro */}
            }
            
            // Piazzamento
            if (ln.length >= 10) {
                String piazzamento = ln[9].trim();
                // The platform names for a stop are loaded once and cached, keyed by the trimmed
                // description for the chosen code type; platforms without such a description are
                // left out.
                HashMap<String,Integer> nomiBinLoc = mapNomiBinari.get(idLoc);
                if (nomiBinLoc == null) {
                    nomiBinLoc = new HashMap<>();
                    mapNomiBinari.put(idLoc, nomiBinLoc);
                    Map<Integer,DatiBinario> mapBinari = interfacciaOrario.getInfrastruttura().getBinariStazione(idLoc);
                    if (mapBinari != null)
                        for (DatiBinario db : mapBinari.values()) {
                            String s = db.mappaDescrizioniBinario.get(idTipoCodice);
                            if (s != null)
                                nomiBinLoc.put(s.trim(), db.idBinario);
                        }
                }
                // An unknown platform name gives null, which leaves the record without a platform.
                ds.idBinarioPiazzamento = nomiBinLoc.get(piazzamento);
            }

            // A line is rejected only when neither difference could be computed.
            if (diffPartenza == null && diffArrivo == null) {
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.diffPartenzaEArrivoNonTrovate"), line));
                return null;
            }


            ds.partenza = true;
            // When only one difference exists, both records carry it. Example: an arrival of 120
            // with no departure gives 120 in both.
            ds.differenza = (diffPartenza == null) ? diffArrivo : diffPartenza;
            // crea dati per arrivo
            DatiScostamento ds2 = new DatiScostamento();
            ds2.giornata = ds.giornata;
            ds2.passaggio = ds.passaggio;
            ds2.idTreno = ds.idTreno;
            ds2.idBinarioPiazzamento = ds.idBinarioPiazzamento;
            ds2.partenza = false;
            ds2.differenza = (diffArrivo == null) ? diffPartenza : diffArrivo;
            LinkedList<DatiScostamento> l = new LinkedList<>();
            l.add(ds);
            l.add(ds2);
            return l;
        } catch (ParseException ex) {
            addEvent(MessageFormat.format(testi.getString("ImportaCircolatoJernbanedirektoratet.parsingError"), line, ex.getMessage()));
            return null;
        }
    }
    
    /**
     * Writes to the log file when one was opened in inizializzaLog, and to the log window
     * otherwise. A write failure is printed and the import goes on.
     */
    private void addEvent(String str) {
        if (logFile != null) { // se ho un log su file usare quello
            try {
                logWriter.write(str);
                logWriter.newLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else { // altrimenti scrivere nella finestra del log
            log.addEvent(str, false);
        }
    }
    
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {}

    /**
     * Loads the title, labels, placeholders and button texts from the language bundle, replacing
     * the defaults set in initComponents.
     */
    private void caricaTesti() {
        setTitle(testi.getString("ImportaCircolatoJernbanedirektoratet.titolo"));
        jLabelTipoCodice.setText(testi.getString("ImportaCircolatoJernbanedirektoratet.tipoCodice"));
        jLabelFile.setText(testi.getString("ImportaCircolatoJernbanedirektoratet.ruteplan"));
        placeHolderFile.setPlaceholder(testi.getString("ImportaCircolatoJernbanedirektoratet.ruteplan"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonApri.setText(testi.getString("ImportaOrarioRuteplanJBV.selezionaFileRuteplan"));
        jButtonCarica.setText(testi.getString("Generic.OK"));
        jLabelLogOnFile.setText(testi.getString("ImportaOrarioJVBOTFormat.logSuFile"));
        placeHolderLogFile.setPlaceholder(testi.getString("ImportaOrarioRuteplanJBV.lookup3"));
        jButtonSelectLogFile.setText(testi.getString("ImportaOrarioRuteplanJBV.selezionaFileRuteplan"));
    }
    @Override
    public void print() {}
    @Override
    public void save() {}
    
    @Override
    public void close() {
        super.closeTrenoFrame();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        salvaDati();
        dispose();
    }
    
    @Override
    public void aggiornaBottoneSalva() {}
    
    
    // <editor-fold defaultstate="collapsed" desc=" threadImportazione ">
    private static class ThreadImportazione extends Thread {
        ImportaCircolatoJernbanedirektoratet ic;
        public ThreadImportazione(ImportaCircolatoJernbanedirektoratet ic) {
            this.ic = ic;
        }
        @Override
        public void run() {
            ic.carica();
        }
    }
    // </editor-fold>
    

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnulla;
    private JButton jButtonApri;
    private JButton jButtonCarica;
    private JButton jButtonSelectLogFile;
    private JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelFile;
    private JLabel jLabelLogOnFile;
    private JLabel jLabelTipoCodice;
    private PlaceHolderTextField placeHolderFile;
    private PlaceHolderTextField placeHolderLogFile;
    // End of variables declaration//GEN-END:variables
}
