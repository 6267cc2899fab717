/*
 * Builds a window that lists service periodicities no train or family periodicity refers to, and
 * deletes the ones the user selects. The constructor collects every service id in use into a set
 * and keeps only the full service names whose id is outside it. It also records each kept name's
 * id in mapServizi, so the delete handler can turn list selections back into ids. Saved frame
 * values are loaded at construction and stored on window closing through SalvataggiFrame, both
 * under the key "EliminaPeriodicitaMultiplo".
 */
package com.cymelia.base.periodicita;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.SalvataggiFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiPeriodicitaFamiglia;
import com.cymelia.strutture.DatiPeriodicitaTreno;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class EliminaPeriodicitaMultiplo extends JFrame {
    
    /**
     * Source of trains, families and periodicities, and also where the deletions are applied.
     */
    private InterfacciaOrario io;
    private TrenoBase tb;
    private ResourceBundle testi;
    
    /**
     * Maps each listed full service name to its id, and only unused services are put in it. It is
     * filled once in the constructor and read by the delete handler; names are unique because they
     * come from the keys of a map.
     */
    private Map<String,Integer> mapServizi;
    
    /**
     * Form to eliminate multiple periodicities that are no longer assigned to
     * any train or family.
     */
    public EliminaPeriodicitaMultiplo(TrenoBase tb, InterfacciaOrario io, ResourceBundle testi) {
        this.tb = tb;
        this.io = io;
        this.testi = testi;
        // This has to run before the texts below are set, because the label, button and list are
        // created inside initComponents.
        initComponents();
        setTitle(testi.getString("EliminaPeriodicitaMultiplo.title"));
        jLabelPeriodicitaNonAssegnate.setText(testi.getString("EliminaPeriodicitaMultiplo.periodicitaNonAssegnate"));
        jButtonDelete.setText(testi.getString("EliminaPeriodicitaMultiplo.eliminaSelezionate"));
        
        // Train periodicities with a null idServizio are skipped here, while family periodicities
        // are added as they are.
        Set<Integer> setPeriodicitaUsate = new HashSet<>();
        for (IDTreno idt : io.getTreni().getListaIDTreni()) {
            for (DatiPeriodicitaTreno dpt:io.getTreni().getPeriodicitaTreno(
                    idt)) {
                if (dpt.idServizio!=null) setPeriodicitaUsate.add(dpt.idServizio);
            }
        }
        for (Integer idFam:io.getFamiglie().getListaIDFamiglie()) {
            for (DatiPeriodicitaFamiglia dpf:io.getFamiglie().getPeriodicitaFamiglia(idFam)) {
                setPeriodicitaUsate.add(dpf.idServizio);
            }
        }
        
        mapServizi = new HashMap<>();
        List<String> strToAddList = new ArrayList<>();
        // A service is kept only if its id is not used. For example, services {A→1, B→2} with used
        // ids {2} give the list [A] and mapServizi {A→1}.
        for (Entry<String,Integer> entry : io.getPeriodicita().getNomiCompletiServizi().entrySet()) {
            if (!setPeriodicitaUsate.contains(entry.getValue())) {
                mapServizi.put(entry.getKey(), entry.getValue());
                strToAddList.add(entry.getKey());
            }
        }
        // Sort case-insensitive
        Collections.sort(strToAddList, String.CASE_INSENSITIVE_ORDER);
        
        // Only the display array is sorted. Deletion looks ids up by name, so the order of the
        // list never changes which id is removed.
        jListPeriodicita.setListData(strToAddList.toArray(new String[strToAddList.size()]));
        SalvataggiFrame.carica(this, tb.getValoriSalvatiCrossDatabase("EliminaPeriodicitaMultiplo"));
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelPeriodicitaNonAssegnate = new JLabel();
        jScrollPane1 = new JScrollPane();
        jListPeriodicita = new JList<>();
        jButtonDelete = new JButton();

        // Closing disposes the window, and the listener added next runs the save in
        // formWindowClosing during the close request.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabelPeriodicitaNonAssegnate.setText("unassigned per");

        jScrollPane1.setViewportView(jListPeriodicita);

        jButtonDelete.setText("del");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the label and list share the left margin, and the list grows from 490 wide.
        // The button is centred between two flexible gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelPeriodicitaNonAssegnate)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonDelete)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the label, list and button are stacked, and only the list (524 high by
        // default) stretches.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelPeriodicitaNonAssegnate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonDelete)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
        // With nothing selected the handler shows a warning and returns, so the window stays open.
        if (jListPeriodicita.getSelectedIndices().length==0) {
            TrenoOptionPane.showMessageDialog(this,
                    testi.getString("EliminaPeriodicitaMultiplo.nessunaPeriodicitaSelezionata"),
                    testi.getString("EliminaPeriodicitaMultiplo.errore"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Each selected index is turned into its displayed name and then into its id through
        // mapServizi. The list data is not changed inside the loop, so every index stays valid
        // while deletions happen.
        for (int selIndex : jListPeriodicita.getSelectedIndices()) {
            String nameToDelete = jListPeriodicita.getModel().getElementAt(selIndex);
            io.getPeriodicita().eliminaPeriodicitaServizio(mapServizi.get(nameToDelete));
        }
        
        // The window closes after deleting, and the list is not rebuilt.
        dispose();
    }//GEN-LAST:event_jButtonDeleteActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // This uses the same key as the load in the constructor, so the values saved here are the
        // ones restored next time.
        SalvataggiFrame.salva(this, tb.getValoriSalvatiCrossDatabase("EliminaPeriodicitaMultiplo"));
    }//GEN-LAST:event_formWindowClosing

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonDelete;
    private JLabel jLabelPeriodicitaNonAssegnate;
    private JList<String> jListPeriodicita;
    private JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
