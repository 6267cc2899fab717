/*
 * Shows every edge of the railway infrastructure in a sortable, filterable table and lets the user
 * open editors on one or several edges, delete them, auto-generate their names or copy names
 * between code types. The constructor builds the combo models from the timetable interface, then
 * the components, then restores the saved window state, and only then attaches the
 * ArchiTableModel, its row sorter and the listeners. The filter text, the line filter and the
 * selected code type all feed ArchiTableModel, which rebuilds its visible rows through
 * applicaFiltro or setNuoviDati. The inizializzata flag is shared state that keeps combo events
 * and data refreshes from reaching the model while the window is being built or closed. On close,
 * the code type, column widths and column mapping go back into the cross-scenario saved values,
 * and the timetable interface is released.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.BetterTableCellRenderer;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.comboBoxModels.NomeUnivocoTipiCodiceComboBoxModel;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLinea;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiLinea;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

/**
 * Frame listing edges; receives infrastructure change notifications through dataRefreshed and
 * exposes save/close/print entry points through its interfaces.
 */
public class Archi extends TrenoFrame implements TimetableRefreshable, AcceleratedWindow {

    private TrenoBase trenoBase;
    /**
     * Obtained from the factory with this frame as owner in the constructor and released with the
     * same owner in formWindowClosing; every data access in the class goes through it.
     */
    protected InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * False while the frame is being built or closed, so item events from the combos and refresh
     * requests are ignored or turned into a full reload by inizializza.
     */
    private boolean inizializzata;
    /**
     * Code type whose descriptions are shown and edited; its ID is persisted on close under
     * "TipoCodice" and restored on the next opening.
     */
    private IDatiTipoCodice tipoCodice; //Tipo codice di default

    private ArchiTableModel tableModel = null;
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    /**
     * Lines ordered by serial number, the source of the line filter combo.
     */
    private List<IDatiLinea> listaLinee;
    private NomeUnivocoTipiCodiceComboBoxModel<IDatiLinea> filtroLineaComboBoxModel;
    private List<IDatiTipoCodice> tipiCodice;

    /**
     * Column widths keyed by the index used with getColumn(x, true); filled on close and reapplied
     * in the constructor.
     */
    private Map<Integer, Integer> larghezzaCol;
    /**
     * Column mapping exchanged with CustomTableColumnModel and persisted with the window values.
     */
    private Map<String, Integer> mapping;
    private CustomTableColumnModel columnModel;

    /**
     * Re-entry guard for the save action, set only while PersistenzaHelper is saving.
     */
    boolean salvando;

