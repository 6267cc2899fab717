/*
 * Tests the stochastic setup of micro simulations: distributions, their assignment to train
 * bundles, and driver performances. Two tests fill the dwell time table model and the driver
 * values, write a sim setup with DistribuzioniMicroXML.scriviSalvataggioXML, and read it back with
 * the reading methods of a second instance made on the file. One test drives the simulation area
 * window and then the Distribuzioni window, saving into a folder that does not exist and
 * collecting the messages shown. The last two tests check the histograms Distribution computes for
 * a tailed normal and for a log-logistic.
 */
package com.cymelia.micro.distribuzioni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.main.TrenoMain;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.comboBoxModels.AreaSimulazioneComboBoxModel;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.ot.AreeSimulazione;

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

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The micro distributions as the Distribuzioni window assigns them in its dwell time table,
 * saves them in a sim setup file and loads them back.
 */
class DistribuzioniMicroXMLTest {

    /**
     * The number is used to create the train, as the name of its tree node, and as the text of the
     * simulation area.
     */
    private static final String TRENO_1 = "101";
    private static ScenarioDiProva s;

    /**
     * Texts of the distributions package in the application's language; button labels and expected
     * messages are looked up here, so the tests do not depend on one language.
     */
    private static ResourceBundle testi;

    @BeforeAll
    static void apri() throws Exception {
        s = ScenarioDiProva.apri("Scenario simulazione", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea("L1", 8000, "A", "B", "C");
        s.treno(TRENO_1, "A 08:00", "B 08:10 08:11", "C 08:20");
        testi = ResourceBundle.getBundle("com.cymelia.micro.distribuzioni.testi", TrenoMain.lingua);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aDwellTimeAssignmentSurvivesSavingAndLoadingTheSimSetup(@TempDir Path cartella) {
        // Bundle id 5 is used again when the train node is tied to the bundle, and it is checked
        // as trainBundleId after reading.
        DatiTrainBundle bundle = new DatiTrainBundle(5);
        bundle.nome = "Regionali";
        bundle.folder = "Cartella";
        bundle.colore = Color.RED;
        // As the comment below states, the list holds the departure first and the scenario's
        // station load factor second.
        List<ColumnDescriptor> colonne = ColumnDescriptor.getListDescrittoriStationLoadFactor(s.io);
        AssignDistributionsTableModel tm = new AssignDistributionsTableModel(s.io, new LinkedList<>(List.of(bundle)),
                colonne, null, testi, s.tipoCodice, true, true);
        // Row 1 is the bundle; columns 5 and 6 are the distribution and the check box of the
        // second descriptor, the station load factor of the scenario (the first is the departure).
        tm.setValueAt(true, 1, 6);
        // The numbers follow the same order as the log-logistic test below, which reads its third
        // and fourth arguments as mean and variance.
        Distribution normale = new Distribution("Sosta", false, 60, 10, 0, DistributionType.NORMAL);
        // Only the cell checked just above should take the distribution.
        tm.assignDistribution(normale);
        List<Assignment> assegnate = tm.getDistributionAssignments(normale, colonne, true);
        assertEquals(1, assegnate.size());
        // The single assignment points at the station load factor made by the scenario, not at the
        // departure column.
        assertEquals(s.stationLoadFactor.getID(), assegnate.get(0).columnDescriptor.getValue());

        // The tree is root, then folder, then bundle, then train; the node names match
        // bundle.folder and bundle.nome.
        TrainBundlesTreeMutableTreeNode root = new TrainBundlesTreeMutableTreeNode("root");
        TrainBundlesTreeMutableTreeNode cartellaNode = new TrainBundlesTreeMutableTreeNode("Cartella");
        TrainBundlesTreeMutableTreeNode bundleNode = new TrainBundlesTreeMutableTreeNode("Regionali");
        TrainBundlesTreeMutableTreeNode treno = new TrainBundlesTreeMutableTreeNode(TRENO_1);
        // Ties the train node to bundle id 5, the same id as the bundle above.
        treno.setTreno(5, s.idTreno(TRENO_1));
        root.add(cartellaNode);
        cartellaNode.add(bundleNode);
        bundleNode.add(treno);
        // Only the DWELL_TIME type gets an entry, holding the one distribution with its
        // assignment.
        Map<DistributionAssignmentType, Map<Distribution, List<Assignment>>> assegnazioni = new EnumMap<>(DistributionAssignmentType.class);
        Map<Distribution, List<Assignment>> dwell = new LinkedHashMap<>();
        dwell.put(normale, assegnate);
        assegnazioni.put(DistributionAssignmentType.DWELL_TIME, dwell);

        File file = cartella.resolve("prova.simsetup").toFile();
        new DistribuzioniMicroXML(null, testi).scriviSalvataggioXML(file.getPath(), "utf-8", root, true, List.of(normale),
                new LinkedList<>(List.of(bundle)), colonne, new LinkedHashMap<>(), new LinkedHashMap<>(), "Area", assegnazioni,
                new HashMap<>(), s.io, s.tipoCodice, new Date(), 1, 6, 2, 0.3, 360, false,
                false, "", false, "", false, "", "", null, null, null, true, false);

        // A second instance, made on the written file, does the reading, so nothing kept from the
        // writing instance can help.
        DistribuzioniMicroXML lettura = new DistribuzioniMicroXML(file, testi);
        assertTrue(lettura.leggiIsStochastic());
        List<Distribution> distribuzioni = lettura.leggiDistribuzioni();
        assertEquals(List.of("Sosta"), distribuzioni.stream().map(Distribution::getName).toList());
        List<Assignment> lette = lettura.leggiAssegnazioneDistribuzioni(null, distribuzioni, null, colonne, null)
                .get(DistributionAssignmentType.DWELL_TIME).get(distribuzioni.get(0));
        assertEquals(1, lette.size());
        // The column read back equals the second descriptor of the same list, the station load
        // factor.
        assertEquals(colonne.get(1), lette.get(0).columnDescriptor);
        assertEquals(5, lette.get(0).trainBundleId);
        assertEquals(Boolean.TRUE, lette.get(0).peak);
    }

    @Test
    void aDriverPerformanceLeftEmptyKeepsTheOtherValuesOfItsBundle(@TempDir Path cartella) {
        // A separate bundle, id 8, keeps this file apart from the dwell time test.
        DatiTrainBundle bundle = new DatiTrainBundle(8);
        bundle.nome = "Diretti";
        bundle.folder = "Cartella";
        bundle.colore = Color.BLUE;
        List<ColumnDescriptor> prestazioni = ColumnDescriptor.getListDescrittoriPrestazioniDriver(testi);
        // The first parameter is left empty in the driver performances table, the second is set.
        Map<ColumnDescriptor, Double> valori = new LinkedHashMap<>();
        // A null value stands for a cell left empty in the table.
        valori.put(prestazioni.get(0), null);
        valori.put(prestazioni.get(1), 1.2);
        Map<DatiTrainBundle, Map<ColumnDescriptor, Double>> prestazioniBundle = new HashMap<>();
        prestazioniBundle.put(bundle, valori);

        File file = cartella.resolve("prestazioni.simsetup").toFile();
        // Nothing else is saved: there are no distributions, no assignments and an empty tree, so
        // only the driver values matter.
        new DistribuzioniMicroXML(null, testi).scriviSalvataggioXML(file.getPath(), "utf-8", new TrainBundlesTreeMutableTreeNode("root"),
                true, List.of(), new LinkedList<>(List.of(bundle)), ColumnDescriptor.getListDescrittoriStationLoadFactor(s.io),
                new LinkedHashMap<>(), new LinkedHashMap<>(), "Area", new EnumMap<>(DistributionAssignmentType.class),
                prestazioniBundle, s.io, s.tipoCodice, new Date(), 1, 6, 2, 0.3, 360, false,
                false, "", false, "", false, "", "", null, null, null, true, false);

        Map<ColumnDescriptor, Double> letti = new DistribuzioniMicroXML(file, testi)
                .leggiParametriDriver(List.of(bundle), null, prestazioni).get(bundle);
        assertEquals(1.2, letti.get(prestazioni.get(1)));
        // The empty cell reads back as null rather than as a number, while 1.2 survives beside it.
        assertNull(letti.get(prestazioni.get(0)));
    }

    @Test
    void aSimSetupSavedIntoAFolderThatDoesNotExistIsReportedAsFailed(@TempDir Path cartella) throws Exception {
        // The window saves only with a simulation area, made here as the simulation area window makes it.
        ResourceBundle testiOt = ResourceBundle.getBundle("com.cymelia.ot.testi", TrenoMain.lingua);
        // The area gets the train number as its content and the name "Area L1" in the dialog the
        // create button opens.
        AreeSimulazione aree = ScenarioDiProva.chiama(() -> new AreeSimulazione(s.trenoBase));
        ScenarioDiProva.esegui(() -> ScenarioDiProva.trova(aree, JTextArea.class).setText(TRENO_1));
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(aree.getContentPane(), testiOt.getString("AreaSimulazione.createSimArea")), d -> {
            ScenarioDiProva.trova(d, JTextField.class).setText("Area L1");
            // The OK button is found by the look and feel's own label; if there is none, the
            // dialog is closed instead.
            for (AbstractButton ok : ScenarioDiProva.componenti(d, JButton.class)) {
                if (ok.getText().equals(UIManager.getString("OptionPane.okButtonText"))) {
                    ok.doClick();
                    return;
                }
            }
            d.dispose();
        });
        // Every dialog the save opens is dismissed.
        ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(aree.getContentPane(), testiOt.getString("AreaSimulazione.salva")), java.awt.Window::dispose);
        ScenarioDiProva.esegui(aree::close);

        Distribuzioni finestra = ScenarioDiProva.chiama(() -> new Distribuzioni(s.trenoBase));
        // The first entry of the area combo box is picked; this is the area just saved.
        ScenarioDiProva.esegui(() -> ScenarioDiProva.componente(finestra.getContentPane(), JComboBox.class,
                c -> c.getModel() instanceof AreaSimulazioneComboBoxModel).setSelectedIndex(0));
        // The folder "manca" is never created, so the file's parent is missing when the save runs.
        File file = cartella.resolve("manca").resolve("prova.simsetup").toFile();
        // The file choice is answered from its own thread, started before the click and joined
        // after it; a Runnable cannot throw checked exceptions, so they are wrapped.
        Thread scelta = new Thread(() -> {
            try {
                SceltaFile.conFile(() -> { }, file);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        scelta.start();
        // Each dialog opened by the save click is closed, and its message is collected.
        List<String> messaggi = ScenarioDiProva.conDialoghi(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Distribuzioni.salva")), java.awt.Window::dispose);
        scelta.join();
        ScenarioDiProva.rilascia(finestra);
        // No file may appear, and exactly one message, the export error, must be shown.
        assertFalse(file.exists());
        assertEquals(List.of(testi.getString("ExportDistribuzioni.erroreExportTreno")), messaggi);
    }

    @Test
    void aStartCutMovedIntoAPercentageTailKeepsTheRestOfTheBell() {
        Distribution intera = new Distribution("Intera", true, 60, 100, 0, DistributionType.NORMAL);
        // The histogram keys are whole seconds, as the lookups at 60, 44 and 99 below read them.
        intera.calculateHistogram(1);
        // The part below 45 s goes into a tail from the 90% point to 100 s.
        Distribution conCoda = new Distribution("Coda", true, 60, 100, 0, DistributionType.NORMAL,
                45, null, null, 90.0, 100, true);
        conCoda.calculateHistogram(1);

        // The tail starts past the bell's centre, which keeps its share of the whole.
        int centro = intera.histogram.get(60);
        // The allowed difference is one thousandth of the centre bar, so the tail must not take
        // mass from the middle of the bell.
        assertEquals(centro, conCoda.histogram.get(60), centro / 1000.0);
        // Nothing is left below the 45 s cut: second 44 has no bar at all.
        assertFalse(conCoda.histogram.containsKey(44));
        assertTrue(conCoda.histogram.get(99) > 0);
    }

    @Test
    void aLogLogisticDistributionGivenByMeanAndVarianceHasThatVariance() {
        // Mean 60 and variance 400, the variance being the value checked at the end.
        Distribution loglogistica = new Distribution("Loglogistica", true, 60, 400, 0, DistributionType.LOGLOGISTIC);
        loglogistica.calculateHistogram(1);

        // The bar counts act as weights: first the weighted mean, then the weighted mean of
        // squared distances from it.
        double somma = 0, media = 0, varianza = 0;
        for (Map.Entry<Integer, Integer> barra : loglogistica.histogram.entrySet()) {
            somma += barra.getValue();
            media += barra.getKey() * (double) barra.getValue();
        }
        media /= somma;
        for (Map.Entry<Integer, Integer> barra : loglogistica.histogram.entrySet()) {
            varianza += Math.pow(barra.getKey() - media, 2) * barra.getValue() / somma;
        }
        // The tolerance of 20 is 5% of the 400 the distribution was given.
        assertEquals(400, varianza, 20);
    }
}
