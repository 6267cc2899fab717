/*
 * Shows, in a sortable four-column table, the TrenoCircolatoSenzaPianificato rows that DBConnector
 * returns for either one corridor or one station. Each query covers a date range and the code type
 * chosen in the bottom combo. The constructor loads the saved values for this window, fills the
 * corridor and station combos from the timetable infrastructure and restores the earlier choices.
 * Each Aggiorna button turns the two date pickers into day offsets from the scenario start and
 * empties the table. It then runs the query on a SwingWorker and puts the result into the table
 * model on the event thread. Closing the window, by the frame or through close(), writes the
 * choices back, releases the timetable interface and disposes the frame.
 */
package com.cymelia.circolato;

import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiCorridoio;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Of the AcceleratedWindow and TimetableRefreshable callbacks, only close() has a body here; it
 * runs the same save-and-dispose path as the window's close button.
 */
public class CircolatoSenzaPianificatoViewer extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Loaded in the constructor and also read by the inner table model for its column headers, so
     * it must be set before the table asks for them.
     */
    private ResourceBundle testi;
    private TrenoBase trenoBase;
    /**
     * Used only to format the picker dates when saving; parsing in the constructor uses separate
     * instances with the same dd/MM/yyyy pattern, so saved and restored strings match.
     */
    private SimpleDateFormat sdf;
    /**
     * Every table query goes through this connector, called from SwingWorker background threads.
     */
    private DBConnector con;
    private TipoCodiceComboBoxModel tipoCodiceModel;
    private boolean inizializzato;
    /**
     * The Aggiorna handlers swap its list out as a whole and then fire a data change; they never
     * edit the list in place.
     */
    private CircolatoSenzaPianificatoViewerTableModel tableModel;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Created at field initialisation rather than in the constructor, so they already exist when
     * initComponents hands them to the two combos.
     */
    private final DefaultComboBoxModel<Corridoio> comboBoxCorridoiModel = new DefaultComboBoxModel<Corridoio>();
    private final DefaultComboBoxModel<Stazione> comboBoxStazioniModel = new DefaultComboBoxModel<Stazione>();
    
    /**
     * Builds only the Swing components: no resource bundle, connector, table model or code-type
     * model is created, so the table and code-type combo receive null models.
     */
    public CircolatoSenzaPianificatoViewer() {
        initComponents();
    }

    public CircolatoSenzaPianificatoViewer(TrenoBase tb) {
        super();
        // The factory is keyed by this window; formWindowClosing releases the same key, so each
        // frame opened with this constructor must eventually pass through that method.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        trenoBase = tb;
        inizializzato = false;
        // Needs trenoBase already assigned, since it reads the main connection and the scenario id
        // from it.
        con = new DBConnector(trenoBase.trenoMain.connection, trenoBase.datiScenario.idScenario);
        try {
            // If the bundle is missing, or its VersioneProgramma text differs from
            // TrenoMain.versioneProgramma, the whole JVM exits without any message.
            testi = ResourceBundle.getBundle("com.cymelia.circolato.testi", TrenoMain.lingua);
            if (!testi.getString("VersioneProgramma").equals(TrenoMain.versioneProgramma)) {
                System.exit(0);
            }
        } catch (MissingResourceException mre) {
            System.exit(0);
        }
        // Both models must exist before initComponents, which attaches tableModel to the table and
        // tipoCodiceModel to the code-type combo.
        tableModel = new CircolatoSenzaPianificatoViewerTableModel();
        tipoCodiceModel = new TipoCodiceComboBoxModel(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice());
        initComponents();
        sdf = new SimpleDateFormat("dd/MM/yyyy");
        datePickerDa.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerDa.setShowNoneButton(false);
        datePickerA.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerA.setShowNoneButton(false);
        setTitle(testi.getString("CircolatoSenzaPianificatoViewer.titolo"));
        jLabelCorridoio.setText(testi.getString("CircolatoSenzaPianificatoViewer.corridoio"));
        jLabelLocalita.setText(testi.getString("CircolatoSenzaPianificatoViewer.localita"));
        jButtonAggiornaCorridoio.setText(testi.getString("CircolatoSenzaPianificatoViewer.aggiorna"));
        jButtonAggiornaLocalita.setText(testi.getString("CircolatoSenzaPianificatoViewer.aggiorna"));
        jLabelCircolatoDa.setText(testi.getString("CircolatoSenzaPianificatoViewer.circolatoDa"));
        jLabelCircolatoA.setText(testi.getString("CircolatoSenzaPianificatoViewer.circolatoA"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        // inizializza i valori precedentemente salvati
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoSenzaPianificatoViewer");
        SalvataggiFrame.carica(this, valoriSalvati);
        // imposta le vetoPolicy degli spinner delle date
        VetoPolicy vp = new CustomVetoPolicy(trenoBase.datiScenario.dataInizio, trenoBase.datiScenario.dataFine);
        datePickerDa.setVetoPolicy(vp);
        datePickerA.setVetoPolicy(vp);
        // imposta le date degli spinner
        if (valoriSalvati.get("CircolatoDa") != null) {
            try {
                datePickerDa.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(valoriSalvati.get("CircolatoDa").toString()));
            } catch (PropertyVetoException ex) {
                try {
                    datePickerDa.setDate(trenoBase.datiScenario.dataInizio);
                } catch (PropertyVetoException ex1) {
                    Logger.getLogger(CircolatoSenzaPianificatoViewer.class.getName()).log(Level.SEVERE, null, ex1);
                }
            } catch (ParseException ex) {
            }
        } else {
            try {
                datePickerDa.setDate(trenoBase.datiScenario.dataInizio);
            } catch (PropertyVetoException ex) {
            }
        }
        // Same restore rules as the start date, but a vetoed value falls back to the scenario end
        // date.
        if (valoriSalvati.get("CircolatoA") != null) {
            try {
                datePickerA.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(valoriSalvati.get("CircolatoA").toString()));
            } catch (PropertyVetoException ex) {
                try {
                    datePickerA.setDate(trenoBase.datiScenario.dataFine);
                } catch (PropertyVetoException ex1) {
                    Logger.getLogger(CircolatoSenzaPianificatoViewer.class.getName()).log(Level.SEVERE, null, ex1);
                }
            } catch (ParseException ex) {
            }
        } else {
            try {
                datePickerA.setDate(trenoBase.datiScenario.dataFine);
            } catch (PropertyVetoException ex) {
            }
        }
        // The comparator indexes must stay in step with the four columns of
        // CircolatoSenzaPianificatoViewerTableModel; column 3 holds the count and sorts
        // numerically, the others sort as text ignoring case.
        TableRowSorter<CircolatoSenzaPianificatoViewerTableModel> trs =
            new TableRowSorter<CircolatoSenzaPianificatoViewerTableModel>(tableModel);
        trs.setComparator(0, String.CASE_INSENSITIVE_ORDER); //String
        trs.setComparator(1, String.CASE_INSENSITIVE_ORDER); //String
        trs.setComparator(2, String.CASE_INSENSITIVE_ORDER); //String
        trs.setComparator(3, Comparator.naturalOrder());     //Integer
        jTable.setRowSorter(trs);
        // A missing key unboxes null and throws, and a non-Integer value fails the cast; either
        // way the catch keeps the model's default code type.
        try {
            int idTipoCodice = (Integer) valoriSalvati.get("TipoCodice");
            tipoCodiceModel.setSelectedItemId(idTipoCodice);
        } catch (Exception e) {
        }
        // Runs after the code type is restored, because station names are picked by the selected
        // code type.
        refreshCorridoiLocalita();
        inizializzato = true;
        // Item di menu che permettono di esportare la tabella in Excel Clipboard
        new ExcelAdapter(jTable); 
        // Calls the code-type handler directly with a null event, which only rebuilds the corridor
        // and station combos a second time.
        jComboBoxTipiCodiceItemStateChanged(null);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTable = new JTable();
        jLabelCorridoio = new JLabel();
        jComboCorridoi = new JComboBox<>();
        jLabelCircolatoDa = new JLabel();
        jLabelCircolatoA = new JLabel();
        jButtonAggiornaCorridoio = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        datePickerDa = new DatePicker();
        datePickerA = new DatePicker();
        jProgressBar1 = new JProgressBar();
        jLabelLocalita = new JLabel();
        jComboStazioni = new JComboBox<>();
        jButtonAggiornaLocalita = new JButton();

        // Disposing on close plus the windowClosing listener below means formWindowClosing always
        // runs before the frame goes away.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // tableModel is the field built in the full constructor; with the no-argument constructor
        // it is still null here.
        jTable.setModel(tableModel);
        jScrollPane1.setViewportView(jTable);

        jLabelCorridoio.setText("Corridoio");

        jComboCorridoi.setModel(comboBoxCorridoiModel);

        jLabelCircolatoDa.setText("Dal");

        jLabelCircolatoA.setText("Al");

        jButtonAggiornaCorridoio.setText("Aggiorna");
        jButtonAggiornaCorridoio.setToolTipText("");
        jButtonAggiornaCorridoio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiornaCorridoioActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel2");

        // JComboBox reports both a DESELECTED and a SELECTED event for one change of choice, so
        // the combos are rebuilt twice per switch of code type.
        jComboBoxTipiCodice.setModel(tipoCodiceModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jLabelLocalita.setText("Località");

        jComboStazioni.setModel(comboBoxStazioniModel);

        jButtonAggiornaLocalita.setText("Aggiorna");
        jButtonAggiornaLocalita.setToolTipText("");
        jButtonAggiornaLocalita.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAggiornaLocalitaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Two rows of label, combo and Aggiorna button, with the Dal and Al pickers on the right,
        // the stretching table below them, then the code-type combo and progress bar at the
        // bottom.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jScrollPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabelTipoCodice)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(jLabelCorridoio)
                            .addComponent(jLabelLocalita, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jComboCorridoi, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonAggiornaCorridoio, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelCircolatoDa))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jComboStazioni, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButtonAggiornaLocalita, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabelCircolatoA)))
                        .addGap(4, 4, 4)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                             .addComponent(datePickerDa, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                             .addComponent(datePickerA, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelCorridoio)
                        .addComponent(jComboCorridoi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelCircolatoDa)
                        .addComponent(jButtonAggiornaCorridoio))
                    .addComponent(datePickerDa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelCircolatoA)
                        .addComponent(jLabelLocalita)
                        .addComponent(jComboStazioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonAggiornaLocalita))
                    .addComponent(datePickerA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                .addGap(8, 8, 8)
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelTipoCodice)
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Sizes the frame to the preferred layout; SalvataggiFrame.carica in the constructor runs
        // afterwards with the saved values.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Both day numbers are offsets that CalcoliDate.differenzaDate computes from the scenario
     * start date, so the connector receives indices rather than dates.
     */
    private void jButtonAggiornaCorridoioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAggiornaCorridoioActionPerformed
        int giornoInizioCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerDa.getDate());
        int giornoFineCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerA.getDate());
        // Requires a selected corridor; with an empty combo getSelectedItem returns null and the
        // cast call throws NullPointerException before any query starts.
        int idCorridoio = ((Corridoio) comboBoxCorridoiModel.getSelectedItem()).getId();
        // aggiorna la tabella
        tableModel.listaDatiCircolato = Collections.emptyList();
        tableModel.fireTableDataChanged();
        SwingWorker<List<TrenoCircolatoSenzaPianificato>, Integer> sw = new SwingWorker<List<TrenoCircolatoSenzaPianificato>, Integer>() {

            @Override
            protected List<TrenoCircolatoSenzaPianificato> doInBackground() throws Exception {
                // Runs off the event thread; the code type is read when the worker runs, not when
                // the button was pressed.
                return con.leggiTreniSenzaPianificatoCorridoio(idCorridoio, giornoInizioCircolato, giornoFineCircolato,
                    tipoCodiceModel.getSelectedItemId());
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event thread, so replacing the list and firing the change
                    // here is safe for Swing.
                    tableModel.listaDatiCircolato = get();
                    tableModel.fireTableDataChanged();
                    jProgressBar1.setIndeterminate(false);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(CircolatoSenzaPianificatoViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        };
        // Set before execute so that done() always finds the bar already spinning and can stop it.
        jProgressBar1.setIndeterminate(true);
        sw.execute();
    }//GEN-LAST:event_jButtonAggiornaCorridoioActionPerformed

    /**
     * The event is ignored, which lets the constructor call this with null.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
        refreshCorridoiLocalita();
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Runs both on the frame's close button and from close(), where evt is null.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // salva i valori inseriti
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoSenzaPianificatoViewer");
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        try {
            // With no corridor selected the cast call throws and the catch leaves the old saved
            // corridor in place; the station is not stored here, only by the station Aggiorna
            // button.
            valoriSalvati.put("Corridoio", ((Corridoio) comboBoxCorridoiModel.getSelectedItem()).getId());
        } catch (Exception e) {
        }
        // Stored as dd/MM/yyyy text, the same pattern the constructor parses back.
        valoriSalvati.put("CircolatoDa", sdf.format(datePickerDa.getDate()));
        valoriSalvati.put("CircolatoA", sdf.format(datePickerA.getDate()));
        SalvataggiFrame.salva(this, valoriSalvati);
        // Gives back the timetable interface taken from the factory in the constructor under the
        // same key.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Same flow as the corridor query, but filtered by the chosen station, and the current choices
     * are also written into the saved-values map right after the worker starts.
     */
    private void jButtonAggiornaLocalitaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonAggiornaLocalitaActionPerformed
        int giornoInizioCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerDa.getDate());
        int giornoFineCircolato = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, datePickerA.getDate());
        // Requires a selected station; an empty combo makes this cast call throw before the table
        // is cleared.
        int idLocalita = ((Stazione) comboBoxStazioniModel.getSelectedItem()).getId();
        // aggiorna la tabella
        tableModel.listaDatiCircolato = Collections.emptyList();
        tableModel.fireTableDataChanged();
        SwingWorker<List<TrenoCircolatoSenzaPianificato>, Integer> sw = new SwingWorker<List<TrenoCircolatoSenzaPianificato>, Integer>() {

            @Override
            protected List<TrenoCircolatoSenzaPianificato> doInBackground() throws Exception {
                return con.leggiTreniSenzaPianificatoStazione(idLocalita, giornoInizioCircolato, giornoFineCircolato,
                    tipoCodiceModel.getSelectedItemId());
            }

            @Override
            protected void done() {
                try {
                    tableModel.listaDatiCircolato = get();
                    tableModel.fireTableDataChanged();
                    jProgressBar1.setIndeterminate(false);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(CircolatoSenzaPianificatoViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        jProgressBar1.setIndeterminate(true);
        sw.execute();
        // salva i valori inseriti
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoSenzaPianificatoViewer");
        valoriSalvati.put("TipoCodice", tipoCodiceModel.getSelectedItemId());
        valoriSalvati.put("Stazione", idLocalita);
        valoriSalvati.put("CircolatoDa", sdf.format(datePickerDa.getDate()));
        valoriSalvati.put("CircolatoA", sdf.format(datePickerA.getDate()));
    }//GEN-LAST:event_jButtonAggiornaLocalitaActionPerformed

    /**
     * Rebuilds both combos from the infrastructure and reselects by the ids in the saved-values
     * map, not by the combos' current choice. A corridor picked but not yet saved is replaced by
     * the saved one (or by the first entry) after a code-type change.
     */
    private void refreshCorridoiLocalita() {
        // legge i valori salvati
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati("CircolatoSenzaPianificatoViewer");
        // Corridoi
        int corridoioSelezionato = (valoriSalvati.get("Corridoio") == null) ? -1 : (int) valoriSalvati.get("Corridoio");
        // Clearing also clears the selection, so the loop below chooses again from scratch.
        comboBoxCorridoiModel.removeAllElements();
        List<Corridoio> corridoi = new ArrayList<Corridoio>();
        for (IDatiCorridoio dc : interfacciaOrario.getInfrastruttura().mapCorridoi().values()) {
            corridoi.add(new Corridoio(dc));
        }
        // Sorts by corridor name with natural String order, which is case-sensitive, unlike the
        // table's text columns.
        Collections.sort(corridoi, Comparator.comparing(Corridoio::getName));
        for (Corridoio corridoio : corridoi) {
            comboBoxCorridoiModel.addElement(corridoio);
            if (corridoioSelezionato == corridoio.getId()) {
                comboBoxCorridoiModel.setSelectedItem(corridoio);
            }
        }
        // Stazioni
        int stazioneSelezionato = (valoriSalvati.get("Stazione") == null) ? -1 : (int) valoriSalvati.get("Stazione");
        comboBoxStazioniModel.removeAllElements();
        List<Stazione> stazioni = new ArrayList<Stazione>();
        for (Map.Entry<Integer, DatiLocalita> entry : interfacciaOrario.getInfrastruttura().mapLocalita().entrySet()) {
            int id = entry.getKey();
            Map<Integer, String> mappaDescrizioni = entry.getValue().mappaDescrizioni;
            // Picks the description for the selected code type; for example with {1:"A", 2:"B"}
            // code type 2 gives "B".
            String nome = mappaDescrizioni.get(tipoCodiceModel.getSelectedItemId());
            // With no description for the code type, the first value in the map's iteration order
            // is used; an empty map leaves the name null.
            if ((nome == null) && !mappaDescrizioni.isEmpty()) {
                nome = mappaDescrizioni.values().iterator().next();
            }
            stazioni.add(new Stazione(id, nome));
        }
        // Null names sort after all named stations instead of throwing inside the comparator.
        Collections.sort(stazioni, Comparator.comparing(Stazione::getName, Comparator.nullsLast(Comparator.<String>naturalOrder())));
        for (Stazione stazione : stazioni) {
            comboBoxStazioniModel.addElement(stazione);
            // Compared by id, so a saved station is found again even when the code type changes
            // its displayed name.
            if (stazioneSelezionato == stazione.id) {
                comboBoxStazioniModel.setSelectedItem(stazione);
            }
        }
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private DatePicker datePickerA;
    private DatePicker datePickerDa;
    private JButton jButtonAggiornaCorridoio;
    private JButton jButtonAggiornaLocalita;
    private JComboBox jComboBoxTipiCodice;
    private JComboBox<Corridoio> jComboCorridoi;
    private JComboBox<Stazione> jComboStazioni;
    private JLabel jLabelCircolatoA;
    private JLabel jLabelCircolatoDa;
    private JLabel jLabelCorridoio;
    private JLabel jLabelLocalita;
    private JLabel jLabelTipoCodice;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    // End of variables declaration//GEN-END:variables

    @Override
    public void print() {
    }

    @Override
    public void save() {
    }

    /**
     * Follows the same path as closing the frame: values are saved, the timetable interface is
     * released and the window is disposed.
     */
    @Override
    public void close() {
        formWindowClosing(null);
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
    }

    /**
     * Inner class, so it reads the outer window's testi for headers; rows are exactly the current
     * listaDatiCircolato in its order, and sorting happens only in the table's row sorter.
     */
    class CircolatoSenzaPianificatoViewerTableModel extends AbstractTableModel {

        /**
         * Never null: starts as an empty list and is only ever replaced with another list by the
         * two Aggiorna handlers.
         */
        protected List<TrenoCircolatoSenzaPianificato> listaDatiCircolato;

        public CircolatoSenzaPianificatoViewerTableModel() {
            listaDatiCircolato = Collections.emptyList();
        }

        @Override
        public int getRowCount() {
            return listaDatiCircolato.size();
        }

        @Override
        public int getColumnCount() {
            // Must match the cases in getColumnName and getValueAt and the four comparators set on
            // the row sorter.
            return 4;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return testi.getString("CircolatoSenzaPianificatoViewer.numeroTreno");
                case 1:
                    return testi.getString("CircolatoSenzaPianificatoViewer.origine");
                case 2:
                    return testi.getString("CircolatoSenzaPianificatoViewer.destinazione");
                case 3:
                    return testi.getString("CircolatoSenzaPianificatoViewer.conteggio");
                default:
                    // Any column beyond 3 shows the literal text "error" instead of throwing.
                    return "error";
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            // Guards against a row index from a stale view after the list was swapped; such a row
            // shows "error".
            if (row < 0 || row >= listaDatiCircolato.size()) {
                return "error";
            }
            TrenoCircolatoSenzaPianificato dc = listaDatiCircolato.get(row);
            switch (col) {
                case 0:
                    return dc.getNome();
                case 1:
                    return dc.getLocalitaOrigine();
                case 2:
                    return dc.getLocalitaDestinazione();
                case 3:
                    // The row sorter compares this column in natural order, so all counts must be
                    // of one mutually comparable type.
                    return dc.getConteggio();
                default:
                    return "error";
            }
        }
    }

    /**
     * Combo entry for a station; equality and hash depend only on id, so two entries with the same
     * id but different names are equal.
     */
    public static class Stazione {
        
        private final int id;
        private final String name;

        public Stazione(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // For example id 7 gives 97 * 5 + 7 = 492; the same id always yields the same hash,
            // matching equals.
            hash = 97 * hash + id;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Stazione other = (Stazione) obj;
            if (this.id != other.id) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // This is the text the combo shows, so a station with no description shows with a null
            // name.
            return name;
        }
        
    }
    
    /**
     * Combo entry wrapping an IDatiCorridoio; id and name are read from the wrapped object on
     * every call, not copied.
     */
    public static class Corridoio {
        
        private final IDatiCorridoio dc;

        public Corridoio(IDatiCorridoio dc) {
            this.dc = dc;
        }

        public int getId() {
            return dc.getID();
        }

        public String getName() {
            return dc.getNomeCorridoio();
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // Built from the id only, in step with equals, which also compares only the ids.
            hash = 97 * hash + dc.getID();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Corridoio other = (Corridoio) obj;
            if (this.dc.getID() != other.dc.getID()) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Shown as the combo text and also the key refreshCorridoiLocalita sorts corridors by.
            return dc.getNomeCorridoio();
        }
        
    }
    
    @Override
    public void aggiornaBottoneSalva() {}

}
