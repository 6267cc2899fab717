/*
 * Imports actual (run) passing times from an Excel workbook, compares them with the planned
 * timetable and stores per-stop delays for the current scenario. Pressing Import starts
 * ThreadImportazione, which runs carica: it reads every sheet, keeps rows whose first cell is a
 * date, sorts them as Riga, and hands each run of rows with the same day and train number to
 * parseTreno. parseTreno rebuilds a route from the scheduled times (parsePercorso), checks it
 * against the stored route (isPercorsiCoincidenti), then parseCircolato writes arrival and
 * departure deviations through DBConnector. The per-import maps are reset at the start of carica,
 * and the location lookup is built lazily from the selected code type, so idTipoCodice must be set
 * before the first row is read. Messages go through addEvent to a file or a ParserLog window, so
 * inizializzaLog must run first.
 */
package com.cymelia.importazioni.rhb;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.DatiScostamento;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Import window that acquires one timetable interface in the constructor and releases it in close,
 * and runs at most one import thread at a time.
 */
public class ImportaCircolatoDaRHB extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    /**
     * Key under which this window's settings ("Directory", "logDir", "TipoCodice" and the values
     * handled by SalvataggiFrame) are kept in TrenoMain.defaultData.salvataggi.
     */
    private static String nomeModulo = "ImportaCircolatoDaRHB";

    /**
     * Obtained from the factory with this window as owner; close hands it back through
     * releaseInterfacciaOrario.
     */
    private InterfacciaOrario interfacciaOrario;
    private TrenoBase trenoBase;
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private ResourceBundle testi;

    /**
     * Non-null while an import runs; the Import button ignores clicks until the finally block of
     * carica sets it back to null.
     */
    private ThreadImportazione threadImportazione = null;

    /**
     * Writes the deviation records, bound to the scenario id that was current when the window was
     * built.
     */
    private DBConnector con;

    /**
     * Display name to code type id, filled by aggiornaTipiCodice; being a TreeMap, the combo lists
     * names in key order and firstKey gives the default selection.
     */
    private TreeMap<String, Integer> mapNomiTipoCodice;
    /**
     * Code type whose location descriptions are matched against each row's stop key; carica
     * re-reads it from the combo and resets it to null at the end of every import.
     */
    private Integer idTipoCodice = null;

    /**
     * These indices match the cells Riga.fromRow reads: 0 date, 1 train number, 2 stop key, 3 and
     * 4 scheduled and actual arrival, 5 and 6 scheduled and actual departure.
     */
    private int colonnaData = 0;
    private int colonnaNumeroTreno = 1;
    private int colonnaLocalita = 2;
    private int colonnaSchedArr = 3;
    private int colonnaActArr = 4;
    private int colonnaSchedDep = 5;
    private int colonnaActDep = 6;

    /**
     * Count of the columns listed above.
     */
    private int numColonne = 7;

    /**
     * Train groups for which parseTreno returned true; skipped counts the false results. Both are
     * reset at the start of each import and shown in the progress message.
     */
    private int successi;
    private int skipped;

    /**
     * Description to location id, built on first use by ricavaLocalita and set to null at the
     * start of each import so it is rebuilt with the code type chosen then.
     */
    private Map<String, Integer> mapDescrizioneLocalita = null;

    /**
     * Train number to every train id carrying that number, rebuilt at the start of each import; a
     * set because several ids can share one number.
     */
    private Map<String, Set<IDTreno>> mapNumeroTrenoIdTreno;

    /**
     * Route as stored before the import, per train id, filled by parseTreno and isPercorsoUguale.
     */
    private Map<IDTreno, LinkedList<DatiPercorsoLocalita>> mapIdTrenoPercorsi;

    /**
     * Non-null only when logging to a file; addEvent uses it to choose between the file writer and
     * the ParserLog window.
     */
    private File logFile = null;
    private BufferedWriter logWriter = null;
    private ParserLog log;

    /**
     * Per train id, location id to passage number, taken from the first route parseCircolato sees
     * for that train and reused for its later days; a location that appears twice in the route
     * keeps its later passage.
     */
    private Map<IDTreno, Map<Integer, Integer>> mapTrenoLocalitaPassaggio;

    /**
     * Case-insensitive sorted set, so stop keys that differ only in case are reported once, in
     * alphabetical order, after all sheets are read.
     */
    private TreeSet<String> localitaSconosciute;

    /**
     * Set only by close; the row loop in carica tests it after each row and stops.
     */
    private boolean interrotto = false;

    private boolean trenoGiaPresente;

    /**
     * Created anew at the start of each import; parsePercorso uses it to extend a route toward
     * each located stop.
     */
    private UtilitaModificaPercorsoTreno umpt;

    /**
     * Creates new form ImportaCircolatoDaRHB
     */
    public ImportaCircolatoDaRHB() {
        // Builds only the components: testi, interfacciaOrario and con stay null.
        this.initComponents();
    }

    /**
     * The order matters: the text bundle is checked first, then the timetable interface and
     * connector are set up, then the components, and only then texts, code types and saved values,
     * which all use the components; caricaDati also needs mapNomiTipoCodice from
     * aggiornaTipiCodice.
     */
    public ImportaCircolatoDaRHB(TrenoBase tb) {
        this.trenoBase = tb;
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.rhb.testi", TrenoMain.lingua);
            // The bundle must declare the same version as the running program; if it does not, or
            // the bundle is missing, the whole JVM exits without a message.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

        this.initComponents();

        caricaTesti();
        aggiornaTipiCodice();
        caricaDati();

        // Called with null to match the enabled state of the log field and button to the checkbox
        // after the saved values have been restored.
        this.jCheckBoxLogSuFileItemStateChanged(null);
    }

    /**
     * One spreadsheet row held as final values; the natural order puts the rows of the same day
     * and train next to each other, ordered by scheduled departure.
     */
    private static final class Riga implements Comparable<Riga> {

        /**
         * Shared by every row; renders train number and stop key as the text Excel displays for
         * the cell.
         */
        private static final DataFormatter formatter = new DataFormatter();

        private final Date date;
        private final String trainNumber;
        private final String stopKey;

        private final Date scheduledArrival;
        private final Date actualArrival;
        private final Date scheduledDeparture;
        private final Date actualDeparture;

        private Riga(Date date, String trainNumber, String stopKey, Date scheduledArrival, Date actualArrival, Date scheduledDeparture, Date actualDeparture) {
            this.date = date;
            this.trainNumber = trainNumber;
            this.stopKey = stopKey;
            this.scheduledArrival = scheduledArrival;
            this.actualArrival = actualArrival;
            this.scheduledDeparture = scheduledDeparture;
            this.actualDeparture = actualDeparture;
        }

        /**
         * Callers check that cell 0 holds a date before calling; the time cells may be empty or
         * missing and then give null.
         */
        private static Riga fromRow(Row row) {
            Date data = row.getCell(0).getDateCellValue();
            String trainNumber = formatter.formatCellValue(row.getCell(1));
            String stopKey = formatter.formatCellValue(row.getCell(2));

            Date scheduledArrival = getDateOrNull(row.getCell(3));
            Date actualArrival = getDateOrNull(row.getCell(4));

            Date scheduledDeparture = getDateOrNull(row.getCell(5));
            Date actualDeparture = getDateOrNull(row.getCell(6));

            return new Riga(data, trainNumber, stopKey, scheduledArrival, actualArrival, scheduledDeparture, actualDeparture);
        }

        /**
         * Returns null for a missing cell, a text cell or a numeric cell without a date format, so
         * blank times become null instead of failing.
         */
        private static Date getDateOrNull(Cell cell) {
            // tipo cella 0 = numerico
            if (cell != null && cell.getCellType() == 0 && DateUtil.isCellDateFormatted(cell)) {
                return cell.getDateCellValue();
            } else {
                return null;
            }
        }

        public Date getDate() {
            return date;
        }

        public String getTrainNumber() {
            return trainNumber;
        }

        public String getStopKey() {
            return stopKey;
        }

        public Date getScheduledArrival() {
            return scheduledArrival;
        }

        public Date getActualArrival() {
            return actualArrival;
        }

        public Date getScheduledDeparture() {
            return scheduledDeparture;
        }

        public Date getActualDeparture() {
            return actualDeparture;
        }

        /**
         * Orders by day, then train number as a string (so "10" comes before "9"), then scheduled
         * departure with nulls last. Example: on the same day, train "123" with a departure at
         * 08:00 sorts before its terminal row that has no departure; two rows without a departure
         * compare as equal, and the stable List.sort keeps their sheet order.
         */
        @Override
        public int compareTo(Riga other) {
            int cmp = this.date.compareTo(other.date);
            if (cmp != 0) {
                return cmp;
            }
            cmp = this.trainNumber.compareTo(other.trainNumber);
            if (cmp != 0) {
                return cmp;
            }
            if (this.scheduledDeparture == null && other.scheduledDeparture != null) {
                return 1;
            } else if (this.scheduledDeparture != null && other.scheduledDeparture == null) {
                return -1;
            } else if (this.scheduledDeparture == null && other.scheduledDeparture == null) {
                return 0;
            } else {
                return this.scheduledDeparture.compareTo(other.scheduledDeparture);
            }
        }

        /**
         * A null argument gives false, so the first row always closes the group that was open
         * before it.
         */
        public boolean isSameTrain(Riga o) {
            return o != null && Objects.equals(date, o.date) && Objects.equals(trainNumber, o.trainNumber);
        }
    }

    /**
     * Runs on the import thread. Every early return still passes through the finally block, which
     * clears the thread field and calls sblocca.
     */
    private void carica() {
        BufferedReader br = null;
        try {
            // Logging is set up first because later steps report through addEvent; when a log file
            // was requested but could not be opened, logWriter stays null and the import stops
            // just below.
            inizializzaLog();

            if (jCheckBoxLogSuFile.isSelected() && logWriter == null) {
                return;
            }

            setInCaricamento(testi.getString("ImportaCircolatoDaRHB.importazioneInCorso"));
            setIndeterminate(true);

            // A fresh helper per import, bound to this window's timetable interface.
            umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);

            if (jComboBoxTipoCodice.getSelectedItem() == null) {
                return;
            }

            // Read again from the combo, since the finally block of the previous import set
            // idTipoCodice back to null.
            idTipoCodice = mapNomiTipoCodice.getOrDefault((String) jComboBoxTipoCodice.getSelectedItem(), null);

            if (idTipoCodice == null) {
                return;
            }

            final String fileName = placeHolderNomeFile.getText().trim();

            if (fileName.isEmpty()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaRHB.nomeFileVuoto"), testi.getString("ImportaCircolatoDaRHB.nomeFileVuotoTitolo"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            File file = new File(fileName);

            if (!file.exists()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaRHB.fileNonEsistente"), testi.getString("ImportaCircolatoDaRHB.fileNonEsistenteTitolo"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Index of train number to all train ids, rebuilt from the current timetable.
            mapNumeroTrenoIdTreno = new HashMap<>();
            for (IDTreno idTreno : interfacciaOrario.getTreni().getListaIDTreni()) {
                String numeroTreno = interfacciaOrario.getTreni().getNumeroTreno(idTreno);
                if (numeroTreno != null) {

                    if (!mapNumeroTrenoIdTreno.containsKey(numeroTreno)) {
                        mapNumeroTrenoIdTreno.put(numeroTreno, new HashSet<>());
                    }

                    mapNumeroTrenoIdTreno.get(numeroTreno)
                                         .add(idTreno);
                }
            }

            // Reset per-import state so a second import starts with a fresh location lookup, route
            // cache and unknown-location set.
            mapTrenoLocalitaPassaggio = new HashMap<>();

            mapDescrizioneLocalita = null;
            mapIdTrenoPercorsi = new HashMap<>();
            localitaSconosciute = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            successi = 0;
            skipped = 0;

            // WorkbookFactory opens both xls and xlsx files.
            Workbook workbook = WorkbookFactory.create(file);

            // Each sheet is sorted and grouped on its own, so a train whose rows are spread over
            // two sheets is handled as two groups.
            for (Sheet sheet : workbook) {
                List<Riga> righe = new ArrayList<>();
                for (Row row : sheet) {
                    // Rows whose first cell is not a date, such as headers or blank lines, are
                    // left out.
                    Cell dateCell = row.getCell(0);
                    // tipo cella 0 = numerico
                    if (dateCell != null && dateCell.getCellType() == 0 && DateUtil.isCellDateFormatted(dateCell)) {
                        Riga riga = Riga.fromRow(row);
                        righe.add(riga);
                    }
                }
                // Sorting makes all rows of the same day and train adjacent, which the grouping
                // loop below relies on.
                righe.sort(Comparator.naturalOrder());

                Deque<Riga> righeOrdinate = new LinkedList<>();
                Riga ultimaRiga = null;

                // A row with a different day or train than the previous one closes the current
                // group. Example: rows (d1,"12"), (d1,"12"), (d1,"15") — at the third row the two
                // "12" rows go to parseTreno and a new group starts with "15". At the very first
                // row the group is still empty, so parseTreno returns false and skipped goes up by
                // one.
                for (Riga riga : righe) {
                    if (!riga.isSameTrain(ultimaRiga)) {
                        if (parseTreno(righeOrdinate)) {
                            successi++;
                        } else {
                            skipped++;
                        }

                        // The message key is chosen by whether exactly one train has been counted
                        // so far.
                        if (successi == 1) {
                            setMessaggio(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportatiSingolo"), successi, skipped));
                        } else {
                            setMessaggio(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportati"), successi, skipped));
                        }

                        righeOrdinate = new LinkedList<>();
                    }
                    righeOrdinate.add(riga);
                    ultimaRiga = riga;
                    // Checked after every row; breaking out here leaves the open group and all
                    // later sheets unprocessed.
                    if (interrotto) {
                        break;
                    }
                }
                if (interrotto) {
                    break;
                }

                // The last group of a sheet is never closed by a following row, so it is parsed
                // here; for a sheet with no date rows this parses an empty group and counts it as
                // skipped.
                if (parseTreno(righeOrdinate)) {
                    successi++;
                } else {
                    skipped++;
                }
                if (successi == 1) {
                    setMessaggio(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportatiSingolo"), successi, skipped));
                } else {
                    setMessaggio(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.treniImportati"), successi, skipped));
                }
            }

            // Unknown stop keys are reported once each, after all sheets.
            for (String localita : localitaSconosciute) {
                addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.localitaSconosciuta"), localita));
            }

            // Shows the log window again so the unknown locations can be seen.
            if (!localitaSconosciute.isEmpty() && log != null) {
                log.setVisible(true);
            }

            // Persists common data and timetable only when at least one train group was counted.
            if (successi > 0) {
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
            }

            // No completion dialog after close has stopped the import.
            if (!interrotto) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaPianificatoDaRHB.importazioneCompletata"), testi.getString("ImportaPianificatoDaRHB.importazioneCompletataTitolo"), JOptionPane.QUESTION_MESSAGE);
            }
            // Closing the BufferedWriter writes out what is still buffered; without a file the
            // ParserLog window is finished instead.
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException ex) {
                }
            } else {
                log.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {

            }
            // Cleared on every exit so the next Import click starts a new thread and the next
            // import reads the code type again.
            idTipoCodice = null;
            threadImportazione = null;
            sblocca();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        placeHolderNomeFile = new PlaceHolderTextField();
        jButtonApri = new JButton();
        jButtonImporta = new JButton();
        jButtonAnnulla = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextAreaDescrizione = new JTextArea();
        jCheckBoxLogSuFile = new JCheckBox();
        placeHolderLogFile = new PlaceHolderTextField();
        jButtonLogFile = new JButton();

        // Closing with the title bar goes through formWindowClosing to close, which stops a
        // running import, saves the settings and releases the timetable interface.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                ImportaCircolatoDaRHB.this.formWindowClosing(evt);
            }
        });

        // These texts are replaced by caricaTesti in the main constructor.
        jButtonApri.setText("jButton1");
        jButtonApri.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApriActionPerformed(evt);
            }
        });

        jButtonImporta.setText("Import");
        jButtonImporta.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jComboBoxTipoCodice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jTextAreaDescrizione.setEditable(false);
        jTextAreaDescrizione.setColumns(20);
        jTextAreaDescrizione.setRows(5);
        jScrollPane1.setViewportView(jTextAreaDescrizione);

        jCheckBoxLogSuFile.setText("jCheckBox1");
        jCheckBoxLogSuFile.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxLogSuFileItemStateChanged(evt);
            }
        });

        jButtonLogFile.setText("jButton4");
        jButtonLogFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonLogFileActionPerformed(evt);
            }
        });

        // Rows from top to bottom: file name with browse button, code type, description, log file
        // choice, then Import and Cancel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(placeHolderNomeFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonApri))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonImporta)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabelTipoCodice)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jCheckBoxLogSuFile)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(placeHolderLogFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonLogFile)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(placeHolderNomeFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonApri))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelTipoCodice))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jCheckBoxLogSuFile)
                                        .addComponent(placeHolderLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonLogFile))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonImporta)
                                        .addComponent(jButtonAnnulla))
                                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Only one import at a time: the field is set here on the event thread and cleared in the
     * finally block of carica on the import thread.
     */
    private void jButtonImportaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonImportaActionPerformed
        if (threadImportazione != null) {
            return;
        }
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonImportaActionPerformed

    /**
     * Keeps idTipoCodice in step with the combo; carica reads the combo again anyway.
     */
    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
        if (jComboBoxTipoCodice.getSelectedItem() == null) {
            return;
        }
        idTipoCodice = mapNomiTipoCodice.getOrDefault((String) jComboBoxTipoCodice.getSelectedItem(), null);
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    /**
     * Lets the user choose one xls or xlsx file and remembers its folder under "Directory".
     */
    private void jButtonApriActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        jfc.addChoosableFileFilter(new FileNameExtensionFilter("Excel", "xls", "xlsx"));

        // The module map exists because caricaDati created it in the constructor.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderNomeFile.setText(jfc.getSelectedFile()
                                           .getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile()
                                                                                 .getParentFile());
        }
    }//GEN-LAST:event_jButtonApriActionPerformed

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Log path field and its button are enabled only when logging to a file is selected.
     */
    private void jCheckBoxLogSuFileItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jCheckBoxLogSuFileItemStateChanged
        placeHolderLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
        jButtonLogFile.setEnabled(jCheckBoxLogSuFile.isSelected());
    }//GEN-LAST:event_jCheckBoxLogSuFileItemStateChanged

    /**
     * Stores the chosen path under "logDir" and starts the next chooser there; "." when nothing is
     * saved.
     */
    private void jButtonLogFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonLogFileActionPerformed
        JFileChooser chooser = new JFileChooser();
        String logDir = (String) TrenoMain.defaultData.salvataggi.get(nomeModulo)
                                                                 .getOrDefault("logDir", ".");
        chooser.setCurrentDirectory(new File(logDir));
        chooser.setDialogTitle(testi.getString("ImportaCircolatoDaRHB.logFile"));
        chooser.setAcceptAllFileFilterUsed(false);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            placeHolderLogFile.setText(chooser.getSelectedFile()
                                              .toString());
            TrenoMain.defaultData.salvataggi.get(nomeModulo)
                                            .put("logDir", chooser.getSelectedFile()
                                                                  .toString());
        }
    }//GEN-LAST:event_jButtonLogFileActionPerformed

    // <editor-fold defaultstate="collapsed" desc="Variabili">
    private JButton jButtonAnnulla;
    private JButton jButtonApri;
    private JButton jButtonImporta;
    private JButton jButtonLogFile;
    private JCheckBox jCheckBoxLogSuFile;
    private JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelTipoCodice;
    private JScrollPane jScrollPane1;
    private JTextArea jTextAreaDescrizione;
    private PlaceHolderTextField placeHolderLogFile;
    private PlaceHolderTextField placeHolderNomeFile;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>

    @Override
    public void print() {

    }

    @Override
    public void save() {

    }

    /**
     * interrotto is set first so a running import stops after its current row; the window is
     * disposed without waiting for the thread.
     */
    @Override
    public void close() {
        interrotto = true;
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    /**
     * Creates the module map when absent so the other handlers can call get(nomeModulo) without a
     * null check, restores the saved frame values, then selects the saved code type, else the
     * first name, else nothing when there are no code types.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);

        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", mapNomiTipoCodice.isEmpty() ? null : mapNomiTipoCodice.firstKey()));
    }

    /**
     * Relies on the module map created by caricaDati; the code type is saved only when one is
     * selected.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);

        if (null != jComboBoxTipoCodice.getSelectedItem()) {
            valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
        }
    }

    private void caricaTesti() {
        this.setTitle(testi.getString("ImportaCircolatoDaRHB.titolo"));
        jTextAreaDescrizione.setText(testi.getString("ImportaCircolatoDaRHB.descrizione"));

        jButtonApri.setText(testi.getString("ImportaCircolatoDaRHB.apri"));
        jLabelTipoCodice.setText(testi.getString("ImportaCircolatoDaRHB.tipoCodice"));

        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        jButtonImporta.setText(testi.getString("ImportaCircolatoDaRHB.importa"));
        placeHolderNomeFile.setPlaceholder(testi.getString("ImportaCircolatoDaRHB.nomeFile"));
        jButtonLogFile.setText(testi.getString("ImportaCircolatoDaRHB.selezionaLogFile"));
        placeHolderLogFile.setPlaceholder(testi.getString("ImportaCircolatoDaRHB.logFile"));
        jCheckBoxLogSuFile.setText(testi.getString("ImportaCircolatoDaRHB.logSuFile"));
    }

    /**
     * Returns false for an empty group, an unknown train number, a missing stored route or a route
     * that does not match, reporting each case except the empty one. Otherwise it returns true,
     * also when an exception is caught and printed inside.
     */
    private boolean parseTreno(Deque<Riga> righeOrdinate) {
        if (righeOrdinate.isEmpty()) {
            return false;
        }

        String numeroTreno = righeOrdinate.getFirst()
                                          .getTrainNumber();

        IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);

        if (idTreno == null) {
            addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.pianificatoNonTrovato"), numeroTreno));
            return false;
        } else {
            try {
                LinkedList<DatiPercorsoLocalita> percorsoDB = interfacciaOrario.getTreni().getPercorso(idTreno);
                // Route rebuilt from this group's scheduled times; it is null when no stop is
                // known or cannot be reached, and isPercorsiCoincidenti then rejects it.
                LinkedList<DatiPercorsoLocalita> percorso = parsePercorso(righeOrdinate);

                if (percorsoDB == null || percorsoDB.isEmpty()) {
                    addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.percorsoNonTrovato"), numeroTreno));
                    return false;
                }

                if (!isPercorsiCoincidenti(percorsoDB, percorso)) {
                    addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.percorsoNonCoincide"), numeroTreno));
                    return false;
                }

                // Copies the train id into the rebuilt route so parseCircolato can read it from
                // the first element.
                setIDTrenoAPercorso(idTreno, percorso);

                // Passes a new list holding the same stop objects.
                parseCircolato(righeOrdinate, numeroTreno, new LinkedList<>(percorso));

                // mi ricordo quale percorso c'è su DB
                mapIdTrenoPercorsi.put(percorsoDB.getFirst().idTreno, percorsoDB);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Sets the id on every stop and, when present, on the arc leading to it.
     */
    private void setIDTrenoAPercorso(IDTreno idTreno, LinkedList<DatiPercorsoLocalita> p) {
        for (DatiPercorsoLocalita dpl : p) {
            dpl.idTreno = idTreno;
            if (dpl.datiPercorsoArco != null) {
                dpl.datiPercorsoArco.idTreno = idTreno;
            }
        }
    }

    private void aggiornaTipiCodice() {
        mapNomiTipoCodice = interfacciaOrario.getDatiComuni().getNomiTipiCodice();
        jComboBoxTipoCodice.removeAllItems();
        for (Map.Entry<String, Integer> entry : mapNomiTipoCodice.entrySet()) {
            jComboBoxTipoCodice.addItem(entry.getKey());
        }
    }

    /**
     * For each row: stop key to location, location to passage through the route, date to scenario
     * day, then actual times against planned times into deviations written by con. Every failure
     * is reported for that row alone and the loop goes on to the next row.
     */
    private void parseCircolato(Deque<Riga> righeOrdinate, String numeroTreno, LinkedList<DatiPercorsoLocalita> percorso) {
        IDTreno idTreno = percorso.getFirst().idTreno;
        for (Riga riga : righeOrdinate) {
            DatiScostamento ds = new DatiScostamento();
            // The same record is used for the arrival and the departure insert; partenza and
            // differenza are overwritten between the two.
            ds.idTreno = idTreno.getIDTreno();
            Integer idLocalita = ricavaLocalita(riga);
            if (idLocalita != null) {
                // The passage map is built once per train, from the route of the first group seen
                // for it.
                Map<Integer, Integer> mapLocalitaPassaggio = mapTrenoLocalitaPassaggio.get(idTreno);
                if (mapLocalitaPassaggio == null) {
                    mapLocalitaPassaggio = new HashMap<>();
                    mapTrenoLocalitaPassaggio.put(idTreno, mapLocalitaPassaggio);

                    for (DatiPercorsoLocalita dpl : percorso) {
                        mapLocalitaPassaggio.put(dpl.idLocalita, dpl.passaggio);
                    }
                }

                Integer passaggio = mapLocalitaPassaggio.get(idLocalita);
                if (passaggio != null) {
                    ds.passaggio = passaggio;

                    // Rows dated outside the scenario are reported and skipped.
                    Integer giornata = ricavaGiornata(riga);

                    if (giornata == null) {
                        addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.dataNonValida"), numeroTreno));
                        continue;
                    }

                    try {
                        ds.giornata = ricavaGiornata(riga);
                        if (ds.giornata < 0 || ds.giornata >= trenoBase.datiScenario.durata) {
                            addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.erroreGiornoFuoriScenario"), numeroTreno));
                            continue;
                        } else {
                            Integer oraArrivo = ricavaOraArrivoCircolato(riga);
                            Integer oraPartenza = ricavaOraPartenzaCircolato(riga);
                            try {
                                // Passage p is assumed to sit at index p − 1 of the route; a wrong
                                // index is caught below and reported.
                                DatiPercorsoLocalita dpl = percorso.get(ds.passaggio - 1);

                                if (oraArrivo != null && dpl.oraArrivo != null) {
                                    ds.partenza = false;
                                    // Difference in seconds folded into (−12 h, +12 h]. Example:
                                    // planned 23:50 (85800), actual 00:05 (300): (300 − 85800 +
                                    // 86400) % 86400 = 900, 15 minutes late. Planned 00:05 (300),
                                    // actual 23:55 (86100): 85800 is over 43200, so 85800 − 86400
                                    // = −600, 10 minutes early.
                                    ds.differenza = ((oraArrivo - dpl.oraArrivo) + 24 * 3600) % (24 * 3600);
                                    if (ds.differenza > 12 * 3600) {
                                        ds.differenza = ds.differenza - 24 * 3600;
                                    }
                                    // Written only when both the actual and the planned arrival
                                    // exist; the same holds for departures below.
                                    con.inserisciScostamento(ds);
                                }
                                if (oraPartenza != null && dpl.oraPartenza != null) {
                                    ds.partenza = true;
                                    ds.differenza = ((oraPartenza - dpl.oraPartenza) + 24 * 3600) % (24 * 3600);
                                    if (ds.differenza > 12 * 3600) {
                                        ds.differenza = ds.differenza - 24 * 3600;
                                    }
                                    con.inserisciScostamento(ds);
                                }
                            } catch (Exception ex) {
                                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.erroreScritturaOrario"), numeroTreno));
                            }
                        }
                    } catch (Exception ex) {
                        addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.erroreElaborazioneOre"), numeroTreno));
                        continue;
                    }
                } else {
                    // Location is known but is not on this train's route.
                    addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.trenoNonAttraversaLocalita"), numeroTreno, riga.getStopKey()));
                    continue;
                }
            } else {
                // Stop key not found; ricavaLocalita has also added it to the set reported at the
                // end.
                addEvent(MessageFormat.format(testi.getString("ImportaCircolatoDaRHB.localitaNonTrovata"), numeroTreno, riga.getStopKey()));
            }
        }
    }

    /**
     * The first located row becomes passage 1, a departure with no arrival; each later located row
     * extends the route through umpt, weighted by the number of arcs crossed, and its scheduled
     * times go on the last element. Rows with unknown locations are passed over. Returns null when
     * no row is located, an extension fails or interpolation throws.
     */
    private LinkedList<DatiPercorsoLocalita> parsePercorso(Deque<Riga> righeOrdinate) {
        if (righeOrdinate.isEmpty()) {
            return null;
        }

        String numeroTreno = righeOrdinate.getFirst()
                                          .getTrainNumber();

        LinkedList<DatiPercorsoLocalita> percorso = null;

        for (Riga riga : righeOrdinate) {
            Integer idLocalita = ricavaLocalita(riga);

            if (idLocalita != null) {
                // A size of 0 means no stop has been placed yet, so this row starts the route.
                int sizePrima = (percorso == null) ? 0 : percorso.size();
                if (sizePrima == 0) {
                    percorso = new LinkedList<>();
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idLocalita = idLocalita;
                    dpl.passaggio = 1;
                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                    dpl.idTreno = null;
                    dpl.oraArrivo = null;
                    dpl.oraPartenza = ricavaOraPartenzaPianificato(riga);
                    percorso.add(dpl);
                } else {
                    // The extension may add locations in between; only the reached stop is marked
                    // as not interpolated, and the interpolation below fills the times of the
                    // others.
                    UtilitaModificaPercorsoTreno.Risultato risultato
                    = umpt.prolungaPercorsoFinoALocalita(percorso, idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);

                    if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                        addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.erroreAggiuntaLocalitaAPercorso"), numeroTreno));
                        System.out.println("errore prolungamento percorso: " + numeroTreno + ", " + idLocalita);
                        return null;
                    }

                    percorso.getLast().oraArrivo = ricavaOraArrivoPianificato(riga);
                    percorso.getLast().oraPartenza = ricavaOraPartenzaPianificato(riga);
                    percorso.getLast().orarioInterpolato = false;
                }
            }

        }

        if (percorso == null) {
            addEvent(MessageFormat.format(testi.getString("ImportaPianificatoDaRHB.percorsoNonTrovato"), righeOrdinate.getFirst()
                                                                                                                      .getTrainNumber()));
            return null;
        }

        try {
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
        } catch (Exception ex) {
            System.out.println("errore di interpolazione: " + ex.getMessage());
            return null;
        }

        return percorso;
    }

    /**
     * The lookup is built on the first call of each import with the idTipoCodice current then; if
     * two locations share a description, the one met later in the iteration wins. Matching is
     * exact and case-sensitive, unlike the set of unknown keys.
     */
    private Integer ricavaLocalita(Riga riga) {
        if (mapDescrizioneLocalita == null) {
            mapDescrizioneLocalita = new HashMap<>();
            for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita()
                                                    .values()) {

                if (dl.mappaDescrizioni.containsKey(idTipoCodice)) {
                    mapDescrizioneLocalita.put(dl.mappaDescrizioni.get(idTipoCodice), dl.idLocalita);
                }
            }
        }

        Integer idLocalita = mapDescrizioneLocalita.get(riga.getStopKey());

        if (idLocalita == null) {
            localitaSconosciute.add(riga.getStopKey());
        }

        return idLocalita;
    }

    /**
     * Compares the current route of idTreno with the stored route of idTreno2, using the cached
     * copy when there is one and caching it otherwise. A different length or location sequence
     * gives false; at the first differing arrival or departure time it prints a warning and
     * returns true.
     */
    private boolean isPercorsoUguale(IDTreno idTreno, IDTreno idTreno2) {
        LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);
        LinkedList<DatiPercorsoLocalita> percorsoSuDb = mapIdTrenoPercorsi.getOrDefault(idTreno2, interfacciaOrario.getTreni().getPercorso(idTreno2));

        if (!mapIdTrenoPercorsi.containsKey(idTreno2)) {
            mapIdTrenoPercorsi.put(idTreno2, percorsoSuDb);
        }
        if (percorsoSuDb.size() != percorso.size()) {
            return false;
        }

        Iterator<DatiPercorsoLocalita> it = percorso.iterator();

        for (DatiPercorsoLocalita dple : percorsoSuDb) {
            int idLocalita = it.next().idLocalita;
            if (dple.idLocalita != idLocalita) {
                return false;
            }
        }

        for (int i = 0; i < percorsoSuDb.size(); i++) {
            DatiPercorsoLocalita dple1 = percorsoSuDb.get(i);
            DatiPercorsoLocalita dple2 = percorso.get(i);

            if (dple1.oraArrivo != null && !dple1.oraArrivo.equals(dple2.oraArrivo)) {
                System.out.println("warning: almeno un'ora di arrivo per percorsi uguali è diversa (idTreno: " + idTreno + ")");
                return true;
            }
            if (dple1.oraPartenza != null && !dple1.oraPartenza.equals(dple2.oraPartenza)) {
                System.out.println("warning: almeno un'ora di arrivo per percorsi uguali è diversa (idTreno: " + idTreno + ")");
                return true;
            }
        }

        return true;
    }

    private Integer ricavaOraArrivoPianificato(Riga riga) {
        return parseSecondi(riga.getScheduledArrival());
    }

    private Integer ricavaOraPartenzaPianificato(Riga riga) {
        return parseSecondi(riga.getScheduledDeparture());
    }

    private Integer ricavaOraArrivoCircolato(Riga riga) {
        return parseSecondi(riga.getActualArrival());
    }

    private Integer ricavaOraPartenzaCircolato(Riga riga) {
        return parseSecondi(riga.getActualDeparture());
    }

    /**
     * Seconds since midnight in the default time zone, 0 to 86399; for example 14:30:15 gives
     * 50400 + 1800 + 15 = 52215. A null date or a year before 1950 gives null.
     */
    private Integer parseSecondi(Date data) {
        if (data == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(data);

        if (c.get(Calendar.YEAR) < 1950) {
            return null;
        }

        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /**
     * Scenario day from CalcoliDate.differenzaDate against the scenario start; null when outside 0
     * to durata − 1.
     */
    private Integer ricavaGiornata(Riga riga) {
        Date dataPrimaPartenza = riga.getDate();

        int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, dataPrimaPartenza);

        if (giornata < 0 || giornata >= trenoBase.datiScenario.durata) {
            return null;
        }

        return giornata;
    }

    /**
     * Timetable refresh notifications have no effect on this window.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {

    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * The result depends only on null routes, length and the location id at each index; differing
     * arrival or departure times are printed but do not change it.
     */
    private boolean isPercorsiCoincidenti(LinkedList<DatiPercorsoLocalita> percorso1, LinkedList<DatiPercorsoLocalita> percorso2) {
        if (percorso1 == null || percorso2 == null) {
            return false;
        }
        if (percorso1.size() != percorso2.size()) {
            return false;
        }
        for (int i = 0; i < percorso1.size(); i++) {
            DatiPercorsoLocalita dpl1 = percorso1.get(i);
            DatiPercorsoLocalita dpl2 = percorso2.get(i);
            if (dpl1.idLocalita == dpl2.idLocalita) {
                // non esiste arco in uno dei due percorsi
                if ((dpl1.datiPercorsoArco == null && dpl2.datiPercorsoArco != null) || (dpl1.datiPercorsoArco != null && dpl2.datiPercorsoArco == null)) {
                } else if (dpl1.datiPercorsoArco == null || dpl2.datiPercorsoArco == null) {
                    // entrambi null, quindi ok
                } else {
                    // entrambi diversi da null
                    if (dpl1.datiPercorsoArco.idArco != dpl1.datiPercorsoArco.idArco) {
                    }
                }

                // The message names the train of the first stop of percorso1.
                if (dpl1.oraArrivo != null && !dpl1.oraArrivo.equals(dpl2.oraArrivo)) {
                    System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso1.getFirst().idTreno) + ": ora arrivo al passaggio " + dpl1.passaggio + " non coincidente");
                }
                if (dpl1.oraPartenza != null && !dpl1.oraPartenza.equals(dpl2.oraPartenza)) {
                    System.out.println("treno " + interfacciaOrario.getTreni().getNumeroTreno(percorso1.getFirst().idTreno) + ": ora partenza al passaggio " + dpl1.passaggio + " non coincidente");
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * With file logging, the file is created if absent and then truncated by FileWriter. On
     * failure a warning is shown and no writer is set, so the import does not start. Without
     * file logging a ParserLog window is opened.
     */
    private void inizializzaLog() {
        if (jCheckBoxLogSuFile.isSelected()) {
            // Cleared first so a writer from the previous import is never reused when opening the
            // new file fails.
            logFile = null;
            logWriter = null;
            File f = new File(placeHolderLogFile.getText()
                                                .trim());
            // A new file is created before opening, and it must be writable.
            if (!f.exists()) {
                try {
                    f.createNewFile();
                    if (!f.canWrite()) {
                        TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaCircolatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                } catch (IOException ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaCircolatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            try {
                logFile = f;
                FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
                logWriter = new BufferedWriter(fw);
            } catch (IOException ex) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaCircolatoDaRHB.fileLogNonCorretto"), testi.getString("ImportaCircolatoDaRHB.fileLogNonCorrettoTitolo"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        } else {
            // Each import opens its own ParserLog window, so the messages of earlier imports stay
            // in their own windows.
            logFile = null;
            log = new ParserLog();
            log.setVisible(true);
        }
    }

    /**
     * Writes to the file when one is open, otherwise to the ParserLog window; a write error is
     * printed and the import goes on.
     */
    private void addEvent(String messaggio) {
        if (logFile != null) {
            try {
                logWriter.write(messaggio);
                logWriter.newLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            log.addEvent(messaggio);
        }
    }

    /**
     * Runs carica away from the event thread, so Cancel can still set interrotto while an import
     * is in progress.
     */
    private class ThreadImportazione extends Thread {

        ImportaCircolatoDaRHB importaDaRHB;

        public ThreadImportazione(ImportaCircolatoDaRHB importaDaRHB) {
            this.importaDaRHB = importaDaRHB;
        }

        @Override
        public void run() {
            importaDaRHB.carica();
        }
    }
}
