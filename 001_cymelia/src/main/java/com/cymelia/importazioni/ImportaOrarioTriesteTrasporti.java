/*
 * Imports bus runs from a CSV timetable into the open scenario as trains, through a small Swing
 * window where the user picks a code type and a train category. The import button starts a worker
 * thread that reads the file line by line in a first pass, grouping stop records by day type, run
 * name and stop offset. A second pass in scriviOrario turns the runs grouped under day type 0 into
 * trains with paths routed over the infrastructure, and the result is then persisted. Stop and
 * category names are resolved to IDs through maps built from the descriptions of the selected code
 * type, so tipoCodice must be set before importing. The last directory and the chosen code type
 * are kept in this module's saved-values map between sessions.
 */
package com.cymelia.importazioni;

import com.cymelia.base.TrenoBase;
import com.cymelia.base.oraParser.MyTimeFormat;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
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
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiFestivitaNazionali;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.IDatiCategoriaTreno;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TipoPassaggio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ImportaOrarioTriesteTrasporti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {
    /**
     * Prefix of every text key in the resource bundle, and key of this window's entry in the
     * shared saved-values map.
     */
    private static final String nomeModulo = "ImportaOrarioTT";
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private ParserLog log;
    private Map<String, Integer> mapNomiFermate;
    private Map<String, Integer> mapNomiArchi;
    private Map<String, Integer> mapNomiCategorie;
    /**
     * Code type chosen in the combo; it decides which description of stops, arcs and categories
     * serves as the lookup name, and it stays null until the combo listener first runs.
     */
    private IDatiTipoCodice tipoCodice = null;
    private SimpleDateFormat sdf;
    private MyTimeFormat stf;
    /**
     * Result of the first pass: day type (0 weekdays, 1 Saturday, 2 Sunday) to run name to stop
     * offset to the stop record collected from the file.
     */
    private Map<Integer, Map<String, Map<Integer, DatiPercorsoLocalita>>> mapPercorsiBus;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Day indices of national holidays, compared with the value CalcoliDate.differenzaDate gives
     * from the scenario start, used to drop rows that fall on a holiday.
     */
    private Set<Integer> setGiorniFestivita;
    private Integer idClassifica;
    /**
     * Worker running the current import; while it is non-null a second click on the import button
     * does nothing.
     */
    private Thread thread;
    /**
     * Counters shown in the progress message, reset to zero at the start of each import.
     */
    private int treniSalvati, treniSaltati;
    /**
     * Read from the checkbox when an import starts, and chooses which row parser the first pass
     * uses.
     */
    private boolean infrastrutturaSeparata;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButtonAnnulla;
    private javax.swing.JButton jButtonImporta;
    private javax.swing.JCheckBox jCheckBoxInfrastrutturaSeparata;
    private javax.swing.JComboBox<String> jComboBoxCategoria;
    private javax.swing.JComboBox<String> jComboBoxTipiCodice;
    private javax.swing.JLabel jLabelClassifica;
    private javax.swing.JLabel jLabelTipoCodice;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form ImportaOrarioTriesteTrasporti
     */
    public ImportaOrarioTriesteTrasporti() {
        // Builds only the widgets: trenoBase, the timetable interface and the texts stay unset in
        // this constructor.
        initComponents();
        this.setIconImage(TrenoMain.trenoNaming.getWindowIcon());
    }

    /**
     * Creates new form ImportaOrarioTriesteTrasporti
     */
    public ImportaOrarioTriesteTrasporti(TrenoBase tb) {
        this.trenoBase = tb;
        // The interface is obtained before the checks, so the early return for a locked scenario
        // can release it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        try {
            testi = ResourceBundle.getBundle("com.cymelia.importazioni.testi", TrenoMain.lingua);
            // A bundle whose version key differs from the running program, or a missing bundle,
            // ends the whole application, not just this window.
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException e) {
            System.exit(0);
        }
        // On a locked scenario the user is warned and the constructor returns before
        // initComponents, so no widgets, formats or combo contents are created for this instance.
        if (!tb.datiScenario.editabile) {
            TrenoOptionPane.showMessageDialog(tb.trenoMain, testi.getString("Generic.importazioneTreniSuBloccato"), "", 2);
            InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
            return;
        }
        initComponents();
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        // Dates in the file are read as year/month/day; times go through the project's own format
        // with hours, minutes and seconds.
        sdf = new SimpleDateFormat("yyyy/MM/dd");
        stf = new MyTimeFormat("HH:mm:ss");
        jComboBoxTipiCodice.removeAllItems();
        for (String descrTipoCodice : interfacciaOrario.getDatiComuni().getNomiTipiCodice().keySet()) {
            jComboBoxTipiCodice.addItem(descrTipoCodice);
        }
        caricaTesti();
        // caricaDati comes after the combo is filled: selecting the saved code type there can run
        // the combo listener, which sets tipoCodice and loads the categories.
        caricaDati();
    }

    /**
     * Replaces the placeholder widget texts with localized strings looked up under the module
     * prefix; a missing key throws MissingResourceException out of the constructor.
     */
    private void caricaTesti() {
        setTitle(testi.getString(nomeModulo + ".titolo"));
        jLabelTipoCodice.setText(testi.getString(nomeModulo + ".tipoCodice"));
        jLabelClassifica.setText(testi.getString(nomeModulo + ".classifica"));
        jButtonImporta.setText(testi.getString(nomeModulo + ".importa"));
        jButtonAnnulla.setText(testi.getString(nomeModulo + ".annulla"));
        jCheckBoxInfrastrutturaSeparata.setText(testi.getString(nomeModulo + ".infrastrutturaSeparata"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jLabelTipoCodice = new javax.swing.JLabel();
        jComboBoxTipiCodice = new javax.swing.JComboBox<>();
        jButtonImporta = new javax.swing.JButton();
        jButtonAnnulla = new javax.swing.JButton();
        jComboBoxCategoria = new javax.swing.JComboBox<>();
        jLabelClassifica = new javax.swing.JLabel();
        jCheckBoxInfrastrutturaSeparata = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setResizable(false);
        // Closing the window goes through close(), so settings are saved and the interface
        // released just as with the cancel button.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        jComboBoxTipiCodice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTipiCodiceActionPerformed(evt);
            }
        });

        jButtonImporta.setText("jButton1");
        jButtonImporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton2");
        jButtonAnnulla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelClassifica.setText("jLabel2");

        jCheckBoxInfrastrutturaSeparata.setSelected(true);
        jCheckBoxInfrastrutturaSeparata.setText("jCheckBox1");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jCheckBoxInfrastrutturaSeparata))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jButtonImporta)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 84, Short.MAX_VALUE)
                        .addComponent(jLabelClassifica)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jComboBoxCategoria, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelClassifica))
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabelTipoCodice)
                        .addComponent(jComboBoxTipiCodice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxInfrastrutturaSeparata)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonImporta)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the import on its own thread so the window stays responsive; the finally block clears
     * the thread reference and calls sblocca even when importa throws, so a later import can
     * start.
     */
    private void jButtonImportaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonImportaActionPerformed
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
    }//GEN-LAST:event_jButtonImportaActionPerformed

    /**
     * Runs on the worker thread: checks that a category is chosen, asks for a CSV file, builds the
     * lookup maps for the current code type, parses every line, writes the trains and persists the
     * result. Cancelling the file dialog ends it with nothing changed.
     */
    private void importa() {
        String selCategoria = (String) jComboBoxCategoria.getSelectedItem();
        if (selCategoria == null) {
            TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo + ".classificaNonSelezionata"),
                    testi.getString(nomeModulo + ".classificaNonSelezionataTitolo"), 2);
            return;
        }
        infrastrutturaSeparata = this.jCheckBoxInfrastrutturaSeparata.isSelected(); // in questo caso l'identificativo della fermata è composto da due componenti: linea+nometappa
        treniSalvati = 0;
        treniSaltati = 0;
        // Dropping the old log makes addEvent open a fresh log window on this import's first
        // event.
        log = null;
        // The category combo only lists keys of mapNomiCategorie, so this lookup finds the ID of
        // the category the user chose.
        idClassifica = mapNomiCategorie.get(selCategoria);
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(true);
        jfc.setDialogTitle(testi.getString(nomeModulo + ".apriTT"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter filter = new SimpleFilter("csv");
        jfc.setFileFilter(filter);
        // Relies on caricaDati having created this module's map; the last directory used is stored
        // there as a File.
        if (TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory") != null) {
            jfc.setCurrentDirectory((File) TrenoMain.defaultData.salvataggi.get(nomeModulo).get("Directory"));
        }
        int response = jfc.showOpenDialog(this); //Show the dialog; wait until the dialog closes
        if (response == JFileChooser.APPROVE_OPTION) { //The user has selected a file
            // The progress display becomes indeterminate and non-cancellable for the whole import.
            setInCaricamento(testi.getString(nomeModulo + ".importazione"));
            setAnnullabile(false);
            setIndeterminate(true);
            TrenoMain.defaultData.salvataggi.get(nomeModulo).put("Directory", jfc.getSelectedFile().getParentFile());
            File f = jfc.getSelectedFile();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                // utilizzo un metodo a passi, usando una struttura dati come strumento di elaborazione
                Collection<DatiFestivitaNazionali> festivita = interfacciaOrario.getPeriodicita().getFestivitaNazionali();
                // Rebuilt on every import, so holidays changed since the previous import are taken
                // into account.
                setGiorniFestivita = new HashSet<>();
                for (DatiFestivitaNazionali dfn : festivita) {
                    setGiorniFestivita.add(dfn.data);
                }
                mapNomiFermate = new HashMap<>();
                // Stops are keyed by their description in the selected code type; if two stops
                // share a description, the one met later in iteration wins, and rows naming that
                // description resolve to it.
                for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                    mapNomiFermate.put(dl.getDescrizione(tipoCodice), dl.idLocalita);
                }
                mapNomiArchi = new HashMap<>();
                for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                    mapNomiArchi.put(da.getDescrizione(tipoCodice), da.idArco);
                }
                mapPercorsiBus = new HashMap<>();

                String line = br.readLine();
                // First pass over every line: a line whose date or time fails to parse is logged
                // and skipped, while other runtime exceptions, such as an unknown stop name or a
                // short row, leave this method and end the import.
                while (line != null) {
                    if (infrastrutturaSeparata) {
                        processaRigaPasso1InfrastrutturaSeparata(line);
                    } else {
                        processaRigaPasso1(line);
                    }
                    line = br.readLine();
                }
                br.close();
                // Second pass: trains are written only after the whole file has been read, and the
                // save follows them.
                scriviOrario();
                setMessaggio(testi.getString("ImportaOrarioOT.salvataggio"));
                PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
            } catch (IOException ex) {
                Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
            }
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonAnnullaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAnnullaActionPerformed
        close();
    }//GEN-LAST:event_jButtonAnnullaActionPerformed

    /**
     * Runs when the selected code type changes: it stores the new tipoCodice and reloads the
     * category list with that code type's descriptions.
     */
    private void jComboBoxTipiCodiceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceActionPerformed
        String sel = (String) jComboBoxTipiCodice.getSelectedItem();
        if (sel != null) {
            tipoCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome(sel);
            aggiornaCategorie();
        }
    }//GEN-LAST:event_jComboBoxTipiCodiceActionPerformed

    /**
     * Persists the window's saved state together with the chosen code type name, which caricaDati
     * reads back next time.
     */
    private void salvaDati() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        valoriSalvati.put("TipoCodice", jComboBoxTipiCodice.getSelectedItem());
    }

    /**
     * Ensures this module has a saved-values map, restores the window state and reselects the
     * saved code type; when the stored name does not resolve to a code type, the mandatory default
     * code type is chosen instead.
     */
    private void caricaDati() {
        if (!TrenoMain.defaultData.salvataggi.containsKey(nomeModulo)) {
            TrenoMain.defaultData.salvataggi.put(nomeModulo, new HashMap<String, Object>());
        }
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get(nomeModulo);
        SalvataggiFrame.carica(this, valoriSalvati);
        IDatiTipoCodice dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceDaNome((String) valoriSalvati.getOrDefault("TipoCodice", ""));
        if (dtc == null) {
            dtc = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault();
        }
        jComboBoxTipiCodice.setSelectedItem(dtc.getDescrizione());
    }

    /**
     * Saves the settings while the widgets still exist, then releases the timetable interface
     * taken in the constructor and disposes the window.
     */
    @Override
    public void close() {
        super.closeTrenoFrame();
        salvaDati();
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        this.dispose();
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    @Override
    public void aggiornaBottoneSalva() {
    }

    /**
     * Parses one semicolon-separated row and merges it into mapPercorsiBus. Columns used: 0 date,
     * 2 run name, 6 stop offset, 7 stop name, 12 arrival, 13 departure.
     */
    private void processaRigaPasso1(String line) {
        String[] ln = line.split(";");
        try {
            String giorn = ln[0]; //corsa_data
            Date giorno = sdf.parse(giorn);
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, giorno);
            if (setGiorniFestivita.contains(giornata)) {
                return;
            }
            // For a Saturday giornoSettimanale returns 5, so tipoGiorno becomes 1; Sunday gives 6
            // and thus 2; Monday to Friday give 0 to 4 and keep tipoGiorno at 0.
            int giornoSettimanale = giornoSettimanale(giorno); //0 --> lunedì ecc.
            int tipoGiorno = 0;
            if (giornoSettimanale >= 5) { // sabato, domenica
                tipoGiorno = giornoSettimanale - 4; // 1 --> sabato, 2 --> domenica
            }
            Map<String, Map<Integer, DatiPercorsoLocalita>> mapPercorsiBusGiornata = mapPercorsiBus.get(tipoGiorno);
            if (mapPercorsiBusGiornata == null) {
                mapPercorsiBusGiornata = new HashMap<>();
                mapPercorsiBus.put(tipoGiorno, mapPercorsiBusGiornata);
            }
            String nomeCorsa = ln[2]; // CORSA
            int progressiva = Integer.parseInt(ln[6]); //OFFSET_FERMATA
            String nomeFermata = ln[7]; // NOME_FERMATA
            String oraArrivo = ln[12]; // ORA_ARRIVO
            String oraPartenza = ln[13]; // ORA_PARTENZA
            // An unknown stop name makes get return null, and the unboxing throws
            // NullPointerException, which the ParseException handler below does not catch.
            int idFermata = mapNomiFermate.get(nomeFermata);
            Map<Integer, DatiPercorsoLocalita> mdpl = mapPercorsiBusGiornata.get(nomeCorsa);
            if (mdpl == null) {
                mdpl = new HashMap<>();
                mapPercorsiBusGiornata.put(nomeCorsa, mdpl);
            }
            // A run and offset seen again, for example on another date of the same day type, only
            // completes or cross-checks the record stored first.
            if (mdpl.containsKey(progressiva)) {
                // registra l'orario solo se concorde
                DatiPercorsoLocalita dpl = mdpl.get(progressiva);
                // A later row with NOTVALID in either time column adds nothing.
                if (oraArrivo.equals("NOTVALID") || oraPartenza.equals("NOTVALID")) {
                    return;
                }
                int oa = stf.parse(oraArrivo);
                int op = stf.parse(oraPartenza);
                // If the stored record still lacks times, the first valid pair fills them;
                // otherwise a differing stop or time only raises a warning dialog, and the stored
                // values stay.
                if (dpl.oraArrivo == null || dpl.oraPartenza == null) {
                    dpl.oraArrivo = oa;
                    dpl.oraPartenza = op;
                } else if (dpl.idLocalita != idFermata || dpl.oraArrivo != oa || dpl.oraPartenza != op) {
                    TrenoOptionPane.showMessageDialog(this, "Orario diversi per la corsa " + nomeCorsa, 2);
                }
            } else {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = idFermata;
                dpl.passaggio = progressiva;
                dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                // NOTVALID in either column leaves both times null, to be filled by a later row
                // or, in scriviOrario, by copying or interpolation.
                if (!(oraArrivo.equals("NOTVALID") || oraPartenza.equals("NOTVALID"))) {
                    dpl.oraArrivo = stf.parse(oraArrivo);
                    dpl.oraPartenza = stf.parse(oraPartenza);
                }
                mdpl.put(progressiva, dpl);
            }
        } catch (ParseException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same merge as processaRigaPasso1, but for comma-separated rows, where the line name is in
     * column 3 and the times are in columns 8 and 9.
     */
    private void processaRigaPasso1InfrastrutturaSeparata(String line) {
        String[] ln = line.split(",");
        try {
            String giorn = ln[0]; //corsa_data
            Date giorno = sdf.parse(giorn);
            int giornata = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, giorno);
            if (setGiorniFestivita.contains(giornata)) {
                return;
            }
            int giornoSettimanale = giornoSettimanale(giorno); //0 --> lunedì ecc.
            int tipoGiorno = 0;
            if (giornoSettimanale >= 5) { // sabato, domenica
                tipoGiorno = giornoSettimanale - 4; // 1 --> sabato, 2 --> domenica
            }
            Map<String, Map<Integer, DatiPercorsoLocalita>> mapPercorsiBusGiornata = mapPercorsiBus.get(tipoGiorno);
            if (mapPercorsiBusGiornata == null) {
                mapPercorsiBusGiornata = new HashMap<>();
                mapPercorsiBus.put(tipoGiorno, mapPercorsiBusGiornata);
            }
            String nomeCorsa = ln[2]; // CORSA
            String nomeLinea = ln[3]; // LINEA
            int progressiva = Integer.parseInt(ln[6]); //OFFSET_FERMATA
            String nomeFermata = ln[7]; // NOME_FERMATA
            String oraArrivo = ln[8]; // ORA_ARRIVO
            String oraPartenza = ln[9]; // ORA_PARTENZA
            // Stops are looked up as line name, a vertical bar and stop name, so the same stop
            // name on two lines maps to two stops; a row with line L1 and stop Centrale looks up
            // "L1|Centrale".
            nomeFermata = nomeLinea + "|" + nomeFermata;
            int idFermata = mapNomiFermate.get(nomeFermata);
            Map<Integer, DatiPercorsoLocalita> mdpl = mapPercorsiBusGiornata.get(nomeCorsa);
            if (mdpl == null) {
                mdpl = new HashMap<>();
                mapPercorsiBusGiornata.put(nomeCorsa, mdpl);
            }
            if (mdpl.containsKey(progressiva)) {
                // registra l'orario solo se concorde
                DatiPercorsoLocalita dpl = mdpl.get(progressiva);
                if (oraArrivo.equals("NOTVALID") || oraPartenza.equals("NOTVALID")) {
                    return;
                }
                int oa = stf.parse(oraArrivo);
                int op = stf.parse(oraPartenza);
                if (dpl.oraArrivo == null || dpl.oraPartenza == null) {
                    dpl.oraArrivo = oa;
                    dpl.oraPartenza = op;
                } else if (dpl.idLocalita != idFermata || dpl.oraArrivo != oa || dpl.oraPartenza != op) {
                    TrenoOptionPane.showMessageDialog(this, "Orario diversi per la corsa " + nomeCorsa, 2);
                }
            } else {
                DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                dpl.idLocalita = idFermata;
                dpl.passaggio = progressiva;
                dpl.tipoPassaggio = TipoPassaggio.FERMATA;
                if (!(oraArrivo.equals("NOTVALID") || oraPartenza.equals("NOTVALID"))) {
                    dpl.oraArrivo = stf.parse(oraArrivo);
                    dpl.oraPartenza = stf.parse(oraPartenza);
                }
                mdpl.put(progressiva, dpl);
            }
        } catch (ParseException ex) {
            Logger.getLogger("mainLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Counts one run as saved or skipped and refreshes the message; the bundle text takes the
     * saved count as argument 0 and the skipped count as argument 1.
     */
    private void aggiornaProgresso(boolean fatto) {
        if (fatto) {
            treniSalvati++;
        } else {
            treniSaltati++;
        }
        setMessaggio(MessageFormat.format(testi.getString(nomeModulo + ".importazione2"), treniSalvati, treniSaltati));
    }

    /**
     * Second pass: each run becomes a new train whose path is built stop by stop over the
     * infrastructure, then timed, interpolated and configured. A run whose number already belongs
     * to a train is logged and counted as skipped.
     */
    private void scriviOrario() {
        UtilitaModificaPercorsoTreno umpt = new UtilitaModificaPercorsoTreno(interfacciaOrario);
        Map<String, Map<Integer, DatiPercorsoLocalita>> mapPercorsiBusGiornata = mapPercorsiBus.get(0); // viene preso solo uno dei casi
        Iterator<String> iNumeroCorsa = mapPercorsiBusGiornata.keySet().iterator();
        while (iNumeroCorsa.hasNext()) {
            IDTreno idTreno = null;
            try {
                String numeroCorsa = iNumeroCorsa.next();
                Map<Integer, DatiPercorsoLocalita> mdpl = mapPercorsiBusGiornata.get(numeroCorsa);
                // Stop offsets are sorted ascending so the path follows the stop order in the
                // file; offsets 3, 1, 2 are visited as 1, 2, 3.
                LinkedList<Integer> passaggi = new LinkedList<>(mdpl.keySet());
                Collections.sort(passaggi);
                Iterator<Integer> iPassaggi = passaggi.iterator();
                LinkedList<DatiPercorsoLocalita> percorso = new LinkedList<>();
                idTreno = interfacciaOrario.getTreni().getIDTrenoDaNumero(numeroCorsa);
                if (idTreno != null) {
                    addEvent(MessageFormat.format(testi.getString(nomeModulo + ".corsaGiaPresente"), numeroCorsa));
                    aggiornaProgresso(false);
                    continue;
                }
                // The train is created before its path so that path elements can reference its ID
                // and the catch below can delete it if a later step fails.
                idTreno = interfacciaOrario.getTreni().creaNuovoTreno();

                while (iPassaggi != null && iPassaggi.hasNext()) {
                    int passaggio = iPassaggi.next();
                    DatiPercorsoLocalita dplOrig = mdpl.get(passaggio);
                    // The first stop becomes the departure, as a new record, so the first-pass
                    // record is left unchanged.
                    if (percorso.isEmpty()) {
                        DatiPercorsoLocalita dpl = new DatiPercorsoLocalita();
                        dpl.idLocalita = dplOrig.idLocalita;
                        dpl.oraArrivo = dplOrig.oraArrivo;
                        dpl.oraPartenza = dplOrig.oraPartenza;
                        dpl.orarioInterpolato = false;
                        dpl.idTreno = idTreno;
                        dpl.tipoPassaggio = TipoPassaggio.PARTENZA;
                        percorso.add(dpl);
                        continue;
                    }
                    // esiste già un percorso precedente
                    UtilitaModificaPercorsoTreno.Risultato risultato = umpt.prolungaPercorsoFinoALocalita(percorso, dplOrig.idLocalita, UtilitaModificaPercorsoTreno.TipoPesi.NUMERO_ARCHI_ATTRAVERSATI, null);
                    if (UtilitaModificaPercorsoTreno.Risultato.OK != risultato) {
                        addEvent(MessageFormat.format(testi.getString(nomeModulo + ".percorsoNonFattibile"), numeroCorsa));
                        break;
                    }
                    DatiPercorsoLocalita dpl = percorso.getLast();
                    dpl.oraArrivo = dplOrig.oraArrivo;
                    dpl.oraPartenza = dplOrig.oraPartenza;
                    // A stop with one time gets the other copied: a null arrival with a set
                    // departure ends with both equal. Only when both were null does oraArrivo stay
                    // null, and then the stop is marked for interpolation unless it is the last
                    // one.
                    if (dpl.oraArrivo == null) {
                        dpl.oraArrivo = dpl.oraPartenza;
                    }
                    if (dpl.oraPartenza == null) {
                        dpl.oraPartenza = dpl.oraArrivo;
                    }
                    dpl.orarioInterpolato = (iPassaggi.hasNext() && dpl.oraArrivo == null) ? true : false;
                    // Takes the type from the first-pass record, FERMATA, replacing whatever type
                    // the path extension gave this element.
                    dpl.tipoPassaggio = dplOrig.tipoPassaggio;
                }
                if (!percorso.isEmpty()) {
                    // The last element of the path, including one where routing stopped early,
                    // becomes the arrival.
                    percorso.getLast().tipoPassaggio = TipoPassaggio.ARRIVO;
                }
                // Stops marked for interpolation get their times here, before the path is stored
                // on the train.
                UtilitaInterpolazioneOrario.applicaInterpolazioniOrario(interfacciaOrario, percorso, false);
                interfacciaOrario.getTreni().setPercorsoTreno(idTreno, percorso);
                interfacciaOrario.getTreni().setTrenoAttivo(idTreno, true);
                interfacciaOrario.getTreni().setCategoriaTreno(idTreno, idClassifica);
                interfacciaOrario.getTreni().setPeriodicitaTrenoDefault(idTreno);
                interfacciaOrario.getTreni().setNumeroTreno(idTreno, numeroCorsa);
                aggiornaProgresso(true);
            } catch (NoTrainSetDefinedException ex) {
                TrenoOptionPane.showMessageDialog(this, ex.getMessage(), 2);
                aggiornaProgresso(false);
            } catch (Exception ex) {
                if (idTreno != null) {
                    try {
                        interfacciaOrario.getTreni().eliminaTreno(idTreno);
                    } catch (PermessiException e) {
                    }
                }
                aggiornaProgresso(false);
            }
        }
    }

    /**
     * Maps the calendar day of week to 0 for Monday through 6 for Sunday, and to -1 for any other
     * value; the day is taken in the default time zone of a new GregorianCalendar.
     */
    private int giornoSettimanale(Date data) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(data);
        int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        int giorno = -1;
        switch (dayOfWeek) {
            case GregorianCalendar.SUNDAY:
                giorno = 6;
                break;
            case GregorianCalendar.MONDAY:
                giorno = 0;
                break;
            case GregorianCalendar.TUESDAY:
                giorno = 1;
                break;
            case GregorianCalendar.WEDNESDAY:
                giorno = 2;
                break;
            case GregorianCalendar.THURSDAY:
                giorno = 3;
                break;
            case GregorianCalendar.FRIDAY:
                giorno = 4;
                break;
            case GregorianCalendar.SATURDAY:
                giorno = 5;
                break;
            default:
                giorno = -1;
        }
        return giorno;
    }

    /**
     * Rebuilds the category combo from the current code type's descriptions, sorted ignoring case.
     * With no code type the combo is left empty and mapNomiCategorie keeps its previous content.
     * Names that differ only by case, such as Bus and BUS, appear once in the combo while the map
     * holds both.
     */
    private void aggiornaCategorie() {
        jComboBoxCategoria.removeAllItems();
        if (tipoCodice == null) {
            return;
        }
        mapNomiCategorie = new HashMap<>();
        TreeSet<String> ts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiCategoriaTreno dct : interfacciaOrario.getDatiComuni().getCategorieTreni().getCategorieOrdinate()) {
            mapNomiCategorie.put(dct.getDescrizione(tipoCodice), dct.getID());
            ts.add(dct.getDescrizione(tipoCodice));
        }
        for (String s : ts) {
            jComboBoxCategoria.addItem(s);
        }
    }

    /**
     * Opens the parse-log window on the first event of an import and appends each message to it.
     */
    private void addEvent(String format) {
        if (log == null) {
            log = new ParserLog();
            log.setVisible(true);
        }
        log.addEvent(format);
    }
}
