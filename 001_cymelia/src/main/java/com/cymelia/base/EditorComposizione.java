/*
 * A window for editing one composition for a single code type. The constructor gathers shared data
 * (managers, composition parts, ranks), builds the widgets, restores saved window values, fills
 * the fields through inizializza, and turns off OK when the scenario is not editable. OK writes
 * the fields back into the composition: the name, the rank found by its shown text, four optional
 * numbers that become null when they cannot be parsed, the manager, and the parts rebuilt in table
 * order. Cancel drops the reference to the composition, and every way out goes through close,
 * which stores window values and disposes the frame.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.AcceleratedWindow;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.fondamentali.tabelle.AutoComboBox;
import com.cymelia.fondamentali.tabelle.AutoComboBoxCellEditor;
import com.cymelia.fondamentali.tabelle.RXTable;
import com.cymelia.main.TrenoMain;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestori;
import com.cymelia.motoreOrario.datiComuni.datamodel.IPartiComposizione;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiParteComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class EditorComposizione
        extends TrenoFrame
        implements AcceleratedWindow {

    private TrenoBase trenoBase;
    private ResourceBundle testi;
    private IDatiTipoCodice tipoCodice;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Manager list for the shared data; inizializza fills the manager combo from it, and OK looks
     * up the selected name in it.
     */
    private IDatiGestori gestori;
    /**
     * All composition parts known to the shared data, given to the parts table in its ordered
     * form.
     */
    private IPartiComposizione partiComposizione;
    /**
     * Holds the parts shown in the table; its pezziTreno list is what OK writes back into the
     * composition, in row order.
     */
    private PezziTrenoTableModel pezziTrenoTableModel;
    /**
     * The composition being edited; OK changes it in place, and Cancel sets this field to null.
     */
    private IDatiComposizione datiComposizione;

    private JButton jButtonAnnulla;
    private JButton jButtonOK;
    private JComboBox<String> jComboBoxGestore;
    private JComboBox<String> jComboBoxRango;
    private JLabel jLabelGestore;
    private JLabel jLabelIDComposizione;
    private JLabel jLabelLunghezza;
    private JLabel jLabelNomeComposizione;
    private JLabel jLabelPostiASedere;
    private JLabel jLabelPostiInPiedi;
    private JLabel jLabelRango;
    private JLabel jLabelTempoRibattuta;
    private JScrollPane jScrollPane1;
    private JTable jTablePezziTreno;
    private JTextField jTextComposizione;
    private JTextField jTextLunghezza;
    private JTextField jTextNomeComposizione;
    private JTextField jTextPostiASedere;
    private JTextField jTextPostiInPiedi;
    private JTextField jTextTempoRibattuta;

    /**
     * Builds only the widgets: no data is attached, and the data fields stay null.
     */
    public EditorComposizione() {
        initComponents();
    }

    public EditorComposizione(TrenoBase tb, IDatiComposizione dc, InterfacciaOrario io, IDatiTipoCodice tipoCodice) {
        // With no composition, the constructor returns before initComponents, so the frame is left
        // with no widgets at all.
        if (dc == null) {
            return;
        }
        trenoBase = tb;
        datiComposizione = dc;
        // The text bundle comes from trenoBase, so tb must be set before it is read here.
        testi = trenoBase.testi;
        interfacciaOrario = io;
        gestori = interfacciaOrario.getDatiComuni().getGestori();
        this.tipoCodice = tipoCodice;
        partiComposizione = interfacciaOrario.getDatiComuni().getPartiComposizione();
        // Must be created before initComponents, because initComponents installs this model on the
        // parts table; creating it afterwards would leave the table without it.
        pezziTrenoTableModel = new PezziTrenoTableModel(testi, tipoCodice);
        initComponents();
        // Window values saved under the key "EditorComposizione" are handed to
        // SalvataggiFrame.carica; close later passes values under the same key to
        // SalvataggiFrame.salva.
        Map<String, Object> valoriSalvati = trenoBase.getValoriSalvatiCrossScenario("EditorComposizione");
        SalvataggiFrame.carica(this, valoriSalvati);
        setTitle(testi.getString("EditorComposizione.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));
        jLabelIDComposizione.setText(testi.getString("EditorComposizione.idComposizione"));
        // The bundle text is a MessageFormat pattern that receives the code type's description, so
        // the label names the code type being edited.
        jLabelNomeComposizione.setText(MessageFormat.format(testi.getString("EditorComposizione.nomeComposizione"), tipoCodice.getDescrizione()));
        jLabelRango.setText(testi.getString("EditorComposizione.ranghi"));
        jLabelLunghezza.setText(testi.getString("EditorComposizione.lunghezza"));
        jLabelGestore.setText(testi.getString("EditorComposizione.gestore"));
        jLabelTempoRibattuta.setText(testi.getString("EditorComposizione.tempoRibattuta"));
        jLabelPostiASedere.setText(testi.getString("EditorComposizione.postiASedere"));
        jLabelPostiInPiedi.setText(testi.getString("EditorComposizione.postiInPiedi"));
        // Column 1 of the parts table is edited through an AutoComboBox that starts with an empty
        // list; the editor is then passed to the table model through modelli.
        AutoComboBox acb = new AutoComboBox(new LinkedList<>());
        AutoComboBoxCellEditor acbce = new AutoComboBoxCellEditor(acb);
        TableColumnModel columnModel = jTablePezziTreno.getColumnModel();
        TableColumn column = columnModel.getColumn(1);
        column.setCellEditor(acbce);
        pezziTrenoTableModel.modelli(acbce);
        // Runs last because it fills combos, text fields and the table model that the earlier
        // steps created.
        inizializza();
        // OK is turned off here, and its handler also checks the same flag, so nothing is written
        // in a read-only scenario.
        if (!trenoBase.datiScenario.editabile) {
            jButtonOK.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();
        jLabelNomeComposizione = new JLabel();
        jTextNomeComposizione = new JTextField();
        jLabelIDComposizione = new JLabel();
        jTextComposizione = new JTextField();
        jLabelLunghezza = new JLabel();
        jTextLunghezza = new JTextField();
        jComboBoxRango = new JComboBox<>();
        jLabelTempoRibattuta = new JLabel();
        jLabelRango = new JLabel();
        jTextTempoRibattuta = new JTextField();
        jLabelGestore = new JLabel();
        jComboBoxGestore = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        jTablePezziTreno = new RXTable();
        jLabelPostiASedere = new JLabel();
        jLabelPostiInPiedi = new JLabel();
        jTextPostiASedere = new JTextField();
        jTextPostiInPiedi = new JTextField();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing from the title bar also goes through close, so window values are stored on that
        // path too.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jButtonOK.setText("jButton1");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonAnnulla.setText("jButton1");
        jButtonAnnulla.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonAnnullaActionPerformed(evt);
            }
        });

        jLabelNomeComposizione.setText("jLabel1");

        jLabelIDComposizione.setText("IDComposizione");

        // The ID is only displayed; OK never reads it back.
        jTextComposizione.setEditable(false);

        jLabelLunghezza.setText("jLabel1");

        // Placeholder items; inizializza clears them before adding the rank names.
        jComboBoxRango.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        jLabelTempoRibattuta.setText("jLabel1");

        jLabelRango.setText("rng");

        jLabelGestore.setText("jLabel1");

        jComboBoxGestore.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // pezziTrenoTableModel is null when this runs from the no-argument constructor.
        jTablePezziTreno.setModel(pezziTrenoTableModel);
        jScrollPane1.setViewportView(jTablePezziTreno);

        jLabelPostiASedere.setText("SI cap");

        jLabelPostiInPiedi.setText("ST cap");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addComponent(jTextNomeComposizione)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabelLunghezza)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jLabelTempoRibattuta))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jTextLunghezza, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 35, Short.MAX_VALUE)
                                        .addComponent(jTextTempoRibattuta, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                                .addComponent(jComboBoxRango, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jComboBoxGestore, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonOK)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jButtonAnnulla))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jTextPostiASedere, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelNomeComposizione)
                                                .addComponent(jLabelIDComposizione)
                                                .addComponent(jTextComposizione, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelRango)
                                                .addComponent(jLabelGestore)
                                                .addComponent(jLabelPostiASedere))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jTextPostiInPiedi, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabelPostiInPiedi, GroupLayout.Alignment.TRAILING))))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabelIDComposizione)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextComposizione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelNomeComposizione)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextNomeComposizione, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelLunghezza)
                                .addComponent(jLabelTempoRibattuta))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextLunghezza, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextTempoRibattuta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelPostiASedere)
                                .addComponent(jLabelPostiInPiedi))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jTextPostiASedere, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jTextPostiInPiedi, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelRango)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxRango, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelGestore)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxGestore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonAnnulla)
                                .addComponent(jButtonOK))
                        .addContainerGap())
        );

        // Sizes the window to the preferred sizes set by the layout; saved values are applied
        // later, in the constructor.
        pack();
    }
    // </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {

        // Repeats the editable check so a disabled OK can never change the data, even if the
        // handler is reached some other way.
        if (!trenoBase.datiScenario.editabile) {
            return;
        }

        try {
            // The name is stored for the current code type only; names for other code types are
            // left alone.
            String descrizione = jTextNomeComposizione.getText();
            datiComposizione.setDescrizione(tipoCodice, descrizione);
            // The rank is found by comparing the selected text with each rank's description for
            // this code type. If several ranks share that text, the last one in order wins. If
            // none matches, the composition keeps its current rank.
            for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
                if (Objects.equals(jComboBoxRango.getSelectedItem(), dr.getDescrizione(tipoCodice))) {
                    datiComposizione.setRango(dr);
                }
            }
            // Each number is parsed on its own, and any failure stores null for that field: "12.5"
            // gives 12.5, while "" or "abc" gives null. For the integer fields, "3.0" also fails
            // and gives null.
            try {
                datiComposizione.setLunghezza(Double.parseDouble(jTextLunghezza.getText()));
            } catch (Exception ex) {
                datiComposizione.setLunghezza(null);
            }
            try {
                datiComposizione.setTempoMinimoDiInversione(Integer.parseInt(jTextTempoRibattuta.getText()));
            } catch (Exception ex) {
                datiComposizione.setTempoMinimoDiInversione(null);
            }
            try {
                datiComposizione.setPostiASedere(Integer.parseInt(jTextPostiASedere.getText()));
            } catch (Exception ex) {
                datiComposizione.setPostiASedere(null);
            }
            try {
                datiComposizione.setPostiInPiedi(Integer.parseInt(jTextPostiInPiedi.getText()));
            } catch (Exception ex) {
                datiComposizione.setPostiInPiedi(null);
            }

            // The combo always holds at least "-" after inizializza, so the selection is not null
            // here. The chosen text, "-" included, is looked up through cercaGestore for this code
            // type.
            datiComposizione.setGestore(gestori.cercaGestore(tipoCodice, jComboBoxGestore.getSelectedItem().toString()));
            // Existing parts are cleared and then re-added at positions 0, 1, 2 and so on, in
            // table order, so a table with three rows gives parts at indices 0 to 2.
            datiComposizione.rimuoviPartiComposizione();
            int i = 0;
            for (IDatiParteComposizione dpc : pezziTrenoTableModel.pezziTreno) {
                datiComposizione.setParteComposizione(i, dpc);
                i++;
            }
            // Reached only after every value has been written; if a NumberFormatException escapes,
            // the window stays open and shows a warning.
            close();
        } catch (NumberFormatException ex) {
            TrenoOptionPane.showMessageDialog(this, testi.getString("EditorComposizione.erroreNumero"), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Nothing is written on this path, because the composition is only changed by the OK handler.
     */
    private void jButtonAnnullaActionPerformed(ActionEvent evt) {
        datiComposizione = null;
        close();
    }

    /**
     * Unlike Cancel, this keeps the datiComposizione reference, but it writes nothing either.
     */
    private void formWindowClosing(WindowEvent evt) {
        close();
    }

    private void inizializza() {
        // Ranks with no description for this code type are left out of the combo. The TreeMap
        // ignores case, so names differing only in case share one key: putting "Alta" and then
        // "ALTA" keeps the key "Alta" with the second rank as its value, while the combo still
        // lists both names.
        jComboBoxRango.removeAllItems();
        TreeMap<String, IDatiRango> temp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            if (dr.getDescrizione(tipoCodice) != null) {
                String nomeRango = dr.getDescrizione(tipoCodice);
                jComboBoxRango.addItem(nomeRango);
                temp.put(nomeRango, dr);
            }
        }
        jComboBoxGestore.removeAllItems();
        // "-" goes first and stands for "no manager"; being the first item added to an empty
        // combo, it is also what is selected until inizializza sets a selection below.
        jComboBoxGestore.addItem("-");
        for (String s : gestori.elencaGestoriTOC(tipoCodice)) {
            jComboBoxGestore.addItem(s);
        }

        // Gives the table both the composition's own parts and the ordered list of all parts.
        pezziTrenoTableModel.setValues(datiComposizione.getPartiComposizione(), partiComposizione.getPartiComposizioneOrdinate());
        // Any failure while filling the fields is only printed; fields not yet filled keep
        // their defaults.
        try {
            // The fields are filled in this order, so if one step throws, the fields after it keep
            // their placeholder or empty text.
            jTextComposizione.setText(Integer.toString(datiComposizione.getID()));
            jTextNomeComposizione.setText(datiComposizione.getDescrizione(tipoCodice));
            // Null optional values leave their text field empty, which OK turns back into null.
            if (datiComposizione.getLunghezza() != null) {
                jTextLunghezza.setText(Double.toString(datiComposizione.getLunghezza()));
            }
            if (datiComposizione.getPostiASedere() != null) {
                jTextPostiASedere.setText(Integer.toString(datiComposizione.getPostiASedere()));
            }
            if (datiComposizione.getPostiInPiedi() != null) {
                jTextPostiInPiedi.setText(Integer.toString(datiComposizione.getPostiInPiedi()));
            }
            if (datiComposizione.getTempoMinimoDiInversione() != null) {
                jTextTempoRibattuta.setText(datiComposizione.getTempoMinimoDiInversione().toString());
            }
            // sel stays null when the composition has no rank or its rank has no description here.
            // The first listed rank then stays selected, and OK will assign that rank.
            String sel = null;
            for (Map.Entry<String, IDatiRango> eis : temp.entrySet()) {
                if (datiComposizione.getRango() != null && eis.getValue().getID() == datiComposizione.getRango().getID()) {
                    sel = eis.getKey();
                }
            }
            if (sel != null) {
                jComboBoxRango.setSelectedItem(sel);
            }
            // A description that is not among the listed names is ignored by this non-editable
            // combo, so "-" stays selected.
            if (datiComposizione.getGestore() == null) {
                jComboBoxGestore.setSelectedItem("-");
            } else {
                jComboBoxGestore.setSelectedItem(datiComposizione.getGestore().getDescrizione(tipoCodice));
            }
        } catch (Exception ex) {
            System.out.println("Errore lettura");
        }
    }

    /**
     * Empty: printing does nothing in this window.
     */
    @Override
    public void print() {
    }

    /**
     * Empty: data is written only by the OK handler, not by save.
     */
    @Override
    public void save() {
    }

    /**
     * Stores window values into the map from TrenoMain.defaultData.salvataggi under
     * "EditorComposizione", then hides and disposes the frame. Every exit path (OK, Cancel,
     * closing the window) ends here.
     */
    @Override
    public void close() {
        Map<String, Object> valoriSalvati = TrenoMain.defaultData.salvataggi.get("EditorComposizione");
        SalvataggiFrame.salva(this, valoriSalvati);
        setVisible(false);
        dispose();
    }
}
