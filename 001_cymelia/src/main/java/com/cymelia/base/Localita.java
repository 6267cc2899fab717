/*
 * Shows the locations of the infrastructure in a sortable, filterable table and lets the user
 * create, edit and delete them, singly, in bulk, or all unused ones at once. The constructor gets
 * an InterfacciaOrario registered to this window and restores the code type, column mapping and
 * column widths from the values saved under "Localita". It then builds LocalitaTableModel and
 * loads it through inizializza. Edits go through EditorLocalita, JDialogLocalitaMultipleEdit or
 * the quick-edit popup, and deletions go through Infrastruttura. dataRefreshed recomputes which
 * locations no arc uses and reloads the model; closing writes the settings back and releases the
 * interface.
 */
package com.cymelia.base;

import com.cymelia.base.orario.CellaIcona;
import com.cymelia.base.orario.CustomTableCellRenderer;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.BetterTableCellRenderer;
import com.cymelia.fondamentali.ComparatoreNumeroTreno;
import com.cymelia.fondamentali.DateRenderer;
import com.cymelia.fondamentali.ExcelAdapter;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.SearchField;
import com.cymelia.fondamentali.comboBoxModels.TipoCodiceComboBoxModel;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.infrastruttura.Infrastruttura;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.DatiLocalita;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiLocalita;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Other code calls this window through its overrides print, save, close, aggiornaBottoneSalva and
 * dataRefreshed; save and close reuse the save-button and window-closing handlers, so every path
 * runs the same steps.
 */
