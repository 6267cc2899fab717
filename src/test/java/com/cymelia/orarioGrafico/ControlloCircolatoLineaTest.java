/*
 * Tests the real-time line chart window on a scenario with the line ALFA-BETA-GAMMA, the corridor
 * ALFA-GAMMA and train 9961, plus one passage inserted straight into tblCircolatoLinea. The helper
 * grafico writes the saved values the window opens on, builds ControlloCircolatoLinea, selects the
 * corridor, clicks Load, and returns the chart of the FinestraCircolatoLinea that newly appears.
 * The drawing tests paint that chart twice, once with its recorded running and once after emptying
 * it with setCircolatoLinea. They then compare 7x7 pixel squares at a passage's panel point, so a
 * mark is found by difference and not by a colour. The last two tests check which collections
 * choosing a collection group ticks. The scenario is shared by every test, so trains, rows and
 * collections added by one test remain for the tests run after it.
 */
package com.cymelia.orarioGrafico;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.base.ScenarioDiProva;
import com.cymelia.fondamentali.comboBoxModels.GruppoCollezioniComboBoxModel;
import com.cymelia.motoreOrario.InterfacciaOrarioFactory;
import com.cymelia.motoreOrario.strutture.IDTreno;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The real-time line history (Real time menu): the recorded passages of a train on the arcs of a
 * corridor, for the chosen day, drawn as points over the planned paths.
 */
class ControlloCircolatoLineaTest {

    /**
     * Shared scenario, opened once in apri and closed once in chiudi; every test reads and adds to
     * it.
     */
    private static ScenarioDiProva s;

