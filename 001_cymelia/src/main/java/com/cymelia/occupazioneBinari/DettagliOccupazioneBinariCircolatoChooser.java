/*
 * Lists the occupations found under one click as "arrival -> departure" labels and opens the
 * details window of the one the user clicks. The occupations are copied once into a list, so a row
 * index from the JList leads back to the same occupation. Opening a window copies the occupation
 * window's settings into it, registers it with the panel, shows it and closes this dialog.
 */
package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Pair;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Shown when a double click falls on several overlapping occupations: the user picks one and its
 * details window opens, with the settings of the occupation window.
 */
@SuppressWarnings("serial")
public class DettagliOccupazioneBinariCircolatoChooser extends JDialog {

    private final OccupazioneBinariCircolatoPanel panel;
    private final TrenoBase trenoBase;
    private final ResourceBundle testi;
    private final List<DatiOccupazioneBinario> occupazioni;
    /**
     * Each occupation's map of days may be null; the details window then uses an empty map.
     */
    private final Map<DatiOccupazioneBinario, Map<Integer, Pair<Integer, Integer>>> dobMap;

    /**
     * @param dobMap the occupations under the click, each with its actual (arrival, departure) of
     * every day
     * @param posizione where the list opens, on screen
     */
    public DettagliOccupazioneBinariCircolatoChooser(OccupazioneBinariCircolatoPanel panel, TrenoBase trenoBase, ResourceBundle testi,
            Map<DatiOccupazioneBinario, Map<Integer, Pair<Integer, Integer>>> dobMap, Point posizione) {
        // The dialog is non-modal and owned by the panel's occupation frame, so that frame stays
        // usable while the list is open.
        super(panel.obcf, false);
        this.panel = panel;
        this.trenoBase = trenoBase;
        this.testi = testi;
        this.dobMap = dobMap;
        // The descriptions are built in this same order, so row i always belongs to
        // occupazioni.get(i).
        this.occupazioni = new ArrayList<>(dobMap.keySet());

        List<String> descrizioni = new ArrayList<>();
        for (DatiOccupazioneBinario dob : occupazioni) {
            descrizioni.add(DettagliOccupazioneBinariCircolato.descriviOccupazione(dob));
        }
        final JList<String> lista = new JList<>(descrizioni.toArray(new String[0]));
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // locationToIndex gives -1 for an empty list, so the check skips that case; a
                // click below the last row gives the nearest row.
                int i = lista.locationToIndex(evt.getPoint());
                if (i >= 0) {
                    apriDettagli(occupazioni.get(i));
                }
            }
        });

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(testi.getString("DettagliOccupazioneBinariCircolatoChooser.titolo"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(lista), BorderLayout.CENTER);
        pack();
        if (posizione != null) {
            setLocation(posizione);
        }
    }

    private void apriDettagli(DatiOccupazioneBinario dob) {
        DettagliOccupazioneBinariCircolato dobc = new DettagliOccupazioneBinariCircolato(testi, trenoBase, dob, dobMap.get(dob), panel.isDaFile());
        // The settings are applied and the window registered before it is shown, so it opens with
        // the current display and later setting changes reach it.
        panel.obcf.setSettingsDettagli(dobc);
        panel.addFinestraDettagliAperta(dobc);
        dobc.setVisible(true);
        dispose();
    }
}
