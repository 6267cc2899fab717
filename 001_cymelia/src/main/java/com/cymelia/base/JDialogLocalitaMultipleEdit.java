/*
 * Builds a modal dialog with two combo boxes: one for station load factors and one for the gestori
 * whose isIM() is true. Each combo starts with a "no change" entry, followed by items in the same
 * order as listaStationLoadFactor and listaIM. The OK handler uses that one-position offset to
 * turn the selected indexes back into objects. Callers read the choices through the two getters
 * once the dialog has closed, and null stands for "no change" or for a cancelled dialog.
 */
package com.cymelia.base;

import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.motoreOrario.datiComuni.datamodel.IDatiGestore;
import com.cymelia.strutture.IDatiStationLoadFactor;
import com.cymelia.strutture.IDatiTipoCodice;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Modifica di piu' localita' insieme: station load factor e gestore dell'infrastruttura. La prima
 * voce di ogni combo lascia invariato quel dato; se il dialog e' annullato entrambi i valori
 * scelti sono null.
 */
class JDialogLocalitaMultipleEdit extends JDialog {

    /**
     * Kept in the same order as the combo items after the first, so combo index i maps to list
     * index i - 1.
     */
    private final List<IDatiStationLoadFactor> listaStationLoadFactor = new ArrayList<>();
    private final List<IDatiGestore> listaIM = new ArrayList<>();
    private final JComboBox<String> jComboBoxStationLoadFactor = new JComboBox<>();
    private final JComboBox<String> jComboBoxIM = new JComboBox<>();
    /**
     * Stays null until OK is pressed, so Annulla or closing the window leaves both choices null.
     */
    private IDatiStationLoadFactor stationLoadFactorScelto;
    private IDatiGestore imScelto;

    JDialogLocalitaMultipleEdit(Localita parent, ResourceBundle testi, InterfacciaOrario interfacciaOrario, IDatiTipoCodice tipoCodice) {
        // Because the dialog is modal, setVisible(true) blocks the caller until dispose, after
        // which the getters return the result.
        super(parent, true);
        setTitle(testi.getString("Localita.modificaMultiplaTitolo"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        String nessunaModifica = testi.getString("Localita.nessunaModifica");
        listaStationLoadFactor.addAll(interfacciaOrario.getDatiComuni().getStationLoadFactor().getListaStationLoadFactor());
        // Sorts by description ignoring case, with null descriptions last. The combo is filled
        // from this sorted list, so the indexes of list and combo stay aligned.
        listaStationLoadFactor.sort(Comparator.comparing(IDatiStationLoadFactor::getDescrizione, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        jComboBoxStationLoadFactor.addItem(nessunaModifica);
        for (IDatiStationLoadFactor dslf : listaStationLoadFactor) {
            jComboBoxStationLoadFactor.addItem(dslf.getDescrizione());
        }
        // Keeps the order given by leggiGestoriOrdinati and only takes gestori for which isIM() is
        // true.
        for (IDatiGestore dg : interfacciaOrario.getDatiComuni().getGestori().leggiGestoriOrdinati()) {
            if (dg.isIM()) {
                listaIM.add(dg);
            }
        }
        jComboBoxIM.addItem(nessunaModifica);
        for (IDatiGestore dg : listaIM) {
            String s = dg.getDescrizione(tipoCodice);
            // When there is no description for the code type, the numeric id is used instead, so
            // every entry gets a label.
            jComboBoxIM.addItem(s == null ? Integer.toString(dg.getID()) : s);
        }

        JPanel pannelloCampi = new JPanel(new GridLayout(2, 2, 8, 6));
        pannelloCampi.add(new JLabel(testi.getString("Localita.stationLoadFactor")));
        pannelloCampi.add(jComboBoxStationLoadFactor);
        pannelloCampi.add(new JLabel(testi.getString("Localita.gestoreInfrastruttura")));
        pannelloCampi.add(jComboBoxIM);

        JButton jButtonOK = new JButton(testi.getString("Generic.OK"));
        jButtonOK.addActionListener(e -> {
            int i = jComboBoxStationLoadFactor.getSelectedIndex();
            // Index 0 is the "no change" entry and maps to null, and so does -1 when nothing is
            // selected. Selecting index 3 gives listaStationLoadFactor.get(2).
            stationLoadFactorScelto = i > 0 ? listaStationLoadFactor.get(i - 1) : null;
            int j = jComboBoxIM.getSelectedIndex();
            imScelto = j > 0 ? listaIM.get(j - 1) : null;
            // Disposing ends the modal wait, and the choices are already stored when the caller
            // resumes.
            dispose();
        });
        JButton jButtonAnnulla = new JButton(testi.getString("Generic.Annulla"));
        jButtonAnnulla.addActionListener(e -> dispose());
        JPanel pannelloBottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pannelloBottoni.add(jButtonOK);
        pannelloBottoni.add(jButtonAnnulla);

        JPanel pannello = new JPanel(new BorderLayout(0, 8));
        pannello.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pannello.add(pannelloCampi, BorderLayout.CENTER);
        pannello.add(pannelloBottoni, BorderLayout.SOUTH);
        setContentPane(pannello);
        pack();
        setLocationRelativeTo(parent);
    }

    IDatiStationLoadFactor getSelectedStationLoadFactor() {
        return stationLoadFactorScelto;
    }

    IDatiGestore getSelectedIM() {
        return imScelto;
    }
}
