package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiLocalita;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.WindowConstants;

/**
 * Window with the track occupation of one station, opened by OccupazioneBinari for each selected
 * station. The window that gains focus becomes the one OccupazioneBinari's track and train lists
 * follow.
 */
@SuppressWarnings("serial")
public class OccupazioneBinariForm extends TrenoFrame {

    protected TrenoBase trenoBase;
    protected OccupazioneBinari ob;
    protected OccupazioneBinariPanel occupazioneBinariPanel;
    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;

    public OccupazioneBinariForm(ResourceBundle testi, TrenoBase trenoBase, OccupazioneBinari ob, InterfacciaOrario interfacciaOrario) {
        this.testi = testi;
        this.trenoBase = trenoBase;
        this.ob = ob;
        this.interfacciaOrario = interfacciaOrario;
        // The panel reads trenoBase from this window, so the fields are set first.
        occupazioneBinariPanel = new OccupazioneBinariPanel(testi, this, interfacciaOrario);

        // Closing frees the window instead of hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(testi.getString("OccupazioneBinari.titolo"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(occupazioneBinariPanel, BorderLayout.CENTER);
        setPreferredSize(new Dimension(1000, 600));
        pack();
        // Placed after pack() so the final size is used to centre it over ob.
        setLocationRelativeTo(ob);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Refreshed on every activation, since the panel's station may be set after the
                // window opens.
                aggiornaTitolo();
                // Makes this the window whose station ob's track and train lists follow.
                OccupazioneBinariForm.this.ob.setFinestraSelezionata(OccupazioneBinariForm.this);
            }
        });
        // The panel takes no focus, so the window receives the keys: Ctrl+C copies the selected
        // trains (see the panel).
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                occupazioneBinariPanel.formKeyPressed(evt);
            }
        });
    }

    private void aggiornaTitolo() {
        IDatiLocalita localita = occupazioneBinariPanel.getLocalita();
        // Until the panel has a station the plain title stays.
        if (localita == null) {
            return;
        }
        String nome = localita.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        // A station with no description gets the plain title, with no dash.
        setTitle(testi.getString("OccupazioneBinari.titolo") + (nome == null ? "" : " - " + nome));
    }
}