    @BeforeAll
    static void apri() throws Exception {
        // The corridor and the train below are built on this line, so the line must exist first;
        // its length of 10000 is what makes progressive 5000 the midpoint of BETA-GAMMA in the
        // second test.
        s = ScenarioDiProva.apri().chiudiMessaggi().datiComuni().linea(null, 10000, "ALFA", "BETA", "GAMMA");
        s.corridoio("ALFA-GAMMA", "ALFA", "BETA", "GAMMA");
        // Planned path: ALFA at 08:00, BETA 08:10 to 08:12, GAMMA at 08:25; its path has left BETA
        // well before the recorded 08:40, so a mark there can only come from the recorded data.
        IDTreno treno = s.treno("9961", "ALFA 08:00", "BETA 08:10 08:12", "GAMMA 08:25");
        // As the line running import stores it: the train seen leaving BETA at 08:40 on 2 January
        // (day 1), at the start of the arc BETA-GAMMA, long after its planned path has gone.
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoLinea\""
                + " (\"IDTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\") VALUES (?, 1, ?, 0, ?)")) {
            // Only the train, the arc and the hour are bound; Giornata 1 and Progressiva 0 are
            // fixed in the SQL, so the point lies at the very start of the arc, that is at BETA.
            ps.setInt(1, treno.getIDTreno());
            // The arc is looked up by its two end stations, BETA then GAMMA, so it runs in the
            // corridor's direction.
            ps.setInt(2, s.idArco(s.id("BETA"), s.id("GAMMA")));
            // The hour is in seconds from midnight: 8 x 3600 + 40 x 60 = 31200.
            ps.setInt(3, ScenarioDiProva.ore(8, 40));
            ps.executeUpdate();
        }
    }

    @AfterAll
    static void chiudi() throws Exception {
        // Closes the shared scenario after all the tests of the class.
        s.chiudi();
    }

    /** The pixels of the 7x7 square around a point of the image. */
    private static int[] intorno(BufferedImage img, double x, double y) {
        // getRGB with a scan width of 7 returns 49 ints row by row, starting 3 pixels left of and
        // above the truncated point, so the square is centred on it; a point closer than 3 pixels
        // to the image border makes getRGB throw.
        return img.getRGB((int) x - 3, (int) y - 3, 7, 7, null, 0, 7);
    }

    /** The chart of the line history of ALFA-GAMMA on day 1, from the given hour for the given hours. */
    private static CircolatoLinea grafico(String oraInizio, String durata) throws Exception {
        // The window reads its date and hours from these saved values, so they are changed before
        // it is built.
        Map<String, Object> valori = s.trenoBase.getValoriSalvati("ControlloCircolatoLinea2");
        // The scenario's first day plus 86400000 ms is day 1, the Giornata of the inserted rows.
        valori.put("Data", new java.util.Date(s.trenoBase.datiScenario.dataInizio.getTime() + 86400000L));
        // Hour and duration go in as text: "7" and "3" give 07:00 to 10:00, which holds both 08:40
        // and 08:50.
        valori.put("OraInizio", oraInizio);
        valori.put("Durata", durata);
        // Windows already open, possibly charts left by earlier tests, are remembered so that only
        // the new chart window is picked below.
        Set<Window> prima = new HashSet<>(Arrays.asList(Window.getWindows()));
        ScenarioDiProva.esegui(() -> {
            ControlloCircolatoLinea ccl = new ControlloCircolatoLinea(s.trenoBase);
            ccl.setVisible(true);
            // The predicate checks the size before reading element 0, so empty lists are skipped
            // without an exception; the corridor list is the one whose first entry is ALFA-GAMMA.
            JList<?> corridoi = ScenarioDiProva.componente(ccl, JList.class, l -> l.getModel().getSize() > 0 && "ALFA-GAMMA".equals(l.getModel().getElementAt(0)));
            // The corridor must be selected before Load, or there is nothing to load.
            corridoi.setSelectedValue("ALFA-GAMMA", false);
            ScenarioDiProva.clicca(ccl, "Load");
        });
        FinestraCircolatoLinea finestra = null;
        // If several new chart windows are showing, the last one met in Window.getWindows() is
        // kept.
        for (Window w : Window.getWindows()) {
            if (w instanceof FinestraCircolatoLinea && w.isShowing() && !prima.contains(w)) {
                finestra = (FinestraCircolatoLinea) w;
            }
        }
        assertNotNull(finestra, "the chart window opens");
        // The chart component inside the window; the tests draw it and read its layers directly.
        return finestra.getCircolatoLinea();
    }

    @Test
    void theRecordedPassageOfTheChosenDayIsDrawnOnTheCorridorChart() throws Exception {
        // From 07:00 for 3 hours on day 1, the day of the passage inserted in apri.
        CircolatoLinea cl = grafico("7", "3");
        BufferedImage conCircolato = disegna(cl);
        // The same chart without the line running: what differs is the running alone.
        ScenarioDiProva.esegui(() -> cl.setCircolatoLinea(new HashMap<>()));
        BufferedImage senzaCircolato = disegna(cl);
        // The content layer holds the chart-space positions of the stations and the transform to
        // panel pixels.
        LayerContenutoOrarioGrafico lc = cl.layerOrarioGrafico.layerContenuto;
        AffineTransform at = lc.getTransform();
        // getYLocalita gives BETA's chart-space y; the transform turns it into the panel y used to
        // probe the images.
        double y = at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("BETA"))), null).getY();
        // The time axis counts from the start of day 0: the point is at BETA at 08:40 of day 1.
        double x = lc.getXSuPannello(at, 86400 + ScenarioDiProva.ore(8, 40));
        // Pixels that differ at this point prove that the running drew something at BETA at 08:40.
        assertFalse(Arrays.equals(intorno(conCircolato, x, y), intorno(senzaCircolato, x, y)), "a point at BETA at 08:40");
        // 08:50 has no recorded passage, and the planned path left BETA at 08:12, so both images
        // must be equal there.
        double x2 = lc.getXSuPannello(at, 86400 + ScenarioDiProva.ore(8, 50));
        assertArrayEquals(intorno(conCircolato, x2, y), intorno(senzaCircolato, x2, y), "nothing at BETA at 08:50");
    }

    @Test
    void theRecordedPassagesOfEveryDayOfAnIntervalAcrossMidnightAreDrawn() throws Exception {
        // A train planned late in the evening, 23:00 to 23:25, so its recorded passages can fall
        // on two days.
        IDTreno treno = s.treno("9963", "ALFA 23:00", "BETA 23:10 23:12", "GAMMA 23:25");
        // Seen halfway between BETA and GAMMA (5000 m of 10000) at 23:40 on 2 January (day 1) and
        // at 00:20 on 3 January (day 2).
        try (PreparedStatement ps = s.trenoMain.connection.prepareStatement("INSERT INTO \"tblCircolatoLinea\""
                + " (\"IDTreno\", \"Giornata\", \"IDArco\", \"Progressiva\", \"Ora\") VALUES (?, ?, ?, 5000, ?)")) {
            // Each pair is Giornata then hour: day 1 at 23:40 (85200 s) and day 2 at 00:20 (1200
            // s).
            for (int[] passaggio : new int[][] {{1, ScenarioDiProva.ore(23, 40)}, {2, ScenarioDiProva.ore(0, 20)}}) {
                ps.setInt(1, treno.getIDTreno());
                ps.setInt(2, passaggio[0]);
                ps.setInt(3, s.idArco(s.id("BETA"), s.id("GAMMA")));
                ps.setInt(4, passaggio[1]);
                ps.executeUpdate();
            }
        }
        // From 22:00 of day 1 for 4 hours, so the chart runs to 02:00 of day 2 and crosses
        // midnight.
        CircolatoLinea cl = grafico("22", "4");
        BufferedImage conCircolato = disegna(cl);
        ScenarioDiProva.esegui(() -> cl.setCircolatoLinea(new HashMap<>()));
        BufferedImage senzaCircolato = disegna(cl);
        LayerContenutoOrarioGrafico lc = cl.layerOrarioGrafico.layerContenuto;
        AffineTransform at = lc.getTransform();
        // The mean of the panel y of BETA and GAMMA stands for progressive 5000 of the 10000-long
        // arc, the halfway point where the passages were recorded.
        double y = (at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("BETA"))), null).getY()
                + at.transform(new Point2D.Double(0, lc.getYLocalita(s.id("GAMMA"))), null).getY()) / 2;
        // Day 1 at 23:40 is 86400 + 85200 = 171600 s.
        double x1 = lc.getXSuPannello(at, 86400 + ScenarioDiProva.ore(23, 40));
        assertFalse(Arrays.equals(intorno(conCircolato, x1, y), intorno(senzaCircolato, x1, y)), "a point at 23:40 of day 1");
        // Day 2 at 00:20 is 2 x 86400 + 1200 = 174000 s; a mark here proves that the passages of
        // the second day of the interval are read too.
        double x2 = lc.getXSuPannello(at, 2 * 86400 + ScenarioDiProva.ore(0, 20));
        assertFalse(Arrays.equals(intorno(conCircolato, x2, y), intorno(senzaCircolato, x2, y)), "a point at 00:20 of day 2");
    }

    @Test
    void aGroupPickedAfterAReloadTicksItsNewCollection() throws Exception {
        // The window is built first, so its lists are filled before the collection below exists.
        ControlloCircolatoLinea ccl = ScenarioDiProva.chiama(() -> new ControlloCircolatoLinea(s.trenoBase));
        try {
            // Another user saves the timetable: it is read again. Then a collection is made and
            // put in a new group.
            ScenarioDiProva.esegui(InterfacciaOrarioFactory::notificaOrario);
            int idCollezione = s.collezione("Estate");
            // A new group whose only collection is the new one; the save below stores both before
            // the group is chosen.
            int idGruppo = s.io.getRotabili().creaNuovoGruppoCollezioni("Stagione", Set.of(idCollezione));
            s.salva();
            // The group combo is the one whose model is a GruppoCollezioniComboBoxModel; it is
            // found by model type, not by name.
            JComboBox<?> gruppi = ScenarioDiProva.chiama(() -> ScenarioDiProva.componente(ccl, JComboBox.class, c -> c.getModel() instanceof GruppoCollezioniComboBoxModel));
            // Choosing the group by id makes the window tick that group's collections in its
            // lists.
            ScenarioDiProva.esegui(() -> ((GruppoCollezioniComboBoxModel) gruppi.getModel()).setSelectedItemById(idGruppo));
            boolean spuntata = false;
            // Every JList of the window is scanned; its elements are check boxes, and one ticked
            // box labelled Estate in any list is enough.
            for (JList<?> l : ScenarioDiProva.componenti(ccl, JList.class)) {
                for (int i = 0; i < l.getModel().getSize(); i++) {
                    Object c = l.getModel().getElementAt(i);
                    spuntata |= c instanceof JCheckBox && "Estate".equals(((JCheckBox) c).getText()) && ((JCheckBox) c).isSelected();
                }
            }
            assertTrue(spuntata, "the new collection is ticked");
        } finally {
            // The window is released in finally, so a failed assertion does not leave it open for
            // the next tests.
            ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(ccl));
        }
    }

    @Test
    void aGroupTicksBothCollectionsWhoseNamesDifferOnlyInCase() throws Exception {
        int inverno = s.collezione("Inverno");
        // A second collection whose name differs from the first only in case.
        int invernoMinuscolo = s.collezione("inverno");
        int idGruppo = s.io.getRotabili().creaNuovoGruppoCollezioni("Freddo", Set.of(inverno, invernoMinuscolo));
        s.salva();
        ControlloCircolatoLinea ccl = ScenarioDiProva.chiama(() -> new ControlloCircolatoLinea(s.trenoBase));
        try {
            JComboBox<?> gruppi = ScenarioDiProva.chiama(() -> ScenarioDiProva.componente(ccl, JComboBox.class, c -> c.getModel() instanceof GruppoCollezioniComboBoxModel));
            ScenarioDiProva.esegui(() -> ((GruppoCollezioniComboBoxModel) gruppi.getModel()).setSelectedItemById(idGruppo));
            int spuntate = 0;
            for (JList<?> l : ScenarioDiProva.componenti(ccl, JList.class)) {
                for (int i = 0; i < l.getModel().getSize(); i++) {
                    Object c = l.getModel().getElementAt(i);
                    // equalsIgnoreCase matches both names, so a count of 2 needs each collection
                    // listed as its own ticked box.
                    if (c instanceof JCheckBox && "inverno".equalsIgnoreCase(((JCheckBox) c).getText()) && ((JCheckBox) c).isSelected()) {
                        spuntate++;
                    }
                }
            }
            assertEquals(2, spuntate, "both collections are listed and ticked");
        } finally {
            ScenarioDiProva.esegui(() -> ScenarioDiProva.rilascia(ccl));
        }
    }

    /**
     * Paints a chart off screen into an image the size of the component, so that pixels can be
     * compared.
     */
    private static BufferedImage disegna(CircolatoLinea cl) throws Exception {
        return ScenarioDiProva.chiama(() -> {
            // BufferedImage rejects a zero width or height, hence the minimum of 1 for a component
            // not yet laid out.
            BufferedImage img = new BufferedImage(Math.max(1, cl.getWidth()), Math.max(1, cl.getHeight()), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // The chart is given the image size as its panel size, so panel coordinates from the
            // layer's transform match image pixels.
            cl.paintComponent(g, null, new Dimension(img.getWidth(), img.getHeight()));
            g.dispose();
            return img;
        });
    }
}
