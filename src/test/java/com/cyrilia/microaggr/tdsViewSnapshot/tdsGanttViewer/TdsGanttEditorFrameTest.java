/*
 * Drives the Gantt editor frame on the Swing event thread. It builds the frame from the sample
 * model, finds its panel and canvas in the component tree, and paints the canvas into an
 * off-screen image. It then reads tool tips and pixel colours at the screen position of a time and
 * a tds row. Pressing the shift button must move the selected train by 60 s both in the model and
 * in the drawing. Assertion errors are caught inside the Swing task and rethrown on the test
 * thread, and the frame is disposed either way.
 */
package com.cyrilia.microaggr.tdsViewSnapshot.tdsGanttViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrilia.microaggr.model.MAModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class TdsGanttEditorFrameTest {

    /**
     * Searches depth-first and returns the first match in component order. A null text matches any
     * component of the type; a non-null text casts the match to AbstractButton, so it suits button
     * types only.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)
                    && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Paints the canvas and returns the tool tip at a time in the row of a tds. */
    private static String paintAndPoint(TdsGanttCanvas canvas, BufferedImage image, int time, String tdsId) {
        // Painting first keeps the coordinate lookups and the tool tip in step with what the
        // canvas has just drawn; the pointer sits 3 pixels past the y the canvas gives for the
        // row.
        canvas.paint(image.getGraphics());
        MouseEvent at = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0,
                canvas.time2x(time), canvas.tds2y(tdsId) + 3, 0, false);
        return canvas.getToolTipText(at);
    }

    @Test
    void showsTheModelByTrainCorridorAndMovesTheSelectedTrain() throws Exception {
        MAModel model = MAModel.parseFromTrenissimo(new File(getClass()
                .getResource("/com/cyrilia/microaggr/importUtils/fromTrenissimo/sample").toURI()));
        // invokeAndWait would wrap an error thrown by the task in InvocationTargetException, so
        // the AssertionError is kept here and rethrown as it is.
        AtomicReference<AssertionError> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            TdsGanttEditorFrame frame = new TdsGanttEditorFrame(model);
            try {
                frame.setVisible(true);
                TdsGanttPanel panel = find(frame.getContentPane(), TdsGanttPanel.class, null);
                TdsGanttCanvas canvas = find(panel, TdsGanttCanvas.class, null);
                BufferedImage image = new BufferedImage(4000, 400, BufferedImage.TYPE_INT_RGB);

                // the first train by id is shown: 101D uses T01 from 06:00:00 to 06:00:58
                assertEquals("101D", panel.getSelectedTrainId());
                // 21620 is 06:00:20, inside 101D's use of T01 from 21600 to 21658.
                String tip = paintAndPoint(canvas, image, 21620, "T01");
                assertTrue(tip.contains("101D") && tip.contains("T01"), tip);
                // Takes the y halfway between the start of the T01 row and the start of the next
                // row, so the pixel lies inside the bar.
                int y = (canvas.tds2y("T01") + canvas.i2y(canvas.tds2i("T01") + 1)) / 2;
                assertEquals(Color.DARK_GRAY.getRGB(), image.getRGB(canvas.time2x(21620), y));

                // shifting by the default 60 s moves the train in the model and in the chart
                find(frame.getContentPane(), AbstractButton.class, "shift").doClick();
                // The base time moves by 60 s, from 21600 to 21660.
                assertEquals(21660, model.getTrains().get("101D").getBaseTime());
                assertEquals("101D", panel.getSelectedTrainId());
                // T01 is now used from 21660 to 21718, so at 21620 there is no bar and no tip,
                // while 21680 falls inside the moved bar.
                assertNull(paintAndPoint(canvas, image, 21620, "T01"));
                assertTrue(paintAndPoint(canvas, image, 21680, "T01").contains("101D"));
            } catch (AssertionError e) {
                failure.set(e);
            } finally {
                frame.dispose();
            }
        });
        // Rethrown here so that JUnit reports the original assertion from the event thread.
        if (failure.get() != null) {
            throw failure.get();
        }
    }
}
