/*
 * Chart panel that adds mouse-wheel zoom and drag panning to an XY plot while keeping the view
 * inside stored domain and range limits. The limits start as the axis ranges at construction.
 * updateGraphBounds replaces them and hands them to the wheel listener. mouseDragged moves the
 * view back inside the limits after each pan step. mouseReleased copies the domain range to the
 * linked panels.
 */
package com.cymelia.fondamentali;

import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class ZoomableChartPanel extends ChartPanel {
    private JFreeChart panningChart;

    private BoundedMouseWheelListener wheelListener;
    private double minDomain;
    private double maxDomain;
    private double minRange;
    private double maxRange;
    
    /**
     * The getter and setter share this set rather than copying it.
     */
    private Set<ZoomableChartPanel> linkedPanels = new HashSet<>();

    public ZoomableChartPanel(JFreeChart chart) {
        this(chart, 1.05);
    }

    public ZoomableChartPanel(JFreeChart chart, double zoomFactor) {
        super(chart);
        panningChart = chart;
        
        XYPlot xyPlot = chart.getXYPlot();
        minDomain = xyPlot.getDomainAxis().getRange().getLowerBound();
        maxDomain = xyPlot.getDomainAxis().getRange().getUpperBound();
        minRange = xyPlot.getRangeAxis().getRange().getLowerBound();
        maxRange = xyPlot.getRangeAxis().getRange().getUpperBound();
        
        // enable panning of the graph
        xyPlot.setDomainPannable(true);
        xyPlot.setRangePannable(true);
        
        // enable mouse wheel zoom
        this.setMouseWheelEnabled(true);
        // The zoom-in factor is the reciprocal; 1.05 gives about 0.952, so zooming in then out
        // restores the width.
        this.setZoomInFactor(1 / zoomFactor);
        this.setZoomOutFactor(zoomFactor);
        this.setMinimumDrawWidth(0);
        this.setMinimumDrawHeight(0);
        this.setMaximumDrawWidth(7680);
        this.setMaximumDrawHeight(4320);

        wheelListener = new BoundedMouseWheelListener(this, zoomFactor);
        this.addMouseWheelListener(wheelListener);
    }
    
    public Set<ZoomableChartPanel> getLinkedPanels() {
        return linkedPanels;
    }

    public void setLinkedPanels(Set<ZoomableChartPanel> linkedPanels) {
        this.linkedPanels = linkedPanels;
        wheelListener.setLinkedPanels(linkedPanels);
    }

    public void updateGraphBounds(double minDomain, double maxDomain, double minRange,
            double maxRange, boolean xNoMarginForZero, boolean yNoMarginForZero) {
        // Adds 5% of the span on each side, but a lower bound of exactly 0 stays at 0 when the
        // flag is set. Example: domain 0 to 100 gives 0 to 105 with the flag and -5 to 105 without
        // it.
        this.minDomain = (minDomain == 0 && xNoMarginForZero) ? 0 : minDomain - (maxDomain-minDomain)*0.05;
        this.maxDomain = maxDomain + (maxDomain-minDomain)*0.05;
        this.minRange = (minRange == 0 && yNoMarginForZero) ? 0 : minRange - (maxRange-minRange)*0.05;
        this.maxRange = maxRange + (maxRange-minRange)*0.05;
        // These checks use the raw arguments; on failure the axes and the wheel listener are left
        // unchanged.
        if (minDomain > maxDomain) {
            System.err.println("Illegal domain bounds!");
            return;
        }
        if (minRange > maxRange) {
            System.err.println("Illegal range bounds!");
            return;
        }
        XYPlot xyPlot = panningChart.getXYPlot();
        // A zero-width span is widened by 0.5 each way; range 0 to 0 with the flag becomes -0.5 to
        // 0.5.
        if (this.minRange == this.maxRange) {
            this.minRange -= 0.5;
            this.maxRange += 0.5;
        }
        if (this.minDomain == this.maxDomain) {
            this.minDomain -= 0.5;
            this.maxDomain += 0.5;
        }
        xyPlot.getRangeAxis().setRange(this.minRange, this.maxRange);
        xyPlot.getDomainAxis().setRange(this.minDomain, this.maxDomain);
        wheelListener.updateGraphBounds(this.minDomain, this.maxDomain, this.minRange, this.maxRange);
    }
    
    
    public void updateGraphBounds(double minDomain, double maxDomain, double minRange,
            double maxRange) {
        updateGraphBounds(minDomain, maxDomain, minRange, maxRange, true, true);
    }
    
    void updateGraphHorizontalBounds(double minDomain, double maxDomain) {
        // Sets only the axis, without checking or changing this panel's stored limits.
        panningChart.getXYPlot().getDomainAxis().setRange(minDomain, maxDomain);
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        XYPlot xyPlot = panningChart.getXYPlot();

        // bound vertical dragging
        double rangeLowerPost = xyPlot.getRangeAxis().getRange().getLowerBound();
        double rangeUpperPost = xyPlot.getRangeAxis().getRange().getUpperBound();
        double rangeShift = 0;
        // Moves the whole window by its overshoot and keeps its width; the upper bound is checked
        // first. Example: limits 0 to 105 and a view of 60 to 115 shift by -10 to give 50 to 105.
        if (rangeUpperPost > maxRange) {
            rangeShift = maxRange - rangeUpperPost;
        } else if (rangeLowerPost < minRange) {
            rangeShift = minRange - rangeLowerPost;
        }
        // Shifts below 0.00001 are ignored, so rounding noise does not reset the axis.
        if (Math.abs(rangeShift) > 0.00001) {
            xyPlot.getRangeAxis().setRange(rangeLowerPost + rangeShift, rangeUpperPost + rangeShift);
        }
        
        // bound horizontal dragging
        double domainLowerPost = xyPlot.getDomainAxis().getRange().getLowerBound();
        double domainUpperPost = xyPlot.getDomainAxis().getRange().getUpperBound();
        double domainShift = 0;
        if (domainUpperPost > maxDomain) {
            domainShift = maxDomain - domainUpperPost;
        } else if (domainLowerPost < minDomain) {
            domainShift = minDomain - domainLowerPost;
        }
        if (Math.abs(domainShift) > 0.00001) {
            xyPlot.getDomainAxis().setRange(domainLowerPost + domainShift, domainUpperPost + domainShift);
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);

        // Only the domain is shared, so linked charts line up on x but keep their own y range.
        for (ZoomableChartPanel zcp : linkedPanels) {
            zcp.updateGraphHorizontalBounds(panningChart.getXYPlot().getDomainAxis().getLowerBound(), panningChart.getXYPlot().getDomainAxis().getUpperBound());
        }
    }
    
}