    /**
     * The order matters: the timetable interface must exist before the combo models, and the combo
     * models must exist before initComponents, which installs them into the combos.
     */
    public Archi(TrenoBase tb) {

        //Impostazioni iniziali e compilazione componenti mediante GUI builder
        this.trenoBase = tb;
        this.testi = tb.testi;
        // Registers this frame as the owner of the interface; formWindowClosing releases it with
        // the same owner.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);

        //Estrapola i tipi codice
        tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();

        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(tipiCodice);

        //Recupera le linee e crea il modello per il filtro
        listaLinee = interfacciaOrario.getInfrastruttura().getLineeOrdinatePerSeriale();
        // The line filter model is built from the serial-ordered lines with "-" passed as its
        // extra entry label.
        filtroLineaComboBoxModel = NomeUnivocoTipiCodiceComboBoxModel.creaNuovo(listaLinee, "-");

        // Builds the Swing components; tableModel is still null here, so the combo handlers wired
        // inside cannot touch the table yet.
        initComponents();

        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        // The New button stays wired to its handler but is hidden; Delete is shown.
        jButtonNuovo.setVisible(false);
        jButtonElimina.setVisible(true);

        this.setTitle(testi.getString("Archi.titolo"));
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonNuovo.setText(testi.getString("Archi.nuovo"));
        jButtonModifica.setText(testi.getString("Archi.modifica"));
        jButtonElimina.setText(testi.getString("Archi.elimina"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jCheckBoxEditingAbilitato.setText(testi.getString("Archi.modificaRapida"));
        //Filtro per 'Linea'
        jLabelLinea.setText(testi.getString("Archi.filtroLinea"));

        jButtonGeneraNomiAutomatici.setText(testi.getString("Archi.nomiAutomatici"));
        jButtonCopiaNomi.setText(testi.getString("Archi.copiaNomi"));

        // Kept false while saved values are loaded, so the code type combo selection below does
        // not run its change handler.
        inizializzata = false;

        //Recupera il modello, il default renderer e aggiunge l'ordinamento
        //Recupera i valori salvati cross scenario per la finestra

        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Archi");

        // A missing saved code type falls back to ID 0; the value is parsed from its string form
        // so it works whether it was stored as a number or as text.
        int idTipoCodice = valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;

        SalvataggiFrame.carica(this, valoriSalvati);

        // Selects the saved code type in the combo and reads the resulting item back, so
        // tipoCodice always matches what the combo shows.
        tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodice);
        tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();

        // At this point tableModel is null, so inizializza only sets the flag to true; data
        // loading happens later through the model and the filter.
        inizializza();

        BetterTableCellRenderer betterTableCellRenderer = new BetterTableCellRenderer();

        // The custom column model replaces the default one before the table model is set, so the
        // columns it creates are the ones the mapping and widths are applied to.
        columnModel = new CustomTableColumnModel(jTable);
        jTable.setColumnModel(columnModel);

        jTable.setDefaultRenderer(Object.class, betterTableCellRenderer);

        tableModel = new ArchiTableModel(trenoBase, interfacciaOrario);

        jTable.setModel(tableModel);
        // The model and the line filter both receive the code type so names and the line list use
        // the same descriptions.
        tableModel.setTipoCodice(tipoCodice);

        //Solleva l'aggiornamento al modello del filtro linea
        filtroLineaComboBoxModel.setTipoCodice(tipoCodice);

        // Column 0 uses train-number ordering; one column per code type starting at index 4 sorts
        // case-insensitively; the column at 6 plus the number of code types uses train-number
        // ordering again. With 3 code types, columns 4, 5 and 6 are text and column 9 is numeric.
        TableRowSorter<ArchiTableModel> trs = new TableRowSorter<>(tableModel);
        trs.setComparator(0, new ComparatoreNumeroTreno());

        for (int x = 0; x < tipiCodice.size(); x++) {
            trs.setComparator(x + 4, String.CASE_INSENSITIVE_ORDER);
        }

        trs.setComparator(6 + tipiCodice.size(), new ComparatoreNumeroTreno());

        //Setta l'ordinamento
        jTable.setRowSorter(trs);

        // In a read-only scenario the editing controls are disabled; the handlers also check
        // editabile, so triggering them another way still does nothing.
        if (!trenoBase.datiScenario.editabile) {
            jButtonNuovo.setEnabled(false);
            jButtonElimina.setEnabled(false);
            jCheckBoxEditingAbilitato.setEnabled(false);
        }

        // The saved maps come back as plain Objects from the cross-scenario store, hence the
        // unchecked casts.
        if (valoriSalvati.get("larghezzaCol") != null) {
            larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
        }

        if (valoriSalvati.get("mapping") != null) {
            mapping = (Map<String, Integer>) valoriSalvati.get("mapping");
        }

        // On the first opening there are no saved widths, so larghezzaCol is null and the lookup
        // throws; the empty catch then leaves the default widths in place. A saved mapping with
        // fewer columns than the model ends the same way after the widths it has.
        try {
            columnModel.setMapping(mapping);
            for (int x = 0; x < columnModel.getColumnCount(true); x++) {
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
            }
        } catch (Exception exceptione) {
        }

        // The same listener watches both row and column selection, so moving across cells as well
        // as across rows notifies it.
        ArchiSelectionListener listener = new ArchiSelectionListener(jTable, tableModel, tb);
        jTable.getSelectionModel().addListSelectionListener(listener);
        jTable.getColumnModel().getSelectionModel().addListSelectionListener(listener);

        // A double click opens the editor only when quick editing is off; when it is on, the click
        // is left to in-cell editing. The event is consumed in both cases.
        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.getClickCount() == 2) {
                    if (!jCheckBoxEditingAbilitato.isSelected()) {
                        jButtonModificaActionPerformed(null);
                    }
                    me.consume();
                }
            }
        });

        // Standard JTable client property: a cell editor still open when the table loses focus is
        // stopped, so a typed value is not left pending.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        ListSelectionModel cellSelectionModel = jTable.getSelectionModel();
        // Multiple intervals are needed because the edit, delete, rename and copy actions all work
        // on the whole selection.
        cellSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        inizializzata = true;

    }

