/*
 * Mouse-wheel zoom for a JFreeChart ChartPanel that keeps both axes inside limits, taken from the
 * plot's ranges at construction or set by updateGraphBounds. Each wheel notch builds a pixel
 * rectangle from the data area, scaled by zoomFactor and shifted toward the pointer. The panel
 * zooms to that rectangle, the axes are clamped back within the limits, and the resulting domain
 * range is pushed to every linked ZoomableChartPanel so their horizontal axes follow.
 */
package com.cymelia.fondamentali;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;

class BoundedMouseWheelListener implements MouseWheelListener {
    private ChartPanel cp;
    /**
     * Clamping limits for the x axis, initially the axis range at construction.
     */
    private double minDomain, maxDomain; // Intervallo asse xx
    private double minRange, maxRange; // Intervallo asse yy
    /**
     * Each notch shrinks or grows the data area by (zoomFactor-1)/2 of its size per side; e.g. 1.2
     * moves each edge by 10%.
     */
    private double zoomFactor; // Fattore di zoom per ogni scatto della rotella
    /**
     * Receives this chart's domain range after every zoom. setLinkedPanels replaces the set object
     * itself.
     */
    private Set<ZoomableChartPanel> linkedPanels; // Sincronizzo zoom fra varie finestre

    BoundedMouseWheelListener(ChartPanel cp, double zoomFactor) {
        linkedPanels = new HashSet<>();
        this.cp = cp;
        this.zoomFactor = zoomFactor;
        XYPlot xyPlot = cp.getChart().getXYPlot();
        minDomain = xyPlot.getDomainAxis().getRange().getLowerBound();
        maxDomain = xyPlot.getDomainAxis().getRange().getUpperBound();
        minRange = xyPlot.getRangeAxis().getRange().getLowerBound();
        maxRange = xyPlot.getRangeAxis().getRange().getUpperBound();
    }

    Set<ZoomableChartPanel> getLinkedPanels() {
        return linkedPanels;
    }

    void setLinkedPanels(Set<ZoomableChartPanel> linkedPanels) {
        this.linkedPanels = linkedPanels;
    }

    /**
     * New limits only affect later clamping; the current axis ranges are not changed here.
     */
    public void updateGraphBounds(double minDomain, double maxDomain, double minRange, double maxRange) {
        this.minDomain = minDomain;
        this.maxDomain = maxDomain;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Only unit (notch) scrolling zooms; block scroll events are ignored.
        if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
            return;

        // Negative rotation zooms in, zero or positive zooms out. The casts require registration
        // on a ChartPanel.
        if (e.getWheelRotation() < 0)
            increaseZoom((ChartPanel)e.getComponent(), e.getPoint(), true);
        else
            decreaseZoom((ChartPanel)e.getComponent(), e.getPoint(), true);
    }

    // Aggiunge zoom ed imposta limite ai valori zoomabili
    public synchronized void increaseZoom(JComponent chart, Point point, boolean saveAction) {
        ChartPanel ch = (ChartPanel) chart;
        zoomChartAxis(ch, point, true);
    }

    public synchronized void decreaseZoom(JComponent chart, Point point, boolean saveAction) {
        ChartPanel ch = (ChartPanel) chart;
        zoomChartAxis(ch, point, false);
    }

    /**
     * The rectangle always comes from cp's rendering info, and the propagated range from cp's
     * axis, whichever panel is passed.
     */
    private void zoomChartAxis(ChartPanel chartP, Point p,  boolean increase) {
        if (increase) {
            // Aumento zoom
            chartP.zoom(getZoomingRectangle(p, cp.getChartRenderingInfo().getPlotInfo().getDataArea(), true));  
            // Clamping after the zoom pulls back any overshoot, such as zooming out past the
            // stored limits.
            checkAxesBounds(); // Controllo se ho raggiunto limiti dei dati.

        }
        else {
            chartP.zoom(getZoomingRectangle(p, cp.getChartRenderingInfo().getPlotInfo().getDataArea(), false));  
            checkAxesBounds(); // Controllo se ho raggiunto limiti dei dati.
        }

        // Aggiorno tutti i grafici che seguono stesso intervallo orario di quello appena modificato.
        for (ZoomableChartPanel zcp : linkedPanels) {
            // Only horizontal bounds propagate; the linked panels' y ranges are left alone.
            zcp.updateGraphHorizontalBounds(cp.getChart().getXYPlot().getDomainAxis().getLowerBound(),
                    cp.getChart().getXYPlot().getDomainAxis().getUpperBound());
        }
    }

