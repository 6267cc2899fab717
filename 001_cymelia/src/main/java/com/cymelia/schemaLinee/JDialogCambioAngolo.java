/*
 * Collects one rotation angle, and the caller reads okPressed and angolo once the dialog has
 * closed. The constructor fills the texts from the bundle and shows the initial angle in degrees,
 * normalised and rounded. OK converts the spinner value to radians before disposing. Annulla and
 * the window's close button only dispose, so okPressed stays false and angolo stays null.
 */
package com.cymelia.schemaLinee;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Asks the user for the rotation angle of the selected elements. The angle is shown in degrees,
 * clockwise as the elements turn on screen, in [0, 360); angolo gives it back in radians after OK.
 */
@SuppressWarnings("serial")
public class JDialogCambioAngolo extends JDialog {

    /** True when the dialog was closed with OK */
    boolean okPressed = false;
    /** Angle chosen, in radians; null until OK is pressed */
    Double angolo = null;

    private JLabel jLabelAngolo;
    private JSpinner jSpinnerAngolo;
    private JButton jButtonOK;
    private JButton jButtonAnnulla;

    public JDialogCambioAngolo(Frame parent, boolean modal, ResourceBundle testi, double angoloIniziale) {
        super(parent, modal);
        initComponents();
        setTitle(testi.getString("SchemaLinee.cambioAngolo"));
        jLabelAngolo.setText(testi.getString("SchemaLinee.angoloGradi"));
        jButtonOK.setText(testi.getString("Generic.OK"));
        jButtonAnnulla.setText(testi.getString("Generic.Annulla"));

        // Java's % keeps the sign of the dividend. So -90° stays -90 here and is shifted to 270,
        // while 450° becomes 90.
        double gradi = Math.toDegrees(angoloIniziale) % 360;
        if (gradi < 0) {
            gradi += 360;
        }
        // Rounds to two decimals. For example, 0.5 rad is 28.6479° and shows as 28.65.
        jSpinnerAngolo.setValue(Math.round(gradi * 100) / 100.0);
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        jLabelAngolo = new JLabel();
        // The spinner starts at 0 and accepts -360 to 360 in steps of 1. A negative value typed by
        // the user is therefore kept as typed, not normalised.
        jSpinnerAngolo = new JSpinner(new SpinnerNumberModel(0.0, -360.0, 360.0, 1.0));
        jButtonOK = new JButton();
        jButtonAnnulla = new JButton();

        // Closing from the window frame behaves like Annulla: okPressed and angolo keep their
        // initial values.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jButtonOK.addActionListener(evt -> {
            // The value comes back as a Number in degrees. For example, 90 becomes π/2, about
            // 1.5708.
            angolo = Math.toRadians(((Number) jSpinnerAngolo.getValue()).doubleValue());
            okPressed = true;
            dispose();
        });
        jButtonAnnulla.addActionListener(evt -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Label and spinner share the first row, with the spinner fixed at 90 wide. A stretchable
        // gap on the button row keeps OK at the left and Annulla at the right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelAngolo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerAngolo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonAnnulla)))
                .addContainerGap())
        );
        // Each row is aligned on the text baseline, and an unrelated-size gap separates the
        // spinner row from the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelAngolo)
                    .addComponent(jSpinnerAngolo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonAnnulla))
                .addContainerGap())
        );
        // The constructor packs again after setting the localised texts, so the final size fits
        // the real labels.
        pack();
    }
}