// <editor-fold defaultstate="collapsed" desc="GUI BUILDER">
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        // RXTable replaces a plain JTable; all later code uses it through the JTable field.
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonNuovo = new JButton();
        jButtonModifica = new JButton();
        jButtonElimina = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<>();
        jCheckBoxEditingAbilitato = new JCheckBox();
        jButtonGeneraNomiAutomatici = new JButton();
        jTextFiltroNome = new SearchField();
        jButtonCopiaNomi = new JButton();

        jComboBoxFiltroLinea = new JComboBox<>();
        jLabelLinea = new JLabel();

        // Closing is left to formWindowClosing, which must save the window state and release the
        // timetable interface before calling dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);

        jButtonSalva.setText("OK");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonNuovo.setText("jButton2");
        jButtonNuovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });

        jButtonModifica.setText("jButton3");
        jButtonModifica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("jButton4");
        jButtonElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

        // The models assigned here are the ones built in the constructor before initComponents was
        // called.
        jComboBoxTipiCodice.setModel(tipoCodiceComboBoxModel);
        jComboBoxTipiCodice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxTipiCodiceItemStateChanged(evt);
            }
        });

        jCheckBoxEditingAbilitato.setText("jCheckBox1");
        jCheckBoxEditingAbilitato.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxEditingAbilitatoActionPerformed(evt);
            }
        });

        jButtonGeneraNomiAutomatici.setText("NomiAuto");
        jButtonGeneraNomiAutomatici.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGeneraNomiAutomaticiActionPerformed(evt);
            }
        });

        // The name filter is reapplied on every key release, so the table narrows while the user
        // types.
        jTextFiltroNome.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                jTextFiltroNomeKeyReleased(evt);
            }
        });

        jButtonCopiaNomi.setText("CopiaNomi");
        jButtonCopiaNomi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCopiaNomiActionPerformed(evt);
            }
        });

        // Changing the line filter runs the same applicaFiltro as the text field, combining both
        // filters.
        jComboBoxFiltroLinea.setModel(filtroLineaComboBoxModel);
        jComboBoxFiltroLinea.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxFiltroLineaItemStateChanged(evt);
            }
        });

        jLabelLinea.setText("jLabel1");

        // GroupLayout: table on top, then a row with the code type selector, quick edit checkbox
        // and the two filters, then the button row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabelTipoCodice)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE)

                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jCheckBoxEditingAbilitato)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jLabelLinea)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jComboBoxFiltroLinea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jTextFiltroNome, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                                               )

                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonSalva)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 262, Short.MAX_VALUE)
                                                .addComponent(jButtonCopiaNomi)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonGeneraNomiAutomatici)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonNuovo)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonModifica)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonElimina)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabelTipoCodice)
                                                .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jCheckBoxEditingAbilitato)
                                                )
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jTextFiltroNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jComboBoxFiltroLinea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelLinea)
                                                ))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jButtonSalva)
                                        .addComponent(jButtonNuovo)
                                        .addComponent(jButtonModifica)
                                        .addComponent(jButtonElimina)
                                        .addComponent(jButtonGeneraNomiAutomatici)
                                        .addComponent(jButtonCopiaNomi))
                                .addContainerGap())
        );

        // pack sizes the frame from the layout before SalvataggiFrame.carica in the constructor
        // applies the saved geometry.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Also reached through save(); the salvando flag makes a second request that arrives while a
     * save is running return at once.
     */
    private void jButtonSalvaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSalvaActionPerformed
        if (salvando) {
            return;
        }
        salvando = true;
        PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        salvando = false;
    }//GEN-LAST:event_jButtonSalvaActionPerformed

    /**
     * Also called from close() with a null event, which this method never reads.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing

        // Reset first so that combo events fired while the frame is torn down are ignored.
        inizializzata = false;

        // The same map returned by getValoriSalvatiCrossScenario is filled in place; nothing is
        // written back explicitly.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Archi");
        //Salva il tipo codice
        valoriSalvati.put("TipoCodice", tipoCodice.getID());

        SalvataggiFrame.salva(this, valoriSalvati);

        // Widths are read per column index with the same getColumn(x, true) call the constructor
        // uses to restore them, so the two stay aligned.
        mapping = columnModel.getMapping();
        larghezzaCol = new HashMap<Integer, Integer>();

        for (int x = 0; x < columnModel.getColumnCount(true); x++) {
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        }

        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", mapping);

        // Released before dispose, matching the registration made in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Creates a new edge with a null DatiArco, only in an editable scenario and only if the
     * current code type has at least one manager.
     */
    private void jButtonNuovoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonNuovoActionPerformed

        if (trenoBase.datiScenario.editabile == false) {
            return;
        }

        if (!esisteGestorePerTipoCodiceSelezionato()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Archi.nessunGestorePerTipoCodice"), testi.getString("Archi.errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        EditorArco editorArco = new EditorArco(this, null, trenoBase, tipoCodice);
        editorArco.setVisible(true);

    }//GEN-LAST:event_jButtonNuovoActionPerformed

    /**
     * Also reached by double click with a null event; nothing happens when no row is selected.
     */
    private void jButtonModificaActionPerformed(ActionEvent evt) {
        if (jTable.getSelectedRow() < 0) {
            return;
        }

        // Editing requires a manager for the current code type; otherwise a warning is shown and
        // no editor opens.
        if (!esisteGestorePerTipoCodiceSelezionato()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Archi.nessunGestorePerTipoCodice"), testi.getString("Archi.errore"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // With several rows, each view index is converted to a model index, its edge ID is read
        // and the DatiArco is fetched; the Set drops duplicates before the multi-edge editor
        // opens.
        if (jTable.getSelectedRowCount() > 1) {
            Set<DatiArco> setArchi = new HashSet<DatiArco>();
            for (int r : jTable.getSelectedRows()) {
                setArchi.add(interfacciaOrario.getInfrastruttura().mapArchi().get(tableModel.leggiIDArco(jTable.getRowSorter().convertRowIndexToModel(r))));
            }
            EditorArchiMultipli eam = new EditorArchiMultipli(this, setArchi, interfacciaOrario, tipoCodice);
            eam.setVisible(true);
        } else {
            // View index to model index is needed because the row sorter can reorder rows.
            int idArco = tableModel.leggiIDArco(jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow()));
            DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);

            EditorArco editorArco = new EditorArco(this, da, trenoBase, tipoCodice);
            editorArco.setVisible(true);
        }
    }

    /**
     * Checks the whole selection first, then asks for confirmation, then deletes edge by edge.
     */
    private void jButtonEliminaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEliminaActionPerformed

        if (trenoBase.datiScenario.editabile == false) {
            return;
        }

        // If any selected edge cannot be deleted, a warning naming the first such edge ID is shown
        // and nothing is deleted.
        DatiArco undeletableEdge = tableModel.getFirstUndeletableEdge(getSelectedRowModelIndices());

        if (undeletableEdge != null) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("Archi.arcoInUso"),
                    MessageFormat.format(testi.getString("Archi.erroreEliminazioneArco"), undeletableEdge.getID()),
                    JOptionPane.WARNING_MESSAGE);

            return;
        }

        // The dialog is opened with option value 7, and deletion proceeds only when the returned
        // choice equals 11.
        int selezione = TrenoOptionPane.showConfirmDialog(this, testi.getString("Archi.confermaEliminazione"), null, 7); //Richiesta conferma
        if (selezione == 11) {

            // All IDs are read before any deletion, because each deletion reapplies the filter and
            // shifts the view indices of the rows still selected.
            int[] righeSelezionate = jTable.getSelectedRows();

            int[] aIdRami = new int[righeSelezionate.length];

            //Prepara l'id dei rami da eliminare
            for (int x = 0; x < righeSelezionate.length; x++) {
                // Column 0 of the model holds the edge ID as an Integer.
                Object o = tableModel.getValueAt(jTable.getRowSorter().convertRowIndexToModel(righeSelezionate[x]), 0);
                aIdRami[x] = (Integer) o;
            }

            //Elimina i rami selezionati
            for (int x = 0; x < righeSelezionate.length; x++) {
                int idArco = aIdRami[x];
                DatiArco da = interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
                // Each edge is checked again: missing edges, edges bound to a line and edges still
                // in use are skipped without a message.
                if (da != null && da.idLinea == null && interfacciaOrario.getInfrastruttura().isArcoInUso(idArco) == false) {

                    if (interfacciaOrario.getInfrastruttura().eliminaArco(idArco)) {

                        // The cast makes List.remove(Object) remove the ID value instead of the
                        // element at position idArco.
                        tableModel.archiVisualizzabili.remove((Integer) idArco);

                        // Reapplying the filter rebuilds the visible rows so the deleted edge
                        // disappears; the text is passed as typed, unlike applicaFiltro, which
                        // lowercases it.
                        tableModel.applicaFiltro(jTextFiltroNome.getText(), filtroLineaComboBoxModel.getSelectedObject());

                    } else {
                        // eliminaArco returned false: the edge stays and a warning with its ID is
                        // shown.
                        TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Archi.erroreEliminazioneArco"), idArco), testi.getString("Archi.errore"), JOptionPane.WARNING_MESSAGE);
                    }

                }
            }

        }
    }//GEN-LAST:event_jButtonEliminaActionPerformed

    /**
     * Ignored during construction and closing; otherwise the new code type goes to the model and
     * the line filter, and the filter is reapplied so name matching uses the new descriptions.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged

        if (!inizializzata) {
            return;
        }

        tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();

        if (tableModel != null) {
            tableModel.setTipoCodice(tipoCodice);
            //Solleva l'aggiornamento al filtro linee
            filtroLineaComboBoxModel.setTipoCodice(tipoCodice);
            jTable.repaint();
        }

        // Reapplies the filter through the key handler; the null event is not read.
        jTextFiltroNomeKeyReleased(null);

    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Quick editing only toggles the model's modificabile flag; in a read-only scenario the
     * checkbox is disabled and this handler returns early anyway.
     */
    private void jCheckBoxEditingAbilitatoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxEditingAbilitatoActionPerformed
        if (trenoBase.datiScenario.editabile == false) {
            return;
        }

        tableModel.modificabile = jCheckBoxEditingAbilitato.isSelected();

    }//GEN-LAST:event_jCheckBoxEditingAbilitatoActionPerformed

    /**
     * Returns the model's own list of visible edge IDs when nothing is selected, so batch actions
     * then cover every filtered row; otherwise returns the IDs of the selected rows.
     */
    private List<Integer> getIdArchiDaModificare() {
        if (jTable.getSelectedRow() < 0) {
            return tableModel.archiVisualizzabili;
        }

        return Arrays.stream(jTable.getSelectedRows())
                .mapToObj(row -> tableModel.leggiIDArco(jTable.getRowSorter().convertRowIndexToModel(row)))
                .collect(Collectors.toList());
    }

    /**
     * Builds "origin-destination", plus "-line" when the edge belongs to a line that has a name in
     * the current code type. For localities A and B on line L1 the result is "A-B-L1"; without a
     * line it is "A-B".
     */
    private String getNewEdgeName(DatiArco da) {
        String newEdgeName = null;

        DatiLocalita datiLocalitaProvenienza = interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaProvenienza);
        DatiLocalita datiLocalitaArrivo = interfacciaOrario.getInfrastruttura().mapLocalita().get(da.idLocalitaDestinazione);

        String nomeLocalitaProvenienza = datiLocalitaProvenienza.getDescrizione(tipoCodice);
        String nomeLocalitaArrivo = datiLocalitaArrivo.getDescrizione(tipoCodice);

        // If either locality has no description in the current code type, the result stays null.
        if (nomeLocalitaProvenienza != null && nomeLocalitaArrivo != null) {
            newEdgeName = nomeLocalitaProvenienza + "-" + nomeLocalitaArrivo;
            if (da.idLinea != null) {
                String nomeLinea = interfacciaOrario.getInfrastruttura().mapLinee().get(da.idLinea).getDescrizione(tipoCodice);
                if (nomeLinea != null) {
                    newEdgeName += "-" + nomeLinea;
                }
            }
        }
        return newEdgeName;
    }

    /**
     * Proposes a generated name for each target edge; BatchRenamer receives the current and new
     * names together with the overwrite confirmation text and calls the setter.
     */
    private void jButtonGeneraNomiAutomaticiActionPerformed(ActionEvent evt) {
        if (trenoBase.datiScenario.editabile == false) {
            return;
        }

        List<Integer> idArchi = getIdArchiDaModificare();
        BatchRenamer batchRenamer = new BatchRenamer(this, testi.getString("Archi.titolo"), testi.getString("Archi.confermaSovrascrittura"), testi);

        // All renames are recorded between iniziaGruppoAzioni and commitGruppoAzioni as a single
        // action group.
        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();
        // Stores the new name under the current code type ID and pushes the modified edge back to
        // the infrastructure.
        BiConsumer<DatiArco, String> newNameSetter = (da, newEdgeName) -> {
            da.mappaDescrizioni.put(tipoCodice.getID(), newEdgeName);

            interfacciaOrario.getInfrastruttura().modificaArco(da);
        };

        for (int idArco : idArchi) {
            DatiArco da = getDatiArcoById(idArco);

            // The current name in the same code type is passed along with the proposal so
            // BatchRenamer can compare the two.
            String currentEdgeName = da.getDescrizione(tipoCodice);
            String newEdgeName = getNewEdgeName(da);

            batchRenamer.rename(da, currentEdgeName, newEdgeName, newNameSetter);
        }

        interfacciaOrario.getAzioniManager().commitGruppoAzioni();

        // The names changed inside existing DatiArco objects, so the table is refreshed without
        // rebuilding its rows.
        tableModel.fireTableDataChanged();
    }//GEN-LAST:event_jButtonGeneraNomiAutomaticiActionPerformed

    private void jTextFiltroNomeKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextFiltroNomeKeyReleased
        applicaFiltro();
    }//GEN-LAST:event_jTextFiltroNomeKeyReleased

    /**
     * The text is lowercased before it reaches the model, which receives it together with the
     * selected line.
     */
    private void applicaFiltro() {
        String s = jTextFiltroNome.getText();
        s = s.toLowerCase();
        if (tableModel != null) {
            tableModel.applicaFiltro(s, filtroLineaComboBoxModel.getSelectedObject());
        }
    }

    /**
     * True when at least one infrastructure manager is listed for the current code type; the New
     * and Edit actions both require it.
     */
    private boolean esisteGestorePerTipoCodiceSelezionato() {
        return !interfacciaOrario.getDatiComuni().getGestori().elencaGestoriIM(tipoCodice).isEmpty();
    }

    /**
     * Copies each target edge's name in the current code type into every other code type, one
     * action group for all of them. With three code types and the first selected, the second and
     * third receive its names.
     */
    private void jButtonCopiaNomiActionPerformed(ActionEvent evt) {
        if (trenoBase.datiScenario.editabile == false) {
            return;
        }
        List<Integer> idArchi = getIdArchiDaModificare();
        BatchRenamer batchRenamer = new BatchRenamer(this, testi.getString("Archi.titolo"), testi.getString("Archi.confermaSovrascrittura"), testi);

        interfacciaOrario.getAzioniManager().iniziaGruppoAzioni();

        // The code type list is read fresh from the common data rather than from the tipiCodice
        // field.
        for (IDatiTipoCodice tipoCodiceDestinazione : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            if (!tipoCodiceDestinazione.equals(tipoCodice)) {

                // A separate setter is built for each destination so it writes under that code
                // type's ID.
                BiConsumer<DatiArco, String> newNameSetter = (da, newName) -> {
                    da.mappaDescrizioni.put(tipoCodiceDestinazione.getID(), newName);

                    interfacciaOrario.getInfrastruttura().modificaArco(da);
                };

                for (int idArco : idArchi) {
                    DatiArco da = getDatiArcoById(idArco);

                    // The existing name in the destination is the one BatchRenamer may overwrite;
                    // the source name is the new value.
                    String currentEdgeName = da.getDescrizione(tipoCodiceDestinazione);
                    String newEdgeName = da.getDescrizione(tipoCodice);

                    batchRenamer.rename(da, currentEdgeName, newEdgeName, newNameSetter);
                }

            }
        }
        interfacciaOrario.getAzioniManager().commitGruppoAzioni();
    }

    /**
     * Converts the selected view rows to model rows through the table, which applies its row
     * sorter.
     */
    private List<Integer> getSelectedRowModelIndices() {
        List<Integer> list = new ArrayList<>();
        for (int row : jTable.getSelectedRows()) {
            list.add(jTable.convertRowIndexToModel(row));
        }
        return list;
    }

    private void jTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableMouseClicked
    }//GEN-LAST:event_jTableMouseClicked

    private void jComboBoxFiltroLineaItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxFiltroLineaItemStateChanged
        applicaFiltro();
    }//GEN-LAST:event_jComboBoxFiltroLineaItemStateChanged

    /**
     * Looks up the edge in the infrastructure map; an ID that is not in the map gives null.
     */
    private DatiArco getDatiArcoById(int idArco) {
        return interfacciaOrario.getInfrastruttura().mapArchi().get(idArco);
    }

    /**
     * Called with the flag false to rebuild the model from the current filters and code type;
     * called with the flag true it only asks the model to refresh its data.
     */
    private void inizializza() {
        if (inizializzata) {
            if (tableModel != null) {
                tableModel.refreshData();
            }
            return;
        }

        // Skipped while tableModel is still null, as happens during construction.
        if (tableModel != null) {
            tableModel.setNuoviDati(jTextFiltroNome.getText(), filtroLineaComboBoxModel.getSelectedObject());
            tableModel.setTipoCodice(tipoCodice);
            tableModel.fireTableDataChanged();
        }

        inizializzata = true;
    }

    /**
     * Always refreshes the save button; the table is rebuilt only when the infrastructure or at
     * least one corridor changed.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        // Clearing the flag forces inizializza to rebuild the rows instead of only refreshing
        // them.
        if (dataRefreshedList.infrastrutturaModificata || (dataRefreshedList.corridoiModificati != null && !dataRefreshedList.corridoiModificati.isEmpty())) {
            inizializzata = false;
            inizializza();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    @Override
    public void print() {
    }

    /**
     * Delegates to the Save button handler, so the salvando guard also applies here.
     */
    @Override
    public void save() {
        jButtonSalvaActionPerformed(null);
    }

    /**
     * Runs the same steps as closing the window: state is saved, the interface released and the
     * frame disposed.
     */
    @Override
    public void close() {
        formWindowClosing(null);
    }

// <editor-fold defaultstate="collapsed" desc="GUI BUILDER">
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonElimina;
    private JButton jButtonModifica;
    private JButton jButtonNuovo;
    private JButton jButtonSalva;
    private JButton jButtonGeneraNomiAutomatici;
    private JButton jButtonCopiaNomi;
    private JCheckBox jCheckBoxEditingAbilitato;
    private JComboBox jComboBoxTipiCodice;
    private JComboBox jComboBoxFiltroLinea;
    private JLabel jLabelTipoCodice;
    private JLabel jLabelLinea;
    private JScrollPane jScrollPane1;
    /**
     * Declared as JTable but created as RXTable in initComponents.
     */
    private JTable jTable;
    private JTextField jTextFiltroNome;
    // End of variables declaration// </editor-fold>//GEN-END:variables
}
