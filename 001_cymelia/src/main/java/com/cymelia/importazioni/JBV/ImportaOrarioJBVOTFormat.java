/*
 * Imports a semicolon-separated timetable file into the open scenario through an
 * InterfacciaOrario, inside a small frame where the user picks the file, the code type used to
 * match location and category names, and a default train category. Pressing OK starts
 * ThreadImportazione, which runs carica. carica reads the file twice: a first pass counts trains
 * to size the progress bar, and a second pass groups consecutive lines that share a train number
 * into stop lists. salvaTreno turns each stop list into a routed path and stores it as a train,
 * then everything is persisted. Fields such as log, umpt, idClassifica, tipoCodice and the success
 * and skipped counters are set by carica before salvaTreno and aggiornaProgresso read them, and
 * annullaTask stops the read loop through the taskAnnullato flag.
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
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.helper.UtilitaInterpolazioneOrario;
import com.cymelia.motoreOrario.helper.UtilitaModificaPercorsoTreno;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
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

public class ImportaOrarioJBVOTFormat extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {
    /**
     * Key of this frame's entry in TrenoMain.defaultData.salvataggi; caricaDati creates the entry,
     * and the cancel handler, the file chooser and salvaDati read or write it.
     */
    private static final String nomeModulo = "ImportaOrarioJVBOTFormat"; //NOI18N

    /**
     * Parser for the time cells; parsaOra turns each cell into the Integer time stored on stops.
     */
    private static MyTimeFormat timeFormat = new MyTimeFormat("HH:mm:ss");	//NOI18N

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Code type whose descriptions are matched against location names in the file and shown for
     * categories in the combo; refreshTipiCodice replaces it whenever the code-type combo changes.
     */
    private IDatiTipoCodice tipoCodice = null;
    /**
     * Location id to location data, fetched again from the infrastructure at the start of every
     * carica run.
     */
    private Map<Integer, DatiLocalita> mapLocalita;

    /**
     * Set while an import thread exists, so jButtonOKActionPerformed ignores further clicks;
     * carica's finally block sets it back to null.
     */
    private ThreadImportazione threadImportazione = null;

    /**
     * Set by annullaTask from outside the import thread; carica tests it before handling each line
     * and again after saving.
     */
    private boolean taskAnnullato;
    /**
     * When true, carica's finally block does not call sblocca.
     */
    private boolean isBloccato = false;
    private ParserLog log;
    /**
     * Number of trains stored by salvaTreno in the current run; skipped counts those it rejected.
     * Both appear in the progress, completion and cancellation messages.
     */
    private int success;
    private int skipped;
    /**
     * One flag per scenario day, rebuilt with every entry true at the start of each run.
     */
    private boolean[] periodicitaTreno;
    /**
     * Path builder created per run over the current interfacciaOrario; salvaTreno uses it to
     * extend a path from one file stop to the next.
     */
    private UtilitaModificaPercorsoTreno umpt;
    /**
     * Id of the category chosen in the combo, resolved in carica and assigned to every train
     * stored in that run.
     */
    private Integer idClassifica = null;

    /**
     * Category description to id. The case-insensitive order makes lookups of the combo text
     * ignore case, and also lists the combo entries in that order.
     */
    private TreeMap<String, Integer> mapDescrizioneCategorie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Progress position handed to setProgresso; maxProgresso is null when the counting pass
     * failed, and then the bar stays indeterminate and the position is never advanced.
     */
    private int progresso;
    private Integer maxProgresso;

    

    /**
     * Construttore
     */
    public ImportaOrarioJBVOTFormat() {
        // Builds only the widgets; trenoBase, testi and interfacciaOrario remain null, so the
        // handlers that use them need the TrenoBase constructor.
        initComponents();
    }

    /**
     * Construttore
     * @param tb
     */
    public ImportaOrarioJBVOTFormat(TrenoBase tb) {
        this.trenoBase = tb;

        try {
            // Texts come from the module's resource bundle in the program language.
            testi = ResourceBundle.getBundle(
                    "com.cymelia.importazioni.JBV.testi",
                    TrenoMain.lingua);

            // The process exits when the bundle is missing or its VersioneProgramma entry differs
            // from the running program's version.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }

        // A scenario that is not editable gets a warning, and construction stops here, before the
        // interface and the widgets are set up.
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain,
                    testi.getString("Generic.importazioneTreniSuBloccato"),
                    "",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The interface is obtained with this frame as owner; the cancel handler and close release
        // it with releaseInterfacciaOrario(this).
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        initComponents();

        // Falls back to the mandatory default code type, so the loop below can preselect its
        // description in the combo.
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        // Each code type is added by description, and the entry equal to tipoCodice is selected,
        // so the combo starts on the current code type.
        jComboBoxTipoCodice.removeAllItems();
        for (IDatiTipoCodice dtc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            jComboBoxTipoCodice.addItem(dtc.getDescrizione());
            if (dtc.equals(tipoCodice)) {
                jComboBoxTipoCodice.setSelectedItem(dtc.getDescrizione());
            }
        }

        /* init tipi codice */
        refreshTipiCodice();

        /* Carica testi */
        caricaTesti();
        // Runs after caricaTesti; it creates this module's saved-values entry, which the file
        // chooser and the cancel handler read, and restores the saved code type.
        caricaDati();
    }

    
    
    
    

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelClassificaDefault = new JLabel();
        jLabelTipoCodice = new JLabel();
        jButtonAnnulla = new JButton();
        jLabelFileOTFormat = new JLabel();
        jButtonApriOTFormat = new JButton();
        jComboBoxTipoCodice = new JComboBox<>();
        jButtonOK = new JButton();
        jComboBoxCategoriaPredefinita = new JComboBox<>();
        placeHolderOTFormat = new PlaceHolderTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        // Closing the window goes through the cancel handler, so it also saves window settings and
        // releases the interface.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // caricaTesti overwrites these label and button texts with resource-bundle strings when
        // the TrenoBase constructor runs.
        jLabelClassificaDefault.setText("cccccccccccccccccccccccccccccccccccccccccccccccccccc");

        jLabelTipoCodice.setText("bbbbbbbbbbbbbbbbbbbbbbbbbbbb");

        jButtonAnnulla.setText("Cancel");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelFileOTFormat.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");

        jButtonApriOTFormat.setText("Open");
        jButtonApriOTFormat.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApriOTFormatActionPerformed(evt);
            }
        });

        jComboBoxTipoCodice.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        // Labels sit right-aligned in one column, and the path field, Open button and the two
        // combos fill the second; OK and Cancel share the bottom row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelClassificaDefault)
                            .addComponent(jLabelFileOTFormat)
                            .addComponent(jLabelTipoCodice))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(placeHolderOTFormat, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonApriOTFormat))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jComboBoxCategoriaPredefinita, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 328, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApriOTFormat)
                    .addComponent(placeHolderOTFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFileOTFormat))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxCategoriaPredefinita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelClassificaDefault))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Does nothing while the button is disabled; otherwise it stores the window settings in the
     * module entry, releases the interface and closes the frame. Unlike close, it does not store
     * the selected code type.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        if (!jButtonAnnulla.isEnabled()) {
            return;
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Lets the user pick one file, opening in the last directory remembered under the Directory
     * key; on approval the path goes into the text field and the file's parent directory is saved
     * for next time.
     */
    private void jButtonApriOTFormatActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApriOTFormatActionPerformed
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString("ImportaOrarioJVBOTFormat.sfogliaFileOTFormat"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Imposta il filtro per i file csv
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);

        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderOTFormat.setText(jfc.getSelectedFile().getPath());
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }
    }//GEN-LAST:event_jButtonApriOTFormatActionPerformed

    /**
     * Only raises the flag; the import notices it before the next line it reads, and carica's
     * finally block then saves what was already stored and reports the counts.
     */
    @Override
	public void annullaTask() {
        taskAnnullato = true;
    }

    /**
     * Runs on ThreadImportazione. It validates the file and category, builds name-to-id maps,
     * counts trains, reads the timetable section line by line into stop lists, stores each train
     * through salvaTreno, and then persists the result. Any return or failure still passes through
     * the finally block.
     */
    private void carica() {
        try {
            taskAnnullato = false;
            String fileName = placeHolderOTFormat.getText().trim();
            // An empty path, or a file that does not exist or cannot be read, stops the import
            // with a warning before any state changes.
            if (fileName.isEmpty() || !new File(fileName).exists() || !new File(fileName).canRead()) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValido"),
                        testi.getString("ImportaOrarioJVBOTFormat.fileJBVOTNonValidoTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // verifica che sia stata selezionata una categoria treno
            idClassifica = mapDescrizioneCategorie.getOrDefault((String) jComboBoxCategoriaPredefinita.getSelectedItem(), null);
            if (idClassifica == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("ImportaOrarioJVBOTFormat.classificaNonValida"),
                        testi.getString("ImportaOrarioJVBOTFormat.classificaNonValidaTitolo"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The frame enters its loading state with an indeterminate bar until the train count
            // is known.
            setInCaricamento(testi.getString("ImportaOrarioJVBOTFormat.caricamentoFile"));
            setIndeterminate(true);
            setAnnullabile(false);
            
            // Log, progress and counters are reset so a second import in the same frame starts
            // from zero.
            log = new ParserLog();
            progresso = 0;
            success = 0;
            skipped = 0;
            mapLocalita = interfacciaOrario.getInfrastruttura().mapLocalita();
            
            // Location names in the file are matched against descriptions under the chosen code
            // type; when two locations share a description, the one iterated last keeps the name.
            Map<String, Integer> mapNomiLocalita = new HashMap<>();
            Map<Integer, String> mapNomiLocalitaInverso = new HashMap<>();
            for (DatiLocalita dl : mapLocalita.values()) {
                mapNomiLocalita.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
                mapNomiLocalitaInverso.put(dl.idLocalita, dl.getDescrizione(tipoCodice));
            }
            
            String numeroTreno = null;
            // le periodicità sono da importare tutte a true
            periodicitaTreno = new boolean[trenoBase.datiScenario.durata];
            for (int x = 0; x < trenoBase.datiScenario.durata; x++) {
                periodicitaTreno[x] = true;
            }
            
            // Only lines between a "// Timetable (Import/Export)" header and a "// Connections"
            // header are parsed; any other line, including those before the first header, is
            // ignored.
            boolean timetable = false;
            boolean connections = false;
            
            // lista temporanea della fermate del tipo TDefPercorsoLocalita;
            LinkedList<TDefPercorsoLocalita> listTDefPercorsoLocalita = new LinkedList<>();
            
            // librerie utili alla costruzione e all'import del percorso del Treno
            umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
            
            // First pass over the file. On success the bar becomes determinate, and Math.max keeps
            // the maximum at 1 when zero trains were counted.
            maxProgresso = contaTreni(fileName, mapNomiLocalita);
            if (maxProgresso != null) {
                setIndeterminate(false);
                setProgressoMassimo(Math.max(1, maxProgresso));
            }
            
            // Second pass with the same Windows-1252 decoding; try-with-resources closes the
            // reader on a normal end, on an exception and on the early return after a cancel.
            try (BufferedReader br = new BufferedReader(new InputStreamReader( //NOI18N
                        new FileInputStream(fileName), Charset.forName("windows-1252")))) {//NOI18N
                String line = br.readLine();
                while (line != null) {
                    // Returning here skips saving the last train and the save inside the try; the
                    // finally block still saves and shows the cancelled message.
                    if (taskAnnullato) {
                        return;
                    }
                    // Lines starting with // are only inspected as section headers, never as data.
                    if (line.startsWith("//")) { //NOI18N
                        if (line.startsWith("// Timetable (Import/Export)")) {
                            timetable = true;
                            connections = false;
                        }
                        if (line.startsWith("// Connections")) {
                            timetable = false;
                            connections = true;
                        }
                    } else if (timetable) {
                        // The -1 limit keeps trailing empty fields. Columns read: 0 train number,
                        // 4 location name, 6 arrival, 8 departure, 10 minimum stop time, 11 stop
                        // flag.
                        String[] splitLine = line.split(";", -1); //NOI18N
                        // la line.split()[0] è il numero del treno
                        // si vede se presenta lo stesso numero succ.
                        if ((numeroTreno != null) && !numeroTreno.equals(splitLine[0].trim())) {
                            boolean fatto = salvaTreno(numeroTreno, listTDefPercorsoLocalita);
                            aggiornaProgresso(fatto);
                            listTDefPercorsoLocalita.clear();
                        }
                        numeroTreno = splitLine[0].trim();
                        TDefPercorsoLocalita dpl = new TDefPercorsoLocalita();
                        // A location name unknown under the chosen code type is logged and only
                        // that stop is dropped; the train goes on with its other stops.
                        Integer idLoc = mapNomiLocalita.get(splitLine[4].trim());
                        if (idLoc == null) {
                            // localita inesistente
                            this.addEvent(MessageFormat.format(
                                    testi.getString("ImportaOrarioRuteplanJBV.localitaTrenoIgnorata"),
                                    splitLine[4].trim(), numeroTreno));
                        } else {
                            dpl.idLocalita = idLoc;
                            String arr = splitLine[6].trim();
                            String dep = splitLine[8].trim();
                            // The literal HH:MM:SS, in any case, marks an empty time; text that
                            // fails to parse also ends up null through parsaOra.
                            if (!arr.equalsIgnoreCase("HH:MM:SS")) { //NOI18N
                                dpl.oraArrivo = parsaOra(arr);
                            }
                            if (!dep.equalsIgnoreCase("HH:MM:SS")) { //NOI18N
                                dpl.oraPartenza = parsaOra(dep);
                            }
                            // A stop without arrival takes its departure, for example an origin
                            // with only 07:15:00 as departure gets 07:15:00 as arrival too.
                            if (dpl.oraArrivo == null) {
                                dpl.oraArrivo = dpl.oraPartenza;
                            }
                            // Only a stop flag of exactly 1 makes a stop; only then is the minimum
                            // stop time read, and a non-numeric value leaves the field as it was.
                            dpl.ferma = splitLine[11].trim().equals("1"); //NOI18N
                            if (dpl.ferma) {
                                try {
                                    dpl.tempoMinimoSosta = Integer.parseInt(splitLine[10].trim());
                                } catch (Exception ex) {
                                }
                            }
                            listTDefPercorsoLocalita.add(dpl);
                        }
                    }// end if
                    line = br.readLine();
                }// end while
            } // chiude BufferedReader
            // Stores the last train read. When no timetable line was read, numeroTreno is null,
            // salvaTreno returns false and the run ends with success 0 and skipped 1.
            boolean fatto = salvaTreno(numeroTreno, listTDefPercorsoLocalita);
            aggiornaProgresso(fatto);
            log.finish();

            // The bar turns indeterminate while common data and timetable are written together by
            // PersistenzaHelper.
            setMessaggio(testi.getString("ImportaOrarioJVBOTFormat.salvataggio"));
            setIndeterminate(true);
            setAnnullabile(false);
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);

            // A cancel that arrives during saving suppresses the completion message; the finally
            // block reports the cancellation instead.
            if (!taskAnnullato) {
                log.finish();
                TrenoOptionPane.showMessageDialog(this,
                        MessageFormat.format(testi.getString("ImportaOrarioJVBOTFormat.completato"),
                        success, skipped),
                        testi.getString("ImportaOrarioJVBOTFormat.completatoTitolo"),
                        JOptionPane.QUESTION_MESSAGE);
            }

        } catch (IOException ex) {
            // A read failure is logged; the finally block still unlocks the frame and clears the
            // thread reference.
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex); //NOI18N
        } finally {
            // Clearing the reference lets OK start another import. After a cancel, the trains
            // already stored are saved and the success and skipped counts shown.
            threadImportazione = null;
            if (!isBloccato) {
                sblocca();
            }
            if (taskAnnullato) {
                setAnnullabile(false);
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
                TrenoOptionPane.showMessageDialog(this,
                        MessageFormat.format(testi.getString("ImportaOrarioJVBOTFormat.annullato"),
                        success, skipped),
                        testi.getString("ImportaOrarioJVBOTFormat.annullatoTitolo"),
                        JOptionPane.QUESTION_MESSAGE);
            }
        }
    }
    
    /**
     * Counts one train as stored or rejected and shows both totals. The bar gets the position
     * before incrementing, so the first call sets 0 and the second 1, and only when a maximum was
     * set.
     */
    private void aggiornaProgresso(boolean fatto) {
        if (fatto) {
            success++;
        } else {
            skipped++;
        }
        setMessaggio(MessageFormat.format(testi.getString("ImportaOrarioJVBOTFormat.progresso"), success, skipped)); //NOI18N
        
        // solo se il numero massimo è stato notificato
        if (maxProgresso != null) {
            setProgresso(progresso++);
        }
    }
    
    /**
     * Returns true only when the train was stored. The first stop becomes the origin with its
     * departure only; each later stop extends the path with the fewest-arcs route, so locations
     * between two file stops are inserted by umpt, and a route that cannot be found rejects the
     * whole train.
     */
    private boolean salvaTreno(String numeroTreno, LinkedList<TDefPercorsoLocalita> listTDefPercorsoLocalita) {
        try {
            if ((numeroTreno == null) || (listTDefPercorsoLocalita == null)) {
                return false;
            }

            LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
            for (TDefPercorsoLocalita pl : listTDefPercorsoLocalita) {
                if (percorso.isEmpty()) {
                    // creo la località di origine
                    DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                    dpl.idLocalita = pl.idLocalita;
                    dpl.oraPartenza = pl.oraPartenza;
                    dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                    percorso.addLast(dpl);
                } else {
                    // vai fino a prolungare il percorso fino alla nuova localita
                    UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, pl.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);
                    if (risultato != UtilitaModificaPercorsoTreno.Risultato.OK) {
                        addEvent(MessageFormat.format(testi.getString("ImportaOrarioJBVOTFormat.percorsoTrenoImpossibile"), numeroTreno));
                        return false;
                    }
                    // setta l'ultima località del percorso con i dati del file
                    DatiPercorsoLocalita dpl = percorso.getLast();
                    dpl.oraArrivo = pl.oraArrivo;
                    dpl.oraPartenza = pl.oraPartenza;
                    dpl.tipoPassaggio = pl.ferma ? TipoPassaggio.FERMATA : TipoPassaggio.TRANSITO;
                    dpl.idBinarioPiazzamento = pl.idBinarioPiazzamento;
                    dpl.tempoDiSostaMinimo = pl.tempoMinimoSosta;
                    // posso assegnare i tempi ridondanti
                    if (dpl.oraArrivo == null) {
                        dpl.oraArrivo = dpl.oraPartenza;
                    }
                    if (dpl.oraPartenza == null) {
                        dpl.oraPartenza = dpl.oraArrivo;
                    }
                    // setto le flag
                    dpl.orarioInterpolato = (dpl.oraArrivo == null) || (dpl.oraPartenza == null);
                }
            }

            // A list that yields one point or none, such as a train with a single known location,
            // is rejected.
            if (percorso.size() <= 1) {
                return false;
            }

            // setto l'ultima stazione come fermata di arrivo
            DatiPercorsoLocalita lastDPL = percorso.getLast();
            lastDPL.orarioInterpolato = false;
            lastDPL.tipoPassaggio = TipoPassaggio.ARRIVO;
            lastDPL.oraPartenza = null;
            
            // applica l'interpolazione degli orari mancanti
            UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);

            // An existing train with the same number is reused, so importing the same file again
            // replaces its category and path instead of adding a duplicate.
            IDTreno idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroTreno);
            // se non esiste un treno con questo numero ne crea uno nuovo
            if (idTreno == null) {
                idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
            }
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idClassifica);
            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, numeroTreno);
            interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);

            return true;
        } catch (NoTrainSetDefinedException ex) {
                TrenoOptionPane.showMessageDialog(this,
                        ex.getMessage(),
                        JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Only one import runs at a time; carica runs on a new thread rather than on the Swing event
     * thread.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        if (threadImportazione != null) {
            return;
        }
        threadImportazione = new ThreadImportazione(this);

        threadImportazione.start();
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Uses the same handler as the cancel button, so a disabled cancel button also leaves the
     * closing event without effect.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        jButtonAnnullaActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing

    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
        refreshTipiCodice();
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    /**
     * Keeps the chosen category across code-type changes: it remembers the id of the selected
     * category, rebuilds the map with descriptions under the new code type, then reselects that id
     * by its new description. Categories without a description under that code type are left out.
     */
    private void refreshTipiCodice() {
        // No selection, which happens while the combo is empty, leaves everything unchanged.
        if (jComboBoxTipoCodice.getSelectedItem() == null) {
            return;
        }

        Integer idSelezioneCategoria = null;
        if (mapDescrizioneCategorie != null && jComboBoxCategoriaPredefinita.getSelectedItem() != null) {
            idSelezioneCategoria = mapDescrizioneCategorie.get((String) jComboBoxCategoriaPredefinita.getSelectedItem());
        }

        tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(jComboBoxTipoCodice.getSelectedItem().toString());
        // A name with no matching code type falls back to the mandatory default.
        if (tipoCodice == null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }

        /* setta combobox categorie treni */
        mapDescrizioneCategorie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            if (dct.getDescrizione(tipoCodice) == null) {
                continue;
            }
            mapDescrizioneCategorie.put(dct.getDescrizione(tipoCodice), dct.getID());
        }
        jComboBoxCategoriaPredefinita.removeAllItems();
        for (String descr : mapDescrizioneCategorie.keySet()) {
            jComboBoxCategoriaPredefinita.addItem(descr);
        }

        if ((idSelezioneCategoria != null)) {
            IDatiCategoriaTreno dct = interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria);
            if (dct.getDescrizione(tipoCodice) != null) {
                jComboBoxCategoriaPredefinita.setSelectedItem(interfacciaOrario.getDatiComuni().getCategorieTreni().getCategoriaTrenoDaID(idSelezioneCategoria).getDescrizione(tipoCodice));
            }
        }
    }

    /* -- Metodi Listener ---------------------------------------------------- */

    /**
     * Metodo chiamato quando il controller ha completato tutte le modifiche
     * al tipo di dati richiesto.
     * @param dataRefreshedList
     */
    @Override
	public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        if (dataRefreshedList.datiComuniModificati) {
            return;
        }
        if (!dataRefreshedList.infrastrutturaModificata) {
            return;
        }
    }

    @Override
	public void aggiornaBottoneSalva() {
    }

    @Override
	public void print() {
    }

    @Override
	public void save() {
    }

    /**
     * Cancels any running import, saves window settings together with the selected code type, then
     * releases the interface and closes the frame.
     */
    @Override
	public void close() {
        super.closeTrenoFrame();
        annullaTask();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Replaces the initial widget texts with strings from the bundle in the program language.
     */
    private void caricaTesti() {
        setTitle(testi.getString("ImportaOrarioJVBOTFormat.titolo"));
        jLabelClassificaDefault.setText(testi.getString("ImportaOrarioJVBOTFormat.categoriaPredefinita"));
        jLabelTipoCodice.setText(testi.getString("ImportaOrarioJVBOTFormat.tipoCodice"));
        jLabelFileOTFormat.setText(testi.getString("ImportaOrarioJVBOTFormat.fileOTFormat"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonApriOTFormat.setText(testi.getString("ImportaOrarioJVBOTFormat.sfoglia"));
        jButtonOK.setText(testi.getString("ImportaOrarioJVBOTFormat.carica"));
        placeHolderOTFormat.setPlaceholder(testi.getString("ImportaOrarioJVBOTFormat.fileOTFormat"));
    }

    /**
     * Writes to the log of the current run; log is created only in carica, so this is used only
     * during an import.
     */
    private void addEvent(String format) {
        log.addEvent(format);
    }

    /**
     * Counting pass with the same section detection as carica. It adds one at each change of train
     * number, and one more at the end when the last train has a known location. For A, A, B with
     * B's location known the result is 2. Any exception returns null, and carica then keeps the
     * bar indeterminate.
     */
    private Integer contaTreni(String fileName, Map<String, Integer> mapNomiLocalita) {
        int n = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader( //NOI18N
                    new FileInputStream(fileName), Charset.forName("windows-1252")));//NOI18N
            String line = br.readLine();
            boolean timetable = false;
            boolean isTrenoDaContare = false;
            String numeroTreno = null;
            while (line != null) {
                if (line.startsWith("//")) { //NOI18N
                    if (line.startsWith("// Timetable (Import/Export)")) {
                        timetable = true;
                    }
                    if (line.startsWith("// Connections")) {
                        timetable = false;
                    }
                } else if (timetable) {
                    String[] splitLine = line.split(";"); //NOI18N
                    // la line.split()[0] è il numero del treno
                    // si vede se presenta lo stesso numero succ.
                    if ((numeroTreno != null) && !numeroTreno.equals(splitLine[0].trim())) {
                        n++;
                        isTrenoDaContare = false;
                    }

                    numeroTreno = splitLine[0].trim();
                    Integer idLoc = mapNomiLocalita.get(splitLine[4].trim());
                    if (idLoc != null) {
                        isTrenoDaContare = true;
                    }
                }// end if
                line = br.readLine();
            }// end while
            br.close();
            if (isTrenoDaContare) {
                n++;
            }
            return n;
        } catch (Exception ex) {
            try {
                br.close();
            } catch (Exception ex1) {
            }
            return null;
        }
    }
    
    /**
     * Thread whose only job is to run carica on the frame it was given.
     */
    private class ThreadImportazione extends Thread {
        ImportaOrarioJBVOTFormat ior;

        public ThreadImportazione(ImportaOrarioJBVOTFormat ior) {
            this.ior = ior;
        }

        
        
        @Override
        public void run() {
            ior.carica();
        }
    }
    
    
    
    
    /**
     * Creates this module's saved-values map on first use, restores the window settings, and
     * selects the saved code type, or else the first key from getNomiTipiCodice, or null when
     * there are none.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);

        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice",
                interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty()
                ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
    }

    /**
     * Stores window settings and the selected code-type description under this module's key;
     * caricaDati reads the TipoCodice value back next time.
     */
    private void salvaDati() {
        // Salva le impostazioni della finestra e il tipo di codice selezionato
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);

        if (null != jComboBoxTipoCodice.getSelectedItem()) {
            valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
        }
    }
    
    /**
     * Any parse failure, including a blank cell, gives null, which carica and salvaTreno handle as
     * a missing time.
     */
    private static Integer parsaOra(String ora) {
        try {
            return timeFormat.parse(ora);
        } catch (Exception ex) {
            return null;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected JButton jButtonAnnulla;
    protected JButton jButtonApriOTFormat;
    private JButton jButtonOK;
    private JComboBox<String> jComboBoxCategoriaPredefinita;
    protected JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelClassificaDefault;
    private JLabel jLabelFileOTFormat;
    private JLabel jLabelTipoCodice;
    private PlaceHolderTextField placeHolderOTFormat;
    // End of variables declaration//GEN-END:variables
}
