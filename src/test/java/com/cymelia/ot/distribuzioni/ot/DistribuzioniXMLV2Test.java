/*
 * Sets up one shared scenario: line L1 over A, B and C with train 101, plus the package's text
 * bundle. The first test builds the folder, group and train tree by hand, assigns a normal
 * distribution to a station type for group 7, and saves it with one DistribuzioniXMLV2. It then
 * reads the file back with a second instance. The other tests check how a tail reshapes a
 * histogram, how the reader and the Distribuzioni window treat a file that is not a treno
 * document, the blank row of the group table, and GeneraDistribuzioneDialog turning a percentage
 * tail start into an absolute one.
 */
package com.cymelia.ot.distribuzioni.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.fondamentali.RenderableIDTreno;
import com.cymelia.importazioni.SceltaFile;
import com.cymelia.main.TrenoMain;
import com.cymelia.base.ScenarioDiProva;
import com.cymelia.ot.distribuzioni.DatiDistribuzione;
import com.cymelia.ot.distribuzioni.DistribuzioniTreeMutableTreeNode;
import com.cymelia.ot.distribuzioni.DistribuzioniXML;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OT distributions file as the Distribuzioni window saves it and as CreaCourses reads it back
 * for the courses export.
 */
class DistribuzioniXMLV2Test {

    /**
     * Used as the label of the train node and as the key expected back from apriListeTreni.
     */
    private static final String TRENO_1 = "101";
    private static ScenarioDiProva s;

    private static ResourceBundle testi;

    @BeforeAll
    static void apri() throws Exception {
        // The scenario runs over the first quarter of 2024 and has a "Regionale" category.
        s = ScenarioDiProva.apri("Scenario simulazione", "2024-01-01", "2024-03-31", false).datiComuni("Regionale").linea("L1", 8000, "A", "B", "C");
        s.treno(TRENO_1, "A 08:00", "B 08:10 08:11", "C 08:20");
        // Every writer, reader and table model below gets this bundle for its texts.
        testi = ResourceBundle.getBundle("com.cymelia.ot.distribuzioni.ot.testi", TrenoMain.lingua);
    }

    @AfterAll
    static void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void theCoursesExportReadsTheAssignedDistributionsOfASavedFile(@TempDir Path cartella) {
        DatiGruppoTreni gruppo = new DatiGruppoTreni();
        // Group id 7 ties everything together: setTreno, the Assignment, the expected train map
        // and the lookup in apriDatiDistribuzioni all use 7.
        gruppo.idGruppo = 7;
        gruppo.nome = "Regionali";
        gruppo.folder = "Cartella";
        gruppo.colore = Color.GREEN;
        // The tree nesting root, folder, group, train mirrors the folder and name given to the
        // group data above.
        DistribuzioniTreeMutableTreeNode root = new DistribuzioniTreeMutableTreeNode("root");
        DistribuzioniTreeMutableTreeNode cartellaNode = new DistribuzioniTreeMutableTreeNode("Cartella");
        DistribuzioniTreeMutableTreeNode gruppoNode = new DistribuzioniTreeMutableTreeNode("Regionali");
        DistribuzioniTreeMutableTreeNode treno = new DistribuzioniTreeMutableTreeNode(TRENO_1);
        treno.setTreno(7, new RenderableIDTreno(s.idTreno(TRENO_1)));
        root.add(cartellaNode);
        cartellaNode.add(gruppoNode);
        gruppoNode.add(treno);

        List<DatiTipoDiLocalitaDistr> gruppiStazioni = DatiTipoDiLocalitaDistr.getAll(s.io, s.tipoCodice);
        // The second station type is used, so the scenario must offer at least two.
        int idTipoStazione = gruppiStazioni.get(1).getIdTipo();
        Distribution normale = new Distribution("Normale", false, 120, 30, 0, DistributionType.NORMAL);
        // The histogram is built in 60-second bars. The read-back percentages must equal it
        // exactly.
        normale.calculateHistogram(60);
        // A LinkedHashMap keeps the distributions in insertion order when they are written.
        Map<Distribution, List<Assignment>> assegnazioni = new LinkedHashMap<>();
        // The true flag puts this assignment under "onPeak", as the reads below show: onPeak holds
        // it and offPeak is empty.
        assegnazioni.put(normale, new ArrayList<>(List.of(new Assignment(idTipoStazione, 7, true))));

        // A null file is passed because this instance only writes. The file is chosen at salva.
        DistribuzioniXMLV2 salvataggio = new DistribuzioniXMLV2(null, testi);
        // The 60 comes back from leggiArrotondamento and "Area" from leggiSetSimulazione.
        salvataggio.scriviAssegnazioneDistribuzioni(s.io, root, List.of(gruppo), gruppiStazioni, "Area",
                assegnazioni, s.tipoCodice.getDescrizione(), new Date(), 60, 6, 2);
        File file = cartella.resolve("prova.distr").toFile();
        salvataggio.salva(file.getPath(), "utf-8");

        // CreaCourses tells the two formats apart through DistribuzioniXML.
        assertEquals(2, new DistribuzioniXML(file).getFileVersion());
        // A second instance reads from disk, so the checks below test the written file and not the
        // writer's memory.
        DistribuzioniXMLV2 lettura = new DistribuzioniXMLV2(file, testi);
        assertEquals(Map.of(TRENO_1, 7), lettura.apriListeTreni());
        assertEquals(60, lettura.leggiArrotondamento());
        assertEquals("Area", lettura.leggiSetSimulazione());
        // The result is keyed first by station type id and then by group id.
        DatiDistribuzione dd = lettura.apriDatiDistribuzioni("onPeak").get(idTipoStazione).get(7);
        assertFalse(dd.percentualiDistribuzione.isEmpty());
        assertEquals(normale.histogram, dd.percentualiDistribuzione);
        assertEquals(idTipoStazione, dd.idTipoLocalita);
        assertTrue(lettura.apriDatiDistribuzioni("offPeak").isEmpty());
    }

