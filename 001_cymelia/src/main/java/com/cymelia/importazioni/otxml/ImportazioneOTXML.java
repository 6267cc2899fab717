/*
 * Imports train timetables from an XML file into the timetable model held by an InterfacciaOrario,
 * driven from a Swing dialog. The user picks a file, a charset, a code type and a train category.
 * OK then starts a background thread that runs carica: it can first write an HTML-unescaped
 * temporary copy, parses the file through OTXMLHandler into Timetable courses, and maps each
 * course's station IDs to locations through their descriptions under the chosen code type. Each
 * course either rewrites the times of the existing train found by its number or creates a new
 * train whose route is built over the infrastructure's arcs. Changes are saved through
 * PersistenzaHelper, skipped courses are reported in a ParserLog, and the form's choices are kept
 * in TrenoMain.defaultData.salvataggi between openings.
 */
package com.cymelia.importazioni.otxml;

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
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.motoreOrario.treni.NoTrainSetDefinedException;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoArco;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Frame that gets one InterfacciaOrario in its constructor, with itself as owner, and releases it
 * in close; the dataRefreshed, aggiornaBottoneSalva, print and save callbacks do nothing here.
 */
public class ImportazioneOTXML extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Key of this dialog's entry in TrenoMain.defaultData.salvataggi, where the saved selections
     * and the last browsed directory live.
     */
    private static final String nomeModulo = "ImportazioneOTXML";
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private DBConnector con;
    /**
     * Non-null while an import is running, so a second OK click is ignored; carica clears it in
     * its finally block.
     */
    private ThreadImportazione threadImportazione = null;
    /**
     * Set by the code type combo's listener; null leaves the category combo empty and makes carica
     * stop with a warning.
     */
    private IDatiTipoCodice tipoCodice = null;
    /**
     * Rebuilt at the start of each import: location description under the chosen code type mapped
     * to the location id; course station IDs must match a description exactly, and when two
     * locations share a description the one put last wins.
     */
    private Map<String, Integer> mapDescrizioneLocalita;
    /**
     * Case-insensitive and sorted, so descriptions differing only in case collapse into one entry
     * and the category combo lists them alphabetically.
     */
    private TreeMap<String, Integer> mapDescrizioneCategorie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Category given to trains created during the current import, resolved from the combo's text
     * when carica starts.
     */
    private Integer idCategoria;
    /**
     * Arcs grouped by destination location, rebuilt for each import and read by creaPercorso.
     */
    private Map<Integer, Set<DatiArco>> mappaArchiEntranti;
    /**
     * Parses times written as HH:mm:ss; parseOra turns any failure into null.
     */
    private MyTimeFormat sdf = new MyTimeFormat("HH:mm:ss");
    /**
     * Created anew for each import; logVisibile makes addEvent show the window only when the first
     * event arrives.
     */
    private ParserLog log;
    private boolean logVisibile;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Raised by annullaTask and checked once per course in carica; carica resets it before each
     * run.
     */
    private boolean taskAnnullato;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonAnnulla;
    private JButton jButtonFile;
    private JButton jButtonOk;
    private JCheckBox jCheckBoxUnescape;
    private JComboBox<String> jComboBoxCategoria;
    private JComboBox<String> jComboBoxCharset;
    private JComboBox<String> jComboBoxTipoCodice;
    private JLabel jLabelCategoria;
    private JLabel jLabelCharset;
    private JLabel jLabelTipoCodice;
    private PlaceHolderTextField placeHolderFile;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form ImportazioneOTXML
     */
    public ImportazioneOTXML() {
        initComponents();
    }

    /**
     * The timetable interface is obtained first because every caric* call below reads it, and
     * initComponents must run before them because they fill the combos.
     */
    public ImportazioneOTXML(TrenoBase tb) {
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        trenoBase = tb;
        try {
            //carico il nome della versione del programma
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.otxml.testi", TrenoMain.lingua);
            // The bundle's VersioneProgramma must equal the running program's version; otherwise
            // the whole process exits, as it does when the bundle is missing.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            //se non trova il bundle esce
            System.exit(0);
        }

        initComponents();
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        caricaCharset();
        caricaTipiCodice();
        // Runs after caricaTipiCodice so the category list reflects whatever code type is selected
        // once the combo is filled.
        caricaCategorie();
        caricaTesti();
        // Runs last so the saved selections override the defaults just set, such as the default
        // charset chosen in caricaCharset.
        caricaDati();
    }

    @Override
    public void annullaTask() {
        // Only raises the flag: carica finishes the current course, stops at the next check, and
        // its finally block still saves the changes made so far.
        super.annullaTask();
        taskAnnullato = true;
    }

    /**
     * Body of the import, run on ThreadImportazione. It validates the form, parses the file,
     * builds the lookup maps, handles each course, then saves. The finally block runs on every
     * exit, early returns included: it deletes the temporary copy, saves when the run was
     * cancelled, clears threadImportazione, unlocks the frame and shows a summary when parsing
     * succeeded.
     */
    private void carica() {
        Timetable timetable = null;
        int treniSuccesso = 0;
        // Read once so the finally block knows whether a temporary file was made.
        boolean unescape = jCheckBoxUnescape.isSelected();
        String nomeFileUnescape = null;
        try {
            if (tipoCodice == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("ImportazioneOTXML.tipoCodiceNonSelezionato"),
                        testi.getString("ImportazioneOTXML.tipoCodiceNonSelezionatoTitolo"),
                        TrenoOptionPane.WARNING_MESSAGE);
                return;
            }

            if (jComboBoxCategoria.getSelectedItem() == null) {
                TrenoOptionPane.showMessageDialog(this,
                        testi.getString("ImportazioneOTXML.categoriaNonSelezionata"),
                        testi.getString("ImportazioneOTXML.categoriaNonSelezionataTitolo"),
                        TrenoOptionPane.WARNING_MESSAGE);
                return;
            }

            // Reset before the progress display becomes cancellable so an earlier cancellation
            // does not end this run at once.
            taskAnnullato = false;
            setInCaricamento(testi.getString("ImportazioneOTXML.parsingFile"));
            setAnnullabile(true);

            // Translates the shown description back to a category id; the map's case-insensitive
            // order makes the lookup ignore case.
            idCategoria = mapDescrizioneCategorie.get((String) jComboBoxCategoria.getSelectedItem());

            String nomeFile = placeHolderFile.getText().trim();

            // controllaFile has already warned the user; the finally block still unlocks the frame
            // and clears the thread field.
            if (!controllaFile(nomeFile)) {
                return;
            }

            if (unescape) {
                nomeFileUnescape = unescape(nomeFile);
            }

            // A fresh log per run keeps events from earlier imports out of this one.
            inizializzaLog();

            if (unescape) {
                timetable = OTXMLHandler.getTimetable(nomeFileUnescape);
            } else {
                timetable = OTXMLHandler.getTimetable(nomeFile);
            }
            IDatiTipoCodice tipoCodiceSelezionato = tipoCodice;

            mapDescrizioneLocalita = new HashMap<>();

            // Built before the loop because creaPercorso needs it for every new train.
            mappaArchiEntranti = creaMapArchiEntranti();

            // Locations with no description under the chosen code type are left out, so any course
            // naming them cannot be matched and is skipped.
            for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                String descr = dl.getDescrizione(tipoCodiceSelezionato);
                if (descr != null) {
                    mapDescrizioneLocalita.put(descr, dl.idLocalita);
                }
            }

            int courseElaborate = 0;
            //setto la progress bar per il caricamento
            setIndeterminate(false);
            // The maximum counts every course, empty ones included, so the bar still reaches the
            // end.
            setProgressoMassimo(timetable.courses.size());
            //controllo i course uno per uno
            for (Timetable.Course course : timetable.courses) {
                if (taskAnnullato) {
                    return;
                }
                // Progress shows courses already finished, while the message is one-based: on the
                // third of ten courses the bar is at 2 and the text shows 3 of 10.
                setProgresso(courseElaborate);
                //imposto il messaggio di caricamento
                setMessaggio(MessageFormat.format(testi.getString("ImportazioneOTXML.elaborazioneCourse"), ++courseElaborate, timetable.courses.size()));

                // Empty courses are skipped with no log event and are not counted as successes.
                if (course.entries.isEmpty()) {
                    continue;
                }

                // The course id is used as the train number: a match updates that train's times,
                // otherwise a new train is created.
                IDTreno idTreno = interfacciaOrario.getTreni().
                        getIDTrenoDaNumero(course.id);

                if (idTreno != null) {
                    if (!idTreno.isTrenoSingolo()) {
                        throw new UnsupportedOperationException("da fare");
                    }
                    //prendo il percorso del treno
                    LinkedList<DatiPercorsoLocalita> percorso = interfacciaOrario.getTreni().getPercorso(idTreno);

                    //trovo la posizione del course nel percorso
                    Integer posizioneCourse = getPosizioneCourse(percorso, course);

                    if (posizioneCourse == null) {
                        addEvent(MessageFormat.format(testi.getString("ImportazioneOTXML.percorsoNonCompatibile"), course.id));
                        continue;
                    }

                    // Times are written straight into the route entries, starting at
                    // posizioneCourse; any exception logs the course as unchanged, and
                    // setPercorsoTreno is then not called for it.
                    try {
                        int index = 0;
                        for (Timetable.TimetableEntry te : course.entries) {
                            Integer oraArrivo = parseOra(te.arrivalTime);
                            Integer oraPartenza = parseOra(te.departureTime);

                            DatiPercorsoLocalita dpl = percorso.get(index + posizioneCourse);

                            // Only the route's first stop takes a time even when the course gives
                            // no arrival, falling back to departure. Later stops keep their
                            // existing arrival unless the file supplies one.
                            if ((posizioneCourse + index == 0) || (posizioneCourse + index > 0 && oraArrivo != null)) {
                                dpl.oraArrivo = (oraArrivo == null) ? oraPartenza : oraArrivo;
                            }

                            // Mirror of the arrival rule: the route's last stop always gets a
                            // departure, taken from the arrival when missing, and earlier stops
                            // change only when the file gives one. With a five-stop route and a
                            // two-entry course at position 3, index 1 reaches stop 4, the last
                            // one, so its departure is set even if only an arrival is given.
                            if ((posizioneCourse + index == percorso.size() - 1) || (posizioneCourse + index < percorso.size() - 1) && oraPartenza != null) {
                                dpl.oraPartenza = (oraPartenza == null) ? oraArrivo : oraPartenza;
                            }
                            index++;
                        }
                    } catch (Exception ex) {
                        addEvent(MessageFormat.format(testi.getString("ImportazioneOTXML.orarioTrenoNonModificato"), course.id));
                        continue;
                    }

                    try {
                        // The edited route is written back only after every entry of the course
                        // was applied.
                        interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
                    } catch (PermessiException ex) {
                    }
                } else {
                    // creaTreno returns null on any failure and has already tried to delete the
                    // half-built train.
                    idTreno = creaTreno(course);
                    if (idTreno == null) {
                        addEvent(MessageFormat.format(testi.getString("ImportazioneOTXML.trenoNonCreato"), course.id));
                        continue;
                    }

                }
                // Counts both updated and newly created trains.
                treniSuccesso++;
            }

            // Normal save path. After the return the finally block runs with taskAnnullato false,
            // so nothing is saved twice.
            try {
                //salvo l'orario
                setAnnullabile(false);
                setIndeterminate(true);
                setMessaggio(testi.getString("ImportazioneOTXML.salvataggioSuDB"));
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
                return;
            } catch (Exception ex) {
                // A failed save only warns; the summary in the finally block is still shown.
                TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneOTXML.salvataggioNonRiuscito"), testi.getString("ImportazioneOTXML.salvataggioNonRiuscitoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
            }
        } finally {
            // The temporary copy is deleted whether the import succeeded, failed or was cancelled.
            if (unescape) {
                try {
                    new File(nomeFileUnescape).delete();
                } catch (Exception e) {
                }
            }

            // A cancelled run returns from inside the loop, skipping the normal save, so the
            // changes made to the courses handled so far are saved here.
            if (taskAnnullato) {
                try {
                    setInCaricamento(testi.getString("ImportazioneOTXML.salvataggioSuDB"));
                    setAnnullabile(false);
                    setIndeterminate(true);
                    setMessaggio(testi.getString("ImportazioneOTXML.salvataggioSuDB"));
                    PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
                } catch (Exception ex) {
                    TrenoOptionPane.showMessageDialog(this, testi.getString("ImportazioneOTXML.salvataggioNonRiuscito"), testi.getString("ImportazioneOTXML.salvataggioNonRiuscitoTitolo"), TrenoOptionPane.WARNING_MESSAGE);
                }
            }

            // Cleared so the OK button can start a new import.
            threadImportazione = null;
            sblocca();
            // Shown only when the file was parsed: successful trains over all courses, e.g. 8 of
            // 10 when two courses were skipped.
            if (timetable != null) {
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("ImportazioneOTXML.importazioneCompletata"), treniSuccesso, timetable.courses.size()), testi.getString("ImportazioneOTXML.importazioneCompletataTitolo"), TrenoOptionPane.QUESTION_MESSAGE);
            }
        }
    }

    /**
     * Replaces the placeholder texts set in initComponents with strings from the bundle.
     */
    private void caricaTesti() {
        setTitle(testi.getString("ImportazioneOTXML.titolo"));
        placeHolderFile.setPlaceholder(testi.getString("ImportazioneOTXML.file"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jButtonFile.setText(testi.getString("ImportazioneOTXML.sfoglia"));
        jButtonOk.setText(testi.getString("Generic.OK"));
        jLabelCharset.setText(testi.getString("ImportazioneOTXML.charset"));
        jLabelTipoCodice.setText(testi.getString("ImportazioneOTXML.tipoCodice"));
        jLabelCategoria.setText(testi.getString("ImportazioneOTXML.categoria"));

        jCheckBoxUnescape.setText(testi.getString("ImportazioneOTXML.unescape"));
    }

    /**
     * Creates this dialog's settings map on first use, so salvaDati and the file chooser can read
     * it without a null check. It then restores the saved selections, defaulting to the first code
     * type name, the system charset and unescape switched on.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);

        SalvataggiFrame.carica(this, valoriSalvati);
        // Setting the code type fires the combo's action listener, which sets tipoCodice and
        // reloads the categories, so it must come before the category is restored.
        jComboBoxTipoCodice.setSelectedItem(valoriSalvati.getOrDefault("TipoCodice", interfacciaOrario.getDatiComuni().getNomiTipiCodice().isEmpty() ? null : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet().iterator().next()));
        jComboBoxCharset.setSelectedItem(valoriSalvati.getOrDefault("Charset", Charset.defaultCharset().toString()));
        jComboBoxCategoria.setSelectedItem(valoriSalvati.getOrDefault("Categoria", Charset.defaultCharset().toString()));
        jCheckBoxUnescape.setSelected((Boolean) valoriSalvati.getOrDefault("Unescape", true));
    }

    /**
     * Relies on the map created by caricaDati. A null selection is not written, so an earlier
     * saved value stays.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        if (null != jComboBoxTipoCodice.getSelectedItem())
			valoriSalvati.put("TipoCodice", jComboBoxTipoCodice.getSelectedItem());
        if (null != jComboBoxCharset.getSelectedItem())
			valoriSalvati.put("Charset", jComboBoxCharset.getSelectedItem());
        if (null != jComboBoxCategoria.getSelectedItem())
			valoriSalvati.put("Categoria", jComboBoxCategoria.getSelectedItem());
        valoriSalvati.put("Unescape", jCheckBoxUnescape.isSelected());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        placeHolderFile = new PlaceHolderTextField();
        jComboBoxCharset = new JComboBox<>();
        jLabelCharset = new JLabel();
        jComboBoxTipoCodice = new JComboBox<>();
        jLabelTipoCodice = new JLabel();
        jButtonOk = new JButton();
        jButtonAnnulla = new JButton();
        jButtonFile = new JButton();
        jComboBoxCategoria = new JComboBox<>();
        jLabelCategoria = new JLabel();
        jCheckBoxUnescape = new JCheckBox();

        // Closing is routed through close() so the timetable interface is released and the
        // settings are saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelCharset.setText("jLabel1");

        jComboBoxTipoCodice.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTipoCodiceActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jButtonOk.setText("jButton3");
        jButtonOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("aaaaa");
        jButtonAnnulla.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jButtonFile.setText("1");
        jButtonFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonFileActionPerformed(evt);
            }
        });

        jLabelCategoria.setText("jLabel1");

        jCheckBoxUnescape.setText("jCheckBox1");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxUnescape)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jComboBoxCharset, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelCharset)
                                .addGap(18, 18, 18)
                                .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelTipoCodice)
                                .addGap(18, 18, 18)
                                .addComponent(jComboBoxCategoria, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelCategoria)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(placeHolderFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonFile)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(placeHolderFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonFile))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxCharset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCharset)
                    .addComponent(jComboBoxTipoCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxCategoria, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelCategoria))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxUnescape)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jButtonOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonOkActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonOkActionPerformed
    {//GEN-HEADEREND:event_jButtonOkActionPerformed
        // A second click while an import runs does nothing.
        if (threadImportazione != null) {
            return;
        }
        // The import runs off the event thread so the frame can show progress and accept a cancel
        // request.
        threadImportazione = new ThreadImportazione(this);
        threadImportazione.start();
    }//GEN-LAST:event_jButtonOkActionPerformed

    private void jButtonFileActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonFileActionPerformed
    {//GEN-HEADEREND:event_jButtonFileActionPerformed
        JFileChooser jfc = new JFileChooser();

        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new SimpleFilter("xml"));

        // Reopens the chooser in the directory of the last selected file, kept in the map created
        // by caricaDati.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }

        int response = jfc.showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            placeHolderFile.setText(jfc.getSelectedFile().getPath());
            // Remembers the parent directory for the next time the chooser opens.
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
        }

    }//GEN-LAST:event_jButtonFileActionPerformed

    private void jComboBoxTipoCodiceActionPerformed(ActionEvent evt)//GEN-FIRST:event_jComboBoxTipoCodiceActionPerformed
    {//GEN-HEADEREND:event_jComboBoxTipoCodiceActionPerformed
        // The selection is null when the combo is empty, for instance after removeAllItems, which
        // leaves no code type.
        if (jComboBoxTipoCodice.getSelectedItem() == null) {
            tipoCodice = null;
        } else {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) jComboBoxTipoCodice.getSelectedItem());
        }

        // Category descriptions depend on the code type, so the list is rebuilt on every change.
        caricaCategorie();
    }//GEN-LAST:event_jComboBoxTipoCodiceActionPerformed

    private void jButtonAnnullaActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonAnnullaActionPerformed
    {//GEN-HEADEREND:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    private void caricaTipiCodice() {
        jComboBoxTipoCodice.removeAllItems();
        for (String nomeTipoCodice : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipoCodice.addItem(nomeTipoCodice);
        }
    }

    @Override
    public void print() {

    }

    @Override
    public void save() {

    }

    @Override
    public void close() {
        // Releases the timetable interface before saving settings and disposing the window; both
        // the window close button and Annulla come here.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        salvaDati();
        dispose();
    }

    private void caricaCharset() {
        Map<String, Charset> charsets = Charset.availableCharsets();

        jComboBoxCharset.removeAllItems();
        for (String descr : charsets.keySet()) {
            jComboBoxCharset.addItem(descr);
        }

        // Preselects the platform default charset; caricaDati may then restore a saved one.
        jComboBoxCharset.setSelectedItem(Charset.defaultCharset().toString());
    }

    /**
     * Returns false after warning the user when the trimmed name is empty, or when the file is
     * missing or unreadable; a name of only spaces reaches here as empty.
     */
    private boolean controllaFile(String fileName) {
        if (fileName.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportazioneCircolatoSNCFSMA.fileVuoto"),
                    testi.getString("ImportazioneCircolatoSNCFSMA.fileVuotoTitolo"),
                    TrenoOptionPane.WARNING_MESSAGE);
            return false;
        }

        File f = new File(fileName);
        if (!f.exists() || !f.canRead()) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("ImportazioneCircolatoSNCFSMA.fileNonValido"),
                    testi.getString("ImportazioneCircolatoSNCFSMA.fileNonValidoTitolo"),
                    TrenoOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Walks the route with i and the course entries with j. stato 0 means no entry has matched
     * yet, and 1 means matching has started, after which a mismatch returns null, so the course
     * must be one unbroken run of the route. With route A B C D and course B C, B matches at i=1
     * (j=1) and C at i=2 (j=2), so the result is 2-2+1=1. Course B D fails at C, and an unknown
     * station or an empty route also gives null.
     */
    private Integer getPosizioneCourse(List<DatiPercorsoLocalita> percorso, Timetable.Course course) {
        int stato = 0;

        int j = 0;
        for (int i = 0; i < percorso.size(); i++) {
            // Only the entry to be matched next is looked up, so an unknown station ends the
            // search as soon as it is reached.
            Integer idLocalita2 = mapDescrizioneLocalita.getOrDefault(course.entries.get(j).stationID, null);
            if (idLocalita2 == null) {
                return null;
            }
            if (percorso.get(i).idLocalita == idLocalita2) {
                j++;
                if (stato == 0) {
                    stato = 1;
                }
                if (j >= course.entries.size()) {
                    return i - j + 1;
                }

                continue;
            }

            if (stato == 1) {
                return null;
            }
        }

        return null;
    }

    /**
     * Shows the log window the first time a run records an event, then appends the message.
     */
    private void addEvent(String event) {
        if (!logVisibile) {
            logVisibile = true;
            log.setVisible(true);
        }
        log.addEvent(event);
    }

    /**
     * Creates an active train named after the course, with the chosen category, the route from
     * creaPercorso, the default periodicity and course.id recorded through setCambioNumero at 1.
     * When no route can be built, the train is deleted. On NoTrainSetDefinedException its message
     * is shown; other exceptions delete the train if it was created. Every failure returns null.
     */
    private IDTreno creaTreno(Timetable.Course course) {
        IDTreno idTreno = null;
        try {
            idTreno = interfacciaOrario.getTreni().creaNuovoTreno();
            interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
            interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idCategoria);
            interfacciaOrario.getTreni().setNomeTreno(idTreno, course.id);

            LinkedList<DatiPercorsoLocalita> percorso = creaPercorso(course, idTreno);

            if (percorso == null) {
                interfacciaOrario.getTreni().eliminaTreni(new HashSet<IDTreno>(Arrays.asList(idTreno)));
                return null;
            }

            interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
            interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
            interfacciaOrario.getTreni().setCambioNumero(idTreno, 1, course.id);
            return idTreno;
        } catch (NoTrainSetDefinedException ex) {
            TrenoOptionPane.showMessageDialog(this, ex.getMessage(), "", TrenoOptionPane.WARNING_MESSAGE);
            return null;
        } catch (Exception ex) {
            try {
                if (idTreno != null) {
                    interfacciaOrario.getTreni().eliminaTreni(new HashSet<IDTreno>(Arrays.asList(idTreno)));
                }
            } catch (PermessiException ex1) {
            }
        }
        return null;
    }

    /**
     * Rebuilds the category combo for the current code type and reselects the previously chosen
     * category by id rather than by text. For example, if category 7 reads "IC" under one code
     * type and "InterCity" under another, switching code types reselects "InterCity". With no code
     * type, the combo is left empty.
     */
    private void caricaCategorie() {
        //memorizzo quella precedentemente selezionata
        String precedenteSelezione = (String) jComboBoxCategoria.getSelectedItem();
        Integer precedenteId = mapDescrizioneCategorie.getOrDefault(precedenteSelezione, null);

        jComboBoxCategoria.removeAllItems();

        if (tipoCodice == null) {
            return;
        }

        mapDescrizioneCategorie = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Categories with no description under this code type are left out; when two descriptions
        // differ only in case, the later category in the ordered list replaces the earlier.
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            String desc = dct.getDescrizione(tipoCodice);
            if (desc == null) {
                continue;
            }
            mapDescrizioneCategorie.put(desc, dct.getID());
        }

        for (Map.Entry<String, Integer> e : mapDescrizioneCategorie.entrySet()) {
            jComboBoxCategoria.addItem(e.getKey());
            if (e.getValue().equals(precedenteId)) {
                jComboBoxCategoria.setSelectedItem(e.getKey());
            }
        }
    }

    /**
     * Builds the route of a new train from the course entries, attaching to each stop the arc that
     * leads to the next one. Returns null, after which the caller deletes the train, for an
     * unknown station, a missing arc, an entry with no times or a middle entry with no departure.
     * Counters: stop k has passaggio k, and the arc leaving stop k also has k, because the arc
     * takes the value before the increment.
     */
    private LinkedList<DatiPercorsoLocalita> creaPercorso(Timetable.Course course, IDTreno idTreno) {
        LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
        int passaggio = 0;

        for (Timetable.TimetableEntry te : course.entries) {
            Integer idLocalita = mapDescrizioneLocalita.getOrDefault(te.stationID, null);
            if (idLocalita == null) {
                return null;
            }

            if (!percorso.isEmpty()) {
                DatiPercorsoArco dpa = new DatiPercorsoArco();

                int idLocalitaPrecedente = percorso.getLast().idLocalita;

                if (!mappaArchiEntranti.containsKey(idLocalita)) {
                    return null;
                }

                Set<DatiArco> setArchiUscenti = mappaArchiEntranti.get(idLocalita);

                if (setArchiUscenti.isEmpty()) {
                    return null;
                }

                // An arc is chosen among those entering this station by matching its source with
                // the previous stop; if several match, the first one the set yields wins.
                for (DatiArco da : setArchiUscenti) {
                    if (da.idLocalitaProvenienza == idLocalitaPrecedente) {
                        dpa.idArco = da.idArco;
                        break;
                    }
                }

                // An arc id of 0 is taken to mean that no arc joins the two stations.
                if (dpa.idArco == 0) {
                    return null;
                }

                dpa.idTreno = idTreno;
                dpa.passaggio = passaggio;

                // The arc is stored on the previous stop, the one it leaves from.
                percorso.getLast().datiPercorsoArco = dpa;
            }

            DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
            dpl.idLocalita = idLocalita;
            dpl.oraArrivo = parseOra(te.arrivalTime);
            dpl.oraPartenza = parseOra(te.departureTime);
            dpl.idTreno = idTreno;
            passaggio++;
            dpl.passaggio = passaggio;

            if(dpl.oraArrivo == null && dpl.oraPartenza == null){
                addEvent(MessageFormat.format(testi.getString("ImportazioneOTXML.orariMancanti"), course.id));
                return null;
            }

            // The first stop is a departure, and its arrival falls back to its departure time.
            if (percorso.isEmpty()) {
                dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                if(dpl.oraArrivo == null){
                    dpl.oraArrivo = dpl.oraPartenza;
                }
            } else if (percorso.size() >= course.entries.size() - 1) {
                dpl.tipoPassaggio = TipoPassaggio.ARRIVO;
                if(dpl.oraArrivo == null){
                    dpl.oraArrivo = dpl.oraPartenza;
                }
            } else {
                // A middle stop needs a departure. Equal arrival and departure, e.g. both
                // 10:00:00, make it a TRANSITO, and differing times make it a FERMATA.
                if(dpl.oraPartenza == null){
                    addEvent(MessageFormat.format(testi.getString("ImportazioneOTXML.orariMancanti"), course.id));
                    return null;
                }
                if(dpl.oraArrivo == null){
                    dpl.oraArrivo = dpl.oraPartenza;
                }
                dpl.tipoPassaggio = dpl.oraArrivo.equals(dpl.oraPartenza) ? TipoPassaggio.TRANSITO : TipoPassaggio.FERMATA;
            }

            percorso.addLast(dpl);
        }

        return percorso;
    }

    /**
     * Groups every arc under its destination location so creaPercorso can list the arcs entering a
     * station and pick the one leaving the previous stop.
     */
    private Map<Integer, Set<DatiArco>> creaMapArchiEntranti() {
        Map<Integer, Set<DatiArco>> m = new HashMap<>();
        for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
            if (!m.containsKey(da.idLocalitaDestinazione)) {
                m.put(da.idLocalitaDestinazione, new HashSet<DatiArco>());
            }
            m.get(da.idLocalitaDestinazione).add(da);
        }
        return m;
    }

    /**
     * Any exception from parsing yields null, which callers treat as no time given.
     */
    private Integer parseOra(String time) {
        try {
            return sdf.parse(time);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resets the lazy-show flag along with the new log, so each import opens its window only on
     * its own first event.
     */
    private void inizializzaLog() {
        logVisibile = false;
        log = new ParserLog();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Writes an HTML-unescaped copy of the file to the first free "<n>.tmp" in the same directory,
     * for example 0.tmp, or 1.tmp if 0.tmp exists. Lines are read and written with the selected
     * charset, and line endings are normalised. On an I/O error the partial path is still
     * returned.
     */
    private String unescape(String nomeFile) {
        int i = 0;
        String dir = new File(nomeFile).getParent();
        while (new File(dir + "/" + i + ".tmp").exists()) {
            i++;
        }
        String nomeFileUnescape = dir + "/" + i + ".tmp";

        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            // The same charset is used for reading and writing, so the copy keeps the original
            // encoding apart from the decoded entities.
            Charset charset = Charset.forName((String) jComboBoxCharset.getSelectedItem());
            br = new BufferedReader(new InputStreamReader(new FileInputStream(nomeFile), charset));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(nomeFileUnescape), charset));
            String strHTMLInput;
            while ((strHTMLInput = br.readLine()) != null) {
                // Each line is decoded on its own with the HTML 3 entity set, for example
                // "&egrave;" becomes "è".
                String strUnEscapeHTML = StringEscapeUtils.unescapeHtml3(strHTMLInput);
                bw.write(strUnEscapeHTML);
                bw.newLine();
            }
            br.close();
            bw.close();
        } catch (Exception ex) {
            try {
                br.close();
            } catch (Exception e) {
            }
            try {
                bw.close();
            } catch (Exception e) {
            }
        }
        return nomeFileUnescape;
    }

    /**
     * Worker created for each import; it only runs carica, and the field holding it is cleared
     * when carica finishes.
     */
    private class ThreadImportazione extends Thread {

        private final ImportazioneOTXML io;

        private ThreadImportazione(ImportazioneOTXML io) {
            this.io = io;
        }

        @Override
        public void run() {
            io.carica();
        }
    }
}
