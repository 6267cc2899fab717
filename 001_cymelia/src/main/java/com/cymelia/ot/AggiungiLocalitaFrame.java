/*
 * Works directly on two fields of the owning SelezioneStazioni. mapNomiLocalita maps each station
 * name to its id: it supplies the candidates here and turns the chosen names back into ids.
 * setStazioniUsate holds the ids already chosen: the constructor filters against it, and OK adds
 * to it in place. The list is filled only once, in the constructor.
 */
package com.cymelia.ot;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Modal dialog of SelezioneStazioni that lists, by name, the stations not yet in its set; the
 * stations selected here are added to the set on OK. Cancel or close adds nothing.
 */
public class AggiungiLocalitaFrame extends JDialog {

    private final SelezioneStazioni selezioneStazioni;

    private JList<String> jListLocalita;
    private JButton jButtonOK;
    private JButton jButtonAnnulla;

    public AggiungiLocalitaFrame(DBConnector con, SelezioneStazioni selezioneStazioni, ResourceBundle testi) {
        // The owner is the SelezioneStazioni window and the dialog is modal, so the owner stays
        // blocked until dispose runs.
        super(selezioneStazioni, true);
        this.selezioneStazioni = selezioneStazioni;
        // Must come before the setText calls, because the buttons and the list are created only in
        // initComponents.
        initComponents();

        setTitle(testi.getString("SelezioneStazioni.titolo"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        // Names are listed in alphabetical order.
        List<String> nomi = new ArrayList<>();
        // Being keyed by name, the map gives at most one id per listed name, so the name alone is
        // enough to find the id again in jButtonOKActionPerformed.
        for (Map.Entry<String, Integer> e : selezioneStazioni.mapNomiLocalita.entrySet()) {
            // A station whose id is already in the set is left out, so the same id cannot be
            // offered twice.
            if (!selezioneStazioni.setStazioniUsate.contains(e.getValue()))
                nomi.add(e.getKey());
        }
        // String natural order compares characters by code, so it is case-sensitive: for example
        // "Zurigo" sorts before "ancona".
        Collections.sort(nomi);
        jListLocalita.setListData(nomi.toArray(new String[0]));
        // Runs after pack in initComponents, so the centring over the owner uses the dialog's
        // final size.
        setLocationRelativeTo(selezioneStazioni);
    }

    private void initComponents() {
        JScrollPane jScrollPane = new JScrollPane();
        jListLocalita = new JList<>();
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();

        // Closing the window only disposes it, which has the same effect as Annulla: the set is
        // left untouched.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jScrollPane.setViewportView(jListLocalita);
        jButtonOK.addActionListener(this::jButtonOKActionPerformed);
        jButtonAnnulla.addActionListener(evt -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jButtonOK)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonAnnulla)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonOK)
                        .addComponent(jButtonAnnulla))
                    .addContainerGap())
        );
        pack();
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With nothing selected the list is empty, and OK just closes the dialog.
        for (String nome : jListLocalita.getSelectedValuesList()) {
            Integer idLocalita = selezioneStazioni.mapNomiLocalita.get(nome);
            // A name with no entry in the map is skipped instead of putting a null into the set.
            if (idLocalita != null)
                selezioneStazioni.setStazioniUsate.add(idLocalita);
        }
        dispose();
    }
}