    @Test
    void aTailSpreadsOnlyTheDelaysBeyondItsStart() {
        // Both distributions share the same first parameters. Only the second adds the tail
        // settings 360 and 720.
        Distribution intera = new Distribution("Intera", true, 300, 3600, 0, DistributionType.NORMAL);
        intera.calculateHistogram(60);
        Distribution conCoda = new Distribution("Coda", true, 300, 3600, 0, DistributionType.NORMAL,
                null, null, 360, null, 720, false);
        conCoda.calculateHistogram(60);

        // The bars up to the tail start keep their share; the tail only adds to its first bar.
        assertEquals(intera.histogram.get(300), conCoda.histogram.get(300), 2);
        assertTrue(conCoda.histogram.get(360) >= intera.histogram.get(360), conCoda.histogram.toString());
        // The bars always add up to 1000, with or without a tail.
        assertEquals(1000, conCoda.histogram.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void aFileThatIsNotATrenoDocumentReadsAsNoGroups(@TempDir Path cartella) throws Exception {
        File file = cartella.resolve("altro.distr").toFile();
        // The root element is "altro" rather than a treno document, so leggiGruppi gives null
        // instead of an empty list.
        java.nio.file.Files.writeString(file.toPath(), "<altro version=\"3\"/>");
        assertNull(new DistribuzioniXMLV2(file, testi).leggiGruppi());
    }

    @Test
    void aFolderTypedInTheBlankRowOfTheGroupTableIsTheNewGroupsFolder() {
        // A fresh model has one blank row, row 0, that takes new entries.
        GruppiTreniTableModel gruppi = new GruppiTreniTableModel(null, testi, new HashMap<>());
        // Column 1 is the folder. Typing only a folder creates the group and leaves its name null.
        gruppi.setValueAt("Cartella", 0, 1);
        assertEquals("Cartella", gruppi.listaDatiGruppo.get(0).folder);
        assertNull(gruppi.listaDatiGruppo.get(0).nome);
    }

    @Test
    void loadingAFileThatIsNotValidKeepsTheTrainGroups(@TempDir Path cartella) throws Exception {
        File file = cartella.resolve("non valido.distr").toFile();
        java.nio.file.Files.writeString(file.toPath(), "<altro version=\"3\"/>");
        Distribuzioni finestra = ScenarioDiProva.chiama(() -> new Distribuzioni(s.trenoBase));
        GruppiTreniTableModel gruppi = (GruppiTreniTableModel) ScenarioDiProva.componente(finestra.getContentPane(),
                JTable.class, t -> t.getModel() instanceof GruppiTreniTableModel).getModel();
        // Column 2 is the group name. The edit runs on the event thread, as the window would do
        // it.
        ScenarioDiProva.esegui(() -> gruppi.setValueAt("Intercity", 0, 2));

        // The load button is found by its localized label, and the chooser answers with the
        // invalid file.
        SceltaFile.conFile(() -> ScenarioDiProva.clicca(finestra.getContentPane(), testi.getString("Distribuzioni.carica")), file);
        // The file is refused with a message; the group typed before stays.
        JDialog avviso = ScenarioDiProva.aspettaMessaggio();
        ScenarioDiProva.esegui(avviso::dispose);
        // Still exactly one group, the typed one, so the refused load did not clear the table.
        assertEquals(1, gruppi.listaDatiGruppo.size());
        assertEquals("Intercity", gruppi.listaDatiGruppo.get(0).nome);
        ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(finestra));
    }

    @Test
    void aDecimalTailStartTypedAsPercentageGeneratesOnceTheAbsoluteModeIsChosen() throws Exception {
        // The tail start is given only as 90.5 percent, and the absolute start is left null.
        Distribution conCoda = new Distribution("Coda", true, 300, 3600, 0, DistributionType.NORMAL,
                null, null, null, 90.5, 720, false);
        conCoda.calculateHistogram(60);
        GeneraDistribuzioneDialog dialogo = ScenarioDiProva.chiama(() -> new GeneraDistribuzioneDialog(null, null, "Coda", testi, 60));
        ScenarioDiProva.esegui(() -> {
            dialogo.useDistribution(conCoda);
            // The fixed-parameters radio button switches the dialog to absolute tail values before
            // the histogram is generated.
            ScenarioDiProva.componente(dialogo.getContentPane(), JRadioButton.class,
                    b -> testi.getString("CostruzioneDistribuzioni.codeParametriFissi").equals(b.getText())).doClick();
            ScenarioDiProva.clicca(dialogo.getContentPane(), testi.getString("CostruzioneDistribuzioni.generaIstogramma"));
        });
        // 90.5 ends up as 91 in tailStart, and the percentage field is cleared.
        assertEquals(Integer.valueOf(91), dialogo.distribution.tailStart);
        assertNull(dialogo.distribution.tailStartPct);
        ScenarioDiProva.esegui(dialogo::dispose);
    }
}
