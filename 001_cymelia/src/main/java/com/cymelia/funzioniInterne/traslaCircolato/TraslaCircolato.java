package com.cymelia.funzioniInterne.traslaCircolato;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.finestre.TrenoOptionPane;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * Moves the actual running data (circolato) of the open scenario by a number of days: what was
 * recorded on day g is afterwards on day g + giorni. Data that would fall outside the scenario is
 * deleted. The detailed actual running and the line actual running move with it.
 */
public class TraslaCircolato extends TrenoFrame {

    /**
     * The tables of actual running that are kept per train and day.
     */
    private static final String[] TABELLE = {"tblCircolato", "tblCircolatoFine", "tblCircolatoLinea"};

    private TrenoBase tb;

    public TraslaCircolato(TrenoBase tb) {
        this.tb = tb;
        initComponents();
    }

    private void initComponents() {
        jLabelGiorni = new JLabel();
        // Days from -36600 to 36600, in steps of 1. Zero is the start value and does nothing when
        // applied.
        jSpinnerGiorni = new JSpinner(new SpinnerNumberModel(0, -36600, 36600, 1));
        jButtonTrasla = new JButton();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Trasla circolato");

        jLabelGiorni.setText("Giorni di traslazione");

        jButtonTrasla.setText("Trasla");
        jButtonTrasla.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonTraslaActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelGiorni)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSpinnerGiorni, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonTrasla)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelGiorni)
                    .addComponent(jSpinnerGiorni, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTrasla))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void jButtonTraslaActionPerformed(ActionEvent evt) {
        // A shift of zero returns before any question or database work.
        int giorni = (Integer) jSpinnerGiorni.getValue();
        if (giorni == 0) {
            return;
        }
        int res = TrenoOptionPane.showConfirmDialog(this,
                "Il circolato dello scenario verrà spostato di " + giorni + " giorni; quello che cade fuori dallo scenario verrà cancellato. Continuare?",
                "Trasla circolato", 7);
        if (res != 11) {
            return;
        }
        try {
            // The shift is applied to the scenario's own duration, so rows are kept only for days
            // 0..durata-1.
            int righe = trasla(tb.trenoMain.connection, tb.datiScenario.idScenario, tb.datiScenario.durata, giorni);
            TrenoOptionPane.showMessageDialog(this, "Sono state traslate " + righe + " righe di circolato", "Trasla circolato",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException ex) {
            ex.printStackTrace();
            TrenoOptionPane.showMessageDialog(this, "Traslazione non riuscita: " + ex.getMessage(), "Trasla circolato",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Moves the actual running of the trains of the scenario by giorni days, in one transaction:
     * the rows whose new day falls outside 0..durata-1 are deleted, the others get the new day.
     * The days pass through negative values first, so no row meets the key of another while they
     * move. Returns the number of rows moved.
     */
    public static int trasla(Connection con, int idScenario, int durata, int giorni) throws SQLException {
        // The caller's autoCommit setting is restored in finally, whether the shift succeeds or
        // fails.
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            int righe = 0;
            for (String tabella : TABELLE) {
                // The key of every statement is the trains of the scenario. Rows of other
                // scenarios are never touched.
                String treniScenario = "\"IDTreno\" IN (SELECT \"IDTreno\" FROM \"tblTreno\" WHERE \"IDScenario\"=?)";
                // The parameters are numbered in text order. The subquery's scenario comes first
                // here, and giorni comes first in the first UPDATE.
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM \"" + tabella + "\" WHERE " + treniScenario
                        + " AND (\"Giornata\"+? < 0 OR \"Giornata\"+? >= ?)")) {
                    ps.setInt(1, idScenario);
                    ps.setInt(2, giorni);
                    ps.setInt(3, giorni);
                    ps.setInt(4, durata);
                    // Example with durata = 10 and giorni = 3: days 7, 8 and 9 are deleted,
                    // because 10 and above is outside the scenario. Days 0..6 remain.
                    ps.executeUpdate();
                }
                // Day g becomes -(g+giorni)-1. For g = 4 and giorni = 3 this gives -8. Only these
                // updated rows, not the deleted ones, are counted.
                try (PreparedStatement ps = con.prepareStatement("UPDATE \"" + tabella + "\" SET \"Giornata\"=-(\"Giornata\"+?)-1 WHERE " + treniScenario)) {
                    ps.setInt(1, giorni);
                    ps.setInt(2, idScenario);
                    righe += ps.executeUpdate();
                }
                // The sign turns back: -(-8)-1 = 7 = 4 + 3. Every kept row ends on g + giorni.
                try (PreparedStatement ps = con.prepareStatement("UPDATE \"" + tabella + "\" SET \"Giornata\"=-\"Giornata\"-1 WHERE " + treniScenario)) {
                    ps.setInt(1, idScenario);
                    ps.executeUpdate();
                }
            }
            con.commit();
            return righe;
        } catch (SQLException ex) {
            // An SQLException in any table undoes the deletions and shifts of all tables.
            con.rollback();
            throw ex;
        } finally {
            con.setAutoCommit(autoCommit);
        }
    }

    private JButton jButtonTrasla;
    private JLabel jLabelGiorni;
    private JSpinner jSpinnerGiorni;
}
