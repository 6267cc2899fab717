/*
 * Provides a Swing window that loads, from a CSV file, the days each train runs, and writes it
 * into the open timetable. The constructor loads localized texts, takes an InterfacciaOrario for
 * this frame and restores saved settings. The import button reads every record as train number,
 * begin date and a day-by-day bitmask, then turns the bitmask into one flag per scenario day
 * through parsaRiga and bitmask2boolean. All changes go into a single action group, and problems
 * are written to a ParserLog. Closing the window saves settings and releases the interface.
 */
package com.cymelia.importazioni.NetworkRail;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiPeriodicitaTreno;
import com.cymelia.strutture.DatiScenario;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ImportaPeriodicitaCSV extends TrenoFrame implements TimetableRefreshable {

    /**
     * Key under which the base keeps this window's saved values, such as the last directories and
     * the separator.
     */
    private final String NOME_MODULO = "com.cymelia.importazioni.NetworkRail.ImportaPeriodicitaCSV";

    /**
     * Obtained from the factory with this frame as owner; formWindowClosing hands it back, so it
     * must not be used after the window closes.
     */
    private InterfacciaOrario io;
    private TrenoBase tb;

    private final String DEFAULT_CSV_SEPARATOR = ",";

    /**
     * Shared parser for the begin-date column. SimpleDateFormat is lenient by default, so an
     * out-of-range value such as month 13 rolls over instead of failing.
     */
    private static final SimpleDateFormat DATEFORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    private ResourceBundle testi;

    /**
     * Replaced by a new log at the start of each import; addEvent writes to it, so it is only set
     * while an import is running or after one.
     */
    private ParserLog log;

    // Variables declaration - do not modify                     
    private JButton jButtonImport;
    private JButton jButtonSaveTemplate;
    private JButton jButtonSelectFile;
    private JLabel jLabelCSVSeparator;
    private JLabel jLabelFile;
    private JTextField jTextFieldCSVSeparator;
    private JTextField jTextFieldFilePath;
    // End of variables declaration    

    public ImportaPeriodicitaCSV() {
    }

    public ImportaPeriodicitaCSV(TrenoBase tb) {
        this.tb = tb;

        // The program exits silently if the text bundle is missing or was built for a different
        // program version, before any component is created.
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.NetworkRail.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // Must come before the first import, which uses io to find trains and group the edits.
        io = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        initComponents();

        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

        setTitle(testi.getString("ImportaPeriodicitaCSV.titolo"));
        // Falls back to a comma when no separator was saved under this key.
        jTextFieldCSVSeparator.setText((String) valoriSalvati.getOrDefault("CSVSeparator", DEFAULT_CSV_SEPARATOR));
        jButtonImport.setText(testi.getString("ImportaPeriodicitaCSV.import"));
        jButtonSelectFile.setText(testi.getString("ImportaPeriodicitaCSV.scegliFile"));
        jLabelFile.setText(testi.getString("ImportaPeriodicitaCSV.file"));
        jLabelCSVSeparator.setText(testi.getString("ImportaPeriodicitaCSV.CSVSeparator"));
        jButtonSaveTemplate.setText(testi.getString("ImportaPeriodicitaCSV.saveTemplate"));

        SalvataggiFrame.carica(this, valoriSalvati);
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jTextFieldFilePath = new JTextField();
        jButtonImport = new JButton();
        jButtonSelectFile = new JButton();
        jLabelFile = new JLabel();
        jLabelCSVSeparator = new JLabel();
        jTextFieldCSVSeparator = new JTextField();
        jButtonSaveTemplate = new JButton();

        // The window does not close by itself: formWindowClosing saves settings, releases the
        // interface and calls dispose, and without that call the window would stay open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonImport.setText("Import");
        jButtonImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jButtonSelectFile.setText("Select file");
        jButtonSelectFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSelectFileActionPerformed(evt);
            }
        });

        jLabelFile.setText("CSV File:");

        jLabelCSVSeparator.setText("CSV Separator");

        jButtonSaveTemplate.setText("save template");
        jButtonSaveTemplate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSaveTemplateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelFile)
                        .addGap(38, 38, 38)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jTextFieldFilePath)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonSelectFile))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 250, 32767)
                                .addComponent(jButtonSaveTemplate)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButtonImport))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelCSVSeparator)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldCSVSeparator, -2, 40, -2)
                        .addGap(0, 0, 32767)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFilePath, -2, -1, -2)
                    .addComponent(jButtonSelectFile)
                    .addComponent(jLabelFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCSVSeparator)
                    .addComponent(jTextFieldCSVSeparator, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, -1, 32767)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonImport)
                    .addComponent(jButtonSaveTemplate))
                .addContainerGap())
        );

        pack();
    }//GEN-END:initComponents

    /**
     * Codice che viene eseguito quando la finestra viene chiusa.
     *
     * @param evt l'evento
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Stores the separator text and the window state through SalvataggiFrame, then releases
        // the interface before disposing, so the factory no longer links it to this frame.
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);
        valoriSalvati.put("jTextFieldCSVSeparator", jTextFieldCSVSeparator.getText());

        SalvataggiFrame.salva(this, valoriSalvati);

        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);

        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Esecuzione del comando di import da NetworkRail
     *
     * @param evt
     */
    private void jButtonImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonImportActionPerformed        
        File file = new File(jTextFieldFilePath.getText());

        // Only the first character of the separator field is used, so ";;" acts as ';'.
        // getCSVSeparator never returns an empty string, so charAt(0) always has a character to
        // read.
        final CSVFormat CSV_FORMAT = CSVFormat.newFormat(getCSVSeparator().charAt(0));

        if (!file.exists()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportaPeriodicitaCSV.fileNotFound"), 2);
            return;
        }

        // A new log per import, so events from earlier runs are not mixed in.
        log = new ParserLog();

        // All periodicities set during this import are collected in one action group and committed
        // together at the end, even when reading the file fails partway.
        io.getAzioniManager().iniziaGruppoAzioni();

        try (FileReader reader = new FileReader(file)) {
            // newFormat defines no header handling, so a header line, like the one the template
            // writes, is read as a data record like any other.
            CSVParser parser = new CSVParser(reader, CSV_FORMAT);
            for (CSVRecord record : parser.getRecords()) {
                // The first column, trimmed, is the train number; a record whose number matches no
                // train is logged and skipped, and the import goes on.
                IDTreno idT = io.getTreni().getIDTrenoDaNumero(record.get(0).trim());

                if (idT == null) {
                    addEvent("Train not found " + record.get(0).trim());
                    continue;
                }

                try {
                    // A record with fewer than three columns or a bad date raises ParseException
                    // and is logged as an invalid line. A permission error from
                    // setPeriodicitaTreno is logged with its message; neither stops the loop.
                    LinkedList<DatiPeriodicitaTreno> ldpt = parsaRiga(record, tb.datiScenario);
                    io.getTreni().setPeriodicitaTreno(idT, ldpt);
                } catch (PermessiException ex) {
                    addEvent("Error: " + ex.getMessage());
                } catch (ParseException ex) {
                    addEvent("Invalid line: " + getCSVRecordValues(record));
                }
            }

        } catch (IOException ex) {
            // A read error shows a dialog but does not stop the log from being finished or the
            // group from being committed.
            TrenoOptionPane.showMessageDialog(this,
                    ex.getMessage(), 2);
        }

        log.finish();
        io.getAzioniManager().commitGruppoAzioni();
    }//GEN-LAST:event_jButtonImportActionPerformed

    /**
     * Esegue la selezione del file
     *
     * @param evt
     */
    private void jButtonSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSelectFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaPeriodicitaCSV.selectImportFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

        // The last directory chosen, stored as a File, so the chooser opens where the user left
        // off.
        if (valoriSalvati.get("Directory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("Directory"));
        }

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            jTextFieldFilePath.setText(jfc.getSelectedFile().getPath());

            // The parent directory is remembered in the shared saved values; it persists when
            // formWindowClosing saves them.
            valoriSalvati.put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonSelectFileActionPerformed

    /**
     * Salva il modello CSV del file da importare
     *
     * @param evt
     */
    private void jButtonSaveTemplateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSaveTemplateActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaPeriodicitaCSV.templateFile"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        Map<String, Object> valoriSalvati = tb.getValoriSalvati(NOME_MODULO);

        if (valoriSalvati.get("TemplateDirectory") != null) {
            jfc.setCurrentDirectory((File) valoriSalvati.get("TemplateDirectory"));
        }

        int response = jfc.showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            // The directory is remembered before writing, so it is kept even if the write fails.
            valoriSalvati.put("TemplateDirectory", jfc.getSelectedFile().getParentFile());
            File templateFile = jfc.getSelectedFile();
            // Adds the extension only when the name lacks it, checked without regard to case, so
            // "Plan.CSV" is kept as is and "plan" becomes "plan.csv".
            if (!templateFile.getName().toLowerCase().endsWith(".csv")) {
                templateFile = new File(templateFile.getAbsolutePath() + ".csv");
            }

            // FileWriter replaces any existing file with the single header line; on an error, the
            // success message is not shown.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(templateFile));) {
                writer.write("TrainNumber,BeginDate(yyyy-MM-dd),Bitmask(possible values: [1, Y, 0, N])");
            } catch (IOException e) {
                TrenoOptionPane.showMessageDialog(this,
                        e.getMessage(), 2);
                return;
            }
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportaPeriodicitaCSV.templateSaved"), 3);
        }
    }//GEN-LAST:event_jButtonSaveTemplateActionPerformed

    /**
     * Genera e ritorna una periodicità dai dati passati
     *
     * @param numeroTreno Numero del treno (es. 1A03)
     * @param dataInizio Data di inizio della periodicità in formato
     * yyyy-MM-dd
     * @param bitmask Stringa lunga 1 carattere per ogni giorno che indica la
     * circolazione del treno. Caratteri validi: "Y","N","1","0"
     * @param ds
     * @return
     * @throws ParseException
     */
    protected LinkedList<DatiPeriodicitaTreno> parsaRiga(String numeroTreno, String dataInizio, String bitmask, DatiScenario ds) throws ParseException {
        // Throws ParseException when the text does not start with a yyyy-MM-dd date; the caller
        // logs the record as invalid.
        Date date = DATEFORMATTER.parse(dataInizio);

        // differenza is the offset of the begin date within the scenario, in days, and it tells
        // bitmask2boolean which scenario day the first bitmask character falls on.
        int differenza = CalcoliDate.differenzaDate(ds.dataInizio, date);

        boolean[] occorrenze = bitmask2boolean(differenza, bitmask, ds);

        LinkedList<DatiPeriodicitaTreno> ldpt = new LinkedList<>();

        // The result always holds a single entry with daPassaggio set to 1 and a flag array as
        // long as the scenario.
        DatiPeriodicitaTreno dpt = new DatiPeriodicitaTreno();
        dpt.daPassaggio = 1;
        dpt.occorrenze = occorrenze;

        ldpt.add(dpt);

        return ldpt;
    }

    /**
     * Ritorna una periodicità a partire da un record CSV
     * (numero treno, data di inizio, bitmask)
     *
     * @param record Record CSV
     * @return
     * @throws ParseException
     */
    protected LinkedList<DatiPeriodicitaTreno> parsaRiga(CSVRecord record, DatiScenario ds) throws ParseException {
        // Fewer than three columns is rejected; the exception message holds the record's values
        // with offset 0. Extra columns are ignored.
        if (record.size() < 3) {
            throw new ParseException(getCSVRecordValues(record), 0);
        }
        // Each field is trimmed, so spaces around the separator do not break the train lookup or
        // date parsing.
        String numeroTreno = record.get(0).trim();
        String dataInizio = record.get(1).trim();
        String bitmask = record.get(2).trim();

        return parsaRiga(numeroTreno, dataInizio, bitmask, ds);
    }

    /**
     * Converte la bitmask in array di booleani
     *
     * @param differenza
     * @param bitmask
     * @param ds
     * @return
     */
    private boolean[] bitmask2boolean(int differenza, String bitmask, DatiScenario ds) {
        // One flag per scenario day, starting false. Day x reads bitmask character x - differenza,
        // and only days where that index falls inside the bitmask can become true. Example: durata
        // 7, differenza 2, bitmask "YN1" gives x=2 true from 'Y', x=3 false from 'N', x=4 true
        // from '1', and every other day false.
        boolean[] occorrenze = new boolean[ds.durata];

        for (int x = 0; x < ds.durata; x++) {
            // A negative differenza, meaning a begin date before the scenario, skips the leading
            // characters. A bitmask running past the scenario end is cut off. An empty bitmask
            // leaves every day false.
            if (x - differenza >= 0 && x - differenza < bitmask.length()) {
                // Only an upper-case 'Y' or '1' marks a running day; any other character,
                // lower-case 'y' included, counts as not running.
                if (bitmask.charAt(x - differenza) == 'Y' || bitmask.charAt(x - differenza) == '1') {
                    occorrenze[x] = true;
                }
            }
        }

        return occorrenze;
    }

    /**
     * Ritorna il separatore CSV inserito, o quello di default se vuoto
     *
     * @return
     */
    private String getCSVSeparator() {
        // Trimmed so that a field holding only spaces also falls back to the comma.
        String separator = jTextFieldCSVSeparator.getText().trim();
        if (separator.isEmpty()) {
            return DEFAULT_CSV_SEPARATOR;
        }
        return separator;
    }

    /**
     * Rebuilds the record's fields as text for log messages, joined with ", " whatever separator
     * the file uses.
     */
    private String getCSVRecordValues(CSVRecord record) {
        List<String> values = new ArrayList<>();

        for (String value : record) {
            values.add(value);
        }

        return String.join(", ", values);
    }

    private void addEvent(String messaggio) {
        // Depends on log having been created by jButtonImportActionPerformed; each event is added
        // with false as its second argument.
        log.addEvent(messaggio, false);
    }
}
