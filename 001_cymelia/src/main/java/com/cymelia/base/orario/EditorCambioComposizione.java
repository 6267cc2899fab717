/*
 * Shows a table of composition changes for either one train or one family; the constructor used
 * decides which table model is built and which of `idTreno` or `idFamiglia` is set. The window
 * registers with `InterfacciaOrarioFactory` as a refresh listener and releases that registration
 * in `close`. On every refresh it updates the save button, closes if its train or family no longer
 * exists, and otherwise reloads the table. Save first commits any cell being edited, then persists
 * common data and timetable through `PersistenzaHelper`. Window geometry is restored and saved
 * under the key "EditorCambioComposizione".
 */
package com.cymelia.base.orario;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.PersistenzaHelper;
import com.cymelia.motoreOrario.strutture.DataRefreshedList;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.motoreOrario.strutture.TimetableRefreshable;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Cambi di composizione lungo il percorso di un treno singolo o di una famiglia: per ogni tratto
 * la composizione, il rango, i pesi, le lunghezze e la velocita' massima. Localita', composizioni e
 * ranghi si scelgono da combo.
 */
public class EditorCambioComposizione extends TrenoFrame implements TimetableRefreshable {

    private final TrenoBase trenoBase;
    private final InterfacciaOrario interfacciaOrario;
    /**
     * Exactly one of `idTreno` and `idFamiglia` is non-null; `dataRefreshed` uses `idTreno !=
     * null` to tell the two cases apart.
     */
    private final IDTreno idTreno;
    private final Integer idFamiglia;
    private final AbstractTableModel tableModel;
    private JTable jTable;
    private JButton jButtonSalva;

    /**
     * Cambi di composizione del treno indicato.
     */
    public EditorCambioComposizione(ResourceBundle testi, TrenoBase tb, IDatiTipoCodice tipoCodice, IDTreno idTreno) {
        this.trenoBase = tb;
        this.idTreno = idTreno;
        this.idFamiglia = null;
        // Passing `this` registers the window for `dataRefreshed` calls until `close` releases it.
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Cells are editable only if the scenario is.
        CambioComposizioneTableModel tm = new CambioComposizioneTableModel(testi, interfacciaOrario, idTreno, tipoCodice, tb.datiScenario.editabile);
        tableModel = tm;
        initComponents(testi);
        // Has to run after `initComponents`, because the table and its columns are created there
        // from the model. The columns at positions 2, 3 and 4 are handed to the model.
        tm.modelli(jTable.getColumnModel().getColumn(2), jTable.getColumnModel().getColumn(3), jTable.getColumnModel().getColumn(4));
        setTitle(testi.getString("EditorCambioComposizione.titolo") + interfacciaOrario.getTreni().getNumeroTreno(idTreno));
    }

    /**
     * Cambi di composizione della famiglia indicata.
     */
    public EditorCambioComposizione(ResourceBundle testi, TrenoBase tb, IDatiTipoCodice tipoCodice, int idFamiglia) {
        this.trenoBase = tb;
        this.idTreno = null;
        this.idFamiglia = idFamiglia;
        interfacciaOrario = InterfacciaOrarioFactory.getInterfacciaOrario(tb, this);
        // Same steps as the train constructor, with the family table model.
        CambioComposizioneFTableModel tm = new CambioComposizioneFTableModel(testi, interfacciaOrario, idFamiglia, tipoCodice, tb.datiScenario.editabile);
        tableModel = tm;
        initComponents(testi);
        tm.modelli(jTable.getColumnModel().getColumn(2), jTable.getColumnModel().getColumn(3), jTable.getColumnModel().getColumn(4));
        setTitle(testi.getString("EditorCambioComposizione.titolo") + interfacciaOrario.getFamiglie().getDescrizioneFamiglia(idFamiglia));
    }

    private void initComponents(ResourceBundle testi) {
        // The frame's close button is routed through `close`, so geometry saving and the interface
        // release are not skipped.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        jTable = new JTable(tableModel);
        // Typing on a selected cell moves focus into its editor.
        jTable.setSurrendersFocusOnKeystroke(true);
        JScrollPane jScrollPane = new JScrollPane(jTable);
        jScrollPane.setBorder(BorderFactory.createEtchedBorder());
        jButtonSalva = new JButton(testi.getString("EditorOrario.salva"));
        jButtonSalva.addActionListener(e -> {
            // Commits the value still being typed, so it is part of what gets saved.
            if (jTable.isEditing()) {
                jTable.getCellEditor().stopCellEditing();
            }
            PersistenzaHelper.salvaDatiComuniEOrario(interfacciaOrario, this);
        });
        JPanel jPanelBottoni = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelBottoni.add(jButtonSalva);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jScrollPane, BorderLayout.CENTER);
        getContentPane().add(jPanelBottoni, BorderLayout.SOUTH);
        setSize(900, 300);
        // Runs after `setSize`, so saved geometry, when present, overrides the default size.
        SalvataggiFrame.carica(this, trenoBase.getValoriSalvati("EditorCambioComposizione"));
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }

    public void close() {
        if (jTable.isEditing()) {
            // Closing discards a pending cell edit instead of committing it.
            jTable.getCellEditor().cancelCellEditing();
        }
        SalvataggiFrame.salva(this, trenoBase.getValoriSalvati("EditorCambioComposizione"));
        // Released before `dispose`, so no further refresh reaches a disposed window.
        InterfacciaOrarioFactory.releaseInterfacciaOrario(this);
        dispose();
    }

    @Override
    public void dataRefreshed(DataRefreshedList dataRefreshedList) {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
        // Il treno o la famiglia eliminati chiudono anche questo editor.
        if (idTreno != null ? !interfacciaOrario.isTrenoEsistente(idTreno) : !interfacciaOrario.isFamigliaEsistente(idFamiglia)) {
            close();
            return;
        }
        // Reloads every row from the interface.
        tableModel.fireTableDataChanged();
    }

    @Override
    public void aggiornaBottoneSalva() {
        aggiornaBottoneSalva(interfacciaOrario, jButtonSalva);
    }
}
