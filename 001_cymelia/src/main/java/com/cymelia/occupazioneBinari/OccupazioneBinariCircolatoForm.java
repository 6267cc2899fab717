package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.finestre.TrenoFrame;
import com.cymelia.fondamentali.interfacciaFile.InterfacciaFile;
import com.cymelia.fondamentali.orari.CircolatoTreni;
import com.cymelia.motoreOrario.InterfacciaOrario;
import com.cymelia.strutture.IDatiLocalita;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.WindowConstants;

/**
 * Window with the track occupation history of one station, opened by OccupazioneBinariCircolato
 * for each selected station. The window that gains focus becomes the one the track and train lists
 * of OccupazioneBinariCircolato follow.
 */
@SuppressWarnings("serial")
public class OccupazioneBinariCircolatoForm extends TrenoFrame {

    protected TrenoBase trenoBase;
    protected OccupazioneBinariCircolato obc;
    protected OccupazioneBinariCircolatoPanel occupazioneBinariCircolatoPanel;
    private final ResourceBundle testi;
    private final InterfacciaOrario interfacciaOrario;

    /**
     * @param interfacciaFile the simulation file the actual data come from, null to read them from
     * the database through ct
     */
    public OccupazioneBinariCircolatoForm(ResourceBundle testi, TrenoBase trenoBase, OccupazioneBinariCircolato obc,
            InterfacciaOrario interfacciaOrario, InterfacciaFile interfacciaFile, CircolatoTreni ct) {
        this.testi = testi;
        this.trenoBase = trenoBase;
        this.obc = obc;
        this.interfacciaOrario = interfacciaOrario;
        // The panel reads trenoBase from this window, so the fields are set first.
        occupazioneBinariCircolatoPanel = new OccupazioneBinariCircolatoPanel(testi, this, interfacciaOrario, interfacciaFile, ct);

        // Closing frees the window instead of hiding it, so every station window is rebuilt when
        // opened again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(testi.getString("OccupazioneBinariCircolato.titolo"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(occupazioneBinariCircolatoPanel, BorderLayout.CENTER);
        setPreferredSize(new Dimension(1000, 600));
        pack();
        // Placed after pack() so the final size is used to centre it over obc.
        setLocationRelativeTo(obc);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // The title is refreshed on every activation, since the panel's station may be set
                // after the window opens.
                aggiornaTitolo();
                // Makes this the window whose station obc's track and train lists follow.
                OccupazioneBinariCircolatoForm.this.obc.setFinestraSelezionata(OccupazioneBinariCircolatoForm.this);
            }
        });
    }

    /**
     * Gives a new details window the tick and histogram settings now chosen in
     * OccupazioneBinariCircolato.
     */
    void setSettingsDettagli(DettagliOccupazioneBinariCircolato dobc) {
        // Tick intervals come from this window's panel. The show flags and the histogram step come
        // from obc and are the same for every window.
        dobc.updateTaccheCorte(occupazioneBinariCircolatoPanel.intervalloTaccheCorte);
        dobc.updateTaccheLunghe(occupazioneBinariCircolatoPanel.intervalloTaccheLunghe);
        dobc.updateTaccheGrigie(occupazioneBinariCircolatoPanel.intervalloTaccheGrigie);
        dobc.updateMostraRigheOrizzontali(obc.isMostraRigheOrizzontali());
        dobc.updateMostraTaccheCorte(obc.isMostraTaccheCorte());
        dobc.updateMostraTaccheLunghe(obc.isMostraTaccheLunghe());
        dobc.updateMostraTaccheGrigie(obc.isMostraTaccheGrigie());
        dobc.updateHistogramStep(obc.getPassoIstogramma());
    }

    private void aggiornaTitolo() {
        IDatiLocalita localita = occupazioneBinariCircolatoPanel.getLocalita();
        // Until the panel has a station the plain title stays.
        if (localita == null) {
            return;
        }
        // The station is named in the default mandatory code type.
        String nome = localita.getDescrizione(interfacciaOrario.getDatiComuni().getDatiTipiCodice().getTipoCodiceObbligatorioDefault());
        // A station with no description gets the plain title, with no dash.
        setTitle(testi.getString("OccupazioneBinariCircolato.titolo") + (nome == null ? "" : " - " + nome));
    }
}
