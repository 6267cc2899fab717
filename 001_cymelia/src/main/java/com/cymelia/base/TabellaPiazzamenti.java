/*
 * Shows and edits the platform assignments of trains at one station of the timetable in a Swing
 * window, and moves them to and from CSV files. The chosen code type, station, collection filter
 * and optional date are read by jComboBoxStazioneActionPerformed into fields, which then drive the
 * table model, the exports, the import refresh and the timetable refreshes. Exports build rows
 * with getDatiPiazzamentiEstesi and write them with scriviRighe, either for the shown station or
 * for every station of an area. Imports hand each CSV record to parsaRiga, which sets or clears
 * the platform of each named train pass and may replace the connection between arriving and
 * departing trains. The timetable access is taken from InterfacciaOrarioFactory in the constructor
 * and released in close, which also stores the window's choices for the next opening.
 */
package com.cymelia.base;

import com.google.common.collect.Iterables;
import com.michaelbaranov.microba.calendar.DatePicker;
import com.michaelbaranov.microba.calendar.VetoPolicy;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.CustomVetoPolicy;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.ParserLog;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SimpleFilter;
import com.cymelia.fondamentali.comboBoxModels.LocalitaComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.CalcoliDate;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.manovre.ConflittoCorrispondenzeException;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.PermessiException;
import com.cymelia.motoreOrario.strutture.PiazzamentoException;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.ot.AreaSimulazione;
import com.cymelia.strutture.DatiBinario;
import com.cymelia.strutture.DatiCollezione;
import com.cymelia.strutture.DatiGruppoCollezioni;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.DatiPercorsoLocalita;
import com.cymelia.strutture.DatiTipoDiLocalita;
import com.cymelia.strutture.DatiTrenoCorrispondente;
import com.cymelia.strutture.IDatiLocalita;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.TrenoPassaggio;
import com.cymelia.strutture.TrenoPassaggioCorrispondenza;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Window that keeps its station filters in fields and reacts to timetable refreshes through
 * dataRefreshed; save persists the timetable, while close persists the window settings under the
 * key held in nomeModulo.
 */
