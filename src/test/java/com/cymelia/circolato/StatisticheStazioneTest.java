/*
 * Checks the station statistics window against four departure differences of 9901 at ALFA. These
 * are written straight into tblCircolato, and a two arc corridor ALFA-BETA-GAMMA is built once for
 * all tests. The first test clicks every Update button and reads the datasets of three chart
 * panels. The second only opens and closes the quality of service and corridor statistics windows.
 * Both run on the event thread through invokeAndWait, so their assertions run there too.
 */
package com.cymelia.circolato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCorridoioArco;

import java.awt.Container;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The station statistics of the running data (opened from the actual running chart of a corridor):
 * the delays of train 9901 leaving ALFA on four days, 0, 60, 120 and 600 s, in the punctuality
 * charts.
 */
class StatisticheStazioneTest {

    private static ScenarioDiProva s;
    /**
     * The corridor shared by both tests, in arc order.
     */
    private static List<DatiCorridoioArco> corridoio;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        IDTreno treno = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        int[] ritardi = {0, 60, 120, 600};
        // Only DifferenzaPartenza is filled, for passage 1 on days 0 to 3 in the current scenario,
        // so the statistics see departures from ALFA and no arrivals.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\""
                + " (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaPartenza\", \"IDScenario\") VALUES (?, 1, ?, ?, ?)")) {
            for (int giornata = 0; giornata < ritardi.length; giornata++) {
                ps.setInt(1, treno.getIDTreno());
                ps.setInt(2, giornata);
                ps.setInt(3, ritardi[giornata]);
                ps.setInt(4, s.trenoBase.datiScenario.idScenario);
                ps.executeUpdate();
            }
        }
        corridoio = new ArrayList<>();
        corridoio.add(arco(s.id("ALFA"), s.id("BETA"), 1));
        corridoio.add(arco(s.id("BETA"), s.id("GAMMA"), 2));
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    /**
     * Builds an arc of the corridor with both direction ids and its position along the corridor.
     */
    private static DatiCorridoioArco arco(int da, int a, int progressivo) {
        DatiCorridoioArco dca = new DatiCorridoioArco();
        dca.idArco = s.idArco(da, a);
        dca.idArcoInverso = s.idArco(a, da);
        dca.progressivo = progressivo;
        return dca;
    }

    /** The dataset of the chart in the panel of the given kind. */
    private static XYDataset dati(Container finestra, Class<? extends Container> pannello) {
        // Each lookup asserts that the panel is found, using its class name as the failure
        // message, before the chart inside it is read.
        Container p = ScenarioDiProva.trova(finestra, pannello);
        assertNotNull(p, pannello.getSimpleName());
        ChartPanel grafico = ScenarioDiProva.trova(p, ChartPanel.class);
        return grafico.getChart().getXYPlot().getDataset();
    }

    @Test
    void thePunctualityChartsShowTheDelaysNotExceededAndTheTrainsWithinTheThresholds() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            StatisticheStazione finestra = new StatisticheStazione(s.trenoBase, s.tipoCodice, corridoio, "9901", null, 0, 6, 0, null);
            finestra.setListaTreni("9901");
            finestra.setVisible(true);
            // Every button labelled Update in the nested panels is clicked, not just the first one
            // found.
            for (JButton b : bottoni(finestra)) {
                if (b.getText().equals("Update")) {
                    b.doClick();
                }
            }

            XYDataset secondi = dati(finestra, StatisticheStazionePanelControlloPuntualitaSecondi.class);
            assertEquals(3, secondi.getSeriesCount());
            // The x value is the planned departure from ALFA, 08:00 expressed in seconds.
            assertEquals(8 * 3600, secondi.getXValue(0, 0));
            // 50%, 80% and 95% of the runs leave at most this late.
            assertEquals(60, secondi.getYValue(0, 0));
            // The sorted delays are 0, 60, 120 and 600. Two runs of four (50%) are within 60.
            // Reaching 80% needs 3.2 runs, so the fourth run, 600, is reached, and the same holds
            // for 95%.
            assertEquals(600, secondi.getYValue(1, 0));
            assertEquals(600, secondi.getYValue(2, 0));

            XYDataset percentuale = dati(finestra, StatisticheStazionePanelControlloPuntualitaPercentuale.class);
            // Runs within 1, 3 and 5 minutes.
            assertEquals(50, percentuale.getYValue(0, 0));
            // Within 60 s are 0 and 60, which is 2 of 4 = 50%. Within 180 and 300 s the 120 is
            // added, giving 3 of 4 = 75%. The 600 lies beyond all three thresholds.
            assertEquals(75, percentuale.getYValue(1, 0));
            assertEquals(75, percentuale.getYValue(2, 0));

            XYDataset ordinati = dati(finestra, StatisticheStazionePanelGraficoRitardiMediOrdinati.class);
            assertEquals(1, ordinati.getItemCount(0));
            // One train gives one point, at the mean 780 / 4 = 195 s.
            assertEquals(195, ordinati.getYValue(0, 0));
            // A closing event is dispatched rather than calling dispose, so the window's own
            // closing handling runs.
            finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING));
        });
    }

    /**
     * Collects the buttons in c and in all nested containers, depth first; the children of a
     * button itself are not searched.
     */
    private static List<JButton> bottoni(Container c) {
        List<JButton> bottoni = new ArrayList<>();
        for (java.awt.Component figlio : c.getComponents()) {
            if (figlio instanceof JButton) {
                bottoni.add((JButton) figlio);
            } else if (figlio instanceof Container) {
                bottoni.addAll(bottoni((Container) figlio));
            }
        }
        return bottoni;
    }

    @Test
    void theQualityOfServiceAndCorridorStatisticsWindowsOpen() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            QualitaEsercizio qualita = new QualitaEsercizio(s.trenoBase);
            qualita.setVisible(true);
            assertTrue(qualita.isShowing());
            qualita.close();
            StatisticheCorridoio corridoi = new StatisticheCorridoio(s.trenoBase, s.tipoCodice, corridoio, "9901", null, 0, 6);
            corridoi.setVisible(true);
            assertTrue(corridoi.isShowing());
            corridoi.close();
        });
    }
}
