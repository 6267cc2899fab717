/*
 * Checks the headway analysis of a corridor. Two trains planned at the same times run on day 0,
 * with 9902 300 s behind 9901 at every passage, and the window opened for 9902 must count one
 * departure headway of 300 s. Running data go straight into tblCircolato. The corridor ALFA-GAMMA
 * is created through the infrastructure with its two arcs, once for the class. The test supplies a
 * fixed time interval source and builds the window on the event thread.
 */
package com.cymelia.circolato.analisiHeadway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.circolato.TimeIntervalSource;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.motoreOrario.strutture.IDTreno;
import com.cymelia.strutture.DatiCorridoioArco;
import com.cymelia.strutture.IDatiCorridoio;
import com.cymelia.strutture.TimeInterval;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The headway analysis of a corridor (opened from the actual running chart): trains 9901 and 9902,
 * both planned ALFA 08:00 - BETA - GAMMA, ran on 2024-01-01 with 9902 five minutes late all along.
 */
class AnalisiHeadwayTest {

    private static ScenarioDiProva s;
    private static LinkedList<DatiCorridoioArco> archi;
    private static IDatiCorridoio corridoio;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        IDTreno primo = s.treno("9901", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        IDTreno secondo = s.treno("9902", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // Arrival and departure differences are equal at each passage: 0 for 9901 and 300 for
        // 9902, all on day 0 of the current scenario.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolato\""
                + " (\"IDTreno\", \"Passaggio\", \"Giornata\", \"DifferenzaArrivo\", \"DifferenzaPartenza\", \"IDScenario\") VALUES (?, ?, 0, ?, ?, ?)")) {
            for (int passaggio = 1; passaggio <= 3; passaggio++) {
                for (IDTreno treno : new IDTreno[] {primo, secondo}) {
                    int ritardo = treno == secondo ? 300 : 0;
                    ps.setInt(1, treno.getIDTreno());
                    ps.setInt(2, passaggio);
                    ps.setInt(3, ritardo);
                    ps.setInt(4, ritardo);
                    ps.setInt(5, s.trenoBase.datiScenario.idScenario);
                    ps.executeUpdate();
                }
            }
        }
        archi = new LinkedList<>();
        int[][] stazioni = {{s.id("ALFA"), s.id("BETA")}, {s.id("BETA"), s.id("GAMMA")}};
        // Arc i joins stazioni[i][0] to stazioni[i][1] and records the reverse arc and position i
        // + 1.
        for (int i = 0; i < stazioni.length; i++) {
            DatiCorridoioArco dca = new DatiCorridoioArco();
            dca.idArco = s.idArco(stazioni[i][0], stazioni[i][1]);
            dca.idArcoInverso = s.idArco(stazioni[i][1], stazioni[i][0]);
            dca.progressivo = i + 1;
            archi.add(dca);
        }
        corridoio = s.io.getInfrastruttura().creaNuovoCorridoio("ALFA-GAMMA");
        // The arcs are set as the path of the new corridor, whose id is passed to the window along
        // with the same arc list.
        s.io.getInfrastruttura().setPercorsoCorridoio(corridoio, archi);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theDepartureHeadwayOfTheTrainAfterTheOneBeforeItIsMeasuredOnTheRunningData() throws Exception {
        // A source covering days 0 to 6 of the scenario with every weekday enabled and the whole
        // day from 00:00 for 24:00; it gives no explicit interval.
        TimeIntervalSource settimana = new TimeIntervalSource() {
            public int getGiornoInizioCircolato() { return 0; }
            public int getGiornoFineCircolato() { return 6; }
            public boolean[] getEnabledDays() { return new boolean[] {true, true, true, true, true, true, true}; }
            public Date getDataInizio() { return s.trenoBase.datiScenario.dataInizio; }
            public Date getDataFine() { return s.trenoBase.datiScenario.dataFine; }
            public Date getData() { return s.trenoBase.datiScenario.dataInizio; }
            public String getOraInizio() { return "00:00"; }
            public String getDurata() { return "24:00"; }
            public TimeInterval getTimeInterval() { return null; }
        };
        SwingUtilities.invokeAndWait(() -> {
            // The window opens on the first station, ALFA, with departure - departure headways,
            // calculated before the constructor returns.
            AnalisiHeadway finestra = new AnalisiHeadway(s.trenoBase, s.tipoCodice.getID(), corridoio.getID(),
                    new boolean[] {true, true, true, true, true, true, true}, archi, "9902", settimana, s.io);
            // Both trains are planned to leave ALFA at 08:00. 9901 leaves at 08:00 and 9902 at
            // 08:05, so one headway of 300 s is counted.
            assertEquals(Map.of(300, 1), finestra.headwayNonArrotondati);
            // A closing event is dispatched so the window's closing handling runs.
            finestra.dispatchEvent(new java.awt.event.WindowEvent(finestra, java.awt.event.WindowEvent.WINDOW_CLOSING));
        });
    }
}
