package com.cymelia.diagrammaUtilizzo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cymelia.motoreOrario.viste.DatiPercorso;
import com.cymelia.strutture.TipoPassaggio;

import org.junit.jupiter.api.Test;

/**
 * The average headway of the train interval view, at one station and in one interval of an hour.
 * As TrainInterval fills it, interval k of the view is bucket k + 1 of the data, the buckets
 * starting one hour before the view.
 */
class HeadwayHelperTest {

    private static final int STAZIONE = 7;

    private static DatiPercorso partenza(int ora) {
        DatiPercorso dp = new DatiPercorso();
        dp.idLocalita = STAZIONE;
        dp.oraPartenza = ora;
        return dp;
    }

    private static void aggiungi(HeadwayHelper h, int ora) {
        // The fourth argument is the bucket, the hour of the passage: 3000 gives 0, 3900 gives 1,
        // 7800 gives 2. Bucket 1 is interval 0 of the view.
        h.addData(partenza(ora), TipoPassaggio.PARTENZA, STAZIONE, ora / 3600, TipoPassaggio.PARTENZA);
    }

    @Test
    void theIntervalIsMeasuredFromTheLastTrainBeforeItToTheFirstTrainAfterIt() {
        HeadwayHelper h = new HeadwayHelper();
        aggiungi(h, 3000);
        aggiungi(h, 3900);
        aggiungi(h, 4800);
        aggiungi(h, 6600);
        aggiungi(h, 7500);
        aggiungi(h, 7800);

        // 3000 | 3900 4800 6600 | 7500: gaps 900, 900, 1800, 900
        assertEquals(1125, h.getStationHeadway(STAZIONE, 0, TipoPassaggio.PARTENZA));
    }

    @Test
    void aSingleTrainGivesNoHeadway() {
        HeadwayHelper h = new HeadwayHelper();
        aggiungi(h, 4000);

        // One passage leaves no gap, and the result is 0.
        assertEquals(0, h.getStationHeadway(STAZIONE, 0, TipoPassaggio.PARTENZA));
    }

    @Test
    void aStationWithoutPassagesGivesNoHeadway() {
        HeadwayHelper h = new HeadwayHelper();
        aggiungi(h, 4000);

        // As TrainInterval asks the helper of arrivals about a station with departures only.
        assertEquals(0, h.getStationHeadway(STAZIONE + 1, 0, TipoPassaggio.ARRIVO));
    }

    @Test
    void onlyPassagesOfTheRequestedDirectionAreMeasured() {
        HeadwayHelper h = new HeadwayHelper();
        aggiungi(h, 3900);
        aggiungi(h, 5700);
        // An arrival between them, as on an arc run both ways.
        h.addData(partenza(4800), TipoPassaggio.ARRIVO, STAZIONE, 1);

        // Only the two departures count, giving one gap of 5700 - 3900 = 1800.
        assertEquals(1800, h.getStationHeadway(STAZIONE, 0, TipoPassaggio.PARTENZA));
    }
}
