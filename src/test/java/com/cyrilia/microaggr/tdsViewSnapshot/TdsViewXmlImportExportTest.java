/*
 * Writes the tds view of the sample model to an XML snapshot and reads it back, comparing the
 * movements per tds and the location data, stop times and colour of one movement per train. It
 * also checks that retaining some tdss returns a view with only those keys while the view it came
 * from keeps all of its tdss.
 */
package com.cyrilia.microaggr.tdsViewSnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyrilia.microaggr.model.MAModel;
import com.cyrilia.microaggr.model.ModelTdsView;
import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TdsViewXmlImportExportTest {

    @Test
    void aSnapshotReadsBackAsItWasSaved(@TempDir Path folder) throws Exception {
        MAModel model = MAModel.parseFromTrenissimo(new File(getClass()
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI()));
        // The colour is set on the model before the view is built, so it has to reach the
        // snapshot's movements and then pass through the XML.
        model.getTrains().get("201D").setColor(Color.BLUE);
        SnapshotTdsView snapshot = ModelTdsView.fromModel(model).castToSnapshot();
        String fileName = folder.resolve("view.xml").toString();

        snapshot.saveToXml(fileName);
        SnapshotTdsView loaded = SnapshotTdsView.loadFromXml(fileName);

        // movements compare by train, tds and their four times
        assertEquals(snapshot.getViewPerTds(), loaded.getViewPerTds());
        List<TdsMovement> loaded201 = loaded.getViewPerTrain().get("201D");
        // In the reloaded view, index 3 of 201D is its movement at B: it arrives at 22060 and
        // stays 120 s, so it leaves at 22180.
        TdsMovement atB = loaded201.get(3);
        assertEquals(List.of("B"), atB.getLocationIds());
        assertEquals(List.of(22060), atB.getArrTimesAtTimingPoints());
        assertEquals(List.of(OptionalInt.of(120)), atB.getStopTimes());
        assertEquals(Color.BLUE, atB.getColor());
    }

    @Test
    void retainingSomeTdssLeavesTheOriginalViewWhole() throws Exception {
        MAModel model = MAModel.parseFromTrenissimo(new File(getClass()
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI()));
        ModelTdsView view = ModelTdsView.fromModel(model);
        int nTdss = view.getViewPerTds().size();

        // retainAll returns a new TdsView; the count checked below shows it does not filter the
        // original.
        TdsView retained = view.retainAll(Set.of("T01", "T02"));

        assertEquals(Set.of("T01", "T02"), retained.getViewPerTds().keySet());
        assertEquals(nTdss, view.getViewPerTds().size());
    }
}