public class TabellaPiazzamenti extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Key of this window's saved values and prefix of most text keys read from testi, e.g.
     * "TabellaPiazzamenti.titolo" for the window title.
     */
    private static final String nomeModulo = "TabellaPiazzamenti";
    
    /**
     * Source of the scenario dates, the database connection and the saved-values map read in the
     * constructor and written in close.
     */
    private TrenoBase trenoBase;
    private ResourceBundle testi;
    /**
     * Timetable access obtained for this window in the constructor; it is handed back with
     * InterfacciaOrarioFactory.releaseInterfacciaOrario in close.
     */
    private InterfacciaOrario interfacciaOrario;
    
    private DBConnector con;
    /**
     * Holds the rows shown in the table; it is reloaded through usaDati with the filter fields
     * below.
     */
    private PiazzamentiTableModel tableModel;
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    private LocalitaComboBoxModel localitaComboBoxModel;
    /**
     * Code type whose descriptions are used for station names, platforms and the CSV station
     * column; both combo handlers reread it from the combo model.
     */
    private IDatiTipoCodice tipoCodiceSelezionato;
    private OrarioCollezioniComboBoxModel orarioCollezioniComboBoxModel;
    
    /**
     * Read once in the constructor to fill the collection combo together with the collection
     * groups.
     */
    private Map<Integer, DatiCollezione> mapCollezioni;
    private Map<Integer, DatiGruppoCollezioni> mapGruppiCollezioni;
    
    /**
     * Station shown in the table and written by the single-station export; null until
     * jComboBoxStazioneActionPerformed first runs.
     */
    private IDatiLocalita localitaSelezionata = null;
    /**
     * Stays false while the constructor fills the controls, so jComboBoxTipiCodiceItemStateChanged
     * ignores the item events fired during setup.
     */
    private boolean inizializzato;
    /**
     * Rebuilt from the separator field at the start of each export and import, so it only keeps
     * the format of the last operation.
     */
    private CSVFormat csvFormat = CSVFormat.DEFAULT;

    /**
     * Null means no date filter; otherwise it holds the value CalcoliDate.differenzaDate gives
     * from the scenario start to the picked date, which getDatiPiazzamentiEstesi passes to
     * elencaTreniGiorno to narrow the trains.
     */
    private Integer filtroData = null;

    /**
     * Collection filter passed to the table model and to getDatiPiazzamentiEstesi, where an empty
     * set means every collection and null means the active ones; it starts as an empty set.
     */
    private Set<Integer> collezioniSelezionate = Collections.emptySet();

    /**
     * Builds only the controls; no timetable access, models or saved settings are set up by this
     * constructor.
     */
    public TabellaPiazzamenti() {
        initComponents();
    }
    
    /**
     * Order matters here: the models must exist before initComponents binds them to the controls,
     * and the saved values can only be applied once the controls exist.
     */
    public TabellaPiazzamenti(TrenoBase tb) {
        inizializzato = false;
        
        trenoBase = tb;
        testi = tb.testi;
        // Paired with releaseInterfacciaOrario in close; the window passes itself so the factory
        // can tell which window holds the access.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        con = new DBConnector(tb.trenoMain.connection, tb.datiScenario.idScenario);

        // Code types come from the timetable's common data; the combo is built on them before the
        // saved id picks one.
        List<IDatiTipoCodice> tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(tipiCodice);
        tableModel = new PiazzamentiTableModel(testi, interfacciaOrario);
        localitaComboBoxModel = LocalitaComboBoxModel.creaNuovo(interfacciaOrario.getInfrastruttura().mapLocalita().values());
        orarioCollezioniComboBoxModel = new OrarioCollezioniComboBoxModel();

        initComponents();
        
        // The sorter is attached after initComponents, which creates the table: column 0 is sorted
        // case-insensitively as text and column 2 with ComparatoreNumeroTreno.
        TableRowSorter<PiazzamentiTableModel> trs = new TableRowSorter<>(tableModel);
        trs.setComparator(0, new ComparatoreNumeroTreno());
        trs.setComparator(0, String.CASE_INSENSITIVE_ORDER);
        trs.setComparator(2, new ComparatoreNumeroTreno());
        jTableM53.setRowSorter(trs);
        
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        // Same dd/MM/yyyy pattern that close uses to store the date and that the constructor uses
        // below to read it back.
        datePickerData.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        datePickerData.setShowNoneButton(false);
        // The placeholder texts set in initComponents are replaced here by texts from the resource
        // bundle.
        this.setTitle(testi.getString(nomeModulo+".titolo"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jLabelLocalita.setText(testi.getString(nomeModulo+".localita"));
        jButtonSalva.setText(testi.getString(nomeModulo+".salva"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelSeparatoreCSV.setText(testi.getString(nomeModulo+".separatoreCSV"));
        jLabelCollezioni.setText(testi.getString(nomeModulo+".collezioni"));
        jCheckBoxFiltroPerData.setText(testi.getString(nomeModulo+".filtroPerData"));
        jCheckBoxSoloAttestamenti.setText(testi.getString(nomeModulo+".soloAttestamenti"));
        jButtonEsportaCSV.setText(testi.getString(nomeModulo+".esportaCSV"));
        jButtonEsportaTuttiCSV.setText(testi.getString(nomeModulo+".esportaTuttiCSV"));
        jButtonImportaCSV.setText(testi.getString(nomeModulo+".importaCSV"));
        
        mapCollezioni = interfacciaOrario.getRotabili().mapCollezioni();
        mapGruppiCollezioni = interfacciaOrario.getRotabili().mapGruppiCollezioni();
        // The collection combo is filled with collections and groups before the saved selection
        // below is applied to it.
        orarioCollezioniComboBoxModel.setDati(mapCollezioni.values(), mapGruppiCollezioni.values());
        Map<String, Object> valoriSalvati = tb.getValoriSalvati(nomeModulo);
        // SalvataggiFrame.carica receives the whole saved map, the same map that
        // SalvataggiFrame.salva writes to in close.
        SalvataggiFrame.carica(this, valoriSalvati);

        // close stores the id as a number; reading it through toString and parseInt accepts any
        // stored type, and 0 is used when nothing was saved.
        int idTipoCodiceSelezionato = valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;
        tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodiceSelezionato);
        tipoCodiceSelezionato = tipoCodiceComboBoxModel.getSelectedItem();

        // Without a saved group the combo is set to its "<no filter>" entry; a saved group is
        // restored by its display text.
        if (valoriSalvati.get("collectionGroupSelezionata")==null)
            orarioCollezioniComboBoxModel.setSelectedItem("<no filter>");
        else
            orarioCollezioniComboBoxModel.setSelectedItem(valoriSalvati.get("collectionGroupSelezionata").toString());
        
        // The station combo lists only places of type STA named in the chosen code type, which is
        // the same code type close uses when it stores the station name.
        localitaComboBoxModel.setFiltroPerTipo(DatiTipoDiLocalita.TipoDiLocalita.STA);
        localitaComboBoxModel.setTipoCodice(tipoCodiceSelezionato);
        // Any exception while applying the saved station name is swallowed, so a name that no
        // longer matches does not stop the window from opening.
        if (valoriSalvati.containsKey("Stazione")) {
            try {
                localitaComboBoxModel.setSelectedItem(valoriSalvati.get("Stazione").toString());
            } catch (Exception ex) {}
        }
        
        if (valoriSalvati.get("SeparatoreCSV") != null) {
            jTextSeparatoreCSV.setText(valoriSalvati.get("SeparatoreCSV").toString());
        }
        
        // The veto policy is built from the scenario's start and end dates and set on the picker
        // before any date is applied to it.
        VetoPolicy vp = new CustomVetoPolicy(tb.datiScenario.dataInizio, tb.datiScenario.dataFine);
        datePickerData.setVetoPolicy(vp);
        // An unparsable saved date falls back to the scenario start; a PropertyVetoException from
        // setDate is ignored and the picker keeps the date it had.
        if (valoriSalvati.get("Data") != null) {
            try {
                datePickerData.setDate(new SimpleDateFormat("dd/MM/yyyy").parse(valoriSalvati.get("Data").toString()));
            } catch (Exception ex) {
                try {
                    datePickerData.setDate(tb.datiScenario.dataInizio);
                } catch (PropertyVetoException ex1) {}
            }
        } else {
            // With no saved date the picker opens on the scenario start.
            try {
                datePickerData.setDate(tb.datiScenario.dataInizio);
            } catch (PropertyVetoException ex1) {}
        }

        new ExcelAdapter(jTableM53);
        // From here on, changes of code type reach the station combo and the table model.
        inizializzato = true;
    }

    /**
     * Creates and lays out all controls and wires each listener to its handler method; the models
     * it binds are the fields set before the call, so they must be created first.
     */
    private void initComponents() {

        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jLabelLocalita = new JLabel();
        jComboBoxStazione = new JComboBox<IDatiLocalita>();
        jScrollPane1 = new JScrollPane();
        jTableM53 = new RXTable();
        jButtonSalva = new JButton();
        jButtonAnnulla = new JButton();
        jCheckBoxSoloAttestamenti = new JCheckBox();
        jTextSeparatoreCSV = new JTextField();
        jLabelSeparatoreCSV = new JLabel();
        jComboBoxCollezioni = new JComboBox<String>();
        jLabelCollezioni = new JLabel();
        datePickerData = new DatePicker();
        jCheckBoxFiltroPerData = new JCheckBox();
        jPanel2 = new JPanel();
        jButtonEsportaCSV = new JButton();
        jButtonEsportaTuttiCSV = new JButton();
        jButtonImportaCSV = new JButton();

        // The close box does nothing by itself; formWindowClosing routes it through close so
        // settings are stored and the timetable access released.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelTipoCodice.setText("TipoCodice");

        // The code-type combo uses an item listener, while the station and collection combos use
        // action listeners.
        jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jLabelLocalita.setText("Stazione");

        jComboBoxStazione.setModel(localitaComboBoxModel);
        jComboBoxStazione.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxStazioneActionPerformed(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // The table shows tableModel directly; column selection is allowed so single cells can be
        // selected.
        jTableM53.setModel(tableModel);
        jTableM53.setColumnSelectionAllowed(true);
        jScrollPane1.setViewportView(jTableM53);

        jButtonSalva.setText("OK");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("No");
        jButtonAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jCheckBoxSoloAttestamenti.setText("jCheckBox1");
        jCheckBoxSoloAttestamenti.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBoxSoloAttestamentiItemStateChanged(evt);
            }
        });

        jLabelSeparatoreCSV.setText("jLabel1");

        jComboBoxCollezioni.setModel(orarioCollezioniComboBoxModel);
        jComboBoxCollezioni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxCollezioniActionPerformed(evt);
            }
        });

        jLabelCollezioni.setText("jLabel1");

        // Toggling the date filter reruns the station handler, which rereads every filter
        // including the picked date.
        jCheckBoxFiltroPerData.setText("Filtro data");
        jCheckBoxFiltroPerData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxFiltroPerDataActionPerformed(evt);
            }
        });

        jPanel2.setLayout(new GridLayout(1, 0));

        jButtonEsportaCSV.setText("jButtonEsporta");
        jButtonEsportaCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEsportaCSVActionPerformed(evt);
            }
        });
        jPanel2.add(jButtonEsportaCSV);

        jButtonEsportaTuttiCSV.setText("jButtonEsportaTutti");
        jButtonEsportaTuttiCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEsportaTuttiCSVActionPerformed(evt);
            }
        });
        jPanel2.add(jButtonEsportaTuttiCSV);

        jButtonImportaCSV.setText("jButtonImporta");
        jButtonImportaCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonImportaCSVActionPerformed(evt);
            }
        });
        jPanel2.add(jButtonImportaCSV);

        // Rows from the top: code type, station, then separator, collection and date filter
        // aligned right, the export/import button bar, the table, and OK,
        // jCheckBoxSoloAttestamenti and cancel at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jButtonSalva, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jCheckBoxSoloAttestamenti)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonAnnulla, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(jLabelLocalita, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabelTipoCodice, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jComboBoxStazione, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jComboBoxTipiCodice, 0, 218, Short.MAX_VALUE)))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(jLabelSeparatoreCSV)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jTextSeparatoreCSV, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(jLabelCollezioni)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jComboBoxCollezioni, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(jCheckBoxFiltroPerData)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(datePickerData, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)))))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelLocalita)
                    .addComponent(jComboBoxStazione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextSeparatoreCSV, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSeparatoreCSV))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jComboBoxCollezioni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelCollezioni))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(datePickerData, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jCheckBoxFiltroPerData))
                .addGap(6, 6, 6)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonAnnulla)
                    .addComponent(jCheckBoxSoloAttestamenti))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Ignored until the constructor ends. Passes the new code type to the station combo and to the
     * table model together with the current jCheckBoxSoloAttestamenti state, then only repaints
     * the table.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {
        if (!inizializzato) {
            return;
        }
        tipoCodiceSelezionato = tipoCodiceComboBoxModel.getSelectedItem();
        localitaComboBoxModel.setTipoCodice(tipoCodiceSelezionato);
        tableModel.selezionaTipoCodice(tipoCodiceSelezionato, jCheckBoxSoloAttestamenti.isSelected());
        jTableM53.repaint();
    }

    /**
     * Cancel closes without saving the timetable; close still stores the window settings.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        close();
    }

    /**
     * The timetable is persisted before close releases the timetable access and disposes the
     * window.
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {
        save();
        close();
    }

    /**
     * The close box behaves exactly like cancel; the cast null stands for the unused event.
     */
    private void formWindowClosing(WindowEvent evt) {
        jButtonAnnullaActionPerformed((ActionEvent) null);
    }

    /**
     * Exports the station shown in the table. The chooser opens where the saved DirectorySalva
     * entry points, and that entry is updated only after a successful export.
     */
    private void jButtonEsportaCSVActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        if (valoriSalvati.get("DirectorySalva") != null) {
            // The entry is cast to File; the handlers here only ever put the chosen File under
            // this key.
            fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectorySalva"));
        }
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new SimpleFilter(".csv"));
        fileChooser.setApproveButtonText(testi.getString(nomeModulo+".exportApproveButton"));
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // The extension is checked case-insensitively and added when missing, so "plan"
            // becomes "plan.csv" while "PLAN.CSV" stays as it is.
            String fn = fileChooser.getSelectedFile().getCanonicalPath();
            if (!fn.toLowerCase().endsWith(".csv")) {
                fn += ".csv";
            }
            // The success message appears only when esporta returns true; esporta catches its own
            // write errors and returns false.
            if (esporta(new File(fn))) {
                valoriSalvati.put("DirectorySalva", fileChooser.getSelectedFile());
                TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".exportEseguito"), testi.getString(nomeModulo+".exportEseguitoTitolo"), 3);
            }
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".exportNonEseguito"), testi.getString(nomeModulo+".exportNonEseguitoTitolo"), 2);
        }
    }

    /**
     * Sets the model's soloAttestamenti flag directly and signals that all data changed; the rows
     * are not reloaded from the timetable here.
     */
    private void jCheckBoxSoloAttestamentiItemStateChanged(ItemEvent evt) {
        tableModel.soloAttestamenti = jCheckBoxSoloAttestamenti.isSelected();
        tableModel.fireTableDataChanged();
    }

    /**
     * Asks for a simulation area first and stops on cancel; the area chosen is passed to
     * esportaTutti, where null means no area limit.
     */
    private void jButtonEsportaTuttiCSVActionPerformed(ActionEvent evt) {
        TabellaPiazzamentiSimAreaDialog d = new TabellaPiazzamentiSimAreaDialog(this, true, trenoBase);
        d.setVisible(true);
        if (d.wasCanceled()) {
            return;
        }
        AreaSimulazione simArea = d.getSimArea();
        
        JFileChooser fileChooser = new JFileChooser();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        if (valoriSalvati.get("DirectorySalva") != null) {
            fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectorySalva"));
        }
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new SimpleFilter(".csv"));
        fileChooser.setApproveButtonText(testi.getString(nomeModulo+".exportApproveButton"));
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            String fn = fileChooser.getSelectedFile().getCanonicalPath();
            if (!fn.toLowerCase().endsWith(".csv")) {
                fn += ".csv";
            }
            if (esportaTutti(new File(fn), simArea)) {
                valoriSalvati.put("DirectorySalva", fileChooser.getSelectedFile());
                TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".exportEseguito"), testi.getString(nomeModulo+".exportEseguitoTitolo"), 3);
            }
        } catch (IOException ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".exportNonEseguito"), testi.getString(nomeModulo+".exportNonEseguitoTitolo"), 2);
        }
    }

    /**
     * Imports platform assignments from a CSV file; the log window lists per-record problems and
     * the table is reloaded only when importa returns true.
     */
    private void jButtonImportaCSVActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        if (valoriSalvati.get("DirectorySalva") != null) {
            fileChooser.setCurrentDirectory((File) valoriSalvati.get("DirectorySalva"));
        }
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new SimpleFilter(".csv"));
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // BOMInputStream drops a leading byte-order mark so it does not stick to the first
            // header name; characters are decoded with the platform's default charset.
            Reader r = new InputStreamReader(new BOMInputStream(new FileInputStream(fileChooser.getSelectedFile())));
            // The log window is shown before parsing so each problem found in parsaRiga appears
            // there while the file is read.
            ParserLog logger = new ParserLog();
            logger.setVisible(true);
            if (importa(r, logger)) {
                valoriSalvati.put("DirectorySalva", fileChooser.getSelectedFile());
                TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".importEseguito"), testi.getString(nomeModulo+".importEseguito"), 3);
                // Reloads with the filters last stored by the station handler, so the table
                // reflects what the import changed.
                tableModel.usaDati(localitaSelezionata, tipoCodiceSelezionato, filtroData, collezioniSelezionate);
            }
        } catch (IOException ex) {
            // Opening the file can fail here; the export-failed texts are reused for the message.
            TrenoOptionPane.showMessageDialog(this, testi.getString(nomeModulo+".exportNonEseguito"), testi.getString(nomeModulo+".exportNonEseguitoTitolo"), 2);
        }
    }

    /**
     * Central refresh: rereads code type, station, date filter and collection selection from the
     * controls into fields, then reloads the table model with them; exports, imports and timetable
     * refreshes reuse these fields.
     */
    private void jComboBoxStazioneActionPerformed(ActionEvent evt) {
        tipoCodiceSelezionato = tipoCodiceComboBoxModel.getSelectedItem();
        tableModel.selezionaTipoCodice(tipoCodiceSelezionato, jCheckBoxSoloAttestamenti.isSelected());
        localitaSelezionata = localitaComboBoxModel.getSelectedObject();
        // With the filter off filtroData is null and getDatiPiazzamentiEstesi keeps trains of any
        // day; with it on, the offset is recomputed from the picker each time.
        if (jCheckBoxFiltroPerData.isSelected()) {
            Date data = datePickerData.getDate();
            filtroData = CalcoliDate.differenzaDate(trenoBase.datiScenario.dataInizio, data);
        } else {
            filtroData = null;
        }
        collezioniSelezionate = orarioCollezioniComboBoxModel.getSelectedCollections();
        tableModel.usaDati(localitaSelezionata, tipoCodiceSelezionato, filtroData, collezioniSelezionate);
        jTableM53.repaint();
    }

    /**
     * A collection change reruns the whole station refresh; the event argument is not used there.
     */
    private void jComboBoxCollezioniActionPerformed(ActionEvent evt) {
        jComboBoxStazioneActionPerformed(null);
    }

    /**
     * A date filter toggle reruns the whole station refresh as well.
     */
    private void jCheckBoxFiltroPerDataActionPerformed(ActionEvent evt) {
        jComboBoxStazioneActionPerformed(null);
    }

    /**
     * Writes the header and the rows of localitaSelezionata to the file; returns true on success
     * and false after an I/O error, printing its stack trace. The PrintWriter is closed in finally
     * in both cases.
     */
    private boolean esporta(File f) {
        // Separator rule shared by esporta, esportaTutti and importa: a blank field gives the
        // default comma format; otherwise the first character of the untrimmed text becomes the
        // EXCEL delimiter, e.g. ";" gives semicolons and " ;" gives a space.
        if (jTextSeparatoreCSV.getText().trim().isEmpty()) {
            csvFormat = CSVFormat.DEFAULT;
        } else {
            csvFormat = CSVFormat.EXCEL.withDelimiter(jTextSeparatoreCSV.getText().charAt(0));
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(f);
            // The sixteen header names must stay in the order of the values scriviRighe prints,
            // and importa finds its six columns by these exact names.
            CSVPrinter printer = csvFormat.withHeader("Station", "Train", "Train pass", "Platform", "Corresponding train", "Corresponding train pass", "Arrival times", "Departure times", "Train origin station", "Train departure time", "Train destination station", "Train arrival time", "Corresponding train origin station", "Corresponding train departure time", "Corresponding train destination station", "Corresponding train arrival time").print(pw);
            scriviRighe(localitaSelezionata, printer);

            // Closing the printer flushes the buffered records before success is reported.
            printer.close();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Same file layout as esporta, with the rows of each station one after another in the
     * iteration order of mapLocalita; an I/O error returns false without printing the trace.
     */
    private boolean esportaTutti(File f, AreaSimulazione areaSimulazione) {
        if (jTextSeparatoreCSV.getText().trim().isEmpty()) {
            csvFormat = CSVFormat.DEFAULT;
        } else {
            csvFormat = CSVFormat.EXCEL.withDelimiter(jTextSeparatoreCSV.getText().charAt(0));
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(f);
            CSVPrinter printer = csvFormat.withHeader("Station", "Train", "Train pass", "Platform", "Corresponding train", "Corresponding train pass", "Arrival times", "Departure times", "Train origin station", "Train departure time", "Train destination station", "Train arrival time", "Corresponding train origin station", "Corresponding train departure time", "Corresponding train destination station", "Corresponding train arrival time").print(pw);

            for (DatiLocalita dl : interfacciaOrario.getInfrastruttura().mapLocalita().values()) {
                // A null area lets every place through; otherwise only places whose id the area
                // lists are written.
                if (areaSimulazione != null && !areaSimulazione.localitaComprese.contains(dl.getID())) {
                    continue;
                }
                // Places whose type is not a station are skipped, so their rows never reach the
                // file.
                if (!dl.getTipo().isStazione()) {
                    continue;
                }
                scriviRighe(dl, printer);
            }

            printer.close();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

    }

    /**
     * Parses the file with its first record as header and applies each record through parsaRiga;
     * returns false when a needed header name is missing or reading fails. Problems in single
     * records are only logged and don't stop the loop.
     */
    private boolean importa(Reader r, ParserLog logger) {
        if (jTextSeparatoreCSV.getText().trim().isEmpty()) {
            csvFormat = CSVFormat.DEFAULT;
        } else {
            csvFormat = CSVFormat.EXCEL.withDelimiter(jTextSeparatoreCSV.getText().charAt(0));
        }
        // Station names are looked up in the code type selected now, so a file must name stations
        // in that code type.
        Map<String, IDatiLocalita> mapNomiLocalita = interfacciaOrario.getInfrastruttura().getMapNomiLocalita(tipoCodiceSelezionato);
        
        try {
            Iterable<CSVRecord> records = csvFormat.withFirstRecordAsHeader().parse(r);
            for (CSVRecord record : records) {
                // Only these six columns are read; the time and origin or destination columns
                // written by the exports are ignored, so an exported file can be edited and read
                // back.
                String station = record.get("Station");
                String train = record.get("Train");
                String trainPass = record.get("Train pass");
                String platform = record.get("Platform");
                String correspondingTrain = record.get("Corresponding train");
                String correspondingTrainPass = record.get("Corresponding train pass");

                parsaRiga(station, train, trainPass, platform, correspondingTrain, correspondingTrainPass, mapNomiLocalita, logger);
            }
            r.close();
            return true;
        } catch (IllegalArgumentException ex) {
            logger.addEvent(testi.getString(nomeModulo+".erroreIntestazioneCSV"));
            return false;
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                r.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Applies one CSV record. A Platform cell that matches no platform clears the platform of a
     * single train pass; a matched one is set on every listed pass, and with several passes and no
     * transit the arriving and departing passes are also joined into a new connection at the
     * station.
     */
    private void parsaRiga(String station, String train, String trainPass, String platform, String correspondingTrain, String correspondingTrainPass, Map<String, IDatiLocalita> mapNomiLocalita, ParserLog logger) {
        // Unknown station names are logged; stops and places of other type are skipped silently,
        // and so are stations without platforms.
        IDatiLocalita dl = mapNomiLocalita.get(station.trim());
        if (dl==null) {
            logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".localitaInesistente"), station.trim()));
            return;
        }
        if (dl.getTipo().isFermata() || dl.getTipo().isOther()) {
            return;
        }
        Map<Integer, DatiBinario> binari = interfacciaOrario.getInfrastruttura().getBinariStazione(dl.getID());
        if (binari==null) {
            return;
        }
        // Platforms are matched by their description in the selected code type, and if several
        // match the last one found wins. No match, including an empty cell that matches none,
        // leaves idBinario null and takes the removal branch.
        Integer idBinario = null;
        for (DatiBinario db : binari.values()) {
            if (db.getDescrizione(tipoCodiceSelezionato).equals(platform.trim())) {
                idBinario = db.idBinario;
            }
        }
        
        // A list with any unknown train number comes back empty; only when both lists are empty is
        // the record logged, naming both fields, and skipped.
        List<IDTreno> treniInIngresso = parsaListaTreni(train);
        List<IDTreno> treniInUscita = parsaListaTreni(correspondingTrain);
        if (treniInIngresso.isEmpty() && treniInUscita.isEmpty()) {
            logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoInesistente"), train));
            logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoInesistente"), correspondingTrain));
            return;
        }
        // Pass numbers are paired with the train lists by position; a list that fails to pair
        // comes back empty.
        List<TrenoPassaggio> trenoPassaggioInIngresso = parsaPassaggioTreno(treniInIngresso, trainPass);
        List<TrenoPassaggio> trenoPassaggioInUscita = parsaPassaggioTreno(treniInUscita, correspondingTrainPass);
        if (idBinario == null) {
            // Rimozione di un piazzamento
            if (trenoPassaggioInIngresso.size() + trenoPassaggioInUscita.size() != 1) {
                logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".rigaContenenteErrori"), station, train, correspondingTrain));
            } else {
                // Removal needs exactly one pass over both lists, and the departing one is
                // preferred. E.g. an empty Train cell with Corresponding train "204" and pass "2"
                // clears the platform of the entry for 204 with pass 2.
                TrenoPassaggio tp = trenoPassaggioInUscita.isEmpty() ? trenoPassaggioInIngresso.iterator().next() : trenoPassaggioInUscita.iterator().next();
                // The route data of that train and pass at this station supplies dpl.passaggio,
                // which is what setPiazzamento receives; null means no such entry at the station.
                DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoLocalita(tp.getIDTreno(), dl.getID(), tp.getPassaggio());
                if (dpl==null) {
                    logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoNonPassaPerLaStazione2"), train, correspondingTrain, station));
                    return;
                }
                try {
                    // A null platform id clears the assignment. A PermessiException is logged,
                    // while a PiazzamentoException is ignored.
                    interfacciaOrario.getTreni().setPiazzamento(tp.getIDTreno(), dpl.passaggio, null);
                } catch (PermessiException ex) {
                    logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".impossibileEliminarePiazzamento"), station, train, correspondingTrain));
                } catch (PiazzamentoException ex) {
                }
            }
            return;
        }
        // Set del piazzamento
        boolean erroreSetPiazzamento = false;
        // Becomes true as soon as one pass is a transit at this station, which later blocks
        // building a connection.
        boolean unPassaggioPass = false;
        // Every pass of both lists gets the platform; a failing pass is logged and marks the
        // record as failed, but the remaining passes are still set.
        for (TrenoPassaggio tp : Iterables.concat(trenoPassaggioInIngresso, trenoPassaggioInUscita)) {
            DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoLocalita(tp.getIDTreno(), dl.getID(), tp.getPassaggio());
            if (dpl==null) {
                logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoNonPassaPerLaStazione2"), train, correspondingTrain, station));
                erroreSetPiazzamento = true;
                continue;
            }
            unPassaggioPass |= dpl.tipoPassaggio.isTransito();
            try {
                interfacciaOrario.getTreni().setPiazzamento(tp.getIDTreno(), dpl.passaggio, idBinario);
            } catch (PermessiException ex) {
                // The log shows the platform's description, read from binari, which holds
                // idBinario because it was found there.
                logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".impossibileModificarePiazzamento"), station, train, correspondingTrain, binari.get(idBinario).getDescrizione(tipoCodiceSelezionato)));
                erroreSetPiazzamento = true;
            } catch (PiazzamentoException ex) {
            }
        }
        
        // After any failure the connection step is skipped, so the platforms already set stay set.
        if (erroreSetPiazzamento) {
            return;
        }
        // A connection is only considered with two or more passes. With a transit among them none
        // is built: identical arriving and departing lists, as when one train is written in both
        // columns, pass silently, other lists are logged.
        if (trenoPassaggioInIngresso.size() + trenoPassaggioInUscita.size() > 1) {
            if (unPassaggioPass) {
                if (!trenoPassaggioInIngresso.equals(trenoPassaggioInUscita)) {
                    logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".connectionConPass"), train, correspondingTrain, station));
                }
                return;
            }
            // Connections removed further down are collected here, outside the try, so the catch
            // can set them again.
            List<DatiTrenoCorrispondente> eliminate = new ArrayList<>();
            try {
                // The new connection is bound to this station before its trains are added.
                DatiTrenoCorrispondente dtc = interfacciaOrario.getManovre().creaGiroTreni();
                dtc.idLocalita = dl.getID();
                for (TrenoPassaggio tp : trenoPassaggioInIngresso) {
                    DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoLocalita(tp.getIDTreno(), dl.getID(), tp.getPassaggio());
                    if (dpl==null) {
                        logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoNonPassaPerLaStazione"), train, station));
                        continue;
                    }
                    // An arriving train cannot be at its first route position: an entry with
                    // dpl.passaggio 1 is logged and left out.
                    if (dpl.passaggio==1) {
                        logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoInArrivoSulPrimoPassaggio"), train, station));
                        continue;
                    }
                    TrenoPassaggioCorrispondenza tpc = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), dpl.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_ARRIVO, true);
                    dtc.idTreniInArrivo.add(tpc);
                }
                for (TrenoPassaggio tp : trenoPassaggioInUscita) {
                    DatiPercorsoLocalita dpl = interfacciaOrario.getViste().leggiDatiTrenoLocalita(tp.getIDTreno(), dl.getID(), tp.getPassaggio());
                    if (dpl==null) {
                        logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoNonPassaPerLaStazione2"), train, correspondingTrain, station));
                        continue;
                    }
                    // A departing train cannot be at its last route position: with a route of 5
                    // entries, dpl.passaggio 5 is logged and left out.
                    if (dpl.passaggio==interfacciaOrario.getTreni().getPercorso(tp.getIDTreno()).size()) {
                        logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".trenoInPartenzaSuUltimoPassaggio"), correspondingTrain, station));
                        continue;
                    }
                    TrenoPassaggioCorrispondenza tpc = new TrenoPassaggioCorrispondenza(tp.getIDTreno(), dpl.passaggio, TrenoPassaggioCorrispondenza.Stato.IN_PARTENZA, true);
                    dtc.idTreniInPartenza.add(tpc);
                }
                // A connection needs at least one arriving and one departing train; otherwise
                // nothing is stored and the old connections are kept.
                if (dtc.idTreniInArrivo.size() > 0 && dtc.idTreniInPartenza.size() > 0) {
                    // Existing connections of every involved pass are deleted first, so a pass never
                    // ends up in two connections. They are restored if storing the new one fails.
                    for (TrenoPassaggio tp : Iterables.concat(trenoPassaggioInIngresso, trenoPassaggioInUscita)) {
                        DatiTrenoCorrispondente dtcEsistente = interfacciaOrario.getManovre().getGiroTreni(tp.getIDTreno(), tp.getPassaggio());
                        if (dtcEsistente != null) {
                            interfacciaOrario.getManovre().eliminaGiroTreni(dtcEsistente.getIDCorrispondenza());
                            eliminate.add(dtcEsistente);
                        }
                    }
                    interfacciaOrario.getManovre().setGiroTreni(dtc);
                } else {
                    // Too few valid passes on one side is logged with the same message as a failed
                    // store.
                    logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".impossibileCostruireConnection"), station, train, correspondingTrain, binari.get(idBinario).getDescrizione(tipoCodiceSelezionato)));
                }
            } catch (PermessiException | ConflittoCorrispondenzeException | IllegalArgumentException ex) {
                // Catches failures from creating the connection, from removing the old ones and
                // from storing the new one, reporting them all with one message.
                logger.addEvent(MessageFormat.format(testi.getString(nomeModulo+".impossibileCostruireConnection"), station, train, correspondingTrain, binari.get(idBinario).getDescrizione(tipoCodiceSelezionato)));
                for (DatiTrenoCorrispondente d : eliminate) {
                    // Errors while setting a removed connection again are ignored, so one failed
                    // restore does not stop the others.
                    try {
                        interfacciaOrario.getManovre().setGiroTreni(d);
                    } catch (Exception ex2) {
                    }
                }
            }
        }
    }

    /**
     * Turns a comma-separated list of train numbers into train ids: " 101, 102 " gives two ids in
     * that order, while a blank field or a single unknown number gives the immutable empty list,
     * discarding the whole field.
     */
    private List<IDTreno> parsaListaTreni(String lista) {
        lista = lista.trim();
        if (lista.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        String[] parti = lista.split(",");
        List<IDTreno> ret = new ArrayList<>();
        for (String numero : parti) {
            IDTreno idT = interfacciaOrario.getTreni().getIDTrenoDaNumero(numero.trim());
            if (idT==null) {
                return Collections.EMPTY_LIST;
            }
            ret.add(idT);
        }
        return ret;
    }

    /**
     * Pairs each train with its pass number by position. A blank field gives pass 1 for every
     * train; e.g. trains A and B with "2,1" give (A,2) and (B,1). A count mismatch, like "2" for
     * two trains, or any non-numeric part gives an empty list.
     */
    private List<TrenoPassaggio> parsaPassaggioTreno(List<IDTreno> treni, String passaggi) {
        if (treni.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List<TrenoPassaggio> ret = new LinkedList<>();
        passaggi = passaggi.trim();
        if (passaggi.isEmpty()) {
            for (IDTreno idT : treni) {
                ret.add(new TrenoPassaggio(idT, 1));
            }
            return ret;
        }
        String[] parti = passaggi.split(",");
        if (parti.length != treni.size()) {
            return Collections.EMPTY_LIST;
        }
        try {
            for (int i=0; i<treni.size(); i++) {
                ret.add(new TrenoPassaggio(treni.get(i), Integer.parseInt(parti[i].trim())));
            }
            return ret;
        } catch (NumberFormatException ex) {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Prints one record per row from getDatiPiazzamentiEstesi; the first column is the station's
     * description in the selected code type and the others follow the header order set in the
     * exports.
     */
    private void scriviRighe(IDatiLocalita dl, CSVPrinter printer) throws IOException {
        LinkedList<RigaTabellaPiazzamenti> l = getDatiPiazzamentiEstesi(dl);
        for (RigaTabellaPiazzamenti dati : l) {
            printer.printRecord(dl.getDescrizione(tipoCodiceSelezionato), dati.getNumeriTreniArrivo(), dati.getPassaggiTreniArrivo(), dati.getNumeroBinario(), dati.getNumeriTreniPartenza(), dati.getPassaggiTreniPartenza(), dati.getArrivi(), dati.getPartenze(), dati.getDescrLocalitaOrigine(), dati.getOrePartenza(), dati.getDescrLocalitaDestinazione(), dati.getOreArrivo(), dati.getDescrLocalitaOrigineTreniCorrispondenti(), dati.getOrePartenzaTreniCorrispondenti(), dati.getDescrLocalitaDestinazioneTreniCorrispondenti(), dati.getOreArrivoTreniCorrispondenti());
        }
    }

    /**
     * Builds the export rows for one station with the filters held in the fields: one row per
     * connection involving a shown train, and one row per route entry at the station for each
     * shown train in no such connection, then orders them by the first train's getIDTreno value.
     */
    private LinkedList<RigaTabellaPiazzamenti> getDatiPiazzamentiEstesi(IDatiLocalita localita) {
	LinkedList<RigaTabellaPiazzamenti> righe = new LinkedList<RigaTabellaPiazzamenti>();
	Set<IDTreno> setTreniDP = new HashSet<IDTreno>();
        
	Set<IDTreno> setTreniConCorrispondenza = new HashSet<IDTreno>();
        
	Map<IDTreno, Integer> mapTreniOrdinamento = new HashMap<IDTreno, Integer>();
        
        Set<Integer> sc = new HashSet<Integer>();
        // Collection filter: null selects the active collections and an empty set selects all
        // known collection ids; in both cases null is added to the set as well.
        if (collezioniSelezionate==null) {
            for (DatiCollezione dc : interfacciaOrario.getRotabili().mapCollezioni().values()) {
                if (dc.attivo) {
                    sc.add(dc.idCollezione);
                }
            }
            sc.add(null);
        } else if (collezioniSelezionate.isEmpty()) {
            sc.addAll(interfacciaOrario.getRotabili().mapCollezioni().keySet());
            sc.add(null);
        } else {
            // A non-empty selection is used as it is, without adding null.
            sc = collezioniSelezionate;
        }
        
        Set<IDTreno> setTreni = interfacciaOrario.getViste().leggiDatiTrenoDaLocalita(localita.getID(), sc);
        // With a date filter, only trains that elencaTreniGiorno also lists for that value are
        // kept.
        if (filtroData != null) {
            setTreni.retainAll(interfacciaOrario.getViste().elencaTreniGiorno(filtroData));
        }
	Set<DatiPercorsoLocalita> setDatiPercorsoLocalitaCorrente = interfacciaOrario.getViste().leggiDatiPercorsoDaLocalita(setTreni, localita.getID());
	Map<Integer, DatiBinario> mapDatiBinariLocalitaCorrente = interfacciaOrario.getInfrastruttura().getBinariStazione(localita.getID());
	Set<DatiTrenoCorrispondente> setCorrispondenze = interfacciaOrario.getManovre().getGiroTreniLoc(localita.getID());
        
	if (mapDatiBinariLocalitaCorrente == null) {
            mapDatiBinariLocalitaCorrente = new HashMap<Integer, DatiBinario>();
	}
        
	// No route data at the station gives an empty list.
	if (setDatiPercorsoLocalitaCorrente == null)
            return new LinkedList<RigaTabellaPiazzamenti>();
        
	// Indexes each connection at the station by each of its arriving and each of its departing
	// trains; a train in several connections maps to all of them.
	Map<IDTreno, Set<DatiTrenoCorrispondente>> corrispondenzeIngresso = new HashMap<IDTreno, Set<DatiTrenoCorrispondente>>();
	Map<IDTreno, Set<DatiTrenoCorrispondente>> corrispondenzeUscita = new HashMap<IDTreno, Set<DatiTrenoCorrispondente>>();
        
	for (DatiTrenoCorrispondente dtc : setCorrispondenze) {
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInArrivo) {
                if (!corrispondenzeIngresso.containsKey(tp.getIDTreno())) {
                    corrispondenzeIngresso.put(tp.getIDTreno(), new HashSet<DatiTrenoCorrispondente>());
                }
                corrispondenzeIngresso.get(tp.getIDTreno()).add(dtc);
            }
            for (TrenoPassaggioCorrispondenza tp : dtc.idTreniInPartenza) {
                if (!corrispondenzeUscita.containsKey(tp.getIDTreno())) {
                    corrispondenzeUscita.put(tp.getIDTreno(), new HashSet<DatiTrenoCorrispondente>());
                }
                corrispondenzeUscita.get(tp.getIDTreno()).add(dtc);
            }
	}
        
	// Each shown train's sort key is its getIDTreno value.
	for (DatiPercorsoLocalita dp : setDatiPercorsoLocalitaCorrente) {
            setTreniDP.add(dp.idTreno);
            mapTreniOrdinamento.put(dp.idTreno, dp.idTreno.getIDTreno());
        }
        
	// Only trains with route data here keep their connections, so a connection is listed when at
	// least one of its trains is shown, and then as a whole row.
	corrispondenzeIngresso.keySet().retainAll(setTreniDP);
	corrispondenzeUscita.keySet().retainAll(setTreniDP);
        
        
	setTreniConCorrispondenza.addAll(corrispondenzeIngresso.keySet());
	setTreniConCorrispondenza.addAll(corrispondenzeUscita.keySet());
	
	// Trains without connections are the filtered trains minus those that kept a connection above.
	Set<IDTreno> setTreniSenzaCorrispondenza = new HashSet<IDTreno>(setTreni);
	setTreniSenzaCorrispondenza.removeAll(setTreniConCorrispondenza);
        
	// Trattamento corrispondenze nella localita' corrente
	Set<DatiTrenoCorrispondente> setCorrispondenzeFiltrate = new HashSet<DatiTrenoCorrispondente>();
	for (Set<DatiTrenoCorrispondente> s : corrispondenzeIngresso.values()) {
            setCorrispondenzeFiltrate.addAll(s);
        }
	for (Set<DatiTrenoCorrispondente> s : corrispondenzeUscita.values()) {
            setCorrispondenzeFiltrate.addAll(s);
        }
        
	// A connection reached through several trains sits in the set once, so it yields a single row.
	for (DatiTrenoCorrispondente dtc : setCorrispondenzeFiltrate) {
            RigaTabellaPiazzamenti riga = PiazzamentiTableModel.calcolaRiga(dtc, interfacciaOrario, tipoCodiceSelezionato);
            righe.add(riga);
	}
        
	// Trattamento treni senza corrispondenze nella localita' corrente
	for (DatiPercorsoLocalita dp : setDatiPercorsoLocalitaCorrente) {
            // A train with several route entries at this station yields one row per entry.
            if (!setTreniSenzaCorrispondenza.contains(dp.idTreno)) {
                continue;
            }
            RigaTabellaPiazzamenti riga = PiazzamentiTableModel.calcolaRiga(dp, interfacciaOrario, tipoCodiceSelezionato);
            righe.add(riga);
	}
        
	// Riordinamento treni
	TreeMap<Integer, LinkedList<RigaTabellaPiazzamenti>> mapPassaggioRighe = new TreeMap<Integer, LinkedList<RigaTabellaPiazzamenti>>();
	// Each row is keyed by its first arriving train, or its first departing one when it has no
	// arriving train; rows whose key train has no sort value are dropped. E.g. keys 12, 5, 12 come
	// out as 5, 12, 12, the two 12 rows in their earlier order.
	for (RigaTabellaPiazzamenti riga : righe) {
            TrenoPassaggioCorrispondenza tp = riga.idTreniArrivo.isEmpty() ? riga.idTreniPartenza.getFirst() : riga.idTreniArrivo.getFirst();
            Integer ordinamento = mapTreniOrdinamento.get(tp.getIDTreno());
            if (ordinamento != null) {
                if (!mapPassaggioRighe.containsKey(ordinamento)) {
                    mapPassaggioRighe.put(ordinamento, new LinkedList<RigaTabellaPiazzamenti>());
                }
                mapPassaggioRighe.get(ordinamento).add(riga);
            }
	}
        
	LinkedList<RigaTabellaPiazzamenti> newRighe = new LinkedList<RigaTabellaPiazzamenti>();
	for (LinkedList<RigaTabellaPiazzamenti> l : mapPassaggioRighe.values()) {
            newRighe.addAll(l);
        }
	return newRighe;
        
    }

    // Variables declaration - do not modify
    private JButton jButtonAnnulla;
    private JButton jButtonEsportaCSV;
    private JButton jButtonEsportaTuttiCSV;
    private JButton jButtonImportaCSV;
    private JButton jButtonSalva;
    private JCheckBox jCheckBoxFiltroPerData;
    private JCheckBox jCheckBoxSoloAttestamenti;
    private JComboBox<String> jComboBoxCollezioni;
    private JComboBox jComboBoxStazione;
    private JComboBox jComboBoxTipiCodice;
    private JLabel jLabelCollezioni;
    private JLabel jLabelLocalita;
    private JLabel jLabelSeparatoreCSV;
    private JLabel jLabelTipoCodice;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTable jTableM53;
    private JTextField jTextSeparatoreCSV;
    private DatePicker datePickerData;
    // End of variables declaration

    @Override
    public void print() {
    }

    /**
     * Persists the shared data and the timetable through PersistenzaHelper; the OK button calls it
     * before close.
     */
    @Override
    public void save() {
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
    }

    /**
     * Every way of leaving the window ends here: the settings go into the saved-values map that
     * the constructor reads, then the timetable access is released and the window disposed.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvati(nomeModulo);
        SalvataggiFrame.salva(this, valoriSalvati);
        // The group is stored by its display text, which the constructor passes back to
        // setSelectedItem.
        valoriSalvati.put("collectionGroupSelezionata", orarioCollezioniComboBoxModel.getSelectedItem().toString());
        valoriSalvati.put("TipoCodice", tipoCodiceComboBoxModel.getSelectedItemId());
        // The name is stored using the current code type so the constructor can match it again;
        // with no station selected (no station in the scenario) nothing is stored.
        if (localitaComboBoxModel.getSelectedObject() != null) {
            valoriSalvati.put("Stazione", localitaComboBoxModel.getSelectedObject().getDescrizione(tipoCodiceSelezionato));
        }
        valoriSalvati.put("SeparatoreCSV", jTextSeparatoreCSV.getText());
        // Stored with the same pattern the constructor parses, so the picked date survives a
        // reopening.
        valoriSalvati.put("Data", new SimpleDateFormat("dd/MM/yyyy").format(datePickerData.getDate()));
        // Releases the timetable access the constructor obtained from InterfacciaOrarioFactory,
        // before the window is disposed.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    /**
     * Called on timetable refreshes: updates the save button and reloads the rows with the last
     * applied filter fields; the filter controls themselves are not reread.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        tableModel.usaDati(localitaSelezionata, tipoCodiceSelezionato, filtroData, collezioniSelezionate);
    }

    /**
     * Does the same work as dataRefreshed: refreshes the save button state through the
     * two-argument form and reloads the table with the stored filters.
     */
    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        tableModel.usaDati(localitaSelezionata, tipoCodiceSelezionato, filtroData, collezioniSelezionate);
    }
    
}
