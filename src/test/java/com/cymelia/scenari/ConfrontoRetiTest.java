package com.cymelia.scenari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.conversioneCoordinate.MercatorEllipticTransform;
import com.cymelia.graforete.EastNorthing;
import com.cymelia.graforete.layers.OSMTileDownloader;
import com.cymelia.strutture.DatiScenario;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The network comparison, through its window: the chosen scenario is compared with the open one,
 * locality by locality (matched by name), and a locality of the open scenario missing from the
 * other is reported; the chart of the differences opens at the end. With no other scenario the
 * window closes itself and gives the engine back.
 */
class ConfrontoRetiTest {

    private ScenarioDiProva s;

    @BeforeEach
    void apri() throws Exception {
        s = ScenarioDiProva.apri("Primo", "2024-01-01", "2024-01-31", true).chiudiMessaggi().datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA");
    }

    @AfterEach
    void chiudi() throws Exception {
        s.chiudi();
    }

    @Test
    void aLocalityMissingFromTheOtherScenarioIsReported() throws Exception {
        DatiScenario primo = s.trenoBase.datiScenario;
        s.scegli(s.nuovoScenario("Secondo", "2024-01-01", "2024-01-31", true)).datiComuni().linea("L1", 10000, "ALFA", "BETA");
        s.scegli(primo);
        ConfrontoReti finestra = ScenarioDiProva.chiama(() -> new ConfrontoReti(s.trenoBase));
        // OK waits behind the modal progress dialog until the comparison ends.
        SwingUtilities.invokeLater(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JComboBox.class).setSelectedItem("Secondo");
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });
        ScenarioDiProva.aspetta(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ConfrontoRetiGrafico && w.isShowing()));

        // The scenario is named with its period.
        assertTrue(finestra.output.contains("Location [GAMMA] is not present in scenario Secondo (2024-01-01 --> 2024-01-31)."), finestra.output.toString());
        assertTrue(finestra.output.contains("Line section [BETA-GAMMA] is not present in scenario Secondo (2024-01-01 --> 2024-01-31)."), finestra.output.toString());
    }

    @Test
    void aLineRunningOneWayOnlyInTheOtherScenarioStillLetsTheComparisonEnd() throws Exception {
        DatiScenario primo = s.trenoBase.datiScenario;
        s.scegli(s.nuovoScenario("Terzo", "2024-01-01", "2024-01-31", true)).datiComuni().linea("L1", 10000, "ALFA", "BETA", "GAMMA").linea("L2", 10000, "DELTA", "EPSILON");
        // L2 keeps only its arc from DELTA to EPSILON.
        assertTrue(s.io.getInfrastruttura().eliminaArco(s.idArco(s.id("EPSILON"), s.id("DELTA"))));
        s.salva();
        s.scegli(primo);
        ConfrontoReti finestra = ScenarioDiProva.chiama(() -> new ConfrontoReti(s.trenoBase));
        SwingUtilities.invokeLater(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JComboBox.class).setSelectedItem("Terzo");
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });

        // The chart opens once the comparison has ended.
        ScenarioDiProva.aspetta(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ConfrontoRetiGrafico && w.isShowing()));
    }

    @Test
    void theRailwayMapChosenAsTheOpenStreetMapTypeIsTheOneDownloaded() throws Exception {
        DatiScenario primo = s.trenoBase.datiScenario;
        s.scegli(s.nuovoScenario("Secondo", "2024-01-01", "2024-01-31", true)).datiComuni().linea("L1", 10000, "ALFA", "BETA");
        s.scegli(primo);
        ConfrontoReti finestra = ScenarioDiProva.chiama(() -> new ConfrontoReti(s.trenoBase));
        SwingUtilities.invokeLater(() -> {
            ScenarioDiProva.trova(finestra.getContentPane(), JComboBox.class).setSelectedItem("Secondo");
            ScenarioDiProva.clicca(finestra.getContentPane(), "OK");
        });
        ScenarioDiProva.aspetta(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ConfrontoRetiGrafico && w.isShowing()));
        ConfrontoRetiGrafico grafico = (ConfrontoRetiGrafico) Arrays.stream(Window.getWindows()).filter(w -> w instanceof ConfrontoRetiGrafico && w.isShowing()).findFirst().get();
        ScenarioDiProva.esegui(() -> {
            ScenarioDiProva.componente(grafico.getContentPane(), JComboBox.class, c -> "NoMap".equals(c.getItemAt(0))).setSelectedItem("OpenStreetMap");
            ScenarioDiProva.componente(grafico.getContentPane(), JComboBox.class, c -> "Mapnik".equals(c.getItemAt(0))).setSelectedItem("OpenRailwayMap");
        });

        Field baseURL = OSMTileDownloader.class.getDeclaredField("baseURL");
        baseURL.setAccessible(true);
        assertEquals("http://c.tiles.openrailwaymap.org/standard/", baseURL.get(ScenarioDiProva.trova(grafico.getContentPane(), ConfrontoRetiPanel.class).geoLayer.osmTileDownloader));
    }

    @Test
    void withNoOtherScenarioTheNextScenarioOpensWithItsOwnData() throws Exception {
        // As eseguiAzione: the message is closed, and the window closes itself when shown.
        ScenarioDiProva.esegui(() -> new ConfrontoReti(s.trenoBase).setVisible(true));
        s.scegli(s.nuovoScenario("Secondo", "2024-01-01", "2024-01-31", true));

        assertTrue(s.io.getInfrastruttura().mapLocalita().isEmpty(), s.io.getInfrastruttura().mapLocalita().toString());
    }

    @Test
    void theMapExportedAtTwiceItsSizeFillsTheWholeImage() {
        ConfrontoRetiPanel pannello = new ConfrontoRetiPanel();
        pannello.setSize(100, 50);
        BufferedImage immagine = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        // As the export dialog asks for it: the scale from the panel's size to the image's.
        pannello.paintComponent(immagine.createGraphics(), AffineTransform.getScaleInstance(2, 2), new Dimension(200, 100));

        assertEquals(Color.WHITE.getRGB(), immagine.getRGB(150, 75));
    }

    @Test
    void aDragStepPastTheEdgeOfTheProjectionLeavesTheCentreWhereItWas() throws Exception {
        ConfrontoRetiPanel pannello = new ConfrontoRetiPanel();
        pannello.coordTransform = new MercatorEllipticTransform();
        pannello.layers = new LinkedList<>();
        // A kilometre a pixel, the centre between one and two kilometres inside the east edge.
        pannello.scala = 1000.0;
        pannello.puntoCentrale = new EastNorthing(20036000, 0);
        ScenarioDiProva.esegui(() -> {
            pannello.dispatchEvent(new MouseEvent(pannello, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
            // Two pixels left would take the centre past the edge; then the mouse comes back.
            for (int x : new int[] {98, 99, 101}) {
                pannello.dispatchEvent(new MouseEvent(pannello, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, 100, 0, false));
            }
        });

        // The map has followed the mouse one pixel to the right of where the drag began.
        assertEquals(20035000, pannello.puntoCentrale.getX(), 1e-6);
    }
}
