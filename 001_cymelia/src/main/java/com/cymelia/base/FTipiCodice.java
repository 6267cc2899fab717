/*
 * Shows and edits code types through TipiDiNomeTableModel, on an InterfacciaOrario taken from the
 * factory for this window. The constructor restores the window, the column mapping and the column
 * widths from cross-scenario saved values, and close writes them back under the same key before
 * releasing the interface. Delete collects the selected types without duplicates and hands each to
 * the model. Save commits any open cell edit and then persists common data and timetable.
 * dataRefreshed keeps the save button current and reloads the rows when common data changed.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.tabelle.CustomTableColumnModel;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Finestra dei tipi di codice: i nomi con cui localita', linee, treni e gli altri dati comuni sono
 * descritti (per esempio il nome per il pubblico e la sigla interna). L'ultima riga serve ad
 * aggiungere un tipo di codice; almeno uno deve restare obbligatorio.
 */
public class FTipiCodice extends TrenoFrame implements AcceleratedWindow, TimetableRefreshable {

    private final TrenoBase trenoBase;
    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;
    private final TipiDiNomeTableModel tableModel;
    private final CustomTableColumnModel columnModel;

    public FTipiCodice(TrenoBase tb) {
        trenoBase = tb;
        testi = tb.testi;
        // Registered to this frame; close releases it with releaseInterfacciaOrario(this), so the
        // window must close through close.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        tableModel = new TipiDiNomeTableModel(testi, interfacciaOrario, this);

        initComponents();
        // Called after initComponents, because the button does not exist before.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);

        setTitle(testi.getString("TipiCodice.titolo"));
        jButtonSalva.setText(testi.getString("Generic.salva"));
        jButtonElimina.setText(testi.getString("Generic.cancella"));

        // The same map close writes into, under the key "TipiCodice".
        Map<String, Object> valoriSalvati = tb.getValoriSalvatiCrossScenario("TipiCodice");
        SalvataggiFrame.carica(this, valoriSalvati);

        columnModel = new CustomTableColumnModel(jTable);
        // Il modello di colonne va installato prima del modello dati, cosi' le colonne nascono
        // dentro di esso.
        jTable.setColumnModel(columnModel);
        jTable.setModel(tableModel);
        // Nessun dato salvato, o dati non piu' adatti alle colonne: restano le larghezze di
        // default.
        try {
            // If a saved entry is missing, larghezzaCol.get(x) yields null and unboxing throws.
            // Columns before the failing one keep their restored widths, and the mapping has
            // already been applied.
            Map<Integer, Integer> larghezzaCol = (Map<Integer, Integer>) valoriSalvati.get("larghezzaCol");
            columnModel.setMapping((Map<String, Integer>) valoriSalvati.get("mapping"));
            for (int x = 0; x < columnModel.getColumnCount(true); x++) {
                columnModel.getColumn(x, true).setPreferredWidth(larghezzaCol.get(x));
            }
        } catch (Exception e) {
        }
        // In a locked scenario deletion is disabled; save does nothing there either.
        if (!tb.datiScenario.editabile) {
            jButtonElimina.setEnabled(false);
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTable = new RXTable();
        jButtonSalva = new JButton();
        jButtonElimina = new JButton();

        // Closing is routed to close, which stores the layout and releases the timetable
        // interface.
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
        // The constructor installs the custom column model and sets this model again afterwards.
        jTable.setModel(tableModel);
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
     * Elimina i tipi di codice delle righe selezionate; il modello avvisa di quelli ancora in uso
     * o dell'ultimo obbligatorio, che restano.
     */
    private void jButtonEliminaActionPerformed() {
        // The open cell edit is discarded, not committed, so no value is written into a row that
        // is about to go.
        if (jTable.isEditing()) {
            jTable.getCellEditor().cancelCellEditing();
        }
        // The set drops duplicates and keeps selection order. Rows for which the model returns no
        // code type are skipped.
        Set<IDatiTipoCodice> daEliminare = new LinkedHashSet<>();
        for (int row : jTable.getSelectedRows()) {
            // Rows are converted to model indexes because the table view may be sorted.
            IDatiTipoCodice dtc = tableModel.getTipoCodiceDaRiga(jTable.convertRowIndexToModel(row));
            if (dtc != null) {
                daEliminare.add(dtc);
            }
        }
        for (IDatiTipoCodice dtc : daEliminare) {
            tableModel.eliminaTipoCodice(dtc);
        }
        // The table is notified once, after all deletions.
        tableModel.fireTableDataChanged();
    }

    @Override
    public void print() {
    }

    @Override
    public void save() {
        // In uno scenario bloccato il salvataggio non fa nulla.
        if (trenoBase.datiScenario.editabile) {
            // Unlike deletion, a pending edit is committed here so it is included in what gets
            // persisted.
            if (jTable.isEditing()) {
                jTable.getCellEditor().stopCellEditing();
            }
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        }
    }

    @Override
    public void close() {
        // Widths are read with getWidth, the current width, keyed by column index to match the
        // constructor's setPreferredWidth loop.
        super.closeTrenoFrame();
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("TipiCodice");
        SalvataggiFrame.salva(this, valoriSalvati);
        Map<Integer, Integer> larghezzaCol = new HashMap<>();
        for (int x = 0; x < columnModel.getColumnCount(true); x++) {
            larghezzaCol.put(x, columnModel.getColumn(x, true).getWidth());
        }
        valoriSalvati.put("larghezzaCol", larghezzaCol);
        valoriSalvati.put("mapping", columnModel.getMapping());
        // Released only after the layout is stored; dispose follows.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        // The save button is refreshed on every notification, the table only when common data
        // changed.
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        if (dataRefreshedList.datiComuniModificati) {
            tableModel.fireTableDataChanged();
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