public class Localita extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    /**
     * Supplies the localized texts, the scenario's editabile flag and the map of saved values.
     */
    protected TrenoBase trenoBase;
    /**
     * Obtained from the factory with this window as owner and released by formWindowClosing; every
     * read and change of locations goes through its Infrastruttura.
     */
    protected InterfacciaOrario interfacciaOrario;
    private ResourceBundle testi;
    /**
     * False until inizializza has loaded the model; while false, the row-count label and the
     * code-type combo listener do nothing. dataRefreshed sets it back to false to force a full
     * reload.
     */
    private boolean inizializzata;
    private LocalitaTableModel tableModel;
    private TipoCodiceComboBoxModel tipoCodiceComboBoxModel;
    private CustomTableColumnModel columnModel;
    /**
     * Preferred width per column index, read from the saved values in the constructor and rebuilt
     * from the current widths on close.
     */
    private Map<Integer, Integer> larghezzaCol;
    /**
     * Column mapping of CustomTableColumnModel, saved and restored next to larghezzaCol.
     */
    private Map<String, Integer> mapping;

    private List<IDatiTipoCodice> tipiCodice;

    private IDatiGestori datiGestori;

    /**
     * Code type currently chosen in the combo; it selects which description is shown in the table,
     * the confirmation texts and the popup menus, and it is passed to the editors.
     */
    private IDatiTipoCodice tipoCodice;
    /**
     * True only while a save runs; it blocks a second save started during the first one and makes
     * dataRefreshed skip the model reload meanwhile.
     */
    private boolean salvando;
    /**
     * Ids of locations that are endpoints of no arc. updateDatiUtilizzi assigns a new list each
     * time, so the table model must be handed the new one again, which dataRefreshed does.
     */
    private List<Integer> listLocalitaEliminabili;

    /**
     * Costruttore.
     */
    public Localita(TrenoBase tb) {
        trenoBase = tb;
        testi = tb.testi;
        salvando = false;
        // The factory keys the interface by this window; formWindowClosing releases it with the
        // same key.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        datiGestori = interfacciaOrario.getDatiComuni().getGestori();
        tipiCodice = interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice();
        tipoCodiceComboBoxModel = new TipoCodiceComboBoxModel(tipiCodice);
        
        // tipoCodiceComboBoxModel must exist before this call, because initComponents installs it
        // as the combo's model.
        initComponents();

        setTitle(testi.getString("Localita.titolo"));
        // Sets the save button state from the interface; dataRefreshed and aggiornaBottoneSalva
        // repeat this whenever data changes.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonNuovo.setText(testi.getString("Localita.nuovo"));
        jButtonModifica.setText(testi.getString("Localita.modifica"));
        jButtonElimina.setText(testi.getString("Localita.elimina"));
        jButtonDeleteUnused.setText(testi.getString("Localita.eliminaInutilizzate"));
        jLabelTipoCodice.setText(testi.getString("Generic.tipoCodice"));
        jCheckBoxEditingAbilitato.setText(testi.getString("Localita.modificaRapida"));

        // Kept false while the saved code type is restored, so any selection event from the combo
        // does not reach the listener before the table model exists.
        inizializzata = false;
        
        Map<String, Object> valoriSalvati;
        // This map is shared across scenarios and is the same one formWindowClosing writes into,
        // so the window reopens with the last code type and layout.
        valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Localita");
        SalvataggiFrame.carica(this, valoriSalvati);
        
        int idTipoCodice;
        try {
            // A missing or non-numeric value falls back to id 0; for example a stored "abc" makes
            // parseInt throw and the catch sets 0.
            idTipoCodice = valoriSalvati.get("TipoCodice") != null ? Integer.parseInt(valoriSalvati.get("TipoCodice").toString()) : 0;
        } catch (Exception e) {
            idTipoCodice = 0;
        }

        tipoCodiceComboBoxModel.setSelectedItemId(idTipoCodice);
        tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();

        BetterTableCellRenderer betterTableCellRenderer = new BetterTableCellRenderer();
        columnModel = new CustomTableColumnModel(jTable);
        jTable.setColumnModel(columnModel);
        jTable.setDefaultRenderer(Object.class, betterTableCellRenderer);
        // Must run before the table model is built, since the model receives
        // listLocalitaEliminabili, which is null until this call fills it.
        updateDatiUtilizzi();

        tableModel = new LocalitaTableModel(trenoBase, interfacciaOrario, tipiCodice, listLocalitaEliminabili);
        jTable.setModel(tableModel);

        // Unchecked casts; when the keys are absent, as on a first opening, the fields stay null.
        if(valoriSalvati.get("larghezzaCol") !=null)
            larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
        if(valoriSalvati.get("mapping") !=null)
            mapping = (Map<String,Integer>)valoriSalvati.get("mapping");
        
        // Any failure here is swallowed and the default layout stays. Examples are larghezzaCol
        // being null, or a width missing for an index, where unboxing null throws. Columns handled
        // before the failing one keep their restored widths.
        try{
            columnModel.setMapping(mapping);
            
            for (int x = 0; x < columnModel.getColumnCount(true); x++)
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
            
        }catch(Exception e){}

        tableModel.setTipoCodice(tipoCodice);
        TableRowSorter<LocalitaTableModel> trs = new TableRowSorter(tableModel);
        // Column 0 is compared with ComparatoreNumeroTreno instead of the default string order.
        trs.setComparator(0, new ComparatoreNumeroTreno<>());

        jTable.setRowSorter(trs);

        jTable.setDefaultRenderer(CellaIcona.class, new CustomTableCellRenderer());

        // After this the flag is true, so the label update at the end of the constructor shows
        // real counts.
        inizializza();
        
        // Only creation and deletion are disabled; Modifica stays enabled, and the elimina and
        // nuovo handlers check editabile again themselves.
        if (!trenoBase.datiScenario.editabile) {
            jButtonNuovo.setEnabled(false);
            jButtonElimina.setEnabled(false);
            jButtonDeleteUnused.setEnabled(false);
        }

        // A double click opens the editor for the selection only when quick edit is off; the event
        // is consumed in both cases.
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

        // Every selection change refreshes the "N shown / N selected" label.
        jTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                aggiornaNRigheVisualizzate();
            }
        });

        jTable.setDefaultRenderer(Date.class, new DateRenderer());
        new ExcelAdapter(jTable);
        
        aggiornaNRigheVisualizzate();
    }

    /**
     * Counts come from the view. With 40 rows shown and 3 selected, the label uses
     * nLocalitaSelezionate with 3 and 40; with no selection it uses nLocalitaVisualizzate with 40.
     */
    private void aggiornaNRigheVisualizzate() {
        if (!inizializzata) {
            return;
        }
        int selectedRows = jTable.getSelectedRowCount();
        if (selectedRows == 0) {
            jLabelNTreni.setText(MessageFormat.format(testi.getString("Localita.nLocalitaVisualizzate"), jTable.getRowCount()));
        } else {
            jLabelNTreni.setText(MessageFormat.format(testi.getString("Localita.nLocalitaSelezionate"), selectedRows, jTable.getRowCount()));
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates the widgets and routes each event to its handler method; the placeholder texts
        // set here are replaced by localized ones in the constructor.
        jPopupMenuTipoLoc = new JPopupMenu();
        jScrollPane1 = new JScrollPane();
        jTable = new JTable();
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();
        jButtonModifica = new JButton();
        jButtonNuovo = new JButton();
        jLabelTipoCodice = new JLabel();
        jComboBoxTipiCodice = new JComboBox<IDatiTipoCodice>();
        jCheckBoxEditingAbilitato = new JCheckBox();
        jTextFiltroNome = new com.cymelia.fondamentali.SearchField();
        jButtonDeleteUnused = new JButton();
        jLabelNTreni = new JLabel();

        // Closing does nothing by itself, so every close goes through formWindowClosing, which
        // saves settings, releases the interface and disposes the frame explicitly.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        // Placeholder model, replaced by LocalitaTableModel in the constructor.
        jTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Multiple intervals let delete, multi-edit and the popup edits act on several rows at
        // once.
        jTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });
        jTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jTableKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSalvaActionPerformed(evt);
            }
        });

        jButtonElimina.setText("jButton3");
        jButtonElimina.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEliminaActionPerformed(evt);
            }
        });

        jButtonModifica.setText("jButton1");
        jButtonModifica.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModificaActionPerformed(evt);
            }
        });

        jButtonNuovo.setText("jButton2");
        jButtonNuovo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNuovoActionPerformed(evt);
            }
        });

        jLabelTipoCodice.setText("jLabel1");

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

        // The filter is reapplied on every key release, so the table follows the text as it is
        // typed.
        jTextFiltroNome.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jTextFiltroNomeKeyReleased(evt);
            }
        });

        jButtonDeleteUnused.setText("del unused");
        jButtonDeleteUnused.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteUnusedActionPerformed(evt);
            }
        });

        jLabelNTreni.setText("N trains displayed");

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
                        .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxEditingAbilitato)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextFiltroNome, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelNTreni)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 44, Short.MAX_VALUE)
                        .addComponent(jButtonNuovo)
                        .addGap(6, 6, 6)
                        .addComponent(jButtonModifica)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonElimina)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonDeleteUnused)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTipoCodice)
                    .addComponent(jComboBoxTipiCodice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxEditingAbilitato)
                    .addComponent(jTextFiltroNome, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonModifica)
                    .addComponent(jButtonElimina)
                    .addComponent(jButtonNuovo)
                    .addComponent(jButtonDeleteUnused)
                    .addComponent(jLabelNTreni))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Also reached from close() with a null event; evt is not used.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        Map<String, Object> valoriSalvati;
        valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("Localita");
        valoriSalvati.put("TipoCodice", tipoCodice.getID());
        SalvataggiFrame.salva(this, valoriSalvati);

        // Columns are counted and read with the same true argument the constructor uses, so the
        // indices saved here match those it restores.
        mapping = columnModel.getMapping();
        larghezzaCol = new HashMap<>();
        
        for(int x=0; x < columnModel.getColumnCount(true); x++)
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());

        // Stored under the keys the constructor reads back, in the same shared map.
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", mapping);
        
        // The interface is released before dispose, matching its acquisition in the constructor.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Passes view row indices; eliminaRighe converts each one through the row sorter.
     */
    private void jButtonEliminaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEliminaActionPerformed
        if (!trenoBase.datiScenario.editabile) {
            return;
        }
        eliminaRighe(Arrays.stream(jTable.getSelectedRows()).boxed().collect(Collectors.toList()));
    }//GEN-LAST:event_jButtonEliminaActionPerformed

    /**
     * Asks for confirmation, deletes each selected location through Infrastruttura, then reports
     * the ones it refused. The single-row case names the location in the confirmation text.
     */
    private void eliminaRighe(List<Integer> righe) {        
        // 12 is just a value other than 11, so an empty row list shows no dialog and deletes
        // nothing.
        int selezione = 12;
        if (righe.size() == 1) {
            int idLoc = tableModel.leggiIDLocalita(jTable.getRowSorter().convertRowIndexToModel(righe.get(0)));
            DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
            String n = dl.getDescrizione(tipoCodice);
            // A location without a description in the current code type is shown as an empty name.
            if (n == null) {
                n = "";
            }
            selezione = TrenoOptionPane.showConfirmDialog(this, MessageFormat.format(testi.getString("Localita.confermaEliminazioneSingola"), n), null, 7);
        } else if (righe.size() > 1) {
            selezione = TrenoOptionPane.showConfirmDialog(this, testi.getString("Localita.confermaEliminazione"), null, 7);
        }

        // Only a dialog result of 11 goes on to delete.
        if (selezione == 11) {
            // All ids are read before the first deletion, because each deletion reloads the model
            // through dataRefreshed and the view indices would then point at other rows.
            int[] aIdLocalita = new int[righe.size()];

            for (int x = 0; x < righe.size(); x++) {
                aIdLocalita[x] = tableModel.leggiIDLocalita(jTable.getRowSorter().convertRowIndexToModel(righe.get(x)));
            }

            List<String> descrizioneLocalitaNonEliminate = new ArrayList<>();
            for (int x = 0; x < righe.size(); x++) {
                // A refused location stays in mapLocalita, so its description can still be read
                // for the report.
                if (!interfacciaOrario.getInfrastruttura().eliminaLocalita(aIdLocalita[x])) {
                    descrizioneLocalitaNonEliminate.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(aIdLocalita[x]).getDescrizione(tipoCodice));
                }
            }

            // If every location was refused an error is shown; if only some were refused, a
            // warning lists their names.
            if (descrizioneLocalitaNonEliminate.size() == righe.size()) {
                TrenoOptionPane.showMessageDialog(this, testi.getString("Localita.tutteStazioniNonEliminabili"), testi.getString("Localita.errore"), 2);
            } else if (!descrizioneLocalitaNonEliminate.isEmpty()) {
                String strLoc = "";
                int n = 1;
                for (String desc : descrizioneLocalitaNonEliminate) {
                    if (!strLoc.isEmpty()) {
                        strLoc += ", ";
                    }
                    // n counts from 1, so a line break comes before the 10th, 20th and later
                    // names; with 12 names the 10th starts a new line after ", ".
                    if (n % 10 == 0) {
                        strLoc += "\n";
                    }
                    strLoc += desc;
                    n++;
                }
                TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Localita.alcuneStazioniNonEliminabili"), strLoc), testi.getString("Localita.warning"), 4);
            }
            // The current filter text is applied to the refreshed rows.
            tableModel.applicaFiltro(jTextFiltroNome.getText());
        }
        // The deletable list is rebuilt by dataRefreshed, which each delete reports at once.
    }

    /**
     * The flag also tells dataRefreshed, which may be called during the save, to skip reloading
     * the model.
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
     * Three prerequisites are checked in order: location types, managers and station load factors.
     * The first one that is empty shows its error and stops.
     */
    private void jButtonNuovoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonNuovoActionPerformed
        if (!trenoBase.datiScenario.editabile) {
            return;
        }
        if (interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Localita.nessunTipoLocalitaDefinito"), testi.getString("Localita.errore"), 2);
            return;
        }

        if (interfacciaOrario.getDatiComuni().getGestori().size() == 0) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Localita.nessunGestoreDefinito"), testi.getString("Localita.errore"), 2);
            return;
        }

        if (interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor().isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("Localita.nessunStationLoadFactorDefinito"), testi.getString("Localita.errore"), 2);
            return;
        }

        // Passing null instead of an existing location, unlike the single-row branch of
        // jButtonModifica.
        EditorLocalita editorLocalita = new EditorLocalita(this, null, tipoCodice);
        editorLocalita.setVisible(true);
    }//GEN-LAST:event_jButtonNuovoActionPerformed

    /**
     * With no selection nothing happens. With several rows the multi-edit dialog is used; with one
     * row the single editor opens.
     */
    private void jButtonModificaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModificaActionPerformed
        if (jTable.getSelectedRow() < 0) {
            return;
        }

        if (jTable.getSelectedRowCount() > 1) {
            JDialogLocalitaMultipleEdit jd = new JDialogLocalitaMultipleEdit(this, testi, interfacciaOrario, tipoCodice);
            jd.setVisible(true);

            IDatiStationLoadFactor selectedStationLoadFactor = jd.getSelectedStationLoadFactor();
            IDatiGestore selectedIM = jd.getSelectedIM();

            // A null choice from the dialog means that field was not picked and is left unchanged;
            // if both are null, nothing is modified.
            if (selectedIM != null || selectedStationLoadFactor != null) {
                // All selected locations are looked up before the first modificaLocalita, so the
                // set of edited rows is fixed before any change.
                List<DatiLocalita> localitaDaEditare = new ArrayList<>();

                for (int row : jTable.getSelectedRows()) {
                    int cRow = jTable.convertRowIndexToModel(row);
                    localitaDaEditare.add(interfacciaOrario.getInfrastruttura().mapLocalita().get(tableModel.leggiIDLocalita(cRow)));
                }

                for (DatiLocalita dl : localitaDaEditare) {
                    if (selectedStationLoadFactor != null) {
                        dl.setStationLoadFactor(selectedStationLoadFactor);
                    }
                    if (selectedIM != null) {
                        dl.idGestore = selectedIM.getID();
                    }
                    // The first result other than OK stops the loop with a generic error;
                    // locations already modified earlier in the loop keep their changes.
                    if (interfacciaOrario.getInfrastruttura().modificaLocalita(dl) != Infrastruttura.ErroreCreazioneElementoInfra.OK) {
                        TrenoOptionPane.showMessageDialog(rootPane, testi.getString("Localita.erroreGenerico"), testi.getString("Localita.errore"), 2);
                        return;
                    }
                }
            }
        } else {
            // The view row is converted through the row sorter before its id is read.
            int idLoc = tableModel.leggiIDLocalita(jTable.getRowSorter().convertRowIndexToModel(jTable.getSelectedRow()));
            DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
            EditorLocalita editorLocalita = new EditorLocalita(this, dl, tipoCodice);
            editorLocalita.setVisible(true);
        }
    }//GEN-LAST:event_jButtonModificaActionPerformed

    /**
     * Ignored until inizializza has run; afterwards the new code type goes to the table model and
     * is saved on close.
     */
    private void jComboBoxTipiCodiceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxTipiCodiceItemStateChanged
        if (!inizializzata) {
            return;
        }
        tipoCodice = tipoCodiceComboBoxModel.getSelectedItem();
        if (tableModel != null) {
            tableModel.setTipoCodice(tipoCodice);
        }
    }//GEN-LAST:event_jComboBoxTipiCodiceItemStateChanged

    /**
     * Makes the model cells editable; the same state gates the right-click popup and stops double
     * clicks from opening the editor.
     */
    private void jCheckBoxEditingAbilitatoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxEditingAbilitatoActionPerformed
        tableModel.setModificabile(jCheckBoxEditingAbilitato.isSelected());
    }//GEN-LAST:event_jCheckBoxEditingAbilitatoActionPerformed

    private void jTextFiltroNomeKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jTextFiltroNomeKeyReleased
        String s = jTextFiltroNome.getText();
        // The filter text is lowercased before it is applied.
        s = s.toLowerCase();
        tableModel.applicaFiltro(s);
    }//GEN-LAST:event_jTextFiltroNomeKeyReleased

    private void jTableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableMouseClicked
        // The right-click popup works only in quick edit mode and only on two columns after the
        // code columns. With N code types, column N+3 offers managers and N+4 offers location
        // types. For example, with 3 code types these are columns 6 and 7.
        if (evt.getButton() == MouseEvent.BUTTON3 && tableModel.isModificabile()) {
            // Converted to the model index so the comparison with the code-type count holds even
            // after columns are moved.
            int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(evt.getPoint()));
            // The selection is captured now and used later when a menu item is chosen;
            // modificaCella converts these view indices.
            int[] righeSelezionate = jTable.getSelectedRows();
            if (col == 3 + tipiCodice.size()) {
                jPopupMenuTipoLoc.removeAll();
                // The text of the chosen item is itself what is written into the cells.
                for (String s : datiGestori.elencaGestoriIM(tipoCodice)) {
                    JMenuItem jmi = new JMenuItem();
                    jmi.setText(s);
                    jmi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            modificaCella(righeSelezionate, col, jmi.getText());
                        }
                    });
                    jPopupMenuTipoLoc.add(jmi);
                }
                // Shown with setVisible and setLocation at the click's screen point; any other
                // click hides it again below.
                jPopupMenuTipoLoc.setVisible(true);
                jPopupMenuTipoLoc.setLocation(evt.getLocationOnScreen());
                return;
            } else if (col == 4 + tipiCodice.size()) {
                jPopupMenuTipoLoc.removeAll();
                for (IDatiTipoDiLocalita dtdl : interfacciaOrario.getDatiComuni().getTipiDiLocalita().getTipiDiLocalitaOrdinati()) {
                    JMenuItem jmi = new JMenuItem();
                    jmi.setText(dtdl.getDescrizione(tipoCodice));
                    jmi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            modificaCella(righeSelezionate, col, jmi.getText());
                        }
                    });
                    jPopupMenuTipoLoc.add(jmi);
                }
                jPopupMenuTipoLoc.setVisible(true);
                jPopupMenuTipoLoc.setLocation(evt.getLocationOnScreen());
                return;
            }
        }
        jPopupMenuTipoLoc.setVisible(false);
    }//GEN-LAST:event_jTableMouseClicked

    /**
     * Deletes every location in listLocalitaEliminabili after confirmation. On the first refusal
     * it shows an error naming the id, adds back the locations already deleted in this run and
     * stops. For example, with ids 5, 8 and 9 where 9 is refused, 5 and 8 are restored.
     */
    private void jButtonDeleteUnusedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteUnusedActionPerformed
        Set<DatiLocalita> dlSet = new HashSet<>();
        int res = TrenoOptionPane.showConfirmDialog(this, testi.getString("Localita.confermaEliminaLocalitaInutilizzate"), testi.getString("Localita.conferma"), 10);
        // Only a dialog result of 11 proceeds.
        if (res == 11) {
            // The loop keeps iterating the list it started with, since dataRefreshed replaces the
            // field with a new list rather than changing this one.
            for (Integer idLoc : listLocalitaEliminabili) {
                // Looked up before deletion so that the object can be passed back to
                // aggiungiLocalita for restoring.
                DatiLocalita dl = interfacciaOrario.getInfrastruttura().mapLocalita().get(idLoc);
                if (!interfacciaOrario.getInfrastruttura().eliminaLocalita(idLoc)) {
                    TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("Localita.erroreEliminazioneLocalita"), idLoc), testi.getString("Localita.errore"), 2);
                    for (DatiLocalita dlRipristino : dlSet) {
                        interfacciaOrario.getInfrastruttura().aggiungiLocalita(dlRipristino);
                    }
                    return;
                }
                dlSet.add(dl);
            }
            listLocalitaEliminabili.clear();
        }
    }//GEN-LAST:event_jButtonDeleteUnusedActionPerformed

    private void jTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTableKeyPressed
        // Key code 77 with Ctrl held opens MultipleStationSelectionFrame, which receives this
        // window and the current code type.
        if (evt.getKeyCode() == 77 && (evt.getModifiers() & InputEvent.CTRL_MASK) != 0) {
            MultipleStationSelectionFrame mssf = new MultipleStationSelectionFrame(interfacciaOrario, trenoBase, testi, this, tipoCodice);
            mssf.setVisible(true);
        }
    }//GEN-LAST:event_jTableKeyPressed

    /**
     * Replaces the selection with the rows whose location ids are in the collection; a null
     * collection leaves the selection unchanged.
     */
    void selezionaLocalita(Collection<Integer> collIDLocalita) {
        if (collIDLocalita == null) {
            return;
        }

        jTable.getSelectionModel().clearSelection();
        // Scans model rows and converts each match to its view index, so the selection is correct
        // whatever the sort order is.
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            Integer idLoc = tableModel.getIDLocalitaAtRow(r);
            if (idLoc != null && collIDLocalita.contains(idLoc)) {
                int convRow = jTable.convertRowIndexToView(r);
                // Each row is added separately, and every addition triggers the row-count label
                // update.
                jTable.getSelectionModel().addSelectionInterval(convRow, convRow);
            }
        }
    }

    private void updateDatiUtilizzi() {
        // Collects every location id that appears as origin or destination of any arc.
        Set<Integer> setStazioniUtilizzate = new HashSet<>();

        Map<Integer, Set<Integer>> mapDepositi = new HashMap<>();
        Map<Integer, Set<Integer>> mapDepositiInversa = new HashMap<>();
        for (Integer idLoc : interfacciaOrario.getInfrastruttura().mapLocalita().keySet()) {
            Set<Integer> setDepositiLoc = interfacciaOrario.getInfrastruttura().getDepositiLocalita(idLoc);
            if (setDepositiLoc != null) {
                mapDepositi.put(idLoc, setDepositiLoc);

                for (Integer idDep : setDepositiLoc) {
                    if (!mapDepositiInversa.containsKey(idDep)) {
                        mapDepositiInversa.put(idDep, new HashSet<>());
                    }
                    mapDepositiInversa.get(idDep).add(idLoc);
                }

            } else {
                mapDepositi.put(idLoc, new HashSet<>());
            }
        }

        Map<Integer, DatiArco> mapArchi = interfacciaOrario.getInfrastruttura().mapArchi();

        for (DatiArco da : mapArchi.values()) {
            setStazioniUtilizzate.add(da.idLocalitaProvenienza);
            setStazioniUtilizzate.add(da.idLocalitaDestinazione);
        }

        // A new list is built on every call. A location is added exactly when no arc uses it; for
        // example, arcs 1→2 and 2→3 with locations 1 to 4 give [4].
        listLocalitaEliminabili = new LinkedList<>();
        for (Integer idLoc : interfacciaOrario.getInfrastruttura().mapLocalita().keySet()) {
            if (setStazioniUtilizzate.contains(idLoc)) {
                continue;
            }

            if (mapDepositi.containsKey(idLoc)) {
                for (Integer idDep : mapDepositi.get(idLoc)) {
                    if (setStazioniUtilizzate.contains(idDep)) {}
                }
            }

            if (mapDepositiInversa.containsKey(idLoc)) {
                for (Integer idStaz : mapDepositiInversa.get(idLoc)) {
                    if (setStazioniUtilizzate.contains(idStaz)) {}
                }
            }
            listLocalitaEliminabili.add(idLoc);
        }
    }

    /**
     * Writes the same text into column col of every given row, then hides the popup.
     */
    private void modificaCella(int[] rows, int col, String text) {
        for (int i = 0; i < rows.length; i++) {
            // rows are view indices, the model needs model indices
            int row = jTable.convertRowIndexToModel(rows[i]);
            tableModel.setValueAt(text, row, col);
        }
        jPopupMenuTipoLoc.setVisible(false);
    }

    /**
     * Does nothing once loaded; dataRefreshed clears inizializzata first so that this reloads the
     * model with the current code type and filter.
     */
    protected final void inizializza() {
        if (inizializzata) {
            return;
        }

        tableModel.setTipoCodice(tipoCodice);

        // The null check covers calls made before initComponents has created the filter field.
        if (jTextFiltroNome == null) {
            tableModel.inizializza(null);
        } else {
            tableModel.inizializza(jTextFiltroNome.getText());
        }

        inizializzata = true;
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
        // Uses the button handler, so the salvando guard also applies here.
        jButtonSalvaActionPerformed(null);
    }

    @Override
    public void close() {
        // Same path as closing the window: settings saved, interface released, frame disposed.
        formWindowClosing(null);
    }

    /**
     * When the infrastructure changes, the deletable list is always recomputed and handed to the
     * model, even during a save. Only the full reload waits until the save ends.
     */
    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        if (dataRefreshedList.infrastrutturaModificata) {
            updateDatiUtilizzi();
            tableModel.aggiornaListaLocalitaNonUtilizzate(listLocalitaEliminabili);
            if (salvando) {
                return;
            }
            inizializzata = false;
            inizializza();
        }

        // Common data changed without any change to the infrastructure: the existing rows are
        // redrawn without reloading them.
        if (dataRefreshedList.datiComuniModificati) {
            tableModel.fireTableDataChanged();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        // Delegates to the two-argument version with this window's interface and save button.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonDeleteUnused;
    private JButton jButtonElimina;
    private JButton jButtonModifica;
    private JButton jButtonNuovo;
    private JButton jButtonSalva;
    private JCheckBox jCheckBoxEditingAbilitato;
    @SuppressWarnings("rawtypes")
    private JComboBox jComboBoxTipiCodice;
    private JLabel jLabelNTreni;
    private JLabel jLabelTipoCodice;
    /**
     * One popup serves both the manager menu and the location-type menu; it is emptied before each
     * fill.
     */
    private JPopupMenu jPopupMenuTipoLoc;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    private JTextField jTextFiltroNome;
    // End of variables declaration//GEN-END:variables
}
