package com.cymelia.funzioniInterne;

import com.cymelia.base.TrenoBase;
import com.cymelia.db.cambiProgressivaInLinea.CambiProgressivaDBConnector;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Chainage changes along the arcs of the lines ("in linea"): removes the intermediate points, the
 * changes that fall inside an arc, moving each to the start of the next arc (the database
 * migration V8 does the same once), or puts back the points kept in the backup of that removal.
 * Both work on the database of every scenario; the open scenario is then reloaded from it.
 */
public class CambiProgressivaInLinea extends TrenoFrame {

    /**
     * Its connection is the database that both buttons change.
     */
    private TrenoBase tb;

    public CambiProgressivaInLinea(TrenoBase tb) {
        this.tb = tb;
        initComponents();
    }

    private void initComponents() {
        jButtonRimuovi = new JButton();
        jButtonRipristina = new JButton();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Cambi progressiva in linea");

        jButtonRimuovi.setText("rimuovi punti intermedi dalle linee");
        jButtonRimuovi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRimuoviActionPerformed(evt);
            }
        });

        jButtonRipristina.setText("ripristina punti intermedi dal backup");
        jButtonRipristina.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRipristinaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both buttons stretch to the same width, preferred 320, and grow with the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonRimuovi, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .addComponent(jButtonRipristina, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The gap below the buttons takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonRimuovi)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonRipristina)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the layout and makes it displayable.
        pack();
    }

    /**
     * Fails, and changes nothing, when a backup of an earlier removal is still there.
     */
    private void jButtonRimuoviActionPerformed(ActionEvent evt) {
        // Runs on the event thread, so the window waits for the database. false covers both an
        // existing backup and an error.
        boolean fatto = new CambiProgressivaDBConnector(tb.trenoMain.connection).rimuoviPuntiIntermedi();
        concludi(fatto, "Punti intermedi rimossi", "Punti intermedi non rimossi: esiste già il backup di una rimozione precedente, oppure c'è stato un errore");
    }

    /**
     * Fails, and changes nothing, when there is no backup.
     */
    private void jButtonRipristinaActionPerformed(ActionEvent evt) {
        // false covers both a missing backup and an error; the message names both.
        boolean fatto = new CambiProgressivaDBConnector(tb.trenoMain.connection).ripristinaPuntiIntermediDaBackup();
        concludi(fatto, "Punti intermedi ripristinati", "Punti intermedi non ripristinati: non esiste un backup, oppure c'è stato un errore");
    }

    private void concludi(boolean fatto, String messaggioFatto, String messaggioNonFatto) {
        if (fatto) {
            // Reload only after a change; on failure the open scenario is left as loaded.
            InterfacciaOrarioFactory.ricaricaDaDB();
        }
        // Empty title; a failure shows as a warning.
        TrenoOptionPane.showMessageDialog(this, fatto ? messaggioFatto : messaggioNonFatto, "",
                fatto ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Created in initComponents; null before it runs.
     */
    private JButton jButtonRimuovi;
    private JButton jButtonRipristina;
}
