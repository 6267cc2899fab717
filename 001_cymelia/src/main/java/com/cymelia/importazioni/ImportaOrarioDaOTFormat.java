/*
 * Imports train timetables from a tab-separated text file into the open scenario. The TrenoBase
 * constructor checks the text bundle and that the scenario is editable, fills the code-type combo,
 * restores saved settings and builds the category list. The OK button starts a worker thread that
 * runs importa. importa reads the file line by line, groups consecutive rows by train number and
 * hands each group to salvaTreno, which builds a route through the infrastructure and creates a
 * train. tipoCodice, set by refreshTipiCodice, decides how station names and categories are
 * matched. close stores the settings and releases the timetable interface.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.StandardOraParser;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.PlaceHolderTextField;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.importazioni.JBV.TDefPercorsoLocalita;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Frame that owns one timetable interface from InterfacciaOrarioFactory for its whole life, from
 * the constructor until close.
 */
public class ImportaOrarioDaOTFormat extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /** Creates new form ImportaOrarioDaOTFormat */
    public ImportaOrarioDaOTFormat() {
        // Only builds the widgets; trenoBase, interfacciaOrario and the module settings stay
        // unset, so only the TrenoBase constructor prepares the frame for an import.
        initComponents();
    }

    /**
     * Key into TrenoMain.defaultData.salvataggi under which this frame keeps its settings
     * ("Directory" and "TipoCodice").
     */
    private final static String nomeModulo = "ImportaOrarioOTFormat";
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DBConnector con;
    /**
     * Code type chosen in jComboBoxTipiCodice; it decides which description of each location and
     * category is compared with the file's text and the combo items.
     */
    private IDatiTipoCodice tipoCodice = null;
    /**
     * Log window created anew for each import run; both importa and salvaTreno write warnings to
     * it.
     */
    private ParserLog log;
    /**
     * Non-null while an import worker is running; jButtonOKActionPerformed reads it to refuse a
     * second start, and the worker clears it in its finally block.
     */
    private Thread thread;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Route-extension helper, rebuilt at the start of each import and used by salvaTreno for every
     * station after the first.
     */
    private UtilitaModificaPercorsoTreno umpt;
    private StandardOraParser oraParser;
    /**
     * Per-run counts of trains created and trains skipped, reset by importa and raised by
     * aggiornaProgresso.
     */
    private int treniSalvati;
    private int treniSaltati;

    public ImportaOrarioDaOTFormat(TrenoBase tb) {
        this.trenoBase = tb;
        // The interface is obtained before any check, so each exit path below that keeps the frame
        // alive or returns must release it again.
        this.interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        try {
            // The application exits if the text bundle is missing or its VersioneProgramma entry
            // differs from TrenoMain.versioneProgramma.
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // On a scenario that cannot be edited the user is warned, the interface is released and
        // the constructor returns before any widget is built.
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain,
                    testi.getString("ImportaOrarioOT.importazioneTreniSuBloccato"),
                    "", JOptionPane.WARNING_MESSAGE);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }

        initComponents();
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);
        // The combo is filled before caricaDati so that setSelectedItem there can match an
        // existing entry; each selection change, including the automatic selection of the first
        // added item, can reach refreshTipiCodice through the combo listener.
        jComboBoxTipiCodice.removeAllItems();
        for (String descrTipoCodice : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipiCodice.addItem(descrTipoCodice);
        }

        // refreshTipiCodice is called explicitly so that tipoCodice and the category list are set
        // even if restoring the selection fires no event.
        caricaDati();
        refreshTipiCodice();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jLabelTreni = new JLabel();
        jButtonApriOTFormat = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelClassificaDefault = new JLabel();
        jComboBoxClassificaTreno = new JComboBox<>();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        placeHolderTDEF = new PlaceHolderTextField();

        // Closing the window does nothing by itself; formWindowClosing routes it to close so that
        // settings are saved and the interface is released.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Import timetable from OT-Format");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTreni.setText("OT-Format file");

        jButtonApriOTFormat.setText("Open");
        jButtonApriOTFormat.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriOTFormatActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("Type name");

        jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jLabelClassificaDefault.setText("Default Train Category");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        placeHolderTDEF.setPlaceholder("OT-Format file");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The two combos have a fixed width of 158 and sit on the right behind a flexible gap of
        // at least 288, while the path field stretches between its label and the open button.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabelTreni)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(placeHolderTDEF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonApriOTFormat))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonOK)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jButtonAnnulla))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 288, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addComponent(jLabelTipoCodice)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 158, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addComponent(jLabelClassificaDefault)
                                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(jComboBoxClassificaTreno, javax.swing.GroupLayout.PREFERRED_SIZE, 158, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelTreni)
                                        .addComponent(jButtonApriOTFormat)
                                        .addComponent(placeHolderTDEF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabelTipoCodice)
                                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jComboBoxClassificaTreno, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelClassificaDefault))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonOK)
                                        .addComponent(jButtonAnnulla))
                                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Lets the user pick the input file, starting in the directory remembered from the last pick
     * and storing the new parent directory.
     */
    private void jButtonApriOTFormatActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle("Select OT-Format file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The "txt" filter is preselected, but the accept-all filter stays available, so any file
        // can be chosen.
        FileFilter filter = new SimpleFilter("txt");
        jfc.setFileFilter(filter);
        // Reads the module map created by caricaDati; without that map get(nomeModulo) would
        // return null.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }
        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderTDEF.setText(jfc.getSelectedFile().getPath());
            // Only the directory is kept; the chosen path itself lives in placeHolderTDEF for
            // importa to read.
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }

    }

    private void jComboBoxTipiCodiceActionPerformed(ActionEvent evt) {
        refreshTipiCodice();
    }

    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        this.close();
    }

    /**
     * Starts the import off the event thread so the frame can show progress while the file is
     * read.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // A click while a worker exists is ignored, so two imports never run at once from this
        // frame.
        if (thread != null) {
            return;
        }
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    importa();
                } finally {
                    thread = null;
                    sblocca();
                }
            }
        };
        thread.start();
    }

    /**
     * Reads the file, creates one train per contiguous block of rows with the same train number,
     * then persists the timetable once at the end.
     */
    private void importa() {
        // Counters restart for each run, so progress messages refer only to the current file.
        treniSalvati = 0;
        treniSaltati = 0;

        if (!jButtonOK.isEnabled()) {
            return;
        }

        // Switches the frame to a loading state that cannot be cancelled and shows no fixed
        // progress.
        setInCaricamento(testi.getString("ImportaOrarioOT.importazione"));
        setAnnullabile(false);
        setIndeterminate(true);

        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        // Needs tipoCodice to be set already; its ID is stored here, and close later overwrites
        // the same key with the combo's name.
        valoriSalvati.put("TipoCodice", tipoCodice.getID());

        // Maps each location's description under the chosen code type to its id; if two locations
        // share a description, the one iterated later wins.
        HashMap<String, Integer> mapNomiFermate = new HashMap<>();
        HashMap<Integer, String> mapNomiFermateInverso = new HashMap<>();
        for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
            mapNomiFermate.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
            mapNomiFermateInverso.put(dl.idLocalita, dl.getDescrizione(tipoCodice));
        }

        // The selected text is compared with every category's description and the loop does not
        // stop early, so if several categories share that text the last one in order is used.
        String s = (String) jComboBoxClassificaTreno.getSelectedItem();
        Integer idClassifica = null;
        if (s != null) {
            for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
                String desc = dct.getDescrizione(tipoCodice);
                if (s.equals(desc)) {
                    idClassifica = dct.getID();
                }
            }
        }
        // Without a matching category the import stops before opening the file or the log window.
        if (idClassifica == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("ImportaOrarioOT.classificaNonSelezionata"),
                    testi.getString("ImportaOrarioOT.classificaNonSelezionataTitolo"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        String file = placeHolderTDEF.getText();

        log = new ParserLog();
        log.setVisible(true);

        oraParser = new StandardOraParser();

        String numeroTreno = null;
        umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);

        // Section flags: only rows after a "// Timetable (Import/Export)" header are parsed, a "//
        // Connections" header turns parsing off, and rows before any header are ignored.
        boolean timetable = false;
        boolean connections = false;

        LinkedList<TDefPercorsoLocalita> listTDefPercorsoLocalita = new LinkedList<>();

        try {
            InputStreamReader isr;
            // The reader charset depends on the operating system name: MacRoman on Mac OS X and
            // ISO-8859-1 on every other system.
            if (System.getProperty("os.name").equals("Mac OS X")) {//TODO scegliere in modo più generico charset opportuno
                isr = new InputStreamReader(new FileInputStream(file), Charset.forName("x-MacRoman"));
            } else {
                isr = new InputStreamReader(new FileInputStream(file), Charset.forName("ISO-8859-1"));
            }
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                // Every line starting with "//" is treated as a header or remark and never parsed
                // as data, even inside the timetable section.
                if (line.startsWith("//")) {
                    if (line.startsWith("// Timetable (Import/Export)")) {
                        timetable = true;
                        connections = false;
                    }
                    if (line.startsWith("// Connections")) {
                        timetable = false;
                        connections = true;
                    }
                } else {
                    if (timetable) {
                        // Expected tab-separated columns: 0 train number, 4 station name, 7
                        // arrival, 9 departure, 10 minimum dwell, 11 stop flag. A row with fewer than 12 fields
                        // throws. The outer catch then ends the whole import, and trains flushed
                        // so far are not persisted.
                        String splitLine[] = line.split("\t");
                        // A change of train number flushes the rows gathered so far. With rows for
                        // 101, 101 and 102, reading the 102 row saves train 101 from two rows,
                        // then the list restarts. A number that appears again later in the file is
                        // treated as a new train and is then rejected as already present.
                        if (numeroTreno != null && !numeroTreno.equals(splitLine[0].trim())) {
                            boolean fatto = salvaTreno(numeroTreno, listTDefPercorsoLocalita, idClassifica);
                            aggiornaProgresso(fatto);
                            listTDefPercorsoLocalita.clear();
                        }
                        // The number is updated even when the station below is unknown, so a bad
                        // row only drops that stop and does not split the train.
                        numeroTreno = splitLine[0].trim();
                        TDefPercorsoLocalita dpl = new TDefPercorsoLocalita();
                        // Station names are matched exactly after trimming, against the
                        // descriptions for the chosen code type.
                        Integer idLoc = mapNomiFermate.get(splitLine[4].trim());
                        if (idLoc == null) {
                            log.addEvent("Warning: station " + splitLine[4].trim()
                                    + " not found (train " + numeroTreno + ")");
                        } else {
                            dpl.idLocalita = idLoc;
                            String arr = splitLine[7].trim();
                            String dep = splitLine[9].trim();
                            // The literal "HH:MM:SS" marks an empty time and leaves that field
                            // unset.
                            if (!arr.equalsIgnoreCase("HH:MM:SS")) {
                                dpl.oraArrivo = oraParser.parsaOra(arr);
                            }
                            if (!dep.equalsIgnoreCase("HH:MM:SS")) {
                                dpl.oraPartenza = oraParser.parsaOra(dep);
                            }
                            // A stop with only a departure, such as an origin leaving at 08:15:00,
                            // gets 08:15:00 as its arrival too; if both times are missing, both
                            // stay null.
                            if(dpl.oraArrivo==null){
                                dpl.oraArrivo = dpl.oraPartenza;
                            }
                            // Only the exact value "1" marks a stop; the minimum dwell is read
                            // only for stops, and a value that does not parse leaves the field at
                            // its default.
                            dpl.ferma = splitLine[11].trim().equals("1");
                            if (dpl.ferma) {
                                try {
                                    dpl.tempoMinimoSosta = Integer.parseInt(splitLine[10].trim());
                                } catch (Exception e) {
                                    //non emergenziale
                                }
                            }
                            listTDefPercorsoLocalita.add(dpl);
                        }
                    }
                }
                line = br.readLine();
            }
            br.close();

            //ultima salvataggio
            boolean fatto = salvaTreno(numeroTreno, listTDefPercorsoLocalita, idClassifica);
            aggiornaProgresso(fatto);
            setMessaggio(testi.getString("ImportaOrarioOT.salvataggio"));
            // The timetable is persisted once, after every train has been created in the
            // interface.
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);

            log.finish();
        } catch (Exception ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            log.addEvent("Critical error!");
        }
    }

    /**
     * Creates one train from the parsed rows and returns true on success; every false return
     * counts as a skipped train. At least two usable rows are needed, and a number that already
     * exists is rejected. The first row starts the route with passaggio 1. Each later row extends
     * the route to its location along the path that crosses the fewest arcs. The location at the
     * end of the extended route then takes the row's times, stop type and dwell.
     */
    private boolean salvaTreno(String numeroTreno, LinkedList<TDefPercorsoLocalita> listTDefPercorsoLocalita, int idClassifica) {
        IDTreno idTreno = null;
        try {
            if (listTDefPercorsoLocalita.size() < 2) {
                log.addEvent(MessageFormat.format(testi.getString("ImportaOrarioOT.percorsoTroppoCorto"), numeroTreno));
                return false;
            }
            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            // Checked before creating anything, so a duplicate number never leaves a new train
            // behind.
            idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
            if (idTreno != null) {
                log.addEvent(MessageFormat.format(testi.getString("ImportaOrarioOT.trenoGiaPresente"), numeroTreno));
                return false;
            }
            idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
            for (TDefPercorsoLocalita pl : listTDefPercorsoLocalita) {
                if (percorso.isEmpty()) {
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idLocalita = pl.idLocalita;
                    dpl.passaggio = 1;
                    dpl.idTreno = idTreno;
                    dpl.oraArrivo = pl.oraArrivo;
                    dpl.oraPartenza = pl.oraPartenza;
                    // A stop becomes FERMATA and a pass becomes ARRIVO, and the first row follows
                    // the same rule as the rest.
                    dpl.tipoPassaggio = pl.ferma ? TipoPassaggio.FERMATA : TipoPassaggio.ARRIVO;
                    dpl.tempoDiSostaMinimo = pl.tempoMinimoSosta;
                    dpl.idBinarioPiazzamento = pl.idBinarioPiazzamento;
                    dpl.orarioInterpolato = false;
                    percorso.add(dpl);
                } else {
                    // The helper appends to percorso itself, so after OK the entry for
                    // pl.idLocalita is the list's last element.
                    UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, pl.idLocalita,
                            UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);
                    if (risultato == UtilitaModificaPercorsoTreno.Risultato.OK) {
                        DatiPercorsoLocalita dpl = percorso.getLast();
                        dpl.oraArrivo = pl.oraArrivo;
                        dpl.oraPartenza = pl.oraPartenza;
                        dpl.tipoPassaggio = pl.ferma ? TipoPassaggio.FERMATA : TipoPassaggio.ARRIVO;
                        dpl.tempoDiSostaMinimo = pl.tempoMinimoSosta;
                        dpl.idBinarioPiazzamento = pl.idBinarioPiazzamento;
                        dpl.orarioInterpolato = false;
                    } else {
                        log.addEvent(MessageFormat.format(testi.getString("ImportaOrarioOT.percorsoNonValido"), numeroTreno));
                        if (idTreno != null) {
                            interfacciaOrario.getTreni().eliminaTreno(idTreno);
                        }
                        return false;
                    }
                }
            }
            // The route, with interpolation applied, is stored before periodicity, activation,
            // category and number are set on the new train.
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idClassifica);
            interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroTreno);
            return true;
        } catch (NoTrainSetDefinedException ex) {
            // Shows a dialog for the affected train, from the worker thread, and counts the train
            // as skipped.
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception ex) {
            // Any other failure logs the train number and deletes the train if it was already
            // created; a permission error during that deletion is ignored.
            log.addEvent(MessageFormat.format(testi.getString("ImportaOrarioOT.trenoNonImportato"), numeroTreno));
            if (idTreno != null) {
                try {
                    interfacciaOrario.getTreni().eliminaTreno(idTreno);
                } catch (PermessiException e1) {
                    //non emergenziale
                }
            }
            return false;
        }
    }

    /**
     * Closing the window goes through the same path as Cancel.
     */
    private void formWindowClosing(WindowEvent evt) {
        this.close();
    }

    /**
     * Resolves the selected name to tipoCodice and rebuilds the category combo with that type's
     * descriptions. With no selection, the combo is left empty and tipoCodice keeps its previous
     * value.
     */
    private void refreshTipiCodice() {
        String sel = (String) jComboBoxTipiCodice.getSelectedItem();
        if (sel != null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(sel);
        }
        jComboBoxClassificaTreno.removeAllItems();
        if (sel == null) {
            return;
        }
        // The case-insensitive TreeSet sorts the descriptions and merges those that differ only in
        // case, so "IC" and "ic" show up as one entry.
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            ts.add(dct.getDescrizione(tipoCodice));
        }
        for (String s : ts) {
            if (s != null) {
                jComboBoxClassificaTreno.addItem(s);
            }
        }
    }

    /**
     * SalvataggiFrame.salva stores the frame's state first; then "TipoCodice" is set to the
     * selected name, replacing the ID importa may have put there, and caricaDati reads it back as
     * a name.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
    }

    /**
     * Creates the module's settings map on first use, then restores the frame and the code-type
     * selection.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        // Looks up the saved name, or "" when none is saved; if no type matches, the default
        // mandatory code type is selected instead.
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) valoriSalvati.getOrDefault("TipoCodice", ""));
        if (dtc == null) {
            dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
    }

    /**
     * Order matters: settings are saved while the widgets still exist, the interface is released,
     * and only then is the frame disposed.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        this.salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * print, save, dataRefreshed and aggiornaBottoneSalva are left empty; this frame does nothing
     * on these callbacks.
     */
    @Override
    public void print() {
        //nessuna azione implementata
    }

    @Override
    public void save() {
        //nessuna azione implementata
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        //nessuna azione implementata
    }

    @Override
    public void aggiornaBottoneSalva() {
        //nessuna azione implementata
    }

    // Variables declaration
    private JButton jButtonAnnulla;
    /**
     * These two widgets are protected, so subclasses and classes in the same package can reach
     * them.
     */
    protected JButton jButtonApriOTFormat;
    private JButton jButtonOK;
    private JComboBox<String> jComboBoxClassificaTreno;
    protected JComboBox<String> jComboBoxTipiCodice;
    private JLabel jLabelClassificaDefault;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelTreni;
    private PlaceHolderTextField placeHolderTDEF;
    // End of variables declaration

    private void aggiornaProgresso(boolean fatto) {
        if (fatto) {
            treniSalvati++;
        } else {
            treniSaltati++;
        }
        setMessaggio(MessageFormat.format(testi.getString("ImportaOrarioOT.importazione2"), treniSalvati, treniSaltati));
    }
}
