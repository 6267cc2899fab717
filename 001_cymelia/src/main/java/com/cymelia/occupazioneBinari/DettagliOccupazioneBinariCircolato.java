package com.cymelia.occupazioneBinari;

import com.cymelia.base.TrenoBase;
import com.cymelia.fondamentali.Pair;
import com.cymelia.fondamentali.finestre.TrenoFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

/**
 * Details of one occupation of the track occupation history: above, the actual arrival and
 * departure of each day; below, the histogram of the dwell times. OccupazioneBinariCircolato
 * pushes its display settings to every open details window through the update methods.
 */
@SuppressWarnings("serial")
public class DettagliOccupazioneBinariCircolato extends TrenoFrame {

    /** Histogram step (seconds) until the settings of the window are applied */
    static final int STEP_ISTOGRAMMA_DEFAULT = 60;

    private final PlatformOccupationHorizontalGraphPanel graficoGiornate;
    private final PlatformOccupationVerticalBarsHistogramPanel istogramma;

    /**
     * @param mapCircolato actual (arrival, departure) in seconds of each day of the occupation
     * @param daFile true when the actual data come from a simulation file
     */
    public DettagliOccupazioneBinariCircolato(ResourceBundle testi, TrenoBase trenoBase, DatiOccupazioneBinario dob,
            Map<Integer, Pair<Integer, Integer>> mapCircolato, boolean daFile) {
        // A null map becomes an empty one, so both panels always get a map and an occupation
        // without actual data just draws empty.
        Map<Integer, Pair<Integer, Integer>> circolato = mapCircolato == null ? new HashMap<>() : mapCircolato;

        graficoGiornate = new PlatformOccupationHorizontalGraphPanel();
        graficoGiornate.initialize(trenoBase, testi, dob, circolato, daFile);
        istogramma = new PlatformOccupationVerticalBarsHistogramPanel();
        // The histogram starts at the default step. The window's own step arrives later through
        // updateHistogramStep.
        istogramma.initialize(testi, circolato, STEP_ISTOGRAMMA_DEFAULT);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(MessageFormat.format(testi.getString("DettagliOccupazioneBinariCircolato.titolo"), descriviOccupazione(dob)));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, graficoGiornate, istogramma);
        // Extra height from resizing is split equally between the day chart and the histogram.
        split.setResizeWeight(0.5);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        setPreferredSize(new Dimension(900, 700));
        pack();
        // The proportional divider position is computed from the current size, so it has to come
        // after pack().
        split.setDividerLocation(0.5);

        // The arrow keys pan the day chart even when it does not have the focus.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // The frame forwards its own key events to the day chart.
                graficoGiornate.forwardFormKeyPressed(evt);
            }
        });
    }

    /**
     * "arriving train -> departing train", from the first arrival and the last departure.
     */
    static String descriviOccupazione(DatiOccupazioneBinario dob) {
        // An occupation without arrivals or departures leaves that side blank. For example, with
        // no arrivals the text begins with " -> ".
        String arrivo = dob.descrittoreArrivo.isEmpty() ? "" : dob.descrittoreArrivo.getFirst().numeroTreno;
        String partenza = dob.descrittorePartenza.isEmpty() ? "" : dob.descrittorePartenza.getLast().numeroTreno;
        return arrivo + " -> " + partenza;
    }

    /**
     * The tick and row settings only affect the day chart. The histogram changes only through
     * updateHistogramStep.
     */
    void updateTaccheCorte(int i) {
        graficoGiornate.setIntervalloTaccheCorte(i);
    }

    void updateTaccheLunghe(int i) {
        graficoGiornate.setIntervalloTaccheLunghe(i);
    }

    void updateTaccheGrigie(int i) {
        graficoGiornate.setIntervalloTaccheGrigie(i);
    }

    void updateMostraRigheOrizzontali(boolean b) {
        graficoGiornate.setIsRigheOrizzontaliVisibili(b);
    }

    void updateMostraTaccheCorte(boolean b) {
        graficoGiornate.setIsTaccheCorteVisibili(b);
    }

    void updateMostraTaccheLunghe(boolean b) {
        graficoGiornate.setIsTaccheLungheVisibili(b);
    }

    void updateMostraTaccheGrigie(boolean b) {
        graficoGiornate.setIsTaccheGrigieVisibili(b);
    }

    void updateHistogramStep(int step) {
        istogramma.updateStep(step);
    }
}
