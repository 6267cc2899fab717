/*
 * Lets the user edit an angle in degrees with a spinner, while the public field angolo holds it in
 * radians. The caller builds the dialog, shows it, then reads okPressed and angolo once it closes.
 * Only OK writes the angle back; Cancel leaves both fields as they were.
 */
package com.cymelia.fondamentali;

import com.cymelia.main.TrenoMain;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * Dialog to type the rotation of a drawn label or place, in degrees. The angle is given and
 * returned in radians; okPressed tells whether the user confirmed.
 */
public class EditorAngolo extends JDialog {

    public boolean okPressed = false;
    /** The angle, in radians. */
    public double angolo;

    public EditorAngolo(boolean modal, double angolo) {
        this.angolo = angolo;
        setModal(modal);
        ResourceBundle testi = ResourceBundle.getBundle("com.cymelia.fondamentali.testi", TrenoMain.lingua);
        setTitle(testi.getString("EditorAngolo.titolo"));
        // The given angle must lie within ±2π radians, or the number model's constructor throws;
        // π/2, for example, shows as 90.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.toDegrees(angolo), -360.0, 360.0, 1.0));
        JPanel pannello = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pannello.add(new JLabel(testi.getString("EditorAngolo.angolo")));
        pannello.add(spinner);
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        ok.addActionListener(e -> {
            // The model's value is read as a Number and turned back to radians, so 90 becomes
            // about 1.5708.
            this.angolo = Math.toRadians(((Number) spinner.getValue()).doubleValue());
            okPressed = true;
            dispose();
        });
        JButton annulla = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        annulla.addActionListener(e -> dispose());
        JPanel bottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottoni.add(ok);
        bottoni.add(annulla);
        JPanel contenuto = new JPanel(new BorderLayout());
        contenuto.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        contenuto.add(pannello, BorderLayout.CENTER);
        contenuto.add(bottoni, BorderLayout.SOUTH);
        setContentPane(contenuto);
        // Enter confirms the dialog, as if OK were pressed.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(null);
    }
}
