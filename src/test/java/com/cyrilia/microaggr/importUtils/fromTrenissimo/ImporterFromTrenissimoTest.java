/*
 * Checks that importing the sample folder of train files builds the expected model: six trains,
 * five routes and the tds-to-edge link of T04. It also checks that a train's base time, timing
 * points and stop time come from its files, and that the tds view built from the model carries the
 * four times of each tds use. Renaming a train to its own id must keep it, and a train whose
 * occupations are incomplete must be dropped while the others still load.
 */
package com.cyrilia.microaggr.importUtils.fromTrenissimo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.ModelTdsMovement;
import com.cyrilia.microaggr.model.ModelTdsView;
import com.cyrilia.microaggr.model.Train;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImporterFromTrenissimoTest {

    /** Six trains A-B-C over tds T01..T07, shipped with the part as the sample input */
    static File sampleFolder() throws Exception {
        return new File(ImporterFromTrenissimoTest.class
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI());
    }

    @Test
    void readsTheTrainsWithTheTimesOfTheirFiles() throws Exception {
        MAModel model = new ImporterFromTrenissimo(sampleFolder()).parse();

        assertEquals(Set.of("101D", "103D", "105D", "201D", "203D", "205D"), model.getTrains().keySet());
        assertEquals(Set.of("START[T01]-S1", "R:S1-S2(S1,S2)", "R:S2-S3(S2,S3)", "R:S3-S4(S3,S4)", "R:S4-S5(S4,S5)"),
                model.getInfrastructure().getRoutes().keySet());
        assertEquals(Set.of("edge-A-B"), model.getInfrastructure().getTdss().get("T04").getMacroEdgeUUIDs());

        Train train = model.getTrains().get("201D");
        // Times are seconds of the day, so 21840 is 06:04:00.
        assertEquals(21840, train.getBaseTime());
        assertEquals(List.of("A", "B", "C"),
                train.getTimingPoints().stream().map(tpi -> tpi.getLocationId()).collect(Collectors.toList()));
        // Index 1 is B, the middle of A-B-C, where 201D stands for 120 s.
        assertEquals(120, train.getTimingPoints().get(1).getLocationTiming().getStopTime());

        // T04 in 201D.occupations: lock 21980, occupy 22040, free 22235, unlock 22238
        ModelTdsMovement t04 = ModelTdsView.fromModel(model).getTrainsView().get("201D").get(3);
        assertEquals("T04", t04.getTdsId());
        assertEquals(21980, t04.getUtilizationStart());
        assertEquals(22040, t04.getOccupationStart());
        assertEquals(22235, t04.getOccupationEnd());
        assertEquals(22238, t04.getUtilizationEnd());
    }

    @Test
    void renamingATrainToItsOwnIdKeepsIt() throws Exception {
        MAModel model = new ImporterFromTrenissimo(sampleFolder()).parse();

        // With the same old and new id, the train must still be found under that key and the count
        // must stay at six.
        model.renameTrain("103D", "103D");

        assertEquals(6, model.getTrains().size());
        assertEquals("103D", model.getTrains().get("103D").getTrainId());
    }

    @Test
    void aTrainWhoseFilesDoNotParseIsLeftOut(@TempDir Path folder) throws Exception {
        // Works on a copy so that cutting a line from 205D leaves the shared sample untouched for
        // the other tests.
        for (File f : sampleFolder().listFiles()) {
            Files.copy(f.toPath(), folder.resolve(f.getName()));
        }
        // without the free event of T03 the occupation of T03 is incomplete
        Path occupations = folder.resolve("205D.occupations");
        // Rewrites the file in place with every line except the one ending ";free;tds;T03".
        Files.write(occupations, Files.readAllLines(occupations).stream()
                .filter(line -> !line.endsWith(";free;tds;T03")).collect(Collectors.toList()));

        // Goes through the static entry point rather than the importer, so both ways of parsing
        // are exercised.
        MAModel model = MAModel.parseFromTrenissimo(folder.toFile());

        // Only 205D is lost: a train whose files fail does not stop the import of the other five.
        assertEquals(5, model.getTrains().size());
        assertFalse(model.getTrains().containsKey("205D"));
    }
}
