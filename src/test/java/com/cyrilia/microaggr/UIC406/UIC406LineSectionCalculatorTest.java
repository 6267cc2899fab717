package com.cyrilia.microaggr.UIC406;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.Tds;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIC406LineSectionCalculatorTest {

    /**
     * The order getTrainIds is expected to return, fast and slow trains alternating.
     */
    private static final List<String> TRAINS = List.of("101D", "201D", "103D", "203D", "105D", "205D");

    /*
     * Six trains A-B-C between 06:00 and 06:40, alternating fast (101D, 103D, 105D) and slow
     * (201D, 203D, 205D, stopping 120 s at B in T04).
     */
    private static MAModel sample() throws Exception {
        return MAModel.parseFromTrenissimo(new File(UIC406LineSectionCalculatorTest.class
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI()));
    }

    private static LineSection section(MAModel model, String... tdsIds) {
        List<Tds> tdss = new ArrayList<>();
        for (String tdsId : tdsIds) {
            tdss.add(model.getInfrastructure().getTdss().get(tdsId));
        }
        return LineSection.from(tdss);
    }

    private static LineSectionResults compress(MAModel model, LineSection lineSection, boolean fixDwellTimes)
            throws Exception {
        // Compression runs over the window 6 * 3600 = 21600 s to 7 * 3600 = 25200 s, one hour.
        // Judging by the assertions below, 0.25 is the share added to the occupancy rate to give
        // capacity consumption.
        UIC406Configuration config = new UIC406Configuration(fixDwellTimes, 6 * 3600, 7 * 3600, 0.25);
        return UIC406LineSectionCalculator.forPlannedModel(model, lineSection, config).run();
    }

    @Test
    void compressesTheTrainsOfALineSectionAsCloseAsTheirHeadwaysAllow() throws Exception {
        MAModel model = sample();

        LineSectionResults results = compress(model, section(model, "T02", "T03"), false);

        /*
         * In T02-T03 (route S1-S2, reserved 2 s after departure from A) a slow train can follow a
         * fast one 156 s after it, a fast train a slow one 216 s after it: the six trains and the
         * copy of the first that bounds the compression take 3 * 156 + 3 * 216 = 1116 s.
         */
        assertFalse(results.isUnfeasible());
        // Over the one-hour window the rate is 1116 / 3600, about 0.31, and consumption is that
        // times 1.25, about 0.39.
        assertEquals(1116, results.getOccupancyTime());
        assertEquals(1116 / 3600.0, results.getOccupancyTimeRate(), 1e-9);
        assertEquals(1116 * 1.25 / 3600.0, results.getCapacityConsumption(), 1e-9);
        assertEquals(TRAINS, results.getTrainIds());
        assertEquals(Set.of("T02", "T03"), results.getView().getViewPerTds().keySet());
        // every stage works on a copy: the planned model keeps its times
        assertEquals(21840, model.getTrains().get("201D").getBaseTime());
    }

    @Test
    void fixedDwellTimesKeepThePlannedStopsInTheOccupancy() throws Exception {
        MAModel model = sample();
        LineSection atB = section(model, "T04");

        // Without fixed dwell times the stops at B are compressed away, so the difference is 3
        // stops × 120 s = 360 s.
        int free = compress(model, atB, false).getOccupancyTime();
        int fixed = compress(model, atB, true).getOccupancyTime();

        // the minimum stop time is 0, so only fixed dwell times keep the three stops of 120 s
        assertEquals(3 * 120, fixed - free);
    }

    @Test
    void resultsReadBackFromTheirXml(@TempDir Path folder) throws Exception {
        MAModel model = sample();
        LineSection lineSection = section(model, "T05", "T06");
        lineSection.setLineSectionId("B-C");
        LineSectionResults results = compress(model, lineSection, false);
        // An empty result with no trains and no TDS is written after a full one, to check that it
        // reads back too and that the list order is kept.
        LineSectionResults empty = LineSectionResults.empty(
                new UIC406Configuration(false, 0, 3600, 0), LineSection.from(new ArrayList<>()));
        String fileName = folder.resolve("results.xml").toString();

        UIC406ResultsXmlImportExport.toXml(new ArrayList<>(List.of(results, empty)), fileName);
        List<LineSectionResults> loaded = UIC406ResultsXmlImportExport.fromXml(fileName);

        assertEquals(2, loaded.size());
        LineSectionResults back = loaded.get(0);
        assertEquals("B-C", back.getLineSection().getLineSectionId());
        assertEquals(List.of("T05", "T06"),
                back.getLineSection().getTdss().stream().map(Tds::getTdsId).collect(Collectors.toList()));
        assertEquals(results.getOccupancyTime(), back.getOccupancyTime());
        assertEquals(results.getCapacityConsumption(), back.getCapacityConsumption());
        assertEquals(TRAINS, back.getTrainIds());
        assertEquals(results.getView().getViewPerTds(), back.getView().getViewPerTds());
        assertEquals(0, loaded.get(1).getTrainsCount());
    }
}
