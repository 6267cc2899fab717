package com.cymelia.micro.distribuzioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.main.TrenoMain;
import com.cymelia.ot.ScenarioDiProva;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The micro distributions as the Distribuzioni window assigns them in its dwell time table,
 * saves them in a sim setup file and loads them back.
 */
class DistribuzioniMicroXMLTest {

    private static ResourceBundle testi;

    @BeforeAll
    static void apri() throws Exception {
        ScenarioDiProva.apri();
        testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
    }

    @Test
    void aDwellTimeAssignmentSurvivesSavingAndLoadingTheSimSetup(@TempDir Path cartella) {
        DatiTrainBundle bundle = new DatiTrainBundle(5);
        bundle.nome = "Regionali";
        bundle.folder = "Cartella";
        bundle.colore = Color.RED;
        List<ColumnDescriptor> colonne = ColumnDescriptor.getListDescrittoriStationLoadFactor(ScenarioDiProva.io);
        AssignDistributionsTableModel tm = new AssignDistributionsTableModel(ScenarioDiProva.io, new LinkedList<>(List.of(bundle)),
                colonne, null, testi, ScenarioDiProva.tipoCodice, true, true);
        // Row 1 is the bundle; columns 5 and 6 are the distribution and the check box of the
        // second descriptor, the station load factor of the scenario (the first is the departure).
        tm.setValueAt(true, 1, 6);
        Distribution normale = new Distribution("Sosta", false, 60, 10, 0, DistributionType.NORMAL);
        tm.assignDistribution(normale);
        List<Assignment> assegnate = tm.getDistributionAssignments(normale, colonne, true);
        assertEquals(1, assegnate.size());
        assertEquals(ScenarioDiProva.stationLoadFactor.getID(), assegnate.get(0).columnDescriptor.getValue());

        TrainBundlesTreeMutableTreeNode root = new TrainBundlesTreeMutableTreeNode("root");
        TrainBundlesTreeMutableTreeNode cartellaNode = new TrainBundlesTreeMutableTreeNode("Cartella");
        TrainBundlesTreeMutableTreeNode bundleNode = new TrainBundlesTreeMutableTreeNode("Regionali");
        TrainBundlesTreeMutableTreeNode treno = new TrainBundlesTreeMutableTreeNode(ScenarioDiProva.TRENO_1);
        treno.setTreno(5, ScenarioDiProva.idTreno(ScenarioDiProva.TRENO_1));
        root.add(cartellaNode);
        cartellaNode.add(bundleNode);
        bundleNode.add(treno);
        Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> assegnazioni = new EnumMap<>(DistributionAssignmentType.class);
        Map<Distribution, List<Assignment>> dwell = new LinkedHashMap<>();
        dwell.put(normale, assegnate);
        assegnazioni.put(DistributionAssignmentType.DWELL_TIME, dwell);

        File file = cartella.resolve("prova.simsetup").toFile();
        new DistribuzioniMicroXML(null, testi).scriviSalvataggioXML(file.getPath(), "utf-8", root, true, List.of(normale),
                new LinkedList<>(List.of(bundle)), colonne, new LinkedHashMap<>(), new LinkedHashMap<>(), "Area", assegnazioni,
                new HashMap<>(), ScenarioDiProva.io, ScenarioDiProva.tipoCodice, new Date(), 1, 6, 2, 0.3, 360, false,
                false, "", false, "", false, "", "", null, null, null, true, false);

        DistribuzioniMicroXML lettura = new DistribuzioniMicroXML(file, testi);
        assertTrue(lettura.leggiIsStochastic());
        List<Distribution> distribuzioni = lettura.leggiDistribuzioni();
        assertEquals(List.of("Sosta"), distribuzioni.stream().map(Distribution::getName).toList());
        List<Assignment> lette = lettura.leggiAssegnazioneDistribuzioni(null, distribuzioni, null, colonne, null)
                .get(DistributionAssignmentType.DWELL_TIME).get(distribuzioni.get(0));
        assertEquals(1, lette.size());
        assertEquals(colonne.get(1), lette.get(0).columnDescriptor);
        assertEquals(5, lette.get(0).trainBundleId);
        assertEquals(Boolean.TRUE, lette.get(0).peak);
    }
}