    // Controllo bordi asse
    private void checkAxesBounds() {
        XYPlot xyPlot = cp.getChart().getXYPlot();
        // Intersects the axis range with the limits, e.g. axis 5..120 with limits 0..100 gives
        // 5..100.
        double rangeLower = Math.max(xyPlot.getRangeAxis().getRange().getLowerBound(), minRange);
        double rangeUpper = Math.min(xyPlot.getRangeAxis().getRange().getUpperBound(), maxRange);
        // Controllo incongruenza con valori assoluti iniziali.
        if (rangeLower > rangeUpper) {
            rangeLower = minRange; rangeUpper = maxRange;
        }
        xyPlot.getRangeAxis().setRange(rangeLower, rangeUpper);

        double domainLower = Math.max(xyPlot.getDomainAxis().getRange().getLowerBound(), minDomain);
        double domainUpper = Math.min(xyPlot.getDomainAxis().getRange().getUpperBound(), maxDomain);
        // Controllo incongruenza con valori assoluti iniziali.
        if (domainLower > domainUpper) {
            domainLower = minDomain; domainUpper = maxDomain;
        }
        xyPlot.getDomainAxis().setRange(domainLower, domainUpper);
    }

    private Rectangle2D getZoomingRectangle(Point centerPoint, Rectangle2D dataArea, boolean zoomIn) {
        // Example: area x=50, width 400, zoomFactor 1.2, so the offset is 40. Zoom in gives x1=90,
        // x2=410; zoom out gives x1=10, x2=490.
        double x1 = dataArea.getBounds().x + (zoomIn ? 1 : -1) * dataArea.getWidth()  * ((zoomFactor-1) / 2);
        double x2 = dataArea.getBounds().x + dataArea.getWidth()  + (zoomIn ? -1 : 1) * dataArea.getWidth()  * ((zoomFactor-1) / 2);
        double y1 = dataArea.getBounds().y + (zoomIn ? 1 : -1) * dataArea.getHeight() * ((zoomFactor-1) / 2);
        double y2 = dataArea.getBounds().y + dataArea.getHeight() + (zoomIn ? -1 : 1) * dataArea.getHeight() * ((zoomFactor-1) / 2);

        // Centro del PlotArea
        double middleX = dataArea.getBounds().x + dataArea.getWidth() / 2;
        double middleY = dataArea.getBounds().y + dataArea.getHeight() / 2;

        // indica entro quale quadrante / asse  si trova centerPoint, puo' essere negativo e sfora dal range +/- 1
        double xShift = ((centerPoint.x - middleX) / (dataArea.getWidth() / 2));
        double yShift = ((centerPoint.y - middleY) / (dataArea.getHeight() / 2));

        // Equals +offset when zooming in and -offset when zooming out, e.g. 40 or -40.
        double deltaX = (x1 - (dataArea.getBounds().x));
        double deltaY = (y1 - (dataArea.getBounds().y));

        // With the pointer at x=450 (xShift 1), zoom in gives 130..450 and zoom out gives
        // -30..450, so the pointer edge stays in view.
        x1 += deltaX * xShift;
        x2 += deltaX * xShift;
        y1 += deltaY * yShift;
        y2 += deltaY * yShift;

        // Coordinates are truncated to whole pixels before ChartPanel.zoom maps the rectangle to
        // axis values.
        return new Rectangle((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
    }
}
