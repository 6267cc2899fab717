/*
 * Shows a small window for changing several train compositions at once: speed type (rank),
 * operating company, train length and minimum turnback time. The constructor builds the widgets,
 * sets their text from trenoBase.testi and fills both combos from the timetable's common data,
 * using sorted maps keyed by description. Apply parses the two numeric fields first, then writes
 * only the chosen values into every composition in the collection and closes. Cancel, Apply and
 * the window's close button all end in formWindowClosing, which re-enables the parent frame and
 * disposes this one.
 */
package com.cymelia.base;

import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiComposizione;
import com.cymelia.strutture.IDatiRango;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MultipleTrainsetEditor extends TrenoFrame {
    
    private FComposizioni parent;
    private TrenoBase trenoBase;
    private InterfacciaOrario interfacciaOrario;
    /**
     * Compositions that Apply edits in place; their count also goes into the window title.
     */
    private Collection<IDatiComposizione> composizioni;
    
    /**
     * Maps each rank description to its rank and is rebuilt by creaComboSpeedType; Apply resolves
     * the selected combo text through it, so the combo items and the map keys must stay identical.
     */
    private Map<String,IDatiRango> mapNomiRanghi;
    /**
     * Maps each operator description to its operator; it is filled like mapNomiRanghi and read the
     * same way by Apply.
     */
    private Map<String,IDatiGestore> mapNomiGestori;
    
    /** Creates new form MultipleTrainsetEditor */
    public MultipleTrainsetEditor() {
        // Builds only the widgets with placeholder text; the data fields and maps stay unset and
        // both combos stay empty.
        initComponents();
    }
    
    /** Creates new form MultipleTrainsetEditor */
    public MultipleTrainsetEditor(FComposizioni parent, TrenoBase trenoBase, InterfacciaOrario interfacciaOrario, Collection<IDatiComposizione> composizioni) {
        this.parent = parent;
        this.trenoBase = trenoBase;
        this.interfacciaOrario = interfacciaOrario;
        this.composizioni = composizioni;
        // initComponents must run before the setText calls below, since it creates every widget
        // they touch.
        initComponents();
        
        ResourceBundle testi = trenoBase.testi;
        // The localized pattern receives the number of compositions as its first format argument.
        setTitle(MessageFormat.format(testi.getString("MultipleTrainsetEditor.title"), composizioni.size()));
        
        jLabelSpeedType.setText(testi.getString("MultipleTrainsetEditor.speedType"));
        jLabelTOC.setText(testi.getString("MultipleTrainsetEditor.toc"));
        jLabelTrainLength.setText(testi.getString("MultipleTrainsetEditor.trainLength"));
        jLabelMinTurnbackTime.setText(testi.getString("MultipleTrainsetEditor.minTurnbackTime"));
        jCheckBoxMinTurnbackTimeNoChange.setText(testi.getString("MultipleTrainsetEditor.noChange"));
        jCheckBoxTrainLengthNoChange.setText(testi.getString("MultipleTrainsetEditor.noChange"));
        jButtonApply.setText(testi.getString("MultipleTrainsetEditor.apply"));
        jButtonCancel.setText(testi.getString("MultipleTrainsetEditor.cancel"));
        
        // Both combos are built from the parent's current code type, which decides the description
        // each rank or operator shows.
        creaComboSpeedType(jComboBoxSpeedType, parent.getTipoCodice());
        creaComboGestori(jComboBoxGestori, parent.getTipoCodice());
        // pack runs again after the combos are filled, so the window fits the longest description;
        // it must come before setLocation, which reads this window's final width and height.
        pack();
        
        setResizable(false);
        // Centres the window on the parent: a parent at x=100 that is 800 wide, with a window 300
        // wide, gives x = 100 + (800-300)/2 = 350, and the same is done vertically.
        setLocation((parent.getLocation().x + (parent.getWidth()-this.getWidth())/2), 
                (parent.getLocation().y + (parent.getHeight()-this.getHeight())/2));
    }

    /**
     * Replaces the combo contents with a leading no-change entry, followed by every rank
     * description in alphabetical order, as the TreeMap sorts its keys.
     */
    private void creaComboSpeedType(JComboBox combo, IDatiTipoCodice tipoCodice) {
        combo.removeAllItems();

        // ordina i ranghi per descrizione
        mapNomiRanghi = new TreeMap<>();
        // Ranks with no description for this code type are left out; if two ranks share a
        // description, the later one in getRanghiOrdinati order replaces the earlier in the map,
        // so only one of them can be chosen.
        for (IDatiRango dr : interfacciaOrario.getDatiComuni().getRanghi().getRanghiOrdinati()) {
            String s = dr.getDescrizione(tipoCodice);
            if (s != null) {
                mapNomiRanghi.put(s, dr);
            }
        }
        
        // The no-change entry sits at index 0 but is not a map key, so Apply's lookup yields null
        // for it and leaves the rank untouched.
        combo.addItem(trenoBase.testi.getString("MultipleTrainsetEditor.noChange"));
        for (String nome : mapNomiRanghi.keySet()) {
            combo.addItem(nome);
        }
    }
    
    /**
     * Works like creaComboSpeedType but over the operators from elencaGestoriTOC: operators with
     * no description are skipped, duplicate descriptions collapse to the last one, and the sorted
     * names follow a leading no-change entry.
     */
    private void creaComboGestori(JComboBox combo, IDatiTipoCodice tipoCodice) {
        combo.removeAllItems();
        
        mapNomiGestori = new TreeMap<>();
        for (IDatiGestore dg : interfacciaOrario.getDatiComuni().getGestori().elencaGestoriTOC()) {
            String s = dg.getDescrizione(tipoCodice);
            if (s != null) {
                mapNomiGestori.put(s, dg);
            }
        }
        
        combo.addItem(trenoBase.testi.getString("MultipleTrainsetEditor.noChange"));
        for (String nome : mapNomiGestori.keySet()) {
            combo.addItem(nome);
        }
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jLabelSpeedType = new JLabel();
        jComboBoxSpeedType = new JComboBox<>();
        jLabelTOC = new JLabel();
        jComboBoxGestori = new JComboBox<>();
        jLabelTrainLength = new JLabel();
        jLabelMinTurnbackTime = new JLabel();
        jTextFieldTrainLength = new JTextField();
        jTextFieldMinTurnbackTime = new JTextField();
        jCheckBoxTrainLengthNoChange = new JCheckBox();
        jCheckBoxMinTurnbackTimeNoChange = new JCheckBox();
        jButtonApply = new JButton();
        jButtonCancel = new JButton();

        // The window is disposed on close, and the listener below also re-enables the parent
        // through formWindowClosing.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelSpeedType.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelSpeedType.setText("sp type");

        jLabelTOC.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelTOC.setText("toc");

        jLabelTrainLength.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelTrainLength.setText("t length");

        jLabelMinTurnbackTime.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelMinTurnbackTime.setText("m tb time");

        // Both numeric fields start disabled to match their no-change boxes, which start selected;
        // the checkbox handlers keep each field and its box in step.
        jTextFieldTrainLength.setEnabled(false);

        jTextFieldMinTurnbackTime.setEnabled(false);

        jCheckBoxTrainLengthNoChange.setSelected(true);
        jCheckBoxTrainLengthNoChange.setText("no chg");
        jCheckBoxTrainLengthNoChange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxTrainLengthNoChangeActionPerformed(evt);
            }
        });

        jCheckBoxMinTurnbackTimeNoChange.setSelected(true);
        jCheckBoxMinTurnbackTimeNoChange.setText("no chg");
        jCheckBoxMinTurnbackTimeNoChange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMinTurnbackTimeNoChangeActionPerformed(evt);
            }
        });

        // The form is a two-column grid: right-aligned labels on the left; combos and text fields
        // on the right, with each no-change box beside its text field.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jLabelMinTurnbackTime, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelTrainLength, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelTOC, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabelSpeedType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jComboBoxGestori, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jComboBoxSpeedType, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFieldTrainLength, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
                            .addComponent(jTextFieldMinTurnbackTime))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxTrainLengthNoChange)
                            .addComponent(jCheckBoxMinTurnbackTimeNoChange))
                        .addContainerGap()))));
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelSpeedType, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxSpeedType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelTOC, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxGestori, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(4, 4, 4)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTrainLength, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextFieldTrainLength, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxTrainLengthNoChange))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelMinTurnbackTime, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextFieldMinTurnbackTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jCheckBoxMinTurnbackTimeNoChange))));

        jButtonApply.setText("app");
        jButtonApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });

        jButtonCancel.setText("canc");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        // The outer layout stacks the form panel above the Apply and Cancel buttons, which stay
        // centred because of the flexible gaps on both sides.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonApply)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonCancel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonApply)
                    .addComponent(jButtonCancel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }//GEN-END:initComponents

    /**
     * This is the single exit path; evt is never read, so Cancel and Apply pass null.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        parent.setEnabled(true);
        this.dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Everything is parsed before any composition is touched, so a bad number leaves the whole
     * collection unchanged and the window open.
     */
    private void jButtonApplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApplyActionPerformed
        boolean editTrainLength = !jCheckBoxTrainLengthNoChange.isSelected();
        boolean editMinTurnbackTime = !jCheckBoxMinTurnbackTimeNoChange.isSelected();
        
        // parsing campi
        Double trainLength = null;
        Integer minTurnbackTime = null;
        // If the box is unchecked and the field is empty, parsing is skipped and trainLength stays
        // null; that null is then written to each composition.
        if (editTrainLength && !jTextFieldTrainLength.getText().isEmpty()) {
            try {
                // Accepts decimals such as 12.5; text such as 12,5 throws and ends in the catch
                // below.
                trainLength = Double.parseDouble(jTextFieldTrainLength.getText());
            } catch (NumberFormatException nfe) {
                TrenoOptionPane.showMessageDialog(
                        this, 
                        trenoBase.testi.getString("MultipleTrainsetEditor.invalidNumericFormat"),
                        trenoBase.testi.getString("MultipleTrainsetEditor.error"),
                        JOptionPane.WARNING_MESSAGE
                );
                // Returns without closing, so the user can correct the field and press Apply
                // again.
                return;
            }
        }
        if (editMinTurnbackTime && !jTextFieldMinTurnbackTime.getText().isEmpty()) {
            try {
                // Accepts whole numbers only: 15 parses, but 15.5, or 15 with surrounding spaces,
                // throws, unlike Double.parseDouble above, which trims whitespace.
                minTurnbackTime = Integer.parseInt(jTextFieldMinTurnbackTime.getText());
            } catch (NumberFormatException nfe) {
                TrenoOptionPane.showMessageDialog(
                        this, 
                        trenoBase.testi.getString("MultipleTrainsetEditor.invalidNumericFormat"), 
                        trenoBase.testi.getString("MultipleTrainsetEditor.error"),
                        JOptionPane.WARNING_MESSAGE
                );
                return;
            }
        }
        // recupero oggetti rango e gestore
        IDatiRango rango = mapNomiRanghi.getOrDefault((String) jComboBoxSpeedType.getSelectedItem(), null);
        IDatiGestore gestore = mapNomiGestori.getOrDefault((String) jComboBoxGestori.getSelectedItem(), null);
        
        // setta campi
        for (IDatiComposizione dc : composizioni) {
            if (rango != null) {
                dc.setRango(rango);
            }
            if (gestore != null) {
                dc.setGestore(gestore);
            }
            if (editTrainLength) {
                dc.setLunghezza(trainLength);
            }
            if (editMinTurnbackTime) {
                dc.setTempoMinimoDiInversione(minTurnbackTime);
            }
        }
        // The window closes only after every composition has been updated.
        formWindowClosing(null);
    }//GEN-LAST:event_jButtonApplyActionPerformed

    /**
     * Enables the length field exactly when its no-change box is cleared; text typed earlier stays
     * in the field while it is disabled, but Apply ignores it.
     */
    private void jCheckBoxTrainLengthNoChangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxTrainLengthNoChangeActionPerformed
        jTextFieldTrainLength.setEnabled(!jCheckBoxTrainLengthNoChange.isSelected());
    }//GEN-LAST:event_jCheckBoxTrainLengthNoChangeActionPerformed

    /**
     * Applies the same toggle to the turnback-time field and its box.
     */
    private void jCheckBoxMinTurnbackTimeNoChangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMinTurnbackTimeNoChangeActionPerformed
        jTextFieldMinTurnbackTime.setEnabled(!jCheckBoxMinTurnbackTimeNoChange.isSelected());
    }//GEN-LAST:event_jCheckBoxMinTurnbackTimeNoChangeActionPerformed
    
    private JButton jButtonApply;
    private JButton jButtonCancel;
    private JCheckBox jCheckBoxMinTurnbackTimeNoChange;
    private JCheckBox jCheckBoxTrainLengthNoChange;
    private JComboBox<String> jComboBoxGestori;
    private JComboBox<String> jComboBoxSpeedType;
    private JLabel jLabelMinTurnbackTime;
    private JLabel jLabelSpeedType;
    private JLabel jLabelTOC;
    private JLabel jLabelTrainLength;
    private JPanel jPanel1;
    private JTextField jTextFieldMinTurnbackTime;
    private JTextField jTextFieldTrainLength;
    // End of variables declaration//GEN-END:variables
    
}
