/*
 * Shows and edits arc types through TipiDiArchiTableModel. The interface lifecycle and the saving
 * of layout and data work as in the code-type window. Column 1 holds the colour: it has its own
 * renderer and opens a JColorChooser on a double click. Column 2 is edited through an
 * AutoComboBoxCellEditor that is handed to the model. Delete keeps any type still in use: either
 * its id appears in the cross-scenario list read through DBConnector, or an arc of the loaded
 * infrastructure uses it, or the model refuses to remove it. One warning lists all the types kept.
 */
package com.cymelia.base;

import com.cymelia.base.orario.CustomTableCellRenderer;
import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.DatiArco;
import com.cymelia.strutture.IDatiTipoCodice;
import com.cymelia.strutture.IDatiTipoDiArco;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Finestra dei tipi di arco: colore, tipo di binario e descrizioni. Il colore si cambia con un
 * doppio clic. Non si eliminano i tipi ancora usati da un arco di qualsiasi scenario.
 */
public class FTipiDiArchi extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private final TrenoBase trenoBase;
    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    private final TipiDiArchiTableModel tableModel;
    /**
     * Used only when deleting, to read the arc type ids in use across scenarios.
     */
    private final DBConnector con;
    private final CustomTableColumnModel columnModel;

    public FTipiDiArchi(TrenoBase tb) {
        trenoBase = tb;
        testi = tb.testi;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        con = tb.con;
        // The model receives the scenario's editable flag.
        tableModel = new TipiDiArchiTableModel(testi, interfacciaOrario, tb.datiScenario.editabile);

        initComponents();
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        setTitle(testi.getString("TipiDiArco.titolo"));
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonElimina.setText(testi.getString("Generic.cancella"));

        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("TipiDiArchi");
        SalvataggiFrame.carica(this, valoriSalvati);

        columnModel = new CustomTableColumnModel(jTable);
        // Il modello di colonne va installato prima del modello dati, cosi' le colonne nascono
        // dentro di esso.
        jTable.setColumnModel(columnModel);
        jTable.setModel(tableModel);
        // Nessun dato salvato, o dati non piu' adatti alle colonne: restano le larghezze di
        // default.
        try {
            Map<Integer, Integer> larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
            columnModel.setMapping((Map<String, Integer>) valoriSalvati.get("mapping"));
            for (int x = 0; x < columnModel.getColumnCount(true); x++) {
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
            }
        } catch (Exception e) {
        }
        // Runs after the column model and data model are installed, since it finds columns by
        // converting model indexes to view indexes.
        installaEditor();
        if (!tb.datiScenario.editabile) {
            jButtonElimina.setEnabled(false);
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setMinimumSize(new Dimension(500, 261));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        jTable.setModel(tableModel);
        jTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);

        jButtonSalva.setText("jButton1");
        jButtonSalva.addActionListener(evt -> save());

        jButtonElimina.setText("jButton1");
        jButtonElimina.addActionListener(evt -> jButtonEliminaActionPerformed());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSalva)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonElimina)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSalva)
                    .addComponent(jButtonElimina))
                .addContainerGap())
        );
        pack();
    }

    /**
     * Renderer del colore ed editor a combo del tipo; vanno reinstallati quando le colonne sono
     * ricreate.
     */
    private void installaEditor() {
        // The combo starts with an empty list. The editor is passed to the model through modelli.
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(new AutoComboBox(new LinkedList<String>()));
        // Model column 2 is converted to its view position, so the editor lands on the right
        // column even after the user reorders columns.
        jTable.getColumnModel().getColumn(jTable.convertColumnIndexToView(2)).setCellEditor(acbce);
        jTable.getColumnModel().getColumn(jTable.convertColumnIndexToView(1)).setCellRenderer(new CustomTableCellRenderer());
        tableModel.modelli(acbce);
    }

    private void jTableMouseClicked(MouseEvent evt) {
        // Converted to a model index, so the test against 1 still finds the colour column after
        // reordering.
        int col = jTable.convertColumnIndexToModel(jTable.columnAtPoint(evt.getPoint()));
        // Only a double click on the colour column, in an editable scenario, opens the chooser.
        if (col != 1 || evt.getClickCount() < 2 || !trenoBase.datiScenario.editabile) {
            return;
        }
        int row = jTable.convertRowIndexToModel(jTable.rowAtPoint(evt.getPoint()));
        IDatiTipoDiArco dtda = tableModel.getTipoDiArcoDaRiga(row);
        if (dtda == null) {
            return;
        }
        // The chooser starts from black when the type has no colour.
        Color c = JColorChooser.showDialog(this, testi.getString("TipiDiArco.colore"), dtda.getColore() == null ? Color.black : dtda.getColore());
        // Annullando la scelta il colore resta quello di prima.
        if (c != null) {
            // The colour is written through the model, at the model row index.
            tableModel.setValueAt(c, row, 1);
        }
    }

    /**
     * Elimina i tipi di arco selezionati che nessun arco usa, in questo scenario o in altri, e
     * avvisa di quelli rimasti.
     */
    private void jButtonEliminaActionPerformed() {
        if (jTable.isEditing()) {
            jTable.getCellEditor().cancelCellEditing();
        }
        Set<IDatiTipoDiArco> daEliminare = new LinkedHashSet<>();
        for (int row : jTable.getSelectedRows()) {
            IDatiTipoDiArco dtda = tableModel.getTipoDiArcoDaRiga(jTable.convertRowIndexToModel(row));
            if (dtda != null) {
                daEliminare.add(dtda);
            }
        }
        // Read once for the whole deletion, not once per type.
        List<Integer> idUsati = con.leggiIDTipiDiArcoUsatiCrossScenario();
        List<String> nonEliminati = new ArrayList<>();
        IDatiTipoCodice tipoCodice = null;
        // Picks the first mandatory code type, else the first one. For example, with types [A, B
        // mandatory, C mandatory], A is taken, then B replaces it and the loop stops, giving B.
        // With none mandatory the result is A; with no types it stays null and names are shown as
        // ids.
        for (IDatiTipoCodice tc : interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipiCodice()) {
            if (tipoCodice == null || tc.isObbligatorio()) {
                tipoCodice = tc;
            }
            if (tc.isObbligatorio()) {
                break;
            }
        }
        for (IDatiTipoDiArco dtda : daEliminare) {
            // A type counts as used if the database lists its id, or if an arc of the loaded
            // infrastructure has it as its type (compared with Objects.equals).
            boolean usato = idUsati.contains(dtda.getID());
            for (DatiArco da : interfacciaOrario.getInfrastruttura().mapArchi().values()) {
                if (Objects.equals(da.getTipo(), dtda)) {
                    usato = true;
                    break;
                }
            }
            // Types already known to be used are never passed to eliminaTipoDiArco. A false from
            // it is reported the same way as a type in use.
            if (usato || !interfacciaOrario.getDatiComuni().getTipiDiArco().eliminaTipoDiArco(dtda)) {
                nonEliminati.add(tipoCodice == null ? Integer.toString(dtda.getID()) : dtda.getDescrizione(tipoCodice));
            }
        }
        // One warning, with the kept types joined by ", ".
        if (!nonEliminati.isEmpty()) {
            TrenoOptionPane.showMessageDialog(this, MessageFormat.format(testi.getString("TipiDiArco.tipiDiArcoNonEliminabili"), String.join(", ", nonEliminati)),
                    testi.getString("Generic.warning"), 4);
        }
        // Reloads the rows after all deletions, whether or not any type was removed.
        tableModel.refresh();
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
        // In uno scenario bloccato il salvataggio non fa nulla.
        if (trenoBase.datiScenario.editabile) {
            // A pending edit is committed so it is included in what gets persisted.
            if (jTable.isEditing()) {
                jTable.getCellEditor().stopCellEditing();
            }
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        }
    }

    @Override
    public void close() {
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("TipiDiArchi");
        SalvataggiFrame.salva(this, valoriSalvati);
        Map<Integer, Integer> larghezzaCol = new HashMap<>();
        for (int x = 0; x < columnModel.getColumnCount(true); x++) {
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        }
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", columnModel.getMapping());
        // Released only after column widths and mapping are stored.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        // When common data change, the rows are reloaded and the editor and renderer installed
        // again, since the columns may have been recreated.
        if (dataRefreshedList.datiComuniModificati) {
            tableModel.refresh();
            installaEditor();
        }
    }

    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    private JButton jButtonElimina;
    private JButton jButtonSalva;
    private JScrollPane jScrollPane1;
    private JTable jTable;
}
