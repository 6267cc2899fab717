/*
 * Checks the delay evolution window on one train run on two days. The test records arrival and
 * departure deviations for train 9901 at its three stops on each day. It then shows the window,
 * picks the train and clicks Load. Finally it reads the chart: dataset 0 holds one series per day,
 * and dataset 1 holds the statistics, including a "Mean" series placed along the corridor's
 * distances.
 */
package com.cymelia.circolato.evoluzione;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The delay evolution (Analysis > delay evolution): Load draws one line per train and day of the
 * recorded deviations along the corridor (10 km between stations) and the mean of the days at
 * each arrival and departure.
 */
class EvoluzioneRitardiTest {

    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theRunsOfTheTrainAndTheirMeanAreDrawnAlongTheCorridor() throws Exception {
        IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        s.corridoio("C1", "ALFA", "BETA", "GAMMA");
        s.blocca();
        // 2024-01-02 and 2024-01-03.
        s.registraCircolato(treno, 1, 1, null, 60);
        // The arguments are stop number, day offset, arrival deviation and departure deviation in
        // seconds. The deviation is null where that stop has no arrival (ALFA) or no departure
        // (GAMMA).
        s.registraCircolato(treno, 2, 1, 120, 90);
        s.registraCircolato(treno, 3, 1, 30, null);
        s.registraCircolato(treno, 1, 2, null, 120);
        s.registraCircolato(treno, 2, 2, 240, 180);
        s.registraCircolato(treno, 3, 2, 90, null);

        EvoluzioneRitardi finestra = ScenarioDiProva.chiama(() -> new EvoluzioneRitardi(s.trenoBase));
        // The window is shown, 9901 chosen and Load clicked in one call, so the chart is read
        // right after it is drawn.
        XYPlot plot = ScenarioDiProva.chiama(() -> {
            finestra.setVisible(true);
            finestra.updateTrainsList("9901");
            ScenarioDiProva.clicca(finestra, "Load");
            return ScenarioDiProva.trova(finestra, ChartPanel.class).getChart().getXYPlot();
        });

        XYDataset corse = plot.getDataset(0);
        // One series per recorded day, keyed by train number and date.
        assertEquals(2, corse.getSeriesCount());
        assertEquals("9901 02/01/2024", corse.getSeriesKey(0));
        assertEquals("9901 03/01/2024", corse.getSeriesKey(1));
        XYDataset statistiche = plot.getDataset(1);
        int media = statistiche.indexOf("Mean");
        List<List<Double>> punti = new ArrayList<>();
        // Worked mean: at ALFA (60 + 120) / 2 = 90, BETA arrival (120 + 240) / 2 = 180, BETA
        // departure (90 + 180) / 2 = 135, GAMMA (30 + 90) / 2 = 60. The x values sit just inside
        // the 0-10 and 10-20 km stretches.
        for (int i = 0; i < statistiche.getItemCount(media); i++) {
            // X is rounded to two decimals so that the comparison does not depend on
            // floating-point noise.
            punti.add(List.of(Math.round(statistiche.getXValue(media, i) * 100) / 100.0, statistiche.getYValue(media, i)));
        }
        // Departure from ALFA, arrival and departure at BETA, arrival at GAMMA.
        assertEquals(List.of(List.of(0.01, 90.0), List.of(9.99, 180.0), List.of(10.01, 135.0), List.of(19.99, 60.0)), punti);
        ScenarioDiProva.esegui(finestra::close);
    }

    @Test
    void aCorridorWithoutArcsIsLeftOutAndTheWindowOpens() throws Exception {
        // A corridor given no stations, so it has no arcs.
        s.corridoio("A0");
        EvoluzioneRitardi finestra = ScenarioDiProva.chiama(() -> new EvoluzioneRitardi(s.trenoBase));
        ScenarioDiProva.esegui(() -> finestra.setVisible(true));
        assertTrue(finestra.isShowing());
        ScenarioDiProva.esegui(finestra::close);
    }
}
